/*
 * Assembles and signs a DER-encoded X.509 v3 certificate. Each setter rejects null input, keeps
 * the value in a field for later checks and pushes its ASN.1 form into one shared Bouncy Castle
 * V3TBSCertificateGenerator. addExtension stores extensions in a table keyed by OID, so a later
 * extension with the same OID replaces the earlier one. generateX509Cert requires the issuer,
 * subject, public key, signature algorithm, serial number and both validity dates to have been
 * set. generateSignature then builds and signs the TBS structure through the given Session, and
 * constructCertificate wraps the TBS, the algorithm identifier and the signature into the outer
 * SEQUENCE.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIConstant;
import cfca.sm2rsa.common.PKIException;
import cfca.util.cipher.lib.Session;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 *
 * 构造X509格式证书
 *
 */
public class X509CertGenerator {
	
	/**
	 * 签名算法
	 */
	private Mechanism mechanism = null;
	
	/**
	 * 利用BC的API,生成TBS Certificate
	 */
	private V3TBSCertificateGenerator tbsCertGen = null;
	
	/**
	 * 证书的签名算法标识符， 与签名算法name相对应
	 */
	private AlgorithmIdentifier sigAlg = null;
	
	/**
	 * 证书主题（拥有者）
	 */
	private String subject = null;
	
	/**
	 * 证书颁发者
	 */
	private String issuer = null;
	
	/**
	 * 证书序列号
	 */
	private BigInteger serialNumber = null;
	
	/**
	 * 证书的有效期，开始时间
	 */
	private Date notBefore = null;
	
	/**
	 * 证书的有效期，结束时间
	 */
	private Date notAfter = null;
	
	/**
	 * 证书中存储的公钥
	 */
	private PublicKey pubKey = null;
	
	/**
	 * 证书的签名
	 */
	private DERBitString signature = null;
	
	/**
	 * TBS 证书
	 */
	private TBSCertificate tbsCert = null;
	
	/**
	 * 扩展域集合
	 */
	private Hashtable extensionSet = null;
	
	/**
	 * The extension table starts empty rather than null, so generateSignature can call size() on
	 * it and skips setExtensions when nothing was added.
	 */
	public X509CertGenerator (){
		tbsCertGen = new V3TBSCertificateGenerator();
		extensionSet = new Hashtable();
	}
	
	/**
	 * 设置证书序列号
	 * @param strSerialNumber
	 * @throws PKIException
	 */
	public void setSerialNumber(String strSerialNumber) throws PKIException{
		if(strSerialNumber == null){
			throw new PKIException( "850402" , "证书序列号不能为空");
		}
		// The string is read as hexadecimal, so "1A2B" becomes 6699; a string with non-hex
		// characters, or an empty one, makes BigInteger throw NumberFormatException rather than
		// PKIException.
		this.serialNumber = new BigInteger(strSerialNumber , 16);
		tbsCertGen.setSerialNumber(new ASN1Integer(serialNumber));
	}
	
	/**
	 * 设置证书序列号
	 * @param serialNumber
	 * @throws PKIException
	 */
	public void setSerialNumber(BigInteger serialNumber) throws PKIException{
		if(serialNumber == null){
			throw new PKIException( "850402" ,  "证书序列号不能为空");
		}
		this.serialNumber = serialNumber;
		// Both overloads keep the value in two places: the field is what generateX509Cert checks,
		// while the ASN1Integer is what ends up in the TBS structure.
		tbsCertGen.setSerialNumber(new ASN1Integer(serialNumber));
	}
	
	/**
	 * 设置证书的主题
	 * @param subject 证书主题
	 * @throws PKIException
	 */
	public void setSubject(String subject) throws PKIException{
		if(subject == null || subject.trim().length() == 0){
			throw new PKIException( "850401" ,  "证书主题不能为空");
		}
		this.subject = subject;
		// The string is parsed by X500Name as a distinguished name such as "CN=name,O=org";
		// whitespace-only input was already rejected by the trim check above.
		tbsCertGen.setSubject(new X500Name(subject));
	}
	
	/**
	 * 设置证书颁发者
	 * @param issuer 颁发者
	 * @throws PKIException
	 */
	public void setIssuer(String issuer) throws PKIException{
		if(issuer == null || issuer.trim().length() == 0){
			throw new PKIException( "850403" , "颁发者不能为空");
		}
		this.issuer = issuer;
		tbsCertGen.setIssuer(new X500Name(issuer));
	}
	
