/*
 * Converts elliptic-curve keys between BouncyCastle's lightweight parameter objects, its JCA key
 * classes and their PKCS#8 and X.509 byte encodings, and generates key pairs in either form. Each
 * converter copies the curve, base point G, order n and cofactor h from one representation into
 * the other's spec type, so one domain travels through every path. The static initializer
 * registers the BouncyCastle provider before any method runs, and the factory and generator
 * lookups by provider name depend on it. A full private-key round trip is
 * convertECPrivateKeyToPKCS8, then convertPKCS8ToECPrivateKey, then convertPrivateKeyToParameters.
 */
package com.af.v4.system.common.payment.utils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * <b>BouncyCastle提供的椭圆曲线密钥工具类</b>
 *
 */
public final class BCECUtils {

    /**
     * BouncyCastle提供的椭圆曲线密钥算法名称
     */
    private static final String EC_ALGO_NAME = "EC";


    static {
        // The provider is added only when none named "BC" is registered, so a JVM where
        // BouncyCastle is already installed gets no second instance; a failure here aborts class
        // initialization, and every method of the class then becomes unusable.
        try {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
        } catch (Exception e) {
            throw new RuntimeException("无法注册BouncyCastle提供程序", e);
        }
    }


    /**
     * Private constructor: the class offers only static helpers.
     */
    private BCECUtils() {
    }


    /**
     * 生成椭圆曲线密钥
     *
     * @param domainParams 椭圆曲线域参数
     * @param random       随机数生成器
     * @return 椭圆曲线密钥参数
     */
    public static AsymmetricCipherKeyPair generateKeyPairParameter(final ECDomainParameters domainParams,
            final SecureRandom random) {
        // Uses BouncyCastle's lightweight generator directly, with no JCA provider lookup; the
        // returned pair holds ECPrivateKeyParameters and ECPublicKeyParameters over domainParams.
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        KeyGenerationParameters params = new ECKeyGenerationParameters(domainParams, random);
        generator.init(params);
        return generator.generateKeyPair();
    }

    /**
     * 生成椭圆曲线密钥
     *
     * @param domainParams 椭圆曲线域参数
     * @param random       随机数生成器
     * @return 椭圆曲线密钥对
     * @throws InvalidAlgorithmParameterException 无效算法参数异常
     */
    public static KeyPair generateKeyPair(final ECDomainParameters domainParams, final SecureRandom random)
            throws InvalidAlgorithmParameterException {

        // The lightweight domain is copied into an ECParameterSpec because that is the form the
        // JCA KeyPairGenerator accepts, so this variant yields JCA key objects rather than
        // parameter objects.
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();
        ECParameterSpec parameterSpec = new ECParameterSpec(curve, g, n, h);
        KeyPairGenerator generator = getECKeyPairGenerator();
        // If the provider rejects the spec, InvalidAlgorithmParameterException reaches the caller
        // unchanged.
        generator.initialize(parameterSpec, random);

        return generator.generateKeyPair();
    }

    /**
     * 把椭圆曲线私钥对象转换为椭圆曲线私钥参数
     *
     * @param privateKey 椭圆曲线私钥对象
     * @return 椭圆曲线私钥参数
     */
    public static ECPrivateKeyParameters convertPrivateKeyToParameters(final BCECPrivateKey privateKey) {
        // Reads the domain back out of the key's spec and pairs it with the private scalar d, the
        // inverse of the spec building in convertECPrivateKeyToPKCS8.
        ECParameterSpec parameterSpec = privateKey.getParameters();
        ECCurve curve = parameterSpec.getCurve();
        ECPoint g = parameterSpec.getG();
        BigInteger n = parameterSpec.getN();
        BigInteger h = parameterSpec.getH();
        ECDomainParameters domainParams = new ECDomainParameters(curve, g, n, h);
        return new ECPrivateKeyParameters(privateKey.getD(), domainParams);
    }

    /**
     * 把椭圆曲线公钥对象转换为椭圆曲线公钥参数
     *
     * @param publicKey 椭圆曲线公钥对象
     * @return 椭圆曲线公钥参数
     */
    public static ECPublicKeyParameters convertPublicKeyToParameters(final BCECPublicKey publicKey) {
        // Same domain rebuilding as the private-key variant, paired here with the public point Q.
        ECParameterSpec parameterSpec = publicKey.getParameters();
        ECCurve curve = parameterSpec.getCurve();
        ECPoint g = parameterSpec.getG();
        BigInteger n = parameterSpec.getN();
        BigInteger h = parameterSpec.getH();
        ECDomainParameters domainParams = new ECDomainParameters(curve, g, n, h);
        ECPoint q = publicKey.getQ();
        return new ECPublicKeyParameters(q, domainParams);
    }

