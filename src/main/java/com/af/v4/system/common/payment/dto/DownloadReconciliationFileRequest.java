/*
 * Describes a request to download a reconciliation file for one trade date, with the bank,
 * organization and channel names and a local download path. It is built through Builder, by hand
 * or from JSON via fromJsonObject; every field is final except downloadPath, which can be replaced
 * after building.
 */
package com.af.v4.system.common.payment.dto;

import org.json.JSONObject;

/**
 * 下载对账文件请求
 */
public class DownloadReconciliationFileRequest {

    //下载路径
    private String downloadPath;
    //交易日期
    private final String tradeTime;
    //银行卡类型
    private final String bankName;
    //渠道机构
    private final String orgName;
    //渠道
    private final String depName;

    public String getBankName() {
        return bankName;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDepName() {
        return depName;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getTradeTime() {
        return tradeTime;
    }

    /**
     * Replaces the path and returns the value just stored, so a caller can set and use the path in
     * one expression; passing null clears it.
     */
    public String setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
        return downloadPath;
    }

    private DownloadReconciliationFileRequest(Builder builder){
        this.downloadPath = builder.downloadPath;
        this.tradeTime = builder.tradeTime;
        this.bankName = builder.bankName;
        this.orgName = builder.orgName;
        this.depName = builder.depName;
    }

    public static class Builder {

        private String downloadPath;
        private String tradeTime;
        private String bankName;
        private String orgName;
        private String depName;

        public static Builder fromJsonObject(JSONObject jsonObject) {
            // A null JSON object yields an empty builder, so every field of the built request is
            // null.
            if (jsonObject == null) {
                return new Builder();
            }
            // Missing keys or JSON nulls give null; tradeTime is kept as the raw string, with no
            // date parsing or format check.
            String downloadPath = jsonObject.optString("downloadPath", null);
            String tradeTime = jsonObject.optString("tradeTime", null);
            String bankName = jsonObject.optString("bankName", null);
            String orgName = jsonObject.optString("orgName", null);
            String depName = jsonObject.optString("depName", null);

            return new Builder()
                    .downloadPath(downloadPath)
                    .tradeTime(tradeTime)
                    .bankName(bankName)
                    .orgName(orgName)
                    .depName(depName);
        }

        public Builder orgName(String orgName) {
            this.orgName = orgName;
            return this;
        }

        public Builder depName(String depName) {
            this.depName = depName;
            return this;
        }

        public Builder bankName(String bankName) {
            this.bankName = bankName;
            return this;
        }

        public Builder tradeTime(String tradeTime) {
            this.tradeTime = tradeTime;
            return this;
        }

        public Builder downloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
            return this;
        }

        /**
         * Returns a new request on each call; no field is validated here.
         */
        public DownloadReconciliationFileRequest build() {
            return new DownloadReconciliationFileRequest(this);
        }

    }

}
