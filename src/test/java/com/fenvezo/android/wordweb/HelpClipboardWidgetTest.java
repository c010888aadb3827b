/*
 * Robolectric tests of four ways into the app other than typing a word: the Help screen reached
 * from the home menu, the look-up of a word copied to the clipboard when a definition page comes
 * back to the front, the ACTION_SEARCH intent, and the two home-screen widgets. Each test starts
 * with prepareDevice(100) and then installs through AppTestSupport before checking any lookup. The
 * private helpers drive activity lifecycles and the clipboard, and call idle() after each step so
 * posted work has run. They read what the definition WebView was last given, because the shadow
 * WebView never renders.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HelpActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.provider.WidgetProviderRandomCommonWord;
import com.fenvezo.android.wordweb.provider.WidgetProviderRandomWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Scanner;


@RunWith(RobolectricTestRunner.class)
public class HelpClipboardWidgetTest {

    @Test
    public void helpShowsItsPageWithNameAndVersion() throws Exception {
        prepareDevice(100);
        HomeActivity home = installAndStart(HomeActivity.class).get();
        // Clicking the item only records the started intent, so the next line takes it from the
        // application's queue and HelpActivity is built from it by hand.
        shadowOf(home).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Help", toolbar.getTitle().toString());
        // The subtitle carries the app name and version together, as the single string "WordWeb
        // 1.0".
        assertEquals("WordWeb 1.0", toolbar.getSubtitle().toString());
        // The shadow only records the URL it was asked to load, so the page text is checked by
        // reading the asset directly.
        String url = shadowOf((WebView) activity.findViewById(R.id.helpView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help_doc.html", url);
        // The "\A" delimiter matches only at the start of input, so next() returns the whole asset
        // as one token.
        String page = new Scanner(app().getAssets().open("help_doc.html")).useDelimiter("\\A").next();
        assertTrue(page.contains("offline English dictionary"));
    }

    @Test
    public void copiedWordIsLookedUpWhenTheDefinitionComesBack() {
        prepareDevice(100);
        // "Look up word from clipboard" in Settings is the preference the code reads (on by default)
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_clipboard", true).commit();
        // a copy made in the app itself is taken as seen by the home screen's clip listener
        ActivityController<HomeActivity> home = installAndStart(HomeActivity.class).windowFocusChanged(true);
        // The copy is made while the home screen has focus, so its listener takes "big" as already
        // seen.
        copy("big");
        // Home leaves the foreground before the definition page opens, as it would when the user
        // moves on.
        home.windowFocusChanged(false).pause().stop();
        ActivityController<DescriptionActivity> page = openDescription("run");

        comeBackAfterCopying(page, "big");
        assertTrue(shownPage(page).contains("w:foot"));
        comeBackAfterCopying(page, "tomato");
        assertTrue(shownPage(page).contains("w:fruit"));

        // the same clip is not looked up again, nor is text that is not a word (each look-up builds a new page view)
        WebView shown = pageView(page);
        // Each look-up puts a new WebView in the container, so the assertSame below proves that
        // neither the repeated "tomato" nor the code snippet was looked up.
        comeBackAfterCopying(page, "tomato");
        comeBackAfterCopying(page, "x = 42;");
        assertSame(shown, pageView(page));

        // with the setting off, a new word on the clipboard is left alone
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("use_clipboard", false).commit();
        // A fresh "run" page, opened after the preference has been switched off.
        ActivityController<DescriptionActivity> off = openDescription("run");
        comeBackAfterCopying(off, "small");
        assertTrue(shownPage(off).contains("w:foot"));
    }

    @Test
    public void searchIntentOpensItsWord() {
        prepareDevice(100);
        install();
        // setPackage limits resolution to this app, so the next check proves that its manifest
        // sends ACTION_SEARCH to HomeActivity.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName())
                .putExtra(SearchManager.QUERY, "tomato");
        assertEquals(HomeActivity.class.getName(),
                app().getPackageManager().resolveActivity(search, 0).activityInfo.name);
        // HomeActivity started with the search intent must start DescriptionActivity with the
        // query as its "wordText" extra.
        assertOpensDefinition(search, "tomato");
    }

    @Test
    public void widgetShowsARandomWordAfterInstallAndItsTapOpensIt() {
        prepareDevice(100);
        // The widget is placed before install(), so its later text can only come from the refresh
        // that install() triggers.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(WidgetProviderRandomWord.class, R.layout.widget_random_word);
        TextView view = (TextView) widgets.getViewFor(id);
        view.setText(""); // whatever it showed when placed (no dictionary yet)

        install(); // refreshes the widgets through updateWidgets
        String word = view.getText().toString();
        // The word doubles as the failure message, so a failing run shows what the widget
        // displayed.
        assertTrue(word, DictionaryDatabase.existsWord(word));

        // The widget's click intent is recorded like any started activity and is checked the same
        // way as a search intent.
        view.performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertOpensDefinition(tap, word);
    }

    @Test
    public void commonWordWidgetShowsOnlyCommonWords() {
        prepareDevice(100);
        install();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // creating the widgets runs the common provider's own update
        int[] ids = widgets.createWidgets(WidgetProviderRandomCommonWord.class, R.layout.widget_random_word, 12);
        for (int id : ids) {
            String word = ((TextView) widgets.getViewFor(id)).getText().toString();
            assertTrue(word, isCommon(word));
        }
    }

    /**
     * setup() runs create, start and resume; idle() then runs any posted work so the
     * DescriptionActivity intent is on the queue before it is read.
     */
    private static void assertOpensDefinition(Intent intent, String word) {
        Robolectric.buildActivity(HomeActivity.class, intent).setup();
        idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(word, opened.getStringExtra("wordText"));
    }

    private static ActivityController<DescriptionActivity> openDescription(String word) {
        // "wordText" is the extra DescriptionActivity reads its word from, the same key
        // assertOpensDefinition checks.
        Intent intent = new Intent(app(), DescriptionActivity.class).putExtra("wordText", word);
        ActivityController<DescriptionActivity> page = Robolectric.buildActivity(DescriptionActivity.class, intent).setup();
        // The page is given window focus as a shown screen has, so it starts in the same state
        // comeBackAfterCopying leaves it in.
        page.windowFocusChanged(true);
        idle();
        return page;
    }

    /** The user leaves the definition, copies text elsewhere and comes back to it. */
    private static void comeBackAfterCopying(ActivityController<DescriptionActivity> page, String text) {
        // The steps run in the order Android uses when a screen goes to the background: focus
        // lost, then pause, then stop, and the return below mirrors it with restart, start, resume
        // and focus.
        page.windowFocusChanged(false).pause().stop();
        copy(text);
        page.restart().start().resume().windowFocusChanged(true);
        idle();
    }

    private static void copy(String text) {
        // Robolectric's clipboard is shared by the whole app, so a clip set here is what every
        // activity's listener and check sees.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // Idling lets clipboard listeners run before the caller's next lifecycle step.
        idle();
    }

    private static WebView pageView(ActivityController<DescriptionActivity> page) {
        // The definition WebView is the container's first child; a look-up replaces it, which the
        // assertSame in the clipboard test depends on.
        return (WebView) ((ViewGroup) page.get().findViewById(R.id.container)).getChildAt(0);
    }

    private static String shownPage(ActivityController<DescriptionActivity> page) {
        // The data last passed to loadDataWithBaseURL stands for the page shown, since nothing is
        // rendered.
        return shadowOf(pageView(page)).getLastLoadDataWithBaseURL().data;
    }

    private static boolean isCommon(String word) {
        // This opens the same WordWeb.db in the app's external files directory that the install
        // test checks for.
        File db = new File(app().getExternalFilesDir(null), "WordWeb.db");
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("select include_usage & 32768 from unique_words where word = ?", new String[]{word})) {
            // A word missing from unique_words gives no row, so moveToFirst fails and the word
            // counts as not common; otherwise a nonzero masked include_usage value makes it
            // common.
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }
}