    /**
     * 把椭圆曲线私钥参数转换为PKCS8证书编码
     *
     * @param privateKeyParams 椭圆曲线私钥参数
     * @param publicKeyParams  椭圆曲线公钥参数，该参数为可选
     * @return 代表椭圆曲线私钥参数的PKCS8证书编码
     */
    public static byte[] convertECPrivateKeyToPKCS8(final ECPrivateKeyParameters privateKeyParams,
            final ECPublicKeyParameters publicKeyParams) {

        // Only the private key's domain is read; both key objects below are built with this one
        // spec.
        ECDomainParameters domainParams = privateKeyParams.getParameters();
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();
        ECParameterSpec spec = new ECParameterSpec(curve, g, n, h);
        // The public key is optional: with null publicKeyParams the private key object is
        // constructed with a null public key.
        BCECPublicKey publicKey = null;
        if (publicKeyParams != null) {
            publicKey = new BCECPublicKey(EC_ALGO_NAME, publicKeyParams, spec,
                    BouncyCastleProvider.CONFIGURATION);
        }
        BCECPrivateKey privateKey = new BCECPrivateKey(EC_ALGO_NAME, privateKeyParams, publicKey, spec,
                BouncyCastleProvider.CONFIGURATION);
        // getEncoded yields the PKCS#8 DER bytes that convertPKCS8ToECPrivateKey reads back.
        return privateKey.getEncoded();
    }

    /**
     * 把PKCS8证书编码转换为椭圆曲线私钥对象
     *
     * @param pkcs8Key PKCS8证书编码
     * @return 椭圆曲线私钥对象
     * @throws InvalidKeySpecException 无效密钥规范异常
     */
    public static BCECPrivateKey convertPKCS8ToECPrivateKey(final byte[] pkcs8Key) throws InvalidKeySpecException {
        // The factory comes from the BC provider, which produces its own EC key classes, hence the
        // cast; malformed bytes raise InvalidKeySpecException.
        PKCS8EncodedKeySpec peks = new PKCS8EncodedKeySpec(pkcs8Key);
        KeyFactory keyFactory = getECKeyFactory();
        return (BCECPrivateKey) keyFactory.generatePrivate(peks);
    }

    /**
     * 把椭圆曲线公钥参数转换为X509证书编码
     *
     * @param publicKeyParams 椭圆曲线公钥参数
     * @return 代表椭圆曲线公钥参数的X509证书编码
     */
    public static byte[] convertECPublicKeyToX509(final ECPublicKeyParameters publicKeyParams) {

        // Builds the spec from the key's own domain so the X.509 SubjectPublicKeyInfo encoding
        // carries that curve, the input convertX509ToECPublicKey expects.
        ECDomainParameters domainParams = publicKeyParams.getParameters();
        ECCurve curve = domainParams.getCurve();
        ECPoint g = domainParams.getG();
        BigInteger n = domainParams.getN();
        BigInteger h = domainParams.getH();
        ECParameterSpec spec = new ECParameterSpec(curve, g, n, h);

        BCECPublicKey publicKey = new BCECPublicKey(EC_ALGO_NAME, publicKeyParams, spec,
                BouncyCastleProvider.CONFIGURATION);
        return publicKey.getEncoded();
    }

    /**
     * 把X509证书编码转换为椭圆曲线公钥对象
     *
     * @param x509Bytes X509证书编码
     * @return 椭圆曲线公钥对象
     * @throws InvalidKeySpecException 无效密钥规范异常
     */
    public static BCECPublicKey convertX509ToECPublicKey(final byte[] x509Bytes) throws InvalidKeySpecException {
        // Mirror of convertPKCS8ToECPrivateKey for public keys: the BC factory decodes the X.509
        // bytes and the result is cast to the BC class.
        X509EncodedKeySpec eks = new X509EncodedKeySpec(x509Bytes);
        KeyFactory keyFactory = getECKeyFactory();
        return (BCECPublicKey) keyFactory.generatePublic(eks);
    }

    /**
     * 获取椭圆曲线密钥工厂对象
     *
     * @return 椭圆曲线密钥工厂对象
     */
    private static KeyFactory getECKeyFactory() {
        try {
            // Both checked lookup exceptions are rethrown unchecked with the same message, so
            // public callers need not declare them.
            return KeyFactory.getInstance(EC_ALGO_NAME, BouncyCastleProvider.PROVIDER_NAME);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 获取椭圆曲线密钥对生成器对象
     *
     * @return 椭圆曲线密钥对生成器对象
     */
    private static KeyPairGenerator getECKeyPairGenerator() {
        try {
            // Same provider-by-name lookup and unchecked rethrow as getECKeyFactory.
            return KeyPairGenerator.getInstance(EC_ALGO_NAME, BouncyCastleProvider.PROVIDER_NAME);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
