/*
 * Drives the tablet home screen: a tab strip swaps a lookup fragment (tab 0) or a search-results
 * fragment (tab 1) into the tab area, a description fragment tagged "description" shows word
 * entries beside it, and an overlay container shows the menu or settings fragments on top. The
 * search field is the hub: its text watcher pushes every edit into the current tab fragment, and
 * its focus listener and submitQuery switch the active search state on and off. currentFragment
 * and overlayFragment are static, so they outlive a single activity instance. onResume posts
 * message 2 after 100 ms, and handleUiMessage then restores the search text and the last shown
 * definition.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.util.EditTextBackEvent;

import app.description.view.GeneralSettingsFragment;
import app.description.view.MenuFragment;
import app.description.view.SearchFragment;
import app.description.view.SettingsFragment;
import app.description.view.WordDescriptionFragment;
import app.description.view.WordSearchFragment;
import app.dictionary.SearchFilters;
import app.dictionary.SettingsStore;
import app.licence.DeviceInfo;
import helper.EditTextImeBackListener;
import app.licence.UiUtil;

import com.fenvezo.android.wordweb.R;

/**
 * The main activity for tablets.
 */
public class HomeActivityTablet extends BaseSearchActivity {

    /**
     * Fragment now in the tab area; its runtime type, SearchFragment or WordSearchFragment,
     * decides where queries go and which options menu onCreateOptionsMenu inflates.
     */
    private static Fragment currentFragment;
    
    /**
     * Fragment currently shown in the overlay container, or null when there is none; closeOverlay
     * removes it and resets this to null.
     */
    private static Fragment overlayFragment;
    
    /**
     * These four items are assigned only in onCreateOptionsMenu, when the inflated menu contains
     * them. Apart from onDestroy, they are not cleared when a different menu replaces that one.
     */
    private MenuItem forwardItem;
    
    private MenuItem backItem;
    
    private MenuItem historyItem;
    
    private MenuItem favoriteItem;
    
    /**
     * True when the activity was recreated from saved state; handleUiMessage then does not raise
     * the keyboard.
     */
    private boolean restoredState;

    /**
     * Set in onCreate; on the search tab it makes handleUiMessage submit the restored query.
     */
    private boolean lookupPending;
    
    private EditTextBackEvent searchEditText;
    
    private View clearButton;
    
    private View filterPanel;
    
    private View suggestionPanel;
    
    private View overlayContainer;
    
    /**
     * Non-null only while a MenuFragment is the overlay; onCreateOptionsMenu and
     * onOptionsItemSelected branch on it.
     */
    private MenuFragment menuFragment;
    
    /**
     * Same instance as currentFragment while the lookup tab is shown, and null on the search tab.
     */
    private WordSearchFragment lookupFragment;
    
    /**
     * Word most recently passed to showDescription; onReferenceChanged falls back to it when no
     * description fragment exists yet.
     */
    private String lastLookupWord;
    
    // Set when the search options were opened while the search panel was visible
    private boolean pendingReturn;

    // Current description fragment
    private WordDescriptionFragment descriptionFragment = null;

    // Index of the selected tab - lookup(0) or search(1)
    private int selectedTab = 0;
    

    /**
     * Sets the search fragment into active mode.
     * <p>
     * Used only when the selected tab is <em>Search</em> and shows a search results list.
     * </p>
     *
     * @param active <code>true</code> if search is active, <code>false</code> if not
     */
    private void setSearchActive(final boolean active) {
        
        // The results list exists only on the search tab; the filter panel is shown when
        // activating there, but deactivating does not hide it.
        if (currentFragment instanceof SearchFragment) {

            ((SearchFragment)currentFragment).setResultsVisible(active);
            
            if (active) {
                filterPanel.setVisibility(View.VISIBLE);
            }
        }

        suggestionPanel.setVisibility(!active ? View.GONE : View.VISIBLE);

        // Selecting all means the next keystroke replaces the old query instead of appending to
        // it.
        searchEditText.selectAll();
        
        // Clearing focus fires the focus listener, which calls onSearchStopped and so this method
        // again; that nested call finds no focus left to clear, so the recursion stops after one
        // level.
        if (!active) {
            searchEditText.clearFocus();
        }

        if (lookupFragment != null) {
            lookupFragment.hideSuggestionsPanel();
        }
    }

