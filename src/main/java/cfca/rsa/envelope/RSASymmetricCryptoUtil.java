/*
 * Checks the mechanism type against the three it accepts, then hands the work to
 * BigFileCipherUtil.crypt, which processes the whole array at once. Keys are drawn from
 * SecureRandoms, with a length set by the algorithm.
 */
package cfca.rsa.envelope;

import cfca.asn1.parser.BigFileCipherUtil;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecureRandoms;

import javax.crypto.spec.SecretKeySpec;

/**
 * DESede (CBC and ECB, PKCS7 padding) and RC4 over byte arrays, and random symmetric keys.
 */
public final class RSASymmetricCryptoUtil {

    private RSASymmetricCryptoUtil() {
    }

    public static byte[] encrypt(byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
        return crypt(true, key, data, mechanism);
    }

    public static byte[] decrypt(byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
        return crypt(false, key, data, mechanism);
    }

    /** A random key for the mechanism's algorithm: DESede 24 bytes, RC4 and SM4 16. */
    public static SecretKeySpec generateSecureKey(Mechanism mechanism) throws PKIException {
        // A null mechanism or type falls through to the exception, whose message then ends in
        // null.
        String type = mechanism == null ? null : mechanism.getMechanismType();
        // startsWith accepts any DESede variant, e.g. DESede/ECB/PKCS7Padding.
        if (type != null && type.startsWith("DESede")) {
            return new SecretKeySpec(SecureRandoms.getInstance().genBytes(24), "DESede");
        }
        if ("RC4".equals(type)) {
            return new SecretKeySpec(SecureRandoms.getInstance().genBytes(16), "RC4");
        }
        if (type != null && type.startsWith("SM4")) {
            return new SecretKeySpec(SecureRandoms.getInstance().genBytes(16), "SM4");
        }
        throw new PKIException("can not support this algorithm:" + type);
    }

    private static byte[] crypt(boolean encrypt, byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
        String type = mechanism.getMechanismType();
        // Only these exact names pass, so SM4 keys can be generated here but SM4 types are
        // rejected by crypt.
        if (!"RC4".equals(type) && !"DESede/CBC/PKCS7Padding".equals(type) && !"DESede/ECB/PKCS7Padding".equals(type)) {
            throw new PKIException("can not support this algorithm:" + type);
        }
        try {
            return BigFileCipherUtil.crypt(encrypt, mechanism, key, data);
        } catch (Exception e) {
            throw new PKIException(type + (encrypt ? " encrypt" : " decrypt") + " failure", e);
        }
    }
}
