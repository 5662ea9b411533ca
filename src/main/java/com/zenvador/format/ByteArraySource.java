/*
 * Reads from an in-memory array as a ByteSource, with pos as the absolute array index; the
 * constructor seeks to offset first so that setLimit takes that offset as the base.
 */
package com.zenvador.format;

public class ByteArraySource extends ByteSource {

	public byte[] data;
	private int pos;

	public ByteArraySource(byte[] data) {
		this(data, 0, data.length);
	}

	public ByteArraySource(byte[] data, int offset, int length) {
		this.data = data;
		seek(offset);
		setLimit(length);
	}

	@Override
	public long rawPosition() {
		return pos;
	}

	@Override
	public byte readByte() {
		return data[pos++];
	}

	@Override
	public int readInto(byte[] dest, int destOff, int count) {
		// Clamps the copy to the bytes left before the limit, e.g. 10 requested with 4 remaining
		// copies 4.
		if(count > remaining()) count = (int) remaining();
		if(count == 0) return 0;
		System.arraycopy(data, pos, dest, destOff, count);
		pos += count;
		return count;
	}

	@Override
	public long length() {
		return data.length;
	}

	@Override
	public void seek(long off) {
		pos = (int) off;
	}

}
