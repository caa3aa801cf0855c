/*
 * Adds the SM3 digest, SM2 encryption and the GM/T 0010 data, signed-data and enveloped-data OIDs
 * to BouncyCastle's PKCS identifiers, so callers reach both the inherited RSA OIDs and these
 * through one interface.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The PKCS OIDs with those of GM/T 0006 and GM/T 0010.
 */
public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

    ASN1ObjectIdentifier SM2_pubKey_encrypt = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
