/*
 * Runs dictionary word searches on a background task and shows the matches, plus anagrams for
 * plain queries, as one list of message rows and word rows. A public search call stores the query
 * and calls runSearch, which hides the symbol panel, shows a loading row and starts a SearchTask;
 * onPostExecute then builds a CompositeAdapter and sets which filter toggles are enabled. The
 * filter bar behaves as a single-choice group whose checked index becomes searchFlags, and that
 * value is passed to the next search. setupViews must run after the view is inflated, because the
 * listeners use the bound views, and it seeds the search text from the current or last word.
 * Tapping a word opens it in the tablet activity or in a description activity.
 */
package app.description.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.adapter.CompositeAdapter;
import app.list.adapter.SizedWordListAdapter;
import app.dictionary.SettingsStore;
import app.licence.UiUtil;
import com.fenvezo.android.wordweb.R;
import app.search.FilterState;
import model.SearchOptions;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnTouchListener {

    // Characters that make a search pattern invalid
    private static final char[] invalidChars = new char[]{0x21, 0x22, 0x25, 0x28, 0x29, 0x2e, 0x2f, 0x3a, 0x3b, 0x5b, 0x5c, 0x5d, 0x7b, 0x7d};

    private View rootView;

    private SizedWordListAdapter resultAdapter;
    private SizedWordListAdapter anagramAdapter;
    private CompositeAdapter compositeAdapter;
    private RelativeLayout panel;
    private LinearLayout filterBar;
    private Button questionButton;
    private Button starButton;
    private Button atButton;
    private Button hashButton;
    private ListView resultList;
    /**
     * Matches from the last finished search; replaced by an empty list when the pattern was
     * invalid.
     */
    private List<String> results;
    private List<String> anagrams;
    private SettingsStore settings;
    private SearchTask searchTask;
    private String query = "", selectedWord;
    /**
     * Zero means no filter; otherwise one bit per filter toggle after the first.
     */
    private int searchFlags = 0;

    /**
     * One listener serves all four symbol buttons and tells them apart by identity against the
     * stored fields, so bindViews must set those fields before any click arrives.
     */
    private final View.OnClickListener symbolClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
            if (view == questionButton) {
                insertSymbol("?");
            }
            if (view == starButton) {
                insertSymbol("*");
            }
            if (view == atButton) {
                insertSymbol("@");
            }
            if (view == hashButton) {
                insertSymbol("#");
            }
        }
    };

    /**
     * Inflates a message row used as a header or status line inside the composite list.
     */
    private View makeMessageView(String message) {
        View messageView = View.inflate(activity, R.layout.list_message, null);
        ((TextView) messageView.findViewById(R.id.message_text)).setText(message);
        return messageView;
    }

    /**
     * Does nothing while filterBar is null, before binding or after the view is destroyed.
     * Enabling also rechecks the first toggle and clears searchFlags, so the next search is
     * unfiltered.
     */
    private void setFilterEnabled(boolean enabled) {
        if (filterBar != null) {
            for (int i = 0; i < filterBar.getChildCount(); i++) {
                setToggleState((ToggleButton) filterBar.getChildAt(i), enabled);
            }

            if (enabled) {
                resetFilterToAll();
            }
            filterBar.refreshDrawableState();
        }
    }

    /**
     * Expects at least six toggles in the bar; the first one stays enabled and each of the others
     * is enabled only if its category bit is set in the given state.
     */
    private void applyFilterState(FilterState filterState) {
        ToggleButton btn0 = (ToggleButton) filterBar.getChildAt(0);
        setToggleState(btn0, true);

        ToggleButton btn1 = (ToggleButton) filterBar.getChildAt(1);
        setToggleState(btn1, filterState.hasFirstCategory());

        ToggleButton btn2 = (ToggleButton) filterBar.getChildAt(2);
        setToggleState(btn2, filterState.hasSecondCategory());

        ToggleButton btn3 = (ToggleButton) filterBar.getChildAt(3);
        setToggleState(btn3, filterState.hasThirdCategory());

        ToggleButton btn4 = (ToggleButton) filterBar.getChildAt(4);
        setToggleState(btn4, filterState.hasFourthCategory());

        ToggleButton btn5 = (ToggleButton) filterBar.getChildAt(5);
        setToggleState(btn5, filterState.hasFifthCategory());
        filterBar.refreshDrawableState();
    }

    /**
     * Disabled toggles are drawn gray so the user sees which filters can apply.
     */
    private void setToggleState(ToggleButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.setTextColor(enabled ? Color.BLACK : Color.GRAY);
    }

    /**
     * A single shared listener makes the toggles mutually exclusive: checking one unchecks the
     * rest and stores its index as the filter.
     */
    private void setupToggles() {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            // Set while the listener unchecks other buttons, because each setChecked(false) calls
            // this listener again and must be ignored.
            private boolean updating = false;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updating) {
                    if (isChecked) {
                        updating = true;
                        for (int childIndex = 0; childIndex < filterBar.getChildCount(); childIndex++) {
                            ToggleButton buttonText = (ToggleButton) filterBar.getChildAt(childIndex);
                            if (buttonText == buttonView) {
                                // The first button means no filter, the others select one flag bit each
                                searchFlags = childIndex == 0 ? 0 : 1 << (childIndex - 1);
                            } else if (buttonText.isChecked()) {
                                buttonText.setChecked(false);
                                buttonText.refreshDrawableState();
                            }
                        }
                        // Re-runs the search at once only while the result list is showing (panel
                        // not visible) and a query exists.
                        if (panel.getVisibility() != View.VISIBLE && !query.equals("")) {
                            runSearch(query, searchFlags);
                        }
                    } else {
                        // Unchecking a button falls back to the first toggle; resetFilterToAll
                        // checks it, which re-enters this listener through the checked branch and
                        // clears the other buttons.
                        updating = false;
                        resetFilterToAll();
                    }
                    updating = false;
                }
            }
        };

        for (int i = 0; i < filterBar.getChildCount(); i++) {
            ToggleButton toggleButton = (ToggleButton) filterBar.getChildAt(i);
            toggleButton.setOnCheckedChangeListener(listener);
            // Setting the on text to the off text keeps each label the same whether the toggle is
            // checked or not.
            toggleButton.setTextOn(toggleButton.getTextOff());
            toggleButton.setTextColor(Color.BLACK);
        }
    }

    /**
     * The filter bar stays disabled until onPostExecute turns it back on, and the list shows only
     * a loading row in the meantime.
     */
    private void runSearch(String query, int searchFlags) {
        setPanelVisibility(false);
        if (filterBar != null) {
            filterBar.setEnabled(false);
        }

        if (results != null) {
            results.clear();
        }

        if (anagrams != null) {
            anagrams.clear();
        }

        compositeAdapter = new CompositeAdapter();
        compositeAdapter.addView(makeMessageView("Loading..."));
        resultList.setAdapter(compositeAdapter);
        searchTask = new SearchTask(searchFlags);
        searchTask.execute(query);
    }

    /**
     * Passes the symbol to the host activity, using the tablet or phone method depending on which
     * activity hosts the fragment.
     */
    private void insertSymbol(String symbol) {
        if (activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet) activity).insertText(symbol);
        } else {
            ((HomeActivity) activity).replaceSearchText(symbol);
        }
    }

    /**
     * Runs on the search text given to execute; limitFlags is the filter chosen when the search
     * started, while flags collects the category bits the database reports for matches and
     * anagrams.
     */
    private class SearchTask extends AsyncTask<String, Void, List<String>> {

        private String query;
        private int flags;
        private final int limitFlags;
        /**
         * True when the query holds any of the characters * ? # @ [, in which case anagrams are
         * skipped and the messages leave out the word containing.
         */
        private boolean wildcardFlag;
        private boolean invalidPattern = false;
        private List<String> anagramResults;

        public SearchTask(int limitFlags) {
            this.limitFlags = limitFlags;
        }

        @Override
        protected List<String> doInBackground(String... value) {
            query = value[0];
            wildcardFlag = query.contains("*") || query.contains("?") || query.contains("#") || query.contains("@") || query.contains("[");
            invalidPattern = false;

            // Any listed character anywhere in the query marks it invalid; break leaves only the
            // inner loop, and the outer scan continues without changing the result.
            for (int i = 0; i < query.length(); ++i) {
                char c = query.charAt(i);
                for (char invalidChar : invalidChars) {
                    if (c == invalidChar) {
                        invalidPattern = true;
                        break;
                    }
                }
            }

            if (!invalidPattern) {
                List<String> matches;
                SearchOptions searchOptions = settings.loadSearchOptions();

                // One-element array used as an out parameter; the database writes the category
                // bits of the matches into it.
                int[] filterFlags = new int[1];
                matches = DictionaryDatabase.searchWords(value[0], searchOptions.getMaxWordLength(), searchOptions.isOnlyCommonWords(), searchOptions.isCaseSensitive(), searchOptions.isMultiWord(), limitFlags, searchOptions.isDerivedForms(), filterFlags);
                flags |= filterFlags[0];

                // Anagrams are looked up only for plain queries once the database is ready;
                // otherwise anagramResults stays null and no anagram section is shown.
                if (DictionaryDatabase.ready && !wildcardFlag) {
                    int[] anagramFilterFlags = new int[1];
                    anagramResults = DictionaryDatabase.findAnagrams(query, limitFlags, anagramFilterFlags);
                    flags |= anagramFilterFlags[0];
                }
                return matches;
            } else {
                // A null result tells onPostExecute that the pattern was invalid.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> words) {
            // A null activity means onDestroyView has run, so no views are touched.
            if (activity != null) {
                results = words;
                filterBar.setEnabled(true);
                compositeAdapter = new CompositeAdapter();

                if (anagramResults != null) {
                    // For example, a size of 0 gives No anagrams found, 1 gives One anagram found,
                    // and 4 gives 4 anagrams found.
                    String anagramMessage = anagramResults.size() == 0 ? "No anagrams found" : (anagramResults.size() == 1 ? "One anagram found" : anagramResults.size() + " anagrams found");
                    compositeAdapter.addView(makeMessageView(anagramMessage));
                    anagrams = anagramResults;
                    anagramAdapter = new SizedWordListAdapter(activity, anagrams);
                    compositeAdapter.addAdapter(anagramAdapter);
                }

                if (resultList != null) {
                    resultList.requestFocus();
                    String message;
                    if (results != null && !results.isEmpty()) {
                        final int max = UiUtil.getMaxSearchResults();
                        // A result count equal to the cap is shown with a plus sign; with a cap of
                        // N, a plain query gives N+ containing matches, and all filters are
                        // enabled.
                        if (results.size() == max) {
                            message = results.size() + (wildcardFlag ? "+" : "+ containing") + " matches";
                            setFilterEnabled(true);
                        } else {
                            // Without an active filter, enable only the filters that match some result
                            if (limitFlags == 0) {
                                FilterState filterState = new FilterState();
                                filterState.setFlags(flags);
                                applyFilterState(filterState);
                            }

                            // For example, a single result from a plain query gives One containing
                            // match, and three wildcard results give 3 matches.
                            if (results.size() == 1) {
                                message = wildcardFlag ? "One match" : "One containing match";
                            } else {
                                message = results.size() + (wildcardFlag ? "" : " containing") + " matches";
                            }
                        }
                    } else {
                        // An invalid pattern gets an empty list, so the result section below is
                        // still added under its message.
                        if (invalidPattern) {
                            results = new ArrayList<>();
                            message = "Invalid search pattern";
                        } else {
                            message = wildcardFlag ? "No matches found" : "No containing matches found";
                        }
                        setFilterEnabled(false);
                    }

                    // The query is saved as the last searched text only when a result section is
                    // added.
                    if (results != null) {
                        resultAdapter = new SizedWordListAdapter(activity, results);
                        resultAdapter.setNotifyOnChange(true);
                        settings.saveLastSearchedText(query);
                        compositeAdapter.addView(makeMessageView(message));
                        compositeAdapter.addAdapter(resultAdapter);
                    }
                }

                // Replaces the loading adapter that runSearch installed.
                resultList.setAdapter(compositeAdapter);
            }
        }

        /**
         * Runs on the UI thread before the background work, clearing bits left over from an
         * earlier run of this task.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            flags = 0;
        }
    }

    /**
     * On tablets root is the activity's filter panel rather than the fragment's view, so the
     * panel, filter bar and symbol buttons are looked up there.
     */
    private void bindViews(View root) {
        panel = root.findViewById(R.id.panel);
        filterBar = root.findViewById(R.id.filter_bar);
        filterBar.setOnTouchListener(this);
        panel.setOnTouchListener(this);
        questionButton = root.findViewById(R.id.question_button);
        starButton = root.findViewById(R.id.star_button);
        atButton = root.findViewById(R.id.at_button);
        hashButton = root.findViewById(R.id.hash_button);
        bindSymbolButtons();
    }

    private void bindSymbolButtons() {
        questionButton.setOnClickListener(symbolClickListener);
        starButton.setOnClickListener(symbolClickListener);
        atButton.setOnClickListener(symbolClickListener);
        hashButton.setOnClickListener(symbolClickListener);
    }

    /**
     * The position is mapped through the composite adapter; only rows from a word adapter react,
     * so taps on message rows are ignored. The phone path opens the description activity with
     * request code 3.
     */
    private void setupResultClicks() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object adapter = ((CompositeAdapter) adapterView.getAdapter()).getAdapterAt(position);
                if (adapter instanceof SizedWordListAdapter) {
                    selectedWord = (String) adapterView.getAdapter().getItem(position);
                    if (activity instanceof HomeActivityTablet) {
                        ((HomeActivityTablet) activity).lookUp(selectedWord);
                    } else {
                        Intent intent = new Intent(activity, DescriptionActivity.class);
                        intent.putExtra("wordText", selectedWord);
                        startActivityForResult(intent, 3);
                    }
                }
            }
        });
    }

    /**
     * Checking the first toggle calls the toggle listener, which unchecks the others.
     */
    private void resetFilterToAll() {
        ((ToggleButton) filterBar.getChildAt(0)).setChecked(true);
        ((ToggleButton) filterBar.getChildAt(0)).setText("All");
        searchFlags = 0;
    }

    /**
     * A missing panel counts as visible.
     */
    public boolean isPanelVisible() {
        return panel == null || panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Binds the views on first use, then searches with the currently selected filter.
     */
    public void search(String query) {
        if (resultList == null) {
            setupViews();
        }

        this.query = query;
        runSearch(query, searchFlags);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Also hides the symbol panel once the keyboard is dismissed.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            setPanelVisibility(false);
        }
    }

    /**
     * Returns no view when there is no container; the layout depends on whether the host is the
     * tablet activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            rootView = inflater.inflate((activity instanceof HomeActivityTablet) ? R.layout.fragment_search_tablet : R.layout.fragment_search,
                    container, false);
            return rootView;
        }
    }

    /**
     * Cancels any running search and drops view and adapter references; the null activity makes a
     * late onPostExecute skip its UI work.
     */
    @Override
    public void onDestroyView() {
        if (activity != null) {
            if(searchTask != null) {
                searchTask.cancel(true);
                searchTask = null;
            }

            resultAdapter = null;
            anagramAdapter = null;
            anagrams = null;
            compositeAdapter = null;
            selectedWord = null;

            panel = null;
            filterBar = null;
            questionButton = null;
            starButton = null;
            atButton = null;
            hashButton = null;
            query = null;
            results = null;
            settings = null;
            activity = null;
            super.onDestroyView();
        }
    }

    /**
     * Sets the stored query and fills the activity's search field, but starts no search itself.
     */
    public void openWord(String word) {
        query = word;
        String searchText = word;

        if (activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet) activity).setSearchText(searchText);
        } else {
            ((HomeActivity) activity).setSearchText(searchText);
        }
    }

    public boolean hasResults() {
        return results != null && !results.isEmpty();
    }

    /**
     * Showing the results also re-enables the filters and resets them to the first toggle.
     */
    public void setResultsVisible(boolean visible) {
        setPanelVisibility(visible);

        if (visible) {
            setFilterEnabled(true);
        }
    }

    /**
     * Returning false lets touches on the bound layouts pass on to other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    /**
     * When the host is a HomeActivity, the result list is hidden while the panel shows; otherwise
     * it stays visible.
     */
    public void setPanelVisibility(boolean visible) {
        if (panel != null) {
            panel.setVisibility(visible ? View.VISIBLE : View.GONE);
            resultList.setVisibility((activity instanceof HomeActivity && visible) ? View.GONE : View.VISIBLE);
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Does nothing until onCreateView has set rootView. Order matters: views are bound before the
     * toggle and click listeners are set up, and the first toggle is checked before any search
     * runs.
     */
    @Override
    protected void setupViews() {
        if(rootView == null) {
            return;
        }
        RelativeLayout rootLayout = rootView.findViewById(R.id.root_view);
        rootLayout.setOnTouchListener(this);
        resultList = rootView.findViewById(R.id.result_list);
        if (activity instanceof HomeActivityTablet) {
            bindViews(((HomeActivityTablet) activity).getFilterPanel());
            ((HomeActivityTablet) activity).resetHint();
        } else {
            bindViews(rootView);
            ((HomeActivity) activity).prepareSearchView();
        }

        this.settings = SettingsStore.getInstance();

        setupToggles();
        resetFilterToAll();
        setupResultClicks();

        String lastSearchText = settings.getLastSearchedText();
        String currentWord = DictionaryDatabase.currentWord;
        if (currentWord == null) {
            currentWord = settings.getLastLookupWord();
        }

        // Prefers the database's current word, then the last looked-up word; if that is null or
        // blank, the last searched text is used, so a current word of spaces falls back to the
        // last search.
        String textToSearch = (currentWord == null || currentWord.trim().length() == 0) ? lastSearchText : currentWord;
        // Cleared first so openWord alone decides the new query.
        this.query = "";
        openWord(textToSearch);

        if (activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet) activity).focusSearchField();
        } else {
            ((HomeActivity) activity).selectSearchText();
        }
    }
}
