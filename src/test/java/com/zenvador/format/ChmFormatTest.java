/*
 * Tests two parts of the CHM reader: matching #WINDOWS entries against #STRINGS in a small test
 * archive, and LzxBitReader's 32-bit read. The archive is copied from test resources into a
 * temporary folder, which also serves as the working folder of ChmArchive.
 */
package com.zenvador.format;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ChmFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** other.chm (make.sh) defines two windows, "main" titled Other and "second". */
    @Test
    public void windowsTableReadsEachEntryAtItsSize() throws IOException {
        File file = tmp.newFile("other.chm");
        try (InputStream in = getClass().getResourceAsStream("/chm/other.chm")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ChmArchive chm = new ChmArchive(file.getPath(), tmp.getRoot().getPath());
        SectionTable windows = new SectionTable(chm.getBytes("/#WINDOWS"));
        StringTable strings = new StringTable(chm.getSource("/#STRINGS"));
        // The source is closed before the checks, so the file is released whether or not they
        // pass.
        chm.source.close();
        assertEquals(2, windows.sections.length);
        // A window entry's index field is the offset of its title in #STRINGS; for the second
        // window the size field is an offset too.
        assertEquals("Other", strings.readStringAt(windows.sections[0].index));
        assertEquals("second", strings.readStringAt(windows.sections[1].index));
        assertEquals("other.html", strings.readStringAt(windows.sections[1].size));
    }

    @Test
    public void uncompressedBlockOffsetsAreReadUnsigned() {
        byte[] offset = { (byte) 0x80, (byte) 0x90, 0, 0 };
        // Bytes are read little-endian: 0x80 + 0x90 * 256 gives 0x9080. The first byte's high bit
        // must not be sign-extended.
        assertEquals(0x9080, new LzxBitReader(new ByteArraySource(offset)).readUInt32());
    }
}
