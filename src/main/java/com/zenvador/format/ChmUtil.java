package com.zenvador.format;

import java.io.File;
import java.util.Locale;

public class ChmUtil {

	/** The extension of a file name in lower case, with its dot (".chm"), or "" when it has none. */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a folder: "a.b/c" gives "".
		if(dot < 0 || dot < fileName.lastIndexOf('/')) return "";
		// Locale.US keeps the case mapping independent of the device language.
		return fileName.substring(dot).toLowerCase(Locale.US);
	}

	/** The last part of a path. */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Whether text starts with prefix, ignoring case. */
	public static boolean startsWith(String text, String prefix) {
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/** A path with forward slashes only. */
	public static String normalizePath(String path) {
		return path.replace('\\', '/');
	}

	public static void makeParentDirs(String path) {
		new File(path).getParentFile().mkdirs();
	}

	/** A path made into a single file name. */
	public static String toFileName(String path) {
		return path.replaceAll("[/\\\\:*?\"<>|]", "_");
	}

	public static void deleteRecursively(File file) {
		// listFiles gives null for a plain file; children go first because a folder must be empty
		// to be deleted.
		File[] children = file.listFiles();
		if(children != null)
			for(File child : children)
				deleteRecursively(child);
		file.delete();
	}

	/** A file name without its extension; a name that starts with a dot keeps it. */
	public static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Only a dot past the first character counts, so ".hhc" stays whole.
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** A size in bytes for display: "512 B", "1.5 KB", "2.0 MB". */
	public static String formatSize(long size) {
		if(size < 1024) return size + " B";
		if(size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024.0);
		if(size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024));
		return String.format(Locale.US, "%.1f GB", size / (1024.0 * 1024 * 1024));
	}

}
