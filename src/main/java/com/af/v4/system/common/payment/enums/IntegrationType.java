/*
 * Names the two ways a payment channel can be integrated, each with a display description. It
 * turns a description back into its constant, and throws instead of returning null when nothing
 * matches.
 */
package com.af.v4.system.common.payment.enums;

public enum IntegrationType {
    /**
     * 聚合支付
     */
    AGGREGATE("聚合支付"),
    /**
     * 扫码设备
     */
    SCAN_DEVICE("扫码设备");

    private final String description;

    IntegrationType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 根据描述找到对应的枚举常量
     *
     * @param description 描述
     * @return 对应的 IntegrationType 枚举常量
     * @throws IllegalArgumentException 如果没有找到匹配的枚举常量
     */
    public static IntegrationType findByDescription(String description) {
        for (IntegrationType type : IntegrationType.values()) {
            // The comparison is an exact string match, so a null or unknown description reaches
            // the IllegalArgumentException below.
            if (type.getDescription().equals(description)) {
                return type;
            }
        }
        throw new IllegalArgumentException("未找到对应的对接方式: " + description);
    }
}
