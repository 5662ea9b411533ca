/*
 * Reads records of three 32-bit fields, each found by the offset passed to seekRelative on the
 * shared reader.
 */
package com.zenvador.format;

public class IntRecordTable {
    public ByteSource reader;

    public IntRecordTable(ByteSource reader) {
        this.reader = reader;
    }

    /**
     * intOff is used directly as the seek offset, unlike RecordTable, which multiplies its index
     * by 16; each call moves the shared reader.
     */
    public IntRecord readRecord(int intOff) {
        reader.seekRelative(intOff);
        return new IntRecord(reader);
    }

    public static class IntRecord {
        public int key;
        public int offset;
        public int pathOffset;

        public IntRecord(ByteSource reader) {
            key = reader.readUInt32LE();
            offset = reader.readUInt32LE();
            pathOffset = reader.readUInt32LE();
        }
    }
}
