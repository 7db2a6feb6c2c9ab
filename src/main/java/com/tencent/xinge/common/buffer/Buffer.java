package com.tencent.xinge.common.buffer;

import java.io.IOException;
import java.util.Arrays;

/**
 * A byte buffer with separate read and write indexes. Reading past the written bytes throws
 * IOException.
 */
public class Buffer {

	private byte[] buf;
	private int readIndex = 0;
	private int writeIndex = 0;

	public Buffer(int capacity) {
		buf = new byte[capacity];
	}

	public int getReadIndex() {
		return readIndex;
	}

	public void setReadIndex(int readIndex) {
		// Taken as given; the caller keeps it between 0 and writeIndex.
		this.readIndex = readIndex;
	}

	public int getWriteIndex() {
		return writeIndex;
	}

	public byte[] getRawBuffer() {
		// The array itself. Callers write past writeIndex and then call advanceWriteIndex. After a
		// grow or compact, an array taken earlier is no longer the buffer.
		return buf;
	}

	public boolean readable() {
		return writeIndex > readIndex;
	}

	public int readableBytes() {
		return writeIndex - readIndex;
	}

	public byte readByte() throws IOException {
		if (!readable()) {
			throw new IOException("no byte to read");
		}
		return buf[readIndex++];
	}

	public void read(byte[] dst) throws IOException {
		if (readableBytes() < dst.length) {
			throw new IOException("only " + readableBytes() + " of " + dst.length + " bytes to read");
		}
		System.arraycopy(buf, readIndex, dst, 0, dst.length);
		readIndex += dst.length;
	}

	public void ensureWritableBytes(int n) {
		if (buf.length - writeIndex < n) {
			// Grows to exactly what is needed; with 16 bytes, 10 written and n of 20, the array
			// becomes 30.
			buf = Arrays.copyOf(buf, writeIndex + n);
		}
	}

	public void advanceWriteIndex(int n) {
		writeIndex += n;
	}

	/**
	 * Moves the unread bytes to the front, in a buffer of at least the given capacity.
	 */
	public void compact(int capacity) {
		int n = readableBytes();
		// Never smaller than the unread bytes; 5 unread with capacity 2 gives 5.
		byte[] dst = new byte[Math.max(capacity, n)];
		System.arraycopy(buf, readIndex, dst, 0, n);
		buf = dst;
		readIndex = 0;
		writeIndex = n;
	}

	public void clear() {
		readIndex = 0;
		// Keeps the array and its size.
		writeIndex = 0;
	}
}
