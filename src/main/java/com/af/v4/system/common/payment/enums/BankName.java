/*
 * Maps short bank codes to their display names, and turns a display name back into its constant by
 * scanning values() in order, returning null when nothing matches.
 */
package com.af.v4.system.common.payment.enums;

/**
 * 银行名称枚举类
 */
public enum BankName {
    BOC("中国银行"),
    CCB("中国建设银行"),
    XJ_CCB("中国建设银行新疆分行"),
    ABC("中国农业银行"),
    ICBC("中国工商银行"),
    BCM("中国交通银行"),
    PSBC("中国邮储银行"),
    CEB("中国光大银行"),
    SXCEB("中国光大银行-陕西分行"),
    CMB("招商银行"),
    HBBK("河北银行"),
    HN_RCB("湖南农商银行"),
    SXXH("陕西信合"),
    AN_RCB("安徽农商银行"),
    ;

    private final String bankName;

    BankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankName() {
        return bankName;
    }

    /**
     * 根据银行名称找到对应的枚举常量
     *
     * @param bankName 银行名称
     * @return 对应的 BankName 枚举常量，或 null（如果没有找到）
     */
    public static BankName findByName(String bankName) {
        for (BankName bank : BankName.values()) {
            // Matching is exact and case-sensitive on the display name. Every constant has a
            // non-null name, so a null argument matches nothing and the loop falls through to
            // null.
            if (bank.getBankName().equals(bankName)) {
                return bank;
            }
        }
        // 如果没有找到匹配的银行名称，返回 null
        return null;
    }
}
