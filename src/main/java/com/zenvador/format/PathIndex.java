/*
 * Builds or loads an index over a file of path records. One constructor writes the data file from
 * a TokenReader through PathIndexWriter and saves a side index of 8-byte records; the other reads
 * that index back. Each record holds a path's String hash and its byte position in the data file.
 * Lookups compare only hashes, and pathAt reads the path text from the data file, so findNext and
 * findPrevious can step to neighbouring paths in record order.
 */
package com.zenvador.format;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PathIndex {
	private static Logger2 logger = Logger2.getLogger("HHC");

	public static class PathEntry {
		public int pathHash;
		public long position;

		@Override
		public String toString() {
			return String.format("pathHash=%x;position=%x", pathHash, position); 
		}
	}
	
	private List<PathEntry> entries;
	private String path;
	
	public PathIndex(TokenReader tokenReader, String path, String index) throws IOException {
		this.path = path;
		entries = build(tokenReader, index);
		save(index);
	}
	
	public PathIndex(String path, String index) throws IOException {
		this.path = path;
		load(index);
	}
	
	private List<PathEntry> build(TokenReader tokenReader, String index) throws IOException {
		List<PathEntry> entries;
		FileOutputStream fos = new FileOutputStream(path);
		entries = PathIndexWriter.write(tokenReader, fos);
		fos.close();
		return entries;
	}
	
	public void load(String index) throws IOException {
		File file = new File(index);
		// Each record is two ints, 8 bytes, so an 80-byte file yields 10 entries and trailing
		// bytes short of a full record are ignored.
		int n = (int) file.length() / 8;
		entries = new ArrayList<PathEntry>(n);
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		DataInputStream dis = new DataInputStream(bis);
		for (int i = 0; i < n; i++) {
			PathEntry entry = new PathEntry();
			entry.pathHash = dis.readInt();
			entry.position = dis.readInt();
			entries.add(entry);
		}
		fis.close();
	}
	
	public void save(String index) throws IOException {
		FileOutputStream fos = new FileOutputStream(index);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DataOutputStream dos = new DataOutputStream(bos);
		for (PathEntry entry : entries) {
			dos.writeInt(entry.pathHash);
			// Only the low 32 bits of the position are written, matching the readInt in load.
			dos.writeInt((int) entry.position);
		}
		dos.flush();
		fos.close();
		
	}
	
	public int indexOf(String pagePath) {
		// A leading '/' is dropped before hashing, so "/a.htm" and "a.htm" match the same record;
		// the first match wins.
		int targetHash = (pagePath.startsWith("/") ? pagePath.substring(1) : pagePath).hashCode();

		for (int i = 0; i < entries.size(); i++) {
			PathEntry entry = entries.get(i);
			if (entry.pathHash == targetHash) {
				return i;
			}
		}
		return -1;
	}

	public String findNext(String currentPath) {
		if (currentPath.startsWith("/")) {
			currentPath = currentPath.substring(1);
		}
		int currentHash = currentPath.hashCode();
		String path = null;

		int firstIndex = indexOf(currentPath);
		
		int start = 0;
		
		if (firstIndex < 0) {
			// scan from the beginning
		} else {
			start = firstIndex;
		}

		for (int i = start; i < entries.size(); i++) {
			PathEntry entry = entries.get(i);
			if (entry.pathHash == 0) {
				continue;
			}
			// Skips the current record and any with the same hash or a zero hash, e.g. hashes [A,
			// 0, A, B] with current A give pathAt(3).
			if (entry.pathHash != currentHash && i != firstIndex) {
				path = pathAt(i);
				break;
			}
		}

		return path;
	}

	public String findPrevious(String currentPath) {
		if (currentPath.startsWith("/")) {
			currentPath = currentPath.substring(1);
		}
		int currentHash = currentPath.hashCode();
		String path = null;

		int firstIndex = indexOf(currentPath);

		int start = 0;

		if (firstIndex < 0) {
			// scan from the beginning
		} else {
			start = firstIndex;
		}

		// Walks backwards from the current record with the same skip rules as findNext.
		for (int i = start; i >= 0; i--) {
			PathEntry entry = entries.get(i);
			if (entry.pathHash == 0) {
				continue;
			}
			if (entry.pathHash != currentHash && i != firstIndex) {
				path = pathAt(i);
				break;
			}
		}

		return path;
	}
	
	public String pathAt(int i) {
		try {
			long position = entries.get(i).position;
			BlockSource reader = new BlockSource(path, 1024);
			reader.seek(position);
			byte[] label = new byte[1024];
			// Bytes are read from the stored position up to '>', and the count less one is decoded
			// as UTF-8.
			int len = reader.readUntilByte(label, '>') - 1;
			reader.close();
			return new String(label, 0, len, "UTF-8");
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

}
