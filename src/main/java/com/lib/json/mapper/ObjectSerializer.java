/*
 * Maps plain Java objects to JsonObjects and back by reflection, and serves as the catch-all
 * serializer since it accepts any class. serialize optionally adds type and id entries, then fills
 * properties either from getters plus public fields or from every declared field up the superclass
 * chain, as walkSuperclassFields selects. Each member value goes back through JsonMapper.toTree,
 * and null results are left out. deserialize builds the object with its no-argument constructor
 * and sets each JSON key through a setter or public field.
 */
package com.lib.json.mapper;

import com.lib.json.JsonNumber;
import com.lib.json.JsonObject;
import com.lib.json.JsonException;
import com.lib.json.JsonString;
import com.lib.json.JsonValue;
import com.util.support.BeanUtils;
import com.util.support.BeanUtils.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serialize normal java beans
 */
public class ObjectSerializer implements Serializer {

	private static Logger log = Logger.getLogger(JsonMapper.class.getName());
	
	public static final ObjectSerializer INSTANCE = new ObjectSerializer();

	public JsonValue serialize(Object data, Type type, SerializationContext context) {
		JsonObject jsonData = new JsonObject();
		Class<?> rawClass = BeanUtils.toRawClass(type);
		if(context.config.writeTypeInfo){
			jsonData.put(context.config.typeKey, new JsonString(data.getClass().getSimpleName()));	
		}
		if(context.config.writeReferences){
			// Relies on toTreeWith having marked data before calling serialize; the id is the
			// order of first visit, starting at 0.
			int id = context.identities.get(data); 
			jsonData.put(context.config.idKey, new JsonNumber(id));	
		}
		
		if(!context.config.walkSuperclassFields)
			writeAccessors(jsonData, data, rawClass, context);
		else
			writeAllFields(jsonData, data, rawClass, context);
		return jsonData;
	}

	private void writeAccessors(JsonObject jsonData, Object data,
			Class<?> rawClass, SerializationContext context) {
		// let's write accessors
		List<Property> accessors = BeanUtils.listProperties(rawClass);
		for (Property ar : accessors) {
			// A property is written only if it has a getter and either a setter or
			// writeWithoutSetter; names in ignoredFieldNames, by default "class", are skipped.
			if (ar.getGetter() != null && (ar.getSetter() != null || context.config.writeWithoutSetter) ) {
				String name = ar.getName();
				if (context.config.ignoredFieldNames.contains(name)) {
					continue;
				}
				try {
					Method read = ar.getGetter();
					read.setAccessible(true);
					
					Type returnType = read.getGenericReturnType();
					JsonValue jsonValue = JsonMapper.INSTANCE.toTree(ar.getGetter().invoke(
								data, EMPTY_OBJECTS),returnType, context);
					if(jsonValue!=null)
						jsonData.put(name, jsonValue);
				} catch (Exception e) {
					// A failing getter is logged and skipped, so one bad property doesn't stop the
					// rest.
					log.log(Level.WARNING,"error call reader method", e);
				}
			}
		}
		// check if we are to add fields
		Field[] fields = rawClass.getFields();
		for (Field field : fields) {
			int modifiers = field.getModifiers();
			if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && 
					!Modifier.isTransient(modifiers) 
					&& jsonData.get(field.getName()) == null) {
				Type fieldType = field.getGenericType();
				JsonValue jsonValue;
				try {
					jsonValue = JsonMapper.INSTANCE.toTree(field.get(data),fieldType, context);
					if(jsonValue!=null)
						jsonData.put(field.getName(), jsonValue);
				} catch (Exception e) {
					log.log(Level.WARNING,"Error get field value", e);
				}
			}
		}
	}

	private void writeAllFields(JsonObject jsonData, 
			Object data, Class<?> rawClass, SerializationContext context) {
		Class<?> c = rawClass;
		// Walks from the class up to but excluding Object; subclass fields come first, so they win
		// over same-named superclass fields.
		while (c != null && c != Object.class) {
			Field[] fields = c.getDeclaredFields();
			for (Field field : fields) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers))
					continue;
				if (!Modifier.isPublic(modifiers))
					field.setAccessible(true);
				Object fieldData = jsonData.get(field.getName());
				if (fieldData == null) {
					Type fieldType = field.getGenericType();
					JsonValue jsonValue;
					try {
						jsonValue = JsonMapper.INSTANCE.toTree(field.get(data), fieldType, context);
						if(jsonValue!=null)
							jsonData.put(field.getName(), jsonValue);
					} catch (Exception e) {
						log.log(Level.WARNING,"Error get field value", e);
					}
				}
			}
			c = c.getSuperclass();
		}
	}

	public Object deserialize(JsonValue jsonData, Type type, SerializationContext context) {
		try{
			Class<?> c = BeanUtils.toRawClass(type);
			// Requires an accessible no-argument constructor; any reflection failure is wrapped in
			// JsonException.
			Object o = c.newInstance();
			JsonObject jsonObj = (JsonObject)jsonData;
			List<Property> accessors = BeanUtils.listProperties(c);
			for(String name:jsonObj.keySet()){
				Property accessor = findAccessor(accessors,name);
				// A setter takes precedence, and its generic parameter type guides conversion of
				// the JSON value.
				if (accessor != null && accessor.getSetter() != null) {
					Method method = accessor.getSetter();
					if (method != null) { // has setter
						Type[] ptypes = method.getGenericParameterTypes();
						method.invoke(o, JsonMapper.INSTANCE.fromTreeWith(jsonObj.get(name),
								ptypes[0], context));
					}
					continue;
				}
				// Without a setter the key must name a public field, or getField throws and the
				// whole decode fails with JsonException.
				Field field = c.getField(name);
				if (field != null) {
					int modifiers = field.getModifiers();
					if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) &&
							!Modifier.isTransient(modifiers)) {
						Type fieldType = field.getGenericType();
						field.set(o, JsonMapper.INSTANCE.fromTreeWith(jsonObj.get(name), fieldType , context));
					}
				}
			}
			return o;
		}catch(Exception e){
			throw new JsonException(e);
		}
	}
	
	 
	/**
	 * Linear search returning the first property with that exact name, or null.
	 */
	private static Property findAccessor(List<Property> accessors,String name){
		for(Property a:accessors){
			if(a.getName().equals(name)){
				return a;
			}
		}
		return null;
	}

	@Override
	public boolean accepts(Class<?> type) {
		return true;
	}

}
