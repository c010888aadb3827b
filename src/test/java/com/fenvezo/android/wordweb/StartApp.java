package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenvezo.android.wordweb.activity.DescriptionActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host: the launcher installs the dictionary, the home screen opens and its
 * text is printed; with -Dword=WORD the definition screen opens at that word and its page is printed as text.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        prepareDevice(100);
        Activity home = installAndStart(HomeActivity.class).get();
        idle();
        System.out.println("== " + home.getClass().getSimpleName());
        // Prints the text of every visible view, in the order the views are laid out.
        print(home.getWindow().getDecorView());
        String word = System.getProperty("word");
        // Without -Dword only the home screen is printed.
        if (word != null) {
            Intent intent = new Intent(home, DescriptionActivity.class).putExtra("wordText", word);
            Activity description = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
            idle();
            System.out.println("== " + description.getClass().getSimpleName() + ": " + word);
            print(description.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // Skipping a hidden view also skips all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView with no page loaded yet prints as an empty string.
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            // Styles and scripts are removed with their contents. (?s) lets the match run across
            // lines. Block tags become line breaks before the remaining tags are stripped, and
            // blank lines are then collapsed.
            System.out.println(html.replaceAll("(?s)<style.*?</style>|<script.*?</script>", "")
                    .replaceAll("<(br|p|div|tr|h3)[^>]*>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
                    .replaceAll("&#8226;", "*").replaceAll("\n\\s*\n", "\n").trim());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
