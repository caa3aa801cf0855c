/*
 * Builds and opens RSA-based CMS enveloped data, either in memory as Base64 text or as files on
 * disk. Sealing first calls buildSymmetricAlgorithmParameters to make one random symmetric key and
 * wrap it with each receiver certificate's RSA public key. The content is then encrypted under
 * that key and placed with the recipient infos inside an EnvelopedData. Opening parses the
 * structure, finds the recipient info matching the given certificate, recovers the symmetric key
 * with the private key and decrypts the content. Each overload without a Session initializes the
 * JSOFT_LIB software library and opens a fresh session before delegating.
 */
package cfca.rsa.envelope;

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
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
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
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import cfca.sm2rsa.common.CBCParam;
import cfca.sm2rsa.common.GlobalVariable;
import cfca.sm2rsa.common.PKCS7EnvelopedData;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.SymmetricAlgorithm;
import cfca.system.SecureRandoms;
import cfca.util.Base64;
import cfca.util.cipher.lib.JCrypto;
import cfca.util.cipher.lib.Session;
import cfca.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class RSAEnvelopeUtil {

    /**
     * RSA mechanism used both to wrap the symmetric key when sealing and to unwrap it when
     * opening, so each side must keep PKCS#1 v1.5 padding to stay compatible.
     */
    private static String RSA_PKCS = "RSA/ECB/PKCS1PADDING";

    /**
     * @param sourceData : byte[]
     * @param symmetricAlgorithm : String 参考类SymmetricAlgorithm
     * @param receiverCerts ： X509Cert[] 接收方证书
     * @param session ：Session 密码设备或者软算法设备(会话)
     * @return byte[] ： Base64编码的数字信封内容
     * @throws Exception
     * 使用指定算法的对称密钥加密原文,将此对称密钥用接收方证书公钥加密,根据接收方证书得到标识,将证书标识,加密后的对称密钥,加密后的原文用CMSObjectIdentifiers.envelopedData包装,
     * 以Base64编码的字节形式返回此容器.
     */
    public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session)
            throws Exception {
        // Produces the random key, the recipient infos for every certificate, and the content
        // algorithm with its identifier in a single step, so the key placed in the recipient infos
        // matches the key used below.
        SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
                session);

        // Encrypts the whole message in memory, so the input size is bounded by available heap;
        // use envelopeFile for large data.
        byte[] encryptedData = RSASymmetricCryptoUtil.encrypt(params.symmetricKey, sourceData,
                params.contentEncryptionAlg);

        // A BER octet string can carry the ciphertext; it is still written out in DER form when
        // the structure is serialized below.
        ASN1OctetString encryptOctet = new BEROctetString(encryptedData);

        EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data, params.contentEncryptionAlgId,
                encryptOctet);

        // No originator info and no unprotected attributes are included; only the recipient set
        // and the encrypted content.
        EnvelopedData enData = new EnvelopedData(null, new DERSet(params.recipientInfos), eci, (ASN1Set) null);

        ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, enData);

        // The DER bytes are Base64 encoded before returning, so callers get printable text, and
        // openEvelopedMessage expects that same Base64 form.
        byte[] binary = ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());

        return Base64.encode(binary);
    }

    public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
            throws Exception {
        // Initializes the software library and opens a new session on every call; callers that
        // envelope many messages can pass their own Session to the other overload.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session);
    }

    /**
     * @param sourceFilePath
     * @param envelopedFilePath
     * @param symmetricAlgorithm
     * @param receiverCerts
     * @param session
     * @throws Exception
     * 使用指定的对称加密算法对明文文件进行加密,然后将加密结果写入到一个CMS 头数据文件.
     */
    public static final void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm,
            X509Cert[] receiverCerts, Session session) throws Exception {
        // The symmetric key and IV are created and wrapped for the receivers before the source
        // file is opened, so an unsupported algorithm or a certificate without a subject key
        // identifier fails before any output file is created.
        SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
                session);
        RSAEncryptedInputStream encryptStream = null;
        FileOutputStream fos = null;
        DEROutputStream dos = null;
        try {
            // The source file is not read whole; the encrypted content is produced as a stream and
            // pulled while the ContentInfo is written, which keeps memory use independent of file
            // size.
            encryptStream = new RSAEncryptedInputStream(new File(sourceFilePath), params.symmetricKey,
                    params.contentEncryptionAlg);
            RSAEncryptedContentInfo rsaEci = new RSAEncryptedContentInfo(PKCSObjectIdentifiers.data,
                    params.contentEncryptionAlgId, encryptStream);

            RSAEnvelopedData enData = new RSAEnvelopedData(null, new DERSet(params.recipientInfos), rsaEci, null);

            ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData, enData);

            // The target file is created if it is missing and otherwise truncated by the
            // FileOutputStream that follows.
            File f = new File(envelopedFilePath);
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(envelopedFilePath);
            dos = new DEROutputStream(fos);
            // Serializing the ContentInfo pulls the encrypted content through encryptStream, so
            // encryption and writing happen inside this single call.
            dos.writeObject(contentInfo);
        } catch (Exception e) {
            throw e;
        } finally {
            // Only drops the reference; the stream itself is not closed here.
            encryptStream = null;
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void envelopeFile(String sourceFilePath, String envelopedFilePath, String symmetricAlgorithm,
            X509Cert[] receiverCerts) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, session);
    }

    /**
     * Expects the Base64 text produced by envelopeMessage, not raw DER bytes.
     */
    public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
            X509Cert recipientCert, Session session) throws Exception {
        if (cmsEnvelopedData == null) {
            throw new IllegalArgumentException("null not allowed for parameters: cmsEnvelopedData");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("null not allowed for  parameters: privateKey");
        }
        if (recipientCert == null) {
            throw new IllegalArgumentException("null not allowed for  parameters: recipientCert");
        }
        // Decodes Base64 first; a raw DER input would fail here or in the CMS parse below.
        byte[] bEnvelop = Base64.decode(cmsEnvelopedData);

        CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);

        ContentInfo info = cmsEnData.toASN1Structure();

        EnvelopedData enData = EnvelopedData.getInstance(info.getContent());

        ASN1Set receivers = enData.getRecipientInfos();

        // Throws if no key-transport recipient matches recipientCert or if RSA unwrapping yields
        // null, so code past this line always has a non-null symmetric key.
        byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);

        EncryptedContentInfo data = enData.getEncryptedContentInfo();

        ASN1OctetString os = data.getEncryptedContent();

        // A detached envelope without encrypted content cannot be opened by this method.
        if (os == null) {
            throw new SecurityException("null not allowed for EncryptedContent");
        }

        AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();

        // The algorithm is taken from the envelope rather than from the caller, and buildMechanism
        // accepts only DESede CBC, DESede ECB or RC4.
        Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);

        return RSASymmetricCryptoUtil.decrypt(symmetricKey, os.getOctets(), mechanism);
    }

    public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
            X509Cert recipientCert) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        return openEvelopedMessage(cmsEnvelopedData, privateKey, recipientCert, session);
    }

    /**
     * Works on the file through EnvelopFileParser nodes so the encrypted content can be decrypted
     * in pieces from disk instead of loaded into memory.
     */
    public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath,
            PrivateKey privateKey, X509Cert recipientCert, Session session) throws Exception {
        if (envelopedFilePath == null) {
            throw new IllegalArgumentException("null not allowed for parameters: envelopedFilePath");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("null not allowed for  parameters: privateKey");
        }
        if (recipientCert == null) {
            throw new IllegalArgumentException("null not allowed for  parameters: recipientCert");
        }
        EnvelopFileParser parser = new EnvelopFileParser(new File(envelopedFilePath));

        // Must run before the getters below, which return the nodes the parse located.
        parser.parser();

        ASN1Node receiver_node = parser.getReceiver_node();
        ASN1Node encrypted_node = parser.getEncrypted_node();

        BufferedOutputStream fos = null;
        RandomAccessFile raf = null;
        try {
            ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
            byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);

            // Child 1 of the encrypted content info node is its content encryption algorithm,
            // following the CMS order of content type, algorithm, then encrypted content.
            ASN1Node symmetric_encrypted = ((ASN1Node) encrypted_node.childNodes.get(1));

            byte[] symmetricAlg_byte = symmetric_encrypted.getData();

            AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier
                    .getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));

            Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);

            File f = new File(plainTextFilePath);

            if (!f.exists()) {
                f.createNewFile();
            }

            // Output goes through a buffer of GlobalVariable.BIG_FILE_BUFFER bytes; the plain file
            // is created if it is missing and truncated otherwise.
            fos = new BufferedOutputStream(new FileOutputStream(f), GlobalVariable.BIG_FILE_BUFFER);

            // Child 2 holds the ciphertext; how many children it has decides which decryption path
            // runs below.
            ASN1Node file_encrypted = ((ASN1Node) encrypted_node.childNodes.get(2));

            // No children means the ciphertext is one primitive octet string that BigFileDecrypt
            // reads directly.
            if (file_encrypted.childNodes.size() == 0) {
                if (mechanism.getMechanismType().equals("RC4"))
                    BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, file_encrypted, fos);
                else {
                    // Any non-RC4 mechanism from buildMechanism is DESede, so a DESede engine is
                    // passed; the IV parameter is the CBCParam from the envelope, or null for ECB.
                    BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),
                            (CBCParam) mechanism.getParam(), file_encrypted, fos);
                }
            } else if (file_encrypted.childNodes.size() == 1) {
                // Replaces file_encrypted with its only child so the same BigFileDecrypt calls as
                // the branch above apply.
                file_encrypted = ((ASN1Node) file_encrypted.childNodes.get(0));
                if (mechanism.getMechanismType().equals("RC4"))
                    BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, file_encrypted, fos);
                else {
                    BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),
                            (CBCParam) mechanism.getParam(), file_encrypted, fos);
                }
            } else if ("RC4".equals(mechanism.getMechanismType())) {
                RC4Engine rc4 = new RC4Engine();

                KeyParameter keyParam = new KeyParameter(symmetricKey);

                rc4.init(false, keyParam);
                // The segments are read by position from the file behind the node, opened
                // read-only and closed in the finally block.
                raf = new RandomAccessFile(file_encrypted.f, "r");
                BigFileDecrypt.bigFileRC4Decrypt(rc4, file_encrypted, fos, raf);
            } else {
                DESedeEngine deSedeEngine = new DESedeEngine();
                PaddedBufferedBlockCipher cipher = null;
                CBCParam param = (CBCParam) mechanism.getParam();
                // A null parameter means buildMechanism chose ECB, so the cipher runs without CBC
                // or IV; otherwise CBC mode is initialized with the IV from the algorithm
                // identifier.
                if (param == null) {
                    cipher = new PaddedBufferedBlockCipher(deSedeEngine, new PKCS7Padding());
                    KeyParameter params = new KeyParameter(symmetricKey);

                    cipher.init(false, params);
                } else {
                    cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(deSedeEngine), new PKCS7Padding());

                    ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey), param.getIv());
                    cipher.init(false, params);
                }
                raf = new RandomAccessFile(file_encrypted.f, "r");
                BigFileDecrypt.bigFileBlockDecrypt(cipher, file_encrypted, fos, raf);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
            if (raf != null)
                try {
                    raf.close();
                } catch (Exception e) {
                }
        }
    }

    public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath,
            PrivateKey privateKey, X509Cert recipientCert) throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");

        openEnvelopedFile(envelopedFilePath, plainTextFilePath, privateKey, recipientCert, session);
    }

    /**
     * Returns the unwrapped symmetric key for the recipient that matches recipientCert, looking
     * only at key-transport recipient infos and ignoring other recipient kinds.
     */
    private static byte[] checkRecipientsAndSymmetricKey(PrivateKey privateKey, X509Cert recipientCert,
            ASN1Set receivers, Session session) throws Exception {
        if (receivers == null) {
            throw new Exception("the receiver is null!!!");
        }
        // Both identifier forms are prepared because a recipient may be named either by issuer and
        // serial number or by subject key identifier.
        SubjectKeyIdentifier acceptedRecipientSubjectKeyID = recipientCert.getSubjectKeyIdentifier();

        X500Name acceptedRecipientIssuer = recipientCert.getIssuerX500Name();

        BigInteger acceptedRecipientSN = recipientCert.getSerialNumber();

        ASN1OctetString encryptKey = null;

        AlgorithmIdentifier algId = null;

        RecipientInfo recip = null;
        KeyTransRecipientInfo inf = null;
        int len = receivers.size();

        // The first matching entry wins; with duplicate entries for the same certificate, later
        // ones are never tried.
        for (int i = 0; i < len; i++) {
            recip = RecipientInfo.getInstance(receivers.getObjectAt(i));

            if ((recip.getInfo() instanceof KeyTransRecipientInfo)) {
                inf = KeyTransRecipientInfo.getInstance(recip.getInfo());

                if (hasRecipent(inf, acceptedRecipientSubjectKeyID, acceptedRecipientIssuer, acceptedRecipientSN)) {
                    encryptKey = inf.getEncryptedKey();
                    algId = inf.getKeyEncryptionAlgorithm();
                    break;
                }
            }
        }

        // Either field still null means the loop ended without a match, including the case of an
        // empty recipient set.
        if ((encryptKey == null) || (algId == null)) {
            throw new Exception("can not find the receiver!!!");
        }

        // The key is unwrapped with the fixed RSA mechanism; algId only marks that a match was
        // found.
        byte[] symmetricKey = RSADecryptSymmetricKey(privateKey, encryptKey.getOctets(), session);

        if (symmetricKey == null) {
            throw new SecurityException("decrypt symmetricKey failure");
        }
        return symmetricKey;
    }

    /**
     * Returns true when the recipient identifier equals the certificate's issuer and serial
     * number, or else equals its subject key identifier wrapped as an octet string.
     */
    private static boolean hasRecipent(KeyTransRecipientInfo keyTransRecipientInfo,
            SubjectKeyIdentifier acceptedRecipientSubjectKeyID, X500Name acceptedRecipientIssuer,
            BigInteger acceptedRecipientSN) {
        RecipientIdentifier recipientIdentifier = keyTransRecipientInfo.getRecipientIdentifier();

        // A recipient info without an identifier can never match.
        if (recipientIdentifier == null) {
            return false;
        }
        // the recipient is identified either by issuer and serial number or by subject key identifier
        IssuerAndSerialNumber issu = new IssuerAndSerialNumber(acceptedRecipientIssuer, acceptedRecipientSN);
        if (recipientIdentifier.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
            return true;
        }
        // The subject key identifier comparison is skipped when the certificate carries no such
        // extension, leaving only the issuer and serial check above.
        if ((acceptedRecipientSubjectKeyID != null) && (recipientIdentifier.getId() != null)) {
            DEROctetString oct = new DEROctetString(acceptedRecipientSubjectKeyID.getKeyIdentifier());

            return recipientIdentifier.getId().toASN1Primitive().equals(oct);
        }

        return false;
    }

    /**
     * Key material comes from 32 random bytes: bytes 0 to 23 form the 24-byte key and bytes 24 to
     * 31 form the 8-byte IV, so key and IV never overlap.
     */
    private static final SymmetricAlgorithmParameters buildSymmetricAlgorithmParameters(String symmetricAlgorithm,
            X509Cert[] receiverCerts, Session session) throws Exception {
        // 24 bytes is a three-key DESede length; the same length is used for every algorithm, RC4
        // included.
        int keyLength = 24, ivLength = 8;

        byte[] keyAndIv = SecureRandoms.getInstance().genBytes(32);

        byte[] symmetricKey = new byte[keyLength];

        System.arraycopy(keyAndIv, 0, symmetricKey, 0, symmetricKey.length);

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

        // Every receiver gets its own RSA wrapping of the same key; a null array throws and an
        // empty array yields an empty recipient set.
        for (int i = 0; i < receiverCerts.length; i++) {
            recipientInfos.add(buildRecipientInfo(receiverCerts[i], symmetricKey, session));
        }
        // Validation runs after the recipient infos are built, so an unsupported name still costs
        // one RSA encryption per certificate before the exception.
        if (!SymmetricAlgorithm.isValidValue(symmetricAlgorithm)) {
            throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithm);
        }

        ASN1ObjectIdentifier tOID = (ASN1ObjectIdentifier) PKCS7EnvelopedData.MECH_OID.get(symmetricAlgorithm);

        Mechanism_Inside contentEncryptionAlg = null;
        AlgorithmIdentifier contentEncryptionAlgId = null;

        // Any algorithm name containing CBC gets the IV taken from the random bytes, and that IV
        // is stored as an octet string in the algorithm identifier so buildMechanism can read it
        // back when opening.
        if (symmetricAlgorithm.indexOf("CBC") != -1) {
            byte[] iv = new byte[ivLength];
            System.arraycopy(keyAndIv, keyLength, iv, 0, iv.length);
            CBCParam cbcParam = new CBCParam(iv);

            contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, cbcParam);

            DEROctetString doct = new DEROctetString(iv);

            contentEncryptionAlgId = new AlgorithmIdentifier(tOID, doct);
        } else {
            // Modes without CBC carry no IV, and their identifier has NULL parameters.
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

    /**
     * Wraps the symmetric key for one certificate and names the recipient only by subject key
     * identifier, never by issuer and serial number.
     */
    private static final RecipientInfo buildRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session)
            throws Exception {
        byte[] encryptedKey = RSAEncryptSymmetricKey(cert.getPublicKey(), symmetricKey, session);

        ASN1OctetString encKey = new DEROctetString(encryptedKey);

        SubjectKeyIdentifier sid = cert.getSubjectKeyIdentifier();

        // The check follows the RSA encryption, so a certificate lacking the extension still
        // triggers one encryption before failing.
        if (sid == null) {
            throw new Exception(
                    "the cert has no extension data with SubjectKeyIdentifier,can not create envelope data");
        }

        // The key encryption algorithm is copied from the certificate's public key info, not
        // derived from RSA_PKCS.
        AlgorithmIdentifier keyEncAlg = cert.getCertStructure().getSubjectPublicKeyInfo().getAlgorithm();

        KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
                new RecipientIdentifier(new DEROctetString(sid.getKeyIdentifier())), keyEncAlg, encKey);

        return new RecipientInfo(ktr);
    }

    /**
     * Maps the algorithm identifier from an envelope to a mechanism for decryption.
     */
    private static Mechanism_Inside buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
        Mechanism_Inside mechanism = null;

        // String.valueOf turns an unknown OID into the text null, which matches none of the
        // substrings below and so ends in the final exception.
        String encryptionAlgStr = String.valueOf(PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm()));

        // CBC is tested before ECB and RC4, so a name containing CBC always takes this branch.
        if (encryptionAlgStr.indexOf("CBC") != -1) {
            // The parameters must be a DER octet string holding the IV, as written by
            // buildSymmetricAlgorithmParameters; other parameter types fail the cast.
            DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();

            CBCParam cbcParam = new CBCParam(doct.getOctets());

            // Among CBC algorithms, only DESede with PKCS7 padding is accepted.
            if (!encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")) {
                throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:"  + encryptionAlgStr);
            }

            mechanism = new Mechanism_Inside("DESede/CBC/PKCS7Padding", cbcParam);
        } else if (encryptionAlgStr.indexOf("ECB") != -1) {
            // Any name containing ECB is treated as DESede ECB with PKCS7 padding, whatever its
            // cipher part says.
            mechanism = new Mechanism_Inside("DESede/ECB/PKCS7Padding");
        } else if (encryptionAlgStr.indexOf("RC4") != -1) {
            mechanism = new Mechanism_Inside("RC4");
        } else {
            throw new PKIException("850629", "产生签名数字信封数据,算法不支持" + "Algorithm is:"  + encryptionAlgStr);
        }

        return mechanism;
    }

    /**
     * Wrapping goes through the session, so a hardware device or the software library performs the
     * RSA operation.
     */
    private static final byte[] RSAEncryptSymmetricKey(PublicKey publicKey, byte[] symmetricKey, Session session)
            throws Exception {
        Mechanism_Inside contentEncryptionAlg = new Mechanism_Inside(RSA_PKCS);

        return session.encrypt(contentEncryptionAlg, publicKey, symmetricKey);
    }

    private static final byte[] RSADecryptSymmetricKey(PrivateKey privateKey, byte[] encryptedSymmetricKey,
            Session session) throws Exception {
        Mechanism_Inside contentEncryptionAlg = new Mechanism_Inside(RSA_PKCS);

        return session.decrypt(contentEncryptionAlg, privateKey, encryptedSymmetricKey);
    }

    /**
     * Carries the results of buildSymmetricAlgorithmParameters between steps: the raw key, the
     * mechanism used for encryption, its ASN.1 identifier for the envelope, and the recipient
     * infos built for all receivers.
     */
    static final class SymmetricAlgorithmParameters {
        byte[] symmetricKey;
        public Mechanism_Inside contentEncryptionAlg;
        public ASN1EncodableVector recipientInfos;
        AlgorithmIdentifier contentEncryptionAlgId = null;
    }
}
