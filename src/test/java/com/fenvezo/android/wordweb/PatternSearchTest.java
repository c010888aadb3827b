/*
 * Robolectric tests of the home screen's Search tab, where a pattern or plain text submitted in
 * the search field fills result_list with header rows and matching words, and of
 * SearchOptionsActivity, whose changes come back as a result that reruns the last search. Each
 * test installs, opens the Search tab through openSearchTab, submits through search or the symbol
 * button, and reads every row's text through rows(). Rows are compared as exact ordered lists, so
 * headers such as the match count are counted as rows.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.SearchOptionsActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** The Search tab of the home screen (SearchFragment) and SearchOptionsActivity. */
@RunWith(RobolectricTestRunner.class)
public class PatternSearchTest {

    @Test
    public void wildcardFromSymbolButtonFindsMatchesAndOpensOne() {
        HomeActivity home = openSearchTab();
        // Clearing first means the query is only the button's symbol plus the text appended next.
        searchView(home).setQuery("", false);
        home.findViewById(R.id.question_button).performClick();
        searchView(home).setQuery(searchView(home).getQuery() + "ight", true);
        idle();
        // The count header is row 0, so the four words sit at positions 1 to 4.
        assertEquals(Arrays.asList("4 matches", "light", "night", "right", "sight"), rows(home));

        ListView list = home.findViewById(R.id.result_list);
        // Position 2 is night because the header takes position 0; a null view is enough for the
        // list's click listener.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DescriptionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("night", opened.getStringExtra("wordText"));
    }

    @Test
    public void plainTextListsAnagramsWithTheirCountAboveContainingMatches() {
        HomeActivity home = openSearchTab();
        search(home, "thing");
        // Plain text gets two sections, the anagrams and then the words containing it, each with
        // its own count header.
        assertEquals(Arrays.asList("One anagram found", "night", "One containing match", "thing"), rows(home));
    }

    @Test
    public void bannedCharacterIsInvalidAndUnmatchedPatternsSaySo() {
        HomeActivity home = openSearchTab();
        // The dot is rejected before any search, so a single error row replaces both sections.
        search(home, "ni.ht");
        assertEquals(Arrays.asList("Invalid search pattern"), rows(home));
        search(home, "q?q");
        assertEquals(Arrays.asList("No matches found"), rows(home));
        search(home, "qq");
        // Plain text with no result still shows both section headers, each saying nothing was
        // found.
        assertEquals(Arrays.asList("No anagrams found", "No containing matches found"), rows(home));
    }

    @Test
    public void filterEnablesPresentCategoriesLimitsToOneAndAllResets() {
        HomeActivity home = openSearchTab();
        search(home, "?ight");   // light: Noun + Adjective; night, sight: Noun; right: Adjective
        LinearLayout bar = home.findViewById(R.id.filter_bar);
        List<String> enabled = new ArrayList<>();
        // Only the toggles of categories present in the results are enabled, along with All.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).isEnabled()) {
                enabled.add(((ToggleButton) bar.getChildAt(i)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("All", "Noun", "Adjective"), enabled);

        // Child 3 is the Adjective toggle; the enabled list above skips the disabled one between
        // it and Noun.
        ToggleButton adjective = (ToggleButton) bar.getChildAt(3);
        assertTrue(adjective.isShown());
        adjective.performClick();
        idle();
        assertEquals(Arrays.asList("2 matches", "light", "right"), rows(home));

        // Child 0 is All, which drops the filter and brings back the full four matches.
        bar.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("4 matches", "light", "night", "right", "sight"), rows(home));
    }

    @Test
    public void changedOptionsReturnOkAndRerunTheSearch() {
        HomeActivity home = openSearchTab();
        search(home, "?ight");

        // Done without a change: nothing to rerun
        Activity options = openOptions(home).get();
        options.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Done with nothing changed cancels, so the home screen has no reason to rerun the search.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());

        // common words only (sight is not common), smaller list rows; the edits outlive the screen being made anew
        ActivityController<SearchOptionsActivity> screen = openOptions(home);
        ((CheckBox) screen.get().findViewById(R.id.checkbox2)).performClick();
        ((SeekBar) screen.get().findViewById(R.id.count_slider)).setProgress(5);
        // recreate() rebuilds the screen, so the checkbox and slider edits must survive it to
        // reach Done.
        options = screen.recreate().get();
        options.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // The result is delivered for the intent that started the options screen, which is how
        // home ties it to its request.
        shadowOf(home).receiveResult(options.getIntent(), Activity.RESULT_OK, null);
        idle();
        // sight is dropped because the option now limits results to common words.
        assertEquals(Arrays.asList("3 matches", "light", "night", "right"), rows(home));
        ListView list = home.findViewById(R.id.result_list);
        TextView row = (TextView) list.getAdapter().getView(1, null, list);
        // The text size is in pixels, so dividing by scaledDensity gives the 15 sp that the slider
        // setting produces.
        assertEquals(15f, row.getTextSize() / home.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    private static HomeActivity openSearchTab() {
        prepareDevice(100);
        HomeActivity home = installAndStart(HomeActivity.class).get();
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        return home;
    }

    private static SearchView searchView(HomeActivity home) {
        // search_src_text is the SearchView's inner text field, so walking up its parents reaches
        // the SearchView itself.
        View view = home.findViewById(R.id.search_src_text);
        while (!(view instanceof SearchView)) {
            view = (View) view.getParent();
        }
        return (SearchView) view;
    }

    private static void search(HomeActivity home, String text) {
        // Submitting runs the search at once, and idle() lets the list fill before rows() reads
        // it.
        searchView(home).setQuery(text, true);
        idle();
    }

    /** The Search Options menu item of the Search tab; returns the options screen it started. */
    private static ActivityController<SearchOptionsActivity> openOptions(HomeActivity home) {
        // The menu item is delivered straight to the activity, and the intent it starts is taken
        // from its queue of started activities.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_options));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchOptionsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchOptionsActivity.class, intent).setup();
    }

    private static List<String> rows(HomeActivity home) {
        ListView list = home.findViewById(R.id.result_list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's view is itself a TextView, so its text can be read without looking up a
            // child view.
            texts.add(((TextView) adapter.getView(i, null, list)).getText().toString());
        }
        return texts;
    }
}
