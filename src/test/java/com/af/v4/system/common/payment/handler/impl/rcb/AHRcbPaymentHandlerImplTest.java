/*
 * Feeds processQueryRefundStatusResponse a reply with resultCode 00 and refundStatus 1 directly
 * and expects REFUND_PROCESSING. The handler is built with null, so this path must not touch that
 * constructor argument.
 */
package com.af.v4.system.common.payment.handler.impl.rcb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.enums.PaymentStatus;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AHRcbPaymentHandlerImplTest {

    @Test
    void refundQueryReportsARefundStillInProgress() {
        // Calling the process step alone skips signing and transport, so only the reply-to-status
        // mapping is exercised.
        QueryRefundStatusResponse response = new AHRcbPaymentHandlerImpl(null).processQueryRefundStatusResponse(
                new QueryRefundStatusResponse(), new QueryRefundStatusRequest.Builder().orderNo("SN0001").build(),
                new JSONObject().put("resultCode", "00").put("refundStatus", "1").put("transAmount", 40));
        assertEquals(PaymentStatus.REFUND_PROCESSING.getCode(), response.getCode());
    }
}
