/*
 * Maps the payment gateway's return codes to named constants, each holding a code string and a
 * Chinese message, grouped by operation: order payment, payment projects, QR-code payment,
 * internal accounts, status confirmation, refunds, reconciliation files and order closing. Callers
 * look a constant up from a raw code with fromCode, then test it with isSuccess or read its
 * message. Lookup is a linear scan over the constants in declaration order. The code field is not
 * unique, so this order decides which constant a shared code resolves to.
 */
package com.af.v4.system.common.payment.enums;

/**
 * PSBC 返回码枚举
 * 用于统一管理所有返回码
 */
public enum PsbcStatus {

    // 订单支付成功
    ORDER_PAYMENT_SUCCESS("000000", "订单支付请求成功"),

    // 订单支付 PA 系列错误码
    ORDER_TIME_EMPTY("PA000001", "下单时间为空"),
    WECHAT_APPID_OPENID_EMPTY("PA000002", "微信小程序appId或openId字段为空"),
    ALIPAY_OPENID_EMPTY("PA000003", "支付宝小程序openId字段为空"),
    AMOUNT_MISMATCH("PA000004", "D模式下单金额与预定金额不匹配"),
    ORDER_CLOSED("PA000005", "订单已关闭"),
    CHANNEL_NOT_OPEN("PA000006", "没有开通渠道或者大商户模式"),
    UNIT_CODE_MISMATCH("PA000007", "传入的收费单位编码不匹配"),
    CUSTOMER_NOT_SUPPORTED("PA000008", "暂不支持该客户缴费"),
    MERCHANT_INFO_EMPTY("PA000009", "大商户模式入驻信息为空"),
    MERCHANT_NOT_FOUND("PA000010", "没有找到入驻商户数据"),
    WECHAT_PRODUCT_NOT_OPEN("PA000011", "未开通微信产品"),
    PRODUCT_BITMAP_INVALID("PA000012", "产品开通位图为空或者长度小于三位"),
    WECHAT_MODE_ERROR("PA000013", "二级商户号微信支付模式值错误"),
    ALIPAY_PRODUCT_NOT_OPEN("PA000014", "入驻时未开通支付宝产品"),
    ALIPAY_MODE_ERROR("PA000015", "二级商户号支付宝支付模式值错误"),
    ORDER_ALREADY_PAID("PA000016", "订单已支付"),
    PAYMENT_FAILED("PA000017", "支付失败"),

    // 缴费项目 CP 系列错误码
    PROJECT_CODE_EMPTY("CP000001", "缴费项目编号为空"),
    PROJECT_NOT_FOUND("CP000002", "未查询到缴费项目"),
    PROJECT_STATUS_EMPTY("CP000003", "缴费项目上线状态为空"),
    PROJECT_SWITCH_NOT_SET("CP000004", "缴费项目未设置业务开关"),
    PROJECT_DISABLED("CP000005", "缴费项目已停用"),
    PROJECT_START_TIME_NOT_SET("CP000006", "缴费项目未设置业务允许开办时间"),
    PROJECT_END_TIME_NOT_SET("CP000007", "缴费项目未设置业务允许结束时间"),
    PROJECT_NOT_STARTED("CP000008", "缴费项目未到业务办理时间"),
    PROJECT_CHANNEL_BITMAP_NOT_SET("CP000009", "缴费项目未设置渠道开通位图"),
    PROJECT_CHANNEL_NOT_OPEN("CP000010", "缴费项目未开通该渠道业务"),
    PROJECT_LIMIT_NOT_SET("CP000011", "缴费项目未设置商户单笔限额"),
    PROJECT_PAUSED("CP000012", "缴费项目已配置暂停"),

    // 二维码支付 DP 系列错误码
    QR_PAYMENT_MODE_ERROR("DP000001", "二维码支付订单支付模式异常"),
    QR_PAYMENT_LINK_FLAG_ERROR("DP000002", "二维码支付订单缴费记录链接标志值异常"),
    QR_PAYMENT_NOTIFY_FLAG_ERROR("DP000003", "二维码支付订单商户是否开启通知标志值异常"),
    QR_PAYMENT_ACCESS_MODE_ERROR("DP000004", "二维码支付订单接入方式标志值异常"),
    QR_PAYMENT_DEALER_CODE_ERROR("DP000005", "二维码支付订单请求头传入渠道商代号异常"),
    QR_PAYMENT_VERSION_ERROR("DP000006", "二维码支付订单请求头传入版本号异常"),
    QR_PAYMENT_TRANSACTION_CODE_ERROR("DP000008", "二维码支付订单请求头传入交易码异常"),

    // 内部户 IC 系列错误码
    INTERNAL_ACCOUNT_NOT_CONFIG("IC000001", "委托单位清算内部户未配置或未同步"),
    INTERNAL_ORG_INVALID("IC000002", "内部机构开户机构不合法"),
    INTERNAL_ACCOUNT_LENGTH_INVALID("IC000003", "内部户账号长度不能小于16位"),

    // 幂等校验错误码
    IDEMPOTENT_CHECK_FAILED("JP000001", "幂等校验未通过"),

