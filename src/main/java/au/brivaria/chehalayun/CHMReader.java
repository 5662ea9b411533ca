/*
 * Runs the app's main screen, a two-tab activity that shows the files in the current folder and
 * the recently opened history kept by CHMApp.fileManager. Choosing a supported file records it as
 * the newest history entry and starts CHMViewer. Any other file is handed to whichever app accepts
 * an ACTION_VIEW intent. onCreate builds the tabs, fills the file list, loads the index template
 * into HhcIndex.template and opens a file: URI from the launching intent. Preference changes
 * re-apply the screen orientation or rebuild the file list, and onDestroy saves the history.
 */
package au.brivaria.chehalayun;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import au.brivaria.chehalayun.CHMPrefs.Setting;
import au.brivaria.chehalayun.CHMPrefs.SortOrder;
import au.brivaria.chehalayun.a.FileTypes.FileType;

import com.zenvador.format.ChmException;
import com.zenvador.format.ChmUtil;
import com.zenvador.format.HhcIndex;
import com.zenvador.format.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CHMReader extends TabActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Decoded once in onCreate and shared by both lists' binders through getIconForFile.
	 */
	private Bitmap chmIcon, folderIcon, upperIcon, fileIcon, htmlIcon,
			txtIcon;
    /**
     * Set to the most recently created activity at the very start of onCreate, before any early
     * return.
     */
    public static CHMReader instance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main1);
		
		// Without a file manager only the bare layout is shown: no tabs, icons, template or
		// preference listener are set up, and onResume returns early for the same reason.
		if(CHMApp.fileManager==null) return;
		
		Logger2.root = new TaggedLogger();
		
		setRequestedOrientation(CHMPrefs.getOrientationSetting().requestedOrientation);
		// Registered here and removed again in onDestroy; onSharedPreferenceChanged handles the
		// callbacks.
		CHMPrefs.getDefaultPrefs().registerOnSharedPreferenceChangeListener(this);		

		chmIcon = BitmapFactory
				.decodeResource(this.getResources(), R.drawable.chm);
		folderIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.folder);
		upperIcon = BitmapFactory
				.decodeResource(this.getResources(), R.drawable.upper);
		fileIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.file);
		htmlIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.file_html);
		txtIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.file_txt);

		Resources res = getResources();
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;

		// The tab tags are the names onResume uses to switch tabs, and each tab's content is a
		// list view already present in the main1 layout.
		spec = tabHost.newTabSpec("tabBrowse")
				.setIndicator(getString(R.string.browse),
						res.getDrawable(R.drawable.browse))
				.setContent(R.id.ListViewFile);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tabRecent")
				.setIndicator(getString(R.string.recent),
						res.getDrawable(R.drawable.recent))
				.setContent(R.id.ListViewRecent);
		tabHost.addTab(spec);
		

		populateFileList();
		try{
			// An IOException is wrapped in ChmException so that onCreate does not have to declare
			// it.
			HhcIndex.template=readTemplate();
		}catch(IOException e){
			throw new ChmException(e);
		}
		// A file from the intent is opened only after the tabs and the template are ready.
		String fileName=getFileFromIntent();
		if(fileName!=null)  openFile(fileName);
	}
	private String getFileFromIntent(){
		Intent intent=getIntent();
		Uri data = intent.getData();
    	Log.i("CHMReader", "getFileFromIntent: action="+intent.getAction()+";uri="+data);
    	if(data==null) return null;
    	
    	if(!data.getScheme().equals("file"))
    		return null;
    	
    	return data.getPath();
	}
	// Reads at most the first 1024 bytes of the index template resource
	private String readTemplate() throws IOException{
		InputStream is=this.getResources().openRawResource(R.raw.hhc_index_template);
		try{
			byte[] temp=new byte[1024];
			// The string holds only the bytes this single read returned, decoded with the platform
			// default charset.
			int n=is.read(temp);
			return new String(temp,0,n);
		}finally{
			is.close();
		}
	}

	@Override
	protected void onResume() {
		Log.d("CHMReader", "onResume");
		super.onResume();
		if(CHMApp.fileManager==null) return;
		// The recent list is rebuilt on every resume, and the Recent tab becomes current whenever
		// the history is not empty.
		if (populateRecentList())
		getTabHost().setCurrentTabByTag("tabRecent");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chm_reader_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemExit:
			finish();
			break;
		case R.id.itemClearHistory:			
			// The steps run in this order because populateRecentList reads CHMApp.fileManager, so
			// the fresh manager must be in place before the list is rebuilt.
			ChmUtil.deleteRecursively(new File(CHMApp.fileManager.cacheDir));
			CHMApp.resetFileManager();
			populateRecentList();
			CHMContentProvider.openChms.clear();
			break;
		case R.id.itemPreference:
			startActivity(new Intent(this, CHMPrefs.class));
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void populateFileList() {
		// listFiles returns null when the folder is missing or unreadable; the code then falls
		// back to the storage root, and if that also fails it shows a toast and leaves the list
		// unchanged.
		File[] files = CHMApp.fileManager.currentFolder.listFiles();
		if(files==null) {
			CHMApp.fileManager.currentFolder=new File(CHMApp.getStoragePath());
			files=CHMApp.fileManager.currentFolder.listFiles();
			if(files==null){
				Toast.makeText(this,"Permission Denied to access sdcard:"+CHMApp.getStoragePath(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		setTitle("ChmReaderX: "+CHMApp.fileManager.currentFolder);

		final ListView fileList = (ListView) findViewById(R.id.ListViewFile);

		Log.d("CHMReader", "files=" + files);

		List<File> dirs = new ArrayList<File>();
		List<File> normalFiles = new ArrayList<File>();

		// Hidden entries are those whose base name starts with a dot; the supported-type filter
		// applies only to files, never to directories.
		for (File file : files) {
			if (!CHMPrefs.isShowHiddenFile()
					&& ChmUtil.baseName(file.getName())
							.startsWith("."))
				continue;

			if (file.isDirectory())
				dirs.add(file);
			else {
				if (CHMPrefs.isShowSupportedFileOnly()
						&& FileType.fromPath(file.getName()) == FileType.unknown)
					continue;
				normalFiles.add(file);
			}
		}
		SortOrder sortOrder = CHMPrefs.getSortOrder();
		
		// Directories are always sorted by name whatever the preference; only files follow the
		// chosen sort order.
		Collections.sort(dirs, SortOrder.fileName.getComparator());
		Collections.sort(normalFiles, sortOrder.getComparator());

		// The parent is inserted at index 0 after sorting so it stays first, and a root folder has
		// no parent row. The final order is: parent, sorted directories, then sorted files.
		if (CHMApp.fileManager.currentFolder.getParent() != null) {
			dirs.add(0, CHMApp.fileManager.currentFolder.getParentFile());
		}
		dirs.addAll(normalFiles);

		fileList.setAdapter(new BindingAdapter<File>(this, R.layout.file_list_item,
				dirs,
				new BindingAdapter.ViewBinder<File>() {
					public void bindView(File object, View view) {
						TextView fileName = (TextView) view.findViewById(R.id.TextFileName);
						TextView fileSize = (TextView) view.findViewById(R.id.TextFileSize);
						TextView fileDate = (TextView) view.findViewById(R.id.TextFileDate);
						ImageView fileIcon = (ImageView) view.findViewById(R.id.ImageFileIcon);
						fileName.setText(object.getName());
						// Rows are reused, so the size and date are cleared first; directories
						// keep them blank.
						fileSize.setText("");
						fileDate.setText("");
						if (object.isDirectory()) {
							// The parent row is recognised by comparing the entry with
							// currentFolder's parent, and it is shown as ".." with the up icon.
							if (object.equals(CHMApp.fileManager.currentFolder
									.getParentFile())) {
								fileIcon.setImageBitmap(upperIcon);
								fileName.setText("..");
							} else
								fileIcon.setImageBitmap(folderIcon);
						} else {
							fileIcon.setImageBitmap(getIconForFile(object
									.getName()));
							Date d = new Date(object.lastModified());
							SimpleDateFormat sdf = new SimpleDateFormat(
									"MM/dd/yyyy");
							fileDate.setText(sdf.format(d));
							long s = object.length();
							fileSize.setText(ChmUtil.formatSize(s));
						}
						// Unreadable entries are drawn dark gray, matching the click handler,
						// which refuses to open them.
						fileName.setTextColor(object.canRead() ? Color.LTGRAY : Color.DKGRAY);
					}
				}));

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checks run in order: readability, then directory navigation (which reassigns
				// currentFolder and rebuilds the list), then in-app opening for known types, then
				// an external viewer. If no app handles the external intent, the failure is only
				// logged.
				File object = (File) fileList.getItemAtPosition(position);
				if(!object.canRead()){
					Toast.makeText(CHMReader.this, R.string.permissionDenied, Toast.LENGTH_SHORT).show();
				}else if (object.isDirectory()) {
					CHMApp.fileManager.currentFolder = object;
					populateFileList();
				} else if(FileType.fromPath(object.getName())!=FileType.unknown)
					openFile(object.getAbsolutePath());
				else {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.fromFile(object));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.d("CHMReader", "setOnItemClickListener", e);
					}

				}
			}
		});
	}

	private boolean populateRecentList() {
		final ListView recentList = (ListView) findViewById(R.id.ListViewRecent);

		List<ReaderState.Entry> entries = CHMApp.fileManager.getAll();

		recentList.setAdapter(new BindingAdapter<ReaderState.Entry>(this,
				R.layout.recent_file_list_item, entries,
				new BindingAdapter.ViewBinder<ReaderState.Entry>() {
					public void bindView(ReaderState.Entry object, View view) {
						TextView fileName = ((TextView) view
								.findViewById(R.id.TextFileName));
						fileName.setText(object.name);
						ImageView fileIcon = (ImageView) view
								.findViewById(R.id.ImageFileIcon);
						fileIcon.setImageBitmap(getIconForFile(object.name));
					}
				}));

		recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ReaderState.Entry object = (ReaderState.Entry) recentList
						.getItemAtPosition(position);
				openFile(object.name);
			}
		});

		// onResume uses this result to decide whether to switch to the Recent tab.
		return entries.size() > 0;
	}

	private void openFile(final String fileName) {
		File file = new File(fileName);
		// A vanished file is dropped from the history, the history is saved at once, and the
		// recent list is refreshed so the stale row disappears.
		if (!file.exists()) {
			Toast.makeText(this, R.string.fileNoLongExists, Toast.LENGTH_LONG)
					.show();
			CHMApp.fileManager.remove(fileName);
			CHMApp.fileManager.save();
			populateRecentList();
			return;
		}

		ReaderState.Entry entry = CHMApp.fileManager
				.findEntry(fileName);
		// A file not yet in the history gets a new entry with an empty page. Either way
		// the entry is moved into the recent list before the viewer starts.
		if (entry == null) {
			entry = new ReaderState.Entry(fileName, "");
		}
		// addRecent also runs for entries that already exist. The viewer intent carries no file
		// name; the only link to the chosen file here is the entry passed to addRecent.
		CHMApp.fileManager.addRecent(entry);
		Intent intent = new Intent(this, CHMViewer.class);
		startActivity(intent);

	}

	@Override
	protected void onDestroy() {
		Log.d("CHMReader", "onDestroy");
		super.onDestroy();
		CHMPrefs.getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(this);
		// The history is saved only when a file manager exists.
		if(CHMApp.fileManager!=null)
		CHMApp.fileManager.save();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected Bitmap getIconForFile(String path) {
		Bitmap sIcon = null;
		// chm, html and text files get their own icons; every other type, including unknown, gets
		// the generic file icon.
		FileType t = FileType.fromPath(path);
		switch (t) {
		case chm:
			sIcon = chmIcon;
			break;
		case html:
			sIcon = htmlIcon;
			break;
		case text:
			sIcon = txtIcon;
			break;
		default:
			sIcon = fileIcon;
		}
		return sIcon;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The key is mapped to a Setting constant by name. Orientation is re-applied directly, the
		// three list settings rebuild the file list, and any other setting changes nothing here.
		Setting setting = Setting.valueOf(key);

		switch (setting) {
		case orientation:
			setRequestedOrientation(CHMPrefs.getOrientationSetting().requestedOrientation);
			break;
		case showSupportedFileOnly:
		case sortBy:
		case showHiddenFile:
			populateFileList();
			break;
		}
	}
}
