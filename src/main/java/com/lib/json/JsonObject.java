/*
 * JSON object node; a LinkedHashMap, so members keep insertion order.
 */
package com.lib.json;

import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String,JsonValue> implements JsonValue {
	@Override
	public Object getValue() {
		return this;
	}
}
