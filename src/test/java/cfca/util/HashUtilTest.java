/*
 * Checks that every SM2 and RSA hash entry point of HashUtil agrees. SM2 hashes of the same key,
 * user ID and data must match across the BouncyCastle and JNI paths and across byte-array and file
 * input. RSA hashes must match the JDK's MessageDigest, both plain and as a DER DigestInfo. Input
 * comes from the fixed-seed DATA array, which the file helper writes to a temporary file when a
 * path is needed. The last test pins which exception each kind of refused input raises.
 */
package cfca.util;

import cfca.sadk.signature.sm2.BCSoftSM2;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

public class HashUtilTest {

    /**
     * 20000 bytes of input shared by all tests; the static initializer fills it once, before any
     * test runs.
     */
    static final byte[] DATA = new byte[20000];

    static {
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(DATA);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sm3OfAbc() throws Exception {
        // The expected SM3 digest of the three ASCII bytes "abc", as hex.
        String abc = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(abc, Hex.toHexString(HashUtil.sm2HashMessageWithoutZValue_BC("abc".getBytes())));
        assertEquals(abc, Hex.toHexString(HashUtil.sm2HashMessageWithoutZValue_JNI("abc".getBytes())));
        // With the Z value turned off the key is not used, so a null key is passed.
        assertEquals(abc, Hex.toHexString(HashUtil.sm2HashMessage(null, "abc".getBytes(), false)));
    }

    /** Every SM2 hash, message and file, BC and JNI, gives one value per (key, ID, data). */
    @Test
    public void sm2HashesAgree() throws Exception {
        // A fresh key is made each run, so every assertion below compares hashes with each other
        // rather than with fixed values.
        SM2PublicKey pub = (SM2PublicKey) BCSoftSM2.generateKeyPair().getPublic();
        // The BC methods take the coordinates as unsigned BigIntegers; the JNI methods take the
        // raw byte arrays.
        BigInteger x = new BigInteger(1, pub.getPubX());
        BigInteger y = new BigInteger(1, pub.getPubY());
        String f = file(DATA);
        byte[] withZ = HashUtil.sm2HashMessage(pub, DATA, true);
        assertArrayEquals(withZ, HashUtil.sm2HashFile(pub, f, true));
        // A hash under a user ID other than the default, which must differ from the default-ID
        // hash.
        byte[] other = HashUtil.sm2HashMessageWithZValue_BC("ALICE123@YAHOO.COM".getBytes(), DATA, x, y);
        assertFalse(Arrays.equals(withZ, other));
        for (String id : new String[]{null, "1234567812345678", "ALICE123@YAHOO.COM"}) {
            byte[] userId = id == null ? null : id.getBytes();
            byte[] expected = id == null || id.startsWith("1234") ? withZ : other;
            assertArrayEquals(id, expected, HashUtil.sm2HashMessageWithZValue_BC(userId, DATA, x, y));
            assertArrayEquals(id, expected, HashUtil.sm2HashMessageWithZValue_JNI(userId, DATA, pub.getPubX(), pub.getPubY()));
            assertArrayEquals(id, expected, HashUtil.sm2HashFileWithZValue_BC(userId, f, x, y));
            assertArrayEquals(id, expected, HashUtil.sm2HashFileWithZValue_JNI(userId, f, pub.getPubX(), pub.getPubY()));
        }
        // Without Z the hash depends on the data alone, so it must differ from withZ and the five
        // variants below must all equal it.
        byte[] noZ = HashUtil.sm2HashMessage(pub, DATA, false);
        assertFalse(Arrays.equals(withZ, noZ));
        assertArrayEquals(noZ, HashUtil.sm2HashMessageWithoutZValue_BC(DATA));
        assertArrayEquals(noZ, HashUtil.sm2HashMessageWithoutZValue_JNI(DATA));
        assertArrayEquals(noZ, HashUtil.sm2HashFileWithoutZValue_BC(f));
        assertArrayEquals(noZ, HashUtil.sm2HashFileWithoutZValue_JNI(f));
        assertArrayEquals(noZ, HashUtil.sm2HashFile(null, f, false));
    }

    /** Both names of each hash; the DER form is the PKCS#1 DigestInfo prefix followed by the hash. */
    @Test
    public void rsaHashes() throws Exception {
        String f = file(DATA);
        // Columns: the short mechanism name, the signature-style name, the JDK digest name used
        // for the reference value, and the hex prefix that precedes the digest in the DER form.
        String[][] hashes = {
                {"SHA1", "SHA1withRSAEncryption", "SHA-1", "3021300906052b0e03021a05000414"},
                {"SHA256", "SHA256withRSAEncryption", "SHA-256", "3031300d060960864801650304020105000420"},
                {"SHA512", "SHA512withRSA", "SHA-512", "3051300d060960864801650304020305000440"},
                {"MD5", "MD5withRSAEncryption", "MD5", "3020300c06082a864886f70d020505000410"}};
        for (String[] h : hashes) {
            byte[] hash = MessageDigest.getInstance(h[2]).digest(DATA);
            // For example, the SHA1 row gives a 15-byte prefix followed by the 20-byte digest, 35
            // bytes in all.
            String der = h[3] + Hex.toHexString(hash);
            // i is 0 and then 1, so both names in a row must select the same digest.
            for (int i = 0; i < 2; i++) {
                Mechanism m = new Mechanism(h[i]);
                assertArrayEquals(h[i], hash, HashUtil.rsaHashMessage(DATA, m));
                assertArrayEquals(h[i], hash, HashUtil.rsaHashFile(f, m));
                assertEquals(h[i], der, Hex.toHexString(HashUtil.rsaHashMessageDER(DATA, m)));
                assertEquals(h[i], der, Hex.toHexString(HashUtil.rsaHashFileDER(f, m)));
            }
        }
    }

    @Test
    public void refusesEmptyOrUnknownInput() throws Exception {
        Mechanism sha1 = new Mechanism("SHA1");
        String empty = tmp.newFile().getPath();
        String missing = new File(tmp.getRoot(), "missing").getPath();
        byte[] b = new byte[32];
        // An empty message is refused rather than hashed.
        assertThrows(PKIException.class, () -> HashUtil.rsaHashMessage(new byte[0], sha1));
        // SHA384 has no row in rsaHashes, and the DER form refuses it.
        assertThrows(PKIException.class, () -> HashUtil.rsaHashMessageDER(DATA, new Mechanism("SHA384")));
        // An empty file is refused like an empty array, and a missing file is refused too.
        assertThrows(PKIException.class, () -> HashUtil.rsaHashFile(empty, sha1));
        assertThrows(PKIException.class, () -> HashUtil.rsaHashFileDER(missing, sha1));
        // Empty data with the Z value is refused on both the BC and the JNI path.
        assertThrows(PKIException.class, () -> HashUtil.sm2HashMessageWithZValue_BC(null, new byte[0], BigInteger.ONE, BigInteger.ONE));
        assertThrows(PKIException.class, () -> HashUtil.sm2HashMessageWithZValue_JNI(null, new byte[0], b, b));
        assertThrows(PKIException.class, () -> HashUtil.sm2HashFileWithZValue_JNI(null, missing, b, b));
        // These two raise other exception types than PKIException: a null key with Z requested
        // gives IllegalArgumentException, and a missing file without Z gives SecurityException.
        assertThrows(IllegalArgumentException.class, () -> HashUtil.sm2HashMessage(null, DATA, true));
        assertThrows(SecurityException.class, () -> HashUtil.sm2HashFile(null, missing, false));
    }

    /**
     * Writes data to a new file in the rule's folder, which JUnit deletes after each test, and
     * returns its path.
     */
    String file(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f.getPath();
    }
}
