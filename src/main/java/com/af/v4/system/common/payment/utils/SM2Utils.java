package com.af.v4.system.common.payment.utils;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * SM2 国密工具类(加/解密、签名、验签)
 * 密文格式为 C1C3C2，签名为 DER 编码，使用默认用户标识
 */
public final class SM2Utils {

    private SM2Utils() {
    }

    /**
     * SM2 公钥加密
     *
     * @param publicKey 公钥
     * @param data      明文
     * @return 密文(C1C3C2)
     */
    public static byte[] encrypt(BCECPublicKey publicKey, byte[] data) throws InvalidCipherTextException {
        // The ciphertext layout must match what the other party expects. Data encrypted as C1C3C2
        // does not decrypt in C1C2C3 mode.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // A fresh random value goes into every encryption, so the same plaintext gives different
        // ciphertext on each call.
        engine.init(true, new ParametersWithRandom(BCECUtils.convertPublicKeyToParameters(publicKey), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * SM2 私钥解密
     *
     * @param privateKey 私钥
     * @param data       密文(C1C3C2)
     * @return 明文
     */
    public static byte[] decrypt(BCECPrivateKey privateKey, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption needs no randomness. A wrong key or a different layout throws
        // InvalidCipherTextException.
        engine.init(false, BCECUtils.convertPrivateKeyToParameters(privateKey));
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * SM2 私钥签名
     *
     * @param privateKey 私钥
     * @param data       待签名数据
     * @return 签名(DER编码)
     */
    public static byte[] sign(BCECPrivateKey privateKey, byte[] data) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        // Signing is randomized, so two signatures of the same data differ, yet both verify.
        signer.init(true, new ParametersWithRandom(BCECUtils.convertPrivateKeyToParameters(privateKey), new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /**
     * SM2 公钥验签
     *
     * @param publicKey 公钥
     * @param data      被签名数据
     * @param signature 签名(DER编码)
     * @return 验签结果
     */
    public static boolean verify(BCECPublicKey publicKey, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer();
        // The public key must belong to the private key that signed, and the same default user
        // identifier is used on both sides.
        signer.init(false, BCECUtils.convertPublicKeyToParameters(publicKey));
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }
}
