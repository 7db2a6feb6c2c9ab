package com.tencent.qqxl2;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the parameters handed to the game's web pages (AES with a 16-byte key).
 */
public class Cryptor
{
	public static final byte[] MD5Key = "YOUR_MD5_KEY_16B".getBytes();

	/**
	 * Encrypts length bytes from offset. PKCS5 padding rounds up to the next 16 bytes, so 20 bytes
	 * give 32 and 16 give 32.
	 */
	public static byte[] Cryptor_Encrypt(byte[] data, int offset, int length, byte[] key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data, offset, length);
	}
}
