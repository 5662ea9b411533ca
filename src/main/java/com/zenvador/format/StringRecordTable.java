/*
 * Reads records of two 32-bit indexes followed by a string from readCString, each found by the
 * offset given to seekRelative.
 */
package com.zenvador.format;

public class StringRecordTable {
    public ByteSource reader;

    public StringRecordTable(ByteSource reader) {
        this.reader = reader;
    }

    /**
     * Every call seeks again before reading, so reads at different offsets can be made in any
     * order on the shared reader.
     */
    public StringRecord readRecord(int stringOff) {
        reader.seekRelative(stringOff);
        return new StringRecord(reader);
    }

    public static class StringRecord {
        public int firstIndex;
        public int secondIndex;
        public String text;

        public StringRecord(ByteSource reader) {
            firstIndex = reader.readUInt32LE();
            secondIndex = reader.readUInt32LE();
            text = reader.readCString();
        }
    }
}
