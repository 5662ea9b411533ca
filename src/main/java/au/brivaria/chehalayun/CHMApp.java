/*
 * Sets up process-wide static state when the application starts: the application context and, only
 * when external storage is mounted, a ReaderState rooted at the storage directory. Other classes
 * read these statics directly. If storage was not mounted at start, fileManager stays null until
 * resetFileManager is called.
 */
package au.brivaria.chehalayun;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.zenvador.format.ChmArchive;

/** Entry point for the application */
public class CHMApp extends Application {
    public static Context appContext;
    public static ReaderState fileManager;
    public static ChmArchive currentChm;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CHMApplication", "onCreate");
        appContext = getApplicationContext();
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, R.string.SDCardIsNotAvailable, Toast.LENGTH_SHORT).show();
        } else {
            fileManager = new ReaderState(getStoragePath());
        }
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void resetFileManager() {
        fileManager = new ReaderState(getStoragePath());
    }

    /**
     * Delegates to fileManager, so onCreate or resetFileManager must have set it first.
     */
    public static ReaderState.Entry getCurrentEntry() {
        return fileManager.current();
    }
}
