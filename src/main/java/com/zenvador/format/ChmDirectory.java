/*
 * Reads a directory of named entries stored as a tree of chunks. The constructor reads a fixed
 * header through the shared ByteSource. findChunk walks index chunks from the root down to an
 * entry chunk, and search scans entry chunks for names that match a keyword. IndexChunk and
 * EntryChunk are inner classes that re-range that same reader, so only one chunk is read at a
 * time, and each constructor must run before its scan method. A matching entry carries an offset
 * and length whose bit-packed section tables loadEntryDetails decodes later.
 */
package com.zenvador.format;

import java.util.ArrayList;
import java.util.List;

public class ChmDirectory {
    /**
     * The reads must stay in this order because each one takes the next bytes of the header.
     * Values passed to checkValue are read only to be checked against the given constants, and the
     * one after the chunk count is checked against rootChunk.
     */
    public ChmDirectory(ByteSource reader) {
        this.reader = reader;
        Checker.checkValue(0x280000, this.reader.readUInt32LE());
        chunkSize = this.reader.readUInt32LE();
        rootChunk = this.reader.readUInt32LE();
        Checker.checkValue(0, this.reader.readUInt32LE());
        chunkCount = this.reader.readUInt32LE();
        Checker.checkValue(rootChunk, this.reader.readUInt32LE());
        // Only two bytes are read here, unlike the four-byte fields around it.
        treeDepth = this.reader.readUInt16();
        Checker.checkValue(7, this.reader.readUInt32LE());
        // Six single-byte settings that SectionTable later passes to readVariable as position and
        // length pairs for the offset, count and data fields.
        header.offsetsPos = this.reader.readByte();
        header.offsetsLen = this.reader.readByte();
        header.countPos = this.reader.readByte();
        header.countLen = this.reader.readByte();
        header.dataPos = this.reader.readByte();
        header.dataLen = this.reader.readByte();
        // Ten bytes between the index settings and dataEnd are passed over unread.
        this.reader.skip(10);
        dataEnd = this.reader.readUInt32LE();
        // Read and dropped so that the reader ends past the whole header.
        this.reader.readUInt32LE();
    }

    public ByteSource reader;

    public int chunkSize;
    public int rootChunk;
    public int chunkCount;
    public int treeDepth;
    public int dataEnd;

    public IndexHeader header = new IndexHeader();

    /**
     * Ordinals 0 and 1 are compared with the kind byte of each entry in matchEntries.
     */
    enum EntryKind {
        body, title;
    }

    public static class IndexHeader {
        public int offsetsPos;
        public int offsetsLen;
        public int countPos;
        public int countLen;
        public int dataPos;
        public int dataLen;
    }

    /**
     * Holds one document's table from the bit stream. topicIndex is stored as a delta from the
     * previous table's index, and each offset as a delta from the one before it, so stored deltas
     * 3, 2, 5 yield offsets 3, 5, 10.
     */
    public static class SectionTable {
        public int topicIndex;
        public int count;
        public int[] offsets;

        /**
         * @param reader
         *            ，这里 Reader 读取的是 Length Bit 的 Data，返回的是 varint(Offset, offsetLength)
         *            + varint(Count, countLength)。 然后 varint(OffsetN + OffsetN-1, dataLength) +
         *            varint(OffsetN + OffsetN-1, dataLength) ...
         */
        public SectionTable(int previousTopic, VariableBitReader reader, IndexHeader indexHeader) {
            this.topicIndex = reader.readVariable(indexHeader.offsetsPos, indexHeader.offsetsLen) + previousTopic;
            this.count = reader.readVariable(indexHeader.countPos, indexHeader.countLen);
            this.offsets = new int[count];
            int tmp = 0;
            for (int i = 0; i < count; i++) {
                this.offsets[i] = tmp + reader.readVariable(indexHeader.dataPos, indexHeader.dataLen);
                tmp = offsets[i];
            }
            // Each table ends with a reset of the bit reader before loadSections reads the next
            // table.
            reader.reset();
        }
    }

    public static class ContentEntry {
        public String name;
        public int documentCount;
        public int offset;
        public int length;
        public SectionTable[] sections;

        /**
         * Points the shared reader at this entry's range and decodes documentCount tables in
         * order, each taking the previous topicIndex as its base; a count of zero gives an empty
         * array.
         */
        public void loadSections(ByteSource reader, IndexHeader indexHeader) {
            reader.setRange(offset, length);
            VariableBitReader bitReader = new VariableBitReader(reader);
            sections = new SectionTable[documentCount];

            int previousTopic = 0;
            for (int i = 0; i < documentCount; i++) {
                sections[i] = new SectionTable(previousTopic, bitReader, indexHeader);
                previousTopic = sections[i].topicIndex;
            }
        }

    }

