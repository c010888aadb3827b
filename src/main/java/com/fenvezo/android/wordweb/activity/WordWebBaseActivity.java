/*
 * Base for the dictionary's screens: it applies the saved theme and rotation settings, and it
 * builds the navigation drawer that lists offline reference apps and online references. The
 * reference list is loaded once into static fields shared by every instance, and each drawer tap
 * either launches an app with a search intent or opens a web view. onCreate must run before
 * setupDrawer, because it resolves the header color and status bar background that the drawer
 * uses. restartIfSettingsChanged compares fresh settings with the theme recorded in onCreate and
 * recreates the activity when they differ, carrying its saved state in a "bundle" extra that
 * onCreate reads back.
 */
package com.fenvezo.android.wordweb.activity;

import android.app.SearchManager;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.list.adapter.ReferenceListAdapter;
import androidx.appcompat.app.ActionBar;
import compat.CompatActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;
import model.DefinitionSettings;
import model.Reference;
import com.fenvezo.android.wordweb.R;
import app.dictionary.SearchFilters;
import app.dictionary.SearchFilters.Setting;
import app.dictionary.SettingsStore;
import app.store.BookmarkStore;
import app.store.SearchEngineStore;
import app.licence.UiUtil;
import app.licence.ClipboardHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class WordWebBaseActivity extends CompatActivity {
    /**
     * Static, so it is shared by all instances; it is filled by loadReferences together with
     * referenceItems.
     */
    static List<Reference> onlineReferences;
    /**
     * A null value means the references have not been loaded yet, and loadReferences rebuilds
     * everything when it finds null.
     */
    static SearchEngineStore referenceRepository;
    static boolean backPressed;
    MenuItem bookmarkMenuItem;
    private static List<Reference> referenceItems;
    private BookmarkStore bookmarkStore;
    protected boolean sharing;
    /**
     * headerColor holds a resolved color value, while statusBarBackground holds a resource id;
     * both are set in onCreate after the theme is applied.
     */
    protected int headerColor, statusBarBackground;
    DrawerLayout drawerLayout;
    ListView drawerList;
    private LinearLayout drawerView;
    ImageButton addReferenceButton;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Kept current by the drawer toggle callbacks and read by handleMenuItem to decide between
     * opening and closing the drawer.
     */
    boolean drawerOpened;
    ActionBar actionBar;
    boolean bookmarked = false;
    protected boolean useFixedTheme = false;
    /**
     * The theme id and dark flag actually applied in onCreate, which restartIfSettingsChanged
     * compares against fresh settings.
     */
    protected int appliedTheme = 0;
    protected boolean appliedDarkBackground = false;
    String toolbarTitle;

    /**
     * Holds the activity only through a weak reference, so a message still queued does not keep a
     * finished activity in memory.
     */
    static class ActivityHandler extends Handler {
        final WeakReference<WordWebBaseActivity> ref;

        ActivityHandler(WordWebBaseActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            WordWebBaseActivity activity = ref.get();
            if (activity == null)
                return;

            // Drops any further pending messages with the same what, so a burst of identical
            // requests is handled once.
            removeMessages(message.what);
            activity.handleUiMessage(message);
        }
    }

    /**
     * Opens dialog about reference and offers to open Play Store in case it isn't in the device
     *
     * @param packageName package name of missing app
     */
    private void showMissingReferenceDialog(final String packageName) {
        // Shown only when a plain package name failed to launch; the positive button tries to open
        // a market details page for that package.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("References");
        builder.setMessage("App not found on your device. View in Play Store?");
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Covers devices with nothing that can open market URIs, where startActivity
                    // throws.
                    Toast.makeText(
                            WordWebBaseActivity.this,
                            "Error opening Play Store",
                            Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Seed the default references when none are stored
     */
    private void refreshReferenceData() {
        // With no default entries at all, the local engines are seeded; otherwise the default
        // engines are seeded only when no default offline entries exist.
        if (referenceRepository.countDefaults() == 0) {
            referenceRepository.seedLocalEngines();
        } else {
            int count = referenceRepository.countDefaultOffline();
            if (count == 0) referenceRepository.seedDefaultEngines();
        }
    }

    /**
     * Opens help
     */
    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Opens recent bookmarks
     */
    private void openRecentBookmarks() {
        Intent intent = new Intent(this, BookmarkRecentBaseActivity.class);
        // Uses the same activity as openBookmarks, but tab index 1 selects the recent list instead
        // of bookmarks (0).
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bookmark_recent_tab_selected", 1);
        startActivity(intent);
    }

    /**
     * Open reference app
     *
     * @param packageName name of reference app. If contains "/" will be treated as activity component name
     */
    private void openReferenceApp(String packageName) {
        try {
            // The search intent carries the current word as the query, so the target app opens on
            // that word.
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, getSearchWord());
            // A value with a slash is read as a flattened component such as package/class and
            // targets that exact activity.
            if (packageName.contains("/")) {
                ComponentName name = ComponentName.unflattenFromString(packageName);
                intent.setComponent(name);
            } else {
                // For this package, the variant whose name ends in "audio" is tried first, and an
                // ActivityNotFoundException falls through to the plain package name.
                if (packageName.equals("com.fenvezo.android.wordweb")) {
                    // prefer the audio edition of this package if it is installed
                    intent.setPackage(packageName + "audio");
                    try {
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                    }
                }
                intent.setPackage(packageName);
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing package leads to the store dialog, while a missing component only shows a
            // toast.
            if (!packageName.contains("/")) {
                // only offer to open Play Store if package not found
                showMissingReferenceDialog(packageName);
            } else {
                Toast.makeText(getApplicationContext(), "Selected reference not found in your device.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Apply the rotation setting to this activity
     */
    private void applyRotationSetting() {
        // Does nothing until the settings map holds a ROTATE entry; when rotation is off, the
        // sensor is ignored rather than locking a fixed orientation.
        if (SearchFilters.boolSettings != null && SearchFilters.boolSettings.get(Setting.ROTATE) != null) {
            if (!SearchFilters.boolSettings.get(Setting.ROTATE)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * The base returns null, so reference launches send a null word unless a subclass supplies
     * one.
     */
    String getSearchWord() {
        return null;
    }

    /**
     * Load the reference list and attach it to the drawer
     */
    void loadReferences(boolean force) {
        // The list is rebuilt only when forced or never loaded; otherwise the cached static list
        // is reattached to this instance's drawer.
        if (force || referenceRepository == null) {
            Context ctx = getApplicationContext();
            referenceRepository = new SearchEngineStore(ctx);
            refreshReferenceData();
            onlineReferences = referenceRepository.getOnlineEngines();
            List<Reference> referenceApps = referenceRepository.getOfflineEngines();
            referenceItems = new ArrayList<>();
            // Each non-empty group gets a title-only header row. For example, 2 apps and 3 online
            // entries give 7 rows: header, 2 apps, header, 3 online.
            if (!referenceApps.isEmpty()) {
                Reference r = new Reference();
                r.setTitle("Reference apps");
                referenceItems.add(r);
                referenceItems.addAll(referenceApps);
            }
            if (!onlineReferences.isEmpty()) {
                Reference r2 = new Reference();
                r2.setTitle("Online references");
                referenceItems.add(r2);
                referenceItems.addAll(onlineReferences);
            }
        }
        // Null when this screen has no drawer (setupDrawer not called), in which case the data is
        // only loaded.
        if (drawerList != null) {
            drawerList.setAdapter(new ReferenceListAdapter(this, referenceItems));
        }
    }

    public void openEditReferences() {
        Intent intent = new Intent(this, EditReferencesActivity.class);
        intent.putExtra("word", getSearchWord());
        // Distinct request codes (1 settings, 2 search options, 4 edit references, 5 web view)
        // identify which screen returned a result.
        startActivityForResult(intent, 4);
    }

    /**
     * Handle disabling action items
     */
    void setMenuItemEnabled(MenuItem menu, boolean enabled) {
        if (menu != null) {
            menu.setEnabled(enabled);
            // Alpha 130 of 255 dims a disabled icon to about half opacity; the item is expected to
            // have an icon, since getIcon is dereferenced.
            menu.getIcon().setAlpha(enabled ? 255 : 130);
        }
    }

    public BookmarkStore getBookmarkStore() {
        // Created lazily and cleared in onDestroy, so a call after destruction builds a new store.
        if (bookmarkStore == null) {
            bookmarkStore = new BookmarkStore(this);
        }

        return bookmarkStore;
    }

    /**
     * Return any word on clipboard
     */
    public String getClipboardWord() {
        // Returns a word only when clipboard use is enabled and the clip looks like a short plain
        // word not already returned.
        if (!SearchFilters.useClipboard) {
            return null;
        }
        try {
            ClipboardHelper.Clipboard clipboard = ClipboardHelper.create(this);
            CharSequence s = clipboard.getClip();
            // The raw clip length must be 2 to 49 before trimming; the length is checked again
            // after trimming.
            if (s != null && s.length() < 50 && s.length() >= 2) {
                String str = s.toString();
                str = str.trim();
                // Characters outside US-ASCII are encoded as '?', which then fails the letter
                // test, so accented text is rejected.
                byte[] bytes = str.toLowerCase().getBytes("US-ASCII");
                boolean seemsLegit = true;
                for (byte b : bytes) {
                    // Only lowercase letters, spaces and hyphens pass. For example, "  Word-list "
                    // trims to "Word-list" and passes, while "abc1" returns null at the digit.
                    seemsLegit = ((((char) b) <= 'z') && (((char) b) >= 'a') || (char) b == ' ' || (char) b == '-');
                    if (!seemsLegit) {
                        return null;
                    }
                }
                // Saving the word means the same clip is offered once; it is returned again only
                // after some other word has been taken.
                if (str.length() >= 2 && !str.equals(SettingsStore.getInstance().getLastClipboard())) {
                    SettingsStore.getInstance().saveLastClipboard(str);
                    return str;
                }
            }
        } catch (Exception e) {
            // yes, we're catching everything
        }
        return null;
    }

    /**
     * Handles a menu item, returns true if handled
     */
    boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        // The home button first closes an open drawer, then lets the toggle open it when its
        // indicator is shown, and otherwise acts as back.
        if (id == android.R.id.home) {
            // app icon in action bar clicked
            if (drawerLayout != null) {
                if (drawerOpened) {
                    drawerLayout.closeDrawer(drawerView);
                    return true;
                }
                if (drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
            }
            onBackPressed();
        } else if (id == R.id.action_references) {
            // Assumes setupDrawer has run, since drawerLayout is used without a null check here.
            if (drawerOpened) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
        } else if (item.getItemId() == R.id.action_settings) {
            openSettings();
        } else if (id == R.id.action_bookmarks) {
            openBookmarks();
        } else if (id == R.id.action_recent) {
            openRecentBookmarks();
        } else if (id == R.id.action_play_store) {
            UiUtil.openPlayStore(this);
        } else if (id == R.id.action_help) {
            openHelp();
        } else if (id == R.id.action_exit) {
            finish();
        } else if (id == R.id.action_search_options) {
            openSearchOptions();
        } else {
            return false;
        }

        // Every recognised item reaches this point, so callers see true for handled items and
        // false only from the final else.
        return true;
    }

    void handleUiMessage(Message msg) {
        // Each message is passed to showLoadingDialog unless a subclass changes this.
        showLoadingDialog(msg);
    }

    void setAdjustResizeInput() {
        Window w = getWindow();
        if (w != null) {
            // Despite the method name, the soft keyboard is kept hidden rather than the window
            // being resized.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    void setToolbarTitleResource(int resource) {
        // A resource id of 0 becomes a null title, which leaves the current title unchanged.
        String title = resource != 0 ? getString(resource) : null;
        setToolbarTitle(title);
    }

    public void setupToolbar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // With a null title, both the toolbar text and toolbarTitle keep their previous values.
        if (title != null) {
            toolbarTitle = title;
            actionBar.setTitle(title);
        }
    }

    void setToolbarTitle(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, title);
    }

    /**
     * Init Nav drawer
     */
    void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        drawerView = findViewById(R.id.drawer_view);
        // Uses colors resolved in onCreate, so this must run after super.onCreate.
        findViewById(R.id.drawer_header).setBackgroundColor(headerColor);
        drawerLayout.setStatusBarBackground(statusBarBackground);
        drawerList.setOnItemClickListener(
                new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Reference ref = (Reference) parent.getItemAtPosition(position);
                        // Header rows are recognised by their title text, so a stored reference
                        // titled exactly like a header would also be ignored.
                        if (ref.getTitle().equals("Online references") || ref.getTitle().equals("Reference apps")) {
                            return;
                        }

                        drawerLayout.closeDrawer(drawerView);
                        // Offline entries store a package or component in their URL field; online
                        // entries store a web address.
                        if (ref.isOffline()) {
                            openReferenceApp(ref.getUrl());
                        } else {
                            openOnlineReference(ref);
                        }
                    }
                });
        addReferenceButton = findViewById(R.id.add_reference_button);
        addReferenceButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        openEditReferences();
                    }
                });

        setupDrawerToggle();
    }

    /**
     * The anonymous toggle keeps drawerOpened current and forwards each change to
     * onDrawerStateChanged.
     */
    void setupDrawerToggle() {
        drawerToggle =
                new ActionBarDrawerToggle(
                        this, drawerLayout, R.string.open, R.string.close) {
                    @Override
                    public void onDrawerOpened(View view) {
                        drawerOpened = true;
                        WordWebBaseActivity.this.onDrawerStateChanged(true);
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        drawerOpened = false;
                        WordWebBaseActivity.this.onDrawerStateChanged(false);
                    }
                };

        // Registering the toggle as a listener lets it animate the home indicator as the drawer
        // slides.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    void syncDrawerState() {
        // Invalidating the options menu makes the menu rebuild, so items can reflect whether the
        // drawer is open.
        supportInvalidateOptionsMenu();
    }

    void openBookmarks() {
        Intent intent = new Intent(this, BookmarkRecentBaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bookmark_recent_tab_selected", 0);
        startActivity(intent);
    }

    void openSearchOptions() {
        Intent intent = new Intent(this, SearchOptionsActivity.class);
        startActivityForResult(intent, 2);
    }

    void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 1);
    }

    void openOnlineReference(Reference reference) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("xrefTitle", reference.getTitle());
        // The stored URL goes through Reference.encodeUrl before being handed to the web view.
        intent.putExtra("url", Reference.encodeUrl(reference.getUrl()));
        intent.putExtra("word", getSearchWord());
        startActivityForResult(intent, 5);
    }

    void onDrawerStateChanged(boolean opened) {
        syncDrawerState();
    }

    /**
     * Show bookmark status on screen
     */

    protected void updateBookmarkIcon() {
        // Null until the options menu supplies the item, in which case only the flag changes and
        // the icon is not set.
        if (bookmarkMenuItem != null) {
            int icon = bookmarked ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark;
            bookmarkMenuItem.setIcon(icon);
        }
    }

    /**
     * Restart the activity if the theme settings changed, otherwise apply the remaining settings
     */
    void restartIfSettingsChanged() {
        DefinitionSettings newSettings = SettingsStore.getInstance().loadDefinitionSettings();
        SearchFilters.applySettings(newSettings);
        // Restart only when the theme id or dark background differs from what onCreate applied;
        // other changes are applied in place.
        boolean shouldRestart = (SearchFilters.themeId != appliedTheme || appliedDarkBackground != newSettings.isDarkBackground());

        if (!shouldRestart) {
            applyRotationSetting();
            // Tells the backup service that app data changed, so the new settings can be included
            // in the next backup.
            new BackupManager(this).dataChanged();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent(this, getClass());
        }
        // Saved state travels as the "bundle" extra; onCreate uses it when the system supplies no
        // saved state.
        Bundle outState = new Bundle();
        onSaveInstanceState(outState);
        intent.putExtra("bundle", outState);

        finish();

        // These flags start the activity as the only entry of a fresh task, which drops any older
        // screens built with the old theme.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }

    public void copyOrShareText(String text, String html, String title, boolean copy) {

        // Null or empty text does nothing, for both copy and share.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (copy) {
            ClipboardHelper.Clipboard clipboard = ClipboardHelper.create(this);
            if (html == null) {
                clipboard.setClip(text);
            } else {
                // When HTML is given, the clip carries both plain text and HTML under the label
                // "Definition".
                clipboard.setHtmlClip("Definition", text, html);
            }
        } else {
            // The sharing flag stays true until onResume clears it when the user comes back from
            // the chooser.
            this.sharing = true;
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text);
            if (html != null) {
                share.putExtra(Intent.EXTRA_HTML_TEXT, html);
            }
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, title));
        }
    }
    public void copyOrShareList(String text, boolean copy) {
       this.copyOrShareText(text, null, "Share list", copy);
    }

    /**
     * Ask for the soft keyboard to be shown
     */

    void setAdjustPanInput() {
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Show whether the given word is bookmarked
     */

    public void updateBookmarkForWord(String word) {
        setBookmarked(getBookmarkStore().hasBookmark(word));
    }

    /**
     * Set state of bookmark for the current view's word
     */
    public void setBookmarked(boolean bookmarked) {
        // The icon is refreshed only on an actual change in state.
        if (bookmarked != this.bookmarked) {
            this.bookmarked = bookmarked;
            updateBookmarkIcon();
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the shared static flag before the default back handling runs.
        backPressed = false;
        super.onBackPressed();
    }

    /**
     * Respond to orientation change
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
            // Keeps the drawer indicator correct after a configuration change.
            drawerToggle.syncState();
        }

        if (SearchFilters.boolSettings != null && SearchFilters.boolSettings.get(Setting.ROTATE) != null) {

            // Here a disabled rotation setting locks the screen to portrait, while
            // applyRotationSetting uses the no-sensor mode instead.
            if (!SearchFilters.boolSettings.get(Setting.ROTATE)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Themes must be set before super.onCreate; the fixed theme becomes a title-less dialog
        // style on tablets.
        if (useFixedTheme) {
            if (UiUtil.isTablet) {
                setTheme(R.style.tabletDialog);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } else {
                setTheme(R.style.fixed);
            }
        } else {
            Intent intent = getIntent();
            if (intent.hasExtra("bundle")) {
                // An explicit saved state takes priority; the extra only fills in after a restart
                // done by restartIfSettingsChanged.
                if (savedInstanceState == null) {
                    savedInstanceState = getIntent().getExtras().getBundle("bundle");
                }
            }

            Context ctx = this;
            // Runs before the dark background preference and SearchFilters.themeId are read below.
            BaseSearchActivity.initAppWithContext(ctx);

            appliedDarkBackground = SettingsStore.getPrefs().getBoolean("settings_display_dark_background", false);
            appliedTheme = SearchFilters.themeId;
            // Ids 1 to 7 pick a light or dark variant; for example, id 3 with a dark background
            // gives theme3Dark. Other positive ids set no theme here.
            if (appliedTheme > 0) {
                switch (appliedTheme) {
                    case 1: {
                        setTheme(appliedDarkBackground ? R.style.theme1Dark : R.style.theme1);
                        break;
                    }

                    case 2: {
                        setTheme(appliedDarkBackground ? R.style.theme2Dark : R.style.theme2);
                        break;
                    }

                    case 3: {
                        setTheme(appliedDarkBackground ? R.style.theme3Dark : R.style.theme3);
                        break;
                    }

                    case 4: {
                        setTheme(appliedDarkBackground ? R.style.theme4Dark : R.style.theme4);
                        break;
                    }

                    case 5: {
                        setTheme(appliedDarkBackground ? R.style.theme5Dark : R.style.theme5);
                        break;
                    }

                    case 6: {
                        setTheme(appliedDarkBackground ? R.style.theme6Dark : R.style.theme6);
                        break;
                    }
                    
                    case 7: {
                        setTheme(appliedDarkBackground ? R.style.theme7Dark : R.style.theme7);
                        break;
                    }
                }
            } else if (appliedDarkBackground) {
                setTheme(R.style.dark);
            }
        }

        super.onCreate(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(R.attr.drawerHeaderColor, typedValue, true);
        // data holds the resolved color itself, whereas resourceId below is the resource id that
        // setStatusBarBackground expects.
        headerColor = typedValue.data;
        theme.resolveAttribute(R.attr.statusBarBackground, typedValue, true);
        statusBarBackground = typedValue.resourceId;

        theme.resolveAttribute(R.attr.themeColor, typedValue, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, the whole window and its descendants are excluded from autofill.
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    @Override
    protected void onDestroy() {
        bookmarkStore = null;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // Called after state restore so the indicator matches whether the drawer is open.
            drawerToggle.syncState();
        }

        applyRotationSetting();
    }

    @Override
    protected void onResume() {
        // Returning to the activity ends any share started by copyOrShareText.
        sharing = false;
        super.onResume();
    }
}
