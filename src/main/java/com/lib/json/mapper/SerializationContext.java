/*
 * Per-call state shared by JsonMapper and the serializers: the config, ids of objects already
 * serialized, and the objects currently being serialized.
 */
package com.lib.json.mapper;

import java.util.HashMap;
import java.util.Stack;

class SerializationContext {

	public SerializationContext(SerializerConfig config){
		this.config = config;
	}
	public SerializerConfig config;
	
	public HashMap<Object, Integer> identities = new HashMap<Object, Integer>();
	
	/** circular reference detection */
	public Stack<Object> stack = new Stack<Object>();
	
	void markSeen(Object obj){
		 identities.put(obj, identities.size());
	}
}
