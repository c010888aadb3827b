/*
 * Holds a search word with a flag for exact or prefix lookup, and derives two forms of the word
 * through the database helper the first time each is asked for. Each form is then cached in its
 * own field and returned on later calls.
 */
package app.dictionary;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

public class Headword {

	private String word;
	private boolean exact;
	private String displayForm;
	private String keyForm;

	private Headword(String word, boolean exact) {
		this.word = word;
		this.exact = exact;
	}

	public static Headword ofExact(String word) {
		return new Headword(word, true);
	}

	public static Headword ofPrefix(String word) {
		return new Headword(word, false);
	}

	public String getKeyForm() {
		if (keyForm != null) {
			return keyForm;
		}

		keyForm = DictionaryDatabase.normalize(getWord());
		return keyForm;
	}

	public String getDisplayForm() {
		if (displayForm != null) {
			return displayForm;
		}

		displayForm = DictionaryDatabase.escapeSql(getWord());
		return displayForm;
	}

	public String getWord() {
		return word;
	}

	public boolean isExact() {
		return exact;
	}

}
