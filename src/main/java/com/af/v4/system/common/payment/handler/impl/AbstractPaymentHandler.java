/*
 * Template base for bank handlers. Each public operation asks the subclass to build request
 * parameters; sendRequest then signs them, calls the bank and checks the reply signature; finally
 * the subclass turns the verified reply into a fresh response object. Subclasses supply only the
 * build/process pairs plus signing, transport and verification. Cancel, refund-status and
 * reconciliation treat null parameters as an unsupported operation and answer without contacting
 * the bank. A failed signature check throws PaymentException with VERIFY_SIGN_FAIL instead of
 * returning a response.
 */
package com.af.v4.system.common.payment.handler.impl;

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
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付处理器抽象类
 * 每个操作的流程：构建请求参数 → 签名 → 发送请求 → 验签 → 处理响应结果
 * 构建请求参数返回 null 表示当前渠道不支持该操作，此时不向银行发送请求
 */
public abstract class AbstractPaymentHandler implements PaymentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPaymentHandler.class);

    @Override
    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行支付下单请求");
        JSONObject requestParams = buildPayOrderRequestParams(request, paymentConfig);
        // The bank reply from sendRequest is computed before processPayOrderResponse runs.
        // Pay-order is the only operation whose process step also receives paymentConfig.
        return processPayOrderResponse(new PaymentOrderResponse(), request, sendRequest(requestParams, paymentConfig), paymentConfig);
    }

    @Override
    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行查询支付状态请求");
        JSONObject requestParams = buildQueryPaymentStatusRequestParams(request, paymentConfig);
        // Any exception from signing, transport or verification propagates to the caller, and no
        // response object is returned in that case.
        return processQueryPaymentStatusResponse(new QueryPaymentStatusResponse(), request, sendRequest(requestParams, paymentConfig));
    }

    @Override
    public CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行取消订单请求");
        // The response is created before the builder runs, so the unsupported branch can return it
        // directly.
        CancelPaymentResponse response = new CancelPaymentResponse();
        JSONObject requestParams = buildCancelOrderRequestParams(request, paymentConfig);
        // Null from the builder means the channel has no cancel operation. The response then
        // carries REFUND_NOT_SUPPORTED's code and message, and no request is sent.
        if (requestParams == null) {
            LOGGER.info(">>> 当前渠道不支持取消订单操作");
            response.setState(PaymentStatus.REFUND_NOT_SUPPORTED);
            return response;
        }
        return processCancelOrderResponse(response, request, sendRequest(requestParams, paymentConfig));
    }

    @Override
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行退款请求");
        // Unlike cancel, the refund builder's result goes to sendRequest with no null check, so
        // refund builders are expected to return parameters.
        JSONObject requestParams = buildRefundOrderRequestParams(request, paymentConfig);
        return processRefundOrderResponse(new RefundPaymentResponse(), request, sendRequest(requestParams, paymentConfig));
    }

    @Override
    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行查询退款状态请求");
        QueryRefundStatusResponse response = new QueryRefundStatusResponse();
        JSONObject requestParams = buildQueryRefundStatusRequestParams(request, paymentConfig);
        if (requestParams == null) {
            LOGGER.info(">>> 当前渠道不支持查询退款状态操作");
            // The unsupported case uses QUERY_REFUND_FAIL's code with its own message, set through
            // separate setters rather than setState.
            response.setCode(PaymentStatus.QUERY_REFUND_FAIL.getCode());
            response.setMessage("当前渠道不支持查询退款状态操作");
            return response;
        }
        return processQueryRefundStatusResponse(response, request, sendRequest(requestParams, paymentConfig));
    }

    @Override
    public DownloadReconciliationFileResponse downloadReconciliationFile(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行下载对账文件请求");
        DownloadReconciliationFileResponse response = new DownloadReconciliationFileResponse();
        JSONObject requestParams = buildDownloadReconciliationFileRequestParams(request, paymentConfig);
        if (requestParams == null) {
            LOGGER.info(">>> 当前渠道不支持下载对账文件操作");
            // Reconciliation reports the unsupported case through the response's fail method
            // rather than a code and message pair.
            response.fail("当前渠道不支持下载对账文件操作");
            return response;
        }
        return processDownloadReconciliationFileResponse(response, request, sendRequest(requestParams, paymentConfig));
    }

    /**
     * 签名、发送请求并验签，返回银行响应
     */
    private JSONObject sendRequest(JSONObject requestParams, JSONObject paymentConfig) {
        // Signing runs first because it writes the signature into requestParams, which
        // executePaymentRequest then sends.
        signRequest(requestParams, paymentConfig);
        JSONObject result = executePaymentRequest(requestParams, paymentConfig);
        // Verification checks the bank reply, not the request. A false result logs the reply and
        // throws, so process methods see only replies that passed this check.
        if (!verifyResponseSign(result, paymentConfig)) {
            LOGGER.error(">>> 银行响应验签失败：{}", result);
            throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL);
        }
        return result;
    }

    /**
     * Each builder returns the bank request as a JSONObject; for cancel, refund-status and
     * reconciliation, a null return marks the operation as unsupported.
     */
    protected abstract JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig);

    /**
     * Process methods receive the pre-created response, the original request and the verified
     * reply, and return the response handed back to the caller.
     */
    protected abstract PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig);

    protected abstract JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig);

    protected abstract QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request, JSONObject resultJson);

    protected abstract JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig);

    protected abstract CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject resultJson);

    protected abstract JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig);

    protected abstract RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject resultJson);

    protected abstract JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig);

    protected abstract QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultJson);

    protected abstract JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig);

    protected abstract DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject resultJson);

    /**
     * 对请求参数签名，签名结果写回请求参数
     */
    protected abstract void signRequest(JSONObject requestParams, JSONObject paymentConfig);

    /**
     * 发送请求到银行，返回银行响应
     */
    protected abstract JSONObject executePaymentRequest(JSONObject requestParams, JSONObject paymentConfig);

    /**
     * 验证银行响应签名
     */
    protected abstract boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig);
}
