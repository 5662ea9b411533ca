/*
 * Serves files to content URI readers through openFile, but only while the static enabled flag is
 * set; the other provider operations throw. A URI is parsed into a UriChain against the reader's
 * current path. A single-link chain opens its file directly. A longer chain names an entry that is
 * either a bundled asset under "as/", copied into the cache, or a file extracted from an archive.
 * Archives come from getChm, a small recency-ordered cache of open ChmArchive objects shared by
 * all calls.
 */
package au.brivaria.chehalayun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import au.brivaria.chehalayun.a.UriChain;

import com.zenvador.format.ChmArchive;
import com.zenvador.format.ChmUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

public class CHMContentProvider extends ContentProvider {

    /**
     * While false, openFile returns null for every URI.
     */
    public static boolean enabled = false;

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3,
                        String arg4) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues arg1, String arg2, String[] arg3) {
        throw new UnsupportedOperationException();
    }

    /**
     * Insertion order serves as recency order: getChm removes and re-puts an entry on each hit, so
     * the first key is the archive unused for longest.
     */
    public static LinkedHashMap<String, ChmArchive> openChms = new LinkedHashMap<String, ChmArchive>();

    /**
     * Synchronized because the shared map is a plain LinkedHashMap and is read and changed in one
     * step.
     */
    public static synchronized ChmArchive getChm(String f) {
        ChmArchive chm = openChms.get(f);
        if (chm != null) {
            openChms.remove(f);
        } else {
            // The second argument joins cacheDir and the archive path, giving each archive its own
            // cache location.
            chm = new ChmArchive(f, CHMApp.fileManager.cacheDir+f);
            // keep at most three archives open, dropping the oldest one
            if (openChms.size() > 2) {
                // Example: with a, b and c cached and d requested, the size 3 is over 2, so a is
                // closed and removed, leaving b, c and d.
                String first = openChms.keySet().iterator().next();
                ChmArchive del = openChms.remove(first);
                del.source.close();
            }
        }
        openChms.put(f, chm);
        return chm;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;
        if (enabled) {
            try {
                UriChain uc = new UriChain(uri.toString(), CHMApp.fileManager.currentPath);
                if (uc.isSingle())
                    pfd = ParcelFileDescriptor.open(new File(uc.last().getPath()),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                else {
                    String path = uc.last().getPath();
                    // Dropping a leading slash lets the path match the "as/" asset prefix and the
                    // archive's entry names.
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    String assetFile = extractAsset(path);
                    ChmArchive chm;
                    // Assets are checked before the archive, so an "as/" path never reaches
                    // getChm.
                    if (assetFile!=null) {
                        pfd = ParcelFileDescriptor.open(new File(assetFile), ParcelFileDescriptor.MODE_READ_ONLY);
                    } else
                    if ((chm = getChm(uc.first().getPath())) != null) {
                        try {
                            pfd = ParcelFileDescriptor.open(new File(chm.extractFile(path)),
                                    ParcelFileDescriptor.MODE_READ_ONLY);
                        } catch (FileNotFoundException e) {
                            // retry with the path in lower case
                            pfd = ParcelFileDescriptor.open(new File(chm.extractFile(path.toLowerCase())),
                                    ParcelFileDescriptor.MODE_READ_ONLY);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including a file still missing after the lower-case retry, is
                // logged and rethrown unchecked instead of as FileNotFoundException.
                Log.e("ChmContentProvider", ".openFile:" + uri + "; message =" + e.getMessage(), e);
                throw new RuntimeException("ChmContentProvider.openFile:" + uri, e);
            }
        }
        // Null whenever the provider is disabled.
        return pfd;
    }

    /**
     * Returns null for names outside "as/" and otherwise the path of the cached copy, copying from
     * the reader's assets on first use. Example: "as/style.css" maps to cacheDir plus
     * "as/style.css" and is read from asset "style.css".
     */
    public String extractAsset(String fileName) throws IOException {
        if (!fileName.startsWith("as/")) return null;
        String realFileName = CHMApp.fileManager.cacheDir+fileName;
        File f = new File(realFileName);
        if (f.exists()) return realFileName;
        String asset = fileName.substring("as/".length());
        ChmUtil.makeParentDirs(realFileName);
        InputStream r = CHMReader.instance.getAssets().open(asset);
        FileOutputStream w = new FileOutputStream(f);
        byte[] buf = new byte[65536];
        int l;
        try {
            // read returns at least one byte until the end of the stream, where it returns -1, so
            // the loop ends only at the end.
            while((l=r.read(buf))>0)
                w.write(buf,0,l);
        } catch (IOException e) {
            // a partial copy would be served as the whole asset next time
            f.delete();
            throw e;
        } finally {
            r.close();
            w.close();
        }
        return realFileName;
    }
}
