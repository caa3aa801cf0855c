/*
 * Holds a PKCS#12 file's bytes and, after decrypt, its private key and certificates. A load method
 * must be called first to set the bytes. decrypt then checks the MAC, opens each content info,
 * sorts the safe bags into certificates and one key, orders the certificates, and turns the key
 * into a Java PrivateKey. The encrypted content infos are opened with a password-based decryptor
 * built from the same password. The getters return null before decrypt has run.
 */
package cfca.internal.tool;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.io.Streams;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * A PKCS#12 (PFX) file read with bcpkix's PKCS12PfxPdu, which opens both the legacy
 * (3DES/RC2 with SHA-1) and the PBES2 (PBKDF2 with AES) forms, where BouncyCastle 1.66's PKCS12
 * KeyStore can't derive the PBES2 key. The private key is the file's key bag, the certificates
 * its certificate bags, the key's own first.
 */
public class PKCS12 {

    /**
     * The encoded PFX set by load; decrypt parses it anew on each call.
     */
    private byte[] data;

    /**
     * Certificates in the order decrypt gives them; index 0 is taken to be the key's own.
     */
    private X509Cert[] certs;

    private PrivateKey privateKey;

    /**
     * A read error is wrapped as a PKIException; the bytes are not parsed until decrypt runs.
     */
    public void load(String path) throws PKIException {
        try {
            data = FileUtil.getBytesFromFile(path);
        } catch (Exception e) {
            throw new PKIException("read PKCS12 file failure", e);
        }
    }

    /**
     * The array is kept as given, so later changes to it are seen by decrypt.
     */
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
     * Opens the file with the password; a MAC that fails to verify is a wrong password. An SM2 key
     * comes out as an SM2PrivateKey with its certificate's public key set, an RSA key as the JDK's.
     */
    public void decrypt(char[] password) throws PKIException {
        try {
            BouncyCastleProvider bc = new BouncyCastleProvider();
            PKCS12PfxPdu pfx = new PKCS12PfxPdu(data);
            // A PFX without a MAC gets no password check here, so a wrong password shows up only
            // when something is decrypted.
            if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(bc), password)) {
                throw new PKIException("decrypt PKCS12 failure: wrong password");
            }
            // One decryptor serves both the encrypted content infos and the shrouded key bags, all
            // under the same password.
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(bc).build(password);
            List<PKCS12SafeBag> certBags = new ArrayList<PKCS12SafeBag>();
            PKCS12SafeBag keyBag = null;
            for (ContentInfo info : pfx.getContentInfos()) {
                // Only content infos of type encryptedData need the decryptor; the others are read
                // directly.
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    if (bag.getBagValue() instanceof X509CertificateHolder) {
                        certBags.add(bag);
                    } else if (keyBag == null && (bag.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo
                            || bag.getBagValue() instanceof PrivateKeyInfo)) {
                        // Only the first key bag found is kept, whether plain or shrouded; any
                        // later ones are ignored.
                        keyBag = bag;
                    }
                }
            }
            if (keyBag == null) {
                throw new PKIException("no private key in the PKCS12");
            }
            // The certificate whose localKeyId is the key's goes first; the others keep their order.
            ASN1Encodable keyId = localKeyId(keyBag);
            List<X509Cert> certList = new ArrayList<X509Cert>();
            for (PKCS12SafeBag bag : certBags) {
                X509Cert cert = new X509Cert(((X509CertificateHolder) bag.getBagValue()).getEncoded());
                // Insertion index 0 puts a matching certificate first, and every other certificate
                // goes at the end. For example, bags A, B, C with only B matching give [B, A, C].
                // When several match, the last one found ends up first.
                certList.add(keyId != null && keyId.equals(localKeyId(bag)) ? 0 : certList.size(), cert);
            }
            certs = certList.toArray(new X509Cert[0]);
            // A plain PrivateKeyInfo is used as it is; a shrouded one is decrypted with the same
            // decryptor.
            PrivateKeyInfo keyInfo = keyBag.getBagValue() instanceof PrivateKeyInfo ? (PrivateKeyInfo) keyBag.getBagValue()
                    : ((PKCS8EncryptedPrivateKeyInfo) keyBag.getBagValue()).decryptPrivateKeyInfo(decryptor);
            // Keys marked id_ecPublicKey are read as SM2: the raw scalar is taken from the
            // ECPrivateKey structure and bound to the SM2 domain parameters, whatever curve the
            // key info names.
            if (X9ObjectIdentifiers.id_ecPublicKey.equals(keyInfo.getPrivateKeyAlgorithm().getAlgorithm())) {
                SM2PrivateKey sm2PrivateKey = new SM2PrivateKey(new ECPrivateKeyParameters(
                        ECPrivateKey.getInstance(keyInfo.parsePrivateKey()).getKey(), SM2Params.sm2DomainParameters));
                // The public key comes from certs[0], which relies on the ordering above having
                // put the key's certificate first.
                sm2PrivateKey.setSM2PublicKey((SM2PublicKey) certs[0].getPublicKey());
                privateKey = sm2PrivateKey;
            } else {
                // Every other key algorithm goes to the JDK's RSA KeyFactory as PKCS#8, so a key
                // of any other type fails here and is reported as a decrypt failure.
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException("decrypt PKCS12 failure", e);
        }
    }

    /**
     * Returns the first value of the bag's localKeyId attribute, or null when the bag has none. A
     * key and a certificate belong together when these values are equal.
     */
    private static ASN1Encodable localKeyId(PKCS12SafeBag bag) {
        if (bag.getAttributes() != null) {
            for (org.bouncycastle.asn1.pkcs.Attribute attribute : bag.getAttributes()) {
                if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(attribute.getAttrType())) {
                    return attribute.getAttrValues().getObjectAt(0);
                }
            }
        }
        return null;
    }

    public X509Cert[] getCerts() {
        return certs;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
