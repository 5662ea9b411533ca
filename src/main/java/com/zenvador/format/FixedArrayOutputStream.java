package com.zenvador.format;

import java.io.IOException;
import java.io.OutputStream;

public class FixedArrayOutputStream extends OutputStream {
	private byte[] buffer;
	private int position;

	public FixedArrayOutputStream(byte[] buffer2) {
		buffer = buffer2;
	}

	@Override
	public void write(int oneByte) throws IOException {
		buffer[position++] = (byte) oneByte;
	}

	@Override
	public void write(byte[] buffer2, int offset1, int count) throws IOException {
		System.arraycopy(buffer2, offset1, buffer, position, count);
		position += count;
	}

	public int size() {
		return position;
	}
}
