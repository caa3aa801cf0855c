/*
 * Runs each Session operation for both devices. The operations are key generation; signing and
 * verification over messages, files and precomputed hashes; SM2 signing with and without the Z
 * value; a two-part SM2 signature; and asymmetric and symmetric encryption of memory and files.
 * JUnit creates one instance per device name, and before each test open initializes both devices
 * through JCrypto. It opens s for the parameter and other for the remaining device, and generates
 * a fresh SM2 pair and RSA pair. Results are checked against the other session, BouncyCastle and
 * the JDK where a reference exists.
 */
package cfca.util.cipher.lib;

import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecurityContext;
import cfca.util.HashUtil;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Each job of a Session, run for both Sessions opened through JCrypto; "other" is the other one. */
@RunWith(Parameterized.class)
public class SessionTest {

    /**
     * Signature mechanisms; index 0 is the only SM2 one, so the tests pick the SM2 pair at index 0
     * and the RSA pair elsewhere.
     */
    static final String[] SIGN = {"SM3withSM2", "SHA1withRSAEncryption", "SHA256withRSAEncryption",
            "SHA512withRSA", "MD5withRSAEncryption"};
    /**
     * JDK names of the same algorithms, index by index; index 0 is null because the SM2 signature
     * is checked through BouncyCastle instead.
     */
    static final String[] JCA = {null, "SHA1withRSA", "SHA256withRSA", "SHA512withRSA", "MD5withRSA"};
    /**
     * Symmetric mechanisms, whose generated key lengths generatesKeyPairsAndKeys lists in the same
     * order.
     */
    static final String[] SYM = {"SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding", "DESede/CBC/PKCS7Padding",
            "DESede/ECB/PKCS7Padding", "RC4"};
    static final Mechanism SM3SM2 = new Mechanism("SM3withSM2");
    static final Mechanism SM2 = new Mechanism("SM2");
    static final byte[] MSG = "a message to sign and encrypt".getBytes();
    /**
     * The sm2p256v1 curve parameters, for the BouncyCastle signer and engine that cross-check the
     * library.
     */
    static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by JUnit from devices before open runs.
     */
    @Parameterized.Parameter
    public String device;

    Session s;
    /**
     * The session of the other device, used to check that the two implementations interoperate.
     */
    Session other;
    KeyPair sm2;
    KeyPair rsa;

    @Parameterized.Parameters(name = "{0}")
    public static Object[] devices() {
        return new Object[]{"JSOFT_LIB", "JNI_LIB"};
    }

