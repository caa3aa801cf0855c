/*
 * Fills two static tables once, at class load, mapping each SymmetricAlgorithm name to its content
 * encryption OID and each OID back to its name.
 */
package cfca.sm2rsa.common;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Hashtable;

/**
 * Two-way lookup between the names of SymmetricAlgorithm and the OIDs of the envelopes' content
 * encryption algorithms.
 */
public class PKCS7EnvelopedData {

    public static final Hashtable MECH_OID = new Hashtable();

    public static final Hashtable OID_MECH = new Hashtable();

    static {
        put(SymmetricAlgorithm.DESede_CBC, "1.2.840.113549.3.7");
        put(SymmetricAlgorithm.RC4, "1.2.840.113549.3.4");
        put(SymmetricAlgorithm.SM4_ECB, "1.2.156.10197.1.104.1");
        put(SymmetricAlgorithm.SM4_CBC, "1.2.156.10197.1.104.2");
        put(SymmetricAlgorithm.DESede_ECB, "1.3.14.3.2.17");
    }

    private PKCS7EnvelopedData() {
    }

    private static void put(String mechanism, String oid) {
        ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
        // OID_MECH is keyed by ASN1ObjectIdentifier, so a lookup needs such an object; a dotted
        // String key finds nothing.
        MECH_OID.put(mechanism, id);
        OID_MECH.put(id, mechanism);
    }
}
