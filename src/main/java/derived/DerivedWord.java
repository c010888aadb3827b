/*
 * A plain mutable holder for one root-word row: the word, its part of speech and an int derivation
 * type, all filled through setters.
 */
package derived;

/**
 * A root word a looked-up word derives from (table derived).
 */
public class DerivedWord {

	private String word;
	private String partOfSpeech;
	private int derivedType;

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getPartOfSpeech() {
		return partOfSpeech;
	}

	public void setPartOfSpeech(String partOfSpeech) {
		this.partOfSpeech = partOfSpeech;
	}

	public int getDerivedType() {
		return derivedType;
	}

	public void setDerivedType(int derivedType) {
		this.derivedType = derivedType;
	}

}
