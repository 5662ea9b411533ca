/*
 * Reads a header block and rejects it unless the four bytes after the size match the tag, then
 * reads five 32-bit settings.
 */
package com.zenvador.format;

import java.util.Arrays;

public class LzxHeader {
    public static final byte[] tag = "LZXC".getBytes();
    public int size;
    public byte[] tagBytes;
    public int version;
    public int resetInterval;
    public int windowSize;
    public int cacheSize;
    public int extraBytes;

    public LzxHeader(ByteSource reader) {
        size = reader.readUInt32LE();
        tagBytes = reader.readBytes(tag.length);
        if (!Arrays.equals(tagBytes, tag))
            throw new ChmException("Unmatch tag: " + new String(tag));
        version = reader.readUInt32LE();
        resetInterval = reader.readUInt32LE();
        windowSize = reader.readUInt32LE();
        cacheSize = reader.readUInt32LE();
        extraBytes = reader.readUInt32LE();
        // For version 2 the stored window size is scaled by 0x8000 (32768), so a stored 2 becomes
        // 65536.
        if (version == 2)
            windowSize *= 0x8000;

    }
}
