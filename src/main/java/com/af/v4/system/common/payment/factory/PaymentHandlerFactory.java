/*
 * Spring builds this component with every PaymentHandler bean and records each handler under a
 * bankName_integrationType key from its PaymentHandlerConfig annotation, one entry per listed
 * integration type. The map is static, so getHandler is a static lookup that finds entries only
 * after this constructor has run. An unregistered pair raises PaymentException with
 * INVALID_CONNECTION_METHOD_OR_BANK_NAME.
 */
package com.af.v4.system.common.payment.factory;

import com.af.v4.system.common.payment.annotation.PaymentHandlerConfig;
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.PaymentHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 支付处理器工厂
 * 按 {@link PaymentHandlerConfig} 的银行名称与每个集成类型登记所有支付处理器
 */
@Component
public class PaymentHandlerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentHandlerFactory.class);

    /**
     * 银行名称_集成类型 -> 支付处理器
     */
    private static final Map<String, PaymentHandler> HANDLERS = new ConcurrentHashMap<>();

    public PaymentHandlerFactory(List<PaymentHandler> paymentHandlers) {
        for (PaymentHandler handler : paymentHandlers) {
            // A handler class without the annotation yields null here, and the loop below then
            // throws NullPointerException, so every handler must carry the annotation.
            PaymentHandlerConfig config = handler.getClass().getAnnotation(PaymentHandlerConfig.class);
            for (IntegrationType integrationType : config.integrationTypes()) {
                // Two handlers with the same bank and integration type overwrite each other; the
                // later one in the list wins.
                HANDLERS.put(key(config.bankName(), integrationType), handler);
                LOGGER.info(">>> 登记支付处理器：{} - {} -> {}", config.bankName(), integrationType, handler.getClass().getSimpleName());
            }
        }
    }

    /**
     * 根据银行名称、集成类型获取支付处理器
     *
     * @param bankName        银行名称
     * @param integrationType 集成类型
     * @return 支付处理器
     * @throws PaymentException 未登记对应的支付处理器
     */
    public static PaymentHandler getHandler(BankName bankName, IntegrationType integrationType) {
        PaymentHandler handler = HANDLERS.get(key(bankName, integrationType));
        if (handler == null) {
            throw new PaymentException(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME);
        }
        return handler;
    }

    private static String key(BankName bankName, IntegrationType integrationType) {
        // Joins the two enums' toString values with an underscore; the constructor and getHandler
        // must build keys the same way for lookups to match.
        return bankName + "_" + integrationType;
    }
}
