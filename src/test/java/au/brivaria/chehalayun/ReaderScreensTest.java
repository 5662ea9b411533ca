package au.brivaria.chehalayun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.format.Logger2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric tests of the reader's Browse and Recent tabs, the viewer it opens, and the
 * preferences screen. Each test starts activities through the base class helpers against its
 * storage folder. It drives the screens by clicking list rows or menu items. Then it checks list
 * rows, started intents, toasts, and the state file the file manager writes under chmCache.
 * Preferences are changed by committing straight to CHMPrefs' default SharedPreferences, and the
 * lists are expected to reflect this without restarting the reader. CHMApp.resetFileManager makes
 * history and reading state load again from disk rather than from memory.
 */
public class ReaderScreensTest extends AppTestBase {

    /**
     * Only the name column is read. getView with a null convertView builds each row from the
     * adapter's current data, so no layout pass is needed.
     */
    private static List<String> rows(CHMReader reader, int listId) {
        ListView list = reader.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.TextFileName)).getText().toString());
        }
        return rows;
    }

    /**
     * The click passes a null view and uses the position as the id, so it reaches the item click
     * listener without a laid-out row.
     */
    private static void click(CHMReader reader, int listId, int position) {
        ListView list = reader.findViewById(listId);
        list.performItemClick(null, position, position);
    }

    /**
     * A Boolean is stored with putBoolean. Any other value is cast to String and throws
     * ClassCastException if it is not one. commit writes synchronously, so the next assertion sees
     * the new value.
     */
    private static void set(String key, Object value) {
        if (value instanceof Boolean)
            CHMPrefs.getDefaultPrefs().edit().putBoolean(key, (Boolean) value).commit();
        else
            CHMPrefs.getDefaultPrefs().edit().putString(key, (String) value).commit();
    }

    /**
     * The file holds size zero bytes. Its modified time is set explicitly so that date sorting and
     * the date column do not depend on when the test runs.
     */
    private File write(String name, int size, long modified) throws IOException {
        File f = new File(storage, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void startShowsBrowseAndRecentTabs() {
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        ShadowTabHost tabs = shadowOf(reader.getTabHost());
        assertNotNull(tabs.getSpecByTag("tabBrowse"));
        assertNotNull(tabs.getSpecByTag("tabRecent"));
        // Browse is chosen on a fresh start; the recent list test shows Recent is chosen once a
        // file has been opened.
        assertEquals("tabBrowse", reader.getTabHost().getCurrentTabTag());
        // CHMReader sends the format code's Logger2 to Android's log through TaggedLogger
        Logger2.getLogger("HHC").lap("built");
        // The message gets a "; timeDelta=" suffix. get(0) relies on this being the first HHC log
        // entry in the test.
        assertTrue(ShadowLog.getLogsForTag("HHC").get(0).msg.startsWith("built; timeDelta="));
    }

    @Test
    public void withoutStorageToastAndLayoutOnly() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The static file manager is cleared so the reader cannot reuse one created while storage
        // was mounted.
        CHMApp.fileManager = null;
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(reader.getString(R.string.SDCardIsNotAvailable), ShadowToast.getTextOfLatestToast());
        // Without storage no tabs are added and the file list never gets an adapter, so only the
        // bare layout remains.
        assertNull(shadowOf(reader.getTabHost()).getSpecByTag("tabBrowse"));
        assertNull(((ListView) reader.findViewById(R.id.ListViewFile)).getAdapter());
    }

    @Test
    public void browseListsFoldersThenFilesInChosenOrder() throws IOException {
        // The folders are created in reverse name order so the listing has to sort them. The files
        // get distinct sizes and times; d.pdf has an unsupported extension and .notes.txt is
        // hidden.
        new File(storage, "zeta").mkdir();
        new File(storage, "alpha").mkdir();
        write("b.chm", 300, 1000040000000L);
        write("a.html", 200, 3000000000000L);
        write("c.txt", 100, 2000000000000L);
        write("d.pdf", 50, 2000000000000L);
        write(".notes.txt", 10, 2000000000000L);
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        // The default order is "..", then folders by name, then supported files by name. The pdf
        // and the hidden file are filtered out, and ".." appears even at the storage root.
        assertEquals(List.of("..", "alpha", "zeta", "a.html", "b.chm", "c.txt"), rows(reader, R.id.ListViewFile));

        ListView list = reader.findViewById(R.id.ListViewFile);
        // Index 4 is b.chm, after "..", the two folders and a.html.
        View chmRow = list.getAdapter().getView(4, null, list);
        assertTrue(((TextView) chmRow.findViewById(R.id.TextFileSize)).getText().toString().contains("300"));
        // The expected text follows from the timestamp given to write for b.chm, so changing that
        // timestamp changes this value.
        assertEquals("09/09/2001", ((TextView) chmRow.findViewById(R.id.TextFileDate)).getText());

        set("sortBy", "modifiedDate");
        // By date the newest file comes first: a.html at 3000000000000, c.txt at 2000000000000,
        // b.chm at 1000040000000. Folders stay ahead of files.
        assertEquals(List.of("..", "alpha", "zeta", "a.html", "c.txt", "b.chm"), rows(reader, R.id.ListViewFile));
        set("sortBy", "size");
        // By size the smallest comes first: 100, 200, then 300 bytes.
        assertEquals(List.of("..", "alpha", "zeta", "c.txt", "a.html", "b.chm"), rows(reader, R.id.ListViewFile));
        set("showSupportedFileOnly", false);
        // Showing all files adds d.pdf, and at 50 bytes it becomes the first file under size
        // order.
        assertEquals("d.pdf", rows(reader, R.id.ListViewFile).get(3));
        set("showHiddenFile", true);
        // The 10-byte hidden file now sorts ahead of d.pdf.
        assertEquals(".notes.txt", rows(reader, R.id.ListViewFile).get(3));

        // Index 4 is now d.pdf. Clicking any file, supported or not, starts an ACTION_VIEW intent
        // for its file URI.
        click(reader, R.id.ListViewFile, 4);
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(storage, "d.pdf")), view.getData());

        // Opening the empty alpha folder leaves only ".."; clicking ".." returns to the storage
        // root.
        click(reader, R.id.ListViewFile, 1);
        assertEquals(List.of(".."), rows(reader, R.id.ListViewFile));
        click(reader, R.id.ListViewFile, 0);
        assertEquals("alpha", rows(reader, R.id.ListViewFile).get(1));
    }

    @Test
    public void recentListsOpenedFilesAndDropsMissingOnes() throws IOException {
        File text = write("notes.txt", 10, 0);
        File chm = copy("garden.chm");
        // Opening the text file and then the chm through view intents records both in history,
        // most recent first.
        startReader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        CHMReader reader = startReader(new Intent(Intent.ACTION_VIEW, Uri.fromFile(chm))).get();
        ActivityController<CHMViewer> viewer = followIntoViewer(reader);
        // Taking the viewer through pause, stop and destroy lets it save its state before the
        // reader restarts.
        viewer.pause().stop().destroy();
        reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        // Once history exists, the reader opens on the Recent tab.
        assertEquals("tabRecent", reader.getTabHost().getCurrentTabTag());
        // Recent rows hold paths, so only the file names are compared. subList ignores any older
        // entries.
        assertEquals(List.of("garden.chm", "notes.txt"), rows(reader, R.id.ListViewRecent).subList(0, 2)
                .stream().map(n -> new File(n).getName()).toList());

        click(reader, R.id.ListViewRecent, 0);
        viewer = followIntoViewer(reader);
        // A chm reopened from Recent loads its first page, intro.html, through the content
        // provider URI: the file path, then "::" and the page path.
        assertEquals("content://com.pdagate.android.chmfile" + chm.getPath() + "::/intro.html", loadedUrl(viewer.get()));
        viewer.pause().stop().destroy();

        text.delete();
        // Row 1 is notes.txt, deleted just above. Clicking it shows a toast and drops the entry
        // from the list and from the saved state file.
        click(reader, R.id.ListViewRecent, 1);
        assertEquals(reader.getString(R.string.fileNoLongExists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(reader, R.id.ListViewRecent).size());
        assertFalse(new String(Files.readAllBytes(new File(CHMApp.fileManager.stateFile).toPath())).contains("notes.txt"));
    }

    @Test
    public void viewIntentFromAnotherAppOpensTheChm() throws IOException {
        File chm = copy("garden.chm");
        PackageManager packages = startApp().getPackageManager();
        for (String path : List.of(chm.getPath(), "/sdcard/python-3.12.chm", "/sdcard/v1.2/book.chm", "/sdcard/BOOK.CHM")) {
            // The path is the failure message. The paths cover dots in a folder name, several
            // dots, and an upper-case extension, and each must resolve to CHMReader.
            assertEquals(path, CHMReader.class.getName(), packages.resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + path)), 0).activityInfo.name);
        }
        // The manifest filters must not claim other file types.
        assertTrue(packages.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/book.pdf")), 0).isEmpty());
        CHMViewer viewer = openViewer(chm).get();
        assertEquals("content://com.pdagate.android.chmfile" + chm.getPath() + "::/intro.html", loadedUrl(viewer));
    }

    @Test
    public void htmlAndTextAfterChmOpenAsThemselves() throws IOException {
        File chm = copy("garden.chm");
        File html = new File(storage, "page.html");
        Files.write(html.toPath(), "<p>plain page</p>".getBytes());
        openViewer(chm).pause().stop().destroy();
        CHMViewer viewer = openViewer(html).get();
        // After a chm has been open, an html file is served as its own bytes rather than looked up
        // inside the earlier chm.
        assertTrue(loadedUrl(viewer).startsWith("content://com.pdagate.android.chmfile" + html.getPath()));
        assertEquals("<p>plain page</p>", served(loadedUrl(viewer)));
    }

    @Test
    public void preferencesListEverySettingAndApplyInTheViewer() throws IOException {
        CHMViewer viewer = openViewer(copy("garden.chm")).get();
        // The preferences activity is built while the viewer is still alive, so each change below
        // must reach the running viewer.
        CHMPrefs prefs = Robolectric.buildActivity(CHMPrefs.class).setup().get();
        PreferenceScreen screen = prefs.getPreferenceScreen();
        // Every Setting constant needs a preference keyed by its name.
        for (CHMPrefs.Setting setting : CHMPrefs.Setting.values()) {
            assertTrue(setting.name(), screen.findPreference(setting.name()) != null);
        }
        // A list preference's summary shows the display entry for its current value, not the
        // stored value.
        assertEquals("Name", ((ListPreference) screen.findPreference("sortBy")).getSummary());

        ((CheckBoxPreference) screen.findPreference("keepScreenOn")).setChecked(true);
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((CheckBoxPreference) screen.findPreference("disableJavascript")).setChecked(true);
        assertFalse(webView(viewer).getSettings().getJavaScriptEnabled());
        ((ListPreference) screen.findPreference("characterEncoding")).setValue("gbk");
        assertEquals("gbk", webView(viewer).getSettings().getDefaultTextEncodingName());
        ((ListPreference) screen.findPreference("orientation")).setValue("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        assertEquals("Portrait", ((ListPreference) screen.findPreference("orientation")).getSummary());
    }

    @Test
    public void readingStateIsSavedAndRestored() throws IOException {
        File chm = copy("garden.chm");
        ActivityController<CHMViewer> viewer = openViewer(chm);
        loaded(viewer.get());
        viewer.get().openPage(chm.getPath(), "ch1/soil.html");
        loaded(viewer.get());
        webView(viewer.get()).scrollTo(0, 120);
        viewer.pause().stop().destroy();
        String state = new String(Files.readAllBytes(new File(storage, "chmCache/chmReaderState").toPath()));
        // Each state record is comma-separated: file path, page with a leading slash, then further
        // fields. The last is the 120 scroll offset set above.
        assertTrue(state, state.contains(chm.getPath() + ",/ch1/soil.html,100,1,120"));

        // Resetting forces the reader to rebuild history from the state file just checked.
        CHMApp.resetFileManager();
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        click(reader, R.id.ListViewRecent, 0);
        // The restored viewer opens the last page read, not intro.html.
        assertEquals("content://com.pdagate.android.chmfile" + chm.getPath() + "::/ch1/soil.html",
                loadedUrl(followIntoViewer(reader).get()));
    }

    @Test
    public void pathWithSpaceAndCommaIsServedAndRestored() throws IOException {
        // Commas separate fields in the state file, so a comma in the path checks that records are
        // still split correctly.
        File chm = new File(storage, "My Books/Garden, 2nd ed.chm");
        chm.getParentFile().mkdir();
        copy("garden.chm").renameTo(chm);
        ActivityController<CHMViewer> viewer = openViewer(chm);
        // Serving the page proves the provider decodes the space in the URL back to the real path.
        assertTrue(served(loadedUrl(viewer.get())).contains("Garden Handbook"));
        loaded(viewer.get());
        viewer.pause().stop().destroy();

        CHMApp.resetFileManager();
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        // The Recent row shows the full path, intact after reloading from disk.
        assertEquals(List.of(chm.getPath()), rows(reader, R.id.ListViewRecent));
        click(reader, R.id.ListViewRecent, 0);
        assertEquals("content://com.pdagate.android.chmfile" + chm.getPath() + "::/intro.html",
                loadedUrl(followIntoViewer(reader).get()));
    }

    @Test
    public void clearHistoryAndExit() throws IOException {
        openViewer(copy("garden.chm")).pause().stop().destroy();
        CHMReader reader = startReader(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(new File(storage, "chmCache").exists());
        reader.onMenuItemSelected(0, new RoboMenuItem(R.id.itemClearHistory));
        // Clearing history deletes the whole chmCache folder, empties the Recent list and closes
        // every chm the provider held open.
        assertFalse(new File(storage, "chmCache").exists());
        assertEquals(0, rows(reader, R.id.ListViewRecent).size());
        assertTrue(CHMContentProvider.openChms.isEmpty());
        reader.onMenuItemSelected(0, new RoboMenuItem(R.id.itemExit));
        assertTrue(reader.isFinishing());
    }
}
