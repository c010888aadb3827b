/*
 * Shared base for the home screens. The static initAppWithContext gives SettingsStore its
 * preferences, applies the stored definition settings to SearchFilters, loads the dictionary and
 * the tablet flag, and opens the database when needed. Each instance takes a word from a search or
 * widget intent, in onCreate only on a fresh start and in onNewIntent, storing it in
 * DictionaryDatabase.currentWord and lastIntentWord. setupTabs builds the Lookup and Search tabs
 * and sends both selection and reselection to the abstract onTabSelected. UI messages reach
 * handleMessage, which is empty here, as are checkEmptyText and onSearchStopped.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.provider.WidgetProviderRandomWord;

import app.dictionary.SearchFilters;
import app.dictionary.SettingsStore;
import app.licence.UiUtil;
import database.DatabaseHolder;
import com.fenvezo.android.wordweb.R;

/**
 * Common base of the phone and tablet home screens: the search text, the Lookup/Search tabs and the
 * word handed in by an intent.
 */
public abstract class BaseSearchActivity extends WordWebBaseActivity {

    /**
     * Static, so the flag set in initAppWithContext is shared by every instance.
     */
    static boolean tablet;
    static boolean pausingBack;

    String searchText;
    Handler uiHandler = new ActivityHandler(this);
    Activity currentActivity;
    FragmentManager appFragmentManager;
    SettingsStore settingsStore;
    TabLayout.Tab lookupTab;
    TabLayout.Tab searchTab;
    boolean stopped;
    boolean simpleMode;
    boolean started;
    boolean hasPendingSearch;
    String lastIntentWord;
    public boolean restoringWord;

    /**
     * Load the settings and the dictionary, and open the installed database
     */
    public static void initAppWithContext(Context context) {
        // The preferences are set before the next line loads the settings through the store.
        SettingsStore.setPrefs(PreferenceManager.getDefaultSharedPreferences(context));
        SearchFilters.applySettings(SettingsStore.getInstance().loadDefinitionSettings());
        DictionaryDatabase.loadInstance(context.getResources());
        tablet = UiUtil.loadTabletFlag(context);
        // The database is opened through the holder only when it is not ready and the status check
        // returns 0.
        if (!DictionaryDatabase.ready && DictionaryDatabase.getDatabaseStatus(context) == 0) {
            DatabaseHolder.getInstance().getDatabase();
        }
    }

    /**
     * Take the word handed in by a search or a widget
     */
    private void readIntentWord(Intent intent) {
        String word;
        // A search intent carries the word in SearchManager.QUERY; any other intent is read for
        // the widget's word extra. A null word leaves currentWord and lastIntentWord unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            word = intent.getStringExtra(SearchManager.QUERY);
        } else {
            word = intent.getStringExtra(WidgetProviderRandomWord.EXTRA_WORD);
        }
        if (word != null) {
            DictionaryDatabase.currentWord = word;
            lastIntentWord = word;
        }
    }

    /**
     * Create the Lookup and Search tabs
     */
    void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        lookupTab = tabLayout.newTab().setText("Lookup");
        searchTab = tabLayout.newTab().setText("Search");
        tabLayout.addTab(lookupTab);
        tabLayout.addTab(searchTab);
        // Reselecting a tab still calls onTabSelected, with false; unselection is ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                BaseSearchActivity.this.onTabSelected(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                BaseSearchActivity.this.onTabSelected(tab, false);
            }
        });
    }

    /**
     * A tab was selected (selected is true) or selected again (false)
     */
    protected abstract void onTabSelected(TabLayout.Tab tab, boolean selected);

    boolean isWildcardQuery(String text) {
        // True when the text contains any of ?, *, @ or #. matches needs the whole string to
        // match, hence the .* on both sides, and (?s) lets . cross line breaks. A null text gives
        // false.
        return text != null && text.matches("(?s).*[?*@#].*");
    }

    /**
     * Keep the search text as the last lookup, for the search results
     */
    void runSearch() {
        // settingsStore must be set before this runs.
        settingsStore.saveLastLookupWord(searchText);
    }

    protected void checkEmptyText(String text) {
    }

    public void onSearchStopped() {
    }

    protected void handleMessage(Message msg) {
    }

    @Override
    void handleUiMessage(Message msg) {
        handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the intent word is not read again, so a restored screen does not reapply
        // the launching word.
        if (savedInstanceState == null) {
            readIntentWord(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent returns this newest intent from here on.
        setIntent(intent);
        readIntentWord(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set between onStart and onStop; it is cleared before super.onStop runs.
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }
}
