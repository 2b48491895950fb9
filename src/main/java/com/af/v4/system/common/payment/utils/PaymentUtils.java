package com.af.v4.system.common.payment.utils;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 支付公共工具类
 */
public final class PaymentUtils {

    /**
     * A single shared SecureRandom is used, and it is safe to call from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 随机字符串的字符范围
     */
    public enum Mode {
        /**
         * 字母和数字
         */
        LETTERS_AND_DIGITS("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"),
        /**
         * 仅数字
         */
        DIGITS_ONLY("0123456789");

        private final String chars;

        Mode(String chars) {
            this.chars = chars;
        }
    }

    private PaymentUtils() {
    }

    /**
     * 将对象按 getter 转换为 JSONObject，值为 null 的属性不输出
     *
     * @param bean 对象
     * @return JSONObject
     */
    public static JSONObject toJson(Object bean) {
        return new JSONObject(bean);
    }

    /**
     * 生成由字母和数字组成的随机字符串
     *
     * @param length 长度
     * @return 随机字符串
     */
    public static String generateRandomString(int length) {
        // The result draws from 62 characters: upper and lower case letters and digits.
        return generateRandomString(length, Mode.LETTERS_AND_DIGITS);
    }

    /**
     * 按指定字符范围生成随机字符串
     *
     * @param length 长度
     * @param mode   字符范围
     * @return 随机字符串
     */
    public static String generateRandomString(int length, Mode mode) {
        // A length of 0 yields an empty string. A negative length makes the StringBuilder
        // constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt with a bound picks every character in the set with equal chance. For
            // example, DIGITS_ONLY with length 6 gives one of 10^6 strings.
            sb.append(mode.chars.charAt(RANDOM.nextInt(mode.chars.length())));
        }
        return sb.toString();
    }

    /**
     * 生成唯一编号（32位，不含连字符的UUID）
     *
     * @return 唯一编号
     */
    public static String generateOrderId() {
        // A UUID string is 36 characters including 4 hyphens. Removing the hyphens leaves 32
        // lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
