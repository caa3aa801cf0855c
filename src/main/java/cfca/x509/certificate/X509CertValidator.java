/*
 * Checks certificates against a static, process-wide map from trust certificates to their public
 * keys. The updateTrustCertsMap overloads reduce paths, arrays and lists to single certificates
 * and keep those passing isValid. Each kept key is stored twice, under the certificate's subject
 * and under its hex subject key identifier, and clearTrustCertsMap empties the map.
 * validateCertSign looks up a certificate's issuer key by authority key identifier, then by
 * issuer, and verifies the signature. The other checks test the validity period against the clock,
 * look up the serial number in a CRL file, or fetch a CRL over LDAP from the certificate's
 * distribution point and verify it with the trusted issuer key.
 */
package cfca.x509.certificate;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.util.encoders.Hex;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <p>
 * 证书验证工具类
 * </p>
 * <p>
 * 该类提供信任证书公钥更新,证书签名验证,证书过期时间验证,证书吊销列表验证,证书从LDAP服务器获取吊销列表验证等功能
 * </p>
 * 
 * 验证信任证书
 */
public class X509CertValidator {

	/**
	 * Compared in isValid with a trust certificate's signature algorithm OID, which lets
	 * SM2-signed certificates into the trust map.
	 */
	public static final ASN1ObjectIdentifier SM3withSM2Encryption = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
    /**
	 * 信任证书列表
	 */
	private static HashMap trustCerts = new HashMap();
	
