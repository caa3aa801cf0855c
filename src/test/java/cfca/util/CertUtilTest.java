/*
 * Checks CertUtil and PKCS7SignedData2 against structures made independently with BouncyCastle
 * through CertMaker: certificates taken from PFX, JKS and .sm2 files, P7B files written and read
 * back, certificate inspection, and attached signed-data packages. Each test makes its own keys
 * and certificates, and files go to a TemporaryFolder. Certificates are compared by their DER
 * encodings, so one counts as recovered only if its bytes match exactly.
 */
package cfca.util;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.BigIntegers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

public class CertUtilTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The certificate comes out of .sm2 (DER and Base64), PFX (path, bytes, stream; the KeyStore's
     * and PBES2/AES-256 with a CA certificate listed first; a wrong password refused) and JKS files.
     */
    @Test
    public void certFromContainers() throws Exception {
        // Every PFX check runs once with an SM2 key and once with an RSA key.
        for (boolean sm2 : new boolean[] {true, false}) {
            KeyPair kp = CertMaker.keyPair(sm2);
            X509Certificate c = CertMaker.cert(kp, sm2);
            // The KeyStore-written PFX and the PBES2 one, whose CA certificate comes first, must
            // both give back the key's own certificate.
            for (File pfx : new File[] {CertMaker.store("PKCS12", kp, c, "pfx-pwd", tmp.getRoot()),
                CertMaker.pbes2Pfx(kp, c, "pfx-pwd", tmp.getRoot())}) {
                assertArrayEquals(c.getEncoded(), CertUtil.getCertFromPfx(pfx.getPath(), "pfx-pwd").getEncoded());
                assertArrayEquals(c.getEncoded(), CertUtil.getCertFromPfx(Files.readAllBytes(pfx.toPath()), "pfx-pwd").getEncoded());
                try (FileInputStream in = new FileInputStream(pfx)) {
                    assertArrayEquals(c.getEncoded(), CertUtil.getCertFromPfx(in, "pfx-pwd").getEncoded());
                }
                // A password one character off must be refused with PKIException; any other
                // exception type fails the test.
                try {
                    CertUtil.getCertFromPfx(pfx.getPath(), "pfx-pwe");
                    fail("wrong password accepted");
                } catch (PKIException expected) {
                }
            }
            // The .sm2 format holds an SM2 scalar, so it is only tried with the SM2 pair; JKS is
            // tried with the RSA pair.
            if (sm2) {
                for (boolean base64 : new boolean[] {false, true}) {
                    File f = CertMaker.sm2File(kp, c, "sm2-pwd", base64, tmp.getRoot());
                    assertArrayEquals(c.getEncoded(), CertUtil.getCertFromSM2(f.getPath()).getEncoded());
                }
            } else {
                File jks = CertMaker.store("JKS", kp, c, "jks-pwd", tmp.getRoot());
                // The alias matches the "key" entry CertMaker.store writes.
                assertArrayEquals(c.getEncoded(), CertUtil.getCertFromJks(jks.getPath(), "jks-pwd", "key").getEncoded());
            }
        }
    }

    /** parseP7b reads back, from the path and from the bytes (DER and Base64), what generateP7bFile wrote. */
    @Test
    public void p7bRoundTrip() throws Exception {
        // One SM2 and one RSA certificate, so the P7B carries both key types.
        X509Cert[] certs = {CertMaker.x509(CertMaker.cert(CertMaker.keyPair(true), true)),
            CertMaker.x509(CertMaker.cert(CertMaker.keyPair(false), false))};
        File p7b = tmp.newFile("certs.p7b");
        CertUtil.generateP7bFile(certs, p7b.getPath());
        byte[] der = Files.readAllBytes(p7b.toPath());
        // The same file is parsed three ways: by path, from DER bytes, and from Base64 text.
        for (X509Cert[] parsed : new X509Cert[][] {CertUtil.parseP7b(p7b.getPath()), CertUtil.parseP7b(der),
            CertUtil.parseP7b(Base64.encode(der))}) {
            // Compared as sets, so the order of certificates in the P7B does not matter.
            assertEquals(encodings(certs), encodings(parsed));
        }
    }

    /**
     * Arrays.toString gives byte arrays value equality, so they can be compared inside a HashSet.
     */
    private static HashSet<String> encodings(X509Cert[] certs) throws Exception {
        HashSet<String> set = new HashSet<String>();
        for (X509Cert c : certs) {
            set.add(Arrays.toString(c.getEncoded()));
        }
        return set;
    }

    /** isSM2Cert, isCACert and getCertExtensionData with short and long (one and two byte) lengths. */
    @Test
    public void inspectCerts() throws Exception {
        // The sizes cover each DER length form: 10 bytes fit the short form, 200 needs one length
        // byte (81 C8), and 300 needs two (82 01 2C).
        byte[] b10 = new byte[10], b200 = new byte[200], b300 = new byte[300];
        // Distinct fill values mean an extension value read from the wrong extension would not
        // match.
        Arrays.fill(b200, (byte) 2);
        Arrays.fill(b300, (byte) 3);
        // A critical basicConstraints with cA true makes this SM2 certificate a CA; the RSA
        // certificate below has no extensions.
        X509Cert ca = CertMaker.x509(CertMaker.cert(CertMaker.keyPair(true), true,
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(new ASN1ObjectIdentifier("1.2.3.1"), false, new DEROctetString(b10).getEncoded()),
                new Extension(new ASN1ObjectIdentifier("1.2.3.2"), false, new DEROctetString(b200).getEncoded()),
                new Extension(new ASN1ObjectIdentifier("1.2.3.3"), false, new DEROctetString(b300).getEncoded())));
        X509Cert rsa = CertMaker.x509(CertMaker.cert(CertMaker.keyPair(false), false));
        assertTrue(CertUtil.isSM2Cert(ca));
        assertFalse(CertUtil.isSM2Cert(rsa));
        assertTrue(CertUtil.isCACert(ca));
        assertFalse(CertUtil.isCACert(rsa));
        assertArrayEquals(b10, CertUtil.getCertExtensionData(ca, "1.2.3.1"));
        assertArrayEquals(b200, CertUtil.getCertExtensionData(ca, "1.2.3.2"));
        assertArrayEquals(b300, CertUtil.getCertExtensionData(ca, "1.2.3.3"));
        // An extension the certificate lacks gives null, not an error.
        assertNull(CertUtil.getCertExtensionData(rsa, "1.2.3.1"));
    }

    /**
     * PKCS7SignedData2 (what envelopeMS rests on): the attached package parses with BouncyCastle,
     * names its signer for getSignerCertFromP7SignData, verifies and gives the source back; a
     * tampered signature fails.
     */
    @Test
    public void signedDataRoundTrip() throws Exception {
        Session s = CertMaker.session("JSOFT_LIB");
        // An extra certificate packed beside the signer's, so the signer must be picked out and
        // not simply taken first.
        X509Cert other = CertMaker.x509(CertMaker.cert(CertMaker.keyPair(false), false));
        byte[] source = "signed source".getBytes("UTF-8");
        for (String mech : new String[] {"SM3withSM2", "SHA256withRSAEncryption"}) {
            boolean sm2 = mech.startsWith("SM3");
            KeyPair kp = CertMaker.keyPair(sm2);
            X509Cert signer = CertMaker.x509(CertMaker.cert(kp, sm2));
            // The SM2 private key is rebuilt from its 32-byte scalar through KeyUtil, and the RSA
            // key is used as it is.
            PrivateKey key = sm2 ? KeyUtil.getSM2PrivateKey(
                    BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) kp.getPrivate()).getS()), null, null)
                    : kp.getPrivate();
            byte[] signature = s.sign(new Mechanism(mech), key, source);
            for (int tamper = 0; tamper < 2; tamper++) {
                // The first pass XORs with 0 and leaves the signature intact; the second flips the
                // low bit of byte 5, so exactly one pass is tampered.
                signature[5] ^= tamper;
                // true asks for an attached package, and the result is Base64 text, hence the
                // decode below.
                byte[] p7 = new PKCS7SignedData2(s).packageSignedData(true, null, source, signature,
                        new Mechanism(mech), new X509Cert[] {signer, other});
                CMSSignedData cms = new CMSSignedData(Base64.decode(p7));
                // SM2 packages use the GM/T 0010 signedData and data OIDs, and RSA packages the
                // PKCS #7 ones.
                assertEquals(sm2 ? "1.2.156.10197.6.1.4.2.2" : "1.2.840.113549.1.7.2",
                        cms.toASN1Structure().getContentType().getId());
                assertEquals(sm2 ? "1.2.156.10197.6.1.4.2.1" : "1.2.840.113549.1.7.1", cms.getSignedContentTypeOID());
                assertEquals(2, cms.getCertificates().getMatches(null).size());
                // Only the signer certificate may come back, even though "other" is also in the
                // package.
                assertArrayEquals(signer.getEncoded(), CertUtil.getSignerCertFromP7SignData(p7).getEncoded());
                PKCS7SignedData2 loaded = new PKCS7SignedData2(s);
                loaded.loadBase64(p7);
                // Verification succeeds only on the untampered pass.
                assertEquals(tamper == 0, loaded.verifyP7SignedDataAttach());
                // The source is given back on both passes, since tampering touches only the
                // signature.
                assertArrayEquals(source, loaded.getSourceData());
            }
        }
    }
}
