/*
 * Signs and verifies messages with RSA and encrypts and decrypts short strings with RSA PKCS#1
 * v1.5 padding, taking keys as Base64 text: private keys as PKCS#8 and public keys as X.509. Each
 * method decodes the key string, rebuilds the key through the RSA KeyFactory and runs one
 * Signature or Cipher operation. None of them throws checked errors to the caller: failures are
 * logged and turned into null, or false for verification, so results must be checked. sign returns
 * raw bytes, while verifySign expects the signature Base64-encoded.
 */
package com.af.v4.system.common.payment.utils;

import com.af.v4.system.common.plugins.core.ConvertTools;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA 工具类(签名验签、加/解密)
 */
public class RSAUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(RSAUtils.class);

    /**
     * 签名算法套件枚举
     */
    public enum SignatureSuite {

        /**
         * SHA1WithRSA 签名算法
         */
        SHA1("SHA1WithRSA"),

        /**
         * SHA256WithRSA 签名算法
         */
        SHA256("SHA256WithRSA");

        /**
         * The JCA algorithm name handed to Signature.getInstance.
         */
        private final String suite;

        SignatureSuite(final String suite) {
            this.suite = suite;
        }

        public String getValue() {
            return suite;
        }
    }

    /**
     * 获取 KeyFactory 实例
     *
     * @return KeyFactory 实例
     */
    private static KeyFactory getKeyFactory() {
        try {
            // A new factory is fetched on each call from the installed providers; the
            // IllegalStateException is caught by each caller's broad catch and becomes null or
            // false.
            return KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("初始化 RSA KeyFactory 失败", e);
        }
    }

    /**
     * RSA 签名
     *
     * @param suite         签名算法套件
     * @param message       要签名的消息
     * @param privateKeyStr Base64 编码的私钥
     * @return 签名字节数组
     */
    public static byte[] sign(final SignatureSuite suite, final byte[] message, final String privateKeyStr) {
        try {
            Signature signature = Signature.getInstance(suite.getValue());
            // The key string is read as UTF-8 and Base64-decoded to PKCS#8 DER bytes; a key in
            // another form fails in generatePrivate and yields null.
            byte[] keyBytes = ConvertTools.base64Decode(privateKeyStr.getBytes(StandardCharsets.UTF_8));
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            PrivateKey privateKey =  getKeyFactory().generatePrivate(keySpec);
            signature.initSign(privateKey);
            signature.update(message);
            // Raw signature bytes, not Base64; a caller must encode them before passing them to
            // verifySign.
            return signature.sign();
        } catch (Exception e) {
            LOGGER.error("签名生成失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * RSA 验签
     *
     * @param suite           签名算法套件
     * @param message         要验签的消息
     * @param signatureBase64 Base64 编码的签名
     * @param publicKeyStr    Base64 编码的公钥
     * @return 验签结果(true: 成功, false: 失败)
     */
    public static boolean verifySign(final SignatureSuite suite, final String message, final String signatureBase64, final String publicKeyStr) {
        try {
            Signature signature = Signature.getInstance(suite.getValue());
            // The public key text is Base64-decoded to X.509 SubjectPublicKeyInfo bytes.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(ConvertTools.base64Decode(publicKeyStr.getBytes(StandardCharsets.UTF_8)));
            PublicKey publicKey =  getKeyFactory().generatePublic(keySpec);
            signature.initVerify(publicKey);
            // The message is taken as its UTF-8 bytes, so verification succeeds only if the signer
            // signed the same UTF-8 encoding.
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return signature.verify(ConvertTools.base64Decode(signatureBase64.getBytes()));
        } catch (Exception e) {
            LOGGER.error("签名验证失败: {}", e.getMessage(), e);
            // A malformed key or signature gives the same false as a well-formed signature that
            // does not match.
            return false;
        }
    }

    /**
     * RSA 公钥加密
     *
     * @param data         要加密的数据
     * @param publicKeyStr Base64 编码的公钥
     * @return 加密后的 Base64 编码字符串
     */
    public static String encryptByPublicKey(final String data, final String publicKeyStr) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(ConvertTools.base64Decode(publicKeyStr.getBytes(StandardCharsets.UTF_8)));
            PublicKey publicKey =  getKeyFactory().generatePublic(keySpec);
            // PKCS#1 v1.5 padding takes 11 bytes, so a 2048-bit key (256 bytes) accepts at most
            // 245 bytes of UTF-8 data; longer input fails in doFinal and the method returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return ConvertTools.base64Encode(encryptedData);
        } catch (Exception e) {
            LOGGER.error("RSA公钥加密失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * RSA 私钥解密
     *
     * @param encryptedData Base64 编码的加密数据
     * @param privateKeyStr Base64 编码的私钥
     * @return 解密后的字符串
     */
    public static String decryptByPrivateKey(final String encryptedData, final String privateKeyStr) {
        try {
            byte[] keyBytes = ConvertTools.base64Decode(privateKeyStr.getBytes(StandardCharsets.UTF_8));
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            PrivateKey privateKey =  getKeyFactory().generatePrivate(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // The ciphertext is Base64-decoded before decryption and the plaintext read as UTF-8,
            // the inverse of encryptByPublicKey.
            byte[] decryptedData = cipher.doFinal(ConvertTools.base64Decode(encryptedData.getBytes(StandardCharsets.UTF_8)));
            return new String(decryptedData, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("RSA私钥解密失败: {}", e.getMessage(), e);
            return null;
        }
    }


}
