/*
 * Translates the generic payment operations into the PSBC aggregate QR-code gateway's message
 * format and back. Each build method returns a {head, body} object; its head comes from
 * getRequestHeader plus a trancode and a millisecond-timestamp msgId. Each process method reads
 * head.respCode through PsbcStatus and maps the body onto the shared response DTOs. Between those
 * steps, signRequest replaces the built object's contents with SignUtils' SM2-signed form.
 * executePaymentRequest posts its top-level cipherInfo, which no build method adds, so it expects
 * parameters that signRequest has already handled. Replies are parsed as JSON, or else as PSBC
 * plain text, XML or a synthetic error object.
 */
package com.af.v4.system.common.payment.handler.impl.psbc;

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
import com.af.v4.system.common.payment.enums.PsbcStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.impl.AbstractPaymentHandler;
import com.af.v4.system.common.payment.utils.FileUtils;
import com.af.v4.system.common.payment.utils.SignUtils;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 邮政储蓄银行聚合支付处理器实现
 * <p>
 * 实现邮政储蓄银行特有的聚合支付逻辑。
 * 特殊处理：
 * 1. 响应返回二维码信息，需要生成二维码
 * <p>
 * 使用注解配置：
 * - 银行名称：PSBC（邮政储蓄银行）
 * - 集成类型：AGGREGATE（聚合集成）
 * 
 * @see AbstractPaymentHandler
 * @see BankName#PSBC
 * @see IntegrationType#AGGREGATE
 */
