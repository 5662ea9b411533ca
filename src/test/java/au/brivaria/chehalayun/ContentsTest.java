/*
 * Tests navigation driven by the contents of garden.chm: next and previous follow the order of the
 * .hhc, home returns to the default topic, and the contents page opens at the anchor of the
 * current page. Each step selects a menu item or calls the WebView client, then runs the shadow's
 * page-load callbacks and idles the main looper. The current page is recorded only after this,
 * which is why each step calls loaded before the next. Further tests check the cached contents
 * page, a CHM without contents, and how chained, absolute and cross-CHM links resolve.
 */
package au.brivaria.chehalayun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.brivaria.chehalayun.CHMViewer.NavigationTarget;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** toc.hhc of garden.chm: Introduction, folder "Chapter 1" (Soil, Loam = ch1/soil.html#loam, Compost),
 * Water = ch2/water.html#top, Big Page. */
public class ContentsTest extends AppTestBase {
    private static final String PROVIDER = "content://com.pdagate.android.chmfile";
    private File chm;
    private CHMViewer viewer;
    private String base;

    private void open(String name) throws IOException {
        chm = copy(name);
        viewer = openViewer(chm).get();
        base = PROVIDER + chm.getPath() + "::/";
        loaded();
    }

    /** The page that the viewer loaded, once the WebView has started it (which records it as the current page). */
    private String loaded() {
        // Runs the client's page-load callbacks and then the work they posted to the main looper,
        // which is what makes the viewer record the page as current.
        shadowOf(webView(viewer)).performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the part after base is kept, so the loaded URL must lie in the CHM that was opened.
        return loadedUrl(viewer).substring(base.length());
    }

    private void menu(int id) {
        viewer.onMenuItemSelected(0, new RoboMenuItem(id));
    }

    @Test
    public void nextAndPreviousFollowTheContentsAndHomeOpensTheDefaultTopic() throws IOException {
        open("garden.chm");
        List<String> pages = new ArrayList<String>(Arrays.asList(loaded()));
        for (int i = 0; i < 4; i++) {
            menu(R.id.itemNext);
            pages.add(loaded());
        }
        // Loam, the fragment entry right after its page, is skipped.
        assertEquals(Arrays.asList("intro.html", "ch1/soil.html", "ch1/compost.html", "ch2/water.html#top",
                "big.html"), pages);
        // navigate returns false past the last entry and loads nothing.
        assertFalse(viewer.navigate(NavigationTarget.next));

        // The volume-up key at the page's top goes to the previous page.
        pages.clear();
        for (int i = 0; i < 4; i++) {
            webView(viewer).onKeyUp(KeyEvent.KEYCODE_VOLUME_UP,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
            // Inserting each page at the front puts the backward walk from big.html in forward
            // order. Going back reaches Loam, the entry just before Compost, although going
            // forward skipped it.
            pages.add(0, loaded());
        }
        assertEquals(Arrays.asList("intro.html", "ch1/soil.html#loam", "ch1/compost.html", "ch2/water.html#top"),
                pages);
        assertFalse(viewer.navigate(NavigationTarget.previous));

        menu(R.id.itemNext);
        // Home after next must return to the default topic.
        menu(R.id.itemHome);
        assertEquals("intro.html", loaded());
    }

    @Test
    public void contentsPageLinksThePagesAtTheCurrentAnchorAndIsBuiltOnce() throws IOException {
        open("garden.chm");
        menu(R.id.itemNext);
        loaded();
        menu(R.id.itemContent);
        // Anchors count every entry, folders included: Introduction is e0, the Chapter 1 folder e1
        // and Soil e2, so the page after intro.html opens the contents at e2.
        assertEquals("hhc_index.html#e2", loaded());
        assertTrue(webView(viewer).getSettings().getJavaScriptEnabled());

        String page = served(base + "hhc_index.html");
        assertTrue(page, page.contains("<a id=\"e2\" href=\"ch1/soil.html\">Soil</a>"));
        // The folder's name comes before the nested list that holds its pages.
        assertTrue(page, page.indexOf("Chapter 1") < page.indexOf("<ul>", page.indexOf("Chapter 1")));
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        List<String> links = new ArrayList<String>();
        while (link.find()) {
            links.add(link.group(1));
            // The fragment is dropped because the provider serves whole files by path.
            assertTrue(link.group(1), served(base + link.group(1).replaceFirst("#.*", "")).startsWith("<html>"));
        }
        assertEquals(Arrays.asList("intro.html", "ch1/soil.html", "ch1/soil.html#loam", "ch1/compost.html",
                "ch2/water.html#top", "big.html"), links);

        Matcher script = Pattern.compile("src=\"(as/[^\"]*)\"").matcher(page);
        assertTrue(page, script.find());
        // The script named under as/ must be served byte for byte as the file in src/main/assets.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets", script.group(1).substring(3))),
                "UTF-8"), served(base + script.group(1)));

        // A later opening of the CHM loads the page from its cache folder.
        closeArchives();
        File cached = new File(CHMApp.fileManager.cacheDir + chm.getPath(), "hhc_index.html");
        Files.write(cached.toPath(), "cached".getBytes());
        assertEquals("cached", served(base + "hhc_index.html"));
    }

    @Test
    public void pageWhoseEntryCarriesAFragmentHasItsPlaceInTheContents() throws IOException {
        open("garden.chm");
        WebView view = webView(viewer);
        // An absolute link with no fragment, for a page whose contents entry carries one.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PROVIDER + "/ch2/water.html");
        assertEquals("ch2/water.html", loaded());
        // The page is still found in the contents without its #top fragment, so previous reaches
        // Compost.
        assertTrue(viewer.navigate(NavigationTarget.previous));
        assertEquals("ch1/compost.html", loaded());
        menu(R.id.itemNext);
        assertEquals("ch2/water.html#top", loaded());
        menu(R.id.itemContent);
        // Water is e5: Introduction e0, Chapter 1 e1, Soil e2, Loam e3, Compost e4.
        assertEquals("hhc_index.html#e5", loaded());
    }

    @Test
    public void chmWithoutContentsHasNextAndContentsDisabled() throws IOException {
        open("many.chm");
        Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        // many.chm names no .hhc, so next and contents are disabled while home stays enabled.
        assertFalse(menu.findItem(R.id.itemNext).isEnabled());
        assertFalse(menu.findItem(R.id.itemContent).isEnabled());
        assertTrue(menu.findItem(R.id.itemHome).isEnabled());
        assertFalse(viewer.navigate(NavigationTarget.next));
        // The failed next loads nothing, so the default topic stays loaded.
        assertEquals("p000.html", loaded());
    }

    @Test
    public void linksResolveToChainedUrlsThatTheProviderServes() throws IOException {
        File other = copy("other.chm");
        open("garden.chm");
        WebView view = webView(viewer);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The WebView resolves a relative link against the page's chained URL itself.
        assertFalse(client.shouldOverrideUrlLoading(view, base + "ch1/soil.html"));
        assertTrue(served(base + "ch1/soil.html").contains("Loam soil"));

        // An absolute link loses the chain; it is resolved in the CHM that is open.
        assertTrue(client.shouldOverrideUrlLoading(view, PROVIDER + "/ch2/water.html"));
        assertEquals(base + "ch2/water.html", loadedUrl(viewer));
        assertTrue(served(loadedUrl(viewer)).contains("Water soilless"));

        // A link into another CHM (the WebView lower-cases the scheme) is resolved in the open CHM's folder.
        assertTrue(client.shouldOverrideUrlLoading(view, "ms-its:other.chm::/other.html"));
        assertEquals(PROVIDER + other.getPath() + "::/other.html", loadedUrl(viewer));
        assertTrue(served(loadedUrl(viewer)).contains("The other book."));
    }
}
