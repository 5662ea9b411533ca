package com.lib.json;

import static org.junit.Assert.*;

import com.util.support.TextCursor;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;

import org.junit.Test;

public class JsonCodecTest {

	private static String write(JsonValue value, int indent, boolean pretty) {
		JsonOptions options = new JsonOptions();
		options.indent = indent;
		options.pretty = pretty;
		StringWriter out = new StringWriter();
		JsonCodec.INSTANCE.serialize(out, value, options);
		return out.toString();
	}

	@Test
	public void parsesLenientDialect() {
		JsonObject obj = (JsonObject) JsonCodec.INSTANCE.parse("/* head */ {\n"
				+ "  // a line comment\n"
				+ "  count : 12, \"two words\": [-2.5, 12345678901234567890, true, null, 1e3],\n"
				+ "  text: \"a\\\"b\\\\c\\/\\n\\u0041\" /* tail */ }");
		assertEquals(12L, obj.get("count").getValue());
		JsonArray arr = (JsonArray) obj.get("two words");
		assertEquals(-2.5, arr.get(0).getValue());
		assertEquals(new BigInteger("12345678901234567890"), arr.get(1).getValue());
		assertEquals(true, arr.get(2).getValue());
		assertNull(arr.get(3));
		assertEquals(1000.0, arr.get(4).getValue());
		assertEquals("a\"b\\c/\nA", obj.get("text").getValue());
	}

	@Test
	public void writesCompactAndIndentedFormsThatReadBack() {
		JsonObject obj = (JsonObject) JsonCodec.INSTANCE.parse(
				"{name: \"Tom's page\", \"page no\": 3, list: [1, {}], empty: []}");
		String compact = write(obj, 0, false);
		assertEquals("{name: \"Tom's page\",\"page no\": 3,list: [1,{}],empty: []}", compact);
		String indented = write(obj, 2, false);
		assertEquals("{\n  name: \"Tom's page\",\n  \"page no\": 3,\n  list: [\n    1,\n    {}\n  ],\n"
				+ "  empty: []\n}", indented);
		String pretty = write(obj, 4, true);
		assertTrue(pretty, pretty.startsWith("{\n    \"name\": \"Tom's page\",\n"));
		for (String json : new String[] { compact, indented, pretty }) {
			assertEquals(compact, write(JsonCodec.INSTANCE.parse(json), 0, false));
		}
		assertEquals("null", write(null, 0, false));
	}

	/** Every string the writer escapes must be one its parser reads back: strict JSON escapes only. */
	@Test
	public void escapedStringsReadBack() {
		String text = "it's \"quoted\" \\ \b\f\n\r\t \u0001\u001f end";
		JsonArray arr = new JsonArray();
		arr.add(new JsonString(text));
		String json = write(arr, 0, false);
		assertFalse(json, json.contains("\\'"));
		assertTrue(json, json.contains("\\u0001\\u001f"));
		assertEquals(text, ((JsonArray) JsonCodec.INSTANCE.parse(json)).get(0).getValue());
	}

	@Test
	public void cursorFindsAWordThatEndsTheText() throws IOException {
		TextCursor cursor = new TextCursor("a */".toCharArray());
		cursor.seekTo("*/");
		assertEquals("*/", cursor.readString(2));
	}

	@Test
	public void malformedInputThrowsJsonException() {
		String[] bad = { "", "  // only a comment", "{a: 1", "\"open", "[1, 2", "{\"a\" 1}", "\"\\q\"" };
		for (String json : bad) {
			try {
				JsonCodec.INSTANCE.parse(json);
				fail("parsed: " + json);
			} catch (JsonException expected) {
			}
		}
	}
}
