/*
 * Checks what CHMContentProvider serves from real CHM test files. Whole files of garden.chm are
 * compared by checksum, and every page of many.chm, with its 300 entries, is compared by text.
 * Other checks cover a path in other case falling back to lower case, a missing page ending in
 * FileNotFoundException, and a non-CHM file raising ChmException.
 */
package au.brivaria.chehalayun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvador.format.ChmException;

import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

/** CHM pages from the app's start, served by CHMContentProvider out of the LZX content. */
public class ChmPagesTest extends AppTestBase {

    private String open(String name, String defaultTopic) throws IOException {
        File chm = copy(name);
        // A served URL is the provider authority, then the CHM's file path, then "::/" and the
        // path inside the archive.
        String base = "content://com.pdagate.android.chmfile" + chm.getPath() + "::/";
        // Opening the viewer loads the default topic first, so this also checks the topic each
        // file names.
        assertEquals(base + defaultTopic, loadedUrl(openViewer(chm).get()));
        return base;
    }

    @Test
    public void servesEveryPageAndTheImageAsExtractChmLibGivesThem() throws IOException {
        String base = open("garden.chm", "intro.html");
        // CRC-32 of each file as extract_chmLib unpacks it; big.html spans two reset intervals,
        // the image and toc.hhc lie past the first one.
        String[] names = { "intro.html", "ch1/soil.html", "ch1/compost.html", "ch2/water.html",
                "big.html", "img/leaf.png", "toc.hhc" };
        // Each checksum belongs to the name at the same index, and the assertion message names the
        // file.
        long[] crcs = { 0x5917cdf9L, 0x991f0041L, 0x03a918f3L, 0xecc2d001L,
                0xda99c8e6L, 0x5954254bL, 0x48e96344L };
        for (int i = 0; i < names.length; i++) {
            CRC32 crc = new CRC32();
            crc.update(servedBytes(base + names[i]));
            assertEquals(names[i], crcs[i], crc.getValue());
        }
    }

    @Test
    public void servesPagesOfEveryListingChunk() throws IOException {
        String base = open("many.chm", "p000.html");
        for (int i = 0; i < 300; i++) {
            // %03d gives the names p000 to p299, whose pages differ only in that number.
            String n = String.format("%03d", i);
            assertEquals("<html><head><title>Page " + n + "</title></head><body><p>Page number " + n
                    + ".</p></body></html>\n", served(base + "p" + n + ".html"));
        }
    }

    @Test
    public void missingPageGivesFileNotFoundAndOtherCaseFallsBackToLowerCase() throws IOException {
        String base = open("garden.chm", "intro.html");
        assertEquals(served(base + "ch1/soil.html"), served(base + "CH1/Soil.html"));
        try {
            servedBytes(base + "ch1/loam.html");
            fail();
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(String.valueOf(cause), cause instanceof FileNotFoundException);
        }
    }

    @Test(expected = ChmException.class)
    public void fileThatIsNoChmGivesChmException() throws IOException {
        File bad = new File(storage, "bad.chm");
        // HTML bytes carry no CHM header, so building the archive fails with ChmException rather
        // than an I/O error.
        Files.write(bad.toPath(), "<html>no chm</html>".getBytes());
        startApp();
        CHMContentProvider.getChm(bad.getPath());
    }
}
