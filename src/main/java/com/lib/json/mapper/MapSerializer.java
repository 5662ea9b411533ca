/*
 * Maps java.util.Map values to JSON and back. String-keyed maps become a JSON object; other maps
 * become an array of small objects holding the key and value under the configured names. Keys and
 * values are converted through JsonMapper with the map's generic argument types.
 */
package com.lib.json.mapper;

import com.lib.json.JsonArray;
import com.lib.json.JsonException;
import com.lib.json.JsonObject;
import com.lib.json.JsonValue;
import com.util.support.Assert;
import com.util.support.BeanUtils;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapSerializer implements Serializer {

	public static final MapSerializer INSTANCE = new MapSerializer();
	
	public JsonValue serialize(Object data,Type declaredType,SerializationContext context) {
		JsonValue jsonData;
		Type keyType = null;
		Type valueType = null;
		// Without type arguments keyType stays null, so such maps take the entry-array form; {1=a}
		// becomes [{"key": 1, "value": "a"}] with the default names.
		Type[] typeArgs = BeanUtils.getTypeArguments(declaredType);
		if(typeArgs!=null){
			keyType = typeArgs[0];
			valueType = typeArgs[1];
		}
		Map<?,?> map = (Map<?,?>)data;
		if(keyType==String.class && !context.config.complexMapKeys){
			JsonObject dataObj = new JsonObject();
			jsonData = dataObj;
			for(Object k:map.keySet()){
				String key = (String)k;
				Object val = map.get(k);
				dataObj.put(key, JsonMapper.INSTANCE.toTree(val, valueType, context));
			}
		}else{
			JsonArray  dataArr = new JsonArray ();
			jsonData = dataArr;
			for(Object k:map.keySet()){
				JsonObject dataObj = new JsonObject();
				Object val = map.get(k);
				dataObj.put(context.config.keyName, JsonMapper.INSTANCE.toTree(k, keyType, context));
				dataObj.put(context.config.valueName, JsonMapper.INSTANCE.toTree(val, valueType, context));
				dataArr.add(dataObj);
			}
		}
		return jsonData;
	}

	@SuppressWarnings("unchecked")
	public Object deserialize(JsonValue jsonData,Type type, SerializationContext context) {
		Class<?> c = BeanUtils.toRawClass(type);
		Type keyType;
		Type valueType;
		Type[] typeArgs = BeanUtils.getTypeArguments(type);
		// Decoding requires key and value type arguments; a raw Map class fails this assertion.
		Assert.notNull(typeArgs,"For map to be decoded, you have to sepcify key/value genric types");
		keyType = typeArgs[0];
		valueType = typeArgs[1];
		
		Map<Object,Object> map;
		try {
			int modifiers = c.getModifiers();
			// Abstract classes and interfaces such as Map get a LinkedHashMap, which keeps JSON
			// order; concrete classes are built with their no-argument constructor.
			if(Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers) 
					|| c.getConstructor(EMPTY_CLASSES)==null){
				map = new LinkedHashMap<Object,Object>();
			}else{
				map = (Map<Object, Object>) c.newInstance();
			}
		} catch (Exception e) {
			throw new JsonException(e);
			
		}
		
		if(jsonData instanceof JsonObject){
			JsonObject  jsonObj = (JsonObject) jsonData;
			// In the object form keys stay Strings whatever keyType says.
			for(String key:jsonObj.keySet()){
				Object val = JsonMapper.INSTANCE.fromTreeWith(jsonObj.get(key), valueType, context);
				map.put(key, val);
			}
		}else if(jsonData instanceof JsonArray ){
			for(JsonValue o:(JsonArray )jsonData){
				// Each element must be a JsonObject, or this cast throws ClassCastException.
				JsonObject  jsonObj = (JsonObject ) o;
				Object key = JsonMapper.INSTANCE.fromTreeWith(jsonObj.get(context.config.keyName), keyType, context);
				Object val = JsonMapper.INSTANCE.fromTreeWith(jsonObj.get(context.config.valueName), valueType, context);
				map.put(key, val);
			}
		}else{
			throw new JsonException("Expect: JSONArray or JSONMap, actual get:"+jsonData.getClass());
		}
		return map;
	}

	public boolean accepts(Class<?> type) {
		return Map.class.isAssignableFrom(type);
	}
}
