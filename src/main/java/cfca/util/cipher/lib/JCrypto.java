/*
 * A singleton that keeps at most one Session per device type. initialize must run for a type
 * before openSession, which otherwise throws. Both methods are synchronized on the single
 * instance, so the map is never read while it is being changed.
 */
package cfca.util.cipher.lib;

import cfca.sm2rsa.common.PKIException;

import welronia.SMJNI.InitJNI;

import java.util.HashMap;

/**
 * Opens Sessions: "JSOFT_LIB" gives a BCSoftLib, "JNI_LIB" a JNISoftLib over the native library,
 * once the device has been initialized.
 */
public final class JCrypto {

    private static final String JSOFT_LIB = "JSOFT_LIB";

    private static final String JNI_LIB = "JNI_LIB";

    private static final JCrypto instance = new JCrypto();

    /**
     * Keyed by the device type string, so every openSession call for a type returns the same
     * Session object.
     */
    private final HashMap sessions = new HashMap();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return instance;
    }

    public synchronized void initialize(String deviceType, Object param) throws PKIException {
        if (JSOFT_LIB.equals(deviceType)) {
            // Calling initialize again for a type replaces the stored Session with a new one.
            sessions.put(deviceType, new BCSoftLib());
        } else if (JNI_LIB.equals(deviceType)) {
            // The native setup runs before the JNISoftLib is created; if it throws, the put is
            // skipped and JNI_LIB stays uninitialized.
            InitJNI.initOpenSSL();
            sessions.put(deviceType, new JNISoftLib());
        } else {
            throw new PKIException("can not support this device:" + deviceType);
        }
    }

    public synchronized Session openSession(String deviceType) throws PKIException {
        Session session = (Session) sessions.get(deviceType);
        if (session == null) {
            throw new PKIException("the device is not initialized:" + deviceType);
        }
        return session;
    }
}