    // ========== 订单支付结果通知请求 ==========
    NOTIFICATION_SUCCESS("000000", "订单支付结果通知请求接收成功"),

    // ========== 订单状态确认请求 ==========
    ORDER_STATUS_CONFIRM_SUCCESS("000000", "订单状态确认请求成功"),
    ORDER_NOT_EXISTS("CF000001", "订单不存在"),
    QR_ORDER_CLOSED("CF000002", "二维码订单已关单"),
    TRANSACTION_NOT_EXISTS("CF000003", "流水不存在"),
    ORDER_STATUS_ABNORMAL("CF000004", "订单状态异常"),
    /**
     * This code has a shorter shape than the others, so fromCode finds it only through the exact
     * string "JP126".
     */
    ORDER_TIME_OVER_360_DAYS("JP126", "订单时间超过360天，无法查询"),

    // ========== 订单退款请求 ==========
    REFUND_SUCCESS("000000", "退款成功"),
    ORDER_RECORD_NOT_EXISTS("RF000001", "订单记录不存在"),
    ORDER_NOT_UNIQUE("RF000002", "渠道商订单号不唯一，不允许退款"),
    /**
     * This refund code is distinct from the shared idempotency code JP000001, so fromCode tells a
     * refund failure apart from the general one.
     */
    REFUND_IDEMPOTENT_CHECK_FAILED("RF000003", "幂等校验未通过"),
    REFUND_AMOUNT_EXCEED("RF000004", "退款金额大于支付金额"),
    REFUND_NOT_ALLOWED("RF000005", "当前状态不能退款"),
    PAYMENT_METHOD_NOT_SUPPORTED("RF000006", "该支付方式暂不支持"),
    REFUND_TIME_EXPIRED("RF000007", "超过退款时间有效期"),
    REFUND_PROJECT_NOT_FOUND("RF000008", "未查询到缴费项目"),
    PROJECT_REFUND_NOT_SUPPORTED("RF000009", "缴费项目不支持退款"),
    PROJECT_BUSINESS_TIME_EMPTY("RF000010", "当缴费项目业务开办时间为空"),
    PROJECT_BUSINESS_NOT_STARTED("RF000011", "当前未到缴费项目业务开办时间"),
    ORDER_EXTEND_NOT_EXISTS("RF000012", "订单扩展记录不存在"),
    ORDER_DISCOUNT_REFUND_NOT_SUPPORTED("RF000013", "缴费订单号参与了优惠活动，暂不支持退款"),
    MERCHANT_INFO_NOT_EXISTS("RF000014", "状态正常的三方入驻信息不存在"),
    WALLET_INFO_NOT_FOUND("RF000015", "未查询到伞列钱包信息，不允许退款"),
    WALLET_TYPE_NOT_SUPPORTED("RF000016", "（0-本贷本,1-银联,2-网联,4-数币）钱包类型，不支持退款"),
    REFUND_AMOUNT_NEGATIVE("RF000017", "退款金额小于0"),
    REFUND_ALREADY_PROCESSED("RF000018", "退款单号已退款，不予受理"),
    PROJECT_CHANNEL_NOT_OPEN_FOR_REFUND("RF000019", "该缴费项目没有开通对应渠道"),

    // ========== 对账文件相关 ==========
    RECONCILE_FILE_SUCCESS("000000", "对账文件下载成功"),
    RECONCILE_FILE_NOT_EXISTS("RE000001", "对账文件不存在"),
    RECONCILE_FILE_COMPRESS_FAILED("RE000002", "对账文件压缩加密失败"),

    // ========== 主动关单 ==========
    CLOSE_ORDER_SUCCESS("000000", "主动关闭订单成功");

    /**
     * Not unique across constants: six constants use "000000", one for each operation's success.
     */
    private final String code;
    private final String message;

    /**
     * Every constant passes non-null literals, so code and message are never null.
     */
    PsbcStatus(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 根据返回码获取枚举
     */
    public static PsbcStatus fromCode(String code) {
        // A null code returns null instead of throwing, so callers must null-check the result for
        // null input as well as for unknown codes.
        if (code == null) {
            return null;
        }
        // Constants are scanned in declaration order and the first match wins. So "000000" always
        // resolves to ORDER_PAYMENT_SUCCESS, never to REFUND_SUCCESS or the other success
        // constants. For example, fromCode("RF000004") walks past the earlier constants and
        // returns REFUND_AMOUNT_EXCEED.
        for (PsbcStatus status : values()) {
            // The match is exact and case-sensitive, so "rf000004" or "RF000004 " with trailing
            // space finds nothing.
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        // Codes not declared here also yield null, as null input does.
        return null;
    }

    /**
     * 判断是否成功返回码
     */
    public boolean isSuccess() {
        // The check compares the code string, not the constant's identity, so all six "000000"
        // constants count as success whichever operation they describe. Every other code counts as
        // failure.
        return "000000".equals(this.code);
    }

    @Override
    public String toString() {
        // This output replaces the default enum text, so logs show the code and message rather
        // than the constant name. For example: PsbcStatus{code='RF000004', message='退款金额大于支付金额'}.
        // Use name() where the constant name is needed.
        return "PsbcStatus{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
