/*
 * Shows the dictionary definition of one word at a time in a web view and lets the user move
 * between looked-up words. loadEntry sets currentWord and currentEntry, records the word in the
 * recents store, cancels any running LookupTask and starts a new one that builds the definition
 * HTML off the UI thread. onPostExecute puts a fresh DescriptionPageView into the container and
 * loads the HTML; that view's onContentLoaded callback then shows the result, refreshes the
 * navigation buttons and sets the headword. Back pops the static RecentStore.history stack,
 * forward reads the second entry of the recents list, and the loading flag blocks navigation while
 * a lookup runs. Clipboard words are read directly below API 29 and deferred to window focus from
 * API 29 through pendingClipCheck.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvezo.android.wordweb.activity.fragment.DescriptionWebView;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.SearchFilters;
import app.dictionary.Headword;
import app.dictionary.SettingsStore;
import app.licence.UiUtil;
import model.HistoryEntry;
import com.fenvezo.android.wordweb.R;
import app.store.RecentStore;

import java.util.List;
import java.util.Stack;

public class DescriptionActivity extends WordWebBaseActivity implements ClipboardManager.OnPrimaryClipChangedListener {
	
	/**
	 * Web view subclass whose callbacks feed back into the activity's navigation; setupWebView
	 * creates a new one for every finished lookup.
	 */
	private class DescriptionPageView extends DescriptionWebView {
		
		public DescriptionPageView(WordWebBaseActivity activity) {
			super(activity);
			// pronLayout is bound in onCreate before the first lookup can finish, so it is
			// non-null here.
			setPronLayout(pronLayout);
		}
		
		@Override
		protected void onContentLoaded() {
			// currentEntry is nulled in onDestroy, so a late content callback after teardown does
			// nothing.
			if (currentEntry == null) {
				return;
			}
			webView.displayResult(currentEntry, entry);
			updateNavigation();
			
			// Android throws if a view that already has a parent is added again, so senseLabels is
			// attached only while detached.
			if (senseLabels.getParent() == null) {
				container.addView(senseLabels);
			}
			
			headwordView.setText(currentEntry.getWord());
		}

		@Override
		protected void onSwipe(int dir) {
			// A positive direction goes back only when the back stack has entries, and a negative
			// one goes forward only with more than one recent, because goForward reads the entry
			// at index 1.
			if (entry != null && !loading) {
				if (dir > 0 && !RecentStore.history.isEmpty()) {
					DescriptionActivity.this.goBack();
				} else if (dir < 0 && history.countRecents() > 1) {
					DescriptionActivity.this.goForward();
				}
			}
		}

		@Override
		protected void onWordClicked(String freetext) {
			if (loading) return;
			// The current word and its scroll offset are recorded before the clicked word loads,
			// so returning to it can restore the position.
			history.flushHistory();
			history.addRecent(currentWord, webView.getScrollY());
			pushWord(freetext);
		}
		
	}
	
	/**
	 * One background lookup; the lookupTask field always holds the newest, and older ones compare
	 * against it when cancelled.
	 */
	private class LookupTask extends AsyncTask<String, Void, Void> {
		
		private StringBuilder html = null;
		
		private String word;

		private void dismissProgress() {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception ignored) {
					
				}
			}
		}

		@Override
		protected Void doInBackground(String... params) {			
			word = params[0];
			// lookupHtml also assigns the activity's entry field from this background thread; that
			// field is volatile so the UI thread sees the new headword.
			html = lookupHtml(params[0]);
			return null;
		}
		
		@Override
		protected void onCancelled() {
			if (lookupTask != this) {
				return; // a newer lookup replaced this one: its state stays
			}
			// Drops the delayed message 0 queued in onPreExecute, so nothing acts on it after the
			// task ends.
			handler.removeMessages(0);
			if (DescriptionActivity.this != null) {
				loading = false;
			}
			dismissProgress();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread only for tasks that were not cancelled; clearing loading first
			// re-enables navigation, swipes and word clicks.
			loading = false;
			handler.removeMessages(0);
			
			if (DescriptionActivity.this != null) {

				dismissProgress();
				// A new view replaces the old one each time, so no page state from the previous
				// word carries over.
				setupWebView();
				webView.setEnabled(true);		
				pronLayout.invalidate();
				// The asset base URL lets relative links and resources in the generated HTML
				// resolve to files bundled in the app's assets.
				webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8", null);
				webView.invalidate();
				lastWord = word;
				senseLabels.removeAllViews();
				if (senseLabels != null) {
					webView.setSenseLabels(senseLabels);
				}
				// Remembers the word just shown as the last definition in the settings store.
				if (settings != null && word != null) settings.saveLastDefinition(word);
				
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = null;
			html = null;
			// Message 0 fires only if the lookup takes longer than 2000 ms; faster lookups remove
			// it in onPostExecute first.
			if (DescriptionActivity.this != null) handler.sendEmptyMessageDelayed(0, 2000L);
		}

	}

	private TextView headwordView;	
	
	private LinearLayout senseLabels;
	
	private LinearLayout pronLayout;
	
	private FrameLayout container;
	
	private DescriptionPageView webView;
	
	private ImageButton forwardButton;
	
	private ImageButton backButton;
	
	private RecentStore history;
	
	private String currentWord;
	
	/**
	 * Written on the lookup thread by lookupHtml and read on the UI thread for swipes and sharing,
	 * hence volatile.
	 */
	public volatile Headword entry;
	
	private SettingsStore settings;
	
	private HistoryEntry currentEntry;
	
	private String lastWord;
	
	/**
	 * Set by loadEntry and cleared when the task completes or is cancelled; the navigation methods
	 * return early while it is true.
	 */
	private boolean loading = false;
	
	private LookupTask lookupTask = null;
	
	private boolean pendingClipCheck = false;
	
	private ProgressDialog progressDialog = null;
	
	private final Handler handler = new ActivityHandler(this);
		
	@Override
	protected String getSearchWord() {
		return currentWord;
	}
	
	/**
	 * cancel(true) may interrupt the background thread; get() on a cancelled task throws, and the
	 * catch swallows it.
	 */
	private void cancelLoading() {
		if (lookupTask != null) {
			lookupTask.cancel(true);
			try {
				lookupTask.get();
			} catch (Exception ignored) {
				
			}
		}
		if (webView != null) {
			webView.stopLoading();
		}
	}
	
	private void openBookmark() {
		if (loading) {
			return;
		}
		// A null or empty result means there are no bookmarks, which gives the toast instead of a
		// lookup.
		String entry = getBookmarkStore().getRandomBookmark();
		if (!TextUtils.isEmpty(entry)) {
			openWord(entry);
		} else {
			Toast.makeText(this, "No bookmarks yet!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openRandomWord(boolean commonOnly) {
	    if (loading) {
	    	return;
	    }
	    String word = DictionaryDatabase.getInstance().getRandomWord(commonOnly);
	    if (!TextUtils.isEmpty(word)) {
	      openWord(word);
	    } else {
	      Toast.makeText(getApplicationContext(), "Random word not found", Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * A popped entry is shown through showEntry, so it is also recorded as a recent; the back
	 * button stays enabled only while more entries remain.
	 */
	private void goBack() {
		if (loading) {
			return;
		}
		HistoryEntry last = null;
		Stack<HistoryEntry> backStack = RecentStore.history;
		if (!backStack.isEmpty())
			last = backStack.pop();
		if (last == null) {
			updateButton(backButton, false);
		} else {
			showEntry(last);
			updateButton(backButton, !backStack.isEmpty());
		}				
	}

	private void goForward() {
		if (loading) {
			return;
		}
		
		// The current word and scroll go onto the back stack first so that Back returns here.
		if (currentEntry != null) {
			HistoryEntry last = new HistoryEntry();
			last.setWord(currentEntry.getWord());
			last.setScrollY(webView.getScrollY());
			RecentStore.history.push(last);
		}
		
		String nextWord = null;
		HistoryEntry entry = new HistoryEntry();
		List<HistoryEntry> nodes = history.queryRecents();
		// The second recent supplies the next word and its saved scroll; with only one recent or
		// none, nextWord stays null and forward is disabled.
		if (nodes != null && nodes.size() > 1) {
			nextWord = nodes.get(1).getWord();
			int scrollPos = nodes.get(1).getScrollY();
			entry.setWord(nextWord);
			entry.setScrollY(scrollPos);
		}
		if (nextWord == null) {
			updateButton(forwardButton, false);
		} else {
			// The current word leaves the recents, and pushJump is false so the next word is not
			// added a second time.
			history.removeRecent(currentWord);
			loadEntry(entry, false);
			updateButton(backButton, !RecentStore.history.isEmpty());
		}
	}

	private StringBuilder lookupHtml(String word) {
        entry = Headword.ofPrefix(word);
		return DictionaryDatabase.getInstance().buildDefinitionHtml(entry, false, this);
	}
	
	private void setupWebView() {
		webView = new DescriptionPageView(this);
		// Alpha 1 out of 255 makes the background black but almost fully transparent.
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		container.removeAllViews();
		container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	private void openWord(String word) {
		history.flushHistory();
		pushWord(word);
	}
	
	/**
	 * A newly pushed word always starts at the top, scroll 0.
	 */
	private void pushWord(String word) {		
		HistoryEntry last = new HistoryEntry();
		last.setWord(word);
		last.setScrollY(0);
		showEntry(last);
	}
	
	private void showEntry(HistoryEntry historyEntry) {
		loadEntry(historyEntry, true);
	}

	/**
	 * If the storage check fails, the method returns before loading is set, so navigation stays
	 * open.
	 */
	private void loadEntry(HistoryEntry historyEntry, boolean pushJump) {
		if (!UiUtil.checkExternalStorage(this)) {
			return;
		}
	    loading = true;
	    currentWord = historyEntry.getWord();
	    currentEntry = historyEntry;
	    if (currentWord == null) {
	      Toast.makeText(getApplicationContext(), "Error: unable to find the description.", Toast.LENGTH_SHORT).show();
	      finish();
	      return;
	    }
	    // Only loads with pushJump true add the word to the recents; forward and settings reloads
	    // pass false.
	    if (pushJump) history.addRecent(historyEntry.getWord(), currentEntry.getScrollY());
	    if (lookupTask != null) {
	      // The old task's onCancelled runs later on the UI thread, when lookupTask already points
	      // to the new task, so it leaves loading and the dialog untouched.
	      lookupTask.cancel(true);
	    }
	    lookupTask = new LookupTask();
	    lookupTask.execute(currentWord);
	}

	private void openHome() {
		cancelLoading();
		Intent intent = new Intent(this, HomeActivity.class);
		// The word and scroll offset are passed to the home screen; CLEAR_TOP with SINGLE_TOP
		// reuses an existing home instance instead of stacking a new one.
		intent.putExtra("tab_selected", 0);
		if (currentEntry != null && webView != null) {
			intent.putExtra("last_def", currentEntry.getWord());
			intent.putExtra("last_def_pos", webView.getScrollY());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	private void updateButton(ImageButton button, boolean show) {
		// Enabled buttons draw at alpha 0.6 and disabled ones at 0.1.
		button.setAlpha(show ? 0.6f : 0.1f);
		button.setEnabled(show);
	}
	
	private void updateNavigation() {		
		updateButton(forwardButton, history.countRecents() > 1);
		updateButton(backButton, !RecentStore.history.isEmpty());
		updateBookmarkForWord(currentWord);
	}
	
	@Override
	protected void showLoadingDialog(Message msg) {
		try {
			// The dialog appears only while the current lookup is still running and not cancelled;
			// any failure, such as a window that is already gone, is swallowed.
			if (lookupTask != null && !lookupTask.isCancelled()) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Loading...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				// Clearing FLAG_DIM_BEHIND keeps the page behind the dialog undimmed.
				progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progressDialog.show();	
			}
		} catch (Exception ignored) {
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 returns from settings: restart if they changed, then reload the current entry
		// without recording it again; request 4 reloads the references.
		if (requestCode == 1) {
			restartIfSettingsChanged();
			loadEntry(currentEntry, false);			
		} else if (4 == requestCode) {
			loadReferences(true);
		}		
	}

	@Override
	public void onBackPressed() {
		cancelLoading();
		backPressed = false;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// App initialisation runs before super.onCreate so the base activity can rely on it.
		BaseSearchActivity.initAppWithContext(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.descriptionLayout);
		setToolbarTitleResource(0);
		actionBar.setDisplayShowTitleEnabled(false);
		
		forwardButton = (ImageButton) findViewById(R.id.forwardButton);
		backButton = (ImageButton) findViewById(R.id.backButton);
		headwordView = (TextView) findViewById(R.id.headwordView);
		headwordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHome();
			}
		});
		
		senseLabels = (LinearLayout) findViewById(R.id.senseLabels);
		pronLayout = (LinearLayout) findViewById(R.id.pronLayout);
		container = (FrameLayout) findViewById(R.id.container);
		
		settings = SettingsStore.getInstance();
		int scrollPos = 0;
		Bundle extras = null;
		// On restore, the saved state supplies the extras and the scroll stays 0; otherwise the
		// intent supplies both the word and "scroll_pos".
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
			scrollPos = extras.getInt("scroll_pos", 0);
		}
		
		currentWord = null;
		pendingClipCheck = false;
		if (savedInstanceState != null) {
			// Take the word from the clipboard when restoring
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				currentWord = getClipboardWord();
			} else {
				pendingClipCheck = true;
			}
		} else {
			boolean fromXref = extras.getBoolean("fromXref", false);
			if (fromXref) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					getClipboardWord();
				} else {
					pendingClipCheck = true;
				}
			}
		}
		// Falls back to the "wordText" extra, which onSaveInstanceState also writes for restores.
		if (currentWord == null) {
			currentWord = extras.getString("wordText");
		}
		
		currentEntry = new HistoryEntry();
		currentEntry.setWord(currentWord);
		currentEntry.setScrollY(scrollPos);
		history = new RecentStore(this);
		
		setupDrawer();
		drawerToggle.setDrawerIndicatorEnabled(false);
		loadReferences(false);
		setAdjustResizeInput();
		
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
			
		// The first lookup for the starting word; it is recorded as a recent.
		showEntry(currentEntry);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.descriptionMenu, menu);
		
		MenuItem randomItem = menu.findItem(R.id.randomMenuItem);
		// The random item is visible only when showCopyright is set, and sharing only from KitKat
		// on.
		randomItem.setVisible(DictionaryDatabase.showCopyright);

		MenuItem shareItem = menu.findItem(R.id.shareMenuItem);
		shareItem.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
			
		if (DictionaryDatabase.showCopyright && !DictionaryDatabase.flagged) {
			MenuItem flagItem = menu.findItem(R.id.flagMenuItem);
			flagItem.setVisible(true);
		}
		
		// Kept so the bookmark icon can be updated later.
		bookmarkMenuItem = menu.findItem(R.id.bookmarkMenuItem);
		if (bookmarked) updateBookmarkIcon();
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The lookup is stopped before teardown, and views and state are then released so late
		// callbacks find null.
		cancelLoading();
		super.onDestroy();
		history.flushHistory();
		forwardButton = null;
		backButton = null;
		webView = null;
		headwordView = null;
		senseLabels = null;
		container = null;
		this.history = null;
		currentWord = null;
		entry = null;
		settings = null;
		currentEntry = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.shareMenuItem) {
			// Without a web view there is nothing to share, so the item falls through the chain
			// and is consumed.
			if (webView != null) {
				webView.shareDefinition(this, entry, true);
				return true;
			}
		}
		if (item.getItemId() == R.id.bookmarkMenuItem) {
			setBookmarked(getBookmarkStore().addBookmark(getSearchWord(), true));
		} else if (item.getItemId() == R.id.randomAltMenuItem) {
  		openRandomWord(false);
  	} else if (item.getItemId() == R.id.randomMenuItem) {
  		openRandomWord(true);
  	} else if (item.getItemId() == R.id.bookmarksMenuItem) {
  		openBookmark();
  	} else if (item.getItemId() == R.id.homeMenuItem) {
  		openHome();
  	} else {
  		handleMenuItem(item);
  	}
		return true;
	}
	
	@Override
	protected void onPause() {
	    if(webView != null) {
	      webView.stopLoading();
	    }
	    // Below API 29 the clipboard is read while pausing if clipboard lookup is enabled.
	    if (SearchFilters.useClipboard && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
 	    	getClipboardWord();
 	    }
	    super.onPause();
	}
	
	@Override
	public void onPrimaryClipChanged() {
		getClipboardWord();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Below API 29 a non-null clipboard word is shown at once; otherwise the read waits for
		// window focus.
		pendingClipCheck = false;
 	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && SearchFilters.useClipboard) {
 	    	// A null result from the clipboard is ignored.
	 	    String clipText = getClipboardWord();
	 	    if (clipText != null) {
	 	    	pushWord(clipText);
	 	    }
 	    } else {
 	    	pendingClipCheck = true;
 	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under "wordText", the key onCreate reads back when restoring.
		outState.putString("wordText", this.currentWord);
	}

	@Override
	public boolean onSearchRequested() {
		openHome();
		// Search goes to the home screen instead of the system search dialog.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateNavigation();
		setAdjustResizeInput();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // From API 29 the clipboard is read only while the window has focus.
 	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        if (pendingClipCheck && hasFocus) {
	        	// Read the clipboard once the window has focus
	 	    	if (SearchFilters.useClipboard) {
	 	    	    String clipText = getClipboardWord();
	 	    	    if (clipText != null) {
	 	    	    	pushWord(clipText);
	 	    	    }
	 	    	}
	 	    }
 	    	// Gaining focus clears the pending read; losing it re-arms the read only if clipboard
 	    	// lookup is on. The change listener stays registered only while the window has focus.
 	    	pendingClipCheck = !hasFocus && SearchFilters.useClipboard;
 	    	// Register/de-register the change listener
            ClipboardManager clipMgr=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (hasFocus) {
                clipMgr.addPrimaryClipChangedListener(this);
            } else {
                clipMgr.removePrimaryClipChangedListener(this);
            }
 	    }
 	  }

}
