/*
 * Starts one Spring context over the com.af.v4 packages for the whole class and tests the
 * PaymentService bean from it. The tests cover order-number generation, the error codes for
 * unknown or unhandled bank settings, operations that answer with a failure code instead of
 * throwing, and the SM2 sign-and-encrypt round trip behind the cipherInfo format. All tests share
 * one context, so any state the bean keeps carries over from test to test.
 */
package com.af.v4.system.common.payment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.utils.BCECUtils;
import com.af.v4.system.common.payment.utils.SignUtils;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PaymentServiceTest {

    private static AnnotationConfigApplicationContext context;
    private static PaymentService paymentService;

    @BeforeAll
    static void startContext() {
        // The scan covers the whole com.af.v4 package tree, so if any component found there fails
        // to start, the context fails and every test in this class fails with it.
        context = new AnnotationConfigApplicationContext("com.af.v4");
        paymentService = context.getBean(PaymentService.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @Test
    void generateOrderNumberGivesDistinctNumbersOfTheAskedLength() {
        // The SN prefix counts toward the 30 characters. Two calls made one after the other must
        // differ. Length 30 is accepted, while 19 and 31 must throw IllegalArgumentException.
        String first = paymentService.generateOrderNumber(30);
        String second = paymentService.generateOrderNumber(30);
        assertEquals(30, first.length());
        assertTrue(first.startsWith("SN"));
        assertNotEquals(first, second);
        assertThrows(IllegalArgumentException.class, () -> paymentService.generateOrderNumber(19));
        assertThrows(IllegalArgumentException.class, () -> paymentService.generateOrderNumber(31));
    }

    @Test
    void paymentOrderFailsForMissingConfigOrHandler() {
        // The first two cases use an unknown bank name, then an unknown org name under the bank
        // name the other tests use, and both must carry PAY_ORDER_ERROR. The third name pair must
        // instead give INVALID_CONNECTION_METHOD_OR_BANK_NAME, so the two codes tell those
        // failures apart.
        PaymentException unknownBank = assertThrows(PaymentException.class,
                () -> paymentService.paymentOrder(order("不存在的银行", "农行分公司")));
        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), unknownBank.getCode());
        PaymentException unknownBranch = assertThrows(PaymentException.class,
                () -> paymentService.paymentOrder(order("中国农业银行", "不存在的分公司")));
        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), unknownBranch.getCode());
        PaymentException noHandler = assertThrows(PaymentException.class,
                () -> paymentService.paymentOrder(order("中国银行", "中行分公司")));
        assertEquals(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getCode(), noHandler.getCode());
    }

    @Test
    void unsupportedOperationsAnswerWithoutCallingTheBank() {
        // One request carries every field the three calls might read. Each call must return a JSON
        // answer whose code string is the matching failure status rather than throw.
        JSONObject request = new JSONObject().put("bankName", "中国农业银行").put("orgName", "农行分公司")
                .put("orderNo", "SN0001").put("refundId", "RF0001").put("tradeTime", "20261212");
        assertEquals(PaymentStatus.REFUND_NOT_SUPPORTED.getCode(), paymentService.cancelPayment(request).getString("code"));
        assertEquals(PaymentStatus.QUERY_REFUND_FAIL.getCode(), paymentService.queryRefundStatus(request).getString("code"));
        assertEquals(PaymentStatus.RECONCILE_FILE_FAIL.getCode(), paymentService.downloadReconciliationFile(request).getString("code"));
    }

    @Test
    void xjCcbFailureAnswersCarryTheRequestWhileTheGatewayIsDown() {
        JSONObject request = new JSONObject().put("bankName", "中国建设银行新疆分行").put("orgName", "建行分公司")
                .put("orderNo", "SN0001").put("transactionId", "SN0001").put("amount", 100).put("refundAmount", 40);
        // Both calls must return a QUERY_ORDER_FAIL answer, not throw, and the answer must embed
        // the original request under requestJson. The refund check reads refundAmount 40 back to
        // show that the whole request is echoed, not only the order fields.
        JSONObject query = paymentService.queryPaymentStatus(request);
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), query.getString("code"));
        assertEquals("SN0001", query.getJSONObject("requestJson").getString("orderNo"));
        JSONObject refund = paymentService.refundPayment(request);
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), refund.getString("code"));
        assertEquals(40, refund.getJSONObject("requestJson").getInt("refundAmount"));
    }

    @Test
    void psbcSm2CipherInfoDecryptsAndVerifiesWithTheMatchingKeys() throws Exception {
        // One SM2 key pair on curve sm2p256v1 serves both sides, so the same config can encrypt
        // and verify with its public key and decrypt and sign with its private key.
        KeyPair pair = BCECUtils.generateKeyPair(new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1")), new SecureRandom());
        JSONObject config = new JSONObject().put("channelId", "SM2-TEST")
                .put("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                .put("privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        JSONObject request = new JSONObject().put("head", new JSONObject().put("trancode", "confirm"))
                .put("body", new JSONObject().put("orderNo", "SN0001").put("txAmt", 100));
        String cipherInfo = SignUtils.signRequestParamsWithSM2(request, config).getString("cipherInfo");
        // cipherInfo has the form signature|+|ciphertext. indexOf finds the separator and +3 skips
        // its three characters, so "ab|+|cd" yields "cd".
        String ciphertext = cipherInfo.substring(cipherInfo.indexOf("|+|") + 3);
        assertTrue(request.similar(SignUtils.decryptPsbcCiphertextToJson(ciphertext, config)));
        assertTrue(SignUtils.verifySignWithSM2(SignUtils.parsePsbcPlainResponse(cipherInfo, config), config));
        String other = SignUtils.signRequestParamsWithSM2(new JSONObject().put("head", new JSONObject()), config).getString("cipherInfo");
        // Joining another message's signature to this ciphertext must fail verification, which
        // shows the signature is bound to the ciphertext. A plain request with no signature must
        // fail too.
        String wrongSignature = other.substring(0, other.indexOf("|+|")) + "|+|" + ciphertext;
        assertFalse(SignUtils.verifySignWithSM2(SignUtils.parsePsbcPlainResponse(wrongSignature, config), config));
        assertFalse(SignUtils.verifySignWithSM2(request, config));
    }

    /**
     * Every order uses order number SN0001 and amount 100; only the bank and org names change
     * between cases.
     */
    private static PaymentOrderRequest order(String bankName, String orgName) {
        return new PaymentOrderRequest.Builder().bankName(bankName).orgName(orgName).orderNo("SN0001").amount(100).build();
    }
}
