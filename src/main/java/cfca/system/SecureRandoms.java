/*
 * A singleton that holds one process-wide SecureRandom and returns fresh random byte arrays of a
 * requested length.
 */
package cfca.system;

import java.security.SecureRandom;

/**
 * One SecureRandom shared by the library.
 */
public final class SecureRandoms {

    private static final SecureRandoms instance = new SecureRandoms();

    private final SecureRandom random = new SecureRandom();

    private SecureRandoms() {
    }

    public static SecureRandoms getInstance() {
        return instance;
    }

    public byte[] genBytes(int n) {
        // n must not be negative; zero gives an empty array.
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
