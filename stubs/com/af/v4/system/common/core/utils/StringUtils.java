/*
 * 替身（stub）：代替平台核心的 StringUtils，方法由 commons-lang3 的 StringUtils 提供。
 */
package com.af.v4.system.common.core.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
