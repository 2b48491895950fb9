/*
 * Carries a refund of a paid order: original order number and date, a refund order number, total
 * and refund amounts, bank, organization and channel names, the bank transaction serial number and
 * custom parameters. It is built only through Builder, by hand or from JSON, and toString prints
 * its fields as JSON via PaymentUtils.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.utils.PaymentUtils;

import org.json.JSONObject;

/**
 * 退货支付请求
 */
public class RefundPaymentRequest {

    /** 支付订单号 */
    private final String orderNo;
    /** 退款订单号 */
    private final String refundOrderNo;
    /** 支付订单日期 */
    private final String orderDate;
    /** 支付订单总金额 */
    private final int amount;
    /** 退款金额 */
    private final int refundAmount;
    /** 银行卡类型 */
    private final String bankName;
    /** 渠道机构 */
    private final String orgName;
    /** 渠道 */
    private final String depName;
    /** 银行卡交易流水编号 */
    private final String transactionId;
    /** ---------------------- 其它数据 ---------------------- */
    /**
     * 自定义配置
     */
    private final JSONObject customParams;

    /**
     * Stores both amounts exactly as given, e.g. amount 1000 and refundAmount 300 stay 1000 and
     * 300; no relation between them is enforced here, and customParams is kept by reference.
     */
    private RefundPaymentRequest(Builder builder) {
        this.orderNo = builder.orderNo;
        this.orderDate = builder.orderDate;
        this.refundOrderNo = builder.refundOrderNo;
        this.amount = builder.amount;
        this.refundAmount = builder.refundAmount;
        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
        this.transactionId = builder.transactionId;
        this.customParams = builder.customParams;
    }

    public String getBankName() {
        return bankName;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepName() {
        return depName;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getRefundOrderNo() {
        return refundOrderNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getAmount() {
        return amount;
    }

    public int getRefundAmount() {
        return refundAmount;
    }

    public JSONObject getCustomParams() {
        return customParams;
    }

    /**
     * 以 JSON 文本输出各字段
     */
    @Override
    public String toString() {
        // Serializes through PaymentUtils.toJson, so the output shows the fields as JSON text.
        return PaymentUtils.toJson(this).toString();
    }

    public static class Builder {

        private String orderNo;
        private String orderDate;
        private String refundOrderNo;
        /**
         * Both amounts default to 0 when never set.
         */
        private int amount;
        private int refundAmount;
        private String bankName;
        private String orgName;
        private String depName;
        private String transactionId;
        private JSONObject customParams;

        /**
         * Reads each field from its same-named key; a null body gives an empty builder whose
         * request has null strings, zero amounts and null customParams.
         */
        public static Builder fromJsonObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return new Builder();
            }

            // Missing keys or JSON nulls become null for every string field.
            String orderNo = jsonObject.optString("orderNo", null);
            String orderDate = jsonObject.optString("orderDate", null);
            String refundOrderNo = jsonObject.optString("refundOrderNo", null);
            // Absent or non-numeric amounts become 0 and a numeric string such as "500" becomes
            // 500, so a refundAmount of 0 may mean the key was missing.
            int amount = jsonObject.optInt("amount", 0);
            int refundAmount = jsonObject.optInt("refundAmount", 0);
            String bankName = jsonObject.optString("bankName", null);
            String orgName = jsonObject.optString("orgName", null);
            String depName = jsonObject.optString("depName", null);
            String transactionId = jsonObject.optString("transactionId", null);
            // An absent or non-object customParams becomes an empty JSONObject, so it is never
            // null on this path.
            JSONObject customParams = jsonObject.optJSONObject("customParams", new JSONObject());

            return new Builder()
                    .orderNo(orderNo)
                    .orderDate(orderDate)
                    .refundOrderNo(refundOrderNo)
                    .amount(amount)
                    .refundAmount(refundAmount)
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

        public Builder refundOrderNo(String refundOrderNo) {
            this.refundOrderNo = refundOrderNo;
            return this;
        }

        public Builder amount(int amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Stored without comparison to amount.
         */
        public Builder refundAmount(int refundAmount) {
            this.refundAmount = refundAmount;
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

        /**
         * Null is accepted and replaces the empty default from fromJsonObject.
         */
        public Builder customParams(JSONObject customParams) {
            this.customParams = customParams;
            return this;
        }

        /**
         * Each call yields a new request from the current values; nothing is validated.
         */
        public RefundPaymentRequest build() {
            return new RefundPaymentRequest(this);
        }
    }
}
