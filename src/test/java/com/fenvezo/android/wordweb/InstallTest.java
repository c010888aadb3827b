/*
 * Robolectric tests of the first start through WordWebActivity: a successful install that leaves
 * WordWeb.db in the app's external files directory and hands over to HomeActivity, and three ways
 * the launcher ends in a dialog and finishes. A launcher started after a finished install forwards
 * straight to the home screen and finishes itself. Each case builds a fresh launcher, answers the
 * latest AlertDialog through AppTestSupport's click helper, and checks that the launcher is
 * finishing.
 */
package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.WordWebActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void installCopiesDictionaryThenOpensHomeAndAnswersLookups() {
        prepareDevice(100);
        // install() returns the intent of the screen the flow ended on.
        Intent home = install();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(new File(app().getExternalFilesDir(null), "WordWeb.db").isFile());
        assertTrue(DictionaryDatabase.existsWord("tomato"));

        // the next start goes straight to the home screen
        ActivityController<WordWebActivity> again = Robolectric.buildActivity(WordWebActivity.class).setup();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void installErrorPaths() {
        // too little space: the missing megabytes are named, and OK closes the launcher
        prepareDevice(0);
        ActivityController<WordWebActivity> launcher = Robolectric.buildActivity(WordWebActivity.class).setup();
        AlertDialog dialog = latestAlert();
        // With prepareDevice(0) the dialog names the shortfall in whole megabytes, here 1 MB.
        assertEquals("You need 1 MB more space on your SDCARD. Please free space before running the application.",
                messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.get().isFinishing());

        // Cancel on the installation prompt closes it too
        prepareDevice(100);
        launcher = Robolectric.buildActivity(WordWebActivity.class).setup();
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.get().isFinishing());

        // installed, then the storage is gone
        install();
        // The state is changed after install, so the storage check happens on this later start
        // even though WordWeb.db is already there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        launcher = Robolectric.buildActivity(WordWebActivity.class).setup();
        dialog = latestAlert();
        assertEquals("External storage (SD-Card) required to install database.", messageOf(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(launcher.get().isFinishing());
    }
}
