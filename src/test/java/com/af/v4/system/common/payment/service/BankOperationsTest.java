/*
 * Runs full per-bank cycles end to end. A gateway stub starts on fixed HTTP and socket ports, a
 * Spring context over com.af.v4 supplies PaymentService, and each test drives pay, query and
 * refund, plus refund query, cancel and reconciliation where a bank offers them, through JSON
 * requests. The three static fields are shared by all tests and set once in start; stop closes the
 * context, then the stub. Payment is simulated with gateway.markPaid, so a query made before it
 * shows each bank's unpaid code and one made after it shows SUCCESS_FOR_PAYMENT with amount 100.
 */
package com.af.v4.system.common.payment.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bankgateway.BankGatewayStub;

import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusResponse;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.plugins.date.DateTools;
import com.af.v4.system.common.redis.RedisService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 每家银行的完整业务流程：经 Spring 容器中的 PaymentService 与银行网关替身往返
 */
class BankOperationsTest {

    private static AnnotationConfigApplicationContext context;
    private static PaymentService paymentService;
    private static BankGatewayStub gateway;

    @BeforeAll
    static void start() throws Exception {
        // The stub is up before the context is created, so the bank endpoints exist before any
        // test calls the service.
        gateway = BankGatewayStub.start(BankGatewayStub.HTTP_PORT, BankGatewayStub.SOCKET_PORT);
        context = new AnnotationConfigApplicationContext("com.af.v4");
        paymentService = context.getBean(PaymentService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // Shutdown runs in reverse order of start: the context first, then the stub.
        context.close();
        gateway.stop();
    }

    @Test
    void abcCycleWithAndWithoutRsaEncryption() {
        // The same cycle runs for both orgs, so both configurations must yield the same codes and
        // fields.
        for (String org : List.of("农行分公司", "农行加密分公司")) {
            // Each pass uses a fresh 24-character order number, so gateway state from one org does
            // not clash with the other.
            String orderNo = paymentService.generateOrderNumber(24);
            JSONObject pay = paymentService.paymentOrder(request("中国农业银行", org, orderNo).put("amount", 100));
            assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
            assertEquals(orderNo, pay.getString("orderNo"));
            assertTrue(pay.getString("payUrl").endsWith("/" + orderNo));
            JSONObject unpaid = paymentService.queryPaymentStatus(request("中国农业银行", org, orderNo));
            // Before markPaid, this bank answers an unpaid order with QUERY_ORDER_FAIL and a fixed
            // message rather than an in-progress code.
            assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), unpaid.getString("code"));
            assertEquals("订单未支付", unpaid.getString("message"));
            assertPaidAfterMarking("中国农业银行", org, orderNo);
            // Refunds 40 of the 100 paid; the reply must echo the order number, the R-prefixed
            // refund number and 40.
            JSONObject refund = paymentService.refundPayment(request("中国农业银行", org, orderNo)
                    .put("refundOrderNo", "R" + orderNo).put("amount", 100).put("refundAmount", 40));
            assertEquals(PaymentStatus.REFUND_REQUEST_SUCCESS.getCode(), refund.getString("code"));
            assertEquals(orderNo, refund.getString("orderNo"));
            assertEquals("R" + orderNo, refund.getString("refundOrderNo"));
            assertEquals(40, refund.getInt("refundAmount"));
        }
    }

    @Test
    void xjCcbCycleWithSocketAndHttpRefund() {
        for (String org : List.of("建行分公司", "建行HTTP分公司")) {
            String orderNo = paymentService.generateOrderNumber(24);
            // This bank needs an authCode in the pay request, and the reply must carry the order
            // number as transactionId, amount 100 and qrCodeType 1.
            JSONObject pay = paymentService.paymentOrder(request("中国建设银行新疆分行", org, orderNo)
                    .put("amount", 100).put("authCode", "134567890123456789"));
            assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
            assertEquals(orderNo, pay.getString("transactionId"));
            assertEquals(100, pay.getInt("amount"));
            assertEquals("1", pay.getString("qrCodeType"));
            // Uses the typed request builder instead of a JSONObject and gets a typed
            // QueryPaymentStatusResponse back, so both input forms are covered.
            QueryPaymentStatusResponse unpaid = paymentService.queryPaymentStatus(new QueryPaymentStatusRequest.Builder()
                    .bankName("中国建设银行新疆分行").orgName(org).orderNo(orderNo).build());
            // For this bank, unpaid shows as PAYMENT_IN_PROGRESS, unlike the QUERY_ORDER_FAIL or
            // NOT_FOR_PAYMENT codes the other banks give.
            assertEquals(PaymentStatus.PAYMENT_IN_PROGRESS.getCode(), unpaid.getCode());
            assertPaidAfterMarking("中国建设银行新疆分行", org, orderNo);
            // The refund passes the order number as transactionId, matching what the pay reply
            // returned.
            JSONObject refund = paymentService.refundPayment(request("中国建设银行新疆分行", org, orderNo)
                    .put("transactionId", orderNo).put("amount", 100).put("refundAmount", 40));
            assertEquals(PaymentStatus.REFUND_REQUEST_SUCCESS.getCode(), refund.getString("code"));
            assertEquals(orderNo, refund.getString("orderNo"));
            assertEquals(40, refund.getInt("refundAmount"));
        }
    }

    @Test
    void hbbkCycle() {
        String orderNo = paymentService.generateOrderNumber(24);
        JSONObject pay = paymentService.paymentOrder(request("河北银行", "河北分公司", orderNo).put("amount", 100));
        assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
        assertEquals("hbbkpay://HB0001/" + orderNo, pay.getString("payUrl"));
        assertFalse(pay.getBoolean("needQuery"));
        JSONObject unpaid = paymentService.queryPaymentStatus(request("河北银行", "河北分公司", orderNo));
        assertEquals(PaymentStatus.NOT_FOR_PAYMENT.getCode(), unpaid.getString("code"));
        assertPaidAfterMarking("河北银行", "河北分公司", orderNo);
        JSONObject refund = paymentService.refundPayment(request("河北银行", "河北分公司", orderNo)
                .put("refundOrderNo", "R" + orderNo).put("amount", 100).put("refundAmount", 40));
        assertEquals(PaymentStatus.REFUND_REQUEST_SUCCESS.getCode(), refund.getString("code"));
        // The refund query reuses the refundId from the refund reply and expects REFUND_SUCCESS
        // with the R-prefixed number and 40.
        JSONObject refundQuery = paymentService.queryRefundStatus(request("河北银行", "河北分公司", orderNo)
                .put("refundId", refund.getString("refundId")));
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refundQuery.getString("code"));
        assertEquals("R" + orderNo, refundQuery.getString("refundOrderNo"));
        assertEquals(40, refundQuery.getInt("refundAmount"));
    }

    @Test
    void psbcCycleWithReconciliation(@TempDir Path downloadDir) throws Exception {
        String orderNo = paymentService.generateOrderNumber(24);
        JSONObject pay = paymentService.paymentOrder(request("中国邮储银行", "邮储分公司", orderNo).put("amount", 100));
        assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
        // The pay URL must contain $orderNo$100, that is, the order number and the amount in fen
        // separated by dollar signs.
        assertTrue(pay.getString("payUrl").contains("$" + orderNo + "$100"));
        JSONObject unpaid = paymentService.queryPaymentStatus(request("中国邮储银行", "邮储分公司", orderNo));
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), unpaid.getString("code"));
        assertPaidAfterMarking("中国邮储银行", "邮储分公司", orderNo);
        JSONObject refund = paymentService.refundPayment(request("中国邮储银行", "邮储分公司", orderNo)
                .put("refundOrderNo", "R" + orderNo).put("amount", 100).put("refundAmount", 40));
        // This bank's refund answers REFUND_SUCCESS at once, whereas several other banks here
        // answer REFUND_REQUEST_SUCCESS.
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refund.getString("code"));
        JSONObject refundQuery = paymentService.queryRefundStatus(request("中国邮储银行", "邮储分公司", orderNo)
                .put("refundId", "R" + orderNo));
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refundQuery.getString("code"));
        assertEquals(40, refundQuery.getInt("refundAmount"));
        // For this bank, the refund query reports the same value as both refundId and
        // transactionId.
        assertEquals(refundQuery.getString("refundId"), refundQuery.getString("transactionId"));
        // Reconciliation takes today's date as yyyyMMdd and a temporary directory. The downloaded
        // zip is then read as text and must list both a PAY and a REFUND line for this order.
        JSONObject reconcile = paymentService.downloadReconciliationFile(request("中国邮储银行", "邮储分公司", orderNo)
                .put("tradeTime", DateTools.getNow("yyyyMMdd")).put("downloadPath", downloadDir.toString()));
        assertEquals(PaymentStatus.RECONCILE_FILE_SUCCESS.getCode(), reconcile.getString("code"));
        // The expected file name joins a fixed prefix with today's date in yyyyMMdd form.
        String file = Files.readString(downloadDir.resolve("reconcile_50102_" + DateTools.getNow("yyyyMMdd") + ".zip"));
        assertTrue(file.contains("PAY|" + orderNo + "|"));
        assertTrue(file.contains("REFUND|" + orderNo + "|"));
    }

    @Test
    void anRcbCycleWithCancelAndBill() {
        String orderNo = paymentService.generateOrderNumber(24);
        JSONObject pay = paymentService.paymentOrder(request("安徽农商银行", "安徽分公司", orderNo).put("amount", 100));
        assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
        assertEquals("anrcbpay://AN0001/" + orderNo, pay.getString("payUrl"));
        JSONObject unpaid = paymentService.queryPaymentStatus(request("安徽农商银行", "安徽分公司", orderNo));
        assertEquals(PaymentStatus.NOT_FOR_PAYMENT.getCode(), unpaid.getString("code"));
        assertPaidAfterMarking("安徽农商银行", "安徽分公司", orderNo);
        JSONObject refund = paymentService.refundPayment(request("安徽农商银行", "安徽分公司", orderNo)
                .put("refundOrderNo", "R" + orderNo).put("amount", 100).put("refundAmount", 40));
        assertEquals(PaymentStatus.REFUND_REQUEST_SUCCESS.getCode(), refund.getString("code"));
        assertEquals(40, refund.getInt("refundAmount"));
        // No refundId is passed here; this bank is expected to find the refund from the order
        // number alone.
        JSONObject refundQuery = paymentService.queryRefundStatus(request("安徽农商银行", "安徽分公司", orderNo));
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refundQuery.getString("code"));
        assertEquals(40, refundQuery.getInt("refundAmount"));
        // With no downloadPath given, the bill data is checked in the returned bills and refunds
        // arrays rather than in a file.
        JSONObject bill = paymentService.downloadReconciliationFile(request("安徽农商银行", "安徽分公司", orderNo)
                .put("tradeTime", DateTools.getNow("yyyyMMdd")));
        assertEquals(PaymentStatus.RECONCILE_FILE_SUCCESS.getCode(), bill.getString("code"));
        assertTrue(bill.getJSONArray("bills").toString().contains(orderNo));
        assertTrue(bill.getJSONArray("refunds").toString().contains("R" + orderNo));

        // A second, unpaid order is cancelled. Its cancelResult must carry CANCEL_ORDER_SUCCESS's
        // message, and a later query must report ORDER_BEEN_CLOSED.
        String cancelNo = paymentService.generateOrderNumber(24);
        paymentService.paymentOrder(request("安徽农商银行", "安徽分公司", cancelNo).put("amount", 100));
        JSONObject cancel = paymentService.cancelPayment(request("安徽农商银行", "安徽分公司", cancelNo));
        assertEquals(PaymentStatus.CANCEL_ORDER_SUCCESS.getMessage(), cancel.getString("cancelResult"));
        JSONObject closed = paymentService.queryPaymentStatus(request("安徽农商银行", "安徽分公司", cancelNo));
        assertEquals(PaymentStatus.ORDER_BEEN_CLOSED.getCode(), closed.getString("code"));
    }

    @Test
    void hnRcbCycle() {
        String orderNo = paymentService.generateOrderNumber(24);
        // This bank also needs an authCode. Its refund carries no refundOrderNo, and the refund
        // query uses the refundId from the refund reply.
        JSONObject pay = paymentService.paymentOrder(request("湖南农商银行", "湖南分公司", orderNo)
                .put("amount", 100).put("authCode", "284567890123456789"));
        assertEquals(PaymentStatus.PAY_SUCCESS.getCode(), pay.getString("code"));
        assertEquals(orderNo, pay.getString("orderNo"));
        JSONObject unpaid = paymentService.queryPaymentStatus(request("湖南农商银行", "湖南分公司", orderNo));
        assertEquals(PaymentStatus.NOT_FOR_PAYMENT.getCode(), unpaid.getString("code"));
        assertPaidAfterMarking("湖南农商银行", "湖南分公司", orderNo);
        JSONObject refund = paymentService.refundPayment(request("湖南农商银行", "湖南分公司", orderNo)
                .put("amount", 100).put("refundAmount", 40));
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refund.getString("code"));
        assertEquals(40, refund.getInt("refundAmount"));
        JSONObject refundQuery = paymentService.queryRefundStatus(request("湖南农商银行", "湖南分公司", orderNo)
                .put("refundId", refund.getString("refundId")));
        assertEquals(PaymentStatus.REFUND_SUCCESS.getCode(), refundQuery.getString("code"));
        assertEquals(orderNo, refundQuery.getString("orderNo"));
        assertEquals(40, refundQuery.getInt("refundAmount"));
    }

    @Test
    void errorPathsOfTheBankAnswers() {
        String orderNo = paymentService.generateOrderNumber(24);
        paymentService.paymentOrder(request("河北银行", "河北分公司", orderNo).put("amount", 100));
        // markPaid is called directly because this test needs only a paid order, not the query
        // checks in assertPaidAfterMarking.
        gateway.markPaid(orderNo);
        // Refunding 150 on an order of 100 must come back as a REFUND_REQUEST_FAIL response with a
        // fixed message, not as an exception.
        JSONObject overRefund = paymentService.refundPayment(request("河北银行", "河北分公司", orderNo)
                .put("refundOrderNo", "R" + orderNo).put("amount", 100).put("refundAmount", 150));
        assertEquals(PaymentStatus.REFUND_REQUEST_FAIL.getCode(), overRefund.getString("code"));
        assertEquals("退款金额超过可退金额", overRefund.getString("message"));

        // An order number the gateway never saw gives QUERY_ORDER_FAIL for both banks.
        JSONObject unknown = paymentService.queryPaymentStatus(request("河北银行", "河北分公司", "SN-UNKNOWN"));
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), unknown.getString("code"));
        JSONObject psbcUnknown = paymentService.queryPaymentStatus(request("中国邮储银行", "邮储分公司", "SN-UNKNOWN"));
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), psbcUnknown.getString("code"));

        // This depName selects a configuration whose replies fail verification, so the call must
        // throw PaymentException with VERIFY_SIGN_FAIL instead of returning a response.
        PaymentException wrongKey = assertThrows(PaymentException.class, () -> paymentService.paymentOrder(
                new PaymentOrderRequest.Builder().bankName("河北银行").orgName("河北分公司").depName("错钥营业厅")
                        .orderNo(paymentService.generateOrderNumber(24)).amount(100).build()));
        assertEquals(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), wrongKey.getCode());
        PaymentException abcWrongKey = assertThrows(PaymentException.class, () -> paymentService.paymentOrder(
                new PaymentOrderRequest.Builder().bankName("中国农业银行").orgName("农行分公司").depName("错钥营业厅")
                        .orderNo(paymentService.generateOrderNumber(24)).amount(100).build()));
        assertEquals(PaymentStatus.VERIFY_SIGN_FAIL.getCode(), abcWrongKey.getCode());
        // A configuration with an unusable private key must end in SIGN_FAIL rather than
        // VERIFY_SIGN_FAIL.
        PaymentException badPrivateKey = assertThrows(PaymentException.class, () -> paymentService.paymentOrder(
                new PaymentOrderRequest.Builder().bankName("河北银行").orgName("河北分公司").depName("坏钥营业厅")
                        .orderNo(paymentService.generateOrderNumber(24)).amount(100).build()));
        assertEquals(PaymentStatus.SIGN_FAIL.getCode(), badPrivateKey.getCode());
    }

    @Test
    void anRcbSignsInAgainAfterAnInvalidMerchantAnswer() {
        String orderNo = paymentService.generateOrderNumber(24);
        paymentService.paymentOrder(request("安徽农商银行", "安徽分公司", orderNo).put("amount", 100));
        // Overwrites the cached batch entry under this key with a value the gateway did not issue,
        // kept for 600 seconds.
        String batchKey = "payment_AN0001_T0001_" + DateTools.getNow("yyyyMMdd");
        context.getBean(RedisService.class).set(batchKey, "BATCH-NOT-ISSUED", 600);
        // The first query is rejected with QUERY_ORDER_FAIL. The identical second query must
        // succeed with NOT_FOR_PAYMENT, so the rejection cannot leave the stale batch value in
        // use.
        JSONObject rejected = paymentService.queryPaymentStatus(request("安徽农商银行", "安徽分公司", orderNo));
        assertEquals(PaymentStatus.QUERY_ORDER_FAIL.getCode(), rejected.getString("code"));
        JSONObject accepted = paymentService.queryPaymentStatus(request("安徽农商银行", "安徽分公司", orderNo));
        assertEquals(PaymentStatus.NOT_FOR_PAYMENT.getCode(), accepted.getString("code"));
    }

    /**
     * Marks the order paid in the stub, then requires SUCCESS_FOR_PAYMENT and amount 100, so every
     * caller must have paid exactly 100.
     */
    private static void assertPaidAfterMarking(String bankName, String orgName, String orderNo) {
        gateway.markPaid(orderNo);
        JSONObject paid = paymentService.queryPaymentStatus(request(bankName, orgName, orderNo));
        assertEquals(PaymentStatus.SUCCESS_FOR_PAYMENT.getCode(), paid.getString("code"));
        assertEquals(100, paid.getInt("amount"));
    }

    /**
     * Builds the three fields that every service request here starts from; callers chain put for
     * amount, refund fields and similar values.
     */
    private static JSONObject request(String bankName, String orgName, String orderNo) {
        return new JSONObject().put("bankName", bankName).put("orgName", orgName).put("orderNo", orderNo);
    }
}
