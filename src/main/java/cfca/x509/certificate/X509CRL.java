/*
 * Wraps a parsed X.509 certificate revocation list. It is built from DER bytes, a stream or an
 * already parsed CertificateList, and the revoked entries are cached once at construction. Callers
 * can read the issuer DN, update times and signature, test whether a serial number is listed, and
 * check the list's signature against an issuer key. Signature checking picks SM2 or one of four
 * RSA digests from the list's own algorithm identifier and re-encodes the signed portion as DER.
 */
package cfca.x509.certificate;

import cfca.internal.tool.ASN1Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import cfca.rsa.signature.RSASignUtil;
import cfca.sm2.signature.SM2SignUtil;
import cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cfca.sm2rsa.common.PKIException;
import cfca.sm2rsa.common.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

/**
 * 吊销列表包装类
 */
public final class X509CRL
{

	private CertificateList certList = null;
	/**
	 * Null when the list has no revoked entries, in which case both isRevoke overloads return
	 * false.
	 */
	private TBSCertList.CRLEntry[] crlEntries = null;

	/**
	 * Constructor of X509CRL
	 * 
	 * @param derCRL
	 *            DER格式的CRL数据
	 * @throws PKIException
	 */
	public X509CRL(byte[] derCRL) throws PKIException
	{
		ASN1InputStream dis = null;

		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(derCRL);
			dis = new ASN1InputStream(bis);

			// Only the first ASN.1 object is read, and a non-sequence fails the cast and is
			// reported as parse failure 850416.
			ASN1Sequence seq = (ASN1Sequence) dis.readObject();

			certList = new CertificateList(seq);
			crlEntries = certList.getTBSCertList().getRevokedCertificates();
		}
		catch(Exception ex)
		{
			throw new PKIException("850416", "\u89e3\u6790CRL\u65f6\u521d\u59cb\u5316CRL\u5931\u8d25", ex);
		}
		catch(Throwable err)
		{
			// Non-Exception throwables are also mapped to 850416, but without their cause.
			throw new PKIException("850416", "\u89e3\u6790CRL\u65f6\u521d\u59cb\u5316CRL\u5931\u8d25");
		}
		finally
		{
			if (dis != null)
			{
				try
				{
					// A failure while closing is rethrown as a PKIException carrying only the I/O
					// message.
					dis.close();
				}
				catch (IOException e)
				{
					throw new PKIException(e.getMessage());
				}
			}
		}
	}

	/**
	 * Constructor of X509CRL
	 * 
	 * @param certList
	 *            ASN1包装类数据
	 */
	public X509CRL(CertificateList certList)
	{
		this.certList = certList;
		crlEntries = certList.getTBSCertList().getRevokedCertificates();
	}

	/**
	 * Constructor of X509CRL
	 * 
	 * @param inputStream
	 *            DER格式的CRL数据流
	 * @throws PKIException
	 */
	public X509CRL(InputStream inputStream) throws PKIException
	{
			ASN1InputStream dis = null;
			try
	    	{
				dis = new ASN1InputStream(inputStream);

				ASN1Sequence seq = (ASN1Sequence) dis.readObject();

				certList = new CertificateList(seq);
				crlEntries = certList.getTBSCertList().getRevokedCertificates();
				// The caller's stream is closed here after a successful parse and is not closed on
				// failure.
				inputStream.close();
	    	}
	    	catch(Exception ex)
	    	{
				throw new PKIException("850416", "\u89e3\u6790CRL\u65f6\u521d\u59cb\u5316CRL\u5931\u8d25", ex);
			}
	    	catch(Throwable err)
			{
	    		throw new PKIException("850416", "\u89e3\u6790CRL\u65f6\u521d\u59cb\u5316CRL\u5931\u8d25");
	    	}
	    	finally
			{
				if(dis != null)
				{
					try
					{
						dis.close();						
					}
					catch (IOException e)
					{
						throw new PKIException(e.getMessage());
					}

				}
			}
	}

	/**
	 * 获得ASN1包装类数据
	 * 
	 * @return 返回数据
	 */
	public CertificateList getCertificateList()
	{
		return certList;
	}

	/**
	 * 获得CRL的DER编码数据
	 * 
	 * @return 返回数据
	 * @throws PKIException
	 */
	public byte[] getEncoded() throws PKIException
	{
		byte[] encoded = null;

		try
		{
			// The whole list, signature included, is encoded; any failure becomes error 850417.
			encoded = ASN1Parser.writeDERObj2Bytes(certList);

		}
		catch(Exception ex)
		{
			throw new PKIException("850417", "\u83b7\u5f97CRL\u7f16\u7801\u5931\u8d25", ex);
		}

		return encoded;
	}

	/**
	 * 获得颁发者的DN信息
	 * 
	 * @return 返回信息
	 */
	public String getIssuer()
	{
		X500Name x500IssuerName = certList.getIssuer();

		// The issuer DN is rendered with CFCAStyle rather than the library default style; the
		// overload below lets the caller choose.
		X500Name cfca_issuer = new X500Name(CFCAStyle.INSTANCE, x500IssuerName);

		return cfca_issuer.toString();
	}
	
	/**
	 * 根据自定义返回DN信息，重载方法
	 * @param style
	 * @return
	 */
	public String getIssuer(X500NameStyle style){
		X500Name x500IssuerName = certList.getIssuer();

		X500Name cfca_issuer = new X500Name(style, x500IssuerName);

		return cfca_issuer.toString();
	}

	/**
	 * 获得更新时间
	 * 
	 * @return 返回更新时间
	 */
	public Date getThisUpdate()
	{
		Time thisUpdate = certList.getThisUpdate();

		return thisUpdate.getDate();
	}

	/**
	 * 获得下次更新的时间
	 * 
	 * @return 返回下次更新的时间，可能为Null
	 */
	public Date getNextUpdate()
	{
		Time nextUpdate = certList.getNextUpdate();

		// nextUpdate is optional in a CRL, so a list without it yields null here.
		if (nextUpdate == null)
		{
			return null;
		}

		return nextUpdate.getDate();
	}

	/**
	 * 获得签名结果
	 * 
	 * @return 返回签名结果
	 */
	public byte[] getSignature()
	{
		DERBitString derBit = certList.getSignature();

		// Returns the raw signature bytes from the bit string.
		return derBit.getBytes();
	}

	/**
	 * 判断证书是否吊销
	 * 
	 * @param certSerialNumber
	 *            十六进制格式的证书序列号
	 * @return
	 */
	public boolean isRevoke(String certSerialNumber)
	{
		if (crlEntries == null)
		{
			return false;
		}

		// Hex is parsed case-insensitively and leading zeros are ignored, so "00ff" and "FF" both
		// give 255, and "0A1B" gives 2587. A non-hex string throws NumberFormatException.
		BigInteger sn = new BigInteger(certSerialNumber, 16);

		// The scan is linear and stops at the first matching entry.
		for (int i = 0; i < crlEntries.length; i++)
		{
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();

			if (sn.equals(tmpSN))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断证书是否吊销
	 * 
	 * @param certSerialNumber
	 *            证书序列号
	 * @return
	 */
	public boolean isRevoke(BigInteger certSerialNumber)
	{
		if (crlEntries == null)
		{
			return false;
		}

		for (int i = 0; i < crlEntries.length; i++)
		{
			BigInteger tmpSN = crlEntries[i].getUserCertificate().getValue();

			if (certSerialNumber.equals(tmpSN))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 校验CRL，传入颁发该证书的证书的公钥
	 * 
	 * @param pubKey
	 *            传入颁发该证书的证书的公钥
	 * @return 是否校验成功
	 * @throws PKIException
	 */
	public boolean verify(PublicKey pubKey) throws PKIException
	{
		boolean result = false;
		// The algorithm comes from the CRL itself, not from the key, so the key type is checked
		// against it before verifying.
		ASN1ObjectIdentifier oid = certList.getSignatureAlgorithm().getAlgorithm();
		//如果是国密证书
		if(oid.equals(X9ObjectIdentifiers.sm3_with_SM2))
		{
			//验证公钥算法是否为SM2
			if (!"SM2".equalsIgnoreCase(pubKey.getAlgorithm()))
			{
				// A non-SM2 key for an SM2-signed list returns false without any signature check.
				return false;
			}
			result = SM2SignUtil.verify(getTBSCertList(), null, getSignature(), pubKey);
		}
		//否则视为RSA证书
		else
		{

			String digestAlgorithm = null;
			// md5WithRSAEncryption
			if(oid.equals(PKCSObjectIdentifiers.md5WithRSAEncryption))
			{
				digestAlgorithm = "MD5";
			}
			// sha1WithRSAEncryption
			else if(oid.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption))
			{
				digestAlgorithm = "SHA1";
			}
			// sha256WithRSAEncryption
			else if(oid.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption))
			{
				digestAlgorithm = "SHA256";
			}
			// sha512WithRSAEncryption
			else if(oid.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption))
			{
				digestAlgorithm = "SHA512";
			}
			else
			{
				// Any RSA signature algorithm other than MD5, SHA1, SHA256 or SHA512 with RSA
				// raises error 850400 instead of returning false.
				throw new PKIException("850400",
						"\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u7b97\u6cd5:" + oid.getId());
			}
			// Both the signed bytes and the signature are re-derived from the parsed structure on
			// each call.
			result = RSASignUtil.verifySign(digestAlgorithm, pubKey, getTBSCertList(), getSignature());
		}
		return result;
	}

	/**
	 * 校验CRL有效性，传入CRL/证书文件路径
	 * @param crlPath CRL文件路径
	 * @param certPath 证书文件路径
	 * @return 是否校验成功（“验证成功”不代表“此CRL是颁发给此证书的”，仅代表证书和CRL匹配性）
	 * @throws PKIException
	 */
	public static boolean verify(String crlPath, String certPath)throws PKIException
	{
		// A null or empty CRL path returns false without opening either file; the certificate path
		// is not checked first.
		if (null != crlPath && !"".equals(crlPath)){
			FileInputStream fisCRL = null;
			FileInputStream fisCert = null;
			try
			{
				fisCRL = new FileInputStream(crlPath);
				X509CRL crl = new X509CRL(fisCRL);
				// Each stream is closed as soon as it has been parsed; the finally block closes
				// them again quietly in case parsing failed.
				fisCRL.close();
				
				fisCert = new FileInputStream(certPath);
				X509Cert cert = new X509Cert(fisCert);
				fisCert.close();
				
				return crl.verify(cert.getPublicKey());
			}
			catch (FileNotFoundException e)
			{
				throw new PKIException("verify crl failure", e);
			}
			catch (IOException e)
			{
				throw new PKIException("verify crl failure", e);
			}
			catch (PKIException e)
			{
				throw e;
			}
			finally
			{
				if(fisCRL != null)
				{
					try {fisCRL.close();} catch (Exception e) {}
				}
				if(fisCert != null)
				{
					try {fisCert.close();} catch (Exception e) {}
				}
			}
		}
		
		return false;
	}

	/**
	 * 返回TBS信息
	 * 
	 * @return 返回数据
	 * @throws PKIException
	 */
	public byte[] getTBSCertList() throws PKIException
	{
		byte[] bTBSCertList = null;

		try
		{
			// The signed portion is re-encoded as DER from the parsed structure, so verification
			// depends on that encoding matching the bytes that were signed; failures become error
			// 850415.
			bTBSCertList = ASN1Parser.writeDERObj2Bytes(certList.getTBSCertList().toASN1Primitive());
		}
		catch (Exception e)
		{
			throw new PKIException("850415", "TBS CRL\u8f6cbyte[]\u6570\u7ec4\u5931\u8d25", e);
		}
		
		return bTBSCertList;
	}
}
