/*
 * Stand-in for the native library welronia.jni, which can't be had: Java code with the calls the
 * library makes, doing the real SM2/SM3 work through BouncyCastle.
 */
package welronia.jni;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * One hash context; init must come before update and doFinal.
 */
public class JNIHash {

    public static final int NID_ChinaSM3 = 1134;

    private SM3Digest digest;

    public void init(int nid) throws Exception {
        if (nid != NID_ChinaSM3) {
            throw new Exception("unsupported hash nid:" + nid);
        }
        digest = new SM3Digest();
    }

    public void update(byte[] data) throws Exception {
        checkInit();
        digest.update(data, 0, data.length);
    }

    /** Writes the digest into the first 32 bytes of out. */
    public void doFinal(byte[] out) throws Exception {
        checkInit();
        digest.doFinal(out, 0);
    }

    private void checkInit() throws Exception {
        if (digest == null) {
            throw new Exception("hash not initialized");
        }
    }
}
