/*
 * Dialog that searches the open book for a keyword and lists the matching topics by title and
 * location. Picking one closes the dialog and opens that location in the viewer. A click or Enter
 * first shows a one-row placeholder, then runs the search in a posted task. Results are tied to
 * the book seen at the last show and are cleared when the app's current book has changed.
 */
package au.brivaria.chehalayun;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvador.format.ChmArchive;
import com.zenvador.format.ParserOptions;
import com.zenvador.format.TopicEntry;

import java.util.List;

public class SearchDialog extends Dialog {

    TextView searchInput;
    ListView resultList;
    BindingAdapter<TopicEntry> resultAdapter;
    CheckBox wholeWordBox;
    CHMViewer viewer;

    /**
     * Book captured in show; every search runs against it.
     */
    ChmArchive lastBook;

    public SearchDialog(CHMViewer context) {
        super(context);

        setTitle(R.string.search);

        this.viewer = context;

        this.resultAdapter = new BindingAdapter<TopicEntry>(context, R.layout.search_item,
            new BindingAdapter.ViewBinder<TopicEntry>() {
                @Override
                public void bindView(TopicEntry result, View view) {
                    TextView textTopic = (TextView) view.findViewById(R.id.textTopic);
                    TextView textURL = (TextView) view.findViewById(R.id.textURL);
                    textTopic.setText(result.title);
                    textURL.setText(result.location);
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_dialog);
        searchInput = ((TextView) findViewById(R.id.textSearch));
        resultList = ((ListView) findViewById(R.id.listSearchResult));
        wholeWordBox = (CheckBox) findViewById(R.id.checkBoxWholeWord);
        resultList.setAdapter(resultAdapter);
        Button searchButton = (Button) this.findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSearchClick(view);
            }

        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                boolean handled = false;
                // Acts on the key-down event only, so the matching key-up does not start a second
                // search.
                if (action == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    onSearchClick(view);
                    handled = true;
                }
                return handled;
            }
        });

    }

    private void showCount(int size) {
        // Title becomes the localized search label plus the count, e.g. "Search: 3 found".
        String strTitle = getContext().getString(R.string.search) + ": " + size + " found";
        setTitle(strTitle);
    }

    @Override
    public void show() {
        super.show();
        // Old results belong to another book, so they are dropped when the current book changed.
        // The first show has nothing to compare with and keeps the list.
        if (lastBook != null && lastBook != CHMApp.currentChm)
            resultAdapter.clear();
        lastBook = CHMApp.currentChm;
    }

    public void onSearchClick(final View view) {
        resultAdapter.replaceWithOne(new TopicEntry(getContext().getString(R.string.searching)));
        // Posting defers the search to a later turn of the view's message queue, so the
        // placeholder row can be drawn before the search runs on the same thread.
        view.post(new Runnable() {
            public void run() {
                runSearch();
            }

        });
    }

    public void runSearch() {
        String keyword = searchInput.getText().toString();
        // Fewer than three characters, or no open book, clears the list and shows a count of 0.
        if (keyword.length() < 3 || CHMApp.currentChm == null) {
            if (resultAdapter != null) resultAdapter.clear();
            showCount(0);
            return;
        }
        final ParserOptions options = new ParserOptions();
        options.wholeWord = wholeWordBox.isChecked();
        options.keyword = keyword.trim();
        try {
            // Searches lastBook, set by show, not the book checked just above.
            List<TopicEntry> list = lastBook.search(options);
            showCount(list.size());
            resultAdapter.replaceAll(list);

            // The listener is replaced after each search so that it captures this search's
            // options, whose trimmed keyword is passed to loadPage with the chosen location.
            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TopicEntry result = (TopicEntry) resultList.getItemAtPosition(position);
                    dismiss();

                    viewer.loadPage(CHMApp.getCurrentEntry().name, result.location, options.keyword);
                }
            });
        } catch (Exception e) {
            // Any failure is logged and ends with an empty list and a count of 0.
            Log.e("SearchDialog", "search", e);
            resultAdapter.clear();
            showCount(0);
        }
    }

}
