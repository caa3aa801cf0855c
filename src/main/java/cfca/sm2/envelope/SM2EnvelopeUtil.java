/*
 * Builds and opens SM2/SM4 digital envelopes, for byte arrays and for files. Sealing draws a
 * random 16-byte SM4 key, encrypts that key with SM2 under each receiver certificate's public key,
 * and SM4-encrypts the content. It then wraps everything as EnvelopedData inside a ContentInfo.
 * Opening finds the entry matching the caller's certificate and recovers the key with the private
 * key. It rebuilds the mechanism from the stored algorithm identifier and decrypts. Each public
 * method has an overload without a Session, which initializes the JSOFT_LIB provider and opens a
 * fresh session on every call.
 */
package cfca.sm2.envelope;

import cfca.asn1.parser.ASN1Node;
import cfca.asn1.parser.BigFileDecrypt;
import cfca.asn1.parser.EnvelopFileParser;
import cfca.internal.tool.ASN1Parser;
import cfca.internal.tool.Mechanism_Inside;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.crypto.engines.SM4Engine;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecureRandoms;
import cfca.util.Base64;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class SM2EnvelopeUtil {
	/**
	 * Carries one random key to two consumers: the recipient infos, which hold it SM2-encrypted,
	 * and the content encryption, which uses it directly.
	 */
	static final class SymmetricAlgorithmParameters {
		public ASN1EncodableVector recipientInfos;
		public Mechanism_Inside contentEncryptionAlg;
		byte[] symmetricKey;
		AlgorithmIdentifier contentEncryptionAlgId = null;
	}

	/**
	 * The result is Base64 text of the DER envelope, which is the form openEvelopedMessage
	 * decodes.
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws Exception

	{
		SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
				session);

		// 根据alg,用data和symmetricKey产生加密后的数据

		byte[] encryptedData = SM4Encrypt(params.symmetricKey, sourceData, params.contentEncryptionAlg);

		// 打包encryptedData

		ASN1OctetString encryptOctet = new BEROctetString(encryptedData);

		// For CBC the algorithm identifier carries the IV as its parameters, so the receiver needs
		// nothing beyond the envelope itself.
		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data,
				params.contentEncryptionAlgId, encryptOctet);

		// 打包输出数据 EnvelopedData 带版本号、接受者、加密的数据

		EnvelopedData enData = new EnvelopedData(null, new DERSet(params.recipientInfos), eci, (ASN1Set) null);

		// 最后打包contentInfo

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);

		byte[] envelopeBytes = ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());

		return Base64.encode(envelopeBytes);
	}

	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
			throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);
	}

	/**
	 * Unlike envelopeMessage, the output file holds raw DER, not Base64. The content is encrypted
	 * lazily by SM2EncryptedInputStream when its ASN.1 form is first requested.
	 */
	public static void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws Exception {

		// 加密seesionkey
		SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
				session);

		// 产生加密后的文件流

		SM2EncryptedInputStream encryptStream = new SM2EncryptedInputStream(new File(sourceFilePath), params.symmetricKey,
				params.contentEncryptionAlg);

		// 打包encryptedData
		SM2EncryptedContentInfo sm2Eci = new SM2EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data,
				params.contentEncryptionAlgId, encryptStream);

		// 打包输出数据 EnvelopedData 带版本号、接受者、加密的数据

		SM2EnvelopedData enData = new SM2EnvelopedData(null, new DERSet(params.recipientInfos), sm2Eci, null);

		// 最后打包contentInfo

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);

		// If the output file exists, FileOutputStream truncates it and overwrites it.
		File file = new File(encryptedFilePath);
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream fos = null;
		DEROutputStream dos = null;
		try {
			fos = new FileOutputStream(file);
			dos = new DEROutputStream(fos);
			dos.writeObject(contentInfo);
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are ignored, so an exception from writing is the one that reaches the
			// caller.
			if (null != dos) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

	}

	public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, session);
	}

	/**
	 * Reads the envelope as a parsed node tree rather than loading a DER object, and streams the
	 * decrypted content straight into the plain-text file.
	 */
	public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert, Session session) throws Exception {
		// 解析信封文件,得到接收者节点和加密内容节点
		EnvelopFileParser parser = new EnvelopFileParser(new File(encryptedFilePath));
		parser.parser();
		ASN1Node receiver_node = parser.getReceiver_node();
		ASN1Node encrypted_node = parser.getEncrypted_node();

		FileOutputStream fos = null;
		try {
			ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());

			byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);

			// Following the CMS EncryptedContentInfo order, child 1 is the content-encryption
			// AlgorithmIdentifier and child 2 is the encrypted content.
			ASN1Node symmetric_encrypted = (ASN1Node) encrypted_node.childNodes.get(1);
			byte[] symmetricAlg_byte = symmetric_encrypted.getData();
			AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
			Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
			
			File plainTextFile = new File(plainTextFilePath);
			if (!plainTextFile.exists()) {
				plainTextFile.createNewFile();
			}
			fos = new FileOutputStream(plainTextFile);

			ASN1Node file_encrypted = (ASN1Node) encrypted_node.childNodes.get(2);
			// When the content node wraps exactly one child, that child is handed to the decrypter
			// instead.
			if (file_encrypted.childNodes.size() == 1) {
				file_encrypted=(ASN1Node) file_encrypted.childNodes.get(0);
			}
			// The engine is always SM4; the IV comes from the mechanism rebuilt out of the stored
			// algorithm identifier.
			BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam) mechanism.getParam(),
					file_encrypted, fos);
		}

		finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert) throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		openEnvelopedFile(encryptedFilePath, plainTextFilePath, privateKey, recipientCert, session);
	}

	/**
	 * Expects Base64 input, as produced by envelopeMessage; a raw DER envelope would fail at
	 * decoding.
	 */
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert, Session session) throws Exception {
		// 1、base64解码得到EnvelopedData数据,即enData
		// >加密的数据操作
		byte[] bEnvelop = Base64.decode(cmsEnvelopedData);
		CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);

		ContentInfo info = cmsEnData.toASN1Structure();
		EnvelopedData enData = EnvelopedData.getInstance(info.getContent());

		// 2. 获得recipientInfos的集合

		ASN1Set receivers = enData.getRecipientInfos();

		// 3.遍历recipientInfos的元素——recipient ,逐个 最后会得到对称密钥

		byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);

		// 4. 获得 getContentEncryptionAlgorithm(); 根据这个值可以用来解密密文了
		// >接受者操作

		EncryptedContentInfo data = enData.getEncryptedContentInfo();
		ASN1OctetString os = data.getEncryptedContent();
		AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
		Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
		return SM4Decrypt(symmetricKey, os.getOctets(), mechanism);
	}

	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert) throws Exception {
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		return openEvelopedMessage(cmsEnvelopedData, privateKey, recipientCert, session);
	}

	private static byte[] checkRecipientsAndSymmetricKey(PrivateKey privateKey, X509Cert recipientCert,
			ASN1Set receivers, Session session) throws Exception {
		// Precondition: the envelope must contain a recipient set.
		if (receivers == null) {
			throw new Exception("the receiver is null!!!");
		}
		SubjectKeyIdentifier acceptedRecipientSubjectKeyID = recipientCert.getSubjectKeyIdentifier();
		X500Name acceptedRecipientIssuer = recipientCert.getIssuerX500Name();
		BigInteger acceptedRecipientSN = recipientCert.getSerialNumber();

		ASN1OctetString encryptKey = null;
		AlgorithmIdentifier algId = null;

		RecipientInfo recip = null;
		KeyTransRecipientInfo inf = null;
		// 3.遍历recipientInfos的元素——recipient ,逐个
		int len = receivers.size();
		// Only key-transport entries are examined, and the first one matching the certificate
		// wins. Later duplicates are ignored.
		for (int i = 0; i < len; i++) {
			recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
			if (recip.getInfo() instanceof KeyTransRecipientInfo) {
				inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
				if (hasRecipent(inf, acceptedRecipientSubjectKeyID, acceptedRecipientIssuer, acceptedRecipientSN)) {

					encryptKey = inf.getEncryptedKey();
					algId = inf.getKeyEncryptionAlgorithm();
					break;
				}
			}
		}
		// Reached when no entry matched, for example when the certificate is not among the
		// receivers.
		if ((encryptKey == null) || (algId == null)) {
			throw new Exception("can not find the receiver!!!");
		}

		// 找到了本人的info，用私钥解密symmetricKey

		byte[] symmetricKey = SM2DecryptSymmetricKey(privateKey, encryptKey.getOctets(), session);

		// A null result from the session is turned into an exception, so callers never receive a
		// null key.
		if (symmetricKey == null) {
			throw new SecurityException("decrypt symmetricKey failure");
		}
		return symmetricKey;

	}

	/**
	 * Accepts an entry identified either by issuer and serial number or by subject key identifier.
	 * Envelopes built by this class use the subject key identifier, so they match through the
	 * second test.
	 */
	private static boolean hasRecipent(KeyTransRecipientInfo keyTransRecipientInfo,
			SubjectKeyIdentifier acceptedRecipientSubjectKeyID, X500Name acceptedRecipientIssuer,
			BigInteger acceptedRecipientSN) {
		RecipientIdentifier recipientIdentifier = keyTransRecipientInfo.getRecipientIdentifier();
		if (recipientIdentifier == null) {
			return false;
		}

		// 用issuer和serialnumber来判断
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(acceptedRecipientIssuer, acceptedRecipientSN);
		// Compares DER primitives, so the issuer name and serial must encode exactly as in the
		// envelope.
		if (recipientIdentifier.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
			return true;
		}

		// 用SubjectKeyIdentifier来判断
		if (acceptedRecipientSubjectKeyID == null || recipientIdentifier.getId() == null) {
			return false;
		}
		DEROctetString oct = new DEROctetString(acceptedRecipientSubjectKeyID.getKeyIdentifier());
		return recipientIdentifier.getId().toASN1Primitive().equals(oct);

	}

	private static Mechanism_Inside buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
		Mechanism_Inside mechanism = null;
		// An OID missing from the table becomes the string "null", which contains neither CBC nor
		// ECB and so falls through to the exception below.
		String encryptionAlgStr = String.valueOf(PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm()));
		if (encryptionAlgStr.indexOf("CBC") != -1) {

			// The CBC parameters must be an octet string holding the IV, as written by
			// buildSymmetricAlgorithmParameters.
			DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
			CBCParam cbcParam = new CBCParam(doct.getOctets());

			// Both branches produce the same SM4/CBC/PKCS7Padding mechanism, so any mapped name
			// containing CBC is handled identically.
			if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
				mechanism = new Mechanism_Inside("SM4/CBC/PKCS7Padding", cbcParam);
			} else {
				mechanism = new Mechanism_Inside("SM4/CBC/PKCS7Padding", cbcParam);
			}

		} else if (encryptionAlgStr.indexOf("ECB") != -1) {

			mechanism = new Mechanism_Inside("SM4/ECB/PKCS7Padding");
		} else {
			throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:" + encryptionAlgStr);
		}
		return mechanism;
	}

	/**
	 * Recipients are identified only by subject key identifier. A certificate without that
	 * extension makes the whole envelope fail after its key has already been encrypted.
	 */
	private static RecipientInfo buildRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session)
			throws Exception {

		byte[] encryptedKey = SM2EncryptSymmetricKey(cert.getPublicKey(), symmetricKey, session);
		ASN1OctetString encKey = new DEROctetString(encryptedKey);

		// 3. 常规方式获得ssid
		SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();
		if (sid == null) {
			throw new Exception("the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
		} else {
			// Note 用SubjectKeyIdentifier来发送
			AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_pubKey_encrypt,
					new DERNull());

			KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
					new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())), keyEncAlg, encKey);

			return new RecipientInfo(ktr);
		}
	}

	/**
	 * One call yields the shared key, the per-receiver entries and the content algorithm, so every
	 * receiver gets the same key. An empty certificate array produces an empty recipient set.
	 */
	private static SymmetricAlgorithmParameters buildSymmetricAlgorithmParameters(String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws Exception {
		int keyLength = 16;
		int ivLength = 16;

		// 随机发生一个sessionkey(key+iv)对称秘钥——再用接受者的公钥加密,连同加密的信息(按照alg指定的算法加密)形成EnvelopedData

		byte[] keyAndIv = SecureRandoms.getInstance().genBytes(keyLength + ivLength);
		byte[] symmetricKey = new byte[keyLength];
		System.arraycopy(keyAndIv, 0, symmetricKey, 0, symmetricKey.length);

		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(buildRecipientInfo(receiverCerts[i], symmetricKey, session));
		}

		// 2.packge the algorithmidentifier contain the asn1encodable contain by
		// <key>

		ASN1ObjectIdentifier tOID = (ASN1ObjectIdentifier) PKCS7EnvelopedData.MECH_OID
				.get(symmetricAlgorithm);

		// 把算法和判断是cbc还是ecb放在一起
		Mechanism_Inside contentEncryptionAlg = null;
		AlgorithmIdentifier contentEncryptionAlgId = null;

		// The mode is chosen by a substring test on the name. Any name without CBC is treated as
		// an IV-free mode with NULL parameters.
		if (symmetricAlgorithm.indexOf("CBC") != -1) {

			// 从随机数据中取key之后的ivLength字节当做iv
			byte[] iv = new byte[ivLength];
			System.arraycopy(keyAndIv, keyLength, iv, 0, iv.length);

			CBCParam cbcParam = new CBCParam(iv);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, cbcParam);

			DEROctetString doct = new DEROctetString(iv);
			contentEncryptionAlgId = new AlgorithmIdentifier(tOID, doct);

		} else {
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
			contentEncryptionAlgId = new AlgorithmIdentifier(tOID, new DERNull());
		}

		SymmetricAlgorithmParameters params = new SymmetricAlgorithmParameters();
		params.symmetricKey = symmetricKey;
		params.recipientInfos = recipientInfos;
		params.contentEncryptionAlg = contentEncryptionAlg;
		params.contentEncryptionAlgId = contentEncryptionAlgId;
		return params;
	}

	// SM4加密
	private static final byte[] SM4Encrypt(byte[] key, byte[] sourceData, Mechanism_Inside contentEncryptionAlg)
			throws Exception {
		// The true flag selects encryption; SM4Decrypt passes false to the same helper.
		return SM2SymmetricCryptoUtil.cryptoUtil(true, key, sourceData, contentEncryptionAlg);

	}

	private static final byte[] SM4Decrypt(byte[] symmetricKey, byte[] octets, Mechanism_Inside mechanism)
			throws Exception {
		return SM2SymmetricCryptoUtil.cryptoUtil(false, symmetricKey, octets, mechanism);
	}

	// 公钥加密session秘钥
	private static final byte[] SM2EncryptSymmetricKey(PublicKey publicKey, byte[] symmetricKey, Session session)
			throws Exception {
		// The key is wrapped with the session's SM2 public-key encryption. The decryption below
		// must use the matching private key.
		Mechanism_Inside contentEncryptionAlg = new Mechanism_Inside("SM2");
		return session.encrypt(contentEncryptionAlg, publicKey, symmetricKey);
	}

	private static final byte[] SM2DecryptSymmetricKey(PrivateKey privateKey, byte[] encryptedSymmetricKey,
			Session session) throws Exception {
		Mechanism_Inside contentEncryptionAlg = new Mechanism_Inside("SM2");
		return session.decrypt(contentEncryptionAlg, privateKey, encryptedSymmetricKey);
	}

	

}
