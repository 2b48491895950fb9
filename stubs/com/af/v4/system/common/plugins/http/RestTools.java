/*
 * 替身（stub）：代替平台插件的 HTTP 工具 RestTools，使用 JDK HttpClient 发送 POST 请求。
 */
package com.af.v4.system.common.plugins.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

public final class RestTools {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private RestTools() {
    }

    /**
     * 发送 POST 请求
     *
     * @param url     请求地址
     * @param body    请求体
     * @param headers 请求头（JSON 文本）
     * @return 响应体
     */
    public static String post(String url, String body, String headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        JSONObject headerJson = new JSONObject(headers);
        for (String name : headerJson.keySet()) {
            builder.header(name, headerJson.getString(name));
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (IOException e) {
            throw new UncheckedIOException("请求失败: " + url, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("请求被中断: " + url, e);
        }
    }

    /**
     * 以 JSON 请求体发送 POST 请求
     */
    public static String post(String url, JSONObject body) {
        return post(url, body.toString(), new JSONObject().put("Content-Type", "application/json").toString());
    }
}
