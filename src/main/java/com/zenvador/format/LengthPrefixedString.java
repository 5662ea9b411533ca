/*
 * Reads a variable-length byte count, that many bytes decoded as UTF-8 text, then a second
 * variable-length value.
 */
package com.zenvador.format;

public class LengthPrefixedString {
    public int length;
    public String text;
    public int trailingValue;

    public LengthPrefixedString(ByteSource reader) {
        this.length = reader.readVarIntBE();
        this.text = reader.readUtf8(length);
        this.trailingValue = reader.readVarIntBE();
    }

}
