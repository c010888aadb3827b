/*
 * Robolectric tests that open SettingsActivity from the home menu as request 1, change options,
 * close it by Done or back, and deliver its result to HomeActivity, then check the lookup list,
 * the definition page HTML, the theme and the orientation. openSettings stores the pending request
 * in `request`, and closeSettings reads it, so each close must follow its own open. Settings that
 * change the theme or the dark background make Home finish and start itself again; other settings
 * are applied to the running screen.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


/** The settings screen opened from the home screen's menu, and what the app does with the settings it saves. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Written by each openSettings and read by the next closeSettings to match the result to the
     * intent Home started.
     */
    private IntentForResult request;

    private static void settle() {
        // Runs the main-looper tasks posted up to three seconds ahead, so delayed work such as
        // list updates has run before the assertions.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static HomeActivity startHome(Intent intent) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return home;
    }

    /** The Settings menu item of the home screen; returns the settings screen it started for result 1. */
    private ActivityController<SettingsActivity> openSettings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // Built from the intent Home started, so the settings screen receives the same extras it
        // would get on a device.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        idle();
        return settings;
    }

    /** Done (or back), the settings screen goes away, and its result reaches the home screen. */
    private void closeSettings(HomeActivity home, ActivityController<SettingsActivity> screen, boolean done) {
        SettingsActivity settings = screen.get();
        if (done) {
            shadowOf(settings).clickMenuItem(R.id.settingsDone);
        } else {
            settings.onBackPressed();
        }
        assertTrue(settings.isFinishing());
        // The screen is paused, stopped and destroyed before the result reaches Home, so settings
        // saved on pause are stored by then.
        screen.pause().stop().destroy();
        // receiveResult matches `request.intent` against the intents Home started for a result and
        // calls onActivityResult with the screen's result code and data.
        shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle();
    }

    private static List<String> lookupList(HomeActivity home, String text) {
        // The query is set without submitting it, as typing does; settle() then lets the lookup
        // list refresh.
        find(home.getWindow().getDecorView(), SearchView.class).setQuery(text, false);
        settle();
        return shownWords(home);
    }

    private static List<String> shownWords(HomeActivity home) {
        ListView list = home.findViewById(R.id.resultsList);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so this reads the adapter's data rather
            // than the rows already laid out.
            words.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.wordText)).getText().toString());
        }
        return words;
    }

    private static String definitionPage(HomeActivity home, String word) {
        // The word must be the first row; tapping it starts DescriptionActivity, recorded on the
        // application's shadow, and the page is the HTML last given to its WebView.
        assertEquals(word, lookupList(home, word).get(0));
        ListView list = home.findViewById(R.id.resultsList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DescriptionActivity page = Robolectric.buildActivity(DescriptionActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        settle();
        return shadowOf(find(page.getWindow().getDecorView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void examplesTurnedOffAreGoneFromTheNextDefinitionPage() {
        prepareDevice(100);
        HomeActivity home = startHome(install());
        String before = definitionPage(home, "light");
        assertTrue(before.contains("class='example'"));
        assertTrue(before.contains("font-size:16;"));

        ActivityController<SettingsActivity> settings = openSettings(home);
        settings.get().findViewById(R.id.dbOption1).performClick();
        // a tap at 4/5 of the font size slider: progress 80, shown in the preview as size 26
        SeekBar size = settings.get().findViewById(R.id.sizeSeekBar);
        // The touch lands 4/5 of the way along the track between the paddings: with width 500 and
        // paddings of 20, x = 20 + 460 * 4 / 5 = 388.
        int x = size.getPaddingLeft() + (size.getWidth() - size.getPaddingLeft() - size.getPaddingRight()) * 4 / 5;
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, size.getHeight() / 2, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, size.getHeight() / 2, 0));
        assertEquals("26", ((TextView) settings.get().findViewById(R.id.sizePreview)).getText().toString());
        closeSettings(home, settings, false); // back: the fragment saves as it pauses

        String page = definitionPage(home, "light");
        // The definition itself, with its links, is still on the page; only the examples and the
        // font size change.
        assertTrue(page.contains("w:energy"));
        assertFalse(page.contains("class='example'"));
        assertTrue(page.contains("font-size:26;"));
    }

    @Test
    public void blockedVulgarWordLeavesTheLookupList() {
        prepareDevice(100);
        HomeActivity home = startHome(install());
        assertTrue(lookupList(home, "arse").contains("arse"));

        ActivityController<SettingsActivity> settings = openSettings(home);
        settings.get().findViewById(R.id.optionCheck18).performClick();
        closeSettings(home, settings, true);

        // No new query is typed: the result alone makes the list drop the blocked word.
        assertFalse(shownWords(home).contains("arse"));
    }

    @Test
    public void themeOrDarkBackgroundChangeRestartsTheScreenOtherChangesApplyInPlace() {
        prepareDevice(100);
        HomeActivity home = startHome(install());
        ActivityController<SettingsActivity> settings = openSettings(home);
        ViewGroup themes = settings.get().findViewById(R.id.toggleContainer);
        themes.getChildAt(1).performClick();
        // The theme toggles act as one choice: checking the second unchecks the first.
        assertFalse(((ToggleButton) themes.getChildAt(0)).isChecked());
        closeSettings(home, settings, true);

        assertTrue(home.isFinishing());
        // The restart intent is started on the application and names HomeActivity; the new screen
        // is built from it to check the theme.
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        HomeActivity again = startHome(restart);
        TypedValue color = new TypedValue();
        again.getTheme().resolveAttribute(R.attr.themeColor, color, true);
        assertEquals(0xFF2196F3, color.data);

        settings = openSettings(again);
        // Applied in place: the screen stays open and only its requested orientation changes.
        settings.get().findViewById(R.id.optionCheck17).performClick();
        closeSettings(again, settings, true);
        assertFalse(again.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, again.getRequestedOrientation());

        settings = openSettings(again);
        settings.get().findViewById(R.id.optionCheck16).performClick();
        closeSettings(again, settings, true);
        // This option, like a theme change, finishes the screen so it can be started again.
        assertTrue(again.isFinishing());
    }
}
