/*
 * Shows two tabs and swaps a BookmarkFragment or a HistoryFragment into a container managed by the
 * tablet activity's search fragment manager. selectedTab records which tab is showing. Each tab
 * change creates a new child fragment, registers this class as its helper, and replaces the
 * container's contents. Menu commands from the activity arrive in onMenuItemSelected and go to the
 * active child, while the children call setToolbarVisible and setNavigationEnabled to enable the
 * activity's menu items. setupViews must set fragmentManager before setupTabs runs, and several
 * methods cast the activity to HomeActivityTablet.
 */
package app.description.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;

import compat.CompatActivity;

import com.fenvezo.android.wordweb.R;

/**
 * Tabbed menu with Bookmarks and Recent tabs.
 */
public class MenuFragment extends BaseFragment {
    /**
     * New child fragments are created on every tab switch, so these fields hold only the latest
     * one and are null before that tab is first shown.
     */
    private HistoryFragment recentFragment;
    private BookmarkFragment bookmarkFragment;
    private FragmentManager fragmentManager;
    /**
     * 0 means the Bookmarks tab and 1 the Recent tab.
     */
    private int selectedTab = 0;
    private View rootView;
    private TabLayout tabLayout;
    TabLayout.Tab bookmarksTab;
    TabLayout.Tab recentTab;

    private void confirmClearRecent() {
        recentFragment.confirmClear();
    }

    private void showFragment(Fragment fragment, String tag) {
        // replace removes whatever child was in the container, so only one tab's fragment is
        // attached at a time.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment, tag);
        ft.commit();
    }

    private void onTabSelected(TabLayout.Tab tab) {
        // Any tab other than bookmarksTab maps to 1; the child is then rebuilt and the activity
        // menu refreshed to match the new tab.
        selectedTab = (tab == bookmarksTab) ? 0 : 1;
        setupTabs();
        ((CompatActivity) getActivity()).refreshMenu();
    }

    private void setupTabs() {
        // Tabs and the listener are created only once; later calls go straight to swapping the
        // child. The bookmarks tab is added as selected before the listener is attached, so that
        // first selection does not call onTabSelected.
        if (tabLayout == null) {
            tabLayout = rootView.findViewById(R.id.tabLayout);
            bookmarksTab = tabLayout.newTab()
                    .setText("Bookmarks");
            recentTab = tabLayout.newTab()
                    .setText("Recent");
            tabLayout.addTab(bookmarksTab, true);
            tabLayout.addTab(recentTab);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    MenuFragment.this.onTabSelected(tab);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        }
        TextListFragment fragment;
        String tag;
        // A fresh child fragment is built each time, with this fragment as its helper.
        if (selectedTab == 0) {
            bookmarkFragment = new BookmarkFragment();
            bookmarkFragment.setHelper(this);
            fragment = bookmarkFragment;
            tag = "bookmark";
        }
        else {
            recentFragment = new HistoryFragment();
            recentFragment.setHelper(this);
            fragment = recentFragment;
            tag = "recent";
        }
        showFragment(fragment, tag);
    }

    public void startBookmarkEditing() {
        bookmarkFragment.startEditing();
    }

    public void setEditing(boolean editing) {
        // Sets the child's flag directly without reloading its list, and does nothing when no
        // bookmark fragment exists yet.
        if (bookmarkFragment != null) {
            bookmarkFragment.editing = editing;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupTabs();
        // setupTabs first shows the tab stored in selectedTab. If Recent was stored, or the store
        // is empty, selecting recentTab fires the listener, which sets selectedTab to 1 and swaps
        // in the history list.
        if (1 == selectedTab || activity.getBookmarkStore()
                .countBookmarks() == 0) {
            recentTab.select();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragmentTabs, container, false);
        // On the tablet home screen the header bar is hidden.
        if (getActivity() instanceof HomeActivityTablet) {
            rootView.findViewById(R.id.headerBar)
                    .setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (activity != null) {
            activity = null;
            super.onDestroy();
        }
    }

    @Override
    protected void setupViews() {
        // Assumes the host is HomeActivityTablet; showFragment needs the fragmentManager stored
        // here.
        HomeActivityTablet activity = ((HomeActivityTablet) this.activity);
        fragmentManager = activity.getSearchFragmentManager();
    }

    public void setToolbarVisible(boolean visible) {
        ((HomeActivityTablet) activity).setFavoriteItemEnabled(visible);
    }

    public void setNavigationEnabled(boolean enabled) {
        ((HomeActivityTablet) activity).setHistoryItemEnabled(enabled);
    }

    /**
     * The copy-list id is answered for whichever tab is showing, with a toast when the text is
     * empty or that tab's fragment does not exist. Other ids go to the bookmark fragment only on
     * the bookmarks tab, and the clear-recent id is acted on only on the recent tab.
     */
    public void onMenuItemSelected(WordWebBaseActivity activity, int id) {
        if (id == R.id.menuCopyList) {
            String text = null;
            if (bookmarkFragment != null && isBookmarkTab()) {
                text = bookmarkFragment.getListText();
            }
            else if (recentFragment != null && isRecentTab()) {
                text = recentFragment.getListText();
            }
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this.activity, getString(isRecentTab() ? R.string.emptyRecent : R.string.emptyBookmarks), Toast.LENGTH_SHORT)
                        .show();
            }
            else {
                this.activity.copyOrShareList(text, false);
            }
        }
        else {
            if (bookmarkFragment != null && isBookmarkTab()) {
                bookmarkFragment.handleMenuAction(activity, id);
            }
        }
        if (isRecentTab()) {
            if (id == R.id.menuClearRecent) {
                confirmClearRecent();
            }
        }
    }

    public boolean isBookmarkTab() {
        return selectedTab == 0;
    }

    public boolean isEditing() {
        // False when no bookmark fragment has been created yet.
        return bookmarkFragment != null && bookmarkFragment.editing;
    }

    public boolean isRecentTab() {
        return selectedTab == 1;
    }
}
