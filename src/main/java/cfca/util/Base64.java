package cfca.util;

/**
 * Base64 of bytes, in and out; decode passes over line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * The output is ASCII bytes with no line breaks.
     */
    public static byte[] encode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.encode(data);
    }

    public static byte[] decode(byte[] data) {
        return org.bouncycastle.util.encoders.Base64.decode(data);
    }
}
