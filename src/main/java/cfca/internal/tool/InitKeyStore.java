/*
 * Loads a JKS key store from a file path and wraps any failure as a PKIException.
 */
package cfca.internal.tool;

import cfca.sm2rsa.common.PKIException;

import java.io.FileInputStream;
import java.security.KeyStore;

public final class InitKeyStore {

    private InitKeyStore() {
    }

    /** The JKS key store at path, loaded with the password. */
    public static KeyStore initJKSKeyStore(String path, String password) throws PKIException {
        try {
            FileInputStream fis = new FileInputStream(path);
            try {
                KeyStore keyStore = KeyStore.getInstance("JKS");
                // A null password is passed on as null, which KeyStore.load accepts; it then loads
                // without checking the store's integrity.
                keyStore.load(fis, password == null ? null : password.toCharArray());
                return keyStore;
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            throw new PKIException("load JKS key store failure", e);
        }
    }
}
