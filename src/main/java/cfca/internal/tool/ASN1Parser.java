/*
 * Tells Base64 text from binary DER, strips PEM armour and white space so the Base64 can be
 * decoded, and DER-encodes BouncyCastle ASN.1 objects.
 */
package cfca.internal.tool;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;

public final class ASN1Parser {

    private ASN1Parser() {
    }

    /** Whether the bytes are Base64 text, PEM armour included, rather than DER. */
    public static boolean isBase64Encode(byte[] data) {
        // The stripped text must have a positive length that is a multiple of 4, and every
        // character must come from the Base64 alphabet, with '=' allowed only in the last two
        // places. For example, "QUI=" passes and "Q=UI" fails.
        byte[] base64 = convertBase64(data);
        if (base64.length == 0 || base64.length % 4 != 0) {
            return false;
        }
        for (int i = 0; i < base64.length; i++) {
            byte b = base64[i];
            boolean padding = b == '=' && i >= base64.length - 2;
            if (!padding && !(b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z' || b >= '0' && b <= '9' || b == '+' || b == '/')) {
                return false;
            }
        }
        return true;
    }

    /** The bare Base64 of the text: armour lines ("-----...") and white space dropped. */
    public static byte[] convertBase64(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // ISO-8859-1 maps each byte to exactly one char and back, so binary input survives the
        // round trip unchanged.
        String[] lines = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("-----")) {
                sb.append(line.replaceAll("\\s", ""));
            }
        }
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] writeDERObj2Bytes(ASN1Encodable obj) throws IOException {
        return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
