/*
 * Computes message and file digests for two signature families: RSA-side hashes with SHA-1,
 * SHA-256, SHA-512 or MD5 chosen from a Mechanism's type string, optionally wrapped in a DER
 * DigestInfo, and SM3 hashes for SM2, optionally prefixed with a Z value derived from a user id
 * and public key. Each SM3 path has a Bouncy Castle variant and a native variant through JNIHash
 * and JNISM2, and both follow the same order: compute Z if wanted, feed it first, then the data,
 * then finalize into a 32-byte array. File variants stream the file through private helpers that
 * take a digest the caller has already primed. The static oidMap is filled once at class load and
 * maps digest names to OIDs for the DigestInfo encoders.
 */
package cfca.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm.algorithm.SM2CalHashZValue;
import org.bouncycastle.crypto.digests.SM3Digest;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;

import welronia.jni.JNIHash;
import welronia.jni.JNISM2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;

public class HashUtil {
    // digest algorithm name -> OID, used when building DER DigestInfo structures
    private static final HashMap oidMap;

    /**
     * Hashes the whole array in one update with the digest picked by getDigest. Null or empty
     * input and unsupported mechanisms all surface as PKIException carrying only the original
     * message. The result is 32 bytes for SHA-256, 20 for SHA-1, 64 for SHA-512 and 16 for MD5.
     */
    public static byte[] rsaHashMessage(byte[] sourceData, Mechanism mechanism)
            throws PKIException
    {
        byte[] out = null;
        try
        {
            if ((sourceData == null) || (sourceData.length == 0))
                throw new Exception("the source data is null or empty!");
            ExtendedDigest digest = getDigest(mechanism);
            digest.update(sourceData, 0, sourceData.length);
            out = new byte[digest.getDigestSize()];
            digest.doFinal(out, 0);
            return out;
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * Builds the DER DigestInfo used in RSA PKCS#1 v1.5 signatures: the raw hash from
     * rsaHashMessage paired with an AlgorithmIdentifier that has NULL parameters.
     */
    public static byte[] rsaHashMessageDER(byte[] sourceData, Mechanism mechanism)
            throws PKIException
    {
        try {
            byte[] out = rsaHashMessage(sourceData, mechanism);

            // A second digest instance is created only to read its algorithm name. For example,
            // SHA256Digest reports "SHA-256", which is the key looked up in oidMap.
            ExtendedDigest digest = getDigest(mechanism);
            AlgorithmIdentifier algId = new AlgorithmIdentifier((ASN1ObjectIdentifier)oidMap.get(digest.getAlgorithmName()), DERNull.INSTANCE);

            DigestInfo dInfo = new DigestInfo(algId, out);
            return dInfo.getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * Streams the file in chunks of GlobalVariable.BIG_FILE_BUFFER bytes so a large file is never
     * loaded whole. Any failure is rethrown as PKIException.
     */
    public static byte[] rsaHashFile(String filePath, Mechanism mechanism)
            throws PKIException
    {
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        try {
            ExtendedDigest digest = getDigest(mechanism);
            File srcFile = new File(filePath);
            // File.length() also returns 0 for a path that does not exist, so a missing file is
            // reported here as empty rather than as not found.
            if (srcFile.length() <= 0L) {
                throw new PKIException("the source file is empty!");
            }
            fis = new FileInputStream(srcFile);
            bis = new BufferedInputStream(fis);
            byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];

            // The first read happens before the loop so a stream with no data can be rejected. The
            // do-while then feeds each chunk and reads the next one until read returns -1 at end
            // of stream.
            int length = bis.read(buffer);

            if (length == -1)
                throw new Exception("the source data is null!");
            do {
                digest.update(buffer, 0, length);
                length = bis.read(buffer);
            }while (length != -1);
            byte[] out = new byte[digest.getDigestSize()];
            digest.doFinal(out, 0);
            return out;
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }finally {
            // Both streams are closed with their close errors ignored, so a close failure cannot
            // hide the result or the original exception. Closing bis also closes fis, and closing
            // fis a second time has no effect.
            if(bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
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
     * Applies the same DER wrapping as rsaHashMessageDER, but over a file. Because getDigest runs
     * first, an unsupported mechanism fails before the file is opened.
     */
    public static byte[] rsaHashFileDER(String filePath, Mechanism mechanism)
            throws PKIException
    {
        ExtendedDigest digest = getDigest(mechanism);
        byte[] out = rsaHashFile(filePath, mechanism);

        AlgorithmIdentifier algId = new AlgorithmIdentifier((ASN1ObjectIdentifier)oidMap.get(digest.getAlgorithmName()), 
          DERNull.INSTANCE);
        DigestInfo dInfo = new DigestInfo(algId, out);
        try
        {
            return dInfo.getEncoded("DER");
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * Maps both the bare hash name and the combined signature name to a new digest; for example,
     * "SHA256withRSAEncryption" yields a SHA256Digest. Matching is exact and case-sensitive.
     * Returning a fresh instance on each call means callers never share digest state.
     */
    private static ExtendedDigest getDigest(Mechanism mechanism) throws PKIException
    {
        String type = mechanism.getMechanismType();
        if ((type.equals("SHA1")) || (type.equals("SHA1withRSAEncryption")))
        return new SHA1Digest();
        if ((type.equals("SHA256")) || (type.equals("SHA256withRSAEncryption")))
        return new SHA256Digest();
        if ((type.equals("SHA512")) || (type.equals("SHA512withRSA")))
        return new SHA512Digest();
        if ((type.equals("MD5")) || (type.equals("MD5withRSAEncryption")))
        return new MD5Digest();
        throw new PKIException(
          new StringBuffer().append("can not support this algorithm:")
          .append(type).toString());
    }

    /**
     * Computes SM3(Z || data), where SM2CalHashZValue derives Z from the public point coordinates
     * and userId. The output array is 32 bytes, the SM3 digest size.
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] userId, byte[] sourceData, BigInteger pubX, BigInteger pubY)
            throws PKIException
    {
        if ((sourceData == null) || (sourceData.length == 0)) {
            throw new PKIException("the source data is null or empty!");
        }
        byte[] out = new byte[32];
        // Z must be fed before the message; reversing the two updates produces a different digest.
        byte[] z = SM2CalHashZValue.getZa(pubX, pubY, userId);
        SM3Digest digest = new SM3Digest();
        digest.update(z, 0, z.length);
        digest.update(sourceData, 0, sourceData.length);
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * Native counterpart of sm2HashMessageWithZValue_BC that takes the coordinates as byte arrays.
     * calculateZValue writes the 32-byte Z into z, which a JNIHash set up for SM3 then hashes
     * ahead of the data.
     */
    public static byte[] sm2HashMessageWithZValue_JNI(byte[] userId, byte[] sourceData, byte[] pubX, byte[] pubY)
            throws PKIException
    {
        if ((sourceData == null) || (sourceData.length == 0)) {
            throw new PKIException("the source data is null or empty!");
        }
        byte[] hash = new byte[32];
        byte[] z = new byte[32];
        // A null userId is replaced by the SM2 default user id before Z is computed.
        if (userId == null) {
            userId = SM2Params.getDefaultuserid();
        }
        try
        {
            JNISM2.calculateZValue(pubX, pubY, userId, z);
            JNIHash sm3_jni = new JNIHash();
            sm3_jni.init(JNIHash.NID_ChinaSM3);
            sm3_jni.update(z);
            sm3_jni.update(sourceData);
            sm3_jni.doFinal(hash);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
        return hash;
    }

    /**
     * Plain SM3 of the data with no Z prefix. Unlike the Z variants it does no empty check, so
     * empty input is hashed as is and null input fails with NullPointerException.
     */
    public static byte[] sm2HashMessageWithoutZValue_BC(byte[] sourceData)
            throws Exception
    {
        byte[] hash = new byte[32];
        SM3Digest digest = new SM3Digest();
        digest.update(sourceData, 0, sourceData.length);
        digest.doFinal(hash, 0);
        return hash;
    }

    /**
     * Native counterpart of sm2HashMessageWithoutZValue_BC; init is called with the SM3 identifier
     * before any update.
     */
    public static byte[] sm2HashMessageWithoutZValue_JNI(byte[] sourceData) throws Exception
    {
        byte[] hash = new byte[32];
        JNIHash sm3_jni = new JNIHash();
        sm3_jni.init(JNIHash.NID_ChinaSM3);
        sm3_jni.update(sourceData);
        sm3_jni.doFinal(hash);
        return hash;
    }

    /**
     * Primes an SM3 digest with Z and passes it to the private sm2HashFile helper, which streams
     * the file and finalizes. Any SecurityException from the helper is caught here and rethrown as
     * PKIException.
     */
    public static byte[] sm2HashFileWithZValue_BC(byte[] userId, String sourceFilePath, BigInteger pubX, BigInteger pubY)
            throws PKIException
    {
        try
        {
            byte[] zvalue = SM2CalHashZValue.getZa(pubX, pubY, userId);
            SM3Digest digest = new SM3Digest();
            digest.update(zvalue, 0, zvalue.length);
            return sm2HashFile(digest, sourceFilePath);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * Primes the digest with Z as sm2HashFileWithZValue_BC does, but through the native path, and
     * finishes in the JNIHash overload of sm2HashFile.
     */
    public static byte[] sm2HashFileWithZValue_JNI(byte[] userId, String sourceFilePath, byte[] pubX, byte[] pubY)
            throws PKIException
    {
        try
        {
            byte[] zvalue = new byte[32];
            // A null userId becomes the SM2 default id, as in sm2HashMessageWithZValue_JNI.
            if (userId == null) {
                userId = SM2Params.getDefaultuserid();
            }
            JNISM2.calculateZValue(pubX, pubY, userId, zvalue);
            JNIHash sm3_jni = new JNIHash();
            sm3_jni.init(JNIHash.NID_ChinaSM3);
            sm3_jni.update(zvalue);
            return sm2HashFile(sm3_jni, sourceFilePath);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * Starts from a fresh SM3 state, so the result equals sm2HashMessageWithoutZValue_BC applied
     * to the file's bytes. Errors arrive as SecurityException.
     */
    public static byte[] sm2HashFileWithoutZValue_BC(String sourceFilePath)
            throws Exception
    {
        SM3Digest digest = new SM3Digest();
        return sm2HashFile(digest, sourceFilePath);
    }

    public static byte[] sm2HashFileWithoutZValue_JNI(String sourceFilePath) throws Exception
    {
        JNIHash sm3_jni = new JNIHash();
        sm3_jni.init(JNIHash.NID_ChinaSM3);
        return sm2HashFile(sm3_jni, sourceFilePath);
    }

    /**
     * Hashes the data with an optional Z prefix taken from the key. A cached value from
     * getDefaultZ is used when present; otherwise SM2Params.calcZ derives Z from the public point
     * Q. Arguments are checked with IllegalArgumentException, and empty data is accepted.
     */
    public static final byte[] sm2HashMessage(SM2PublicKey sm2PublicKey, byte[] data, boolean withZ)
    {
        if (data == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }

        SM3Digest digest = new SM3Digest();
        byte[] out = new byte[32];
        // The key is required only when withZ is true, so calling with withZ=false and a null key
        // returns the plain SM3 of data.
        if (withZ) {
            if (sm2PublicKey == null) {
                throw new IllegalArgumentException("null not allowed for sm2PublicKey");
            }
            byte[] zValue = sm2PublicKey.getDefaultZ();
            if (zValue == null) {
                zValue = SM2Params.calcZ(sm2PublicKey.getQ());
            }
            digest.update(zValue, 0, zValue.length);
        }

        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return out;
    }
    /**
     * File version of sm2HashMessage: the same Z selection primes the digest before the private
     * helper streams the file.
     */
    public static final byte[] sm2HashFile(SM2PublicKey sm2PublicKey, String sourceFilePath, boolean withZ) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }
        SM3Digest digest = new SM3Digest();
        if (withZ) {
            if (sm2PublicKey == null) {
                throw new IllegalArgumentException("null not allowed for sm2PubKey");
            }
            byte[] zValue = sm2PublicKey.getDefaultZ();
            if (zValue == null) {
                zValue = SM2Params.calcZ(sm2PublicKey.getQ());
            }
            digest.update(zValue, 0, zValue.length);
        }

        return sm2HashFile(digest, sourceFilePath);
    }

    /**
     * Reads the file in 8096-byte chunks, updating with exactly rLength bytes each time, then
     * finalizes into a 32-byte array. The digest passed in may already carry a Z prefix fed by the
     * caller. Every failure, including a missing file, becomes a SecurityException with its cause
     * kept.
     */
    private static final byte[] sm2HashFile(SM3Digest digest, String sourceFilePath) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }
        byte[] hash = new byte[32];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFilePath);
            byte[] buffer = new byte[8096];
            int rLength = 0;
            // read returns -1 at end of stream, which ends the loop. An empty file skips the loop
            // and yields the digest of whatever the caller had already fed.
            while ((rLength = fis.read(buffer)) >= 0) {
                digest.update(buffer, 0, rLength);
            }
            digest.doFinal(hash, 0);
        } catch (FileNotFoundException e) {
            throw new SecurityException("doHashSM3 failure", e);
        } catch (IOException e) {
            throw new SecurityException("doHashSM3 failure", e);
        }
        catch (Exception e) {
            throw new SecurityException("doHashSM3 failure", e);
        }
        finally {
            if (fis != null)
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
        }
        return hash;
    }

    /**
     * Runs the same loop for the native hash, except that each chunk is copied into an array of
     * exactly rLength bytes, because JNIHash.update takes a whole array without offset or length.
     */
    private static final byte[] sm2HashFile(JNIHash sm3_jni, String sourceFilePath) {
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("null not allowed for data");
        }
        byte[] hash = new byte[32];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFilePath);
            byte[] buffer = new byte[8096];
            int rLength = 0;
            byte[] data = null;
            while ((rLength = fis.read(buffer)) >= 0) {
                // For example, a 20000-byte file is fed as 8096, 8096 and 3808 bytes. The last
                // copy is trimmed so that stale bytes left in the buffer are not hashed.
                data = new byte[rLength];
                System.arraycopy(buffer, 0, data, 0, data.length);
                sm3_jni.update(data);
            }
            sm3_jni.doFinal(hash);
        } catch (FileNotFoundException e) {
            throw new SecurityException("doHashSM3 failure", e);
        } catch (IOException e) {
            throw new SecurityException("doHashSM3 failure", e);
        }
        catch (Exception e) {
            throw new SecurityException("doHashSM3 failure", e);
        }
        finally {
            if (fis != null)
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
        }
        return hash;
    }

    static {
        // The keys must match the strings returned by ExtendedDigest.getAlgorithmName(), such as
        // "SHA-256", because the DER builders look OIDs up by that name.
        oidMap = new HashMap();

        oidMap.put("RIPEMD128", TeleTrusTObjectIdentifiers.ripemd128);
        oidMap.put("RIPEMD160", TeleTrusTObjectIdentifiers.ripemd160);
        oidMap.put("RIPEMD256", TeleTrusTObjectIdentifiers.ripemd256);
        oidMap.put("SHA-1", X509ObjectIdentifiers.id_SHA1);
        oidMap.put("SHA-224", NISTObjectIdentifiers.id_sha224);
        oidMap.put("SHA-256", NISTObjectIdentifiers.id_sha256);
        oidMap.put("SHA-384", NISTObjectIdentifiers.id_sha384);
        oidMap.put("SHA-512", NISTObjectIdentifiers.id_sha512);
        oidMap.put("MD2", PKCSObjectIdentifiers.md2);
        oidMap.put("MD4", PKCSObjectIdentifiers.md4);
        oidMap.put("MD5", PKCSObjectIdentifiers.md5);
    }
}
