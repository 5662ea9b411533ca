/*
 * Converts any Collection to a JSON array and back, converting each element through JsonMapper
 * with the collection's first type argument as the element type.
 */
package com.lib.json.mapper;

import com.lib.json.JsonArray;
import com.lib.json.JsonException;
import com.lib.json.JsonValue;
import com.util.support.Assert;
import com.util.support.BeanUtils;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

public class CollectionSerializer implements Serializer {

	public static final CollectionSerializer INSTANCE = new CollectionSerializer();
	
	public JsonValue serialize(Object data,Type type,SerializationContext context) {
		JsonArray  jsonData = new JsonArray ();
		Type[] typeArgs = BeanUtils.getTypeArguments(type);
		Type valueType = null;
		// Without a type argument valueType is null and each element uses its own runtime class.
		if(typeArgs!=null){
			valueType = typeArgs[0];
		}
		for(Object item:(Collection<?>)data){
			jsonData.add(JsonMapper.INSTANCE.toTree(item, valueType, context));
		}
		return jsonData;
	}

	public Object deserialize(JsonValue jsonData,Type type, SerializationContext context) {
		try{
			Class<?> c = BeanUtils.toRawClass(type);
			Assert.isTrue(jsonData instanceof JsonArray,"Expect JSONArray: got:"+jsonData);
			Type[] typeArgs = BeanUtils.getTypeArguments(type);
			Type valueType = null;
			if(typeArgs!=null){
				valueType = typeArgs[0];
			}
			
			Collection<Object> data = null;
			// EnumSets cannot be built by constructor, so an empty one is made from the element
			// enum class.
			if(EnumSet.class.isAssignableFrom(c)){
				if(valueType!=null){
					data = EnumSet.noneOf((Class)valueType);
				}
			}else{
				int modifiers = c.getModifiers();
				// Interfaces and abstract types like List get an ArrayList; concrete classes are
				// built with their no-argument constructor.
				if(Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers) 
						|| c.getConstructor(EMPTY_CLASSES)==null){
					data = new ArrayList<Object>();
				}else{
					data = (Collection<Object>) c.newInstance();
				}
			}
			
			for(JsonValue item:(JsonArray ) jsonData){
				Object val = JsonMapper.INSTANCE.fromTreeWith(item, valueType, context);
				data.add(val);
			}
			return data;
		}catch(Exception e){
			throw new JsonException(e);
		}
	}

	public boolean accepts(Class<?> type) {
		return Collection.class.isAssignableFrom(type);
	}
}
