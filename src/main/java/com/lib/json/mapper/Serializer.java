package com.lib.json.mapper;

import com.lib.json.JsonValue;

import java.lang.reflect.Type;

/**
 * Serializers are tried in order and the first whose accepts returns true is used.
 */
public interface Serializer {

	/**
	 * Shared empty arguments for reflective no-arg constructor lookups and getter calls.
	 */
	static Class[] EMPTY_CLASSES = new Class[0];
	static Object[] EMPTY_OBJECTS = new Object[0];
	
	/**
	 * @param type The declared type
	 */
	JsonValue serialize(Object data,Type type,SerializationContext context);
	Object deserialize(JsonValue jsonData,Type type,SerializationContext context);
	
	/**
	 * Whether this type is supported by this serializer.
	 */
	boolean accepts(Class<?> type);
}
