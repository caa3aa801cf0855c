/*
 * Builds a CMS EncryptedContentInfo directly from an RSAEncryptedInputStream. Converting the
 * stream to its primitive encrypts the whole file, so the encryption happens inside this
 * constructor.
 */
package cfca.rsa.envelope;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The CMS EncryptedContentInfo whose encrypted content is the stream's octets.
 */
public class RSAEncryptedContentInfo extends EncryptedContentInfo {

    public RSAEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier encryptionAlgorithm,
            RSAEncryptedInputStream encryptedContent) {
        // The cast holds because the stream's primitive is a DEROctetString.
        super(contentType, encryptionAlgorithm, (ASN1OctetString) encryptedContent.toASN1Primitive());
    }
}
