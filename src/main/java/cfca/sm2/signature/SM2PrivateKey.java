/*
 * Wraps an SM2 private scalar d as a JCA PrivateKey and exposes d as 32 bytes for the signing and
 * decryption code. Its public key is derived when first asked for if none was set. The public key
 * is cached in a mutable field, so setSM2PublicKey replaces whatever was computed or set before.
 */
package cfca.sm2.signature;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * An SM2 private key d, with its public key when one was set.
 */
public class SM2PrivateKey implements PrivateKey {

    private final BigInteger d;

    private SM2PublicKey sm2PublicKey;

    public SM2PrivateKey(ECPrivateKeyParameters params) {
        this.d = params.getD();
    }

    /** d, 32 bytes unsigned big-endian. */
    public byte[] getD_Bytes() {
        // Left-padded to 32 bytes, so a d below 2^248 starts with a zero byte.
        return BigIntegers.asUnsignedByteArray(32, d);
    }

    /** The public key set on this key, else d*G. */
    public SM2PublicKey getSM2PublicKey() {
        if (sm2PublicKey == null) {
            // Computed once and cached. SM2Pfx compares this d*G with the certificate key to
            // detect a wrong password.
            sm2PublicKey = new SM2PublicKey(new ECPublicKeyParameters(
                    new FixedPointCombMultiplier().multiply(SM2Params.sm2DomainParameters.getG(), d),
                    SM2Params.sm2DomainParameters));
        }
        return sm2PublicKey;
    }

    public void setSM2PublicKey(SM2PublicKey sm2PublicKey) {
        this.sm2PublicKey = sm2PublicKey;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        // null means the key has no standard encoding, as the Key interface allows.
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