@Component
@PaymentHandlerConfig(bankName = BankName.PSBC, integrationTypes = IntegrationType.AGGREGATE)
public class PsbcAbstractPaymentHandlerImpl extends AbstractPaymentHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PsbcAbstractPaymentHandlerImpl.class);
    
    // ==================== 支付下单相关方法 ==================== //
    
    /**
     * 构建支付下单请求
     */
    @Override
    protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
        // Builds the QR-code order message. Every key read from paymentConfig with getString
        // (channelId in the header, appId, payItemNo) is required: a missing one throws
        // JSONException, and the catch below turns it into a PaymentException.
        LOGGER.info(">>>>>>>>开始构建支付下单请求参数（创建二维码）");
        
        try {
            // 构建请求头
            JSONObject head = getRequestHeader(paymentConfig);
            // A new SimpleDateFormat is made per call because the class is not thread-safe and
            // this handler is a shared Spring component. The msgId is the local time to the
            // millisecond, e.g. 10:15:30.123 on 26 June 2024 gives "20240626101530123".
            head.put("msgId", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
            // The trancode tells the gateway which operation the body belongs to; the pay response
            // sample echoes "qrcodePayOrder" back in its head.
            head.put("trancode", "qrcodePayOrder");

            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("appId", paymentConfig.getString("appId"));
            body.put("payMode", "D");
            body.put("payItemNo", paymentConfig.getString("payItemNo"));
            body.put("orderNo", request.getOrderNo());
            body.put("orderDesc", request.getDescription());
            // The same user info code is sent as both openId and userNo.
            body.put("openId", request.getUserInfoCode());
            body.put("userNo", request.getUserInfoCode());
            // The amount is passed through exactly as the request holds it; no unit conversion
            // happens here.
            body.put("oweAmt", request.getAmount());
            // A notifyUrl on the request takes precedence; otherwise the configured one is used,
            // and optString yields "" when the config has none, so the key is always present.
            body.put("notifyUrl", 
                    request.getNotifyUrl() != null ? request.getNotifyUrl() : 
                    paymentConfig.optString("notifyUrl"));
            body.put("backUrl", paymentConfig.optString("backUrl"));
            // tradeTime comes from a separate clock read at second precision, so near a second
            // boundary it can differ from the msgId's timestamp by one second.
            body.put("tradeTime", DateTools.getNow("yyyyMMddHHmmss"));
            body.put("accessMethod", "1");
            // The optional fields are sent as empty strings so that every key appears in the body
            // rather than being omitted.
            body.put("notifyFlag", "");
            body.put("payExpire", "");
            body.put("historyFlag", "1");
            body.put("input1", "");
            body.put("input2", "");
            body.put("input3", "");
            body.put("input4", "");
            body.put("input5", "");           
            // 构建完整请求参数
            JSONObject reqParams = new JSONObject();
            reqParams.put("head", head);
            reqParams.put("body", body);
            
            return reqParams;
            
        } catch (Exception e) {
            // Any failure while building, including a missing config key, is logged and rethrown
            // with the request's toString as the detail, so the caller sees one PaymentException
            // type.
            LOGGER.error("构建支付订单请求参数异常", e);
            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }
    
    /**
     * 处理邮政储蓄银行支付下单响应（创建二维码）
     * <p>
     * 创建二维码接口返回的是包含 head 和 body 的 JSON 格式
     * <p>
     * 响应示例：
     * <pre>
     * {
     *   "head": {
     *     "respCode": "PS999999",
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "qrcodePayOrder",
     *     "respMsg": "交易受理成功",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "appId": "your-app-id",
     *     "userNo": "xyz0000000000147",
     *     "orderNo": "51112212345678918037",
     *     "notifyUrl": "https://api.shop.example/receive.do",
     *     "payItemNo": "PAYITEM00001111",
     *     "backUrl": "https://api.shop.example/callBack.do",
     *     "qrcode": "qcNo$1234567890$abcedfghi$8$0$0"
     *   }
     * }
     * </pre>
     * <p>
     * 处理逻辑：
     * 1. 解析 head 中的返回码，判断交易是否成功
     * 2. 成功时从 body 中提取 qrcode（二维码地址）
     * 3. 将二维码数据放入 payUrl 字段
     * 
     * @param response 响应对象
     * @param request 原始请求对象（用于日志记录）
     * @param json 响应体
     * @param paymentConfig 支付配置
     * @return 处理后的响应对象
     */
    @Override
    protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response, 
                                                  PaymentOrderRequest request, 
                                                  JSONObject json,
                                                  JSONObject paymentConfig) {
        // Maps the QR-code creation reply onto the order response. Success here means the gateway
        // created the order and returned QR content; the customer's payment is learned later from
        // the payment status query.
        LOGGER.info(">>> 处理支付订单响应结果 （创建二维码）> ");
        
        try {
            // 1. 解析响应头
            JSONObject head = json.optJSONObject("head");
            // When the reply has no head, code and message are read from the top level; that is
            // the shape executePaymentRequest builds for the "invalid IPv6 address" reply, so such
            // errors take the failure branch with their message.
            String respCode = head != null ? head.optString("respCode") : json.optString("code");
            String respMsg = head != null ? head.optString("respMsg") : json.optString("message");
            
            // 记录响应头信息
            if (head != null) {
                String version = head.optString("version");
                String trancode = head.optString("trancode");
                String msgId = head.optString("msgId");
                String channelId = head.optString("channelId");
                LOGGER.info("响应头信息 - 版本号: {}, 交易码: {}, 报文ID: {}, 收费单位代号: {}", 
                           version, trancode, msgId, channelId);
            }
            
            // 2. 判断交易是否成功
            PsbcStatus status = PsbcStatus.fromCode(respCode);
            // Both conditions are needed: fromCode may return null for a code it does not know,
            // and such codes, like known non-success codes, go to the failure branch.
            if (status != null && status.isSuccess()) {
                // 交易成功，继续处理 body 中的二维码信息
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    String qrcode = body.optString("qrcode");
                    
                    // optString returns "" for an absent qrcode, so this one emptiness check
                    // covers both a missing and a blank value.
                    if (!qrcode.isEmpty()) {
                        // 3. 设置二维码内容
                        response.setPayUrl(qrcode);    // 存储二维码内容
                        response.setState(PaymentStatus.PAY_SUCCESS);
                        response.setNeedQuery(false);
                        response.setPayResult("二维码支付订单创建成功");
                        
                        LOGGER.info("二维码支付订单创建成功，二维码地址: {}", qrcode);
                    } else {
                        LOGGER.warn("响应成功但二维码地址为空");
                        // An accepted reply without QR content is not a payment failure: the state
                        // is QUERY_ORDER_FAIL and needQuery is set to true, marking the order for
                        // a later status query.
                        response.setState(PaymentStatus.QUERY_ORDER_FAIL);
                        response.setNeedQuery(true);
                        response.setPayResult("二维码地址获取失败");
                    }
                } else {
                    LOGGER.warn("响应消息体为空");
                    response.setState(PaymentStatus.QUERY_ORDER_FAIL);
                    response.setNeedQuery(true);
                    response.setPayResult("响应数据异常");
                }
            } else {
                // 交易失败
                String errorMessage = "支付请求失败";
                // For a known code the enum's own message is used and the gateway's respMsg is
                // only logged. For an unknown code, respMsg is used, or the default text when it
                // is empty.
                if (status != null) {
                    errorMessage = status.getMessage();
                    LOGGER.warn("支付订单失败，错误码: {}, 错误信息: {}", status.getCode(), status.getMessage());
                } else {
                    LOGGER.warn("支付订单失败，未知错误码: {}, 响应信息: {}", respCode, respMsg);
                    // respMsg comes from optString, which never returns null, so the isEmpty check
                    // alone is enough.
                    errorMessage = respMsg.isEmpty() ? "支付请求失败" : respMsg;
                }
                
                // Every rejected respCode is reported with the COMMUNICATION_FAIL code and the
                // PAY_FAIL state, whatever the specific reason.
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(errorMessage);
                response.setState(PaymentStatus.PAY_FAIL);
            }
            
            return response;
            
        } catch (Exception e) {
            // Unexpected errors while reading the reply, for example a null json, are wrapped in a
            // PaymentException that carries the original request's text.
            LOGGER.error("构建支付订单返回参数异常", e);
            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }
    
    // ==================== 查询支付状态相关方法 ==================== //
    
    /**
     * 构建查询支付状态请求
     * <p>
     * 请求格式：
     * <pre>
     * {
     *   "head": {
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "confirm",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "payItemNo": "xyz0000000000147",
     *     "orderNo": "51112312345678918038",
     *     "h5PayMode": "D",
     *     "txDate": "20240626",
     *     "extends1": "",
     *     "extends2": "",
     *     "extends3": "",
     *     "extends4": ""
     *   }
     * }
     * </pre>
     * 
     * @param request 查询请求对象
     * @param paymentConfig 支付配置
     * @return 构建的请求参数
     */
    @Override
    protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, 
                                                            JSONObject paymentConfig) {
        // Builds the "confirm" payment status query. It identifies the order by payItemNo and
        // orderNo, and txDate selects the business day to search.
        LOGGER.info(">>>>>>>>开始构建查询支付下单请求参数");
        
        try {
            // 构建请求头
            JSONObject head = getRequestHeader(paymentConfig);
            // Only trancode differs in the header between operations; msgId follows the same
            // millisecond format as the pay order builder.
            head.put("trancode", "confirm");
            head.put("msgId", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));

            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("payItemNo", paymentConfig.getString("payItemNo"));
            body.put("orderNo", request.getOrderNo());
            body.put("h5PayMode", "D");
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");
            JSONObject customParams = request.getCustomParams();
            // 从自定义参数获取交易日期，如果没有则使用当前日期
            String txDate = DateTools.getNow("yyyyMMdd");
            if (customParams != null) {
                // The two-argument optString returns the default when the key is absent, so an
                // empty customParams keeps today's date.
                txDate = customParams.optString("txDate", txDate);
            }
            body.put("txDate", txDate);
           
            // 构建完整请求参数
            JSONObject reqParams = new JSONObject();
            reqParams.put("head", head);
            reqParams.put("body", body);

            return reqParams;
            
        } catch (Exception e) {
            LOGGER.error("构建查询订单支付状态请求参数异常", e);
            throw new PaymentException(
                    PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }
    
    /**
     * 处理查询支付状态响应结果
     * <p>
     * 响应示例：
     * <pre>
     * {
     *   "head": {
     *     "respCode": "PS999999",
     *     "channelId": "50102", 
     *     "version": "1.0.0",
     *     "trancode": "confirm",
     *     "respMsg": "请求受理成功",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "orderNo": "4605111716453313096010181111",
     *     "txAmt": 10,
     *     "orderStatus": "02"，
     *     "billNo": 50105224352653，
     *     "goodsInfo": "",
     *     "sendPoint": 0,
     *     "jfInfo": "",
     *     "consumeMode": "",
     *     "sendInfo": "",
     *     "userNo": "user0000000000001",
     *     "txTime": "20230508112358"
     *   }
     * }
     * </pre>
     * 返回处理后的响应对象
     */
    @Override
    protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response, 
                                                                 QueryPaymentStatusRequest request, 
                                                                 JSONObject json) {
        // Maps the status reply onto the query response. Unlike the pay and refund handlers, it
        // takes the final state from body.orderStatus, not from respCode alone.
        LOGGER.info(">>> 处理查询支付状态响应结果 > ");
        
        try {
            // 1. 解析响应头
            JSONObject head = json.optJSONObject("head");
            String respCode = head != null ? head.optString("respCode") : json.optString("code");
            String respMsg = head != null ? head.optString("respMsg") : json.optString("message");
            
            // 2. 判断交易是否成功
            PsbcStatus status = PsbcStatus.fromCode(respCode);
            // A success respCode only means the query was accepted; the order's own state is
            // decided by the orderStatus switch below.
            if (status != null && status.isSuccess()) {
                // 交易成功，继续处理 body 中的数据
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    String orderNo = body.optString("orderNo"); // 订单编号
                    String billNo = body.optString("billNo"); // 订单在收费单位系统中的编号
                    // optInt yields 0 when txAmt is missing or not numeric, so a zero amount can
                    // mean either case.
                    int txAmt = body.optInt("txAmt"); // 交易金额(分为单位)
                    String txTime = body.optString("txTime"); // 交易时间
                    String orderStatus = body.optString("orderStatus"); // 交易订单状态 *** 查询结果以这个字段为准
                    // * 00 订单已创建
                    // * 01 支付中
                    // * 02 交易成功
                    // * 03 交易失败
                    // * 04 退款中
                    // * 05 退款成功
                    // * 06 退款失败
                    // * 07 订单关闭

                    // 3. 设置查询结果
                    response.setOrderNo(orderNo);
                    // The gateway's billNo becomes the transaction id; orderNo is copied back from
                    // the reply rather than from the request.
                    response.setTransactionId(billNo);
                    response.setAmount(txAmt);
                    PaymentStatus state ;
                    // optString gives "" for a missing orderStatus, so it falls to default. Codes
                    // without a case, "00" among them, also end in QUERY_ORDER_FAIL.
                    switch (orderStatus) {
                        case "02":
                            state = PaymentStatus.SUCCESS_FOR_PAYMENT;
                            // Only the paid state records a success date, converted from the
                            // gateway's yyyyMMddHHmmss txTime such as "20230508112358".
                            response.setPaySuccessDate(DateTools.formatDateTime(txTime));
                            break;
                        case "01":
                            state = PaymentStatus.PAYMENT_IN_PROGRESS;
                            break;
                        case "03":
                            state = PaymentStatus.FAIL_FOR_PAYMENT;
                            break;
                        case "04":
                            state = PaymentStatus.REFUND_PROCESSING;
                            break;
                            case "05":
                                state = PaymentStatus.REFUND_SUCCESS;
                            break;
                        case "06":
                            state = PaymentStatus.REFUND_FAIL;
                            break;
                        case "07":
                            state = PaymentStatus.ORDER_BEEN_CLOSED;
                            break;
                        default:
                            // 未知状态，默认为查询失败
                            state = PaymentStatus.QUERY_ORDER_FAIL;
                            break;
                    }
                    // The status text and the state enum are set together, so the text is always
                    // the chosen state's message.
                    response.setPaymentStatus(state.getMessage());
                    response.setState(state);

                } else {
                    LOGGER.warn("响应消息体为空");
                    // An accepted reply without a body leaves the order state unknown, reported as
                    // QUERY_ORDER_FAIL in both state and text.
                    response.setState(PaymentStatus.QUERY_ORDER_FAIL);
                    response.setPaymentStatus(PaymentStatus.QUERY_ORDER_FAIL.getMessage());
                }
            } else {
                // 交易失败
                String errorMessage = respMsg != null && !respMsg.isEmpty() ? respMsg : "查询支付状态失败";
                if (status != null) {
                    errorMessage = status.getMessage();
                    LOGGER.warn("查询支付状态失败，错误码: {}, 错误信息: {}", status.getCode(), status.getMessage());
                } else {
                    LOGGER.warn("查询支付状态失败，未知错误码: {}", respCode);
                }
                
                // As in the pay handler, a rejected query is coded COMMUNICATION_FAIL while the
                // message keeps the specific reason.
                response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
                response.setMessage(errorMessage);
                // A rejected query says nothing about the order, so it is reported as a failed
                // query that can be retried, not as a failed payment.
                response.setState(PaymentStatus.QUERY_ORDER_FAIL);
            }
            
            return response;
            
        } catch (Exception e) {
            LOGGER.error("构建查询支付状态返回参数异常", e);
            // Unexpected errors while reading the reply become a PaymentException carrying
            // QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.
            throw new PaymentException(
                    PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
        }
    }

    // ==================== 取消订单相关方法 ==================== //

    /**
     * 构建取消订单请求参数
     * 不支持取消订单，返回null
     *
     * @param request 取消订单请求
     * @param paymentConfig 支付配置
     * @return null
     */
    @Override
    protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
        // No cancel message is built for this gateway; callers receive null instead of a request
        // object.
        return null;
    }

    /**
     * 处理取消订单响应结果
     * 不支持取消订单，返回null
     *
     * @param response 响应对象
     * @param request 原始请求对象
     * @param json 响应JSON
     * @return null
     */
    @Override
    protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response, CancelPaymentRequest request, JSONObject json) {
        // Returns null rather than a response object, matching the builder above, which produces
        // no cancel request.
        return null;
    }

    // ==================== 退款相关方法 ==================== //
    
    /**
     * 构建退款请求参数
     * <p>
     * 请求格式：
     * <pre>
     * {
     *   "head": {
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "repeatRefund",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "payItemNo": "xyz0000000000147",
     *     "orderNo": "4605111716453313096010181111",
     *     "outerRefundNo": "51112312345678918038",
     *     "refundReason": "需要退款",
     *     "refundAmt": 1,
     *     "extends1": "",
     *     "extends2": "",
     *     "extends3": "",
     *     "extends4": ""
     *   }
     * }
     * </pre>
     * 
     * @param request 退款请求对象
     * @param paymentConfig 支付配置
     * @return 构建的请求参数
     */
    @Override
    protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
        // Builds the "repeatRefund" request against an existing order. The caller's refund number
        // and amount go into the body; the reason is fixed text.
        LOGGER.info(">>>>>>>>开始构建退款请求参数");
        
        try {
            // 构建请求头
            JSONObject head = getRequestHeader(paymentConfig);
            // trancode selects the refund operation; the refund reply sample echoes it in its
            // head.
            head.put("trancode", "repeatRefund");
            head.put("msgId", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
            
            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("payItemNo", paymentConfig.getString("payItemNo"));
            body.put("orderNo", request.getOrderNo());
            // The caller's refund order number is sent as outerRefundNo, the merchant-side refund
            // id that the gateway echoes back.
            body.put("outerRefundNo", request.getRefundOrderNo());
            // Every refund is sent with the same fixed reason text, regardless of the request.
            body.put("refundReason", "需要退款");
            // The refund amount is passed through unchanged; no bound against the original order
            // amount is checked here.
            body.put("refundAmt", request.getRefundAmount());
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");

            // 构建完整请求参数
            JSONObject reqParams = new JSONObject();
            reqParams.put("head", head);
            reqParams.put("body", body);


            return reqParams;
            
        } catch (Exception e) {
            // A missing payItemNo or channelId in the config, or any other build error, becomes a
            // PaymentException with REFUND_BUILD_REQUEST_PARAM_ERROR.
            LOGGER.error("构建订单撤销请求参数异常", e);
            throw new PaymentException(
                    PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }
    
    /**
     * 处理退款响应结果
     * <p>
     * 响应示例：
     * <pre>
     * {
     *   "head": {
     *     "respCode": "PS999999",
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "repeatRefund",
     *     "respMsg": "退款受理成功",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "payItemNo": "xyz0000000000147",
     *     "orderNo": "4605111716453313096010181111",
     *     "refundAmt": 31314314,
     *     "input1": "",
     *     "outerRefundNo": "51112312345678918038",
     *     "refundNo": "000130720230515219206226522937",
     *     "input2": "",
     *     "input3": "",
     *     "input4": ""
     *   }
     * }
     * </pre>
     * 处理流程：
     * 1. 解析响应码，判断是否成功
     * 2. 成功时设置状态为 REFUND_SUCCESS
     * 3. 失败时设置状态为 REFUND_FAIL 并记录错误信息
     * 
     * @param response 响应对象
     * @param request 原始请求对象（用于日志记录）
     * @param json 响应JSON
     * @return 处理后的响应对象
     */
    @Override
    protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request, JSONObject json) {
        // Maps the refund reply. Unlike the builders and the pay and query processors, it never
        // throws: every path, including exceptions, returns the response with a code, message and
        // state set.
        LOGGER.info(">>> 处理退款响应结果 > ");
        
        try {
            // 解析响应码
            JSONObject head = json.optJSONObject("head");
            String respCode = head != null ? head.optString("respCode") : json.optString("code");
            String respMsg = head != null ? head.optString("respMsg") : json.optString("message");
            // The body is read before the branch because only the success path uses it, for the
            // gateway's refund number.
            JSONObject body = json.optJSONObject("body");

            // 记录响应头信息
            if (head != null) {
                String version = head.optString("version");
                String trancode = head.optString("trancode");
                String msgId = head.optString("msgId");
                String channelId = head.optString("channelId");
                LOGGER.info("退款响应头信息 - 版本号: {}, 交易码: {}, 报文ID: {}, 收费单位代号: {}", 
                           version, trancode, msgId, channelId);
            }
            
            // 判断退款是否成功
            PsbcStatus status = PsbcStatus.fromCode(respCode);
            // An accepted refund is recorded as REFUND_SUCCESS straight away; the order number,
            // refund number and amount are echoed from the request, not from the reply body.
            if (status != null && status.isSuccess()) {
                // 设置退款成功状态
                response.setOrderNo(request.getOrderNo());
                response.setRefundOrderNo(request.getRefundOrderNo());
                response.setRefundAmount(request.getRefundAmount());
                // refundId holds the gateway's own refundNo, which differs from the merchant's
                // outerRefundNo set just above.
                response.setRefundId(body.optString("refundNo"));
                response.setState(PaymentStatus.REFUND_SUCCESS);
                response.setRefundResult("退款成功");
                response.setCode(PaymentStatus.REFUND_SUCCESS.getCode());
                response.setMessage(PaymentStatus.REFUND_SUCCESS.getMessage());
                
                LOGGER.info("退款处理成功，订单号: {}, 退款单号: {}, 退款金额: {}", 
                           request.getOrderNo(), request.getRefundOrderNo(), request.getRefundAmount());
            } else {
                // 设置退款失败状态
                String errorMessage = "退款请求失败";
                // Message choice follows the same rule as the other processors: the enum's message
                // for a known code, else respMsg, else the default text.
                if (status != null) {
                    errorMessage = status.getMessage();
                    LOGGER.warn("退款失败，错误码: {}, 错误信息: {}", status.getCode(), status.getMessage());
                } else {
                    LOGGER.warn("退款失败，未知错误码: {}, 响应信息: {}", respCode, respMsg);
                    errorMessage = respMsg != null && !respMsg.isEmpty() ? respMsg : "退款请求失败";
                }
                
                // The failure reason goes into both refundResult and message, while code is always
                // REFUND_FAIL's code.
                response.setState(PaymentStatus.REFUND_FAIL);
                response.setRefundResult(errorMessage);
                response.setCode(PaymentStatus.REFUND_FAIL.getCode());
                response.setMessage(errorMessage);
            }
            
        } catch (Exception e) {
            // Exceptions are absorbed here instead of wrapped: the caller gets REFUND_FAIL with a
            // generic text, and the stack trace appears only in the log.
            LOGGER.error("处理退款响应异常", e);
            response.setState(PaymentStatus.REFUND_FAIL);
            response.setRefundResult("退款处理异常");
            response.setCode(PaymentStatus.REFUND_FAIL.getCode());
            response.setMessage("退款处理异常");
        }
        
        return response;
    }
    
    // ==================== 退款状态查询相关方法 ==================== //
    
    /**
     * 构建查询退款状态请求参数
     * <p>
     * 请求格式：
     * <pre>
     * {
     *   "head": {
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "refundQuery",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "payItemNo": "xyz0000000000147",
     *     "orderNo": "4605111716453313096010181111",
     *     "outerRefundNo": "822337968615591895",
     *     "extends1": "",
     *     "extends2": "",
     *     "extends3": "",
     *     "extends4": "",
     *     "txDate": "20230719"
     *   }
     * }
     * </pre>
     * 
     * @param request 查询退款状态请求对象
     * @param paymentConfig 支付配置
     * @return 构建的请求参数
     */
    @Override
    protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
        // Builds the "refundQuery" request, identifying the refund by order number, the request's
        // refund id and a business date.
        LOGGER.info(">>>>>>>>开始构建查询退款状态请求参数");
        
        try {
            // 构建请求头
            JSONObject head = getRequestHeader(paymentConfig);
            head.put("trancode", "refundQuery");
            head.put("msgId", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
            
            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("payItemNo", paymentConfig.getString("payItemNo"));
            body.put("orderNo", request.getOrderNo());
            // The refund is looked up by the request's refundId, sent in the outerRefundNo field.
            body.put("outerRefundNo", request.getRefundId());
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");
            JSONObject customParams = request.getCustomParams();
            // 从自定义参数获取交易日期，如果没有则使用当前日期
            String txDate = DateTools.getNow("yyyyMMdd");
            if (customParams != null) {
                txDate = customParams.optString("txDate", txDate);
            }
            body.put("txDate", txDate);
            
            // 构建完整请求参数
            JSONObject reqParams = new JSONObject();
            reqParams.put("head", head);
            reqParams.put("body", body);

            return reqParams;
            
        } catch (Exception e) {
            LOGGER.error("构建查询退款请求参数异常", e);
            throw new PaymentException(
                    PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(),
                    request.toString(),
                    PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
        }
    }
    
    /**
     * 处理查询退款状态响应结果
     * <p>
     * 响应示例：
     * <pre>
     * {
     *   "head": {
     *     "respCode": "PS999999",
     *     "channelId": "50102",
     *     "version": "1.0.0",
     *     "trancode": "refundQuery",
     *     "respMsg": "请求受理成功",
     *     "msgId": "51112212345678918037"
     *   },
     *   "body": {
     *     "orderNo": "4605111716453313096010181111",
     *     "outerRefundNo": "822337968615591895",
     *     "refundNo": "U78ksoksdf",
     *     "refundAmt": "1",
     *     "refundTime": "20230222100324",
     *     "refundStatus": "040",  // 040 退款成功, 041 退款处理中, 042 退款失败, 043 退款状态未明
     *     "input1": "",
     *     "input2": "",
     *     "input3": "",
     *     "input4": ""
     *   }
     * }
     * </pre>
     * 
     * @param response 查询退款状态响应对象
     * @param request 查询退款状态请求对象
     * @param json 响应JSON
     * @return 处理后的响应对象
     */
    @Override
    protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response, QueryRefundStatusRequest request, JSONObject json) {
        // Maps the refund status reply. As with the refund processor, errors are turned into
        // QUERY_REFUND_FAIL instead of being thrown.
        LOGGER.info(">>> 处理查询退款状态响应结果 > ");
        
        try {
            // 解析响应头
            JSONObject head = json.optJSONObject("head");
            String respCode = head != null ? head.optString("respCode") : json.optString("code");
            String respMsg = head != null ? head.optString("respMsg") : json.optString("message");
            
            // 判断交易是否成功
            PsbcStatus status = PsbcStatus.fromCode(respCode);
            if (status != null && status.isSuccess()) {
                // 交易成功，继续处理 body 中的数据
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    String orderNo = body.optString("orderNo");
                    String outerRefundNo = body.optString("outerRefundNo");
                    String refundNo = body.optString("refundNo");
                    // optInt parses numeric strings, so a sample value of "1" becomes 1; a missing
                    // or non-numeric value becomes 0.
                    Integer refundAmt = body.optInt("refundAmt");
                    String refundTime = body.optString("refundTime");
                    String refundStatus = body.optString("refundStatus");

                    // 通用查询退款响应对象字段
                    response.setOrderNo(orderNo);
                    response.setRefundOrderNo(outerRefundNo);
                    response.setRefundId(refundNo);
                    response.setRefundAmount(refundAmt);
                    response.setRefundDateTime(refundTime);
                    // The gateway's refundNo fills both refundId and transactionId.
                    response.setTransactionId(refundNo);

                    // 设置退款状态 (邮政银行的退款状态码 refundStatus 040:退款成功 041:退款处理中 042:退款失败 043:退款状态未明)
                    PaymentStatus paymentStatus;
                    // A "043" (status unclear) reply and any unlisted code both map to
                    // QUERY_REFUND_FAIL and differ only in refundResult text; "041" maps to
                    // REFUND_PROCESSING.
                    switch (refundStatus) {
                        case "040":
                            paymentStatus = PaymentStatus.REFUND_SUCCESS;
                            response.setRefundResult("退款成功");
                            break;
                        case "041":
                            paymentStatus = PaymentStatus.REFUND_PROCESSING;
                            response.setRefundResult("退款处理中");
                            break;
                        case "042":
                            paymentStatus = PaymentStatus.REFUND_FAIL;
                            response.setRefundResult("退款失败");
                            break;
                        case "043":
                            paymentStatus = PaymentStatus.QUERY_REFUND_FAIL;
                            response.setRefundResult("退款状态未明");
                            break;
                        default:
                            // 未知状态，默认为查询失败
                            paymentStatus = PaymentStatus.QUERY_REFUND_FAIL;
                            response.setRefundResult("退款状态未知");
                            break;
                    }
                    // State, code and message all come from the one chosen PaymentStatus, so they
                    // always agree.
                    response.setState(paymentStatus);
                    response.setCode(paymentStatus.getCode());
                    response.setMessage(paymentStatus.getMessage());
                    
                    LOGGER.info("查询退款状态成功，订单号: {}, 退款单号: {}, 状态: {}, 金额: {}", 
                            orderNo, outerRefundNo, refundStatus, refundAmt);
                } else {
                    // Without a body only state and refundResult are set; code and message keep
                    // whatever values the response already held.
                    LOGGER.warn("查询退款状态响应消息体为空");
                    response.setState(PaymentStatus.QUERY_REFUND_FAIL);
                    response.setRefundResult("退款状态未知");
                }
            } else {
                // 交易失败
                String errorMessage = "查询退款状态失败";
                if (status != null) {
                    errorMessage = status.getMessage();
                    LOGGER.warn("查询退款状态失败，错误码: {}, 错误信息: {}", status.getCode(), status.getMessage());
                } else {
                    LOGGER.warn("查询退款状态失败，未知错误码: {}, 响应信息: {}", respCode, respMsg);
                    errorMessage = respMsg != null && !respMsg.isEmpty() ? respMsg : "查询退款状态失败";
                }
                
                // A rejected query is reported as QUERY_REFUND_FAIL with the reason in both
                // refundResult and message.
                response.setState(PaymentStatus.QUERY_REFUND_FAIL);
                response.setRefundResult(errorMessage);
                response.setCode(PaymentStatus.QUERY_REFUND_FAIL.getCode());
                response.setMessage(errorMessage);
            }
            
        } catch (Exception e) {
            // Any exception while reading the reply ends here with a fixed text, and the response
            // is still returned below.
            LOGGER.error("处理查询退款状态响应异常", e);
            response.setState(PaymentStatus.QUERY_REFUND_FAIL);
            response.setRefundResult("查询异常");
            response.setCode(PaymentStatus.QUERY_REFUND_FAIL.getCode());
            response.setMessage("查询异常");
        }
        
        return response;
    }

    /**
     * Builds the "reconcile" request for one day's statement file; txnDate is the request's trade
     * time passed unchanged, so its format is set by the caller.
     */
    @Override
    protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request, JSONObject paymentConfig) {
        LOGGER.info(">>>>>>>>开始构建下载对账文件请求参数");
        try {
            // 构建请求头
            JSONObject head = getRequestHeader(paymentConfig);
            // Only the trancode differs from the other builders' headers; channelId and version
            // come from getRequestHeader.
            head.put("trancode", "reconcile");
            head.put("msgId", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));

            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("payItemNo", paymentConfig.getString("payItemNo"));
            body.put("extends1", "");
            body.put("extends2", "");
            body.put("extends3", "");
            body.put("extends4", "");
            // The date key here is txnDate, unlike the txDate key the two query builders use.
            body.put("txnDate", request.getTradeTime());
            // 构建完整请求参数
            JSONObject reqParams = new JSONObject();
            reqParams.put("head", head);
            reqParams.put("body", body);

            return reqParams;

        } catch (Exception e) {
            // Build errors become a PaymentException with
            // BUILD_RECONCILE_FILE_DOWNLOAD_REQUEST_FAIL.
            LOGGER.error("构建下载对账文件请求参数异常", e);
            throw new PaymentException(
                    PaymentStatus.BUILD_RECONCILE_FILE_DOWNLOAD_REQUEST_FAIL.getCode(),
                    request.toString(),
                    PaymentStatus.BUILD_RECONCILE_FILE_DOWNLOAD_REQUEST_FAIL.getMessage());
        }
    }


    /**
     * Writes the statement file from an accepted reply to the caller's directory. Only code and
     * message are set on the response, never a state, and every outcome is returned rather than
     * thrown.
     */
    @Override
    protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response, DownloadReconciliationFileRequest request, JSONObject json) {
        LOGGER.info(">>> 处理下载对账文件响应结果 > ");

        try {
            // 解析响应头
            JSONObject head = json.optJSONObject("head");
            // The same head-or-top-level fallback as the other processors, so a synthetic gateway
            // error is reported through respMsg.
            String respCode = head != null ? head.optString("respCode") : json.optString("code");
            String respMsg = head != null ? head.optString("respMsg") : json.optString("message");

            // 记录响应头信息
            if (head != null) {
                String version = head.optString("version");
                String trancode = head.optString("trancode");
                String msgId = head.optString("msgId");
                String channelId = head.optString("channelId");
                LOGGER.info("下载对账文件响应头信息 - 版本号: {}, 交易码: {}, 报文ID: {}, 收费单位代号: {}",
                        version, trancode, msgId, channelId);
            }

            // 判断交易是否成功
            PsbcStatus status = PsbcStatus.fromCode(respCode);
            // Only an accepted respCode leads to writing a file; all other codes skip the disk
            // entirely.
            if (status != null && status.isSuccess()) {
                // 交易成功，继续处理 body 中的数据
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    // 获取文件名和base64编码的文件内容
                    String fileName = body.optString("fileName");
                    String fileContent = body.optString("fileContent");
                    // 文件下载地址
                    String fileDownloadUrl = request.getDownloadPath();
                    // The name is checked with its ".zip" suffix. For example, "../x" gives
                    // "../x.zip", which contains '/' and is rejected before any path is built, so
                    // nothing is written outside the download directory.
                    if (!isSingleFileName(fileName + ".zip")) {
                        LOGGER.warn("对账文件名称不合法: {}", fileName);
                        response.setCode(PaymentStatus.RECONCILE_FILE_FAIL.getCode());
                        response.setMessage("响应数据异常");
                        return response;
                    }
                    // Without a download path the gateway's file content is discarded and the
                    // response reports RECONCILE_FILE_DOWNLOAD_URL_ERROR, even though the gateway
                    // accepted the request.
                    if (fileDownloadUrl != null && !fileDownloadUrl.isEmpty()) {
                        // The path is joined with the platform's separator, so the zip is written
                        // directly under the download directory: with a download path "/data/recon"
                        // and a fileName of "20240626", the file becomes "/data/recon/20240626.zip".
                        String zipFilePath = Paths.get(fileDownloadUrl, fileName + ".zip").toString();
                        // 将文件内容保存到指定地址
                        FileUtils.decodeFileContent(zipFilePath, fileContent);
                        // 设置文件下载地址
                        response.setFileDownloadUrl(fileDownloadUrl);
                        // The response's fileDownloadUrl is the directory the caller supplied, not
                        // the full zip path built above; the file inside it is named fileName +
                        // ".zip".
                        response.setCode(PaymentStatus.RECONCILE_FILE_SUCCESS.getCode());
                        response.setMessage(PaymentStatus.RECONCILE_FILE_SUCCESS.getMessage());

                        LOGGER.info("对账文件下载成功，文件下载地址: {}，文件名称：{}", fileDownloadUrl, fileName);
                    } else {
                        LOGGER.warn("响应成功但文件地址为空");
                        response.setCode(PaymentStatus.RECONCILE_FILE_DOWNLOAD_URL_ERROR.getCode());
                        response.setMessage(PaymentStatus.RECONCILE_FILE_DOWNLOAD_URL_ERROR.getMessage());
                    }
                } else {
                    LOGGER.warn("响应消息体为空");
                    response.setCode(PaymentStatus.RECONCILE_FILE_FAIL.getCode());
                    response.setMessage("响应数据异常");
                }
            } else {
                // 交易失败
                String errorMessage;
                // The same message rule as the other processors: the enum's message for a known
                // code, else respMsg, else the default text.
                if (status != null) {
                    errorMessage = status.getMessage();
                    LOGGER.warn("下载对账文件失败，错误码: {}, 错误信息: {}", status.getCode(), status.getMessage());
                } else {
                    LOGGER.warn("下载对账文件失败，未知错误码: {}, 响应信息: {}", respCode, respMsg);
                    errorMessage = respMsg != null && !respMsg.isEmpty() ? respMsg : "下载对账文件失败";
                }
                // All gateway rejections share the RECONCILE_FILE_FAIL code; only the message
                // tells them apart.
                response.setCode(PaymentStatus.RECONCILE_FILE_FAIL.getCode());
                response.setMessage(errorMessage);
            }
        } catch (Exception e) {
            // Any exception raised while handling the reply, including one from writing the file,
            // ends as RECONCILE_FILE_FAIL with a fixed text.
            LOGGER.error("处理下载对账文件响应异常", e);
            response.setCode(PaymentStatus.RECONCILE_FILE_FAIL.getCode());
            response.setMessage("处理下载对账文件响应异常");
        }
        return response;
    }

    // ==================== 集成工具方法 ==================== //
    
    /**
     * 对请求参数进行签名
     * <p>
     * 使用SM2国密算法签名，由 SignUtils 完成，签名结果回写到原请求参数对象
     * 
     * @param reqParams 请求参数（包含head和body）
     * @param paymentConfig 支付配置
     */
    @Override
    protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
        // The signed form replaces the contents of the object passed in rather than being
        // returned, so the caller's reference now holds the signed message.
        try {
            // 使用 SignUtils 工具类处理签名逻辑
            JSONObject signedParams = SignUtils.signRequestParamsWithSM2(reqParams, paymentConfig);
            
            // 将签名后的参数重新赋值到原对象
            reqParams.clear();
            // Because of the clear above, only the keys of the signed result remain; the original
            // head and body survive only if SignUtils includes them.
            for (String key : signedParams.keySet()) {
                reqParams.put(key, signedParams.get(key));
            }
        } catch (Exception e) {
            LOGGER.error("签名失败", e);
            // Signing failures carry the unsigned parameters' text as the exception detail.
            throw new PaymentException(PaymentStatus.SIGN_FAIL.getCode(), reqParams.toString(), PaymentStatus.SIGN_FAIL.getMessage());
        }
    }
    
    /**
     * 发送支付请求到第三方支付平台
     * <p>
     * 请求报文取自签名后参数中的 cipherInfo 字段
     * 
     * @param reqParams 包含签名的完整请求参数（JSON格式）
     * @param paymentConfig 支付配置
     * @return 响应结果JSON
     */
    @Override
    protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
        // Sends one signed message and normalises the reply to JSON. The URL is built from
        // paymentConfig (transactionurl plus /payment/{channelId}), and the posted body is the
        // signed parameters' cipherInfo string.
        try {
            // 根据交易类型选择URL
            String urlKey = switch (reqParams.optString("trancode", "PAY")) {
                case "QUERY" -> "queryUrl";             // 支付查询接口
                case "REFUND" -> "refundUrl";           // 退款接口
                case "REFUND_QUERY" -> "refundQueryUrl";// 退款查询接口
                default -> "payUrl";                    // 支付接口
            };
            
            // 统一构建请求地址：使用 paymentConfig 中的 transactionurl，追加 /payment/{channelId}
            String url = buildRequestUrl(paymentConfig, urlKey);
            
            // 获取JSON请求报文
            String requestBody = reqParams.getString("cipherInfo");

            // 记录请求参数详情
            LOGGER.info("=== 发送请求参数详情 ===");
            // The full signed parameters and the posted body are logged at info level on every
            // call.
            LOGGER.info("操作类型: {}", reqParams.optString("trancode", "PAY"));
            LOGGER.info("请求URL: {}", url);
            LOGGER.info("发送给网关的参数: {}", reqParams);
            LOGGER.info("发送给网关的JSON字符串: {}", requestBody);
            
            // 发送POST请求
            String response = sendPostLikeOfficial(url, requestBody);
            
            // 解析JSON响应
            JSONObject json;
            // The reply is tried as JSON first; only when that fails is its text checked for the
            // three other forms, in this order: PSBC plain text, the IPv6 error, then XML.
            try {
                json = new JSONObject(response);
            } catch (Exception e) {
                // 若响应为邮储明文格式（如包含 |+|），委托工具类解析
                if (response.contains("|+|")) {
                    try {
                        // Replies delimited by "|+|" are parsed by SignUtils using paymentConfig;
                        // a parse error is logged and rethrown, and the outer catch then turns it
                        // into PAY_ORDER_ERROR.
                        json = SignUtils.parsePsbcPlainResponse(response, paymentConfig);
                    } catch (Exception parseEx) {
                        LOGGER.error("PSBC明文响应解析失败: {}", parseEx.getMessage(), parseEx);
                        throw parseEx;
                    }
                } else if (response.contains("invalid IPv6 address")) {
                    // 特殊处理邮储银行的IPv6地址错误响应
                    LOGGER.error("邮储银行返回错误响应: {}", response);
                    // The synthetic reply has no head, which is why every process method falls
                    // back to top-level code and message; "9999" is then looked up through
                    // PsbcStatus like any other code.
                    json = new JSONObject();
                    json.put("code", "9999");
                    json.put("message", "邮储银行网关错误: " + response);
                    json.put("error", response);
                } else {
                    // 非JSON且非明文时，当作XML处理
                    LOGGER.warn("响应不是JSON格式，尝试XML转JSON: {}", e.getMessage());
                    // Everything else is treated as XML, and if that conversion throws, the outer
                    // catch reports PAY_ORDER_ERROR.
                    json = JsonTools.xmlConvertToJson(response);
                }
            }
            
            // 记录详细的响应结果
            LOGGER.info(">>> [{}] 响应结果：{}", reqParams.optString("trancode", "PAY"), json);
            
            // The result may be any of the four forms above, so callers cannot assume it has a
            // head.
            return json;
            
        } catch (Exception e) {
            // Every failure here is reported as PAY_ORDER_ERROR, whatever the operation. This
            // includes the PaymentException from sendPostLikeOfficial, which this catch also
            // intercepts and replaces.
            LOGGER.error("请求支付业务接口异常", e);
            throw new PaymentException(
                    PaymentStatus.PAY_ORDER_ERROR.getCode(),
                    reqParams.toString(),
                    PaymentStatus.PAY_ORDER_ERROR.getMessage());
        }
    }

    /**
     * 判断名称是否为单一文件名（不含目录层级）
     */
    private static boolean isSingleFileName(String name) {
        // Both separators are rejected on every platform, because on Unix Paths.get treats a
        // backslash as an ordinary character and would not split on it.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
            return false;
        }
        // The path checks then reject absolute names and anything that is more than one element,
        // and exact "." or ".." names. For example, "recon.zip" passes, while ".." fails.
        Path path = Paths.get(name);
        return !path.isAbsolute() && path.getNameCount() == 1
                && !"..".equals(name) && !".".equals(name);
    }

    /**
     * 构建邮储支付请求地址：
     * 1) 读取 paymentConfig.transactionurl 作为基础地址
     * 2) 追加 /payment/{channelId}
     */
    private String buildRequestUrl(JSONObject paymentConfig, String urlKey) {
        // channelId is required, and getString throws when it is missing. transactionurl is
        // optional and defaults to "", which yields a host-less "/payment/{channelId}".
        String channelId = paymentConfig.getString("channelId");
        String base = paymentConfig.optString("transactionurl", "");
        
        if (base == null)base = "";
        // The trailing-slash check keeps exactly one slash between base and suffix. With channelId
        // "50102", both "/gw/" and "/gw" produce "/gw/payment/50102".
        if (base.endsWith("/")) {
            return base + "payment/" + channelId;
        } else {
            return base + "/payment/" + channelId;
        }
    }
    
    /**
     * 验证响应签名
     * <p>
     * 使用 SignUtils 工具类进行SM2验签
     * 
     * @param response 响应对象
     * @param paymentConfig 支付配置
     * @return 验签结果：true-通过，false-不通过
     */
    @Override
    protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
        // The SignUtils result is returned as is. Only an exception during verification becomes a
        // PaymentException; a plain false is left for the caller to act on.
        try {
            // 使用 SignUtils 工具类处理验签逻辑
            return SignUtils.verifySignWithSM2(response, paymentConfig);
        } catch (Exception e) {
            LOGGER.error("验签失败！", e);
            // The detail is the literal text "{}", so the response being verified is not carried
            // in the exception.
            throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), "{}", PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
        }
    }
    
    /**
     * 构建邮政储蓄银行请求头
     * <p>
     * 包含：
     * - channelId: 收费单位代号
     * - version: 版本号
     * 
     * @param paymentConfig 支付配置
     * @return 请求头 JSON
     */
    private JSONObject getRequestHeader(JSONObject paymentConfig) {
        // A new object per call lets each builder add its own trancode and msgId without affecting
        // the other operations' headers.
        JSONObject reqParams = new JSONObject();
        reqParams.put("channelId", paymentConfig.getString("channelId"));// 收费单位代号
        reqParams.put("version", "1.0.0"); // 版本号
        return reqParams;
    }

    /**
     * 发送 HTTP POST 请求，返回响应字符串
     */
    private String sendPostLikeOfficial(String uri, String param) {
        // The parameter string is the whole request body, and the raw response text is returned
        // for executePaymentRequest to parse. A transport failure becomes a PaymentException
        // holding the cause's message, which executePaymentRequest then replaces with
        // PAY_ORDER_ERROR.
        try {
            // 统一走 HttpConnectionPoolUtil，直接字符串返回
            return HttpConnectionPoolUtil.request(param, null, null, false, new HttpPost(uri));
        } catch (Exception e){
            LOGGER.error("发送HTTP请求失败", e);
            throw new PaymentException("发送HTTP请求失败", e.getMessage());
        }
    }
}