    /**
     * The constructor moves the outer reader to offset, with dataEnd passed as the range length,
     * and reads the two-byte chunkLength that bounds the scan.
     */
    public class IndexChunk {
        public int chunkLength;

        public IndexChunk(int offset) {
            reader.setRange(offset, dataEnd);
            chunkLength = reader.readUInt16();
        }

        /**
         * readPrefixedString is given the previous name on each step. The method returns the child
         * offset of the first name not less than word, ignoring case, or -1 once the position
         * reaches dataEnd minus chunkLength.
         */
        public int findIndex(String word) {
            int res = -1;
            String str = null;
            while (reader.position() < dataEnd - this.chunkLength) {
                str = reader.readPrefixedString(str);
                res = reader.readUInt32LE();
                Checker.checkValue(0, reader.readUInt16());
                if (str.compareToIgnoreCase(word) >= 0)
                    return res;
            }
            return -1;
        }
    }

    /**
     * The header holds the next chunk's offset, a two-byte value checked against zero, and the
     * length that bounds the entry scan.
     */
    public class EntryChunk {
        public int nextChunk;
        public int entriesLength;

        public EntryChunk(int offset) {
            reader.setRange(offset, dataEnd);
            nextChunk = reader.readUInt32LE();
            Checker.checkValue(0, reader.readUInt16());
            entriesLength = reader.readUInt16();
        }

        /**
         * Every field of an entry is read even when the entry is skipped, which keeps the reader
         * aligned on the next entry. A name matches if it equals the keyword ignoring case or,
         * without wholeWord, starts with it. The scan stops at the first considered name above the
         * keyword, so later entries are taken to sort after it.
         */
        public List<ContentEntry> matchEntries(ParserOptions options) {
            List<ContentEntry> list = new ArrayList<ContentEntry>();
            String str = null;
            while (reader.position() < dataEnd - entriesLength) {
                str = reader.readPrefixedString(str);
                byte kind = reader.readByte();
                ContentEntry e = new ContentEntry();
                e.name = str;
                e.documentCount = reader.readVarIntLE();
                e.offset = reader.readUInt32LE();
                Checker.checkValue(0, reader.readUInt16());
                e.length = reader.readVarIntLE();
                // With titlesOnly set, entries whose kind is not title are neither matched nor
                // used to stop the scan.
                if (!options.titlesOnly || kind == EntryKind.title.ordinal()) {
                    if (str.equalsIgnoreCase(options.keyword) || !options.wholeWord && str.startsWith(options.keyword))
                        list.add(e);
                    else if (str.compareTo(options.keyword) > 0)
                        break;
                }
            }
            return list;
        }
    }

    /**
     * Walks the index chunks down from the root to the entry chunk that may hold the given name.
     */
    public EntryChunk findChunk(String word) {
        // Each of the treeDepth - 1 index levels maps the word to a lower chunk offset, and with
        // depth 1 the root itself is the entry chunk. Only the final position is tested for -1
        // before an EntryChunk is built.
        int position = rootChunk;
        for (int i = 0; i < treeDepth - 1; i++)
            position = new IndexChunk(position).findIndex(word);
        return position < 0 ? null : new EntryChunk(position);
    }

    /**
     * Collects the entries matching the keyword of the options; the keyword is lower-cased first.
     */
    public List<ContentEntry> search(ParserOptions options) {
        // This changes the caller's options, so matchEntries compares names with the lower-cased
        // keyword.
        options.keyword = options.keyword.toLowerCase();
        List<ContentEntry> res = new ArrayList<ContentEntry>();
        EntryChunk chunk = findChunk(options.keyword);
        if (chunk == null)
            return res;
        // A whole-word search scans only the first chunk. Prefix search follows nextChunk links
        // until a chunk yields no match or the link is zero.
        if (options.wholeWord) {
            res.addAll(chunk.matchEntries(options));
        } else {
            while (chunk != null) {
                List<ContentEntry> matchRes = chunk.matchEntries(options);
                if (matchRes.size() == 0)
                    break;
                else
                    res.addAll(matchRes);
                chunk = chunk.nextChunk > 0 ? new EntryChunk(chunk.nextChunk) : null;
            }
        }
        return res;
    }

    /**
     * Needs the offset and length that search filled in, and leaves the shared reader in that
     * entry's range.
     */
    public void loadEntryDetails(ContentEntry e) {
        e.loadSections(reader, header);
    }
}