	/**
	 * 从验证证书路径列表更新信任公钥
	 * 
	 * @param trustCertPath
	 *            验证证书路径列表
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(ArrayList trustCertPath) throws PKIException {
		// A null list is ignored and non-String elements are skipped; each failing path is printed
		// and skipped so that the remaining paths are still loaded.
		if (trustCertPath != null) {
			Object certPath = null;
			for (int i = 0, size = trustCertPath.size(); i < size; i++) {
				certPath = trustCertPath.get(i);
				if (certPath instanceof String) {
					try {
						updateTrustCertsMap((String) certPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 从信任证书路径更新信任公钥
	 * 
	 * @param trustCerPath
	 *            信任证书路径
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(String trustCerPath) throws PKIException {
		// Only read errors surface as PKIException; a file that reads but fails to parse is
		// printed and swallowed, leaving the map unchanged with no error to the caller.
		try {
			updateTrustCertsMap(new X509Cert(read(trustCerPath)));
		} catch (IOException e) {
			throw new PKIException("updateTrustCertsMap failure", e);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从信任证书数组更新信任公钥
	 * 
	 * @param trustCerts
	 *            信任证书数组
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
		if (trustCerts != null) {
			for (int i = 0; i < trustCerts.length; i++) {
				try {
					updateTrustCertsMap(trustCerts[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 从信任证书更新信任公钥
	 * 
	 * @param trustCert
	 *            信任证书
	 * @throws PKIException
	 */
	public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException {
		if (trustCert != null) {
			// Certificates rejected by isValid are dropped without any error or message.
			if (isValid(trustCert)) {
				try {
					PublicKey publicKey = trustCert.getPublicKey();
					// Both puts happen under the map's lock, so the subject and key-identifier
					// entries for one certificate are added together; a later certificate with the
					// same subject or identifier overwrites the earlier key.
					synchronized (trustCerts) {
						//存放证书主题
						trustCerts.put(trustCert.getSubject(), publicKey);
						//存放证书使用者密钥标识符
						String id = buildSubjectKeyIDTextFrom(trustCert);
						// Without a subject key identifier extension the key is reachable only by
						// subject, so validateCertSign can find it only through its issuer
						// fallback.
						if (id != null){
							trustCerts.put(id, publicKey);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 证书的签名算法(SM3withSM2)或公钥算法(RSA)判断
	 * 
	 * @param trustCert
	 *            X509Cert
	 * @return boolean
	 */
	private static boolean isValid(X509Cert trustCert) {
		String signAlgorithmId = SM3withSM2Encryption.getId();
		String keyTypeAlgorithmId = PKCSObjectIdentifiers.rsaEncryption.getId();
		boolean isValid = false;
		if (trustCert != null) {
			// Accepts a certificate if it is signed with SM3withSM2 or carries an RSA public key;
			// for example, a certificate with an SM2 key signed by an RSA algorithm matches
			// neither and is rejected.
			isValid = (signAlgorithmId.equals(trustCert.getCertStructure().getSignatureAlgorithm().getAlgorithm().getId()) || keyTypeAlgorithmId
					.equals(trustCert.cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId()));
		}
		return isValid;
	}

	/**
	 * 清除信任证书的公钥列表
	 */
	public static void clearTrustCertsMap() {
		synchronized (trustCerts) {
			trustCerts.clear();
		}
	}

	/**
	 * <p>
	 * 验证证书的签名值是否有效
	 * </p>
	 * <p>
	 * 该方法根据被验证证书的父证书公钥验证证书的签名值,本方法在验证证书时通过updateTrustCertsMap
	 * 加入的信任证书公钥列表中查找证书的父证书公钥。
	 * 如果没有匹配父证书公钥,验证失败。
	 * </p>
	 * 
	 * @param cert
	 *            证书
	 * @return boolean
	 *         成功返回true
	 * @throws PKIException
	 */
	public static boolean validateCertSign(X509Cert cert) throws PKIException {
		// Returns false, not an exception, for a null certificate or when no trusted key is found.
		boolean verifyResult = false;
		if (cert != null) {
			PublicKey pubKey = null;
			//如果存在存在验证公钥ID则使用证书验证公钥ID查找到验证证书公钥
			try {
				//从X509Cert得到AuthorityKeyIdentifier字符串
				String id = buildAuthorityKeyIDTextFrom(cert);
				// The authority key identifier is tried first; its hex text is compared with the
				// subject key identifiers stored by updateTrustCertsMap.
				if (id != null) {
					//根据AuthorityKeyIdentifier字符串得到验证公钥
					pubKey = (PublicKey) trustCerts.get(id);
				}
			} catch (Exception e) {
			}
			// Falls back to the issuer when the certificate has no usable authority key identifier
			// or its identifier is not in the map; this only matches if getIssuer() equals the
			// value getSubject() gave for the trust certificate.
			if (pubKey == null) {
				//证书颁发者
				pubKey = (PublicKey) trustCerts.get(cert.getIssuer());
			}
			// 判断公钥列表中是否存在验证公钥信息
			if (pubKey != null) {
				// 验证证书签名是否正确
				verifyResult = cert.verify(pubKey);
			}
		}
		return verifyResult;
	}

	/**
	 * 从X509Cert得到AuthorityKeyIdentifier字符串
	 * 
	 * @param cert
	 * @return
	 * @throws PKIException
	 */
	private final static String buildAuthorityKeyIDTextFrom(X509Cert cert) throws PKIException {
		String id = null;
		try {
			// Any parsing or encoding failure below is caught and turned into null, so callers
			// simply fall back to the issuer lookup.
			ASN1Object extension = cert.getExtensionData(Extension.authorityKeyIdentifier);
			if (extension != null) {
				//从数据报中获取AuthorityKeyIdentifier DER对象
				AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(extension);
				//根据AuthorityKeyIdentifier字符串得到keyIdentifier
				id = buildKeyIDTextFrom(authorityKeyIdentifier.getKeyIdentifier());
			} else {
				return id;
			}
		} catch (Exception e) {
			id = null;
		}
		return id;
	}

	/**
	 * 从X509Cert得到SubjectKeyIdentifier字符串
	 * 
	 * @param cert
	 * @return
	 * @throws PKIException
	 */
	private final static String buildSubjectKeyIDTextFrom(X509Cert cert) throws PKIException {
		String id = null;
		try {
			//获取扩展域中关于SubjectKeyIdentifier对应的数据报
			ASN1Object extension = cert.getExtensionData(Extension.subjectKeyIdentifier);
			if (extension != null) {
				//从数据报中获取SubjectKeyIdentifier DER对象
				SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(extension);
				//根据SubjectKeyIdentifier字符串得到keyIdentifier
				id = buildKeyIDTextFrom(subjectKeyIdentifier.getKeyIdentifier());
			} else {
				return id;
			}
		} catch (Exception e) {
			id = null;
		}
		return id;
	}

	/**
	 * 根据字节数组得到hex,byte[] to hex
	 * 
	 * @param keyIdentifier
	 * @return
	 */
	private static String buildKeyIDTextFrom(byte[] keyIdentifier) {
		// Both identifier kinds go through this formatting, so AKI and SKI texts compare equal
		// when their bytes match; for example, bytes 0x0A 0xFF become "0aff".
		return new String(Hex.encode(keyIdentifier)).toLowerCase();
	}

	/**
	 * 判断证书是否过期
	 * 
	 * @param userCert
	 *            需要验证的证书
	 * @return 验证通过返回true 验证不通过返回false
	 */
	public static boolean verifyCertDate(X509Cert userCert) {
		// Unlike the other checks, this one throws IllegalArgumentException on null input instead
		// of PKIException.
		if (userCert == null)
			throw new IllegalArgumentException("null not allowed for userCert");
		// 获取当前时间
		Date current = new Date();
		// 获取证书的合法开始日期
		Date start = userCert.getNotBefore();
		// 获取证书的合法结束日期
		Date end = userCert.getNotAfter();
		//验证当前时间是否在证书的合法日期之内
		if (current.before(start) || current.after(end)) {
			// Bounds are inclusive: a current time equal to notBefore or notAfter still passes,
			// since only strictly before or strictly after fails.
			return false;
		}
		return true;
	}

	/**
	 * 根据CRL文件判断证书是否在吊销列表之内
	 * 
	 * @param userCert
	 *            需要验证的证书
	 * @param crlPath
	 *            CRL文件路径
	 * @return 验证通过返回true 验证不通过返回false
	 * @throws PKIException
	 */
	public static boolean verifyCertByCRLOutLine(X509Cert userCert, String crlPath) throws PKIException {
		if (userCert == null || crlPath == null)
			throw new PKIException("null not allowed for userCert/crlPath");
		//待验证CRL数据
		byte[] crlBytes = null;
		try {
			//读取CRL文件
			crlBytes = read(crlPath);
		} catch (IOException ex) {
			throw new PKIException("read crl file failure", ex);
		}
		//X509CRL解析
		X509CRL crl = new X509CRL(crlBytes);
		//验证结果
		boolean passed = true;
		// Revocation is decided only by whether the certificate's serial number is listed; true
		// means it is not listed.
		if (crl.isRevoke(userCert.getSerialNumber())) {
			passed = false;
		} else {
			passed = true;
		}
		return passed;
	}

	/**
	 * 
	 * 获取ldap上的crl获取的url地址
	 * 
	 * @param userCert
	 *            需要验证的证书
	 * @throws PKIException
	 */
	public static String getCRLPointName(X509Cert userCert) throws PKIException {
		// 检查输入参数的合法性
		if (userCert == null)
			throw new PKIException("null not allowed for userCert");
		// 获取证书中的CRLDistribution 扩展域值
		CRLDistPoint crlDistExt = userCert.getCRLDistributionPoints();
		if (crlDistExt == null)
			throw new PKIException("No any CRLDistPoint for userCert");
		if (crlDistExt.getDistributionPoints() == null)
			throw new PKIException("No any DistributionPoints for userCert");
		// 分发点数量
		int crlDistCount = crlDistExt.getDistributionPoints().length;
		String crl = null;
		DistributionPoint crlName = null;
		String crlPointName = null;
		for (int i = 0; i < crlDistCount; i++) {
			crlName = crlDistExt.getDistributionPoints()[i];
			// The URI is taken from the text form of the distribution point name, which can hold
			// surrounding text and line breaks, so the match is by substring and verifyCertByLDAP
			// later cuts the address out.
			crlPointName = crlName.getDistributionPoint().toString();
			//如果分发点的值是以ldap为开头的
			if (crlPointName.indexOf("ldap://") != -1) {
				crl = crlPointName;
			}
		}
		//没有使用的分发点
		if (crl == null)
			throw new PKIException("CRLDistPoint not found with certificate ");
		return crl;

	}

	/**
	 * 从LDAP数据库验证用户证书（该函数中不涉及SSL相关内容）
	 * 下载的CRL须由updateTrustCertsMap加入的证书颁发者公钥签名,否则抛出PKIException
	 * 
	 * @param userCert
	 *            用户证书
	 * @return 验证结果
	 * @throws PKIException
	 */
	public static boolean verifyCertByLDAP(X509Cert userCert) throws PKIException {
		// 检查输入参数的合法性
		if (userCert == null)
			throw new PKIException("null not allowed for userCert");
		// 获取ldap中crl名称
		String crl = getCRLPointName(userCert);
		if (crl == null)
			throw new PKIException("No any CRLPointName for userCert");
		// 处理获取到的列表地址
		// ldap:// : ? /
		int ldapIndex = crl.indexOf("ldap://");
		// 地址止于分发点文本的行尾
		crl = crl.substring(ldapIndex + 7, crl.length()).split("[\\r\\n]")[0];
		ldapIndex = crl.indexOf(":");
		// 未写端口时使用LDAP默认端口389
		if (ldapIndex == -1 || ldapIndex > crl.indexOf("/")) {
			crl = crl.replaceFirst("/", ":389/");
			ldapIndex = crl.indexOf(":");
		}
		// ip地址
		String ip = crl.substring(0, ldapIndex);
		crl = crl.substring(ldapIndex + 1, crl.length());
		ldapIndex = crl.indexOf("/");
		// 端口号
		String port = crl.substring(0, ldapIndex);
		crl = crl.substring(ldapIndex + 1, crl.length());
		// 获取DN
		ldapIndex = crl.indexOf("?");
		// The DN runs up to the query part started by "?", or to the end when there is none.
		String dn = ldapIndex == -1 ? crl : crl.substring(0, ldapIndex);
		// 获取cn
		String cn = crl.substring(crl.indexOf("=") + 1, crl.indexOf(","));

		boolean revoke = false;
		X509CRL x509Crl = null;

		try {
			//获取CRL数据
			x509Crl = getCRLFromLDAP(ip, port, dn, cn);
		} catch (Exception ex) {
			throw new PKIException("Download crl file failure from LDAP Server");
		}
		if (x509Crl != null) {
			//CRL须由信任列表中证书颁发者的公钥签名
			PublicKey issuerKey = (PublicKey) trustCerts.get(userCert.getIssuer());
			// The CRL is accepted only if a key stored under the certificate's issuer verifies it;
			// a missing key or a bad signature throws instead of returning false, and the
			// authority key identifier is not used for this lookup.
			if (issuerKey == null || !x509Crl.verify(issuerKey)) {
				throw new PKIException("verify crl failure");
			}
			//判断是否为已吊销证书
			revoke = x509Crl.isRevoke(userCert.getSerialNumber());
			// false means revoked; true means the serial number is absent from a verified CRL.
			if (revoke) {
				//判断为吊销证书返回false
				return false;
			} else {
				//验证通过返回true
				return true;
			}
		} else {
			throw new PKIException("Download crl file failure from LDAP");
		}
	}

	/**
	 * 作用：从LDAP中获取CRL数据
	 * 
	 * @param ip
	 *            LDAP的IP地址
	 * @param port
	 *            端口号
	 * @param dn
	 *            searchbase 的DN
	 * @param cn
	 *            crl的cn
	 * @return X509CRL CRL文件
	 */
	private static X509CRL getCRLFromLDAP(String ip, String port, String dn, String cn) throws Exception {
		DirContext ctx = null;
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url", new StringBuffer().append("ldap://").append(ip).append(":").append(port).toString());
		// Makes JNDI return certificateRevocationList values as byte[], which the cast below
		// relies on.
		env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");
		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException e) {
			throw e;
		}
		SearchControls tConstraints = new SearchControls();
		// Searches the whole subtree under dn, not only the base entry.
		tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration tResults = null;
		// For cn crl1 the filter is (&(objectclass=cRLDistributionPoint)(cn=crl1)); escaping keeps
		// a cn taken from the certificate from changing the filter's structure.
		String filter = new StringBuffer().append("(&(objectclass=cRLDistributionPoint)(cn=").append(escapeFilterValue(cn)).append("))").toString();
		String[] attrs = new String[] { "certificateRevocationList;binary" };
		X509CRL crl = null;
		try {
			tResults = ctx.search(dn, filter, attrs, tConstraints);
			if ((tResults != null) && (tResults.hasMore())) {
				SearchResult tSearchRel = null;
				Attributes allAttrs = null;
				Attribute attCRL = null;
				// When several entries match, each is parsed and the last one's CRL is returned.
				while (tResults.hasMore()) {
					tSearchRel = (SearchResult) tResults.next();
					allAttrs = tSearchRel.getAttributes();
					attCRL = allAttrs.get("certificateRevocationList;binary");
					byte[] bCRL = (byte[]) attCRL.get(0);
					crl = new X509CRL(bCRL);
				}
			}
			ctx.close();
			// null here means nothing matched; verifyCertByLDAP turns that into a PKIException.
			return crl;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 转义LDAP过滤器取值中的特殊字符
	 * 
	 * @param value
	 *            过滤器取值
	 * @return 转义后的取值
	 */
	private static String escapeFilterValue(String value) {
		// Each backslash, *, (, ) and NUL becomes a backslash plus its two hex digits, as LDAP
		// search filters require; for example, a*b( becomes a\2ab\28.
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/** 定义缓冲区长度 */
	private static final int BUFFSIZE = 1024 * 64;

	/**
	 * 读取指定路径文件, 并返回字节数组
	 * 
	 * @param filePath
	 *            读取文件路径
	 * @return byte[] 读取文件字节数组
	 * @throws IOException
	 */
	private static final byte[] read(String filePath) throws IOException {
		//检查文件路径是否为空
		if (filePath == null) {
			throw new IllegalArgumentException("Illegal Argument: filePath");
		}
		//定义输入文件读入流
		FileInputStream inputStream = null;
		// The output array is sized once from available(), which for a local file is its length
		// when opened; the loop then copies chunks of up to 64 KiB into it at increasing offsets.
		try {
			//为文件路径创建输入文件读入流
			inputStream = new FileInputStream(filePath);
			//创建输入流可用字节长度byte数组
			byte[] out = new byte[inputStream.available()];
			//创建缓冲区
			byte[] buffer = new byte[BUFFSIZE];
			//读文件指针
			int offset = 0;
			//读长度
			int rLength;
			// Stops at end of stream (-1); for example, a 100000-byte file is typically read as
			// one 65536-byte chunk and then 34464 bytes.
			while ((rLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
				//从缓冲区复制读取的数据
				System.arraycopy(buffer, 0, out, offset, rLength);
				//文件指针向前移rLength个字节
				offset += rLength;
			}
			return out;
		} catch (IOException e) {
			throw e;
		} finally {
			// Close errors are ignored so that they cannot replace the read result or an exception
			// already thrown.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
				}
		}
	}

}
