/*
 * Robolectric tests for the reference list: the home screen's drawer shows seeded reference apps
 * and online references, a tap on one starts WebViewActivity, a search intent or a Play Store
 * offer, and EditReferencesActivity adds, edits, deletes and resets the online ones. Before each
 * test, `startHome` clears the static `referenceRepository` and starts a new HomeActivity. The
 * helpers read titles out of a ListView, tap a row by title, follow the intent an activity
 * started, and hand Home the result of its edit screen through `onActivityResult`, so the drawer
 * reloads.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.activity.EditReferencesActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.NewReferenceActivity;
import com.fenvezo.android.wordweb.activity.WebViewActivity;
import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;

import app.store.SearchEngineStore;
import model.Reference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferencesTest {

    /**
     * The drawer's rows in order, headings included: "Reference apps" is row 0 and "Online
     * references" is row 3. So subList(3, 7) is the online heading and its three entries, and
     * subList(4, 7) is the three online references the edit screen lists.
     */
    private static final List<String> SEEDED = Arrays.asList("Reference apps", "Wikipedia app", "Google Translate",
            "Online references", "Wikipedia", "Wiktionary", "Merriam-Webster");

    /**
     * Started again for each test; drawer() and comeBack act on it, so a test that restarts Home
     * must reassign it.
     */
    private HomeActivity home;

    @Before
    public void startHome() {
        // the drawer's store is static: start each test as a fresh process would
        ReflectionHelpers.setStaticField(WordWebBaseActivity.class, "referenceRepository", null);
        prepareDevice(100);
        home = installAndStart(HomeActivity.class).get();
        idle();
    }

    /**
     * Each adapter item, headings as well, is cast to Reference, so a heading row's title is
     * collected like any entry's, in list order.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Reference) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * Fails with the title as the message when no row has it, then clicks a view built fresh from
     * the adapter, passing the position as the row id too.
     */
    private static void tap(ListView list, String title) {
        int i = titles(list).indexOf(title);
        assertTrue(title, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    private ListView drawer() {
        return home.findViewById(R.id.drawer_list);
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees the activity started after the
     * one the previous call returned.
     */
    private Intent nextStarted(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Types the reference's title and URL in NewReferenceActivity and taps Done; returns the edit list it goes back to. */
    private EditReferencesActivity save(Intent newReference, String title, String url) {
        // Built from the intent the edit list started, so extras such as "EditURL" reach the form.
        NewReferenceActivity form = Robolectric.buildActivity(NewReferenceActivity.class, newReference).setup().get();
        ((EditText) form.findViewById(R.id.reference_title)).setText(title);
        ((EditText) form.findViewById(R.id.reference_url)).setText(url);
        // Done is expected to start a new EditReferencesActivity and finish the form; callers must
        // use the returned list, since the old one does not show the saved reference.
        shadowOf(form).clickMenuItem(R.id.menu_done);
        idle();
        Intent back = nextStarted(form, EditReferencesActivity.class);
        assertTrue(form.isFinishing());
        return Robolectric.buildActivity(EditReferencesActivity.class, back).setup().get();
    }

    /**
     * Hands Home the result of the EditReferencesActivity it started, as Android does when Home comes back.
     * (ShadowActivity.receiveResult would match the later Edit intents of request 3, whose extras alone differ.)
     */
    private void comeBack(IntentForResult editing) {
        // onActivityResult is protected, so it is called by reflection; the code is
        // RESULT_CANCELED with no data, so any drawer reload here comes from the request code
        // alone.
        ReflectionHelpers.callInstanceMethod(home, "onActivityResult",
                ClassParameter.from(int.class, editing.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        idle();
    }

    private static ListView listOf(EditReferencesActivity edit) {
        return edit.findViewById(R.id.referencesList);
    }

    @Test
    public void drawerListsSeededReferenceAppsAndOnlineReferences() {
        assertEquals(SEEDED, titles(drawer()));
        // headings are not references: a tap on one opens nothing
        assertFalse(drawer().getAdapter().isEnabled(0));
        tap(drawer(), "Online references");
        // Null means the heading tap started no activity at all.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void drawerKeepsOnlineReferencesWhenNoReferenceAppIsLeft() {
        // A second store on the application context deletes every offline engine; the drawer only
        // sees this once onActivityResult with request code 4 reloads it.
        SearchEngineStore store = new SearchEngineStore(app());
        for (Reference referenceApp : store.getOfflineEngines()) {
            store.deleteEngine(referenceApp);
        }
        ReflectionHelpers.callInstanceMethod(home, "onActivityResult", ClassParameter.from(int.class, 4),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        // Only the "Online references" heading and its three entries remain; the "Reference apps"
        // heading goes with its apps.
        assertEquals(SEEDED.subList(3, 7), titles(drawer()));
    }

    @Test
    public void onlineReferenceShowsItsPageForTheWordInWebView() {
        ((TextView) home.findViewById(R.id.search_src_text)).setText("look up");
        idle();
        tap(drawer(), "Wiktionary");
        Intent intent = nextStarted(home, WebViewActivity.class);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The word is appended to the reference's URL with its space encoded: "look up" becomes
        // "look%20up".
        assertEquals("https://en.wiktionary.org/wiki/Special:Search?search=look%20up",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.helpView)).getLastLoadedUrl());
        assertEquals("Wiktionary", web.getSupportActionBar().getTitle());
    }

    @Test
    public void referenceAppGetsSearchForTheWordOrPlayStoreOffer() {
        ((TextView) home.findViewById(R.id.search_src_text)).setText("tomato");
        idle();
        // With an installed app assumed, the tap sends ACTION_SEARCH to the app's package with the
        // word as SearchManager.QUERY.
        tap(drawer(), "Google Translate");
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.apps.translate", search.getPackage());
        assertEquals("tomato", search.getStringExtra(SearchManager.QUERY));

        // not installed: the Play Store is offered
        shadowOf(app()).checkActivities(true);
        tap(drawer(), "Google Translate");
        AlertDialog offer = latestAlert();
        assertEquals("App not found on your device. View in Play Store?", messageOf(offer));
        // Turned off again so the market intent can be recorded even though no activity would
        // resolve it.
        shadowOf(app()).checkActivities(false);
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.apps.translate",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void addThenEditReferenceAndHomeDrawerReloads() {
        // Started for a result; `editing` is kept so comeBack can hand Home that request code.
        home.findViewById(R.id.add_reference_button).performClick();
        IntentForResult editing = shadowOf(home).getNextStartedActivityForResult();
        EditReferencesActivity edit = Robolectric.buildActivity(EditReferencesActivity.class, editing.intent).setup().get();
        assertEquals(SEEDED.subList(4, 7), titles(listOf(edit)));

        shadowOf(edit).clickMenuItem(R.id.addMenu);
        Intent form = nextStarted(edit, NewReferenceActivity.class);
        NewReferenceActivity blank = Robolectric.buildActivity(NewReferenceActivity.class, form).setup().get();
        ((EditText) blank.findViewById(R.id.reference_title)).setText("Etymology");
        shadowOf(blank).clickMenuItem(R.id.menu_done);
        // A title without a URL is refused: an alert with this exact text, trailing space
        // included, and the form stays open.
        assertEquals("Enter a name and URL for the reference ", messageOf(latestAlert()));
        assertFalse(blank.isFinishing());

        // The same Add intent is reused, this time with both fields filled, and the new reference
        // is appended after the seeded ones.
        edit = save(form, "Etymology", "https://www.etymonline.com/search?q=");
        assertEquals(Arrays.asList("Wikipedia", "Wiktionary", "Merriam-Webster", "Etymology"), titles(listOf(edit)));

        // tap a reference to edit it: the saved one replaces it
        tap(listOf(edit), "Etymology");
        Intent change = nextStarted(edit, NewReferenceActivity.class);
        // The edit intent carries the reference's current URL under "EditURL"; saving replaces the
        // row in place rather than appending.
        assertEquals("https://www.etymonline.com/search?q=", change.getStringExtra("EditURL"));
        edit = save(change, "Etymonline", "https://www.etymonline.com/word/");
        assertEquals(Arrays.asList("Wikipedia", "Wiktionary", "Merriam-Webster", "Etymonline"), titles(listOf(edit)));

        comeBack(editing);
        // Seven seeded rows plus the saved one make eight, so the last row is index 7.
        assertEquals("Etymonline", titles(drawer()).get(7));
        assertEquals(8, drawer().getCount());
    }

    @Test
    public void deleteCheckedThenResetAll() {
        home.findViewById(R.id.add_reference_button).performClick();
        IntentForResult editing = shadowOf(home).getNextStartedActivityForResult();
        EditReferencesActivity edit = Robolectric.buildActivity(EditReferencesActivity.class, editing.intent).setup().get();
        ListView list = listOf(edit);

        // With nothing checked, Clear only shows a toast and deletes nothing.
        shadowOf(edit).clickMenuItem(R.id.clearMenu);
        assertEquals("Check the items you want to delete first!", ShadowToast.getTextOfLatestToast());

        // Rows 0 and 2 are Wikipedia and Merriam-Webster; their child views exist because setup()
        // laid out the list.
        list.getChildAt(0).findViewById(R.id.checkableRowBox).performClick();
        list.getChildAt(2).findViewById(R.id.checkableRowBox).performClick();
        shadowOf(edit).clickMenuItem(R.id.clearMenu);
        assertEquals(Arrays.asList("Wiktionary"), titles(list));

        comeBack(editing);
        // The drawer keeps both headings and the apps, and only Wiktionary is left among the
        // online references.
        assertEquals(Arrays.asList("Reference apps", "Wikipedia app", "Google Translate", "Online references", "Wiktionary"),
                titles(drawer()));

        shadowOf(edit).clickMenuItem(R.id.resetMenuItem);
        AlertDialog confirm = latestAlert();
        assertEquals("Are you sure you want to re-set everything?", messageOf(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The same ListView object shows the three seeded online references again after the
        // confirmed reset.
        assertEquals(SEEDED.subList(4, 7), titles(list));
    }
}
