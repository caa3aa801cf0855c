/*
 * Streams data into a native SM3 hash context opened at construction. Each update appends, and
 * doFinal appends an optional last chunk, then writes the digest.
 */
package welronia.SMJNI;

import welronia.jni.JNIHash;

public class SM3JNI {

    private JNIHash hash = null;

    public SM3JNI() throws Exception {
        hash = new JNIHash();
        this.hash.init(JNIHash.NID_ChinaSM3);
    }

    public void update(byte[] data) throws Exception {
        if (data != null) {
            this.hash.update(data);
        }

    }

    public void doFinal(byte[] data, byte[] digestData) throws Exception {
        // Buffers longer than 32 bytes are accepted.
        if (digestData == null || digestData.length < 32) {
            throw new SecurityException("null or length not allowed for digestData");
        }
        if (data != null) {
            this.hash.update(data);
        }
        this.hash.doFinal(digestData);
    }

}
