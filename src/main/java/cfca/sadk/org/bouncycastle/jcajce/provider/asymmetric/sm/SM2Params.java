/*
 * Holds the sm2p256v1 domain parameters shared by the SM2 key, signing and encryption code. It
 * computes a public key's Z value through SM2CalHashZValue.getZa, whose null ID selects
 * defaultUserId. getZa in turn reads sm2DomainParameters and getDefaultuserid back from this
 * class.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.sm.algorithm.SM2CalHashZValue;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * The domain parameters of the SM2 curve sm2p256v1 and the Z value of GM/T 0003 with the default ID
 * of GM/T 0009.
 */
public final class SM2Params {

    private static final X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");

    public static final ECDomainParameters sm2DomainParameters = new ECDomainParameters(
            sm2p256v1.getCurve(), sm2p256v1.getG(), sm2p256v1.getN(), sm2p256v1.getH());

    private static final byte[] defaultUserId = "1234567812345678".getBytes();

    private SM2Params() {
    }

    public static byte[] getDefaultuserid() {
        // Returns a copy, so callers cannot change the shared default ID.
        return defaultUserId.clone();
    }

    public static byte[] calcZ(ECPoint q) {
        // Bouncy Castle gives affine coordinates only for a normalized point, so the point is
        // normalized first.
        ECPoint normalized = q.normalize();
        return calcZ(normalized.getAffineXCoord().toBigInteger(), normalized.getAffineYCoord().toBigInteger());
    }

    public static byte[] calcZ(BigInteger x, BigInteger y) {
        return SM2CalHashZValue.getZa(x, y, null);
    }
}