	/**
	 * 设置证书有效期起始时间
	 * @param notBefore 有效期开始时间
	 * @throws PKIException
	 */
	public void setNotBefore(Date notBefore) throws PKIException{
		if(notBefore == null){
			throw new PKIException("850406",  "证书有效期开始时间不能为空");
		}
		this.notBefore = notBefore;
		// Time picks the ASN.1 encoding from the date's year: dates from 1950 through 2049 become
		// UTCTime, others GeneralizedTime.
		tbsCertGen.setStartDate(new Time(notBefore));
	}
	
	/**
	 * 设置证书有效期结束时间
	 * @param notAfter 有效期结束时间
	 * @throws PKIException
	 */
	public void setNotAfter(Date notAfter) throws PKIException{
		if(notAfter == null){
			throw new PKIException("850405","证书有效期结束时间不能为空");
		}
		this.notAfter = notAfter;
		tbsCertGen.setEndDate(new Time(notAfter));
	}
	
	/**
	 * 设置证书的公钥
	 * @param pubKey
	 * @throws PKIException
	 */
	public void setPublicKey(PublicKey pubKey) throws PKIException{
		if(pubKey == null){
			throw new PKIException( "850407" , "证书公钥不能为空");
		}
		this.pubKey = pubKey;
		SubjectPublicKeyInfo spki = null;
		try{
			// getEncoded() is expected to return the key's X.509 SubjectPublicKeyInfo DER bytes,
			// which getInstance parses; a parse failure is wrapped in PKIException 8503850304.
			spki = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
		}catch(Exception ex){
			throw new PKIException( "8503850304"  , "公钥转换为主题公钥信息失败" ,  ex);
		}
		tbsCertGen.setSubjectPublicKeyInfo(spki);
	}
	
