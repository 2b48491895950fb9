/*
 * Carries the answer of a payment-status query. queryPaymentStatus in AbstractPaymentHandler
 * creates it empty, and the subclass's processQueryPaymentStatusResponse fills it from the
 * verified bank reply. Besides the result fields it can hold the request parameters as a
 * JSONObject. Code and message may be set one by one or as a pair through setState.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;

import org.json.JSONObject;

/**
 * 查询支付状态响应数据
 */
public class QueryPaymentStatusResponse {

    /**
     * 请求参数
     */
    private JSONObject requestJson;
    /**
     * 响应码
     */
    private String code;
    /**
     * 响应的信息
     */
    private String message;
    /**
     * 商户号
     */
    private String mchId;
    /**
     * 支付订单号
     */
    private String orderNo;
    /**
     * 交易凭证
     */
    private String transactionId;
    /**
     * 支付金额(单位：分)
     */
    private Integer amount;
    /**
     * 支付状态
     */
    private String paymentStatus;
    /**
     * 支付完成时间
     */
    private String paySuccessDate;

    public JSONObject getRequestJson() {
        return requestJson;
    }

    /**
     * Stores the reference as given, so later changes made to the same JSONObject show through
     * this field.
     */
    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMchId() {
        return mchId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * The status is kept as a plain String, separate from code; nothing in this class ties it to
     * the PaymentStatus enum.
     */
    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getPaySuccessDate() {
        return paySuccessDate;
    }

    public void setPaySuccessDate(String paySuccessDate) {
        this.paySuccessDate = paySuccessDate;
    }

    /**
     * 按状态枚举设置响应码与响应信息
     */
    public void setState(PaymentStatus paymentStatus) {
        // Replaces both code and message with those of the given status, overriding earlier
        // setCode or setMessage calls.
        this.code = paymentStatus.getCode();
        this.message = paymentStatus.getMessage();
    }
}
