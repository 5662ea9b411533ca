/*
 * Reads a table whose header gives an entry count and an entry size, followed by that many
 * fixed-stride entries, each read by Section from fixed byte offsets within it.
 */
package com.zenvador.format;

import java.util.ArrayList;
import java.util.List;

public class SectionTable {
	public int count;
	public int entrySize;
	public Section[] sections;
	
	public SectionTable(byte[] data) {
		this(new ByteArraySource(data));
	}
	
	public static class Section {
		public int index;

		public int dataOffset;

		public int length;

		public int size;

		public Section(ByteSource bs) {
			long start = bs.position();
			bs.seekRelative(start + 20);
			index = bs.readUInt32LE();

			bs.seekRelative(start + 104);
			size = bs.readUInt32LE();
		
			bs.seekRelative(start + 96);
			dataOffset = bs.readUInt32LE();

			bs.seekRelative(start + 100);
			length = bs.readUInt32LE();
		}
	}


	public SectionTable(ByteSource bs) {
		count = bs.readUInt32LE();
		entrySize = bs.readUInt32LE();
		if (count < 0) {
			throw new IllegalArgumentException("Invalid section count: " + count);
		}
		List<Section> list = new ArrayList<Section>();
		long first = bs.position();
		for (int i = 0; i < count; i++) {
			// Seeking to first plus i times entrySize, in long arithmetic, steps over any bytes of
			// an entry beyond the fields read, e.g. entrySize 120 puts entry 2 at first + 240.
			bs.seekRelative(first + (long) i * entrySize);
			list.add(new Section(bs));
		}
		sections = list.toArray(new Section[list.size()]);
	}
	
}
