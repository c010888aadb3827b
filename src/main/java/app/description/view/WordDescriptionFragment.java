package app.description.view;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import model.HistoryEntry;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;
import com.fenvezo.android.wordweb.activity.fragment.DescriptionWebView;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import app.dictionary.Headword;
import app.dictionary.SettingsStore;
import app.licence.UiUtil;
import app.store.RecentStore;
import com.fenvezo.android.wordweb.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

/**
 *
 * The result of the lookup of the word description is laid out in a WebView.
 *
 */
public class WordDescriptionFragment extends BaseFragment {


	/** True if we are in the process of loading a word. */
	private boolean loading = false;

	private DescriptionView descriptionView;


	/** Set once an entry is being displayed. */
	public boolean showingEntry = false;


	/** The full definition entry of the word that we're looking up (set by the lookup's thread). */
	private volatile Headword wordEntry;


	private RelativeLayout pronLayout;
	/** Layout handed to the description view for its sense labels. */
	private LinearLayout contentLayout;

	/** Container for the definition view. */
	private FrameLayout container;


	private View rootView;

	/** Task for finding the definition for a word. */
    private LoadWordTask loadTask = null;


	private SettingsStore settings;

	private RecentStore history;

	private String loadedWord; // track what we load into the webview
	private String currentWord;
	private HistoryEntry currentEntry;


	private ProgressDialog progressDialog = null;

