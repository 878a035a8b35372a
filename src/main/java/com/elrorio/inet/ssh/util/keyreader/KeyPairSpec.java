/*
 * Holds an algorithm name with matching public and private KeySpecs and turns them into a KeyPair
 * through the JCA KeyFactory for that algorithm. It also owns the static counter instanceCount
 * that CipherFactory and its entries read.
 */
package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Assertions;
import com.elrorio.inet.client.common.control.Options;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class KeyPairSpec {
    public static int instanceCount;
    private String algorithm;
    private KeySpec publicSpec;
    private KeySpec privateSpec;
    
	public KeyPairSpec(String algorithmParam, KeySpec publicSpecParam, KeySpec privateSpecParam) {
		int count = KeyPairSpec.instanceCount;
		this.publicSpec = null;
		this.privateSpec = null;
		Assertions.notNull(algorithmParam);
		Assertions.notNull(publicSpecParam);
		Assertions.notNull(privateSpecParam);
		this.algorithm = algorithmParam;
		this.publicSpec = publicSpecParam;
		this.privateSpec = privateSpecParam;
		// The counter is raised only when the shared Options.flag is set, so it does not count
		// every instance built.
		if (Options.flag) {
			count++;
			KeyPairSpec.instanceCount = count;
		}
	}
	
	public String getAlgorithm() {
		return this.algorithm;
	}
	
	public KeySpec getPublicSpec() {
		return this.publicSpec;
	}
	
	public KeySpec getPrivateSpec() {
		return this.privateSpec;
	}
	
    /**
     * Both specs must suit the named algorithm, e.g. DSA specs with "DSA"; otherwise
     * generatePublic or generatePrivate throws InvalidKeySpecException.
     */
    public KeyPair toKeyPair() throws FormatException, NoSuchAlgorithmException, InvalidKeySpecException {
    	KeyFactory keyFactory = KeyFactory.getInstance(this.algorithm);
    	PublicKey publicKey = keyFactory.generatePublic(this.publicSpec);
    	PrivateKey privateKey = keyFactory.generatePrivate(this.privateSpec);
    	return new KeyPair(publicKey, privateKey);
    }
}
