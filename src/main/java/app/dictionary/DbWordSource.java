/*
 * Answers prefix lookups from the dictionary database. search stores the prefix and its match
 * count, and fetchWords pages through matches for that stored prefix, so search must run before
 * fetchWords.
 */
package app.dictionary;

import android.content.Context;

import model.WordEntry;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.ArrayList;

public class DbWordSource implements WordSource {

    private String word;
    private int count;

    @Override
    public boolean search(String word, Context context) {
        this.word = word;
        count = DictionaryDatabase.countPrefixWords(word);
        // A single match is enough to report success.
        return count >= 1;
    }

    @Override
    public ArrayList<WordEntry> fetchWords(int from, int to, Context context) {
        return DictionaryDatabase.getPrefixMatches(this.word, from, to);
    }

    @Override
    public int getCount() {
        return count;
    }

}
