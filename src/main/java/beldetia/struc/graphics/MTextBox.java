package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A text box: a rectangle (corner 0 top left, corner 2 bottom right) holding a
 * text document with attributed sections, a cursor and a selection. Typed text
 * goes in at the cursor, with the attributes of the text before it.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = 1L;

    private MTextDocument doc = new MTextDocument();
    private int cursor;
    private int selStart;
    private int horizontalAlignment;
    private int verticalAlignment;
    private boolean autoSize;

    /**
     * Creates an empty text box with its corners at the origin.
     */
    public MTextBox() {
        super(new MPoint(0, 0), new MPoint(0, 0));
    }

    /**
     * Copy constructor: the corners and the text are copied.
     * @param b the text box to copy
     */
    protected MTextBox(MTextBox b) {
        super(b);
        doc = new MTextDocument(b.doc);
        cursor = b.cursor;
        selStart = b.selStart;
        horizontalAlignment = b.horizontalAlignment;
        verticalAlignment = b.verticalAlignment;
        autoSize = b.autoSize;
    }

    /**
     * Gets the text document.
     * @return the document
     */
    public MTextDocument getTextDocument() {
        return doc;
    }

    /**
     * Gets the text.
     * @return the plain text
     */
    public String getText() {
        return doc.getPlainText();
    }

    /**
     * Replaces the text by a plain text with the attributes of the current
     * text's start; the cursor goes to its end.
     * @param s the text
     */
    public void setText(String s) {
        // Section 0 always exists (every document starts with one), so this read cannot fail. If s
        // is empty, insertString adds nothing and the new document keeps fresh default attributes
        // instead of these.
        MTextAttributes a = doc.getSection(0).getAttributes();
        doc = new MTextDocument();
        doc.insertString(0, s, a);
        cursor = s.length();
        selStart = cursor;
    }

    /**
     * Inserts a string at the cursor, replacing the selection, with the
     * attributes of the text before the cursor; the cursor goes after it.
     * @param s the string
     */
    public void addString(String s) {
        // The selection may run either way from the cursor, so order the two ends before removing.
        int from = Math.min(selStart, cursor);
        int to = Math.max(selStart, cursor);
        // Read the attributes before removing. At from 0 the first section may lie inside the
        // selection, and reading afterwards would give the attributes of the text after it.
        MTextAttributes a = doc.getSection(doc.getSectionIndex(from > 0 ? from - 1 : 0)).getAttributes();
        doc.remove(from, to - from);
        doc.insertString(from, s, a);
        cursor = from + s.length();
        selStart = cursor;
    }

    /**
     * Gets the cursor position.
     * @return the position in the text
     */
    public int getCursorPos() {
        return cursor;
    }

    /**
     * Gets the other end of the selection; it is at the cursor when nothing is selected.
     * @return the position in the text
     */
    public int getSelectionStart() {
        return selStart;
    }

    /**
     * Moves the cursor.
     * @param pos the new position, limited to the text
     * @param select true to extend the selection to it, false to drop the selection
     */
    public void setCursorPos(int pos, boolean select) {
        // The position is clamped to 0..length. With select true, selStart stays put, so the
        // selection may end up before or after the cursor.
        cursor = Math.max(0, Math.min(pos, getText().length()));
        if (!select) {
            selStart = cursor;
        }
    }

    /**
     * Gets the text position at a point of the box: the row from the height of the point, the
     * column from its distance to the left side, with the rows sharing the height of the box and
     * the characters the width of its longest row.
     * @param p the point
     * @param clamp true to take the nearest position for a point outside the box
     * @return the position, or -1 for a point outside the box when not clamping
     */
    public int determinePosition(beldetia.struc.DPoint3 p, boolean clamp) {
        // Take the bounding box of all corners, so the result does not depend on which corner is
        // where.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < getPointCount(); ++i) {
            beldetia.struc.DPoint3 c = getPoint(i).getLocation();
            minX = Math.min(minX, c.x);
            maxX = Math.max(maxX, c.x);
            minY = Math.min(minY, c.y);
            maxY = Math.max(maxY, c.y);
        }
        boolean inside = p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
        if (!inside && !clamp) {
            return -1;
        }
        // The -1 limit keeps trailing empty rows, so text ending in a newline has an empty last
        // row. Empty text gives one row.
        String[] rows = getText().split("\n", -1);
        // Starting at 1 keeps the character width finite when every row is empty.
        int longest = 1;
        for (String r : rows) {
            longest = Math.max(longest, r.length());
        }
        double rowHeight = (maxY - minY) / rows.length;
        double charWidth = (maxX - minX) / longest;
        // Rows are counted from maxY, so row 0 is at the largest y. A box with zero height puts
        // every point on row 0.
        int row = rowHeight > 0 ? (int) ((maxY - p.y) / rowHeight) : 0;
        row = Math.max(0, Math.min(rows.length - 1, row));
        // Rounding puts a point past a character's middle after it. For example, width 100 and
        // longest row 10 give charWidth 10; an offset of 37 gives column 4.
        int col = charWidth > 0 ? (int) Math.round((p.x - minX) / charWidth) : 0;
        int pos = 0;
        for (int i = 0; i < row; ++i) {
            // The +1 counts the newline that split removed.
            pos += rows[i].length() + 1;
        }
        return pos + Math.max(0, Math.min(rows[row].length(), col));
    }

    /**
     * The text of a box can be selected in it.
     * @return true
     */
    public boolean isInternalSelectable() {
        return true;
    }

    /**
     * Gets the attributes of the character at the cursor (of the last
     * character at the end of the text).
     * @param mask the attributes to copy: {@link MTextAttributes#FAMILY}, ... bits
     * @return a copy of the selected attributes
     */
    public MTextAttributes getCurrentTextAttributes(int mask) {
        // At the end of the text, use the character before the cursor. In empty text pos is -1,
        // which is clamped to 0.
        int pos = cursor < getText().length() ? cursor : cursor - 1;
        return doc.getSection(doc.getSectionIndex(Math.max(pos, 0))).getAttributes().copy(mask);
    }

    /**
     * Sets the horizontal alignment of the text.
     * @param a 0 left, 1 center, 2 right
     */
    public void setHorizontalAlignment(int a) {
        horizontalAlignment = a;
    }

    /**
     * Sets the vertical alignment of the text.
     * @param a 0 top, 1 center, 2 bottom
     */
    public void setVerticalAlignment(int a) {
        verticalAlignment = a;
    }

    /**
     * Sets whether the box is resized to fit its text when drawn.
     * @param b true to fit the text
     */
    public void setAutoSize(boolean b) {
        autoSize = b;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MTextBox(this);
    }
}
