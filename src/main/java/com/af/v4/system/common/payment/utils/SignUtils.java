/*
 * Signs outgoing payment requests and checks the signatures on responses, using three schemes. RSA
 * (SHA-256) and MD5 sign a canonical "key=value&key=value" string: filterParams removes the sign
 * field and empty values, and buildSignString sorts by key and serializes any nested values
 * deterministically. The SM2 scheme for PSBC works differently: it encrypts the whole request JSON
 * with the SM2 public key, signs that ciphertext with the private key, and joins the two with
 * "|+|". Responses go the other way: parsePsbcPlainResponse splits and decrypts them, then
 * verifySignWithSM2 checks both the signature and the content. SM2 key pairs are loaded lazily per
 * channelId and shared across calls through two static concurrent caches.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.plugins.core.ConvertTools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付签名工具类
 * 支持RSA签名验证、签名生成
 */
public class SignUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtils.class);
    /**
     * Signature type names are compared case-insensitively by generateSign and verifySign, so
     * "rsa_1_256" and "md5" are also accepted.
     */
    private static final String SIGN_TYPE_RSA = "RSA_1_256";
    private static final String SIGN_TYPE_MD5 = "MD5";
    private static final String SIGN_TYPE_SM2 = "SM2";
    
    // 缓存PSBC密钥
    private static final ConcurrentMap<String, BCECPrivateKey> PSBC_PRIVATE_KEY_CACHE = new ConcurrentHashMap<>();
    /**
     * Both caches are keyed by the config's channelId and are filled together by loadPSBCKeys.
     * Once a channel is cached, its keys are reused for the life of the class, even if a later
     * paymentConfig carries different key text.
     */
    private static final ConcurrentMap<String, BCECPublicKey> PSBC_PUBLIC_KEY_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 生成请求参数签名
     * 
     * @param reqParams 请求参数
     * @param signType 签名方式 (RSA_1_256, MD5)
     * @param signKey 签名字段名称 (一般为sign)
     * @param privateKey 商户私钥
     */
    public static void signRequestParams(JSONObject reqParams, String signType, String signKey, String privateKey) {
        // Mutates reqParams in place by adding the signature under signKey. Any failure, including
        // a PaymentException from generateSign, is wrapped again in a new PaymentException.
        try {
            // 过滤参数
            Map<String, Object> filteredParams = filterParams(reqParams.toMap());
            
            // 按参数名ASCII码从小到大排序并拼接
            String preStr = buildSignString(filteredParams);
            LOGGER.info("待签名字符串: {}", preStr);
            
            // 确定签名类型
            signType = Optional.ofNullable(signType).orElse(SIGN_TYPE_RSA);
            
            // 生成签名
            String sign = generateSign(signType, preStr, privateKey);
            
            // 添加签名到请求参数
            reqParams.put(signKey, sign);
            
            LOGGER.info("签名生成成功: signType={}, sign={}", signType, sign);
            LOGGER.info("加签后的请求参数: reqParams={}", reqParams);
            
        } catch (Exception e) {
            LOGGER.error(" 签名生成失败: {}", e.getMessage(), e);
            throw new PaymentException("签名生成失败", String.valueOf(e));
        }
    }
    
    /**
     * 生成请求参数签名 (简化版，使用默认签名类型RSA_1_256和默认字段名sign)
     * 
     * @param reqParams 请求参数
     * @param privateKey 商户私钥
     */
    public static void signRequestParams(JSONObject reqParams, String privateKey) {
        // This overload always uses RSA_1_256 and stores the result under the field "sign".
        signRequestParams(reqParams, SIGN_TYPE_RSA, "sign", privateKey);
    }
    
    /**
     * 生成签名
     * 
     * @param signType 签名方式
     * @param preStr 待签名字符串
     * @param privateKey 商户私钥
     * @return 签名Base64字符串
     */
    public static String generateSign(String signType, String preStr, String privateKey) {
        // With RSA, the UTF-8 bytes of preStr are signed with SHA-256 using privateKey, and the
        // signature is returned as Base64. With MD5, the key is appended as a suffix, so preStr
        // "a=1&b=2" and key K produce the uppercase hex MD5 of "a=1&b=2&key=K".
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            try{
                // 使用商户私钥对请求参数进行签名
                byte[] signature = RSAUtils.sign(RSAUtils.SignatureSuite.SHA256, preStr.getBytes(StandardCharsets.UTF_8), privateKey);
                // Base64编码签名结果得到最终签名值
                return ConvertTools.base64Encode(signature);
            }catch (Exception e) {
                LOGGER.error("签名生成失败: {}", e.getMessage(), e);
                throw new PaymentException("签名生成失败", String.valueOf(e));
            }
        } else if (SIGN_TYPE_MD5.equalsIgnoreCase(signType)) {
            return SignUtils.md5Upper(preStr + "&key=" + privateKey);
        } else {
            // Unlike verifySign, which returns false for an unknown type, signing with an unknown
            // type throws.
            throw new PaymentException("不支持的签名方式: " + signType);
        }
    }
    

    
    /**
     * 验证响应签名
     * 
     * @param response 响应数据
     * @param signType 签名方式
     * @param sign 签名值
     * @param publicKey 平台公钥
     * @return 验签结果
     */
    public static boolean verifySign(JSONObject response, String signType, String sign, String publicKey) {
        // Rebuilds the same canonical string that the signer used, from the response fields minus
        // "sign" and empty values. The signature is checked against that string, and the sign
        // argument is passed in separately.
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            Map<String, Object> filteredParams = filterParams(response.toMap());
            String preStr = SignUtils.buildSignString(filteredParams);
            LOGGER.info("待验签字符串: {}", preStr);
            return RSAUtils.verifySign(RSAUtils.SignatureSuite.SHA256,preStr, sign, publicKey);
        }else if (SIGN_TYPE_MD5.equalsIgnoreCase(signType)) {
            Map<String, Object> filteredParams = filterParams(response.toMap());
            String preStr = SignUtils.buildSignString(filteredParams);
            LOGGER.info("待验签字符串: {}", preStr);
            String calc = SignUtils.md5Upper(preStr + "&key=" + publicKey);
            return calc.equalsIgnoreCase(sign);
        } else {
            // An unrecognised or null signType is reported as a failed verification rather than an
            // exception.
            return false;
        }
    }
    
    /**
     * 过滤参数 (去掉空值和签名字段)
     * 
     * @param params 原始参数
     * @return 过滤后的参数
     */
    public static Map<String, Object> filterParams(Map<String, Object> params) {
        // Drops the entry named exactly "sign", plus entries whose value is null or whose toString
        // is empty. For example, {sign:"X", a:"", b:null, c:"1"} becomes {c:"1"}. The result is an
        // unordered map, so buildSignString must sort it.
        return params.entrySet().stream()
                .filter(entry -> !"sign".equals(entry.getKey()) 
                        && entry.getValue() != null 
                        && !entry.getValue().toString().isEmpty())
                .collect(Collectors.toMap(
                        Map.Entry::getKey, 
                        Map.Entry::getValue
                ));
    }
    
    /**
     * 构建签名字符串
     * 按参数名ASCII码从小到大排序并拼接
     * 
     * @param params 参数map
     * @return 签名字符串
     */
    public static String buildSignString(Map<String, Object> params) {
        // Uses the flat "k=v&k=v" form rather than a single JSON object.
        return buildSignString(params, false);
    }

    /**
     * 构建签名串（当 isJson 为 true 时，整体按键字典序稳定序列化为 JSON 字符串）。
     */
    public static String buildSignString(Map<String, Object> params, boolean isJson) {
        if (isJson) {
            return canonicalJsonObjectString(params);
        }
        // Keys are sorted with String natural order, which is UTF-16 code unit order and is ASCII
        // order for ASCII keys. For example, {b:2, a:1, c:{y:1, x:2}} becomes
        // a=1&b=2&c={"x":2,"y":1}.
        return params.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + toCanonicalSignValue(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * Nested objects and collections become canonical JSON, so map iteration order cannot change
     * the signed text. Other values use their toString, so a String is written raw, without
     * quotes.
     */
    private static String toCanonicalSignValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof JSONObject jsonObject) {
            return canonicalJsonObjectString(jsonObject.toMap());
        }
        if (value instanceof Map<?, ?> map) {
            return canonicalJsonObjectString(map);
        }
        if (value instanceof Collection<?> collection) {
            return canonicalJsonArrayString(collection);
        }
        // Java arrays are serialized by org.json as-is; only Maps and Collections go through the
        // sorting helpers.
        if (value.getClass().isArray()) {
            return JSONObject.valueToString(value);
        }
        return value.toString();
    }

    private static String canonicalJsonObjectString(Map<?, ?> rawMap) {
        // Copying into a TreeMap gives keys in sorted order at every nesting level. Non-string
        // keys are turned into strings first, and if two keys stringify to the same text, only the
        // one put last survives.
        TreeMap<String, Object> sorted = new TreeMap<>(Comparator.naturalOrder());
        if (rawMap != null) {
            for (Map.Entry<?, ?> e : rawMap.entrySet()) {
                // Skips null entries defensively; the keys of the entries that remain are always
                // emitted quoted.
                if (e == null) {
                    continue;
                }
                String k = String.valueOf(e.getKey());
                sorted.put(k, e.getValue());
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        // The output is compact JSON with no spaces, such as {"a":1,"b":"x"}. The verifier must
        // rebuild exactly the same bytes, so any added whitespace would change the signature.
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(JSONObject.quote(e.getKey()));
            sb.append(':');
            sb.append(canonicalJsonValueString(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Element order is kept as given, because arrays are not sorted; only objects nested inside
     * them are normalized.
     */
    private static String canonicalJsonArrayString(Collection<?> collection) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        boolean first = true;
        for (Object item : collection) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(canonicalJsonValueString(item));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Inside JSON, unlike at the top level, null becomes the literal null, and strings are quoted
     * and escaped by JSONObject.valueToString.
     */
    private static String canonicalJsonValueString(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof JSONObject jsonObject) {
            return canonicalJsonObjectString(jsonObject.toMap());
        }
        if (v instanceof Map<?, ?> map) {
            return canonicalJsonObjectString(map);
        }
        if (v instanceof JSONArray array) {
            return canonicalJsonArrayString(array.toList());
        }
        if (v instanceof Collection<?> collection) {
            return canonicalJsonArrayString(collection);
        }
        if (v instanceof List<?> list) {
            return canonicalJsonArrayString(list);
        }
        // Numbers, booleans and strings fall through to org.json's own formatting.
        return JSONObject.valueToString(v);
    }
    
    /**
     * MD5十六进制(大写)计算
     * 
     * @param text 文本
     * @return MD5结果
     */
    public static String md5Upper(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes each byte an unsigned value from 0 to 255. A
                // single-digit result such as 0x0a, which gives "a", is padded to "0a", so the
                // 16-byte digest always yields 32 hex characters.
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required of every Java platform, so this branch is not expected to run.
            throw new RuntimeException("MD5算法不可用", e);
        }
    }
    
    /**
     * 生成MD5签名
     * 
     * @param reqParams 请求参数
     * @param md5Key MD5签名密钥
     * @throws Exception 签名生成异常
     */
    public static void signRequestParamsWithMD5(JSONObject reqParams, String md5Key) throws Exception {
        // Adds "sign" and then "sign_type" to reqParams. Because sign_type is added after the
        // digest is computed, it is not part of the signed string.
        try {
            // 过滤参数
            Map<String, Object> filteredParams = filterParams(reqParams.toMap());
            
            // 按参数名ASCII码从小到大排序并拼接
            String preStr = buildSignString(filteredParams);
            
            // 生成MD5签名
            String signString = preStr + "&key=" + md5Key;
            LOGGER.info("待签名字符串: {}", preStr);
            
            String sign = md5Upper(signString);
            
            // 添加签名到请求参数
            reqParams.put("sign", sign);
            reqParams.put("sign_type", SIGN_TYPE_MD5);
            
            LOGGER.info("MD5签名生成成功: sign={}", sign);
            LOGGER.info("加签后的请求参数: reqParams={}", reqParams);
            
        } catch (Exception e) {
            LOGGER.error("MD5签名生成失败: {}", e.getMessage(), e);
            // Failures are rethrown as a checked Exception, unlike the PaymentException used by
            // signRequestParams.
            throw new Exception("MD5签名生成失败", e);
        }
    }
    
    /**
     * 验证MD5签名
     * 
     * @param response 响应数据
     * @param md5Key MD5签名密钥
     * @return 验签结果
     */
    public static boolean verifySignWithMD5(JSONObject response, String md5Key) {
        // Reads the expected signature from the response's own "sign" field, which filterParams
        // has already excluded from the signed string. Any exception is logged and reported as
        // false.
        try {
            // 过滤参数
            Map<String, Object> filteredParams = filterParams(response.toMap());
            
            // 按参数名ASCII码从小到大排序并拼接
            String preStr = buildSignString(filteredParams);
            
            // 生成签名字符串
            String signString = preStr + "&key=" + md5Key;
            LOGGER.info("待验签字符串: {}", preStr);
            
            String calc = md5Upper(signString);
            // optString returns an empty string when "sign" is absent, which cannot match a
            // 32-character digest.
            String responseSign = response.optString("sign");
            
            LOGGER.info("计算的签名: {}", calc);
            LOGGER.info("响应中的签名: {}", responseSign);
            
            boolean result = calc.equalsIgnoreCase(responseSign);
            LOGGER.info("MD5验签结果: {}", result);
            
            return result;
            
        } catch (Exception e) {
            LOGGER.error("MD5验签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 生成SM2签名
     * 
     * @param reqParams 请求参数
     * @param paymentConfig 支付配置
     * @return 签名后的JSON对象
     */
    public static JSONObject signRequestParamsWithSM2(JSONObject reqParams, JSONObject paymentConfig) {
        // The output is a new object that holds only cipherInfo. The original fields are sent only
        // inside the ciphertext.
        try {
            // 1. 待加密参数
            LOGGER.info("待加密签名参数: {}", reqParams);
            
            // 2. 使用SM2公钥加密
            String ciphertext = encryptWithSM2(paymentConfig, String.valueOf(reqParams));
            LOGGER.info("SM2加密结果: {}", ciphertext);
            
            // 3. 使用SM2私钥签名密文
            String signature = signWithSM2(ciphertext, paymentConfig);
            LOGGER.info("SM2签名结果: {}", signature);

            // The format is hex signature, then "|+|", then Base64 ciphertext;
            // parsePsbcPlainResponse splits this same format.
            String cipherInfo = signature + "|+|" + ciphertext;
            LOGGER.info("SM2加密信息: {}", cipherInfo);

            JSONObject result = new JSONObject();
            result.put("cipherInfo", cipherInfo);
            
            return result;
            
        } catch (Exception e) {
            LOGGER.error("SM2签名失败: {}", e.getMessage(), e);
            throw new PaymentException("SM2签名失败", String.valueOf(e));
        }
    }
    
    /**
     * 验证SM2签名
     * 
     * @param response 响应数据
     * @param paymentConfig 支付配置
     * @return 验签结果
     */
    public static boolean verifySignWithSM2(JSONObject response, JSONObject paymentConfig) {
        // Expects a response in the shape produced by parsePsbcPlainResponse, meaning decrypted
        // fields plus "signature" and "ciphertext".
        try {
            // 用银行公钥验证对密文的签名，并核对响应内容即为该密文的解密结果
            String signature = response.optString("signature");
            String ciphertext = response.optString("ciphertext");
            // The && short-circuits, so decryption only happens after the signature checks out.
            // Adding back signature and ciphertext lets similar compare every field of the freshly
            // decrypted object against the response as given. Any change to a field makes
            // verification fail.
            boolean result = SM2Utils.verify(getPsbcKey(PSBC_PUBLIC_KEY_CACHE, paymentConfig), ciphertext.getBytes(StandardCharsets.UTF_8), HexFormat.of().parseHex(signature))
                    && decryptPsbcCiphertextToJson(ciphertext, paymentConfig).put("signature", signature).put("ciphertext", ciphertext).similar(response);
            LOGGER.info("邮储银行SM2验签结果: {}", result);
            return result;
        } catch (Exception e) {
            LOGGER.error("SM2验签失败: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * 解析邮储银行明文响应
     * 邮储银行明文响应使用SM2公钥加密，需要私钥解密；签名与密文随解密结果返回，由 verifySignWithSM2 验签
     *
     * @param response 明文响应字符串
     * @param paymentConfig 支付配置
     * @return 解析后的JSON对象
     */
    public static JSONObject parsePsbcPlainResponse(String response, JSONObject paymentConfig) {
        try {
            String delimiter = "|+|";
            // The split happens at the first "|+|". An idx of 0 is also rejected, which means an
            // empty signature is refused just like a missing delimiter.
            int idx = response.indexOf(delimiter);
            if (idx <= 0) {
                throw new PaymentException("非法的PSBC响应格式，未找到分隔符|+|");
            }
            String signature = response.substring(0, idx);
            String ciphertext = response.substring(idx + delimiter.length());
            // The signature is not checked here; callers are expected to pass the result to
            // verifySignWithSM2.
            return decryptPsbcCiphertextToJson(ciphertext, paymentConfig).put("signature", signature).put("ciphertext", ciphertext);
        } catch (Exception e) {
            LOGGER.error("解析PSBC明文响应失败: {}", e.getMessage(), e);
            throw new PaymentException("解析PSBC明文响应失败", String.valueOf(e));
        }
    }

    /**
     * 将邮储银行SM2响应密文解密为JSON
     * 仅接收密文字符串，不包含任何非密文内容
     */
    public static JSONObject decryptPsbcCiphertextToJson(String ciphertext, JSONObject paymentConfig) {
        try {
            // 获取PSBC私钥
            BCECPrivateKey privateKey = getPsbcKey(PSBC_PRIVATE_KEY_CACHE, paymentConfig);

            // 使用SM2私钥解密
            byte[] cipherBytes = ConvertTools.base64Decode(ciphertext.getBytes(StandardCharsets.UTF_8));
            // This reverses encryptWithSM2: the outer Base64 is decoded, the data is
            // SM2-decrypted, and the inner Base64 is decoded into UTF-8 JSON text.
            byte[] encodedPlainBytes = SM2Utils.decrypt(privateKey, cipherBytes);
            byte[] plainBytes = ConvertTools.base64Decode(encodedPlainBytes);
            String json = new String(plainBytes, StandardCharsets.UTF_8);

            // Throws, and is then wrapped in PaymentException, if the plaintext is not a JSON
            // object.
            return new JSONObject(json);
        } catch (Exception e) {
            LOGGER.error("PSBC密文解密失败: {}", e.getMessage(), e);
            throw new PaymentException("PSBC密文解密失败", String.valueOf(e));
        }
    }
    
    /**
     * 使用SM2公钥加密
     * 字符串 -> Base64(String) -> SM2加密
     *
     * @param paymentConfig 支付配置
     * @param plaintext 明文字符串
     * @return 加密后Base64字符串
     */
    private static String encryptWithSM2(JSONObject paymentConfig, String plaintext) throws InvalidCipherTextException {
        // 获取PSBC公钥
        BCECPublicKey publicKey = getPsbcKey(PSBC_PUBLIC_KEY_CACHE, paymentConfig);

        // 明文先Base64编码，再进行SM2加密
        byte[] plaintextBytes = plaintext.getBytes(StandardCharsets.UTF_8);
        // The Base64 text of the plaintext is what gets encrypted, not the raw UTF-8 bytes.
        byte[] encodedPlaintext = ConvertTools.base64Encode(plaintextBytes)
                .getBytes(StandardCharsets.UTF_8);
        byte[] ciphertextBytes = SM2Utils.encrypt(publicKey, encodedPlaintext);
        return ConvertTools.base64Encode(ciphertextBytes);
    }
    
    /**
     * 使用SM2私钥签名
     *
     * @param ciphertext 密文
     * @param paymentConfig 支付配置
     * @return 签名后的十六进制字符串
     */
    private static String signWithSM2(String ciphertext, JSONObject paymentConfig) throws CryptoException {
        // 获取PSBC私钥
        BCECPrivateKey privateKey = getPsbcKey(PSBC_PRIVATE_KEY_CACHE, paymentConfig);

        // 使用SM2私钥签名
        byte[] signCiphertextBytes = ciphertext.getBytes(StandardCharsets.UTF_8);
        byte[] sign = SM2Utils.sign(privateKey, signCiphertextBytes);
        // The signature is returned as hex; verifySignWithSM2 parses it back with HexFormat.
        return ConvertTools.byteToHexStr(sign);
    }
    
    /**
     * 从缓存取渠道的PSBC密钥，缓存中没有时先加载
     */
    private static <K> K getPsbcKey(ConcurrentMap<String, K> cache, JSONObject paymentConfig) {
        // The key is looked up by channelId. On a miss, both keys of the channel are loaded, so
        // one miss fills both caches.
        String channelId = paymentConfig.optString("channelId");
        K key = cache.get(channelId);
        if (key == null) {
            // Concurrent misses may each load the keys. The puts for the same channel simply
            // overwrite each other.
            loadPSBCKeys(paymentConfig);
            key = cache.get(channelId);
        }
        return key;
    }

    /**
     * 加载PSBC密钥
     *
     * @param paymentConfig 支付配置
     */
    private static void loadPSBCKeys(JSONObject paymentConfig) {
        try {
            String channelId = paymentConfig.optString("channelId");
            // 配置中的公私钥为Base64编码，先解码成DER字节，再转为EC密钥对象
            byte[] publicKeyBytes = ConvertTools.base64Decode(paymentConfig.optString("publicKey").getBytes(StandardCharsets.UTF_8));
            BCECPublicKey publicKey = BCECUtils.convertX509ToECPublicKey(publicKeyBytes);

            byte[] privateKeyBytes = ConvertTools.base64Decode(paymentConfig.optString("privateKey").getBytes(StandardCharsets.UTF_8));
            BCECPrivateKey privateKey = BCECUtils.convertPKCS8ToECPrivateKey(privateKeyBytes);
            
            // Nothing is cached unless both keys parse, because any exception exits before these
            // puts.
            PSBC_PUBLIC_KEY_CACHE.put(channelId, publicKey);
            PSBC_PRIVATE_KEY_CACHE.put(channelId, privateKey);
            
            LOGGER.info("邮储银行密钥加载成功，渠道ID: {}", channelId);
            
        } catch (Exception e) {
            LOGGER.error("邮储银行密钥加载失败", e);
            // This RuntimeException reaches the SM2 methods' catch blocks, which either rethrow it
            // as PaymentException or turn it into false.
            throw new RuntimeException("获取密钥出错", e);
        }
    }
}
