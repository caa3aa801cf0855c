/*
 * Runs the Session API from end to end on the pure-Java device. The device must be initialized
 * before openSession returns a Session, and each Mechanism object is reused so that verify and
 * decrypt see the same algorithm and parameters as sign and encrypt.
 */
package cfca.example;

import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;

import org.bouncycastle.util.encoders.Hex;

import java.security.Key;
import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Opens a Session, makes an SM2 key pair, signs and verifies a message with SM3withSM2, and
 * encrypts and decrypts it with SM4/CBC/PKCS7Padding.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        byte[] message = "Hello, SM2 and SM4".getBytes("UTF-8");

        // Key size 256 matches the SM2 curve.
        KeyPair keyPair = session.generateKeyPair(new Mechanism("SM2"), 256);
        Mechanism sm3WithSM2 = new Mechanism("SM3withSM2");
        byte[] signature = session.sign(sm3WithSM2, keyPair.getPrivate(), message);
        System.out.println("signature: " + Hex.toHexString(signature));
        System.out.println("verified:  " + session.verifySign(sm3WithSM2, keyPair.getPublic(), message, signature));

        // SM4 has a 16-byte block, so CBC needs a 16-byte IV.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Mechanism sm4 = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv));
        // The key's algorithm follows from the mechanism, so it fits the SM4 cipher below.
        Key key = session.generateKey(sm4);
        byte[] encrypted = session.encrypt(sm4, key, message);
        System.out.println("encrypted: " + Hex.toHexString(encrypted));
        // Decryption works only with the same key and the same IV carried in sm4.
        System.out.println("decrypted: " + new String(session.decrypt(sm4, key, encrypted), "UTF-8"));
    }
}
