/*
 * Plain holder of a keyword, a depth defaulting to 100 and two boolean flags.
 */
package com.zenvador.format;

public class ParserOptions {

	public String keyword;
	public int depth = 100;
	public boolean titlesOnly;
	public boolean wholeWord;

}
