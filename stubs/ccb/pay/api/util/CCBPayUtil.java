/*
 * 替身（stub）：代替建设银行 SDK 的 CCBPayUtil。
 * 用给定的 RSA 公钥（Base64 的 X.509 编码）分段加密参数文本，输出 URL 安全的 Base64 文本，
 * 只有持有对应私钥的一方能还原参数。
 */
package ccb.pay.api.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class CCBPayUtil {

    /**
     * 加密商户参数
     *
     * @param params    参数文本（key=value&...）
     * @param publicKey 银行公钥
     * @return 可直接拼接到 URL 的密文
     */
    public String makeCCBParam(String params, String publicKey) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 每段明文最多为密钥字节数减 11
        int blockSize = key.getModulus().bitLength() / 8 - 11;
        byte[] data = params.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }
}
