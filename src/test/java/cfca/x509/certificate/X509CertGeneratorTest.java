/*
 * Generates CA and user certificates for every device session and algorithm, parses them back
 * through X509CertHelper and checks their fields and signatures, cross-checking with BouncyCastle.
 * It also parses one certificate from DER, from DER and PEM files and from Base64, and refuses
 * truncated input. The last test leaves out each field X509CertGenerator needs, one at a time, and
 * checks that the error code names that field.
 */
package cfca.x509.certificate;

import static cfca.util.CertMaker.session;
import static cfca.x509.certificate.CertTestSupport.*;
import static org.junit.Assert.*;

import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.util.Base64;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;

public class X509CertGeneratorTest {

    @Test
    public void generatesCaAndUserCertificatesThatParse() throws Exception {
        for (String device : DEVICES) {
            Session s = session(device);
            for (String alg : ALGS) {
                KeyPair ca = keys(s, alg), user = keys(s, alg);
                X509Cert caCert = X509CertHelper.parse(cert(s, alg, CA, ca, CA, ca.getPublic(), 1, true, null));
                // A user certificate with serial 0x1234, valid from the epoch until 30000 days
                // after it, with a CRL distribution point URL.
                byte[] der = cert(s, alg, CA, ca, USER, user.getPublic(), 0x1234,
                        new Date(0), new Date(DAY * 30000), true, "http://127.0.0.1/ca.crl");
                X509Cert userCert = X509CertHelper.parse(der);
                String msg = device + " " + alg;
                // The user certificate is checked with the key taken from the parsed CA
                // certificate, so the key survives a round trip. A key that did not sign it must
                // fail.
                assertTrue(msg, caCert.verify(ca.getPublic()) && userCert.verify(caCert.getPublicKey()));
                assertFalse(msg, userCert.verify(user.getPublic()));
                // SM3 algorithms must yield an SM2PublicKey and RSA ones must not.
                assertEquals(alg.startsWith("SM3"), caCert.getPublicKey() instanceof SM2PublicKey);
                assertTrue(caCert.getBasicConstraints().isCA());
                assertFalse(userCert.getBasicConstraints().isCA());
                assertEquals(USER, userCert.getSubject());
                assertEquals(BigInteger.valueOf(0x1234), userCert.getSerialNumber());
                // The subject key identifier must equal the keyId helper's value for the user's
                // key; the authority key identifier further down is checked the same way against
                // the CA key.
                assertArrayEquals(keyId(user.getPublic()), userCert.getSubjectKeyIdentifier().getKeyIdentifier());
                assertTrue(userCert.getCRLDistributionPoints().toString().contains("http://127.0.0.1/ca.crl"));

                X509CertificateHolder bc = new X509CertificateHolder(der);
                assertEquals(CA, bc.getIssuer().toString());
                // BouncyCastle must read the same far-future notAfter instant that was set.
                assertEquals(new Date(DAY * 30000), bc.getNotAfter());
                assertArrayEquals(keyId(ca.getPublic()), AuthorityKeyIdentifier.fromExtensions(bc.getExtensions()).getKeyIdentifier());
                if (!alg.startsWith("SM3")) {
                    // BouncyCastle checks the RSA signature (the SM2 one is the Session's r||s, not DER)
                    assertTrue(msg, bc.isSignatureValid(
                            new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca.getPublic())));
                }
            }
        }
    }

    @Test
    public void parsesFromBytesAndFromFile() throws Exception {
        Session s = session(DEVICES[0]);
        KeyPair ca = keys(s, "SM3withSM2");
        byte[] der = cert(s, "SM3withSM2", CA, ca, CA, ca.getPublic(), 7, true, null);
        // The regex adds CRLF after each full run of 64 characters. A 130-character Base64 text
        // becomes 64, CRLF, 64, CRLF, 2, so parsing must cope with wrapped lines.
        String pem = "-----BEGIN CERTIFICATE-----\n" + new String(Base64.encode(der)).replaceAll("(.{64})", "$1\r\n")
                + "\n-----END CERTIFICATE-----\n";
        X509Cert[] parsed = {X509CertHelper.parse(der), X509CertHelper.parse(file(der)),
            X509CertHelper.parse(file(pem.getBytes())), X509CertHelper.parse(Base64.encode(der))};
        for (X509Cert c : parsed) {
            assertArrayEquals(der, c.getEncoded());
            assertEquals(BigInteger.valueOf(7), c.getSerialNumber());
        }
        // A missing file must fail.
        assertPKI(null, () -> X509CertHelper.parse(file(der) + ".none"));
        // DER cut to half its length must fail with 850401.
        assertPKI("850401", () -> X509CertHelper.parse(Arrays.copyOf(der, der.length / 2)));
    }

    /** Each field the certificate needs is refused when missing or null, with its code; an unknown algorithm too. */
    @Test
    public void refusesMissingFields() throws Exception {
        Session s = session(DEVICES[0]);
        KeyPair ca = keys(s, "SHA256withRSAEncryption");
        // Each lambda sets one required field, either to a valid value (on) or to null. Its index
        // pairs it with the code at the same index below.
        Setter[] fields = {(g, on) -> g.setIssuer(on ? CA : null), (g, on) -> g.setSubject(on ? CA : null),
            (g, on) -> g.setPublicKey(on ? ca.getPublic() : null), (g, on) -> g.setSignatureAlg(on ? "SHA256withRSAEncryption" : null),
            (g, on) -> g.setSerialNumber(on ? BigInteger.ONE : null), (g, on) -> g.setNotBefore(on ? new Date() : null),
            (g, on) -> g.setNotAfter(on ? new Date() : null)};
        // In order: issuer 850403, subject 850401, public key 850407, signature algorithm 850404,
        // serial 850402, notBefore 850406, notAfter 850405.
        String[] codes = {"850403", "850401", "850407", "850404", "850402", "850406", "850405"};
        // Every field except one is set. Generation must fail with the code of the field left out,
        // and setting that field to null must fail with the same code.
        for (int missing = 0; missing < codes.length; missing++) {
            X509CertGenerator g = new X509CertGenerator();
            for (int field = 0; field < codes.length; field++) {
                if (field != missing) {
                    fields[field].set(g, true);
                }
            }
            assertPKI(codes[missing], () -> g.generateX509Cert(ca.getPrivate(), s));
            // A local copy is needed because a lambda can only use effectively final variables,
            // and the loop index changes.
            Setter missingField = fields[missing];
            assertPKI(codes[missing], () -> missingField.set(g, false));
        }
        // An algorithm the generator does not accept is refused when it is set, with 850400.
        assertPKI("850400", () -> new X509CertGenerator().setSignatureAlg("MD5withRSAEncryption"));
        // The cast picks the String overload of setSerialNumber, which must also refuse null with
        // 850402.
        assertPKI("850402", () -> new X509CertGenerator().setSerialNumber((String) null));
        // A subject of only a blank is refused like a missing one.
        assertPKI("850401", () -> new X509CertGenerator().setSubject(" "));
    }

    /**
     * Declares PKIException so the lambdas can call setters that throw it.
     */
    interface Setter {
        void set(X509CertGenerator g, boolean on) throws PKIException;
    }
}
