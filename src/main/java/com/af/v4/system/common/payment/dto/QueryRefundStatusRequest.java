/*
 * Carries the keys for asking about a refund: original order number and date, refund id, the bank,
 * organization and channel names, and custom parameters. All fields are final and come from
 * Builder, set by hand or via fromJsonObject, and build() turns them into a request.
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * 查询退货状态请求
 */
public class QueryRefundStatusRequest {

    /** 支付订单号 */
    private final String orderNo;
    /** 支付订单日期 */
    private final String orderDate;
    /** 退款订单号 */
    private final String refundId;
    /** 银行卡类型 */
    private final String bankName;
    /** 渠道机构 */
    private final String orgName;
    /** 渠道 */
    private final String depName;
    /** ---------------------- 其它数据 ---------------------- */
    /**
     * 自定义配置
     */
    private final JSONObject customParams;

    /**
     * Copies each builder value once; customParams is shared by reference, so edits to that object
     * after build() show in the request.
     */
    private QueryRefundStatusRequest(Builder builder){
        this.orderNo = builder.orderNo;
        this.orderDate = builder.orderDate;
        this.refundId = builder.refundId;
        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
        this.customParams = builder.customParams;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getRefundId() {
        return refundId;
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

    /**
     * Never null when built from a JSON body, but null when built by hand without calling
     * customParams.
     */
    public JSONObject getCustomParams() {
        return customParams;
    }

    public static class Builder {

        private String orderNo;
        private String orderDate;
        private String refundId;
        private String bankName;
        private String orgName;
        private String depName;
        private JSONObject customParams;

        public static Builder fromJsonObject(JSONObject jsonObject) {
            // A null body gives an empty builder whose build() has every field null.
            if (jsonObject == null) {
                return new Builder();
            }
            // Missing keys or JSON nulls give null; refundId is read separately from orderNo, so a
            // query may carry one without the other.
            String orderNo = jsonObject.optString("orderNo",null);
            String orderDate = jsonObject.optString("orderDate",null);
            String refundId = jsonObject.optString("refundId",null);
            String bankName = jsonObject.optString("bankName",null);
            String orgName = jsonObject.optString("orgName",null);
            String depName = jsonObject.optString("depName",null);
            // Falls back to a new empty JSONObject when the key is absent or not an object.
            JSONObject customParams = jsonObject.optJSONObject("customParams",new JSONObject());

            return new Builder()
                    .orderNo(orderNo)
                    .orderDate(orderDate)
                    .refundId(refundId)
                    .bankName(bankName)
                    .orgName(orgName)
                    .depName(depName)
                    .customParams(customParams);
        }

        /**
         * Accepts null, which replaces the empty default that fromJsonObject puts in.
         */
        public Builder customParams(JSONObject customParams) {
            this.customParams = customParams;
            return this;
        }

        public Builder orderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder orderDate(String orderDate) {
            this.orderDate = orderDate;
            return this;
        }

        public Builder refundId(String refundId) {
            this.refundId = refundId;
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

        /**
         * Returns a new request per call, with no checks on which fields are set.
         */
        public QueryRefundStatusRequest build() {
            return new QueryRefundStatusRequest(this);
        }

    }

}
