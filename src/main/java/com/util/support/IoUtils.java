package com.util.support;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class IoUtils {

    /**
     * Read the file as a string.
     * @return the file content as a string
     */
    public static String readFile(File file) throws IOException {
        // FileReader decodes with the platform default charset; the reader is closed even when
        // reading fails.
        FileReader in = new FileReader(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * Read the reader as a string.
     * @return the reader content as a string
     */
    public static String readAll(Reader reader) throws IOException {
        char[] buffer = new char[4096];
        StringBuffer content = new StringBuffer();
        int charCount;
        // read returns -1 at end of input; an empty file gives an empty string.
        while ((charCount = reader.read(buffer)) > 0) {
            content.append(buffer, 0, charCount);
        }
        return content.toString();
    }

}
