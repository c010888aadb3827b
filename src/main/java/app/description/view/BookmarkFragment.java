/*
 * Lists the saved bookmarks and lets the user open one. It also has an editing mode where words
 * can be checked and deleted, and it can export or import the list as a UTF-8 plain-text file
 * through the system document picker. Each time reloadBookmarks runs, it reads the list from the
 * activity's bookmark store and hands it to showBookmarks. showBookmarks uses a WordListAdapter
 * for browsing or a SelectableListAdapter for editing, depending on the editing flag. Checked
 * words are kept in selectedItems, which the click listeners and the SelectionListener callbacks
 * update; it decides whether deletion removes the checked words or everything. Export and import
 * start a picker with request codes 1 and 2, and onActivityResult finishes the work.
 */
package app.description.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.activity.BookmarkRecentBaseActivity;
import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;

import app.list.adapter.SelectableListAdapter;
import app.list.adapter.WordListAdapter;

import compat.CompatActivity;

import com.fenvezo.android.wordweb.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BookmarkFragment extends TextListFragment implements SelectableListAdapter.SelectionListener {
    /**
     * One charset is used both for writing exported files and for reading imported ones, so a
     * round trip keeps non-ASCII words intact.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Kept so onDestroy can dismiss a dialog that is still on screen.
     */
    private AlertDialog confirmDialog;
    /**
     * True while the list shows selectable rows. It is public because MenuFragment reads and sets
     * it directly, and showBookmarks forces it to false when there is nothing to show.
     */
    public boolean editing;
    private SelectableListAdapter bookmarkAdapter;
    private WordListAdapter wordListAdapter;
    private View rootView;
    private List<String> bookmarks;
    private ListView listView;
    private TextView emptyView;
    /**
     * Last word tapped, from whichever adapter was active at the time.
     */
    private String selectedText;
    /**
     * Words checked during editing. setupViews creates it fresh, so it is null before then, which
     * is why the callers check it for null.
     */
    private List<String> selectedItems;

    private void exportBookmarks() {
        // The user picks where to create bookmarks.txt; request code 1 sends the result to the
        // export branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "bookmarks.txt");
        startActivityForResult(intent, 1);
    }

    private String bookmarksText() {
        // Holds only the checked words, one per line, and is used while editing.
        return joinLines(selectedItems);
    }

    private void importBookmarks() {
        // Only plain-text documents are offered; request code 2 sends the chosen file to the
        // import branch of onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, 2);
    }

    /**
     * Builds a new adapter on every call, so rows show as checked because selectedItems is passed
     * in, not because an old adapter remembered them. A null or empty list leaves editing mode and
     * shows the empty text instead of the list.
     */
    private void showBookmarks(List<String> bookmarks) {
        boolean hasBookmarks = bookmarks != null && bookmarks.size() > 0;
        if (!hasBookmarks) {
            editing = false;
        }
        // Inside MenuFragment a helper is set and it enables the toolbar item. Otherwise the
        // hosting activity must be a BookmarkRecentBaseActivity, or this cast fails.
        if (helper != null) {
            helper.setToolbarVisible(hasBookmarks);
        }
        else {
            ((BookmarkRecentBaseActivity) getActivity())
                    .setItemsAvailable(hasBookmarks);
        }
        if (hasBookmarks) {
            if (editing) {
                bookmarkAdapter = new SelectableListAdapter(activity, R.layout.listItem, R.id.itemText, bookmarks, this);
                listView.setAdapter(bookmarkAdapter);
                // Passes the current selection so words checked before the rebuild appear checked
                // again.
                bookmarkAdapter.setLists(bookmarks, selectedItems);
                bookmarkAdapter.setNotifyOnChange(true);
            }
            else {
                wordListAdapter = new WordListAdapter(activity, R.layout.listItem, R.id.itemText, bookmarks);
                listView.setAdapter(wordListAdapter);
            }
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void reloadBookmarks() {
        // Reads a fresh list from the store and redraws. It is called after each change so the
        // view matches the store.
        bookmarks = activity.getBookmarkStore()
                .getBookmarks();
        showBookmarks(bookmarks);
    }

    /**
     * In editing mode, cancel and delete-all change the list and then refresh the menu. Delete
     * only opens a confirmation dialog and returns, and unknown ids return without a refresh.
     * Outside editing mode, the edit, export and import ids are handled and any other id is
     * ignored.
     */
    public void handleMenuAction(WordWebBaseActivity activity, int id) {
        if (editing) {
            if (id == R.id.menuCancelEdit) {
                cancelEditing();
                editing = false;
            }
            else if (id == R.id.menuDelete) {
                if (hasBookmarks()) {
                    showClearConfirmDialog(activity);
                    return;
                }
                else {
                    Toast.makeText(activity, getString(R.string.nothingToDelete), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            else if (id == R.id.menuDeleteAll) {
                if (!hasBookmarks()) {
                    Toast.makeText(activity, getString(R.string.nothingToClear), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                else {
                    clearBookmarks();
                }
            }
            else {
                return;
            }
            activity.refreshMenu();
        }
        else {
            if (id == R.id.menuEdit) {
                // The flag is set before the menu refresh so the menu is built for editing mode;
                // startEditing then reloads the list with the selectable adapter.
                editing = true;
                activity.refreshMenu();
                startEditing();
            }
            else if (id == R.id.menuExport) {
                exportBookmarks();
            }
            else if (id == R.id.menuImport) {
                importBookmarks();
            }
        }
    }

    public boolean hasBookmarks() {
        // Asks the store for its count rather than using the in-memory list, so the answer
        // reflects the stored state.
        return activity.getBookmarkStore()
                .countBookmarks() > 0;
    }

    public void cancelEditing() {
        editing = false;
        reloadBookmarks();
    }

    public void startEditing() {
        editing = true;
        reloadBookmarks();
        // Reports how many bookmarks were loaded, for example "Editing 12 bookmarks" when twelve
        // are stored.
        Toast
                .makeText(getActivity(), String.format("Editing %s bookmarks", bookmarks.size()), Toast.LENGTH_SHORT)
                .show();
    }

    public void clearBookmarks() {
        // Empties the whole store without asking; the delete-all menu path calls this directly.
        activity.getBookmarkStore()
                .clearBookmarks();
        reloadBookmarks();
    }

    /**
     * Show an alert dialog asking the user to confirm clearing his bookmarks.
     */
    public void showClearConfirmDialog(CompatActivity activity) {
        // With one or more words checked, the message asks to delete the selection; with none, it
        // asks to delete everything. This matches the branch the positive button takes.
        String title = getString(selectedItems != null && selectedItems.size() > 0 ? R.string.deleteSelectedMessage : R.string.deleteAllMessage);
        confirmDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(title)
                .setTitle(R.string.deleteDialogTitle);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion goes through the editing adapter, so this expects bookmarkAdapter to
                // have been built in editing mode. The list is then reloaded from the store and
                // redrawn.
                if (selectedItems != null && selectedItems.size() > 0) {
                    bookmarkAdapter.removeChecked();
                }
                else {
                    bookmarkAdapter.clearAll();
                }
                bookmarkAdapter.notifyDataSetChanged();
                reloadBookmarks();
                // The menu is refreshed here only if editing ended during the reload, for example
                // when showBookmarks found no bookmarks left and switched editing off.
                if (!editing) {
                    activity.refreshMenu();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker, or a result with no data, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                if (requestCode == 1) {
                    try {
                        // Writes getListText, which is the checked words while editing and every
                        // bookmark otherwise. Failures are only printed to the log.
                        OutputStream os = activity.getContentResolver()
                                .openOutputStream(resultData.getData());
                        if (os != null) {
                            OutputStreamWriter writer = new OutputStreamWriter(os, UTF8);
                            writer.write(getListText());
                            writer.close();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (requestCode == 2) {
                    try {
                        Uri uri = resultData.getData();
                        InputStream inputStream = activity.getContentResolver()
                                .openInputStream(uri);
                        // Stops with an exception if the content resolver returns no stream.
                        Objects.requireNonNull(inputStream);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, UTF8));
                        List<String> importedItems = new ArrayList<>();
                        // Taken once, before reading; each line is compared with this list, not
                        // with lines accepted earlier from the same file.
                        List<String> existingItems = activity.getBookmarkStore()
                                .getBookmarks();
                        String line;
                        int count = 0;
                        while ((line = reader.readLine()) != null) {
                            String trimmed = line.trim();
                            // Skip lines that are too long, too short or already bookmarked
                            if (trimmed.length() < 50 && trimmed.length() > 1) {
                                if (!existingItems.contains(trimmed)) {
                                    importedItems.add(trimmed);
                                    count++;
                                }
                            }
                        }
                        reader.close();
                        // All accepted lines go to the store in one call. count equals
                        // importedItems.size(), so three new words give "Imported 3 bookmarks".
                        activity.getBookmarkStore()
                                .addBookmarks(importedItems);
                        reloadBookmarks();
                        Toast
                                .makeText(activity, String.format("Imported %s bookmarks", count), Toast.LENGTH_SHORT)
                                .show();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onItemChecked(String item) {
        // Skips duplicates so each word appears once in the selection, and does nothing before
        // setupViews has created the list.
        if (selectedItems != null && !selectedItems.contains(item)) {
            selectedItems.add(item);
        }
    }

    @Override
    public void onItemUnchecked(String item) {
        if (selectedItems != null) {
            selectedItems.remove(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no container, or when state is being restored. rootView
        // then stays unset, and setupViews skips its work.
        if (container == null) {
            return null;
        }
        if (savedInstanceState != null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragmentBookmarks, container, false);
        // Loaded here so setupViews can display the bookmarks right away.
        bookmarks = activity.getBookmarkStore()
                .getBookmarks();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses any open confirmation dialog so it does not outlive the fragment, then drops
        // view and data references.
        if (activity != null) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }
            listView = null;
            bookmarks = null;
            emptyView = null;
            bookmarkAdapter = null;
            selectedText = null;
            rootView = null;
            activity = null;
            super.onDestroy();
        }
    }

    @Override
    protected void setupViews() {
        if (rootView == null) {
            return;
        }
        // Each setup starts in browse mode with an empty selection.
        editing = false;
        emptyView = rootView.findViewById(R.id.emptyText);
        listView = rootView.findViewById(R.id.bookmarkList);
        selectedItems = new ArrayList<>();
        // A tap opens the word while browsing and toggles its check while editing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!editing) {
                    selectedText = wordListAdapter.getItem(position);
                    String word = selectedText;
                    WordWebBaseActivity activity = BookmarkFragment.this.activity;
                    // On the tablet home screen the description opens in place. Elsewhere a
                    // DescriptionActivity is started, and FLAG_ACTIVITY_CLEAR_TOP reuses an
                    // existing one in the task by closing the activities above it.
                    if (activity instanceof HomeActivityTablet) {
                        ((HomeActivityTablet) activity).showDescription(word, false, false);
                    }
                    else {
                        Intent intent = new Intent(activity, DescriptionActivity.class);
                        intent.putExtra("wordText", word);
                        intent.putExtra("isBookmark", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
                else {
                    selectedText = bookmarkAdapter.getItem(position);
                    if (selectedItems != null && selectedItems.contains(selectedText)) {
                        onItemUnchecked(selectedText);
                    }
                    else {
                        onItemChecked(selectedText);
                    }
                    // The redraw rebuilds the adapter so the changed check is shown.
                    showBookmarks(bookmarks);
                }
            }
        });
        // A long press while editing checks the word and asks at once to delete the selection.
        // Returning false outside editing leaves the press unhandled.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (editing) {
                    String item = bookmarkAdapter.getItem(position);
                    onItemChecked(item);
                    showClearConfirmDialog((CompatActivity) getActivity());
                    return true;
                }
                return false;
            }
        });
        showBookmarks(bookmarks);
    }

    @Override
    public String getListText() {
        // Text for copying or export: the checked words while editing, otherwise every stored
        // bookmark.
        if (editing) {
            return bookmarksText();
        }
        else {
            List<String> b = activity.getBookmarkStore()
                    .getBookmarks();
            return joinLines(b);
        }
    }
}