    private void submitQuery() {

        // The trimmed text becomes searchText, so "  cat " is sent as "cat".
        searchText = searchEditText.getText().toString().trim();
        
        // Hides the keyboard and deactivates the search panel before the query runs.
        onSearchStopped();
        
        // The query goes to whichever fragment type is in the tab area; any other type receives
        // nothing.
        if (currentFragment instanceof WordSearchFragment) {
            ((WordSearchFragment)currentFragment).submitQuery(searchText);
        }
        else if (currentFragment instanceof SearchFragment) {
            ((SearchFragment)currentFragment).search(searchText);
        }
        
        checkEmptyText(searchText);
    }
    
    private void resetAndFocus() {

        closeOverlay();
        
        // The keyboard is raised only once the activity has started and no search is pending.
        if (!hasPendingSearch && started) {
            showKeyboardFor(currentActivity, searchEditText);
        }
    }
    
    /**
     * Closes the overlay container if displayed.
     */
    private void closeOverlay() {

        overlayContainer.setVisibility(View.GONE);
        
        if (overlayFragment != null) {

            final FragmentTransaction transaction = appFragmentManager.beginTransaction();
            
            transaction.remove(overlayFragment);
            transaction.commit();
            
            overlayFragment = null;
        }
        
        // The drawer indicator follows simple mode again once the overlay is gone.
        drawerToggle.setDrawerIndicatorEnabled(!simpleMode);
        
        // Leaving the menu overlay: forget the fragment, resync the drawer and let the description
        // refresh its back and forward state.
        if (menuFragment != null) {

            menuFragment = null;
            syncDrawerState();
            if (descriptionFragment != null) {
                descriptionFragment.updateNavigation();
            }
        }
        
        // Returns focus to the field when the options were opened from a visible search panel. The
        // flag is then cleared, so this happens only once per opening.
        if (pendingReturn) {
            focusSearchField();
        }
        
        pendingReturn = false;
    }

    private void setupSearchField() {

        clearButton = findViewById(R.id.clear_button);
        searchEditText = (EditTextBackEvent) findViewById(R.id.search_edit_text);

        // On Samsung devices the search tab adds the visible-password variation to no-suggestions,
        // while the lookup tab uses no-suggestions alone; showTabContent switches between the same
        // two values.
        if (DeviceInfo.isSamsung) {
            searchEditText.setInputType(selectedTab == 0 ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        searchEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
        });

        searchEditText.setFocusable(true);
        searchEditText.setSelectAllOnFocus(true);
        searchEditText.setHint(getString(R.string.search_hint));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                // Both the Search and Go keyboard actions submit; returning true consumes the
                // action, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    submitQuery();
                    return true;
                }
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                
                // Unlike submitQuery, the watcher stores the raw, untrimmed text.
                searchText = s.toString();
                
                if (currentFragment instanceof SearchFragment) {
                    ((SearchFragment)currentFragment).setQuery(searchText);
                }

                if (currentFragment instanceof WordSearchFragment) {
                    ((WordSearchFragment)currentFragment).onQueryChanged(searchText);
                }

                // Any edit marks the description as no longer showing its entry, so getSearchWord
                // prefers the typed text.
                if (descriptionFragment != null) {
                    descriptionFragment.showingEntry = false;
                }
                
                checkEmptyText(searchText);

