/*
 * Shows pages of the current reader entry in a WebView, loading them through a content URI built
 * from the archive path and the page. Shared state in CHMApp (the current archive, the file
 * manager and the current entry) is read when pages open and updated as pages start, scale or
 * scroll, then saved in onDestroy. Keys, menu items and navigate move between pages. The restore
 * flags and the bookmark field reapply a saved scroll position once content height is known, and
 * pendingFind runs a text search after a page finishes. Preference changes are applied while the
 * viewer runs.
 */
package au.brivaria.chehalayun;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.brivaria.chehalayun.BookmarkManager.Bookmark;
import au.brivaria.chehalayun.CHMPrefs.Setting;
import au.brivaria.chehalayun.a.UriChain;

import com.zenvador.format.ChmUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class CHMViewer extends Activity implements
		OnSharedPreferenceChangeListener {

	private SearchDialog searchDialog;

	private WebView webView;

	/**
	 * Cached result of the reflective lookup in setFindIsUp; stays null if WebView declares no
	 * such method.
	 */
	private Method findIsUpMethod;

	/**
	 * restorePending forces one scroll restore; restoreScroll allows retries while the page is
	 * still at the top. Both are set on create and when a bookmark opens.
	 */
	private boolean restorePending;

	private BookmarkDialog bookmarkDialog;

	private boolean restoreScroll;

	/**
	 * Bookmark whose position overrides the saved scrollY at the next restore; cleared once used.
	 */
	private Bookmark bookmark;

	/**
	 * Text to search for once the loading page finishes; null when no search is queued.
	 */
	private String pendingFind;

	private boolean fullScreen;

	private View titleBar;

	private boolean hasContents;

	private boolean hasHome;

	enum NavigationTarget {
		home, next, previous, content
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fullScreen = CHMPrefs.isFullScreen();

		CHMContentProvider.enabled = true;

		// Window features must be requested before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// The title view's parent is kept so full screen mode can hide the whole bar.
		View title = findViewById(android.R.id.title);
		if (title != null) {
			this.titleBar = (View) title.getParent();
		}
		CHMPrefs.getDefaultPrefs().registerOnSharedPreferenceChangeListener(
				this);
		applyFullScreen();
		applyKeepScreenOn();
		setRequestedOrientation(CHMPrefs.getOrientationSetting().requestedOrientation);

		this.restorePending = true;
		this.restoreScroll = true;

		webView = new WebView(this) {
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				try {
					switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						// pageUp returns false when it cannot scroll further, so at the top the
						// volume key moves to the previous page instead.
						if (!webView.pageUp(false)) {
							navigate(NavigationTarget.previous);
						}
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						if (!webView.pageDown(false)) {
							navigate(NavigationTarget.next);
						}
						return true;
					}
				} catch (Exception e) {
					Log.e("CHMViewer", "onKeyUp", e);
				}
				return super.onKeyUp(keyCode, event);
			}

			public boolean onKeyDown(int keyCode, KeyEvent event) {
				try {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						break;
					// Volume keys are consumed on key down, so only the key up handler above acts
					// on them.
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						return true;
					}

					// Keys the WebView handles itself take priority; the cases below run only when
					// it declines the key.
					if (super.onKeyDown(keyCode, event)) {
						return true;
					}
					switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						showSearch();
						return true;
					case KeyEvent.KEYCODE_DPAD_UP:
						// Reached only when the WebView did not use the key; it then goes back in
						// history.
						this.goBack();
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						return navigate(NavigationTarget.next);

					case KeyEvent.KEYCODE_DPAD_LEFT:
						return navigate(NavigationTarget.previous);

					}
					return false;
				} catch (Exception e) {
					Log.e("CHMViewer", "onKeyDown", e);
					return false;
				}

			}

			@Override
			protected void onSizeChanged(int w, int h, int ow, int oh) {

				super.onSizeChanged(w, h, ow, oh);
				Log
						.i(
								"CHMViewer",
								String
										.format(
												"onSizeChanged: w=%d, h=%d, ow=%d, oh=%d, getContentHeight()=%d ",
												w, h, ow, oh,
												this.getContentHeight()));
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Each draw repeats the restore attempt, because restoreScrollPosition does
				// nothing while content height is still 0.
				restoreScrollPosition(this);

			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Scale is stored as a whole percent, the unit setInitialScale takes: 1.5 becomes
				// 150.
				CHMApp.getCurrentEntry().scale = (int) (this.getScale() * 100);
				return super.onTouchEvent(event);
			}

		};
		setContentView(webView);
		webView.setWebViewClient(new CHMWebViewClient());
		webView.setWebChromeClient(new CHMWebChromeClient());
		ZoomUtils
				.setZoomControls(webView.getSettings(), !CHMPrefs
						.isHideZoomButton());
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		webView.getSettings().setUseWideViewPort(CHMPrefs.isUseDesktopView());
		webView.getSettings().setDefaultTextEncodingName(
				CHMPrefs.getCharacterEncoding());
		String initialUri = CHMApp.getCurrentEntry().name;
		CHMApp.currentChm = null;
		// Only .chm files get an archive object. For other files currentChm stays null and
		// hasContents and hasHome stay false, so navigate returns false.
		if (ChmUtil.getExtension(initialUri).equals(".chm")) {
			CHMApp.currentChm = CHMContentProvider.getChm(initialUri);
			this.hasContents = CHMApp.currentChm.hasContents();
			this.hasHome = true;
		}
		String initialPage = CHMApp.getCurrentEntry().page;
		// The orientation is fixed to the saved one until the scroll restore resets it to the
		// preference.
		setRequestedOrientation(CHMApp.getCurrentEntry().orientation != Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		openPage(initialUri, initialPage);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void openPage(String baseUri, String page) {
		loadPage(baseUri, page, null);
	}

	/**
	 * The flags are set before loading, so the page's first draw or finish scrolls to the
	 * bookmark.
	 */
	public void openBookmark(final String baseUri, Bookmark bm) {
		this.bookmark = bm;
		this.restorePending = true;
		this.restoreScroll = true;
		openPage(baseUri, bm.page);
	}

	public void loadPage(String baseUri, String page, String find) {
		this.pendingFind = find;
		if (CHMApp.currentChm != null) {
			// With an archive open, an empty page means its home page, and every page gets a
			// leading slash so it joins the archive path as an absolute path.
			if (page == null || page.length() == 0) {
				page = CHMApp.currentChm.getInfo().homePage;
			}
			if (!page.startsWith("/")) {
				page = "/" + page;
			}
		}

		String uri = "content://com.pdagate.android.chmfile"
				+ UriChain.join(baseUri, page);

		setTitle("CHMReaderX: " + ChmUtil.getFileName(baseUri) + "::"
				+ ChmUtil.getFileName(page));
		webView.loadUrl(uri);
		try {
			// currentPath records the loaded chain, so shouldOverrideUrlLoading and onPageStarted
			// can resolve and track later links.
			CHMApp.fileManager.currentPath = new UriChain(uri, null);
		} catch (URISyntaxException e) {
			Log.e("CHMViewer", "Error parsing URL" + uri, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CHMPrefs.getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(this);
		CHMContentProvider.enabled = false;
		Log.i("CHMViewer", "onDestroy");
		// The scroll offset is saved on the current entry and written with the file manager below,
		// for the next open.
		CHMApp.getCurrentEntry().scrollY = webView.getScrollY();
		// the orientation is kept here so the next start can restore it
		CHMApp.getCurrentEntry().orientation = getResources().getConfiguration().orientation;

		CHMApp.fileManager.save();

	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("CHMViewer", "onStop");
	}

	public boolean navigate(NavigationTarget target) throws IOException {

		// Pages are looked up relative to the entry's current page; without an entry and an open
		// archive nothing happens.
		ReaderState.Entry entry = CHMApp.fileManager.current();
		if (entry == null || CHMApp.currentChm == null) {
			return false;
		}
		String page = null;
		switch (target) {
		case home:
			page = CHMApp.currentChm.getInfo().homePage;
			break;
		case next:
			page = CHMApp.currentChm.getNextPage(entry.page);
			break;
		case previous:
			page = CHMApp.currentChm.getPreviousPage(entry.page);
			break;
		case content:
			page = "hhc_index.html#"
					+ CHMApp.currentChm.getContentAnchor(entry.page);
			// The contents page needs JavaScript whatever the preference says, as in
			// shouldOverrideUrlLoading.
			webView.getSettings().setJavaScriptEnabled(true);
			break;
		}
		// A null page from the archive leaves the view as it is and reports false.
		if (page != null) {
			openPage(entry.name, page);
			return true;
		}

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chm_view_menu, menu);
		// Archive-dependent states are set once, when the menu is built; history states are
		// refreshed in onPrepareOptionsMenu each time the menu opens.
		menu.findItem(R.id.itemNext).setEnabled(hasContents);
		menu.findItem(R.id.itemContent).setEnabled(hasContents);
		menu.findItem(R.id.itemHome).setEnabled(hasHome);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.itemBack).setEnabled(webView.canGoBack());
		menu.findItem(R.id.itemForward).setEnabled(webView.canGoForward());
		return super.onPrepareOptionsMenu(menu);
	}

	private void applyFullScreen() {
		getWindow().setFlags(
				fullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		titleBar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
	}

	private void applyKeepScreenOn() {

		if (CHMPrefs.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any exception is logged and the action is dropped; the superclass call runs in every
		// case.
		try {
			switch (item.getItemId()) {
			case R.id.itemBookmark:
				if (this.bookmarkDialog == null) {
					// The dialog is built once and reused; its show reloads bookmarks when the
					// open file changed.
					this.bookmarkDialog = new BookmarkDialog(this);
				}
				this.bookmarkDialog.show();

				break;
			case R.id.itemSearch:
				showSearch();
				break;

			case R.id.itemZoomIn:
				webView.zoomIn();
				break;
			case R.id.itemZoomOut:
				webView.zoomOut();
				break;
			case R.id.itemBack:
				webView.goBack();
				break;
			case R.id.itemForward:
				webView.goForward();
				break;
			case R.id.itemNext:
				if (hasContents) {
					navigate(NavigationTarget.next);
				}
				break;
			case R.id.itemContent:
				if (hasContents) {
					navigate(NavigationTarget.content);
				}
				break;
			case R.id.itemHome:
				navigate(NavigationTarget.home);
				break;
			case R.id.itemOpen:
				// Closes the viewer; onDestroy then saves the entry state.
				finish();
				break;
			case R.id.itemPreference:
				Intent intent = new Intent(this, CHMPrefs.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("CHMViewer", "onMenuItemSelected: exception", e);
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void showSearch() {
		if (searchDialog == null) {
			searchDialog = new SearchDialog(this);
		}
		searchDialog.show();
	}

	class CHMWebViewClient extends WebViewClient {

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			CHMApp.getCurrentEntry().scale = (int) (view.getScale() * 100);
			restoreScrollPosition(view);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Records the page in the recent list. A single URI renames the current entry. A
			// chained URI updates the entry for its archive and keeps that entry's scroll only
			// when the page is unchanged.
			UriChain currentPath = CHMApp.fileManager.currentPath;
			if (currentPath != null) {
				if (currentPath.isSingle()) {
					CHMApp.fileManager.renameCurrent(currentPath.last()
							.getPath());
				} else {
					// The generated contents page is not recorded as a reading position.
					if (currentPath.last().toString().indexOf("hhc_index.html") < 0) {
						ReaderState.Entry entry = CHMApp.fileManager.findEntry(currentPath.first()
								.getPath());
						if (entry != null) {
							if (!entry.page.equals(currentPath.last().getPath())) {
								entry.page = currentPath.last().getPath();
								entry.scrollY = 0;
							}
						} else {
							entry = new ReaderState.Entry(currentPath.first()
									.getPath(), currentPath.last().getPath());
						}
						CHMApp.fileManager.addRecent(entry);
					}
				}
			}
			// Each page starts at the scale last stored for the entry.
			view.setInitialScale(CHMApp.getCurrentEntry().scale);

		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			super.onPageFinished(view, url);

			// Hides any find bar left from the previous page before a queued search shows it
			// again.
			restoreScrollPosition(view);
			setFindIsUp(view, false);

			// The queued search runs 300 ms after the page finishes, posted through the view to
			// the UI thread.
			view.postDelayed(new Runnable() {
				public void run() {
					applyPendingFind(view);
				}
			}, 300);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				// Inside an archive chain, a provider URL without "::" is cut down to its path, so
				// the new UriChain resolves it against the current chain.
				if (CHMApp.fileManager.currentPath != null	&& 
						CHMApp.fileManager.currentPath.uris.size() > 1 && 
						url.indexOf("::") < 0 &&
						url.startsWith("content://com.pdagate.android.chmfile")) {
					
					// Eliminate preceding uri for target start URL
					url = url.substring("content://com.pdagate.android.chmfile".length());
				}
				
					// add current chain
					UriChain currentPath = new UriChain(url,
							CHMApp.fileManager.currentPath);

					// JavaScript is forced on for the contents page and follows the preference for
					// every other page.
					boolean useCHMPreferenceJS = !CHMPrefs.isDisableJavascript();
					view.getSettings().setJavaScriptEnabled(
							currentPath.last().toString().indexOf(
									"hhc_index.html") >= 0 ? true : useCHMPreferenceJS);
					// Non-content URLs are shown as they are and leave currentPath unchanged.
					if (!"content".equals(currentPath.first().getScheme())) {
						setTitle("CHMReaderX: " + url);
					} else {
						setTitle("CHMReaderX: "
								+ ChmUtil
										.getFileName(currentPath.first()
												.getPath())
								+ "::"
								+ ChmUtil
										.getFileName(currentPath.last().getPath()));
						CHMApp.fileManager.currentPath = currentPath;
						// When the resolved chain differs from the requested URL, the chain is
						// loaded instead and true stops the WebView from loading the original.
						// Returning false lets the WebView load the URL itself.
						if (!currentPath.isSingle()) {
							String loadUrl = currentPath.toString();
							if (!loadUrl.equals(url)) {
								view.loadUrl(loadUrl);
								return true;
							}

						}
					}
				
			} catch (URISyntaxException e) {
				Log.e("CHMWebViewClient", "Error parsing URL" + url, e);

			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

	class CHMWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is multiplied by
			// 100.
			CHMViewer.this.setProgress(newProgress * 100);
			// In full screen the title bar, which holds the progress bar, shows only while a page
			// loads.
			if (fullScreen) {
				if (titleBar != null) {
					titleBar
							.setVisibility(newProgress < 100 ? View.VISIBLE
									: View.GONE);

				}
			}
		}
	}

	private void restoreScrollPosition(WebView wv) {
		// Runs when a restore is pending, or when the page still sits at the top and retries are
		// allowed, and only once content height is known.
		if ((restorePending || (wv.getScrollY() == 0 && restoreScroll))
				&& wv.getContentHeight() > 0) {
			// A retry at the top clears restoreScroll, so this scroll is the last one until a new
			// pending request.
			if (wv.getScrollY() == 0 && restorePending == false) {
				this.restoreScroll = false;
			}
			this.restorePending = false;

			int scrollX = 5;
			int scrollY = CHMApp.getCurrentEntry().scrollY;
			if (bookmark != null) {

				// Bookmark positions are thousandths of content height: height 2000 with position
				// 375 scrolls to 750.
				scrollY = wv.getContentHeight() * bookmark.position / 1000;
				// a bookmark is restored once, on the page that it opened
				bookmark = null;
			}
			wv.scrollTo(scrollX, scrollY);
			// Once the scroll is restored, the orientation fixed in onCreate is released to the
			// preference setting.
			setRequestedOrientation(CHMPrefs.getOrientationSetting().requestedOrientation);
		}
	}

	public double getScrollFraction() {
		// Scroll offset over content height: 750 of 2000 gives 0.375.
		return webView.getScrollY() / (double) webView.getContentHeight();
	}

	private void setFindIsUp(WebView webView, boolean isUp) {
		try {
			if (findIsUpMethod == null) {
				// The method is looked up by name among WebView's declared methods and made
				// accessible; any failure leaves the find state unchanged.
				Method[] methods = WebView.class.getDeclaredMethods();
				for (Method m : methods) {
					if (m.getName().equals("setFindIsUp")) {
						this.findIsUpMethod = m;
						findIsUpMethod.setAccessible(true);
						break;
					}
				}
			}
			if (findIsUpMethod != null) {
				findIsUpMethod.invoke(webView, isUp);
			}
		} catch (Exception e) {

		}
	}

	private void applyPendingFind(WebView view) {
		if (this.pendingFind != null) {
			int matchCount = view.findAll(pendingFind);

			// Highlights all matches, moves forward to the first, shows the find bar, and clears
			// pendingFind so the search runs once.
			view.findNext(true);
			Log.d("CHMViewer", "onPageFinished: findAll result=" + matchCount);
			setFindIsUp(view, true);
			pendingFind = null;

		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key must be the name of a Setting constant, since valueOf throws
		// IllegalArgumentException otherwise; keys with no case here are ignored.
		switch (Setting.valueOf(key)) {
		case fullScreen:
			this.fullScreen = CHMPrefs.isFullScreen();
			applyFullScreen();
			break;
		case keepScreenOn:
			applyKeepScreenOn();
			break;
		case hideZoomButton:
			ZoomUtils.setZoomControls(webView.getSettings(), !CHMPrefs
					.isHideZoomButton());
			break;
		case useDesktopView:
			webView.getSettings().setUseWideViewPort(
					CHMPrefs.isUseDesktopView());
			// The page is reloaded so the current page shows the changed setting.
			webView.reload();
			break;
		case disableJavascript:
			webView.getSettings().setJavaScriptEnabled(
					!CHMPrefs.isDisableJavascript());
			webView.reload();
			break;
		case orientation:
			setRequestedOrientation(CHMPrefs.getOrientationSetting().requestedOrientation);
			break;
		case characterEncoding:
			webView.getSettings().setDefaultTextEncodingName(
					CHMPrefs.getCharacterEncoding());
			webView.reload();
			break;
		}

	}
}
