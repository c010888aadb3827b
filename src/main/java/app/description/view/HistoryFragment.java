/*
 * Shows the words kept by RecentStore as a tappable list, and lets the user wipe them after a
 * confirmation dialog. onCreateView inflates the layout into mainView. setupViews reads the stored
 * entries into words and passes them to updateList, which switches between the list and an
 * empty-text view. Tapping a row looks the word up in place on the tablet home screen, or starts
 * DescriptionActivity otherwise. confirmClear opens a dialog whose positive button runs
 * reloadEntries, and getListText joins whatever words currently holds.
 */
package app.description.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;

import app.store.RecentStore;

import app.list.adapter.WordListAdapter;
import model.HistoryEntry;
import com.fenvezo.android.wordweb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of previously viewed recent words, with an option to clear
 * the list.
 *
 * <p>Backed by {@link RecentStore}; selecting an entry opens the definition for
 * that word.</p>
 */
public class HistoryFragment extends TextListFragment {

    /**
     * Set only by onCreateView; setupViews returns early while it is null, so no views are looked
     * up when no layout was inflated.
     */
    private View mainView;
    private ListView wordListView;
    /**
     * Raw store entries; only their words are copied into words, which feeds both the adapter and
     * getListText.
     */
    private List<HistoryEntry> recentEntries;
    private RecentStore recentStore;
    private WordListAdapter wordListAdapter;
    private String selectedWord;
    private List<String> words;
    private TextView emptyView;
    private androidx.appcompat.app.AlertDialog dialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without a container there is nothing to attach to, so no view is built and mainView stays
    // null.
    if (container == null) {
      return null;
    }
    boolean isRecreated = savedInstanceState != null;
    // A fragment restored from saved state also gets no view, which leaves mainView null and turns
    // setupViews into a no-op.
    if (isRecreated) {
      return null;
    }
    View view = inflater.inflate(R.layout.historyFragment, container, false);
    mainView = view;
    return view;
  }

    @Override
    public void onDestroy() {
    // Releases references only while activity is still set; when it is already null the method
    // returns at once, before super.onDestroy.
    if(activity==null) return;
        words = null;
        recentEntries = null;
        wordListView = null;
        recentStore = null;
        wordListAdapter = null;
        emptyView = null;
        selectedWord = null;
        mainView = null;
        dialog = null;
        activity = null;
        super.onDestroy();
    }

    @Override
    protected void setupViews() {
        if(mainView==null) return;
        emptyView = (TextView) mainView.findViewById(R.id.emptyText);
        wordListView = (ListView) mainView.findViewById(R.id.historyList);
        // A fresh RecentStore is created on every setup, bound to the current activity.
        recentStore = new RecentStore(activity);
        recentEntries = recentStore.getRecents();
        // When getRecents returns null, words keeps its earlier value (null on first setup), and
        // updateList then shows the empty text.
        if(recentEntries!=null) {
            words=new ArrayList<String>();
            // Store order is kept: entries for "cat" then "dog" give words ["cat", "dog"].
            for(HistoryEntry en:recentEntries)  words.add(en.getWord());
        }
        updateList(words);
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the word from the adapter at the tapped position, so it matches the row
                // that was drawn.
                selectedWord = wordListAdapter.getItem(position);
                String word=selectedWord;
                // The tablet screen shows definitions beside the list, so it calls lookUp instead
                // of opening a new screen.
                if(activity instanceof HomeActivityTablet) {
                    ((HomeActivityTablet)activity).lookUp(word);
                } else {
                    Intent intent = new Intent(activity, DescriptionActivity.class);
                    intent.putExtra("wordText", word);
                    // CLEAR_TOP reuses an existing DescriptionActivity in the task and drops the
                    // activities above it, rather than stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    private void reloadEntries() {
        // The store is cleared first, so the query that follows reads the emptied store.
        recentStore.clearRecents();
        recentEntries = recentStore.queryRecents();
        // After a non-null query, words becomes a new empty list, so updateList shows the empty
        // text and getListText has nothing to join.
        if(recentEntries!=null) words=new ArrayList<String>();
        updateList(words);
    }


    private void updateList(List<String> wordEntries)  {
      // A null list and an empty list both count as having no entries.
      boolean hasEntries = (wordEntries != null && wordEntries.size() > 0);
      // On tablets, navigation is enabled only when there are words to show.
      if(activity instanceof HomeActivityTablet)  helper.setNavigationEnabled(hasEntries);
      if (hasEntries) {
          // Each update builds a new adapter instead of refilling the old one; the row click
          // listener reads from this field.
          wordListAdapter = new WordListAdapter(activity, R.layout.historyRow, R.id.historyItemText, wordEntries);
            wordListAdapter.setNotifyOnChange(true);
            wordListView.setAdapter(wordListAdapter);
            wordListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            wordListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showClearDialog() {
      dialog = null;
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.clearHistoryPrompt)
               .setTitle(R.string.clearHistoryLabel)
        .setPositiveButton(R.string.clearLabel, new DialogInterface.OnClickListener() {
            // Entries are cleared only from the positive button; the negative button just
            // dismisses.
            public void onClick(DialogInterface dialog, int id) {
                reloadEntries();
            }
        })
        .setNegativeButton(R.string.cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The field keeps the most recently shown dialog, replacing any earlier one.
        dialog = builder.create();
      dialog.show();
    }

    @Override
    public String getListText() {
        // Built from the in-memory words, so it reflects the last setup or clear rather than
        // reading the store again.
        return joinLines(words);
    }

    /**
     * Only asks for confirmation; nothing is deleted until the dialog's positive button is
     * pressed.
     */
    public void confirmClear() {
       showClearDialog();
    }
}
