package com.zenvador.format;

/** The contents page, hhc_index.html, made from a CHM's .hhc. */
public class HhcIndex {

	/** The head of the page, read by the app from its raw resource hhc_index_template. */
	public static String template;

}
