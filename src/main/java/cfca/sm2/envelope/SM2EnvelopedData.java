/*
 * Builds a CMS EnvelopedData whose encrypted content is an SM2EncryptedContentInfo, passing all
 * four parts unchanged to the Bouncy Castle constructor.
 */
package cfca.sm2.envelope;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * The CMS EnvelopedData of a file's SM2EncryptedContentInfo.
 */
public class SM2EnvelopedData extends EnvelopedData {

    public SM2EnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos,
            SM2EncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
        super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
    }
}
