/*
 * Builds the HTML for a dictionary entry from a SQLite word database. appendDefinitions is the
 * entry point: it renders the searched headword and then each root word found for it, using
 * appendHeadword for each one. appendHeadword calls collectSenses. That method loads definitions
 * with loadSenseRows into a map keyed by sense id, then lets the add* methods attach synonyms,
 * similar words, antonyms, examples and type/part relations as the SearchFilters settings allow.
 * The static fields headWord, currentWordId, firstWord and searchWord carry state across the
 * appendHeadword calls of one lookup; appendDefinitions resets them first. Because of this, the
 * derived words of a headword are written when the headword changes and once more at the end. Each
 * method that opens a cursor here closes it in a finally block and swallows query failures.
 */
package com.fenvezo.android.wordweb.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import database.DatabaseHolder;
import derived.DerivedWord;
import com.fenvezo.android.wordweb.R;

import app.dictionary.Headword;
import app.dictionary.Pronunciation;
import app.dictionary.PronunciationSet;
import app.dictionary.SearchFilters;
import app.dictionary.SearchFilters.Setting;
import app.dictionary.SenseGroupKey;
import app.dictionary.WordSense;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Access to dictionary database.
 */
public class WordWebDb extends DictionaryDatabase
{
	/**
	 * Shared holder whose getDatabase() supplies the SQLiteDatabase that every rawQuery in this
	 * class runs against.
	 */
	private static final DatabaseHolder database = DatabaseHolder.getInstance();
	/**
	 * Set once initDecodeChars has filled decodeChars; decodePronunciation checks it so the table
	 * is built lazily on its first call.
	 */
	private static boolean charTableReady = false;
	/**
	 * Lookup from a 7-bit pronunciation code to its character; initDecodeChars fills indices 0 to
	 * 68 and the rest stay '\0'.
	 */
	private static final char[] decodeChars = new char[256];
	/**
	 * Word id of the headword whose groups are being written; it persists between appendHeadword
	 * calls and picks the word for pronunciations and derived words.
	 */
	private static int currentWordId;
	/**
	 * Word of the last group written by appendHeadword; a change of word triggers the derived-word
	 * block of the previous one, and appendDefinitions resets it to null.
	 */
	private static String headWord;
	/**
	 * The word the user looked up; a group for exactly this word is shown as plain text rather
	 * than split into links.
	 */
	private static String searchWord;
	/**
	 * Word of the first group written in the current lookup; loadDerivedWords leaves it out of
	 * every derived list.
	 */
	private static String firstWord;
	private static final StringBuilder wordBuffer = new StringBuilder(128); // NOT thread-safe.
	/**
	 * Read from resources in initialize; when false, appendHeadword writes no sound links.
	 */
	private static boolean soundEnabled;
	/**
	 * Indexed by the part slot 0 to 3 that loadDerivedWords fills and appendDerivedWords reads.
	 */
	private static final String partNames[] = {
		"Noun", "Verb", "Adjective", "Adverb"
	};
	
	
	/**
	 * Copies text into sb and, unless abridged, wraps each run of word characters in a w: link;
	 * abridged text is appended unchanged. A word character has a negative low byte or is an
	 * apostrophe, hyphen, digit or ASCII letter, and only the low 8 bits of each char are tested.
	 * For example, "a big dog" keeps "a" plain and links "big" and "dog".
	 */
	private static void appendWordLinks(String text, StringBuilder sb, 
				boolean abridged)
	{
		if (abridged) sb.append(text);
		else
		{
			for (int i = 0; i < text.length();)
			{
				// wordBuffer is static and reused for each run, so it must be emptied before a new
				// run is collected.
				wordBuffer.setLength(0);
				for ( ; i < text.length(); i++) {
					char c = text.charAt(i);
					byte b = (byte)c;
					if (b < 0 || b == '\'' || b == '-' || (b > '/' && b < ':') ||
							(b > '@' && b <= 'Z') || (b > '`' && b < '{')) {
						wordBuffer.append(c);
					} else break;
				}
				if (wordBuffer.length() > 0) {
					// Runs shorter than three characters, and three-letter stop words, are copied
					// without a link.
					if (wordBuffer.length() < 3 || (wordBuffer.length() == 3 && isStopWord(wordBuffer.toString()))) {
						sb.append(wordBuffer);
					} else {
						sb.append("<a href=\"w:").append(wordBuffer).append("\">").append(wordBuffer).append("</a>");
					}
				}
				// The char the first loop stopped on is neither a digit nor a letter, so this loop
				// always copies it and i advances, which keeps the outer loop moving. After the
				// first run, a new run starts only at a digit or letter, so a leading apostrophe,
				// hyphen or high byte is copied as plain text.
				for ( ; i < text.length(); i++) {
					byte b = (byte)text.charAt(i);
					if (b > '/' && b < ':' || (b > '@' && b <= 'Z') || (b > '`' && b < '{')) {
						break;
					} else {
						sb.append(text.charAt(i));
					}
				}
			}	
		}
	}

	/**
	 * Resolves each {{first|second}} marker to second when the American region setting is on and
	 * to first otherwise; text without "{{" is returned as it is. For example,
	 * "{{colour|color}}ed" becomes "colored" under the American setting.
	 */
	public static String formatRegionSpelling(String spelling) {
		if (spelling.contains("{{")) {
			return spelling.replaceAll("\\{\\{([^|}]*)\\|([^}]*)\\}\\}",
					SearchFilters.boolSettings.get(Setting.REGION_AMERICAN) ? "$2" : "$1");
		} else {
			return spelling;
		}
	}

	/**
	 * The color argument becomes the anchor's class, and appendHeadword passes "else"; abridged
	 * output gets the bare word.
	 */
	private static String makeWordLink(String s, String color, boolean abridged)
	{
		if (abridged) return s;
		else return "<a class='" + color + "' href=\"w:" +
						SearchFilters.urlEncode(s) + "\">" + s + "</a>";
	}

