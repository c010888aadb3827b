/*
 * Phone screen with Bookmarks and Recent tabs. selectedTab, 0 or 1 and first read from the intent,
 * decides which fragment showTabContent creates and swaps into the container, and which menu
 * onCreateOptionsMenu inflates. At most one of bookmarkFragment and historyFragment is non-null at
 * a time, and menu actions go to that one. setItemsAvailable stores whether bookmarks exist and
 * enables or disables the Edit item; the stored flag is reapplied whenever the bookmarks menu is
 * rebuilt.
 */
package com.fenvezo.android.wordweb.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import app.description.view.BookmarkFragment;
import app.description.view.HistoryFragment;
import app.description.view.TextListFragment;

import com.fenvezo.android.wordweb.R;

/**
 * The Bookmarks and Recent lists on phones, one tab each.
 */
public class BookmarkRecentBaseActivity extends WordWebBaseActivity {

    private BookmarkFragment bookmarkFragment;
    
    private HistoryFragment historyFragment;
    
    private TabLayout.Tab bookmarksTab;
    
    private MenuItem editItem;
    
    /**
     * Starts true, so Edit is enabled until it is reported otherwise.
     */
    private boolean itemsAvailable = true;

    // Index of the selected tab - bookmarks(0) or recent(1)
    private int selectedTab = 0;
    

    private void showTabContent() {

        // Each call creates a new fragment and nulls the other field, so handlers never reach a
        // fragment that has been replaced.
        final Fragment fragment;
        final String tag;
        
        if (selectedTab == 0) {
            fragment = bookmarkFragment = new BookmarkFragment();
            historyFragment = null;
            tag = "bookmark";
        }
        else {
            fragment = historyFragment = new HistoryFragment();
            bookmarkFragment = null;
            tag = "recent";
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        transaction.replace(R.id.fragmentContainer, fragment, tag);
        // commit is asynchronous, so the new fragment may not be attached yet when the menu is
        // refreshed.
        transaction.commit();
        
        // The menu depends on selectedTab and the current fragment, so it is refreshed after every
        // swap.
        refreshMenu();
    }

    /**
     * Sets the enabled state of the edit item, as the bookmarks list has items or not.
     *
     * @param available <code>true</code> if there are bookmarks
     */
    public void setItemsAvailable(final boolean available) {
        itemsAvailable = available;
        // editItem is null while the Recent or bookmark edit menu is showing; the flag is still
        // kept for the next menu build.
        setMenuItemEnabled(editItem, available);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_bookmark_recent);

        setToolbarTitleResource(0);
        
        // A missing extra gives 0, the Bookmarks tab.
        selectedTab = getIntent().getIntExtra("bookmark_recent_tab_selected", 0);
        
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        
        bookmarksTab = tabLayout.newTab().setText("Bookmarks");
        
        // The second argument selects the tab from the intent. The listener is added afterwards,
        // so this initial selection does not call showTabContent; the call at the end of onCreate
        // does that.
        tabLayout.addTab(bookmarksTab, selectedTab == 0);
        tabLayout.addTab(tabLayout.newTab().setText("Recent"), selectedTab == 1);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Any tab other than bookmarksTab counts as Recent.
                selectedTab = (tab == bookmarksTab) ? 0 : 1;
                showTabContent();
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
        
        showTabContent();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Reset first, so an item from an earlier menu is never enabled later.
        editItem = null;
        
        if (selectedTab == 1) {
            getMenuInflater().inflate(R.menu.history_menu, menu);
        }
        else if (bookmarkFragment != null && bookmarkFragment.editing) {
            getMenuInflater().inflate(R.menu.bookmarks_edit_menu, menu);
        }
        else {
            getMenuInflater().inflate(R.menu.bookmarks_menu, menu);
            editItem = menu.findItem(R.id.menuEdit);
            setMenuItemEnabled(editItem, itemsAvailable);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        
        bookmarkFragment = null;
        historyFragment  = null;
        bookmarksTab     = null;
        editItem         = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        final int id = item.getItemId();
        
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.menuCopyList) {
            
            // Copies the visible tab's list; empty text shows a toast naming that list instead.
            final TextListFragment list = selectedTab == 0 ? bookmarkFragment : historyFragment;
            final String text = list.getListText();
            
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, getString(selectedTab == 1 ? R.string.emptyRecent : R.string.emptyBookmarks),
                    Toast.LENGTH_SHORT).show();
            }
            else {
                copyOrShareList(text, false);
            }
        }
        else if (id == R.id.menuClearRecent) {
            historyFragment.confirmClear();
        }
        else if (bookmarkFragment != null) {
            bookmarkFragment.handleMenuAction(this, id);
        }
        
        // Returns true for every item, so the superclass never handles one.
        return true;
    }
}
