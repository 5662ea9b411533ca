/*
 * Converts Java objects to JsonValue trees and back by choosing a Serializer from the config's
 * list for each value's class. Serializers re-enter toTree and fromTreeWith for every nested
 * value, sharing one SerializationContext per call. Non-primitive serializers run through
 * toTreeWith, which handles repeat references, cycles, depth and size limits; PrimitiveAdapter
 * results skip it.
 */
package com.lib.json.mapper;

import com.lib.json.JsonCodec;
import com.lib.json.JsonException;
import com.lib.json.JsonNumber;
import com.lib.json.JsonObject;
import com.lib.json.JsonValue;
import com.util.support.BeanUtils;

import java.io.Writer;
import java.lang.reflect.Type;

public class JsonMapper {

	public static final JsonMapper INSTANCE = new JsonMapper();

	public void serialize(Writer writer, Object data, Type declaredType, SerializerConfig config) {
		JsonValue jsonData = toTree(data, declaredType,
				new SerializationContext(config));
		JsonCodec.INSTANCE.serialize(writer, jsonData, config.options);
	}
	

	public void serialize(Writer writer, Object data, SerializerConfig config) {
		Class<?> c = data.getClass();
		serialize(writer, data, c, config);
	}

	public void serialize(Writer writer, Object data) {
		serialize(writer, data, new SerializerConfig());
	}

	JsonValue toTree(Object data, Type declaredType, SerializationContext context) {
		if (data == null)
			return null;
		// The declared type, when given, supplies generic information; the runtime class picks the
		// serializer unless useDeclaredType is set.
		Type type = data.getClass();
		if (declaredType != null) {
			type = declaredType;
		}
		Class<?> c = data.getClass();
		if (context.config.useDeclaredType) {
			c = BeanUtils.toRawClass(type);
		}
		for (Class<?> ignore : context.config.ignoredTypes) {
			if (ignore.isAssignableFrom(c)) {
				return null;
			}
		}

		for (String s : context.config.ignoredPackages) {
			if (c.getName().startsWith(s)) {
				return null;
			}
		}


		// Serializers are tried in list order; addSerializer inserts at the front, so by default
		// PrimitiveAdapter is tried first and ObjectSerializer, which accepts every class, last.
		for (Serializer ser : context.config.serializers) {
			if (ser.accepts(c)) {
				if(ser instanceof PrimitiveAdapter){
					return ser.serialize(data, type, context);
				}else{
					return toTreeWith(data,type, context,ser);
				}
			}
		}
		throw new JsonException("Can't find serializer for class: " + c); 
	}
	
	
	
	private JsonValue toTreeWith(Object data, Type declaredType,SerializationContext context,Serializer ser){

		// With writeReferences, an object already serialized becomes {"$oref": id} under the
		// default key; otherwise an object equal to one on the current path yields null, which
		// drops it and breaks the cycle.
		if(context.config.writeReferences){
			 Integer ref = context.identities.get(data);
			 if (ref != null) {
				 JsonObject dataObj = new JsonObject();
					dataObj.put(context.config.refKey,
							new JsonNumber(ref));
					return dataObj;
			 }
		 }else if(context.stack.contains(data)){
			return null;
		}
		
		JsonValue jsonData = null;
		// maxDepth 0 means unlimited; with maxDepth 2 the root runs at stack size 0, its members
		// at 1, and their members at 2 become null.
		if (context.config.maxDepth==0 || context.stack.size() < context.config.maxDepth) {
			if(context.identities.size()>context.config.maxSize){
				return null;
			}
			context.stack.push(data);
			// Marked before serializing so ObjectSerializer can read this object's id.
			context.markSeen(data);
			jsonData = ser.serialize(data, declaredType, context);
			context.stack.pop(); 
		}
		return jsonData;
	}
	
	

	public  <T> T fromJson(String json,Class<T> declaredType){
		JsonValue jsonData = JsonCodec.INSTANCE.parse(json);
		return fromTree(jsonData, declaredType, new SerializerConfig());
	}
	
	/*
	 * parse the json to the java data type reflected by declaredType
	 */
	public <T> T fromTree(JsonValue jsonData, Class<T> declaredType, SerializerConfig config) {
		return (T)fromTreeWith(jsonData, declaredType, new SerializationContext(config));
	}
	
	
	/**
	 * Returns null for a null value, and when no serializer accepts the class.
	 */
	Object fromTreeWith(JsonValue jsonData, Type type,SerializationContext context) {
		if (jsonData == null)
			return null;
		Class<?> c = BeanUtils.toRawClass(type); 
		for (Serializer ser : context.config.serializers) {
			if (ser.accepts(c)) {
				return ser.deserialize(jsonData,type,context);
			}
		}
		return null;
	}
	
	

}
