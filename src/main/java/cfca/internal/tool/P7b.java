/*
 * Reads and writes certificates-only PKCS#7 SignedData. Parsing accepts DER or Base64/PEM text,
 * decoding text before handing the bytes to BouncyCastle's CMS classes. Writing builds a
 * SignedData with no signers around the given certificates.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;

import java.io.FileOutputStream;

/**
 * PKCS#7 certificates-only SignedData (.p7b).
 */
public final class P7b {

    private P7b() {
    }

    /** The certificates of a .p7b, DER or Base64. */
    public static X509Cert[] parseP7b(byte[] data) throws PKIException {
        try {
            // Base64 is detected from the content itself, not from any flag, so text input is
            // decoded to DER first.
            if (ASN1Parser.isBase64Encode(data)) {
                data = Base64.decode(ASN1Parser.convertBase64(data));
            }
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));
            ASN1Set set = SignedData.getInstance(contentInfo.getContent()).getCertificates();
            // A SignedData without a certificates field yields an empty array, not null.
            X509Cert[] certs = new X509Cert[set == null ? 0 : set.size()];
            for (int i = 0; i < certs.length; i++) {
                certs[i] = new X509Cert(set.getObjectAt(i).toASN1Primitive().getEncoded());
            }
            return certs;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("parse p7b failure", e);
        }
    }

    /** Writes the certificates to path as a DER .p7b. */
    public static void generateP7bFile(X509Cert[] certs, String path) throws PKIException {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            for (int i = 0; i < certs.length; i++) {
                v.add(certs[i].getCertStructure());
            }
            // Empty digest algorithms and signer infos, an inner content of type data with no
            // content, and no CRLs, so the structure carries only certificates.
            SignedData signedData = new SignedData(new DERSet(), new ContentInfo(PKCSObjectIdentifiers.data, null),
                    new DERSet(v), null, new DERSet());
            // The outer ContentInfo labels the structure signedData, and it is DER-encoded before
            // the file is opened, so an encoding failure leaves no file written.
            byte[] encoded = ASN1Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.signedData, signedData));
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(encoded);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            throw new PKIException("generate p7b file failure", e);
        }
    }
}
