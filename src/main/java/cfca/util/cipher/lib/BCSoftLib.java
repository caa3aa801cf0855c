/*
 * Implements Session using SADK SM2 helpers and Bouncy Castle RSA, choosing a path by the
 * mechanism type string in every call. Signature calls first check the type against a static table
 * of signature names. They then take either an SM3withSM2 path (SM2 hash, then SM2PackageUtil) or
 * an RSA path (a DER-encoded hash run through PKCS#1 with the private key, or recovered with the
 * public key and compared). Encryption calls look the type up in a second table that maps names to
 * four category codes and switch on the code. File encryption and key generation go straight to
 * other utilities without that lookup.
 */
package cfca.util.cipher.lib;

import cfca.asn1.parser.BigFileCipherUtil;
import cfca.internal.tool.HashEncoderUtil;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.rsa.signature.RSAPackageUtil;
import cfca.sadk.signature.sm2.BCSoftSM2;
import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecurityContext;
import cfca.util.HashUtil;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

/**
 * <p>
 * BCSoftLib 基于 SADK 实现类
 * </p>
 * 
 */
public final class BCSoftLib implements Session{

	/**
	 * Category codes stored as values of hashEncryptedAlgorithms and used as switch labels in
	 * encrypt and decrypt; the shown code only needs them to be distinct.
	 */
	final static int encryptedType_SM2 = 0x01;

	final static int encryptedType_RSA = 0x02;
	
	final static int encryptedType_DES_RC4 = 0x11;
	
	final static int encryptedType_SM4 = 0x12;

	/**
	 * Used as a set: only containsKey is consulted, so the null values stored with each name never
	 * matter.
	 */
	final static HashMap hashSignatureAlgorithms;

	/**
	 * Maps exact, case-sensitive mechanism names to category codes; a name spelled differently,
	 * e.g. "RSA/ECB/PKCS1Padding", looks up null and is rejected.
	 */
	final static HashMap hashEncryptedAlgorithms;

