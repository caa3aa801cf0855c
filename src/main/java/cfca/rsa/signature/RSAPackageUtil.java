/*
 * Converts JCA RSA keys into Bouncy Castle key parameters and runs one PKCS#1 v1.5 block through a
 * new blinded RSA engine on each call. The public and private overloads of encryptByJNI and
 * decryptByJNI differ only in the key parameter they build before calling process. decrypt casts a
 * generic PublicKey and goes through the public-key decryptByJNI, which turns a bad block into
 * null. No state is kept between calls.
 */
package cfca.rsa.signature;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * RSA with PKCS#1 v1.5 padding in each direction. The native library has no RSA call, so these
 * compute in Java.
 */
public final class RSAPackageUtil {

    private RSAPackageUtil() {
    }

    public static RSAKeyParameters generatePublicKeyParameter(RSAPublicKey key) {
        return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
    }

    public static RSAKeyParameters generatePrivateKeyParameter(RSAPrivateKey key) {
        // A CRT key keeps p, q and the CRT exponents so the engine can take the CRT path. Any
        // other private key falls back to the modulus and private exponent, with the private flag
        // set.
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                    k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        }
        return new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent());
    }

    /**
     * Arrays.equals is false when exactly one side is null, so a null from decryptByJNI never
     * matches a digest.
     */
    public static boolean isRSAHashEqual(byte[] hashValue, byte[] hashData) {
        return Arrays.equals(hashValue, hashData);
    }

    /** A signature block of data. */
    public static byte[] encryptByJNI(byte[] data, RSAPrivateKey key) throws Exception {
        return process(true, generatePrivateKeyParameter(key), data);
    }

    public static byte[] encryptByJNI(byte[] data, RSAPublicKey key) throws Exception {
        return process(true, generatePublicKeyParameter(key), data);
    }

    /** The data inside a signature block; null when data is no signature block of this key. */
    public static byte[] decryptByJNI(byte[] data, RSAPublicKey key) throws Exception {
        // A wrong key or an altered block fails the PKCS#1 padding check with
        // InvalidCipherTextException. Input too large for the modulus raises DataLengthException.
        // Both cases return null instead of throwing.
        try {
            return process(false, generatePublicKeyParameter(key), data);
        } catch (InvalidCipherTextException e) {
            return null;
        } catch (DataLengthException e) {
            return null;
        }
    }

    public static byte[] decryptByJNI(byte[] data, RSAPrivateKey key) throws Exception {
        return process(false, generatePrivateKeyParameter(key), data);
    }

    public static byte[] decrypt(byte[] data, PublicKey key) throws Exception {
        // A key that is not an RSAPublicKey raises ClassCastException here.
        return decryptByJNI(data, (RSAPublicKey) key);
    }

    private static byte[] process(boolean forEncryption, CipherParameters param, byte[] data) throws Exception {
        // Each call builds a new cipher. Encrypting with a private key pads with block type 1 and
        // with a public key with type 2, and decryption checks the matching type.
        AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSABlindedEngine());
        cipher.init(forEncryption, param);
        // The whole array is one block, so when encrypting the data must fit the modulus less the
        // 11 padding bytes: at most 256 - 11 = 245 bytes with a 2048-bit key.
        return cipher.processBlock(data, 0, data.length);
    }
}
