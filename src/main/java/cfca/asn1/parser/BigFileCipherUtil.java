package cfca.asn1.parser;

import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The symmetric algorithms (DESede CBC/ECB, RC4, SM4 CBC/ECB) over byte arrays and over files
 * streamed in BIG_FILE_BUFFER chunks.
 */
public final class BigFileCipherUtil {

    private BigFileCipherUtil() {
    }

    /** Writes the bare ciphertext (or plaintext) of the file in to the file out. */
    public static void bigFileBlockCipher(boolean encrypt, Mechanism mechanism, byte[] key, File in, File out)
            throws Exception {
        // out holds only the cipher output, with no IV, header or length, so decrypting it needs
        // the same key and the same CBCParam.
        OutputStream os = new FileOutputStream(out);
        try {
            stream(in, cipherStream(encrypt, mechanism, key, os));
        } finally {
            // The finally also closes os when stream fails before it has closed the cipher stream.
            os.close();
        }
    }

    /** The whole of data through the mechanism's cipher. */
    public static byte[] crypt(boolean encrypt, Mechanism mechanism, byte[] key, byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream cipherOut = cipherStream(encrypt, mechanism, key, bos);
        cipherOut.write(data);
        // Closing finishes the cipher, and the last padded block is written only here. Example: 20
        // bytes under DESede ECB or CBC give 24, while RC4 gives 20.
        cipherOut.close();
        return bos.toByteArray();
    }

    /** Streams the file through cipherOut in BIG_FILE_BUFFER chunks, then closes it, which finishes the cipher. */
    static void stream(File in, OutputStream cipherOut) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(in, "r");
        try {
            copy(raf, 0, raf.length(), cipherOut);
            // This is reached only once the whole file has been copied, so a failed read leaves
            // the cipher unfinished.
            cipherOut.close();
        } finally {
            raf.close();
        }
    }

    /** Writes length bytes of the file, from offset on, to out in BIG_FILE_BUFFER chunks. */
    static void copy(RandomAccessFile raf, long offset, long length, OutputStream out) throws IOException {
        // The buffer is never larger than length, so a length of 0 makes an empty buffer and the
        // loop reads nothing.
        byte[] buffer = new byte[(int) Math.min(GlobalVariable.BIG_FILE_BUFFER, length)];
        raf.seek(offset);
        while (length > 0) {
            // read may return fewer bytes than asked, so the loop counts down by what was actually
            // read.
            int n = raf.read(buffer, 0, (int) Math.min(buffer.length, length));
            // -1 here means the file ends before offset + length.
            if (n < 0) {
                throw new EOFException("unexpected end of file");
            }
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    /** A block cipher with PKCS7 padding, in CBC mode when param is given, else in ECB. */
    static PaddedBufferedBlockCipher blockCipher(boolean encrypt, BlockCipher engine, byte[] key, CBCParam param) {
        // PKCS7 always adds from 1 byte up to a full block, so the ciphertext is a whole number of
        // blocks. A wrong key or IV on decryption shows up as bad padding when the stream is
        // closed.
        if (param == null) {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
            cipher.init(encrypt, new KeyParameter(key));
            return cipher;
        }
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), param.getIv()));
        return cipher;
    }

    private static OutputStream cipherStream(boolean encrypt, Mechanism mechanism, byte[] key, OutputStream out)
            throws PKIException {
        // RC4 is matched exactly. Block ciphers are matched by prefix and their mode by suffix,
        // e.g. "SM4/CBC/PKCS7Padding". A null type fails every test and ends in a PKIException.
        String type = mechanism.getMechanismType();
        if ("RC4".equals(type)) {
            RC4Engine rc4 = new RC4Engine();
            rc4.init(encrypt, new KeyParameter(key));
            return new CipherOutputStream(out, rc4);
        }
        BlockCipher engine;
        if (type != null && type.startsWith("DESede/")) {
            engine = new DESedeEngine();
        } else if (type != null && type.startsWith("SM4/")) {
            engine = new SM4Engine();
        } else {
            throw new PKIException("can not support this algorithm:" + type);
        }
        if (type.endsWith("/CBC/PKCS7Padding")) {
            if (mechanism.getParam() == null) { // blockCipher would fall back to ECB
                throw new PKIException("no CBCParam for " + type);
            }
            // getParam must be a CBCParam; any other type throws ClassCastException.
            return new CipherOutputStream(out, blockCipher(encrypt, engine, key, (CBCParam) mechanism.getParam()));
        }
        if (type.endsWith("/ECB/PKCS7Padding")) {
            return new CipherOutputStream(out, blockCipher(encrypt, engine, key, null));
        }
        throw new PKIException("can not support this algorithm:" + type);
    }
}
