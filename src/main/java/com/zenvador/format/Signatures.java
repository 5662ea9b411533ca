package com.zenvador.format;

import java.util.Arrays;

public class Signatures {

	/** Throw a ChmException when the bytes read aren't the expected signature. */
	public static void verify(byte[] expected, byte[] actual) {
		// The message shows only the expected signature, in the default charset.
		if(!Arrays.equals(expected, actual))
			throw new ChmException("Bad signature, expected " + new String(expected));
	}

}
