/*
 * Implements the scan-device payment handler for the bank registered as BankName.HN_RCB by filling
 * in the steps of AbstractPaymentHandler. Each build method starts from getRequestHeader, adds its
 * own fields and an internal _action marker, and sends money as yuan strings. signRequest signs
 * everything except _action and sign_type with MD5. executePaymentRequest uses _action to choose
 * the URL, removes those same two fields, posts JSON, and parses the reply as JSON or, failing
 * that, as XML. The process methods read gateway code "00" and the single-letter status fields,
 * map them onto PaymentStatus values, and turn yuan amounts back into fen.
 */
package com.af.v4.system.common.payment.handler.impl.rcb;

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
import com.af.v4.system.common.payment.utils.PaymentUtils;
import com.af.v4.system.common.payment.utils.SignUtils;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

/**
 * 农商银行支付处理器实现。
 */
@Component
@PaymentHandlerConfig(bankName = BankName.HN_RCB, integrationTypes = IntegrationType.SCAN_DEVICE)
public class HNRCBAbstractPaymentHandlerImpl extends AbstractPaymentHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HNRCBAbstractPaymentHandlerImpl.class);

    /**
     * 成功状态码
     */
    private static final String SUCCESS_CODE = "00";

    /**
     * Builds the pay request from the shared header plus the order number, the scanned authCode
     * and the amount in yuan. The same yuan string goes into both amount and realAmount. _action
     * PAY sends the request to payUrl, which is also the routing default.
     */
    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建支付订单请求参数 > ");
        try {
            JSONObject reqParams = getRequestHeader(paymentConfig);
            reqParams.put("outTradeNo", request.getOrderNo());
            // 金额由分转换为元，保留两位小数
            BigDecimal amountOriginal = BigDecimal.valueOf(request.getAmount());
            // The amount is divided by 100 at scale 2, so 12345 fen becomes 123.45 and 5 fen
            // becomes 0.05. A whole number of fen divides exactly, so the DOWN rounding changes
            // nothing for it. toPlainString keeps large values as plain digits rather than
            // exponent notation.
            BigDecimal amountDecimal = amountOriginal.divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN);
            String amountYuan = amountDecimal.toPlainString();
            reqParams.put("amount", amountYuan);
            reqParams.put("realAmount", amountYuan);

            reqParams.put("authCode", request.getAuthCode());
            // The terminal IP and terminal type are constants and do not depend on the caller.
            reqParams.put("terminal_ip", "127.0.0.1");
            reqParams.put("terminalType", "WEB");
            // _action never reaches the gateway, because signRequest and executePaymentRequest
            // both skip it. It exists only to pick the endpoint URL.
            reqParams.put("_action", "PAY");
            return reqParams;
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            // Any exception while building, for example from a null amount, is logged and rethrown
            // as PaymentException carrying the request's toString.
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    /**
     * A "00" code means the gateway accepted the call, not that the money was taken. Whatever
     * payStatus says, the state is set to PAY_SUCCESS and needQuery to true, so the real outcome
     * has to come from a status query. payStatus only picks a human-readable payResult label.
     */
    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig) {
        LOGGER.info(">>> 处理支付订单响应结果 > ");
        try {
            // optString returns "" when code is absent, so a reply with no code takes the
            // communication-failure branch instead of throwing.
            if (SUCCESS_CODE.equals(resultJson.optString("code"))) {
                response.setState(PaymentStatus.PAY_SUCCESS);
                // getJSONObject throws when data is missing. The catch below turns that into
                // PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.
                response.setOrderNo(resultJson.getJSONObject("data").optString("outTradeNo"));
                // 支付状态
                String tradeState = resultJson.getJSONObject("data").optString("payStatus");
                String payState;
                switch (tradeState) {
                    case "P":
                        payState = "已支付";
                        break;
                    case "O":
                        payState = "已下单";
                        break;
                    case "I":
                        payState = "支付中";
                        break;
                    default:
                        payState = "下单失败";
                        break;
                }
                response.setNeedQuery(true);
                response.setPayResult(payState);
            } else {
                LOGGER.info("本次支付订单交易通信失败！");
                // On a non-"00" code, only code and message are set to COMMUNICATION_FAIL. State,
                // order number and payResult keep whatever the response object already held.
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(PaymentStatus.COMMUNICATION_FAIL.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("构建支付订单返回参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
        return response;
    }

    /**
     * A status query needs only the header, the merchant order number and _action QUERY, which
     * routes to queryUrl.
     */
    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建查询支付状态请求参数 > ");
        try {
            JSONObject reqParams = getRequestHeader(paymentConfig);
            reqParams.put("outTradeNo", request.getOrderNo());
            reqParams.put("_action", "QUERY");
            return reqParams;
        } catch (Exception e) {
            LOGGER.error("构建查询订单支付状态请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    /**
     * Maps the order's payStatus letter onto a PaymentStatus and copies the channel serial, the
     * order number and the paid amount. The paid amount is read in yuan and stored in fen.
     */
    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request, JSONObject resultJson) {
        LOGGER.info("处理查询支付状态响应结果 > ");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("code"))) {
                String tradeState = resultJson.getJSONObject("data").optString("payStatus");
                response.setTransactionId(resultJson.getJSONObject("data").optString("outChannelNo"));
                response.setOrderNo(resultJson.getJSONObject("data").optString("outTradeNo"));
                // realAmount arrives in yuan as a double. Rounding after multiplying guards
                // against binary error: 123.45 * 100 gives 12344.999…, which rounds to 12345 where
                // a plain cast would give 12344. A missing realAmount makes getDouble throw, which
                // ends as QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.
                response.setAmount((int) Math.round(resultJson.getJSONObject("data").getDouble("realAmount") * 100));
                PaymentStatus resultStatus;
                switch (tradeState) {
                    case "P": // 已支付/支付成功
                        response.setPaymentStatus(PaymentStatus.SUCCESS_FOR_PAYMENT.getMessage());
                        response.setState(PaymentStatus.SUCCESS_FOR_PAYMENT);
                        String transTime = resultJson.getJSONObject("data").optString("transTime");
                        if (transTime != null && !transTime.isEmpty()) {
                            response.setPaySuccessDate(DateTools.formatDateTime(transTime));
                        }
                        resultStatus = PaymentStatus.SUCCESS_FOR_PAYMENT;
                        break;
                    case "O":
                        response.setState(PaymentStatus.NOT_FOR_PAYMENT);
                        resultStatus = PaymentStatus.NOT_FOR_PAYMENT;
                        break;
                    case "I":
                        response.setState(PaymentStatus.PAYMENT_IN_PROGRESS);
                        resultStatus = PaymentStatus.PAYMENT_IN_PROGRESS;
                        break;
                    case "F":
                        response.setState(PaymentStatus.FAIL_FOR_PAYMENT);
                        resultStatus = PaymentStatus.FAIL_FOR_PAYMENT;
                        break;
                    case "T":
                        response.setState(PaymentStatus.PAY_ORDER_TIMEOUT);
                        resultStatus = PaymentStatus.PAY_ORDER_TIMEOUT;
                        break;
                    case "R":
                        response.setState(PaymentStatus.REFUND_FOR_PAYMENT);
                        resultStatus = PaymentStatus.REFUND_FOR_PAYMENT;
                        break;
                    case "C":
                        response.setState(PaymentStatus.ORDER_BEEN_CLOSED);
                        resultStatus = PaymentStatus.ORDER_BEEN_CLOSED;
                        break;
                    case "N":
                        response.setState(PaymentStatus.CANCEL_FOR_PAYMENT);
                        resultStatus = PaymentStatus.CANCEL_FOR_PAYMENT;
                        break;
                    default:
                        response.setState(PaymentStatus.QUERY_ORDER_FAIL);
                        resultStatus = PaymentStatus.QUERY_ORDER_FAIL;
                        break;
                }
                // After the switch, every branch gets its paymentStatus text and state from
                // resultStatus, so these two lines set the final values.
                response.setPaymentStatus(resultStatus.getMessage());
                response.setState(resultStatus);
                String transTime = resultJson.getJSONObject("data").optString("transTime");
                // 只有已支付（含转入退款）的订单才有支付成功时间
                if ((resultStatus == PaymentStatus.SUCCESS_FOR_PAYMENT || resultStatus == PaymentStatus.REFUND_FOR_PAYMENT)
                        && transTime != null && !transTime.isEmpty()) {
                    response.setPaySuccessDate(DateTools.formatDateTime(transTime));
                }
            } else {
                LOGGER.info("本次查询支付状态交易通信失败！");
                // A non-"00" code leaves the query fields unset and reports only
                // COMMUNICATION_FAIL in code and message.
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(PaymentStatus.COMMUNICATION_FAIL.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("构建查询支付状态返回参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
        return response;
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject resultJson) {
        return null;
    }

    /**
     * Builds the refund request from the header, loginNo, the original order number and the refund
     * amount converted from fen to yuan, for example 500 becomes 5.00. _action REFUND routes to
     * refundUrl.
     */
    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info("构建退款订单请求参数 > ");
        try {
            JSONObject reqParams = getRequestHeader(paymentConfig);
            // getString throws when merchantLoginNo is absent from the config, so a refund fails
            // during build. The header, by contrast, uses optString and quietly sends "" for the
            // same key.
            reqParams.put("loginNo", paymentConfig.getString("merchantLoginNo"));
            reqParams.put("outTradeNo", request.getOrderNo());
            BigDecimal refundAmountOriginal = BigDecimal.valueOf(request.getRefundAmount());
            BigDecimal refundAmountDecimal = refundAmountOriginal.divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN);
            String refundAmountYuan = refundAmountDecimal.toPlainString();
            reqParams.put("refundAmount", refundAmountYuan);
            reqParams.put("_action", "REFUND");
            return reqParams;
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    /**
     * Refund fields are read only when the code is "00" and the original order's payStatus is P.
     * refundStatus R maps to success, E to failure, and anything else to QUERY_REFUND_FAIL. The
     * outcome goes into code and message as well as refundResult.
     */
    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject resultJson) {
        LOGGER.info("处理订单退款响应结果 > ");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("code"))) {
                if ("P".equals(resultJson.getJSONObject("data").optString("payStatus"))) {
                    response.setRefundId(resultJson.getJSONObject("data").optString("refundOrderId"));
                    response.setOrderNo(resultJson.getJSONObject("data").optString("outTradeNo"));
                    // The refunded amount comes back in yuan and is rounded to fen. For example
                    // 5.0 becomes 500.
                    response.setRefundAmount((int) Math.round(resultJson.getJSONObject("data").getDouble("amount") * 100));
                    // 退款状态
                    String tradeState = resultJson.getJSONObject("data").optString("refundStatus");
                    // 根据退款状态，将退款结果对应到统一退款结果状态对象
                    PaymentStatus resultStatus;
                    switch (tradeState) {
                        case "R": // 退款成功
                            resultStatus = PaymentStatus.REFUND_SUCCESS;
                            break;
                        case "E": // 退款失败
                            resultStatus = PaymentStatus.REFUND_FAIL;
                            break;
                        default:  // 其他状态，状态不明
                            resultStatus = PaymentStatus.QUERY_REFUND_FAIL;
                            break;
                    }
                    // 设置统一退款结果
                    response.setRefundResult(resultStatus.getMessage());
                    response.setCode(resultStatus.getCode());
                    response.setMessage(resultStatus.getMessage());
                } else {
                    // When the order is not in state P, no refund id, order number or amount is
                    // copied. Only PAY_FAIL is reported.
                    response.setCode(PaymentStatus.PAY_FAIL.getCode());
                    response.setMessage(PaymentStatus.PAY_FAIL.getMessage());
                }
            } else {
                LOGGER.info("本次订单退款交易通信失败！");
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(PaymentStatus.COMMUNICATION_FAIL.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("构建订单退款返回参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
        return response;
    }

    /**
     * A refund query is keyed by refundNo, taken from the request's refund id rather than the
     * order number. _action REFUND_QUERY routes to refundQueryUrl.
     */
    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info("构建查询退款状态请求参数 > ");
        try {
            JSONObject reqParams = getRequestHeader(paymentConfig);
            reqParams.put("refundNo", request.getRefundId());
            reqParams.put("_action", "REFUND_QUERY");
            return reqParams;
        } catch (Exception e) {
            LOGGER.error("构建查询退款请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    /**
     * Maps refundStatus onto a PaymentStatus and copies serials, refund numbers, the amount and
     * the refund time. Unlike the other process methods, it treats a missing data object as a
     * reported failure instead of an exception.
     */
    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultJson) {
        LOGGER.info("处理查询退款状态响应结果 > ");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("code"))) {
                // optJSONObject returns null instead of throwing. That lets a "00" reply without
                // data return early with QUERY_REFUND_FAIL and a fixed message.
                JSONObject data = resultJson.optJSONObject("data");
                if (data == null) {
                    response.setCode(PaymentStatus.QUERY_REFUND_FAIL.getCode());
                    response.setMessage("查询退款状态响应无data字段");
                    return response;
                }
                // 根据退款状态映射统一退款结果
                String refundStatus = data.optString("refundStatus");
                PaymentStatus resultStatus;
                // This table adds N, meaning the refund does not exist, to the R and E cases used
                // after a refund call. Every other status, including still in progress, is treated
                // as a failed query.
                switch (refundStatus) {
                    case "R": // 退款成功
                        resultStatus = PaymentStatus.REFUND_SUCCESS;
                        break;
                    case "E": // 退款失败
                        resultStatus = PaymentStatus.REFUND_FAIL;
                        break;
                    case "N": // 退款不存在/未找到
                        resultStatus = PaymentStatus.REFUND_NOT_EXIST;
                        break;
                    default: // 退款中、状态不明等，按查询失败处理
                        resultStatus = PaymentStatus.QUERY_REFUND_FAIL;
                        break;
                }
                // 远程交易流水
                response.setTransactionId(data.optString("outChannelNo"));
                // 订单编号
                response.setOrderNo(data.optString("outTradeNo"));
                // 设置退款编号（对应外部退款单号）
                response.setRefundOrderNo(data.optString("outRefundNo"));
                // 退款编号（渠道退款单号），若为空用退款订单编号代替
                String refundNo = data.optString("refundNo");
                // optString returns "" rather than null for a missing key, so the isEmpty test is
                // what triggers the fallback. If both refundNo and payOrderRefundId are absent,
                // refundId ends up "".
                if (refundNo == null || refundNo.isEmpty()) {
                    refundNo = data.optString("payOrderRefundId");
                }
                response.setRefundId(refundNo);
                // 退款金额（数据返回是元，需要转换为分设置到对象上）
                double refundAmountYuan = data.optDouble("refundAmount", 0);
                // optDouble defaults to 0, so a missing refundAmount yields 0 fen instead of an
                // exception. For example 0.1 * 100 = 10.000000000000002, which rounds to 10.
                response.setRefundAmount((int) Math.round(refundAmountYuan * 100));
                // 退款完成日期时间（格式化输出）
                String refundTime = data.optString("refundTime");
                if (refundTime != null && !refundTime.isEmpty()) {
                    // The refund time is set only when the gateway sent a non-empty refundTime.
                    // Otherwise the field keeps its previous value.
                    response.setRefundDateTime(DateTools.formatDateTime(refundTime));
                }
                response.setRefundResult(resultStatus.getMessage());
                // Code and message mirror the mapped status, so callers can read the outcome
                // without parsing refundResult.
                response.setCode(resultStatus.getCode());
                response.setMessage(resultStatus.getMessage());
            } else {
                LOGGER.info("本次查询退款状态交易通信失败！");
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(PaymentStatus.COMMUNICATION_FAIL.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("构建查询退款状态返回参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(), PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
        return response;
    }

    /**
     * Computes an MD5 signature over a copy of the parameters and writes it back into reqParams as
     * sign. optString uses publicKey only when md5Key is absent or JSON null. An md5Key that is
     * present but empty stays empty and triggers the error.
     */
    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            // 获取MD5签名密钥（优先使用md5Key，如果没有则使用publicKey）
            String md5Key = paymentConfig.optString("md5Key", paymentConfig.optString("publicKey", ""));
            // ObjectUtils.isEmpty treats null and "" alike. The exception thrown here is inside
            // the try, so the catch rewraps it and the final message becomes "农商银行请求签名失败:
            // 农商银行MD5密钥未配置".
            if (ObjectUtils.isEmpty(md5Key)) {
                throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(),
                        maskParams(reqParams), "农商银行MD5密钥未配置");
            }

            LOGGER.info("=== 签名前参数详情 ===");
            LOGGER.info("待签名的原始参数: {}", maskParams(reqParams));

            // 创建用于签名的参数副本（排除_action和sign_type）
            JSONObject signParams = new JSONObject();
            // _action and sign_type are left out of the signed copy but kept in reqParams.
            // executePaymentRequest still needs _action for routing, and it drops both before
            // sending, so the gateway sees exactly the signed fields plus sign.
            for (String key : reqParams.keySet()) {
                if (!"_action".equals(key) && !"sign_type".equals(key)) {
                    signParams.put(key, reqParams.get(key));
                }
            }

            LOGGER.info("用于签名的参数（已排除_action和sign_type）: {}", maskParams(signParams));

            // 使用MD5签名工具类对参数进行签名
            SignUtils.signRequestParamsWithMD5(signParams, md5Key);

            // 将签名结果添加到原始参数中
            reqParams.put("sign", signParams.getString("sign"));

            // SignUtils is expected to put sign into signParams. If it does not, getString throws
            // and the catch below reports a signing failure.
            LOGGER.info("=== 签名后参数详情 ===");
            LOGGER.info("签名后的完整参数: {}", maskParams(reqParams));

        } catch (Exception e) {
            // Any failure, whether a missing key, a SignUtils error or a missing sign, becomes
            // PAY_ORDER_ERROR with the masked parameters and the cause's message.
            LOGGER.error("农商银行请求签名失败", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    maskParams(reqParams), "农商银行请求签名失败: " + e.getMessage());
        }
    }

    /**
     * Builds a shallow copy in which only the field named exactly "key" is replaced by asterisks,
     * and returns it as a JSON string for logs and exception payloads. All other fields are copied
     * unchanged, and the original object is not modified.
     */
    private static String maskParams(JSONObject params) {
        JSONObject copy = new JSONObject();
        for (String key : params.keySet()) {
            copy.put(key, "key".equals(key) ? "******" : params.get(key));
        }
        return copy.toString();
    }


    /**
     * Chooses the endpoint from _action, strips the internal fields, posts the JSON body and
     * returns the parsed reply. Parse and network errors for every action are reported as
     * PAY_ORDER_ERROR.
     */
    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            // 提取内部动作标记
            String action = reqParams.optString("_action", "PAY");
            String urlKey;
            switch (action) {
                case "QUERY":
                    urlKey = "queryUrl";
                    break;
                case "REFUND":
                    urlKey = "refundUrl";
                    break;
                case "REFUND_QUERY":
                    urlKey = "refundQueryUrl";
                    break;
                default:
                    urlKey = "payUrl";
                    break;
            }
            // 构建请求URL
            String url = buildRequestUrl(paymentConfig, urlKey);
            // 准备请求头
            JSONObject headers = new JSONObject();
            // The headers are built as JSON and handed to RestTools.post as a string.
            headers.put("Content-Type", "application/json");
            // 去掉 _action 与 sign_type 字段后再发送JSON给网关
            JSONObject sendBody = new JSONObject();
            // This applies the same exclusion as signRequest. Keeping the two lists in step is
            // what makes the body's fields match the signature.
            for (String key : reqParams.keySet()) {
                if ("_action".equals(key) || "sign_type".equals(key)) {
                    continue;
                }
                sendBody.put(key, reqParams.get(key));
            }
            String requestBody = sendBody.toString();
            LOGGER.info("=== 发送请求参数详情 ===");
            LOGGER.info("操作类型: {}", action);
            LOGGER.info("请求URL: {}", url);
            LOGGER.info("发送给网关的参数（已排除_action和sign_type）: {}", maskParams(sendBody));
            LOGGER.info("发送给网关的JSON字符串: {}", maskParams(sendBody));
            // 发送POST请求
            String response = RestTools.post(url, requestBody, headers.toString());
            // 解析响应
            JSONObject jsonObject;
            // If the JSONObject constructor rejects the body, the reply is treated as XML and
            // converted by JsonTools. If that conversion also fails, the outer catch reports
            // PAY_ORDER_ERROR.
            try {
                // 若响应为JSON格式
                jsonObject = new JSONObject(response);
            } catch (Exception jsonEx) {
                // 若响应为XML格式，则转换为JSON
                LOGGER.warn("响应不是JSON格式，尝试XML转JSON: {}", jsonEx.getMessage());
                jsonObject = JsonTools.xmlConvertToJson(response);
            }
            LOGGER.info(">>> [{}] 响应结果：{}", action, jsonObject);
            return jsonObject;
        } catch (Exception e) {
            LOGGER.error("请求支付业务接口异常", e);
            // reqParams is masked here too, so a value under "key" never appears in the exception.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    maskParams(reqParams), PaymentStatus.PAY_ORDER_ERROR.getMessage());
        }
    }

    /**
     * 构建请求URL，兼容相对路径与完整URL
     */
    private String buildRequestUrl(JSONObject paymentConfig, String urlKey) {
        // The base address comes from transactionurl, and urlKey names an optional per-operation
        // path or full URL. Missing keys read as "".
        String base = paymentConfig.optString("transactionurl", "");
        String specific = paymentConfig.optString(urlKey, "");
        // With no specific entry, the base is used as is, which is "" if transactionurl is missing
        // too.
        if (specific == null || specific.isEmpty()) {
            return base;
        }
        String lower = specific.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return specific;
        }
        if (base == null || base.isEmpty()) {
            return specific;
        }
        boolean baseEndsWithSlash = base.endsWith("/");
        boolean specStartsWithSlash = specific.startsWith("/");
        if (baseEndsWithSlash && specStartsWithSlash) {
            return base + specific.substring(1);
        }
        if (!baseEndsWithSlash && !specStartsWithSlash) {
            return base + "/" + specific;
        }
        return base + specific;
    }

    /**
     * Checks the gateway reply's MD5 signature with SignUtils. Here publicKey is used when md5Key
     * is absent or empty. A missing key returns false without throwing, while an error raised
     * during verification becomes a VERIFY_SIGN_FAIL PaymentException.
     */
    @Override
    protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
        try {
            // 获取MD5签名密钥（优先使用md5Key，如果没有则使用publicKey）
            String md5Key = paymentConfig.optString("md5Key", "");
            if (md5Key.isEmpty()) {
                md5Key = paymentConfig.optString("publicKey", "");
                LOGGER.warn("未配置md5Key，使用publicKey作为MD5密钥");
            }
            if (md5Key.isEmpty()) {
                LOGGER.error("验签失败：未配置MD5密钥");
                return false;
            }

            LOGGER.info("验签前的响应数据: {}", response.toString());
            // 使用MD5工具类进行验签
            boolean verifyResult = SignUtils.verifySignWithMD5(response, md5Key);
            LOGGER.info("MD5验签结果: {}", verifyResult);
            return verifyResult;
        } catch (Exception e) {
            LOGGER.error("验签失败！", e);
            throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), "{}",
                    PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
        }
    }

    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject resultJson) {
        return null;
    }

    /**
     * Returns a new object on every call, so one request's fields never carry over into another.
     * It holds the fields common to every request: sign_type (stripped before signing and
     * sending), a millisecond timestamp as nonce_str, the request time, a six-character random
     * code, and the system, channel and merchant identifiers from the config. A missing config key
     * is sent as "".
     */
    private JSONObject getRequestHeader(JSONObject paymentConfig) {
        JSONObject reqParams = new JSONObject();
        reqParams.put("sign_type", "MD5");
        reqParams.put("nonce_str", String.valueOf(new Date().getTime()));
        // 接入系统编号、版本号、请求时间、随机数、支付渠道编码
        reqParams.put("systemCode", paymentConfig.optString("systemCode"));
        reqParams.put("version", "1.0.0");
        reqParams.put("reqtime", DateTools.getNow("yyyyMMddHHmmss"));
        reqParams.put("rancode", PaymentUtils.generateRandomString(6));
        // The config keys and the field names differ here: channelId is sent as payment, and mchId
        // below is sent as merchantNo.
        reqParams.put("payment", paymentConfig.optString("channelId"));
        reqParams.put("merchantLoginNo", paymentConfig.optString("merchantLoginNo"));
        reqParams.put("merchantNo", paymentConfig.optString("mchId"));
        return reqParams;
    }
}
