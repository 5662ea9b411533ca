package com.lib.json;

/**
 * Common type for parsed trees and for mapper output.
 */
public interface JsonValue {

	/**
	 * the java value: String, Number or Boolean for scalars,
	 * the container itself for objects and arrays
	 */
	public  Object getValue();
}
