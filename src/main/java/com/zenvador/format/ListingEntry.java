/*
 * One listing record: a name whose byte length is read first, followed by three variable-length
 * integers for space, offset and length.
 */
package com.zenvador.format;

public class ListingEntry {
    public String name;
    public int space;
    public int offset;
    public int length;

    public ListingEntry(ByteSource reader) {
        this.name = reader.readUtf8(reader.readVarIntBE());
        this.space = reader.readVarIntBE();
        this.offset = reader.readVarIntBE();
        this.length = reader.readVarIntBE();
    }

    /**
     * Any non-zero space counts as compressed.
     */
    public boolean isCompressed() {
        return space != 0;
    }
}
