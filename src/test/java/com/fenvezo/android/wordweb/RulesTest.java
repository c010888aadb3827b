package com.fenvezo.android.wordweb;

import static com.fenvezo.android.wordweb.AppTestSupport.*;
import static org.junit.Assert.*;

import com.fenvezo.android.wordweb.activity.HomeActivity;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import app.dictionary.Pronunciation;
import app.dictionary.PronunciationSet;
import app.dictionary.SearchFilters;
import model.DefinitionSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules under the lookup and search jobs: key forms, wildcard classes, usage labels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void keyFormDropsCaseSpacesPunctuationAndAccents() {
        // The key form is upper case with hyphens and spaces removed.
        assertEquals("LOOKUP", DictionaryDatabase.normalize("Look-up"));
        assertEquals("LOOKUP", DictionaryDatabase.normalize("look up"));
        // Accents are removed and the æ ligature becomes two letters.
        assertEquals("CAFE", DictionaryDatabase.normalize("café"));
        assertEquals("AEON", DictionaryDatabase.normalize("æon"));
        // A bracketed tag after the word is dropped.
        assertEquals("COLOUR", DictionaryDatabase.normalize("colour[1]"));
    }

    @Test
    public void pronunciationCodesExpandToTheirLongestRespellings() {
        // Filter settings are reset to their defaults so an earlier test's settings cannot change
        // the page.
        SearchFilters.applySettings(new DefinitionSettings());
        PronunciationSet set = new PronunciationSet();
        set.addEntry(new Pronunciation("HK", 0, 0)); // "hour-liar": codes that expand to seven and six letters
        assertTrue(set.toHtml(true).contains("|</span>aw(-u)rI(-u)r<span"));
    }

    @Test
    public void vowelConsonantWildcardsRegionFilterAndMultiWordSearch() {
        prepareDevice(100);
        installAndStart(HomeActivity.class);
        // A one-element array that searchWords can write into.
        int[] flags = new int[1];
        // @ is any vowel, # any consonant; British-only "cot" stays out while no region is chosen
        assertEquals(Arrays.asList("cat", "cut"), search("c@t", false, flags));
        assertEquals(Arrays.asList("light", "night", "right", "sight"), search("#ight", false, flags));
        assertEquals(Arrays.asList("knight"), search("#?ight", false, flags));
        // a multi-word entry is found without its space only when multi-word search is on
        assertFalse(search("lookup", false, flags).contains("look up"));
        assertTrue(search("lookup", true, flags).contains("look up"));
        // a word carrying a tag is found by the word before the tag
        assertTrue(DictionaryDatabase.existsWord("colour[1]"));
    }

    private static List<String> search(String pattern, boolean allWords, int[] flags) {
        // The other arguments stay fixed so only the pattern and the multi-word switch vary.
        return DictionaryDatabase.searchWords(pattern, 30, false, true, allWords, 0, true, flags);
    }

    @Test
    public void usageLabelsNameRegionsAndRegistersButNotEveryRegion() {
        assertEquals(Arrays.asList("British", "informal"), SearchFilters.labelsFor(2 | 0x20000));
        // Bits 4 and 8 together yield one label, not two.
        assertEquals(Arrays.asList("N. American"), SearchFilters.labelsFor(4 | 8));
        assertEquals(Arrays.asList("Vulgar"), SearchFilters.labelsFor(1024));
    }
}
