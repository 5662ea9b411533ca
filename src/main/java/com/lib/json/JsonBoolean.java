/*
 * JSON boolean node; toString gives "true" or "false", getValue a boxed Boolean.
 */
package com.lib.json;

public class JsonBoolean implements JsonValue {
	public boolean value;

	public JsonBoolean(boolean value){
		this.value = value;
	}


	public String toString() {
		return ""+value;
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
	
}
