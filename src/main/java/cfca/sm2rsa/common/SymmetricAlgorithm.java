/*
 * Lists the accepted symmetric cipher transformation strings and checks whether a given string is
 * one of them.
 */
package cfca.sm2rsa.common;

import java.util.HashMap;
import java.util.Map;

public class SymmetricAlgorithm {
	public static final String RC4 = "RC4";
	public static final String SM4_CBC="SM4/CBC/PKCS7Padding";
	public static final String SM4_ECB="SM4/ECB/PKCS7Padding";
	public static final String DESede_CBC="DESede/CBC/PKCS7Padding";
	public static final String DESede_ECB="DESede/ECB/PKCS7Padding";
	
	/**
	 * Serves as a set: every value is null and only the keys are checked.
	 */
	private static final Map hashs=new HashMap();
	
	static{
		hashs.put(RC4, null);
		hashs.put(SM4_CBC, null);
		hashs.put(SM4_ECB, null);
		hashs.put(DESede_CBC, null);
		hashs.put(DESede_ECB, null);
	}
	
	private SymmetricAlgorithm(){
		
	}
	
	/**
	 * The match is exact and case-sensitive, so "sm4/cbc/pkcs7padding" gives false.
	 */
	public static boolean isValidValue(String symmetricAlgorithm){
		if(symmetricAlgorithm==null)
			return false;
	
		return hashs.containsKey(symmetricAlgorithm);
	}
	
	

}
