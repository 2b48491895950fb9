/*
 * 替身（stub）：代替平台插件的 Base64Tools。
 */
package com.af.v4.system.common.plugins.other;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 text to UTF-8 strings.
 */
public final class Base64Tools {

    private Base64Tools() {
    }

    /**
     * Base64 文本解码为 UTF-8 文本
     */
    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
