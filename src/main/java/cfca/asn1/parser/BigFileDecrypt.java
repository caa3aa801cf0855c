package cfca.asn1.parser;

import cfca.sm2rsa.common.CBCParam;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Decrypts the content of an ASN1Node to a stream, reading it from the node's file in
 * BIG_FILE_BUFFER chunks; a constructed node's chunks go through one cipher. out is closed at the end.
 */
public final class BigFileDecrypt {

    private BigFileDecrypt() {
    }

    /** The block cipher with PKCS7 padding, in CBC mode when param is given, else in ECB. */
    public static void bigFileBlockDecrypt(byte[] key, BlockCipher engine, CBCParam param, ASN1Node node,
            OutputStream out) throws IOException {
        // This overload owns raf and closes it; the overloads taking a raf leave it open.
        RandomAccessFile raf = new RandomAccessFile(node.f, "r");
        try {
            bigFileBlockDecrypt(BigFileCipherUtil.blockCipher(false, engine, key, param), node, out, raf);
        } finally {
            raf.close();
        }
    }

    public static void bigFileRC4Decrypt(byte[] key, ASN1Node node, OutputStream out) throws IOException {
        RC4Engine rc4 = new RC4Engine();
        rc4.init(false, new KeyParameter(key));
        RandomAccessFile raf = new RandomAccessFile(node.f, "r");
        try {
            bigFileRC4Decrypt(rc4, node, out, raf);
        } finally {
            raf.close();
        }
    }

    /** rc4 is initialised by the caller. */
    public static void bigFileRC4Decrypt(RC4Engine rc4, ASN1Node node, OutputStream out, RandomAccessFile raf)
            throws IOException {
        decrypt(node, raf, new CipherOutputStream(out, rc4));
    }

    /** cipher is initialised by the caller. */
    public static void bigFileBlockDecrypt(PaddedBufferedBlockCipher cipher, ASN1Node node, OutputStream out,
            RandomAccessFile raf) throws IOException {
        decrypt(node, raf, new CipherOutputStream(out, cipher));
    }

    /** Writes the node's content through cipherOut, then closes it, which finishes the cipher. */
    private static void decrypt(ASN1Node node, RandomAccessFile raf, OutputStream cipherOut) throws IOException {
        write(node, raf, cipherOut);
        // Closing happens only after every chunk: it flushes the last block, checks the padding
        // and closes out. It is not reached on failure.
        cipherOut.close();
    }

    /**
     * Only leaves are copied, in file order. The chunks of a constructed OCTET STRING therefore
     * pass through one cipher as a single stream, and chunk headers are never decrypted; chunk
     * boundaries need not fall on block boundaries.
     */
    private static void write(ASN1Node node, RandomAccessFile raf, OutputStream out) throws IOException {
        // A constructed node without children also counts as a leaf; its content is empty.
        if (node.childNodes.isEmpty()) {
            BigFileCipherUtil.copy(raf, node.contentOffset, node.contentLength, out);
        }
        for (int i = 0; i < node.childNodes.size(); i++) {
            write((ASN1Node) node.childNodes.get(i), raf, out);
        }
    }
}
