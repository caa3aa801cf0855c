/*
 * Carries out asymmetric and symmetric cryptography for a Session: SM2 and RSA key-pair
 * generation, signing and verifying of byte arrays, files or precomputed digests, and encryption
 * and decryption of byte arrays or whole files. Each public method first rejects null arguments
 * with IllegalArgumentException, then looks up the mechanism type in BCSoftLib's signature set or
 * encryption table and branches on it. The SM2 work goes to the native SM2JNI, SM3JNI and JNISM2
 * calls and to SM2PackageUtil, and the RSA work goes to RSAPackageUtil and the JDK. Symmetric and
 * file ciphers are handed to the RSASymmetricCryptoUtil, SM2SymmetricCryptoUtil and
 * BigFileCipherUtil helpers. The class keeps no fields, so calls share no state and need no set
 * order; failures come back as PKIException, mostly with an operation code and the original
 * exception as cause.
 */
package cfca.util.cipher.lib;

import cfca.asn1.parser.BigFileCipherUtil;
import cfca.internal.tool.HashEncoderUtil;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cfca.rsa.signature.RSAPackageUtil;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cfca.sadk.signature.sm2.SM2PackageUtil;
import cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cfca.sm2.signature.SM2PrivateKey;
import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;
import cfca.system.SecurityContext;
import cfca.util.HashUtil;

import welronia.SMJNI.SM2JNI;
import welronia.SMJNI.SM3JNI;
import welronia.jni.JNISM2;

import java.io.File;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * JNI实现的密码计算库
 * <p>采用JNI（Java Native Interface）方式调用本地底层库进行密码计算</p>
 */
public final class JNISoftLib implements Session {