	/**
	 * Matches unique_words on both the normalized equiv_word and the exact word, so among rows
	 * sharing an equiv_word only the exact spelling is returned.
	 */
	private static int findWordId(String word)
	{
		String escaped = escapeSql(word);
		String query = "select word_id from unique_words where equiv_word = '" + normalize(escaped) +
						"' and word='" + escaped + '\'';
		return DictionaryDatabase.getSingleInt(query);
	}

	/**
	 * Builds the sense groups for one headword. loadSenseRows fills groups and a map from
	 * word_sense id to WordSense, then each enabled setting's add* method attaches extra data
	 * through that map. The add* methods must run after loadSenseRows, because rows whose sense id
	 * is not in the map are dropped. A non-null partOfSpeech limits the senses to that part.
	 */
	private HashMap<SenseGroupKey, ArrayList<WordSense>> collectSenses(Headword headword,
						String partOfSpeech)
	{
		HashMap<SenseGroupKey, ArrayList<WordSense>> groups = new HashMap<SenseGroupKey, ArrayList<WordSense>>();
		SparseArray<WordSense> senseSparse = new SparseArray<WordSense>();
				
		// Main senses. Go through rows of results, grouping senses by part of speech.
		loadSenseRows(headword, groups, senseSparse, partOfSpeech);

		if (SearchFilters.boolSettings.get(Setting.SYNONYMS)) addSynonyms(headword, senseSparse);		
		if (SearchFilters.boolSettings.get(Setting.SIMILAR_WORDS)) addSimilar(headword, senseSparse);
		if (SearchFilters.boolSettings.get(Setting.ANTONYMS)) addAntonyms(headword, senseSparse);
		if (SearchFilters.boolSettings.get(Setting.EXAMPLES)) 
			addExamples(headword, senseSparse);
		if (SearchFilters.boolSettings.get(Setting.TYPE_OF)) addRelations(headword, senseSparse, false, "type_of");
		if (SearchFilters.boolSettings.get(Setting.TYPES)) addRelations(headword, senseSparse, true, "type_of");
		if (SearchFilters.boolSettings.get(Setting.PART_OF)) addRelations(headword, senseSparse, false, "part_of");
		if (SearchFilters.boolSettings.get(Setting.PARTS)) addRelations(headword, senseSparse, true, "part_of");

		// A group's usage is the usage shared by all of its senses.
		for (SenseGroupKey key : groups.keySet()) {
			ArrayList<WordSense> groupSenses = groups.get(key);
			// Starts with the low 28 bits set and ANDs in each sense's usage, so only bits common
			// to all senses remain: usages 0x6 and 0x3 give 0x2.
			int senseUsage = 0x0FFFFFFF;
			for (WordSense sense : groupSenses) {
				senseUsage &= sense.getUsage();
			}
			key.setUsage(senseUsage);
		}

		return groups;
	}

