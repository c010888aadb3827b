/*
 * Wraps the platform spell-checker service for a word search fragment. create opens a
 * sentence-level session in a UK, US or Canadian locale and returns null when none is available,
 * so callers must check. requestSuggestions remembers the input and context, then asks the
 * service. Results come back through onGetSentenceSuggestions, which flattens them and hands them
 * to the fragment, or falls back to SuggestionFinder when the service returns nothing. cancel and
 * close set a flag, so results arriving afterwards are dropped until the next request.
 */
package app.licence;

import android.content.Context;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;
import android.view.textservice.TextServicesManager;

import app.description.view.WordSearchFragment;
import app.dictionary.SearchFilters;

import spelling.SuggestionFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android spell-checker wrapper class.
 *
 **/
public class SpellChecker {


    public interface SpellSession {
        boolean isAvailable();
        void requestSuggestions(String text, int maxWords, String context);
        void cancel();
        void close();
    }

    public static SpellSession create(final WordSearchFragment host) {
        SpellSession spellSession = new SpellSessionImpl(host);
        if (spellSession.isAvailable()) {
            return spellSession;
        }
        else {
            return null;
        }

    }

    private static class SpellSessionImpl implements SpellSession, SpellCheckerSession.SpellCheckerSessionListener {

        private SpellCheckerSession session;
        private WordSearchFragment host;
        private String lastContext;
        private String lastInput;
        /**
         * Cleared by each request and set by cancel or close; late callbacks check it and return
         * early.
         */
        private boolean cancelled = false;

        public SpellSessionImpl(final WordSearchFragment host) {
            final TextServicesManager tsm = (TextServicesManager) host.getActivity().getSystemService(
                    Context.TEXT_SERVICES_MANAGER_SERVICE);
            Locale locale = Locale.UK;
            // American is checked first, so it wins when both region settings are on; with neither
            // set, UK English is used.
            if (SearchFilters.boolSettings.get(SearchFilters.Setting.REGION_AMERICAN)) {
                locale = Locale.US;
            }
            else if (SearchFilters.boolSettings.get(SearchFilters.Setting.REGION_CANADIAN)) {
                locale = Locale.CANADA;
            }
            // Passes no extra bundle, this object as the listener, and false, so the given locale
            // is used instead of the user's spell-checker language settings. The result is null
            // when no service can be opened.
            session = tsm.newSpellCheckerSession(null, locale, this, false);
            this.host = host;
        }

        @Override
        public boolean isAvailable() {
            return session != null;
        }

        @Override
        public void requestSuggestions(String input, int maxWords, String context) {
            cancelled = false;
            // Kept for the fallback search in onGetSentenceSuggestions, which runs later as a
            // callback.
            lastInput = input;
            lastContext = context;
            session.getSentenceSuggestions(
                    new TextInfo[]{new TextInfo(input) }, maxWords);
        }

        @Override
        public void cancel() {
            cancelled = true;
            session.cancel();
        }

        @Override
        public void close() {
            cancelled = true;
            session.close();
        }

        /* SpellCheckerSession.SpellCheckerSessionListener implementation. */
        @Override
        public void onGetSuggestions(SuggestionsInfo[] results) {
            //noop
        }

        /*
         * Spellchecker may return multiple results, this implementation
         * flattens each response to a list of words.
         * Unfold the spell-check result.
		 */

        @Override
        public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] allResults) {
            if (cancelled) {
                return;
            }
            ArrayList<String> lastSuggestions = new ArrayList<String>();
            // Null entries are skipped, and suggestions are appended in order with duplicates
            // kept; for example, two infos holding 2 and 3 suggestions give a list of 5.
            for (SentenceSuggestionsInfo info : allResults) {
                if (info == null) {
                    continue;
                }
                int numberOfSpellCheckedSentences = info.getSuggestionsCount();
                for (int i = 0; i < numberOfSpellCheckedSentences; ++i) {
                    SuggestionsInfo suggestionsInfo = info.getSuggestionsInfoAt(i);
                    int count = suggestionsInfo.getSuggestionsCount();
                    for (int j = 0; j < count; ++j) {
                        lastSuggestions.add(suggestionsInfo.getSuggestionAt(j));
                    }
                }
            }
            // Fall back to the built-in suggestions when the service returns none.
            if (!lastSuggestions.isEmpty()) {
                host.onSuggestionsReady(lastSuggestions);
            }
            else {
                List<String> oldSuggestions =
                        new SuggestionFinder(host.getContext()).findSuggestions(lastInput, lastContext);
                // If both sources come up empty, the host gets no callback at all.
                if (!oldSuggestions.isEmpty()) {
                    host.onSuggestionsReady(new ArrayList<>(oldSuggestions));
                }
            }
        }
    }
}
