/*
 * Loads private keys from SM2 key files, PKCS#12 data and JKS stores, asks a Session to generate
 * RSA, SM2 or symmetric keys, and builds SM2 key objects on the SM2 curve from raw coordinates and
 * scalars. Each public method first rejects null arguments with IllegalArgumentException and then
 * delegates. The SM2 and JKS loaders rethrow failures as PKIException, and key-pair generation
 * failures are wrapped in SecurityException. No state is kept between calls.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.InitKeyStore;
import cfca.internal.tool.PKCS12;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm.algorithm.SM2Pfx;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;

public class KeyUtil
{
    /**
     * Reads the whole file, accepts it as either raw DER or Base64 text, parses it as an SM2Pfx
     * and decrypts the private key with sm2PWD. Any failure becomes PKIException carrying the
     * original message.
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(String sm2Path, String sm2PWD)
      throws PKIException
    {
        if (sm2Path == null) {
            throw new IllegalArgumentException("null not allowed for sm2Path");
        }
        if (sm2PWD == null) {
            throw new IllegalArgumentException("null not allowed for sm2PWD");
        }
        FileInputStream fis = null;
        ASN1InputStream ais = null;
        try {
            fis = new FileInputStream(sm2Path);
            // The array is sized by available() and filled with a single read. The stream is
            // closed immediately, since all later parsing works on the in-memory copy.
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            // Base64 content is passed through ASN1Parser.convertBase64 and then decoded to DER,
            // so text and binary files reach the same parser.
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ais = new ASN1InputStream(bis);
            SM2Pfx sm2Pfx = SM2Pfx.getInstance(ais.readObject());
            return sm2Pfx.getPrivateKey(sm2PWD);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }finally {
            if(ais != null) {
                try {
                    ais.close();
                } catch (Exception e) {
                }
            }
            // fis is already closed on the normal path; closing it again has no effect, and any
            // error is ignored.
            if(fis != null)
                try {
                    fis.close();
                }
                catch (Exception e)
                {
                }
        }
    }

    /**
     * The three getPrivateKeyFromPFX overloads differ only in where PKCS12 loads its data from. In
     * each, decrypt runs with the password before getPrivateKey is called.
     */
    public static PrivateKey getPrivateKeyFromPFX(byte[] pfxData, String pfxPWD)
            throws PKIException
    {
        if (pfxData == null) {
            throw new IllegalArgumentException("null not allowed for pfxData");
        }
        if (pfxPWD == null) {
            throw new IllegalArgumentException("null not allowed for pfxPWD");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxData);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }

    public static PrivateKey getPrivateKeyFromPFX(InputStream inputStream, String pfxPWD)
            throws PKIException
    {
        if (inputStream == null) {
            throw new IllegalArgumentException("null not allowed for inputStream");
        }
        if (pfxPWD == null) {
            throw new IllegalArgumentException("null not allowed for pfxPWD");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(inputStream);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }

    public static PrivateKey getPrivateKeyFromPFX(String pfxPath, String pfxPWD)
            throws PKIException
    {
        if (pfxPath == null) {
            throw new IllegalArgumentException("null not allowed for pfxPath");
        }
        if (pfxPWD == null) {
            throw new IllegalArgumentException("null not allowed for pfxPWD");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxPath);
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getPrivateKey();
    }

    /**
     * InitKeyStore opens the store with jksPWD, and the same password is reused to unlock the
     * entry. An absent alias makes getKey return null, which is passed back; an entry that is not
     * a private key fails the cast and surfaces as PKIException.
     */
    public static PrivateKey getPrivateKeyFromJKS(String jksFilePath, String jksPWD, String alias)
            throws PKIException
    {
        if (jksFilePath == null) {
            throw new IllegalArgumentException("null not allowed for jksFilePath");
        }
        if (jksPWD == null) {
            throw new IllegalArgumentException("null not allowed for jksPWD");
        }
        if (alias == null) {
            throw new IllegalArgumentException("null not allowed for alias");
        }
        try {
            KeyStore ks = InitKeyStore.initJKSKeyStore(jksFilePath, jksPWD);
            char[] password = jksPWD.toCharArray();
            return (PrivateKey)ks.getKey(alias, password);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * The key length is passed straight to the session. Any failure, checked or not, is wrapped in
     * an unchecked SecurityException.
     */
    public static KeyPair generateRSAKeyPair(Mechanism mechanism, int keyLength, Session session)
    {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (session == null)
            throw new IllegalArgumentException("null not allowed for session");
        try
        {
            return session.generateKeyPair(mechanism, keyLength);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    public static KeyPair generateSM2KeyPair(Mechanism mechanism, Session session) {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (session == null)
            throw new IllegalArgumentException("null not allowed for session");
        try
        {
            // SM2 key pairs are always requested at 256 bits, the size of the SM2 curve, so the
            // caller supplies no length.
            return session.generateKeyPair(mechanism, 256);
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    public static Key generateKey(Mechanism keyType, Session session) throws PKIException
    {
        if (keyType == null) {
            throw new IllegalArgumentException("null not allowed for keyType");
        }
        if (session == null) {
            throw new IllegalArgumentException("null not allowed for session");
        }
        return session.generateKey(keyType);
    }

    public static SM2PublicKey getSM2PublicKey(byte[] pubX, byte[] pubY) {
        if ((pubX == null) || (pubY == null)) {
            throw new IllegalArgumentException("null not allowed for pubX/pubY");
        }
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        // Coordinates are read as unsigned big-endian values so that a leading byte of 0x80 or
        // above is not treated as negative. normalize returns the point in affine coordinates.
        ECPoint pubPoint = params.getCurve().createPoint(new BigInteger(1, pubX), new BigInteger(1, pubY)).normalize();
        return new SM2PublicKey(new ECPublicKeyParameters(pubPoint, params));
    }

    /**
     * Builds a private key from the scalar d. When both coordinates are given they form the public
     * key; otherwise Q is computed as d·G.
     */
    public static SM2PrivateKey getSM2PrivateKey(byte[] d, byte[] pubX, byte[] pubY) {
        if (d == null) {
            throw new IllegalArgumentException("null not allowed for d");
        }
        ECDomainParameters params = SM2Params.sm2DomainParameters;

        BigInteger D = new BigInteger(1, d);
        SM2PublicKey pubKey = null;

        if ((pubX != null) && (pubY != null)) {
            pubKey = getSM2PublicKey(pubX, pubY);
        } else {
            // derive the public point Q = d * G
            FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
            // FixedPointCombMultiplier computes d·G using a precomputed comb over the generator,
            // and normalize yields the affine x and y.
            ECPoint Q = multiplier.multiply(params.getG(), D).normalize();
            pubKey = new SM2PublicKey(new ECPublicKeyParameters(Q, params));
        }
        ECPrivateKeyParameters priv = new ECPrivateKeyParameters(D, 
          params);

        SM2PrivateKey priKey = new SM2PrivateKey(priv);
        // The public key is attached to the private key only when the caller supplied both
        // coordinates.
        if ((pubX != null) && (pubY != null)) {
            priKey.setSM2PublicKey(pubKey);
        }
        return priKey;
    }
}