                // The clear button is visible only while there is text to clear.
                clearButton.setVisibility(searchText.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Do nothing
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Losing focus stops the search. Gaining focus only activates the panel; this
                // listener does not itself show the keyboard.
                if (!hasFocus) {
                    onSearchStopped();
                }
                else {
                    setSearchActive(hasFocus);
                }
            }
        });
        
        clearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                // Empties the field (the watcher then pushes "" to the tab fragment), refocuses it
                // and raises the keyboard.
                searchEditText.setText("");
                focusSearchField();
                showKeyboardFor(currentActivity, searchEditText);
                clearButton.setVisibility(View.GONE);
            }
        });
    }
    
    private void showKeyboardFor(final Context activity, final EditText editText) {

        if (editText != null && activity != null) {

            // The keyboard is shown only when the field already has focus. Otherwise this call
            // only requests focus, and the focus listener activates the search panel.
            if (searchEditText.hasFocus()) {
                
                searchEditText.selectAll();
                
                final InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                
                // Shows the keyboard for the editText argument, although the focus test above and
                // the selection use searchEditText.
                imm.showSoftInput(editText, 0);

                setSearchActive(true);
            }
            else {
                searchEditText.requestFocus();
            }
        }
    }
    
    /**
     * Shows the overlay container with the given fragment instance.
     *
     * @param fragment the fragment instance
     */
    private void showOverlay(final Fragment fragment) {

        // Hides the keyboard and deactivates the search first, so the overlay is not drawn under
        // an open keyboard.
        onSearchStopped();

        // Acts as a toggle: when an overlay is already visible it is closed, and the fragment
        // passed in is never added.
        if (overlayContainer.getVisibility() == View.VISIBLE) {
            closeOverlay();
        }
        else {
            overlayFragment = fragment;

            final FragmentTransaction transaction = appFragmentManager.beginTransaction();
            transaction.replace(R.id.overlay_content, fragment);
            transaction.commit();
            // Runs the replace at once, so the fragment is attached before the container becomes
            // visible.
            appFragmentManager.executePendingTransactions();
            overlayContainer.setVisibility(View.VISIBLE);

            drawerToggle.setDrawerIndicatorEnabled(!simpleMode);
        }
    }

    private void showTabContent(final boolean showKeyboard) {

        final String tag;
        
        if (selectedTab == 0) {
            
            if (DeviceInfo.isSamsung && searchEditText != null) {
                searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            // A fresh fragment is built every time a tab is shown, and lookupFragment aliases it
            // so other methods can reach the lookup view.
            currentFragment = lookupFragment = new WordSearchFragment();
            tag = "lookup";
            filterPanel.setVisibility(View.GONE);
        }
        else {
            currentFragment = new SearchFragment();
            // Relies on lookupFragment still holding the previous lookup fragment; onCreate shows
            // tab 0 first, so it is set before the first switch to the search tab.
            lookupFragment.hideSuggestionsPanel();

            lookupFragment = null;
            tag = "search";
            filterPanel.setVisibility(View.VISIBLE);
            
            if (DeviceInfo.isSamsung && searchEditText != null) {
                searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }

        final FragmentTransaction mainTransaction = appFragmentManager.beginTransaction();
        
        // The tag, "lookup" or "search", names the fragment in the fragment manager.
        mainTransaction.replace(R.id.tab_content, currentFragment, tag);
        mainTransaction.commit();
        
        closeOverlay();
        // Executed synchronously so restoreSearch below finds the new fragment attached.
        appFragmentManager.executePendingTransactions();
        
        // The options menu depends on the fragment type and is rebuilt for the new tab.
        supportInvalidateOptionsMenu();
        
        if (currentFragment == lookupFragment) {
            // Carries the current search text into the freshly created lookup fragment.
            lookupFragment.restoreSearch(searchText);
        }
        
        if (showKeyboard) {
            showKeyboardFor(currentActivity, searchEditText);
        }
    }
    
    private void refreshTab() {
        
        closeOverlay();

        if (selectedTab != 0) {
            // On the search tab, runSearch is called before the new SearchFragment replaces the
            // old one.
            runSearch();
        }
        
        showTabContent(false);
    }
    
    /**
     * Sets the enabled state of the favorite item on the options menu.
     *
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public void setFavoriteItemEnabled(final boolean enabled) {
        // setMenuItemEnabled receives whatever the field holds, including null before the matching
        // menu has been inflated.
        setMenuItemEnabled(favoriteItem, enabled);
    }
    
    /**
     * Sets the enabled state of the back item on the options menu.
     *
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public void setBackItemEnabled(final boolean enabled) {
        setMenuItemEnabled(backItem, enabled);
    }
    
    /**
     * Sets the enabled state of the forward item on the options menu.
     *
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public void setForwardItemEnabled(final boolean enabled) {
        setMenuItemEnabled(forwardItem, enabled);
    }
    
    /**
     * Sets the enabled state of the clear items on the options menu.
     *
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public void setHistoryItemEnabled(final boolean enabled) {
        setMenuItemEnabled(historyItem, enabled);
    }

    public FragmentManager getSearchFragmentManager() {
        return appFragmentManager;
    }
    
    public View getFilterPanel() {
        return filterPanel;
    }
    
    @Override
    protected void handleUiMessage(final Message msg) {

        if (msg.what == 2) {
            
            // Queued copies of message 2 are dropped, so several resumes in quick succession
            // restore only once.
            uiHandler.removeMessages(2);
            
            setSearchText(lastIntentWord);
            
            // A word set on DictionaryDatabase.currentWord wins over the last definition saved in
            // settings. It is then cleared, so it is shown once.
            String wordToLookup = settingsStore.getLastDefinition();

            if (DictionaryDatabase.currentWord != null) {
                wordToLookup = DictionaryDatabase.currentWord;
            }

            DictionaryDatabase.currentWord = null;

            // On the lookup tab an empty word falls back to running the restored query. For
            // example, with no saved definition and lastIntentWord "run", the field shows "run"
            // and the lookup fragment receives it.
            if (selectedTab == 0) {
                
                if (TextUtils.isEmpty(wordToLookup)) {
                    submitQuery();
                }
                else {
                    showDescription(wordToLookup, false, false);
                }
            }
            else {

                // On the search tab the query is rerun while lookupPending is set, and a
                // definition is still shown beside the results when one is known.
                if (lookupPending) {
                    submitQuery();
                }
                
                if (!TextUtils.isEmpty(wordToLookup)) {
                    showDescription(wordToLookup, false, false);
                }
            }
                
            // The keyboard comes up only in full mode on a fresh start, not after state
            // restoration.
            if (!simpleMode && !restoredState) {
                showKeyboardFor(currentActivity, searchEditText);
            }
        }
    }

    public void onSearchOptionsChanged() {

        // Read before closeOverlay, which resets pendingReturn.
        final boolean needUpdate = pendingReturn;
        
        closeOverlay();
        
        // The saved definition settings are applied to the filters before any search reruns.
        SearchFilters.applySettings(settingsStore.loadDefinitionSettings());

        if (currentFragment instanceof SearchFragment) {
            
            // When the options were opened from a visible search panel, the search is not rerun.
            // The keyboard is raised instead, on a field that closeOverlay has already refocused.
            if (!needUpdate) {
                ((SearchFragment)currentFragment).search(searchText);
            }
            
            if (needUpdate) {
                showKeyboardFor(currentActivity, searchEditText);
            }
        }
    }

    public void onReferenceChanged() {
        
        closeOverlay();

        // Called after the overlay is closed, before any lookup below.
        restartIfSettingsChanged();

        // Word choice: the description's current word, or else lastLookupWord; if that is empty,
        // the search text. For example, with no description and lastLookupWord null, searchText
        // "tree" is reloaded.
        final String currentWord = descriptionFragment != null ?
            descriptionFragment.getCurrentWord() : lastLookupWord;
            
        String wordToLookup = !TextUtils.isEmpty(currentWord) ? currentWord : searchText;
        
        // The tab fragment always re-queries with the search text, independent of the word chosen
        // for the description.
        if (currentFragment instanceof WordSearchFragment) {
            ((WordSearchFragment)currentFragment).searchFor(searchText);
        }
        else if (currentFragment instanceof SearchFragment) {
            ((SearchFragment)currentFragment).search(searchText);
        }

        // Reload is true so the description is refreshed for the changed references.
        showDescription(wordToLookup, false, true);
    }

    public void focusSearchField() {
        searchEditText.requestFocus();
        searchEditText.selectAll();
    }
    
    /**
     * Inserts the given string into the search text field at the cursor location.
     *
     * @param text the text to insert
     */
    public void insertText(final String text) {
        
        if (searchEditText != null) {
            
            final int start = searchEditText.getSelectionStart();
            final int end   = searchEditText.getSelectionEnd();
            
            final Editable editable = searchEditText.getText();
            // Math.min and Math.max order a backwards selection. With "cat" and "at" selected,
            // inserting "ow" gives "cow".
            editable.replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
            
            // Collapses the selection to a caret at its end point after the replacement.
            searchEditText.setSelection(searchEditText.getSelectionEnd(), searchEditText.getSelectionEnd());
        }
        
        // checkEmptyText receives only the inserted text, not the whole field content.
        checkEmptyText(text);
    }
    
    /**
     * Simulates a search by setting the search text field.
     *
     * @param word the word to be looked up
     */
    public void setSearchText(final String word) {

        if (searchEditText != null) {
            // setText fires the text watcher, which forwards the word to the tab fragment before
            // the text is selected.
            searchEditText.setText(word);
            searchEditText.selectAll();
        }

        checkEmptyText(word);
    }

    /**
     * Handles click on a related word.
     *
     * @param word the word
     */
    public void lookUp(final String word) {
        
        // isPush is true here, so the word goes onto the description's stack, unlike the restore
        // paths, which pass false.
        showDescription(word, true, false);
    }
    
    /**
     * Shows the offline or online description for the given word.
     *
     * @param aWord the word to be looked up
     * @param isPush <code>true</code> to push this word to the stack
     * @param aReload <code>true</code> to refresh the description
     */
    public void showDescription(final String aWord, final boolean isPush, final boolean aReload) {

        // Recorded before anything else, so onReferenceChanged can fall back to it.
        lastLookupWord = aWord;

        closeOverlay();

        // An existing description fragment is first looked up by its tag, so a second one is not
        // added when the field is still null.
        if (descriptionFragment == null) {
            descriptionFragment =
                (WordDescriptionFragment)appFragmentManager.findFragmentByTag("description");
        }
        
        if (descriptionFragment == null) {
            
            // Only created when neither the field nor the fragment manager has one; the tag lets
            // later calls find it.
            descriptionFragment = new WordDescriptionFragment();
            
            final FragmentTransaction transaction = appFragmentManager.beginTransaction();
            transaction.replace(R.id.description_container, descriptionFragment, "description");
            transaction.commit();
        }

        // showWord runs right after commit, without executePendingTransactions.
        descriptionFragment.showWord(aWord, isPush, aReload);
    }

    
    /**
     * Shows the menu fragment in the overlay.
     */
    @Override
    protected void openBookmarks() {
        
        // menuFragment is set before showOverlay. If an overlay is already open, showOverlay
        // closes it and closeOverlay clears menuFragment, so this call also toggles the menu shut.
        menuFragment = new MenuFragment();
        showOverlay(menuFragment);

        syncDrawerState();
    }

    /**
     * Resets the search field hint and selects any existing text.
     */
    public void resetHint() {
        if (searchEditText != null) {
            searchEditText.setHint(getString(R.string.search_hint));
            focusSearchField();
        }
    }

    /**
     * Opens the dictionary search options.
     */
    @Override
    protected void openSearchOptions() {
        
        // Remembered so closeOverlay refocuses the field and onSearchOptionsChanged skips
        // rerunning the search.
        pendingReturn = currentFragment instanceof SearchFragment &&
            ((SearchFragment)currentFragment).isPanelVisible();

        showOverlay(new SettingsFragment());
    }

    /**
     * Opens the General settings.
     */
    @Override
    public void openSettings() {
        showOverlay(new GeneralSettingsFragment());
    }

    @Override
    protected void onDrawerStateChanged(final boolean isOpen) {
        
        if (!isOpen) {
            // Selecting all when the drawer closes lets typing replace the query.
            searchEditText.selectAll();
        }
        
        // The options menu is rebuilt on every drawer open or close.
        supportInvalidateOptionsMenu();
    }
    
    
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        
        // Request 1 with RESULT_OK means references changed, and request 2 with RESULT_OK means
        // search options changed. Request 4 reloads the references whatever the result code.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onReferenceChanged();
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            onSearchOptionsChanged();
        }
        else if (4 == requestCode) {
            loadReferences(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible overlay first; only when none is shown does the default handling
        // run.
        if (overlayContainer.getVisibility() == View.VISIBLE) {
            closeOverlay();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        // A non-null bundle means recreation, which keeps handleUiMessage from popping up the
        // keyboard.
        restoredState = (savedInstanceState != null);

        WordWebBaseActivity.backPressed = true;
        
        setContentView(R.layout.activity_home_tablet);

        // These inherited fields must be set before the drawer, reference and fragment helpers
        // below use them.
        currentActivity = this;
        appFragmentManager = getSupportFragmentManager();

        setToolbarTitleResource(0);
        
        settingsStore = SettingsStore.getInstance();
        
        filterPanel     = findViewById(R.id.filter_panel);
        suggestionPanel = findViewById(R.id.suggestion_panel);
        
        overlayContainer = findViewById(R.id.overlay_container);
        // A tap on the container itself dismisses the overlay.
        overlayContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
                closeOverlay();
            }
        });

        // The panels and search field must exist before showTabContent, which uses filterPanel and
        // searchEditText.
        setupDrawer();
        
        loadReferences(false);
        
        setupSearchField();

        lookupPending = true;
        
        selectedTab = 0;
        
        setupTabs();
        
        // Cleared before the first tab is shown, because onTabSelected and resetAndFocus do
        // nothing useful while a search is pending.
        hasPendingSearch = false;
        
        // Starts on the lookup tab with the keyboard requested.
        showTabContent(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Reset so only an item from the menu inflated now can be updated below.
        bookmarkMenuItem = null;

        if (currentFragment instanceof SearchFragment) {

            getMenuInflater().inflate(R.menu.search_menu, menu);

            forwardItem    = menu.findItem(R.id.menu_forward);
            backItem       = menu.findItem(R.id.menu_back);
            bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);
            
            // Refresh and reload appear only on Android 4.4 (KitKat) and later.
            menu.findItem(R.id.menu_refresh).setVisible(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
            menu.findItem(R.id.menu_reload).setVisible(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        }
        else if (currentFragment instanceof WordSearchFragment) {
            
            // Wildcard text left over from the search tab is cleared on the lookup tab; setText
            // also fires the text watcher.
            if (isWildcardQuery(searchText)) {
                searchText = "";
                if (searchEditText != null) {
                    searchEditText.setText("");
                }
            }

            // While the menu overlay is open, its bookmarks tab (plain or editing) or recent tab
            // decides the menu; otherwise the lookup menu is used.
            if (menuFragment != null && menuFragment.isBookmarkTab()) {

                if (menuFragment.isEditing()) {
                    getMenuInflater().inflate(R.menu.bookmarks_edit_menu, menu);
                }
                else {
                    getMenuInflater().inflate(R.menu.bookmarks_menu, menu);
                    favoriteItem = menu.findItem(R.id.menuEdit);
                }
            }
            else if (menuFragment != null && menuFragment.isRecentTab()) {
                
                getMenuInflater().inflate(R.menu.history_menu, menu);
                historyItem = menu.findItem(R.id.menuClearRecent);
            }
            else {
                getMenuInflater().inflate(R.menu.lookup_menu, menu);
                forwardItem    = menu.findItem(R.id.menu_forward);
                backItem       = menu.findItem(R.id.menu_back);
                bookmarkMenuItem = menu.findItem(R.id.menu_bookmark);

                menu.findItem(R.id.menu_refresh).setVisible(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
                menu.findItem(R.id.menu_reload).setVisible(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
            }
        }
        
        // The icon is redrawn only for a bookmarked word with a bookmark item present.
        if (bookmarkMenuItem != null && bookmarked) {
            updateBookmarkIcon();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        
        // Teardown, including super.onDestroy, runs only while currentActivity is still set.
        if (currentActivity != null) {
            
            // Removing all callbacks stops a delayed message 2 from reaching a destroyed activity.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
            actionBar = null;
            
            forwardItem   = null;
            backItem      = null;
            historyItem   = null;
            favoriteItem  = null;

            drawerLayout = null;
            drawerList   = null;
            drawerToggle = null;

            settingsStore   = null;
            searchEditText  = null;
            clearButton     = null;
            overlayContainer = null;
            
            filterPanel     = null;
            suggestionPanel = null;
            
            currentActivity = null;
            
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
        // An overlay other than the menu, such as settings, closes on any item.
        if (menuFragment == null) {
            closeOverlay();
        }

        // The home item first closes a visible overlay and returns at once; the item reaches no
        // other handler.
        if (item.getItemId() == android.R.id.home) {
            if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
                closeOverlay();
                return true;
            }
        }

        // With no description and no menu overlay, only the rate item gets a case below;
        // handleMenuItem still runs afterwards.
        if (descriptionFragment == null && menuFragment == null && item.getItemId() != R.id.menu_rate) {
            // no word shown yet: the items that act on the description have nothing to act on
        }
        else if (item.getItemId() == R.id.menu_reload) {
            // Reload and refresh both share the description, passing true and false respectively.
            descriptionFragment.shareDescription(true);
        }
        else if (item.getItemId() == R.id.menu_refresh) {
            descriptionFragment.shareDescription(false);
        }
        else if (item.getItemId() == R.id.menu_forward) {
            descriptionFragment.goForward();
        }
        else if (item.getItemId() == R.id.menu_back) {
            descriptionFragment.goBack();
        }
        else if (item.getItemId() == R.id.menu_random_word) {
            // Random word passes true and random entry passes false.
            descriptionFragment.showRandomWord(true);
        }
        else if (item.getItemId() == R.id.menu_random_entry) {
            descriptionFragment.showRandomWord(false);
        }
        else if (item.getItemId() == R.id.menu_show_bookmark) {
            descriptionFragment.showBookmark();
        }
        else if (item.getItemId() == R.id.menu_bookmark) {
            // The return value of addBookmark for the current word is passed to setBookmarked.
            setBookmarked((getBookmarkStore().addBookmark(descriptionFragment.getCurrentWord(), true)));
        }
        else if (item.getItemId() == R.id.menu_rate) {
            UiUtil.openPlayStore(currentActivity);
        }
        else if (item.getItemId() == R.id.menuEdit) {
            // The editing flag is set before the menu is invalidated, so onCreateOptionsMenu
            // inflates the bookmark edit menu.
            menuFragment.setEditing(true);
            supportInvalidateOptionsMenu();
            menuFragment.startBookmarkEditing();
        }
        else if (menuFragment != null) {
            // Any other item goes to the open menu fragment.
            menuFragment.onMenuItemSelected(this, item.getItemId());
        }
        
        // Every selection also reaches handleMenuItem and is reported as consumed.
        handleMenuItem(item);
        
        return true;
    }

    @Override
    protected void onPause() {
        
        // While sharing is set, pausing leaves the overlay open; otherwise it is closed.
        if (!sharing) {
            closeOverlay();
        }
        
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    
    @Override
    protected void onResume() {
        
        super.onResume();
        
        // The previous tab is kept to detect a switch made by simple mode or by the intent.
        int lastTab = selectedTab;
        
        boolean changed = false;
        
        // Simple mode forces the lookup tab, but a non-null intent then overrides it with its
        // "tab_selected" extra (default 0).
        if (simpleMode) {
            selectedTab = 0;
        }

        if (getIntent() != null) {
            selectedTab = getIntent().getIntExtra("tab_selected", 0);
            // The intent is cleared so the extra is read only once.
            setIntent(null);
            changed = true;
        }
        
        // Tab content is rebuilt when the tab changed or no fragment exists yet.
        if (lastTab != selectedTab || currentFragment == null) {
            
            TabLayout.Tab tab;

            if (selectedTab == 0) {

                tab = searchTab;

                // When the search tab is not selected, refreshTab rebuilds the lookup tab
                // directly. Otherwise the lookup handler runs and the lookup tab is selected in
                // the strip.
                if (!tab.isSelected()) {
                    refreshTab();
                }
                else {
                    onTabSelected(lookupTab, true);
                    tab = lookupTab;
                    tab.select();
                }
            }
            else {
                tab = searchTab;
                tab.select();
            }
            
            changed = true;
        }

        // Message 2 is queued when a word awaits display, or when the tab changed and there is no
        // intent word; in that case the saved last lookup word is used.
        if (DictionaryDatabase.currentWord != null || (lastIntentWord == null && changed)) {
            if (lastIntentWord == null) {
                lastIntentWord = settingsStore.getLastLookupWord();
            }
            // The 100 ms delay lets the tab content set up above settle before handleUiMessage
            // uses it.
            uiHandler.sendEmptyMessageDelayed(2, 100);
        }

        drawerToggle.setDrawerIndicatorEnabled(!simpleMode);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);
        
        // Tab 1 implies currentFragment is a SearchFragment, whose filter and results visibility
        // are saved.
        if (selectedTab == 1) {
            outState.putBoolean("filter_shown", ((SearchFragment)currentFragment).isPanelVisible());
            outState.putBoolean("filter_list_shown", ((SearchFragment)currentFragment).hasResults());
        }
    }

    @Override
    protected String getSearchWord() {

        // Returns the description's word unless there is none, or the description is not showing
        // its entry while text is typed. For example, with "apple" shown and showingEntry true it
        // returns "apple"; after typing "pear", the watcher clears showingEntry and it returns
        // "pear".
        return descriptionFragment == null || TextUtils.isEmpty(descriptionFragment.getCurrentWord()) ||
            (!descriptionFragment.showingEntry && !TextUtils.isEmpty(searchText)) ?
                searchText : descriptionFragment.getCurrentWord();
    }

    /**
     * Hides the keyboard and releases focus from the search field.
     */
    @Override
    public void onSearchStopped() {
        
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        
        // Hides the keyboard through the field's window token, then deactivates the panel.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        setSearchActive(false);
    }

    /**
     * Selects the view for the chosen tab.
     */
    @Override
    protected void onTabSelected(final TabLayout.Tab tab, final boolean selected) {
        
        // Tab changes are ignored entirely while a search is pending.
        if (hasPendingSearch) {
            return;
        }
        
        // Selecting a tab sets its index and rebuilds it; deselecting closes the overlay and
        // refocuses the field.
        if (tab == searchTab) {
            if (selected) {
                selectedTab = 1;
                refreshTab();
            }
            else {
                resetAndFocus();
            }
            
            // After either branch the search tab's filter panel is made visible when a
            // SearchFragment is shown.
            if (currentFragment instanceof SearchFragment) {
                ((SearchFragment)currentFragment).setPanelVisibility(true);
            }
        }
        else { // lookup tab
            if (selected) {
                selectedTab = 0;
                refreshTab();
            }
            else {
                resetAndFocus();
            }
        }
    }
}
