/*
 * Robolectric tests for HomeActivityTablet on a large landscape screen: the word field and lookup
 * list, the search tab with its wildcard symbols and filters, the definition pane beside the
 * lists, the overlay that holds bookmarks, settings and search options, and the menu's back,
 * forward and random actions. start() opens the screen and waits a second so the pane has its
 * first word; the tests then drive the screen through `field`, menu ids and tab clicks. After a
 * configuration change, the controller returns a new activity, so `home` and `field` must be read
 * again. rows() and pane() read the visible texts of a list and the HTML in the pane.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.util.EditTextBackEvent;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** The tablet home screen: the launcher picks HomeActivityTablet on a large screen (values-sw600dp is_tablet). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw768dp-w1024dp-h768dp-land")
public class TabletTest {

    /**
     * Kept so a test can change the configuration or destroy the activity; its get() returns the
     * current activity.
     */
    private ActivityController<HomeActivityTablet> controller;
    private HomeActivityTablet home;
    /**
     * The search field of the current `home`; it is read again whenever `home` is replaced.
     */
    private EditTextBackEvent field;

    /**
     * Waits one second after opening, well past the 100 ms after which the pane gets its first
     * word; open() alone leaves the pane without a word.
     */
    private void start() {
        open();
        wait(1);
        field = home.findViewById(R.id.search_edit_text);
    }

    /** Installs and opens the tablet screen; the pane gets its first word 100 ms later. */
    private void open() {
        prepareDevice(100);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a tablet is used by touch: clearFocus() doesn't refocus the field
        controller = installAndStart(HomeActivityTablet.class);
        home = controller.get();
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock by the given seconds and runs what falls due, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The field is focused before the text is set, and the one-second wait lets the lookup list
     * follow the text.
     */
    private void type(String text) {
        field.requestFocus();
        field.setText(text);
        wait(1);
    }

    private void lookUp(String word) {
        type(word);
        // Sends the keyboard's search action, the same path as pressing Search on the keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private void menu(int id) {
        // Calls the handler directly with a RoboMenuItem that carries only the id, so no menu
        // needs to be inflated or shown.
        home.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private void selectTab(View parent, int index) {
        ((TabLayout) parent.findViewById(R.id.tabLayout)).getTabAt(index).view.performClick();
        idle();
    }

    /** The page loaded in the definition pane beside the lists. */
    private String pane() {
        idle();
        // The WebView is found inside the description container, so another WebView on screen is
        // not picked up.
        WebView web = find(home.findViewById(R.id.description_container), WebView.class);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void typingAWordShowsItsDefinitionInThePane() {
        start();
        View clear = home.findViewById(R.id.clear_button);
        type("ru");
        // Two letters are enough for the clear button to appear and for "run" to head the lookup
        // list.
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals("run", rows(home.findViewById(R.id.resultsList)).get(0));
        lookUp("run");
        assertTrue(pane().contains("<a href=\"w:journey\">journey</a>"));

        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void searchTabListsPatternMatchesAndOpensOne() {
        start();
        selectTab(home.getWindow().getDecorView(), 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.filter_panel).getVisibility());
        type("");
        home.findViewById(R.id.question_button).performClick();
        // The question button's symbol is already in the field, and "ight" is typed after it,
        // giving a one-letter wildcard pattern.
        type(field.getText() + "ight");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView results = home.findViewById(R.id.result_list);
        // The first row is a count header, so the matches start at row 1.
        assertEquals(List.of("4 matches", "light", "night", "right", "sight"), rows(results));
        // After the search, the symbol panel is hidden while the filter bar stays visible.
        assertEquals(View.GONE, home.findViewById(R.id.panel).getVisibility()); // the search hid the symbols; the filters stay
        View adjective = ((ViewGroup) home.findViewById(R.id.filter_bar)).getChildAt(3);
        assertTrue(adjective.isShown());
        adjective.performClick();
        idle();
        // The fourth filter leaves two of the four matches, and the header count follows.
        assertEquals(List.of("2 matches", "light", "right"), rows(results));
        ((ViewGroup) home.findViewById(R.id.filter_bar)).getChildAt(0).performClick();
        idle();
        // After the first filter is clicked, the four matches are back: the header is row 0,
        // "light" row 1, so row 2 is "night".
        shadowOf(results).performItemClick(2);
        assertTrue(pane().contains("<a name=\"n\">Noun</a> night"));
    }

    @Test
    public void bookmarksOverlayShowsBookmarksAndRecentWords() {
        start();
        lookUp("big");
        lookUp("cat");
        // Bookmarks the word shown last, "cat", so only it is on the bookmark list.
        menu(R.id.menu_bookmark);
        menu(R.id.action_bookmarks);
        View overlay = home.findViewById(R.id.overlay_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ListView bookmarks = overlay.findViewById(R.id.bookmarkList);
        assertEquals(List.of("cat"), rows(bookmarks));

        selectTab(overlay, 1);
        ListView recent = overlay.findViewById(R.id.historyList);
        // The recent list is newest first, so row 1 is "big"; tapping it closes the overlay and
        // shows that word in the pane.
        assertEquals(List.of("cat", "big"), rows(recent).subList(0, 2));
        shadowOf(recent).performItemClick(1);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(pane().contains("<a name=\"a\">Adjective</a> big"));

        menu(R.id.action_bookmarks);
        // Back closes the open overlay.
        home.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void turningTheScreenKeepsThePaneAndClosesTheOverlay() {
        start();
        RuntimeEnvironment.setQualifiers("+port"); // the user turns the tablet
        // Recreates the activity for the portrait configuration, as Android does when the screen
        // turns.
        controller.configurationChange();
        idle();
        home = controller.get(); // the activity that shows the turned screen
        field = home.findViewById(R.id.search_edit_text);
        menu(R.id.action_bookmarks);
        View overlay = home.findViewById(R.id.overlay_container);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        home.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        lookUp("run");
        assertTrue(pane().contains("journey"));
    }

    @Test
    public void beforeThePaneShowsAWordTheOverlayAndToolbarDoNoHarm() {
        // open() without start(): the pane has no word yet while the menu items below run, and the
        // test only needs none of them to throw.
        open();
        menu(R.id.action_bookmarks);
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.overlay_container).getVisibility());
        for (int item : new int[] {R.id.menu_reload, R.id.menu_refresh, R.id.menu_back, R.id.menu_forward,
                R.id.menu_random_entry}) {
            menu(item);
        }
        controller.pause().stop().destroy(); // closed before the pane's word: its pending message goes too
        wait(1);
    }

    @Test
    public void searchOptionsDoneRerunsTheSearch() {
        start();
        selectTab(home.getWindow().getDecorView(), 1);
        // In the search tab, the keyboard's search action runs a wildcard search rather than a
        // lookup.
        lookUp("?ight");
        menu(R.id.action_search_options);
        View overlay = home.findViewById(R.id.overlay_container);
        ((CheckBox) overlay.findViewById(R.id.checkbox2)).setChecked(true); // common words only
        ((Toolbar) overlay.findViewById(R.id.settings_toolbar)).getMenu().performIdentifierAction(R.id.menu_ok, 0);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        // Limiting to common words drops "sight", and the header count becomes 3.
        assertEquals(List.of("3 matches", "light", "night", "right"), rows(home.findViewById(R.id.result_list)));
    }

    @Test
    public void settingsDoneAppliesToTheDefinitionPane() {
        start();
        lookUp("run");
        // "children" is on the page for "run" while examples are shown; turning examples off
        // removes it, while the definition text with "journey" stays.
        assertTrue(pane().contains("children"));
        menu(R.id.action_settings);
        View overlay = home.findViewById(R.id.overlay_container);
        ((CheckBox) overlay.findViewById(R.id.dbOption1)).setChecked(false); // examples
        ((Toolbar) overlay.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settingsDone, 0);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        String html = pane();
        assertTrue(html.contains("journey"));
        assertFalse(html.contains("children"));
    }

    @Test
    public void menuMovesBackAndForwardAndShowsRandomWords() {
        start();
        lookUp("run");
        lookUp("big");
        // After "run" then "big", this menu item shows "run" again, and menu_back returns to
        // "big".
        menu(R.id.menu_forward); // the word seen before
        assertTrue(pane().contains("journey"));
        menu(R.id.menu_back);
        assertTrue(pane().contains("w:small"));

        menu(R.id.menu_random_entry);
        assertNull(ShadowToast.getTextOfLatestToast()); // no "Random word not found"
        // The headword follows the part-of-speech anchor; the captured word must exist in the
        // dictionary for the random pick to count.
        Matcher headword = Pattern.compile("<a name=\"\\w\">\\w+</a> ([a-z ]+)").matcher(pane());
        assertTrue(headword.find());
        assertTrue(DictionaryDatabase.existsWord(headword.group(1)));
        menu(R.id.menu_show_bookmark);
        // With no word bookmarked, this item only shows a toast.
        assertEquals("No bookmarks yet!", ShadowToast.getTextOfLatestToast());
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first TextView in each row built from the adapter, so header rows and word rows
            // are read alike.
            texts.add(find(list.getAdapter().getView(i, null, list), TextView.class).getText().toString());
        }
        return texts;
    }
}
