package com.zenvador.format;

/** Characters collected by TokenReader; {@link #toString()} gives them as text. */
public class TokenBuffer {

	public int length;
	private char[] chars = new char[256];

	public void clear() {
		length = 0;
	}

	public void append(int c) {
		// Capacity doubles when full; clear keeps the array, so a buffer can be reused.
		if(length == chars.length) {
			char[] bigger = new char[chars.length * 2];
			System.arraycopy(chars, 0, bigger, 0, length);
			chars = bigger;
		}
		chars[length++] = (char) c;
	}

	@Override
	public String toString() {
		return new String(chars, 0, length);
	}
}
