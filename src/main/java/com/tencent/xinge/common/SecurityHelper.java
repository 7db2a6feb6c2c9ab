/*
 * Turns text into hex digests and decompresses gzip byte arrays.
 */
package com.tencent.xinge.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;

public class SecurityHelper {

	/**
	 * 计算摘要, 返回小写十六进制字符串; 失败时返回null
	 */
	public static String encode(String algorithm, String text) {
		try {
			// Uses Constants.defaultCharset; an unknown algorithm name is caught and gives null.
			// "MD5" yields 32 lowercase hex characters and "SHA-1" yields 40.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Constants.defaultCharset));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			Logger.e(e);
			return null;
		}
	}

	/**
	 * gzip解压
	 */
	public static byte[] decodeGZipContent(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		// Copies 1 KB at a time until read signals the end of the stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
