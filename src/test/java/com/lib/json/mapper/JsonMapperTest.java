/*
 * Round-trip tests for JsonMapper, which writes objects as the lenient JSON of com.lib.json, with
 * unquoted keys, and reads them back with fromJson. The nested Bed and Garden classes cover public
 * fields and a getter/setter pair over a private field. They also cover enums, lists, maps with
 * string and integer keys, primitive and object arrays, EnumSet, Object and boxed fields.
 * SerializerConfig controls the output: options.indent, enum ordinals, reference ids for shared
 * objects, and type names. Bad input must surface as JsonException.
 */
package com.lib.json.mapper;

import static org.junit.Assert.*;

import com.lib.json.JsonException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonMapperTest {

	public enum Soil { CLAY, LOAM, SAND }

	public static class Bed {
		public String name;
		public int rows;
		public Soil soil;
		public Bed next;
		public Bed other;
	}

	public static class Garden {
		public List<Bed> beds;
		public Map<String, Integer> counts;
		public Map<Integer, String> labels;
		public int[] sizes;
		public Bed[] spare;
		public EnumSet<Soil> soils;
		public Object note;
		public Short rank;
		/**
		 * owner is private, so it can only be mapped through getOwner and setOwner.
		 */
		private String owner;
		public String getOwner() { return owner; }
		public void setOwner(String owner) { this.owner = owner; }
	}

	private static Bed bed(String name, int rows, Soil soil) {
		Bed b = new Bed();
		b.name = name;
		b.rows = rows;
		b.soil = soil;
		return b;
	}

	private static String write(Object data, SerializerConfig config) {
		StringWriter out = new StringWriter();
		JsonMapper.INSTANCE.serialize(out, data, config);
		return out.toString();
	}

	@Test
	public void mapsBeansWithListsMapsAndArraysBothWays() {
		Garden g = new Garden();
		// A null element and a bed with null soil check that nulls survive the round trip.
		g.beds = new ArrayList<Bed>(Arrays.asList(bed("Tom's bed", 2, Soil.LOAM), bed("b", 0, null), null));
		g.counts = new LinkedHashMap<String, Integer>();
		g.counts.put("a b", 1);
		g.labels = new LinkedHashMap<Integer, String>();
		g.labels.put(7, "seven");
		g.sizes = new int[] { 3, 4 };
		g.spare = new Bed[] { bed("s", 1, Soil.SAND) };
		g.soils = EnumSet.of(Soil.CLAY, Soil.SAND);
		g.setOwner("Ann");
		g.note = "weeded";
		g.rank = 4;
		// The same assertions run on compact output and on two-space indented output.
		for (int indent : new int[] { 0, 2 }) {
			SerializerConfig config = new SerializerConfig();
			config.options.indent = indent;
			String json = write(g, config);
			// String keys become an object, any other key type key/value entries.
			assertTrue(json, json.replace("\n", "").replace(" ", "")
					.contains("labels:[{key:7,value:\"seven\"}]"));
			// Reading back requires only the target class; element and key types come from the
			// declared generic fields.
			Garden r = JsonMapper.INSTANCE.fromJson(json, Garden.class);
			assertEquals(3, r.beds.size());
			assertNull(r.beds.get(2));
			assertEquals("Tom's bed", r.beds.get(0).name);
			assertEquals(Soil.LOAM, r.beds.get(0).soil);
			assertNull(r.beds.get(1).soil);
			assertEquals(g.counts, r.counts);
			assertEquals(g.labels, r.labels);
			assertArrayEquals(g.sizes, r.sizes);
			assertEquals(1, r.spare[0].rows);
			assertEquals(g.soils, r.soils);
			assertEquals("Ann", r.getOwner());
			assertEquals("weeded", r.note);
			// A Short field has to be read back as Short, not as the wider number the parser
			// produces.
			assertEquals(Short.valueOf((short) 4), r.rank);
		}
	}

	@Test
	public void enumsByNameOrOrdinal() {
		SerializerConfig config = new SerializerConfig();
		config.options.indent = 0;
		// Null fields such as next and other are left out, and keys are written without quotes.
		assertEquals("{name: \"a\",rows: 1,soil: \"SAND\"}", write(bed("a", 1, Soil.SAND), config));
		config.useEnumOrdinal = true;
		String json = write(bed("a", 1, Soil.SAND), config);
		// With ordinals SAND is written as 2, its position among the three constants, and reading
		// 2 gives SAND back.
		assertEquals("{name: \"a\",rows: 1,soil: 2}", json);
		assertEquals(Soil.SAND, JsonMapper.INSTANCE.fromJson(json, Bed.class).soil);
	}

	@Test
	public void referencesTypeInfoAndCycles() {
		Bed one = bed("one", 1, null);
		Bed two = bed("two", 2, null);
		one.next = two;
		one.other = two;
		// two is reachable twice from one, and two.next points back to one, forming a cycle.
		two.next = one;
		SerializerConfig config = new SerializerConfig();
		config.options.indent = 0;
		// Without references a shared bean is written twice and a cycle is cut.
		assertEquals("{name: \"one\",rows: 1,next: {name: \"two\",rows: 2},other: {name: \"two\",rows: 2}}",
				write(one, config));
		config.writeReferences = true;
		// Each object gets a $oid in visit order, and a repeat visit writes $oref with that id.
		// two.next therefore points to 0, and one.other points to 1.
		assertEquals("{$oid: 0,name: \"one\",rows: 1,next: {$oid: 1,name: \"two\",rows: 2,next: {$oref: 0}},"
				+ "other: {$oref: 1}}", write(one, config));
		config = new SerializerConfig();
		config.options.indent = 0;
		config.writeTypeInfo = true;
		// $type holds the simple class name.
		assertEquals("{$type: \"Bed\",name: \"two\",rows: 2}", write(bed("two", 2, null), config));
	}

	@Test
	public void badInputThrowsJsonException() {
		// In order: an unknown field, ordinal 3 when only 0 to 2 exist, an unknown enum name, and
		// text cut off mid-object.
		String[] bad = { "{name: \"a\", weeds: 3}", "{soil: 3}", "{soil: \"PEAT\"}", "{name: " };
		for (String json : bad) {
			try {
				JsonMapper.INSTANCE.fromJson(json, Bed.class);
				fail("read: " + json);
			} catch (JsonException expected) {
			}
		}
	}
}
