/*
 * 替身（stub）：代替平台插件的 HttpConnectionPoolUtil，使用 HttpClient 5 执行给定的请求。
 */
package com.af.v4.system.common.plugins.http.core;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public final class HttpConnectionPoolUtil {

    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    private HttpConnectionPoolUtil() {
    }

    /**
     * 执行请求
     *
     * @param body    请求体
     * @param headers 请求头，可为 null
     * @param charset 字符集，为 null 时使用 UTF-8
     * @param json    true 时以 application/json 发送，否则以 text/plain 发送
     * @param request 请求（含地址）
     * @return 响应体
     */
    public static String request(String body, Map<String, String> headers, String charset, boolean json,
                                 HttpUriRequestBase request) throws IOException {
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        ContentType contentType = (json ? ContentType.APPLICATION_JSON : ContentType.TEXT_PLAIN).withCharset(cs);
        request.setEntity(new StringEntity(body, contentType));
        return CLIENT.execute(request, response -> EntityUtils.toString(response.getEntity(), cs));
    }
}
