/*
 * Checks that X509CRL reads a CRL built by the shared test helpers the same way BouncyCastle does,
 * whether it gets DER bytes, a stream or a parsed CertificateList. It also checks revocation
 * lookup and that signature checks pass only under the issuer's key, for SM2 and RSA. A second
 * test covers an empty CRL, a key of the other algorithm, an unsupported signature algorithm and
 * unreadable input, with the error codes each one gives.
 */
package cfca.x509.certificate;

import static cfca.util.CertMaker.session;
import static cfca.x509.certificate.CertTestSupport.*;
import static org.junit.Assert.*;

import cfca.util.cipher.lib.Session;

import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

public class X509CRLTest {

    @Test
    public void readsAndVerifiesCrls() throws Exception {
        Session s = session(DEVICES[0]);
        for (String alg : new String[]{"SM3withSM2", "SHA256withRSAEncryption"}) {
            KeyPair ca = keys(s, alg), other = keys(s, alg);
            // Dropping the milliseconds (for example 1234567 ms becomes 1234000) lets the date
            // read back from the encoded CRL equal this one exactly in the check below.
            Date next = new Date(System.currentTimeMillis() / 1000 * 1000 + DAY);
            byte[] der = crl(bcAlg(alg), CA, ca, next, 0x1a, 0x2b);
            CertificateList bc = new X509CRLHolder(der).toASN1Structure();
            // The three constructors must give the same object, so every assertion in the loop
            // runs once for each of them.
            X509CRL[] crls = {new X509CRL(der), new X509CRL(new ByteArrayInputStream(der)), new X509CRL(bc)};
            for (X509CRL crl : crls) {
                assertArrayEquals(der, crl.getEncoded());
                assertEquals(CA, crl.getIssuer());
                assertEquals("c=CN,o=Test,cn=CA", crl.getIssuer(RFC4519Style.INSTANCE));
                assertEquals(bc.getThisUpdate().getDate(), crl.getThisUpdate());
                assertEquals(next, crl.getNextUpdate());
                assertArrayEquals(bc.getSignature().getBytes(), crl.getSignature());
                assertArrayEquals(bc.getTBSCertList().getEncoded(), crl.getTBSCertList());
                // A String serial is read as hex, so "2B" is 0x2b. The misses "1b" and 0x2a are
                // each one step away from a listed serial.
                assertTrue(crl.isRevoke("2B") && crl.isRevoke(BigInteger.valueOf(0x1a)));
                assertFalse(crl.isRevoke("1b") || crl.isRevoke(BigInteger.valueOf(0x2a)));
                assertTrue(alg, crl.verify(ca.getPublic()));
                // Another key of the same algorithm must give false, not an exception.
                assertFalse(alg, crl.verify(other.getPublic()));
            }
            String crlFile = file(der);
            // The static form takes file paths for the CRL and for a self-signed CA certificate.
            // It passes only when the certificate carries the key that signed the CRL, even though
            // both certificates use the same name.
            assertTrue(X509CRL.verify(crlFile, file(cert(s, alg, CA, ca, CA, ca.getPublic(), 1, true, null))));
            assertFalse(X509CRL.verify(crlFile, file(cert(s, alg, CA, other, CA, other.getPublic(), 1, true, null))));
        }
    }

    /** An empty CRL without nextUpdate; a key of the other algorithm; an unknown algorithm; bad input. */
    @Test
    public void handlesEdgeCases() throws Exception {
        Session s = session(DEVICES[1]);
        KeyPair sm2 = keys(s, "SM3withSM2"), rsa = keys(s, "SHA1withRSAEncryption");
        // A CRL with no revoked serials and a null nextUpdate.
        X509CRL empty = new X509CRL(crl("SM3WITHSM2", "CN=CA", sm2, null));
        assertNull(empty.getNextUpdate());
        assertFalse(empty.isRevoke("01") || empty.isRevoke(BigInteger.ONE));
        // Checking an SM2-signed CRL with an RSA key gives false rather than throwing.
        assertFalse(empty.verify(rsa.getPublic()));
        assertFalse(new X509CRL(crl("SHA1WITHRSA", "CN=CA", rsa, null)).verify(sm2.getPublic()));
        X509CRL sha384 = new X509CRL(crl("SHA384WITHRSA", "CN=CA", rsa, null));
        // Building the SHA384 CRL succeeds; the unsupported algorithm is only refused with 850400
        // when it is verified.
        assertPKI("850400", () -> sha384.verify(rsa.getPublic()));
        assertPKI("850416", () -> new X509CRL(new byte[]{1, 2, 3}));
        assertPKI("850416", () -> new X509CRL(new ByteArrayInputStream(new byte[0])));
        // An empty path returns false. A path to a file that does not exist is expected to fail
        // through assertPKI, with no code given.
        assertFalse(X509CRL.verify("", "x"));
        assertPKI(null, () -> X509CRL.verify(file(new byte[0]) + ".none", "x"));
    }
}
