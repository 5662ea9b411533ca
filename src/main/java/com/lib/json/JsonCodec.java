/*
 * Writes a JsonValue tree as text and parses text back into such a tree. serialize recurses
 * through writeValue with a growing indent; parse hands a TextCursor to parseValue, which
 * dispatches on the next significant character to the object, array, string, number or boolean
 * reader, and these call parseValue again for nested values. Readers call nextToken, which skips
 * whitespace and comments but leaves the token unread, so each reader consumes its own opening
 * character.
 */
package com.lib.json;

import com.util.support.StringUtils;
import com.util.support.TextCursor;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Map;

public class JsonCodec {

	public static final JsonCodec INSTANCE = new JsonCodec();
	private static final String LINE_SEP = "\n";
	/**
	 * Index-aligned with escapeChars: 'n' at index 5 maps to the newline at index 5.
	 */
	private String escapeCodes = "\"\\/bfnrt";
	private String escapeChars = "\"\\/\b\f\n\r\t";
	
	
	/** serialize */
	public boolean serialize(Writer writer,JsonValue data, JsonOptions options){
		// Indent 0 gives compact output with a null indent passed down; it is never written, since
		// every indent write checks compact.
		WriteContext context = new WriteContext(options);
		String indent = "";
		if(context.compact){
			indent = null;
		}
		try {
			return writeValue(writer,data,context,indent);
		} catch (IOException e) {
			throw new JsonException(e);
		}
	}

	/**
	 * Returns true for objects and arrays, false for null and scalars; indent prefixes this
	 * value's closing bracket, and members get one step more.
	 */
	private boolean writeValue(Writer writer,JsonValue data,WriteContext context,String indent) throws IOException {
		if(data==null){
			writer.write("null");
			return false;
		}
		String itemIndent = indent;
		if(!context.compact){
			itemIndent = indent + context.indent; 
		}
		 
		if(data instanceof JsonObject){
			JsonObject obj = (JsonObject) data;
			writer.write('{');
			int index = 0;
			for(Map.Entry<String,JsonValue> entry:obj.entrySet()){
				if(!context.compact){
					writer.write(LINE_SEP);
					writer.write(itemIndent);
				}
				
				String k = entry.getKey();
				// Java-identifier keys are written bare unless pretty is set; other keys are
				// escaped and quoted.
				if(!StringUtils.isJavaIdentifier(k) || context.options.pretty){
					k = '"'+StringUtils.escape(k)+'"';
				}
				
				writer.write(k+": ");
				writeValue(writer, entry.getValue(), context, itemIndent);
				if(index<obj.size()-1){
					writer.write(",");
				}
				index++;
			}
			if(!context.compact && obj.size()>0){
				writer.write(LINE_SEP);
				writer.write(indent);
			}
			writer.write('}');
			return true;
		}else if(data instanceof JsonArray){
			JsonArray arr = (JsonArray) data;
			writer.write('[');
			for(int i=0;i<arr.size();i++){
				JsonValue value = arr.get(i);
				if(!context.compact){
					writer.write(LINE_SEP);
					writer.write(itemIndent);
				}
				writeValue(writer, value, context, itemIndent);
				if(i<arr.size()-1){
					writer.write(",");
				}
			}
			if(!context.compact && arr.size()>0){
				writer.write(LINE_SEP);
				writer.write(indent);
			}
			writer.write(']');
			return true;
		}else if(data instanceof JsonString){
			writer.write('"');
			writer.write(StringUtils.escape(((JsonString)data).value));
			writer.write('"');
		}else if(data instanceof JsonBoolean ){
			writer.write(""+((JsonBoolean)data).value);
		}
		 if(data instanceof JsonNumber ){
			writer.write(""+((JsonNumber)data).value);
		}
		return false;
	}

	
	 
	private char nextToken(TextCursor reader) throws IOException {
		while(!reader.isAtEnd()){
			reader.skipWhitespace();
			char c = reader.peekChar(); 
			if(c=='/'){
				switch(reader.peekAt(1)){
					case '/'://skip comments.
						reader.skipUntil(LINE_SEP);
						reader.skip(1);
						continue;
					case '*':
						reader.skip(2);
						reader.seekTo("*/");
						reader.skip(2);
						continue;
				}
			}
			return c;
		}
		throw new EOFException();
	}

	  
	public JsonValue parse(final String json){
		 try {
			// Any failure, such as EOFException on truncated input, is rethrown as JsonException.
			return parseValue(new TextCursor(json.toCharArray()));
		} catch (Exception e) {
			throw new JsonException(e);
		}
	}
	

