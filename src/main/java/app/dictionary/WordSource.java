/*
 * Contract for word-list sources: run a search, then read its match count and page through the
 * results by index range.
 */
package app.dictionary;

import android.content.Context;

import model.WordEntry;

import java.util.ArrayList;

public interface WordSource {

    public boolean search(String word, Context context);

    public ArrayList<WordEntry> fetchWords(int from, int to, Context context);

    public int getCount();

}
