package com.lib.json;

/**
 * An indent of 0 switches the writer to compact output.
 */
public class JsonOptions {
	public boolean pretty;
	
	/** The number of whitespaces, if 0 then no pretty formatting,
	 * default: 2*/
	public int indent = 2;
}
