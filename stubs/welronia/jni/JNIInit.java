/*
 * Stand-in for the native library welronia.jni, which can't be had: Java code with the calls the
 * library makes, doing the real SM2/SM3 work through BouncyCastle.
 */
package welronia.jni;

/**
 * Starts up and shuts down the native library; the stand-in has nothing to start.
 */
public final class JNIInit {

    public static void initOpenSSL() {
    }

    public static void unInitOpenSSL() {
    }
}
