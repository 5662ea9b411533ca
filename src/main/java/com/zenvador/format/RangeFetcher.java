/*
 * Fetches a URL's length and byte ranges into a caller's buffer.
 */
package com.zenvador.format;

import java.io.FileNotFoundException;

public interface RangeFetcher {
    
	int getLength(String url) throws FileNotFoundException ;
	
	int fetch(String url, int pos, int len, byte[] buf) throws FileNotFoundException ;

}
