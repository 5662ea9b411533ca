package com.zenvador.format;

/** Unchecked error for a CHM file that can't be read. */
public class ChmException extends RuntimeException {

	/**
	 * Fixed id; the class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;

	public ChmException(String message) {
		super(message);
	}

	public ChmException(Throwable cause) {
		super(cause);
	}

}
