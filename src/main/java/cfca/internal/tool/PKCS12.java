package cfca.internal.tool;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKIException;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Enumeration;

/**
 * A PKCS#12 (PFX) store read with BouncyCastle's PKCS12 KeyStore, since the JDK's can't read a key
 * on the SM2 curve. The private key is the store's key entry, the certificates its chain.
 */
public class PKCS12 {

    private byte[] data;

    private X509Cert[] certs;

    private PrivateKey privateKey;

    public void load(String path) throws PKIException {
        try {
            data = FileUtil.getBytesFromFile(path);
        } catch (Exception e) {
            throw new PKIException("read PKCS12 file failure", e);
        }
    }

    public void load(byte[] data) throws PKIException {
        this.data = data;
    }

    public void load(InputStream in) throws PKIException {
        try {
            data = Streams.readAll(in);
        } catch (Exception e) {
            throw new PKIException("read PKCS12 stream failure", e);
        }
    }

    /**
     * Opens the store with the password. An SM2 key comes out as an SM2PrivateKey with its
     * certificate's public key set, an RSA key as it is.
     */
    public void decrypt(char[] password) throws PKIException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
            keyStore.load(new ByteArrayInputStream(data), password);
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    certs = new X509Cert[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        certs[i] = new X509Cert(chain[i].getEncoded());
                    }
                    Key key = keyStore.getKey(alias, password);
                    if (key instanceof ECPrivateKey) {
                        SM2PrivateKey sm2PrivateKey = new SM2PrivateKey(new ECPrivateKeyParameters(
                                ((ECPrivateKey) key).getS(), SM2Params.sm2DomainParameters));
                        sm2PrivateKey.setSM2PublicKey((SM2PublicKey) certs[0].getPublicKey());
                        privateKey = sm2PrivateKey;
                    } else {
                        privateKey = (PrivateKey) key;
                    }
                    return;
                }
            }
            throw new PKIException("no private key in the PKCS12");
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("decrypt PKCS12 failure", e);
        }
    }

    public X509Cert[] getCerts() {
        return certs;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
