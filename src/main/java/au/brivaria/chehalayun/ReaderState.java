/*
 * Keeps the reader's last folder and a most-recent-first list of up to 20 books, each with its
 * page, scale, orientation and scroll offset, and stores them as one line of text in a cache file
 * under the storage path. The constructor loads that file at once. addRecent writes it back, while
 * the other mutators change memory only. The text is the folder followed by one record per book,
 * all joined by '|', and each record is a comma list, e.g. "/sdcard|a.chm,index.htm,100,0,0".
 */
package au.brivaria.chehalayun;

import android.util.Log;

import au.brivaria.chehalayun.a.UriChain;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ReaderState {
    public transient UriChain currentPath;
    private LinkedList<String> recentNames = new LinkedList<String>();
    private Map<String, Entry> entries = new HashMap<String, Entry>();
    public File currentFolder;
    public final String cacheDir;
    public final String stateFile;

    public ReaderState(String storagePath) {
        this.currentFolder = new File(storagePath);

        cacheDir = storagePath + "/chmCache/";
        stateFile = cacheDir + "chmReaderState";
        load();
    }

    public void addRecent(Entry entry) {
        // Removing the name before adding it at the front moves a reopened book to the top instead
        // of listing it twice.
        recentNames.remove(entry.name);
        recentNames.addFirst(entry.name);
        entries.put(entry.name, entry);
        // When a 21st distinct name arrives, the oldest name is dropped from both the list and the
        // map.
        if (recentNames.size() > 20) {
            String old = recentNames.removeLast();
            entries.remove(old);
        }
        Log.i("CHMReaderState", "setRecentFile: recentFileNames=" + recentNames);
        save();
    }

    public synchronized void renameCurrent(String newname) {
        Entry current = current();
        if (current != null) {
            // The map is keyed by name, so the entry has to be taken out under the old key and put
            // back under the new one.
            entries.remove(current.name);
            current.name = newname;
            entries.put(current.name, current);
            // Index 0 is the slot that current() read this entry from.
            recentNames.set(0, newname);
        }
    }

    public synchronized void remove(String name) {
        recentNames.remove(name);
         entries.remove(name);
    }

    public synchronized Entry current() {
        if (recentNames.size() == 0) return null;
        return entries.get(recentNames.getFirst());
    }

    public synchronized void parse(String bstate) {
        // split takes a regex, hence the escaped bar. The first field is the folder and each later
        // field is one Entry record, added in order so the newest-first order survives a save and
        // load.
        String[] strs = bstate.split("\\|");
        if (strs.length > 0) currentFolder = new File(unescape(strs[0]));
        recentNames.clear();
        entries.clear();
        Log.i("CHMReader", "strs.length" + strs.length);
        for (int i = 1; i < strs.length; i++) {
            Entry entry = new Entry(strs[i]);
            recentNames.add(entry.name);
            entries.put(entry.name, entry);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(escape(currentFolder.getAbsolutePath()));
        // Names without a map entry are skipped, so every written record can be parsed back.
        for(String name : recentNames) {
            if(entries.get(name) != null)
                sb.append("|" + entries.get(name).toString());
        }
        return sb.toString();
    }

    public void save() {
        try {
            // mkdirs comes first because FileWriter fails when the cache folder does not exist.
            // Any IOException is rethrown unchecked.
            new File(cacheDir).mkdirs();
            FileWriter writer = new FileWriter(stateFile);
            writer.write(toString());
            writer.close();
            Log.i("CHMReader", "Saved state file saved: toString()=" + toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void load() {
        try {
            int len;
            // One read call takes at most 8192 characters, and parse runs only if at least one
            // came back. A missing file is caught below and leaves the state as the constructor
            // set it.
            char[] buffer = new char[8192];

            FileReader reader = new FileReader(stateFile);
            if ((len = reader.read(buffer)) > 0) {
                parse(new String(buffer, 0, len));
            }
            reader.close();
            Log.i("CHMReader", "Saved state file loaded");
        } catch (IOException e) {
            // ignore
            Log.i("CHMReader", "No saved state file loaded");
        }
    }

    public synchronized List<Entry> getAll() {
        List<Entry> list = new ArrayList<Entry>();
        for (String name : recentNames) {
            final Entry entry = entries.get(name);
            if (entry != null)
                list.add(entry);
        }
        return list;
    }

    public synchronized Entry findEntry(String filePath) {
        return entries.get(filePath);
    }

    /** Keeps the separators of the state file, '|' and ',', out of a saved path. */
    static String escape(String s) {
        // '%' is escaped first so the '%' in the later "%2C" and "%7C" is not escaped again, e.g.
        // "a,b|c" becomes "a%2Cb%7Cc".
        return s.replace("%", "%25").replace(",", "%2C").replace("|", "%7C");
    }

    static String unescape(String s) {
        // Undoes escape in reverse order, with "%25" decoded last, so a saved "%252C" returns to
        // the literal text "%2C" instead of a comma.
        return s.replace("%7C", "|").replace("%2C", ",").replace("%25", "%");
    }

    public static class Entry {
        public String name;
        public String page = "";
        public int scale = 100;
        public int orientation;
        public int scrollY;

        public Entry() {
        }

        public Entry(String str) {
            parse(str);
        }

        public Entry(String name, String page) {
            this.name = name;
            this.page = page;
        }

        @Override
        public String toString() {
            // The field order here must match the case numbers in parse.
            return escape(name) + "," + escape(page) + "," + scale + "," + orientation + "," + scrollY;
        }

        /**
         * Any text that is not a valid int yields 0 instead of an exception.
         */
        public static int parseInt(String value) {
            int i = 0;
            try {
                i = Integer.valueOf(value);
            } catch (NumberFormatException e) {
            }
            return i;
        }

        /**
         * Fields are matched by position. A record with fewer than five fields keeps the defaults
         * for the rest, e.g. "a.chm,index.htm" leaves scale at 100, and extra fields are ignored.
         */
        public void parse(String str) {
            String[] ss = str.split(",");
            for (int i = 0; i < ss.length; i++) {
                switch (i) {
                    case 0:
                        name = unescape(ss[i]);
                        break;
                    case 1:
                        page = unescape(ss[i]);
                        break;
                    case 2:
                        scale = parseInt(ss[i]);
                        break;
                    case 3:
                        orientation = parseInt(ss[i]);
                        break;
                    case 4:
                        scrollY = parseInt(ss[i]);
                        break;
                    default:
                        break;

                }
            }
        }
    }
}
