package cfca.sm2.signature;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.security.PublicKey;

/**
 * An SM2 public key: a point Q on the curve sm2p256v1.
 */
public class SM2PublicKey implements PublicKey {

    private final ECPoint q;

    private final byte[] defaultZ;

    public SM2PublicKey(ECPublicKeyParameters params) {
        // Normalized so the affine coordinates read below are valid.
        this.q = params.getQ().normalize();
        // Z with the default ID is computed once here, costing one SM3 hash per key.
        this.defaultZ = SM2Params.calcZ(q);
    }

    public ECPoint getQ() {
        return q;
    }

    /** The x coordinate, 32 bytes unsigned big-endian. */
    public byte[] getPubX() {
        return BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger());
    }

    /** The y coordinate, 32 bytes unsigned big-endian. */
    public byte[] getPubY() {
        return BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger());
    }

    /** Z with the default ID. */
    public byte[] getDefaultZ() {
        // A copy, so callers cannot change the cached Z.
        return defaultZ.clone();
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    /** The DER SubjectPublicKeyInfo: id-ecPublicKey on sm2p256v1 with the uncompressed point. */
    public byte[] getEncoded() {
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
        try {
            // The uncompressed point is 0x04||x||y, 65 bytes.
            return new SubjectPublicKeyInfo(algId, q.getEncoded(false)).getEncoded("DER");
        } catch (IOException e) {
            // The IOException becomes an unchecked SecurityException, since getEncoded may not
            // throw checked exceptions.
            throw new SecurityException(e);
        }
    }
}
