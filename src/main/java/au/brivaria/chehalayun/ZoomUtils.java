package au.brivaria.chehalayun;

import android.webkit.WebSettings;

public class ZoomUtils {
	
	/**
	 * @param settings WebSettings
	 * @param show whether to show zoom buttons
	 */
	@SuppressWarnings("deprecation")
	static void setZoomControls(WebSettings settings, boolean show) {
	    // If setDisplayZoomControls is missing, the error is caught and the built-in zoom is
	    // switched by show alone.
	    try {
	    	settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(show);
	    } catch (Throwable th) {
	    	settings.setBuiltInZoomControls(show);
	    }
	}

}
