/*
 * Keeps bookmarks for each document as a JSON file in a "bookmarks" folder under the app's
 * external files directory. The file name comes from ChmUtil.toFileName applied to the document
 * path. loadBookmarkFile reads and maps that file back to a BookmarkFile, and saveBookmarkFile
 * writes the whole list over it. The shared INSTANCE has no fields, so calls need no set order.
 */
package au.brivaria.chehalayun;

import com.zenvador.format.ChmUtil;
import com.util.support.IoUtils;
import com.lib.json.mapper.JsonMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {
    public static final BookmarkManager INSTANCE = new BookmarkManager();

    /**
     * Builds the path on every call and creates the folder if it is missing, so callers can write
     * into it directly.
     */
    public String getBookmarkDirectory() {
        String bookmarkDirectory = CHMApp.appContext.getExternalFilesDir(null) + "/bookmarks";
        File dir = new File(bookmarkDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return bookmarkDirectory;
    }

    public String getBookmarkPath(final String filePath) {
        String fileName = ChmUtil.toFileName(filePath);
        return getBookmarkDirectory() + "/" + fileName;
    }

    public static final class BookmarkFile {
        public BookmarkFile() {
        }

        /**
         * Starts with an empty list rather than null, so a new document can take bookmarks at
         * once.
         */
        public BookmarkFile(String filePath) {
            this.filePath = filePath;
            this.bookmarks = new ArrayList<Bookmark>();
        }

        public String filePath;
        public List<Bookmark> bookmarks;
    }

    public static final class Bookmark {
        public String page;
        public int position;
        public String name;
    }

    public BookmarkFile loadBookmarkFile(String filePath) throws IOException {
        File file = new File(getBookmarkPath(filePath));
        if (!file.exists()) {
            return new BookmarkFile(filePath);
        }
        try {
            String content = IoUtils.readFile(file);
            BookmarkFile bf = JsonMapper.INSTANCE.fromJson(content, BookmarkFile.class);
            // The requested path replaces whatever path was stored, so a later save goes back to
            // the same bookmark file.
            bf.filePath = filePath;
            return bf;
        } catch (Exception ex) {
            // A read or parse failure gives an empty bookmark set instead of an exception.
            return new BookmarkFile(filePath);
        }
    }

    public void saveBookmarkFile(final BookmarkFile bookmarkFile) throws IOException {
        File file = new File(getBookmarkPath(bookmarkFile.filePath));
        // the JSON is made first, so a failure leaves the stored file as it was
        StringWriter json = new StringWriter();
        JsonMapper.INSTANCE.serialize(json, bookmarkFile);
        // FileWriter truncates any existing file, and the finally block closes it even when the
        // write fails.
        FileWriter fw = new FileWriter(file);
        try {
            fw.write(json.toString());
        } finally {
            fw.close();
        }
    }
}
