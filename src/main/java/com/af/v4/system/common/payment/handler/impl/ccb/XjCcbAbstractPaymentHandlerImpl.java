/*
 * Handles scan-device payments for one bank through two transports. Payment and payment-status
 * queries go through executePaymentRequest: the bank fields are flattened into a query string,
 * encrypted together with the merchant fields using the configured public key, and posted to the
 * transaction URL. The raw reply is wrapped under "value" for the process methods to parse.
 * Refunds are built as a TX document and sent as XML, either over a raw socket or as an HTTP form
 * post depending on the isSocket setting, and the XML reply is converted back to JSON. Amounts
 * enter and leave in minor units (cents) but are sent to the bank in yuan.
 */
package com.af.v4.system.common.payment.handler.impl.ccb;

import ccb.pay.api.util.CCBPayUtil;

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
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean and bound by PaymentHandlerConfig to the XJ_CCB bank name and the
 * SCAN_DEVICE integration type, so it is chosen only for that pairing.
 */
@Component
@PaymentHandlerConfig(bankName = BankName.XJ_CCB, integrationTypes = IntegrationType.SCAN_DEVICE)
public class XjCcbAbstractPaymentHandlerImpl extends AbstractPaymentHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(XjCcbAbstractPaymentHandlerImpl.class);


    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建扫码收款请求参数");
        JSONObject reqParams;
        try {
            // AMOUNT is converted from cents to yuan by double division, e.g. 1234 becomes 12.34;
            // TXCODE PAY100 marks this as the scan-to-pay transaction.
            reqParams = new JSONObject()
                    .put("TXCODE", "PAY100")
                    .put("MERFLAG", "1")
                    .put("ORDERID", request.getOrderNo())
                    .put("QRCODE", request.getAuthCode())
                    .put("AMOUNT", request.getAmount() / 100.00);
        } catch (Exception e) {
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
        return reqParams;
    }

    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, PaymentOrderRequest request, JSONObject resultJson, JSONObject paymentConfig) {
        LOGGER.info(">>> 处理二维码收款响应结果");
        // executePaymentRequest stores the bank's raw reply string under "value", so it is parsed
        // as JSON again here.
        String res = resultJson.optString("value");
        try {
            JSONObject result = new JSONObject(res);
            // getString throws when RESULT is absent, and the catch below then reports PAY_FAIL;
            // only "N" counts as failure, so any other value, including in-progress codes, takes
            // the success branch.
            if("N".equals(result.getString("RESULT"))){ // 支付请求完结，支付失败（当前环境交易失败或者是路由查询确定失败）		N
                response.setState(PaymentStatus.PAY_FAIL);
                response.setMessage(result.optString("ERRMSG"));
            }else {
                response.setState(PaymentStatus.PAY_SUCCESS);
                response.setOrderNo(result.optString("TRACEID")); // 交易唯一流水号
                // Rounding before the int cast keeps yuan-to-cents exact, e.g. 12.34 * 100 may
                // give 1233.9999…, which rounds to 1234 instead of truncating to 1233.
                response.setAmount((int) Math.round(result.optDouble("AMOUNT") * 100)); // 支付金额，以对应币种的最小单位表示，如人民币的分
                response.setQrCodeType(result.optString("QRCODETYPE")); // 二维码类型，包括微信、支付宝、建行
                response.setTransactionId(result.optString("ORDERID")); // 交易单号，必输。直联商户为附加数据，有些银行按原样返回，有些银行会截取
                // Both permission flags come from the merchant configuration, not from the bank
                // reply, and default to "0" when unset.
                response.setAllowRefunds(paymentConfig.optString("allowRefunds", "0"));//允许退款 1允许  0不允许
                response.setAllowCancel(paymentConfig.optString("allowCancel", "0"));//允许撤销 1允许  0不允许
                // Set on every non-"N" result, so callers are told to confirm the outcome with
                // queryPaymentStatus.
                response.setNeedQuery(true);
                response.setPayResult(PaymentStatus.SUCCESS_FOR_PAYMENT.getMessage());
            }
        } catch (Exception e) {
            LOGGER.error("解析银行响应数据失败", e);
            response.setState(PaymentStatus.PAY_FAIL);
            response.setMessage("解析银行响应数据失败");
        }
        return response;
    }

    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建查询支付状态请求参数");
        JSONObject reqParams;
        try {
            // A null customParams is replaced by an empty object, so every optString below falls
            // back to its default: qrytime "1", qrCodeType "1" and an empty authCode.
            JSONObject customParams = Objects.requireNonNullElse(request.getCustomParams(), new JSONObject());
            String queryTime = customParams.optString("qrytime", "1");
            // PAY101 is the status-query counterpart of PAY100 and reuses the same ORDERID so the
            // bank can match the earlier payment.
            reqParams = new JSONObject()
                    .put("TXCODE", "PAY101")
                    .put("MERFLAG", "1")
                    .put("ORDERID", request.getOrderNo())
                    .put("QRCODETYPE", customParams.optString("qrCodeType", "1"))
                    .put("QRCODE", customParams.optString("authCode", ""))
                    .put("QRYTIME", queryTime);
        } catch (Exception e) {
            LOGGER.error("构建查询订单支付状态请求参数异常", e);
            throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
        return reqParams;
    }

    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, QueryPaymentStatusRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理查询支付状态响应结果");
        String res = resultJson.optString("value");
        try {
            JSONObject result = new JSONObject(res);
            // A missing RESULT defaults to "N", which lands in the failure branch rather than
            // throwing.
            String resCode = result.optString("RESULT", "N");
            if ("Y".equals(resCode)) {  //支付成功
                response.setState(PaymentStatus.SUCCESS_FOR_PAYMENT);
                // Both orderNo and transactionId are taken from ORDERID here, unlike the payment
                // reply, which uses TRACEID for the order number.
                response.setOrderNo(result.optString("ORDERID")); //交易流水号
                response.setAmount((int) Math.round(result.optDouble("AMOUNT") * 100)); //支付金额，以对应币种的最小单位表示，如人民币的分
                response.setTransactionId(result.optString("ORDERID"));
            } else if ("Q".equals(resCode) || "U".equals(resCode)) { //支付中
                response.setState(PaymentStatus.PAYMENT_IN_PROGRESS);
            } else { //支付失败或支付请求完结
                response.setState(PaymentStatus.FAIL_FOR_PAYMENT);
                response.setMessage(result.optString("ERRMSG"));
            }

        } catch (Exception e) {
            LOGGER.error("解析银行响应数据失败", e);
            response.setState(PaymentStatus.PAY_FAIL);
            response.setMessage("解析银行响应数据失败");
        }
        return response;
    }

    @Override
    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行支付请求！");
        PaymentOrderResponse response = new PaymentOrderResponse();
        try {
            // Build, send and parse run in order through the overridden hooks; a failure in the
            // build or send step skips parsing and reaches the catch.
            JSONObject reqParams = buildPayOrderRequestParams(request, paymentConfig);
            JSONObject payOrderRes = executePaymentRequest(reqParams, paymentConfig);
            processPayOrderResponse(response, request, payOrderRes, paymentConfig);
        } catch (Exception e) {
            LOGGER.error("支付失败: 请求报文 = {}, 异常信息 = {}", request, e.getMessage());
            // Only code and message are set on failure; state stays unset because
            // processPayOrderResponse is never reached.
            response.setCode(PaymentStatus.PAY_FAIL.getCode());
            response.setMessage(PaymentStatus.PAY_FAIL.getMessage());
        }
        return response;
    }

    @Override
    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行查询订单支付状态请求！");
        QueryPaymentStatusResponse response = new QueryPaymentStatusResponse();
        try {
            JSONObject reqParams = buildQueryPaymentStatusRequestParams(request, paymentConfig);
            JSONObject queryPaymentRes = executePaymentRequest(reqParams, paymentConfig);
            processQueryPaymentStatusResponse(response, request, queryPaymentRes);
        } catch (Exception e) {
            LOGGER.error("查询订单支付状态失败: 请求报文 = {}, 异常信息 = {}", request, e.getMessage());
            response.setState(PaymentStatus.QUERY_ORDER_FAIL);
            // Echoes the request back by re-parsing its toString output as JSON.
            response.setRequestJson(new JSONObject(request.toString()));
        }
        return response;
    }

    @Override
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 开始执行订单退款请求");
        RefundPaymentResponse response = new RefundPaymentResponse();
        try {
            JSONObject reqParams = buildRefundOrderRequestParams(request, paymentConfig);
            LOGGER.info(">>> 退款订单请求参数构建完成！");
            LOGGER.info(">>> 发起退款订单请求！");
            JSONObject refundPaymentRes;
            // The socket transport is the default; only an explicit isSocket false switches
            // refunds to the HTTP form post.
            if (paymentConfig.optBoolean("isSocket", true)) {
                LOGGER.info(">>> 启动socket请求");
                refundPaymentRes = executePaymentRequestForSocket(reqParams, paymentConfig);
            } else {
                LOGGER.info(">>> 启动http请求");
                refundPaymentRes = executePaymentRequestForHttp(reqParams, paymentConfig);
            }
            LOGGER.info(">>> 退款订单请求完成！");
            // Both transports return the XML reply already converted to JSON, so the same response
            // parser serves either path.
            processRefundOrderResponse(response, request, refundPaymentRes);
        } catch (Exception e) {
            LOGGER.error("订单退款失败: 请求报文={}, 异常信息={}", request, e.getMessage());
            response.setCode(PaymentStatus.QUERY_ORDER_FAIL.getCode());
            response.setMessage(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
            response.setRequestJson(new JSONObject(request.toString()));
        }
        return response;

    }

    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        try {
            LOGGER.info("请求支付业务, 请求参数：{}", reqParams);
            // getString throws when transactionurl or publicKey is missing, which the catch turns
            // into a PAY_ORDER_ERROR PaymentException.
            String host = paymentConfig.getString("transactionurl");
            String pubKey = paymentConfig.getString("publicKey");
            String param = convertJsonToQueryString(reqParams);
            LOGGER.info(">>> 参数信息：{}", param);
            // Merchant fields MERCHANTID, POSID and BRANCHID are sent twice: in clear in the URL
            // and inside the encrypted payload.
            String merInfo = convertJsonToQueryString(getCommonRequest(paymentConfig));
            LOGGER.info(">>> 商户信息：{}", merInfo);
            LOGGER.info(">>> 公钥：{}", pubKey);
            CCBPayUtil ccbPayUtil = new CCBPayUtil();
            // The encrypted payload covers merchant fields followed by business fields, e.g.
            // "MERCHANTID=…&POSID=…&BRANCHID=…&TXCODE=PAY100&…", joined by a single "&".
            String ccbParam = ccbPayUtil.makeCCBParam(merInfo + "&" + param, pubKey);
            // All request data travels in the URL query; the body posted on the next line is an
            // empty JSON object.
            String url = host + "?" + merInfo + "&ccbParam=" + ccbParam;
            LOGGER.info(">>> 发送至银行：{}", url);
            String response = RestTools.post(url, new JSONObject());
            LOGGER.info(">>> 银行响应结果：{}", response);
            // Wraps the raw reply, whatever its format, so the process methods always read it with
            // optString("value").
            return new JSONObject().put("value", response);
        } catch (Exception e) {
            LOGGER.error("请求支付业务接口异常", e);
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), reqParams.toString(), PaymentStatus.PAY_ORDER_ERROR.getMessage());
        }
    }

    private JSONObject executePaymentRequestForHttp(JSONObject reqParams, JSONObject paymentConfig) {
        // A port of -1 is the sentinel for "not configured", so a missing port and a blank host
        // are rejected together before any network call.
        String host = paymentConfig.optString("host");
        int port = paymentConfig.optInt("port", -1);

        if (host == null || host.trim().isEmpty() || port == -1) {
            throw new IllegalArgumentException("Http 请求配置不完整，请检查配置信息中的 host 和 port。");
        }

        // 将请求参数转换为 XML 格式
        String reqStr = "requestXml=" + JsonTools.jsonConvertToXml(reqParams, "TX", true, paymentConfig.optString("charset", "UTF-8"));
        String url = "http://" + host + ":" + port;
        JSONObject headers = new JSONObject().put("Content-Type", "application/x-www-form-urlencoded");
        LOGGER.info(">>> Http 请求地址: {}", url);
        // 日志中隐藏密码
        LOGGER.info(">>> Http 请求报文: {}", reqStr.replaceAll("(<PASSWORD>)[^<]*(</PASSWORD>)", "$1***$2"));
        // Whitespace between tags and all newlines, carriage returns and tabs are stripped, so the
        // body is sent as one compact line, e.g. "<A>\n  <B>" becomes "<A><B>".
        String resp = RestTools.post(url, reqStr.replaceAll(">\\s+<", "><").replaceAll("[\\n\\r\\t]", "").trim(), headers.toString());
        LOGGER.info(">>> Http 请求响应报文: {}", resp);
        return JsonTools.xmlConvertToJson(resp, paymentConfig.optString("charset", "UTF-8"));
    }

    private JSONObject executePaymentRequestForSocket(JSONObject reqParams, JSONObject paymentConfig) {
        String host = paymentConfig.optString("host");
        int port = paymentConfig.optInt("port", -1);
        // One timeout value, default 60000 ms, is used both for connecting and for each blocking
        // read.
        int timeout = paymentConfig.optInt("timeout", 60000);

        if (host == null || host.trim().isEmpty() || port == -1) {
            throw new IllegalArgumentException("Socket 连接配置不完整，请检查配置信息中的 socketHost 和 socketPort。");
        }

        // The outer try-with-resources closes the socket even when the inner block throws, after
        // the inner streams have been closed.
        try (Socket socket = new Socket()) { // 确保 Socket 在完成后关闭
            LOGGER.info(">>> 连接到 Socket 服务: {}:{}", host, port);

            // 设置连接超时时间并尝试连接
            socket.connect(new InetSocketAddress(host, port), timeout);
            // Without a read timeout, readLine could block forever if the server never sends the
            // closing tag or closes the connection.
            socket.setSoTimeout(timeout); // 设置读取超时时间

            // Writer and reader share the configured charset so the request and the reply are
            // encoded consistently; the PrintWriter is created with autoflush.
            try (OutputStream outputStream = socket.getOutputStream();
                 InputStream inputStream = socket.getInputStream();
                 PrintWriter writer = new PrintWriter(
                         new OutputStreamWriter(outputStream, paymentConfig.optString("charset", "UTF-8")), true);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(inputStream, paymentConfig.optString("charset", "UTF-8")))) {

                // 将请求参数转换为 XML 格式
                String requestString = JsonTools.jsonConvertToXml(reqParams, "TX", true, paymentConfig.optString("charset", "UTF-8"));
                // 日志中隐藏密码
                LOGGER.info(">>> 请求报文: {}", requestString.replaceAll("(<PASSWORD>)[^<]*(</PASSWORD>)", "$1***$2"));
                // println adds a line terminator and, with autoflush on, pushes the whole request
                // to the socket immediately.
                writer.println(requestString);

                StringBuilder responseBuilder = new StringBuilder();
                String line;
                boolean receivedResponse = false;

                // 循环读取服务器返回的所有数据，直到读取到 </TX>
                while ((line = reader.readLine()) != null) {
                    receivedResponse = true;
                    responseBuilder.append(line).append(System.lineSeparator());
                    if (line.contains("</TX>")) {
                        break; // 如果遇到 </TX> 结束读取
                    }
                }

                // Distinguishes a server that closed without sending anything from one that sent
                // only blank lines, which the next check catches.
                if (!receivedResponse) {
                    throw new IOException("未收到任何响应，服务器可能未返回数据");
                }

                String responseString = responseBuilder.toString();
                if (responseString.trim().isEmpty()) {
                    throw new IOException("从服务器接收了空响应字符串");
                }
                LOGGER.info(">>> Socket 响应报文: {}", responseString);
                // The appended line separators stay in the string passed to the XML converter.
                return JsonTools.xmlConvertToJson(responseString, paymentConfig.optString("charset", "UTF-8"));

            }
        } catch (SocketTimeoutException e) {
            LOGGER.error("Socket 操作超时: {}", e.getMessage());
            throw new PaymentException("Socket 操作超时: " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Socket 通信错误: {}", e.getMessage());
            throw new PaymentException("Socket 通信错误: " + e.getMessage());
        } catch (Exception e) {
            LOGGER.error("发生未知错误: {}", e.getMessage());
            throw new PaymentException("发生未知错误: " + e.getMessage());
        }
    }

    /**
     * Missing config keys become empty strings via optString, so the merchant block is always sent
     * with all three keys.
     */
    private JSONObject getCommonRequest(JSONObject paymentConfig) {
        return new JSONObject()
                .put("MERCHANTID", paymentConfig.optString("mchId"))
                .put("POSID", paymentConfig.optString("posId"))
                .put("BRANCHID", paymentConfig.optString("branchId"));
    }

    /**
     * Keys are upper-cased and values are appended as-is without URL encoding; the order follows
     * the JSONObject key set, not insertion order. For example, {a:1, b:"x"} yields "A=1&B=x" or
     * "B=x&A=1", and an empty object yields "".
     */
    private String convertJsonToQueryString(JSONObject jsonObject) {
        StringBuilder queryString = new StringBuilder();
        boolean first = true;
        for (String key : jsonObject.keySet()) {
            if (!first) {
                queryString.append("&");
            } else {
                first = false;
            }
            queryString.append(key.toUpperCase()).append("=").append(jsonObject.opt(key));
        }
        return queryString.toString();
    }

    @Override
    protected void signRequest(JSONObject requestParams, JSONObject paymentConfig) {
    }

    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject resultJson) {
        return null;
    }

    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>> 构建退款订单请求参数");
        try {
            // Refund amounts go out in yuan, e.g. 500 cents becomes 5.0; ORDER carries the bank
            // transaction id, not the merchant order number.
            JSONObject txInfo = new JSONObject()
                    .put("MONEY", request.getRefundAmount() / 100.0)
                    .put("ORDER", request.getTransactionId())
                    .put("REFUND_CODE", "");
            // REQUEST_SN is a fresh 16-digit random number per call; the nested TX_INFO becomes a
            // child element when the request is turned into TX XML.
            return new JSONObject()
                    .put("REQUEST_SN", PaymentUtils.generateRandomString(16, PaymentUtils.Mode.DIGITS_ONLY))
                    .put("CUST_ID", paymentConfig.optString("custId"))
                    .put("USER_ID", paymentConfig.optString("userId"))
                    .put("PASSWORD", paymentConfig.optString("password"))
                    .put("TX_CODE", "5W1004")
                    .put("LANGUAGE", "CN")
                    .put("SIGN_INFO", "")
                    .put("SIGNCERT", "")
                    .put("TX_INFO", txInfo);
        } catch (Exception e) {
            LOGGER.error("构建退款订单请求参数异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject resultJson) {
        LOGGER.info(">>> 处理退款订单响应结果 --> ");
        try {
            // Only the exact code "000000" means the refund was accepted; any other code, or a
            // missing one, falls to the failure branch.
            if ("000000".equals(resultJson.optString("RETURN_CODE"))) {
                // If TX_INFO is absent, optJSONObject yields null, the following reads throw, and
                // the catch reports REFUND_BUILD_RESPONSE_PARAM_ERROR.
                JSONObject txInfo = resultJson.optJSONObject("TX_INFO");
                response.setMchId(resultJson.optString("CUST_ID"));
                response.setOrderNo(txInfo.optString("ORDER_NUM"));
                response.setTransactionId(txInfo.optString("ORDER_NUM"));
                response.setRefundOrderNo(txInfo.optString("ORDER_NUM")); //建行没有退款单号，使用订单号代替
                // The bank returns AMOUNT in yuan; rounding before the cast turns 5.0 into 500
                // cents without truncation drift.
                response.setRefundAmount((int) Math.round(txInfo.optDouble("AMOUNT") * 100)); // 退款金额，由元转为分
                response.setRefundResult(PaymentStatus.REFUND_REQUEST_SUCCESS.getMessage());
                response.setState(PaymentStatus.REFUND_REQUEST_SUCCESS);
            } else {
                response.setState(PaymentStatus.REFUND_REQUEST_FAIL);
                // The bank's RETURN_MSG is preferred, and the generic refund-failure message is
                // used only when it is absent.
                response.setMessage(resultJson.optString("RETURN_MSG", PaymentStatus.REFUND_REQUEST_FAIL.getMessage()));
            }
            return response;
        } catch (Exception e) {
            LOGGER.error(">>> 处理订单退款返回结果异常", e);
            throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
        return true;
    }

    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject resultJson) {
        return null;
    }

    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        return null;
    }

    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject resultJson) {
        return null;
    }

}