	/**
	 * Reads the pronunciation row for wordId that matches partName, falling back to the
	 * part-independent row with word_tp 0. word_tp holds the part's word_type plus one, so sorting
	 * it descending puts a part-specific row first. Only the first row is used, and null is
	 * returned when no row matches or the query fails before one is read.
	 */
	private static PronunciationSet loadPronunciation(int wordId, String partName)
	{
		String query = "select p.pronunciation, p.idUS, p.idUK from sound_pronunciations p where p.word = " + wordId
				+ " and ( p.word_tp=0 or p.word_tp-1=(select word_type from word_types where name = '" + partName
				+ "')) order by p.word_tp DESC ";
		Cursor cursor = null;
		PronunciationSet pronunciations = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				pronunciations = new PronunciationSet();
				byte[] blob = cursor.getBlob(0);
				int idUS = cursor.getInt(1);
				int idUK = cursor.getInt(2);
				String text = decodePronunciation(blob);
				pronunciations.addEntry(new Pronunciation(text, idUS, idUK));
			}
		} catch (Exception e) {
			// a failed lookup leaves what was read so far
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
		return pronunciations;
	}

	// Pronunciations are stored as keyed table indices; bytes with the high bit set are followed by a hyphen.
	private static String decodePronunciation(byte[] encoded)
	{
		// The lookup table is filled only on the first decode.
		if (!charTableReady) {
			initDecodeChars();
			charTableReady = true;
		}
		// Each input byte yields one or two output bytes, so the buffer is sized at twice the
		// input length.
		byte[] decoded = new byte[encoded.length * 2];
		int length = encoded.length;
		int out = 0;
		int keyIndex = 0;
		for (int in = 0; in < length; in++) {
			// Each byte is XORed with a key character chosen by keyIndex, which cycles 0, 1, 2 and
			// back to 0 across the input.
			decoded[out] = (byte) (encoded[in] ^ "wWb".charAt(keyIndex));
			// A negative result means the high bit was set: the bit is cleared to form the table
			// index, the mapped character goes in this slot, and code 45 goes in the next, which
			// out then skips past.
			if (decoded[out] < 0) {
				int next = out + 1;
				decoded[next] = 45;
				decoded[out] ^= 0x80;
				decoded[out] = (byte) decodeChars[decoded[out]];
				out = next;
			} else {
				decoded[out] = (byte) decodeChars[decoded[out]];
			}
			out++;
			if (++keyIndex == 3) {
				keyIndex = 0;
			}
		}
		// A zero byte marks the end of the decoded text.
		decoded[out] = 0;
		// ISO-8859-1 maps each byte to the char of the same value, so table characters in the
		// Latin-1 range survive the byte cast.
		return SearchFilters.decodeBytes(decoded, "ISO-8859-1");
	}

	/**
	 * Thin wrapper over DictionaryDatabase.joinLinks, used for the usage label lists.
	 */
	private static String joinList(List<String> words, boolean useCommas)
	{
		return DictionaryDatabase.joinLinks(words, useCommas);
	}

	/**
	 * Attaches antonyms through the antonym table, which links word_sense1 of a headword sense to
	 * word_sense2 of the other word. The other sense must match the region mask and carry none of
	 * the excluded usage bits.
	 */
	private void addAntonyms(Headword headword, SparseArray<WordSense> senses)
	{
		String filter = buildWordClause(headword);
		int include = SearchFilters.regionMaskWithFlag();
		int exclude = SearchFilters.vulgarExclusion();
		String query = "select distinct w1.word_sense, w2.word from antonym a, word_senses w1, word_senses w2 where w1.equiv_word = '"
				+ headword.getKeyForm() + "' " + filter
				+ "and    w1.word_sense  = a.word_sense1 and    a.word_sense2 = w2.word_sense and    w2.usage & " + include
				+ "!= 0 and    w2.usage & " + exclude + " = 0 order  by w1.word_sense, w2.word ";
		WordSense sense = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					int senseId = cursor.getInt(0);
					String word = cursor.getString(1);
					// Rows arrive ordered by word_sense, so the map is consulted only when the
					// sense id changes; ids not loaded by loadSenseRows give null and their rows
					// are skipped.
					if (sense == null || sense.getWordSense() != senseId) {
						sense = senses.get(senseId);
					}
					if (sense != null) {
						sense.addAntonym(word);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// stop at the first failing row
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Queries the definitions of the headword's key form, optionally for one part of speech,
	 * leaving out senses with any excluded usage bit. The clause "word <> display form" sorts
	 * false before true, so rows whose word equals the display form come first. When several
	 * spellings share a definition, the exact form is therefore the one kept.
	 */
	private void loadSenseRows(Headword headword, HashMap<SenseGroupKey, ArrayList<WordSense>> groups,
			SparseArray<WordSense> senses, String partOfSpeech)
	{
		int exclude = SearchFilters.excludeVulgarFlag();
		String query = new StringBuilder()
				.append("select word, name, sense_no, definition, w1.word_type, definitions.id, usage, w1.word_sense from word_senses as w1, definitions, word_types where equiv_word = '")
				.append(headword.getKeyForm()).append("' ").append(buildWordClause(headword))
				.append(" and  w1.ID = definitions.ID and w1.word_type = word_types.word_type ")
				.append(partOfSpeech == null ? "" : "and word_types.name = '" + partOfSpeech + "'").append("and usage & ").append(exclude)
				.append("  = 0 order by word <> '").append(headword.getDisplayForm())
				.append("', w1.word_sense, word,w1.word_type,sense_no").toString();
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				// Only the first row for each definition id becomes a WordSense; later rows with
				// the same id are ignored.
				List<Integer> seenIds = new ArrayList<>();
				do {
					int definitionId = cursor.getInt(5);
					if (!seenIds.contains(definitionId)) {
						seenIds.add(Integer.valueOf(definitionId));
						// WordSense reads its fields from the cursor's current row, so it must be
						// built before moveToNext.
						WordSense sense = new WordSense(cursor);
						ArrayList<WordSense> group = groups.get(sense.getGroupKey());
						if (group == null) {
							ArrayList<WordSense> newGroup = new ArrayList<>();
							newGroup.add(sense);
							groups.put(sense.getGroupKey(), newGroup);
						} else {
							group.add(sense);
						}
						// Keyed by word_sense (column 7) so that the add* methods can find the
						// sense from their own query rows.
						senses.put(cursor.getInt(7), sense);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// keep the senses read so far
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	// Returns one list per part of speech (noun, verb, adjective, adverb), or null when nothing was found.
	private static List<List<String>> loadDerivedWords(int wordId, boolean abridged, String skipWord)
	{
		// Rows hold a word and a types bit set: bit 0 marks words to link, and bits 1 to 4 select
		// part slots 0 to 3. Sorting on types & 1 = 0 lists linkable words first, then
		// alphabetically. Both skipWord and the lookup's firstWord are left out.
		String query = "select uw2.word, d.types from   see_derived d, unique_words uw2 where  d.ID= " + wordId
				+ " and    uw2.word_id = d.word_id and    uw2.include_usage & " + SearchFilters.regionMaskWithFlag()
				+ " != 0 and    uw2.exclude_usage & " + SearchFilters.excludeVulgarFlag() + "      = 0 order  by d.types & 1=0, uw2.word ";
		List<List<String>> derivedLists = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					String word = cursor.getString(0);
					if (!word.equals(skipWord) && !word.equals(firstWord)) {
						int types = cursor.getInt(1);
						// Links are made only in full output and only for words with bit 0 set.
						boolean link = !abridged && (types & 1) != 0;
						for (int part = 0; part <= 3; part++) {
							// Example: types 5 has bits 0 and 2 set, so the word is linked and
							// placed in slot 1, which partNames labels Verb.
							if ((1 << (part + 1) & types) != 0) {
								// All four lists are created together on the first match, so a
								// non-null result always has all four slots, some possibly empty.
								if (derivedLists == null) {
									derivedLists = new ArrayList<>();
									derivedLists.add(0, new ArrayList<String>());
									derivedLists.add(1, new ArrayList<String>());
									derivedLists.add(2, new ArrayList<String>());
									derivedLists.add(3, new ArrayList<String>());
								}
								if (link) {
									derivedLists.get(part).add("<a href=\"w:" + SearchFilters.urlEncode(word) + "\">" + word + "</a>");
								} else {
									derivedLists.get(part).add(word);
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// return what was collected so far
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
		return derivedLists;
	}

	/**
	 * Lists the inflected forms of word for one part of speech, with the part name choosing the
	 * derived_type codes. Any other part name, such as Adverb, gives an empty list. With
	 * includeRegular false only rows with irreg of 1 or more are returned; otherwise rows with
	 * irreg 0 are included too.
	 */
	private static List<String> getWordForms(String word, String partName, boolean includeRegular)
	{
		String regular = "0";
		String derivedTypes;
		switch (partName) {
			case "Adjective":
				derivedTypes = "6,7";
				break;
			case "Noun":
				derivedTypes = "1";
				break;
			case "Verb":
				derivedTypes = "2,3,4,5";
				break;
			case "Links":
				derivedTypes = "0";
				break;
			default:
				return new ArrayList<>();
		}
		int region = SearchFilters.regionMask();
		String escaped = escapeSql(word);
		String equiv = normalize(escaped);
		// One irreg value is excluded by region: 3 when both region bits 0xc are clear, 2 when the
		// mask is exactly 4, and otherwise -1, which the irreg >= test already removes. Results
		// keep the derived table's row order.
		return getStrings(new StringBuilder()
				.append("select distinct d.word from derived d, unique_words uw where uw.equiv_word = '").append(equiv)
				.append("' and uw.word='").append(escaped).append("' and d.root_id=uw.rowid and d.derived_type in (")
				.append(derivedTypes).append(") and d.irreg >= ").append(!includeRegular ? "1" : regular).append(" and d.irreg <> ")
				.append((region & 0xc) == 0 ? "3" : region == 4 ? "2" : "-1").append(" order by d.rowid").toString());
	}

	/**
	 * Attaches each example of the headword's loaded senses after decoding its blob and resolving
	 * region spellings; examples arrive ordered by sense, then by text.
	 */
	private void addExamples(Headword headword, SparseArray<WordSense> senses)
	{
		String query = "select w1.word_sense, e.example from word_senses w1 ,examples    e where  w1.equiv_word  =  '"
				+ headword.getKeyForm() + "' " + buildWordClause(headword) + "and w1.usage & " + SearchFilters.excludeVulgarFlag()
				+ " = 0  and e.word_sense = w1.word_sense order by w1.word_sense, e.example ";
		WordSense sense = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					int senseId = cursor.getInt(0);
					String example = decodeBytes(cursor.getBlob(1));
					if (sense == null || sense.getWordSense() != senseId) {
						sense = senses.get(senseId);
					}
					String formatted = formatRegionSpelling(example);
					// addExample runs inside its own try, so a row whose sense is missing from the
					// map is skipped without ending the loop.
					try {
						sense.addExample(formatted);
					} catch (Exception e) {}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// stop at the first failing row
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Finds the words that word derives from, with each root's part of speech and derived_type.
	 * Roots whose equiv_word equals the upper-cased word are excluded, and so are roots outside
	 * the region mask when includedOnly is set. The result is never null; after a failure it holds
	 * the roots read so far.
	 */
	private static List<DerivedWord> findRootWords(String word, boolean includedOnly)
	{
		List<DerivedWord> roots = new ArrayList<>();
		String escaped = escapeSql(word);
		int include = SearchFilters.regionMaskWithFlag();
		int exclude = SearchFilters.excludeVulgarFlag();
		String query = new StringBuilder()
				.append("select uw.word, wt.name, d.derived_type from derived d, unique_words uw, word_types wt where  d.word = '")
				.append(escaped).append("' and uw.rowid = d.root_id and uw.equiv_word <> upper(d.word) ")
				.append(includedOnly ? " and uw.include_usage & " + include + " != 0" : " ").append(" and uw.exclude_usage & ").append(exclude)
				.append(" = 0 and wt.word_type = d.word_type order by uw.word, wt.name ").toString();
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					DerivedWord root = new DerivedWord();
					String rootWord = cursor.getString(0);
					Locale locale = Locale.US;
					// Drops only the pairing of an all-lowercase word with an all-uppercase root:
					// for "nasa" the root "NASA" is dropped, while "Nasa" keeps it.
					if (!word.equals(word.toLowerCase(locale)) || !rootWord.equals(rootWord.toUpperCase(locale))) {
						root.setWord(rootWord);
						root.setPartOfSpeech(cursor.getString(1));
						root.setDerivedType(cursor.getInt(2));
						roots.add(root);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// keep the roots read so far
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
		return roots;
	}

	/**
	 * Attaches similar words from the similar table, which links definition id1 of a headword
	 * sense to id2; the inner try skips rows for senses that are not in the map.
	 */
	private void addSimilar(Headword headword, SparseArray<WordSense> senses)
	{
		String filter = buildWordClause(headword);
		int include = SearchFilters.regionMaskWithFlag();
		int exclude = SearchFilters.vulgarExclusion();
		String query = "select distinct w1.word_sense, w2.word from similar s, word_senses w1, word_senses w2 where  w1.equiv_word = '"
				+ headword.getKeyForm() + "' " + filter + "and s.id1 = w1.id and w2.id = s.id2 and w2.usage & " + include + "!= 0 and w2.usage & "
				+ exclude + " = 0 order by w1.word_sense, w2.word";
		WordSense sense = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					int senseId = cursor.getInt(0);
					String word = cursor.getString(1);
					if (sense == null || sense.getWordSense() != senseId) {
						sense = senses.get(senseId);
					}
					try {
						sense.addSimilarWord(word);
					} catch (Exception e) {}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// stop at the first failing row
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Synonyms are the words of other senses that share the definition ID of a headword sense,
	 * filtered by region and by excluded usage.
	 */
	private void addSynonyms(Headword headword, SparseArray<WordSense> senses)
	{
		String filter = buildWordClause(headword);
		int include = SearchFilters.regionMaskWithFlag();
		int exclude = SearchFilters.vulgarExclusion();
		String query = "select w1.word_sense, w2.word from word_senses as w1, word_senses as w2 where w1.equiv_word = '"
				+ headword.getKeyForm() + "' " + filter + "and w1.ID =  w2.ID and w1.word_sense != w2.word_sense and w2.usage & " + include
				+ "!= 0 and w2.usage &" + exclude + "= 0 order by w1.word_sense, w2.word ";
		WordSense sense = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					int senseId = cursor.getInt(0);
					String word = cursor.getString(1);
					if (sense == null || sense.getWordSense() != senseId) {
						sense = senses.get(senseId);
					}
					if (sense != null) {
						sense.addSynonym(word);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// stop at the first failing row
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Serves four relation settings with one query. The table argument picks type_of or part_of,
	 * and reverse swaps which relation column holds the headword's sense. Related words with the
	 * same equiv_word as the headword are left out. For type_of, reverse rows go to addType and
	 * forward rows to addTypeOf; for part_of they go to the parts and part-of lists, which are
	 * created on first use.
	 */
	private void addRelations(Headword headword, SparseArray<WordSense> senses, boolean reverse, String table)
	{
		String filter = buildWordClause(headword);
		int include = SearchFilters.regionMaskWithFlag();
		int exclude = SearchFilters.vulgarExclusion();
		String query = new StringBuilder().append("select distinct w1.word_sense, w2.word from word_senses w1, ").append(table)
				.append(" a, word_senses w2 where  w1.equiv_word = '").append(headword.getKeyForm()).append("' ").append(filter)
				.append(" and ")
				.append(reverse ? "a.word_sense2 = w1.id and w2.id = a.word_sense1 "
				: "a.word_sense1 = w1.id and w2.id = a.word_sense2 ").append("and    w2.usage & ").append(include)
				.append("!= 0 and    w2.usage & ").append(exclude)
				.append("= 0 and    w2.equiv_word != w1.equiv_word order  by w1.word_sense, w2.word ").toString();
		WordSense sense = null;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor.moveToFirst()) {
				do {
					int senseId = cursor.getInt(0);
					String word = cursor.getString(1);
					if (sense == null || sense.getWordSense() != senseId) {
						sense = senses.get(senseId);
					}
					if (sense != null) {
						if (table.equals("type_of")) {
							if (reverse) {
								sense.addType(word);
							} else {
								sense.addTypeOf(word);
							}
						} else if (reverse) {
							if (sense.getParts() == null) {
								sense.setParts(new ArrayList<String>());
							}
							sense.addPart(word);
						} else {
							if (sense.getPartOf() == null) {
								sense.setPartOf(new ArrayList<String>());
							}
							sense.addPartOf(word);
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// stop at the first failing row
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Returns word2 from the mapping row whose word1 is word; appendHeadword shows it beside the
	 * usage labels and adds it as a synonym.
	 */
	private static String getMappedWord(String word)
	{
		return getSingleString("select word2 from mapping where word1 = '" + escapeSql(word) + "'");
	}

	/**
	 * Fills the table read by decodePronunciation; it runs once, guarded by charTableReady.
	 */
	private static void initDecodeChars()
	{
		char[] chars = decodeChars;
		chars[0] = ' ';
		chars[1] = '\'';
		chars[2] = '(';
		chars[3] = ')';
		chars[4] = ',';
		chars[5] = '-';
		chars[6] = '1';
		chars[7] = '2';
		chars[8] = '3';
		chars[9] = '4';
		chars[10] = '5';
		chars[11] = '6';
		chars[12] = '7';
		chars[13] = ':';
		chars[14] = 'A';
		chars[15] = 'C';
		chars[16] = 'D';
		chars[17] = 'E';
		chars[18] = 'F';
		chars[19] = 'H';
		chars[20] = 'I';
		chars[21] = 'J';
		chars[22] = 'K';
		chars[23] = 'L';
		chars[24] = 'M';
		chars[25] = 'N';
		chars[26] = 'O';
		chars[27] = 'P';
		chars[28] = 'R';
		chars[29] = 'S';
		chars[30] = 'T';
		chars[31] = 'U';
		chars[32] = 'W';
		chars[33] = 'X';
		chars[34] = 'Y';
		chars[35] = 'Z';
		chars[36] = '[';
		chars[37] = ']';
		chars[38] = '`';
		chars[39] = 'a';
		chars[40] = 'b';
		chars[41] = 'c';
		chars[42] = 'd';
		chars[43] = 'e';
		chars[44] = 'f';
		chars[45] = 'g';
		chars[46] = 'h';
		chars[47] = 'i';
		chars[48] = 'j';
		chars[49] = 'k';
		chars[50] = 'l';
		chars[51] = 'm';
		chars[52] = 'n';
		chars[53] = 'o';
		chars[54] = 'p';
		chars[55] = 'r';
		chars[56] = 's';
		chars[57] = 't';
		chars[58] = 'u';
		chars[59] = 'v';
		chars[60] = 'w';
		chars[61] = 'x';
		chars[62] = 'y';
		chars[63] = 'z';
		chars[64] = '|';
		chars[65] = '\u00e3';
		chars[66] = '\u00f3';
		chars[67] = '\u00fa';
		chars[68] = '\u00fb';
	}

	/**
	 * Case-insensitive check; appendWordLinks consults it only for three-letter words.
	 */
	private static boolean isStopWord(String word)
	{
		return word.equalsIgnoreCase("the") || word.equalsIgnoreCase("for") || word.equalsIgnoreCase("and");
	}

	/**
	 * Writes a Derived heading once, then one line per part slot that has words, in partNames
	 * order. Nothing is written when loadDerivedWords returns null or every list is empty.
	 */
	private static void appendDerivedWords(StringBuilder sb, int wordId, boolean abridged, String skipWord)
	{
		List<List<String>> derivedLists = loadDerivedWords(wordId, abridged, skipWord);
		if (derivedLists != null) {
			boolean first = true;
			for (int part = 0; part < 4; part++) {
				List<String> words = derivedLists.get(part);
				if (words != null && !words.isEmpty()) {
					if (first) {
						sb.append("<h3>Derived</h3>");
						first = false;
					}
					sb.append("<p class='forms'><b>");
					sb.append(partNames[part]);
					sb.append("</b>: ");
					appendLinks(sb, words, true);
					sb.append("</p>");
				}
			}
		}
	}

	/**
	 * Lists the roots with derived_type 0 whose part of speech is Phrase, compared
	 * case-insensitively; the heading appears only if at least one such root exists.
	 */
	private static void appendSeeAlso(StringBuilder sb, boolean abridged, List<DerivedWord> roots)
	{
		boolean found = false;
		List<String> phrases = null;
		for (DerivedWord root : roots) {
			if (root.getDerivedType() == 0 && root.getPartOfSpeech().equalsIgnoreCase("Phrase")) {
				if (!found) {
					found = true;
					phrases = new ArrayList<>();
				}
				phrases.add(root.getWord());
			}
		}
		if (found) {
			sb.append("<h3>See also</h3><span class='forms'>");
			appendLinks(sb, phrases, abridged);
			sb.append("</span>");
		}
	}

	/**
	 * Writes each sense group of one headword and returns false when collectSenses finds no
	 * groups, so appendDefinitions can tell whether anything was added. Groups are sorted with
	 * SenseGroupKey.compareWith relative to the headword's word. Each group updates the shared
	 * headword state, then gets an anchor, the word, its forms, pronunciation, usage line and a
	 * numbered table of senses.
	 */
	private boolean appendHeadword(StringBuilder sb, final Headword headword, boolean abridged, String partOfSpeech,
			boolean primary, boolean primaryFound)
	{
		HashMap<SenseGroupKey, ArrayList<WordSense>> groups = collectSenses(headword, partOfSpeech);
		if (groups == null) {
			return false;
		}
		if (groups.size() == 0) {
			return false;
		}
		TreeSet<SenseGroupKey> sortedKeys = new TreeSet<>(new Comparator<SenseGroupKey>() {
			@Override
			public int compare(SenseGroupKey first, SenseGroupKey second) {
				return first.compareWith(second, headword.getWord());
			}
		});
		sortedKeys.addAll(groups.keySet());
		for (SenseGroupKey key : sortedKeys) {
			sortedKeys.first().getRoot();
			// When this group's word differs from the previous group's, the previous headword's
			// derived words are written before currentWordId moves to the new word. On the first
			// group of a lookup headWord is null, so nothing is written.
			if (!key.getWord().equals(headWord)) {
				if (SearchFilters.boolSettings.get(Setting.DERIVED_WORDS)) {
					if (headWord != null && headWord.length() > 0) {
						appendDerivedWords(sb, currentWordId, abridged, key.getWord());
					}
				}
				currentWordId = findWordId(key.getWord());
			}
			headWord = key.getWord();
			// firstWord is set from the first group of a lookup and stays fixed until
			// appendDefinitions resets it.
			if (firstWord == null || firstWord.length() == 0) {
				key.getRoot();
				firstWord = key.getWord();
			}
			String partName = key.getPartOfSpeech();
			PronunciationSet pronunciations = loadPronunciation(currentWordId, partName);
			sb.append("");
			String anchorBase;
			// Adverb uses "r" and every other part uses its first letter lowercased, for example
			// "n" for Noun.
			if (partName.equals("Adverb")) {
				anchorBase = "r";
			} else {
				anchorBase = partName.substring(0, 1).toLowerCase(Locale.US);
			}
			// Anchors must stay unique within the page.
			String anchor = anchorBase;
			// A counter is appended until the anchor is unused, so a page with three Noun groups
			// gets n, n2 and n3.
			int count = 1;
			while (senseAnchors.contains(anchor)) {
				if (++count == 2) {
					anchor = anchorBase + "2";
				} else if (count != 3) {
					anchor = anchorBase + count;
				} else {
					anchor = anchorBase + "3";
				}
			}
			senseAnchors.add(anchor);
			sb.append("<span id=\"sense");
			sb.append(anchor);
			sb.append("\"></span> <a name=\"");
			sb.append(anchor);
			sb.append("\">");
			sb.append(key.getPartOfSpeech());
			sb.append("</a> ");
			StringBuilder wordHtml;
			// The searched word itself is not turned into links to its own page.
			if (key.getWord().equals(searchWord)) {
				wordHtml = new StringBuilder(key.getWord());
			} else {
				wordHtml = new StringBuilder();
				appendWordLinks(key.getWord(), wordHtml, abridged);
			}
			// Square brackets are stripped from the word after linking.
			sb.append(wordHtml.toString().replace("[", "").replace("]", ""));
			if (soundEnabled && pronunciations != null && pronunciations.hasEntries() && !abridged) {
				pronunciations.appendSoundLinks(sb);
			}
			boolean showExamples = SearchFilters.boolSettings.get(Setting.EXAMPLES);
			boolean showSynonyms = SearchFilters.boolSettings.get(Setting.SYNONYMS);
			boolean showSimilar = SearchFilters.boolSettings.get(Setting.SIMILAR_WORDS);
			boolean showAntonyms = SearchFilters.boolSettings.get(Setting.ANTONYMS);
			boolean showDerivedForms = SearchFilters.boolSettings.get(Setting.DERIVED_FORMS);
			// includeRegular follows the derived-forms setting, so regular forms appear only when
			// that setting is on.
			List<String> forms = getWordForms(key.getWord(), key.getPartOfSpeech(), showDerivedForms);
			if (forms.size() > 0) {
				sb.append("<br><span class='derived'> (");
				sb.append(key.getPartOfSpeech().equals("Noun") ? "" : "");
				appendLinks(sb, forms, abridged);
				sb.append(")</span>");
			}
			sb.append("");
			if (pronunciations != null && pronunciations.hasEntries()) {
				sb.append("<div class='pronunciation'>");
				sb.append(pronunciations.toHtml(abridged));
				sb.append("</div>");
			}
			String mappedWord = null;
			int groupUsage = key.getUsage();
			// Usage labels and the mapped word are looked up only for groups that share at least
			// one usage bit.
			if (groupUsage != 0) {
				List<String> usageNames = SearchFilters.labelsFor(groupUsage);
				if (usageNames != null && !usageNames.isEmpty()) {
					mappedWord = getMappedWord(key.getWord());
					sb.append("<div class='usages'>Usage: ");
					sb.append(joinList(usageNames, true));
					if (mappedWord != null) {
						String link = makeWordLink(mappedWord, "else", abridged);
						// The label before the mapped word depends on the group usage. With bits
						// 0x2 and 0x8 both set, as in 0xa, it reads US:. Otherwise any bit of
						// 0x2e, as in 0x4, gives elsewhere:, and anything else gives =.
						sb.append((key.getUsage() & 0xa) == 10
								? " <span class='usage_link'>(<span class='else'>US:</span> "
								: (key.getUsage() & 0x2e) != 0
								? " <span class='usage_link'>(<span class='else'>elsewhere:</span> "
								: " <span class='usage_link'>(=");
						sb.append(link);
						sb.append(")</span>");
					}
					sb.append("</div>");
				}
			}
			sb.append("<table class='number-list' cellspacing='0' cellpadding='0'>");
			ArrayList<WordSense> senses = groups.get(key);
			for (int n = 0; n < senses.size(); n++) {
				WordSense sense = senses.get(n);
				sb.append("<tr><td class='numbered'></td><td>");
				// Shows only the sense's usage bits that the group does not share: a group usage
				// of 0x2 and a sense usage of 0x6 give 0x4.
				List<String> senseUsages = SearchFilters.labelsFor(~key.getUsage() & sense.getUsage());
				if (senseUsages != null && !senseUsages.isEmpty()) {
					sb.append("<span class='use'>[");
					sb.append(joinList(senseUsages, true));
					sb.append("]</span> ");
				}
				appendWordLinks(sense.getDefinition(), sb, abridged);
				if (showExamples) {
					List<String> examples = sense.getExamples();
					if (examples.size() > 0) {
						sb.append("<span class='examples shown'>");
						for (int e = 0; e < examples.size(); e++) {
							String example = examples.get(e);
							sb.append("<span class='example'>");
							sb.append("&nbsp;<span class='bullet-separator'>&#8226;</span>&nbsp;");
							appendWordLinks(example, sb, abridged);
							sb.append("</span>");
						}
						sb.append("</span>");
					}
				}
				if (showSynonyms) {
					// The mapped word is added to each sense's synonyms just before they are
					// written.
					if (mappedWord != null) {
						sense.addSynonym(mappedWord);
					}
					appendRelatedList(sb, "synonyms", "synonyms-list", sense.getSynonyms(), abridged, "=", "synonyms-symbol");
				}
				if (showSimilar) {
					appendRelatedList(sb, "similar", "similar-list", sense.getSimilarWords(), abridged, "&#8776;", "similar-symbol");
				}
				if (showAntonyms) {
					appendRelatedList(sb, "antonyms", "antonyms-list", sense.getAntonyms(), abridged, "&#9681;", "antonyms-symbol");
				}
				if (SearchFilters.boolSettings.get(Setting.TYPE_OF)) {
					appendRelatedList(sb, "type of", "similar-list", sense.getTypeOf(), abridged, "~", "similar-symbol");
				}
				if (SearchFilters.boolSettings.get(Setting.TYPES)) {
					appendRelatedList(sb, "types", "similar-list", sense.getTypes(), abridged, "&rArr;", "similar-symbol");
				}
				if (SearchFilters.boolSettings.get(Setting.PART_OF)) {
					appendRelatedList(sb, "part of", "similar-list", sense.getPartOf(), abridged, "&sub;", "similar-symbol");
				}
				if (SearchFilters.boolSettings.get(Setting.PARTS)) {
					appendRelatedList(sb, "parts", "similar-list", sense.getParts(), abridged, "&sup;", "similar-symbol");
				}
				sb.append("</td></tr>");
			}
			sb.append("</table>");
		}
		return true;
	}

	/**
	 * Writes nothing for a null or empty list. When a symbol is given, the words go in a one-row
	 * table after it. In full output, more than 50 words are placed in rows of class toggle that
	 * start hidden, and a button's script flips their display style.
	 */
	private void appendRelatedList(StringBuilder sb, String title, String listClass, List<String> words,
			boolean abridged, String symbol, String symbolClass)
	{
		if (words != null && words.size() > 0) {
			sb.append("<div><div class='");
			sb.append(listClass);
			sb.append("'>");
			if (symbol != null) {
				sb.append("<table cell-spacing='0' cell-padding='0'>");
				String rowStart;
				// Long lists start collapsed behind a toggle button.
				if (!abridged && words.size() > 50) {
					sb.append("<script type=\"text/javascript\">\n function toggleExpand(){ \n var x = document.getElementsByClassName('toggle'); \n for(i = 0; i < x.length; i++) { \n x[i].style.display=( (x[i].style.display=='none') ? '' : 'none');\n  } \n}\n</script> \n");
					sb.append("<tr><td><span class='");
					sb.append(symbolClass);
					sb.append("'>");
					sb.append(symbol);
					sb.append("</span></td><td  width=100%>");
					sb.append("<INPUT TYPE=BUTTON OnClick='toggleExpand()' value='show ");
					sb.append(title);
					sb.append("'</INPUT>");
					rowStart = "<tr class='toggle' style='display:none'><td colspan='2'>";
				} else {
					sb.append("<tr><td><span class='");
					sb.append(symbolClass);
					sb.append("'>");
					sb.append(symbol);
					rowStart = "</span></td><td>";
				}
				sb.append(rowStart);
			}
			appendLinks(sb, words, abridged);
			if (symbol != null) {
				sb.append("</td></tr></table>");
			}
			sb.append("</div></div>");
		}
	}

	@Override
	protected void initialize(Resources resources)
	{
		soundEnabled = resources.getBoolean(R.bool.soundEnabled);
	}

	/**
	 * Creates indexes on the columns the lookups filter on and refreshes the planner statistics;
	 * the "if not exists" clauses make repeated runs harmless.
	 */
	@Override
	public void prepareDatabase(SQLiteDatabase db, Context context)
	{
		db.execSQL("create index if not exists wd_idx4 on word_senses(id)");
		db.execSQL("create index if not exists wd_idx3 on word_senses(equiv_word)");
		db.execSQL("create index if not exists uw_idx1 on unique_words(equiv_word)");
		db.execSQL("analyze unique_words");
		db.execSQL("analyze word_senses");
	}

	@Override
	public byte[][] getKeys()
	{
		return SubstringTable.substrings;
	}

	/**
	 * Picks a random starting rowid below the largest in sound_pronunciations and returns one word
	 * from rows at or after it that pass the usage filters. Only words with a pronunciation row
	 * can be chosen.
	 */
	@Override
	public String getRandomWord(boolean commonOnly)
	{
		return getSingleString(new StringBuilder()
				.append("select uw.word  from sound_pronunciations p, unique_words uw where p.rowid >= (abs(random()) % (select max(rowid) from sound_pronunciations))and uw.rowid = p.word ")
				.append(commonOnly ? "and uw.include_usage & 32768 !=0 " : "").append("and uw.include_usage &").append(SearchFilters.regionMaskWithFlag())
				.append(" != 0 and uw.exclude_usage &").append(SearchFilters.excludeVulgarFlag()).append("= 0 limit 1 ").toString());
	}

	@Override
	public int fillPhonemes(HashMap<String, String> phonemes)
	{
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("aa", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("ee", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("oo", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		phonemes.put("", "");
		return 7;
	}

	@Override
	public int getDictionaryId()
	{
		return 12;
	}

	/**
	 * Reads the pronunciation rows of the exact word ordered by word_tp ascending and uses the
	 * last one, which has the highest word_tp.
	 */
	@Override
	public int getSoundId(String word, boolean american)
	{
		String escaped = escapeSql(word);
		String query = "select p.idUS, p.idUK from   unique_words uw, sound_pronunciations p where  uw.equiv_word='"
				+ normalize(escaped) + "' and uw.word='" + escaped + "' and p.word = uw.rowid order by p.word_tp ASC ";
		int soundId = 0;
		Cursor cursor = null;
		try {
			cursor = database.getDatabase().rawQuery(query, new String[0]);
			if (cursor != null && cursor.moveToLast()) {
				int id = cursor.getInt(0);
				int idUK = cursor.getInt(1);
				// The UK id replaces the US id when region bits 0xc are clear, when there is no US
				// id or when american is false, provided a UK id exists. An id of 0 is returned
				// unchanged.
				if (((SearchFilters.regionMask() & 0xc) == 0 || id == 0 || !american) && idUK != 0) {
					id = idUK;
				}
				// stored ids are offset from the sound resource ids
				soundId = id != 0 ? id - 143568 : id;
			}
		} catch (Exception e) {
			// no sound on failure
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}
		return soundId;
	}

	/**
	 * Runs one lookup: resets the shared headword state and the anchor set, writes the searched
	 * headword, then writes each root word not yet shown. Returns true if any headword produced
	 * senses.
	 */
	@Override
	public boolean appendDefinitions(StringBuilder sb, Headword headword, boolean abridged)
	{
		searchWord = headword.getWord();
		firstWord = null;
		headWord = null;
		senseAnchors.clear();
		List<String> shownWords = new ArrayList<>();
		boolean found = appendHeadword(sb, headword, abridged, null, true, true);
		if (found) {
			shownWords.add(headword.getWord());
		}
		List<DerivedWord> roots = findRootWords(headword.getWord(), false);
		boolean anyFound;
		if (roots != null) {
			anyFound = found;
			for (DerivedWord root : roots) {
				// A root is skipped when the headword was found and the root's derived_type is 0,
				// when the root was already shown, or when appendHeadword writes nothing for it.
				// appendHeadword runs only if the first two tests pass. Roots with a nonzero
				// derived_type are limited to their own part of speech.
				if (found && root.getDerivedType() == 0 || shownWords.contains(root.getWord())
						|| !appendHeadword(sb, Headword.ofExact(root.getWord()), abridged,
								root.getDerivedType() == 0 ? null : root.getPartOfSpeech(), false, found)) {
					continue;
				}
				anyFound = true;
				shownWords.add(root.getWord());
			}
		} else {
			anyFound = found;
		}
		// The derived words of the last headword written are added here, since appendHeadword
		// writes them only when the word changes.
		if (SearchFilters.boolSettings.get(Setting.DERIVED_WORDS)) {
			if (headWord != null && headWord.length() > 0) {
				appendDerivedWords(sb, currentWordId, abridged, null);
			}
		}
		// See also is added only in full output, and only when the searched word itself had
		// senses.
		if (found && !abridged && roots != null) {
			appendSeeAlso(sb, abridged, roots);
		}
		return anyFound;
	}

	@Override
	public char getPronunciationSeparator()
	{
		return '/';
	}
}
