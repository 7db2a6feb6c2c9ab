/*
 * Hashes the string's UTF-8 bytes with MD5 and builds the hex text one byte at a time, so the
 * result is always 32 characters.
 */
package com.tencent.qqxl2;

import java.security.MessageDigest;

public class MD5Util
{
	// 大写十六进制的MD5
	public static String MD5(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder builder = new StringBuilder();
		for (byte b : digest)
		{
			// %02X keeps the leading zero, so the byte 0x0A becomes "0A" and not "A".
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}
}
