/*
 * Writes bytes into a caller-supplied array that never grows, starting at index 0. size reports
 * how many bytes were written, and writing past the end throws an index exception.
 */
package com.zenvador.format;

import java.io.IOException;
import java.io.OutputStream;

public class FixedArrayOutputStream extends OutputStream {
	private byte[] buffer;
	private int position;

	public FixedArrayOutputStream(byte[] buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int oneByte) throws IOException {
		buffer[position++] = (byte) oneByte;
	}

	@Override
	public void write(byte[] source, int offset, int count) throws IOException {
		System.arraycopy(source, offset, buffer, position, count);
		position += count;
	}

	public int size() {
		return position;
	}
}
