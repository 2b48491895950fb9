/*
 * Carries everything needed to place a payment order: order number, amount in fen, auth code,
 * description, notify URL and user code, free-form custom parameters, the bank, organization,
 * channel and store numbers, and audit fields naming the organization, operator, channel and
 * accounts. All fields are final and are set once from Builder, which is filled by its fluent
 * setters or by fromJsonObject from a JSON body and closed with build().
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * 支付订单请求
 */
public class PaymentOrderRequest {

    /** 订单号 */
    private final String orderNo;
    /** 支付金额(单位：分) */
    private final int amount;
    /** 服务令牌 */
    private final String authCode;
    /** 支付描述 */
    private final String description;
    /** 回调地址 */
    private final String notifyUrl;
    /** 用户code（操作流程） */
    private final String userInfoCode;
    /** ---------------------- 其它数据 ---------------------- */
    /** 自定义配置 */
    private final JSONObject customParams;

    /** 银行卡类型 */
    private final String bankName;
    /** 渠道机构 */
    private final String orgName;
    /** 渠道 */
    private final String depName;
    /** 门店号 */
    private final String posNo;

    /** ---------------------- 审计数据 ---------------------- */
    /** 机构ID */
    private final String orgId;
    /** 操作人名称 */
    private final String operatorName;
    /** 操作人Id */
    private final String operatorId;
    /** 渠道 */
    private final String depId;
    /** 消费者账号ID */
    private final String userfilesId;
    /** 发动方账号ID */
    private final String userInfoID;

    /**
     * Copies each builder value once, so reusing the builder after build() does not change
     * requests already made; customParams is shared by reference, not copied.
     */
    private PaymentOrderRequest(Builder builder){
        this.orderNo = builder.orderNo;
        this.amount = builder.amount;
        this.authCode = builder.authCode;
        this.description = builder.description;
        this.notifyUrl = builder.notifyUrl;
        this.userInfoCode = builder.userInfoCode;
        this.customParams = builder.customParams;

        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
        this.posNo = builder.posNo;

        this.orgId = builder.orgId;
        this.operatorName = builder.operatorName;
        this.operatorId = builder.operatorId;
        this.depId = builder.depId;
        this.userfilesId = builder.userfilesId;
        this.userInfoID = builder.userInfoID;
    }

    public String getOrderNo() {
        return orderNo;
    }

    /**
     * Amount is in fen, so 12.34 yuan is passed as 1234.
     */
    public int getAmount() {
        return amount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getDescription() {
        return description;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public String getUserInfoCode() {
        return userInfoCode;
    }

    /**
     * Returns the stored JSONObject itself, so changes made through it are visible to every holder
     * of this request.
     */
    public JSONObject getCustomParams() {
        return customParams;
    }

    public String getBankName() {
        return bankName;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepName() {
        return depName;
    }

    public String getPosNo() {
        return posNo;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getDepId() {
        return depId;
    }

    public String getUserfilesId() {
        return userfilesId;
    }

    public String getUserInfoID() {
        return userInfoID;
    }

    public static class Builder {

        private String orderNo;
        /**
         * Defaults to 0 when never set, so a request built without an amount reports 0 rather than
         * failing.
         */
        private int amount;
        private String authCode;
        private String description;
        private String notifyUrl;
        private String userInfoCode;
        private JSONObject customParams;

        private String bankName;
        private String orgName;
        private String depName;
        private String posNo;

        private String orgId;
        private String operatorName;
        private String operatorId;
        private String depId;
        private String userfilesId;
        private String userInfoID;

        /**
         * Builds from a JSON body whose keys match the field names exactly, including the
         * mixed-case userInfoID; a null body gives an empty builder with null strings and amount
         * 0.
         */
        public static Builder fromJsonObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return new Builder();
            }

            // Missing keys and JSON nulls become null, never an empty string.
            String orderNo = jsonObject.optString("orderNo", null);
            // An absent or non-numeric amount becomes 0, while a numeric string such as "1234" is
            // parsed to 1234.
            int amount = jsonObject.optInt("amount", 0);
            String authCode = jsonObject.optString("authCode", null);
            String description = jsonObject.optString("description", null);
            String notifyUrl = jsonObject.optString("notifyUrl", null);
            String userInfoCode = jsonObject.optString("userInfoCode", null);
            // Unlike the other request builders, a missing or non-object customParams stays null
            // here, so getCustomParams can return null.
            JSONObject customParams = jsonObject.optJSONObject("customParams", null);

            String bankName = jsonObject.optString("bankName", null);
            String orgName = jsonObject.optString("orgName", null);
            String posNo = jsonObject.optString("posNo", null);
            String depName = jsonObject.optString("depName", null);

            String orgId = jsonObject.optString("orgId", null);
            String operatorName = jsonObject.optString("operatorName", null);
            String operatorId = jsonObject.optString("operatorId", null);
            String depId = jsonObject.optString("depId", null);
            String userfilesId = jsonObject.optString("userfilesId", null);
            String userInfoID = jsonObject.optString("userInfoID", null);

            // Every value read above is passed on even when null, so this chain sets all builder
            // fields.
            return new Builder()
                    .orderNo(orderNo)
                    .amount(amount)
                    .authCode(authCode)
                    .description(description)
                    .notifyUrl(notifyUrl)
                    .userInfoCode(userInfoCode)
                    .customParams(customParams)
                    .bankName(bankName)
                    .orgName(orgName)
                    .depName(depName)
                    .posNo(posNo)
                    .orgId(orgId)
                    .operatorName(operatorName)
                    .operatorId(operatorId)
                    .depId(depId)
                    .userfilesId(userfilesId)
                    .userInfoID(userInfoID);
        }

        public Builder orderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        /**
         * Stores the value as given; zero and negative amounts are accepted.
         */
        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        public Builder authCode(String authCode) {
            this.authCode = authCode;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder notifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
            return this;
        }

        public Builder userInfoCode(String userInfoCode) {
            this.userInfoCode = userInfoCode;
            return this;
        }

        /**
         * Keeps the reference passed in; null is allowed and becomes the request's customParams.
         */
        public Builder customParams(JSONObject customParams) {
            this.customParams = customParams;
            return this;
        }

        public Builder orgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        public Builder depName(String depName) {
            this.depName = depName;
            return this;
        }

        public Builder bankName(String bankName) {
            this.bankName = bankName;
            return this;
        }

        public Builder posNo(String posNo) {
            this.posNo = posNo;
            return this;
        }

        public Builder orgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public Builder operatorName(String operatorName) {
            this.operatorName = operatorName;
            return this;
        }

        public Builder operatorId(String operatorId) {
            this.operatorId = operatorId;
            return this;
        }

        public Builder depId(String depId) {
            this.depId = depId;
            return this;
        }

        public Builder userfilesId(String userfilesId) {
            this.userfilesId = userfilesId;
            return this;
        }

        public Builder userInfoID(String userInfoID) {
            this.userInfoID = userInfoID;
            return this;
        }

        /**
         * Each call returns a new request from the current builder values; no field, including
         * orderNo or amount, is checked.
         */
        public PaymentOrderRequest build() {
            return new PaymentOrderRequest(this);
        }
    }
}
