/*
 * Fills each home-screen widget of this provider with a random dictionary word and makes a tap
 * open the home activity, carrying the word in EXTRA_WORD; UiUtil.loadTabletFlag picks the tablet
 * or phone variant. onUpdate runs BaseSearchActivity.initAppWithContext before it touches
 * DictionaryDatabase, then builds one RemoteViews and one PendingIntent per widget id.
 * updateWidgets forces a refresh by broadcasting ACTION_APPWIDGET_UPDATE with the provider's
 * current ids, which AppWidgetProvider routes back into onUpdate. A subclass changes only
 * isCommonOnly.
 */
package com.fenvezo.android.wordweb.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fenvezo.android.wordweb.activity.BaseSearchActivity;
import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.activity.HomeActivityTablet;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.licence.UiUtil;
import com.fenvezo.android.wordweb.R;

/**
 * Home screen widget showing a random word; tapping it opens the word.
 */
public class WidgetProviderRandomWord extends AppWidgetProvider {

    /** Intent extra holding the word to open. */
    public static final String EXTRA_WORD = "widget_word";

    /**
     * Hook for subclasses: WidgetProviderRandomCommonWord returns true, so its widgets draw only
     * common words.
     */
    protected boolean isCommonOnly() {
        return false;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        BaseSearchActivity.initAppWithContext(context);
        Class<?> home = UiUtil.loadTabletFlag(context) ? HomeActivityTablet.class : HomeActivity.class;
        for (int appWidgetId : appWidgetIds) {
            String word = DictionaryDatabase.getInstance().getRandomWord(isCommonOnly());
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_random_word);
            views.setTextViewText(R.id.widgetWord, word);
            Intent intent = new Intent(context, home);
            intent.putExtra(EXTRA_WORD, word);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The widget id as request code keeps each widget's PendingIntent distinct. Intent
            // equality ignores extras, so with one shared code FLAG_UPDATE_CURRENT would leave
            // every widget opening the last word.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widgetWord, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Asks all widgets of the given provider class to show a new word.
     */
    public static void updateWidgets(Context context, Class<?> providerClass) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
        Intent intent = new Intent(context, providerClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
