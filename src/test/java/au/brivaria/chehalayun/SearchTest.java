/*
 * Tests the viewer's full-text search over garden.chm, using the search dialog opened from the
 * viewer's menu. Before each test the chm is opened and the dialog is captured. The search helper
 * types a word, sets the whole-word box and clicks Search. It then idles the main looper and
 * returns the dialog title followed by one row per result, so each test can compare the whole
 * outcome in a single assertion. The last test follows a result back into the viewer.
 */
package au.brivaria.chehalayun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** garden.chm: "soil" in intro, ch1/soil (also its title) and ch1/compost; "soilless" and "soils" in ch2/water. */
public class SearchTest extends AppTestBase {
    private File chm;
    private CHMViewer viewer;
    private SearchDialog dialog;

    /**
     * This runs before every test, so each starts with a fresh viewer and a dialog taken from the
     * latest shown.
     */
    @Before
    public void openSearch() throws Exception {
        chm = copy("garden.chm");
        viewer = openViewer(chm).get();
        viewer.onMenuItemSelected(0, new RoboMenuItem(R.id.itemSearch));
        dialog = (SearchDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's title, then one "title | location" per row. */
    private List<String> search(String word, boolean wholeWord) {
        ((TextView) dialog.findViewById(R.id.textSearch)).setText(word);
        ((CheckBox) dialog.findViewById(R.id.checkBoxWholeWord)).setChecked(wholeWord);
        dialog.findViewById(R.id.buttonSearch).performClick();
        // Results are applied on the main thread, so the looper is idled before the title and list
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        // The title carries the result count, so it is compared as the first row.
        rows.add(shadowOf(dialog).getTitle().toString());
        ListView list = dialog.findViewById(R.id.listSearchResult);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textTopic)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textURL)).getText());
        }
        return rows;
    }

    @Test
    public void listsEachPageStartingWithTheWord() {
        // Without whole word, "Soil" also matches words that start with it, so ch2/water counts
        // through "soilless" and "soils". Upper case in the query still finds lower-case text.
        assertEquals(Arrays.asList("Search: 4 found", "Soil | ch1/soil.html", "Introduction | intro.html",
                "Compost | ch1/compost.html", "Water | ch2/water.html"), search("Soil", false));
    }

    @Test
    public void wholeWordFindsOnlyTheWordItself() {
        // Whole word drops ch2/water, whose only matches are longer words.
        assertEquals(Arrays.asList("Search: 3 found", "Soil | ch1/soil.html", "Introduction | intro.html",
                "Compost | ch1/compost.html"), search("soil", true));
    }

    @Test
    public void missingWordFindsNothing() {
        assertEquals(Arrays.asList("Search: 0 found"), search("banana", false));
        assertEquals(Arrays.asList("Search: 0 found"), search("zebra", true));
    }

    @Test
    public void shortWordIsNotSearched() {
        // A two-letter query finds nothing, even though "soil" starts with "so".
        assertEquals(Arrays.asList("Search: 0 found"), search("so", false));
    }

    @Test
    public void tappingResultLoadsPageWithWordToFind() {
        search("compost", true);
        ListView list = dialog.findViewById(R.id.listSearchResult);
        // Clicking the first result dismisses the dialog and loads its page in the viewer.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(dialog.isShowing());
        assertTrue(loadedUrl(viewer), loadedUrl(viewer).endsWith(chm.getPath() + "::/ch1/compost.html"));
        // The viewer's private pendingFind field is read by reflection to check that it holds the
        // searched word.
        assertEquals("compost", ReflectionHelpers.getField(viewer, "pendingFind"));
    }
}
