package app.dictionary;

import android.content.Context;

/**
 * One word search: picks the word source that finds the query.
 */
public class SearchSession {

	private final Context context;
	private WordSource results;
	private int count;

	public SearchSession(Context context) {
		this.context = context;
	}

	/**
	 * Exact and similar matches when the word exists, else the words it begins,
	 * else the words that share its longest known prefix.
	 */
	public void setQuery(String query) {
		// The order matters: the first source whose search succeeds is kept, and the later ones
		// are not tried.
		WordSource[] sources = { new MixedSearch(), new DbWordSource(), new PrefixSearch() };
		// Reset first, so a query no source finds leaves results null and count 0.
		results = null;
		count = 0;
		for (WordSource source : sources) {
			if (source.search(query, context)) {
				results = source;
				count = source.getCount();
				break;
			}
		}
	}

	public int getCount() {
		return count;
	}

	public WordSource getResults() {
		return results;
	}

}
