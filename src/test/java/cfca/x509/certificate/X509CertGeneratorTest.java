package cfca.x509.certificate;

import static cfca.x509.certificate.CertTestSupport.*;
import static org.junit.Assert.*;

import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

public class X509CertGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatesCaAndUserCertificatesThatParse() throws Exception {
        for (String device : DEVICES) {
            Session s = session(device);
            for (String alg : ALGS) {
                KeyPair ca = keys(s, alg), user = keys(s, alg);
                X509Cert caCert = X509CertHelper.parse(cert(s, alg, "CN=CA,O=Test,C=CN", ca, "CN=CA,O=Test,C=CN", ca.getPublic(), 1));
                byte[] der = cert(s, alg, "CN=CA,O=Test,C=CN", ca, "CN=User,O=Test,C=CN", user.getPublic(), 0x1234,
                        new Date(0), new Date(DAY * 30000), true, "http://127.0.0.1/ca.crl");
                X509Cert userCert = X509CertHelper.parse(der);
                String msg = device + " " + alg;
                assertTrue(msg, caCert.verify(ca.getPublic()) && userCert.verify(caCert.getPublicKey()));
                assertFalse(msg, userCert.verify(user.getPublic()));
                assertEquals(alg.startsWith("SM3"), caCert.getPublicKey() instanceof SM2PublicKey);
                assertTrue(caCert.getBasicConstraints().isCA());
                assertFalse(userCert.getBasicConstraints().isCA());
                assertEquals("CN=User,O=Test,C=CN", userCert.getSubject());
                assertEquals(caCert.getSubject(), userCert.getIssuer());
                assertEquals(BigInteger.valueOf(0x1234), userCert.getSerialNumber());
                assertArrayEquals(keyId(user.getPublic()), userCert.getSubjectKeyIdentifier().getKeyIdentifier());
                assertArrayEquals(keyId(ca.getPublic()), AuthorityKeyIdentifier.getInstance(
                        userCert.getExtensionData(Extension.authorityKeyIdentifier)).getKeyIdentifier());
                assertTrue(userCert.getCRLDistributionPoints().toString().contains("http://127.0.0.1/ca.crl"));
                assertEquals(new Date(DAY * 30000), userCert.getNotAfter());

                X509Certificate bc = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                        .generateCertificate(new ByteArrayInputStream(der));
                assertEquals(BigInteger.valueOf(0x1234), bc.getSerialNumber());
                assertEquals(-1, bc.getBasicConstraints());
                assertNotNull(bc.getExtensionValue(Extension.cRLDistributionPoints.getId()));
                if (!alg.startsWith("SM3")) {
                    // BouncyCastle checks the RSA signature (the SM2 one is the Session's r||s, not DER)
                    assertTrue(msg, new X509CertificateHolder(der).isSignatureValid(
                            new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca.getPublic())));
                }
            }
        }
    }

    @Test
    public void parsesFromBytesAndFromFile() throws Exception {
        Session s = session(DEVICES[0]);
        KeyPair ca = keys(s, "SM3withSM2");
        byte[] der = cert(s, "SM3withSM2", "CN=CA", ca, "CN=CA", ca.getPublic(), 7);
        File derFile = tmp.newFile("c.cer"), pemFile = tmp.newFile("c.pem");
        Files.write(derFile.toPath(), der);
        String pem = "-----BEGIN CERTIFICATE-----\n" + new String(Base64.encode(der)).replaceAll("(.{64})", "$1\r\n")
                + "\n-----END CERTIFICATE-----\n";
        Files.write(pemFile.toPath(), pem.getBytes());
        X509Cert[] parsed = {X509CertHelper.parse(der), X509CertHelper.parse(derFile.getPath()),
            X509CertHelper.parse(pemFile.getPath()), X509CertHelper.parse(Base64.encode(der))};
        for (X509Cert c : parsed) {
            assertArrayEquals(der, c.getEncoded());
            assertEquals(BigInteger.valueOf(7), c.getSerialNumber());
        }
        assertPKI(null, () -> X509CertHelper.parse(new File(tmp.getRoot(), "none").getPath()));
        assertPKI("850401", () -> X509CertHelper.parse(Arrays.copyOf(der, der.length / 2)));
    }

    /** Each field the certificate needs is refused when missing or null, with its code; an unknown algorithm too. */
    @Test
    public void refusesMissingFields() throws Exception {
        Session s = session(DEVICES[0]);
        KeyPair ca = keys(s, "SHA256withRSAEncryption");
        String[] codes = {"850403", "850401", "850407", "850404", "850402", "850406", "850405"};
        for (int missing = 0; missing < codes.length; missing++) {
            X509CertGenerator g = new X509CertGenerator();
            int nul = -1 - missing;
            for (int field = 0; field < codes.length; field++) {
                if (field != missing) {
                    set(g, field, ca);
                }
            }
            assertPKI(codes[missing], () -> g.generateX509Cert(ca.getPrivate(), s));
            assertPKI(codes[missing], () -> set(g, nul, ca));
        }
        assertPKI("850400", () -> new X509CertGenerator().setSignatureAlg("MD5withRSAEncryption"));
        assertPKI("850402", () -> new X509CertGenerator().setSerialNumber((String) null));
        assertPKI("850401", () -> new X509CertGenerator().setSubject(" "));
    }

    /** Sets field i (0..6 in the order generateX509Cert checks them); -1-i sets it to null. */
    private static void set(X509CertGenerator g, int i, KeyPair ca) throws PKIException {
        boolean nul = i < 0;
        switch (nul ? -1 - i : i) {
            case 0: g.setIssuer(nul ? null : "CN=CA"); break;
            case 1: g.setSubject(nul ? null : "CN=CA"); break;
            case 2: g.setPublicKey(nul ? null : ca.getPublic()); break;
            case 3: g.setSignatureAlg(nul ? null : "SHA256withRSAEncryption"); break;
            case 4: g.setSerialNumber(nul ? null : BigInteger.ONE); break;
            case 5: g.setNotBefore(nul ? null : new Date()); break;
            default: g.setNotAfter(nul ? null : new Date()); break;
        }
    }

    interface Call {
        void run() throws Exception;
    }

    static void assertPKI(String code, Call call) throws Exception {
        try {
            call.run();
            fail("no PKIException for " + code);
        } catch (PKIException e) {
            if (code != null) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(code + " "));
            }
        }
    }
}
