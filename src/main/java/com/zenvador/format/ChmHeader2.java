/*
 * Reads a fixed header of four 32-bit fields and three 64-bit values, then a table of entryCount
 * 64-bit offsets.
 */
package com.zenvador.format;

public class ChmHeader2 {
    public int version;
    public int entryCount;
    public int flags;
    public int reserved;
    public long uncompressedLength;
    public long compressedLength;
    public long frameSize;
    public long[] offsets;

    public ChmHeader2(ByteSource reader) {
        version = reader.readUInt32LE();
        entryCount = reader.readUInt32LE();
        flags = reader.readUInt32LE();
        reserved = reader.readUInt32LE();
        uncompressedLength = reader.readUInt64();
        compressedLength = reader.readUInt64();
        frameSize = reader.readUInt64();
        // Each offset takes eight bytes, so a count below zero or above the remaining bytes
        // divided by 8 is rejected before the array is sized; with 40 bytes left, at most 5 are
        // allowed.
        if (entryCount < 0 || entryCount > reader.remaining() / 8)
            throw new ChmException("Invalid entry count: " + entryCount);
        offsets = new long[entryCount];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = reader.readUInt64();
    }
}
