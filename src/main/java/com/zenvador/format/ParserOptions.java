package com.zenvador.format;

public class ParserOptions {

	public String path;
	public int depth = 100;
	public boolean showHidden;
	public boolean ignoreCase;

}
