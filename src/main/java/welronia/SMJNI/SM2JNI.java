/*
 * Wraps the native SM2 routines in JNISM2 with argument checks: every key, hash and signature
 * array must be non-null and exactly 32 bytes, or a SecurityException is thrown before any native
 * call. Each method returns the native call's boolean result unchanged. Only quickVerify hashes on
 * the Java side: it builds the SM3 digest with BouncyCastle, then hands it to the same native
 * verify that verify uses.
 */
package welronia.SMJNI;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import org.bouncycastle.crypto.digests.SM3Digest;

import welronia.jni.JNISM2;

import java.math.BigInteger;

public final class SM2JNI {

    /**
     * The caller supplies all three arrays. The checks run in the order d, pubX, pubY, so the
     * first bad argument decides the message.
     */
    public static boolean generateKeypair(byte[] d, byte[] pubX, byte[] pubY) throws Exception {
        if (d == null || (d.length != 32)) {
            throw new SecurityException("null or length not allowed for d");
        }
        if (pubX == null || (pubX.length != 32)) {
            throw new SecurityException("null or length not allowed for pubX");
        }
        if (pubY == null || (pubY.length != 32)) {
            throw new SecurityException("null or length not allowed for pubY");
        }
        return JNISM2.generateKeypair(d, pubX, pubY);
    }

    /**
     * Takes a precomputed 32-byte hash rather than the message, so any Z prefix must already be
     * folded into it.
     */
    public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) throws Exception {
        if (hash == null || (hash.length != 32)) {
            throw new SecurityException("null or length not allowed for hash");
        }
        if (d == null || (d.length != 32)) {
            throw new SecurityException("null or length not allowed for d");
        }
        if (r == null || (r.length != 32)) {
            throw new SecurityException("null or length not allowed for r");
        }
        if (s == null || (s.length != 32)) {
            throw new SecurityException("null or length not allowed for s");
        }
        return JNISM2.sign(hash, d, r, s);
    }

    /**
     * Arguments reach the native call in the order r, s, pubX, pubY, hash, but hash is checked
     * first.
     */
    public static boolean verify(byte[] r, byte[] s, byte[] pubX, byte[] pubY, byte[] hash) throws Exception {
        if (hash == null || (hash.length != 32)) {
            throw new SecurityException("null or length not allowed for hash");
        }
        if (r == null || (r.length != 32)) {
            throw new SecurityException("null or length not allowed for r");
        }
        if (s == null || (s.length != 32)) {
            throw new SecurityException("null or length not allowed for s");
        }
        if (pubX == null || (pubX.length != 32)) {
            throw new SecurityException("null or length not allowed for pubX");
        }
        if (pubY == null || (pubY.length != 32)) {
            throw new SecurityException("null or length not allowed for pubY");
        }
        return JNISM2.verify(r, s, pubX, pubY, hash);
    }

    public static boolean calculateSM2ZValue(byte[] pubX, byte[] pubY, byte[] userID, byte[] Z) throws Exception {
        if (pubX == null || (pubX.length != 32)) {
            throw new SecurityException("null or length not allowed for pubX");
        }
        if (pubY == null || (pubY.length != 32)) {
            throw new SecurityException("null or length not allowed for pubY");
        }
        if (Z == null || (Z.length != 32)) {
            throw new SecurityException("null or length not allowed for  Z");
        }
        // A null userID falls back to the SM2Params default. A non-null ID of any length,
        // including empty, is passed through unchecked.
        byte[] realUserID;
        if (userID == null) {
            realUserID = SM2Params.getDefaultuserid();
        } else {
            realUserID = userID;
        }
        return JNISM2.calculateZValue(pubX, pubY, realUserID, Z);
    }

    public boolean quickVerify(byte[] r, byte[] s, byte[] pubX, byte[] pubY, byte[] sourceData, boolean bWithZValue) throws Exception {
        if (r == null || (r.length != 32)) {
            throw new SecurityException("null or length not allowed for r");
        }
        if (s == null || (s.length != 32)) {
            throw new SecurityException("null or length not allowed for s");
        }
        if (pubX == null || (pubX.length != 32)) {
            throw new SecurityException("null or length not allowed for pubX");
        }
        if (pubY == null || (pubY.length != 32)) {
            throw new SecurityException("null or length not allowed for pubY");
        }
        // Only null is rejected, so an empty sourceData is hashed normally.
        if (sourceData == null) {
            throw new SecurityException("null or length not allowed for sourceData");
        }
        byte[] hash = new byte[32];
        SM3Digest digest = new SM3Digest();
        // With the flag set, the digest input is Z followed by the data. Without it, the signature
        // must cover SM3 of the raw data alone.
        if (bWithZValue) {
            // Signum 1 reads each coordinate as unsigned, so a leading byte 0x80 yields a positive
            // value, not a negative one.
            byte[] z = SM2Params.calcZ(new BigInteger(1, pubX), new BigInteger(1, pubY));
            digest.update(z, 0, z.length);
        }
        digest.update(sourceData, 0, sourceData.length);
        // SM3 output is 32 bytes, which matches the length the native verify requires.
        digest.doFinal(hash, 0);

        return JNISM2.verify(r, s, pubX, pubY, hash);
    }
}
