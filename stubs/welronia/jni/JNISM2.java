/*
 * Stand-in for the native library welronia.jni, which can't be had: Java code with the calls the
 * library makes, doing the real SM2/SM3 work through BouncyCastle.
 */
package welronia.jni;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.signature.sm2.BCSoftSM2;
import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm.algorithm.SM2CalHashZValue;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.math.BigInteger;
import java.security.KeyPair;

/**
 * SM2 on 32-byte buffers; each call returns true on success and false on failure.
 */
public final class JNISM2 {

    public static boolean generateKeypair(byte[] d, byte[] pubX, byte[] pubY) {
        try {
            KeyPair pair = BCSoftSM2.generateKeyPair();
            SM2PublicKey pub = (SM2PublicKey) pair.getPublic();
            System.arraycopy(((SM2PrivateKey) pair.getPrivate()).getD_Bytes(), 0, d, 0, 32);
            System.arraycopy(pub.getPubX(), 0, pubX, 0, 32);
            System.arraycopy(pub.getPubY(), 0, pubY, 0, 32);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) {
        try {
            byte[] rs = SM2PackageUtil.encryptByBC(hash, privateKey(d));
            System.arraycopy(rs, 0, r, 0, 32);
            System.arraycopy(rs, 32, s, 0, 32);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean verify(byte[] r, byte[] s, byte[] pubX, byte[] pubY, byte[] hash) {
        try {
            byte[] rs = new byte[64];
            System.arraycopy(r, 0, rs, 0, 32);
            System.arraycopy(s, 0, rs, 32, 32);
            return SM2PackageUtil.verifyByBC(hash, rs, publicKey(pubX, pubY));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean calculateZValue(byte[] pubX, byte[] pubY, byte[] userId, byte[] z) {
        try {
            byte[] value = SM2CalHashZValue.getZa(new BigInteger(1, pubX), new BigInteger(1, pubY), userId);
            System.arraycopy(value, 0, z, 0, 32);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Writes x||y||C3||C2 of src into out, which holds src.length + 96 bytes. */
    public static boolean encrypt(byte[] src, byte[] pubX, byte[] pubY, byte[] out) {
        try {
            byte[] encrypted = SM2SymmetricCryptoUtil.sm2Encrypt(true, publicKey(pubX, pubY), src);
            System.arraycopy(encrypted, 0, out, 0, encrypted.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean decrypt(byte[] enc, byte[] d, byte[] out) {
        try {
            byte[] decrypted = SM2SymmetricCryptoUtil.sm2Encrypt(false, privateKey(d), enc);
            System.arraycopy(decrypted, 0, out, 0, decrypted.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static SM2PrivateKey privateKey(byte[] d) {
        return new SM2PrivateKey(new ECPrivateKeyParameters(new BigInteger(1, d), SM2Params.sm2DomainParameters));
    }

    private static SM2PublicKey publicKey(byte[] pubX, byte[] pubY) {
        return new SM2PublicKey(new ECPublicKeyParameters(SM2Params.sm2DomainParameters.getCurve()
                .createPoint(new BigInteger(1, pubX), new BigInteger(1, pubY)), SM2Params.sm2DomainParameters));
    }
}
