/*
 * Tests the digital-envelope utilities for messages, files and signed-then-enveloped messages,
 * mixing the BouncyCastle and JNI Sessions so that what one writes the other must open. setUp runs
 * once for the class: it initializes both devices and makes three SM2 and three RSA key pairs with
 * certificates. Indices 0 and 1 act as recipients and, where it is used, index 2 as an outsider.
 * Refusals are checked through assertRefused by matching text in the exception or its cause. One
 * test also opens envelopes written by BouncyCastle's own CMS stream generator.
 */
package cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.rsa.envelope.RSAEnvelopeUtil;
import cfca.sm2.envelope.SM2EnvelopeUtil;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.SymmetricAlgorithm;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import cfca.x509.certificate.X509CertGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static and filled once by setUp, so every test shares the same sessions, key pairs and
     * certificates.
     */
    static Session bc;
    static Session jni;
    static KeyPair[] sm2 = new KeyPair[3];
    static KeyPair[] rsa = new KeyPair[3];
    static X509Cert[] sm2Certs = new X509Cert[3];
    static X509Cert[] rsaCerts = new X509Cert[3];

    @BeforeClass
    public static void setUp() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        // The JNI device needs its native library, so every test in this class does too.
        JCrypto.getInstance().initialize("JNI_LIB", null);
        bc = JCrypto.getInstance().openSession("JSOFT_LIB");
        jni = JCrypto.getInstance().openSession("JNI_LIB");
        for (int i = 0; i < 3; i++) {
            sm2[i] = bc.generateKeyPair(new Mechanism("SM2"), 256);
            // SM2 certificates get serials 1 to 3 and RSA ones 11 to 13, so no serial is shared
            // between the two sets.
            sm2Certs[i] = cert(sm2[i], "SM3withSM2", i + 1);
            rsa[i] = bc.generateKeyPair(new Mechanism("RSA"), 1024);
            rsaCerts[i] = cert(rsa[i], "SHA256withRSAEncryption", i + 11);
        }
    }

    /**
     * Issuer is fixed at "CN=CA" but each certificate is signed with its own private key. The
     * subject key identifier is the single byte of the serial, which tells the certificates apart.
     */
    static X509Cert cert(KeyPair pair, String signAlg, int serial) throws Exception {
        X509CertGenerator gen = new X509CertGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setIssuer("CN=CA");
        gen.setSubject("CN=R" + serial);
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlg(signAlg);
        gen.addExtension(Extension.create(Extension.subjectKeyIdentifier, false,
                new SubjectKeyIdentifier(new byte[] { (byte) serial })));
        return new X509Cert(gen.generateX509Cert(pair.getPrivate(), bc));
    }

    File source(int length) throws Exception {
        byte[] data = new byte[length];
        // Seeding with the length makes the content repeatable, so equal lengths give equal bytes.
        new Random(length).nextBytes(data);
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    void assertSameFile(File expected, String actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(new File(actual).toPath()));
    }

    /**
     * Indices 0 and 1 are SM4 and pair with SM2 keys; the rest pair with RSA keys, which the a < 2
     * tests in each loop depend on.
     */
    static final String[] ALGS = { SymmetricAlgorithm.SM4_CBC, SymmetricAlgorithm.SM4_ECB,
            SymmetricAlgorithm.DESede_CBC, SymmetricAlgorithm.DESede_ECB, SymmetricAlgorithm.RC4 };

    /**
     * Lets a lambda throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * The AssertionError from fail is an Error, not an Exception, so it escapes the catch and a
     * missing refusal fails the test.
     */
    static void assertRefused(String expected, Call call) {
        try {
            call.run();
            fail("not refused: " + expected);
        } catch (Exception e) {
            assertTrue(e.toString() + " " + e.getCause(), (e + " " + e.getCause()).contains(expected));
        }
    }

    /** Job 1: messages to two recipients who both open them, through both Sessions; a third is refused. */
    @Test
    public void envelopeMessages() throws Exception {
        byte[] msg = "message".getBytes();
        for (int a = 0; a < ALGS.length; a++) {
            KeyPair[] keys = a < 2 ? sm2 : rsa;
            X509Cert[] certs = a < 2 ? sm2Certs : rsaCerts;
            X509Cert[] two = { certs[0], certs[1] };
            // One envelope without a Session and one written through the JNI Session.
            byte[][] envs = { EnvelopeUtil.envelopeMessage(msg, ALGS[a], two),
                    EnvelopeUtil.envelopeMessage(msg, ALGS[a], two, jni) };
            for (int e = 0; e < 2; e++) {
                // Recipient 0 opens each envelope with the BC Session and recipient 1 with the JNI
                // one, so either session must read what either one wrote.
                assertArrayEquals(msg, EnvelopeUtil.openEvelopedMessage(envs[e], keys[0].getPrivate(), certs[0], bc));
                assertArrayEquals(msg, EnvelopeUtil.openEvelopedMessage(envs[e], keys[1].getPrivate(), certs[1], jni));
            }
            // Key 2 belongs to neither listed certificate, so no recipient info matches.
            assertRefused("can not find the receiver",
                    () -> EnvelopeUtil.openEvelopedMessage(envs[0], keys[2].getPrivate(), certs[2], bc));
            // An algorithm name outside ALGS is refused when the envelope is made.
            assertRefused("can not support this", () -> EnvelopeUtil.envelopeMessage(msg, "AES/CBC/PKCS7Padding", two));
        }
    }

    /** Job 2: files larger than BIG_FILE_BUFFER, each algorithm, both overloads; empty or cut files refused. */
    @Test
    public void envelopeFiles() throws Exception {
        // Three times the buffer size plus 5, so the data does not split evenly into buffer-sized
        // pieces.
        File src = source(3 * GlobalVariable.BIG_FILE_BUFFER + 5);
        String env = tmp.getRoot() + "/env";
        String out = tmp.getRoot() + "/out";
        for (int a = 0; a < ALGS.length; a++) {
            KeyPair[] keys = a < 2 ? sm2 : rsa;
            X509Cert[] certs = a < 2 ? sm2Certs : rsaCerts;
            X509Cert[] two = { certs[0], certs[1] };
            EnvelopeUtil.envelopeFile(src.getPath(), env, ALGS[a], two);
            // Each algorithm is written without a Session and opened by recipient 1 through BC,
            // then written through JNI and opened by recipient 0 through JNI.
            EnvelopeUtil.openEnvelopedFile(env, out, keys[1].getPrivate(), certs[1], bc);
            assertSameFile(src, out);
            EnvelopeUtil.envelopeFile(src.getPath(), env, ALGS[a], two, jni);
            EnvelopeUtil.openEnvelopedFile(env, out, keys[0].getPrivate(), certs[0], jni);
            assertSameFile(src, out);
        }
        // After the loop, env holds the last one written, an RC4 envelope for the RSA
        // certificates, and half of it must be refused with 850935.
        String cut = tmp.getRoot() + "/cut";
        byte[] whole = Files.readAllBytes(new File(env).toPath());
        Files.write(new File(cut).toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertRefused("850935",
                () -> EnvelopeUtil.openEnvelopedFile(cut, out, rsa[0].getPrivate(), rsaCerts[0], bc));
        String empty = tmp.newFile().getPath();
        // A zero-length source is refused with a message containing "empty".
        assertRefused("empty", () -> EnvelopeUtil.envelopeFile(empty, env, ALGS[0], sm2Certs));
        // a plaintext that stays in the output buffer until the end, written to a full disk
        EnvelopeUtil.envelopeFile(source(1000).getPath(), env, ALGS[2], rsaCerts);
        // /dev/full fails every write with a no-space IOException, so the test needs a system that
        // has that device; the error must reach the caller and not be swallowed.
        assertRefused("No space left",
                () -> EnvelopeUtil.openEnvelopedFile(env, "/dev/full", rsa[0].getPrivate(), rsaCerts[0], bc));
    }

    /** Job 4: signed and enveloped messages come back; a changed signature is refused with 850604. */
    @Test
    public void envelopeSignedMessages() throws Exception {
        byte[] msg = "signed message".getBytes();
        String[][] cases = { { "SM3withSM2", SymmetricAlgorithm.SM4_CBC }, { "SHA256withRSAEncryption",
                SymmetricAlgorithm.DESede_CBC } };
        for (int c = 0; c < cases.length; c++) {
            KeyPair[] keys = c == 0 ? sm2 : rsa;
            X509Cert[] certs = c == 0 ? sm2Certs : rsaCerts;
            X509Cert[] to = { certs[1] };
            // Signs with pair 0 and envelopes only to certificate 1, then opens with the other
            // Session.
            byte[] env = EnvelopeUtil.envelopeMS(msg, cases[c][0], keys[0].getPrivate(), certs[0], cases[c][1],
                    to, bc);
            assertArrayEquals(msg, EnvelopeUtil.openEnvelopedMS(env, keys[1].getPrivate(), certs[1], jni));

            // the signer's signature of another message in place of the source's
            Mechanism m = new Mechanism(cases[c][0]);
            // An attached package whose content is msg but whose signature covers "other".
            byte[] p7 = new PKCS7SignedData2(bc).packageSignedData(true, null, msg,
                    bc.sign(m, keys[0].getPrivate(), "other".getBytes()), m, new X509Cert[] { certs[0] });
            // Enveloped as a plain message, so the envelope opens fine and only the signature
            // check inside openEnvelopedMS fails.
            byte[] changed = EnvelopeUtil.envelopeMessage(p7, cases[c][1], to);
            assertRefused("850604", () -> EnvelopeUtil.openEnvelopedMS(changed, keys[1].getPrivate(), certs[1], bc));
        }
    }

    /** Job 5: the RSA and SM2 envelope utils called directly, with and without a Session. */
    @Test
    public void rsaAndSM2EnvelopeUtils() throws Exception {
        byte[] msg = "message".getBytes();
        X509Cert[] r = { rsaCerts[0] };
        X509Cert[] s = { sm2Certs[0] };
        String des = SymmetricAlgorithm.DESede_CBC;
        String sm4 = SymmetricAlgorithm.SM4_CBC;
        // Each util is called without a Session and with the JNI one, and each envelope is opened
        // in the same mode it was made in.
        assertArrayEquals(msg, RSAEnvelopeUtil.openEvelopedMessage(RSAEnvelopeUtil.envelopeMessage(msg, des, r),
                rsa[0].getPrivate(), r[0]));
        assertArrayEquals(msg, RSAEnvelopeUtil.openEvelopedMessage(RSAEnvelopeUtil.envelopeMessage(msg, des, r, jni),
                rsa[0].getPrivate(), r[0], jni));
        assertArrayEquals(msg, SM2EnvelopeUtil.openEvelopedMessage(SM2EnvelopeUtil.envelopeMessage(msg, sm4, s),
                sm2[0].getPrivate(), s[0]));
        assertArrayEquals(msg, SM2EnvelopeUtil.openEvelopedMessage(SM2EnvelopeUtil.envelopeMessage(msg, sm4, s, jni),
                sm2[0].getPrivate(), s[0], jni));

        File src = source(1000);
        String env = tmp.getRoot() + "/env";
        String out = tmp.getRoot() + "/out";
        RSAEnvelopeUtil.envelopeFile(src.getPath(), env, des, r);
        RSAEnvelopeUtil.openEnvelopedFile(env, out, rsa[0].getPrivate(), r[0]);
        assertSameFile(src, out);
        RSAEnvelopeUtil.envelopeFile(src.getPath(), env, des, r, jni);
        RSAEnvelopeUtil.openEnvelopedFile(env, out, rsa[0].getPrivate(), r[0], jni);
        assertSameFile(src, out);
        SM2EnvelopeUtil.envelopeFile(src.getPath(), env, sm4, s);
        SM2EnvelopeUtil.openEnvelopedFile(env, out, sm2[0].getPrivate(), s[0]);
        assertSameFile(src, out);
        SM2EnvelopeUtil.envelopeFile(src.getPath(), env, sm4, s, jni);
        SM2EnvelopeUtil.openEnvelopedFile(env, out, sm2[0].getPrivate(), s[0], jni);
        assertSameFile(src, out);
    }

    /** Job 3: DESede-CBC files BouncyCastle's stream generator wrote in several chunks and in one. */
    @Test
    public void openBouncyCastleStreamedEnvelopes() throws Exception {
        File src = source(5000);
        // Converted to a JDK certificate, which BouncyCastle's recipient generator takes.
        X509Certificate recipient = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rsaCerts[1].getEncoded()));
        int[] bufferSizes = { 0, 8192 }; // the default writes 1000-byte chunks
        for (int i = 0; i < bufferSizes.length; i++) {
            CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
            // Size 0 means the setter is skipped and the default is kept.
            if (bufferSizes[i] > 0) {
                gen.setBufferSize(bufferSizes[i]);
            }
            File env = tmp.newFile();
            OutputStream fos = new FileOutputStream(env);
            // Everything written to os is encrypted; closing os finishes the CMS structure, and
            // only then is the file stream closed.
            OutputStream os = gen.open(fos, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build());
            os.write(Files.readAllBytes(src.toPath()));
            os.close();
            fos.close();
            String out = tmp.getRoot() + "/out" + i;
            // The same streamed file must open through RSAEnvelopeUtil with BC and through
            // EnvelopeUtil with JNI.
            RSAEnvelopeUtil.openEnvelopedFile(env.getPath(), out, rsa[1].getPrivate(), rsaCerts[1], bc);
            assertSameFile(src, out);
            EnvelopeUtil.openEnvelopedFile(env.getPath(), out, rsa[1].getPrivate(), rsaCerts[1], jni);
            assertSameFile(src, out);
        }
    }
}
