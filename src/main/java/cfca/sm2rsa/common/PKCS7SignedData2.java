/*
 * Builds and reads PKCS#7 SignedData with one signer. packageSignedData uses no stored state: it
 * maps the mechanism name to a digest OID through the parallel MECHANISMS and DIGESTS arrays and
 * wraps a ready-made signature with the certificates. The read side shares the signedData field,
 * so loadBase64 must run first; getSignerX509Cert, verifyP7SignedDataAttach and getSourceData
 * throw NullPointerException before it is set. Verification maps the signer's digest OID back to a
 * mechanism name and leaves the check to the Session.
 */
package cfca.sm2rsa.common;

import cfca.internal.tool.ASN1Parser;
import cfca.util.Base64;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import java.security.PrivateKey;

/**
 * A PKCS#7 SignedData (version 1, one signer named by issuer and serial number) around a
 * signature made by a Session: signedData over data for RSA, sm2SignedData over sm2Data for
 * SM3withSM2.
 */
public class PKCS7SignedData2 {

    /**
     * Entry i pairs with DIGESTS[i]. Index 0 is the only SM2 entry, and it also selects the SM2
     * content types.
     */
    private static final String[] MECHANISMS = {"SM3withSM2", "SHA1withRSAEncryption",
            "SHA256withRSAEncryption", "SHA512withRSA", "MD5withRSAEncryption"};

    private static final ASN1ObjectIdentifier[] DIGESTS = {PKCSObjectIdentifiers.sm3, OIWObjectIdentifiers.idSHA1,
            NISTObjectIdentifiers.id_sha256, NISTObjectIdentifiers.id_sha512, PKCSObjectIdentifiers.md5};

    private final Session session;

    private SignedData signedData;

    public PKCS7SignedData2(Session session) {
        this.session = session;
    }

    /**
     * The Base64 of the SignedData ContentInfo; the source goes inside when attach is true.
     * privateKey is not used: the signature comes made (callers pass null).
     */
    public byte[] packageSignedData(boolean attach, PrivateKey privateKey, byte[] sourceData, byte[] signature,
            Mechanism mechanism, X509Cert[] certs) throws PKIException {
        String mType = mechanism.getMechanismType();
        int index = -1;
        // The names are distinct, so at most one index matches and the missing break does not
        // change the result.
        for (int i = 0; i < MECHANISMS.length; i++) {
            if (MECHANISMS[i].equals(mType)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new PKIException("can not support this algorithm:" + mType);
        }
        boolean sm2 = index == 0;
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(DIGESTS[index]);
        // The RSA algorithm identifier carries an explicit NULL parameter; the SM2 one carries
        // none.
        AlgorithmIdentifier encryptionAlgorithm = sm2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
        // certs[0] is taken as the signer, so an empty array raises
        // ArrayIndexOutOfBoundsException.
        Certificate signer = certs[0].getCertStructure();
        // There are no signed or unsigned attributes, so the given signature is stored as the
        // encrypted digest over the content itself.
        SignerInfo signerInfo = new SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(signer.getIssuer(), signer.getSerialNumber().getValue())),
                digestAlgorithm, (ASN1Set) null, encryptionAlgorithm, new DEROctetString(signature), (ASN1Set) null);
        ASN1EncodableVector certVector = new ASN1EncodableVector();
        // Every certificate goes into the set, the signer's included.
        for (int i = 0; i < certs.length; i++) {
            certVector.add(certs[i].getCertStructure());
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Version 1 goes with the issuer-and-serial signer identifier used above.
        v.add(new ASN1Integer(1));
        v.add(new DERSet(digestAlgorithm));
        // When signing detached, the content is left absent, so the source is not encoded.
        v.add(new ContentInfo(sm2 ? PKCSObjectIdentifiers.sm2Data : PKCSObjectIdentifiers.data,
                attach ? new DEROctetString(sourceData) : null));
        // false makes the [0] tag implicit, so it replaces the SET tag in the certificates field.
        v.add(new DERTaggedObject(false, 0, new DERSet(certVector)));
        v.add(new DERSet(signerInfo));
        ContentInfo contentInfo = new ContentInfo(
                sm2 ? PKCSObjectIdentifiers.sm2SignedData : PKCSObjectIdentifiers.signedData, new DERSequence(v));
        try {
            return Base64.encode(ASN1Parser.writeDERObj2Bytes(contentInfo));
        } catch (Exception e) {
            throw new PKIException("encode PKCS7 signed data failure", e);
        }
    }

    /** Reads the Base64 of a SignedData ContentInfo. */
    public void loadBase64(byte[] base64) throws PKIException {
        try {
            // The Base64 input is decoded, parsed as a ContentInfo, and its content read as
            // SignedData. Any error becomes a PKIException and leaves the previous signedData in
            // place.
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(Base64.decode(base64)));
            signedData = SignedData.getInstance(contentInfo.getContent());
        } catch (Exception e) {
            throw new PKIException("parse PKCS7 signed data failure", e);
        }
    }

    private SignerInfo getSignerInfo() {
        // Only the first SignerInfo is read; any further signers are ignored.
        return SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
    }

    /** The certificate named by the signer's issuer and serial number. */
    public X509Cert getSignerX509Cert() throws PKIException {
        IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(getSignerInfo().getSID().getId());
        ASN1Set certs = signedData.getCertificates();
        // A missing certificates field is treated as an empty set and ends in the exception below.
        for (int i = 0; certs != null && i < certs.size(); i++) {
            Certificate cert = Certificate.getInstance(certs.getObjectAt(i));
            // Both the issuer name and the serial number must equal those in the signer
            // identifier.
            if (cert.getIssuer().equals(id.getName()) && cert.getSerialNumber().equals(id.getSerialNumber())) {
                try {
                    return new X509Cert(cert.getEncoded());
                } catch (PKIException e) {
                    throw e;
                } catch (Exception e) {
                    throw new PKIException("encode certificate failure", e);
                }
            }
        }
        throw new PKIException("the signer certificate is not in the PKCS7 signed data");
    }

    /** Whether the embedded source verifies against the signature under the signer certificate's key. */
    public boolean verifyP7SignedDataAttach() throws PKIException {
        SignerInfo signerInfo = getSignerInfo();
        ASN1ObjectIdentifier digest = signerInfo.getDigestAlgorithm().getAlgorithm();
        // The digest OID maps back to the mechanism at the same index; id_sha256, at index 2,
        // gives "SHA256withRSAEncryption".
        for (int i = 0; i < DIGESTS.length; i++) {
            if (DIGESTS[i].equals(digest)) {
                // The signer certificate is looked up again here. The embedded source is passed as
                // it is, null when the data is detached.
                return session.verifySign(new Mechanism(MECHANISMS[i]), getSignerX509Cert().getPublicKey(),
                        getSourceData(), signerInfo.getEncryptedDigest().getOctets());
            }
        }
        throw new PKIException("can not support this digest algorithm:" + digest.getId());
    }

    /** The embedded source, null when detached. */
    public byte[] getSourceData() {
        // getContent is null when packageSignedData built the data detached; otherwise the content
        // is read as an octet string.
        ASN1Encodable content = signedData.getEncapContentInfo().getContent();
        return content == null ? null : ASN1OctetString.getInstance(content).getOctets();
    }
}
