/*
 * Verifies an SM3withSM2 signature. HashUtil hashes the source with the Z value of the key's
 * coordinates, a DER signature is first unpacked into 64-byte r||s, and SM2PackageUtil.verifyByBC
 * does the curve check.
 */
package cfca.sm2.signature;

import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm2rsa.common.PKIException;
import cfca.util.HashUtil;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.BigIntegers;

import java.security.PublicKey;

public final class SM2SignUtil {

    private SM2SignUtil() {
    }

    /**
     * SM3withSM2 over source with Z for userId (the default ID when null); the signature is the
     * 64-byte r||s or the DER SEQUENCE{r, s}.
     */
    public static boolean verify(byte[] source, byte[] userId, byte[] signature, PublicKey publicKey)
            throws PKIException {
        // A key that is not an SM2PublicKey raises ClassCastException here.
        SM2PublicKey sm2PublicKey = (SM2PublicKey) publicKey;
        byte[] hash = HashUtil.sm2HashMessageWithZValue_BC(userId, source,
                sm2PublicKey.getQ().getAffineXCoord().toBigInteger(), sm2PublicKey.getQ().getAffineYCoord().toBigInteger());
        byte[] rs = signature;
        // A signature of exactly 64 bytes is always taken as raw r||s. Any other length must parse
        // as a DER SEQUENCE, and a malformed one throws an unchecked exception instead of
        // returning false.
        if (signature.length != 64) {
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            rs = new byte[64];
            // Each integer is left-padded to 32 bytes; a value longer than 32 bytes makes
            // asUnsignedByteArray throw.
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()), 0, rs, 0, 32);
            System.arraycopy(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()), 0, rs, 32, 32);
        }
        return SM2PackageUtil.verifyByBC(hash, rs, sm2PublicKey);
    }
}
