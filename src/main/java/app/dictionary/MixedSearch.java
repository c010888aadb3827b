/*
 * Pages through one combined result list for a query. Exact homonym matches take the first
 * positions and related prefix matches follow. search records both counts, and fetchWords splits
 * an index range across the two database queries.
 */
package app.dictionary;

import android.content.Context;

import model.WordEntry;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.ArrayList;

public class MixedSearch implements WordSource {

	private int exactCount;
	private int similarCount;
	private String query;

	@Override
	public boolean search(String word, Context context) {
		this.query = word;
		if (this.query == null || this.query.trim().length() == 0) {
			this.exactCount = 0;
			this.similarCount = 0;
			return true;
		}
		this.exactCount = DictionaryDatabase.countHomonyms(this.query);
		this.similarCount = DictionaryDatabase.countRelatedWords(this.query);
		// Succeeds only when at least one exact match exists; an empty or blank query also returns
		// true, with both counts at zero.
		return this.exactCount >= 1;
	}

	@Override
	public ArrayList<WordEntry> fetchWords(int start, int end, Context context) {
		ArrayList<WordEntry> list = new ArrayList<WordEntry>();
		int exactEnd = 0;
		// Exact matches come first, followed by similar matches
		if (this.exactCount > 0 && start < this.exactCount) {
			// Example: with 3 exact matches and range 0 to 9, rows 0 to 2 come from exact matches
			// and start moves to 3.
			exactEnd = Math.min(end, this.exactCount - 1);
			DictionaryDatabase.loadExactMatches(list, this.query, start, exactEnd);
			start = exactEnd + 1;
		}
		// Global indexes are shifted into the similar list's own numbering, so 3 to 9 becomes 0 to
		// 6.
		if (start <= end && this.similarCount > 0 && start - this.exactCount < this.similarCount) {
			DictionaryDatabase.addPrefixMatches(list, this.query, start - this.exactCount, end - this.exactCount);
		}
		// Callers get null, not an empty list, when the range holds no rows.
		if (list.isEmpty()) {
			return null;
		}
		return list;
	}

	@Override
	public int getCount() {
		return exactCount + similarCount;
	}

}
