package cfca.sm.algorithm;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.HashUtil;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The content of a .sm2 file: an SM2 certificate and its private key under a password.
 * <pre>
 * SM2Pfx ::= SEQUENCE {
 *     certificate          Certificate,    -- the X.509 certificate
 *     encryptedPrivateKey  OCTET STRING    -- SM4/CBC/PKCS7Padding of d (32 bytes)
 * }
 * </pre>
 * H = SM3(the password's UTF-8 bytes); the SM4 key is H[0..16), the IV H[16..32).
 */
public class SM2Pfx {

    private final Certificate certificate;

    private final ASN1OctetString encryptedPrivateKey;

    private SM2Pfx(ASN1Sequence seq) {
        // Element 0 is the certificate and element 1 the encrypted key; later elements are
        // ignored.
        certificate = Certificate.getInstance(seq.getObjectAt(0));
        encryptedPrivateKey = ASN1OctetString.getInstance(seq.getObjectAt(1));
    }

    public static SM2Pfx getInstance(Object obj) {
        // An SM2Pfx is returned as is; anything else must parse as an ASN1Sequence.
        if (obj instanceof SM2Pfx) {
            return (SM2Pfx) obj;
        }
        return new SM2Pfx(ASN1Sequence.getInstance(obj));
    }

    public X509Cert getPublicCert() throws PKIException {
        try {
            return new X509Cert(certificate.getEncoded());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("encode certificate failure", e);
        }
    }

    /** The private key, with the certificate's public key set; a wrong password is refused. */
    public SM2PrivateKey getPrivateKey(String password) throws PKIException {
        // A null password throws NullPointerException here.
        byte[] h = HashUtil.sm2HashMessage(null, password.getBytes(StandardCharsets.UTF_8), false);
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(h, 0, key, 0, 16);
        System.arraycopy(h, 16, iv, 0, 16);
        byte[] d;
        try {
            d = SM2SymmetricCryptoUtil.cryptoUtil(false, key, encryptedPrivateKey.getOctets(),
                    new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(iv)));
        } catch (PKIException e) {
            // A padding failure under a wrong key is reported as a wrong password.
            throw new PKIException("wrong password for the SM2 private key", e);
        }
        // No public key is set yet, so getSM2PublicKey below computes d*G from the decrypted d.
        SM2PrivateKey privateKey = new SM2PrivateKey(
                new ECPrivateKeyParameters(new BigInteger(1, d), SM2Params.sm2DomainParameters));
        // The certificate key must be an SM2PublicKey, else this throws ClassCastException.
        SM2PublicKey publicKey = (SM2PublicKey) getPublicCert().getPublicKey();
        // d*G must be the certificate's key, else the password was wrong
        if (!privateKey.getSM2PublicKey().getQ().equals(publicKey.getQ())) {
            throw new PKIException("wrong password for the SM2 private key");
        }
        // Replaces d*G with the certificate's key, which holds the same point.
        privateKey.setSM2PublicKey(publicKey);
        return privateKey;
    }
}
