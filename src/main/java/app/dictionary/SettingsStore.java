/*
 * Persists dictionary state in SharedPreferences under fixed keys: the last clipboard, definition,
 * lookup word and searched text, plus SearchOptions and DefinitionSettings. setPrefs must be
 * called before use. The string getters and loadSearchOptions fall back to defaults while prefs is
 * null, but the other load and save methods dereference it directly. Definition settings also
 * carry SearchFilters.useClipboard and themeId in both directions. Writes through saveString and
 * saveSearchOptions use apply, which is asynchronous, while saveInt and saveDefinitionSettings
 * block on commit.
 */
package app.dictionary;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import model.DefinitionSettings;
import model.SearchOptions;

public class SettingsStore {

    /**
     * The singleton holds no fields of its own; all state is the static prefs.
     */
    private final static SettingsStore instance = new SettingsStore();
    /**
     * Null until setPrefs; shared by every caller.
     */
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {

        return prefs;
    }

    public static SettingsStore getInstance() {

        return instance;
    }

    /**
     * Does nothing while prefs is null; apply queues the write without waiting for it.
     */
    private void saveString(String name, String value) {

        if (prefs != null) {
            Editor editor = prefs.edit();
            editor.putString(name, value);
            editor.apply();
        }
    }

    public static void setPrefs(SharedPreferences sp) {

        prefs = sp;
    }

    public String getLastClipboard() {

        // A missing key and a missing prefs object both yield "".
        return (prefs == null || !prefs.contains("last_clipboard"))
                ? "" : prefs.getString("last_clipboard", "");
    }

    public String getLastDefinition() {

        // This getter and the two below default to "welcome" when nothing is stored.
        return (prefs == null || !prefs.contains("last_definition"))
                ? "welcome" : prefs.getString("last_definition", "welcome");
    }

    public String getLastLookupWord() {

        return (prefs == null || !prefs.contains("last_lookup_word"))
                ? "welcome" : prefs.getString("last_lookup_word", "welcome");
    }

    public String getLastSearchedText() {

        return (prefs == null || !prefs.contains("last_searched_text"))
                ? "welcome" : prefs.getString("last_searched_text", "welcome");
    }

    /**
     * With prefs set, the defaults are multi-word on, case-sensitive off, derived forms on, common
     * words only off, max length 21 and row size 13. With prefs null, only the SearchOptions
     * constructor's values apply.
     */
    public SearchOptions loadSearchOptions() {

        SearchOptions so = new SearchOptions();

        if (prefs != null) {
            so.setMultiWord(prefs.getBoolean("search_options_multi_word", true));
            so.setCaseSensitive(prefs.getBoolean("search_options_case_sensitive", false));
            so.setDerivedForms(prefs.getBoolean("search_options_derived_forms", true));
            so.setOnlyCommonWords(prefs.getBoolean("search_options_only_common_words", false));
            so.setMaxWordLength(prefs.getInt("search_options_max_word_length", 21));
            so.setWordListRowSize(prefs.getInt("search_options_word_list_row_size", 13));
        }
        return so;
    }

    /**
     * Keys must match those in saveDefinitionSettings. prefs must be set, or this throws
     * NullPointerException. Examples, synonyms, antonyms, similar words, derived words,
     * auto-rotation and hiding vulgar words in suggestions default on; everything else defaults
     * off or to font size 30.
     */
    public DefinitionSettings loadDefinitionSettings() {

        DefinitionSettings ds = new DefinitionSettings();
        ds.setExamples(prefs.getBoolean("settings_definitions_examples", true));
        ds.setSynonyms(prefs.getBoolean("settings_definitions_synonyms", true));
        ds.setAntonyms(prefs.getBoolean("settings_definitions_antonyms", true));
        ds.setSimilarWords(prefs.getBoolean("settings_definitions_similar_words", true));
        ds.setTypeOf(prefs.getBoolean("settings_definitions_type_of", false));
        ds.setTypes(prefs.getBoolean("settings_definitions_types", false));
        ds.setPartOf(prefs.getBoolean("settings_definitions_part_of", false));
        ds.setParts(prefs.getBoolean("settings_definitions_parts", false));
        ds.setDerivedForms(prefs.getBoolean("settings_definitions_derived_forms", false));
        ds.setDerivedWords(prefs.getBoolean("settings_definitions_derived_words", true));
        ds.setRegionAmerican(prefs.getBoolean("settings_region_american", false));
        ds.setRegionAustralasian(prefs.getBoolean("settings_region_australasian", false));
        ds.setRegionBritish(prefs.getBoolean("settings_region_british", false));
        ds.setRegionCanadian(prefs.getBoolean("settings_region_canadian", false));
        ds.setFontSize(prefs.getInt("settings_display_font_size", 30));
        ds.setUnderlineLinkedWords(prefs.getBoolean("settings_display_underline_linked_words", false));
        ds.setDarkBackground(prefs.getBoolean("settings_display_dark_background", false));
        ds.setAutoRotation(prefs.getBoolean("settings_android_allow_auto_rotation", true));
        ds.setVulgarBlock(prefs.getBoolean("settings_vulgar_block", false));
        ds.setVulgarHideInSuggestions(prefs.getBoolean("settings_vulgar_hide_in_suggestions", true));
        // Loading also overwrites the two SearchFilters statics as a side effect.
        SearchFilters.useClipboard = prefs.getBoolean("use_clipboard", true);
        SearchFilters.themeId = prefs.getInt("theme_id", 0);
        return ds;
    }

