/*
 * Starts the app under Robolectric with a real folder standing in as external storage and prints
 * what the reader screen holds: its title and the rows of its Browse and Recent lists. A file can
 * be passed in as a view intent. If the reader then starts another activity, the viewer is built
 * from that captured intent. Its title, the URL it last loaded, and up to 2000 characters of that
 * page are printed, with the page read back through the content resolver. Nothing is asserted;
 * system properties choose the storage folder and the file.
 */
package au.brivaria.chehalayun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;

/**
 * Starts the app in Robolectric and prints what its screens hold (see README):
 * mvn -q test -Dtest=Launch -Dstorage=FOLDER [-Dfile=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The "storage" property is required, because new File(null) throws NullPointerException.
        // Taking the absolute path lets a relative folder name resolve against the working
        // directory.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("storage")).getAbsoluteFile().toPath());
        // With lazy application loading on, this call creates the application, so it exists with
        // mounted storage before the activity is built.
        RuntimeEnvironment.getApplication();
        String file = System.getProperty("file");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Without -Dfile the reader starts as a launcher would start it. With -Dfile it gets the
        // same kind of ACTION_VIEW intent another app would send for that file.
        if (file != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        }
        CHMReader reader = Robolectric.buildActivity(CHMReader.class, intent).setup().get();
        System.out.println(reader.getTitle());
        print("Browse", reader.findViewById(R.id.ListViewFile));
        print("Recent", reader.findViewById(R.id.ListViewRecent));
        // This returns the next intent the reader started, or null if it started none, as when it
        // only shows its lists.
        Intent next = shadowOf(reader).getNextStartedActivity();
        if (next == null) return;
        CHMViewer viewer = Robolectric.buildActivity(CHMViewer.class, next).setup().get();
        String url = shadowOf(AppTestBase.webView(viewer)).getLastLoadedUrl();
        System.out.println("Viewer: " + viewer.getTitle() + "\nURL: " + url);
        try (InputStream in = viewer.getContentResolver().openInputStream(Uri.parse(url))) {
            // The page bytes are decoded with the charset configured in CHMPrefs, so the printed
            // text matches what the viewer is set to use.
            String page = new String(in.readAllBytes(), CHMPrefs.getCharacterEncoding());
            // Math.min keeps substring from throwing on pages shorter than 2000 characters.
            System.out.println(page.substring(0, Math.min(page.length(), 2000)));
        }
    }

    /**
     * Each row is built fresh from the adapter with a null convertView. Each present column is
     * padded to 30 characters, absent ones are skipped, and the trailing padding is trimmed.
     */
    private static void print(String tab, View view) {
        ListView list = (ListView) view;
        System.out.println("== " + tab);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder();
            for (int id : new int[] {R.id.TextFileName, R.id.TextFileSize, R.id.TextFileDate}) {
                TextView text = row.findViewById(id);
                if (text != null) line.append(String.format("%-30s", text.getText()));
            }
            System.out.println(line.toString().trim());
        }
    }
}
