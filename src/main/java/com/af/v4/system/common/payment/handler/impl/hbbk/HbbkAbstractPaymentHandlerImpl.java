/*
 * Builds, signs, sends and reads requests for an aggregate payment gateway: QR-code payment
 * orders, payment status queries, refunds and refund status queries. Each of these operations is a
 * pair of hooks from AbstractPaymentHandler. A build method starts from the shared fields of
 * getCommonRequest and adds a service name and order fields. A process method copies the decoded
 * reply into the response DTO. signRequest adds an RSA_1_256 signature, executePaymentRequest
 * sends the parameters as XML and turns the XML reply back into JSON, and verifyResponseSign
 * checks the reply with the configured public key. Every process method judges a reply in two
 * stages: "status" tells whether the exchange worked, and "result_code" tells whether the business
 * action worked.
 */
package com.af.v4.system.common.payment.handler.impl.hbbk;

import com.af.v4.system.common.core.utils.StringUtils;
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

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <聚合支付的支付处理器>
 */
@PaymentHandlerConfig(bankName = BankName.HBBK,integrationTypes = IntegrationType.AGGREGATE)
@Component
public class HbbkAbstractPaymentHandlerImpl extends AbstractPaymentHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(HbbkAbstractPaymentHandlerImpl.class);

	/**
	 * Both reply stages, "status" and "result_code", are compared against this value in every
	 * process method. The comparison uses optString, so a numeric 0 in the decoded reply also
	 * matches, and a missing field never does.
	 */
	private final String SUCCESS_CODE = "0";

	//===========================================================获取收款二维码=======================================================

	@Override
	protected JSONObject buildPayOrderRequestParams(PaymentOrderRequest request, JSONObject paymentConfig) {
		LOGGER.info("构建获取收款二维码请求参数 > ");
		try {
			// 构建订单超时时长
			int timeoutDuration ;
			LOGGER.info(">>> 订单超时时长：");
			// With no config values, the defaults of 2 and "MINUTE" make the order expire two
			// minutes after it is created.
			timeoutDuration = paymentConfig.optInt("expirationTime", 2);
			String timeoutUnit = paymentConfig.optString("expiredUnits", "MINUTE");

			// Maps the short letters to the full unit names that DateTools.getDelayDate receives.
			// The match is case-sensitive, so "M" means month and "m" means minute. Any other
			// value, including lowercase "minute", throws, and the catch below turns that into a
			// PaymentException.
			switch(timeoutUnit){
				case "y":
				case "YEAR":
					timeoutUnit =  "YEAR";
					break;
				case "M":
				case "MONTH":
					timeoutUnit =  "MONTH";
					break;
				case "d":
				case "DAY":
					timeoutUnit =  "DAY";
					break;
				case "h":
				case "HOUR":
					timeoutUnit =  "HOUR";
					break;
				case "m":
				case "MINUTE":
					timeoutUnit =  "MINUTE";
					break;
				case "s":
				case "SECOND":
					timeoutUnit = "SECOND";
					break;
				default:
					throw new RuntimeException("不支持的日期类型！可选值(y, M, d, h, m, s)");
			}
			// A single "now" feeds both the start and the expiry, so they differ by exactly the
			// configured duration. For example, 2 MINUTE with a start of 10:00:00 gives an expiry
			// of 10:02:00, and both are written as yyyyMMddHHmmss.
			String now = DateTools.getNow2();
			String expirationTime = DateTools.format(DateTools.getDelayDate(now, timeoutUnit, String.valueOf(timeoutDuration)), "yyyyMMddHHmmss");
			String orderTime = DateTools.format(now, "yyyyMMddHHmmss");
			LOGGER.info(">>> 订单超时时长：{}，单位：{} --> 最终下单时间: {}，订单失效时间：{}", timeoutDuration, timeoutUnit, orderTime, expirationTime);
			return getCommonRequest(paymentConfig)
					.put("service", "unified.trade.native")
					.put("out_trade_no", request.getOrderNo())
					.put("body", request.getDescription())
					.put("total_fee", request.getAmount())
					.put("time_start", orderTime)
					.put("time_expire", expirationTime)
					.put("notify_url", StringUtils.isBlank(request.getNotifyUrl()) ? paymentConfig.optString("notifyUrl", "127.0.0.1") : request.getNotifyUrl())
					.put("mch_create_ip", paymentConfig.opt("mchServiceIP"))
					.put("terminal_info", new JSONObject()
							.put("terminal_type", "08")
							.put("terminal_id", "**")
							.put("app_version", "1.000000")
							.toString());
		} catch (Exception e) {
			// Every failure above, including an unsupported unit, is wrapped with the same
			// PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR code that processPayOrderResponse uses,
			// together with the request text.
			LOGGER.error("构建支付订单请求参数异常", e);
			throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
		}
	}

	@Override
	protected PaymentOrderResponse processPayOrderResponse(PaymentOrderResponse response,PaymentOrderRequest request,JSONObject resultJson, JSONObject paymentConfig) {
		LOGGER.info("处理获取二维码响应结果 > ");
		try {
			// needQuery becomes false only when result_code is "0". A business failure therefore
			// tells the caller to query the order later. On a communication failure neither
			// needQuery nor payResult is set.
			boolean needQuery = true ;
			if(SUCCESS_CODE.equals(resultJson.optString("status"))){
				//通信结果
				response.setState(PaymentStatus.PAY_SUCCESS);
				response.setMchId(resultJson.optString("mch_id"));
				String payState ;
				if(SUCCESS_CODE.equals(resultJson.optString("result_code"))){
					//判断交易结果
					payState = "交易成功";
					needQuery = false ;
					// 构建二维码地址
					response.setPayUrl(resultJson.optString("code_url"));
					// The QR code reaches the caller in two forms: the code_url link as payUrl,
					// and the code_img_url image link inside a JSON string under "payImgUrl".
					response.setCustomParam(
							new JSONObject().put("payImgUrl", resultJson.optString("code_img_url")).toString()
					);
				}else{
					// The gateway's err_msg becomes the result text when it is present; otherwise
					// "交易失败" is used.
					payState = resultJson.optString("err_msg", "交易失败");
				}
				response.setNeedQuery(needQuery);
				response.setPayResult(payState);
			}else{
				LOGGER.info("本次支付订单交易通信失败！");
				response.setState(PaymentStatus.COMMUNICATION_FAIL);
			}
			return response;
		} catch (Exception e) {
			LOGGER.error("构建支付订单返回参数异常", e);
			throw new PaymentException(PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.PAY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
		}
	}

	//===========================================================查询支付状态=======================================================

	@Override
	protected JSONObject buildQueryPaymentStatusRequestParams(QueryPaymentStatusRequest request, JSONObject paymentConfig) {
		LOGGER.info("构建查询支付状态请求参数 > ");
		try {
			// The order is looked up only by the merchant order number given at creation.
			return getCommonRequest(paymentConfig)
					.put("service", "unified.trade.query")
					.put("out_trade_no", request.getOrderNo());
		} catch (Exception e) {
			LOGGER.error("构建查询订单支付状态请求参数异常", e);
			throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.QUERY_ORDER_BUILD_REQUEST_PARAM_ERROR.getMessage());
		}
	}

	@Override
	protected QueryPaymentStatusResponse processQueryPaymentStatusResponse(QueryPaymentStatusResponse response ,QueryPaymentStatusRequest request,JSONObject resultJson) {
		LOGGER.info("处理查询支付状态响应结果 > ");
		try {
			if(SUCCESS_CODE.equals(resultJson.optString("status"))){
				// 通信成功
				if(SUCCESS_CODE.equals(resultJson.optString("result_code"))){
					response.setMchId(resultJson.optString("mch_id"));
					response.setOrderNo(resultJson.optString("out_trade_no"));
					response.setTransactionId(resultJson.optString("transaction_id"));
					// optInt returns 0 when total_fee is missing or not numeric.
					response.setAmount(resultJson.optInt("total_fee"));

					PaymentStatus status ;
					// Any trade_state other than the four listed, including a missing one, is
					// reported as FAIL_FOR_PAYMENT.
					switch (resultJson.optString("trade_state")){
						case "SUCCESS":
							status = PaymentStatus.SUCCESS_FOR_PAYMENT;
							break;
						case "REFUND":
							status = PaymentStatus.REFUND_FOR_PAYMENT;
							break;
						case "NOTPAY":
							status = PaymentStatus.NOT_FOR_PAYMENT;
							break;
						case "CLOSED":
							status = PaymentStatus.ORDER_BEEN_CLOSED;
							break;
						default:
							status = PaymentStatus.FAIL_FOR_PAYMENT;
							break;
					}
					response.setPaymentStatus(status.getMessage());
					response.setState(status);
					// If time_end is missing, the current time in yyyyMMddHHmmss is formatted
					// instead. An unpaid order therefore still gets a pay date.
					response.setPaySuccessDate(
							DateTools.formatDateTime(resultJson.optString("time_end", DateTools.getNow("yyyyMMddHHmmss")))
					);
				}else{
					// When result_code is not "0", only the state is set and no order fields are
					// copied.
					response.setState(PaymentStatus.QUERY_ORDER_FAIL);
				}
			}else{
				LOGGER.info("本次查询支付状态交易通信失败！");
				// Unlike the other process methods, this branch reports a communication failure
				// through code and message and does not call setState.
				response.setCode(PaymentStatus.COMMUNICATION_FAIL.getCode());
				response.setMessage(PaymentStatus.COMMUNICATION_FAIL.getMessage());
			}
			return response ;
		} catch (Exception e) {
			LOGGER.error("构建查询支付状态返回参数异常", e);
			throw new PaymentException(PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.QUERY_ORDER_BUILD_RESPONSE_PARAM_ERROR.getMessage());
		}
	}

	//===========================================================取消支付订单=======================================================
	@Override
	protected JSONObject buildCancelOrderRequestParams(CancelPaymentRequest request, JSONObject paymentConfig) {
		return null;
	}

	@Override
	protected CancelPaymentResponse processCancelOrderResponse(CancelPaymentResponse response,CancelPaymentRequest request, JSONObject resultJson) {
		return null;
	}

	//===========================================================订单退款========================================================
	@Override
	protected JSONObject buildRefundOrderRequestParams(RefundPaymentRequest request, JSONObject paymentConfig) {
		LOGGER.info("构建退款订单请求参数 > ");
		try {
			// getCommonRequest reads mchId with optString, which gives an empty string when it is
			// missing. op_user_id uses getString instead, which throws on a missing mchId; that
			// exception is rethrown as REFUND_BUILD_REQUEST_PARAM_ERROR.
			return getCommonRequest(paymentConfig)
					.put("service", "unified.trade.refund")
					.put("out_trade_no", request.getOrderNo())
					.put("out_refund_no", request.getRefundOrderNo())
					.put("total_fee", request.getAmount())
					.put("refund_fee", request.getRefundAmount())
					.put("op_user_id", paymentConfig.getString("mchId"));
		} catch (Exception e) {
			LOGGER.error("构建订单撤销请求参数异常", e);
			throw new PaymentException(PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
		}
	}

	@Override
	protected RefundPaymentResponse processRefundOrderResponse(RefundPaymentResponse response, RefundPaymentRequest request,JSONObject resultJson) {
		LOGGER.info("处理订单退款响应结果 > ");
		try {
			if(SUCCESS_CODE.equals(resultJson.optString("status"))){
				if(SUCCESS_CODE.equals(resultJson.optString("result_code"))){
					response.setMchId(resultJson.optString("mch_id"));
					response.setOrderNo(resultJson.optString("out_trade_no"));
					response.setTransactionId(resultJson.optString("transaction_id"));
					response.setRefundOrderNo(resultJson.optString("out_refund_no"));
					response.setRefundId(resultJson.optString("refund_id"));
					// optInt returns 0 when refund_fee is missing.
					response.setRefundAmount(resultJson.optInt("refund_fee"));
					response.setRefundResult(PaymentStatus.REFUND_REQUEST_SUCCESS.getMessage());
					response.setState(PaymentStatus.REFUND_REQUEST_SUCCESS);
				}else{
					// 返回码错误
					response.setCode(PaymentStatus.REFUND_REQUEST_FAIL.getCode());
					response.setMessage(resultJson.optString("message", PaymentStatus.REFUND_REQUEST_FAIL.getMessage()));
				}
			}else{
				LOGGER.info("本次订单退款交易通信失败！");
				response.setState(PaymentStatus.COMMUNICATION_FAIL);
			}
			return response ;
		} catch (Exception e) {
			LOGGER.error(" 构建订单退款返回参数异常", e);
			throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
		}
	}

	//===========================================================查询退款状态===========================================================
	@Override
	protected JSONObject buildQueryRefundStatusRequestParams(QueryRefundStatusRequest request, JSONObject paymentConfig) {
		LOGGER.info("构建查询退款状态请求参数 > ");
		try {
			// The refund is looked up by the original order number together with the gateway's
			// refund_id from the refund reply.
			return getCommonRequest(paymentConfig)
					.put("service", "unified.trade.refundquery")
					.put("out_trade_no", request.getOrderNo())
					.put("refund_id", request.getRefundId());
		} catch (Exception e) {
			LOGGER.error("构建查询退款请求参数异常", e);
			throw new PaymentException(PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.QUERY_REFUND_BUILD_REQUEST_PARAM_ERROR.getMessage());
		}
	}

	@Override
	protected QueryRefundStatusResponse processQueryRefundStatusResponse(QueryRefundStatusResponse response ,QueryRefundStatusRequest request, JSONObject resultJson) {
		LOGGER.info("处理查询退款状态响应结果 > ");
		try {
			if(SUCCESS_CODE.equals(resultJson.optString("status"))){
				// 通信成功
				if(SUCCESS_CODE.equals(resultJson.optString("result_code"))){
					response.setMchId(resultJson.optString("mch_id"));
					response.setTransactionId(resultJson.optString("transaction_id"));
					response.setOrderNo(resultJson.optString("out_trade_no"));
					// The reply lists refunds under index-suffixed keys, and only the entry with
					// suffix _0 is read. If an order has several refunds, only that first one is
					// reported.
					response.setRefundOrderNo(resultJson.optString("out_refund_no_0"));
					response.setRefundId(resultJson.optString("refund_id_0"));
					response.setRefundAmount(resultJson.optInt("refund_fee_0"));
					response.setRefundDateTime(resultJson.optString("refund_time_0"));
					PaymentStatus status ;
					// Any refund_status_0 other than the three listed, including a missing one,
					// maps to REFUND_FAIL.
					switch (resultJson.optString("refund_status_0")){
						case "SUCCESS":
							status = PaymentStatus.REFUND_SUCCESS;
							break;
						case "PROCESSING":
							status = PaymentStatus.REFUND_PROCESSING;
							break;
						case "CHANGE":
							status = PaymentStatus.REFUND_CHANGE;
							break;
						default:
							status = PaymentStatus.REFUND_FAIL;
							break;
					}
					response.setRefundResult(status.getMessage());
					response.setState(status);
				}else{
					// FAIL ： 交易错误
					response.setState(PaymentStatus.REFUND_FAIL);
				}
			}else{
				LOGGER.info("本次查询退款状态交易通信失败！");
				response.setState(PaymentStatus.COMMUNICATION_FAIL);
			}
			return response ;
		} catch (Exception e) {
			LOGGER.error("构建查询退款状态返回参数异常", e);
			throw new PaymentException(PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getCode(), request.toString(), PaymentStatus.REFUND_BUILD_RESPONSE_PARAM_ERROR.getMessage());
		}

	}

	@Override
	protected void signRequest(JSONObject reqParams, JSONObject paymentConfig) {
		try {
			// 这里是签名
			SignUtils.signRequestParams(reqParams, "RSA_1_256", "sign", paymentConfig.getString("privateKey") );
		} catch (Exception e) {
			LOGGER.error("签名失败", e);
			throw new PaymentException(PaymentStatus.SIGN_FAIL.getCode(), reqParams.toString(), PaymentStatus.SIGN_FAIL.getMessage());
		}
	}

	@Override
	protected JSONObject executePaymentRequest(JSONObject reqParams, JSONObject paymentConfig) {
		String url ;
		try {
			JSONObject headers = new JSONObject();
			// The gateway exchanges XML. The JSON parameters are turned into an XML body sent with
			// an application/xml header, and the headers are passed to RestTools.post as a JSON
			// string. The XML reply is converted back to JSON so the process methods can read its
			// fields by name.
			String xmlStr = JsonTools.jsonConvertToXml(reqParams);
			LOGGER.info("请求支付业务, 请求参数：{}", xmlStr);
			headers.put("Content-Type","application/xml");
			// A missing transactionurl makes getString throw. Like any other failure in this
			// method, it is reported with the PAY_ORDER_ERROR code for every operation, not only
			// for payment orders.
			url = paymentConfig.getString("transactionurl");
			String responseStr = RestTools.post(url, xmlStr, headers.toString());
			JSONObject result = JsonTools.xmlConvertToJson(responseStr);
			LOGGER.info("响应结果：{}", result);
			return result;
		} catch (Exception e) {
			LOGGER.error("请求支付业务接口异常", e);
			throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), reqParams.toString(), PaymentStatus.PAY_ORDER_ERROR.getMessage());
		}
	}

	@Override
	protected boolean verifyResponseSign(JSONObject response, JSONObject paymentConfig) {
		try {
			// The algorithm and signature are read from the reply itself. If either is missing,
			// getString throws, which produces a PaymentException with VERIFY_SIGN_FAIL rather
			// than a false return. The exception's request text is the literal "{}".
			return SignUtils.verifySign(response, response.getString("sign_type"), response.getString("sign"), paymentConfig.getString("publicKey"));
		} catch (Exception e) {
			LOGGER.error("验签失败！", e);
			throw new PaymentException(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), "{}", PaymentStatus.VERIFY_SIGN_FAIL.getMessage());
		}
	}

	@Override
	protected JSONObject buildDownloadReconciliationFileRequestParams(DownloadReconciliationFileRequest request,JSONObject paymentConfig) {
		return null;
	}

	@Override
	protected DownloadReconciliationFileResponse processDownloadReconciliationFileResponse(DownloadReconciliationFileResponse response,DownloadReconciliationFileRequest request,JSONObject resultJson) {
		return null;
	}

	/**
	 * 构建公共请求参数
	 * @param paymentConfig 支付配置
	 * @return JSONObject
	 */
	private JSONObject getCommonRequest(JSONObject paymentConfig){
		// These are the fields every request starts with. mch_id and mch_create_ip become empty
		// strings when missing from the config. Each call creates a fresh random nonce_str from
		// PaymentUtils.generateRandomString(32), so no two requests share one.
		return new JSONObject()
				.put("version", "2.0")
				.put("charset", "UTF-8")
				.put("sign_type", "RSA_1_256")
				.put("mch_id", paymentConfig.optString("mchId"))
				.put("mch_create_ip", paymentConfig.optString("mchServiceIP"))
				.put("nonce_str", PaymentUtils.generateRandomString(32));
	}

}
