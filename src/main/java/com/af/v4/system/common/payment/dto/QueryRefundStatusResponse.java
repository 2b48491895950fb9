/*
 * Carries the answer of a refund-status query back to the caller.
 * AbstractPaymentHandler.queryRefundStatus creates it empty. When the channel builds no request,
 * it fills only code and a fixed message; otherwise the subclass's
 * processQueryRefundStatusResponse fills it from the bank reply. It links a refund to its payment
 * through orderNo, transactionId and refundOrderNo, alongside the bank-side refundId.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;

/**
 * 查询退款状态响应数据
 */
public class QueryRefundStatusResponse {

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
     * 退款订单号
     */
    private String refundOrderNo;
    /**
     * 银行退款单号
     */
    private String refundId;
    /**
     * 退款金额(单位：分)
     */
    private Integer refundAmount;
    /**
     * 退款完成时间
     */
    private String refundDateTime;
    /**
     * 退款结果
     */
    private String refundResult;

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

    public String getRefundOrderNo() {
        return refundOrderNo;
    }

    /**
     * Merchant-side refund number, kept apart from the bank's refundId below.
     */
    public void setRefundOrderNo(String refundOrderNo) {
        this.refundOrderNo = refundOrderNo;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }

    public Integer getRefundAmount() {
        return refundAmount;
    }

    /**
     * Refund amount in fen as an Integer; null means no amount was reported, which differs from a
     * zero refund.
     */
    public void setRefundAmount(Integer refundAmount) {
        this.refundAmount = refundAmount;
    }

    public String getRefundDateTime() {
        return refundDateTime;
    }

    public void setRefundDateTime(String refundDateTime) {
        this.refundDateTime = refundDateTime;
    }

    public String getRefundResult() {
        return refundResult;
    }

    public void setRefundResult(String refundResult) {
        this.refundResult = refundResult;
    }

    /**
     * 按状态枚举设置响应码与响应信息
     */
    public void setState(PaymentStatus paymentStatus) {
        // Sets code and message from one enum constant. The unsupported-channel path in
        // AbstractPaymentHandler sets them separately instead, so it can use its own message text.
        this.code = paymentStatus.getCode();
        this.message = paymentStatus.getMessage();
    }
}
