package beldetia.struc.graphics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of a text box, split into sections: runs of characters with the
 * same attributes. Each section starts at a character position; the first
 * starts at 0. Attributes that a section leaves unset come from the default
 * font.
 */
public class MTextDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A run of text with the same attributes, from its position to the next
     * section's.
     */
    public static class Section implements Serializable {
        private static final long serialVersionUID = 1L;

        private int position;
        private final MTextAttributes attributes;

        Section(int position, MTextAttributes attributes) {
            this.position = position;
            this.attributes = attributes;
        }

        /**
         * Gets the position of the section's first character.
         * @return the position
         */
        public int getPosition() {
            return position;
        }

        /**
         * Gets the attributes of the section.
         * @return the attributes
         */
        public MTextAttributes getAttributes() {
            return attributes;
        }
    }

    private final StringBuilder text = new StringBuilder();
    private final List<Section> sections = new ArrayList<Section>();
    /**
     * Supplies every attribute that a section leaves null; see getAttrFont.
     */
    private MFont defaultFont = new MFont("SansSerif", java.awt.Font.PLAIN, 10);

    /**
     * Creates an empty document.
     */
    public MTextDocument() {
        sections.add(new Section(0, new MTextAttributes()));
    }

    /**
     * Copy constructor.
     * @param d the document to copy
     */
    public MTextDocument(MTextDocument d) {
        text.append(d.text);
        for (Section s : d.sections) {
            // A mask of -1 sets every bit, so all attributes are copied and the two documents
            // share no attribute objects.
            sections.add(new Section(s.position, s.attributes.copy(-1)));
        }
        // The font reference is shared with the source document.
        defaultFont = d.defaultFont;
    }

    /**
     * Gets the text without attributes.
     * @return the text
     */
    public String getPlainText() {
        return text.toString();
    }

    /**
     * Gets the number of sections.
     * @return the count, at least 1
     */
    public int getSectionCount() {
        return sections.size();
    }

    /**
     * Gets a section.
     * @param i the index
     * @return the section
     */
    public Section getSection(int i) {
        return sections.get(i);
    }

    /**
     * Gets the index of the section holding the character at a position (the
     * last section for the end of the text).
     * @param pos the position
     * @return the section index
     */
    public int getSectionIndex(int pos) {
        // Scan down to the first section starting at or before pos. Section 0 starts at 0, so the
        // loop stops there at worst. For example, with sections at 0, 5 and 9, pos 7 gives 1 and
        // pos 9 gives 2.
        int i = sections.size() - 1;
        while (i > 0 && sections.get(i).position > pos) {
            --i;
        }
        return i;
    }

    /**
     * Gets the font of attributes, taking what they leave unset from the
     * default font.
     * @param a the attributes
     * @return the font
     */
    public MFont getAttrFont(MTextAttributes a) {
        String family = a.getFamily() != null ? a.getFamily() : defaultFont.getFamily();
        double size = a.getSize() != null ? a.getSize() : defaultFont.getSizeDouble();
        boolean bold = a.getBold() != null ? a.getBold() : defaultFont.isBold();
        boolean italic = a.getItalic() != null ? a.getItalic() : defaultFont.isItalic();
        int style = (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0);
        return new MFont(family, style, size);
    }

    /**
     * Inserts text with attributes. Text with the attributes of the section it
     * is inserted in joins that section; other text gets a section of its own.
     * @param pos the position
     * @param s the text
     * @param a the attributes
     */
    public void insertString(int pos, String s, MTextAttributes a) {
        if (s.isEmpty()) {
            return;
        }
        // Use the section of the character before pos, so text typed at the end of a run joins
        // that run. At pos 0 the first section is used.
        int si = getSectionIndex(pos > 0 ? pos - 1 : 0);
        Section sec = sections.get(si);
        text.insert(pos, s);
        int n = s.length();
        // Shift the later sections before the equal-attributes return, so their positions stay
        // right on that path too.
        for (int i = si + 1; i < sections.size(); ++i) {
            sections.get(i).position += n;
        }
        if (sec.attributes.equals(a)) {
            return;
        }
        int next = si + 1;
        // The lone section held no text, so it just takes the new attributes.
        if (text.length() == n) { // the document was empty
            sections.set(0, new Section(0, a));
            return;
        }
        // sectionEnd already includes the n new characters, so subtracting n gives the old end.
        // For example, with section 0..10 and 3 characters inserted at 4: 13-3=10, and 4<10, so
        // the tail becomes a section at 7.
        if (pos > sec.position && pos < sectionEnd(si) - n) {
            // split the section around the inserted text
            sections.add(next, new Section(pos + n, sec.attributes.copy(-1)));
        }
        // This can only hold at pos 0, since for pos>0 the section was found from pos-1. The old
        // section then moves to start after the new text.
        if (pos == sec.position) {
            sections.add(si, new Section(pos, a));
            sections.get(si + 1).position = pos + n;
        } else {
            sections.add(next, new Section(pos, a));
        }
        // Merges the new section with equal neighbours.
        normalize();
    }

    /**
     * Removes text.
     * @param pos the first position
     * @param n the number of characters
     */
    public void remove(int pos, int n) {
        text.delete(pos, pos + n);
        for (Section s : sections) {
            // Sections starting inside the removed range collapse onto pos, and normalize then
            // drops them as empty.
            if (s.position >= pos + n) {
                s.position -= n;
            } else if (s.position > pos) {
                s.position = pos;
            }
        }
        normalize();
    }

    private int sectionEnd(int i) {
        return i + 1 < sections.size() ? sections.get(i + 1).position : text.length();
    }

    /** Drops empty sections and joins neighbours with equal attributes. */
    private void normalize() {
        // Walk backwards so removals do not shift unvisited indexes. Section 0 is handled
        // separately.
        for (int i = sections.size() - 1; i > 0; --i) {
            Section s = sections.get(i);
            if (sectionEnd(i) == s.position || s.attributes.equals(sections.get(i - 1).attributes)) {
                sections.remove(i);
            }
        }
        // An empty first section is dropped and its successor moved to 0, so a first section at
        // position 0 always remains.
        if (sections.size() > 1 && sectionEnd(0) == 0) {
            sections.remove(0);
            sections.get(0).position = 0;
        }
    }
}
