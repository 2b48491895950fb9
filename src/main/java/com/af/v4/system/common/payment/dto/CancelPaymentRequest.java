/*
 * Carries the identifiers needed to cancel a payment order: order number, transaction id, order
 * date and the bank, organization and channel names. Instances are immutable and are made only
 * through Builder, which is filled field by field or from a JSON object by fromJsonObject and then
 * finished with build().
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * 取消支付请求
 */
public class CancelPaymentRequest {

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

    /**
     * Copies every builder value once, so changing the builder afterwards does not affect a
     * request that was already built.
     */
    private CancelPaymentRequest(Builder builder){
        this.orderNo = builder.orderNo;
        this.orderDate = builder.orderDate;
        this.transactionId = builder.transactionId;
        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getTransactionId() {
        return transactionId;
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

    public static class Builder {

        private String orderNo;
        private String orderDate;
        private String transactionId;
        private String bankName;
        private String orgName;
        private String depName;

        /**
         * Maps a JSON body onto a builder; a null body gives an empty builder, and build() on it
         * yields a request with every field null.
         */
        public static Builder fromJsonObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return new Builder();
            }

            // Each key is read by its exact, case-sensitive name; a missing key or a JSON null
            // becomes null rather than an empty string, so every getter here can return null.
            String orderNo = jsonObject.optString("orderNo", null);
            String orderDate = jsonObject.optString("orderDate", null);
            String transactionId = jsonObject.optString("transactionId", null);
            String bankName = jsonObject.optString("bankName", null);
            String orgName = jsonObject.optString("orgName", null);
            String depName = jsonObject.optString("depName", null);

            return new Builder()
                    .orderNo(orderNo)
                    .orderDate(orderDate)
                    .transactionId(transactionId)
                    .bankName(bankName)
                    .orgName(orgName)
                    .depName(depName);
        }

        public Builder orderNo(String orderNo) {
            this.orderNo = orderNo;
            return this;
        }

        public Builder orderDate(String orderDate) {
            this.orderDate = orderDate;
            return this;
        }

        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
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
         * Can be called repeatedly; each call makes a new request from the builder's current
         * values and checks nothing, so a request with no orderNo and no transactionId still
         * builds.
         */
        public CancelPaymentRequest build() {
            return new CancelPaymentRequest(this);
        }

    }

}