	/**
	 * 设置签名算法
	 * @param signatureAlgorithm 签名算法
	 * @throws PKIException
	 */
	public void setSignatureAlg(String signatureAlgorithm) throws PKIException{
		if(signatureAlgorithm == null) throw new PKIException( "850404" , "签名算法不能为空");
		// The first two names must match exactly, while the last two only need to end with the
		// given name, so "xSM3withSM2" still selects the SM3withSM2 mechanism; the OID below is
		// then looked up by the full string passed in, not by the mechanism name.
		if(signatureAlgorithm.equals("SHA1withRSAEncryption")){ 
			//如果算法是SHA1withRSAEncryption
			mechanism = new Mechanism("SHA1withRSAEncryption");
		}else if(signatureAlgorithm.equals("SHA256withRSAEncryption")){ 
			//如果算法是SHA256withRSAEncryption
			mechanism = new Mechanism("SHA256withRSAEncryption");
		}else if (signatureAlgorithm.endsWith("SHA512withRSA")){
			//如果算法是SHA512withRSA
			mechanism = new Mechanism("SHA512withRSA");
		}else if(signatureAlgorithm.endsWith("SM3withSM2")){
			//如果算法是SM3withSM2
			mechanism = new Mechanism("SM3withSM2");
		}
		else{
			throw new PKIException( "850400" , "不支持的签名算法: " + signatureAlgorithm );
		}
		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) PKIConstant.sigAlgName2OID.get(signatureAlgorithm);
		// Parameters are encoded as ASN.1 NULL, and the same identifier object goes into the TBS
		// here and into the outer certificate in constructCertificate, which keeps the two
		// algorithm fields identical.
		this.sigAlg = new AlgorithmIdentifier(oid , new DERNull());
		tbsCertGen.setSignature(sigAlg);
	}
	
	/**
	 * 设置颁发者的唯一标识
	 * @param issuerUniqueID 颁发者的唯一标识
	 */
	public void setIssuerUniqueID(byte[] issuerUniqueID){
		if(issuerUniqueID != null){
			// A null argument is ignored, leaving any earlier value in the generator unchanged;
			// the bytes become a bit string with no unused bits.
			tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
		}
	}
	
	/**
	 * 设置主题的唯一标识
	 * @param subjectUniqueID 主题的唯一标识
	 */
	public void setSubjectUniqueID(byte[] subjectUniqueID){
		if(subjectUniqueID != null){
			tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
		}
	}
	
	/**
	 * 添加证书扩展域
	 * @param extension 扩展域
	 * @throws PKIException
	 */
	public void addExtension(Extension extension) throws PKIException{
		//获取扩展域OID
		ASN1ObjectIdentifier derOID = extension.getExtnId();
		//把扩展域加入扩展域列表
		extensionSet.put(derOID , extension);
	}
	
	/**
	 * 构造证书扩展域
	 * @return Extensions
	 */
	private Extensions generaterExtensions(){
		if(extensionSet != null){
			// Hashtable iteration order is unspecified, so extensions need not appear in the
			// certificate in the order they were added.
			Iterator itor = extensionSet.entrySet().iterator();
			Vector v = new Vector();			
			while(itor.hasNext()){
				Map.Entry entryt = (Map.Entry)itor.next();
				//put到Vector中
				v.add(entryt.getValue());	
			}
			//构造扩展域
			Extension[] extensionArray = new Extension[v.size()];
			v.toArray(extensionArray);
			return new Extensions(extensionArray);
		}else
			return null;
	}
	
	/**
	 * 生成X509格式证书
	 * @param priKey 私钥
	 * @param session 密码机操作类
	 * @throws PKIException
	 */
	public byte[] generateX509Cert( PrivateKey priKey , Session session ) throws PKIException{
		//检查证书的序列号,主题,签名算法,有效期,公钥是否为空
		if(this.issuer == null || this.issuer.trim().length() == 0)
			throw new PKIException( "850403" , "颁发者不能为空" );
		
		// Fields are checked only here, so setters may be called in any order; when several are
		// missing, the first failing check in this sequence decides the error code.
		if(this.subject == null || this.subject.trim().length() == 0)
			throw new PKIException( "850401" , "证书主题不能为空");
		
		if(this.pubKey == null)
			throw new PKIException( "850407" , "证书公钥不能为空" );
			
		// sigAlg is set only after setSignatureAlg has picked a mechanism, so a non-null sigAlg
		// also means a mechanism is available for signing.
		if(this.sigAlg == null)
			throw new PKIException( "850404" , "签名算法不能为空" );

		if(this.serialNumber == null)
			throw new PKIException( "850402" , "证书序列号不能为空" );
			
		if(this.notBefore == null)
			throw new PKIException( "850406" , "证书有效期开始时间不能为空" );
			
		if(this.notAfter == null)
			throw new PKIException( "850405" , "证书有效期结束时间不能为空" );
		
		//生成证书的签名
		generateSignature( priKey , session );
		
		//构造证书
		return constructCertificate();
	}
	
	/**
	 * 生成证书的签名
	 * @param priKey 私钥
	 * @param session 密码机操作类
	 * @throws PKIException
	 */
	private void generateSignature( PrivateKey priKey , Session session ) throws PKIException{
		//将扩展域 put到TBS Certificate中
		if(extensionSet.size() > 0)
			tbsCertGen.setExtensions(generaterExtensions());
		//生成TBS Certificate
		tbsCert = tbsCertGen.generateTBSCertificate();
		//得到TBSCertificate的byte[]数据
		byte[] bTBSCert = null;
		// The signature is computed over these exact DER bytes, and tbsCert is kept in a field so
		// constructCertificate embeds the same structure that was signed.
		try{
			bTBSCert = ASN1Parser.writeDERObj2Bytes(tbsCert);
		}catch(Exception ex){
			throw new PKIException("850409" ,"TBS证书转byte[]数组失败" ,ex );
		}
		//获取证书签名
		byte[] signatureData = null;
		try{
			// Any failure from the Session is reported as PKIException 850205 with the cause
			// attached.
			signatureData = session.sign(mechanism , priKey , bTBSCert);
		}catch(Exception ex){
			throw new PKIException( "850205"  , "签名操作失败" ,ex);
		}

		// The raw signature bytes become the BIT STRING signatureValue with zero unused bits.
		this.signature = new DERBitString(signatureData);
	}
	
	/**
	 * 生成证书 
	 * @return byte[] 证书数据
	 * @throws PKIException
	 */
	private byte[] constructCertificate() throws PKIException{
		// X.509 fixes the outer order as tbsCertificate, signatureAlgorithm, signatureValue, so
		// the three additions below must stay in this sequence.
		ASN1EncodableVector v = new ASN1EncodableVector();
		//添加tbsCert
		v.add(tbsCert);
		//添加sigAlg
		v.add(sigAlg);
		//添加signature
		v.add(signature);
		DERSequence derSeq = new DERSequence(v);
		byte[] certData = null;
		try{
			certData = ASN1Parser.writeDERObj2Bytes(derSeq);
		}catch(Exception ex){
			throw new PKIException( "850408"  ,"证书转byte[]失败" , ex);
		}
		return certData;
	}
}
