/*
 * Builds every key one edit away from the input's DictionaryDatabase.normalize key: adjacent
 * swaps, deletions, single-letter substitutions and insertions, ranked in that generation order.
 * It then asks DictionaryDatabase which words have those keys, sorts the hits by rank and returns
 * up to five distinct ones, skipping skipWord. The constructor ignores its context, and all
 * working state lives in locals of findSuggestions.
 */
package spelling;

import android.content.Context;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Spelling suggestions from the dictionary itself: the words one edit away from the input.
 */
public class SuggestionFinder {

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final int MAX_SUGGESTIONS = 5;

	public SuggestionFinder(Context context) {
	}

	/**
	 * Returns dictionary words near the input, leaving out the first result word
	 * (skipWord); none when the input is itself a dictionary word.
	 */
	public List<String> findSuggestions(String input, String skipWord) {
		List<String> suggestions = new ArrayList<>();
		// A null input also gets an empty list, before anything is normalized.
		if (input == null || DictionaryDatabase.countEquivWords(input) > 0) {
			return suggestions;
		}
		String key = DictionaryDatabase.normalize(input);
		if (key.length() < 2) {
			return suggestions;
		}
		// Candidate keys, likeliest edits first: swapped, dropped, changed, then added letters
		final LinkedHashMap<String, Integer> ranks = new LinkedHashMap<>();
		// Example for key CAT: swaps give ACT and CTA; deletions give AT, CT and CA; then come 26
		// substitutions at each of 3 positions and 26 insertions at each of 4 gaps, 187 candidates
		// before duplicates are dropped.
		for (int i = 0; i + 1 < key.length(); i++) {
			addCandidate(ranks, key.substring(0, i) + key.charAt(i + 1) + key.charAt(i) + key.substring(i + 2));
		}
		for (int i = 0; i < key.length(); i++) {
			addCandidate(ranks, key.substring(0, i) + key.substring(i + 1));
		}
		for (int i = 0; i < key.length(); i++) {
			for (int c = 0; c < LETTERS.length(); c++) {
				addCandidate(ranks, key.substring(0, i) + LETTERS.charAt(c) + key.substring(i + 1));
			}
		}
		for (int i = 0; i <= key.length(); i++) {
			for (int c = 0; c < LETTERS.length(); c++) {
				addCandidate(ranks, key.substring(0, i) + LETTERS.charAt(c) + key.substring(i));
			}
		}
		// Substituting a letter with itself, or swapping two equal neighbours, recreates the key,
		// so it is removed before the lookup.
		ranks.remove(key);
		List<String> words = DictionaryDatabase.getWordsByEquivs(new ArrayList<>(ranks.keySet()), input);
		Collections.sort(words, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return rankOf(ranks, first) - rankOf(ranks, second);
			}
		});
		for (String word : words) {
			if (suggestions.size() == MAX_SUGGESTIONS) {
				break;
			}
			// skipWord is left out, and a word that appears more than once in the lookup result is
			// added only once.
			if (!word.equals(skipWord) && !suggestions.contains(word)) {
				suggestions.add(word);
			}
		}
		return suggestions;
	}

	private static void addCandidate(LinkedHashMap<String, Integer> ranks, String candidate) {
		// The first occurrence wins, so a key reachable by several edits keeps its earliest rank;
		// a rank is the map's size at the moment of insertion.
		if (candidate.length() > 0 && !ranks.containsKey(candidate)) {
			ranks.put(candidate, ranks.size());
		}
	}

	private static int rankOf(LinkedHashMap<String, Integer> ranks, String word) {
		Integer rank = ranks.get(DictionaryDatabase.normalize(word));
		// Words whose normalized form is not a candidate sort last; Integer.MAX_VALUE / 2 keeps
		// the subtraction in the comparator from overflowing.
		return rank == null ? Integer.MAX_VALUE / 2 : rank;
	}

}
