/*
 * Holds the result of a cancel-order call. The handler fills merchant number, order number and
 * cancel result through their setters. Code and message have no setters of their own and are set
 * together only by setState from a PaymentStatus value.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;

/**
 * 取消订单响应数据
 */
public class CancelPaymentResponse {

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
     * 撤销结果
     */
    private String cancelResult;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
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

    public String getCancelResult() {
        return cancelResult;
    }

    public void setCancelResult(String cancelResult) {
        this.cancelResult = cancelResult;
    }

    /**
     * 按状态枚举设置响应码与响应信息
     */
    public void setState(PaymentStatus paymentStatus) {
        // Code and message come from the same enum constant, so they describe one status; calling
        // setState again overwrites both.
        this.code = paymentStatus.getCode();
        this.message = paymentStatus.getMessage();
    }
}
