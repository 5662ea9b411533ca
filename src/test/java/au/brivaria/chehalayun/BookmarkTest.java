/*
 * Tests bookmarks end to end on garden.chm. Adding from the dialog stores the page and the scroll
 * offset as a share of the content height. A new viewer lists the bookmarks from a JSON file in
 * the app's external files folder, deleting one rewrites that file, and choosing one loads its
 * page and scrolls to the same share of the new height. A proxy WebView provider supplies the
 * content height that the shadow lacks. Further checks cover the dialog switching to another CHM's
 * bookmarks and a truncated bookmark file giving an empty list.
 */
package au.brivaria.chehalayun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookmarkTest extends AppTestBase {

    /** ShadowWebView's page has no height; bookmark positions are fractions of it. */
    private static WebView withHeight(CHMViewer viewer, final int height) throws Exception {
        WebView web = webView(viewer);
        // The private provider field is replaced by a dynamic proxy over the WebViewProvider
        // interface. The proxy answers getContentHeight with the given height and passes every
        // other call to the original provider.
        final Object provider = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        return m.getName().equals("getContentHeight") ? height : m.invoke(provider, args);
                    }
                }));
        return web;
    }

    private static BookmarkDialog openDialog(CHMViewer viewer) {
        // The bookmark menu item is expected to show the dialog, and the latest dialog is cast, so
        // any other dialog fails the test here.
        viewer.onMenuItemSelected(0, new RoboMenuItem(R.id.itemBookmark));
        return (BookmarkDialog) ShadowDialog.getLatestDialog();
    }

    private static void add(BookmarkDialog dialog, String name) {
        ((TextView) dialog.findViewById(R.id.textBookmarkName)).setText(name);
        dialog.findViewById(R.id.buttonAddBookmark).performClick();
    }

    private static View row(BookmarkDialog dialog, int i) {
        ListView list = dialog.findViewById(R.id.listBookmarks);
        // With no view to recycle, the adapter builds a fresh row for index i, whose texts are
        // then read.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> rows(BookmarkDialog dialog) {
        List<String> rows = new ArrayList<String>();
        ListView list = dialog.findViewById(R.id.listBookmarks);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(dialog, i);
            rows.add(((TextView) row.findViewById(R.id.textBookmarkName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textPagePosition)).getText());
        }
        return rows;
    }

    @Test
    public void addListReopenDeleteAndOpenBookmarks() throws Exception {
        File chm = copy("garden.chm");
        CHMViewer viewer = openViewer(chm).get();
        WebView web = withHeight(viewer, 2000);
        loaded(viewer);
        web.scrollTo(0, 500);
        BookmarkDialog dialog = openDialog(viewer);
        add(dialog, "Soil notes");
        // The same dialog stays open while the viewer changes page, so the next bookmark records
        // the page shown now.
        viewer.openPage(chm.getPath(), "ch1/soil.html");
        loaded(viewer);
        web.scrollTo(0, 1500);
        add(dialog, "Tom's page");
        // 500 of a 2000-pixel height gives 25% and 1500 gives 75%. The first entry names
        // intro.html, the default topic the viewer opened.
        List<String> both = Arrays.asList("Soil notes | /intro.html, 25%", "Tom's page | /ch1/soil.html, 75%");
        assertEquals(both, rows(dialog));
        File file = new File(BookmarkManager.INSTANCE.getBookmarkPath(chm.getPath()));
        assertEquals(new File(viewer.getExternalFilesDir(null), "bookmarks"), file.getParentFile());

        // A fresh viewer on the same file has to read the list back from the bookmark file.
        viewer = openViewer(chm).get();
        dialog = openDialog(viewer);
        assertEquals(both, rows(dialog));
        row(dialog, 1).findViewById(R.id.buttonDelete).performClick();
        assertEquals(both.subList(0, 1), rows(dialog));
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file's text is the failure message, so a failing run shows what was written.
        assertTrue(json, json.contains("Soil notes") && !json.contains("Tom's page"));

        // With a height of 4000, the stored 25% must scroll to 1000 once the page loads.
        web = withHeight(viewer, 4000);
        ListView list = dialog.findViewById(R.id.listBookmarks);
        list.performItemClick(row(dialog, 0), 0, 0);
        assertFalse(dialog.isShowing());
        assertTrue(loadedUrl(viewer), loadedUrl(viewer).endsWith(chm.getPath() + "::/intro.html"));
        loaded(viewer);
        // 25% of 4000 is 1000.
        assertEquals(1000, web.getScrollY());

        // The bookmark is restored once: the next page opens at its top.
        web.scrollTo(0, 0);
        viewer.openPage(chm.getPath(), "ch1/soil.html");
        loaded(viewer);
        assertEquals(0, web.getScrollY());

        // Once a link leads into another book, the dialog lists that book's bookmarks.
        File other = copy("other.chm");
        viewer.openPage(other.getPath(), "other.html");
        loaded(viewer);
        // other.chm has no bookmarks of its own, so the list is empty once its page is current.
        assertEquals(0, rows(openDialog(viewer)).size());
    }

    @Test
    public void unreadableBookmarkFileGivesEmptyList() throws IOException {
        File chm = copy("garden.chm");
        startApp();
        File file = new File(BookmarkManager.INSTANCE.getBookmarkPath(chm.getPath()));
        // The JSON is cut off inside a string, so the bookmark file cannot be parsed.
        Files.write(file.toPath(), "{bookmarks: [{name: \"cut".getBytes("UTF-8"));
        assertEquals(0, rows(openDialog(openViewer(chm).get())).size());
    }
}
