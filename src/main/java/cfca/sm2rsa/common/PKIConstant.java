/*
 * Holds signature algorithm names as string constants and two lookup tables, filled once when the
 * class loads, that map each name to its object identifier and each identifier back to its name.
 */
package cfca.sm2rsa.common;

import java.util.Hashtable;

public class PKIConstant {

    /**
     * Keyed by the name strings below; get returns null for a name that is not listed.
     */
    public static final Hashtable sigAlgName2OID = new Hashtable();

    public static final Hashtable oid2SigAlgName = new Hashtable();

    public static final String SHA1_WITH_RSA = "SHA1withRSAEncryption";

    public static final String SHA256_WITH_RSA = "SHA256withRSAEncryption";

    public static final String SHA512_WITH_RSA = "SHA512withRSA";

    public static final String MD5_WITH_RSA = "MD5withRSAEncryption";

    public static final String SCH_WITH_ECDSA = "SM3withSM2";

    static {

        // Both tables hold the same five pairs in opposite directions, so a new algorithm needs a
        // put in each block to keep them inverse.
        sigAlgName2OID.put(SHA1_WITH_RSA, PKCSObjectIdentifiers.sha1WithRSAEncryption);
        sigAlgName2OID.put(SHA256_WITH_RSA, PKCSObjectIdentifiers.sha256WithRSAEncryption);
        sigAlgName2OID.put(SHA512_WITH_RSA, PKCSObjectIdentifiers.sha512WithRSAEncryption);
        sigAlgName2OID.put(MD5_WITH_RSA, PKCSObjectIdentifiers.md5WithRSAEncryption);
        sigAlgName2OID.put(SCH_WITH_ECDSA, X9ObjectIdentifiers.sm3_with_SM2);

        oid2SigAlgName.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, SHA1_WITH_RSA);
        oid2SigAlgName.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, SHA256_WITH_RSA);
        oid2SigAlgName.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, SHA512_WITH_RSA);
        oid2SigAlgName.put(PKCSObjectIdentifiers.md5WithRSAEncryption, MD5_WITH_RSA);
        oid2SigAlgName.put(X9ObjectIdentifiers.sm3_with_SM2, SCH_WITH_ECDSA);

    }

}
