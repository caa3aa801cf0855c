package cfca.x509.certificate;

import static cfca.util.CertMaker.session;
import static cfca.x509.certificate.CertTestSupport.*;
import static org.junit.Assert.*;

import cfca.util.cipher.lib.Session;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.Test;

import java.net.InetAddress;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class X509CertValidatorTest {

    static final String[] SM2_RSA = {"SM3withSM2", "SHA256withRSAEncryption"};

    @Test
    public void validatesCertificatesOfTrustedCas() throws Exception {
        for (String alg : SM2_RSA) {
            Session s = session(DEVICES[0]);
            KeyPair ca = keys(s, alg), bcCa = bcKeys(alg), other = keys(s, alg), user = keys(s, alg);
            byte[] caDer = cert(s, alg, CA, ca, CA, ca.getPublic(), 1, true, null);
            // The issuer name "CN=Renamed" matches no trusted certificate, so validation has to
            // find the CA by something other than the name.
            X509Cert byKeyId = new X509Cert(cert(s, alg, "CN=Renamed", ca, USER, user.getPublic(), 2, true, null));
            X509Cert byName = new X509Cert(cert(s, alg, CA, ca, USER, user.getPublic(), 3, false, null));
            // Names the trusted CA as issuer but is signed with another key, so it must fail.
            X509Cert forged = new X509Cert(cert(s, alg, CA, other, USER, user.getPublic(), 4, false, null));
            // Its issuer is not in the trust map.
            X509Cert untrusted = new X509Cert(cert(s, alg, "CN=Other", other, USER, user.getPublic(), 5, true, null));
            // A CA and user pair built by BouncyCastle. It is trusted beside the first CA further
            // down, so the map must hold both and check signatures it did not make.
            X509Cert bcCaCert = new X509Cert(bcCert(bcAlg(alg), "CN=BC", bcCa, "CN=BC", bcCa.getPublic(), 6));
            X509Cert bcUser = new X509Cert(bcCert(bcAlg(alg), "CN=BC", bcCa, USER, user.getPublic(), 7));
            String caFile = file(caDer);
            X509Cert caCert = new X509Cert(caDer);
            // Each pass clears the map first. The false check then proves nothing is trusted
            // before that pass's overload loads the CA from a certificate, an array, a file path
            // or a list of paths.
            for (int overload = 0; overload < 4; overload++) {
                X509CertValidator.clearTrustCertsMap();
                assertFalse(X509CertValidator.validateCertSign(byName) || X509CertValidator.validateCertSign(byKeyId));
                if (overload == 0) {
                    X509CertValidator.updateTrustCertsMap(caCert);
                } else if (overload == 1) {
                    X509CertValidator.updateTrustCertsMap(new X509Cert[]{caCert});
                } else if (overload == 2) {
                    X509CertValidator.updateTrustCertsMap(caFile);
                } else {
                    X509CertValidator.updateTrustCertsMap(new ArrayList(Collections.singletonList(caFile)));
                }
                assertTrue(alg + overload, X509CertValidator.validateCertSign(byName) && X509CertValidator.validateCertSign(byKeyId));
            }
            X509CertValidator.updateTrustCertsMap(bcCaCert);
            assertTrue(alg, X509CertValidator.validateCertSign(bcUser));
            assertFalse(X509CertValidator.validateCertSign(forged) || X509CertValidator.validateCertSign(untrusted));
            // Loading trust from a missing file must fail.
            assertPKI(null, () -> X509CertValidator.updateTrustCertsMap(caFile + ".none"));
        }
    }

    @Test
    public void verifiesCertDate() throws Exception {
        Session s = session(DEVICES[1]);
        KeyPair ca = keys(s, "SM3withSM2");
        long now = System.currentTimeMillis();
        // Offsets from now for notBefore and notAfter: {-DAY, DAY} contains now, {-2DAY, -DAY} has
        // expired and {DAY, 2DAY} has not started. Only the first must pass.
        long[][] spans = {{-DAY, DAY}, {-2 * DAY, -DAY}, {DAY, 2 * DAY}};
        for (int i = 0; i < spans.length; i++) {
            X509Cert c = new X509Cert(cert(s, "SM3withSM2", CA, ca, CA, ca.getPublic(), 1,
                    new Date(now + spans[i][0]), new Date(now + spans[i][1]), false, null));
            assertEquals(i == 0, X509CertValidator.verifyCertDate(c));
        }
    }

    @Test
    public void checksRevocationByCrlFileAndLdap() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // Turning off the schema lets the server take the cRLDistributionPoint entry and the
        // ;binary attribute without schema checks.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, which is read back with getListenPort to build
        // the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try {
            ldap.add("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test"));
            for (String alg : SM2_RSA) {
                String url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=" + alg + ",o=test?certificateRevocationList;binary";
                Session s = session(DEVICES[1]);
                KeyPair ca = keys(s, alg), user = keys(s, alg), other = keys(s, alg);
                // The CA goes into the shared trust map because the CRL must be signed by a
                // trusted issuer.
                X509CertValidator.updateTrustCertsMap(new X509Cert(cert(s, alg, CA, ca, CA, ca.getPublic(), 1, true, null)));
                X509Cert revoked = new X509Cert(cert(s, alg, CA, ca, USER, user.getPublic(), 10, true, url));
                X509Cert good = new X509Cert(cert(s, alg, CA, ca, USER, user.getPublic(), 11, true, url));
                // The CRL lists 9, 10 and 12. Serial 10 is revoked and serial 11 is not.
                byte[] crl = crl(bcAlg(alg), CA, ca, null, 9, 10, 12);
                String crlFile = file(crl);
                assertFalse(X509CertValidator.verifyCertByCRLOutLine(revoked, crlFile));
                assertTrue(X509CertValidator.verifyCertByCRLOutLine(good, crlFile));

                assertTrue(X509CertValidator.getCRLPointName(good).contains(url));
                // The entry does not exist yet, so the lookup must fail.
                assertPKI(null, () -> X509CertValidator.verifyCertByLDAP(good));
                ldap.add("cn=" + alg + ",o=test", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", alg),
                        new Attribute("certificateRevocationList;binary", crl));
                assertFalse(alg, X509CertValidator.verifyCertByLDAP(revoked));
                assertTrue(alg, X509CertValidator.verifyCertByLDAP(good));
                // a URL without query part is read to its end; one without port goes to 389, where nothing listens
                assertTrue(X509CertValidator.verifyCertByLDAP(new X509Cert(cert(s, alg, CA, ca, USER, user.getPublic(), 11, true,
                        url.substring(0, url.indexOf('?'))))));
                assertPKI(null, () -> X509CertValidator.verifyCertByLDAP(new X509Cert(cert(s, alg, CA, ca, USER, user.getPublic(), 11,
                        true, url.replace(":" + ldap.getListenPort(), "")))));
                // a CRL that the trusted issuer did not sign is refused
                ldap.modify("cn=" + alg + ",o=test", new Modification(ModificationType.REPLACE, "certificateRevocationList;binary",
                        crl(bcAlg(alg), CA, other, null)));
                assertPKI(null, () -> X509CertValidator.verifyCertByLDAP(revoked));
            }
        } finally {
            // In finally, so the listener is shut down even when an assertion fails.
            ldap.shutDown(true);
        }
    }

    /** A distribution point is needed, and one naming an ldap:// URL. */
    @Test
    public void refusesCertificatesWithoutLdapCrlPoint() throws Exception {
        Session s = session(DEVICES[0]);
        KeyPair ca = keys(s, "SM3withSM2");
        // A certificate with no distribution point and one whose point is only an http URL must
        // both be refused.
        for (String url : new String[]{null, "http://127.0.0.1/ca.crl"}) {
            X509Cert c = new X509Cert(cert(s, "SM3withSM2", CA, ca, CA, ca.getPublic(), 1, false, url));
            assertPKI(null, () -> X509CertValidator.getCRLPointName(c));
        }
    }
}
