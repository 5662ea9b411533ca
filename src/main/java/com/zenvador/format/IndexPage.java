/*
 * Parses a listing page: four header words, then ListingEntry records until only listingEnd bytes
 * remain. Entries are then looked up by exact name.
 */
package com.zenvador.format;

import java.util.ArrayList;
import java.util.List;

public class IndexPage extends ChunkBase {
    public static final byte[] signature = "PMGL".getBytes();
    public int listingEnd;
    public int freeSpace;
    public int previousBlock; // unsigned
    public int nextBlock; // unsigned
    public long trailer;
    public List<ListingEntry> entries = new ArrayList<ListingEntry>();

    public IndexPage(ByteSource reader) {
        listingEnd = reader.readUInt32LE();
        freeSpace = reader.readUInt32LE();
        previousBlock = reader.readUInt32LE();
        nextBlock = reader.readUInt32LE();
        // listingEnd is used as the count of trailing bytes after the entries; those bytes are
        // skipped, and the reader's raw position after them is kept in trailer.
        while (reader.remaining() > listingEnd) {
            entries.add(new ListingEntry(reader));
        }
        reader.skip(listingEnd);
        trailer = reader.rawPosition();
    }

    /**
     * Linear, case-sensitive search that returns the first match or null.
     */
    public ListingEntry findEntry(String pageName) {
        for (ListingEntry entry : entries)
            if (entry.name.equals(pageName))
                return entry;
        return null;
    }

}
