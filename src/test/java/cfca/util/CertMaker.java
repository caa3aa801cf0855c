/*
 * Builds test fixtures with an explicit BouncyCastle provider: SM2 or RSA key pairs, self-signed
 * certificates, and containers written as temporary files in a caller-given directory (PKCS12 and
 * JKS stores, a PBES2 PFX, and a .sm2 file). cert takes a pair from keyPair, and the container
 * builders take both the pair and the certificate, so tests call them in that order. session
 * initializes a device in the shared JCrypto and then opens it, and x509 turns a JCA certificate
 * into the library's X509Cert.
 */
package cfca.util;

import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.Mechanism;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.util.BigIntegers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

/** Keys, self-signed certificates and key containers for the tests, made with BouncyCastle. */
public final class CertMaker {

    /**
     * Passed to each factory directly, so the tests do not depend on a registered security
     * provider.
     */
    static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** An SM2 (sm2p256v1) or a 1024-bit RSA key pair. */
    public static KeyPair keyPair(boolean sm2) throws Exception {
        // An EC key on the sm2p256v1 named curve is what makes the pair an SM2 pair.
        KeyPairGenerator g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
        if (sm2) {
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
        } else {
            g.initialize(1024);
        }
        return g.generateKeyPair();
    }

    public static X509Certificate cert(KeyPair kp, boolean sm2, Extension... extensions) throws Exception {
        // nanoTime makes each subject distinct, so certificates made in the same test never share
        // a name; issuer and subject are the same name, making the certificate self-signed.
        X500Name name = new X500Name("CN=" + (sm2 ? "SM2" : "RSA") + " " + System.nanoTime());
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. The validity starts one minute back
        // (60000 ms) to allow for clock skew and ends one day on (86400000 ms).
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic());
        for (Extension e : extensions) {
            b.addExtension(e);
        }
        // The signature algorithm follows the key type: SM3 with SM2 for SM2 keys, SHA-256 with
        // RSA otherwise.
        byte[] der = b.build(new JcaContentSignerBuilder(sm2 ? "SM3WITHSM2" : "SHA256WITHRSA").setProvider(BC)
                .build(kp.getPrivate())).getEncoded();
        // Re-parses the DER so callers get a standard X509Certificate.
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    /** A PKCS12 or JKS file holding the key and certificate under alias "key". */
    public static File store(String type, KeyPair kp, X509Certificate c, String pwd, File dir) throws Exception {
        // BouncyCastle has no JKS store, so JKS comes from the JDK's default provider and every
        // other type comes from BC.
        KeyStore ks = "JKS".equals(type) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, BC);
        // Loading from null creates an empty store.
        ks.load(null, null);
        // The key entry and the store share one password, so a single password opens both.
        ks.setKeyEntry("key", kp.getPrivate(), pwd.toCharArray(), new Certificate[] {c});
        File f = File.createTempFile("store", "." + type, dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, pwd.toCharArray());
        }
        return f;
    }

    /**
     * A PFX as OpenSSL 3 and the JDK write it (PBES2, PBKDF2 with HMAC-SHA256, AES-256-CBC, and an
     * SHA-256 MAC): the key bag first, then a CA certificate before the key's own.
     */
    public static File pbes2Pfx(KeyPair kp, X509Certificate c, String pwd, File dir) throws Exception {
        // The same encryptor protects the key bag and the certificate bag.
        OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                .setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
                .setProvider(BC).build(pwd.toCharArray());
        // The serial's bytes serve as localKeyId on both the key and its own certificate, which is
        // how a reader can pair them.
        DEROctetString keyId = new DEROctetString(c.getSerialNumber().toByteArray());
        PKCS12SafeBag key = new JcaPKCS12SafeBagBuilder(kp.getPrivate(), enc)
                .addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId).build();
        // An unrelated RSA certificate without localKeyId, placed before the key's own, so a
        // reader cannot just take the first certificate.
        PKCS12SafeBag ca = new JcaPKCS12SafeBagBuilder(cert(keyPair(false), false)).build();
        PKCS12SafeBag own = new JcaPKCS12SafeBagBuilder(c)
                .addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, keyId).build();
        // The key bag goes into a plain data safe and both certificates into one encrypted safe,
        // with a SHA-256 MAC keyed by the same password.
        byte[] der = new PKCS12PfxPduBuilder().addData(key).addEncryptedData(enc, new PKCS12SafeBag[] {ca, own})
                .build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider(BC), pwd.toCharArray()).getEncoded();
        File f = File.createTempFile("pbes2", ".pfx", dir);
        Files.write(f.toPath(), der);
        return f;
    }

    /** A .sm2 file as SM2Pfx documents it: SEQUENCE { certificate, SM4/CBC of d under SM3(password) }. */
    public static File sm2File(KeyPair kp, X509Certificate c, String pwd, boolean base64, File dir) throws Exception {
        // SM3 of the UTF-8 password gives 32 bytes: the first 16 are the SM4 key and the last 16
        // the CBC IV.
        byte[] h = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        byte[] p = pwd.getBytes("UTF-8");
        sm3.update(p, 0, p.length);
        sm3.doFinal(h, 0);
        // The private scalar d, left-padded to exactly 32 unsigned bytes; this only works for an
        // SM2 pair, since the key is cast to ECPrivateKey.
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) kp.getPrivate()).getS());
        byte[] enc = SM2SymmetricCryptoUtil.cryptoUtil(true, Arrays.copyOf(h, 16), d,
                new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(Arrays.copyOfRange(h, 16, 32))));
        byte[] der = new DERSequence(new ASN1Encodable[] {
                org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()), new DEROctetString(enc)}).getEncoded();
        File f = File.createTempFile("key", ".sm2", dir);
        // The same DER is written either raw or Base64-encoded, so both input forms of the reader
        // can be tested.
        Files.write(f.toPath(), base64 ? Base64.encode(der) : der);
        return f;
    }

    /**
     * Each call reinitializes the device, which replaces any Session JCrypto held for it.
     */
    public static Session session(String device) throws Exception {
        JCrypto.getInstance().initialize(device, null);
        return JCrypto.getInstance().openSession(device);
    }

    /** Whether the key signs through the session and the signature verifies with the public key. */
    public static boolean signs(Session s, String mechanism, PrivateKey key, PublicKey pub) throws Exception {
        byte[] data = "message to sign".getBytes("UTF-8");
        byte[] signature = s.sign(new Mechanism(mechanism), key, data);
        // Signature and verification both run through the same Session, so a true result shows
        // that the session accepts this key type for this mechanism.
        return s.verifySign(new Mechanism(mechanism), pub, data, signature);
    }

    public static X509Cert x509(X509Certificate c) throws Exception {
        return new X509Cert(c.getEncoded());
    }
}
