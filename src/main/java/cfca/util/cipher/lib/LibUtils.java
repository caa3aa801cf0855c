/*
 * Verifies an SM2 signature made of two halves. verifyByHash turns a digest of at least 32 bytes
 * into a 64-byte block, splits both that block and the signature into matching halves, and
 * requires each pair to verify. The digest is cut into 8 and 24 bytes, and the 24-byte part is
 * padded to 32 by P7Encoding. The 40-byte result is wrapped in an SM3 DigestInfo and padded again
 * to 64 bytes. verifySign first digests the source data with the public key and then delegates;
 * the class keeps no state.
 */
package cfca.util.cipher.lib;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.util.HashUtil;

import java.io.IOException;

class LibUtils {

    /**
     * 把摘要H拆成前8字节和后24字节，后24字节填充到32字节，
     * 拼接后按SM3 DigestInfo编码，再填充到64字节并平分为M1、M2
     */
    private static TwoParty hash(SM2PublicKey sm2PubKey, byte[] H, boolean ifWithZ)  {
        // H must hold at least 32 bytes, or the copies below throw ArrayIndexOutOfBoundsException;
        // any bytes past index 31 are ignored.
        byte[] H1 = new byte[8];
        byte[] H2 = new byte[24];
        System.arraycopy(H, 0, H1, 0, H1.length);
        System.arraycopy(H, 8, H2, 0, H2.length);
        // With 24 data bytes and length 32, H3 is 00 09, five FF bytes, 00, then H2 at offsets 8
        // to 31.
        byte[] H3 = P7Encoding(H2, 32);
        byte[] H0 = new byte[40];
        System.arraycopy(H1, 0, H0, 0, 8);
        System.arraycopy(H3, 0, H0, 8, 32);

        byte[] T = sm3DigestInfo(H0);
        // The DER DigestInfo must be at most 61 bytes to fit 64 with the three fixed pad bytes,
        // otherwise P7Encoding throws SecurityException.
        byte[] M = P7Encoding(T, 64);
        return new TwoParty(M);
    }


    // 填充格式: 00 09 FF..FF 00 || data
    private static byte[] P7Encoding(byte[] data, int encodedLength)throws SecurityException {
        // Null data, or data that cannot fit after the three fixed bytes, is rejected. The FF run
        // is encodedLength minus data length minus 3 bytes long and may be empty, as when 61 bytes
        // are encoded to 64.
        if (data != null && data.length + 3 <= encodedLength) {
            byte[] encoded = new byte[encodedLength];
            encoded[0] = 0x00;
            encoded[1] = 0x09;
            int i = 2;
            int end = encodedLength - data.length - 1;
            for (; i < end; ) {
                encoded[i++] = (byte) 0xFF;
            }
            encoded[i++] = 0x00;
            System.arraycopy(data, 0, encoded, i, data.length);
            return encoded;
        }
        throw new SecurityException("invalid data/length");
    }

    private static byte[] sm3DigestInfo(byte[] hash)throws SecurityException{
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
            DigestInfo dInfo = new DigestInfo(algId, hash);
            return dInfo.getEncoded("DER");
        } catch (IOException e) {
            throw new SecurityException(e);
        }
    }

    public final static boolean verifySign(SM2PublicKey sm2PubKey,
                                           byte[] sourceData,
                                           byte[] signData,
                                           boolean jniFlag)
            throws Exception {
        // The digest comes from the public key and the message, so the same key must be used for
        // hashing and for verifying.
        byte[] H = HashUtil.sm2HashMessage(sm2PubKey, sourceData, true);

        return verifyByHash(sm2PubKey, H, signData, jniFlag);
    }

    public static final boolean verifyByHash(SM2PublicKey sm2PubKey,
                                             byte[] H,
                                             byte[] signData,
                                             boolean jniFlag)
            throws Exception{

        //计算M1M2
        TwoParty M1M2 = LibUtils.hash(sm2PubKey, H, true);
        byte[] M1 = M1M2.getPartyOne();
        byte[] M2 = M1M2.getPartyTwo();
        //计算S1S2;
        TwoParty S1S2 = new TwoParty(signData);
        byte[] S1 = S1S2.getPartyOne();
        byte[] S2 = S1S2.getPartyTwo();

        if (jniFlag) {
            byte[] X = sm2PubKey.getPubX();
            byte[] Y = sm2PubKey.getPubY();

            // The && short-circuits, so the second half is checked only when the first passes. The
            // native path takes raw X and Y coordinates, while the BC path below takes the key
            // object.
            return SM2PackageUtil.verifyByJNI(M1, S1, X, Y) && SM2PackageUtil.verifyByJNI(M2, S2, X, Y);
        } else {
            return SM2PackageUtil.verifyByBC(M1, S1, sm2PubKey) && SM2PackageUtil.verifyByBC(M2, S2, sm2PubKey);
        }
    }


    /**
     * Splits a byte array into two equal copies. An empty array is accepted and yields two empty
     * halves.
     */
    static class TwoParty {
        private final byte[] partyOne;
        private final byte[] partyTwo;

        public TwoParty(byte[] data) throws SecurityException
        {
            if (data == null || data.length % 2 != 0) {
                throw new SecurityException("invalid data");
            }
            int partyLength = data.length / 2;
            partyOne = new byte[partyLength];
            partyTwo = new byte[partyLength];
            System.arraycopy(data, 0, partyOne, 0, partyLength);
            System.arraycopy(data, partyLength, partyTwo, 0, partyLength);
        }

        public byte[] getPartyOne() {
            return partyOne;
        }

        public byte[] getPartyTwo() {
            return partyTwo;
        }
    }

}
