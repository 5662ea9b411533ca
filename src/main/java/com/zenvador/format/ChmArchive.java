package com.zenvador.format;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A CHM file: its directory, its system information and the files it holds. */
public class ChmArchive {

	static final String CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	static final String CONTROL_DATA = "::DataSpace/Storage/MSCompressed/ControlData";
	static final String RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/"
			+ "{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	/** The contents page, made from the .hhc into the cache folder. */
	static final String CONTENTS_PAGE = "/hhc_index.html";

	public ByteSource source;

	final String cachePath;
	final ChmHeader header;
	/**
	 * LinkedHashMap keeps directory order; a repeated name keeps the later entry.
	 */
	final Map<String, ListingEntry> entries = new LinkedHashMap<String, ListingEntry>();

	private SystemInfo info;
	private LzxHeader lzxHeader;
	private ChmHeader2 resetTable;
	private PathIndex contents;
	private boolean contentsRead;

	public ChmArchive(String chmPath, String cachePath) {
		this.cachePath = cachePath;
		try {
			source = new BlockSource(chmPath, 8192);
			header = new ChmHeader(source);
			readDirectory();
			lzxHeader = new LzxHeader(getSource(CONTROL_DATA));
			resetTable = new ChmHeader2(getSource(RESET_TABLE));
			info = new SystemInfo(getBytes("/#SYSTEM"), header.getEncoding());
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	/** Reads the PMGL chunks, from the leftmost one under the root index on. */
	private void readDirectory() {
		source.setRange(header.directoryOffset, header.directoryLength);
		ChmDirectoryHeader dir = new ChmDirectoryHeader(source);
		int chunk = dir.getRootChunk();
		// Index chunks (PMGI) are descended through the value after their first name until a
		// listing chunk; listing chunks then chain through nextBlock until -1.
		while(chunk != -1) {
			// The chunk number is widened to long before multiplying, so the offset can't overflow
			// int.
			source.setRange(dir.headerEnd + (long) chunk * dir.chunkSize, dir.chunkSize);
			byte[] signature = source.readBytes(IndexPage.signature.length);
			if(Arrays.equals(signature, "PMGI".getBytes())) {
				source.readUInt32LE();
				chunk = new LengthPrefixedString(source).trailingValue;
				continue;
			}
			Signatures.verify(IndexPage.signature, signature);
			IndexPage page = new IndexPage(source);
			for(ListingEntry entry : page.entries)
				entries.put(entry.name, entry);
			chunk = page.nextBlock;
		}
	}

	public SystemInfo getInfo() {
		return info;
	}

	/** The bytes of a file as the directory names it ("/intro.html"). */
	synchronized byte[] getBytes(String name) throws FileNotFoundException {
		// Synchronized because every read moves the range and position of the shared source.
		ListingEntry entry = entries.get(name);
		if(entry == null)
			throw new FileNotFoundException(name);
		// Uncompressed offsets count from dataOffset; compressed ones count within the
		// decompressed Content stream.
		if(!entry.isCompressed())
			return read(header.dataOffset + entry.offset, entry.length);
		return decompress(entry.offset, entry.length);
	}

	ByteArraySource getSource(String name) throws FileNotFoundException {
		return new ByteArraySource(getBytes(name));
	}

	private byte[] read(long offset, long length) {
		byte[] bytes = new byte[(int) length];
		source.setRange(offset, length);
		source.readInto(bytes, 0, bytes.length);
		return bytes;
	}

	/** Decodes a range of the LZX content, one reset interval at a time, from the reset frame
	 * that holds its start. */
	private byte[] decompress(long offset, long length) throws FileNotFoundException {
		ListingEntry content = entries.get(CONTENT);
		if(content == null)
			throw new FileNotFoundException(CONTENT);
		long frameSize = resetTable.frameSize;
		int interval = lzxHeader.resetInterval;
		long end = offset + length;
		// Decoding must start at a reset frame. With frameSize 32768, interval 2, offset 100000
		// and length 50000: first = 2, last = 6, base = 65536, and out holds 131072 bytes.
		int first = (int) (offset / frameSize) / interval * interval;
		int last = ((int) (end / frameSize) / interval + 1) * interval;
		long base = first * frameSize;
		byte[] out = new byte[(int) (last * frameSize - base)];
		LzxDecoder decoder = new LzxDecoder(lzxHeader.windowSize, frameSize);
		// In that example frames 2 and 4 are decoded; frame 6 starts past end.
		for(int frame = first; frame * frameSize < end; frame += interval) {
			long from = resetTable.offsets[frame];
			// An interval's compressed bytes end where the next interval's start, or at
			// compressedLength for the last.
			long to = frame + interval < resetTable.entryCount
					? resetTable.offsets[frame + interval] : resetTable.compressedLength;
			byte[] in = read(header.dataOffset + content.offset + from, to - from);
			long start = frame * frameSize;
			// Each call stops at end rather than at the interval's end: 65536 bytes for frame 2,
			// 18928 for frame 4.
			decoder.decompress(in, in.length, out, (int) (start - base),
					(int) (Math.min(start + interval * frameSize, end) - start));
		}
		// In the example this copies out from 34464 up to 84464.
		return Arrays.copyOfRange(out, (int) (offset - base), (int) (end - base));
	}

	/** Writes the named file under the cache folder, once, and gives its absolute path. */
	public synchronized String extractFile(String path) throws IOException {
		// Directory names start with "/".
		if(!path.startsWith("/"))
			path = "/" + path;
		// This builds the contents page into the cache folder, so the file exists below and is not
		// looked up in the CHM.
		if(path.equals(CONTENTS_PAGE))
			getContents();
		File file = new File(cachePath, path);
		// A file already in the cache folder is never rewritten.
		if(!file.exists()) {
			byte[] bytes = getBytes(path);
			ChmUtil.makeParentDirs(file.getPath());
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
		return file.getAbsolutePath();
	}

	/** Looks a word up in the full-text index: one entry per page that holds it, with its title,
	 * its path and its number of hits. */
	public List<TopicEntry> search(ParserOptions options) throws IOException {
		ChmDirectory index = new ChmDirectory(getSource("/$FIftiMain"));
		RecordTable topics = new RecordTable(getSource("/#TOPICS"));
		StringTable strings = new StringTable(getSource("/#STRINGS"));
		IntRecordTable urls = new IntRecordTable(getSource("/#URLTBL"));
		StringRecordTable paths = new StringRecordTable(getSource("/#URLSTR"));
		// a word in a page's title and in its text has two entries, for one page
		Map<Integer, TopicEntry> found = new LinkedHashMap<Integer, TopicEntry>();
		for(ChmDirectory.ContentEntry word : index.search(options)) {
			index.loadEntryDetails(word);
			for(ChmDirectory.SectionTable document : word.sections) {
				// Hits are summed per page over every word and section that names it.
				TopicEntry topic = found.get(document.topicIndex);
				if(topic == null) {
					RecordTable.Record record = topics.readRecord(document.topicIndex);
					topic = new TopicEntry(strings.readStringAt(record.titleOffset));
					// The title comes from #STRINGS; the path goes through #TOPICS, then #URLTBL,
					// then #URLSTR.
					topic.location = paths.readRecord(urls.readRecord(record.urlOffset).pathOffset).text;
					found.put(document.topicIndex, topic);
				}
				topic.weight += document.count;
			}
		}
		return new ArrayList<TopicEntry>(found.values());
	}

	/** Whether /#SYSTEM names a .hhc that the CHM holds. */
	public boolean hasContents() {
		try {
			return getContents() != null;
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	/** The page after this one in the order of the contents, or null at the last. */
	public String getNextPage(String page) throws IOException {
		PathIndex index = getContents();
		return index == null ? null : index.findNext(page);
	}

	/** The page before this one in the order of the contents, or null at the first. */
	public String getPreviousPage(String page) throws IOException {
		PathIndex index = getContents();
		return index == null ? null : index.findPrevious(page);
	}

	/** The anchor of the page's entry in the contents page. */
	public String getContentAnchor(String page) throws IOException {
		return PathIndexWriter.anchor(getContents().indexOf(page));
	}

	/** The index of the contents page: the page and the index are built from the .hhc that
	 * /#SYSTEM names into the cache folder, once per CHM, and loaded from there afterwards.
	 * Null when the CHM has no .hhc. */
	private synchronized PathIndex getContents() throws IOException {
		if(!contentsRead) {
			String hhc = info.contentsFile;
			if(hhc != null && !hhc.startsWith("/"))
				hhc = "/" + hhc;
			if(hhc != null && entries.containsKey(hhc)) {
				String page = new File(cachePath, CONTENTS_PAGE).getPath();
				String index = new File(cachePath, "hhc_index.idx").getPath();
				// Both files are needed; if either is missing, both are built again from the .hhc.
				if(new File(page).exists() && new File(index).exists()) {
					contents = new PathIndex(page, index);
				} else {
					ChmUtil.makeParentDirs(page);
					TokenReader reader = new TokenReader(new InputStreamReader(
							new ByteArrayInputStream(getBytes(hhc)), header.getEncoding()), 8192);
					contents = new PathIndex(reader, page, index);
				}
			}
			// Set even when there is no .hhc, so the lookup happens once and null is kept.
			contentsRead = true;
		}
		return contents;
	}

}
