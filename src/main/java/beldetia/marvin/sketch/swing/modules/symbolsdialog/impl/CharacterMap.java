package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import java.awt.Font;
import java.lang.Character.UnicodeBlock;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calculates and provides character lookup for blocks. It uses caching to
 * reduce the number of creation of the same instance. Normal instances are
 * created with the {@link #lookup(java.lang.String)} method.
 * 
 *
 */
final class CharacterMap {

    /** Caches the instances of this class. */
    private static final Map<String, SoftReference<CharacterMap>> instances =
            new HashMap<String, SoftReference<CharacterMap>>();

    /** The font which is traversed to collect the available character blocks. */
    private final Font font;

    /** Holds the character blocks associated with this map. */
    private Map<UnicodeBlock, Block> blocks;

    /** The available characters. */
    private int[] characters;
    
    /**
     * Constructs a character map without font.
     */
    CharacterMap() {
        this(null);
    }
    
    /**
     * Constructs a character map from the given {@code font}.
     * 
     * @param font the font which is used to display the characters
     */
    CharacterMap(Font font) {
        this.font = font;
        blocks = new LinkedHashMap<UnicodeBlock, Block>();
    }

    /**
     * Returns the instance which belongs to {@code fontFamily} from the cache.
     * If the instance is not yet created, then it creates a new one.
     * 
     * @param fontFamily the font family of the font used by the map
     * 
     * @return the instance which belongs to {@code fontFamily}
     */
    public static synchronized CharacterMap lookup(String fontFamily) {
        // Entries are soft references, so a map may be reclaimed under memory pressure and is then
        // rebuilt for the same family. The font size of 1 is irrelevant because only canDisplay is
        // queried.
        SoftReference<CharacterMap> map = instances.get(fontFamily);
        CharacterMap characterMap = map != null ? map.get() : null;

        if (characterMap == null) {
            characterMap = new CharacterMap(new Font(fontFamily, Font.PLAIN, 1));
            instances.put(fontFamily, new SoftReference<CharacterMap>(characterMap));
        }

        return characterMap;
    }

    /**
     * A private method which initializes the list of characters.
     */
    private void enumerateCharacters() {
        // Enumeration is lazy and runs at most once per instance. It scans every code point, which
        // is costly.
        if (characters != null) {
            return;
        }
        
        // A map built without a font has no characters and no blocks.
        if (font == null) {
            characters = new int[0];
            return;
        }

        int characterIndex = 0;
        int[] ch = new int[100];
        Block block = null;
        // Code points are visited in ascending order, so characters stays sorted and indexOf can
        // binary search it.
        for (int c = 0; c <= Character.MAX_CODE_POINT; c++) {
            // Filter out all non-printable characters, without glyph on the
            // given font not able to display
            if (Character.isISOControl(c) || !Character.isDefined(c) || !font.canDisplay(c)) {
                continue;
            }

            // Filter out some special characters: 
            //   control characters, format characters, line separators
            //   and paragraph separators
            switch (Character.getType(c)) {
                case Character.CONTROL:
                case Character.FORMAT:
                case Character.LINE_SEPARATOR:
                case Character.PARAGRAPH_SEPARATOR:
                    continue;
                default:
                    // Do nothing
            }

            // Fetch the Unicode Block of the current character, if there is no,
            // then skip this character
            UnicodeBlock characterBlock = UnicodeBlock.of(c);
            if (characterBlock == null) {
                continue;
            }
            
            // If the current block is not yet created, then create.
            if (block == null || !characterBlock.equals(block.getBlock())) {
                block = createAndAdd(characterBlock, characterIndex);
            }
            
            // end is inclusive; it is the index of the last character added to this block.
            block.setEnd(characterIndex);
            ch = add(ch, characterIndex, c);
            characterIndex++;
        }

        // Trims the growth slack so that characters.length equals the number of accepted code
        // points.
        characters = Arrays.copyOf(ch, Math.max(0, characterIndex));
    }

    /**
     * Creates a new {@code Block} from {@code block} and registers to mapping.
     * 
     * @param block the Unicode block
     * @param start the start of the block
     * 
     * @return a new instance
     */
    private Block createAndAdd(UnicodeBlock block, int start) {
        Block result = new Block(block, start);
        blocks.put(block, result);

        return result;
    }

    /**
     * Adds the {@code value} to {@code location} of the array {@code values}.
     * If {@code location} is out of bound, then creates a new array with new
     * size and returns with that one. Otherwise, it just returns with 
     * {@code values}.
     * 
     * @param values the original array to add to
     * @param location the location of the value
     * @param value the value to add
     * 
     * @return a new array of the given parameters
     */
    private static int[] add(int[] values, int location, int value) {
        int[] result = values;
        if (location >= values.length) {
            // Grows by about 1.5 times, e.g. 100 becomes 151. Callers always add at the next
            // index, so one step of growth is enough.
            result = Arrays.copyOf(values, values.length * 3 / 2 + 1);
        }
        
        result[location] = value;
        
        return result;
    }

    /**
     * Returns an unmodifiable set of Unicode blocks supported by the actual 
     * font.
     * 
     * @return an unmodifiable set of Unicode blocks supported by the actual 
     * font
     */
    public Collection<UnicodeBlock> getSupportedBlocks() {
        enumerateCharacters();
        return Collections.unmodifiableCollection(blocks.keySet());
    }

    /**
     * Returns the character on the given index.
     * 
     * @param index the index of the character
     * 
     * @return the character on the given index
     */
    public int getCharacter(int index) {
        enumerateCharacters();
        return characters[index];
    }

    /**
     * Returns the index of {@code ch} if it exists. -1 otherwise.
     * 
     * @param ch the UTF-32 int value of the character
     * 
     * @return the index of {@code ch} if it exists
     */
    public int indexOf(int ch) {
        enumerateCharacters();
        // Any negative binarySearch result is collapsed to -1, meaning the character is not
        // present.
        return Math.max(-1, Arrays.binarySearch(characters, ch));
    }

    /**
     * Returns the start index of {@code block}.
     * 
     * @param block the name of the block
     * 
     * @return the start index of {@code block}
     */
    public int getBlockStart(UnicodeBlock block) {
        enumerateCharacters();
        // Throws NullPointerException for a block that this font does not support.
        return blocks.get(block).getStart();
    }

    /**
     * Returns the end index of {@code block}.
     * 
     * @param block the name of the block
     * 
     * @return the end index of {@code block}
     */
    public int getBlockEnd(UnicodeBlock block) {
        enumerateCharacters();
        return blocks.get(block).getEnd();
    }

    /**
     * Returns the number of characters in this map.
     * 
     * @return the number of characters in this map
     */
    public int getCharacterCount() {
        enumerateCharacters();
        return characters.length;
    }

    /**
     * Returns the font of this character map.
     * 
     * @return the font of this character map.
     */
    public Font getFont() {
        return font;
    }

    /**
     * A value object which represents a character block.
     */
    private static class Block {
        
        private final int start;
        
        private int end;
        
        private final UnicodeBlock block;

        public Block(UnicodeBlock block, int start) {
            this.block = block;
            this.start = start;
            this.end = start;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public UnicodeBlock getBlock() {
            return block;
        }
    }
}
