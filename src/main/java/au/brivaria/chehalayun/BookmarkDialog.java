/*
 * Shows and edits the bookmarks saved for the file open in the viewer. Bookmarks are loaded
 * through BookmarkManager into bookmarkFile and copied into the adapter. Each add or delete
 * changes bookmarkFile's list, saves it and reloads, so the list view mirrors the stored file.
 * Tapping a row asks the viewer to open that bookmark and closes the dialog.
 */
package au.brivaria.chehalayun;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import au.brivaria.chehalayun.BindingAdapter.ViewBinder;
import au.brivaria.chehalayun.BookmarkManager.Bookmark;
import au.brivaria.chehalayun.BookmarkManager.BookmarkFile;

import com.zenvador.format.ChmArchive;

import java.io.IOException;

public class BookmarkDialog extends Dialog {

	BindingAdapter<Bookmark> adapter;
	CHMViewer viewer;
	BookmarkFile bookmarkFile;
	DeleteClickListener deleteListener = new DeleteClickListener();
	TextView nameInput;
	ListView bookmarkList;
	BookmarkManager manager = BookmarkManager.INSTANCE;
	/**
	 * Archive that was current at the last show, compared on the next show to spot a switch of
	 * file.
	 */
	ChmArchive loadedContent;

	public BookmarkDialog(CHMViewer chmViewer) {
		super(chmViewer);
		setTitle(getContext().getString(R.string.bookmark));
		this.viewer = chmViewer;
		this.adapter = new BindingAdapter<Bookmark>(chmViewer,
				R.layout.bookmark_item, new ViewBinder<Bookmark>() {
					public void bindView(Bookmark item, View view) {
						TextView bookmarkName = (TextView) view
								.findViewById(R.id.textBookmarkName);
						TextView pagePosition = (TextView) view
								.findViewById(R.id.textPagePosition);
						bookmarkName.setText(item.name);
						// position is stored in thousandths of the page height, so integer
						// division by 10 gives a whole percent: 375 shows as 37%.
						pagePosition.setText(item.page + ", " + (item.position / 10) + "%");
						Button delete = (Button) view
								.findViewById(R.id.buttonDelete);
						// The tag carries the bookmark, so the one shared delete listener knows
						// which row was pressed.
						delete.setTag(item);
						delete.setOnClickListener(deleteListener);
					}
				});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_dialog);

		nameInput = (TextView) findViewById(R.id.textBookmarkName);
		bookmarkList = (ListView) findViewById(R.id.listBookmarks);
		bookmarkList.setAdapter(adapter);
		bookmarkList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// The row index matches bookmarkFile.bookmarks because the adapter holds the same
				// items in the same order.
				viewer.openBookmark(bookmarkFile.filePath,
						bookmarkFile.bookmarks.get(position));
				dismiss();
			}
		});
		this.reloadBookmarks();
		Button btnAdd = (Button) findViewById(R.id.buttonAddBookmark);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addBookmark(v);
			}
		});
		nameInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The event is read only in the IME_NULL case, which comes from the Enter key; for
				// other actions it may be null and the short-circuit never touches it.
				if (actionId==EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
					addBookmark(v);
					return true;
				} else {
					return false;
				}
			}
		});
	}

	public void show() {
		// The first show runs onCreate inside super.show, which loads the bookmarks, so
		// bookmarkFile is set before the check below.
		super.show();
		// If the open file changed since the last show, the bookmarks of the file open now are loaded.
		if (this.loadedContent != null && this.loadedContent != CHMApp.currentChm
				|| !bookmarkFile.filePath.equals(CHMApp.getCurrentEntry().name)) {
			reloadBookmarks();
		}
		this.loadedContent = CHMApp.currentChm;
	}
	
	public void reloadBookmarks() {
		try {
			this.bookmarkFile = manager.loadBookmarkFile(CHMApp.getCurrentEntry().name);
			adapter.replaceAll(bookmarkFile.bookmarks);
		} catch (IOException e) {
			Log.e("BookmarkDialog", "", e);
			Toast.makeText(viewer, 
					"Error add bookmark:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public void saveBookmarks() {
		try {
			manager.saveBookmarkFile(bookmarkFile);
			// Reloading after the save refreshes the adapter from the stored file.
			reloadBookmarks();
		} catch (IOException e) {
			Log.e("BookmarkDialog", "", e);
			Toast.makeText(viewer, 
					"Error save bookmark:" + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public class DeleteClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Bookmark deleted = (Bookmark) v.getTag();
			// Removes the same object from the file's list, since the adapter holds the references
			// copied from it.
			bookmarkFile.bookmarks.remove(deleted);
			saveBookmarks();
		}
	}

	public void addBookmark(View v) {
		Bookmark bookmark = new Bookmark();
		bookmark.name = nameInput.getText().toString();
		bookmark.page = CHMApp.getCurrentEntry().page;
		// Scroll fraction in thousandths: 0.375 of the page becomes 375, which CHMViewer scales
		// back by content height when the bookmark is opened.
		bookmark.position = (int)(viewer.getScrollFraction() * 1000);
		bookmarkFile.bookmarks.add(bookmark);
		saveBookmarks();
	}
}
