/*
 * Holds one set of payment settings as a Spring component: a JSON configuration block plus the
 * BankName and IntegrationType it applies to, each written and read through plain accessors.
 */
package com.af.v4.system.common.payment.config;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 支付配置
 */
@Component
public class PaymentConfig {

    /**
     * Starts null until setPaymentConfig is called; the getter returns this same object, so edits
     * made through it are seen by every caller of this bean.
     */
    private JSONObject paymentConfig;
    private IntegrationType integrationType;
    private BankName bankName;

    public JSONObject getPaymentConfig() {
        return paymentConfig;
    }

    public void setPaymentConfig(JSONObject paymentConfig) {
        this.paymentConfig = paymentConfig;
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public BankName getBankName() {
        return bankName;
    }

    public void setBankName(BankName bankName) {
        this.bankName = bankName;
    }
}