    /**
     * commit writes synchronously and blocks until the value is stored.
     */
    public void saveInt(String name, int value) {
        Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public void saveLastClipboard(String s) {

        saveString("last_clipboard", s);
    }

    public void saveLastDefinition(String s) {

        saveString("last_definition", s);
    }

    public void saveLastLookupWord(String s) {

        saveString("last_lookup_word", s);
    }

    public void saveLastSearchedText(String s) {

        saveString("last_searched_text", s);
    }

    /**
     * Write a SearchOptions object to the program settings.
     *
     * @param so The SearchOptions object to write.
     */
    public void saveSearchOptions(SearchOptions so) {

        // Keys mirror those read in loadSearchOptions.
        Editor editor = prefs.edit();
        editor.putBoolean("search_options_multi_word", so.isMultiWord());
        editor.putBoolean("search_options_case_sensitive", so.isCaseSensitive());
        editor.putBoolean("search_options_only_common_words", so.isOnlyCommonWords());
        editor.putBoolean("search_options_derived_forms", so.isDerivedForms());
        editor.putInt("search_options_max_word_length", so.getMaxWordLength());
        editor.putInt("search_options_word_list_row_size", so.getWordListRowSize());
        editor.apply();
    }

    public void saveDefinitionSettings(DefinitionSettings ds) {

        // Keys must match loadDefinitionSettings; commit blocks until written, unlike the apply
        // used elsewhere.
        Editor editor = prefs.edit();
        editor.putBoolean("settings_definitions_examples", ds.isExamples());
        editor.putBoolean("settings_definitions_synonyms", ds.isSynonyms());
        editor.putBoolean("settings_definitions_antonyms", ds.isAntonyms());
        editor.putBoolean("settings_definitions_similar_words", ds.isSimilarWords());
        editor.putBoolean("settings_definitions_type_of", ds.isTypeOf());
        editor.putBoolean("settings_definitions_types", ds.isTypes());
        editor.putBoolean("settings_definitions_part_of", ds.isPartOf());
        editor.putBoolean("settings_definitions_parts", ds.isParts());
        editor.putBoolean("settings_definitions_derived_forms", ds.isDerivedForms());
        editor.putBoolean("settings_definitions_derived_words", ds.isDerivedWords());
        editor.putBoolean("settings_region_american", ds.isRegionAmerican());
        editor.putBoolean("settings_region_australasian", ds.isRegionAustralasian());
        editor.putBoolean("settings_region_british", ds.isRegionBritish());
        editor.putBoolean("settings_region_canadian", ds.isRegionCanadian());
        editor.putInt("settings_display_font_size", ds.getFontSize());
        editor.putBoolean("settings_display_underline_linked_words", ds.isUnderlineLinkedWords());
        editor.putBoolean("settings_display_dark_background", ds.isDarkBackground());
        editor.putBoolean("settings_android_allow_auto_rotation", ds.isAutoRotation());

        editor.putBoolean("settings_vulgar_block", ds.isVulgarBlock());
        editor.putBoolean("settings_vulgar_hide_in_suggestions", ds.isVulgarHideInSuggestions());

        // The two SearchFilters statics are saved alongside the settings so loadDefinitionSettings
        // can restore them.
        editor.putBoolean("use_clipboard", SearchFilters.useClipboard);
        editor.putInt("theme_id", SearchFilters.themeId);
        editor.commit();
    }
}
