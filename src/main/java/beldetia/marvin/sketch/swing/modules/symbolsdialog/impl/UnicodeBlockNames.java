/*
 * Gives readable names for Java's Unicode block constants, for use in the symbols dialog. A static
 * initializer fills a map once by resolving each entry of a fixed name list through
 * Character.UnicodeBlock.forName and keeping only the names the running JDK accepts. lookupName
 * then reads that map. It falls back to the block's own toString when a block got no entry. Within
 * this class the map is written only during class initialization, so every lookup sees the
 * finished map.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class which provides a mapping between the symbolic Unicode block names found in the 
 * {@link java.util.Character.UnicodeBlock} enumeration and more readable range names which are
 * also referred to as the general Unicode "Block Names" in the official specifications.
 */
final class UnicodeBlockNames
{
    /**
     * Keyed by the block object that forName returned, not by the string. If two entries in NAMES
     * resolved to the same block, the later put would overwrite the earlier one, and that later
     * name is what lookupName returns.
     */
    private static Map<Character.UnicodeBlock, String> NAME_MAP = new HashMap<>();
    /**
     * Each entry is the spaced, mixed-case form of a block name, which forName accepts ignoring
     * case. The order matters only if two entries resolve to the same block. A new block name can
     * be appended anywhere; on a JDK that lacks it, the entry is skipped when the map is built
     * rather than failing.
     */
    private static String[] NAMES = {
        "Variation Selectors Supplement",
        "Coptic",
        "Ancient Greek Musical Notation",
        "High Private Use Surrogates",
        "High Surrogates",
        "Old Italic",
        "Mathematical Alphanumeric Symbols",
        "Unified Canadian Aboriginal Syllabics Extended",
        "Greek and Coptic",
        "Glagolitic",
        "CJK Compatibility Ideographs Supplement",
        "Arabic Presentation Forms-A",
        "Samaritan",
        "Transport And Map Symbols",
        "Yi Radicals",
        "New Tai Lue",
        "Cyrillic",
        "Syloti Nagri",
        "Mathematical Operators",
        "Kanbun",
        "Cherokee",
        "Miscellaneous Symbols and Arrows",
        "Runic",
        "Tamil",
        "Lisu",
        "Enclosed Ideographic Supplement",
        "Lao",
        "Thai",
        "Vedic Extensions",
        "Ethiopic",
        "Bopomofo Extended",
        "CJK Compatibility Forms",
        "Playing Cards",
        "Variation Selectors",
        "Latin Extended-B",
        "Hiragana",
        "Hanunoo",
        "Syriac",
        "Georgian",
        "Cyrillic Extended-B",
        "Combining Diacritical Marks Supplement",
        "Latin Extended-D",
        "Old South Arabian",
        "Alphabetic Presentation Forms",
        "NKo",
        "CJK Strokes",
        "CJK Compatibility",
        "Oriya",
        "Alchemical Symbols",
        "Tai Tham",
        "Ugaritic",
        "Carian",
        "Arabic Presentation Forms-B",
        "Phaistos Disc",
        "Ethiopic Extended-A",
        "Bengali",
        "Block Elements",
        "Byzantine Musical Symbols",
        "Meetei Mayek",
        "Shavian",
        "Myanmar",
        "Modifier Tone Letters",
        "Superscripts and Subscripts",
        "Khmer Symbols",
        "Latin Extended Additional",
        "Gothic",
        "Miscellaneous Symbols",
        "Spacing Modifier Letters",
        "Phoenician",
        "Tai Viet",
        "Miscellaneous Mathematical Symbols-A",
        "Mandaic",
        "Supplementary Private Use Area-A",
        "Inscriptional Parthian",
        "Rumi Numeral Symbols",
        "Deseret",
        "Arabic Supplement",
        "Imperial Aramaic",
        "Yi Syllables",
        "Devanagari",
        "Myanmar Extended-A",
        "Egyptian Hieroglyphs",
        "Hebrew",
        "Ethiopic Extended",
        "Counting Rod Numerals",
        "Low Surrogates",
        "Supplementary Private Use Area-B",
        "Tifinagh",
        "Control Pictures",
        "Domino Tiles",
        "Kayah Li",
        "Miscellaneous Technical",
        "Tagbanwa",
        "Kaithi",
        "Cham",
        "Kannada",
        "Emoticons",
        "Kangxi Radicals",
        "Khmer",
        "CJK Unified Ideographs",
        "Osmanya",
        "Specials",
        "Hangul Syllables",
        "Latin-1 Supplement",
        "Batak",
        "Lydian",
        "Basic Latin",
        "Inscriptional Pahlavi",
        "Common Indic Number Forms",
        "Tagalog",
        "Currency Symbols",
        "Telugu",
        "Number Forms",
        "Geometric Shapes",
        "Old Persian",
        "Yijing Hexagram Symbols",
        "Armenian",
        "Ideographic Description Characters",
        "Saurashtra",
        "Musical Symbols",
        "Cyrillic Supplement",
        "Phonetic Extensions Supplement",
        "Kharoshthi",
        "Linear B Syllabary",
        "Cyrillic Extended-A",
        "Greek Extended",
        "General Punctuation",
        "IPA Extensions",
        "Optical Character Recognition",
        "Phonetic Extensions",
        "Hangul Compatibility Jamo",
        "Box Drawing",
        "Enclosed Alphanumerics",
        "CJK Radicals Supplement",
        "Arrows",
        "Dingbats",
        "Supplemental Punctuation",
        "Bamum Supplement",
        "Mongolian",
        "Thaana",
        "Buginese",
        "Mahjong Tiles",
        "Limbu",
        "Bopomofo",
        "Devanagari Extended",
        "Ancient Symbols",
        "Arabic",
        "Brahmi",
        "Old Turkic",
        "Katakana Phonetic Extensions",
        "Small Form Variants",
        "Sinhala",
        "CJK Unified Ideographs Extension A",
        "Ancient Greek Numbers",
        "Ogham",
        "Linear B Ideograms",
        "Lepcha",
        "Tai Le",
        "Miscellaneous Symbols And Pictographs",
        "Halfwidth and Fullwidth Forms",
        "Hangul Jamo Extended-B",
        "Katakana",
        "Supplemental Mathematical Operators",
        "Latin Extended-A",
        "Rejang",
        "Bamum",
        "Hangul Jamo Extended-A",
        "Tibetan",
        "Gujarati",
        "Enclosed Alphanumeric Supplement",
        "Phags-pa",
        "Gurmukhi",
        "Combining Half Marks",
        "Malayalam",
        "Buhid",
        "Ethiopic Supplement",
        "Cuneiform",
        "Supplemental Arrows-A",
        "Tai Xuan Jing Symbols",
        "Tags",
        "Javanese",
        "CJK Symbols and Punctuation",
        "Vai",
        "Miscellaneous Mathematical Symbols-B",
        "Supplemental Arrows-B",
        "Enclosed CJK Letters and Months",
        "Georgian Supplement",
        "Avestan",
        "CJK Compatibility Ideographs",
        "CJK Unified Ideographs Extension C",
        "Combining Diacritical Marks for Symbols",
        "Combining Diacritical Marks",
        "Aegean Numbers",
        "Balinese",
        "Braille Patterns",
        "Ol Chiki",
        "Letterlike Symbols",
        "Private Use Area",
        "Sundanese",
        "Unified Canadian Aboriginal Syllabics",
        "Cuneiform Numbers and Punctuation",
        "Hangul Jamo",
        "Vertical Forms",
        "Cypriot Syllabary",
        "Lycian",
        "Latin Extended-C",
        "CJK Unified Ideographs Extension D",
        "CJK Unified Ideographs Extension B",
        "Kana Supplement"
    };
    
