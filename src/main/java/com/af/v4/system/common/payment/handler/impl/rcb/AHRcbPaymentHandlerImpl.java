/*
 * Adapts the generic payment operations of AbstractPaymentHandler to one bank's JSON API and maps
 * the bank's replies back into the shared response objects. Most request builders start from
 * buildCommonParams, which fills in merchant and terminal numbers, a batch number kept in Redis
 * (fetched by a terminal sign-in when absent), a trace number from a per-day Redis counter and a
 * random nonce. Each builder adds a "url" path field that only routes the call: signRequest leaves
 * it out of the MD5 signature, and executePaymentRequest picks the endpoint from it and strips it
 * before posting. verifyResponseSign re-signs the reply with the same routine, and a reply saying
 * the merchant is invalid triggers a fresh sign-in for later calls.
 */
package com.af.v4.system.common.payment.handler.impl.rcb;

import cn.hutool.crypto.digest.DigestUtil;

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
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.af.v4.system.common.plugins.other.Base64Tools;
import com.af.v4.system.common.redis.RedisService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 安徽农商银行支付处理
 */
@Component
@PaymentHandlerConfig(bankName = BankName.AN_RCB, integrationTypes = {IntegrationType.AGGREGATE, IntegrationType.SCAN_DEVICE})
public class AHRcbPaymentHandlerImpl extends AbstractPaymentHandler  {

    private static final Logger LOGGER = LoggerFactory.getLogger(AHRcbPaymentHandlerImpl.class);

    // Shared store for the per-terminal daily batch number and the per-merchant daily trace
    // counter; both keys carry the date and are written with a lifetime of the seconds left until
    // local midnight.
    private final RedisService redisService;
    // The resultCode value the bank returns for an accepted call; every process method and the
    // sign-in compare against it, and any other code, including a missing one, counts as failure.
    private final String SUCCESS_CODE = "00";

