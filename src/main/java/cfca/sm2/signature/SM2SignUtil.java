package cfca.sm2.signature;

import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm.algorithm.SM2CalHashZValue;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;

import java.security.PublicKey;

public final class SM2SignUtil {

    private SM2SignUtil() {
    }

    /**
     * SM3withSM2 over source with Z for userId (the default ID when null); the signature is the
     * 64-byte r||s or the DER SEQUENCE{r, s}.
     */
    public static boolean verify(byte[] source, byte[] userId, byte[] signature, PublicKey publicKey) {
        SM2PublicKey sm2PublicKey = (SM2PublicKey) publicKey;
        byte[] z = SM2CalHashZValue.getZa(sm2PublicKey.getQ().getAffineXCoord().toBigInteger(),
                sm2PublicKey.getQ().getAffineYCoord().toBigInteger(), userId);
        SM3Digest digest = new SM3Digest();
        digest.update(z, 0, z.length);
        digest.update(source, 0, source.length);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        byte[] rs = signature;
        if (signature.length != 64) {
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            rs = new byte[64];
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, rs, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, rs, 32, 32);
        }
        return SM2PackageUtil.verifyByBC(hash, rs, sm2PublicKey);
    }
}
