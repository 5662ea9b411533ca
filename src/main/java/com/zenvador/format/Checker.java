package com.zenvador.format;

public class Checker {

	/** Throw a ChmException when a value read from the file isn't the expected one. */
	public static void checkValue(int expected, int actual) {
		// Both values go into the message, so a mismatch shows what was read.
		if(expected != actual)
			throw new ChmException("Expected " + expected + " but read " + actual);
	}

}
