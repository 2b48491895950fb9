/*
 * 替身（stub）：代替平台插件的转换工具 ConvertTools（Base64、十六进制）。
 */
package com.af.v4.system.common.plugins.core;

import java.util.Base64;
import java.util.HexFormat;

public final class ConvertTools {

    private ConvertTools() {
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64Decode(byte[] bytes) {
        return Base64.getDecoder().decode(bytes);
    }

    /**
     * 字节数组转大写十六进制文本
     */
    public static String byteToHexStr(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
