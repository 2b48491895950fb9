package com.af.v4.system.common.payment.annotation;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 支付处理器配置注解
 * 用于标识：支付处理器配置信息
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PaymentHandlerConfig {

    /**
     * 返回银行卡类型
     *
     * @return com.af.v4.system.common.payment.enums.BankName
     */
    BankName bankName();

    /**
     * 返回集成类型
     *
     * @return com.af.v4.system.common.payment.enums.IntegrationType
     */
    IntegrationType[] integrationTypes() default {};
}
