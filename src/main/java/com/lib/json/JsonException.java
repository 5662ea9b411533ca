/*
 * Unchecked exception carrying a message or wrapping the underlying failure.
 */
package com.lib.json;

public class JsonException extends RuntimeException {

	public JsonException(Throwable e){
		super(e);
	}
	public JsonException(String e){
		super(e);
	}
}
