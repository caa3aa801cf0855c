/*
 * Static helpers that pull X.509 certificates out of .sm2 files, PKCS#12 data, JKS stores, P7b
 * bundles and PKCS#7 signed data, write P7b files, read extension contents, and classify
 * certificates as SM2-signed or CA. Methods that read or parse a source reject a null source with
 * IllegalArgumentException and hand the parsing to the internal tool classes. Several of them
 * catch any failure and rethrow it as PKIException carrying only the original message. No state is
 * kept between calls.
 */
package cfca.util;

import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.FileUtil;
import cfca.internal.tool.InitKeyStore;
import cfca.internal.tool.P7b;
import cfca.internal.tool.PKCS12;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import cfca.sm.algorithm.SM2Pfx;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;
import cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

public class CertUtil {

    /**
     *   查询证书某个扩展项内容。
     */
    public static byte[] getCertExtensionData(X509Cert cert, String oid) throws PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("null not allowed for cert");
        }
        if (oid == null) {
            throw new IllegalArgumentException("null not allowed for oid");
        }
        try {
            // The extension bytes still begin with a DER tag and length; the steps below strip
            // that header and return only the content, or null when the certificate lacks the OID.
            byte[] extension = cert.getExtensionByteData(new ASN1ObjectIdentifier(oid));
            if (extension == null) {
                return null;
            }
            // With the top bit of the length byte clear, the byte is the length itself, so the
            // content starts at offset 2; for 04 05 followed by five bytes, those five bytes are
            // returned.
            byte b = extension[1];
            int blen = b & 0x80;
            if (blen == 0) {
                byte[] ret = new byte[extension.length - 2];
                System.arraycopy(extension, 2, ret, 0, extension.length - 2);
                return ret;
            } else {
                // In long form the low seven bits count the length bytes that follow, so for 04 82
                // 01 2C the value of blen is 2 and the content starts at offset 4. Input too short
                // for its header fails here and is rethrown as PKIException.
                blen = b & 0x7f;
                byte[] ret = new byte[extension.length - 2 - blen];
                System.arraycopy(extension, 2 + blen, ret, 0, extension.length - 2 - blen);
                return ret;
            }
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 从.sm2文件中获取证书。
     */
    public static X509Cert getCertFromSM2(String sm2Path) throws PKIException {
        if (sm2Path == null) {
            throw new IllegalArgumentException("null not allowed for sm2Path");
        }
        ASN1InputStream asn1InputStream = null;
        try {
            FileInputStream fis = new FileInputStream(sm2Path);
            byte[] data;
            try {
                data = new byte[fis.available()];
                fis.read(data);
            } finally {
                fis.close();
            }
            // Base64 text is normalised by convertBase64 and then decoded, so the file may hold
            // either Base64 or raw DER.
            boolean isB64 = ASN1Parser.isBase64Encode(data);
            if (isB64) {
                data = ASN1Parser.convertBase64(data);
                data = Base64.decode(data);
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data);

            asn1InputStream = new ASN1InputStream(bis);
            // Only the first ASN.1 object is parsed as an SM2Pfx, and only its public certificate
            // is returned.
            SM2Pfx object = SM2Pfx.getInstance(asn1InputStream.readObject());
            return object.getPublicCert();
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        } finally {
            // Closing also runs on failure; an IOException from close is rethrown as PKIException
            // and replaces any exception already in flight.
            if (asn1InputStream != null) {
                try {
                    asn1InputStream.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage());
                }
            }
        }
    }

    /**
     * 获取P12证书中的证书。
     */
    public static X509Cert getCertFromPfx(String pfxPath, String pfxPWD) throws PKIException {
        if (pfxPath == null) {
            throw new IllegalArgumentException("null not allowed for pfxPath");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxPath);
        // pfxPWD is not null-checked, so a null password fails here with NullPointerException. The
        // store is loaded and then decrypted before its certificates are read.
        pkcs12.decrypt(pfxPWD.toCharArray());
        // Only the first certificate is returned, and any others in the store are ignored.
        return pkcs12.getCerts()[0];
    }

    /**
     * 获取P12证书中的证书。
     */
    public static X509Cert getCertFromPfx(byte[] pfxData, String pfxPWD) throws PKIException {
        if (pfxData == null) {
            throw new IllegalArgumentException("null not allowed for pfxData");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxData);
        // Same load, decrypt and first-certificate steps as the path overload, with raw bytes as
        // the source.
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getCerts()[0];
    }

    /**
     * 获取P12证书中的证书。
     */
    public static X509Cert getCertFromPfx(InputStream inputStream, String pfxPWD) throws PKIException {
        if (inputStream == null) {
            throw new IllegalArgumentException("null not allowed for inputStream");
        }
        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(inputStream);
        // Same steps again, with the store read from the caller's stream.
        pkcs12.decrypt(pfxPWD.toCharArray());
        return pkcs12.getCerts()[0];
    }

    /**
     * 获取JKS证书中的证书。
     */
    public static X509Cert getCertFromJks(String jksFilePath, String jksPWD, String alias) throws PKIException {
        if (jksFilePath == null) {
            throw new IllegalArgumentException("null not allowed for jksFilePath");
        }
        if (alias == null) {
            throw new IllegalArgumentException("null not allowed for alias");
        }
        try {
            // The keystore is opened with jksPWD, and the named entry's certificate is re-encoded
            // into an X509Cert.
            KeyStore keyStore = InitKeyStore.initJKSKeyStore(jksFilePath, jksPWD);
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                // This PKIException is caught just below and rethrown with the same message.
                throw new PKIException("no such alias cert!");
            }
            return new X509Cert(certificate.getEncoded());
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 解析P7b文件。
     */
    public static X509Cert[] parseP7b(String filePath) throws PKIException {
        if (filePath == null) {
            throw new IllegalArgumentException("null not allowed for filePath");
        }
        try {
            // FileUtil reads the whole file, and the bytes are then parsed as in the byte-array
            // overload.
            return P7b.parseP7b(FileUtil.getBytesFromFile(filePath));
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 解析P7b数据。
     */
    public static X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
        if (p7bData == null) {
            throw new IllegalArgumentException("null not allowed for p7bData");
        }
        try {
            return P7b.parseP7b(p7bData);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 生成P7b文件。
     */
    public static void generateP7bFile(X509Cert[] certs, String saveFilePath) throws PKIException {
        if (certs == null) {
            throw new IllegalArgumentException("null not allowed for certs");
        }
        try {
            P7b.generateP7bFile(certs, saveFilePath);
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 判断是否是国密证书。
     */
    public static boolean isSM2Cert(X509Cert cert) {
        // Compares the OID of the algorithm that signed this certificate with SM3-with-SM2, so the
        // result reflects the issuer's signature rather than the subject key; null gives false.
        return cert != null && cert.getCertStructure().getSignatureAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.sm3_with_SM2);
    }

    /**
     * 判断是否是CA证书。
     */
    public static boolean isCACert(X509Cert cert) throws PKIException {
        boolean isCA = false;
        if (cert != null) {
            // A null certificate, or one without basic constraints, counts as not CA.
            BasicConstraints bcs = cert.getBasicConstraints();
            if (bcs != null) {
                isCA = bcs.isCA();
            }
        }
        return isCA;
    }

    /**
     * 从P7签名数据中获取签名证书。
     */
    public static X509Cert getSignerCertFromP7SignData(byte[] p7SignData) throws PKIException {
        if (p7SignData == null) {
            throw new IllegalArgumentException("null not allowed for p7SignData");
        }
        PKCS7SignedData2 pkcs7SignedData = new PKCS7SignedData2(null);
        // The input is loaded as Base64-encoded PKCS#7, and the signer's certificate is taken from
        // the parsed data.
        pkcs7SignedData.loadBase64(p7SignData);
        return pkcs7SignedData.getSignerX509Cert();
    }
}
