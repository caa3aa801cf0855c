/*
 * Wraps a BouncyCastle Certificate parsed once in the constructor, from DER or from Base64 text
 * that ASN1Parser recognizes, and answers all later queries from that structure. The name getters
 * format through CFCAStyle, and the extension getters read the Extensions of the TBS part.
 * getPublicKey builds an SM2PublicKey or a JCA RSA key from the SubjectPublicKeyInfo. verify
 * re-encodes the TBS part as DER and sends it to SM2SignUtil or RSASignUtil according to the
 * signature algorithm OID. Failures surface as PKIException with a numeric code leading the
 * message.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import cfca.rsa.signature.RSASignUtil;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.util.Base64;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

/**
 * An X.509 certificate, read from DER or from Base64 text.
 */
public class X509Cert {

    /**
     * Set only by the constructor; every getter reads from it.
     */
    Certificate cert;

    public X509Cert(byte[] data) throws PKIException {
        try {
            // Base64 text is normalized by convertBase64 and then decoded, so the same constructor
            // accepts PEM-like input and raw DER.
            if (ASN1Parser.isBase64Encode(data)) {
                data = Base64.decode(ASN1Parser.convertBase64(data));
            }
            cert = Certificate.getInstance(data);
        } catch (Exception e) {
            // Any parse error, including Base64 decoding, becomes code 850401 with the original
            // exception kept as the cause.
            throw new PKIException("850401", "parse certificate failure", e);
        }
    }

    public X509Cert(InputStream in) throws PKIException, IOException {
        // Reads the stream to its end before parsing and leaves the stream open.
        this(Streams.readAll(in));
    }

    public Certificate getCertStructure() {
        return cert;
    }

    public String getSubject() {
        // Rebuilding the name under CFCAStyle only changes how toString renders the attributes,
        // not the name itself.
        return new X500Name(CFCAStyle.INSTANCE, cert.getSubject()).toString();
    }

    public String getIssuer() {
        return new X500Name(CFCAStyle.INSTANCE, cert.getIssuer()).toString();
    }

    public X500Name getIssuerX500Name() {
        return cert.getIssuer();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber().getValue();
    }

    public Date getNotBefore() {
        return cert.getStartDate().getDate();
    }

    public Date getNotAfter() {
        return cert.getEndDate().getDate();
    }

    /** An SM2PublicKey for a key on the SM2 curve, else the RSA key. */
    public PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo info = cert.getSubjectPublicKeyInfo();
        try {
            // A key counts as SM2 only when the algorithm parameters are exactly the sm2p256v1
            // curve OID; any other key, EC keys on other curves included, falls through to the RSA
            // path.
            if (GMObjectIdentifiers.sm2p256v1.equals(info.getAlgorithm().getParameters())) {
                // The BIT STRING holds the encoded EC point, which is decoded on the SM2 curve and
                // paired with the SM2 domain parameters.
                return new SM2PublicKey(new ECPublicKeyParameters(SM2Params.sm2DomainParameters.getCurve()
                        .decodePoint(info.getPublicKeyData().getBytes()), SM2Params.sm2DomainParameters));
            }
            // The full SubjectPublicKeyInfo encoding is what X509EncodedKeySpec expects, so a key
            // that is not RSA fails here and is reported as 850402.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
        } catch (Exception e) {
            throw new PKIException("850402", "get public key failure", e);
        }
    }

    public SubjectKeyIdentifier getSubjectKeyIdentifier() {
        return SubjectKeyIdentifier.fromExtensions(cert.getTBSCertificate().getExtensions());
    }

    public BasicConstraints getBasicConstraints() {
        return BasicConstraints.fromExtensions(cert.getTBSCertificate().getExtensions());
    }

    public CRLDistPoint getCRLDistributionPoints() {
        // getExtensionData returns null when the extension is absent, and that null is passed
        // straight to CRLDistPoint.getInstance.
        return CRLDistPoint.getInstance(getExtensionData(Extension.cRLDistributionPoints));
    }

    /** The extension's value as an ASN.1 object, null when the certificate lacks it. */
    public ASN1Object getExtensionData(ASN1ObjectIdentifier oid) {
        Extensions extensions = cert.getTBSCertificate().getExtensions();
        return extensions == null ? null : (ASN1Object) extensions.getExtensionParsedValue(oid);
    }

    /** The bytes inside the extension's OCTET STRING, null when the certificate lacks it. */
    public byte[] getExtensionByteData(ASN1ObjectIdentifier oid) {
        Extensions extensions = cert.getTBSCertificate().getExtensions();
        Extension extension = extensions == null ? null : extensions.getExtension(oid);
        // extnValue holds the DER of the extension value, so for a value that is itself an OCTET
        // STRING the result still carries that inner tag and length.
        return extension == null ? null : extension.getExtnValue().getOctets();
    }

    /** Whether the certificate's signature verifies under its issuer's key. */
    public boolean verify(PublicKey pubKey) throws PKIException {
        ASN1ObjectIdentifier oid = cert.getSignatureAlgorithm().getAlgorithm();
        byte[] tbs;
        try {
            // The signature covers the DER encoding of the TBS part, so it is re-encoded instead
            // of being taken from the input bytes.
            tbs = ASN1Parser.writeDERObj2Bytes(cert.getTBSCertificate());
        } catch (Exception e) {
            throw new PKIException("850409", "encode TBS certificate failure", e);
        }
        byte[] signature = cert.getSignature().getBytes();
        if (oid.equals(X9ObjectIdentifiers.sm3_with_SM2)) {
            // If the key's algorithm name is not SM2, the result is false and SM2SignUtil is never
            // called with that key.
            return "SM2".equalsIgnoreCase(pubKey.getAlgorithm()) && SM2SignUtil.verify(tbs, null, signature, pubKey);
        }
        String digestAlgorithm;
        // Maps the RSA signature OID to a digest name, for example sha256WithRSAEncryption gives
        // "SHA256". Any other OID, such as SHA-384 with RSA, is refused with 850400.
        if (oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)) {
            digestAlgorithm = "MD5";
        } else if (oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)) {
            digestAlgorithm = "SHA1";
        } else if (oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)) {
            digestAlgorithm = "SHA256";
        } else if (oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)) {
            digestAlgorithm = "SHA512";
        } else {
            throw new PKIException("850400", "unsupported signature algorithm:" + oid.getId());
        }
        return RSASignUtil.verifySign(digestAlgorithm, pubKey, tbs, signature);
    }

    public byte[] getEncoded() throws PKIException {
        try {
            // Returns a fresh DER encoding of the parsed structure on each call.
            return ASN1Parser.writeDERObj2Bytes(cert);
        } catch (Exception e) {
            throw new PKIException("850408", "encode certificate failure", e);
        }
    }
}
