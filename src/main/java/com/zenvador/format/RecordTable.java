/*
 * Reads fixed-size records of three 32-bit fields and two 16-bit fields, 16 bytes in all, by
 * record index.
 */
package com.zenvador.format;

public class RecordTable {
    public ByteSource reader;

    public RecordTable(ByteSource reader) {
        this.reader = reader;
    }

    /**
     * recordOff is a record index, so record 3 is sought at 48; each call moves the shared reader.
     */
    public Record readRecord(int recordOff) {
        reader.seekRelative(recordOff * 16);
        return new Record(reader);
    }

    public static class Record {
        public int key;
        public int titleOffset;
        public int urlOffset;
        public int index;
        public int count;

        public Record(ByteSource reader) {
            key = reader.readUInt32LE();
            titleOffset = reader.readUInt32LE();
            urlOffset = reader.readUInt32LE();
            index = reader.readUInt16();
            count = reader.readUInt16();
        }
    }
}