    @Before
    public void open() throws Exception {
        // Both devices are initialized every time, so other can be opened whichever device is
        // under test.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        JCrypto.getInstance().initialize("JNI_LIB", null);
        s = JCrypto.getInstance().openSession(device);
        other = JCrypto.getInstance().openSession(device.equals("JNI_LIB") ? "JSOFT_LIB" : "JNI_LIB");
        sm2 = s.generateKeyPair(SM2, 256);
        rsa = s.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    @Test
    public void refusesUnknownDevices() {
        // The check does not depend on the parameter, so the assumption skips it for JNI_LIB.
        org.junit.Assume.assumeTrue(device.equals("JSOFT_LIB")); // not a Session's test: run it once
        assertThrows(PKIException.class, () -> JCrypto.getInstance().initialize("HSM_LIB", null));
        assertThrows(PKIException.class, () -> JCrypto.getInstance().openSession("HSM_LIB"));
    }

    @Test
    public void generatesKeyPairsAndKeys() throws Exception {
        assertTrue(sm2.getPublic() instanceof SM2PublicKey && sm2.getPrivate() instanceof SM2PrivateKey);
        assertEquals(1024, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
        KeyPair big = s.generateKeyPair(new Mechanism("RSA"), 2048);
        assertEquals(2048, ((RSAPublicKey) big.getPublic()).getModulus().bitLength());
        // A 512-bit modulus and DSA are refused, as is AES key generation below.
        assertThrows(PKIException.class, () -> s.generateKeyPair(new Mechanism("RSA"), 512));
        assertThrows(PKIException.class, () -> s.generateKeyPair(new Mechanism("DSA"), 1024));
        // Encoded key lengths in bytes, by SYM index: 16 for SM4, 24 for DESede, 16 for RC4.
        int[] lengths = {16, 16, 24, 24, 16};
        for (int i = 0; i < SYM.length; i++) {
            assertEquals(SYM[i], lengths[i], s.generateKey(new Mechanism(SYM[i])).getEncoded().length);
        }
        assertThrows(PKIException.class, () -> s.generateKey(new Mechanism("AES")));
    }

    @Test
    public void signsAndVerifies() throws Exception {
        String file = file(MSG);
        for (String m : SIGN) {
            Mechanism mech = new Mechanism(m);
            KeyPair k = m.equals("SM3withSM2") ? sm2 : rsa;
            // The digest that verifyByHash and signByHash take: the SM2 hash with the Z value for
            // SM3withSM2, the plain RSA hash otherwise.
            byte[] h = digest(m, k, MSG);
            byte[] sig = s.sign(mech, k.getPrivate(), MSG);
            assertTrue(m, s.verifySign(mech, k.getPublic(), MSG, sig));
            // The file holds the same bytes as MSG, so a signature over MSG must verify against
            // the file path, and a signature over the file must verify against MSG.
            assertTrue(m, s.verifySign(mech, k.getPublic(), file, sig));
            assertTrue(m, s.verifySign(mech, k.getPublic(), MSG, s.sign(mech, k.getPrivate(), file)));
            assertTrue(m, s.verifyByHash(mech, k.getPublic(), h, sig));
            assertTrue(m, s.verifySign(mech, k.getPublic(), MSG, s.signByHash(mech, k.getPrivate(), h)));
            assertFalse(m, s.verifySign(mech, k.getPublic(), "changed".getBytes(), sig));
            assertFalse(m, s.verifyByHash(mech, k.getPublic(), digest(m, k, "changed".getBytes()), sig));
            byte[] bad = sig.clone();
            // Flips the lowest bit of the last byte; verification must then return false rather
            // than throw.
            bad[bad.length - 1] ^= 1;
            assertFalse(m, s.verifySign(mech, k.getPublic(), MSG, bad));
            assertFalse(m, s.verifyByHash(mech, k.getPublic(), h, bad));
        }
        Mechanism dsa = new Mechanism("SHA1withDSA");
        assertThrows(PKIException.class, () -> s.sign(dsa, rsa.getPrivate(), MSG));
        assertThrows(PKIException.class, () -> s.verifySign(dsa, rsa.getPublic(), MSG, new byte[128]));
        // SHA1withDSA is refused by sign, verifySign and signByHash alike.
        assertThrows(PKIException.class, () -> s.signByHash(dsa, rsa.getPrivate(), new byte[20]));
    }

    @Test
    public void signsSm2WithoutZ() throws Exception {
        SM2PublicKey pub = (SM2PublicKey) sm2.getPublic();
        String file = file(MSG);
        // This is a global setting, so the finally block sets it back even when an assertion
        // fails; later tests sign with Z and would otherwise be affected.
        SecurityContext.setUseZValue(false);
        try {
            byte[] sig = s.sign(SM3SM2, sm2.getPrivate(), MSG);
            assertTrue(s.verifySign(SM3SM2, pub, MSG, sig));
            assertTrue(s.verifySign(SM3SM2, pub, file, s.sign(SM3SM2, sm2.getPrivate(), file)));
            // The hash given to verifyByHash must also be taken without Z to match the signature.
            assertTrue(s.verifyByHash(SM3SM2, pub, HashUtil.sm2HashMessage(pub, MSG, false), sig));
        } finally {
            SecurityContext.setUseZValue(true);
        }
    }

    @Test
    public void verifiesTwoPartySignature() throws Exception {
        SM2PublicKey pub = (SM2PublicKey) sm2.getPublic();
        byte[] h = HashUtil.sm2HashMessage(pub, MSG, true);
        // Builds the 64 bytes whose halves get signed. The first 8 bytes of h, followed by the
        // other 24 padded to 32 by p7, form a 40-byte digest inside an SM3 DigestInfo, and p7 pads
        // that DER encoding to 64 bytes. For example, p7 of 24 bytes to 32 gives 00 09, five FF
        // bytes, 00, then the 24 bytes.
        byte[] m = p7(new DigestInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE),
                concat(Arrays.copyOf(h, 8), p7(Arrays.copyOfRange(h, 8, 32), 32))).getEncoded(), 64);
        // Each 32-byte half is signed as if it were a hash, and the two signatures are joined;
        // verifySign and verifyByHash must accept the joined form for MSG, the file and h.
        byte[] sig = concat(s.signByHash(SM3SM2, sm2.getPrivate(), Arrays.copyOf(m, 32)),
                s.signByHash(SM3SM2, sm2.getPrivate(), Arrays.copyOfRange(m, 32, 64)));
        assertTrue(s.verifySign(SM3SM2, pub, MSG, sig));
        assertTrue(s.verifySign(SM3SM2, pub, file(MSG), sig));
        assertTrue(s.verifyByHash(SM3SM2, pub, h, sig));
        // Flipping one bit at offset 10 or at offset 100 must make both checks return false.
        for (int i : new int[]{10, 100}) {
            byte[] bad = sig.clone();
            bad[i] ^= 1;
            assertFalse(s.verifySign(SM3SM2, pub, MSG, bad));
            assertFalse(s.verifyByHash(SM3SM2, pub, h, bad));
        }
        // A 100-byte array is refused with PKIException instead of being answered with false.
        assertThrows(PKIException.class, () -> s.verifySign(SM3SM2, pub, MSG, new byte[100]));
    }

