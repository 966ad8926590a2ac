/*
 * Models a data Sgroup: a named data field attached to a set of atoms, holding its value as a list
 * of text lines plus display, query and placement settings. Text enters through setData or
 * readObject, which split it on newlines, and leaves through getData, getSubscript and
 * getLineOnScreen, which join or format those lines. The field position is stored as an x/y offset
 * from a placement origin, which is zero under absolute placement and otherwise derived from the
 * atom centroid or the first bracket of the parent group. setAbsoluteXY and getAbsoluteXY convert
 * between absolute and stored coordinates. The model fields are transient and are written and read
 * in one fixed order by the private writeObject/readObject pair.
 */
package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Vector;

public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = -3132191586564122343L;

    /**
     * The position of a string in this array is its context id, as used by getContextId and
     * setContext(int).
     */
    private static final String[] CONTEXTS = new String[]{
        "Atom", "Bond", "Single Bond", "Double Bond", "Fragment", "Group (Selection)"
    };

    /**
     * unspecified data.
     */
    public static final int DT_UNSPEC = 0;

    /**
     * formatted data.
     */
    public static final int DT_FORMATTED = 1;

    /**
     * numeric data.
     */
    public static final int DT_NUMERIC = 2;

    /**
     * text data.
     */
    public static final int DT_TEXT = 3;

    /**
     * URL.
     */
    public static final int DT_URL = 4;

    /**
     * Marker value for displayedLines; when displayedLines equals it, hasBrackets returns false.
     */
    public static final int HIDDEN = -2;

    // MODEL FIELDS
    private transient String fieldName;
    /**
     * Holds one of the DT_ constants; an int field defaults to 0, which is DT_UNSPEC.
     */
    private transient int fieldType;
    private transient String units;
    private transient String queryCode;
    private transient String queryOp;
    private transient double xCoordinate;
    private transient double yCoordinate;
    private transient boolean dataDetached;
    private transient boolean unitDisplayed;
    private transient boolean absolutePlacement;
    private transient int displayedChars;
    private transient int displayedLines;
    private transient char tag;
    private transient int pos;
    /**
     * Field initializers do not run during deserialization, so this is null on a deserialized
     * object until parseLines recreates it.
     */
    private transient Vector<String> dataLines = new Vector<String>();
    private transient String context;
    /**
     * Scratch buffer for getLineOnScreen, created on first use and reused; callers get a separate
     * String from toString.
     */
    private StringBuffer sb;

    public DataSgroup(Molecule mol) {
        // Passes 10 as the Sgroup type code; the defaults below give an empty field name, a blank
        // tag (no tag prefix on screen), and detached data with absolute placement, so coordinates
        // are stored as given.
        super(mol, 10); // data Sgroup type
        fieldName = "";
        tag = ' ';
        dataDetached = true;
        absolutePlacement = true;
    }

    public DataSgroup(DataSgroup sgroup, Molecule molecule, Sgroup parentSgroup, int[] atoms) {
        // The atom indices go to the superclass; the three-argument constructor passes null for
        // them.
        super(sgroup, molecule, parentSgroup, atoms);
        this.fieldName = sgroup.fieldName;
        this.fieldType = sgroup.fieldType;
        this.units = sgroup.units;
        this.queryCode = sgroup.queryCode;
        this.queryOp = sgroup.queryOp;
        this.xCoordinate = sgroup.xCoordinate;
        this.yCoordinate = sgroup.yCoordinate;
        this.dataDetached = sgroup.dataDetached;
        this.unitDisplayed = sgroup.unitDisplayed;
        this.absolutePlacement = sgroup.absolutePlacement;
        this.displayedChars = sgroup.displayedChars;
        this.displayedLines = sgroup.displayedLines;
        this.tag = sgroup.tag;
        this.pos = sgroup.pos;
        // The data line list is copied from the source, so a change to the lines of one group
        // does not show in the other.
        this.dataLines = new Vector<String>(sgroup.dataLines);
        this.context = sgroup.context;
    }

    public DataSgroup(DataSgroup sgroup, Molecule molecule, Sgroup parentSgroup) {
        this(sgroup, molecule, parentSgroup, null);
    }

    @Override
    protected Sgroup cloneSgroup(Molecule molecule, Sgroup parentSgroup, int[] atoms) {
        return new DataSgroup(this, molecule, parentSgroup, atoms);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String str) {
        context = str;
    }

    public int getContextId() {
        // indexOf compares with equals, so a null context or any string not in CONTEXTS, including
        // one differing only in case, gives -1.
        return Arrays.asList(CONTEXTS).indexOf(context);
    }

    public void setContext(int ctxId) {
        // An id outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        context = CONTEXTS[ctxId];
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String x) {
        this.fieldName = x;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int ftype) {
        this.fieldType = ftype;
    }

    public void setFieldType(String type) {
        // Only the exact one-letter codes F, T, N and U are mapped; null or any other string
        // leaves the current field type unchanged.
        if (type != null) {
            if (type.equals("F")) {
                setFieldType(DT_FORMATTED);
            } else if (type.equals("T")) {
                setFieldType(DT_TEXT);
            } else if (type.equals("N")) {
                setFieldType(DT_NUMERIC);
            } else if (type.equals("U")) {
                setFieldType(DT_URL);
            }
        }
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String u) {
        this.units = u;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String query) {
        this.queryCode = query;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    public double getX() {
        return xCoordinate;
    }

    public void setX(double x) {
        this.xCoordinate = x;
    }

    public double getY() {
        return yCoordinate;
    }

    public void setY(double y) {
        this.yCoordinate = y;
    }

    /**
     * Sets the absolute coordinates of the field.
     *
     * @param p absolute coordinates
     * @see #setAbsoluteXY(double,double)
     */
    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    /**
     * Sets the absolute coordinates of the field, storing them relative to the placement origin.
     */
    public void setAbsoluteXY(double x, double y) {
        // Any explicit placement marks the data as detached, whichever placement mode is active.
        dataDetached = true;
        if (absolutePlacement) {
            xCoordinate = x;
            yCoordinate = y;
        } else {
            // Stores the offset from the origin so getAbsoluteXY can add it back: with origin (1,
            // 2) and target (3, 5), the stored values are (2, 3).
            DPoint3 origin = new DPoint3();
            getPlacementOrigin(origin);
            xCoordinate = x - origin.x;
            yCoordinate = y - origin.y;
        }
    }

    /**
     * Returns absolute coordinates of the field.
     */
    public DPoint3 getAbsoluteXY() {
        // Under absolute placement the origin is (0, 0), so the result equals the stored
        // coordinates.
        DPoint3 origin = new DPoint3();
        getPlacementOrigin(origin);
        origin.x += xCoordinate;
        origin.y += yCoordinate;
        return origin;
    }

    /**
     * Computes the origin of the field coordinate system.
     */
    public void getPlacementOrigin(DPoint3 r) {
        // Zeroed first so the caller gets (0, 0, 0) under absolute placement, or when there are no
        // atoms and no brackets.
        r.x = r.y = r.z = 0;
        if (isAbsolutePlacement()) {
            return;
        }
        if (getAtomCount() != 0) {
            getObjectsMiddle(r);
        } else {
            // Without atoms the origin comes from the brackets of the parent group, or of this
            // group when it has no parent.
            Sgroup parent = getParentSgroup() != null ? getParentSgroup() : this;
            if (parent.getBracketCount() != 0) {
                // offset from the second point of the first bracket
                MBracket br = parent.getBrackets().get(0);
                DPoint3 rr = br.getPoint(1).getLocation();
                // Fixed offset right of and below the bracket's second point: a point at (2, 1)
                // gives an origin of (2.154, 0.692).
                r.x = rr.x + 0.154;
                r.y = rr.y - 0.308;
                r.z = rr.z;
            }
        }
    }

    /**
     * Gets location of the centroid of the atoms.
     */
    public void getObjectsMiddle(DPoint3 r) {
        // Averages only x and y, leaving z at 0; with no atoms the division is skipped and the
        // result stays (0, 0).
        r.x = r.y = r.z = 0.0;
        int natoms = getAtomCount();
        for (int k = 0; k < natoms; ++k) {
            MolAtom atom = getAtom(k);
            r.x += atom.getX();
            r.y += atom.getY();
        }
        if (natoms != 0) {
            r.x /= natoms;
            r.y /= natoms;
        }
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean dataDetached) {
        this.dataDetached = dataDetached;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean unitDisplayed) {
        this.unitDisplayed = unitDisplayed;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean absolutePlacement) {
        this.absolutePlacement = absolutePlacement;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int displayedChars) {
        this.displayedChars = displayedChars;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int lines) {
        this.displayedLines = lines;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getData() {
        return glueData(dataLines);
    }

    private String glueData(Vector<String> dataLines) {
        // Lines are joined with a newline between each pair, so getData on lines parsed by setData
        // gives back the original string.
        if (dataLines.size() == 0) {
            return "";
        }
        if (dataLines.size() == 1) {
            return dataLines.elementAt(0);
        }
        StringBuilder sb = new StringBuilder(dataLines.size() * 50);
        for (int i = 0; i < dataLines.size(); ++i) {
            sb.append(dataLines.elementAt(i));
            sb.append('\n');
        }
        // Drops the newline added after the last line: ["a", "b"] becomes "a\n" plus "b\n", then
        // "a\nb".
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public void setData(String data) {
        parseLines(data);
    }

    /**
     * Splits up string to lines.
     */
    private void parseLines(String data) {
        // Needed because readObject calls setData before any initializer has created the list.
        if (dataLines == null) {
            dataLines = new Vector<String>();
        }
        dataLines.removeAllElements();
        int i = 0;
        // Each newline ends a line, and the text after the last newline is always added, so "a\nb"
        // gives two lines, "a\n" gives "a" and an empty line, and "" gives a single empty line;
        // null data throws NullPointerException.
        int ii = data.indexOf('\n', i);
        while (ii != -1) {
            dataLines.addElement(data.substring(i, ii));
            i = ii + 1;
            ii = data.indexOf('\n', i);
        }
        int len = data.length();
        dataLines.addElement(data.substring(i, len));
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    public String getDataLine(int lineNumber) {
        // An index outside the list throws ArrayIndexOutOfBoundsException, as does setDataLine.
        return dataLines.elementAt(lineNumber);
    }

    public void setDataLine(int lineno, String dataLine) {
        dataLines.setElementAt(dataLine, lineno);
    }

    public void addDataLine(String dataline) {
        dataLines.addElement(dataline);
    }

    /**
     * Get a data field line as it appears on the screen.
     */
    public String getLineOnScreen(int lineno) {
        if (sb == null) {
            sb = new StringBuffer(300);
        }
        int lineCount = getDataLineCount();
        int displLines = getDisplayedLines();
        boolean needEllipsisAtTheEnd = false;
        boolean chopped = false;
        sb.setLength(0);
        // A line number past the end yields an empty string rather than an exception.
        if (getDataLineCount() <= lineno) {
            return sb.toString();
        }
        String line = getDataLine(lineno);
        sb.append(line);
        //
        // clip to amount of lines given in displLines
        //
        if (displLines != 0 && lineCount > displLines) {
            lineCount = displLines;
            // ellipsis at the end is missing, add it
            needEllipsisAtTheEnd = true;
        }
        // chop the line length to the charlimit
        if (getDisplayedChars() != 0 && sb.length() > getDisplayedChars()) {
            sb.setLength(Math.max(0, getDisplayedChars()));
            sb.append("...");
            // neednot to append ellipsis anymore because it is cut here
            chopped = true;
        }
        //
        // line 0 is a bit different
        //
        if (lineno == 0) {
            char theTag = getTag();
            if (theTag != ' ') {
                sb.insert(0, '='); // place equation sign
                sb.insert(0, theTag); // place the tag
            }
            String queryOp = getQueryOp();
            if (queryOp != null) {
                sb.insert(0, ' '); // space
                sb.insert(0, queryOp);
            }
            String units = getUnits();
            if (isUnitDisplayed() && units != null) { // then place units info at the end of the first line
                sb.append(' '); // space
                sb.append(units);
            }
        }
        //
        // now the line is all put together, we can decide to append ellipsis
        //
        if (lineno == lineCount - 1 && needEllipsisAtTheEnd && !chopped) {
            sb.append("...");
        }
        return sb.toString();
    }

    @Override
    public boolean hasBrackets() {
        // Brackets are shown unless the displayed line count is set to HIDDEN.
        return displayedLines != HIDDEN;
    }

    @Override
    public boolean isTotalSelected(MoleculeGraph g) {
        if (g == null) {
            return false;
        }
        int atomNum = getAtomCount();
        int i = 0;
        // Stops at the first atom not found in g; the group counts as fully selected only when
        // every atom was found, which holds trivially for a group with no atoms.
        while (i < atomNum && g.indexOf(getAtom(i)) != -1) {
            ++i;
        }
        return i == atomNum;
    }

    @Override
    public String getSubscript() {
        String value;
        // With fieldName "pH" and lines "7" and "8", the result is "pH = 7..."; a query operator
        // replaces the equals sign.
        if (dataLines.size() == 0) {
            value = "n/a";
        } else if (dataLines.size() == 1) {
            value = dataLines.elementAt(0);
        } else {
            value = dataLines.elementAt(0) + "...";
        }
        if (queryOp != null) {
            return fieldName + " " + queryOp + " " + value;
        }
        return fieldName + " = " + value;
    }

    @Override
    protected void transformByParent(CTransform3D transform3d, boolean revFlag) {
        // Only the stored x/y offset is transformed, with z set to 0; the transformed values
        // replace the stored ones directly.
        DPoint3 tmp = new DPoint3();
        tmp.x = getX();
        tmp.y = getY();
        tmp.z = 0; // X and Y coordinates only
        transform3d.transform(tmp);
        setX(tmp.x);
        setY(tmp.y);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The leading version byte and the field order must match readObject exactly.
        out.writeByte(1); // version 1
        out.writeBoolean(absolutePlacement);
        out.writeObject(getData());
        out.writeBoolean(dataDetached);
        out.writeInt(displayedChars);
        out.writeInt(displayedLines);
        out.writeObject(fieldName);
        out.writeInt(fieldType);
        out.writeInt(pos);
        out.writeObject(queryCode);
        out.writeObject(queryOp);
        out.writeChar(tag);
        out.writeBoolean(unitDisplayed);
        out.writeObject(units);
        out.writeDouble(xCoordinate);
        out.writeDouble(yCoordinate);
        out.writeObject(context);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Streams written with a newer version number are rejected rather than misread.
        if (version > 1) {
            throw new IOException("Cannot deserialize data Sgroup with future version (" + version + ")");
        }
        this.absolutePlacement = in.readBoolean();
        // Going through setData rebuilds the line list, which is null at this point.
        setData((String) in.readObject());
        this.dataDetached = in.readBoolean();
        this.displayedChars = in.readInt();
        this.displayedLines = in.readInt();
        this.fieldName = (String) in.readObject();
        this.fieldType = in.readInt();
        this.pos = in.readInt();
        this.queryCode = (String) in.readObject();
        this.queryOp = (String) in.readObject();
        this.tag = in.readChar();
        this.unitDisplayed = in.readBoolean();
        this.units = (String) in.readObject();
        this.xCoordinate = in.readDouble();
        this.yCoordinate = in.readDouble();
        // Streams of version 0 have no context entry, so context stays null for them.
        if (version >= 1) {
            this.context = (String) in.readObject();
        }
    }
}
