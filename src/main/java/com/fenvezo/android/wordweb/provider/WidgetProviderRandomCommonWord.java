package com.fenvezo.android.wordweb.provider;

/**
 * Random-word widget limited to common words.
 */
public class WidgetProviderRandomCommonWord extends WidgetProviderRandomWord {

    /**
     * This widget draws its random word from common words only.
     */
    @Override
    protected boolean isCommonOnly() {
        return true;
    }
}
