package cfca.sm.algorithm;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GM/T 0003.2.
 */
public final class SM2CalHashZValue {

    private SM2CalHashZValue() {
    }

    /**
     * The Z value of the public key (x, y) for userId; a null userId stands for the default ID.
     */
    public static byte[] getZa(BigInteger x, BigInteger y, byte[] userId) {
        byte[] id = userId == null ? SM2Params.getDefaultuserid() : userId;
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        SM3Digest digest = new SM3Digest();
        // ENTL is the ID's length in bits, written as two big-endian bytes: the 16-byte default ID
        // gives 128, bytes 0x00 0x80. IDs of 8192 bytes or more do not fit in two bytes and wrap.
        int entl = id.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(id, 0, id.length);
        update(digest, params.getCurve().getA().toBigInteger());
        update(digest, params.getCurve().getB().toBigInteger());
        update(digest, params.getG().getAffineXCoord().toBigInteger());
        update(digest, params.getG().getAffineYCoord().toBigInteger());
        update(digest, x);
        update(digest, y);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        return z;
    }

    private static void update(SM3Digest digest, BigInteger value) {
        // Each field is left-padded to 32 bytes.
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        digest.update(bytes, 0, bytes.length);
    }
}
