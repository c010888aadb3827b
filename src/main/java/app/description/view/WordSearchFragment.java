/*
 * Runs word searches through a SearchSession, shows the results as a paged ListView, and shows a
 * WebView panel of spelling suggestions. Query edits reach SearchHandler with a half-second delay.
 * searchFor then loads the first page at once and installs a new adapter. scheduleSuggestions
 * posts fetchSuggestionsTask, which either asks a SpellChecker session (its answer comes back
 * through onSuggestionsReady) or runs SuggestionFinder inline. Both paths end in
 * showSuggestionsTask, which renders links and attaches the scroll listener that posts
 * loadPageTask for later pages. The loading, paused and cancelled flags gate each of these steps;
 * cancelSearch also drops all pending handler work.
 */
package app.description.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.activity.WordWebActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.SearchFilters;
import app.dictionary.SearchSession;
import app.dictionary.SettingsStore;
import app.licence.SpellChecker;
import app.licence.UiUtil;

import app.list.adapter.ResultsAdapter;
import model.WordEntry;
import com.fenvezo.android.wordweb.R;
import spelling.SuggestionFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the main word search screen: the results list with infinite scroll,
 * and the spelling-suggestions panel displayed beneath the list.
 *
 * <p>Further pages of results are loaded by {@link #loadPageTask}, on the UI
 * thread like the first page and the tasks that share its fields; spelling
 * suggestions are fetched by {@link #fetchSuggestionsTask}.</p>
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WordSearchFragment extends BaseFragment implements View.OnTouchListener {

    private View rootView;
    private WebView suggestionsView;
    private LinearLayout webContainer;
    private ListView resultsList;
    private ResultsAdapter resultsAdapter;
    private SearchSession searchSession;
    private String currentWord;
    /**
     * Set by onPause and onStop and cleared by onResume; while it is set, tasks throw away their
     * results instead of publishing them.
     */
    private boolean paused = false;
    /**
     * Cleared at the end of the first onStart on small screens; while it is set, searchFor
     * schedules no suggestions.
     */
    private boolean firstStart = true;
    /**
     * Smallest page size: 10 on phones, raised to 20 on tablets in onCreateView.
     */
    private int minBatch = 10;
    /**
     * Rows per later page; onScroll sets it to the larger of the visible row count and minBatch.
     */
    private int batchSize;
    /**
     * True while a page or suggestion fetch is in flight. onScroll posts no new page while it is
     * set, and SearchHandler defers queued queries until it clears.
     */
    private boolean loading = false;
    /**
     * Index of the first result not yet fetched; loading stops once it reaches resultCount.
     */
    private int nextIndex;
    private int resultCount;
    /**
     * Latest fetched batch, passed from loadPageTask to refreshResultsTask; the suggestion code
     * reads its first element as the top match.
     */
    private ArrayList<WordEntry> pageItems;
    private boolean cancelled = false;
    private SettingsStore settings = SettingsStore.getInstance();
    /**
     * SearchHandler keeps only a weak reference, so a delayed message that fires after the
     * fragment is collected is ignored.
     */
    private final SearchHandler handler = new SearchHandler(this);
    private final Runnable loadPageTask = new Runnable() {
        public synchronized void run() {
            if (searchSession != null) {
                loading = true;
                final int firstIndex = nextIndex;
                pageItems = new ArrayList<>(batchSize + 1);
                ArrayList<WordEntry> newItems;
                // Example: nextIndex 11, batchSize 10, resultCount 15 gives lastIndex min(21, 15)
                // - 1 = 14, so rows 11 to 14 are fetched and nextIndex becomes 15, which ends
                // further paging.
                final int lastIndex = Math.min(nextIndex + batchSize, resultCount) - 1;
                newItems = fetchPage(searchSession, currentWord, firstIndex, lastIndex);
                // nextIndex advances even when the fetch returned null, so that range is not
                // requested again.
                nextIndex = lastIndex + 1;
                // When paused or cancelled, the fetched rows are dropped and loading is cleared
                // here, because refreshResultsTask will not run.
                if (!paused && !cancelled) {
                    if (newItems != null) {
                        pageItems.addAll(newItems);
                    }
                    activity.runOnUiThread(refreshResultsTask);
                } else {
                    loading = false;
                }
            } else {
                loading = false;
            }
        }
    };

    private ArrayList<WordEntry> fetchPage(SearchSession session, String searchWord, int firstIndex, int lastIndex) {
        // A missing session or result set gives null, which callers treat as an empty page.
        if((session == null) || (session.getResults() == null)) {
            return null;
        }

        try {
            ArrayList<WordEntry> pageEntries;
            pageEntries = session.getResults().fetchWords(firstIndex,lastIndex, activity);
            return pageEntries;
        } catch (Exception e) {
            return null;
        }
    }

    private void cancelSearch() {
        // A null token removes every pending message and runnable on this handler: queued queries,
        // delayed suggestion fetches and the panel-show callback.
        handler.removeCallbacksAndMessages(null);
        cancelled = true;
        // The spell session is closed and dropped, so the next suggestion fetch creates a new one.
        if(spellSession != null) {
            spellSession.close();
            spellSession = null;
        }
    }

    private void restoreStoredWord() {
        // A static hand-off word; it is reset to null at the end so the restore runs only once.
        final String word = DictionaryDatabase.currentWord;
        try {
            if(!TextUtils.isEmpty(word)) {
                // For a known word: save it as the last lookup, then fill the tablet search box or
                // flag restoringWord on the phone, search, and open its definition.
                if(DictionaryDatabase.existsWord(word)) {
                    settings.saveLastLookupWord(word);
                    if(activity instanceof HomeActivityTablet) {
                        ((HomeActivityTablet)activity).setSearchText(word);
                    } else {
                        ((HomeActivity)activity).restoringWord = true;
                    }
                    searchFor(word);
                    showWord(word);
                } else {
                    // For an unknown word: only search. The phone fills the box and schedules an
                    // update; the tablet fills the box and focuses it.
                    if(!(activity instanceof HomeActivityTablet)) {
                        ((HomeActivity)activity).setSearchText(word);
                        settings.saveLastLookupWord(word);
                        ((HomeActivity)activity).scheduleSearchUpdate();
                    } else {
                        ((HomeActivityTablet)activity).setSearchText(word);
                        ((HomeActivityTablet)activity).focusSearchField();
                    }
                    searchFor(word);
                }
            } else {
                // Without a hand-off word, falls back to the last lookup saved in settings and
                // searches it without opening a definition.
                String lastDef = settings.getLastLookupWord();
                if (!TextUtils.isEmpty(lastDef)) {
                    if(!(activity instanceof HomeActivityTablet)) {
                        ((HomeActivity)activity).setSearchText(lastDef);
                        ((HomeActivity)activity).scheduleSearchUpdate();
                    } else {
                        ((HomeActivityTablet)activity).setSearchText(lastDef);
                        ((HomeActivityTablet)activity).focusSearchField();
                    }
                    searchFor(lastDef);
                }
            }
        } catch(Exception e) {
        }
        // Reached even after an exception, because the catch block is empty.
        DictionaryDatabase.currentWord = null;
    }

    private final Runnable refreshResultsTask= new Runnable() {
        public synchronized void run() {
            // Appends the batch handed over by loadPageTask to the adapter. Clearing loading
            // afterwards lets onScroll request the next page.
            if(pageItems != null && pageItems.size() > 0) {
                for (int i = 0; i < pageItems.size(); i++) {
                    resultsAdapter.add(pageItems.get(i));
                }
            }
            if(resultsAdapter != null) {
                resultsAdapter.notifyDataSetChanged();
            }
            loading = false;
        }
    };

    /**
     * Rebuilds the suggestions panel each time it is shown. The tablet container sits in the
     * activity layout and the phone container in this fragment's root view.
     */
    private void setupSuggestionsView(Context ctx) {
        View suggestionsLayout;
        boolean isTablet = activity instanceof HomeActivityTablet;

        LayoutInflater inflater;
        if(isTablet) {
            if(webContainer == null) {
                webContainer = (LinearLayout)activity.findViewById(R.id.tabletSuggestionsContainer);
            }
            inflater = LayoutInflater.from(activity);
            suggestionsLayout = inflater.inflate(R.layout.tabletSuggestions, webContainer, false);
        } else {
            if(webContainer == null) {
                webContainer = (LinearLayout)rootView.findViewById(R.id.suggestionsContainer);
            }
            inflater = LayoutInflater.from(ctx);
            suggestionsLayout = inflater.inflate(R.layout.suggestions, webContainer, false);
        }
        // Stays invisible until WebLinkClient.onPageFinished makes it visible after a 100 ms
        // delay.
        webContainer.setVisibility(View.INVISIBLE);
        webContainer.removeAllViews();
        webContainer.addView(suggestionsLayout);
        webContainer.setFocusable(false);
        suggestionsView = (WebView)suggestionsLayout.findViewById(R.id.suggestionsWebView) ;
        suggestionsView.setFocusable(false);

        if(!isTablet) {
            // The phone panel is a dark grey with alpha 210 of 255, so the list shows faintly
            // through it.
            suggestionsView.setBackgroundColor(Color.argb(210, 50, 50, 50));
        } else {
            // The tablet panel follows the DARKBACKGROUND setting, matching the text colours
            // chosen in showSuggestionsTask.
            if(SearchFilters.boolSettings.get(SearchFilters.Setting.DARKBACKGROUND)) {
                suggestionsView.setBackgroundColor(getResources().getColor(R.color.darkBackground));
            } else {
                suggestionsView.setBackgroundColor(getResources().getColor(R.color.lightBackground));
            }
            suggestionsView.getSettings().setUseWideViewPort(true);
        }
        suggestionsView.getSettings().setJavaScriptEnabled(true);
        suggestionsView.setWebViewClient(new WebLinkClient());
    }

    private class WebLinkClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Posted through the handler, so cancelSearch removes the call if it has not yet run.
            handler.postDelayed(new Runnable() {
                public synchronized void run() {
                    if(webContainer!=null) {
                        webContainer.setVisibility(View.VISIBLE);
                    }
                }
            }, 100);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only links containing "w:" open a word; the text after the first "w:" is
            // URL-decoded, so "w:colour" opens "colour". Returning true keeps the WebView from
            // navigating itself.
            if (url.contains("w:")) {
                String word = SearchFilters.urlDecode(url.substring(url.indexOf("w:") + 2));
                openWord(word);
            }
            return true;
        }
    }

    /**
     * Searches the word, opens its definition, puts it in the search box and ends search mode; a
     * null word does nothing.
     */
    private void openWord(String word) {
        if(word!=null) {
            searchFor(word);
            showWord(word);

            if(activity instanceof HomeActivityTablet) {
                ((HomeActivityTablet)activity).setSearchText(word);
                ((HomeActivityTablet)activity).focusSearchField();
                ((HomeActivityTablet)activity).onSearchStopped();
            } else {
                ((HomeActivity)activity).setSearchText(word);
                ((HomeActivity)activity).onSearchStopped();
            }
        }
    }

    private SpellChecker.SpellSession spellSession=null;
    private List<String> suggestions;

  private void scheduleSuggestions(int delay) {
        // Any pending fetch is removed first, so repeated calls within the delay collapse into one
        // fetch.
        handler.removeCallbacks(fetchSuggestionsTask);
        handler.postDelayed(fetchSuggestionsTask, delay);
    }

    final private Runnable fetchSuggestionsTask = new Runnable() {
        public synchronized void run() {
            if(searchSession != null) {

                loading = true;
                suggestions = null;
                if(paused || cancelled) {
                    loading = false;
                    return;
                }

                // Suggestions are computed only when the search gave at least one row; the top
                // row's word is passed along with the query.
                if(!pageItems.isEmpty()) {
                    if(spellSession==null) {
                        spellSession = SpellChecker.create(WordSearchFragment.this);
                    }
                    // With a session, the request is asynchronous: the previous request is
                    // cancelled, up to 5 suggestions are requested, and the answer arrives later
                    // in onSuggestionsReady, so this run ends here.
                    if(spellSession != null) {
                        spellSession.cancel();
                        spellSession.requestSuggestions(currentWord,5, pageItems.get(0).getWord());
                        loading = false;
                        return;
                    } else {
                        // Without a session, SuggestionFinder runs inline and its list is shown
                        // below.
                        SuggestionFinder resolver = new SuggestionFinder(activity);
                        suggestions = resolver.findSuggestions(currentWord, pageItems.get(0).getWord());
                    }
                }

                // Checked again after the lookup, so nothing is shown if the screen paused or the
                // search was cancelled meanwhile.
                if (paused || cancelled ) {
                    loading = false;
                    return;
                }

                activity.runOnUiThread(showSuggestionsTask);
            }
            loading = false;
        }
    };

    final private View.OnClickListener suggestionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String word=((Button)v).getText().toString();
            openWord(word);
        }
    };

    final private Runnable showSuggestionsTask= new Runnable() {
        public synchronized void run() {
        // A null or empty list hides the panel instead of showing it.
        if (suggestions != null && !suggestions.isEmpty()) {
                setupSuggestionsView(activity);
                // Text colour: near-white or black on tablets, depending on DARKBACKGROUND; always
                // white on phones, over their dark panel.
                String html = (activity instanceof HomeActivityTablet?(
                   SearchFilters.boolSettings.get(SearchFilters.Setting.DARKBACKGROUND)?
                         "<html><head><style type=\"text/css\">body{color: #F8F8F8; text-decoration: none; font-size: 12pt;}a{color: #F8F8F8; text-decoration: none; font-size: 12pt;}</style></head><body>"
                         :"<html><head><style type=\"text/css\">body{color: black; text-decoration: none; font-size: 12pt;}a{color: black; text-decoration: none; font-size: 12pt;}</style></head><body>")
                         :
                         "<html><head><style type=\"text/css\">body{color: white; text-decoration: none; font-size: 12pt;}a{color: white; text-decoration: none; font-size: 12pt;}</style></head><body>")+
                        DictionaryDatabase.joinLinks(suggestions,false) + "</body></html>";
                suggestionsView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else {
                hideSuggestionsPanel();
            }
            // searchFor removes the scroll listener, and only this task attaches it again, so
            // paging resumes after suggestions are handled.
            if (!cancelled && !paused) {
               attachScrollListener() ;
            }
        }
    };

    private void attachScrollListener() {
        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisible, int visible, int total) {
                // An empty list gives no paging work.
                if(total==0) return;
                int lastVisible = firstVisible + visible;
                batchSize=Math.max(visible,minBatch);

                // When no session exists yet, scrolling starts a search for currentWord, unless
                // paused or cancelled.
                if(searchSession==null)  {
                 if(!paused && !cancelled) {
                    searchFor(currentWord);
                 }
                } else  if (lastVisible == total && nextIndex>=minBatch && nextIndex<resultCount  && ! loading) {
                    // loading is set before posting, so later scroll events do not queue a
                    // duplicate page.
                    loading = true;
                    view.post(loadPageTask);
                }
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    @Override
    public void onStop() {
        cancelSearch();
        super.onStop();
        // Set after super.onStop, while the search has already been cancelled before it.
        paused = true;
    }

    private void showWord(String word) {
        openDescription(word, 0);
    }

    public void hideKeyboard(View searchField) {
        if(searchField!=null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    public void hideSuggestionsPanel() {
        if(webContainer!=null) {
            webContainer.setVisibility(View.INVISIBLE);
            webContainer.removeAllViews();
        }
    }

    /**
     * Set by every searchFor and cleared only when onQueryChanged gets a plain query; while it is
     * set, restoreSearch does nothing.
     */
    private boolean suppressRestore;

    public void searchFor(String word) {
        suppressRestore = true;
        // Removes the scroll listener, so no page loads while the new results are built;
        // showSuggestionsTask attaches it again.
        resultsList.setOnScrollListener(null);
        cancelled = false;
        loading = true;
        // The adapter wraps this list, but pageItems is replaced a few lines down, so rows reach
        // the adapter only through add.
        pageItems = new ArrayList<>(batchSize + 1);
        resultsAdapter = new ResultsAdapter(activity, R.layout.resultRow, R.id.resultText, pageItems, word);
        nextIndex = 0;
        currentWord=word;
        searchSession = new SearchSession(activity);
        searchSession.setQuery(currentWord);
        resultCount = searchSession.getCount();

        pageItems = new ArrayList<>();
        ArrayList<WordEntry> newItems;
        // The first page fetches batchSize + 1 rows. With batchSize 10 and 25 results, lastIndex =
        // min(11, 25) - 1 = 10, so rows 0 to 10 load and nextIndex becomes 11. With 4 results,
        // nextIndex becomes 4.
        int lastIndex = Math.min(batchSize + 1, resultCount) - 1;
        newItems = fetchPage(searchSession, currentWord, nextIndex, lastIndex);
        nextIndex = lastIndex + 1;

        if (newItems != null) {
            pageItems.addAll(newItems);
        }

        for (int i = 0; i < pageItems.size(); i++) {
            resultsAdapter.add(pageItems.get(i));
        }

        resultsList.setAdapter(resultsAdapter);
        // Clearing loading lets SearchHandler run queries it has been holding back.
        loading = false;
        hideSuggestionsPanel();

        // The first start skips this; onStart schedules its own fetch after 100 ms instead.
        if (!firstStart) {
            scheduleSuggestions(800);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if (container == null) {
      return null;
    }
    View view = inflater.inflate(R.layout.searchFragment, container, false);
    rootView = view;

    if (activity instanceof HomeActivityTablet) {
      // Tablets page in larger steps; batchSize starts equal to minBatch.
      minBatch = 20;
    }
    batchSize = minBatch;
    return view;
    }

    public void reopenLastWord() {
        // Opens the definition saved in settings, with no new search.
        String word= settings.getLastDefinition();
        showWord(word);
    }

    @Override
    public void onDestroy() {
        // Stops pending work before dropping references, so queued callbacks do not run against
        // released fields.
        cancelSearch();
        rootView = null;
        spellSession = null;
        webContainer = null;
        resultsList = null;
        settings = null;
        searchSession = null;
        pageItems = null;
        suggestions = null;
        resultsAdapter = null;
        suggestionsView = null;
        activity = null;
        super.onDestroy();
    }

    public void submitQuery(String word) {
        // Trimmed first, so "cat " is treated as "cat".
        word = word.trim();
        currentWord = word;
        String toSearch = currentWord;
        if (toSearch.length() > 0) {
            // The definition opens when the top row equals the query, ignoring case, or when the
            // database knows the word. The bold tags are stripped only in the top-row branch.
            if (resultsAdapter != null && resultsAdapter.getCount() > 0) {
                String first = resultsAdapter.getItem(0).getWord();
                if (first.equalsIgnoreCase(toSearch)) {
                    toSearch = toSearch.replaceAll("<b>","").replaceAll("</b>","");
                    showWord(toSearch);
                } else if (DictionaryDatabase.existsWord(toSearch)) {
                    showWord(toSearch);
                }
            } else if (DictionaryDatabase.existsWord(toSearch)) {
                showWord(toSearch);
            }
        }
        // The tablet ends search mode, while the phone moves focus to the result list.
        if(activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet)activity).onSearchStopped();

        } else {
            resultsList.requestFocus();
        }
    }

    /**
     * Filters the spelling answer. It drops the top row's word, that word plus "s", and anything
     * at least 4 characters longer than the query. For "recieve" (7 characters), only suggestions
     * under 11 characters stay.
     */
    public void onSuggestionsReady(ArrayList<String> suggestions) {
        if (!paused && !cancelled && pageItems != null && !pageItems.isEmpty()) {
            try {
                this.suggestions = new ArrayList<>();
                String startWord = pageItems.get(0).getWord();
                for (String suggestion : suggestions) {
                    if (!suggestion.equals(startWord) && suggestion.length() < currentWord.length() + 4 && !suggestion.equals(startWord + "s")) {
                        this.suggestions.add(suggestion);
                    }
                }

                // Homonyms of the query are removed before getWordsByEquivs builds the final list.
                List<String> homonyms = DictionaryDatabase.getHomonyms(currentWord);
                this.suggestions.removeAll(homonyms);
                this.suggestions = DictionaryDatabase.getWordsByEquivs(this.suggestions, currentWord);

                if (paused || cancelled) {
                    return;
                }
                activity.runOnUiThread(showSuggestionsTask);
            } catch (Exception e) {
                    // Any failure is logged, and the panel is left as it was.
                    Log.e("Spelling","onGetSuggestions ");
            }
        }
    }

    public void onQueryChanged(String word) {
        currentWord = word;
        String toSearch = currentWord.trim();

        if (settings == null) {
            settings = SettingsStore.getInstance();
        }

        cancelSearch();
        // Wildcard queries skip the delayed search: the text is saved, and on phones a reload is
        // requested.
        if (toSearch.contains("*") || toSearch.contains("?")) {
            settings.saveLastSearchedText(toSearch);
            if (activity instanceof HomeActivity) {
                ((HomeActivity)activity).requestReload();
            }
        } else {
            suppressRestore = false;
            if (!TextUtils.isEmpty(toSearch)) {
                // A plain query is sent to SearchHandler after 500 ms. cancelSearch above removed
                // any earlier pending query, so only the last text typed within that window is
                // searched.
                Message msg = new Message();
                msg.obj = toSearch;
                msg.what = 0;
                handler.sendMessageDelayed(msg, 1000 / 2);
            } else {
                hideSuggestionsPanel();
            }
        }
    }

    static class SearchHandler extends Handler {
        final WeakReference<WordSearchFragment> fragmentRef;

        SearchHandler(WordSearchFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            WordSearchFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // Retry later while a load is still running.
            if (fragment.loading) {
                // A copy is queued because the incoming message is still in use while being
                // handled; it retries every 200 ms until loading clears.
                Message nextMsg = Message.obtain();
                nextMsg.copyFrom(msg);
                sendMessageDelayed(nextMsg, 200);
                return;
            }
            String toShow = (String) msg.obj;
            // The query is saved as the last lookup before searching, so restoreStoredWord can
            // fall back to it.
            fragment.settings.saveLastLookupWord(toShow);
            fragment.searchFor(toShow);
        }
    }

    public void openDescription(String text, int pos) {
        // The tablet looks the word up in place. The phone cancels the search, clears
        // restoringWord, and starts DescriptionActivity with the word and a scroll position.
        if (activity instanceof HomeActivityTablet) {
            ((HomeActivityTablet)activity).lookUp(text);
            ((HomeActivityTablet)activity).onSearchStopped();
        } else {
            cancelSearch();
            Intent intent = new Intent(activity, DescriptionActivity.class);
            ((HomeActivity)activity).restoringWord = false;
            intent.putExtra("wordText", text);
            intent.putExtra("scroll_pos", pos);
            startActivity(intent);
        }
    }

    public void restoreSearch(String query) {
        // Does nothing after any searchFor until onQueryChanged gets a plain query, so a restore
        // cannot replace a search already made.
        if(suppressRestore) return;
        if(!TextUtils.isEmpty(query)) {
            cancelSearch();
            query = query.trim();
            settings.saveLastLookupWord(query);
            searchFor(query);
        } else {
            hideSuggestionsPanel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard(v);
        // Returning false lets the touch continue to other handlers after the keyboard is hidden.
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        cancelSearch();
        // Pending work is cancelled first, and paused then stops any task that is still running
        // from publishing results.
        paused = true;
    }

    @Override
    protected void setupViews() {
        RelativeLayout theView = (RelativeLayout) rootView.findViewById(R.id.searchRoot);
        // Touching the background of the search screen hides the keyboard through onTouch.
        theView.setOnTouchListener(this);

        settings = SettingsStore.getInstance();
        resultsList = (ListView) rootView.findViewById(R.id.resultsList);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the word from the adapter row, so it matches the row that was drawn.
                String txt = resultsAdapter.getItem(position).getWord();
                showWord(txt);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Large screens only show the licence dialog; firstStart stays true there, so searchFor
        // never schedules suggestions.
        if(UiUtil.isLargeScreen)  {
            WordWebActivity.showUnlicensedDialog(activity);
        } else {
            // A hand-off word is restored first. Otherwise, on the first start with a query longer
            // than 2 characters, suggestions are fetched after 100 ms.
            if (DictionaryDatabase.currentWord != null) {
                restoreStoredWord();
            } else if (firstStart && currentWord != null && currentWord.length() > 2) {
                scheduleSuggestions(100);
            }
            firstStart = false;
        }
    }
}
