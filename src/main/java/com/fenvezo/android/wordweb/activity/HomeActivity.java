/*
 * Hosts a dictionary screen with a collapsible toolbar search field and two tabs: tab 0 shows a
 * WordSearchFragment and tab 1 shows a SearchFragment, and each switch swaps the fragment into one
 * container. Typed and submitted text flows from the SearchView through queryListener into
 * whichever fragment is current, and is mirrored in the shared searchText field that the tab
 * switching, saved state and getSearchWord all read. Search restoring runs through handler
 * messages: 1 restores the search state, 2 stops the search and 3 reloads. Because that restore
 * retries until onCreateOptionsMenu has set the search item, the menu and fragment setup may
 * finish in either order. From Android Q on, clipboard changes are watched only while the window
 * has focus.
 */
package com.fenvezo.android.wordweb.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.internal.view.SupportMenuItem;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import app.description.view.SearchFragment;
import app.description.view.WordSearchFragment;
import app.dictionary.SettingsStore;
import app.licence.DeviceInfo;
import model.Reference;
import com.fenvezo.android.wordweb.R;

/**
 * Tab and fragment state lives here, while the handler, the settings store, searchText and the
 * tabs come from BaseSearchActivity.
 */
public class HomeActivity extends BaseSearchActivity implements
		ClipboardManager.OnPrimaryClipChangedListener
{
	/**
	 * These menu items are static, so they are shared by every instance and stay null until
	 * onCreateOptionsMenu assigns them, which is why restoreSearchState and updateMenuState check
	 * them first.
	 */
	private static SupportMenuItem searchMenuItem;
	private static SupportMenuItem optionsMenuItem;
	private static SupportMenuItem historyMenuItem;
	private static SupportMenuItem clearMenuItem;
	private static SupportMenuItem extraMenuItem;

		/**
		 * The runtime type of this fragment decides where query events, menu actions and activity
		 * results are routed.
		 */
		private static Fragment currentFragment;

		private SearchView.SearchAutoComplete searchAutoComplete;
		private SearchView searchView;

		/**
		 * 0 means the word lookup tab and 1 means the search tab; the value is saved under
		 * "tab_selected" and can also come from the launching intent.
		 */
		private int selectedTab = 0;
		/**
		 * Recorded in onPause so that onResume can give focus back to the search field.
		 */
		private boolean searchHadFocus = false;

		/**
		 * Holds the intent captured in onResume; a collapse of the search view reads its
		 * "last_def" extras to reopen a definition.
		 */
		private Intent pendingIntent = null;

	/**************************************************************************/

		private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(final String query)
			{
				// Keeping searchText current means a later tab switch, saved state or
				// getSearchWord sees what the user typed.
				searchText = query;
				if (currentFragment instanceof SearchFragment)
				{
					((SearchFragment) currentFragment).setQuery(searchText);
				}
				if (currentFragment instanceof WordSearchFragment)
				{
					// Wildcard patterns are not kept in the word tab, so the field is emptied; the
					// SearchView text watcher then fires this listener again with an empty query.
					if (isWildcardQuery(searchText))
					{
						searchAutoComplete.setText("");
					}
					((WordSearchFragment) currentFragment)
							.onQueryChanged(query);
				}

				checkEmptyText(searchText);
				// Returning false leaves the SearchView free to run its own default handling as
				// well.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				searchText = query;
				if (currentFragment instanceof WordSearchFragment) {
					runSearch();
					((WordSearchFragment) currentFragment).submitQuery(query);
				}
				else if (currentFragment instanceof SearchFragment) {
					((SearchFragment) currentFragment)
							.hideKeyboard(searchView);
					searchView.clearFocus();
					((SearchFragment) currentFragment).search(query);
				}

				checkEmptyText(searchText);
				return false;
			}

		};

	/**************************************************************************/

		private void focusSearchField()
		{
			// The auto-complete field only exists after onCreateOptionsMenu has run.
			if (searchAutoComplete == null)
			{
				return;
			}

			searchView.requestFocus();
			searchAutoComplete.requestFocus();

			showKeyboard(searchAutoComplete);
		}

		/**
		 * Handles message 1; if the menu is not inflated yet, it schedules itself again 200 ms
		 * later until searchMenuItem is set.
		 */
		private void restoreSearchState()
		{
			// Drops queued restores, so several schedules in a row (200 ms from resume and 700 ms
			// from a touch) result in one restore.
			uiHandler.removeMessages(1);

			if (searchMenuItem != null)
			{
				searchMenuItem.expandActionView();

				if (TextUtils.isEmpty(searchText))
				{
					final String lastSearch = settingsStore
							.getLastLookupWord();

					if (!TextUtils.isEmpty(lastSearch))
					{
						// The last looked-up word is reused unless the word tab is active and that
						// word is a wildcard pattern; for example, on tab 0 with a wildcard last
						// word, searchText stays empty.
						if (selectedTab != 0
								|| !isWildcardQuery(lastSearch))
						{
							searchText = lastSearch;
						}
					}
				}

				setSearchText(searchText);

				if (searchView != null)
				{
					searchView.requestFocus();
				}
				if (searchAutoComplete != null)
				{
					showKeyboard(searchAutoComplete);
				}

				if (currentFragment instanceof WordSearchFragment)
				{
					((WordSearchFragment) currentFragment)
							.restoreSearch(searchText);
				}
			}
			else
			{
				uiHandler.sendEmptyMessageDelayed(1, 200);
			}
		}

		private void showKeyboard(final View view)
		{
			final InputMethodManager inputMethodManager = (InputMethodManager) currentActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard open even when the focus came from code rather than
			// from a user tap.
			inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}

		private void showFragment(final Fragment fragment)
		{
			currentFragment = fragment;

			if (searchView != null)
			{
				searchView.setOnQueryTextListener(null);
			}

			final FragmentTransaction transaction = appFragmentManager.beginTransaction();

			// The replace is committed asynchronously, so the new fragment may not be attached yet
			// when the lines below run; those lines only touch the search view.
			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();

			if (searchView != null)
			{
				if (searchText != null
						&& fragment instanceof WordSearchFragment)
				{
					// Entering the word tab clears a wildcard query carried over from the search
					// tab.
					if (isWildcardQuery(searchText))
					{
						searchText = "";
						searchAutoComplete.setText("");
						checkEmptyText(searchText);
					}
				}
				searchView.requestFocus();
				searchView.setOnQueryTextListener(queryListener);

				// Word tab menus show history, clear and extra items and a bookmarks button, while
				// the search tab shows search options instead.
				updateMenuState(fragment instanceof WordSearchFragment);
			}
		}

		private void reloadContent()
		{
			searchTab.select();
			scheduleSearchUpdate();
		}

		/**
		 * Chooses the fragment from selectedTab; the soft input mode and, on Samsung devices, the
		 * input type are set to match the tab before the fragment is shown.
		 */
		private void switchTab(final boolean doReload)
		{
			if (selectedTab == 0)
			{
				if (DeviceInfo.isSamsung && searchView != null) {
					searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
				setAdjustPanInput();
				final WordSearchFragment fragment = new WordSearchFragment();
				showFragment(fragment);
			}
			else
			{
				runSearch();
				setAdjustResizeInput();
				final SearchFragment fragment = new SearchFragment();
				showFragment(fragment);
				if (DeviceInfo.isSamsung &&  searchView != null) {
					// This input type requests no suggestions and uses the visible-password
					// variation, a combination that stops many keyboards from showing predictive
					// text.
					searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			}

			// When doReload is set, a restore is queued 200 ms later so the new fragment receives
			// the current search text.
			if (doReload)
			{
				scheduleSearchUpdate();
			}
		}

	/**************************************************************************/

		public void scheduleSearchUpdate()
		{
			// Message 1 runs restoreSearchState once the delay has passed.
			uiHandler.sendEmptyMessageDelayed(1, 200);
		}

		public void selectSearchText()
		{
			if (searchAutoComplete != null)
			{
				searchAutoComplete.selectAll();
			}
		}

		/**
		 * Replaces the selected range, or inserts at the caret, then moves the caret to the end of
		 * the inserted text and copies the whole field into searchText.
		 */
		public void replaceSearchText(final String newText)
		{
			if (searchAutoComplete != null)
			{
				final int start = searchAutoComplete.getSelectionStart();
				final int end = searchAutoComplete.getSelectionEnd();
				searchAutoComplete
						.getText()
						.replace(Math.min(start, end), Math.max(start, end),
								newText, 0, newText.length());

				searchAutoComplete.setSelection(
						searchAutoComplete.getSelectionEnd(),
						searchAutoComplete.getSelectionEnd());

				searchText = searchAutoComplete.getText().toString();
			}

			checkEmptyText(newText);
		}

		/**
		 * The action view is expanded before the query is set so the text is visible; setQuery
		 * with submit false fires onQueryTextChange but not onQueryTextSubmit.
		 */
		public void setSearchText(final String text)
		{
			if (searchAutoComplete != null)
			{
				if (searchMenuItem != null)
				{
					searchMenuItem.expandActionView();
				}

				searchText = text;
				searchView.setQuery(searchText, false);
				// Selecting all of the text lets the next keystroke replace the whole query.
				searchAutoComplete.selectAll();
			}

			checkEmptyText(text);
		}

		public void prepareSearchView()
		{
			if (searchView != null && searchMenuItem != null)
			{
				// Firstly: make sure search UI is open.
				searchView.setQueryHint(getString(R.string.search_hint));
				searchMenuItem.expandActionView();
				// Secondly: focus on search text.
				selectSearchText();
			}
		}

		public void requestReload()
		{
			// Message 3 is sent with no delay and runs reloadContent.
			uiHandler.sendEmptyMessage(3);
		}

	/**************************************************************************/

		protected void updateMenuState(final boolean beingShown)
		{
			if (HomeActivity.historyMenuItem != null)
			{
				HomeActivity.historyMenuItem.setVisible(beingShown);
				HomeActivity.clearMenuItem.setVisible(beingShown);
				HomeActivity.extraMenuItem.setVisible(beingShown);

				HomeActivity.optionsMenuItem
						.setIcon(beingShown ? R.drawable.ic_bookmarks
								: R.drawable.ic_search_options);

				HomeActivity.optionsMenuItem
						.setTitle(beingShown ? "Bookmarks"
								: "Search Options");
			}
		}

	/**************************************************************************/

		@Override
		protected void handleMessage(final Message msg)
		{
			// Message codes: 1 restores the search field, 2 stops searching and hides the
			// keyboard, and 3 reloads by selecting the search tab.
			switch (msg.what)
			{
				case 1:
					restoreSearchState();
					break;

				case 2:
					onSearchStopped();
					break;

				case 3:
					reloadContent();
					break;
			}
		}

	/**************************************************************************/

		@Override
		protected void setupDrawerToggle()
		{
			super.setupDrawerToggle();
			// On tablets the drawer indicator is turned off, both here and again on every resume.
			drawerToggle.setDrawerIndicatorEnabled(!tablet);
		}

		@Override
		protected void openOnlineReference(final Reference ref)
		{
			stopped = true;
			super.openOnlineReference(ref);
		}

	/**************************************************************************/

		@Override
		protected void onActivityResult(final int requestCode,
				final int resultCode, final Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			// Activity results can arrive after the process state is rebuilt, so the app context
			// is set up again before any fragment is used.
			initAppWithContext(this);

			// Request 1 is handled whatever its result code, request 2 only on RESULT_OK, and
			// request 4 only reloads the references.
			if ((requestCode == 2 && resultCode == RESULT_OK)
					|| requestCode == 1)
			{
				if (requestCode == 1)
				{
					restartIfSettingsChanged();
				}

				if (currentFragment instanceof SearchFragment)
				{
					// When the SearchFragment panel is open, the field is only refocused, so the
					// search is not rerun behind the open panel.
					if (!((SearchFragment) currentFragment).isPanelVisible())
					{
						((SearchFragment) currentFragment).search(searchText);
					}
					else
					{
						searchView.requestFocus();
					}
				}
				else if (currentFragment instanceof WordSearchFragment
						&& searchText.length() > 0)
				{
					((WordSearchFragment) currentFragment).searchFor(searchText);
				}

				selectSearchText();
			}
			else if (4 == requestCode)
			{
				loadReferences(true);
			}
		}

		@Override
		public void onBackPressed()
		{
			// Focus is cleared first so that the focus listener hides the search panel before the
			// base back handling runs.
			if (BaseSearchActivity.pausingBack || tablet
					|| backPressed) {
				searchView.clearFocus();
			}
			super.onBackPressed();
		}

		@Override
		protected void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			backPressed = true;

			setContentView(R.layout.activity_home);

			currentActivity = this;
			appFragmentManager = getSupportFragmentManager();

			pendingIntent = null;

			setToolbarTitleResource(0);
			actionBar.setDisplayShowTitleEnabled(false);

			settingsStore = SettingsStore.getInstance();

			setupDrawer();

			loadReferences(false);

			// These keys match the ones written in onSaveInstanceState.
			if (savedInstanceState != null)
			{
				selectedTab = savedInstanceState.getInt("tab_selected", 0);
				searchText = savedInstanceState.getString("searchText");
			}

			setupTabs();

			// Adjust-pan is the input mode used by tab 0, which switchTab also selects for that
			// tab.
			setAdjustPanInput();
		}

		@Override
		public boolean onCreateOptionsMenu(final Menu menu)
		{
			getMenuInflater().inflate(R.menu.menu_home, menu);

			HomeActivity.optionsMenuItem = (SupportMenuItem) menu
					.findItem(R.id.action_options);
			HomeActivity.historyMenuItem = (SupportMenuItem) menu
					.findItem(R.id.action_history);
			HomeActivity.clearMenuItem = (SupportMenuItem) menu
					.findItem(R.id.action_last_word);
			HomeActivity.extraMenuItem = (SupportMenuItem) menu
					.findItem(R.id.action_extra);

			HomeActivity.searchMenuItem = (SupportMenuItem) menu
					.findItem(R.id.action_search);
			if (searchMenuItem != null)
			{
				searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
				{
					@Override
					public boolean onMenuItemActionCollapse(final MenuItem item)
					{
						// Handle intent if pending
						if (pendingIntent != null && pendingIntent.getExtras() != null)
						{
							final String defWord = pendingIntent.getExtras().getString("last_def", "");
							if (!defWord.isEmpty()){
								final int scrollPos = pendingIntent.getExtras().getInt("last_def_pos", 0);
								if (currentFragment instanceof WordSearchFragment)
								{
									((WordSearchFragment) currentFragment).openDescription(defWord, scrollPos);
								}
								else
								{
									final Intent intent = new Intent(currentActivity, DescriptionActivity.class);
									stopped = false;
									intent.putExtra("wordText", defWord);
									intent.putExtra("scroll_pos", scrollPos);
									startActivity(intent);
								}
								// Returning false from the collapse callback stops the action view
								// from collapsing, so the search field stays open.
								return false;
							}
						}
						// Else normal behavior
						onBackPressed();
						return false;
					}

					@Override
					public boolean onMenuItemActionExpand(final MenuItem item)
					{
						return true;
					}
				});

				searchView = (SearchView) searchMenuItem.getActionView();
				if (DeviceInfo.isSamsung) {
					searchView.setInputType(selectedTab == 0 ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
							InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				searchView.setQueryHint(getString(R.string.search_hint));
				// With iconified-by-default turned off, the field is shown as a full text box
				// rather than as a search icon.
				searchView.setIconifiedByDefault(false);
				searchMenuItem.expandActionView();

				// search_src_text is the AppCompat id of the text field inside the SearchView.
				searchAutoComplete = (SearchView.SearchAutoComplete) searchView
						.findViewById(R.id.search_src_text);

				if (searchAutoComplete != null)
				{
					searchAutoComplete.setSelectAllOnFocus(true);
				}

				if (searchText != null)
				{
					// Like showFragment, this drops a restored wildcard query when the word tab is
					// active.
					if (selectedTab == 0 && isWildcardQuery(searchText))
					{
						searchText = "";
					}
					searchAutoComplete.setText(searchText);
					searchAutoComplete.selectAll();
					checkEmptyText(searchText);
				}

				searchView.requestFocus();
				searchView.setOnQueryTextListener(queryListener);

				searchView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						if (currentFragment == null) {
							return false;
						}
						if (currentFragment instanceof SearchFragment)
						{
							((SearchFragment) currentFragment)
									.setResultsVisible(true);
						}
						selectSearchText();
						uiHandler.sendEmptyMessageDelayed(1, 700);
						return false;
					}
				});

				searchView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if (currentFragment instanceof SearchFragment)
						{
							((SearchFragment) currentFragment)
									.setResultsVisible(true);
						}
						selectSearchText();
						uiHandler.sendEmptyMessageDelayed(1, 700);
					}


				});

				searchView
						.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
						{
							@Override
							public void onFocusChange(final View v,
													  final boolean hasFocus)
							{
								// Gaining focus shows the SearchFragment results, while losing
								// focus hides its panel.
								if (currentFragment instanceof SearchFragment)
								{
									final SearchFragment fragment = (SearchFragment) currentFragment;
									if (hasFocus) {
										fragment.setResultsVisible(hasFocus);
									} else {
										fragment.setPanelVisibility(false);
									}
								}
							}
						});
			}

			return super.onCreateOptionsMenu(menu);
		}

		@Override
		protected void onDestroy()
		{
			// Pending handler messages are removed before the handler is nulled, so a delayed
			// restore or reload cannot run against the cleared fields.
			if (currentActivity != null)
			{
				uiHandler.removeCallbacksAndMessages(null);
				uiHandler = null;
				actionBar = null;
				settingsStore = null;
				searchAutoComplete = null;
				searchView = null;
				currentActivity = null;
				super.onDestroy();
			}
		}

		@Override
		public boolean onOptionsItemSelected(final MenuItem item)
		{
			// The cast relies on updateMenuState, which hides this item unless the word lookup
			// fragment is current.
			if (item.getItemId() == R.id.action_last_word)
			{
				((WordSearchFragment) currentFragment).reopenLastWord();
			}
			else if (item.getItemId() == R.id.action_options)
			{
				if (currentFragment instanceof WordSearchFragment)
				{
					openBookmarks();
				}
				else
				{
					openSearchOptions();
				}
			}
			else
			{
				handleMenuItem(item);
			}

			// Returning true marks every item as handled here, including those passed to
			// handleMenuItem.
			return true;
		}

		@Override
		protected void onPause()
		{
			if (searchView != null)
			{
				searchHadFocus = searchView.hasFocus();
			}

			// The listener added in onWindowFocusChanged is removed on pause as well, so no
			// clipboard events arrive while the activity is paused.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.removePrimaryClipChangedListener(this);
			}
			super.onPause();
		}

		@Override
		public boolean onPrepareOptionsMenu(final Menu menu)
		{
			updateMenuState(currentFragment instanceof WordSearchFragment);

			return super.onPrepareOptionsMenu(menu);
		}

		@Override
		public void onPrimaryClipChanged() {
			getClipboardWord();
		}

		@Override
		protected void onResume()
		{
			super.onResume();

			boolean doSwitch = true;

			// The intent is consumed with setIntent(null); on a later resume with no new intent,
			// getIntent returns null and the existing fragment is kept.
			pendingIntent = getIntent();
			if (pendingIntent != null)
			{
				selectedTab = pendingIntent.getIntExtra("tab_selected", 0);
				setIntent(null);
			}
			else if (currentFragment != null)
			{
				doSwitch = false;
			}

			if (doSwitch)
			{
				if (selectedTab == 0)
				{
					// On coming back to tab 0 from a SearchFragment, the tab callback is run
					// directly and the lookup tab is then selected to match.
					if (currentFragment instanceof SearchFragment)
					{
						onTabSelected(lookupTab, true);

						lookupTab.select();
					}
					else
					{
						switchTab(false);
					}
				}
				else
				{
					searchTab.select();
				}
			}

			if (searchHadFocus && searchView != null)
			{
				searchView.requestFocus();
			}

			// The word tab always queues a restore so that the field is refilled and focused after
			// the resume.
			if (selectedTab == 0)
			{
				scheduleSearchUpdate();
			}

			drawerToggle.setDrawerIndicatorEnabled(!tablet);
		}

		@Override
		public void onSaveInstanceState(final Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("tab_selected", selectedTab);
			outState.putString("searchText", searchText);
		}

		@Override
		public void onWindowFocusChanged(final boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (hasFocus) {
					clipboard.addPrimaryClipChangedListener(this);
				} else {
					clipboard.removePrimaryClipChangedListener(this);
				}
			}
		}

	/**************************************************************************/

		@Override
		protected String getSearchWord()
		{
			// An empty field falls back to the stored last lookup word, or to "" if there is none.
			if (TextUtils.isEmpty(searchText))
			{
				final String lastWord = settingsStore
						.getLastLookupWord();
				return TextUtils.isEmpty(lastWord) ? "" : lastWord;
			}

			return searchText;
		}

	/**************************************************************************/

		@Override
		public void onSearchStopped()
		{
			// Runs for handler message 2; before the menu exists there is no search view to clear.
			if (searchView == null)
			{
				return;
			}

			searchView.clearFocus();

			final InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
		}

		@Override
		protected void onTabSelected(final TabLayout.Tab tab, final boolean selected)
		{
			// Selecting the search tab sets tab 1, and selecting any other tab sets tab 0 and
			// carries over the SearchFragment query; any deselection just refocuses the search
			// field.
			if (tab == searchTab)
			{
				if (selected)
				{
					selectedTab = 1;
					switchTab(true);
					return;
				}
			}
			else if (selected)
			{
				selectedTab = 0;
				if (currentFragment instanceof SearchFragment)
				{
					searchText = ((SearchFragment) currentFragment)
							.getQuery();
				}
				switchTab(true);
				return;
			}

			focusSearchField();
		}



		@Override
		protected void checkEmptyText(String text)
		{
			TextUtils.isEmpty(text);
		}


}
