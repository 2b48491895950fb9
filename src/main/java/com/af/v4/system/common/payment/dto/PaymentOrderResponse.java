/*
 * Carries the outcome of a pay-order call back to the caller. AbstractPaymentHandler.paymentOrder
 * creates an empty instance and passes it to the subclass's processPayOrderResponse, which fills
 * it from the bank's verified reply. Code and message can be set one by one through their setters
 * or as a pair through setState, and the last call wins. Every field is a String or a boxed type,
 * so any value a handler leaves unset stays null.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;

/**
 * 支付订单响应数据
 */
public class PaymentOrderResponse {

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
     * 支付地址（二维码内容）
     */
    private String payUrl;
    /**
     * 支付金额(单位：分)
     */
    private Integer amount;
    /**
     * 二维码类型
     */
    private String qrCodeType;
    /**
     * 是否允许退款 1允许 0不允许
     */
    private String allowRefunds;
    /**
     * 是否允许撤销 1允许 0不允许
     */
    private String allowCancel;
    /**
     * 是否需要查询支付结果
     */
    private Boolean needQuery;
    /**
     * 支付结果
     */
    private String payResult;
    /**
     * 自定义参数
     */
    private String customParam;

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

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    /**
     * Amount is an Integer in fen; null means the handler reported no amount, which is distinct
     * from 0.
     */
    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public String getQrCodeType() {
        return qrCodeType;
    }

    public void setQrCodeType(String qrCodeType) {
        this.qrCodeType = qrCodeType;
    }

    public String getAllowRefunds() {
        return allowRefunds;
    }

    public void setAllowRefunds(String allowRefunds) {
        this.allowRefunds = allowRefunds;
    }

    public String getAllowCancel() {
        return allowCancel;
    }

    public void setAllowCancel(String allowCancel) {
        this.allowCancel = allowCancel;
    }

    /**
     * Returns the boxed Boolean, so callers must handle null when no handler set it; unboxing it
     * straight into a boolean would throw NullPointerException.
     */
    public Boolean getNeedQuery() {
        return needQuery;
    }

    public void setNeedQuery(Boolean needQuery) {
        this.needQuery = needQuery;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    /**
     * 按状态枚举设置响应码与响应信息
     */
    public void setState(PaymentStatus paymentStatus) {
        // Overwrites any code and message set earlier through setCode or setMessage, so the pair
        // stays consistent with one status.
        this.code = paymentStatus.getCode();
        this.message = paymentStatus.getMessage();
    }
}
