/*
 * Finds the longest proper prefix of a word that at least one dictionary entry starts with, then
 * pages through the entries that have that prefix.
 */
package app.dictionary;

import android.content.Context;

import model.WordEntry;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.ArrayList;

public class PrefixSearch implements WordSource {

	private String prefix;

	private int count;

	@Override
	public boolean search(String word, Context context) {

		// Shorten the word until some entries start with it
		int prefixLength = word.length() - 1;
		// The full word is never tried: for "cats" the loop tests "cat", "ca" and "c". An empty
		// word makes substring throw.
		do {
			prefix = word.substring(0, prefixLength);
		}
		while (DictionaryDatabase.countPrefixWords(prefix) == 0 && --prefixLength > 0);
		// A length of zero or less means no tried prefix matched, but prefix keeps its last tried
		// value.
		if (prefixLength <= 0) {
			count = 0;
		} else {
			count = DictionaryDatabase.countPrefixWords(prefix);
		}
		return true;
	}

	@Override
	public ArrayList<WordEntry> fetchWords(int start, int end, Context context) {
		return DictionaryDatabase.getPrefixMatches(prefix, start, end);
	}

	@Override
	public int getCount() {
		return count;
	}

}