    /**
     * Runs once, when the class is initialized and before lookupName can be called, so no lookup
     * ever sees a half-built map.
     */
    static
    {
        // Walks every name in NAMES. A name that cannot be resolved is dropped rather than
        // stopping the loop, so the remaining names still get their entries.
        for (String s : NAMES)
        {
            try
            {
                // forName throws IllegalArgumentException when the runtime has no block by this
                // name. Letting that escape a static initializer would make the class fail to
                // initialize, so the call is wrapped.
                Character.UnicodeBlock block = Character.UnicodeBlock.forName(s);
                // Stores the string exactly as listed, so lookups return the list's spelling and
                // case (for example "Basic Latin"), not a form produced by the JDK.
                NAME_MAP.put(block, s);
            }
            catch (IllegalArgumentException ex)
            {
                // Only skips to the next name. The catch exists so that one unknown name costs
                // just its own entry.
                continue;
            }
        }
    }
    
    /**
     * Gives the readable Unicode block name for the given block.
     * @param block the given Unicode block
     * @return the readable name which is also called "Block Name" in the official specifications,
     *         or {@code null} if the given {@code block} is {@code null}
     */
    public static String lookupName(Character.UnicodeBlock block)
    {
        // Checked before touching the map or calling toString. Otherwise the fallback branch would
        // call toString on null and throw a NullPointerException.
        if (block == null)
        {
            return null;
        }
        // A block that is in the map returns the listed name; for example BASIC_LATIN returns
        // "Basic Latin". Any other block returns its toString, which for a UnicodeBlock is the
        // constant's identifier-style name, so callers always get a non-null string for a non-null
        // block.
        return NAME_MAP.containsKey(block) ? NAME_MAP.get(block) : block.toString();
    }
    
    /**
     * Private and empty, so no instances are created; the class is used only through its static
     * lookupName.
     */
    private UnicodeBlockNames()
    {
    }
}
