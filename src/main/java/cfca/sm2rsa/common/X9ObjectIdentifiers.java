/*
 * Adds the SM3-with-SM2 signature OID to BouncyCastle's X9 identifiers.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface X9ObjectIdentifiers extends org.bouncycastle.asn1.x9.X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm3_with_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
