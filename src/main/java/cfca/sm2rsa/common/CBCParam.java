/*
 * Holds a CBC initialization vector, keeping and returning the caller's own array.
 */
package cfca.sm2rsa.common;

public class CBCParam {

    private final byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
