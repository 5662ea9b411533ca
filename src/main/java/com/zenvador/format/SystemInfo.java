/*
 * Decodes a system block: a 32-bit version, then coded records until the reader is empty. Each
 * record is decoded with the given encoding into the field chosen by its code.
 */
package com.zenvador.format;

public class SystemInfo {
    private String encoding;

    public int version;
    public String title;
    public String indexFile;
    public String defaultPage;
    public String homePage;
    public String contentsFile;
    public String compiledFile;

    /**
     * Wraps the bytes in a ByteArraySource and parses them the same way.
     */
    public SystemInfo(byte[] bytes, String encoding) {
        this(new ByteArraySource(bytes), encoding);
    }

    public SystemInfo(ByteSource reader, String encoding) {
        this.encoding = encoding;

        version = reader.readUInt32LE();
        while (reader.hasRemaining()) {
            EncodedString s = new EncodedString(reader);
            // Records with codes other than 0, 1, 2, 3 and 6 are read and dropped, and a repeated
            // code overwrites the earlier value. Code 2 sets both defaultPage and homePage.
            switch (s.code) {
            case 0:
                contentsFile = s.decode(this.encoding);
                break;
            case 1:
                indexFile = s.decode(this.encoding);
                break;
            case 2:
                defaultPage = homePage = s.decode(this.encoding);
                break;
            case 3:
                title = s.decode(this.encoding);
                break;
            case 6:
                compiledFile = s.decode(this.encoding);
                break;
            }
        }
    }
}
