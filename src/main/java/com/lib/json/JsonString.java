/*
 * JSON string node; toString returns the raw text, unescaped and unquoted.
 */
package com.lib.json;

public class JsonString implements JsonValue {
	
	public String toString() {
		return value;
	}

	public String value;
	

	public JsonString(String str){
		this.value = str;
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
	
}
