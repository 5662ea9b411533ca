package au.brivaria.chehalayun.a;

import com.zenvador.format.ChmUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A chain of URIs joined by "::". Each part names something inside the part before it.
 */
public class UriChain {

    public List<URI> uris = new ArrayList<URI>();
    public String spec;

	public UriChain(String chainString, UriChain prev) throws URISyntaxException {
		spec = chainString;

		// MS::ITS::/dir/file.html
		String[] split = spec.split("::");

		for (int i = 0; i < split.length; i++) {
			String filePart = split[i];
			final String MS_ITS = "MS-ITS:";
			// The "MS-ITS:" prefix is cut off so the part parses as a plain path.
			if (ChmUtil.startsWith(filePart, MS_ITS)) {
				split[i] = filePart.substring(MS_ITS.length());
			}
		}

		URI firstPart = toUri(split[0]);

		// A scheme makes the chain absolute, so nothing is taken from prev.
		if (firstPart.getScheme() != null) {
			// reset the previous chain if it is reseted to be another absolute one
			prev = null;
		}

		// A prev chain shorter than this one has no parts left to merge.
		if (prev != null) {
			// if prev chain is lesser than the current one
			// ignore it

			// e.g.
			// (a) www::/test.html
			// (b) www2::/test2::/test3
			// (a) should be ignored if current is (b)
			if (prev.uris.size() < split.length) {
				prev = null;
			}
		}

		if (prev == null) {
			// no previous uri chain

			for (int i = 0; i < split.length; i++) {
				String uriStr = split[i];
				uris.add(toUri(uriStr));
			}
		} else {
            // if previous uri chain is found, merge the current one

            int lastStartIndex = prev.uris.size() - split.length;

			for (int i = 0; i < prev.uris.size(); i++) {
                URI prevUri = prev.uris.get(i);
				final int j = i - lastStartIndex;
				final boolean inPrevUri = j < 0;
				if (inPrevUri) {
					uris.add(prevUri);
				} else {
                    // relative
					URI resolved = prevUri.resolve(toUri(split[j]));
                    uris.add(resolved);
				}
			}
		}
	}

	public static String join(String parentFile, String file) {
		parentFile = ChmUtil.normalizePath(parentFile);
		file = ChmUtil.normalizePath(file);
		return parentFile + "::" + file;
	}

    private static URI toUri(String uriStr) throws URISyntaxException {
        URI uri;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            // quotes the characters that a URI does not allow, such as a space; '/' and ':' stay
            uri = new URI(null, uriStr, null);
        }
        return uri;
    }

    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (URI u : uris) {
			if (sb.length() > 0) {
				sb.append("::");
			}
			sb.append(u.toString());
		}
		return sb.toString();
	}

	/**
	 * The constructor adds one URI for each part.
	 */
	public URI last() {
		return uris.get(uris.size() - 1);
	}

	public URI first() {
		return uris.get(0);
	}

	/**
	 * True when the chain has one part, so nothing is nested.
	 */
	public boolean isSingle() {
		return uris.size() <= 1;
	}
}
