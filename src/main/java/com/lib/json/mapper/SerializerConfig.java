package com.lib.json.mapper;

import com.lib.json.JsonOptions;

import java.util.ArrayList;
import java.util.List;

public class SerializerConfig {
	
	/**
	 * Later additions are tried first, so PrimitiveAdapter, added last, is checked before
	 * ObjectSerializer, which accepts everything.
	 */
	public SerializerConfig(){
		ignoredTypes.add(Class.class);
		ignoredPackages.add("java.lang.reflect.");
		ignoredFieldNames.add("class");
		
		addSerializer(ObjectSerializer.INSTANCE);
		addSerializer(MapSerializer.INSTANCE);
		addSerializer(CollectionSerializer.INSTANCE);
		addSerializer(ArraySerializer.INSTANCE);
		//primitive serializer
		addSerializer(PrimitiveAdapter.INSTANCE);
	}
	
	public void addSerializer(Serializer ser){
		// Inserting at the front lets user serializers override the built-in ones.
		serializers.add(0,ser);
	}
	
	/** Use the declared type instead of the actual 
	 * data type when serialize, default:false. */
	public boolean useDeclaredType;
	
	public boolean skipNullFields;
	
	/** Write maps as key/value entries even when the keys are Strings, default:false */
	public boolean complexMapKeys;
	
	/** Whether to walk up the superclass tree to including all fields in superclass,
	 *  default:false, if false then properties with getters and public fields are included, 
	 *  otherwise all declared fields are included, walking up the entire tree */
	public boolean walkSuperclassFields;
	
	
	public boolean writeWithoutSetter;
	
	/** whether to include type information in "$type" */ 
	public boolean writeTypeInfo;
	
	/** Whether to allow reference to a previous object instead of 
	 * write all fields, this can prevent circular reference, 
	 * Default:fasle*/
	public boolean writeReferences;
	
	/** Write enums as their ordinal instead of their name, default:false */
	public boolean useEnumOrdinal;
	
	
	List<Serializer> serializers = new ArrayList<Serializer>();
	public List<Class<?>> ignoredTypes = new ArrayList<Class<?>>();
	public List<String> ignoredPackages = new ArrayList<String>();
	public List<String> ignoredFieldNames = new ArrayList<String>();
	
	/**
	 * Date pattern string; which serializer reads it is not shown here.
	 */
	public String dateFormat = "yyyy/MM/dd:HH:mm:ss.SSS.Z";
	
	public String keyName = "key";
	public String valueName = "value";
	public String typeKey = "$type"; 
	public String idKey = "$oid"; 
	public String refKey = "$oref"; 
	
	/** default:0 for no max level*/
	public int maxDepth = 0;
	
	/**
	 * Limit on the number of distinct objects tracked before further ones are dropped as null.
	 */
	public int maxSize = 64*1024;
	
	public JsonOptions options = new JsonOptions();
}
