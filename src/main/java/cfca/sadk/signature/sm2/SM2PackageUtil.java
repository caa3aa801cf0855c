/*
 * Signs a 32-byte digest e with an SM2 private key and checks r||s signatures. This is done either
 * with Bouncy Castle point arithmetic on SM2Params.sm2DomainParameters or by passing byte arrays
 * to the native SM2JNI calls. Both paths use one layout: r in bytes 0 to 31 and s in bytes 32 to
 * 63, each unsigned big-endian and left-padded; concat builds it and copy splits it. Both verify
 * methods return false rather than throwing for a null or wrong-length signature.
 */
package cfca.sadk.signature.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.system.SecureRandoms;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import welronia.SMJNI.SM2JNI;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * The SM2 signature of GM/T 0003.2 on a 32-byte digest e, as r||s (64 bytes): in Java (BC) or
 * through the native library (JNI).
 */
public final class SM2PackageUtil {

    private static final BigInteger ONE = BigInteger.valueOf(1);

    private SM2PackageUtil() {
    }

    public static byte[] encryptByBC(byte[] e, SM2PrivateKey privateKey) {
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        BigInteger n = params.getN();
        // getD_Bytes gives d as 32 unsigned bytes, read back here as a positive integer.
        BigInteger d = new BigInteger(1, privateKey.getD_Bytes());
        BigInteger eValue = new BigInteger(1, e);
        // (1 + d)^-1 mod n depends only on the key, so it is computed once, before the loop.
        // modInverse throws ArithmeticException when d + 1 is a multiple of n, for example d = n -
        // 1.
        BigInteger dPlusOneInverse = d.add(ONE).modInverse(n);
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = new BigInteger(1, SecureRandoms.getInstance().genBytes(32));
            } while (k.signum() == 0 || k.compareTo(n) >= 0);
            ECPoint kG = new FixedPointCombMultiplier().multiply(params.getG(), k).normalize();
            r = eValue.add(kG.getAffineXCoord().toBigInteger()).mod(n);
            // r = 0 and r + k = n are rejected. In a do-while, continue jumps to the always-true
            // condition, so a new k is drawn.
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            // Computes s = (1 + d)^-1 * (k - r*d) mod n. The difference k - r*d is often negative,
            // but BigInteger.mod always returns a value in [0, n - 1].
            s = dPlusOneInverse.multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return concat(r, s);
            }
        } while (true);
    }

    public static boolean verifyByBC(byte[] e, byte[] rs, PublicKey publicKey) {
        if (rs == null || rs.length != 64) {
            return false;
        }
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        BigInteger n = params.getN();
        // r and s are read as unsigned halves, so a leading zero byte in either is accepted.
        BigInteger r = new BigInteger(1, copy(rs, 0));
        BigInteger s = new BigInteger(1, copy(rs, 32));
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
            return false;
        }
        // With t = (r + s) mod n, the point s*G + t*Q has the same x as k*G for a valid signature.
        // t = 0 is refused because it would drop Q from the check.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        // Any key other than SM2PublicKey raises ClassCastException here instead of returning
        // false.
        ECPoint q = ((SM2PublicKey) publicKey).getQ();
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(params.getG(), s, q, t).normalize();
        if (point.isInfinity()) {
            return false;
        }
        // The signature holds when (e + x1) mod n gives back r.
        BigInteger expected = new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n);
        return expected.equals(r);
    }

    public static byte[] encryptByJNI(byte[] e, byte[] d) throws Exception {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // rs is built only after the native call returns true; a false return becomes a
        // SecurityException.
        if (!SM2JNI.sign(e, d, r, s)) {
            throw new SecurityException("sm2 sign failure");
        }
        byte[] rs = new byte[64];
        System.arraycopy(r, 0, rs, 0, 32);
        System.arraycopy(s, 0, rs, 32, 32);
        return rs;
    }

    public static boolean verifyByJNI(byte[] e, byte[] rs, byte[] pubX, byte[] pubY) throws Exception {
        if (rs == null || rs.length != 64) {
            return false;
        }
        // The native call receives r, s and the public key coordinates as separate arrays.
        return SM2JNI.verify(copy(rs, 0), copy(rs, 32), pubX, pubY, e);
    }

    private static byte[] copy(byte[] rs, int offset) {
        byte[] half = new byte[32];
        System.arraycopy(rs, offset, half, 0, 32);
        return half;
    }

    private static byte[] concat(BigInteger r, BigInteger s) {
        byte[] rs = new byte[64];
        // asUnsignedByteArray left-pads to 32 bytes, so an r with 31 significant bytes still fills
        // bytes 0 to 31 and s stays at offset 32.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, rs, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, rs, 32, 32);
        return rs;
    }
}
