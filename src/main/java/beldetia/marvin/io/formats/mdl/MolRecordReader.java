/*
 * Splits an MDL-style text stream into records, one per nextRecord or skipRecord call, and picks
 * the record kind from its first line: V2000 or V3000 reaction files, RGfiles, property-only SD
 * records or plain molfiles. Each branch consumes lines through readLine, which keeps currentLine
 * and currentColumn in step so readCountField can parse fixed-width counts, while putBackLine lets
 * a caller peek at a line and hand it back. Unless skipping, the text is copied into a shared
 * buffer and SD data items are collected into a property container. Flags set along the way (V3,
 * SDF, RGfile, reaction, compressed) feed getRecognizedFormat.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class MolRecordReader extends AbstractMRecordReader {
    /**
     * Paired with currentLine and saved and restored with it when readMol0 looks ahead;
     * putBackLine clears it.
     */
    private String previousLine = null;
    /**
     * Line most recently returned by this class's readLine; readCountField and the block readers
     * parse it. Lines read through super.readLine do not update it.
     */
    private String currentLine = null;
    /**
     * Character offset within currentLine where the next readCountField starts; readLine resets it
     * to 0.
     */
    private int currentColumn;
    private boolean inputIsRgfV2 = false;
    private boolean inputIsRxn = false;
    private boolean inputIsSDF = false;
    private boolean inputIsV3;
    /**
     * Set when an atom line is 10 or 14 characters long or a bond line is 5 characters long;
     * nothing here resets it, so once set it adds the "cs" prefix in getRecognizedFormat for every
     * later record.
     */
    private boolean inputIsCompressed = false;

    /**
     * The format reported by the stream only presets the reaction and SDF flags, e.g. "cssdf" or
     * "sdf..." sets inputIsSDF; nextRecord clears both flags after reading a first line, so these
     * values count only until the first record is read.
     */
    public MolRecordReader(final InputStream inputStream, final String formatOptions)
            throws IOException {
        super(inputStream, formatOptions);
        String format = this.getMolInputStream().getFormat();
        if (format != null) {
            this.inputIsRxn = format.startsWith("rxn");
            this.inputIsSDF = format.startsWith("sdf") || format.equals("cssdf");
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return this.nextRecord(false);
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return this.nextRecord(true);
    }

    /**
     * Reads one record starting at the current position and returns it with its start offset, line
     * count, text and properties, or null at end of input or when the record is incomplete. When
     * skip is true no text or properties are gathered (both stay null) and the CTAB reader skips
     * lines instead of copying them.
     */
    private MRecord nextRecord(final boolean skip)
            throws MRecordParseException, IOException {
        // A null buffer is the signal to readHeader and readCtab not to copy lines, so the same
        // code serves reading and skipping.
        final StringBuffer record = skip ? null : new StringBuffer();
        final long beginPos = this.getFilePointer();
        final int beginLineCount = this.getLineCount();
        final String firstLine = this.readLine();
        if (firstLine == null) {
            return null;
        }
        // Flags from the previous record are cleared here so each record is classified afresh; the
        // V3 and compressed flags are instead set by the readers below.
        this.inputIsRgfV2 = false;
        this.inputIsRxn = false;
        this.inputIsSDF = false;
        final MPropertyContainer props = skip ? null : new MPropertyContainer();
        final boolean completeRecord;
        if (firstLine.startsWith("$RXN")) {
            // The first line is handed back in every branch because each reader expects to read
            // and check it itself.
            this.putBackLine();
            this.inputIsRxn = true;
            if (firstLine.startsWith("$RXN V3000")) {
                completeRecord = this.readRxnV3(record);
            } else {
                completeRecord = this.readRxnV2(record);
                // A V2000 reaction stops on the line after its last molecule; handing it back lets
                // tryReadingSDFProps see it as a property header or "$$$$".
                if (completeRecord && this.currentLine != null) {
                    this.putBackLine();
                }
            }
            if (completeRecord) {
                this.tryReadingSDFProps(props);
            }
        } else if (firstLine.startsWith("$MDL ")) {
            this.putBackLine();
            this.inputIsRgfV2 = true;
            completeRecord = this.readRgfV2(record, props, true);
        } else if (firstLine.startsWith(">  <")) {
            if (record != null) {
                record.append(
                        "\n  Marvin  10020809352D\n\n  0  0  0  0  0  0            999 V2000\nM  END\n");
            }
            this.putBackLine();
            completeRecord = this.tryReadingSDFProps(props);
        } else {
            this.putBackLine();
            completeRecord = this.readMol0(record, props);
        }
        // endMolecule must run only after the record's last line has been read, since it takes the
        // end offset from the current file pointer.
        return completeRecord ?
                this.endMolecule(record != null ? record.toString() : null, props,
                        beginPos, beginLineCount) :
                null;
    }

    /**
     * SDF wins over RGfile, which wins over reaction, which wins over plain molfile; the V3 suffix
     * is not used for RGfiles. Example: a compressed SD file with V3000 tables gives "cs" +
     * "sdf:V3" = "cssdf:V3".
     */
    public String getRecognizedFormat() {
        String format;
        if (this.inputIsSDF) {
            format = this.inputIsV3 ? "sdf:V3" : "sdf";
        } else if (this.inputIsRgfV2) {
            format = "rgf";
        } else if (this.inputIsRxn) {
            format = this.inputIsV3 ? "rxn:V3" : "rxn";
        } else {
            format = this.inputIsV3 ? "mol:V3" : "mol";
        }
        return this.inputIsCompressed ? "cs" + format : format;
    }

    /**
     * Closes the record in the base reader; the int array it returns is stored in the MRecord
     * together with the begin/end offsets, so this must be called once per returned record.
     */
    private MRecord endMolecule(
            final String record, final MPropertyContainer props,
            final long beginPos, final int beginLineCount) {
        final int[] cposA = this.endRecord(record == null);
        final long endPos = this.getFilePointer();
        return new MRecord(beginPos, endPos, beginLineCount, record, props, cposA);
    }

    /**
     * Every line read through this override becomes currentLine and resets the column to 0, which
     * the fixed-width count parsing relies on.
     */
    protected String readLine() throws IOException {
        final String line = super.readLine();
        this.currentLine = line;
        this.currentColumn = 0;
        return line;
    }

    /**
     * After the base reader takes the line back, both previousLine and currentLine are null here,
     * so callers that test currentLine after this call see null.
     */
    protected void putBackLine() throws IOException {
        super.putBackLine();
        this.previousLine = null;
        this.currentLine = this.previousLine;
    }

    /**
     * Reads a plain molfile: header, connection table, V3000 blocks when present, then any SD data
     * items. Returns false if the header or counts line is missing.
     */
    private boolean readMol0(
            final StringBuffer record, final MPropertyContainer props)
            throws MRecordParseException, IOException {
        final Object[] header = this.readHeader(record);
        if (header == null) {
            return false;
        } else {
            int molVersion = this.readCtab(record, header);
            if (molVersion < 0) {
                return false;
            }
            if (molVersion == 3) {
                // For a V3000 table currentLine already holds the line after "M  END"; further
                // BEGIN/END blocks are copied and then an end line is required.
                this.currentLine = this.readBlocksV3(record, this.currentLine);
                this.checkEnd(record);
            }
            // Null means the input ended right after the structure, which still counts as a
            // complete record.
            if (this.currentLine == null) {
                return true;
            }
            this.putBackLine();
            // Looks past blank lines for the next non-blank one; if it is end of input, "$$$$" or
            // a data header, the blank lines are consumed and that line is handed back for
            // tryReadingSDFProps. Otherwise the stream and line state are rewound so the blank
            // lines stay with the next record. The mark limit of 255 is the most read-ahead the
            // rewind is asked to cover.
            if (this.getMolInputStream().markSupported()) {
                final String savedCLine = this.currentLine;
                final String savedPLine = this.previousLine;
                final int savedCPos = this.currentColumn;
                this.getMolInputStream().mark(255);
                String nextLine;
                for (nextLine = this.readLine();
                     nextLine != null && nextLine.trim().equals("");
                     nextLine = this.readLine()) {}
                if (nextLine == null ||
                        nextLine.startsWith("$$$$") ||
                        isSDFHeader(nextLine)) {
                    this.putBackLine();
                } else {
                    this.getMolInputStream().reset();
                    this.currentLine = savedCLine;
                    this.previousLine = savedPLine;
                    this.currentColumn = savedCPos;
                }
            }
            this.tryReadingSDFProps(props);
            return true;
        }
    }

    /**
     * Reads a V2000 reaction: the "$RXN" line, two more header lines, one further line, the counts
     * line and then one "$MOL" block per molecule. Returns false if the first three lines are
     * missing or the first is not "$RXN"; any later problem throws.
     */
    private boolean readRxnV2(final StringBuffer record)
            throws MRecordParseException, IOException {
        String line;
        final String[] firstLines = new String[3];
        for (int i = 0; i < 3; i++) {
            line = this.readLine();
            firstLines[i] = line;
            if (line == null) {
                return false;
            }
        }
        if (!firstLines[0].startsWith("$RXN")) {
            /* first line must be "$RXN" */
            return false;
        }
        for (int i = 0; i < firstLines.length; i++) {
            appendLine(record, firstLines[i]);
        }
        appendLine(record, this.readLine());
        final String countsLine = this.readLine();
        // Counts are parsed from currentLine, which now holds the counts line.
        this.currentColumn = 0;
        final int reactants, products, agents;
        try {
            // Each count is a 3-character field. Example: "  2  1" gives reactants 2, products 1,
            // and agents 0 because the line is too short for a third field, so numMols is 3.
            reactants = this.readCountField(3);
            products = this.readCountField(3);
            agents = this.readCountField(3);
        } catch (NumberFormatException x) {
            throw new MRecordParseException(this.getPosition(), "Invalid counts line");
        }
        appendLine(record, countsLine);
        // A negative agent count is treated as none.
        final int numMols = reactants + products + (agents > 0 ? agents : 0);
        for (int i = 0; i < numMols; i++) {
            // readCtab can stop with a "$MOL" line already in currentLine, so it is used directly
            // instead of reading another line.
            final String line1 = this.currentLine;
            if (line1 != null && line1.startsWith("$MOL")) {
                appendLine(record, line1);
            } else {
                line = this.readLine();
                if (line == null) {
                    throw new MRecordParseException(this.getPosition(),
                            "Unexpected end of Rxnfile before " +
                                    (i < reactants ?
                                            "reactant " + (i + 1) :
                                            "product " + (i - reactants + 1)));
                } else if (!line.startsWith("$MOL")) {
                    throw new MRecordParseException(this.getPosition(),
                            "Unexpected line in Rxnfile ($MOL expected)");
                }
                appendLine(record, line);
            }
            final Object[] header = this.readHeader(record);
            if (header == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Unexpected end of Rxnfile");
            }
            final int molVersion = this.readCtab(record, header);
            // Reset because the column after the counts fields of the molecule would otherwise
            // carry over.
            this.currentColumn = 0;
            if (molVersion < 0) {
                throw new MRecordParseException(this.getPosition(),
                        "Reactant or product in bad format");
            }
        }
        return true;
    }

    /**
     * Reads a V3000 reaction: "$RXN V3000", two header lines, one further line, a required "M  V30
     * COUNTS " line and then the BEGIN/END blocks, which must be followed by "M  END" or "$MOL".
     */
    private boolean readRxnV3(final StringBuffer record)
            throws MRecordParseException, IOException {
        String line;
        final String[] firstLines = new String[3];
        for (int i = 0; i < 3; i++) {
            // super.readLine leaves currentLine unchanged, so these first three lines are not
            // visible to readCountField.
            line = super.readLine();
            firstLines[i] = line;
            if (line == null) {
                return false;
            }
        }
        if (!firstLines[0].startsWith("$RXN V3000")) {
            /* first line must be "$RXN V3000" */
            return false;
        }
        for (int i = 0; i < firstLines.length; i++) {
            appendLine(record, firstLines[i]);
        }
        appendLine(record, this.readLine());
        final String countsLine = this.readLine();
        if (countsLine == null || !countsLine.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(this.getPosition(),
                    "COUNTS line expected");
        }
        appendLine(record, countsLine);
        String nextLine = this.readLine();
        nextLine = this.readBlocksV3(record, nextLine);
        if (nextLine == null) {
            throw new MRecordParseException(this.getPosition(),
                    "Unexpected end of file");
        }
        this.checkEnd(record);
        // The line after the end line belongs to what follows the reaction, such as a data header,
        // so it is handed back.
        if (this.currentLine != null) {
            this.putBackLine();
        }
        return true;
    }

    /**
     * Copies each "M  V30 BEGIN <id>" block through its matching "M  V30 END <id>" line and
     * returns the first line after the blocks that is not a BEGIN line, or null at end of input.
     * Blocks nested inside with other ids are copied as ordinary lines.
     */
    private String readBlocksV3(final StringBuffer record, String nextLine)
            throws MRecordParseException, IOException {
        while (nextLine != null &&
                nextLine.startsWith("M  V30 BEGIN ")) {
            appendLine(record, nextLine);
            // The 13 characters skipped are "M  V30 BEGIN "; the id ends at the next space, so "M
            // V30 BEGIN REACTANT" gives "REACTANT" and the end marker "M  V30 END REACTANT".
            String blockID = nextLine.substring(13).trim();
            int sp = blockID.indexOf(' ');
            if (sp > 0) {
                blockID = blockID.substring(0, sp);
            }
            final String endStr = "M  V30 END " + blockID;
            do {
                nextLine = this.readLine();
                if (nextLine != null) {
                    appendLine(record, nextLine);
                }
            } while (nextLine != null && !nextLine.startsWith(endStr));
            if (nextLine == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Premature end of V3 file in " + blockID + "block");
            }
            nextLine = this.readLine();
        }
        return nextLine;
    }

    /**
     * Reads an RGfile: "$MDL" line, "$MOL", "$HDR", the molfile header, "$END HDR", "$CTAB", the
     * root structure or reaction, "$END CTAB", then zero or more "$RGP" sections and finally "$END
     * MOL". A missing "$END MOL" still returns true, but then no data items are read.
     */
    private boolean readRgfV2(
            final StringBuffer record, final MPropertyContainer props, final boolean readProps)
            throws MRecordParseException, IOException {
        String line;
        final String[] firstLines = new String[3];
        for (int i = 0; i < 3; i++) {
            line = super.readLine();
            firstLines[i] = line;
            if (line == null) {
                return false;
            }
        }
        if (!firstLines[0].startsWith("$MDL ")) {
            /* first line must be "$MDL" */
            return false;
        }
        if (!firstLines[1].equals("$MOL") || !firstLines[2].equals("$HDR")) {
            // A "$MDL" line not followed by "$MOL" and "$HDR" is rejected with a plain IOException
            // rather than a parse exception.
            throw new IOException("Not in MDL RGfile format");
        }
        for (int i = 0; i < firstLines.length; i++) {
            appendLine(record, firstLines[i]);
        }
        final Object[] header = this.readHeader(record);
        for (int i = 0; i < 2; i++) {
            line = super.readLine();
            firstLines[i] = line;
            if (line == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Unexpected end of RGfile");
            }
            appendLine(record, line);
        }
        if (!firstLines[0].equals("$END HDR") || !firstLines[1].equals("$CTAB")) {
            throw new MRecordParseException(this.getPosition(), "Bad RGfile");
        }
        // Peeks at the first line of the root structure to choose between a reaction and a single
        // connection table.
        final String line2 = this.readLine();
        this.putBackLine();
        if (line2.equals("$RXN")) {
            this.readRxnV2(record);
            // After a reaction root, any "M  LOG" lines are copied until the first other line,
            // which must be "$END CTAB".
            while (true) {
                line = this.currentLine;
                if (line == null) {
                    throw new MRecordParseException(this.getPosition(),
                            "Unexpected end of RGfile after the root structure (a reaction)");
                }
                appendLine(record, line);
                if (!line.startsWith("M  LOG")) {
                    break;
                }
                this.readLine();
            }
        } else {
            if (this.readCtab(record, header) < 0) {
                throw new MRecordParseException(this.getPosition(),
                        "Root structure in bad format");
            }
            line = this.currentLine;
            if (line == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Unexpected end of RGfile after the root structure");
            }
            appendLine(record, line);
        }
        if (!line.equals("$END CTAB")) {
            throw new MRecordParseException(this.getPosition(), "Bad RGfile");
        }
        String line3 = super.readLine();
        // Each R-group section is "$RGP", one line after it, any number of "$CTAB" ... "$END CTAB"
        // members, and "$END RGP".
        while (line3 != null && line3.equals("$RGP")) {
            appendLine(record, line3);
            line = super.readLine();
            if (line == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Unexpected end of RGfile");
            }
            appendLine(record, line);
            line3 = super.readLine();
            while (line3 != null && line3.equals("$CTAB")) {
                appendLine(record, line3);
                if (this.readCtab(record, header) < 0) {
                    throw new MRecordParseException(this.getPosition(),
                            "Rgroup in bad format");
                }
                line = this.currentLine;
                if (line == null || line.equals("$END CTAB")) {
                    appendLine(record, line);
                } else {
                    throw new MRecordParseException(this.getPosition(),
                            "Bad RGfile");
                }
                line3 = super.readLine();
            }
            if (line3 == null) {
                throw new MRecordParseException(this.getPosition(),
                        "Unexpected end of RGfile");
            }
            if (!line3.equals("$END RGP")) {
                throw new MRecordParseException(this.getPosition(),
                        "Bad RGfile");
            }
            appendLine(record, line3);
            line3 = super.readLine();
        }
        if (line3 == null || !line3.equals("$END MOL")) {
            return true;
        }
        appendLine(record, line3);
        // With readProps false the line after "$END MOL" is read and dropped instead of being
        // parsed as data items.
        if (readProps) {
            this.tryReadingSDFProps(props);
        } else {
            this.readLine();
        }
        return true;
    }

    /**
     * Reads SD data items up to "$$$$" into props and marks the input as SDF. Returns true when a
     * data block or a bare "$$$$" was read; an empty line or any other line is handed back and
     * false is returned.
     */
    boolean tryReadingSDFProps(final MPropertyContainer props)
            throws MRecordParseException, IOException {
        boolean readingSDF = false;
        String line = this.readLine();
        if (line != null) {
            final int llen = line.length();
            if (llen == 0) {
                this.putBackLine();
            } else if (isSDFHeader(line)) {
                String currentName = null;
                final StringBuffer lb = new StringBuffer();
                int contLinesNum = 0;
                // Lines are read through super.readLine, so currentLine keeps the first header
                // line while the block is read.
                while (line != null && !line.startsWith("$$$$")) {
                    if (isSDFHeader(line)) {
                        // A new header closes the previous item. Value lines are joined with '\n'
                        // and one trailing newline is removed, so the lines "12.5" and "" give
                        // "12.5".
                        if (currentName != null && props != null) {
                            // we just finished reading a property
                            final int len = lb.length();
                            if (len > 0 && lb.charAt(len - 1) == '\n') {
                                lb.setLength(len - 1);
                            }
                            MDLRecordReaderUtil.setMProp(props, currentName, lb.toString());
                        }
                        lb.setLength(0);
                        currentName = null;
                        contLinesNum = 0;
                        // new property name
                        if (line.indexOf('<') != -1) {
                            int b = line.indexOf('<') + 1;
                            if (b > 0) {
                                final int e = line.indexOf('>', b);
                                if (e > b) {
                                    currentName = line.substring(b, e);
                                }
                            }
                        } else {
                            int b = line.indexOf("DT");
                            if (b > 0) {
                                int e = line.indexOf(' ', b);
                                if (e < 0) {
                                    e = line.length();
                                }
                                if (e > b) {
                                    currentName = line.substring(b, e);
                                }
                            }
                        }
                    } else {
                        if (contLinesNum > 0) {
                            lb.append('\n');
                        }
                        lb.append(line);
                        ++contLinesNum;
                    }
                    line = super.readLine();
                }
                // finished property block
                if (props != null) {
                    if (currentName != null) {
                        final int len = lb.length();
                        if (len > 0 && lb.charAt(len - 1) == '\n') {
                            lb.setLength(len - 1);
                        }
                    }
                    // The last item before "$$$$" or end of input is stored here, since no further
                    // header closes it.
                    MDLRecordReaderUtil.setMProp(props, currentName, lb.toString());
                }
                readingSDF = true;
            } else {
                if (line.startsWith("$$$$")) {
                    /* empty record */
                    readingSDF = true;
                } else {
                    // The base putBackLine is used so currentLine still holds this line.
                    super.putBackLine();
                }
            }
            if (readingSDF) {
                this.inputIsSDF = true;
            }
        }
        return readingSDF;
    }

    /**
     * Reads the three molfile header lines and returns them in a three-element array, or null if
     * input ends first. Elements 0 and 2 hold the first and third lines; element 1 holds the
     * dimension digit from the second line when that line has 'D' at index 21. Example: "2D" at
     * index 20 gives 2, and a digit above 3 gives -1. Nothing is stored or copied when record is
     * null.
     */
    private Object[] readHeader(final StringBuffer record)
            throws IOException {
        final Object[] header = new Object[3];
        for (int i = 0; i < 3; i++) {
            final String line = this.readLine();
            if (line == null) {
                return null;
            }
            if (record != null) {
                if (i == 0 || i == 2) {
                    header[i] = line;
                } else if (i == 1) {
                    if (line.length() >= 22 && line.charAt(21) == 'D') {
                        int d = line.charAt(20) - '0';
                        if (d > 3) {
                            d = -1;
                        }
                        header[1] = new Integer(d);
                    }
                }
                appendLine(record, line);
            }
        }
        return header;
    }

    /**
     * Reads a V2000 connection table and, when its properties block opens a V3000 table, that
     * table too. Returns 2 or 3 for the version and sets inputIsV3 to match, or -1 if there is no
     * counts line. Throws when lines run out inside the table.
     */
    private int readCtab(
            final StringBuffer record, final Object[] header)
            throws MRecordParseException, IOException {
        /* counts line */
        final String countsLine = this.readLine();
        if (countsLine == null) {
            return -1;
        }
        appendLine(record, countsLine);
        final int atomNum, bondNum, otherNum;
        try {
            // The first three 3-character fields give the line counts: "  5  4  0" means 5 atom
            // lines, 4 bond lines and 0 further lines.
            atomNum = this.readCountField(3);
            bondNum = this.readCountField(3);
            otherNum = this.readCountField(3);
        } catch (NumberFormatException x) {
            throw new MRecordParseException(this.getPosition(), "Invalid counts line");
        }
        if (atomNum == 0 && bondNum != 0) {
            throw new MRecordParseException(this.getPosition(),
                    "Molfile contains bonds but no atoms");
        }
        String line;
        if (record != null) {
            for (int i = 0; i < atomNum; i++) {
                line = this.readLine();
                if (line == null) {
                    throw new MRecordParseException(this.getPosition(),
                            "Premature end of cfile in CTAB");
                } else {
                    int llen = line.length();
                    if (llen == 10 || llen == 14)
                        this.inputIsCompressed = true;
                    appendLine(record, line);
                }
            }
            for (int i = 0; i < bondNum; i++) {
                line = this.readLine();
                if (line == null) {
                    throw new MRecordParseException(this.getPosition(),
                            "Premature end of cfile in CTAB");
                } else {
                    if (line.length() == 5)
                        this.inputIsCompressed = true;
                    appendLine(record, line);
                }
            }
            for (int i = 0; i < otherNum; i++) {
                line = this.readLine();
                if (line == null) {
                    throw new MRecordParseException(this.getPosition(),
                            "Premature end of cfile in CTAB");
                } else {
                    appendLine(record, line);
                }
            }
        } else {
            final int numbOfRecords = atomNum + bondNum + otherNum;
            // When skipping, all table lines are passed over in one loop since their kind does not
            // matter.
            for (int i = 0; i < numbOfRecords; i++) {
                final boolean skipped = this.skipLine();
                if (!skipped) {
                    throw new MRecordParseException(this.getPosition(),
                            "Premature end of cfile in CTAB");
                }
            }
        }
        final int molVersion = this.readPropertiesBlockV2(record);
        if (molVersion == 3) {
            this.readCtabV3(record);
            /* read line "M  END" */
            this.readLine();
            this.inputIsV3 = true;
            return molVersion;
        }
        this.inputIsV3 = false;
        return 2;
    }

    /**
     * Copies a V3000 table starting with the "M  V30 BEGIN CTAB" line already in currentLine; a
     * COUNTS line must follow, and lines are copied through "M  V30 END CTAB".
     */
    private void readCtabV3(final StringBuffer record)
            throws MRecordParseException, IOException {
        appendLine(record, this.currentLine);
        String line = this.readLine();
        if (line == null || !line.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(this.getPosition(),
                    "COUNTS line missing from V30 CTAB");
        }
        appendLine(record, line);
        while (line != null && !line.startsWith("M  V30 END CTAB")) {
            line = this.readLine();
            if (line == null) {
                throw new IOException("Premature end of file");
            }
            appendLine(record, line);
        }
    }

    /**
     * Returns 3 only when the first line after the V2000 table lines starts with "M  V30 BEGIN
     * CTAB"; every other path returns 2. Lines are copied until "M  END" (which is copied and then
     * read past), a line starting with '>' or "$$$$", a "$MOL" or "$DTYPE " line, or end of input;
     * the stopping line is left in currentLine.
     */
    private int readPropertiesBlockV2(final StringBuffer record)
            throws IOException {
        /*
         * Reads the unsupported properties block until the additional
         * properties block of SDfiles or the CTAB block of a RGfile
         * or the $$$$ end-of-record symbol
         */
        String line = this.readLine();
        if (line == null) {
            return 2;
        }
        while (!this.currentLine.equals("$$$$")) {
            if (this.currentLine.startsWith("M  V30 BEGIN CTAB")) {
                return 3;
            }
            while (!this.currentLine.startsWith("$MOL") &&
                    !this.currentLine.startsWith("$DTYPE ")) {
                if (this.currentLine.length() < 6) {
                    /* not enough to be a property */
                    appendLine(record, this.currentLine);
                } else {
                    line = this.currentLine.substring(0, 6);
                    if (line.startsWith(">") ||
                            line.startsWith("$$$$")) {
                        return 2;
                    }
                    if (line.equals("M  END")) {
                        appendLine(record, line);
                        line = this.readLine();
                        // A "$RXN" line after "M  END" is handed back for the reaction reader.
                        if (line != null && line.startsWith("$RXN")) {
                            this.putBackLine();
                        }
                        return 2;
                    }
                    appendLine(record, this.currentLine);
                }
                line = this.readLine();
                if (line == null) {
                    return 2; /* premature end of file error... */
                }
            }
            return 2;
        }
        return 2;
    }

    /**
     * Requires the line in currentLine to start with "M  END" or "$MOL", copies it and reads the
     * next line; a null currentLine (end of input) is accepted.
     */
    private void checkEnd(final StringBuffer record)
            throws MRecordParseException, IOException {
        if (this.currentLine != null) {
            if (this.currentLine.startsWith("M  END") ||
                    this.currentLine.startsWith("$MOL")) {
                appendLine(record, this.currentLine);
                this.readLine();
            } else {
                throw new MRecordParseException(this.getPosition(),
                        "Molfile does not end with M  END");
            }
        }
    }

    /**
     * Reads an integer field of the given width at the current column of
     * the current line, like "  4" for width 3, and advances the column.
     * Returns 0 for a short line or a blank field.
     */
    private int readCountField(final int width) {
        final int pos = this.currentColumn;
        // A short line returns 0 without moving the column, so later fields on that line also read
        // as 0.
        if (this.currentLine.length() < pos + width) {
            return 0;
        }
        boolean empty = true;
        for (int i = 0; i < width && empty; i++) {
            if (this.currentLine.charAt(pos + i) != ' ') {
                empty = false;
            }
        }
        if (empty) {
            this.currentColumn = pos + width;
            return 0;
        }
        final String tldata = this.currentLine;
        this.currentColumn = pos + width;
        // Example: for "  3  2" at column 0, width 3 parses "  3" as 3 and leaves the column at 3,
        // where the next call reads "  2". Non-numeric text throws NumberFormatException, which
        // the callers turn into "Invalid counts line".
        return Integer.parseInt(tldata.substring(pos, pos + width).trim());
    }

    private boolean goToWordStartV3() {
        final String tldata = this.currentLine;
        int pos = this.currentColumn;
        if (pos >= tldata.length()) {
            return false;
        }
        char c = tldata.charAt(pos);
        while ((c == ' ' || c == '\t') && pos < tldata.length() - 1) {
            c = tldata.charAt(++pos);
        }
        this.currentColumn = pos;
        return pos < tldata.length();
    }

    /**
     * A data header starts with '>' and either has a '<' whose name closes with '>' before any
     * further '<', e.g. ">  <NAME>" is a header but "> <a<b>" is not, or has no '<' at all and
     * contains "DT".
     */
    private static boolean isSDFHeader(final String line) {
        if (line.startsWith(">")) {
            if (line.indexOf('<') != -1) {
                final String s = line.substring(line.indexOf('<')).trim();
                if (s.length() != 0 && s.charAt(0) == '<') {
                    for (int k = 1; k < s.length(); k++) {
                        final char c = s.charAt(k);
                        if (c == '<') {
                            return false;
                        }
                        if (c == '>') {
                            return true;
                        }
                    }
                }
            } else if (line.indexOf("DT") != -1) {
                return true;
            }
        }
        return false;
    }
}
