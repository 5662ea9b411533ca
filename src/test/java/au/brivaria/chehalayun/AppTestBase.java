/*
 * Base for Robolectric tests that run the app's activities on CHM files copied into a temporary
 * storage folder. Before each test, external storage is mounted on a fresh folder and the app's
 * static current CHM and provider flag are reset. After each test, every archive the content
 * provider opened is closed, so no open file or cached archive carries into the next test. Helpers
 * start the app, open a file through CHMReader and follow its started intent into CHMViewer, reach
 * the viewer's WebView, and read what the content provider serves for a URL.
 */
package au.brivaria.chehalayun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvador.format.ChmArchive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Starts the app as Android does: storage mounted on a temporary folder, then CHMApp, then CHMReader. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File storage;

    @Before
    public void mountStorage() throws IOException {
        storage = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Static fields outlive a single test, so they are reset here before the app is created.
        CHMApp.currentChm = null;
        CHMContentProvider.enabled = false;
    }

    @After
    public void closeArchives() {
        for (ChmArchive chm : CHMContentProvider.openChms.values()) {
            // Closing each archive's source releases the file its BlockSource holds open, and
            // clearing the map makes the next test open its archives again.
            chm.source.close();
        }
        CHMContentProvider.openChms.clear();
    }

    /** Creates CHMApp, which reads the state file of the storage folder. */
    protected CHMApp startApp() {
        // Under lazy loading the application is built only when first asked for, so this call is
        // what constructs CHMApp once storage is mounted.
        return (CHMApp) RuntimeEnvironment.getApplication();
    }

    /** Copies a test file (src/test/resources/chm) into the storage folder. */
    protected File copy(String name) throws IOException {
        File target = new File(storage, name);
        // A missing resource gives a null stream, and the copy then throws.
        try (InputStream in = getClass().getResourceAsStream("/chm/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    protected ActivityController<CHMReader> startReader(Intent intent) {
        startApp();
        // setup drives the activity through create, start and resume, so the reader has already
        // acted on the intent when this returns.
        return Robolectric.buildActivity(CHMReader.class, intent).setup();
    }

    /** Opens the file as another app would, then follows CHMReader into CHMViewer. */
    protected ActivityController<CHMViewer> openViewer(File file) {
        CHMReader reader = startReader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
        return followIntoViewer(reader);
    }

    protected ActivityController<CHMViewer> followIntoViewer(CHMReader reader) {
        // The intent CHMReader started is taken from the shadow and used to build the viewer, just
        // as Android would start it.
        Intent next = shadowOf(reader).getNextStartedActivity();
        return Robolectric.buildActivity(CHMViewer.class, next).setup();
    }

    protected static WebView webView(CHMViewer viewer) {
        // Expects the WebView to be the first child of the content view, and the cast fails
        // otherwise.
        return (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String loadedUrl(CHMViewer viewer) {
        return shadowOf(webView(viewer)).getLastLoadedUrl();
    }

    /** Tells the viewer's client that the last URL loaded, as a WebView does (ShadowWebView calls no client). */
    protected static void loaded(CHMViewer viewer) {
        WebView view = webView(viewer);
        // Both callbacks get the URL last passed to loadUrl, in the order a real WebView reports
        // them.
        view.getWebViewClient().onPageStarted(view, loadedUrl(viewer), null);
        view.getWebViewClient().onPageFinished(view, loadedUrl(viewer));
    }

    /** What CHMContentProvider serves for the URL. */
    protected static byte[] servedBytes(String url) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(url))) {
            return in.readAllBytes();
        }
    }

    protected static String served(String url) throws IOException {
        return new String(servedBytes(url), "UTF-8");
    }
}
