package com.tencent.xinge.core.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The push protocol's stream cipher. Every encrypt or decrypt starts again from the key, so each
 * message or stored field is deciphered on its own.
 */
public class RC4 {

	private final SecretKeySpec key;

	public RC4(String key) {
		// getBytes() uses the platform default charset, so a non-ASCII key may give different key
		// bytes on different systems.
		this.key = new SecretKeySpec(key.getBytes(), "ARCFOUR");
	}

	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] decrypt(byte[] data) {
		// RC4 XORs a keystream into the data, so decrypting is the same operation as encrypting.
		return encrypt(data);
	}
}
