package cfca.sm2rsa.common;

/**
 * Holds constants only; the buffer is 64 * 1024 = 65,536 bytes.
 */
public final class GlobalVariable {

    /** The buffer size, in bytes, for streaming files. */
    public static final int BIG_FILE_BUFFER = 64 * 1024;

    private GlobalVariable() {
    }
}
