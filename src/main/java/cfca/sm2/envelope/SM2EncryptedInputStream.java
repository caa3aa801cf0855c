/*
 * Wraps a source file so it can sit inside an ASN.1 structure as an octet string holding the
 * file's SM4-encrypted bytes. The constructor records the file, key and mechanism, and precomputes
 * the padded ciphertext length. Encryption happens only on the first toASN1Primitive call. The
 * result is cached in the encrypted field, so later calls return the same octet string without
 * reading the file again.
 */
package cfca.sm2.envelope;

import cfca.asn1.parser.BigFileEncrypt;
import cfca.internal.tool.Mechanism_Inside;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class SM2EncryptedInputStream extends ASN1Object {

	private File file;
	private byte[] key;
	private Mechanism_Inside contentEncryptionAlg;
	private long length;
	private DEROctetString encrypted;

	public SM2EncryptedInputStream() {
	}

	/**
	 * Returns the argument only when it already is this type; anything else, null included, gives
	 * null rather than an exception.
	 */
	public static SM2EncryptedInputStream getInstance(Object obj) {
		if (obj != null && obj instanceof SM2EncryptedInputStream) {
			return (SM2EncryptedInputStream) obj;
		}
		return null;
	}

	public SM2EncryptedInputStream(File sourceFile, byte[] key, Mechanism_Inside contentEncryptionAlg)
			throws PKIException {
		this.file = sourceFile;
		this.key = key;
		this.contentEncryptionAlg = contentEncryptionAlg;
		long srcLength = sourceFile.length();
		// An empty file is rejected here, so the padding below always applies to at least one
		// byte.
		if (srcLength == 0) {
			throw new PKIException("source file is empty!");
		} else {

			// 填充到下一个16字节块边界(至少填充一个字节)
			long padd = (srcLength & 0xF);
			// Worked numbers: a 100-byte file has 100 & 0xF = 4, so the length is 100 + 16 - 4 =
			// 112. A 32-byte file has a remainder of 0, so it grows to 48.
			length = srcLength + 16 - padd;

		}
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		if (encrypted != null) {
			return encrypted;
		}
		try {

			// The buffer's initial size comes from the precomputed padded length, cast to int.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) length);

			encryptFile(key, contentEncryptionAlg, out);
			encrypted = new DEROctetString(out.toByteArray());
			return encrypted;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions are wrapped because toASN1Primitive cannot declare them; runtime
			// exceptions pass through unchanged.
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	private void encryptFile(byte[] key, Mechanism_Inside algName, OutputStream out) throws Exception {

		// The mode is chosen by substring tests on the mechanism name. CBC passes the mechanism's
		// CBCParam, ECB passes null parameters, and any other name throws.
		if ((algName.getMechanismType().indexOf("SM4") != -1) && (algName.getMechanismType().indexOf("CBC") != -1)) {
			CBCParam param = (CBCParam) algName.getParam();
			BigFileEncrypt.bigFileBlockEncrypt(key, new SM4Engine(), param, file, out);
		} else if ((algName.getMechanismType().indexOf("SM4") != -1)
				&& (algName.getMechanismType().indexOf("ECB") != -1)) {
			BigFileEncrypt.bigFileBlockEncrypt(key, new SM4Engine(), null, file, out);
		} else {
			throw new Exception("can not support this algorithm to encrypt:" + algName.getMechanismType());
		}
	}
}
