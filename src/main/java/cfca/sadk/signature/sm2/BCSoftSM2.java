/*
 * Generates an SM2 key pair in Java with Bouncy Castle on the sm2p256v1 parameters and a new
 * SecureRandom, and wraps the result in the project's SM2 key types.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.security.KeyPair;
import java.security.SecureRandom;

public final class BCSoftSM2 {

    private BCSoftSM2() {
    }

    /** A new SM2 key pair of SM2PublicKey and SM2PrivateKey. */
    public static KeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2Params.sm2DomainParameters, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // ECKeyPairGenerator on EC domain parameters yields EC key parameters, so both casts hold.
        SM2PublicKey publicKey = new SM2PublicKey((ECPublicKeyParameters) pair.getPublic());
        SM2PrivateKey privateKey = new SM2PrivateKey((ECPrivateKeyParameters) pair.getPrivate());
        // Setting the public key here keeps getSM2PublicKey from computing d*G again later.
        privateKey.setSM2PublicKey(publicKey);
        return new KeyPair(publicKey, privateKey);
    }
}
