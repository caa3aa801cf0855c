/*
 * Walks the file once, front to back, and builds an ASN1Node tree in which each node records its
 * offsets and lengths. Primitive contents are skipped rather than read, so memory grows with the
 * number of nodes, not with the file size. parser() then descends from ContentInfo into
 * EnvelopedData and keeps the recipientInfos and EncryptedContentInfo nodes, whose offsets later
 * let the content be read straight from the file. readNode, read and skip share the stream and
 * pos, and every offset is taken from pos. The getters return null before parser has run.
 */
package cfca.asn1.parser;

import cfca.sm2rsa.common.GlobalVariable;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the TLV tree of a ContentInfo{EnvelopedData} file, in DER or in BER with indefinite lengths
 * and a chunked encrypted content, skipping the contents of primitive nodes instead of loading them.
 */
public class EnvelopFileParser {

    private File f;

    private ASN1Node receiver_node;

    private ASN1Node encrypted_node;

    private InputStream in;

    /**
     * Count of bytes consumed from in so far. Each node's offsets are read off it, so every byte
     * must pass through read or skip.
     */
    private long pos;

    public EnvelopFileParser(File f) {
        this.f = f;
    }

    /** Parses the file and finds its recipientInfos and its EncryptedContentInfo. */
    public void parser() throws IOException {
        in = new BufferedInputStream(new FileInputStream(f), GlobalVariable.BIG_FILE_BUFFER);
        try {
            // Offsets are absolute file positions, so the count restarts with each parse.
            pos = 0;
            // ContentInfo { contentType, [0] EXPLICIT EnvelopedData }
            ASN1Node envelopedData = child(child(readNode(), 1), 0);
            // EnvelopedData { version, [0] originatorInfo OPTIONAL, recipientInfos, encryptedContentInfo, ... }
            int i = child(envelopedData, 1).tag == 0xA0 ? 2 : 1;
            // When the element after version is tagged [0], it is originatorInfo, so
            // recipientInfos and encryptedContentInfo each move one place along.
            receiver_node = child(envelopedData, i);
            encrypted_node = child(envelopedData, i + 1);
            // 0x31 is a constructed SET and 0x30 a constructed SEQUENCE; any other tag means the
            // layout is not EnvelopedData.
            if (receiver_node.tag != 0x31 || encrypted_node.tag != 0x30) {
                throw new IOException("not an enveloped data file");
            }
        } finally {
            in.close();
        }
    }

    /** The recipientInfos SET. */
    public ASN1Node getReceiver_node() {
        return receiver_node;
    }

    /** The EncryptedContentInfo SEQUENCE: content type, algorithm, [0] encrypted content. */
    public ASN1Node getEncrypted_node() {
        return encrypted_node;
    }

    /**
     * A missing child throws an IOException instead of an index error, so every malformed file
     * surfaces as the same IOException.
     */
    private static ASN1Node child(ASN1Node node, int index) throws IOException {
        if (node.childNodes.size() <= index) {
            throw new IOException("not an enveloped data file");
        }
        return (ASN1Node) node.childNodes.get(index);
    }

    private ASN1Node readNode() throws IOException {
        // read() has already moved pos past the identifier octet, hence pos - 1.
        ASN1Node node = new ASN1Node(f, read(), pos - 1);
        if ((node.tag & 0x1F) == 0x1F) { // tag number in the following octets
            while ((read() & 0x80) != 0) {
            }
        }
        // In short form the octet is the length itself, e.g. 0x25 gives 37. In long form the low
        // seven bits count the octets that follow, e.g. 0x82 0x01 0x00 gives a count of 2 and a
        // length of 256.
        long length = read();
        if (length > 0x80) {
            int count = (int) (length & 0x7F);
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | read();
            }
        } else if (length == 0x80) { // indefinite
            length = -1;
        }
        node.contentOffset = pos;
        // Bit 0x20 clear means primitive, so the contents are skipped, not parsed.
        if ((node.tag & 0x20) == 0) {
            if (length < 0) {
                throw new IOException("indefinite length on a primitive node");
            }
            skip(length);
        } else if (length < 0) {
            while (true) {
                ASN1Node child = readNode();
                if (child.tag == 0 && child.length == 2) { // end-of-contents
                    break;
                }
                node.childNodes.add(child);
            }
        } else {
            // A definite-length constructed node ends exactly length bytes after its contents
            // start, and children are read until pos reaches that end.
            long end = pos + length;
            while (pos < end) {
                node.childNodes.add(readNode());
            }
        }
        // Covers the identifier, the length octets and the contents, plus the end-of-contents
        // octets of an indefinite node.
        node.length = pos - node.offset;
        // For an indefinite node, the two end-of-contents octets just consumed are left out.
        node.contentLength = length < 0 ? pos - 2 - node.contentOffset : length;
        return node;
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("unexpected end of file");
        }
        pos++;
        return b;
    }

    private void skip(long n) throws IOException {
        // in.skip gives no error past the end of the file, so the file size is checked first.
        if (pos + n > f.length()) {
            throw new EOFException("unexpected end of file");
        }
        pos += n;
        while (n > 0) {
            n -= in.skip(n);
        }
    }
}
