/*
 * Tests the SM2JNI and SM3JNI wrappers between one library start-up and shutdown. SM2 keys, Z
 * values and signatures made through the wrappers are checked against BouncyCastle's SM2Signer and
 * SM3Digest. quickVerify's flag must decide whether Z is hashed in with the message. The SM3
 * wrapper must hash input fed in parts, and every buffer of the wrong length, or null where data
 * is needed, must raise SecurityException.
 */
package welronia.SMJNI;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.math.BigInteger;
import java.util.Arrays;

import static org.junit.Assert.*;

public class SMJNITest {

    static final byte[] MSG = "message".getBytes();

    @BeforeClass
    public static void init() {
        // Runs once, before any test calls the wrappers.
        InitJNI.initOpenSSL();
    }

    @AfterClass
    public static void cleanup() {
        InitJNI.cleanupOpenSSL();
    }

    /** A key pair, Z and a signature over SM3(Z || m) that BouncyCastle's SM2Signer accepts. */
    @Test
    public void signsAndVerifies() throws Exception {
        // Every key, coordinate, signature half and Z buffer is 32 bytes.
        byte[] d = new byte[32], x = new byte[32], y = new byte[32], r = new byte[32], s = new byte[32];
        byte[] z = new byte[32], z2 = new byte[32];
        assertTrue(SM2JNI.generateKeypair(d, x, y));
        // A null user id must give the same Z as "1234567812345678", the default SM2 user id, and
        // any other id must give a different Z.
        assertTrue(SM2JNI.calculateSM2ZValue(x, y, null, z));
        assertTrue(SM2JNI.calculateSM2ZValue(x, y, "1234567812345678".getBytes(), z2));
        assertArrayEquals(z, z2);
        assertTrue(SM2JNI.calculateSM2ZValue(x, y, "another id".getBytes(), z2));
        assertFalse(Arrays.equals(z, z2));

        // sign takes a digest already made, here SM3(Z || message), not the message itself.
        byte[] hash = sm3(z, MSG);
        assertTrue(SM2JNI.sign(hash, d, r, s));
        assertTrue(SM2JNI.verify(r, s, x, y, hash));
        SM2JNI jni = new SM2JNI();
        // Signed over SM3(Z || m), so quickVerify passes only when its flag adds Z. The SM3(m)
        // signature further down reverses both results.
        assertTrue(jni.quickVerify(r, s, x, y, MSG, true));
        assertFalse(jni.quickVerify(r, s, x, y, MSG, false));
        X9ECParameters c = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(c.getCurve(), c.getG(), c.getN());
        // SM2Signer with no id uses the default one and works out Z from the key itself. Plain
        // encoding expects r || s as 64 bytes, so acceptance shows the wrapper hashed Z the
        // standard way.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(c.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), domain));
        signer.update(MSG, 0, MSG.length);
        // copyOf fills bytes 32 to 63 with zeros, and s is then copied over them.
        byte[] rs = Arrays.copyOf(r, 64);
        System.arraycopy(s, 0, rs, 32, 32);
        assertTrue(signer.verifySignature(rs));
        // One flipped bit in the digest must make verification fail.
        hash[0] ^= 1;
        assertFalse(SM2JNI.verify(r, s, x, y, hash));

        assertTrue(SM2JNI.sign(sm3(MSG), d, r, s));
        assertTrue(jni.quickVerify(r, s, x, y, MSG, false));
        assertFalse(jni.quickVerify(r, s, x, y, MSG, true));
    }

    @Test
    public void sm3HashesInParts() throws Exception {
        SM3JNI sm3 = new SM3JNI();
        sm3.update("a".getBytes());
        // A null update must add nothing, so the result is SM3 of "abc", as "a" then "bc".
        sm3.update(null);
        // The output buffer is longer than 32 bytes. Only the first 32 are compared.
        byte[] out = new byte[40];
        sm3.doFinal("bc".getBytes(), out);
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(out, 0, 32));
    }

    @Test
    public void refusesWrongLengths() {
        // o has the needed 32 bytes and b is one short. Each call below gets exactly one wrong
        // argument.
        byte[] o = new byte[32], b = new byte[31];
        SM2JNI jni = new SM2JNI();
        ThrowingRunnable[] calls = {
                () -> SM2JNI.generateKeypair(b, o, o), () -> SM2JNI.generateKeypair(o, b, o),
                () -> SM2JNI.generateKeypair(o, o, b),
                () -> SM2JNI.sign(b, o, o, o), () -> SM2JNI.sign(o, b, o, o), () -> SM2JNI.sign(o, o, b, o),
                () -> SM2JNI.sign(o, o, o, b),
                () -> SM2JNI.verify(b, o, o, o, o), () -> SM2JNI.verify(o, b, o, o, o),
                () -> SM2JNI.verify(o, o, b, o, o), () -> SM2JNI.verify(o, o, o, b, o),
                () -> SM2JNI.verify(o, o, o, o, b),
                () -> SM2JNI.calculateSM2ZValue(b, o, null, o), () -> SM2JNI.calculateSM2ZValue(o, b, null, o),
                () -> SM2JNI.calculateSM2ZValue(o, o, null, b),
                () -> jni.quickVerify(b, o, o, o, MSG, true), () -> jni.quickVerify(o, b, o, o, MSG, true),
                () -> jni.quickVerify(o, o, b, o, MSG, true), () -> jni.quickVerify(o, o, o, b, MSG, true),
                () -> jni.quickVerify(o, o, o, o, null, true),
                () -> new SM3JNI().doFinal(MSG, b), () -> new SM3JNI().doFinal(MSG, null)};
        for (int i = 0; i < calls.length; i++) {
            // The index in the message names the call that failed to throw.
            assertThrows("call " + i, SecurityException.class, calls[i]);
        }
    }

    /**
     * A reference SM3 from BouncyCastle over the parts joined in order, kept apart from the
     * wrappers under test.
     */
    static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] p : parts) {
            digest.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
