/*
 * Converts Java arrays, including primitive arrays, to JSON arrays and back through
 * java.lang.reflect.Array, using the array class's component type for each element.
 */
package com.lib.json.mapper;

import com.lib.json.JsonArray;
import com.lib.json.JsonValue;
import com.util.support.Assert;
import com.util.support.BeanUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Type;

public class ArraySerializer implements Serializer {

	public static final ArraySerializer INSTANCE = new ArraySerializer();
	
	public JsonValue serialize(Object data,Type type,SerializationContext context) {
		// The component type comes from the raw class, so generic element types are not passed on.
		Class<?> c = BeanUtils.toRawClass(type);
		JsonArray  jsonData = new JsonArray ();
		for(int i=0;i<Array.getLength(data);i++){
			Object item = Array.get(data,i);
			jsonData.add(JsonMapper.INSTANCE.toTree(item, c.getComponentType(), context));
		}
		return jsonData;
	}

	public Object deserialize(JsonValue jsonData,Type type, SerializationContext context) {
		Class<?> c = BeanUtils.toRawClass(type);
		Assert.isTrue(jsonData instanceof JsonArray,"Expect JSONArray: got:"+jsonData);
		JsonArray  jsonArr = (JsonArray ) jsonData;
		// The new array has exactly the JSON array's length.
		Object data = Array.newInstance(c.getComponentType(), jsonArr.size());
		for(int i=0;i<jsonArr.size();i++){
			Object val = JsonMapper.INSTANCE.fromTreeWith(jsonArr.get(i), c.getComponentType(), context);
			Array.set(data, i, val);
		}
		return data;
	}

	public boolean accepts(Class<?> type) {
		return type.isArray();
	}
}
