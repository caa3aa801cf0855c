package cfca.asn1.parser;

import cfca.sm2rsa.common.CBCParam;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts a file to a stream in BIG_FILE_BUFFER chunks, never holding it whole; out is closed at the end.
 */
public final class BigFileEncrypt {

    private BigFileEncrypt() {
    }

    /** The block cipher with PKCS7 padding, in CBC mode when param is given, else in ECB. */
    public static void bigFileBlockEncrypt(byte[] key, BlockCipher engine, CBCParam param, File in, OutputStream out)
            throws IOException {
        // stream closes the cipher stream after the last chunk, which writes the padding block and
        // closes out.
        BigFileCipherUtil.stream(in, new CipherOutputStream(out, BigFileCipherUtil.blockCipher(true, engine, key, param)));
    }

    public static void bigFileRC4Encrypt(byte[] key, File in, OutputStream out) throws IOException {
        RC4Engine rc4 = new RC4Engine();
        rc4.init(true, new KeyParameter(key));
        // RC4 output is as long as the file, since there is no padding.
        BigFileCipherUtil.stream(in, new CipherOutputStream(out, rc4));
    }
}
