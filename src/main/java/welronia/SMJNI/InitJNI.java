/*
 * Forwards OpenSSL setup and teardown to the native JNIInit binding.
 */
package welronia.SMJNI;

import welronia.jni.JNIInit;

public final class InitJNI {

    public static void initOpenSSL() {
        JNIInit.initOpenSSL();
    }

    public static void cleanupOpenSSL() {
        JNIInit.unInitOpenSSL();
    }
}
