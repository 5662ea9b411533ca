/*
 * Reads a 16-bit code and a length-prefixed byte block, then decodes the block with a charset the
 * caller gives.
 */
package com.zenvador.format;

import java.io.UnsupportedEncodingException;

public class EncodedString {

	public int code;
	public byte[] data;
	
	public EncodedString(ByteSource source) {
		code = source.readUInt16();
		data = source.readBytes(source.readUInt16());
	}

	public String decode(String charset) {
		try {
			// Leaves out the last stored byte.
			return new String(data, 0, data.length - 1, charset);
		} catch (UnsupportedEncodingException e) {
			throw new ChmException(e);
		}
	}
	
}
