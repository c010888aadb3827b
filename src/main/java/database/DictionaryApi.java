/*
 * The hooks a dictionary variant plugs into DictionaryDatabase, covering database preparation,
 * lookup helpers and definition text, so the shared database code does not depend on one concrete
 * dictionary.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.dictionary.Headword;

import java.util.HashMap;

/**
 * The members a concrete dictionary provides to DictionaryDatabase.
 */
public interface DictionaryApi {

	void prepareDatabase(SQLiteDatabase db, Context context);

	byte[][] getKeys();

	char getEscapeChar();

	int getExpansionFactor();

	/**
	 * The random-word widgets pass their isCommonOnly value as commonOnly.
	 */
	String getRandomWord(boolean commonOnly);

	int fillPhonemes(HashMap<String, String> phonemes);

	int getDictionaryId();

	int getSoundId(String word, boolean american);

	boolean appendDefinitions(StringBuilder sb, Headword headword, boolean abridged);

	char getPronunciationSeparator();

}