    public AHRcbPaymentHandlerImpl(RedisService redisService) {
        this.redisService = redisService;
    }
    /**
     * 构建公共参数
     *
     * @param paymentConfig paymentConfig
     * @return JSONObject
     */
    private JSONObject buildCommonParams(JSONObject paymentConfig) {
        LOGGER.info(">>> 构建公共请求参数");
        try {
            // getBatchNo may make a network sign-in call when Redis has no batch number for today,
            // so building any request can fail here; every exception in this block is rethrown as
            // BUILD_PARAMETER_FAILED.
            String batchNo = getBatchNo(paymentConfig);
            // traceNo comes from a Redis counter under the merchant-wide daily key, called with
            // the bounds -1 and 999999 and the seconds left until midnight; because the key holds
            // the date, each day uses a new counter.
            return new JSONObject()
                    .put("merchantNo", paymentConfig.optString("mchId"))
                    .put("terminalNo", paymentConfig.optString("posId"))
                    .put("batchNo", batchNo)
                    .put("traceNo", redisService.incr(generateTrackingNoKey(paymentConfig), -1L, 999999L, secondsUntilTomorrow()))
                    .put("nonceStr", PaymentUtils.generateOrderId());
        } catch (Exception e) {
            LOGGER.error("构建公共请求参数异常", e);
            throw new PaymentException(PaymentStatus.BUILD_PARAMETER_FAILED);
        }
    }
    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建扫码收款请求参数");
        try {
            // Starts from the common fields; a PaymentException thrown by buildCommonParams is
            // caught below and replaced by this method's own error status.
            JSONObject params = buildCommonParams(paymentConfig)
                    .put("transAmount", request.getAmount())
                    .put("outTradeNo", request.getOrderNo())
                    .put("remark", request.getDescription());

            String authCode = request.getAuthCode();
            // A non-blank auth code means the customer's code was scanned, so the call goes to
            // /microPay with it; otherwise /nativePay is used. A code of only spaces trims to
            // empty and is sent as /nativePay.
            if (authCode != null && !authCode.trim().isEmpty()) {
                params.put("url", "/microPay");
                params.put("payCode", authCode);
            } else {
                params.put("url", "/nativePay");
            }
            return params;
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig) {
        LOGGER.info(">>> 处理获取二维码响应结果");
        try {
            // Only resultCode "00" is treated as success; the state is then PAY_SUCCESS, which
            // says the order call was accepted, not that the money has arrived.
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setState(PaymentStatus.PAY_SUCCESS);
                response.setMchId(resultJson.optString("merchantNo"));
                // The bank returns qrUrl Base64-encoded: the decoded text becomes payUrl, while
                // customParam keeps the still-encoded value under payImgUrl.
                String qrUrlBase64 = resultJson.optString("qrUrl");
                String qrUrl = Base64Tools.decode(qrUrlBase64);
                response.setPayUrl(qrUrl);
                response.setCustomParam(new JSONObject().put("payImgUrl", resultJson.optString("qrUrl")).toString());
                // Marks the response so that the final payment result is fetched later through the
                // status query.
                response.setNeedQuery(true);
                response.setOrderNo(request.getOrderNo());
                response.setPayResult("交易成功");
            } else {
                LOGGER.info(">>> 获取二维码银行返回失败！");
                // Any other resultCode yields COMMUNICATION_FAIL and leaves the other response
                // fields unset.
                response.setState(PaymentStatus.COMMUNICATION_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error("构建支付订单返回参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建订单状态查询请求参数");
        try {
            // The status query looks up the order by the merchant's own order number.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", request.getOrderNo())
                    .put("url", "/orderQuery");
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理订单查询响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setState(PaymentStatus.PAY_SUCCESS);
                response.setMchId(resultJson.optString("merchantNo"));
                response.setOrderNo(request.getOrderNo());
                // The transaction id prefers chnOrderId and falls back to cposOrderId when that
                // key is absent.
                response.setTransactionId(resultJson.optString("chnOrderId", resultJson.optString("cposOrderId")));
                response.setAmount(resultJson.optInt("transAmount"));
                // Maps the bank's orderStatus: "3" is paid, "6" or "7" refunded, "1", "2" or "8"
                // not yet paid, "5" closed; anything else, including a missing status, becomes
                // FAIL_FOR_PAYMENT.
                PaymentStatus status = switch (resultJson.optString("orderStatus")) {
                    case "3" -> PaymentStatus.SUCCESS_FOR_PAYMENT;
                    case "6", "7" -> PaymentStatus.REFUND_FOR_PAYMENT;
                    case "1", "2", "8" -> PaymentStatus.NOT_FOR_PAYMENT;
                    case "5" -> PaymentStatus.ORDER_BEEN_CLOSED;
                    default -> PaymentStatus.FAIL_FOR_PAYMENT;
                };
                response.setPaymentStatus(status.getMessage());
                // Overwrites the PAY_SUCCESS set above, so the final state reflects the order
                // status rather than just the accepted query.
                response.setState(status);

                // paidTime is formatted through DateTools.formatDateTime; when the key is absent,
                // the current time in yyyyMMddHHmmss form is used.
                response.setPaySuccessDate(DateTools.formatDateTime(
                        resultJson.optString("paidTime",
                                resultJson.optString("paidTime",
                                        DateTools.getNow("yyyyMMddHHmmss")))));

            } else {
                LOGGER.info(">>> 订单状态查询银行返回失败！");
                response.setState(PaymentStatus.QUERY_ORDER_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理订单状态查询响应结果异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建撤销订单请求参数");
        try {
            // A reversal is a new transaction: it gets a freshly generated outTradeNo, and the
            // order being reversed goes in originalOutTradeNo.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", PaymentUtils.generateOrderId())
                    .put("originalOutTradeNo", request.getOrderNo())
                    .put("url", "/reverse");
        } catch (Exception e) {
            LOGGER.error("构建撤销订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.CANCEL_ORDER_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理撤销订单响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                // Here orderNo is filled from the bank's id (chnOrderId, else cposOrderId), not
                // from the request's order number.
                response.setOrderNo(resultJson.optString("chnOrderId", resultJson.optString("cposOrderId")));
                // Only the cancelResult text is set from refundStatus: "1" processing, "2"
                // cancelled, anything else REFUND_FAIL; the response state is not set in this
                // method.
                PaymentStatus status = switch (resultJson.optString("refundStatus")) {
                    case "1" -> PaymentStatus.REFUND_PROCESSING;
                    case "2" -> PaymentStatus.CANCEL_ORDER_SUCCESS;
                    default -> PaymentStatus.REFUND_FAIL;
                };
                response.setCancelResult(status.getMessage());
            } else {
                LOGGER.info(">>> 撤销订单银行返回失败！");
                response.setCancelResult(PaymentStatus.CANCEL_ORDER_FAIL.getMessage());
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理撤销订单响应结果异常", e);
            throw new PaymentException(PaymentStatus.CANCEL_ORDER_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建订单退款请求参数");
        try {
            // mchtRefundNo identifies this refund, while outTradeNo names the original payment it
            // refunds.
            return buildCommonParams(paymentConfig)
                    .put("mchtRefundNo", request.getRefundOrderNo())
                    .put("outTradeNo", request.getOrderNo())
                    .put("refundAmount", request.getRefundAmount())
                    .put("url", "/refund");
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理订单退款响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                response.setOrderNo(request.getOrderNo());
                // cposOrderId fills both transactionId and refundId.
                response.setTransactionId(resultJson.optString("cposOrderId"));
                response.setRefundOrderNo(request.getRefundOrderNo());
                response.setRefundId(resultJson.optString("cposOrderId"));
                // The refunded amount is read from the bank's transAmount field and is 0 when that
                // field is absent.
                response.setRefundAmount(resultJson.optInt("transAmount"));
                response.setRefundResult(PaymentStatus.REFUND_REQUEST_SUCCESS.getMessage());
                response.setState(PaymentStatus.REFUND_REQUEST_SUCCESS);
            } else {
                LOGGER.info(">>> 银行返回订单退款交易失败！");
                response.setState(PaymentStatus.REFUND_REQUEST_FAIL);
                // Uses the bank's resultMessage when present, otherwise the default refund-failure
                // text.
                response.setMessage(resultJson.optString("resultMessage", PaymentStatus.REFUND_REQUEST_FAIL.getMessage()));
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(" 构建订单退款返回参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建退款订单状态查询请求参数");
        try {
            // The refund query is keyed by the original payment's order number, not by the refund
            // number.
            return buildCommonParams(paymentConfig)
                    .put("outTradeNo", request.getOrderNo())
                    .put("url", "/refundQuery");
        } catch (Exception e) {
            LOGGER.error("构建退款订单状态查村请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR, request.toString());
        }
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理退款订单状态查询响应结果");
        try {
            if (SUCCESS_CODE.equals(resultJson.optString("resultCode"))) {
                response.setMchId(resultJson.optString("merchantNo"));
                // refundStatus "1" means processing, "2" succeeded, and any other value, including
                // a missing one, is REFUND_FAIL.
                response.setState(switch (resultJson.optString("refundStatus")) {
                    case "1" -> PaymentStatus.REFUND_PROCESSING;
                    case "2" -> PaymentStatus.REFUND_SUCCESS;
                    default -> PaymentStatus.REFUND_FAIL;
                });
                response.setOrderNo(request.getOrderNo());
                response.setTransactionId(resultJson.optString("cposOrderId"));
                response.setRefundAmount(resultJson.optInt("transAmount"));
                // Same timestamp handling as the payment query: paidTime if present, otherwise the
                // current time.
                response.setRefundDateTime(DateTools.formatDateTime(resultJson.optString("paidTime",
                        resultJson.optString("paidTime",
                                DateTools.getNow("yyyyMMddHHmmss")))));
            } else {
                LOGGER.info(">>> 退款订单状态查询银行返回失败！");
                // A non-"00" result sets PAY_FAIL and leaves the other fields unset.
                response.setState(PaymentStatus.PAY_FAIL);
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理退款订单状态查询响应结果异常", e);
            throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_RESPONSE_PARAM_ERROR, request.toString());
        }
    }

    // Mutates reqParams by adding "sign". Example: {merchantNo:"M1", batchNo:"B", remark:"",
    // url:"/x"} gives "batchNo=B&merchantNo=M1&key=<secret>" before hashing.
    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        // 过滤空值和排除 URL 参数
        JSONObject filteredParams = new JSONObject();
        for (String key : reqParams.keySet()) {
            Object value = reqParams.get(key);
            // Values are compared via toString(), so a value whose text is empty is dropped just
            // like a missing one.
            if (value != null && !"".equals(value.toString()) && !"url".equals(key)) {
                filteredParams.put(key, value);
            }
        }

        // 对参数名进行排序
        List<String> keys = new ArrayList<>(filteredParams.keySet());
        // Natural String order is case-sensitive, so keys starting with uppercase letters sort
        // before lowercase ones.
        Collections.sort(keys);

        // 拼接签名字符串
        StringBuilder beforeSigning = new StringBuilder();
        for (String key : keys) {
            if (!beforeSigning.isEmpty()) {
                beforeSigning.append("&");
            }
            beforeSigning.append(key).append("=").append(filteredParams.get(key));
        }
        // Logged before the secret key is appended, so the key is not in this log line.
        LOGGER.info(">>> 签名字符串：{}", beforeSigning);

        // 添加密钥
        beforeSigning.append("&key=").append(paymentConfig.getString("secretKey"));

        // The signature is the uppercase hex MD5 of the whole string, secret included; getString
        // throws if secretKey is missing from the config.
        String sign = DigestUtil.md5Hex(String.valueOf(beforeSigning)).toUpperCase();
        LOGGER.info(">>> 最终签名串: {}", sign);
        // Because "sign" is added to the same object after filtering, signing that object again
        // would include the old sign; verifyResponseSign removes it first for this reason.
        reqParams.put("sign", sign);
    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            JSONObject headers = new JSONObject();
            LOGGER.info(">>> 请求支付业务, 请求参数：{}", reqParams);

            // The "/bill" path goes to downloadBillUrl and every other path to transactionurl, and
            // the final address is the base plus the path.
            String baseUrl = paymentConfig.getString("transactionurl");
            String bizUrl = reqParams.getString("url");
            if ("/bill".equals(bizUrl)) {
                baseUrl = paymentConfig.getString("downloadBillUrl");
            }
            String url = baseUrl + bizUrl;
            LOGGER.info(">>> 请求地址：{}", url);

            // The routing field must not be posted; the signature never covered it, so removing it
            // keeps the sign valid.
            reqParams.remove("url");
            headers.put("Content-Type", "application/json");
            String response = RestTools.post(url, String.valueOf(reqParams), headers.toString());
            JSONObject jsonObject = JsonTools.convertToJson(response);
            LOGGER.info(">>> 银行响应原始结果：{}", jsonObject);

            // 无效商户
            if ("无效商户".equals(jsonObject.optString("resultMessage"))) {
                LOGGER.info(">>> 无效商户，重新签到");
                // If the sign-in throws, the outer catch turns that into a PAY_ORDER_ERROR for
                // this call.
                signInAndSaveBatchNo(paymentConfig);
            }
            return jsonObject;
        } catch (Exception e) {
            LOGGER.error("请求支付业务接口异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), reqParams.toString(), PaymentStatus.PAY_ORDER_ERROR.getMessage());
        }
    }

    @Override
    protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
        try {
            // optString returns "" for a missing key, which is how an unsigned reply is detected.
            String sign = response.optString("sign");
            // 响应中没有签名时，仅对账单内容或错误码存在才视为有效
            if ("".equals(sign)) {
                return !"".equals(response.optString("billContent")) || !"".equals(response.optString("errorCode"));
            }
            // The bank's sign must be removed before re-signing, or it would be hashed into the
            // new value; note that the response object is left holding the computed sign.
            response.remove("sign");
            signRequest(response, paymentConfig);
            String calculatedSign = response.optString("sign");
            LOGGER.info(">>> 原签名串：{}，新签名串：{}", sign, calculatedSign);
            return sign.equals(calculatedSign);
        } catch (Exception e) {
            // Any error during verification, such as a missing secretKey, counts as a failed
            // check.
            return false;
        }
    }

    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建对账单下载请求参数");
        try {
            // Built without buildCommonParams, so no batch or trace number is needed and no
            // sign-in can happen; the nonce key here is "nonce", not "nonceStr".
            return new JSONObject()
                    .put("merchantNo", paymentConfig.optString("mchId"))
                    .put("nonce", PaymentUtils.generateOrderId())
                    .put("date", request.getTradeTime())
                    .put("url", "/bill");
        } catch (Exception e) {
            LOGGER.error("构建对账单下载请求参数异常", e);
            throw new PaymentException(PaymentStatus.BUILD_RECONCILE_FILE_DOWNLOAD_REQUEST_FAIL, request.toString());
        }
    }

    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理下载对账文件响应结果 > ");
        // A non-empty errorCode fails the download with the bank's errorMessage, or the default
        // reconciliation-failure text when that is empty.
        if (!"".equals(resultJson.optString("errorCode"))) {
            String errorMessage = resultJson.optString("errorMessage");
            response.fail("".equals(errorMessage) ? PaymentStatus.RECONCILE_FILE_FAIL.getMessage() : errorMessage);
        } else {
            // Counts default to 0 and the bill and refund arrays to null when the reply lacks
            // them.
            response.success(
                    new JSONObject()
                            .put("billCount", resultJson.optInt("billCount"))
                            .put("refundCount", resultJson.optInt("refundCount"))
                            .put("bills", resultJson.optJSONArray("billContent"))
                            .put("refunds", resultJson.optJSONArray("refundContent"))
            );
        }
        return response;
    }
    /**
     * 终端签到并保存批次号
     *
     * @param paymentConfig paymentConfig
     * @return String
     */
    private String signInAndSaveBatchNo(JSONObject paymentConfig) {
        // The sign-in body holds only the merchant and terminal numbers, signed like any other
        // request.
        JSONObject signParams = new JSONObject()
                .put("merchantNo", paymentConfig.optString("mchId"))
                .put("terminalNo", paymentConfig.optString("posId"));

        signRequest(signParams, paymentConfig);
        // Both transactionurl and signUrl must be in the config; getString throws when either is
        // missing.
        String url = paymentConfig.getString("transactionurl") + paymentConfig.getString("signUrl");

        LOGGER.info(">>> 签到请求地址：{}，请求参数：{}", url, signParams);
        try {
            String response = RestTools.post(url, signParams);
            LOGGER.info(">>> 签到响应结果：{}", response);
            JSONObject result = JsonTools.convertToJson(response);
            // Any resultCode other than "00" is turned into an exception carrying the bank's
            // resultMessage.
            if (!SUCCESS_CODE.equals(result.getString("resultCode"))) {
                throw new RuntimeException(">>> 签到失败: " + result.getString("resultMessage"));
            }
            String batchNo = result.getString("batchNo");
            String redisKey = generateBatchNoKey(paymentConfig);
            // Stored under the per-terminal daily key until midnight, so the next request that day
            // reads it from Redis instead of signing in again.
            redisService.set(redisKey, batchNo, secondsUntilTomorrow());
            return batchNo;
        } catch (Exception e) {
            // Every failure, including a non-"00" result, leaves as a RuntimeException holding
            // only the original message.
            throw new RuntimeException(">>> 签到异常: {}" + e.getMessage());
        }
    }

    /**
     * 获取批次号
     *
     * @return String
     */
    public String getBatchNo(JSONObject paymentConfig) {
        // The key includes today's date, so yesterday's batch number is never reused even if it is
        // still in Redis.
        String redisKey = generateBatchNoKey(paymentConfig);
        try {
            LOGGER.info(">>> 获取 [{}] 批次号:{}", redisKey, redisService.get(redisKey));
            String batchNo = (String) redisService.get(redisKey);
            // A null value, an empty string or the literal text "null" all count as missing and
            // lead to a sign-in.
            if (batchNo != null && !batchNo.isEmpty() && !"null".equals(batchNo)) {
                LOGGER.info(">>> 从Redis获取key为 [{}] 的批次号: {}", redisKey, batchNo);
                return batchNo;
            }
        } catch (Exception e) {
            // A Redis failure is rethrown as is and does not fall back to a sign-in.
            throw new RuntimeException(e);
        }
        return signInAndSaveBatchNo(paymentConfig);
    }

    // With mchId M1 and posId P9 the key is "payment_M1_P9_" plus today's yyyyMMdd, and without
    // the terminal it is "payment_M1_" plus the date, so all terminals of one merchant share one
    // trace counter; the date uses the system default zone, like secondsUntilTomorrow.
    private String generateKey(JSONObject paymentConfig, boolean hasTerminal) {
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        return hasTerminal
                ? String.format("payment_%s_%s_%s", paymentConfig.getString("mchId"), paymentConfig.getString("posId"), today)
                : String.format("payment_%s_%s", paymentConfig.getString("mchId"), today);
    }

    private String generateBatchNoKey(JSONObject paymentConfig) {
        return generateKey(paymentConfig, true);
    }

    private String generateTrackingNoKey(JSONObject paymentConfig) {
        return generateKey(paymentConfig, false);
    }


    // Used as the Redis lifetime so daily keys expire at local midnight. Example: at 23:59:30 it
    // returns 30, and at exactly midnight it returns a full day's seconds.
    public static long secondsUntilTomorrow() {
        // 获取当前的瞬时时间（UTC时间）
        Instant now = Instant.now();
        // 获取系统默认时区（例如：Asia/Shanghai）
        ZoneId zone = ZoneId.systemDefault();
        // 将当前时间转换为带时区的日期对象
        LocalDate today = LocalDate.ofInstant(now, zone);
        // 计算明天的日期
        LocalDate tomorrow = today.plusDays(1);
        // 获取明天零点的带时区时间
        ZonedDateTime tomorrowMidnight = tomorrow.atStartOfDay(zone);
        // 计算明天零点与当前时间的秒数差值
        return tomorrowMidnight.toEpochSecond() - now.getEpochSecond();
    }
}
