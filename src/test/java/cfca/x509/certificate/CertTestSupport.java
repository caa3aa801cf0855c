/*
 * Static helpers for the certificate tests. They make key pairs from a Session or from
 * BouncyCastle, certificates from the library's X509CertGenerator or from BouncyCastle's builder,
 * and CRLs that BouncyCastle signs. They also provide an assertion on PKIException codes. Library
 * keys pass to BouncyCastle through signer, which turns an SM2 private key into a BouncyCastle EC
 * key. SKI and AKI both come from keyId, so a certificate's AKI matches its issuer's SKI. The
 * static initializer registers the BC provider before any helper runs, which the "BC" lookups
 * need.
 */
package cfca.x509.certificate;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Keys, certificates and CRLs for the certificate tests. */
final class CertTestSupport {

    /**
     * The SM3 prefix marks the SM2 entry; keys, bcKeys and bcAlg test that prefix to choose
     * between SM2 and RSA.
     */
    static final String[] ALGS = {"SM3withSM2", "SHA1withRSAEncryption", "SHA256withRSAEncryption", "SHA512withRSA"};
    static final String[] DEVICES = {"JSOFT_LIB", "JNI_LIB"};
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    static final String CA = "CN=CA,O=Test,C=CN", USER = "CN=User,O=Test,C=CN";

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /** The path of a temporary file holding data. */
    static String file(byte[] data) throws Exception {
        // The file goes to the system temporary folder and is deleted only when the JVM exits.
        File f = File.createTempFile("cert", null);
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    static KeyPair keys(Session s, String alg) throws Exception {
        // A 256-bit SM2 pair for an SM3 algorithm, otherwise a 1024-bit RSA pair.
        return alg.startsWith("SM3") ? s.generateKeyPair(new Mechanism("SM2"), 256) : s.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    /** A key pair that BouncyCastle makes: EC on sm2p256v1, or RSA. */
    static KeyPair bcKeys(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg.startsWith("SM3") ? "EC" : "RSA", "BC");
        if (alg.startsWith("SM3")) {
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            g.initialize(1024);
        }
        return g.generateKeyPair();
    }

    static byte[] keyId(PublicKey key) throws Exception {
        // SHA-1 over the whole encoded public key; cert uses it for both SKI and AKI, so the two
        // match for the same key.
        return MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
    }

    /** A certificate from X509CertGenerator with SKI, AKI (when aki), BasicConstraints and a CRL point (when crlUrl). */
    static byte[] cert(Session s, String alg, String issuer, KeyPair ca, String subject, PublicKey pub, long sn,
                       Date from, Date to, boolean aki, String crlUrl) throws Exception {
        X509CertGenerator g = new X509CertGenerator();
        g.setSignatureAlg(alg);
        g.setIssuer(issuer);
        g.setSubject(subject);
        g.setPublicKey(pub);
        g.setSerialNumber(BigInteger.valueOf(sn));
        g.setNotBefore(from);
        g.setNotAfter(to);
        g.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(pub)).getEncoded()));
        if (aki) {
            g.addExtension(new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyId(ca.getPublic())).getEncoded()));
        }
        // Critical, and marks a CA only when pub is the very object that ca.getPublic() returns,
        // as for a self-signed CA; an equal copy of that key would give a non-CA certificate.
        g.addExtension(new Extension(Extension.basicConstraints, true, new BasicConstraints(pub == ca.getPublic()).getEncoded()));
        // A null crlUrl leaves the CRL distribution point out.
        if (crlUrl != null) {
            GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
            DistributionPoint point = new DistributionPoint(new DistributionPointName(names), null, null);
            g.addExtension(new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{point}).getEncoded()));
        }
        // Signed with the CA's private key through the given Session; the encoded certificate is
        // returned.
        return g.generateX509Cert(ca.getPrivate(), s);
    }

    /** The same, valid from a day ago to a day ahead. */
    static byte[] cert(Session s, String alg, String issuer, KeyPair ca, String subject, PublicKey pub, long sn,
                       boolean aki, String crlUrl) throws Exception {
        long now = System.currentTimeMillis();
        return cert(s, alg, issuer, ca, subject, pub, sn, new Date(now - DAY), new Date(now + DAY), aki, crlUrl);
    }

    /** BouncyCastle's signer over a library key (an SM2PrivateKey becomes a BC EC key on sm2p256v1). */
    static ContentSigner signer(String bcAlg, PrivateKey key) throws Exception {
        if (key instanceof SM2PrivateKey) {
            // Only the scalar d is carried over, set on sm2p256v1; RSA keys are passed to
            // BouncyCastle unchanged.
            key = KeyFactory.getInstance("EC", "BC").generatePrivate(new ECPrivateKeySpec(
                    new BigInteger(1, ((SM2PrivateKey) key).getD_Bytes()), ECNamedCurveTable.getParameterSpec("sm2p256v1")));
        }
        return new JcaContentSignerBuilder(bcAlg).setProvider("BC").build(key);
    }

    static String bcAlg(String alg) {
        // Every RSA algorithm maps to SHA256WITHRSA, whatever its own digest.
        return alg.startsWith("SM3") ? "SM3WITHSM2" : "SHA256WITHRSA";
    }

    /** A certificate that BouncyCastle signs with the issuer's key; a CA one carries its SKI. */
    static byte[] bcCert(String bcAlg, String issuer, KeyPair ca, String subject, PublicKey pub, long sn) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(sn),
                new Date(now - DAY), new Date(now + DAY), new X500Name(subject), SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
        // Every certificate made here gets an SKI from its subject key, and none gets an AKI or
        // BasicConstraints.
        b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId(pub)));
        return b.build(signer(bcAlg, ca.getPrivate())).getEncoded();
    }

    /** A CRL that BouncyCastle signs, revoking the given serial numbers. */
    static byte[] crl(String bcAlg, String issuer, KeyPair ca, Date next, long... revoked) throws Exception {
        // thisUpdate drops the milliseconds, so 12345 ms becomes 12000, because the encoded CRL
        // time holds whole seconds.
        X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(issuer), new Date(System.currentTimeMillis() / 1000 * 1000));
        // Without next the CRL has no nextUpdate.
        if (next != null) {
            b.setNextUpdate(next);
        }
        for (long sn : revoked) {
            // Each serial is revoked as of now, with reason code 0.
            b.addCRLEntry(BigInteger.valueOf(sn), new Date(), 0);
        }
        return b.build(signer(bcAlg, ca.getPrivate())).getEncoded();
    }

    /**
     * Like Runnable, but the body may throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    static void assertPKI(String code, Call call) throws Exception {
        try {
            call.run();
            // fail throws AssertionError, which the catch below does not take, so a call that
            // returns fails the test.
            fail("no PKIException for " + code);
        } catch (PKIException e) {
            // A null code accepts any PKIException; otherwise the message must start with the code
            // and a space, so code "12" accepts "12 bad" but not "123 bad".
            if (code != null) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
            }
        }
    }
}
