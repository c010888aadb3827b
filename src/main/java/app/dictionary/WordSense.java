/*
 * Builds one sense from a database cursor row: the definition is decoded, region-formatted and
 * given a capital first letter. Callers then fill the related-word lists through the add methods
 * and read them back through getters, which return the stored lists themselves. partOf and parts
 * start null and must be assigned through setPartOf and setParts before addPartOf or addPart is
 * called.
 */
package app.dictionary;

import android.database.Cursor;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;
import com.fenvezo.android.wordweb.db.WordWebDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One sense of a word: its definition, word type and the lists of related
 * words (synonyms, antonyms, examples and so on).
 */
public class WordSense {

	private final String definition;
	private final int senseNo;
	private final int usage;
	private final int wordSense;
	private List<String> partOf;
	private List<String> parts;
	private final List<String> synonyms;
	private final List<String> examples;
	private final List<String> similarWords;
	private final List<String> antonyms;
	private final List<String> types;
	private final List<String> typeOf;
	private final SenseGroupKey groupKey;

	/**
	 * Reads these cursor columns: 0 word, 1 part of speech, 2 sense number, 3 encoded definition,
	 * 4 word type, 6 usage and 7 word sense. Column 5 is not read.
	 */
	public WordSense(Cursor cur) {
		String partOfSpeech = cur.getString(1);
		String def = DictionaryDatabase.getInstance().decodeBytes(cur.getBlob(3));
		def = WordWebDb.formatRegionSpelling(def);
		// Cap first letter
		definition = def.substring(0, 1).toUpperCase(Locale.US) + def.substring(1);
		senseNo = cur.getInt(2);
		int wordType = cur.getInt(4);
		wordSense = cur.getInt(7);
		usage = cur.getInt(6);
		String word = cur.getString(0);
		groupKey = new SenseGroupKey(partOfSpeech, wordType, wordSense, word);
		synonyms = new ArrayList<String>();
		examples = new ArrayList<String>();
		similarWords = new ArrayList<String>();
		antonyms = new ArrayList<String>();
		types = new ArrayList<String>();
		typeOf = new ArrayList<String>();
	}

	private int getSenseNo() {
		return senseNo;
	}

	public void addAntonym(String s) {
		antonyms.add(s);
	}

	public void addExample(String s) {
		examples.add(s);
	}

	public void addPartOf(String s) {
		partOf.add(s);
	}

	public void addPart(String s) {
		parts.add(s);
	}

	public void addSimilarWord(String s) {
		similarWords.add(s);
	}

	public void addSynonym(String s) {
		synonyms.add(s);
	}

	public void addType(String s) {
		types.add(s);
	}

	public void addTypeOf(String s) {
		typeOf.add(s);
	}

	public List<String> getAntonyms() {
		return antonyms;
	}

	public String getDefinition() {
		return definition;
	}

	public List<String> getExamples() {
		// Sorts the stored list in place on every call, so calling toString also reorders the
		// examples.
		Collections.sort(examples);
		return examples;
	}

	public List<String> getPartOf() {
		return partOf;
	}

	public List<String> getParts() {
		return parts;
	}

	public List<String> getSimilarWords() {
		return similarWords;
	}

	public List<String> getSynonyms() {
		return synonyms;
	}

	public List<String> getTypeOf() {
		return typeOf;
	}

	public List<String> getTypes() {
		return types;
	}

	public int getUsage() {
		return usage;
	}

	public int getWordSense() {
		return wordSense;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("groupKey = ").append(getGroupKey());
		sb.append(", senseNo = ").append(getSenseNo());
		sb.append(", usage = ").append(getUsage());
		sb.append(", wordSense = ").append(getWordSense());
		sb.append(", antonyms = ").append(getAntonyms());
		sb.append(", examples = ").append(getExamples());
		sb.append(", partOf = ").append(getPartOf());
		sb.append(", parts = ").append(getParts());
		sb.append(", similarWords = ").append(getSimilarWords());
		sb.append(", synonyms = ").append(getSynonyms());
		sb.append(", typeOf = ").append(getTypeOf());
		sb.append(", Types = ").append(getTypes());
		sb.append(", groupKey = ").append(getGroupKey());
		sb.append(", wordSense = ").append(getWordSense());
		sb.append(", definition = ").append(getDefinition());
		sb.append("]");
		return sb.toString();
	}

	public SenseGroupKey getGroupKey() {
		return groupKey;
	}

	/**
	 * Remove a synonym from list
	 * 
	 * @param word = word to remove
	 */
	public void removeSynonym(String word) {
		// List.remove drops only the first equal entry and does nothing when the word is absent.
		synonyms.remove(word);		
	}

	public void setPartOf(List<String> partOf) {
		// Stores the caller's list itself, so later addPartOf calls change that same list.
		this.partOf = partOf;
	}

	public void setParts(List<String> parts) {
		// As with partOf, addPart then writes into the caller's list.
		this.parts = parts;
	}
}
