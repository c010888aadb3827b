/*
 * Robolectric tests that type into the home screen's search field and follow the definition pages
 * it opens, checking the rows of the results list, the HTML given to the definition WebView, and
 * the menu, buttons and swipes of DescriptionActivity. The shadow WebView never renders, so html()
 * reports the page as finished by hand and reads the data last passed to loadDataWithBaseURL, and
 * tap() calls the WebViewClient's shouldOverrideUrlLoading as a link tap would. Some tests write
 * rows into the installed WordWeb.db with SQL to build a case the bundled data lacks. The helpers
 * that act idle the main looper afterwards so posted work has run before assertions.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.description.view.SearchFragment;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** The Lookup tab of the phone's home screen and the definition page it opens. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    @Test
    public void typingListsPrefixMatchesAndConfusablesAndSubmitOpensTheWord() {
        HomeActivity home = installAndStartHome();
        // Rows come back as HTML from type(), so the bold tags mark the part of each word that
        // matches what was typed.
        assertEquals(Arrays.asList("<b>dar</b>k", "<b>dar</b>ken", "<b>dar</b>ker", "<b>dar</b>kest", "<b>dar</b>kness"),
                type(home, "dar"));
        // "affect" lists its exact match and then a row marked with a non-breaking space and a
        // bold "?" for the word it is often confused with.
        assertEquals(Arrays.asList("<b>affect</b>", "&#160;<b>?</b> effect"), type(home, "affect"));

        // Submitting with true starts the definition page for the exact text, without picking a
        // row.
        searchView(home).setQuery("affect", true);
        assertEquals("affect", shadowOf(app()).getNextStartedActivity().getStringExtra("wordText"));

        // a wildcard pattern leaves the Lookup tab for the Search tab
        searchView(home).setQuery("c?t", false);
        // The tab switch is posted, so one second of the main looper's scheduled work is run
        // before the fragments are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("c?t", searchView(home).getQuery().toString());
        // The first fragment is now the Search tab's, and the query was carried over unchanged.
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof SearchFragment);
    }

    @Test
    public void misspeltWordListsTheLongestKnownPrefixAndSuggestsTheWord() {
        HomeActivity home = installAndStartHome();
        // "slient" is not a word, so the list falls back to the longest prefix with entries, here
        // "s", and bolds only that letter.
        assertEquals(Arrays.asList("<b>s</b>esquipedalian", "<b>s</b>ight", "<b>s</b>ilent", "<b>s</b>mall",
                "<b>s</b>maller", "<b>s</b>mallest"), type(home, "slient"));
        WebView panel = home.findViewById(R.id.suggestionsWebView);
        assertTrue(shadowOf(panel).getLastLoadDataWithBaseURL().data.contains("<body><a href=\"w:silent\">silent</a></body>"));

        // Tapping the suggestion goes through the panel's own WebViewClient with the same "w:"
        // link form the definition pages use.
        shadowOf(panel).getWebViewClient().shouldOverrideUrlLoading(panel, "w:silent");
        assertTrue(html(open(shadowOf(app()).getNextStartedActivity())).contains("<a name=\"a\">Adjective</a> silent"));
    }

    @Test
    public void tappingAResultShowsItsDefinitionPage() {
        HomeActivity home = installAndStartHome();
        type(home, "light");
        ListView list = home.findViewById(R.id.resultsList);
        // The adapter's view for position 0 is passed as the clicked row, since the list is never
        // laid out.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DescriptionActivity page = open(shadowOf(app()).getNextStartedActivity());
        String html = html(page);
        assertEquals("light", headword(page));
        assertTrue(html.contains("<a name=\"n\">Noun</a> light<div class='pronunciation'><span class='bar'>|</span>"
                + "<a class='pron' href=\"pron://lIt\">lIt</a>"));
        assertTrue(html.contains("<a name=\"a\">Adjective</a> light"));
        // split yields one more piece than there are matches, so 4 pieces means three numbered
        // senses.
        assertEquals(4, html.split("<td class='numbered'>").length);
        assertTrue(html.contains("&nbsp;the <a href=\"w:room\">room</a> <a href=\"w:was\">was</a>"));
        assertTrue(html.contains("<span class='antonyms-symbol'>&#9681;</span></td><td><a href=\"w:dark\">dark</a></td>"));
        // the example's {{British|American}} spelling, in the British form
        assertTrue(html.contains("a <a href=\"w:light\">light</a> <a href=\"w:colour\">colour</a> <a href=\"w:such\">"));
        assertWellFormed(html);
        // the part-of-speech anchors become the sense buttons
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.senseLabels)).getChildCount());

        // a word with regional usage links the other region's spelling, and lists it with the synonyms
        String colour = tap(page, "w:colour");
        assertTrue(colour.contains("<div class='usages'>Usage: Australian, British, Canadian <span class='usage_link'>"
                + "(<span class='else'>US:</span> <a class='else' href=\"w:color\">color</a>)</span></div>"));
        assertTrue(colour.contains("<span class='synonyms-symbol'>=</span></td><td><a href=\"w:color\">color</a></td>"));

        // tapping a pronunciation opens the key to the symbols it holds
        assertTrue(tap(page, "w:tree").contains("href=\"pron://tree\""));
        tap(page, "pron://tree");
        Dialog key = ShadowDialog.getLatestDialog();
        assertTrue(key.isShowing());
        assertTrue(shadowOf((WebView) key.findViewById(R.id.pronWebView)).getLastLoadDataWithBaseURL().data
                .contains("<td class='pron' width=50%>ee</td>"));
    }

    @Test
    public void linksThenForwardAndBackMoveThroughTheWordsSeen() {
        prepareDevice(100);
        // Both settings must be on before install, so the night page includes the &sub; and &sup;
        // rows it is checked for.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("settings_definitions_part_of", true)
                .putBoolean("settings_definitions_parts", true).commit();
        install();
        DescriptionActivity page = open(new Intent(app(), DescriptionActivity.class).putExtra("wordText", "night"));
        assertTrue(html(page).contains("&sub;</span></td><td><a href=\"w:day\">day</a>"));

        String day = tap(page, "w:day");
        assertEquals("day", headword(page));
        assertTrue(day.contains("<span class='similar-symbol'>&sup;</span></td><td><a href=\"w:night\">night</a>"));
        assertWellFormed(day);
        // After one link the forward button is the enabled one, and it leads back to night; the
        // back button then leads to day again.
        assertFalse(page.findViewById(R.id.backButton).isEnabled());
        assertTrue(page.findViewById(R.id.forwardButton).isEnabled());

        page.findViewById(R.id.forwardButton).performClick();
        idle();
        assertTrue(html(page).contains("<a name=\"n\">Noun</a> night"));
        assertTrue(page.findViewById(R.id.backButton).isEnabled());

        // Dragging from x 500 to x 50 is a right-to-left swipe, which acts as back and returns to
        // day.
        swipe(page, 500, 50); // right to left: back
        assertEquals("day", headword(page));
        assertFalse(page.findViewById(R.id.backButton).isEnabled());
    }

    @Test
    public void derivedFormShowsTheAntonymsOfItsPartOfSpeech() {
        prepareDevice(100);
        install();
        // dark's Noun sense gets an antonym too: it comes first, and the page of darker (an Adjective form) leaves it out
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app().getExternalFilesDir(null), "WordWeb.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // The join pairs every word_type 0 sense of dark with every word_type 0 sense of light,
        // adding antonym rows that the darker page must leave out.
        db.execSQL("insert into antonym select d.word_sense, l.word_sense from word_senses d, word_senses l"
                + " where d.word = 'dark' and d.word_type = 0 and l.word = 'light' and l.word_type = 0");
        db.close();
        String html = html(open(new Intent(app(), DescriptionActivity.class).putExtra("wordText", "darker")));
        assertTrue(html.contains("<span class='antonyms-symbol'>&#9681;</span></td><td><a href=\"w:light\">light</a>"));
    }

    @Test
    public void homeClosedRightAfterItOpensDropsItsPendingRestore() {
        prepareDevice(100);
        installAndStart(HomeActivity.class).pause().stop().destroy(); // its onResume queued a restore for 200 ms on
        // One second reaches past the 200 ms delay noted above, so the queued restore gets its
        // chance to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void wordWithNoEntryShowsNoDefinitionsFound() {
        prepareDevice(100);
        install();
        DescriptionActivity page = open(new Intent(app(), DescriptionActivity.class).putExtra("wordText", "blorf"));
        assertTrue(html(page).contains("<span class='filtered_out_word'>No definitions found in this reference"));
    }

    @Test
    public void bookmarkToggleShowsItsIconAndTheBookmarksItemOpensTheWord() {
        prepareDevice(100);
        install();
        DescriptionActivity page = open(new Intent(app(), DescriptionActivity.class).putExtra("wordText", "light"));
        Menu menu = menu(page);
        // With no bookmarks the item only shows a toast and the icon stays unmarked.
        menu.performIdentifierAction(R.id.bookmarksMenuItem, 0);
        assertEquals("No bookmarks yet!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(menu));

        menu.performIdentifierAction(R.id.bookmarkMenuItem, 0);
        assertEquals(R.drawable.ic_bookmarked, bookmarkIcon(menu));
        // The icon follows the word shown, so moving to dark shows it unmarked although light is
        // still saved.
        tap(page, "w:dark");
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(menu));

        // With a single bookmark the item opens that word directly and the icon shows it marked.
        menu.performIdentifierAction(R.id.bookmarksMenuItem, 0);
        idle();
        assertEquals("light", headword(page));
        assertEquals(R.drawable.ic_bookmarked, bookmarkIcon(menu));
        menu.performIdentifierAction(R.id.bookmarkMenuItem, 0); // toggles it off
        assertEquals(R.drawable.ic_bookmark, bookmarkIcon(menu));
        ShadowToast.reset();
        menu.performIdentifierAction(R.id.bookmarksMenuItem, 0);
        assertEquals("No bookmarks yet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void randomWordsCopyOfTheDefinitionAndTheHeadwordGoingHome() {
        prepareDevice(100);
        install();
        DescriptionActivity page = open(new Intent(app(), DescriptionActivity.class).putExtra("wordText", "light"));
        Menu menu = menu(page);
        // random common word: only the words marked common that have a pronunciation
        List<String> common = Arrays.asList("run big large small quick light night day thing cat colour color look".split(" "));
        // Twelve draws make it likely that a wrong pick of a non-common word shows up.
        for (int i = 0; i < 12; i++) {
            menu.performIdentifierAction(R.id.randomMenuItem, 0);
            idle();
            assertTrue(headword(page), common.contains(headword(page)));
        }
        // random word: any entry, so sooner or later one that is not common
        int tries = 0;
        // Random words can repeat the common ones, so up to 30 draws are made; if all 30 were
        // common, the assertFalse below fails.
        do {
            menu.performIdentifierAction(R.id.randomAltMenuItem, 0);
            idle();
        } while (common.contains(headword(page)) && ++tries < 30);
        assertFalse(common.contains(headword(page)));

        // the menu's Share copies the page's text, with the definition as HTML (the text comes back from the page's script)
        tap(page, "w:day");
        menu.performIdentifierAction(R.id.shareMenuItem, 0);
        WebView view = find(page.getWindow().getDecorView(), WebView.class);
        // The script's answer is handed over as a JSON string literal, so the escaped newline must
        // come out as a real newline in the clip text.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"day\\nNoun: the time between sunrise and sunset\"");
        ClipData clip = ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("day\nNoun: the time between sunrise and sunset", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getItemAt(0).getHtmlText().contains("<a name=\"n\">Noun</a> day<div class='pronunciation'>"));
        assertTrue(clip.getItemAt(0).getHtmlText().contains("A period of 24 hours"));

        // Tapping the headword goes home with the word in "last_def" and closes the definition
        // page.
        page.findViewById(R.id.headwordView).performClick();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("day", home.getStringExtra("last_def"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void lookupListLoadsMoreOnScrollAndTheTabKeepsTheLastWord() {
        HomeActivity home = installAndStartHome();
        // The fifteen new words all start with "lamp", so typing "lamp" lists more rows than the
        // first batch holds.
        addWords("lampa lampb lampc lampd lampe lampf lampg lamph lampi lampj lampk lampl lampm lampn lampo");
        assertEquals(11, type(home, "lamp").size()); // the first batch
        ListView list = home.findViewById(R.id.resultsList);
        // Selecting the last of the first 11 rows is what triggers loading the rest, which brings
        // the list to all 15.
        list.setSelection(10);
        idle(); // the next page loads on the UI thread, after the scroll
        assertEquals(15, list.getAdapter().getCount());

        type(home, "dar");
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(home.getSupportFragmentManager().getFragments().get(0) instanceof SearchFragment);
        tabs.getTabAt(0).select();
        // Coming back to the Lookup tab rebuilds its view, so the list is found again and refilled
        // with the five "dar" rows.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("dar", searchView(home).getQuery().toString());
        list = home.findViewById(R.id.resultsList);
        assertEquals(5, list.getAdapter().getCount());
    }

    /** The definition page's toolbar menu, as the user sees it. */
    private static Menu menu(DescriptionActivity page) {
        return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
    }

    private static int bookmarkIcon(Menu menu) {
        // The shadow records which drawable resource the icon was made from, which is compared
        // with the two bookmark drawables.
        return shadowOf(menu.findItem(R.id.bookmarkMenuItem).getIcon()).getCreatedFromResId();
    }

    /** More entries in the installed dictionary, each like "light". */
    private static void addWords(String words) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app().getExternalFilesDir(null), "WordWeb.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String w : words.split(" ")) {
            // Each new row takes light's word_id and the other copied columns from light's row,
            // with the word and its upper-case form as its first two values and 0 as its fourth.
            db.execSQL("insert into unique_words select ?, upper(?), word_id, 0, flag, anag, include_usage, exclude_usage"
                    + " from unique_words where word = 'light'", new Object[] {w, w});
        }
        db.close();
    }

    private static HomeActivity installAndStartHome() {
        prepareDevice(100);
        return installAndStart(HomeActivity.class).get();
    }

    /** Types in the search field; returns the list rows as HTML. */
    private static List<String> type(HomeActivity home, String text) {
        // false types without submitting, so only the list updates and no page is started.
        searchView(home).setQuery(text, false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ListView list = home.findViewById(R.id.resultsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.wordText);
            // Html.toHtml wraps the text in a paragraph with a dir attribute; the regex strips
            // that wrapper so only the inline tags remain.
            rows.add(Html.toHtml((Spanned) row.getText()).replaceAll("^<p dir=\"ltr\">|</p>\\s*$", ""));
        }
        return rows;
    }

    private static SearchView searchView(HomeActivity home) {
        return find(home.getWindow().getDecorView(), SearchView.class);
    }

    private static DescriptionActivity open(Intent intent) {
        // Checking the target first makes a wrong intent fail here instead of building the wrong
        // screen.
        assertEquals(DescriptionActivity.class.getName(), intent.getComponent().getClassName());
        DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
        idle();
        return page;
    }

    /** The page the definition view was given, once loaded. */
    private static String html(DescriptionActivity page) {
        WebView view = find(page.getWindow().getDecorView(), WebView.class);
        // onPageFinished is called by hand because the shadow never finishes a load; headword()
        // relies on this to read a settled headword view.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private static String tap(DescriptionActivity page, String url) {
        WebView view = find(page.getWindow().getDecorView(), WebView.class);
        // The return value is not checked, so a tap that opens a dialog rather than a page still
        // works here.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        idle();
        return html(page);
    }

    private static void swipe(DescriptionActivity page, float fromX, float toX) {
        WebView view = find(page.getWindow().getDecorView(), WebView.class);
        view.setClickable(true); // as a device's WebView is; Robolectric's is not
        // Down at fromX at time 0 and up at toX 100 ms later, on the same y, form one horizontal
        // swipe.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    private static String headword(DescriptionActivity page) {
        html(page);
        return ((TextView) page.findViewById(R.id.headwordView)).getText().toString();
    }

    /** Every tag the page opens is closed, in order (void tags aside). */
    private static void assertWellFormed(String html) {
        ArrayDeque<String> open = new ArrayDeque<>();
        // Group 1 is the slash of a closing tag, group 2 the name and group 3 the slash of a
        // self-closing tag; "<!" and comments never match, as a letter or digit must follow.
        Matcher tag = Pattern.compile("<(/?)([a-zA-Z0-9]+)[^>]*?(/?)>").matcher(html);
        while (tag.find()) {
            String name = tag.group(2).toLowerCase();
            // Void tags and self-closed tags never push, so they need no closing tag.
            if (name.matches("br|link|meta|input|img") || !tag.group(3).isEmpty()) continue;
            // push and poll both work at the head of the deque, so a closing tag must name the
            // innermost open tag: in "<b><i></b>", </b> polls "i" and the check fails.
            if (tag.group(1).isEmpty()) open.push(name);
            else assertEquals("closing </" + name + "> at " + tag.start(), open.poll(), name);
        }
        // Tags still on the stack at the end were opened and never closed.
        assertTrue("left open: " + open, open.isEmpty());
    }
}
