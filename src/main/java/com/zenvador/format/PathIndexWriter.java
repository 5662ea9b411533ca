package com.zenvador.format;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes hhc_index.html from a .hhc: the template, then the tree of the .hhc as nested lists of
 * links, and lists where each entry's path stands in it.
 */
public class PathIndexWriter {

	private OutputStream out;
	/**
	 * Counts the UTF-8 bytes written, so entry positions are byte offsets in the page, not
	 * character counts.
	 */
	private long position;
	private List<PathIndex.PathEntry> entries = new ArrayList<PathIndex.PathEntry>();

	private PathIndexWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Returns one entry per OBJECT of the tree, in order: the hash of its path without its
	 * #fragment as PathIndex.indexOf computes it (0 for a folder) and the byte position of the path, which is
	 * written as the last attribute of its link, quoted, so that it ends one character before '>'.
	 */
	public static List<PathIndex.PathEntry> write(TokenReader reader, OutputStream out) throws IOException {
		PathIndexWriter writer = new PathIndexWriter(new BufferedOutputStream(out));
		writer.print(HhcIndex.template);
		writer.print("<body>\n");
		writer.writeTree(reader);
		writer.print("</body></html>\n");
		// Flushed, not closed: out stays the caller's to close.
		writer.out.flush();
		return writer.entries;
	}

	/** The anchor of the entry at the index, as the page's links carry it. */
	static String anchor(int index) {
		// Anchors number folders too: in garden.chm's tree Introduction is e0, "Chapter 1" e1,
		// Soil e2.
		return "e" + index;
	}

	private void writeTree(TokenReader reader) throws IOException {
		TokenBuffer tag = reader.tokenBuffer;
		TokenBuffer token = new TokenBuffer();
		Map<String, String> attributes = new HashMap<String, String>();
		boolean sitemap = false;
		String name = "", local = null;
		// Other tags are skipped, but their attributes are still read, so reading resumes after
		// their '>'.
		while(reader.readTagName(tag) > 0) {
			String tagName = tag.toString().toLowerCase(Locale.ROOT);
			readAttributes(reader, token, attributes);
			switch(tagName) {
			case "ul":
				print("<ul>\n");
				break;
			case "/ul":
				print("</ul>\n");
				break;
			case "li":
				print("<li>");
				break;
			case "object":
				// Only OBJECTs of type text/sitemap become entries; Name and Local come from their
				// PARAMs.
				sitemap = "text/sitemap".equalsIgnoreCase(attributes.get("type"));
				name = "";
				local = null;
				break;
			case "param":
				String param = attributes.get("name");
				if("name".equalsIgnoreCase(param)) {
					name = attributes.get("value");
				} else if("local".equalsIgnoreCase(param)) {
					local = attributes.get("value");
				}
				break;
			case "/object":
				if(sitemap) writeEntry(name, local);
				sitemap = false;
				break;
			}
		}
	}

	private void writeEntry(String name, String local) throws IOException {
		PathIndex.PathEntry entry = new PathIndex.PathEntry();
		if(local == null) {
			// A folder's position is that of its span; its hash stays 0.
			entry.position = position;
			print("<span>" + name + "</span>\n");
		} else {
			print("<a id=\"" + anchor(entries.size()) + "\" href=\"");
			// "/ch1/soil.html#loam" is hashed as "ch1/soil.html".
			entry.pathHash = local.replaceFirst("^/", "").replaceFirst("#.*", "").hashCode();
			// Taken after href=" is printed, so it is where the path starts.
			entry.position = position;
			print(local + "\">" + name + "</a>\n");
		}
		entries.add(entry);
	}

	/** Reads the attributes of a tag up to its '>', names in lower case. */
	private static void readAttributes(TokenReader reader, TokenBuffer token, Map<String, String> attributes) throws IOException {
		attributes.clear();
		for(;;) {
			reader.skipWhitespace();
			int c = reader.peek();
			if(c < 0) return;
			if(c == '>') {
				reader.read();
				return;
			}
			reader.readUntilAny("= \t\r\n>", token);
			String name = token.toString().toLowerCase(Locale.ROOT);
			String value = "";
			reader.skipWhitespace();
			if(reader.peek() == '=') {
				reader.read();
				reader.skipWhitespace();
				int quote = reader.peek();
				// A quoted value ends at the same quote, an unquoted one at whitespace or '>'; an
				// attribute without '=' gets "".
				if(quote == '"' || quote == '\'') {
					reader.read();
					reader.readUntilChar((char) quote, token);
					reader.read();
				} else {
					reader.readUntilAny(" \t\r\n>", token);
				}
				value = token.toString();
			}
			attributes.put(name, value);
		}
	}

	private void print(String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		out.write(bytes);
		position += bytes.length;
	}
}
