package com.af.v4.system.common.payment.handler;

import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.CancelPaymentResponse;
import com.af.v4.system.common.payment.dto.DownloadReconciliationFileRequest;
import com.af.v4.system.common.payment.dto.DownloadReconciliationFileResponse;
import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.PaymentOrderResponse;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusResponse;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentResponse;

import org.json.JSONObject;

/**
 * 支付处理器接口
 * 定义所有支付方式必须实现的核心方法
 */
public interface PaymentHandler {

    /**
     * 支付下单
     * @param request 支付订单请求
     * @param paymentConfig 支付配置
     * @return 支付下单响应
     */
    PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig);

    /**
     * 查询支付状态
     * @param request 查询支付状态请求
     * @param paymentConfig 支付配置
     * @return 查询支付状态响应
     */
    QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig);

    /**
     * 取消订单
     * @param request 取消订单请求
     * @param paymentConfig 支付配置
     * @return 取消订单响应
     */
    CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig);

    /**
     * 申请退款
     * @param request 退款订单请求
     * @param paymentConfig 支付配置
     * @return 退款订单响应
     */
    RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig);

    /**
     * 查询退款状态
     * @param request 查询退款状态请求
     * @param paymentConfig 支付配置
     * @return 查询退款状态响应
     */
    QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig);

    /**
     * 下载对账文件
     * @param request 下载对账文件请求
     * @param paymentConfig 支付配置
     * @return 下载对账文件响应
     */
    DownloadReconciliationFileResponse downloadReconciliationFile(DownloadReconciliationFileRequest request, JSONObject paymentConfig);
}