	/**
	 * The word null is read as a null value; anything else that is not an object, array, string or
	 * number is read as a boolean, and any word other than "true" becomes false.
	 */
	public JsonValue parseValue(TextCursor reader) throws IOException, ParseException {
		JsonValue value = null;
		char c = nextToken(reader);
		switch(c){
			case '{': value = parseObject(reader); break;
			case '[': value = parseArray(reader); break;
			case '"': value = new JsonString(parseString(reader)); break; 
			default: {
				if(c=='-' || (c>='0' && c<='9')){ 
					value = new JsonNumber(parseNumber(reader));
				}else{
					Boolean b = parseBoolean(reader);
					value = b == null ? null : new JsonBoolean(b);
				}
			}
		}
		return value;
	}
	
	private JsonObject parseObject(TextCursor reader)
			throws IOException, ParseException {
		JsonObject obj = new JsonObject();
		reader.nextChar(); // skip '{'
		String key;
		while(true){
			char c = nextToken(reader);
			if(c=='}'){
				reader.nextChar();
				break;
			}else if(c==','){
				reader.nextChar();
				c = nextToken(reader);
			}
			if(c=='\"'){
				key = parseString(reader);
				if(nextToken(reader)!=':')throw new ParseException("No ':' after key",0);
				reader.nextChar(); //skip ':'
			}else{
				 // An unquoted key runs to the next ':' and is trimmed, which reads back the bare
				 // keys serialize writes.
				 key = reader.readUntil(":").trim();
				 reader.nextChar();
			}
			 
			// A repeated key replaces the earlier value but keeps its first position.
			obj.put(key, parseValue(reader));
		}
		return obj;
	}

	private JsonArray parseArray(TextCursor reader) throws IOException, ParseException {
		JsonArray  arr = new JsonArray() ;
		reader.nextChar(); // skip '['
		
		while(true){
			char c = nextToken(reader);
			if(c==']'){
				reader.nextChar();
				break;
			} else if(c==','){
				reader.nextChar(); // skip ','
				c = nextToken(reader);
			} 
			// The literal null adds a null element.
			arr.add(parseValue(reader));
		}
		return arr;
	}
	
	private String parseString(TextCursor reader) throws IOException, ParseException{
		reader.nextChar(); //skip the '"'
		StringBuilder str = new StringBuilder();
		while(true){
			char c = reader.nextChar();
			if(c=='"'){//end of a string.
				break;
			}else if(c=='\\'){
				c = reader.nextChar();
				// Exactly four hex digits follow, giving one UTF-16 unit; for example the digits
				// 0041 give 'A'.
				if(c=='u'){
					str.append((char)Integer.parseInt(reader.readString(4),16));
				}else{
					int i = escapeCodes.indexOf(c);
					if(i>=0){
						c = escapeChars.charAt(i);
						str.append(c);
					}else{
						throw new ParseException("Unknown escape sequence:\\"+c,0);
					}
				}
			}else {
				str.append(c);  
			}
		}
		return str.toString();
	}
	private Number parseNumber(TextCursor reader) throws IOException{
		// The token ends at whitespace, a comma or a closing bracket; 123 becomes a Long, 12.5 a
		// Double, and a 20-digit integer, beyond Long's range, a BigInteger.
		String s = reader.readUntil(" ,}]\n\r\t");
		Number n=null;
		// Any '.' or exponent makes a Double, and BigDecimal is used only when Double parsing fails.
		if(s.indexOf(".")>=0 || s.indexOf("e")>=0 || s.indexOf("E")>=0){
			try{
				n = Double.parseDouble(s);
			}catch(NumberFormatException e){
				n = new BigDecimal(s);
			}
		}else{
			try{
				n = Long.parseLong(s);
			}catch(NumberFormatException e){
				n = new BigInteger(s);
			}
		}
		return n;
	}
	
	private Boolean parseBoolean(TextCursor reader) throws IOException{
		String s = reader.readUntil(" ,}]\n\r\t");
		return s.equals("null") ? null : Boolean.parseBoolean(s);
	}
	

}