	static {
		hashSignatureAlgorithms = new HashMap();
		hashSignatureAlgorithms.put("SM3withSM2", null);
		hashSignatureAlgorithms.put("SHA1withRSAEncryption", null);
		hashSignatureAlgorithms.put("SHA256withRSAEncryption", null);
		// Unlike the other RSA entries this key has no "Encryption" suffix, so callers must pass
		// exactly "SHA512withRSA".
		hashSignatureAlgorithms.put("SHA512withRSA", null);
		hashSignatureAlgorithms.put("MD5withRSAEncryption", null);

		hashEncryptedAlgorithms = new HashMap();
		hashEncryptedAlgorithms.put("SM2", Integer.valueOf(encryptedType_SM2));
		hashEncryptedAlgorithms.put("RSA/ECB/PKCS1PADDING",
				Integer.valueOf(encryptedType_RSA));
		
		// Both DESede modes and RC4 share one code, so all three reach RSASymmetricCryptoUtil,
		// which receives the mechanism and must tell them apart itself.
		hashEncryptedAlgorithms.put("DESede/CBC/PKCS7Padding",
				Integer.valueOf(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("DESede/ECB/PKCS7Padding",
				Integer.valueOf(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("RC4",
				Integer.valueOf(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("SM4/CBC/PKCS7Padding",
				Integer.valueOf(encryptedType_SM4));
		hashEncryptedAlgorithms.put("SM4/ECB/PKCS7Padding",
				Integer.valueOf(encryptedType_SM4));
	}
	
	/**
	 * Only checks that the name is supported; it says nothing about which key type the later
	 * branch needs.
	 */
	final static boolean hasSignatureAlgorithm(String mType) {
		if (hashSignatureAlgorithms.containsKey(mType))
			return true;
		return false;
	}
	/**
     * SM2，RSA密钥产生 512<keyLength<=4096
     * @param mechanism 密钥机制
     * @param keyLength 密钥位数
     * @return 密钥对
     * @exception PKIException 异常
     * */
	public KeyPair generateKeyPair(Mechanism mechanism, int keyLength)
			throws PKIException {
		// This check sits outside the try, so a null mechanism escapes as IllegalArgumentException
		// rather than PKIException; every public method here follows the same pattern.
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		KeyPair keypair = null;
		try {
		    if ("SM2".equals(mechanism.getMechanismType())) {
		        keypair = BCSoftSM2.generateKeyPair();
		    } else if("RSA".equals(mechanism.getMechanismType()))
		    {
		    	KeyPairGenerator keyPairGen = null;
				try {
					// If no RSA KeyPairGenerator is available the method returns null instead of
					// throwing, so callers must handle a null key pair.
					keyPairGen = KeyPairGenerator.getInstance("RSA");
				} catch (Exception e) {
					return null;
				}
		    	// The lower bound is exclusive: 512 is rejected, 1024 and 4096 are accepted, and
		    	// 4097 is rejected.
		    	if (keyLength > 512 && keyLength <= 4096) {
		            keyPairGen.initialize(keyLength);
		    		keypair = keyPairGen.generateKeyPair();
		    	}
				else
				{
					throw new PKIException("key length is illgal:" + keyLength);
				}
		    }else {
				throw new PKIException(
	                    "850231", "产生非对称密钥对失败 本操作不支持此种机制类型" + mechanism.getMechanismType());
		    }
		} catch (Exception e) {
			// Every exception inside the try, including the PKIExceptions thrown above, is
			// rethrown carrying only its message text, without the "850231" code.
			throw new PKIException(e.getMessage());
		}
		return keypair;
	}

	public final byte[] sign(Mechanism mechanism, PrivateKey priKey,
			byte[] sourceData) throws PKIException {

		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (priKey == null)
			throw new IllegalArgumentException("null not allowed for priKey");
		if (sourceData == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceData");
		String mType = mechanism.getMechanismType();
		// Unsupported names are rejected before the try, so this PKIException reaches the caller
		// as thrown rather than rewrapped.
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
                if (!(priKey instanceof SM2PrivateKey)) {
                    throw new PKIException("The private key type is not sm2 type!");
                }
                SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
			    // Whether the Z value goes into the hash depends on the global SecurityContext
			    // setting, so changing it changes every SM2 signature produced here.
			    byte[] hash = HashUtil.sm2HashMessage(sm2priKey.getSM2PublicKey(), sourceData,SecurityContext.getUseZValue());
			    return SM2PackageUtil.encryptByBC(hash, sm2priKey);
			}
			else {
				// Any supported name other than SM3withSM2 takes the RSA path. A key that is not
				// an RSAPrivateKey fails the cast, and the catch below turns that into a 850205
				// PKIException.
				byte[] hash = HashUtil.rsaHashMessageDER(sourceData, mechanism);
				// The static type RSAPrivateKey selects the private-key RSAEncrypt overload, which
				// yields a PKCS#1 type-1 signature block.
				return RSAEncrypt((RSAPrivateKey)priKey, hash, mechanism);
			}
		} catch (Exception e) {
			throw new PKIException("850205", "签名操作失败", e);
		}
	}

	public final byte[] sign(Mechanism mechanism, PrivateKey priKey,
			String sourceFilePath) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (priKey == null)
			throw new IllegalArgumentException("null not allowed for priKey");
		if (sourceFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceFilePath");
		String mType = mechanism.getMechanismType();
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
                if (!(priKey instanceof SM2PrivateKey)) {
                    throw new PKIException("The private key type is not sm2 type!");
                }
                SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
                // Same flow as the byte-array sign, but the SM2 hash is computed from the file at
                // sourceFilePath.
                byte[] hash = HashUtil.sm2HashFile(sm2priKey.getSM2PublicKey(), sourceFilePath, SecurityContext.getUseZValue());
                return SM2PackageUtil.encryptByBC(hash, sm2priKey);
            }
            else {
            	byte[] hash = HashUtil.rsaHashFileDER(sourceFilePath, mechanism);
            	return RSAEncrypt((RSAPrivateKey)priKey, hash, mechanism);
            }
		} catch (Exception e) {
			throw new PKIException("850205", "签名操作失败", e);
		}
	}

	public final boolean verifySign(Mechanism mechanism, PublicKey pubKey,
			byte[] sourceData, byte[] signData) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (pubKey == null)
			throw new IllegalArgumentException("null not allowed for pubKey");
		if (sourceData == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceData");
		if (signData == null)
			throw new IllegalArgumentException("null not allowed for signData");
		String mType = mechanism.getMechanismType();
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
                if (!(pubKey instanceof SM2PublicKey)) {
                    throw new PKIException("The public key type is not sm2 type!");
                }
                SM2PublicKey sm2PubKey = (SM2PublicKey) pubKey;
                // A 64-byte signature is verified with a Z-prefixed hash first and then with a
                // plain hash, so it verifies whichever SecurityContext setting the signer used.
                // The cost is up to two hash and verify passes when it fails.
                if (signData.length == 64) {
                    byte[] hashWithZ = HashUtil.sm2HashMessage(sm2PubKey,
							sourceData, true);
					boolean verifyWithZ = SM2PackageUtil.verifyByBC(hashWithZ, signData, pubKey);
                    if (!verifyWithZ) {// 验签失败使用不带Z的验签
                        byte[] hashWithoutZ = HashUtil.sm2HashMessage(sm2PubKey,
								sourceData, false);
						boolean verifyWithoutZ = SM2PackageUtil.verifyByBC(hashWithoutZ, signData, pubKey);
                        return verifyWithoutZ;
                    }
                    return verifyWithZ;
                }
                // 128-byte signatures go to LibUtils with the raw data. Any other length throws,
                // and the catch rewraps it as 850206.
                if (signData.length == 128) {
                    return LibUtils.verifySign(sm2PubKey, sourceData, signData, false);
                }
                throw new PKIException("the sm2 signature length must be 64 or 128 bytes!");
			} else {
				byte[] hashData = HashUtil.rsaHashMessageDER(sourceData, mechanism);
				// RSADecrypt(RSAPublicKey) returns null instead of throwing when the block has bad
				// padding or length, so isRSAHashEqual receives null for a malformed signature.
				byte[] hashValue = RSADecrypt((RSAPublicKey)pubKey, signData, mechanism);
				return RSAPackageUtil.isRSAHashEqual(hashValue, hashData);
			}
		} catch (Exception e) {
			throw new PKIException("850206", "验证签名操作失败", e);
		}
	}

	public final boolean verifySign(Mechanism mechanism, PublicKey pubKey,
			String sourceFilePath, byte[] signData) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (pubKey == null)
			throw new IllegalArgumentException("null not allowed for pubKey");
		if (sourceFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceFilePath");
		if (signData == null)
			throw new IllegalArgumentException("null not allowed for signData");
		String mType = mechanism.getMechanismType();
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
                if (!(pubKey instanceof SM2PublicKey)) {
                    throw new PKIException("The public key type is not sm2 type!");
                }
                SM2PublicKey sm2PublicKey = (SM2PublicKey) pubKey;
                // Unlike the byte-array variant, this tries only the current SecurityContext Z
                // setting, with no fallback.
                if (signData.length == 64) {
                    byte[] hash = HashUtil.sm2HashFile(sm2PublicKey,
                            sourceFilePath, SecurityContext.getUseZValue());
					return SM2PackageUtil.verifyByBC(hash, signData, pubKey);
				} else {
					// Every length other than 64, not only 128, is hashed with the Z value and
					// passed to LibUtils.verifyByHash.
					byte[] hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, true);
					return LibUtils.verifyByHash(sm2PublicKey, hash, signData, false);
				}
			} else {
				byte[] hashData = HashUtil.rsaHashFileDER(sourceFilePath, mechanism);
				byte[] hashValue = RSADecrypt((RSAPublicKey)pubKey, signData, mechanism);
				return RSAPackageUtil.isRSAHashEqual(hashValue, hashData);
			}
		} catch (Exception e) {
			throw new PKIException("850206", "验证签名操作失败", e);
		}
	}

	public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey,
			byte[] digest) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (priKey == null)
			throw new IllegalArgumentException("null not allowed for priKey");
		if (digest == null)
			throw new IllegalArgumentException("null not allowed for digest");
		String mType = mechanism.getMechanismType();
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
                if (!(priKey instanceof SM2PrivateKey)) {
                    throw new PKIException("The private key type is not sm2 type!");
                }
                SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
                // The digest is signed as given, so the caller must already have applied or left
                // out the SM2 Z value.
                return SM2PackageUtil.encryptByBC(digest, sm2priKey);

			} else {
				// The caller's digest is wrapped in a DER encoding chosen by mType before the
				// private-key PKCS#1 operation, so digest must be the plain hash output.
				byte[] hash = HashEncoderUtil.derEncoder(mType, digest);
				return RSAEncrypt((RSAPrivateKey)priKey, hash, mechanism);
			}
		} catch (Exception e) {
			throw new PKIException("850205", "签名操作失败", e);
		}
	}

	public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey,
			byte[] digest, byte[] signData) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (pubKey == null)
			throw new IllegalArgumentException("null not allowed for pubKey");
		if (digest == null)
			throw new IllegalArgumentException("null not allowed for digest");
		if (signData == null)
			throw new IllegalArgumentException("null not allowed for signData");
		String mType = mechanism.getMechanismType();
		if (!hasSignatureAlgorithm(mType))
			throw new PKIException(
					"850205",
					"签名操作失败 本操作不支持此种机制类型 " + mType);
		try {
			if ("SM3withSM2".equals(mType)) {
				if (!(pubKey instanceof SM2PublicKey))
					throw new PKIException(
							"The public key type is not sm2 type!");
				SM2PublicKey sm2PubKey = (SM2PublicKey) pubKey;
				// A 64-byte signature is checked by BC directly; any other length goes to
				// LibUtils. The digest is used as given in both cases.
				if (signData.length == 64)
					return SM2PackageUtil.verifyByBC(digest, signData, sm2PubKey);
				else
					return LibUtils.verifyByHash(sm2PubKey, digest, signData, false);
			} else {
				// The verification mirrors signByHash: the expected block is DER-encoded from the
				// digest and compared with the block recovered using the public key.
				byte[] hashData = HashEncoderUtil.derEncoder(mType, digest);
				byte[] hashValue = RSADecrypt((RSAPublicKey)pubKey, signData, mechanism);
				return RSAPackageUtil.isRSAHashEqual(hashValue, hashData);
			}
		} catch (Exception e) {
			throw new PKIException("850206", "验证签名操作失败", e);
		}
	}

	public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData)
			throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (key == null)
			throw new IllegalArgumentException("null not allowed for key");
		if (sourceData == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceData");
		try {
			String mType = mechanism.getMechanismType();
			// The lookup result picks the category. A PKIException thrown here for an unknown name
			// is caught below and rewrapped with the same 850200 code.
			Integer value = (Integer) hashEncryptedAlgorithms.get(mType);

			if (value == null)
				throw new PKIException(
						"850200",
						"加密操作失败 本操作不支持此种机制类型" + mType);
			byte[] encryptedData = null;
			switch (value.intValue()) {
			case encryptedType_SM2:
				// SM2 encryption needs an SM2PublicKey. Any other key class throws
				// ClassCastException, which surfaces as a 850200 PKIException.
				encryptedData = SM2Encrypt((SM2PublicKey)key, sourceData);
				break;
			case encryptedType_RSA:
				// The static type RSAPublicKey selects the public-key RSAEncrypt overload. PKCS#1
				// caps the input: a 2048-bit key takes at most 256 - 11 = 245 bytes.
				encryptedData = RSAEncrypt((RSAPublicKey)key, sourceData, mechanism);
				break;
			
			case encryptedType_DES_RC4:
				// Symmetric paths use the key's encoded bytes as raw key material, so the key must
				// expose a non-null encoding.
				encryptedData = RSASymmetricCryptoUtil.encrypt(key.getEncoded(), sourceData, mechanism);
				break;
			case encryptedType_SM4:
             	// The boolean true selects encryption; decrypt passes false to the same helper.
             	encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(true,key.getEncoded(), sourceData,mechanism);
				break;
			// Every value in hashEncryptedAlgorithms has its own case, so this branch runs only if
			// a new code is added to the table without a matching case.
			default:
				throw new PKIException(
						"850200",
						"加密操作失败 本操作不支持此种机制类型" + mType);
			}
			return encryptedData;
		} catch (Exception e) {
			throw new PKIException("850200", "加密操作失败", e);
		}
	}

	public final byte[] decrypt(Mechanism mechanism, Key key,
			byte[] encryptedData) throws PKIException {

		if (mechanism == null) {
			throw new IllegalArgumentException("null not allowed for mechanism");
		}
		if (key == null) {
			throw new IllegalArgumentException("null not allowed for key");
		}
		if (encryptedData == null) {
			throw new IllegalArgumentException(
					"null not allowed for encryptData");
		}

		try {
			String mType = mechanism.getMechanismType();
			Integer value = (Integer) hashEncryptedAlgorithms.get(mType);

			if (value == null) {
				throw new PKIException(
						"850201",
						"解密操作失败 本操作不支持此种机制类型" + mType);
			}
			byte[] decryptedData = null;
			switch (value.intValue()) {
			case encryptedType_SM2:
				// SM2 decryption needs an SM2PrivateKey; the same cast rule as in encrypt applies,
				// with code 850201.
				decryptedData = SM2Decrypt((SM2PrivateKey)key, encryptedData);
				break;
			case encryptedType_RSA:
				// The static type RSAPrivateKey selects the private-key decrypt overload, which
				// strips PKCS#1 type-2 padding.
				decryptedData = RSADecrypt((RSAPrivateKey)key, encryptedData, mechanism);
				break;
			
			case encryptedType_DES_RC4:
				decryptedData =  RSASymmetricCryptoUtil.decrypt(key.getEncoded(), encryptedData, mechanism);
				break;
			case encryptedType_SM4:
				decryptedData =  SM2SymmetricCryptoUtil.cryptoUtil(false,key.getEncoded(), encryptedData, mechanism);
				break;
			default:
				throw new PKIException(
						"850201",
						"解密操作失败 本操作不支持此种机制类型" + mType);
			}

			return decryptedData;
		} catch (Exception e) {
			throw new PKIException("850201", "解密操作失败", e);
		}
	}

	public final void encrypt(Mechanism mechanism, Key key,
			String sourceFilePath, String encryptFilePath) throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (key == null)
			throw new IllegalArgumentException("null not allowed for key");
		if (sourceFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for sourceFilePath");
		if (encryptFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for encryptFilePath");
		try {
			// No table lookup happens here: the mechanism and raw key bytes go straight to
			// BigFileCipherUtil, with true for encryption. Failures are rewrapped keeping only the
			// message.
			BigFileCipherUtil.bigFileBlockCipher(true, mechanism,key.getEncoded(), new File(sourceFilePath), new File(encryptFilePath));
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	public final void decrypt(Mechanism mechanism, Key key,
			String encryptFilePath, String plainTextFilePath)
			throws PKIException {
		if (mechanism == null)
			throw new IllegalArgumentException("null not allowed for mechanism");
		if (key == null)
			throw new IllegalArgumentException("null not allowed for key");
		if (encryptFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for encryptFilePath");
		if (plainTextFilePath == null)
			throw new IllegalArgumentException(
					"null not allowed for plainTextFilePath");

		try {
            // Same utility with false for decryption; the encrypted file is the input and the
            // plaintext file the output.
            BigFileCipherUtil.bigFileBlockCipher(false, mechanism,key.getEncoded(), new File(encryptFilePath), new File(plainTextFilePath));
		} catch (Exception e) {
			throw new PKIException(e.getMessage());
		}
	}

	public final Key generateKey(Mechanism mechanism) throws PKIException {
		// Entirely delegated, with no null check here, so the handling of a null or unsupported
		// mechanism is whatever RSASymmetricCryptoUtil does.
		return RSASymmetricCryptoUtil.generateSecureKey(mechanism);
	}

	
	private final byte[] SM2Encrypt(SM2PublicKey publicKey,
			byte[] sourceData) throws Exception {
		// Encryption and decryption share sm2Encrypt, and the first argument picks the direction:
		// true here with the public key.
		return SM2SymmetricCryptoUtil.sm2Encrypt(true,publicKey,sourceData);
	}

	private final byte[] SM2Decrypt(SM2PrivateKey privateKey,
			byte[] encryptedData) throws Exception {
		// The same helper with false, so the private key decrypts.
		return SM2SymmetricCryptoUtil.sm2Encrypt(false,privateKey,encryptedData);
	}

	private byte[] RSAEncrypt(RSAPublicKey publicKey, byte[] sourceData,
			Mechanism mechanism) throws Exception {
		RSAKeyParameters param = RSAPackageUtil.generatePublicKeyParameter(publicKey);
		// Encrypting with a public key makes PKCS1Encoding apply type-2 random padding. A plain
		// RSAEngine is used because no private exponent is involved.
		AsymmetricBlockCipher eng = new PKCS1Encoding(new RSAEngine());
		eng.init(true, param);
		return eng.processBlock(sourceData, 0, sourceData.length);
	}
	
	private byte[] RSADecrypt(RSAPrivateKey privateKey, byte[] encryptedData,
			Mechanism mechanism) throws Exception {
		RSAKeyParameters param=RSAPackageUtil.generatePrivateKeyParameter(privateKey);
		// RSABlindedEngine blinds the private-key operation; decryption removes the type-2 padding
		// and fails on a block that does not match it.
		AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
		eng.init(false,param);
		return eng.processBlock(encryptedData, 0, encryptedData.length);
	}

	private byte[] RSAEncrypt(RSAPrivateKey privateKey, byte[] sourceData,
			Mechanism mechanism) throws Exception {
		RSAKeyParameters param = RSAPackageUtil.generatePrivateKeyParameter(privateKey);
		// Encrypting with a private key makes PKCS1Encoding apply type-1 padding, the PKCS#1 v1.5
		// signature format used by the sign methods.
		AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
		eng.init(true, param);
		return eng.processBlock(sourceData, 0, sourceData.length);
	}
	
	private byte[] RSADecrypt(RSAPublicKey publicKey, byte[] encryptedData,
			Mechanism mechanism) throws Exception {
		RSAKeyParameters param= RSAPackageUtil.generatePublicKeyParameter(publicKey);
		// Decrypting with a public key recovers the type-1 signature block, i.e. the DER-encoded
		// hash that the verify methods compare.
		AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
		eng.init(false,param);
		try {
			return eng.processBlock(encryptedData, 0, encryptedData.length);
		} catch (InvalidCipherTextException e) {
			return null; // no signature block of this key: the signature does not verify
		} catch (DataLengthException e) {
			// Input of the wrong length for the modulus is likewise reported as null, so the
			// verify methods return a result instead of throwing.
			return null;
		}
	}

}
