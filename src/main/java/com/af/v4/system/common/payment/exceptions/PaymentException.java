/*
 * Unchecked exception for payment failures that carries a status code and a request text besides
 * the message. Every constructor funnels into the three-argument one. The PaymentStatus forms copy
 * the enum's code and message.
 */
package com.af.v4.system.common.payment.exceptions;

import com.af.v4.system.common.payment.enums.PaymentStatus;

/**
 * 支付异常
 * 携带状态码（供调用方读取）与请求报文
 */
public class PaymentException extends RuntimeException {

    /**
     * 状态码
     */
    private final String code;
    /**
     * 请求报文或异常详情
     */
    private final String requestText;

    public PaymentException(String code, String requestText, String message) {
        super(message);
        this.code = code;
        this.requestText = requestText;
    }

    /**
     * Mind the argument order: message comes first here but last in the main constructor, and code
     * stays null.
     */
    public PaymentException(String message, String detail) {
        this(null, detail, message);
    }

    public PaymentException(String message) {
        this(null, null, message);
    }

    public PaymentException(PaymentStatus paymentStatus) {
        this(paymentStatus, null);
    }

    public PaymentException(PaymentStatus paymentStatus, String requestText) {
        this(paymentStatus.getCode(), requestText, paymentStatus.getMessage());
    }

    public String getCode() {
        return code;
    }
}
