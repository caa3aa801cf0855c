/*
 * Verifies an RSA PKCS#1 v1.5 signature by recovering the signed block with the public key and
 * comparing it byte for byte with the bytes HashUtil.rsaHashMessageDER returns for the source.
 */
package cfca.rsa.signature;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.HashUtil;

import java.security.PublicKey;

public final class RSASignUtil {

    private RSASignUtil() {
    }

    /** PKCS#1 v1.5 over source with the digest "MD5", "SHA1", "SHA256" or "SHA512". */
    public static boolean verifySign(String digestAlgorithm, PublicKey publicKey, byte[] source, byte[] signature)
            throws PKIException {
        byte[] hashData = HashUtil.rsaHashMessageDER(source, new Mechanism(digestAlgorithm));
        try {
            return RSAPackageUtil.isRSAHashEqual(RSAPackageUtil.decrypt(signature, publicKey), hashData);
        } catch (Exception e) {
            return false;
        }
    }
}
