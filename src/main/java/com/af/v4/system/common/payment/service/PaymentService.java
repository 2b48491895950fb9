/*
 * Routes payment operations (order, status query, cancel, refund, refund status, reconciliation
 * download) to a bank-specific handler chosen from configuration, and builds order numbers. Each
 * typed operation looks up a JSON configuration by bank, branch and optional department name,
 * registers it into the shared PaymentConfig, selects a PaymentHandler from the registered bank
 * name and integration type, then calls the handler with the request and that configuration.
 * Registration and handler selection run while holding the PaymentConfig monitor, because that one
 * object holds the state for a single bank at a time. Each JSON overload builds the typed request,
 * calls the typed method and converts the response back to JSON.
 */
package com.af.v4.system.common.payment.service;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.payment.config.PaymentConfig;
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
import com.af.v4.system.common.payment.factory.PaymentHandlerFactory;
import com.af.v4.system.common.payment.handler.PaymentHandler;
import com.af.v4.system.common.payment.utils.PaymentUtils;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose injected PaymentConfig is both the shared configuration holder and
 * the lock every operation takes, so concurrent requests for different banks take turns choosing
 * their configuration and handler.
 */
@Service
public class PaymentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentService.class);

    // 使用原子计数器实现线程安全的计数器
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    // 预先定义最大计数器限制（五位数）
    private static final int MAX_COUNTER = 99999;

    /**
     * Source of the PaymentConfig tree, keyed first by bank name, then by branch name, then
     * optionally by department name.
     */
    private final LiuLiConfigService liuLiConfigService;

    /**
     * Holds the configuration, bank name and integration type set by the latest registration, and
     * is also the monitor guarding registration and handler selection.
     */
    private final PaymentConfig paymentConfig;

    /**
     * Provides the lock that serializes order number generation.
     */
    private final RedisService redisService;

    public PaymentService(LiuLiConfigService liuLiConfigService, PaymentConfig paymentConfig, RedisService redisService) {
        this.liuLiConfigService = liuLiConfigService;
        this.paymentConfig = paymentConfig;
        this.redisService = redisService;
    }

    /**
     * integrationType may be one string or a JSON array of strings; a missing key makes config.get
     * throw a JSONException, and a JSON null or any other type gives IllegalArgumentException. The
     * typed operations call this while already holding the same monitor, which works because Java
     * monitors are reentrant.
     */
    public void registerPaymentConfig(JSONObject config) {
        Object integrationTypeValue = config.get("integrationType");

        synchronized (paymentConfig) {
            if (integrationTypeValue instanceof String integrationTypeDesc) {
               // 处理单个 integrationType
                   registerSinglePaymentConfig(config, integrationTypeDesc);
               } else if (integrationTypeValue instanceof JSONArray array) {
                   // 处理 integrationType 数组
                   for (int i = 0; i < array.length(); i++) {
                       // getString throws a JSONException if an array element is not a string.
                       String typeDesc = array.getString(i);
                       // 根据数组中的每个元素创建单独的 JSONObject
                       JSONObject singleConfig = new JSONObject(config.toString()); // 克隆原有配置
                       singleConfig.put("integrationType", typeDesc); // 设置单个 integrationType
                       registerSinglePaymentConfig(singleConfig, typeDesc);
                   }
               } else {
                   throw new IllegalArgumentException("integrationType 配置格式不支持：" + integrationTypeValue);
               }
        }
    }

    // 提取出的通用逻辑
    private void registerSinglePaymentConfig(JSONObject config, String integrationTypeDesc) {
        // The whole object is stored before bankName is read, so a missing bankName key throws a
        // JSONException after the configuration has already been set.
        paymentConfig.setPaymentConfig(config);
        paymentConfig.setBankName(BankName.findByName(config.getString("bankName")));
        paymentConfig.setIntegrationType(IntegrationType.findByDescription(integrationTypeDesc));
    }

    // 获取支付配置
    private JSONObject getPaymentConfig(String bankName, String orgName) {
        // The full PaymentConfig tree is read on every call; nothing is cached here.
        JSONObject allConfig = liuLiConfigService.get("PaymentConfig", true);
        // A missing bank only logs a warning; the getJSONObject below still throws a JSONException
        // for the absent key, and the calling operation then wraps it or lets it through as its
        // catch decides.
        if (!allConfig.has(bankName)) {
            LOGGER.warn("未获取到银行配置，请检查琉璃中心配置-PaymentConfig");
        }
        JSONObject bankConfig = allConfig.getJSONObject(bankName);
        // Same pattern one level down: the branch entry must be a JSON object under the bank, or
        // getJSONObject throws after the warning.
        if (!bankConfig.has(orgName)) {
            LOGGER.warn("未获取到分公司配置，请检查琉璃中心配置-PaymentConfig");
        }
        return bankConfig.getJSONObject(orgName);
    }

    /**
     * 两层结构：银行名称、分公司名称;
     * 三层结构：银行名称、分公司名称、部门名称;
     *
     * @param bankName  银行名称
     * @param orgName   分公司名称
     * @param depName   部门名称，可为空
     * @return          支付配置
     */
    private JSONObject getPaymentConfig(String bankName, String orgName, String depName) {
        // 获取分公司部分
        JSONObject orgConfig = getPaymentConfig(bankName, orgName);
        // 如果 depName 不为空，才获取该部门的配置
        return StringUtils.isNotEmpty(depName) ? orgConfig.getJSONObject(depName) : orgConfig;
    }

    /***-----------------------------------支付接口------------------------------------------**/

    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request) {
        // Config lookup, registration and handler selection all happen in one synchronized block,
        // so the bank name and integration type read below are the ones just registered for this
        // request.
        try {
            PaymentHandler handler;
            JSONObject config;
            LOGGER.info("处理支付请求 > {}", request.getBankName());
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                // A null or empty depName selects the two-level lookup; a non-empty one must name
                // a JSON object under the branch, or getJSONObject throws.
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                   registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }

               // Handler and configuration are copied to locals before the lock is released; the
               // bank call runs outside the lock, so a slow bank does not hold up other requests.
               handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
               config = paymentConfig.getPaymentConfig();
            }
           return handler.paymentOrder(request, config);
        } catch (PaymentException e) {
            // PaymentExceptions from the handler pass through unchanged and keep their own code.
            throw e;
        } catch (Exception e) {
            // Anything else, including a JSONException from a missing bank, branch or department
            // entry and an IllegalArgumentException from registration, becomes a PaymentException
            // with PAY_ORDER_ERROR and the request text.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    // 将参数转换为 request 对象并调用对应的方法
    public JSONObject paymentOrder(JSONObject requestJson) {
        // The typed paymentOrder turns every failure into a PaymentException, so this catch sees
        // them all and wraps them again with the raw request JSON. Exceptions of other types
        // thrown while building the request or converting the response are not caught here.
        try {
            // 从 JSONObject 转换为 Request 对象
            PaymentOrderRequest request = PaymentOrderRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 paymentOrder 方法处理请求
            PaymentOrderResponse response = paymentOrder(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            // Even a PaymentException that carried a handler-specific code leaves this method with
            // PAY_ORDER_ERROR.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request) {
        try {
            PaymentHandler handler;
            JSONObject config;
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }
                handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
                config = paymentConfig.getPaymentConfig();
            }
            return handler.queryPaymentStatus(request, config);
        } catch (Exception e) {
            // Unlike the other typed operations, this one catches every exception, so JSON lookup
            // errors also surface as PaymentException.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    public JSONObject queryPaymentStatus(JSONObject requestJson) {
        try {
            // 从 JSONObject 转换为 Request 对象
            QueryPaymentStatusRequest request = QueryPaymentStatusRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 queryPaymentStatus 方法处理请求
            QueryPaymentStatusResponse response = queryPaymentStatus(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            // Same rewrapping as the order overload, so a status query failure is also reported
            // with PAY_ORDER_ERROR and the raw JSON.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    public CancelPaymentResponse cancelPayment(CancelPaymentRequest request) {
        try {
            PaymentHandler handler;
            JSONObject config;
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }
                // 调用适配器处理取消订单请求
                handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
                config = paymentConfig.getPaymentConfig();
            }
            // Only PaymentException is caught here, so a JSONException from the configuration lookup
            // propagates unwrapped. The same holds for refund, refund status and reconciliation download.
            return handler.cancelOrder(request, config);
        } catch (PaymentException e) {
            // The handler's own status code is replaced here by PAY_ORDER_ERROR, even for a cancel
            // failure.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    public JSONObject cancelPayment(JSONObject requestJson) {
        try {
            // 从 JSONObject 转换为 Request 对象
            CancelPaymentRequest request = CancelPaymentRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 cancelPayment 方法处理请求
            CancelPaymentResponse response = cancelPayment(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            // A PaymentException arriving here already carries PAY_ORDER_ERROR from the typed
            // method; it is wrapped once more with the raw JSON as its request text.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    public RefundPaymentResponse refundPayment(RefundPaymentRequest request) {
        try {
            PaymentHandler handler;
            JSONObject config;
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }
                // 调用适配器处理退款请求
                handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
                config = paymentConfig.getPaymentConfig();
            }
            // The refund call uses the locals captured under the lock, so a registration made
            // meanwhile by another thread does not change the handler chosen for this request.
            return handler.refundPayment(request, config);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    public JSONObject refundPayment(JSONObject requestJson) {
        try {
            // 从 JSONObject 转换为 Request 对象
            RefundPaymentRequest request = RefundPaymentRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 refundPayment 方法处理请求
            RefundPaymentResponse response = refundPayment(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request) {
        try {
            PaymentHandler handler;
            JSONObject config;
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }
                // 调用适配器处理查询退款状态请求
                handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
                config = paymentConfig.getPaymentConfig();
            }
            return handler.queryRefundStatus(request, config);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    public JSONObject queryRefundStatus(JSONObject requestJson) {
        try {
            // 从 JSONObject 转换为 Request 对象
            QueryRefundStatusRequest request = QueryRefundStatusRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 queryRefundStatus 方法处理请求
            QueryRefundStatusResponse response = queryRefundStatus(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    public DownloadReconciliationFileResponse downloadReconciliationFile(DownloadReconciliationFileRequest request) {
        try {
            PaymentHandler handler;
            JSONObject config;
            // 获取当前部门名称如果存在则获取该部门支付配置
            String depName = request.getDepName();
            synchronized (paymentConfig) {
                if (StringUtils.isNotEmpty(depName)) {
                    // 3 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName(), depName));
                }else {
                    // 2 层配置
                    registerPaymentConfig(getPaymentConfig(request.getBankName(), request.getOrgName()));
                }
                // 调用适配器处理下载对账单请求
                handler=getPaymentHandler(paymentConfig.getBankName(), paymentConfig.getIntegrationType());
                config = paymentConfig.getPaymentConfig();
            }
            // Logs the full request at info level after the lock is released and before the
            // handler runs.
            LOGGER.info("可以这样用么:{}",request);
            return handler.downloadReconciliationFile(request, config);
        } catch (PaymentException e) {
            // Reconciliation failures use RECONCILE_ORDER_ERROR instead of PAY_ORDER_ERROR, in
            // both this method and its JSON overload.
            throw new PaymentException(PaymentStatus.RECONCILE_ORDER_ERROR.getCode(), request.toString(),e.getMessage());
        }
    }

    public JSONObject downloadReconciliationFile(JSONObject requestJson) {
        try {
            // 从 JSONObject 转换为 Request 对象
            DownloadReconciliationFileRequest request = DownloadReconciliationFileRequest.Builder.fromJsonObject(requestJson).build();
            // 调用已有的 downloadReconciliationFile 方法处理请求
            DownloadReconciliationFileResponse response = downloadReconciliationFile(request);
            // 将返回的 response 对象转换为 JSONObject
            return PaymentUtils.toJson(response);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.RECONCILE_ORDER_ERROR.getCode(), requestJson.toString(),e.getMessage());
        }
    }

    /***-----------------------------------------处理器使用----------------------------------------**/

    /**
     * 根据银行名称、对接类型获取对应支付请求适配器
     *
     * @param bankName
     *            银行名称
     * @param integrationType
     *            对接类型
     * @return PaymentHandler 支付接口
     */

    private PaymentHandler getPaymentHandler(BankName bankName, IntegrationType integrationType) {
        try {
            return PaymentHandlerFactory.getHandler(bankName, integrationType);
        } catch (PaymentException e) {
            // The new exception carries only the fixed INVALID_CONNECTION_METHOD_OR_BANK_NAME code
            // and message with a literal "{}" as its request text, so the factory's own detail is
            // not carried along.
            throw new PaymentException(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getCode(), "{}",
                    PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getMessage());
        }
    }

    /***------------------------------------公共工具--------------------------------------------**/

    public String generateOrderNumber(int length) {
        // Every caller shares one lock key, which is built before the length check. The lock is only
        // acquired after validation succeeds.
        String key = "order_number_counter_lock";
        // 验证长度是否在20到30位之间
        if (length < 20 || length > 30) {
            // Lengths outside 20 to 30 are rejected before any lock is taken, so the layout below
            // never adds more than six random digits or drops more than four timestamp characters.
            throw new IllegalArgumentException("订单号长度必须在 20 到 30 位之间！");
        }
        // The supplier's result comes back through syncLock as an Object and is cast to String.
        return (String) redisService.syncLock(key,() -> {
            // The layout is "SN" (2) + timestamp (17) + counter (5) = 24 characters before any
            // random digits. Length 30 adds 6 random digits. A length from 20 to 23 drops that many
            // leading digits of the timestamp's year, so the result has the asked length.
            StringBuilder orderNumber = new StringBuilder();
            // 添加固定前缀 SN
            orderNumber.append("SN");
            // Example: length 22 gives substring(2), keeping 15 of the 17 timestamp characters, so
            // SN (2) + 15 + counter (5) = 22 and no random digits follow. For 24 and above the
            // start index is 0 and the whole timestamp is kept.
            String timestamp = DateTools.getNow("yyyyMMddHHmmssSSS").substring(Math.max(0, 24 - length));
            orderNumber.append(timestamp);
            // 原子递增，达到上限时归零
            int counterValue = COUNTER.updateAndGet(current -> {
                // The check uses >=, so the value after 99999 is 0, never 100000; the first value
                // after start-up is 1.
                if (current >= MAX_COUNTER) {
                    return 0; // 当达到最大值时，重置为0
                }
                return current + 1;
            });
            // 确保计数器绝不会超过五位数
            if (counterValue > MAX_COUNTER) {
                COUNTER.set(0);
                counterValue = COUNTER.getAndIncrement();
            }
            // 格式化计数器为五位数字
            String counterString = String.format("%05d", counterValue);
            // A counter of 42 is appended as 00042, keeping this part at five characters.
            orderNumber.append(counterString);

            // 计算剩余的位数，不足 length 位时补充随机数字
            int remainingLength = length - orderNumber.length(); // 计算还需要补充多少位随机数字
            // Example: length 27 leaves 27 - 24 = 3 random digits; lengths 20 to 24 leave 0, so
            // nothing is appended.
            if (remainingLength > 0) {
                // 生成指定长度的随机数字补充
                String randomString = generateRandomDigits(remainingLength);
                orderNumber.append(randomString);
            }
            return orderNumber.toString();
        });

    }

    // 生成固定长度的随机数字
    public String generateRandomDigits(int length) {
        // Math.random() returns a value in [0, 1), so multiplying by 10 and truncating gives a
        // digit from 0 to 9; leading zeros are kept because digits are appended as characters. A
        // length of 0 or less returns an empty string.
        StringBuilder randomDigits = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // 生成 0-9 的纯数字
            int randomDigit = (int) (Math.random() * 10);
            randomDigits.append(randomDigit);
        }
        return randomDigits.toString();
    }

}
