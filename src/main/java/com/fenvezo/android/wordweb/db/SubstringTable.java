/*
 * Builds a 256-slot lookup, once when the class loads, that maps a byte code to the bytes of a
 * short text fragment such as "ed " or "the ". The codes fall into groups: three-letter fragments
 * at the low end, a few two-letter ones scattered through the middle, word endings and common
 * whole words from 0x7B, and letter pairs from 0xB0 to 0xFF. Slots that are never assigned stay
 * null, so any caller must check a slot before using it.
 */
package com.fenvezo.android.wordweb.db;

/**
 * Table of common substrings, indexed by byte code.
 */
class SubstringTable {

    /**
     * Indexed by code 0 to 255; a Java byte is signed, so a raw byte has to be masked with 0xFF
     * first, or codes from 0x80 up become negative indexes and throw.
     */
    public static final byte[][] substrings;

    static {
        // Strings are filled in first and converted to bytes in one pass at the end, so entries
        // can be listed by hand in readable form.
        String[] strings = new String[256];
        // Slot 0 is assigned, so it becomes a zero-length array and not null like the gaps.
        strings[0x00] = "";
        strings[0x01] = "ed ";
        strings[0x02] = "es ";
        strings[0x03] = "al ";
        strings[0x04] = "er ";
        strings[0x05] = "ter";
        strings[0x06] = "on ";
        strings[0x07] = "con";
        strings[0x08] = "per";
        strings[0x09] = "ing";
        // 0x0A is skipped and stays null, as does every code not listed here, for example 0x20 to
        // 0x23 and 0x27 to 0x3B.
        strings[0x0B] = "le ";
        strings[0x0C] = "ers";
        strings[0x0D] = "ver";
        strings[0x0E] = "eri";
        strings[0x0F] = "ine";
        strings[0x10] = "ant";
        strings[0x11] = "re ";
        strings[0x12] = "en ";
        strings[0x13] = "all";
        strings[0x14] = "se ";
        strings[0x15] = "pro";
        strings[0x16] = "ess";
        strings[0x17] = "str";
        strings[0x18] = "com";
        strings[0x19] = "ent";
        strings[0x1A] = "is ";
        strings[0x1B] = "tra";
        strings[0x1C] = "est";
        strings[0x1D] = "ste";
        strings[0x1E] = "der";
        strings[0x1F] = "low";

        // Only a handful of codes between 0x20 and 0x7A carry fragments; all the others in that
        // range stay null.
        strings[0x24] = "ex";
        strings[0x25] = "sp";
        strings[0x26] = "ag";

        strings[0x3C] = "um";
        strings[0x3D] = "ff";
        strings[0x3E] = "gr";
        strings[0x3F] = "fi";
        strings[0x40] = "bo";

        strings[0x4A] = "ir";
        strings[0x4B] = "res";

        strings[0x5A] = "pr";
        strings[0x5B] = "in";
        strings[0x5C] = "re";
        strings[0x5D] = "k ";

        strings[0x5F] = "n ";

        strings[0x60] = "qu";

        // Word and word-ending substrings.
        strings[0x7B] = "ation ";
        strings[0x7C] = "tion ";
        strings[0x7D] = "ical ";
        strings[0x7E] = "having ";
        strings[0x7F] = "relating ";
        strings[0x80] = "ing ";
        strings[0x81] = "ate ";
        strings[0x82] = "ment ";
        strings[0x83] = "manner ";
        strings[0x84] = "ness ";
        strings[0x85] = "able ";
        strings[0x86] = "some";
        strings[0x87] = "form";
        strings[0x88] = "one ";
        strings[0x89] = "ive ";
        strings[0x8A] = "ted ";
        strings[0x8B] = "ther";
        strings[0x8C] = "ous ";
        strings[0x8D] = "ter ";
        strings[0x8E] = "ent ";
        strings[0x8F] = "all ";
        strings[0x90] = "tion";
        strings[0x91] = "nce ";
        strings[0x92] = "tic ";
        strings[0x93] = "ight ";

        // Two of these entries begin with a semicolon, so one code stands for the punctuation, the
        // word and the space after it.
        strings[0x94] = ";the ";
        strings[0x95] = "of ";
        strings[0x96] = "the ";
        strings[0x97] = "for ";
        strings[0x98] = "and ";
        strings[0x99] = ";a ";
        strings[0x9A] = "a ";
        strings[0x9B] = "in ";
        strings[0x9C] = "to ";
        strings[0x9D] = "with ";
        strings[0x9E] = "that ";
        strings[0x9F] = "or ";
        strings[0xA0] = "by ";
        strings[0xA1] = "from ";
        strings[0xA2] = "especially ";
        strings[0xA3] = "as ";
        strings[0xA4] = "used ";
        strings[0xA5] = "an ";
        strings[0xA6] = "genus ";
        strings[0xA7] = "ally ";

        // Two-character fragments, several of them a letter followed by a space.
        strings[0xA8] = "ar";
        strings[0xA9] = "e ";
        strings[0xAA] = "l ";
        strings[0xAB] = "m ";
        strings[0xAC] = "t ";
        strings[0xAD] = "an";
        strings[0xAE] = "or";
        strings[0xAF] = "s ";

        // Pairs
        strings[0xB0] = "at";
        strings[0xB1] = "it";
        strings[0xB2] = "la";
        strings[0xB3] = "ic";
        strings[0xB4] = "ea";
        strings[0xB5] = "el";
        strings[0xB6] = "en";
        strings[0xB7] = "li";
        strings[0xB8] = "ac";
        strings[0xB9] = "ri";
        strings[0xBA] = "is";
        strings[0xBB] = "ra";
        strings[0xBC] = "th";
        strings[0xBD] = "ou";
        strings[0xBE] = "ro";
        strings[0xBF] = "le";
        strings[0xC0] = "st";
        strings[0xC1] = "ch";
        strings[0xC2] = "on";
        strings[0xC3] = "al";
        strings[0xC4] = "us";
        strings[0xC5] = "ma";
        strings[0xC6] = "er";
        strings[0xC7] = "ti";
        strings[0xC8] = "ha";
        strings[0xC9] = "nd";
        strings[0xCA] = "un";
        strings[0xCB] = "il";
        strings[0xCC] = "ta";
        strings[0xCD] = "de";
        strings[0xCE] = "di";
        strings[0xCF] = "si";
        strings[0xD0] = "ur";
        strings[0xD1] = "ce";
        strings[0xD2] = "as";
        strings[0xD3] = "ho";
        strings[0xD4] = "ol";
        strings[0xD5] = "ca";
        strings[0xD6] = "se";
        strings[0xD7] = "d ";
        strings[0xD8] = "ge";
        strings[0xD9] = "sh";
        strings[0xDA] = "te";
        strings[0xDB] = "ec";
        strings[0xDC] = "lo";
        strings[0xDD] = "h ";
        strings[0xDE] = "et";
        strings[0xDF] = "ni";
        strings[0xE0] = "he";
        strings[0xE1] = "po";
        strings[0xE2] = "co";
        strings[0xE3] = "id";
        strings[0xE4] = "be";
        strings[0xE5] = "hi";
        strings[0xE6] = "pa";
        strings[0xE7] = "ct";
        strings[0xE8] = "rt";
        strings[0xE9] = "ne";
        strings[0xEA] = "me";
        strings[0xEB] = "mi";
        strings[0xEC] = "mo";
        strings[0xED] = "es";
        strings[0xEE] = "su";
        strings[0xEF] = "no";
        strings[0xF0] = "ut";
        strings[0xF1] = "pe";
        strings[0xF2] = "to";
        strings[0xF3] = "am";
        strings[0xF4] = "ad";
        strings[0xF5] = "ul";
        strings[0xF6] = "op";
        strings[0xF7] = "ci";
        strings[0xF8] = "ot";
        strings[0xF9] = "ed";
        strings[0xFA] = "pl";
        strings[0xFB] = "ns";
        strings[0xFC] = "ll";
        strings[0xFD] = "ee";
        strings[0xFE] = "tr";
        strings[0xFF] = "os";

        // Convert substrings to bytes.
        substrings = new byte[256][];
        // The loop runs over all 256 slots, and slot i of the string list becomes slot i of the
        // byte table.
        for (int i = 0, stringsLength = strings.length; i < stringsLength; i++) {
            String s = strings[i];
            if (s != null) {
                // getBytes uses the platform default charset; every fragment is plain ASCII, so
                // each character gives one byte and "ation " becomes six bytes.
                substrings[i] = s.getBytes();
            }
        }
    }

}
