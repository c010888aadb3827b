/*
 * Shows dictionary definition HTML in a WebView and turns taps on its custom links into app
 * actions: looking up a word, opening a pronunciation popup, playing a sound or following a
 * numbered link. Subclasses receive the results through the empty hooks onWordClicked, onSwipe and
 * onContentLoaded. State is shared through static fields on DictionaryDatabase: a tapped link id
 * stored in followedLink is later read and reset by displayResult, and senseAnchors supplies the
 * sense buttons, whose clicks scroll the page with injected JavaScript. setPronLayout must be
 * called before pronunciation links can open a dialog.
 */
package com.fenvezo.android.wordweb.activity.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvezo.android.wordweb.activity.WordWebBaseActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.Headword;
import app.dictionary.SoundPlayer;
import app.dictionary.SearchFilters;

import model.HistoryEntry;

import com.fenvezo.android.wordweb.R;

import app.licence.ClipboardHelper;
import app.licence.UiUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Displays definitions.
 */
public abstract class DescriptionWebView extends WebView {

    /**
     * Host activity, used as the context for dialogs, toasts, resources, sound playback and
     * sharing.
     */
    private final WordWebBaseActivity activity;
    /**
     * Stays null until setPronLayout is called; while null, pronunciation links do nothing, and
     * once set its visible rectangle sizes the popup.
     */
    private View pronLayout;
    /**
     * Pending scroll offset from a history entry, consumed once by ScrollRestoreListener; zero
     * means nothing is pending.
     */
    private int scrollTargetY;

    // Used for handling swipes.
    private float downY;
    private float downX;
    /**
     * Event time of ACTION_DOWN in milliseconds, compared on ACTION_UP against a 400 ms limit.
     */
    private long downTime;

