/*
 * Builds a CMS EnvelopedData whose encrypted content is a file-backed RSAEncryptedContentInfo; the
 * other fields pass straight to BouncyCastle's EnvelopedData constructor.
 */
package cfca.rsa.envelope;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * The CMS EnvelopedData of a file's RSAEncryptedContentInfo.
 */
public class RSAEnvelopedData extends EnvelopedData {

    public RSAEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            RSAEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
