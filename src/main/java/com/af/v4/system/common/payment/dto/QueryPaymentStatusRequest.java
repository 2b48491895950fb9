/*
 * Carries the keys for asking about a payment's status: order number, transaction id, order date,
 * the bank, organization and channel names, plus custom parameters. It is built only through
 * Builder, by hand or from JSON, and toString prints its fields as JSON text via PaymentUtils.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.utils.PaymentUtils;

import org.json.JSONObject;

/**
 * 查询支付状态请求
 */
public class QueryPaymentStatusRequest {

    /** 支付订单号 */
    private final String orderNo;

    /** 交易凭证 */
    private final String transactionId;

    /** 支付订单日期 */
    private final String orderDate;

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
     * Copies builder values once; customParams is kept by reference.
     */
    private QueryPaymentStatusRequest(Builder builder){
        this.orderNo = builder.orderNo;
        this.orderDate = builder.orderDate;
        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
        this.transactionId = builder.transactionId;
        this.customParams = builder.customParams;
    }

    public String getOrderNo() {
        return orderNo;
    }


    public String getOrderDate() {
        return orderDate;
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

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Returns the stored object itself; it is never null when built from JSON, but a hand-built
     * request that never set customParams returns null.
     */
    public JSONObject getCustomParams() {
        return customParams;
    }

    /**
     * 以 JSON 文本输出各字段
     */
    @Override
    public String toString() {
        // Relies on PaymentUtils.toJson to turn this object into JSON, so logging a request shows
        // its fields as JSON text.
        return PaymentUtils.toJson(this).toString();
    }

    public static class Builder {

        private String orderNo;
        private String orderDate;
        private String bankName;
        private String orgName;
        private String depName;
        private String transactionId;
        private JSONObject customParams;

        public static Builder fromJsonObject(JSONObject jsonObject) {
            // A null body gives an empty builder, so every field is null, including customParams.
            if (jsonObject == null) {
                return new Builder();
            }

            // Missing keys or JSON nulls become null; keys must match the field names exactly.
            String orderNo = jsonObject.optString("orderNo", null);
            String orderDate = jsonObject.optString("orderDate", null);
            String bankName = jsonObject.optString("bankName", null);
            String orgName = jsonObject.optString("orgName", null);
            String depName = jsonObject.optString("depName", null);
            String transactionId = jsonObject.optString("transactionId", null);
            // A missing or non-object customParams becomes a fresh empty JSONObject, so handlers
            // can read from it without a null check.
            JSONObject customParams = jsonObject.optJSONObject("customParams", new JSONObject());

            return new Builder()
                    .orderNo(orderNo)
                    .orderDate(orderDate)
                    .bankName(bankName)
                    .orgName(orgName)
                    .depName(depName)
                    .transactionId(transactionId)
                    .customParams(customParams);
        }

        public Builder orderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder orderDate(String orderDate) {
            this.orderDate = orderDate;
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

        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder customParams(JSONObject customParams) {
            this.customParams = customParams;
            return this;
        }

        /**
         * Each call yields a new request; no field is required, so a request carrying only orderNo
         * or only transactionId builds fine.
         */
        public QueryPaymentStatusRequest build() {
            return new QueryPaymentStatusRequest(this);
        }

    }

}
