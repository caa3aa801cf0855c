/*
 * Wraps a precomputed digest in the DER DigestInfo that an RSA signature carries, choosing the
 * hash OID from the name of the signature mechanism.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public final class HashEncoderUtil {

    private HashEncoderUtil() {
    }

    /** The DER DigestInfo of a digest made by the hash of an RSA signature mechanism. */
    public static byte[] derEncoder(String mechanismType, byte[] digest) throws PKIException {
        // Only the four names matched below are known; any other name, null included, is rejected
        // before anything is encoded.
        ASN1ObjectIdentifier oid;
        if ("SHA1withRSAEncryption".equals(mechanismType)) {
            oid = X509ObjectIdentifiers.id_SHA1;
        } else if ("SHA256withRSAEncryption".equals(mechanismType)) {
            oid = NISTObjectIdentifiers.id_sha256;
        } else if ("SHA512withRSA".equals(mechanismType)) {
            oid = NISTObjectIdentifiers.id_sha512;
        } else if ("MD5withRSAEncryption".equals(mechanismType)) {
            oid = PKCSObjectIdentifiers.md5;
        } else {
            throw new PKIException("can not support this algorithm:" + mechanismType);
        }
        try {
            // The hash algorithm's parameters are an explicit NULL, and the digest bytes are taken
            // exactly as given.
            return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), digest).getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException(e.getMessage(), e);
        }
    }
}
