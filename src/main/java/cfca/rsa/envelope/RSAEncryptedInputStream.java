/*
 * Wraps a source file, a key and a content algorithm as an ASN.1 object whose encoding is the
 * file's ciphertext. The constructor only checks the file and predicts the ciphertext size. The
 * first toASN1Primitive call streams the file through BigFileEncrypt into memory and caches the
 * OCTET STRING, and later calls reuse it.
 */
package cfca.rsa.envelope;

import cfca.asn1.parser.BigFileEncrypt;
import cfca.internal.tool.Mechanism_Inside;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.engines.DESedeEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

/**
 * The encrypted content of a file (DESede CBC/ECB or RC4) as an OCTET STRING; the file is encrypted
 * once, when first encoded.
 */
public class RSAEncryptedInputStream extends ASN1Object {

    private File file;
    private byte[] key;
    private Mechanism_Inside contentEncryptionAlg;
    /**
     * The expected ciphertext size, used only to presize the output buffer.
     */
    private long length;
    private DEROctetString encrypted;

    public RSAEncryptedInputStream(File sourceFile, byte[] key, Mechanism_Inside contentEncryptionAlg)
            throws PKIException {
        this.file = sourceFile;
        this.key = key;
        this.contentEncryptionAlg = contentEncryptionAlg;
        long srcLength = sourceFile.length();
        if (srcLength == 0) {
            throw new PKIException("source file is empty!");
        }
        // RC4 is a stream cipher, so the ciphertext is the same size as the plaintext. For the
        // block case, a 20-byte file gives 20 + 8 - 4 = 24 bytes, and a 16-byte file gives 16 + 8
        // - 0 = 24 bytes.
        if ("RC4".equals(contentEncryptionAlg.getMechanismType())) {
            length = srcLength;
        } else {
            // padded to the next 8-byte block boundary (at least one byte of padding)
            length = srcLength + 8 - (srcLength & 0x7);
        }
    }

    public ASN1Primitive toASN1Primitive() {
        if (encrypted != null) {
            return encrypted;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);
            encryptFile(key, contentEncryptionAlg, out);
            encrypted = new DEROctetString(out.toByteArray());
            return encrypted;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void encryptFile(byte[] key, Mechanism_Inside algName, OutputStream out) throws Exception {
        String type = algName.getMechanismType();
        if ("RC4".equals(type)) {
            BigFileEncrypt.bigFileRC4Encrypt(key, file, out);
        } else if ((type.indexOf("DESede") != -1) && (type.indexOf("CBC") != -1)) {
            BigFileEncrypt.bigFileBlockEncrypt(key, new DESedeEngine(), (CBCParam) algName.getParam(), file, out);
        } else if ((type.indexOf("DESede") != -1) && (type.indexOf("ECB") != -1)) {
            BigFileEncrypt.bigFileBlockEncrypt(key, new DESedeEngine(), null, file, out);
        } else {
            throw new Exception("can not support this algorithm to encrypt:" + type);
        }
    }
}