    public DescriptionWebView(WordWebBaseActivity activity) {
        super(activity);
        this.activity = activity;

        // JavaScript is needed by scrollToElement and by the innerText read in shareDefinition.
        getSettings().setJavaScriptEnabled(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setWebViewClient(new LinkWebViewClient());
    }

    /**
     * Intercepts every navigation so link schemes in the definition HTML become app actions
     * instead of page loads.
     */
    private class LinkWebViewClient extends android.webkit.WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            onContentLoaded();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Schemes are matched with contains, so the prefix may sit anywhere in the URL; only
            // the text after the first match is kept.
            if (url.contains("w:")) {
                url = url.substring(url.indexOf("w:") + 2);
                url = SearchFilters.urlDecode(url);
                // Heading words come across non-breaking, change to regular spaces.
                url = url.replaceAll("\u00a0", " ");
                boolean exists = DictionaryDatabase.existsWord(url);
                // Fallbacks for words that are not headwords, applied in order: "cat's" becomes
                // "cat", and "e-mail's" becomes "e-mail" and then "mail", since only the text
                // after the first hyphen is kept.
                if (!exists) {
                    if (url.endsWith("'s")) {
                        url = url.substring(0, url.length() - 2);
                    }
                    if (url.contains("-")) {
                        url = url.substring(url.indexOf("-") + 1);
                    }
                    exists = DictionaryDatabase.existsWord(url);
                }
                // A word still unknown after both fallbacks is ignored, so the tap does nothing.
                if (exists) {
                    onWordClicked(url);
                }
            } else if (url.contains("pron://")) {
                url = url.substring(url.indexOf("pron://") + 7);
                showDefinitionDialog(url);
            } else if (url.contains("soundfile://")) {
                url = url.substring(url.indexOf("soundfile://") + 12);
                SoundPlayer.playSound(activity, Integer.parseInt(url));
            }
            // This test stands apart from the chain above, so it runs after any earlier branch and
            // sees the URL as that branch trimmed it.
            if (url.contains("lnk://")) {
                url = url.substring(url.indexOf("lnk://") + 6);
                // The id is stored so displayResult can scroll to the anchor "L" plus this number
                // and then reset it to 0.
                DictionaryDatabase.followedLink = Integer.parseInt(url);
                String headword = DictionaryDatabase.getInstance().getPartOfSpeech(DictionaryDatabase.followedLink);
                onWordClicked(headword);
            }

            // Returning true in every case keeps the WebView from ever navigating away from the
            // loaded definition.
            return true;
        }
    }

    private void showDefinitionDialog(String url) {
        if (pronLayout == null) {
            return;
        }
        // URL comes across encoded - need to decode it.
        url = SearchFilters.urlDecode(url);
        StringBuilder html = DictionaryDatabase.getInstance().buildPhoneticsHtml(activity, url);
        if (html != null) {
            String htmlString = html.toString();

            // A builder holding only whitespace would give an empty popup, so the dialog is
            // skipped.
            if (htmlString == null || htmlString.trim().equals("")) {
                // Don't show the dialog if there is nothing to display.
                return;
            }

            Dialog pronDialog = new Dialog(activity);

            // Get local rectangle of the pronunciation layout only.
            Rect rect = new Rect();
            pronLayout.getLocalVisibleRect(rect);

            // The width and height might be different. Use the smaller dimension.
            int size = Math.min(rect.width(), rect.height());
            // The popup is four fifths of the smaller side of the visible area; for a 600 by 400
            // rectangle that is 4 * 400 / 5 = 320 px wide.
            final int laySize = (4 * size / 5);
            pronDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pronDialog.setContentView(R.layout.pronDialog);
            pronDialog.getWindow().setGravity(Gravity.CENTER);
            pronDialog.getWindow().setLayout(laySize, WindowManager.LayoutParams.WRAP_CONTENT);
            // Removing the dim flag keeps the definition behind the popup fully visible.
            pronDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WebView webView = (WebView) pronDialog.findViewById(R.id.pronWebView);
            webView.setHorizontalScrollBarEnabled(false);
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            pronDialog.setCanceledOnTouchOutside(true);
            pronDialog.setCancelable(true);
            pronDialog.show();
        }
    }

    /**
     * The button text is the rendered form of the sense label, and it becomes the element id
     * "sense" plus that text.
     */
    private final OnClickListener senseClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String label = ((Button) view).getText().toString();
            scrollToSense(label);
        }
    };

    /**
     * One-shot listener: it waits for the next rendered picture so the content has been drawn
     * before scrolling, then removes itself and clears the target.
     */
    private class ScrollRestoreListener implements PictureListener {
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            if (scrollTargetY != 0) {
                scrollTo(0, scrollTargetY);
            }
            scrollTargetY = 0;
            setPictureListener(null);
        }
    }

    private void scrollToElement(String id) {
        // The script adds offsetTop up the offsetParent chain; if no element has the id, findPosY
        // returns 0 and the page scrolls to the top.
        loadUrl("javascript:function findPosY(obj){var top=0;if(obj && obj.offsetParent){do {top += obj.offsetTop;} while (obj = obj.offsetParent);}return top};window.scrollTo(0,findPosY(document.getElementById('"
                + id + "')))");
    }

    private void scrollToSense(String label) {
        scrollToElement("sense" + label);
    }

    /**
     * Overridden by subclasses.
     */
    protected void onWordClicked(String word) {

    }

    /**
     * Receives -1 when the finger moved right and 1 when it moved left.
     */
    protected void onSwipe(int i) {

    }

    /**
     * Called from onPageFinished each time a page finishes loading.
     */
    protected void onContentLoaded() {

    }

    /**
     * Scrolls to the position for the shown result.
     */
    public void displayResult(HistoryEntry histPosition, Headword headword) {
        // A zero offset means a fresh lookup, so anchors are used; any other value comes from
        // history and is applied once the page has drawn.
        int scrollY = histPosition.getScrollY();
        if (scrollY == 0) { // Just showing the definition
            // Scroll to the anchor of a followed link.
            if (DictionaryDatabase.followedLink > 0) {
                // followedLink is reset after use so a later lookup does not jump to the same
                // anchor, while storedAnchor is read but left as it is.
                scrollToElement("L" + DictionaryDatabase.followedLink);
                DictionaryDatabase.followedLink = 0;
            }
            // Scroll to a stored anchor, if any.
            int anchor = DictionaryDatabase.storedAnchor;
            if (anchor > 0) {
                scrollToElement(String.valueOf(anchor));
            }
        } else { // Coming from history.
            scrollTargetY = scrollY;
            // Scrolling waits for the new picture, because the content may not be drawn yet when
            // this is called.
            setPictureListener(new ScrollRestoreListener());
        }
    }

    public void shareDefinition(final WordWebBaseActivity main, final Headword headword,
            final boolean copy) {
        // evaluateJavascript exists only from API 19, so on older devices this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("(function() { return document.body.innerText; })();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript hands back the result JSON-encoded, so a lenient
                            // JsonReader unwraps the quoted string and a JSON null is skipped.
                            final JsonReader reader = new JsonReader(new StringReader(value));
                            reader.setLenient(true);

                            try {
                                if (reader.peek() != JsonToken.NULL) {
                                    if (reader.peek() == JsonToken.STRING) {
                                        String definition = reader.nextString();
                                        if (definition != null) {
                                            // Keep only the text before the arrow.
                                            String title;
                                            int keyPos = definition.indexOf("\u21d0");
                                            // The title is the page text before the first double
                                            // arrow; an arrow at position 0 or 1, or none at all,
                                            // keeps the whole text. For "run ⇐ more" keyPos is 4
                                            // and the title is "run ".
                                            if (keyPos > 1) {
                                                title = definition.substring(0, keyPos);
                                            } else {
                                                title = definition;
                                            }
                                            // The shared body is HTML rebuilt from the database
                                            // for the headword, not the page text that was read.
                                            String body = DictionaryDatabase.getInstance()
                                                    .buildDefinitionHtml(headword, true, main)
                                                    .toString();
                                            // Now share the definition.
                                            main.copyOrShareText(title, body, "Share definitions",
                                                    copy);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // The copy flag decides between copying and sharing, but this
                                // message says copy in both cases.
                                Toast.makeText(main, "Failed to copy definition", Toast.LENGTH_SHORT)
                                        .show();
                            } finally {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // A long press on a word link copies the decoded word to the clipboard, with the same
        // space handling as taps but no existence check or fallback.
        HitTestResult result = getHitTestResult();
        int i = result.getType();
        if (i == HitTestResult.SRC_ANCHOR_TYPE || i == HitTestResult.ANCHOR_TYPE
                || i == HitTestResult.UNKNOWN_TYPE) {
            String url = result.getExtra();
            if (url != null && url.contains("w:")) {
                url = url.substring(url.indexOf("w:") + 2);
                url = SearchFilters.urlDecode(url);
                // Heading words come across non-breaking, change to regular spaces.
                url = url.replaceAll("\u00a0", " ");
                ClipboardHelper.Clipboard clipper = ClipboardHelper.create(activity);
                clipper.setClip(url);
                Toast.makeText(activity, "Copied \"" + url + "\" to clipboard", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The WebView handles the event first so scrolling and links still work, and swipe
        // detection is added on top.
        boolean superdown = super.onTouchEvent(event);
        if (isClickable()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Record where and when the touch started.
                    downY = event.getY();
                    downX = event.getX();
                    downTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    float yDiff = Math.abs(downY - event.getY());
                    float eventX = event.getX();
                    long duration = event.getEventTime() - downTime;
                    float movement = Math.abs(downX - eventX);
                    float distance = UiUtil.dpToPx(activity, 150);
                    // A swipe needs more than 150 dp across, less than 400 ms, and under 150 dp of
                    // vertical drift; if 150 dp comes to 300 px, moving from x=800 to x=200 in 250
                    // ms with 50 px of drift calls onSwipe(1).
                    if (movement > distance && duration < 400 && yDiff < distance) {
                        if (downX < eventX) {
                            onSwipe(-1);
                        } else if (downX > eventX) {
                            onSwipe(1);
                        }
                    }
                    break;
            }
        }
        // Returning true while clickable keeps the later MOVE and UP events of the gesture coming
        // to this view.
        return superdown || isClickable();
    }

    public void setPronLayout(View pronLayout) {
        this.pronLayout = pronLayout;
    }

    public void setSenseLabels(LinearLayout senseLayout) {
        // Old buttons are always removed, and new ones are added only when there are two or more
        // senses, so a single sense leaves the bar empty.
        senseLayout.removeAllViews();
        List<String> labels = DictionaryDatabase.senseAnchors;
        if (labels.size() > 1) {
            Resources res = activity.getResources();
            for (String label : labels) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        res.getDimensionPixelSize(R.dimen.senseLabelWidth),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                Button but = new Button(activity);
                but.setText(Html.fromHtml(label));
                but.setBackgroundColor(Color.TRANSPARENT);
                // Light gray text on the dark theme and dark gray otherwise, over a transparent
                // background.
                int c = SearchFilters.boolSettings.get(SearchFilters.Setting.DARKBACKGROUND) ? Color.LTGRAY : Color.DKGRAY;
                but.setTextColor(c);
                but.setTextSize(res.getInteger(R.integer.senseLabelTextSize));
                but.setPadding(5, 8, 4, 8);
                but.setOnClickListener(senseClickListener);
                senseLayout.addView(but, lp);
            }
        }
    }

}