	private void showProgress(){
		// A message arriving after the task was cancelled shows no dialog.
		if(loadTask != null && !loadTask.isCancelled()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND
			);
			progressDialog.show();
		}
	}

	private void cancelLoading() {
        if(loadTask != null) {
            loadTask.cancel(true);
            try {
            	// wait for the task to stop
                loadTask.get();
            }
            catch(Exception e) {
            	// ok to ignore this
            }
        }

		if(descriptionView != null) {
			descriptionView.stopLoading();
		}
	}


    /**
     * Holds the fragment weakly so a pending delayed message does not keep it alive; a message for
     * a collected fragment is dropped.
     */
    private static class UiHandler extends Handler
    {
        WeakReference<WordDescriptionFragment> activityRef;

        UiHandler(WordDescriptionFragment wordweb) {
            this.activityRef = new WeakReference<>(wordweb);
        }

        @Override
        public void handleMessage(Message msg) {
            WordDescriptionFragment wordweb = activityRef.get();
            if(wordweb == null) {
                return;
            }
            // showProgress can fail once the window is gone; the error is swallowed so a late
            // message cannot crash.
            try {
                wordweb.showProgress();
            }
            catch(Exception e) {
                // ok to ignore this
            }
        }
    }
    private final Handler uiHandler = new UiHandler(this);

    /** Handles looking up the description of the word. */
    private class LoadWordTask extends AsyncTask<String, Void, Void>
    {
        private String word;
        private StringBuilder result = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = null;
            result = null;

            // after two seconds, if the lookup is not complete,
            // show a progress dialog (one: an earlier lookup's message goes)
            if(WordDescriptionFragment.this != null) {
                // Clearing first keeps at most one progress message pending, so only one dialog
                // can appear, 2000 ms after the latest lookup starts.
                uiHandler.removeMessages(0);
                uiHandler.sendEmptyMessageDelayed(0, 2000);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs on the worker thread; lookupDescription also sets the volatile wordEntry.
            word = params[0];
            result = lookupDescription(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Cleared before the activity check so a detached fragment is not left blocking
            // navigation.
            loading = false;
            uiHandler.removeMessages(0);

            if(activity == null) {
                return;
            }

            dismissProgress();

            if(contentLayout != null) {
                contentLayout.removeAllViews();
            }

            createDescriptionView();
            descriptionView.setEnabled(true);

            loadedWord = word;
            // The assets base URL lets the generated HTML refer to files under assets; result must
            // be non-null here.
            descriptionView.loadDataWithBaseURL("file:///android_asset/", result.toString(), "text/html", "utf-8", null);
            if(contentLayout != null) {
                descriptionView.setSenseLabels(contentLayout);
            }

            if(settings != null) {
		        if(word != null) {
                    settings.saveLastDefinition(word);
                }
            }
        }

        /**
         * If this task is cancelled then onPostExecute is
         * not called. The framework calls onCancelled instead.
         * A task that a newer lookup replaced leaves that lookup's state alone.
         */
        @Override
        protected void onCancelled() {
            if(loadTask != this) {
                return;
            }
            uiHandler.removeMessages(0);
            if(WordDescriptionFragment.this != null) {
            	loading = false;
            }

            dismissProgress();
        }

        private void dismissProgress() {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    // Cleared only after dismiss succeeds.
                    progressDialog = null;
                }
                catch(Exception e) {
                    // ok to ignore this
                }
            }
        }

    } // end of LoadWordTask

	/**
	 * Detect when the user swipes from one side of the screen to the other
	 * and navigate back or forward like a browser.
	 */
	private class DescriptionView extends DescriptionWebView
	{
		/**
		 * Reads pronLayout, so setupViews must have run before the first view is created.
		 */
		public DescriptionView(WordWebBaseActivity activity)
		{
			super(activity);
			setPronLayout(pronLayout);
		}

		@Override
		protected void onSwipe(int swipeDirection) {
			// Swipes are ignored until an entry exists and while a lookup runs.
			if(wordEntry == null || loading) {
				return;
			}

			// A positive direction goes back, which needs a non-empty stack; a negative one goes
			// forward, which needs more than one recent.
			if(swipeDirection > 0 &&
					!RecentStore.history.isEmpty()) {
				goBack();
			}
			else if(swipeDirection < 0 &&
					history.countRecents() > 1)
			{
				goForward();
			}
		}

		/**
		 * Show the definition for the word in the explanation.
		 * Clear the old words from the browser history
		 * and create a new entry for this word.
		 */
		@Override
		protected void onWordClicked(String word)
		{
			if(loading) {
                return;
            }

			// flush the old history
			history.flushHistory();
            // The current word and its scroll position are recorded before the clicked word
            // replaces it.
            history.addRecent(currentWord, descriptionView.getScrollY());

			// look up the word
			loadWord(word);
		}

		@Override
		protected void onContentLoaded() {
			// Content that finishes loading before any entry is set is not decorated.
			if(currentEntry == null) {
				return;
			}
			try {
				descriptionView.displayResult(currentEntry, wordEntry);
				updateNavigation();
				container.addView(contentLayout);
			}
			catch(Exception e) {
				// ok to ignore this
			}
		}

	} // end of DescriptionView

	public void showBookmark() {
		if(loading) {
			return;
		}

		String wordNext = activity.getBookmarkStore().getRandomBookmark();
		// Blank or whitespace-only bookmarks count as none.
		if(wordNext != null && !wordNext.trim().equals("")) {
			replaceWord(wordNext);
		}
		else {
			Toast.makeText(activity, "No bookmarks yet!", Toast.LENGTH_SHORT).show();
		}
	}

	public void showRandomWord(boolean commonOnly) {
		if(loading) {
			return;
		}

		String word = DictionaryDatabase.getInstance().getRandomWord(commonOnly);
		if(!TextUtils.isEmpty(word)) {
			replaceWord(word);
		}
		else {
			Toast.makeText(activity, "Random word not found", Toast.LENGTH_SHORT).show();
		}
	}

	public String getCurrentWord() {
		return currentWord;
	}

	public void goBack()
	{
		if(loading) {
			return;
		}

        HistoryEntry entry = null;
        // This local shadows the history field: here it is the static back stack on RecentStore,
        // not this fragment's recents store.
        Stack<HistoryEntry> history = RecentStore.history;
        if (!history.isEmpty()) {
            entry = history.pop();
        }

        boolean enableBack = false;
        if (entry != null) {
            showEntry(entry);
            // Back stays enabled only while earlier words remain on the stack.
            enableBack = !history.isEmpty();
        }

        setBackEnabled(enableBack);
	}

	private void setBackEnabled(boolean enable)
	{
		// turn off the back button if there are no previous words
        HomeActivityTablet activity = ((HomeActivityTablet)this.activity);
		if(enable) {
            activity.setBackItemEnabled(true);
		}
		else {
            activity.setBackItemEnabled(false);
		}
	}

	public void goForward()
	{
		if(loading) {
			return;
		}

		// remember the current word and its scroll position for going back
		if(currentEntry != null && !TextUtils.isEmpty(currentWord)) {
		    HistoryEntry historyEntry = new HistoryEntry();
		    historyEntry.setWord(currentWord);
		    historyEntry.setScrollY(descriptionView.getScrollY());
		    RecentStore.history.push(historyEntry);
        }

		// find the word that proceeds the last one.
        String nextWord = null;
        HistoryEntry nextEntry = new HistoryEntry();
        List<HistoryEntry> recentList = history.queryRecents();
        // Index 0 is skipped; with recents [cat, dog, ...] the next word is dog, shown at dog's
        // saved scroll position.
        if (recentList != null && recentList.size() > 1)
        {
            // the word we want to use is at index 1
			nextWord = recentList.get(1).getWord();
			int scrollY = recentList.get(1).getScrollY();
            nextEntry.setWord(nextWord);
			nextEntry.setScrollY(scrollY);
        }

        // if there's no forward entry, turn off the forward button
        if (nextWord == null)
        {
            setForwardEnabled(false);
        }
        else
        {
			history.removeRecent(currentWord);
			// false: the next word is not added to recents again, since it is already there.
			displayEntry(nextEntry, false);

            // we may have turned on the back button if we're no longer
            // on the first word
            setBackEnabled(!RecentStore.history.isEmpty());
        }

	}

	private void setForwardEnabled(boolean enable) {
        HomeActivityTablet activity = ((HomeActivityTablet)this.activity);
		if(enable) {
            activity.setForwardItemEnabled(true);
		}
		else {
            activity.setForwardItemEnabled(false);
		}
	}

	/**
	 * Does nothing when the word is unchanged unless reload is set. Before the views exist it only
	 * remembers the word, which setupViews then loads.
	 */
	public void showWord(String currentWord, boolean addAsRecent, boolean reload) {
        if(this.currentWord == null || !this.currentWord.equals(currentWord) || reload) {
            if(container != null && addAsRecent) {
                replaceWord(currentWord);
            }
            else {
                if(container == null ) {
                    this.currentWord = currentWord;
                }
                else {
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.setWord(currentWord);
                    historyEntry.setScrollY(0);
                    this.currentEntry = historyEntry;
                    // A reload does not add a recent entry; a new word does.
                    displayEntry(historyEntry, !reload);
                }
            }
        }
    }



    private void replaceWord(String word) {
        history.flushHistory();
        loadWord(word);
    }

    private void loadWord(String word) {
	    HistoryEntry historyEntry = new HistoryEntry();
	    historyEntry.setWord(word);
	    historyEntry.setScrollY(0);
        showEntry(historyEntry);
    }


    private void showEntry(HistoryEntry nextEntry) {
        displayEntry(nextEntry, true);
    }

	private void displayEntry(HistoryEntry historyEntry, boolean flushHistory) {
		// Returns before loading is set, so a failed storage check blocks nothing.
		if(!UiUtil.checkExternalStorage(activity)) {
			return;
		}
		
		showingEntry = true;
		// Blocks swipes, clicks, back, forward, bookmark and random lookups until onPostExecute or
		// onCancelled clears it.
		loading = true;

        currentWord = historyEntry.getWord();
        currentEntry = historyEntry;

		if(currentWord == null) {
			Toast.makeText(activity, "Error: unable to find the description.", Toast.LENGTH_SHORT).show();
			loading = false;
			return;
		}

        // add to history
        if(flushHistory) {
            history.addRecent(historyEntry.getWord(), historyEntry.getScrollY());
        }

		// The old task is cancelled before loadTask is replaced, so when its onCancelled runs on
		// the UI thread later it sees loadTask != this and leaves the new lookup's loading flag
		// and progress dialog alone.
		if(loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadWordTask();
        loadTask.execute(currentWord);

	}

	private StringBuilder lookupDescription(String word) {
		StringBuilder content;

        // grab the definition from the dictionary file
        wordEntry = Headword.ofPrefix(word);
        DictionaryDatabase database = DictionaryDatabase.getInstance();
        
        // get the result from the dictionary
        content = database.buildDefinitionHtml(wordEntry, false, activity);

		return content;
	}

	public void shareDescription(boolean copy) {
		if(descriptionView != null ) {
            descriptionView.shareDefinition(activity, wordEntry, copy);
        }
	}

	public void updateNavigation() {
        int countRecent = history.countRecents();
        setForwardEnabled(countRecent > 1);
        setBackEnabled(!RecentStore.history.isEmpty());
        activity.updateBookmarkForWord(currentWord);
	}

	private void createDescriptionView() {
		descriptionView = new DescriptionView(activity);
		// Alpha 1 of 255, i.e. 0x01000000: almost fully transparent black.
		descriptionView.setBackgroundColor(Color.argb(1, 0, 0, 0) );
		getActivity().registerForContextMenu(descriptionView);

		// add the description view
		if(container == null) {
            container = (FrameLayout) rootView.findViewById(R.id.descriptionContainer);
        }
		// Also removes the previous view and the sense label layout, which onContentLoaded adds
		// back.
		container.removeAllViews();
		container.addView(descriptionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void setupViews() {
		contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
		pronLayout = (RelativeLayout) rootView.findViewById(R.id.pronLayout);
		container = (FrameLayout) rootView.findViewById(R.id.descriptionContainer);

        if(currentWord != null) {
            replaceWord(currentWord);
        }

	}


	/** Inflates the fragment's layout and restores the saved word. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// Without a parent no view is made, and settings and history stay null.
		if(parent == null) {
			return null;
		}

		settings = SettingsStore.getInstance();

        history = new RecentStore(activity);

		rootView = inflater.inflate(R.layout.descriptionFragment, parent, false);
		
		if(savedInstanceState != null) {
			currentWord = savedInstanceState.getString("currentWord");
		}
		
	    return rootView;
	}

	/** Stops loading and releases the views and other objects. */
	@Override
	public void onDestroy()
	{
		// Stops the task before fields are cleared, since its callbacks read them; history is
		// flushed before being released.
		cancelLoading();
        history.flushHistory();

		// clear pointers to resources and other objects
		descriptionView = null;
		contentLayout = null;
		container = null;
		history = null;
		currentWord = null;
		wordEntry = null;
		settings = null;
		currentEntry = null;
		// onPostExecute returns early once activity is null.
		activity = null;
		
		super.onDestroy();
	}

	/** Stops the description view from loading. */
	@Override
	public void onPause() {
		if(descriptionView != null) {
			descriptionView.stopLoading();
		}
		super.onPause();
	}
	
	/** Saves the current word. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreateView.
		outState.putString("currentWord", currentWord);
	}


	/**
	 * Refreshes the back and forward buttons.
	 */
	@Override
	public void onStart() {
		super.onStart();
        // Forward needs more than one recent, back a non-empty stack; history must exist, so
        // onCreateView must have had a parent.
        setForwardEnabled(history.countRecents() > 1);
        setBackEnabled(!RecentStore.history.isEmpty());
	}
	
}
