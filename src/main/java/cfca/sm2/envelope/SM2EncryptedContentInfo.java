/*
 * Builds a CMS EncryptedContentInfo from an SM2EncryptedInputStream, using the stream's ASN.1 form
 * as the encrypted content octets.
 */
package cfca.sm2.envelope;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The CMS EncryptedContentInfo whose encrypted content is the stream's octets.
 */
public class SM2EncryptedContentInfo extends EncryptedContentInfo {

    public SM2EncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier encryptionAlgorithm,
            SM2EncryptedInputStream encryptedContent) {
        // The cast raises ClassCastException unless toASN1Primitive returns an octet string.
        super(contentType, encryptionAlgorithm, (ASN1OctetString) encryptedContent.toASN1Primitive());
    }
}
