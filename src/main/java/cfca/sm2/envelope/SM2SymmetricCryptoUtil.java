/*
 * Runs SM4 over a whole byte array through BigFileCipherUtil, and SM2 public-key encryption and
 * decryption with Bouncy Castle's SM2Engine on the sm2p256v1 parameters. Both methods wrap
 * failures in a PKIException that names the operation. SM2Pfx reads a failed SM4 decryption from
 * cryptoUtil as a wrong password. The SM2 ciphertext is kept in C1C3C2 order without the leading
 * point-format byte, which sm2Encrypt strips on encryption and puts back on decryption.
 */
package cfca.sm2.envelope;

import cfca.asn1.parser.BigFileCipherUtil;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.math.BigInteger;
import java.security.Key;
import java.security.SecureRandom;

/**
 * SM4 (CBC and ECB, PKCS7 padding) over byte arrays, and SM2 public-key encryption.
 */
public final class SM2SymmetricCryptoUtil {

    private SM2SymmetricCryptoUtil() {
    }

    public static byte[] cryptoUtil(boolean encrypt, byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
        String type = mechanism.getMechanismType();
        // Only these exact names are accepted; "SM4/CBC/NoPadding", for example, is refused here
        // before any cipher work.
        if (!"SM4/CBC/PKCS7Padding".equals(type) && !"SM4/ECB/PKCS7Padding".equals(type)) {
            throw new PKIException("can not support this algorithm:" + type);
        }
        try {
            return BigFileCipherUtil.crypt(encrypt, mechanism, key, data);
        } catch (Exception e) {
            throw new PKIException(type + (encrypt ? " encrypt" : " decrypt") + " failure", e);
        }
    }

    /**
     * Encrypts with an SM2PublicKey, or decrypts with an SM2PrivateKey; the ciphertext is
     * x(32)||y(32)||C3(32)||C2, 96 bytes longer than the plaintext.
     */
    public static byte[] sm2Encrypt(boolean forEncryption, Key key, byte[] data) throws PKIException {
        // C1C3C2 fixes the order as point, hash, ciphertext, and decryption must use the same
        // mode.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        try {
            if (forEncryption) {
                if (data.length == 0) { // SM2Engine never ends on an empty message
                    throw new PKIException("the SM2 plaintext is empty");
                }
                ECPublicKeyParameters pub = new ECPublicKeyParameters(((SM2PublicKey) key).getQ(), SM2Params.sm2DomainParameters);
                // Each encryption draws a new random value, so the same plaintext gives a
                // different ciphertext each time.
                engine.init(true, new ParametersWithRandom(pub, new SecureRandom()));
                byte[] encrypted = engine.processBlock(data, 0, data.length);
                // Bouncy Castle writes C1 as an uncompressed point, 0x04 followed by x and y;
                // dropping the first byte leaves x||y. For 16 bytes of plaintext the engine
                // returns 65 + 32 + 16 = 113 bytes, and 112 are returned here.
                byte[] out = new byte[encrypted.length - 1];
                System.arraycopy(encrypted, 1, out, 0, out.length);
                return out;
            }
            BigInteger d = new BigInteger(1, ((SM2PrivateKey) key).getD_Bytes());
            engine.init(false, new ECPrivateKeyParameters(d, SM2Params.sm2DomainParameters));
            byte[] in = new byte[data.length + 1];
            // Putting back the 0x04 uncompressed-point marker lets the engine decode C1 from the
            // stripped ciphertext.
            in[0] = 0x04;
            System.arraycopy(data, 0, in, 1, data.length);
            return engine.processBlock(in, 0, in.length);
        } catch (Exception e) {
            // Wrong key types, bad points and a failed C3 check all end up in this exception.
            throw new PKIException("SM2 " + (forEncryption ? "encrypt" : "decrypt") + " failure", e);
        }
    }
}
