/*
 * Robolectric tests that install the dictionary on a simulated device, start the phone home screen
 * and drive the bookmark and recent-word lists through menus, row clicks, confirm dialogs and a
 * scripted document picker. Rows are read from the list adapters and cross-checked against
 * BookmarkStore and RecentStore. Started activities are only recorded by Robolectric, so each
 * helper builds the next screen from the intent it recorded and then idles the main looper.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.fenvezo.android.wordweb.activity.BookmarkRecentBaseActivity;
import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.list.adapter.SelectableListAdapter;
import app.store.RecentStore;
import model.HistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private HomeActivity home;

    @Before
    public void installDictionary() {
        // prepareDevice must come first: it mounts 100 MB of storage, runs background tasks in
        // line and closes any dictionary an earlier test left open. installAndStart then asserts
        // that the launcher chose HomeActivity.
        prepareDevice(100);
        home = installAndStart(HomeActivity.class).get();
        // Drains posted main-thread work so the home screen is settled before a test touches it.
        idle();
    }

    @Test
    public void wordBookmarkedOnItsDefinitionPageIsListedAndOpensFromTheList() {
        DescriptionActivity page = lookUp("quick");
        // The bookmark is toggled from the definition page's menu, and idle runs any work it
        // posted before the lists are opened.
        shadowOf(page).clickMenuItem(R.id.bookmarkMenuItem);
        idle();

        BookmarkRecentBaseActivity lists = openLists(R.id.action_bookmarks);
        ListView list = lists.findViewById(R.id.bookmarkList);
        // rows reads the adapter, so this checks the list's data rather than the drawn views.
        assertEquals(Arrays.asList("quick"), rows(list));

        // Tapping a row must start DescriptionActivity with the word in the wordText extra.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("quick", opened.getStringExtra("wordText"));

        // the toggle takes it off again
        shadowOf(page).clickMenuItem(R.id.bookmarkMenuItem);
        // A fresh list activity is built to see the change; with the only bookmark gone, its
        // emptyText must be visible.
        lists = openLists(R.id.action_bookmarks);
        assertEquals(View.VISIBLE, lists.findViewById(R.id.emptyText).getVisibility());
    }

    @Test
    public void checkedBookmarksAreDeletedAfterTheConfirmDialog() {
        // The three bookmarks are written straight to the store, without going through the UI.
        home.getBookmarkStore().addBookmarks(Arrays.asList("big", "small", "night"));
        BookmarkRecentBaseActivity lists = openLists(R.id.action_bookmarks);
        ListView list = lists.findViewById(R.id.bookmarkList);

        // Edit mode announces the count in a toast, and the two item clicks then check rows 0 and
        // 2 (big and night) instead of opening them.
        shadowOf(lists).clickMenuItem(R.id.menuEdit);
        idle();
        assertEquals("Editing 3 bookmarks", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        shadowOf(lists).clickMenuItem(R.id.menuDelete);
        AlertDialog confirm = latestAlert();
        assertEquals("Delete the selected bookmarks?", messageOf(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        // The checked words must leave both the shown list and the store, so only small remains.
        assertEquals(Arrays.asList("small"), rows(list));
        assertEquals(Arrays.asList("small"), home.getBookmarkStore().getBookmarks());

        // the list handed in is the one shown
        ((SelectableListAdapter) list.getAdapter()).setLists(new ArrayList<>(Arrays.asList("night", "day")), new ArrayList<>());
        // setLists shows the handed-in list as it is, order included.
        assertEquals(Arrays.asList("night", "day"), rows(list));
    }

    @Test
    public void exportedBookmarksImportBackSkippingKnownWordsAndBadLines() throws Exception {
        home.getBookmarkStore().addBookmarks(Arrays.asList("big", "small"));
        BookmarkRecentBaseActivity lists = openLists(R.id.action_bookmarks);
        File file = new File(app().getFilesDir(), "bookmarks.txt");

        // Export starts ACTION_CREATE_DOCUMENT; answer returns a document backed by bookmarks.txt,
        // which must then hold the words joined by newlines, with no trailing newline.
        shadowOf(lists).clickMenuItem(R.id.menuExport);
        answer(lists, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("big\nsmall", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        home.getBookmarkStore().removeBookmark("big");
        // Import input: big (removed, so new), small (already stored, skipped), x and fifty y's
        // (not imported), night (new). Hence 2 imported, appended after small in file order.
        Files.write(file.toPath(), ("big\nsmall\nx\n" + "y".repeat(50) + "\nnight\n").getBytes(StandardCharsets.UTF_8));
        shadowOf(lists).clickMenuItem(R.id.menuImport);
        answer(lists, Intent.ACTION_OPEN_DOCUMENT, file);

        assertEquals("Imported 2 bookmarks", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("small", "big", "night"), rows(lists.findViewById(R.id.bookmarkList)));
    }

    @Test
    public void recentListsWordsLookedUpNewestFirstAndClearsAfterConfirm() {
        // big is looked up twice, yet the list holds it once, at the top, giving big, small, run.
        lookUp("run");
        lookUp("big");
        lookUp("small");
        lookUp("big");
        BookmarkRecentBaseActivity lists = openLists(R.id.action_recent);
        ListView list = lists.findViewById(R.id.historyList);
        assertEquals(Arrays.asList("big", "small", "run"), rows(list));

        // Clearing must hide the list, show emptyText and empty the store, which a new RecentStore
        // confirms.
        shadowOf(lists).clickMenuItem(R.id.menuClearRecent);
        AlertDialog confirm = latestAlert();
        assertEquals("Clear the list of recent words?", messageOf(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, lists.findViewById(R.id.emptyText).getVisibility());
        assertEquals(0, new RecentStore(app()).countRecents());
    }

    @Test
    public void recentWordsAreTrimmedOnceTheListHolds210() {
        RecentStore store = new RecentStore(app());
        // There are 211 adds, w0 to w210. The store keeps the newest 200, so w210 comes first and
        // w11 last, and w0 to w10 are dropped.
        for (int i = 0; i <= 210; i++) {
            store.addRecent("w" + i, 0);
        }
        List<HistoryEntry> recents = store.queryRecents();
        assertEquals(200, recents.size());
        assertEquals("w210", recents.get(0).getWord());
        assertEquals("w11", recents.get(199).getWord());
    }

    /** Plays the document picker: it hands back a document backed by a file of the files dir. */
    private static void answer(Activity activity, String action, File file) throws Exception {
        // The activity must have started the picker with the expected action; the result is
        // delivered against that same request intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The document URI is registered on the shadow content resolver with a stream on the real
        // file, so the app's reads or writes reach bookmarks.txt.
        Uri document = Uri.parse("content://documents/" + file.getName());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            // Export writes, so an output stream is registered; import reads, so an input stream
            // is.
            resolver.registerOutputStream(document, new FileOutputStream(file));
        } else {
            resolver.registerInputStream(document, new FileInputStream(file));
        }
        // RESULT_OK with the URI as data completes the picker, and idle runs the work that
        // follows.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }

    private DescriptionActivity lookUp(String word) {
        // The search box is found by type anywhere in the home window; setQuery with submit true
        // acts as a search submission.
        SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
        search.setQuery(word, true);
        idle();
        // The definition page is built by hand from the recorded intent, after checking that the
        // intent targets DescriptionActivity.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), intent.getComponent().getClassName());
        DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
        idle();
        return page;
    }

    /**
     * Both list menu items are followed the same way: the recorded intent is used to build
     * BookmarkRecentBaseActivity.
     */
    private BookmarkRecentBaseActivity openLists(int menuItem) {
        shadowOf(home).clickMenuItem(menuItem);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        BookmarkRecentBaseActivity lists = Robolectric.buildActivity(BookmarkRecentBaseActivity.class, intent).setup().get();
        idle();
        return lists;
    }

    private static List<String> rows(ListView list) {
        List<String> words = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is String.valueOf its adapter item; a list without an adapter gives an empty
        // list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            words.add(String.valueOf(adapter.getItem(i)));
        }
        return words;
    }
}
