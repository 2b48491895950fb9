/*
 * Implements the hooks of AbstractPaymentHandler for an ABC aggregate-code channel. Payment order,
 * payment status query and refund each become one flat JSON message built from the payment
 * config's merchantId, an optional posNo, an order number and a one-letter tranType. signRequest
 * adds an MD5 sign keyed by md5Key. executePaymentRequest moves that sign into an HTTP header, can
 * RSA-encrypt the body, posts it to the configured url and parses the reply. The process methods
 * check for a respCode of "00" and copy the reply's fields into the response objects.
 * executePaymentRequest reads the sign field, so signRequest must run on the same JSON first.
 */
package com.af.v4.system.common.payment.handler.impl.abc;

import com.af.v4.system.common.payment.annotation.PaymentHandlerConfig;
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
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.utils.RSAUtils;
import com.af.v4.system.common.payment.utils.SignUtils;
import com.af.v4.system.common.plugins.http.RestTools;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tags this Spring bean with BankName.ABC and IntegrationType.AGGREGATE; the handler is only built
 * for the aggregate integration type.
 */
@PaymentHandlerConfig(bankName = BankName.ABC, integrationTypes = IntegrationType.AGGREGATE)
@Component
public class ABCAbstractPaymentHandlerImpl extends AbstractPaymentHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ABCAbstractPaymentHandlerImpl.class);

    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        try {
            // 获取posNo：优先使用request传参的posNo，其次使用paymentConfig中的posNo
            String posNo = null;
            // A posNo set on the request wins over the config one. If neither has it, posNo stays
            // null, and org.json's put with a null value removes the key, so the message is sent
            // without posNo.
            if (request.getPosNo() != null) {
                posNo = request.getPosNo();
            } else if (paymentConfig.has("posNo")) {
                posNo = paymentConfig.getString("posNo");
            }

            JSONObject requestJson = new JSONObject();
            // getString throws a JSONException when merchantId is missing from the config. The
            // catch below turns it into PAY_ORDER_BUILD_REQUEST_PARAM_ERROR, with
            // request.toString() as the detail.
            requestJson.put("mid", paymentConfig.getString("merchantId"));
            requestJson.put("posNo", posNo);
            // The amount is put in exactly as the request holds it; no unit conversion or rounding
            // is done here.
            requestJson.put("txnAmt", request.getAmount());
            requestJson.put("tranType", "F");
            requestJson.put("merTradeNo", request.getOrderNo());
            return requestJson;
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse paymentOrderResponse,
                                                           PaymentOrderRequest request,
                                                           JSONObject resultParams,
                                                           JSONObject paymentConfig) {
        // Any respCode other than "00" throws PAY_FAIL, with the bank's respMsg as the detail. If
        // respCode is missing, getString throws a JSONException, and this method does not catch or
        // wrap it.
        if (!"00".equals(resultParams.getString("respCode"))) {
            throw new PaymentException(PaymentStatus.PAY_FAIL.getCode(), resultParams.optString("respMsg", "下单失败"), PaymentStatus.PAY_FAIL.getMessage());
        }
        // PAY_SUCCESS here means the dynamic aggregate code was generated, not that it was paid.
        // scanCode becomes payUrl, and optInt yields 0 when txnAmt is absent or not numeric.
        paymentOrderResponse.setState(PaymentStatus.PAY_SUCCESS);
        paymentOrderResponse.setMchId(resultParams.optString("mid"));
        paymentOrderResponse.setOrderNo(resultParams.optString("merTradeNo"));
        paymentOrderResponse.setPayUrl(resultParams.optString("scanCode"));
        paymentOrderResponse.setAmount(resultParams.optInt("txnAmt"));
        paymentOrderResponse.setMessage(resultParams.optString("respMsg", "生成动态聚合码成功"));
        return paymentOrderResponse;
    }

    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("mid", paymentConfig.getString("merchantId"));

            // 获取posNo：优先使用request.customParams里的posNo，其次使用paymentConfig中的posNo
            String posNo = null;
            // The null check on customParams must come before has(). Unlike the order request,
            // this posNo comes from customParams, with the config value as the fallback.
            if (request.getCustomParams() != null && request.getCustomParams().has("posNo")) {
                posNo = request.getCustomParams().getString("posNo");
            } else if (paymentConfig.has("posNo")) {
                posNo = paymentConfig.getString("posNo");
            }

            requestJson.put("posNo", posNo);
            requestJson.put("merTradeNo", request.getOrderNo());
            requestJson.put("tranType", "G");
            return requestJson;
        } catch (Exception e) {
            LOGGER.error("构建查询支付状态请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse paymentQueryResponse, QueryPaymentStatusRequest queryPaymentStatusRequest, JSONObject resultParams) {
        try {
            // Unlike the order path, a failed query does not throw. It returns the response with
            // QUERY_ORDER_FAIL and the bank's message, or "查询失败" when respMsg is absent.
            if (!"00".equals(resultParams.getString("respCode"))) {
                paymentQueryResponse.setState(PaymentStatus.QUERY_ORDER_FAIL);
                paymentQueryResponse.setMessage(resultParams.optString("respMsg", "查询失败"));
                return paymentQueryResponse;
            }

            paymentQueryResponse.setMchId(resultParams.optString("mid"));
            paymentQueryResponse.setOrderNo(resultParams.optString("merTradeNo"));
            paymentQueryResponse.setTransactionId(resultParams.optString("transNo"));
            paymentQueryResponse.setAmount(resultParams.optInt("txnAmt"));

            // 合并bankDate和bankTime作为支付完成时间
            String bankDate = resultParams.optString("bankDate", "");
            String bankTime = resultParams.optString("bankTime", "");
            // The two parts are simply joined, so bankDate "A" and bankTime "B" give "AB". If
            // either is missing or empty, paySuccessDate is left unset.
            if (!bankDate.isEmpty() && !bankTime.isEmpty()) {
                paymentQueryResponse.setPaySuccessDate(bankDate + bankTime);
            }

            // Every "00" reply is reported as SUCCESS_FOR_PAYMENT; no other field of the reply is
            // checked to decide the payment state.
            paymentQueryResponse.setPaymentStatus(PaymentStatus.SUCCESS_FOR_PAYMENT.getMessage());
            paymentQueryResponse.setState(PaymentStatus.SUCCESS_FOR_PAYMENT);
            return paymentQueryResponse;
        } catch (PaymentException e) {
            LOGGER.error("处理查询支付状态响应参数异常", e);
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a JSONException from a missing respCode, is wrapped as
            // QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR, with the request text as the detail.
            LOGGER.error("处理查询支付状态响应参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), queryPaymentStatusRequest.toString(), PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse cancelPaymentResponse, CancelPaymentRequest request, JSONObject resultParams) {
        return null;
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        try {
            JSONObject requestJson = new JSONObject();
            // 基础参数
            requestJson.put("mid", paymentConfig.getString("merchantId"));
            requestJson.put("vfTradeNo", request.getOrderNo()); // 原平台订单号

            // 获取posNo：优先使用request.customParams里的posNo，其次使用paymentConfig中的posNo
            String posNo = null;
            // Uses the same posNo precedence as the status query: customParams first, then the
            // payment config, and the key is dropped when both lack it.
            if (request.getCustomParams() != null && request.getCustomParams().has("posNo")) {
                posNo = request.getCustomParams().getString("posNo");
            } else if (paymentConfig.has("posNo")) {
                posNo = paymentConfig.getString("posNo");
            }

            requestJson.put("posNo", posNo);
            requestJson.put("txnAmt", request.getRefundAmount()); // 退款金额
            requestJson.put("merTradeNo", request.getRefundOrderNo()); // 退款订单号
            requestJson.put("tranType", "R"); // 固定为退款

            return requestJson;
        } catch (Exception e) {
            LOGGER.error("构建退款请求参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse refundPaymentResponse, RefundPaymentRequest request, JSONObject resultParams) {
        try {
            // On failure only the code and message are set. The state is left as the object
            // arrived, so callers must read the failure from the code.
            if (!"00".equals(resultParams.getString("respCode"))) {
                refundPaymentResponse.setCode(PaymentStatus.REFUND_REQUEST_FAIL.getCode());
                refundPaymentResponse.setMessage(resultParams.optString("respMsg", "退款申请失败"));
                return refundPaymentResponse;
            }

            // 设置退款成功响应参数
            refundPaymentResponse.setMchId(resultParams.optString("mid"));
            refundPaymentResponse.setOrderNo(resultParams.optString("vfTradeNo")); // 原平台订单号
            refundPaymentResponse.setRefundOrderNo(resultParams.optString("merTradeNo")); // 退款订单号
            refundPaymentResponse.setTransactionId(resultParams.optString("transNo")); // 通道订单号
            refundPaymentResponse.setRefundAmount(resultParams.optInt("txnAmt")); // 退款金额
            // REFUND_REQUEST_SUCCESS records that the refund request was accepted. The order
            // numbers keep the request's roles: vfTradeNo is the original order and merTradeNo is
            // the refund order.
            refundPaymentResponse.setRefundResult(PaymentStatus.REFUND_REQUEST_SUCCESS.getMessage());
            refundPaymentResponse.setState(PaymentStatus.REFUND_REQUEST_SUCCESS);
            return refundPaymentResponse;
        } catch (Exception e) {
            LOGGER.error("处理退款响应参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultParams) {
        return null;
    }

    @Override
    protected void signRequest(JSONObject requestJson, JSONObject paymentConfig) {
        try {
            // MD5签名
            String signStr = requestJson.toString() + "&" + paymentConfig.getString("md5Key");
            String sign = SignUtils.md5Upper(signStr);
            // The sign is stored on the same object, and executePaymentRequest later reads it from
            // there and removes it.
            requestJson.put("sign", sign);
        } catch (Exception e) {
            LOGGER.error("获取签名失败", e);
            throw new PaymentException(PaymentStatus.SIGN_FAIL.getCode(), requestJson.toString(), PaymentStatus.SIGN_FAIL.getMessage());
        }
    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject requestJson, JSONObject paymentConfig) {
        try {
            String url = paymentConfig.getString("url");

            JSONObject requestHeaders = new JSONObject();
            requestHeaders.put("Content-Type", "application/json");
            // getString throws if signRequest has not added "sign", and that ends in the PAY_FAIL
            // catch below. The sign is removed after it is copied, so it travels only in the
            // header and not in the body.
            requestHeaders.put("sign", requestJson.getString("sign"));
            requestJson.remove("sign");

            String requestBody = requestJson.toString();

            // 如果配置了rsaEncId，进行RSA加密处理
            if (paymentConfig.has("rsaEncId") && paymentConfig.has("publicKey")) {
                String rsaEncId = paymentConfig.getString("rsaEncId");
                String publicKey = paymentConfig.getString("publicKey");

                LOGGER.info("检测到rsaEncId，开始RSA加密处理");

                // 使用公钥加密请求报文
                String encryptedBody = RSAUtils.encryptByPublicKey(requestBody, publicKey);

                // A null result from encryptByPublicKey counts as a failure. Because
                // PaymentException is rethrown unchanged below, the "RSA加密失败" detail reaches the
                // caller.
                if (encryptedBody == null) {
                    throw new PaymentException(PaymentStatus.PAY_FAIL.getCode(), "RSA加密失败", PaymentStatus.PAY_FAIL.getMessage());
                }

                // 在header中添加rsaEncId
                requestHeaders.put("rsaEncId", rsaEncId);
                requestBody = encryptedBody;

                LOGGER.info("RSA加密成功，发送加密报文");
            }

            // 发送请求并获取响应
            String responseStr = RestTools.post(url, requestBody, requestHeaders.toString());

            // 如果是RSA加密模式，需要解密响应
            if (paymentConfig.has("rsaEncId") && paymentConfig.has("privateKey")) {
                String privateKey = paymentConfig.getString("privateKey");

                LOGGER.info("检测到rsaEncId，开始RSA解密响应");

                // 使用私钥解密响应
                String decryptedResponse = RSAUtils.decryptByPrivateKey(responseStr, privateKey);

                if (decryptedResponse == null) {
                    throw new PaymentException(PaymentStatus.PAY_FAIL.getCode(), "RSA解密失败", PaymentStatus.PAY_FAIL.getMessage());
                }

                responseStr = decryptedResponse;
                LOGGER.info("RSA解密成功");
            }

            // If the reply, after any decryption, is not a JSON object, the constructor throws a
            // JSONException, and the catch below wraps it as PAY_FAIL.
            return new JSONObject(responseStr);
        } catch (PaymentException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure becomes PAY_FAIL, whatever the operation. The detail is
            // requestJson's text, which by now no longer contains the sign.
            LOGGER.error("调用支付接口异常", e);
            throw new PaymentException(PaymentStatus.PAY_FAIL.getCode(), requestJson.toString(), PaymentStatus.PAY_FAIL.getMessage());
        }
    }

    @Override
    protected boolean verifyResponseSign(JSONObject responseJson, JSONObject paymentConfig) {
        // 应答的 sign 为按参数名排序拼接后加 md5Key 的 MD5
        return SignUtils.verifySignWithMD5(responseJson, paymentConfig.getString("md5Key"));
    }

    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject resultParams) {
        return null;
    }
}
