/*
 * Declares the contract for a cryptographic provider session: key pair and secret key generation,
 * signing and verification over raw data, strings or a precomputed digest, and encryption and
 * decryption of byte arrays or of data given by paths. Each operation takes a Mechanism that
 * selects the algorithm and reports failure as PKIException. The interface carries no behaviour,
 * so how strings are turned into bytes and which mechanisms are accepted depend on the
 * implementation.
 */
package cfca.util.cipher.lib;

import cfca.sm2rsa.common.Mechanism;
import cfca.sm2rsa.common.PKIException;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract interface Session {

	public abstract KeyPair generateKeyPair(Mechanism usage, int keySize)
			throws PKIException;

	public abstract byte[] sign(Mechanism hashAlgor,
			PrivateKey privateKey, byte[] sourceData) throws PKIException;

	public abstract byte[] sign(Mechanism signAlgor,
			PrivateKey privateKey, String sourceData) throws PKIException;

	public abstract byte[] signByHash(Mechanism signAlgor,
			PrivateKey privateKey, byte[] digest) throws PKIException;

	public abstract boolean verifySign(Mechanism signAlgor,
			PublicKey publicKey, byte[] sourceData, byte[] signedData)
			throws PKIException;

	public abstract boolean verifySign(Mechanism signAlgor,
			PublicKey publicKey, String sourceData,
			byte[] signedData) throws PKIException;

	public abstract boolean verifyByHash(Mechanism signAlgor,
			PublicKey publicKey, byte[] digest, byte[] signedData)
			throws PKIException;

	public abstract byte[] encrypt(Mechanism encAlgor, Key encKey,
			byte[] sourceData) throws PKIException;

	public abstract byte[] decrypt(Mechanism decAlgor, Key decKey,
			byte[] encryptedData) throws PKIException;

	/**
	 * This overload returns nothing; results are delivered only through the output path argument.
	 */
	public abstract void encrypt(Mechanism encAlgor, Key encKey,
			String sourceDataPath, String outputDataPath)
			throws PKIException;

	public abstract void decrypt(Mechanism decAlgor, Key decKey,
			String sourceDataPath, String outputDataPath)
			throws PKIException;

	public abstract Key generateKey(Mechanism keyAlgor)
			throws PKIException;

}
