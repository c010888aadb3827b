package app.dictionary;

/**
 * Groups the senses of a word by part of speech: one group per word and word type.
 */
public class SenseGroupKey {

	private final String partOfSpeech;
	private final int wordType;
	private final int sense;
	private final String word;
	private int usage;

	public SenseGroupKey(String partOfSpeech, int wordType, int sense, String word) {
		this.partOfSpeech = partOfSpeech;
		this.wordType = wordType;
		this.sense = sense;
		this.word = word;
	}

	public String getPartOfSpeech() {
		return partOfSpeech;
	}

	public String getWord() {
		return word;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	/** The word without a trailing [tag]. */
	public String getRoot() {
		// Cuts at the first "[", so "bank[2]" gives "bank".
		return word.contains("[") ? word.substring(0, word.indexOf("[")) : word;
	}

	/** The looked-up word's own groups first, then in sense order. */
	public int compareWith(SenseGroupKey other, String headword) {
		// Sort order: groups of the headword itself first, then by sense, then word, then word
		// type.
		boolean own = word.equals(headword);
		if (own != other.word.equals(headword)) {
			return own ? -1 : 1;
		}
		if (sense != other.sense) {
			return sense < other.sense ? -1 : 1;
		}
		int byWord = word.compareTo(other.word);
		if (byWord != 0) {
			return byWord;
		}
		return wordType - other.wordType;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SenseGroupKey)) {
			return false;
		}
		SenseGroupKey other = (SenseGroupKey) o;
		// Only word and wordType decide equality, matching hashCode. Part of speech, sense and
		// usage are ignored.
		return wordType == other.wordType && word.equals(other.word);
	}

	@Override
	public int hashCode() {
		return word.hashCode() * 31 + wordType;
	}

	@Override
	public String toString() {
		return partOfSpeech + " " + word;
	}

}
