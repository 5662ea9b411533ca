package com.zenvador.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Positions are measured from a base mark, and the limit counts bytes from that base. Subclasses
 * supply raw positions within the whole underlying data.
 */
public abstract class ByteSource {

	/* ABSTRACT BINARY READ INTERFACE */

	public abstract byte readByte();
	
	public abstract int readInto(byte[] dest, int destOff, int count);

	private long limit;
	private long base;

	public void close() {}
	
	@Deprecated
	public byte[] readBytes(int count) {
		byte[] buf = new byte[count];
		readInto(buf, 0, buf.length);
		return buf;
	}

	public int read(byte[] buf) {
		return readInto(buf, 0, buf.length);
	}
	
	public abstract void seek(long off);

	public void skip(int count) {
		// The count is added to the position relative to the base, not to the raw position.
		seekRelative(position() + count);
	}
	
	/** Mark the current position as the base. */
	public void mark() {
		base = rawPosition();
		// The limit becomes everything from the new base to the end of the data.
		limit = length() - base;
	}
	
	public void setLimit(long newLimit) {
		// Also moves the base to the current raw position, so setLimit(n) allows n bytes from
		// here.
		base = rawPosition();
		limit = newLimit;
	}
	
	public void setRange(long base, long limit) {
		seek(base);
		setLimit(limit);
	}
	
	/** Get the current offset relative to the mark. */
	public long position() {
		return rawPosition() - base;
	}

	/** Seek to a position relative to the mark.
	 * 
	 * @param off New offset to seek to.
	 */
	public void seekRelative(long off) {
		seek(base + off);
	}

	public long getLimit() {
		return limit;
	}

	public long remaining() {
		return limit - position();
	}

	public boolean hasRemaining() {
		return remaining() > 0;
	}
	
	///////////////////////////
	// DECODING HELPER METHODS
	///////////////////////////

	public abstract long rawPosition();

	public abstract long length();
	
	/**
	 * Shared scratch space for the decoders below, so readUtf8 and readCString handle at most 2048
	 * bytes per call.
	 */
	private byte[] buffer = new byte[2048];

	/** Take a block of bytes, and interpret them as a UTF-8 string. */
	public String readUtf8(int bytes) {
		readInto(buffer, 0, bytes);
		try {
			return new String(buffer, 0, bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ChmException(e);
		}
	}

	/** Read a length byte, a shared-prefix count byte and a UTF-8 string.
	 * If the count is non-zero, the result starts with that many
	 * characters of {@code original}, followed by the string read. */
	public String readPrefixedString(String original) {
		// The length byte counts one more than the string bytes, so a length byte of 5 reads 4
		// bytes.
		int length = (readByte() & 0xFF) - 1;
		int sameCount = readByte() & 0xFF;
		String string = readUtf8(length);
		if(sameCount != 0) {
			string = original.substring(0, sameCount) + string;
		}
		return string;
	}

	/** Read bytes until a delimiter is reached or the buffer is full. */
	public int readUntilByte(byte[] buffer, int delimiter) {
		int count;
		// The delimiter is consumed but not stored. A full buffer stops the loop without consuming
		// a delimiter.
		for(count = 0; count < buffer.length; count++) {
			byte c = readByte();
			if(c == delimiter) break;
			buffer[count] = c;
		}
		return count;
	}
	
	/** Read a zero-terminated UTF-8 string. */
	public String readCString() {
		int length = readUntilByte(buffer, 0);
		try {
			return new String(buffer, 0, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ChmException(e);
		}
	}

	/** Read a 16 bit little-endian 'word' from the data stream. */
	public int readUInt16() {
		readInto(buffer, 0, 2);
		int value = 0;
		// Bytes 0x34 0x12 give 0x1234.
		for(int i = 1; i >= 0; --i) {
			value = (value << 8) + (buffer[i] & 0xFF);
		}
		return value;
	}
	
	/** Read a 32 bit little-endian 'doubleword' from the data stream. */
	public int readUInt32LE() {
		readInto(buffer, 0, 4);
		int value = 0;
		// Values of 2^31 or more come back negative, because the result is an int.
		for(int i = 3; i >= 0; --i) {
			value = (value << 8) + (buffer[i] & 0xFF);
		}
		return value;
	}

	/** Read a 64 bit little-endian 'quadword' from the data stream. */
	public long readUInt64() {
		readInto(buffer, 0, 8);
		long value = 0;
		// Values of 2^63 or more come back negative.
		for(int i = 7; i >= 0; --i) {
			value = (value << 8) + (buffer[i] & 0xFF);
		}
		return value;
	}

	/** Read a compressed big-endian integer. 
	 * Seven significant bits per byte are read until the first byte
	 * with MSB == 0 is encountered. */
	public int readVarIntBE() {
		int value = 0;
		byte i;
		do {
			// Bytes 0x81 0x00 give (1 << 7) + 0 = 128.
			value <<= 7;
			i = readByte();
			value += i & 0x7F;
		} while((i & 0x80) != 0);
		return value;
	}
	
	/** Read a compressed little-endian integer. 
	 * Seven significant bits per byte are read until the first byte
	 * with MSB == 0 is encountered. */
	public int readVarIntLE() {
		byte i;
		int shift = 0;
		int value = 0;
		do {
			i = readByte();
			// Bytes 0x81 0x01 give 1 + (1 << 7) = 129.
			value += (i & 0x7F) << shift;
			shift += 7;
		} while((i & 0x80) != 0);
		return value;
	}

	public int transferTo(OutputStream out) {
		try {
			// Returns the byte count remaining before the copy starts, not a count of bytes
			// written.
			int length = (int) remaining();
			for(;;) {
				int count = read(buffer);
				if(count <= 0) return length;
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
