/*
 * 替身（stub）：代替平台插件的日期工具 DateTools。
 * 默认时间文本格式为 yyyy-MM-dd HH:mm:ss。
 */
package com.af.v4.system.common.plugins.date;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public final class DateTools {

    private static final DateTimeFormatter DEFAULT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateTools() {
    }

    /**
     * 按格式返回当前时间
     */
    public static String getNow(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 返回当前时间（yyyy-MM-dd HH:mm:ss）
     */
    public static String getNow2() {
        return LocalDateTime.now().format(DEFAULT);
    }

    /**
     * 将 yyyy-MM-dd HH:mm:ss 时间文本按指定格式输出
     */
    public static String format(String dateTime, String pattern) {
        return LocalDateTime.parse(dateTime, DEFAULT).format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * 时间推迟
     *
     * @param dateTime yyyy-MM-dd HH:mm:ss
     * @param unit     YEAR、MONTH、DAY、HOUR、MINUTE、SECOND
     * @param amount   推迟数量
     * @return 推迟后的时间（yyyy-MM-dd HH:mm:ss）
     */
    public static String getDelayDate(String dateTime, String unit, String amount) {
        return LocalDateTime.parse(dateTime, DEFAULT).plus(Long.parseLong(amount), ChronoUnit.valueOf(unit + "S")).format(DEFAULT);
    }

    /**
     * 将 yyyyMMddHHmmss 时间文本格式化为 yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(String dateTime) {
        return LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).format(DEFAULT);
    }
}
