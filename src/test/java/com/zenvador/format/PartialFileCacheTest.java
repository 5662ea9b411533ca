/*
 * Checks that PartialFileCache fetches a source block by block through a RangeFetcher, serves
 * reads out of order, and leaves a cache file identical to the source. A second instance over the
 * finished cache file must read everything without any further fetch.
 */
package com.zenvador.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

public class PartialFileCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts fetch calls across both cache instances, so the final check proves the second
     * instance fetched nothing.
     */
    private int fetches;

    @Test
    public void readsAFileFetchedInBlocksBackWholeAndLeavesItCached() throws IOException {
        byte[] data = new byte[20000]; // two whole blocks and a part of one
        new Random(3).nextBytes(data);
        File src = tmp.newFile("src.bin");
        Files.write(src.toPath(), data);
        // Treats the url as a local path and copies exactly len bytes from pos into the start of
        // buf.
        RangeFetcher fetcher = new RangeFetcher() {
            public int getLength(String url) {
                return (int) new File(url).length();
            }

            public int fetch(String url, int pos, int len, byte[] buf) {
                fetches++;
                try (RandomAccessFile f = new RandomAccessFile(url, "r")) {
                    f.seek(pos);
                    f.readFully(buf, 0, len);
                    return len;
                } catch (IOException e) {
                    // Wrapped because this fetch declares no checked exceptions.
                    throw new RuntimeException(e);
                }
            }
        };
        File cache = new File(tmp.getRoot(), "cache.bin");
        PartialFileCache source = new PartialFileCache(cache.getPath(), src.getPath(), fetcher);
        source.seek(9000); // block 1 first; read again below, it comes from the part file
        assertEquals(data[9000], source.readByte());
        source.seek(0);
        byte[] read = new byte[(int) source.remaining()];
        source.read(read);
        source.close();
        assertArrayEquals(data, read);
        // One fetch per block: block 1 is not fetched again when the full read passes it.
        assertEquals(3, fetches);
        assertArrayEquals(data, Files.readAllBytes(cache.toPath()));

        source = new PartialFileCache(cache.getPath(), src.getPath(), fetcher);
        read = new byte[(int) source.remaining()];
        source.read(read);
        source.close();
        assertArrayEquals(data, read);
        assertEquals(3, fetches);
    }
}
