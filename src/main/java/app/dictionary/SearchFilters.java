/*
 * Holds app-wide filter state in static maps and converts region and usage settings to and from
 * bit flags used by dictionary queries. applySettings copies a DefinitionSettings into
 * boolSettings and intSettings and then triggers a database settings reload. The mask helpers read
 * boolSettings, so applySettings must have run first. labelsFor goes the other way, turning a flag
 * word into sorted region and usage labels. Separate helpers compare strings and convert charsets
 * and URL encodings.
 */
package app.dictionary;

import model.DefinitionSettings;
import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SearchFilters {

    /**
     * Keys both the settings maps and the flag table, but only region, usage and exclusion members
     * have an entry in flagValues.
     */
    public static enum Setting {

        EXAMPLES, SYNONYMS, SIMILAR_WORDS, ANTONYMS, DERIVED_FORMS, DERIVED_WORDS,
        TYPES, TYPE_OF, PART_OF, PARTS, EXCLUDE_VULGAR_OR_OFFENSIVE, EXCLUDE_RELATED_VULGAR_OR_OFFENSIVE,
        HISTORY, BOOKMARKS, FONT_SIZE, UNDERLINES, ROTATE, NO_SEARCH_ON_SWITCH, REGION_BRITISH,
        REGION_AMERICAN, REGION_CANADIAN, REGION_AUSTRALASIAN, BRITISH, AMERICAN,
        CANADIAN, NORTH_AMERICAN, UK_ONLY, AUSTRALIAN, IRISH, NEW_ZEALAND,
        SOUTH_AFRICAN, ASIA, VULGAR, OFFENSIVE, ARCHAIC, NON_STANDARD, DIALECT,
        HIGH_FREQUENCY, INTERNATIONAL, REGION, SETTING_NAME, REGIONAL_USAGES, GROUP_USAGES,
        DARKBACKGROUND, INFORMAL, SLANG, FORMAL, RARE, TECHNICAL, LITERARY
    }

    private final static HashMap<SearchFilters.Setting, String> displayNames = new HashMap<SearchFilters.Setting, String>();
    /**
     * Regions that labelsFor checks one by one; its length also sets the count at which region
     * labels are dropped.
     */
    private static final Setting origins[] = {Setting.AMERICAN, Setting.ASIA, Setting.AUSTRALIAN, Setting.UK_ONLY,
        Setting.BRITISH, Setting.CANADIAN, Setting.IRISH, Setting.NEW_ZEALAND, Setting.SOUTH_AFRICAN};
    /**
     * Filled by storeBooleanSettings; a key that was never stored returns null.
     */
    public static final HashMap<Setting, Boolean> boolSettings = new HashMap<Setting, Boolean>();
    public static final HashMap<Setting, Integer> intSettings = new HashMap<Setting, Integer>();

    /**
     * Bit per region or usage setting; compound settings OR several bits, e.g. REGION_BRITISH is 2
     * + 16 + 64 = 82, covering the British, UK and Irish bits.
     */
    private final static HashMap<SearchFilters.Setting, Integer> flagValues = new HashMap<SearchFilters.Setting, Integer>();
    /**
     * Parallel to usageLabels: labelsFor pairs the two by index, so an entry added to one must go
     * at the same position in the other.
     */
    private static final Setting usages[] = {Setting.ARCHAIC, Setting.DIALECT, Setting.NON_STANDARD,
        Setting.OFFENSIVE, Setting.VULGAR, Setting.INFORMAL, Setting.SLANG, Setting.FORMAL, Setting.RARE, Setting.TECHNICAL, Setting.LITERARY};
    private static final String usageLabels[] = {"archaic", "dialect", "non-standard",
        "Offensive", "Vulgar", "informal", "slang", "formal", "rare", "technical", "literary"};
    /**
     * Only these settings feed computeMask for regionMask and regionMaskWithFlag.
     */
    private static final Setting regions[] = {Setting.REGION_AMERICAN, Setting.REGION_AUSTRALASIAN,
        Setting.REGION_BRITISH, Setting.REGION_CANADIAN};
    /**
     * Loaded by SettingsStore.loadDefinitionSettings and written back by saveDefinitionSettings.
     */
    public static boolean useClipboard = true;
    public static int themeId = 0;

    static {

        displayNames.put(Setting.BRITISH, "British");
        displayNames.put(Setting.NORTH_AMERICAN, "N. American");
        displayNames.put(Setting.AMERICAN, "American");
        displayNames.put(Setting.CANADIAN, "Canadian");
        displayNames.put(Setting.UK_ONLY, "UK");
        displayNames.put(Setting.AUSTRALIAN, "Australian");
        displayNames.put(Setting.IRISH, "Irish");
        displayNames.put(Setting.NEW_ZEALAND, "New Zealand");
        displayNames.put(Setting.SOUTH_AFRICAN, "South Africa");
        displayNames.put(Setting.ASIA, "Asia");
        displayNames.put(Setting.VULGAR, "Vulgar");
        displayNames.put(Setting.OFFENSIVE, "Offensive");
        displayNames.put(Setting.ARCHAIC, "archaic");
        displayNames.put(Setting.NON_STANDARD, "non-standard");
        displayNames.put(Setting.DIALECT, "dialect");
        displayNames.put(Setting.INFORMAL, "dialect");
        displayNames.put(Setting.SLANG, "slang");
        displayNames.put(Setting.FORMAL, "formal");
        displayNames.put(Setting.RARE, "rare");
        displayNames.put(Setting.TECHNICAL, "technical");
        displayNames.put(Setting.LITERARY, "literary");
        flagValues.put(Setting.BRITISH, 2);
        flagValues.put(Setting.NORTH_AMERICAN, 4 + 8);
        flagValues.put(Setting.AMERICAN, 4);
        flagValues.put(Setting.CANADIAN, 8);
        flagValues.put(Setting.UK_ONLY, 16);
        flagValues.put(Setting.AUSTRALIAN, 32);
        flagValues.put(Setting.IRISH, 64);
        flagValues.put(Setting.NEW_ZEALAND, 128);
        flagValues.put(Setting.SOUTH_AFRICAN, 256);
        flagValues.put(Setting.ASIA, 512);
        flagValues.put(Setting.VULGAR, 1024);
        flagValues.put(Setting.OFFENSIVE, 2048);
        flagValues.put(Setting.ARCHAIC, 4096);
        flagValues.put(Setting.NON_STANDARD, 8192);
        flagValues.put(Setting.DIALECT, 16384);
        flagValues.put(Setting.HIGH_FREQUENCY, 0x8000);
        flagValues.put(Setting.INTERNATIONAL, 0x10000);
        flagValues.put(Setting.INFORMAL, 0x20000);
        flagValues.put(Setting.SLANG, 0x40000);
        flagValues.put(Setting.FORMAL, 0x80000);
        flagValues.put(Setting.RARE, 0x100000);
        flagValues.put(Setting.TECHNICAL, 0x200000);
        flagValues.put(Setting.LITERARY, 0x400000);
        flagValues.put(Setting.REGION_BRITISH, 2 + 16 + 64);
        flagValues.put(Setting.REGION_AMERICAN, 4);
        flagValues.put(Setting.REGION_CANADIAN, 8);
        // Australasian also includes the British bit 2 along with 32, 128 and 512.
        flagValues.put(Setting.REGION_AUSTRALASIAN, 2 + 32 + 128 + 512);
        flagValues.put(Setting.EXCLUDE_VULGAR_OR_OFFENSIVE, 1024 + 2048);
        flagValues.put(Setting.EXCLUDE_RELATED_VULGAR_OR_OFFENSIVE, 1024 + 2048);
    }

    /**
     * Orders by raw char values, one position at a time; when one string is a prefix of the other
     * the shorter sorts first, e.g. "ab" against "abc" gives 2 - 3 = -1. The identity check
     * returns 0 for the same reference, including two nulls; a single null throws
     * NullPointerException.
     */
    public static int compareStrings(String string1, String string2) {

        if (string1 == string2) {
            return 0;
        }
        int l = Math.min(string1.length(), string2.length());

        for (int i = 0; i < l; i++) {

            if (string1.charAt(i) != string2.charAt(i)) {
                return string1.charAt(i) - string2.charAt(i);
            }
        }
        return string1.length() - string2.length();
    }

    /**
     * Decodes with a strict decoder, so malformed or unmappable input yields "" rather than an
     * exception; an unknown charset name still throws from Charset.forName.
     */
    public static String decodeBytes(byte[] ba, String charset) {

        CharsetDecoder decoder = Charset.forName(charset).newDecoder();
        String s = "";
        try {
            CharBuffer decoded = decoder.decode(ByteBuffer.wrap(ba));
            s = decoded.toString();
        } catch (CharacterCodingException ex) {
        }
        return s;
    }

    /**
     * Returns null when the string cannot be encoded in the charset.
     */
    public static byte[] encodeBytes(String st, String charset) {

        byte ba[] = null;
        CharsetEncoder encoder = Charset.forName(charset).newEncoder();
        try {
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(st));
            // Only the remaining bytes are copied, because the encoder's buffer can be larger than
            // its content.
            ba = new byte[bb.remaining()];
            bb.get(ba, 0, ba.length);
        } catch (CharacterCodingException ex) {
        }
        return ba;
    }

    /**
     * Returns the vulgar and offensive bits (1024 + 2048 = 3072) when either exclusion setting is
     * on; both keys must already be in boolSettings, or unboxing a null throws
     * NullPointerException.
     */
    public static int vulgarExclusion() {

        return (boolSettings.get(Setting.EXCLUDE_RELATED_VULGAR_OR_OFFENSIVE) || boolSettings.get(Setting.EXCLUDE_VULGAR_OR_OFFENSIVE))
                ? 1024 + 2048 : 0;
    }

    /**
     * Unlike vulgarExclusion, only the main block setting counts here, not the suggestions
     * setting.
     */
    public static int excludeVulgarFlag() {

        return boolSettings.get(Setting.EXCLUDE_VULGAR_OR_OFFENSIVE)
                ? 1024 + 2048 : 0;
    }

    /**
     * ORs the flag bits of each setting switched on in boolSettings. A missing key makes unboxing
     * throw NullPointerException, which is caught and treated as off. Example: REGION_AMERICAN and
     * REGION_CANADIAN on gives 4 | 8 = 12.
     */
    private static int computeMask(Setting[] ss) {

        int mask = 0;

        if (ss != null) {
            for (Setting d : ss) {
                boolean b = false;
                try {
                    b = boolSettings.get(d);
                } catch (NullPointerException ex) {
                }
                if (b) {
                    mask |= flagValues.get(d);
                }
            }
        }
        return mask;
    }

    public static int regionMaskWithFlag() {

        // Adds the INTERNATIONAL bit 0x10000; with only the British region on this gives 82 |
        // 0x10000 = 0x10052.
        return computeMask(regions) | 0x10000;

    }

    public static int regionMask() {

        return computeMask(regions);

    }

    /**
     * Builds region labels, then usage labels, each group sorted on its own, and returns regions
     * first.
     */
    public static List<String> labelsFor(int flags) {

        List<String> labels = new ArrayList<String>();
        List<Setting> dialects = new ArrayList<Setting>();
        Collections.addAll(dialects, origins);
        int northAmerican = flagValues.get(Setting.NORTH_AMERICAN);
        // North American needs both the American (4) and Canadian (8) bits. Subtracting them means
        // neither is listed again: flags 14 give "N. American" plus "British", sorted to [British,
        // N. American].
        if ((flags & northAmerican) == northAmerican) {
            flags -= northAmerican;
            labels.add("N. American");
        }
        for (Setting d : dialects) {
            int b = flagValues.get(d);
            if ((b & flags) != 0) {
                labels.add(displayNames.get(d));
            }
        }
        Collections.sort(labels);

        // Region labels are cleared once their count reaches the number of origins.
        if (labels.size() >= dialects.size()) {
            labels.clear();
        }

        int index = 0;
        List<String> tempUsageLabels = new ArrayList<String>();
        // Usage labels come from usageLabels by index, not from displayNames.
        for (Setting u : usages) {
            int b = flagValues.get(u);
            if ((b & flags) != 0) {
                String label = usageLabels[index];
                tempUsageLabels.add(label);
            }
            index++;
        }

        // Natural String order puts the capitalised "Offensive" and "Vulgar" before the lowercase
        // labels.
        Collections.sort(tempUsageLabels);

        List<String> allLabels = new ArrayList<String>();
        allLabels.addAll(labels);
        allLabels.addAll(tempUsageLabels);
        return allLabels;
    }

    /**
     * Both maps are filled before the database reload is triggered.
     */
    public static void applySettings(DefinitionSettings ds) {
        storeBooleanSettings(ds);
        storeFontSize(ds);
        DictionaryDatabase.reloadSettings();
    }

    private static void storeBooleanSettings(DefinitionSettings ds) {

        boolSettings.put(Setting.ANTONYMS, ds.isAntonyms());
        boolSettings.put(Setting.DERIVED_FORMS, ds.isDerivedForms());
        boolSettings.put(Setting.DERIVED_WORDS, ds.isDerivedWords());
        boolSettings.put(Setting.EXAMPLES, ds.isExamples());
        boolSettings.put(Setting.PART_OF, ds.isPartOf());
        boolSettings.put(Setting.PARTS, ds.isParts());
        boolSettings.put(Setting.SIMILAR_WORDS, ds.isSimilarWords());
        boolSettings.put(Setting.SYNONYMS, ds.isSynonyms());
        boolSettings.put(Setting.TYPE_OF, ds.isTypeOf());
        boolSettings.put(Setting.TYPES, ds.isTypes());
        boolSettings.put(Setting.UNDERLINES, ds.isUnderlineLinkedWords());
        boolSettings.put(Setting.DARKBACKGROUND, ds.isDarkBackground());
        boolSettings.put(Setting.ROTATE, ds.isAutoRotation());
        // VULGAR stores the inverse of the block setting, while EXCLUDE_VULGAR_OR_OFFENSIVE stores
        // it directly.
        boolSettings.put(Setting.VULGAR, !ds.isVulgarBlock());
        boolSettings.put(Setting.EXCLUDE_VULGAR_OR_OFFENSIVE, ds.isVulgarBlock());
        boolSettings.put(Setting.REGION_AMERICAN, ds.isRegionAmerican());
        boolSettings.put(Setting.REGION_AUSTRALASIAN, ds.isRegionAustralasian());
        boolSettings.put(Setting.REGION_BRITISH, ds.isRegionBritish());
        boolSettings.put(Setting.REGION_CANADIAN, ds.isRegionCanadian());
        // The hide-in-suggestions option feeds the related exclusion, which only vulgarExclusion
        // reads.
        boolSettings.put(Setting.EXCLUDE_RELATED_VULGAR_OR_OFFENSIVE, ds.isVulgarHideInSuggestions());
    }

    /**
     * Clears all four regions and then sets exactly one from the country code, ignoring case: "nz"
     * selects Australasian, and any unlisted code falls back to British. typesOn can only switch
     * types on, never off. The result is persisted, but the static maps stay unchanged until
     * applySettings runs; a null country throws NullPointerException.
     */
    public static void applyCountry(DefinitionSettings ds, String country, boolean darkBack, boolean typesOn, int fontSize) {

        ds.setDarkBackground(darkBack);
        ds.setRegionAmerican(false);
        ds.setRegionAustralasian(false);
        ds.setRegionBritish(false);
        ds.setRegionCanadian(false);

        if (country.equalsIgnoreCase("US")) {
            ds.setRegionAmerican(true);
        } else if (country.equalsIgnoreCase("AU") || country.equalsIgnoreCase("NZ")) {
            ds.setRegionAustralasian(true);
        } else if (country.equalsIgnoreCase("CA")) { // Canada
            ds.setRegionCanadian(true);
        } else {
            ds.setRegionBritish(true);
        }
        if (typesOn) {
            ds.setTypes(true);
            ds.setTypeOf(true);
        }

        ds.setFontSize(fontSize);

        SettingsStore.getInstance().saveDefinitionSettings(ds);
    }

    private static void storeFontSize(DefinitionSettings ds) {

        intSettings.put(Setting.FONT_SIZE, ds.getFontSize());
    }

    /**
     * Returns the input unchanged if UTF-8 is unsupported; '+' decodes to a space, and a malformed
     * % escape throws IllegalArgumentException from URLDecoder.
     */
    public static String urlDecode(String s) {

        try {
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * Returns "" if UTF-8 is unsupported; spaces encode as '+'.
     */
    public static String urlEncode(String s) {

        String result = "";

        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }
        return result;
    }

}
