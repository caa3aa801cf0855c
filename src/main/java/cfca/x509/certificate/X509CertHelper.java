/*
 * Turns certificate data into X509Cert objects: the path overload reads the whole file into memory
 * and hands the bytes to the byte-array overload, which does the parsing.
 */
package cfca.x509.certificate;

import cfca.sm2rsa.common.PKIException;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * X509证书解析类
 * 
 */
public class X509CertHelper{
	
	/**
	 * 根据证书数据构造证书对象
	 * @param certData 证书数据
	 * @return
	 * @throws PKIException
	 */
	public static X509Cert parse( byte[] certData ) throws PKIException{
		return new X509Cert(certData);
	}

	/**
	 * 根据证书文件构造证书对象
	 * @param filePath 文件路径绝对路径
	 * @throws IOException
	 * @throws PKIException
	 */
	public static X509Cert parse( String filePath ) throws IOException , PKIException{
		FileInputStream inputStream = null;
		byte [] derData;
		try{
			inputStream = new FileInputStream(filePath);
			derData = new byte[inputStream.available()];
			inputStream.read(derData);
			inputStream.close();
		}catch( Exception e ){
			// Open and read failures are wrapped in PKIException, so the declared IOException does
			// not come from this block.
			throw new PKIException( "转换证书到X509Certificate失败" , e );
		}finally{
			if (inputStream != null)
				try { 
					inputStream.close(); 
				}catch (Exception e) { 
				}
		}
		return parse( derData );
	}

}