    /**
     * 产生密钥对。
     *
     * @param mechanism
     *            密钥对的机制
     * @param keyLength
     *            RSA的密钥对长度，为1024,2048等。SM2固定256位密钥对，当传入其它位数时默认按256位处理。
     * @return KeyPair 产生成功的密钥对
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {				
		if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        // Stays null until one of the two supported branches fills it; any other mechanism type
        // throws before the return.
        KeyPair keypair = null;
        try {

        	if ("SM2".equals(mechanism.getMechanismType())) {
        		// SM2 uses a fixed 256-bit curve, so the private scalar and each public coordinate
        		// fit in 32 bytes, and keyLength plays no part in this branch.
        		byte[] d = new byte[32];
        		byte[] pubx = new byte[32];
        		byte[] puby = new byte[32];
        		try {
    				// The native call fills the three buffers in place instead of returning a
    				// value, so they must be allocated at full size before the call.
    				SM2JNI.generateKeypair(d, pubx, puby);
    			} catch (Exception e) {
    				throw new PKIException(e.getMessage());
    			}
        		ECDomainParameters spec = SM2Params.sm2DomainParameters;      		
        		// The signum of 1 reads each buffer as an unsigned big-endian number; without it a
        		// coordinate whose first byte is 0x80 or higher would become negative and would
        		// not be a valid point value.
        		ECPoint point = spec.getCurve().createPoint(new BigInteger(1, pubx), new BigInteger(1, puby));
        		ECPublicKeyParameters pub = new ECPublicKeyParameters(point, spec);
        		// The private key shares the same SM2 domain parameters as the public point, so
        		// the two halves of the pair describe one curve.
        		ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(1,d), spec);
        		final SM2PublicKey pubKey = new SM2PublicKey(pub);
        		final SM2PrivateKey priKey = new SM2PrivateKey(priv);
        		keypair = new KeyPair(pubKey, priKey);
        	} 
        	else if ("RSA".equals(mechanism.getMechanismType())) {
        		KeyPairGenerator keyPairGen = null;
        		try {
        			keyPairGen = KeyPairGenerator.getInstance("RSA");
        		} catch (Exception e) {
        			// When the JDK offers no RSA KeyPairGenerator, the method returns null instead
        			// of throwing, so callers of this branch must allow for a null KeyPair.
        			return null;
        		}
        		// The accepted range is 513 to 4096 bits inclusive: 512 is rejected, while 1024,
        		// 2048 and 4096 are generated. 4097 is rejected with the length in the message.
        		if (keyLength > 512 && keyLength <= 4096) {
        			keyPairGen.initialize(keyLength);
        			keypair = keyPairGen.generateKeyPair();
        		}
        		else {
        			throw new PKIException("key length is illgal:" + keyLength);
        		}
        	} 
        	else {
        		// Code 850241 marks an unsupported type, but this exception is raised inside the
        		// try, so the outer handler rethrows it.
        		throw new PKIException("850241",
                        "产生非对称密钥对失败 本操作不支持此种机制类型"
                                + mechanism.getMechanismType());
        	}
			return keypair;
		} catch (Exception e) {
			// Every exception from the try block, including the PKIExceptions raised above, is
			// rethrown here as a new PKIException that keeps only the message text.
			throw new PKIException(e.getMessage());
		}
    }
    
  
    /**
     * 签名
     *
     * @param mechanism
     *            签名机制(签名补位信息)
     * @param priKey
     *            签名私钥
     * @param sourceData
     *            签名源数据
     * @return 签名数据，如果类型为SM3withSM2,则为 R值||S值 的固定长度的64个字节
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey,
            byte[] sourceData) throws PKIException{
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (priKey == null) {
            throw new IllegalArgumentException("null not allowed for priKey");
        }
        if (sourceData == null) {
            throw new IllegalArgumentException("null not allowed for sourceData");
        }

        // Only types in BCSoftLib's signature set get past this check; all the rest fail with code
        // 850205 before any key or data is touched.
        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try{
        	byte[] hash;
        	// SM3withSM2 is the only type given the SM2 path; every other accepted signature type
        	// is treated as RSA and needs an RSAPrivateKey.
        	if ("SM3withSM2".equals(mType)) {
        		if (! (priKey instanceof SM2PrivateKey)) {
        			throw new PKIException("The private key type is not sm2 type!");
        		}
        		SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
        		// Hashes the message together with the key's public part;
        		// SecurityContext.getUseZValue() decides whether the Z value enters the hash, and
        		// verifySign must follow the same setting to match.
        		hash = HashUtil.sm2HashMessage(sm2priKey.getSM2PublicKey(), sourceData, SecurityContext.getUseZValue());
        		// Signs the finished hash in native code with the raw private scalar bytes from
        		// getD_Bytes.
        		return SM2PackageUtil.encryptByJNI(hash, sm2priKey.getD_Bytes());
        	}
        	else {
        		if (! (priKey instanceof RSAPrivateKey)) {
        			throw new PKIException("The private key type is not rsa type!");
        		}
        		RSAPrivateKey  privateKey = (RSAPrivateKey) priKey;
                // The RSA path takes the mechanism-specific encoded hash from HashUtil; verifySign
                // rebuilds the same encoding and compares it with what the public-key operation
                // recovers from the signature.
                hash = HashUtil.rsaHashMessageDER(sourceData, mechanism);
                return RSAPackageUtil.encryptByJNI(hash, privateKey);
        	}
        } catch (Exception e) {
            // Wrong key types and failures inside the native calls are all wrapped under code
            // 850205, with the original exception kept as the cause.
            throw new PKIException("850205", "签名操作失败", e);
        }
    }

    /**
     * 签名
     *
     * @param mechanism
     *            签名机制(签名补位信息)
     * @param priKey
     *            签名私钥
     * @param sourceFilePath
     *            签名源文件路径名
     * @return 签名数据，如果类型为SM3withSM2,则为 R值||S值 的固定长度的64个字节
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey,
            String sourceFilePath) throws PKIException{
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (priKey == null) {
            throw new IllegalArgumentException("null not allowed for priKey");
        }
        if (sourceFilePath == null) {
            throw new IllegalArgumentException("null not allowed for sourceFilePath");
        }
        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
        	byte[] hash;
        	if ("SM3withSM2".equals(mType)) {
        		if (! (priKey instanceof SM2PrivateKey)) {
        			throw new PKIException("The private key type is not sm2 type!");
        		}
        		SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
        		// Same as the byte-array version except that the hash is computed from the file at
        		// sourceFilePath, so the data never has to fit in one array here.
        		hash = HashUtil.sm2HashFile(sm2priKey.getSM2PublicKey(), sourceFilePath, SecurityContext.getUseZValue());
        		return SM2PackageUtil.encryptByJNI(hash, sm2priKey.getD_Bytes());
        	}
        	else {
        		if (! (priKey instanceof RSAPrivateKey)) {
        			throw new PKIException("The private key type is not rsa type!");
        		}
        		RSAPrivateKey  privateKey = (RSAPrivateKey) priKey;
        		// The file-based RSA hash is encoded the same way as rsaHashMessageDER, so a
        		// signature made from a file verifies against the same bytes given as an array.
        		hash = HashUtil.rsaHashFileDER(sourceFilePath, mechanism);
        		return RSAPackageUtil.encryptByJNI(hash, privateKey);
        	}
        } catch (Exception e) {
            throw new PKIException("850205", "签名操作失败", e);
        }
    }

    /**
     * 验证签名
     *
     * @param mechanism
     *            签名机制(签名补位信息)
     * @param pubKey
     *            签名验证公钥
     * @param sourceData
     *            签名源数据
     * @param signData
     *            待验证的签名数据,如果类型为SM3withSM2,则为 R值||S值 的64个字节或128个字节
     * @return 是否验证通过
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final boolean verifySign(Mechanism mechanism, PublicKey pubKey,
            byte[] sourceData, byte[] signData) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (pubKey == null) {
            throw new IllegalArgumentException("null not allowed for pubKey");
        }
        if (sourceData == null) {
            throw new IllegalArgumentException(
                    "null not allowed for sourceData");
        }
        if (signData == null) {
            throw new IllegalArgumentException("null not allowed for signData");
        }
        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try{
        	if ("SM3withSM2".equals(mType)) {
        		if (! (pubKey instanceof SM2PublicKey)) {
        			throw new PKIException("The public key type is not sm2 type!");
        		}
        		SM2PublicKey sm2PubKey = (SM2PublicKey) pubKey;
        		// The SM3 digest is 32 bytes, and doFinal writes it into this buffer.
        		byte[] hashData = new byte[32];
        		// This overload hashes with the native SM3 object directly, while the file and
        		// signing paths go through HashUtil.
        		SM3JNI sm3_jni = new SM3JNI();
        		// The key's default Z is prepended when SecurityContext.getUseZValue() is set, as
        		// in sign.
        		if (SecurityContext.getUseZValue()) {
        			sm3_jni.update(sm2PubKey.getDefaultZ());
        		}
     	        // Feeds sourceData after any Z value that was added and writes the final digest
     	        // into hashData.
     	        sm3_jni.doFinal(sourceData, hashData);
        		// A 64-byte signature is taken as raw R||S and checked in native code against the
        		// digest and the key's coordinates.
        		if (64 == signData.length) {
        			return SM2PackageUtil.verifyByJNI(hashData, signData, sm2PubKey.getPubX(), sm2PubKey.getPubY());
        		} else if (128 == signData.length) {
        			// A 128-byte signature goes to LibUtils with the raw source data instead of
        			// the digest computed above, so that digest is used only in the 64-byte case.
        			return LibUtils.verifySign(sm2PubKey, sourceData, signData, true);
        		} else {
        			// Any other length, such as 70 bytes, fails here and is reported under code
        			// 850206.
        			throw new PKIException("signature data length must be 64 or 128 bytes!");
        		}
        	}
        	else {
        		if (! (pubKey instanceof RSAPublicKey)) {
        			throw new PKIException("The public key type is not rsa type!");
        		}
        		// Rebuilds the expected encoded hash, applies the public-key operation to the
        		// signature to recover what was signed, and reports whether the two match.
        		byte[] hashEncodedDER = HashUtil.rsaHashMessageDER(sourceData, mechanism);
                byte[] signValue = RSAPackageUtil.decryptByJNI(signData, (RSAPublicKey)pubKey);
                return RSAPackageUtil.isRSAHashEqual(signValue, hashEncodedDER);
        	}
        } catch (Exception e) {
            throw new PKIException("850206", "验证签名操作失败", e);
        }
    }

    /**
     * 验证签名
     *
     * @param mechanism
     *            签名机制(签名补位信息)
     * @param pubKey
     *            签名验证公钥
     * @param sourceFilePath
     *            签名源文件路径
     * @param signData
     *            待验证的签名数据,如果类型为SM3withSM2,长度为64个字节时直接按 R值||S值 验证,其它长度按编码格式验证
     * @return 是否验证通过
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final boolean verifySign(Mechanism mechanism, PublicKey pubKey,
            String sourceFilePath, byte[] signData) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (pubKey == null) {
            throw new IllegalArgumentException("null not allowed for pubKey");
        }
        if (sourceFilePath == null) {
            throw new IllegalArgumentException(
                    "null not allowed for sourceFilePath");
        }
        if (signData == null) {
            throw new IllegalArgumentException("null not allowed for signData");
        }

        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try{
        	if ("SM3withSM2".equals(mType)) {
        		if (! (pubKey instanceof SM2PublicKey)) {
        			throw new PKIException("The public key type is not sm2 type!");
        		}
        		SM2PublicKey  sm2PublicKey  = (SM2PublicKey) pubKey;
        		// Only an exact 64-byte signature is treated as raw R||S; every other length is
        		// left for LibUtils to parse in its encoded form.
        		if (signData.length == 64) {
        			byte[] hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, SecurityContext.getUseZValue());
        			return SM2PackageUtil.verifyByJNI(hash, signData, sm2PublicKey.getPubX(), sm2PublicKey.getPubY());
        		}
        		else {
        			// In this branch the file hash always includes the Z value, whatever
        			// SecurityContext says, unlike the 64-byte branch just above.
        			byte[] hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, true);
        			return LibUtils.verifyByHash(sm2PublicKey, hash, signData, true);
        		}
        	}
        	else {
        		if (! (pubKey instanceof RSAPublicKey)) {
        			throw new PKIException("The public key type is not rsa type!");
        		}
        		// Same recover-and-compare check as the byte-array RSA branch, but the expected
        		// encoding is built from the file's hash.
        		byte[] hashEncodedDER = HashUtil.rsaHashFileDER(sourceFilePath, mechanism);
        		byte[] signValue = RSAPackageUtil.decryptByJNI(signData, (RSAPublicKey)pubKey);
        		return RSAPackageUtil.isRSAHashEqual(signValue, hashEncodedDER);
        	}
        } catch (Exception e) {
            throw new PKIException("850206", "验证签名操作失败", e);
        }
    }

    /**
     * Signs a digest the caller has already computed; no hashing is done here, so an SM2 signature
     * from this method verifies through verifySign on the message only when digest equals the hash
     * that verifySign computes, with or without Z as SecurityContext sets it.
     */
    public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey,
            byte[] digest) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (priKey == null) {
            throw new IllegalArgumentException("null not allowed for priKey");
        }
        if (digest == null) {
            throw new IllegalArgumentException("null not allowed for digest");
        }
        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
        	if ("SM3withSM2".equals(mType)) {
        		if (! (priKey instanceof SM2PrivateKey)) {
        			throw new PKIException("The private key type is not sm2 type!");
        		}
        		SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
        		// The digest goes to the native signer unchanged, exactly where sign passes its
        		// own computed hash.
        		return SM2PackageUtil.encryptByJNI(digest, sm2priKey.getD_Bytes());
        	}
        	else {
        		if (! (priKey instanceof RSAPrivateKey)) {
        			throw new PKIException("The private key type is not rsa type!");
        		}
        		RSAPrivateKey  privateKey = (RSAPrivateKey) priKey;
        		// For RSA the bare digest is first encoded by HashEncoderUtil according to the
        		// mechanism name, giving the same kind of input that sign obtains from HashUtil.
        		byte[] hashEncodedDER = HashEncoderUtil.derEncoder(mType, digest);
        		return RSAPackageUtil.encryptByJNI(hashEncodedDER, privateKey);
        	}
        } catch (Exception e) {
            throw new PKIException("850205", "签名操作失败", e);
        }
    }

    /**
     * Verifies a signature against a precomputed digest, choosing the SM2 format by signature
     * length as the file-based verifySign does.
     */
    public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey,
            byte[] digest, byte[] signData) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        if (pubKey == null) {
            throw new IllegalArgumentException("null not allowed for pubKey");
        }
        if (digest == null) {
            throw new IllegalArgumentException("null not allowed for digest");
        }
        if (signData == null) {
            throw new IllegalArgumentException("null not allowed for signData");
        }
        String mType = mechanism.getMechanismType();
        if (!BCSoftLib.hasSignatureAlgorithm(mType)) {
            throw new PKIException("850205",
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
        	if ("SM3withSM2".equals(mType)) {
        		if (! (pubKey instanceof SM2PublicKey)) {
        			throw new PKIException("The public key type is not sm2 type!");
        		}
        		SM2PublicKey sm2PubKey = (SM2PublicKey) pubKey;
        		if (signData.length == 64) {
        			// A 64-byte signature is checked as raw R||S against the given digest, with no
        			// Z handling, because the digest is used exactly as passed in.
        			return SM2PackageUtil.verifyByJNI(digest, signData, sm2PubKey.getPubX(), sm2PubKey.getPubY());
        		}
        		else {
        			// Signatures of any other length go to LibUtils to be parsed in their encoded
        			// form and checked against the same digest.
        			return LibUtils.verifyByHash(sm2PubKey, digest, signData, true);
        		}
        	}
        	else {
        		if (! (pubKey instanceof RSAPublicKey)) {
        			throw new PKIException("The public key type is not rsa type!");
        		}
            
        		// The expected encoding is built from the digest and the mechanism name, matching
        		// what signByHash signs.
        		byte[] hashEncodedDER = HashEncoderUtil.derEncoder(mType, digest);
        		// This branch recovers the signed value with RSAPackageUtil.decrypt on the generic
        		// PublicKey rather than with the decryptByJNI call that verifySign uses.
        		byte[] signValue = RSAPackageUtil.decrypt(signData, pubKey);
        		return RSAPackageUtil.isRSAHashEqual(signValue, hashEncodedDER);
        	}
        } catch (Exception e) {
            throw new PKIException("850206", "验证签名操作失败", e);
        }

    }

    /**
     * 加密
     *
     * @param mechanism
     *            加密机制(填充补位方式)
     * @param key
     *            加密密钥,如果为非对称密钥对，则为SM2公钥或者RS公钥，使用SM2公钥加密的密文,数据格式为:
     *            x||y||hash||cipher,其中x为padding+(01~FF)||32字节（固定长度）
     *            ,y为padding+(01~FF)
     *            ||32字节（固定长度）,hash为公钥摘要信息(32字节),cipher为数据密文,则key为数据对称密钥的密文,
     *            数据格式为:cipher ,为数据对称密钥密文
     * @param sourceData
     *            加密源数据
     * @return 加密后的数据
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData)
            throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException(
                    "null not allowed for mechanism");
        }
        if (key == null) {
            throw new IllegalArgumentException("null not allowed for key");
        }
        if (sourceData == null) {
            throw new IllegalArgumentException(
                    "null not allowed for sourceData");
        }
        try {
            String mType = mechanism.getMechanismType();
            // The table maps a mechanism name to its encryption type; a name with no type is
            // rejected as unsupported.
            final Integer value = (Integer) BCSoftLib.hashEncryptedAlgorithms.get(mType);
            if (value == null) {
                throw new PKIException("850200",
                        "加密操作失败 本操作不支持此种机制类型" + mType);
            }
            byte[] encryptedData = null;
            // value is known to be non-null here, so unboxing it for the switch cannot throw.
            switch (value) {
            case BCSoftLib.encryptedType_SM2:
                // SM2Encrypt casts the key to SM2PublicKey, so any other key type ends in a cast
                // error reported under code 850200.
                encryptedData = SM2Encrypt(key, sourceData);
                break;
            case BCSoftLib.encryptedType_RSA:
                // A key that is not an RSAPublicKey fails this cast and is wrapped as an
                // encryption failure below.
                encryptedData = RSAEncrypt((RSAPublicKey) key, sourceData,
                        mechanism);
                break;
            case BCSoftLib.encryptedType_DES_RC4:
                // The symmetric cases use the key's raw encoded bytes, so a key whose getEncoded
                // returns null cannot be used here.
                encryptedData = RSASymmetricCryptoUtil.encrypt(key
                        .getEncoded(), sourceData, mechanism);
                break;
            case BCSoftLib.encryptedType_SM4:
                // The true flag selects encryption; decrypt calls the same helper with false.
                encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(true, key
                        .getEncoded(), sourceData, mechanism);
                break;
            default:
                throw new PKIException("850200",
                        "加密操作失败 本操作不支持此种机制类型" + mType);
            }
            return encryptedData;
        } catch (Exception e) {
            // The unsupported-type PKIExceptions above are also caught here and wrapped again, so
            // callers see the original as the cause of a new 850200 exception.
            throw new PKIException("850200", "加密操作失败", e);
        }
    }

    /**
     * 解密
     *
     * @param mechanism
     *            解密机制(填充方式)
     * @param key
     *            解密密钥
     * @param encryptData
     *            加密数据,如果为SM2密文，则格式为: x||y||hash||cipher(cipher 表示原文的长度),
     *            如果为RSA，则为加密直接产生的密文
     * @return 解密后的数据
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final byte[] decrypt(Mechanism mechanism, Key key,
            byte[] encryptData) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException(
                    "null not allowed for mechanism");
        }
        if (key == null) {
            throw new IllegalArgumentException("null not allowed for key");
        }
        if (encryptData == null) {
            throw new IllegalArgumentException(
                    "null not allowed for encryptData");
        }
        try {
            String mType = mechanism.getMechanismType();
            // Uses the same table as encrypt, so any mechanism that can encrypt can also be used
            // to decrypt.
            final Integer value = (Integer) BCSoftLib.hashEncryptedAlgorithms.get(mType);
            if (value == null) {
                throw new PKIException("850201",
                        "解密操作失败 本操作不支持此种机制类型" + mType);
            }
            byte[] decryptedData = null;
            switch (value) {
            // The SM2 type expects an SM2PrivateKey, and a different Key type fails inside SM2Decrypt
            // with a cast error.
            case BCSoftLib.encryptedType_SM2:// SM2PrivateKey
                decryptedData = SM2Decrypt(key, encryptData);
                break;
            case BCSoftLib.encryptedType_RSA:
                // Needs an RSAPrivateKey; a public key or a non-RSA key fails the cast and is
                // reported under code 850201.
                decryptedData = RSADecrypt((RSAPrivateKey) key, encryptData,
                        mechanism);
                break;
            case BCSoftLib.encryptedType_DES_RC4:
                decryptedData = RSASymmetricCryptoUtil.decrypt(key
                        .getEncoded(), encryptData, mechanism);
                break;
            case BCSoftLib.encryptedType_SM4:
                // The false flag selects decryption in the shared symmetric helper.
                decryptedData = SM2SymmetricCryptoUtil.cryptoUtil(false, key
                        .getEncoded(), encryptData, mechanism);
                break;
            default:
                throw new PKIException("850201",
                        "解密操作失败 本操作不支持此种机制类型" + mType);
            }
            return decryptedData;
        } catch (Exception e) {
            // As in encrypt, every failure, including the unsupported-type one, is wrapped under
            // code 850201 with the cause kept.
            throw new PKIException("850201", "解密操作失败", e);
        }
    }

    /**
     * 大文件加密
     *
     * @param mechanism
     *            加密机制(填充补位方式)
     * @param key
     *            加密密钥,如果为非对称密钥对，则为SM2公钥或者RS公钥，使用SM2公钥加密的密文,数据格式为:
     *            x||y||hash||cipher1||iv||cipher2,其中x为padding+(01~FF)||32字节（固定长度）
     *            ,y为padding+(01~FF)
     *            ||32字节（固定长度）,hash为公钥摘要信息(32字节),cipher1为数据对称密钥的密文,
     *            iv为初始向量值,cipher2为数据密文,则key为数据对称密钥(一般为128位),
     *            数据格式为:cipher2||iv||cipher1,其中cipher2为数据的最后若干较少的字节
     * @param sourceFilePath
     *            加密源文件路径
     * @param encryptFilePath
     *            加密后存放的文件路径
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final void encrypt(Mechanism mechanism, Key key,
            String sourceFilePath, String encryptFilePath) throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException(
                    "null not allowed for mechanism");
        }
        if (key == null) {
            throw new IllegalArgumentException("null not allowed for key");
        }
        if (sourceFilePath == null) {
            throw new IllegalArgumentException(
                    "null not allowed for sourceFilePath");
        }
        if (encryptFilePath == null) {
            throw new IllegalArgumentException(
                    "null not allowed for encryptFilePath");
        }

        try {
            // The whole file job is handed to BigFileCipherUtil with the raw key bytes and true
            // for encryption; the source is read from one File and the result written to the
            // other.
            BigFileCipherUtil.bigFileBlockCipher(true, mechanism, key
                    .getEncoded(), new File(sourceFilePath), new File(
                    encryptFilePath));

        } catch (Exception e) {
            // Failures here are rethrown with only the message, with no operation code and no
            // cause attached.
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 大文件解密
     *
     * @param mechanism
     *            加密机制(填充补位方式)
     * @param key
     *            解密密钥，RSA/SM2加密后的密文,格式为:cipher2||iv||cipher1,其中cipher2为数据的最后若干较少的字节
     * @param encryptFilePath
     *            解密源文件路径
     * @param plainTextFilePath
     *            解密后存放的文件路径
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    public final void decrypt(Mechanism mechanism, Key key,
            String encryptFilePath, String plainTextFilePath)
            throws PKIException {
        if (mechanism == null) {
            throw new IllegalArgumentException(
                    "null not allowed for mechanism");
        }
        if (key == null) {
            throw new IllegalArgumentException("null not allowed for key");
        }
        if (encryptFilePath == null) {
            throw new IllegalArgumentException(
                    "null not allowed for encryptFilePath");
        }
        if (plainTextFilePath == null) {
            throw new IllegalArgumentException(
                    "null not allowed for plainTextFilePath");
        }
        try {
            // Same helper with false, reading ciphertext from encryptFilePath and writing
            // plaintext to plainTextFilePath.
            BigFileCipherUtil.bigFileBlockCipher(false, mechanism, key
                    .getEncoded(), new File(encryptFilePath), new File(
                    plainTextFilePath));
        } catch (Exception e) {
            throw new PKIException(e.getMessage());
        }
    }

    /**
     * 随机生成对称密钥
     *
     * @param mechanism
     *            加密机制(填充补位方式)
     * @return 对称密钥
     * @exception PKIException
     */
    public final Key generateKey(Mechanism mechanism) throws PKIException {
        // Delegates entirely to RSASymmetricCryptoUtil, which builds the key for the given
        // mechanism; no null check is done in this method.
        return RSASymmetricCryptoUtil.generateSecureKey(mechanism);
    }

    /**
     * SM2加密
     *
     * @param sm2Key
     *            随机产生的对称密钥值,如果为非对称密钥对，则为SM2公钥或者RS公钥
     *            ,使用SM2公钥加密的密文,数据格式为:
     *            x||y||hash||cipher,其中x为padding+(01~FF)||32字节（固定长度）
     *            ,y为padding+
     *            (01~FF)||32字节（固定长度）,hash为公钥摘要信息(32字节),cipher为数据密文,则key
     *            为数据对称密钥的密文,数据格式为:cipher,为数据对称密钥密文
     * @param sourceData
     *            待加密的数据
     * @return 加密后的SM2的公钥密文数据
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    private final byte[] SM2Encrypt(Key sm2Key, byte[] sourceData)
            throws Exception {
        if (sourceData == null) {
            throw new IllegalArgumentException(
                    "null not allowed for sourceData");
        }

        // SM2 ciphertext here is always the plaintext length plus 96 bytes, matching SM2Decrypt,
        // which subtracts 96. For example, 16 bytes of plaintext give a 112-byte buffer.
        byte[] encryptedData = new byte[sourceData.length+96];
        SM2PublicKey pubKey = (SM2PublicKey) (sm2Key);
        // The native call writes the ciphertext into encryptedData and returns a success flag
        // rather than throwing.
        boolean encryptedResult = JNISM2.encrypt(sourceData, pubKey.getPubX(),
                pubKey.getPubY(), encryptedData);
        if(!encryptedResult){
            // A false flag becomes a SecurityException, which encrypt catches and wraps under code
            // 850200.
            throw new SecurityException("encrypted failure");
        }
        return encryptedData;
    }

    /**
     * SM2解密
     *
     * @param sm2Key
     *            对称密钥,如果是SM2密钥对,则为SM2的私钥
     * @param encryptData
     *            x||y||hash||cipher,其中x为padding+(01~FF)||32字节（固定长度）,y为padding
     *            +
     *            (01~FF)||32字节（固定长度）,hash为公钥摘要信息(32字节),cipher为数据密文,则key为数据对称密钥的密文
     * @return 解密后的数据
     * @exception IllegalArgumentException
     *                If any of the input parameters is null.
     * @exception PKIException
     */
    private final byte[] SM2Decrypt(Key sm2Key, byte[] encryptData)
            throws Exception {
        // Less than 96 bytes cannot hold the fixed SM2 overhead; exactly 96 bytes leaves a
        // plaintext of length zero.
        if(encryptData == null || encryptData.length < 96) {
            throw new IllegalArgumentException("null or length not allowed for encryptData");
        }
        SM2PrivateKey priKey = (SM2PrivateKey) sm2Key;
        // The plaintext buffer is sized by removing the 96-byte overhead that SM2Encrypt added,
        // for example 112 bytes in and 16 bytes out.
        byte[] decryptedData = new byte[encryptData.length - 96];
        boolean decryptedResult = JNISM2.decrypt(encryptData,
                priKey.getD_Bytes(), decryptedData);
        if(!decryptedResult){
            // A false result from the native decrypt becomes a SecurityException, which decrypt
            // wraps under code 850201.
            throw new SecurityException("decrypted failure");
        }
        return decryptedData;
    }
	
	/**
	 * Applies RSAPackageUtil's native public-key operation to the data; sign uses the same call
	 * with a private key.
	 */
	private byte[] RSAEncrypt(RSAPublicKey publicKey, byte[] sourceData, Mechanism mechanism)
			throws Exception { 
		return RSAPackageUtil.encryptByJNI(sourceData, publicKey);
	}
	
	/**
	 * Applies the native private-key operation to the ciphertext; verifySign uses decryptByJNI
	 * with a public key to recover signed values.
	 */
	private byte[] RSADecrypt(RSAPrivateKey privateKey, byte[] encryptedData, Mechanism mechanism)
			throws Exception {
		return RSAPackageUtil.decryptByJNI(encryptedData, privateKey);
	}

}