    /**
     * Fails the test if it runs longer than 30 seconds.
     */
    @Test(timeout = 30000)
    public void encryptsAndDecrypts() throws Exception {
        byte[] c = s.encrypt(SM2, sm2.getPublic(), MSG);
        // The SM2 ciphertext is 96 bytes longer than the plaintext, here 29 + 96 = 125.
        // otherSessionAndBouncyCastleAgree prepends 0x04 before BouncyCastle's C1C3C2 engine reads
        // it.
        assertEquals(MSG.length + 96, c.length);
        assertArrayEquals(MSG, s.decrypt(SM2, sm2.getPrivate(), c));
        // An empty plaintext is refused.
        assertThrows(PKIException.class, () -> s.encrypt(SM2, sm2.getPublic(), new byte[0]));
        Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
        assertArrayEquals(MSG, s.decrypt(pkcs1, rsa.getPrivate(), s.encrypt(pkcs1, rsa.getPublic(), MSG)));

        // Two whole BIG_FILE_BUFFER lengths plus 7 bytes, so file encryption crosses buffer
        // boundaries and ends on a partial chunk that is not a multiple of 8 or 16.
        byte[] big = random(GlobalVariable.BIG_FILE_BUFFER * 2 + 7);
        String in = file(big);
        String enc = tmp.newFile().getPath();
        String dec = tmp.newFile().getPath();
        // Declared outside the loop so that the key of the last mechanism, RC4, is still available
        // afterwards.
        Key key = null;
        for (String m : SYM) {
            // CBC needs an IV of one block, 16 bytes for SM4 and 8 for DESede; ECB and RC4 take
            // none.
            byte[] iv = m.contains("/CBC/") ? random(m.startsWith("SM4") ? 16 : 8) : null;
            Mechanism mech = iv == null ? new Mechanism(m) : new Mechanism(m, new CBCParam(iv));
            key = s.generateKey(mech);
            // BouncyCastle's cipher with the same key and IV is the reference. The key's algorithm
            // name is the text before the first slash, such as "DESede" or "RC4".
            Cipher bc = Cipher.getInstance(m, new BouncyCastleProvider());
            bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), m.split("/")[0]),
                    iv == null ? null : new IvParameterSpec(iv));
            byte[] ct = s.encrypt(mech, key, MSG);
            assertArrayEquals(m, bc.doFinal(MSG), ct);
            assertArrayEquals(m, MSG, s.decrypt(mech, key, ct));
            s.encrypt(mech, key, in, enc);
            // The file path must produce exactly the bytes that encrypting the whole array in
            // memory produces.
            assertArrayEquals(m, s.encrypt(mech, key, big), Files.readAllBytes(new File(enc).toPath()));
            s.decrypt(mech, key, enc, dec);
            assertArrayEquals(m, big, Files.readAllBytes(new File(dec).toPath()));
        }
        // A separate copy of the RC4 key for the lambdas, which cannot capture key because it is
        // reassigned.
        Key rc4 = key;
        // An RC4 key is refused for SM4, and AES is refused both in memory and for files.
        assertThrows(PKIException.class, () -> s.encrypt(new Mechanism("SM4/CBC/PKCS7Padding"), rc4, MSG));
        assertThrows(PKIException.class, () -> s.encrypt(new Mechanism("AES/ECB/PKCS7Padding"), rc4, MSG));
        assertThrows(PKIException.class, () -> s.encrypt(new Mechanism("AES/ECB/PKCS7Padding"), rc4, in, enc));
    }

    @Test
    public void otherSessionAndBouncyCastleAgree() throws Exception {
        // Signatures made by s must verify in other, and RSA signatures must also verify in the
        // JDK's Signature under the JCA name.
        for (int i = 0; i < SIGN.length; i++) {
            KeyPair k = i == 0 ? sm2 : rsa;
            byte[] sig = s.sign(new Mechanism(SIGN[i]), k.getPrivate(), MSG);
            assertTrue(SIGN[i], other.verifySign(new Mechanism(SIGN[i]), k.getPublic(), MSG, sig));
            if (i > 0) {
                Signature jca = Signature.getInstance(JCA[i]);
                jca.initVerify(rsa.getPublic());
                jca.update(MSG);
                assertTrue(SIGN[i], jca.verify(sig));
            }
        }
        SM2PublicKey pub = (SM2PublicKey) sm2.getPublic();
        // BouncyCastle's SM2Signer with plain encoding (fixed-width r and s joined) and no user ID
        // set, used to verify the library's SM3withSM2 signature.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(DOMAIN.getCurve().createPoint(
                new BigInteger(1, pub.getPubX()), new BigInteger(1, pub.getPubY())), DOMAIN));
        signer.update(MSG, 0, MSG.length);
        assertTrue(signer.verifySignature(s.sign(SM3SM2, sm2.getPrivate(), MSG)));

        byte[] c = s.encrypt(SM2, pub, MSG);
        // The ciphertext from s must decrypt both in other and in BouncyCastle's engine.
        assertArrayEquals(MSG, other.decrypt(SM2, sm2.getPrivate(), c));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(
                new BigInteger(1, ((SM2PrivateKey) sm2.getPrivate()).getD_Bytes()), DOMAIN));
        // The library's ciphertext lacks the leading 0x04 byte that BouncyCastle's engine reads
        // first, so it is added in front.
        byte[] in = concat(new byte[]{0x04}, c);
        assertArrayEquals(MSG, engine.processBlock(in, 0, in.length));
    }

    static byte[] digest(String m, KeyPair k, byte[] data) throws PKIException {
        return m.equals("SM3withSM2") ? HashUtil.sm2HashMessage((SM2PublicKey) k.getPublic(), data, true)
                : HashUtil.rsaHashMessage(data, new Mechanism(m));
    }

    /** LibUtils' padding: 00 09 FF..FF 00 || data, n bytes. */
    static byte[] p7(byte[] data, int n) {
        byte[] out = new byte[n];
        out[1] = 0x09;
        Arrays.fill(out, 2, n - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, out, n - data.length, data.length);
        return out;
    }

    /**
     * Returns a followed by b in a new array.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] random(int n) {
        byte[] out = new byte[n];
        // Fresh random bytes, used for the IVs and the large file, so each run differs.
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * Writes data to a new file in the rule's folder and returns its path.
     */
    String file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f.getPath();
    }
}
