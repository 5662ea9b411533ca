/*
 * JSON array node; an ArrayList of values that is its own value.
 */
package com.lib.json;

import java.util.ArrayList;

public class JsonArray extends ArrayList<JsonValue> implements JsonValue{

	@Override
	public Object getValue() {
		return this;
	} 
	
}
