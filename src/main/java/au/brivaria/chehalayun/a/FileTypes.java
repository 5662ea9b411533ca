/*
 * Picks a file type from a file name's extension. fromPath returns the first constant, in
 * declaration order, whose set holds the string ChmUtil.getExtension gives, and unknown otherwise,
 * because unknown's own set is empty.
 */
package au.brivaria.chehalayun.a;

import com.zenvador.format.ChmUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FileTypes {

    public static enum FileType {
        unknown,
        chm(".chm"),
        html(".html", ".htm"),
        text(".txt", ".text", ".log"),
        ;

        private Set<String> extensions = new HashSet<String>();

        FileType(String... strings) {
            extensions.addAll(Arrays.asList(strings));
        }

        public static FileType fromPath(String fileName) {
            String ext = ChmUtil.getExtension(fileName);
            for (FileType fileType : FileType.values()) {
                if (fileType.extensions.contains(ext))
                    return fileType;
            }
            return unknown;
        }

    }
}
