/*
 * JSON number node holding any Number, such as Long, Double or BigInteger.
 */
package com.lib.json;

public class JsonNumber implements JsonValue {
	public Number value;

	public JsonNumber(Number value) {
		this.value = value;
	}

	public String toString() {
		return "" + value;
	}

	@Override
	public Object getValue() {
		return value;
	}

}
