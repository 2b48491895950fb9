/*
 * Collects the outcome of a reconciliation file download: the request JSON, a status code and
 * message, the file link, and the bill and refund counts and lists. setState, success and fail
 * each overwrite code and message from a PaymentStatus value, and buildJson then serializes the
 * object through PaymentUtils.
 */
package com.af.v4.system.common.payment.dto;

import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.utils.PaymentUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载对账文件响应数据
 */
public class DownloadReconciliationFileResponse {

    /**
     * 请求参数
     */
    private JSONObject requestJson;
    /**
     * 响应码
     */
    private String code;
    /**
     * 响应的信息
     */
    private String message;
    /**
     * 对账单下载链接
     */
    private String fileDownloadUrl;
    /**
     * 账单笔数
     */
    private Integer billCount;
    /**
     * 退货笔数
     */
    private Integer refundCount;
    /**
     * 账单列表
     */
    private JSONArray bills;
    /**
     * 退货列表
     */
    private JSONArray refunds;

    public JSONObject getRequestJson() {
        return requestJson;
    }

    public void setRequestJson(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }

    public Integer getBillCount() {
        return billCount;
    }

    public void setBillCount(Integer billCount) {
        this.billCount = billCount;
    }

    public Integer getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(Integer refundCount) {
        this.refundCount = refundCount;
    }

    public JSONArray getBills() {
        return bills;
    }

    public void setBills(JSONArray bills) {
        this.bills = bills;
    }

    public JSONArray getRefunds() {
        return refunds;
    }

    public void setRefunds(JSONArray refunds) {
        this.refunds = refunds;
    }

    /**
     * Takes both code and message from the given status; a null status throws a
     * NullPointerException.
     */
    public void setState(PaymentStatus paymentStatus) {
        this.code = paymentStatus.getCode();
        this.message = paymentStatus.getMessage();
    }

    /**
     * Marks success and copies the counts and lists from data, which must not be null;
     * fileDownloadUrl and requestJson keep whatever was set before.
     */
    public void success(JSONObject data) {
        this.code = PaymentStatus.RECONCILE_FILE_SUCCESS.getCode();
        this.message = PaymentStatus.RECONCILE_FILE_SUCCESS.getMessage();
        // Missing or non-numeric counts become 0, so a billCount of 0 can mean either no bills or
        // no value sent.
        this.billCount = data.optInt("billCount");
        this.refundCount = data.optInt("refundCount");
        // Missing or non-array entries become fresh empty arrays, so bills and refunds are never
        // null after success.
        this.bills = data.optJSONArray("bills", new JSONArray());
        this.refunds = data.optJSONArray("refunds", new JSONArray());
    }

    public void fail(String message) {
        this.code = PaymentStatus.RECONCILE_FILE_FAIL.getCode();
        // Null or empty text falls back to the standard failure message: fail("") stores that
        // default, while fail("timeout") stores "timeout".
        this.message = message == null || message.length() <= 0 ? PaymentStatus.RECONCILE_FILE_FAIL.getMessage() : message;
    }

    public JSONObject buildJson() {
        return PaymentUtils.toJson(this);
    }

}
