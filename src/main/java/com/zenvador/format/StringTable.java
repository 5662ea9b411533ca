/*
 * Looks up strings by offset: each call seeks the shared reader and reads one string with
 * readCString.
 */
package com.zenvador.format;

public class StringTable {
    public final int bufferSize = 4 * 1024;

    public ByteSource reader;

    public StringTable(ByteSource reader) {
        this.reader = reader;
    }

    public String readStringAt(int offset) {
        reader.seekRelative(offset);
        return reader.readCString();
    }

}
