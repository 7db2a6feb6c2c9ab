/*
 * Reads a two-byte signed integer from a Buffer in either byte order.
 */
package com.tencent.xinge.common.buffer;

import java.io.IOException;

public class BufferHelper {

	public static short readFixInt16(Buffer buffer, boolean bigEndian) throws IOException {
		int b0 = buffer.readByte() & 0xff;
		int b1 = buffer.readByte() & 0xff;
		// Bytes 01 02 give 258 big-endian and 513 little-endian; the short cast turns FF FF into
		// -1.
		return (short) (bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0);
	}
}
