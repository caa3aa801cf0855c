/*
 * Creates and opens CMS enveloped data, for byte arrays and for files, and adds a
 * sign-then-envelope pair on top. Creation checks its arguments, then hands the work to
 * SM2EnvelopeUtil or RSAEnvelopeUtil depending on whether the first receiver certificate is SM2.
 * Opening goes through several steps: checkRecipientsAndSymmetricKey finds the RecipientInfo that
 * matches the caller's certificate and unwraps the symmetric key through the Session,
 * buildMechanism turns the content-encryption OID into a Mechanism, and the content is then
 * decrypted in memory or streamed from an EnvelopFileParser node tree through BigFileDecrypt. The
 * class keeps no fields, so every call depends only on its arguments and the Session.
 */
package cfca.util;

import cfca.asn1.parser.ASN1Node;
import cfca.asn1.parser.BigFileDecrypt;
import cfca.asn1.parser.EnvelopFileParser;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.rsa.envelope.RSAEnvelopeUtil;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sm2.envelope.SM2EnvelopeUtil;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCS7SignedData2;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.PrivateKey;

public class EnvelopeUtil {

	/**
	 * 产生数字信封数据
	 * 
	 * @param sourceData        要加密的明文数据
	 * @param symmetricAlgorithm        使用的对称算法，取值范围见【对称密钥算法】
	 * @param receiverCerts     使用的接收方证书,支持多个接收方证书
	 * @return                  加密后的数据
	 * @throws PKIException
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
			throws PKIException {
		// The length check also rejects an empty array, so a zero-length message never reaches the
		// SM2 or RSA helpers.
		if (sourceData == null || sourceData.length <= 0)
			throw new PKIException("null not allowed for parameters: sourceData");

		if (symmetricAlgorithm == null)
			throw new PKIException("null not allowed for parameters: symmetricAlgorithm");

		if (receiverCerts == null || receiverCerts.length == 0)
			throw new PKIException("null/length not allowed for parameters: receiverCerts");

		// Only receiverCerts[0] decides the branch. The whole array goes to the chosen helper, so
		// the first certificate's type decides the path for every receiver.
		try {

			//SM2证书走SM2加密接口
			if(CertUtil.isSM2Cert(receiverCerts[0]))
				return SM2EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts);
			else
				return RSAEnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts);

		} catch (Exception e) {
			// This catch also catches a PKIException thrown by a helper, so every failure comes
			// out with this message and the original error attached as its cause.
			throw new PKIException("envelope message failure", e);
		}
	}

	/**
	 * 产生数字信封数据
	 * 
	 * @param sourceData
	 *            要加密的明文数据
	 * @param symmetricAlgorithm
	 *            使用的对称算法，取值范围见【对称密钥算法】
	 * @param receiverCerts
	 *            使用的接收方证书,支持多个接收方证书
	 * @param session
	 *            加解密会话
	 * @return 加密后的数据
	 * @throws PKIException
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session)
			throws PKIException {
		// These are the same checks as in the session-less overload, plus a non-null session,
		// which is passed through to the helper.
		if (sourceData == null || sourceData.length <= 0)
			throw new PKIException("null not allowed for parameters: sourceData");

		if (symmetricAlgorithm == null)
			throw new PKIException("null not allowed for parameters: symmetricAlgorithm");

		if (receiverCerts == null || receiverCerts.length == 0)
			throw new PKIException("null/length not allowed for parameters: receiverCerts");

		if (session == null)
			throw new PKIException("null not allowed for parameters: session");

		try {
			// SM2证书走SM2加密接口
			if (CertUtil.isSM2Cert(receiverCerts[0]))
				return SM2EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);
			else
				return RSAEnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);

		} catch (Exception e) {
			// Every failure is wrapped here as well; a helper's PKIException is not rethrown
			// unchanged.
			throw new PKIException("envelope message failure", e);
		}

	}

	/**
	 * 产生数字信封文件
	 * 
	 * @param sourceFilePath
	 *            要加密的明文数据文件名
	 * @param encryptFilePath
	 *            生成加密后的数据文件名
	 * @param symmetricAlgorithm
	 *            使用的对称算法，取值范围见【对称密钥算法】
	 * @param receiverCerts
	 *            使用的接收方证书,支持多个接收方证书
	 * @throws PKIException
	 */
	public static void envelopeFile(String sourceFilePath, String encryptFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws PKIException {
		if (sourceFilePath == null)
			throw new PKIException("null not allowed for parameters: sourceFilePath");

		if (encryptFilePath == null)
			throw new PKIException("null not allowed for parameters: encryptFilePath");

		if (symmetricAlgorithm == null)
			throw new PKIException("null not allowed for parameters: symmetricAlgorithm");

		if (receiverCerts == null || receiverCerts.length == 0)
			throw new PKIException("null/length not allowed for parameters: receiverCerts");

		try {
			// File.length() returns 0 both for a missing path and for an empty file, so either
			// case stops here before any helper runs.
			File srcFile = new File(sourceFilePath);
			if (srcFile.length() <= 0) {
				throw new PKIException("the souce file is null or empty!");
			}
			//SM2证书走SM2加密接口
			if(CertUtil.isSM2Cert(receiverCerts[0]))
				SM2EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts);
			else
				RSAEnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts);

		} catch (PKIException e) {
			// This is rethrown as-is so that the empty-file message above, and any PKIException
			// from a helper, are not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new PKIException("envelope file failure", e);
		}

	}

	/**
	 * 产生数字信封文件
	 * 
	 * @param sourceFilePath
	 *            要加密的明文数据文件名
	 * @param encryptFilePath
	 *            生成加密后的数据文件名
	 * @param symmetricAlgorithm
	 *            使用的对称算法，取值范围见【对称密钥算法】
	 * @param receiverCerts
	 *            使用的接收方证书,支持多个接收方证书
	 * @param session
	 *            加解密会话
	 * @throws PKIException
	 */
	public static void envelopeFile(String sourceFilePath, String encryptFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws PKIException {
		if (sourceFilePath == null)
			throw new PKIException("null not allowed for parameters: sourceFilePath");

		if (encryptFilePath == null)
			throw new PKIException("null not allowed for parameters: encryptFilePath");

		if (symmetricAlgorithm == null)
			throw new PKIException("null not allowed for parameters: symmetricAlgorithm");

		if (receiverCerts == null || receiverCerts.length == 0)
			throw new PKIException("null/length not allowed for parameters: receiverCerts");

		if (session == null)
			throw new PKIException("null not allowed for parameters: session");

		try {
			// A missing path and an empty file both give length 0 and are rejected the same way.
			File srcFile = new File(sourceFilePath);
			if (srcFile.length() <= 0) {
				throw new PKIException("the souce file is null or empty!");
			}
			// SM2证书走SM2加密接口
			if (CertUtil.isSM2Cert(receiverCerts[0]))
				SM2EnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts, session);
			else
				RSAEnvelopeUtil.envelopeFile(sourceFilePath, encryptFilePath, symmetricAlgorithm, receiverCerts, session);

		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("envelope file failure", e);
		}

	}

	/**
	 * 签名并做数字信封
	 * 
	 * @param sourceData
	 *            要加密的明文数据
	 * @param signAlg
	 *            签名算法，详见【签名算法】
	 * @param signPriKey
	 *            用于签名的签名私钥
	 * @param signCert
	 *            用于签名的签名证书
	 * @param symmetricAlg
	 *            使用的对称算法，取值范围见【对称密钥算法】
	 * @param recvCerts
	 *            使用的接收方证书,支持多个接收方证书
	 * @param session
	 *            加解密会话
	 * @return 加密后的数据
	 * @throws PKIException
	 */
	public static byte[] envelopeMS(byte[] sourceData, String signAlg, PrivateKey signPriKey, X509Cert signCert,
			String symmetricAlg, X509Cert[] recvCerts, Session session) throws PKIException {

		if (sourceData == null)
			throw new PKIException("null not allowed for parameters: sourceData");

		if (signAlg == null)
			throw new PKIException("null not allowed for parameters: signAlg");

		if (signPriKey == null)
			throw new PKIException("null not allowed for parameters: signPriKey");

		if (signCert == null)
			throw new PKIException("null not allowed for parameters: signCert");

		if (symmetricAlg == null)
			throw new PKIException("null not allowed for parameters: symmetricAlg");

		if (recvCerts == null || recvCerts.length == 0)
			throw new PKIException("null/length not allowed for parameters: recvCerts");

		if (session == null)
			throw new PKIException("null not allowed for parameters: session");

		// The signature is computed separately by the session; p7 only packages that signature,
		// the source data and the signer certificate into PKCS#7 signed data.
		PKCS7SignedData2 p7 = new PKCS7SignedData2(session);

		// The chain handed to the packager holds only the signer's own certificate.
		X509Cert[] certs = new X509Cert[1];
		certs[0] = signCert;

		Mechanism mechanism = new Mechanism(signAlg);
		// The raw signature over sourceData is made with the mechanism named by signAlg, using the
		// caller's private key.
		byte[] signture = session.sign(mechanism, signPriKey, sourceData);
		byte[] signData = p7.packageSignedData(true, null, sourceData, signture, mechanism, certs);

		// The signed data is enveloped through the session-less overload, so the SM2/RSA choice
		// again rests on recvCerts[0].
		return envelopeMessage(signData, symmetricAlg, recvCerts);

	}

	/**
	 * 解密数字信封数据
	 * 
	 * @param cmsEnvelopedData
	 *            要解密的加密数据
	 * @param privateKey
	 *            接收方私钥
	 * @param recipientCert
	 *            接收方证书
	 * @param session
	 *            加解密会话
	 * @return 解密后的数据
	 * @throws PKIException
	 */
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert, Session session) throws PKIException {
		if (cmsEnvelopedData == null) {
			throw new PKIException("null not allowed for parameters: cmsEnvelopedData");
		}

		if (privateKey == null) {
			throw new PKIException("null not allowed for parameters: privateKey");
		}

		if (recipientCert == null) {
			throw new PKIException("null not allowed for parameters: recipientCert");
		}

		if (session == null) {
			throw new PKIException("null not allowed for parameters: session");
		}

		try {
			// The recipient certificate's type, not the envelope's algorithm identifiers, decides
			// both how the symmetric key is unwrapped and which symmetric decryptor runs.
			boolean isSM2Type = CertUtil.isSM2Cert(recipientCert);

			// The input is expected to be Base64 text; it is decoded to DER before Bouncy Castle
			// parses it as CMS.
			byte[] bEnvelop = Base64.decode(cmsEnvelopedData);

			CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);

			ContentInfo info = cmsEnData.toASN1Structure();

			EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
			// receivers is the RecipientInfos set, in which the caller's certificate must appear.
			ASN1Set receivers = enData.getRecipientInfos();

			// 校验接收者信息，并返回解密后的对称密钥
			byte[] symmetricKey = checkRecipientsAndSymmetricKey(isSM2Type, privateKey, recipientCert, receivers,
					session);

			EncryptedContentInfo data = enData.getEncryptedContentInfo();

			AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
			// buildMechanism carries over the IV when the algorithm is CBC, so the symmetric
			// decryptor gets both the key and the parameters.
			Mechanism mechanism = buildMechanism(symmetricAlgId);

			// The whole ciphertext is held in memory here, unlike openEnvelopedFile, which streams
			// it.
			byte[] encryptedBytes = data.getEncryptedContent().getOctets();

			// SM2 envelopes are decrypted by SM2SymmetricCryptoUtil with the unwrapped key and
			// mechanism, and all others by RSASymmetricCryptoUtil.
			byte[] sourceData = null;
			if (isSM2Type) { // SM2数字信封
				sourceData = SM2SymmetricCryptoUtil.cryptoUtil(false, symmetricKey, encryptedBytes, mechanism);
			} else {
				sourceData = RSASymmetricCryptoUtil.decrypt(symmetricKey, encryptedBytes, mechanism);
			}

			return sourceData;

		} catch (PKIException e) {
			// PKIExceptions, such as a missing receiver or an unsupported algorithm, keep their
			// own message. Any other failure (Base64, ASN.1 parsing, a bad cast) is reported under
			// code 850935.
			throw e;
		} catch (Exception e) {
			throw new PKIException("850935", "解析消息数字信封失败", e);
		}

	}

	/**
	 * 解密数字信封文件
	 * 
	 * @param envelopedFilePath
	 *            要解密的加密数据文件
	 * @param plainTextFilePath
	 *            解密后的明文数据文件
	 * @param privateKey
	 *            接收方私钥
	 * @param recipientCert
	 *            接收方证书
	 * @param session
	 *            加解密会话
	 * @throws PKIException
	 */
	public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert, Session session) throws PKIException {
		if (envelopedFilePath == null) {
			throw new PKIException("null not allowed for parameters: envelopedFilePath");
		}

		if (plainTextFilePath == null) {
			throw new PKIException("null not allowed for parameters: plainTextFilePath");
		}

		if (privateKey == null) {
			throw new PKIException("null not allowed for parameters: privateKey");
		}

		if (recipientCert == null) {
			throw new PKIException("null not allowed for parameters: recipientCert");
		}

		if (session == null) {
			throw new PKIException("null not allowed for parameters: session");
		}

		FileOutputStream fos = null;
		BufferedOutputStream out = null;

		try {
			// parser() must run before the node getters below; it splits the file into ASN.1 nodes
			// that still refer to the file contents.
			EnvelopFileParser parser = new EnvelopFileParser(new File(envelopedFilePath));

			parser.parser();

			ASN1Node receiver_node = parser.getReceiver_node();
			ASN1Node encrypted_node = parser.getEncrypted_node();

			boolean isSM2Type = CertUtil.isSM2Cert(recipientCert);

			// The raw bytes of the receiver node are read as the RecipientInfos set, so the same
			// key lookup as in the in-memory path applies.
			ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());

			byte[] symmetricKey = checkRecipientsAndSymmetricKey(isSM2Type, privateKey, recipientCert, receivers,
					session);

			// In EncryptedContentInfo, child 0 is the content type, child 1 is the
			// content-encryption AlgorithmIdentifier and child 2 is the encrypted content used
			// below.
			ASN1Node symmetric_encrypted = (ASN1Node) encrypted_node.childNodes.get(1);
			byte[] symmetricAlg_byte = symmetric_encrypted.getData();

			AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier
					.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
			Mechanism mechanism = buildMechanism(symmetricAlgId);

			// The output file is created if absent, and the stream below truncates it if it
			// exists. Both happen before any decryption, so after a failure the file holds only
			// what was written up to that point.
			File plainTextFile = new File(plainTextFilePath);
			if (!plainTextFile.exists())
				plainTextFile.createNewFile();

			fos = new FileOutputStream(plainTextFile);
			// GlobalVariable.BIG_FILE_BUFFER sets the write buffer size, so decrypted blocks reach
			// the disk in chunks rather than one write each.
			out = new BufferedOutputStream(fos, GlobalVariable.BIG_FILE_BUFFER);

			// On the SM2 path the mechanism's parameter is cast to CBCParam and passed to
			// BigFileDecrypt together with a fresh SM4Engine.
			if (isSM2Type) {
				ASN1Node encryptedNode = (ASN1Node) encrypted_node.childNodes.get(2);
				// The encrypted content can be a primitive node holding the bytes or a constructed
				// node wrapping one child. A single child is unwrapped; otherwise the node is used
				// as it is.
				if (encryptedNode.childNodes.size() == 1)
					encryptedNode = (ASN1Node) encryptedNode.childNodes.get(0);
				BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam) mechanism.getParam(),
						encryptedNode, out);
			} else {

				// The RSA path tells three shapes apart: no children (bytes in the node itself),
				// exactly one child (bytes one level down), or several segments.
				ASN1Node encryptedNode = (ASN1Node) encrypted_node.childNodes.get(2);

				if (encryptedNode.childNodes.size() == 0) { // 加密内容直接位于该节点
					// Only the mechanism type "RC4" selects the stream decryptor; any other type
					// on this path is decrypted with DESedeEngine and the CBC parameters.
					if (mechanism.getMechanismType().equals("RC4")) {
						BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, encryptedNode, out);
					} else {
						BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),
								(CBCParam) mechanism.getParam(), encryptedNode, out);
					}
				} else if (encryptedNode.childNodes.size() == 1) { // 加密内容位于唯一的子节点
					encryptedNode = (ASN1Node) encryptedNode.childNodes.get(0);
					if (mechanism.getMechanismType().equals("RC4")) {
						BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, encryptedNode, out);
					} else {
						BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),
								(CBCParam) mechanism.getParam(), encryptedNode, out);
					}
				} else { // 多段加密内容按Microsoft格式解密
					// Content split across several child segments is handed to
					// DecryptMicrosoftFile, which runs one cipher across all segments.
					DecryptMicrosoftFile(mechanism, symmetricKey, encryptedNode, out);
				}

			}
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("850935", "解析消息数字信封失败", e);
		} finally {
			// out is closed first so that its buffered bytes are flushed into fos. The fos branch
			// still matters when the failure came before the buffered stream was created.
			if (out != null) {
				try {
					out.close();
					out = null;
				} catch (Exception e) {
				};
			}
			if (fos != null) {
				try {
					fos.close();
					fos = null;
				} catch (Exception e) {
				};
			}
		}
	}

	/**
	 * 解密验签数字信封数据
	 * 
	 * @param cmsEnvelopedData
	 *            要解密的加密数据
	 * @param recvPriKey
	 *            接收方私钥
	 * @param recvCert
	 *            接收方证书
	 * @param session
	 *            加解密会话
	 * @return 验签通过后的原文数据
	 * @throws PKIException
	 */
	public static byte[] openEnvelopedMS(byte[] cmsEnvelopedData, PrivateKey recvPriKey, X509Cert recvCert,
			Session session) throws PKIException {

		if (cmsEnvelopedData == null) {
			throw new PKIException("null not allowed for parameters: cmsEnvelopedData");
		}

		if (recvPriKey == null) {
			throw new PKIException("null not allowed for parameters: recvPriKey");
		}

		if (recvCert == null) {
			throw new PKIException("null not allowed for parameters: recvCert");
		}

		if (session == null) {
			throw new PKIException("null not allowed for parameters: session");
		}

		// Opening the envelope yields the Base64 signed data made by envelopeMS, which is then
		// loaded for verification.
		byte[] signData = openEvelopedMessage(cmsEnvelopedData, recvPriKey, recvCert, session);
		PKCS7SignedData2 p7 = new PKCS7SignedData2(session);

		p7.loadBase64(signData);

		// The content is returned only when verifying the attached signature succeeds; otherwise
		// the call fails with code 850604.
		if (p7.verifyP7SignedDataAttach()) {
			return p7.getSourceData();
		} else {

			throw new PKIException("850604", "验证PKCS7签名失败");
		}
	}

	/**
	 * A recipient matches when its identifier equals either the certificate's subject key
	 * identifier as an octet string or the certificate's issuer and serial number, so both
	 * identifier forms are accepted.
	 */
	private static boolean hasRecipent(KeyTransRecipientInfo inf, byte[] subjectPubKeyID, X500Name recipientIssuer,
			BigInteger recipientSN) {
		RecipientIdentifier id = inf.getRecipientIdentifier();

		DEROctetString oct = new DEROctetString(subjectPubKeyID);
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(recipientIssuer, recipientSN);
		// Each form is compared as an ASN.1 primitive, which makes the match depend on encoded
		// value equality rather than object identity.
		if (!id.getId().toASN1Primitive().equals(oct) && !id.getId().toASN1Primitive().equals(issu.toASN1Primitive()))
			return false;

		return true;
	}

	private static byte[] checkRecipientsAndSymmetricKey(boolean sm2Type, PrivateKey privateKey,
			X509Cert recipientCert, ASN1Set receivers, Session session) throws PKIException {
		// A null set is reported as a missing receiver. An empty set gets past this check and
		// fails at the not-found check below instead.
		if (receivers == null) {
			throw new PKIException("the receiver is null!!!");
		}

		// The certificate supplies all three identifiers up front, so every RecipientInfo is
		// compared against the same values.
		byte[] acceptedRecipientSubjectKeyID = recipientCert.getSubjectKeyIdentifier().getKeyIdentifier();
		X500Name acceptedRecipientIssuer = recipientCert.getIssuerX500Name();
		BigInteger acceptedRecipientSN = recipientCert.getSerialNumber();

		RecipientInfo recipientInfo = null;
		KeyTransRecipientInfo keyTransRecipientInfo = null;
		ASN1OctetString encryptKey = null;
		AlgorithmIdentifier algId = null;


		// The entries are scanned in order and the first match wins. Entries that are not
		// KeyTransRecipientInfo are skipped; for example, in [key agreement, key transport for
		// another certificate, key transport for this certificate] index 2 is used.
		for (int i = 0, len = receivers.size(); i < len; i++) {
			recipientInfo = RecipientInfo.getInstance(receivers.getObjectAt(i));

			if (recipientInfo.getInfo() instanceof KeyTransRecipientInfo) {
				keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());
				if (hasRecipent(keyTransRecipientInfo, acceptedRecipientSubjectKeyID, acceptedRecipientIssuer,
						acceptedRecipientSN)) {
					encryptKey = keyTransRecipientInfo.getEncryptedKey();
					algId = keyTransRecipientInfo.getKeyEncryptionAlgorithm();
					break;
				}
			}
		}

		// This fires when no entry matched, including when the set is empty.
		if (encryptKey == null || algId == null) {
			throw new PKIException("can not find the receiver!!!");
		}

		// The key-unwrapping algorithm comes from the certificate type. The algId read above only
		// has to be non-null and is not used to choose the algorithm.
		Mechanism contentEncryptionAlg = sm2Type ? new Mechanism("SM2") : new Mechanism("RSA/ECB/PKCS1PADDING");
		byte[] symmetricKey = session.decrypt(contentEncryptionAlg, privateKey, encryptKey.getOctets());
		// A null result from session.decrypt is treated as a failure instead of being passed on as
		// an empty key.
		if (symmetricKey == null) {
			throw new PKIException("decrypt symmetricKey failure");
		}

		return symmetricKey;
	}

	/**
	 * The OID is looked up in PKCS7EnvelopedData.OID_MECH, and the resulting name is matched
	 * against the supported transformations.
	 */
	private static Mechanism buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
		if (symmetricAlgId == null) {
			throw new PKIException("missing symmetric encryption algorithm identifier ");
		}
		Mechanism mechanism = null;

		// String.valueOf turns a missing mapping into the text "null", which matches no branch
		// below and ends in the 850629 error.
		String encryptionAlgorithm = String.valueOf(PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm()));
		if (encryptionAlgorithm.indexOf("CBC") != -1) {
			// For CBC algorithms the parameters must be a DEROctetString carrying the IV; any
			// other parameter type fails the cast.
			DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
			CBCParam cbcParam = new CBCParam(doct.getOctets());

			// Only the DESede and SM4 CBC names are accepted; any other CBC name leaves mechanism
			// null.
			if (encryptionAlgorithm.equals("DESede/CBC/PKCS7Padding")) {
				mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
			} else if (encryptionAlgorithm.equals("SM4/CBC/PKCS7Padding")) {
				mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
			}
		} else if (encryptionAlgorithm.indexOf("ECB") != -1) {
			if (encryptionAlgorithm.equals("DESede/ECB/PKCS7Padding")) {
				mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
			} else if (encryptionAlgorithm.equals("SM4/ECB/PKCS7Padding")) {
				mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
			}
		} else if (encryptionAlgorithm.indexOf("RC4") != -1) {
			mechanism = new Mechanism("RC4");
		}

		// An unknown or unsupported algorithm is reported with code 850629, and the message ends
		// with the looked-up name.
		if (mechanism == null)
			throw new PKIException("850629", new StringBuffer().append("产生签名数字信封数据,算法不支持").append(
					"Algorithm is:").append(encryptionAlgorithm).toString());
		return mechanism;

	}

	/**
	 * Decrypts content split over several segments by reading them through one RandomAccessFile
	 * and one cipher instance, so cipher state carries across segment boundaries.
	 */
	private static final void DecryptMicrosoftFile(Mechanism mechanism, byte[] symmetricKey, ASN1Node encryptedNode,
			BufferedOutputStream fos) throws Exception {
		RandomAccessFile raf = null;
		if (mechanism.getMechanismType().equals("RC4")) {
			RC4Engine rc4 = new RC4Engine();
			KeyParameter keyParam = new KeyParameter(symmetricKey);
			// Passing false to init puts the RC4 engine in decrypt mode before any segment is
			// read.
			rc4.init(false, keyParam);
			raf = new RandomAccessFile(encryptedNode.f, "r");
			BigFileDecrypt.bigFileRC4Decrypt(rc4, encryptedNode, fos, raf);
		} else {
			DESedeEngine deSedeEngine = new DESedeEngine();
			PaddedBufferedBlockCipher cipher = null;

			CBCParam param = (CBCParam) mechanism.getParam();

			// Without a CBCParam, DESede runs in ECB mode with PKCS7 padding. With one, it runs in
			// CBC mode using the IV taken from the parameter.
			if (param == null) {
				cipher = new PaddedBufferedBlockCipher(deSedeEngine, new PKCS7Padding());
				KeyParameter params = new KeyParameter(symmetricKey);
				cipher.init(false, params);
			} else {
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(deSedeEngine), new PKCS7Padding());
				ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey), param.getIv());
				cipher.init(false, params);
			}

			// The file is opened read-only on encryptedNode.f and handed to BigFileDecrypt
			// together with the cipher initialised for decryption.
			raf = new RandomAccessFile(encryptedNode.f, "r");
			BigFileDecrypt.bigFileBlockDecrypt(cipher, encryptedNode, fos, raf);
		}
	}

}
