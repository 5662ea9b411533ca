package com.zenvador.format;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Buffered reader with helpers that leave the stopping character unread by using mark(1) and
 * reset().
 */
public class TokenReader extends BufferedReader {

	public TokenBuffer tokenBuffer = new TokenBuffer();
	
	public TokenReader(Reader in, int sz) {
		super(in, sz);
	}

	/** Read until the requested character is found.
	 * The character is consumed.
	 * If the character is not found, end-of-file is returned.
	 *
	 * @param c Character to search for.
	 * @return The character that ends the search, or EOF if not found.
	 * @throws IOException
	 */
	public int readUntil(char c) throws IOException {
		int t;
		do {
			t = read();
			if(t < 0) return t;
		} while(t != c);
		
		return t;
	}
	
	/** Read a stream of data until the requested character or the end
	 * of the stream is found.
	 * The character is not included in the returned data.
	 *
	 * @param c Character to search for.
	 * @param token Token buffer to write the data into.
	 * @return Length of the data in the token buffer.
	 * @throws IOException
	 */
	public int readUntilChar(char c, TokenBuffer token) throws IOException {
		token.clear();

		int ch = 0;
		do {
			// Marks before each read so reset() can put back the character that ended the scan.
			mark(1);
			ch = read();
			if(ch < 0) break;
			if(c == ch) break;
			token.append(ch);
		} while(true);

		reset();
		
		return token.length;
	}

	
	/** 
	 * Read a stream of data until one of the requested characters or the
	 * end of the stream is found.
	 * The character is not included in the returned data.
	 *
	 * @param chars Characters to search for.
	 * @param token Token buffer to write the data into.
	 * @return Length of the data in the token buffer.
	 * @throws IOException
	 */
	public int readUntilAny(String chars, TokenBuffer token) throws IOException {
		token.clear();

		int ch = 0;
		do {
			mark(1);
			ch = read();
			if(ch < 0) break;
			// Any character in chars ends the token.
			if(chars.indexOf(ch) >= 0) break;
			token.append(ch);
		} while(true);

		reset();
		
		return token.length;
	}
	
	public void skipWhitespace() throws IOException {
		int ch = 0;
		do {
			mark(1);
			ch = read();
		} while(ch >= 0 && " \n\r\t".indexOf(ch) >= 0);
		
		// The first non-whitespace character, or end of file, is left unread.
		reset();
	}

	/**
	 * Returns -1 at end of file without consuming anything.
	 */
	public int peek() throws IOException {
		mark(1);
		int v = read();
		reset();
		return v;
	}
	
	public int readTagName(TokenBuffer token) throws IOException {
		// Returns 0 when no '<' remains. The name ends at whitespace or '>', and that character
		// stays unread.
		if(readUntil('<') < 0) return 0;
		return readUntilAny(" \n\r\t>", token);
	}
	
}
