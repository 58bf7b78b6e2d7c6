package com.quataro.security;

/**
 * High-level interface for implementing various
 * secure key handling schemes.
 */
public interface SecretKey {
	
	public String generateKey();
	public String decodeKey(String key);

}
