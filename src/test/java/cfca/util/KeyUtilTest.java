/*
 * Checks that KeyUtil's private keys sign data that verifies with the matching public key. The
 * keys are read from PFX, JKS or .sm2 containers, generated, or rebuilt from SM2 coordinates.
 * CertMaker builds the key pairs, certificates, containers and sessions, and performs each
 * sign-and-verify check, while KeyUtil is the code under test. The container test runs every
 * combination of key type, Session and container form.
 */
package cfca.util;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import static org.junit.Assert.*;

public class KeyUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The keys of .sm2 (a wrong password refused), PFX (path, bytes, stream; the KeyStore's and
     * PBES2/AES-256) and JKS files sign
     * through both Sessions, and the signatures verify with the certificate's key.
     */
    @Test
    public void keysFromContainersSign() throws Exception {
        // Each loaded key must work with both the software session and the JNI session.
        Session[] sessions = {CertMaker.session("JSOFT_LIB"), CertMaker.session("JNI_LIB")};
        // SM2 keys go into PFX and .sm2 files; RSA keys go into PFX and JKS files.
        for (boolean sm2 : new boolean[] {true, false}) {
            String mech = sm2 ? "SM3withSM2" : "SHA1withRSAEncryption";
            KeyPair kp = CertMaker.keyPair(sm2);
            X509Certificate c = CertMaker.cert(kp, sm2);
            // Verification uses the key read back from the certificate, so a loaded private key
            // must match what the container's certificate holds.
            PublicKey pub = CertMaker.x509(c).getPublicKey();
            // Two PFX encodings of the same key and certificate under one password.
            File[] pfxs = {CertMaker.store("PKCS12", kp, c, "pfx-pwd", tmp.getRoot()),
                CertMaker.pbes2Pfx(kp, c, "pfx-pwd", tmp.getRoot())};
            for (Session s : sessions) {
                for (File pfx : pfxs) {
                    assertTrue(CertMaker.signs(s, mech, KeyUtil.getPrivateKeyFromPFX(pfx.getPath(), "pfx-pwd"), pub));
                    assertTrue(CertMaker.signs(s, mech,
                            KeyUtil.getPrivateKeyFromPFX(Files.readAllBytes(pfx.toPath()), "pfx-pwd"), pub));
                    // Try-with-resources closes the stream even when the assertion fails.
                    try (FileInputStream in = new FileInputStream(pfx)) {
                        assertTrue(CertMaker.signs(s, mech, KeyUtil.getPrivateKeyFromPFX(in, "pfx-pwd"), pub));
                    }
                }
                if (sm2) {
                    File f = CertMaker.sm2File(kp, c, "sm2-pwd", false, tmp.getRoot());
                    assertTrue(CertMaker.signs(s, mech, KeyUtil.getPrivateKeyFromSM2(f.getPath(), "sm2-pwd"), pub));
                    try {
                        // This password differs from the right one only in its last character; the
                        // load must throw PKIException, and fail runs only if it returns.
                        KeyUtil.getPrivateKeyFromSM2(f.getPath(), "sm2-pwe");
                        fail("wrong password accepted");
                    } catch (PKIException expected) {
                    }
                } else {
                    File jks = CertMaker.store("JKS", kp, c, "jks-pwd", tmp.getRoot());
                    // "key" is the alias the lookup is given.
                    assertTrue(CertMaker.signs(s, mech, KeyUtil.getPrivateKeyFromJKS(jks.getPath(), "jks-pwd", "key"), pub));
                }
            }
        }
    }

    /**
     * Generated key pairs sign and verify; generateKey gives an SM4 key; SM2 keys rebuilt from
     * their coordinates, with and without the public ones, sign for the original public key.
     */
    @Test
    public void generatedAndRebuiltKeysSign() throws Exception {
        Session s = CertMaker.session("JSOFT_LIB");
        // A 1024-bit RSA pair from KeyUtil, signed and verified through the software session.
        KeyPair rsa = KeyUtil.generateRSAKeyPair(new Mechanism("RSA"), 1024, s);
        assertTrue(CertMaker.signs(s, "SHA256withRSAEncryption", rsa.getPrivate(), rsa.getPublic()));
        KeyPair sm2 = KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), s);
        assertTrue(CertMaker.signs(s, "SM3withSM2", sm2.getPrivate(), sm2.getPublic()));
        Key sm4 = KeyUtil.generateKey(new Mechanism("SM4/CBC/PKCS7Padding"), s);
        // 16 encoded bytes, which is a 128-bit SM4 key.
        assertEquals(16, sm4.getEncoded().length);

        SM2PublicKey pub = (SM2PublicKey) sm2.getPublic();
        byte[] d = ((SM2PrivateKey) sm2.getPrivate()).getD_Bytes();
        SM2PublicKey rebuilt = KeyUtil.getSM2PublicKey(pub.getPubX(), pub.getPubY());
        // The original private key signs, and the public key rebuilt from its coordinates must
        // verify the signature.
        assertTrue(CertMaker.signs(s, "SM3withSM2", sm2.getPrivate(), rebuilt));
        assertTrue(CertMaker.signs(s, "SM3withSM2", KeyUtil.getSM2PrivateKey(d, pub.getPubX(), pub.getPubY()), pub));
        // d alone, with null coordinates, must still give a key whose signatures verify with the
        // original public key.
        assertTrue(CertMaker.signs(s, "SM3withSM2", KeyUtil.getSM2PrivateKey(d, null, null), pub));
    }
}
