package app.dictionary;

import com.fenvezo.android.wordweb.db.DictionaryDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class PronunciationSet {

    /**
     * Indexed by unsigned ISO-8859-1 byte value. A null slot copies the byte unchanged; any other
     * slot replaces the byte with its string, which may be empty.
     */
    private static final String[] replacements = new String[256];
    private List<Pronunciation> entries;

    static {
        replacements[50] = "ee";
        replacements[51] = "aa";
        replacements[65] = "ey";
        replacements[52] = "oo";
        replacements[54] = "\u00f3w";
        replacements[89] = "oy";
        replacements[79] = "ow";
        replacements[67] = "ch";
        replacements[83] = "sh";
        replacements[84] = "th";
        replacements[90] = "zh";
        replacements[55] = "eh";
        replacements[70] = "ehr";
        replacements[78] = "ng";
        replacements[68] = "dh";
        replacements[87] = "aw";
        replacements[82] = "ur";
        replacements[69] = "eu";
        replacements[88] = "xh";
        replacements[80] = "or";
        replacements[74] = "\u00fbr";
        replacements[85] = "eer";
        replacements[75] = "I(-u)r";
        replacements[72] = "aw(-u)r";
        replacements[76] = "o\u00d1";
        replacements[77] = "a\u00d1";
        replacements[96] = ",";
    }

    public PronunciationSet() {
        entries = new ArrayList<Pronunciation>();
    }

    private String buildHtml(boolean needBritish, boolean needUS, boolean needUSOnly, boolean needUKOnly, String phrase, boolean useBackground) {
        for (Pronunciation p : entries) {
            String str;
            str = p.getPronunciation();
            // A "|" at index 0 is not treated as a separator, so such a string is used whole.
            int pos = str.indexOf("|");
            if (pos > 0) {
                if (needBritish) {
                    str = str.substring(0, pos);
                } else {
                    str = str.substring(pos + 1);
                }
            }
            str = applyRespelling(str, needUSOnly, needUKOnly).trim();
            List<String> pieces = new ArrayList<String>();
            // StringTokenizer drops empty tokens, so "a::b" gives two pieces and a string of only
            // colons gives none.
            StringTokenizer tok = new StringTokenizer(str, ":");
            while (tok.hasMoreTokens()) {
                pieces.add(tok.nextToken());
            }
            StringBuilder section = new StringBuilder();
            for (String piece : pieces) {
                if (useBackground) {
                    section.append("<span class='bar'>|</span>");
                    section.append(piece);
                    section.append("<span class='bar'>|</span> ");
                } else {
                    section.append("<span class='bar'>|</span><a class='pron' href=\"pron://");
                    section.append(SearchFilters.urlEncode(piece));
                    section.append("\">");
                    section.append(piece);
                    section.append("</a><span class='bar'>|</span> ");
                }
            }
            phrase = phrase + section.toString();
        }
        return phrase;
    }

    /**
     * The three region-dependent slots are reset on each call because the static table may still
     * hold values from an earlier call. When both flags are equal, the defaults stay.
     */
    private String applyRespelling(String s, boolean usOnly, boolean ukOnly) {
        byte respelled[] = null;
        byte bytes[];
        String replacement;
        replacements[49] = "(y)oo";
        replacements[53] = "(r)";
        replacements[227] = null;
        if (ukOnly && !usOnly) {
            replacements[49] = "yoo";
            replacements[53] = "";
        }
        if (usOnly && !ukOnly) {
            replacements[49] = "oo";
            replacements[53] = "r";
            replacements[227] = "a";
        }
        bytes = SearchFilters.encodeBytes(s, "ISO-8859-1");
        // Each byte expands to at most seven characters, plus a terminating zero
        respelled = new byte[1 + 7 * bytes.length];
        int j = 0;
        for (byte c : bytes) {
            // Masking turns the signed byte into an index from 0 to 255.
            replacement = replacements[0xff & c];
            if (replacement == null) {
                respelled[j] = c;
                j++;
            } else {
                for (int k = 0; k < replacement.length(); k++) {
                    // Every character in the table is below 256, so keeping the low eight bits
                    // keeps it intact in ISO-8859-1.
                    respelled[j] = (byte) (0xff & replacement.charAt(k));
                    j++;
                }

            }
        }

        respelled[j] = 0;
        return SearchFilters.decodeBytes(respelled, "ISO-8859-1");
    }

    public void addEntry(Pronunciation p) {
        entries.add(p);
    }

    /**
     * Writes nothing unless DictionaryDatabase.flagged is set. All four region settings must be
     * present in boolSettings, since booleanValue is called on each lookup.
     */
    public void appendSoundLinks(StringBuilder sb) {
        HashMap<SearchFilters.Setting, Boolean> map;
        boolean needsBritish;
        boolean needsAmerican;
        if (DictionaryDatabase.flagged) {
            map = SearchFilters.boolSettings;
            needsBritish = map.get(SearchFilters.Setting.REGION_BRITISH).booleanValue() || map.get(SearchFilters.Setting.REGION_AUSTRALASIAN).booleanValue();
            needsAmerican = map.get(SearchFilters.Setting.REGION_AMERICAN).booleanValue() || map.get(SearchFilters.Setting.REGION_CANADIAN).booleanValue();
            if (!needsBritish && !needsAmerican) {
                needsBritish = true;
                needsAmerican = true;
            }
            for (Pronunciation entry : entries) {
                // Stop at the first entry without any sound file
                if (entry.getUkId() == 0 && entry.getUsId() == 0) {
                    break;
                }
                // A UK link is also written when there is no US id, so each entry that reaches
                // here gets at least one link. For ukId 5, usId 0 and only American wanted, the UK
                // link appears without a label.
                if (entry.getUkId() != 0 && needsBritish || entry.getUsId() == 0) {
                    sb.append("<a class='soundfile' href='soundfile://").append(entry.getUkId()).append("'>&#9836;</a>");
                    // A region label appears only when both regions are wanted and the entry has
                    // both ids.
                    if (needsAmerican && entry.getUsId() != 0) {
                        sb.append("<span class='pronloc'>[UK]</span> ");
                    }
                }
                if (entry.getUsId() != 0 && needsAmerican || entry.getUkId() == 0) {
                    sb.append("<a class='soundfile' href='soundfile://").append(entry.getUsId()).append("'>&#9836;</a>");
                    if (needsBritish && entry.getUkId() != 0) {
                        sb.append("<span class='pronloc'>[US]</span> ");
                    }
                }
            }
        }
    }

    /**
     * Returns null when there are no entries. If no region setting is selected, both regions are
     * shown.
     */
    public String toHtml(boolean flag) {
        String html = "";
        if (entries.size() == 0) {
            return null;
        }
        boolean needsBritish = false;
        boolean needsAmerican = false;
        boolean hasVariants = false;
        HashMap<SearchFilters.Setting, Boolean> map = SearchFilters.boolSettings;
        if (map.get(SearchFilters.Setting.REGION_BRITISH).booleanValue() || map.get(SearchFilters.Setting.REGION_AUSTRALASIAN).booleanValue()) {
            needsBritish = true;
        }
        if (map.get(SearchFilters.Setting.REGION_AMERICAN).booleanValue() || map.get(SearchFilters.Setting.REGION_CANADIAN).booleanValue()) {
            needsAmerican = true;
        }
        if (!needsBritish && !needsAmerican) {
            needsAmerican = true;
            needsBritish = true;
        }

        // A "|" separates two regional variants of a pronunciation
        for (Pronunciation entry : entries) {
            if (entry.getPronunciation().indexOf("|") > 0) {
                hasVariants = true;
            }
        }
        // Labels appear only when some entry has variants and both regions are shown.
        boolean showLabels = hasVariants && needsBritish && needsAmerican;
        if (hasVariants) {
            if (needsBritish) {
                if (showLabels) {
                    html = html + "<span class='region'>" + "British" + ":</span>";
                }
                // The British section passes needBritish false, so it takes the text after each
                // "|" and respells it with the UK-only values. The North American call takes the
                // text before the "|" and uses the US-only values.
                html = buildHtml(false, true, false, true, html, flag);
            }
            if (showLabels) {
                html = html + " ";
            }
            if (needsAmerican) {
                if (showLabels) {
                    html = html + "<span class='region'>N.American:</span>";
                }
                html = buildHtml(true, false, true, false, html, flag);
            }
        } else {
            // Without variants the whole string is used. When both regions are wanted, both
            // only-flags are true, so applyRespelling keeps its default values.
            html = buildHtml(true, true, needsAmerican, needsBritish, html, flag);
        }
        return html;
    }

    public boolean hasEntries() {
        return entries.size() != 0;
    }

    @Override
    public String toString() {
        return entries.toString();
    }

}
