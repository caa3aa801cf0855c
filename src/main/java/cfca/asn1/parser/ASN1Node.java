package cfca.asn1.parser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One TLV of a file: where it lies in the file and, for a constructed node, its children.
 */
public class ASN1Node {

    /** The file the node lies in. */
    public File f;

    /** The child nodes, in file order; empty for a primitive node. */
    public List childNodes = new ArrayList();

    /** The first identifier octet. */
    int tag;

    /** Where the identifier octets start. */
    long offset;

    /** Where the contents start. */
    long contentOffset;

    /** The length of the contents, without the end-of-contents octets of an indefinite length. */
    long contentLength;

    /** The length of the whole encoding. */
    long length;

    /**
     * The lengths and contentOffset stay 0 until the parser has read the node's contents and
     * children.
     */
    ASN1Node(File f, int tag, long offset) {
        this.f = f;
        this.tag = tag;
        this.offset = offset;
    }

    /** The node's whole encoding, read from the file. */
    public byte[] getData() throws IOException {
        // The whole encoding is held in memory. readFully fails with EOFException if the file ends
        // before offset + length.
        byte[] data = new byte[(int) length];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(offset);
            raf.readFully(data);
        } finally {
            raf.close();
        }
        return data;
    }
}
