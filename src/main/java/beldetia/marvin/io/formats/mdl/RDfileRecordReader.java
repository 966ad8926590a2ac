package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;

import java.io.IOException;
import java.io.InputStream;

public class RDfileRecordReader extends AbstractMRecordReader {

    private String header;



    /**
     * Reads the two header lines, $RDFILE with version 1 and then $DATM, and throws
     * MolFormatException when either is missing or the version is wrong. The two lines are kept in
     * header with '\n' after each.
     */
    public RDfileRecordReader(InputStream in, String charSet) throws IOException {
        super(in, charSet);

        StringBuffer headerBuffer = new StringBuffer();
        String secondLine = readLine();
        if (secondLine != null && secondLine.startsWith("$RDFILE ")) {
            // Drops the 8 characters of "$RDFILE " so that only the version text is left.
            secondLine = secondLine.substring(8);
            if (!secondLine.startsWith("1")) {
                throw new MolFormatException(
                        "Only version 1 RDfiles can be imported");
            }
        } else {
            throw new MolFormatException(
                    "RDfile does not start with a  valid $RDFILE line");
        }
        headerBuffer.append("$RDFILE ").append(secondLine);
        headerBuffer.append('\n');

        // The second header line must begin with "$DATM "; otherwise only its first 29 characters
        // and "..." go into the message.
        secondLine = readLine();
        if (secondLine == null || !secondLine.startsWith("$DATM ")) {
            throw new MolFormatException("invalid RDfile date line: \""
                    + (secondLine == null ? "" : abbreviateString(secondLine, 32)) + '\"');
        }

        headerBuffer.append(secondLine);
        headerBuffer.append('\n');
        header = headerBuffer.toString();
    }


    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * Builds the next MRecord instance.
     *
     * @param skip True if the molecule should not be read into the record
     *             text.
     * @return null if there are no more records.
     */
    private MRecord nextRecord(boolean skip)
            throws MRecordParseException, IOException {
        // Position and line count are taken before the first read, so the record covers its
        // starting line.
        long startPos = getFilePointer();
        int startLine = getLineCount();

        //The supported format of
        //A) regname (three alternative)
        //B) $RFMT or $MFMT
        //C) $DTYPE

        //A/B - Structure block
        String line = readLine();
        if (line == null) {
            return null;
        }
        // A record must begin with $MFMT, $RFMT or a registry line; any other text here ends
        // reading with an exception.
        if (!isValidStartingLine(line)) {
            throw new MRecordParseException(getPosition(),
                    "invalid record starting line: \""
                    + abbreviateString(line, 32)
                    + '\"');
        }
        // When skipping, sb stays null and appendLine gets null, so the record has no molecule
        // text.
        StringBuffer sb = skip ? null : new StringBuffer();
        int lineCount = 0;
        int flags = 0; //only for regno lines
        if (isRegnoLine(line)) {
            // Bit 1 of flags marks a record that begins with a registry line.
            flags = flags | 1;
        }
        appendLine(sb, line);
        ++lineCount;

        //C - RDF data block
        while ((line = readLine()) != null) {
            // The first $DTYPE line closes the structure block, and every property up to the next
            // record is read into propData.
            if (line.startsWith("$DTYPE ")) {
                MPropertyContainer propData = new MPropertyContainer();
                if (readRDFProps(line, propData) != null) {
                    // A non-null result is a line that belongs to the next record, so it is pushed
                    // back for the next call.
                    putBackLine();
                }
                return endMolecule(sb == null ? null : sb.toString(),
                        propData, startPos, startLine, flags);
            } else if (isValidStartingLine(line)) {
                // A new record begins with no property block, so its first line is put back and
                // this record ends with no properties.
                putBackLine();
                return endMolecule(sb == null ? null : sb.toString(),
                        null, startPos, startLine, flags);
            } else {
                appendLine(sb, line);
                ++lineCount;
            }
        }

        //it's not a problem if we have reached end of file in the property
        //block, but if we have not read anything from the datablock, what does
        //mean that we were at the and of the file when this method was called,
        //then we should return null
        if (lineCount != 0)
            return endMolecule(sb == null ? null : sb.toString(),
                    null, startPos, startLine, flags);
        else
            return null;
    }


    /**
     * Returns the $RDFILE and $DATM header lines read by the constructor.
     */
    @Override
    public String getHeaderAsString() {
        return header;
    }


    private static boolean isValidStartingLine(String line) {
        return line.startsWith("$MFMT") || line.startsWith("$RFMT")
                || isRegnoLine(line);
    }


    private static boolean isRegnoLine(String line) {
        return line.startsWith("$MIREG") || line.startsWith("$MEREG")
                || line.startsWith("$RIREG") || line.startsWith("$REREG");
    }


    /**
     * A record with molecule text always gets a property container, even an empty one. A skipped
     * record keeps null unless properties were read.
     */
    private MRecord endMolecule(String molText, MPropertyContainer propData,
                    long startPos, int startLine, int flags) {
        boolean empty = molText == null;
        int[] countLines = endRecord(empty);
        if (propData == null && !empty) {
            propData = new MPropertyContainer();
        }
        long endPos = getFilePointer();
        return new MRecord(startPos, endPos, startLine, molText, propData,
                countLines, flags);
    }


    /**
     * Reads $DTYPE/$DATUM pairs into propData. Returns the first line that is not $DTYPE, so the
     * caller can push it back, or null at end of input or after putting back a line.
     */
    private String readRDFProps(String line, MPropertyContainer propData)
                    throws IOException {
        //If the last value's last line ends with a  "+" (in other words: the
        //line is length 81 and the last character is "+"), than the next line
        //is deemed to be the values line, regardless of whether starts with
        //$DATUM or not.

        String secondLine = line;

        // If the line is empty and the next one is not $DTYPE, that line is put back and the empty
        // line is returned unread.
        if (secondLine != null && secondLine.equals("")) {
            //an empty line may precede the attribute name
            secondLine = readLine();
            if (secondLine != null && !secondLine.startsWith("$DTYPE ")) {
                putBackLine();
                secondLine = "";
            }
        }

        String name;
        String datum;
        StringBuffer valueBuffer;

        while (secondLine != null) {
            if (!secondLine.startsWith("$DTYPE ")) {
                return secondLine;
            }
            //of consecutive $DTYPE lines only the last one names the value
            do {
                // Substring(7) removes "$DTYPE ", which is 7 characters.
                name = secondLine.substring(7).trim();
                secondLine = readLine();
            } while (secondLine != null && secondLine.startsWith("$DTYPE "));

            if (secondLine == null) {
                break;
            }

            // A $DTYPE with no $DATUM after it ends property reading, and that line goes back to
            // the stream.
            if (!secondLine.startsWith("$DATUM ")) {
                putBackLine();
                return null;
            }

            datum = secondLine.substring(7).trim();
            // An 81-character line ending in '+' continues on the next line. The 80 characters
            // before the '+' are joined with no newline.
            boolean hasParts = secondLine.length() == 81
                    && secondLine.endsWith("+");
            // For a structure value the text on the $DATUM line is a format marker, so the value
            // is built only from the lines after it.
            boolean isStructure = datum.equals("$MFMT")
                    || datum.equals("$RFMT")
                    || datum.startsWith("$MFMT $MIREG ")
                    || datum.startsWith("$RFMT $RIREG ");
            if (!isStructure && hasParts) {
                //drop the trailing '+' continuation mark
                datum = datum.substring(0, datum.length() - 1);
            }
            //it is not sure that the attribute value will be in the $DATUM
            //line, so it is better to create an empty string buffer
            valueBuffer = new StringBuffer(isStructure ? "" : datum);

            //appending the rest of the lines as the attr value
            int valueLineNum = 0;
            secondLine = readLine();
            // The value ends at the next $DTYPE or at the start of a new record.
            while (secondLine != null
                   && !(secondLine.startsWith("$DTYPE ")
                        || secondLine.startsWith("$MFMT")
                        || secondLine.startsWith("$RFMT")
                        || secondLine.startsWith("$MIREG")
                        || secondLine.startsWith("$MEREG")
                        || secondLine.startsWith("$RIREG")
                        || secondLine.startsWith("$REREG"))) {
                // Trailing CR/LF pairs, in either order, or a single CR or LF are stripped, so
                // line breaks in the value are only the '\n' added below.
                if (secondLine.endsWith("\r\n") || secondLine.endsWith("\n\r")) {
                    secondLine = secondLine
                            .substring(0, secondLine.length() - 2);
                } else if (secondLine.endsWith("\r") || secondLine.endsWith("\n")) {
                    secondLine = secondLine
                            .substring(0, secondLine.length() - 1);
                }

                // A newline goes between lines unless the previous line carried '+'. A structure
                // value gets no newline before its first line.
                if ((!isStructure || valueLineNum != 0)
                            && (isStructure || !hasParts)) {
                    valueBuffer.append('\n');
                }

                hasParts = secondLine.length() == 81
                        && secondLine.endsWith("+");
                if (hasParts) {
                    // Keeps the first 80 characters, dropping the '+' in column 81.
                    secondLine = secondLine.substring(0, 80);
                }

                valueBuffer.append(secondLine);
                secondLine = readLine();
                ++valueLineNum;
            }
            String value = valueBuffer.toString();
            if (isStructure) {
                propData.set(name, new MMoleculeStringProp(value, null));
            } else {
                MDLRecordReaderUtil.setMProp(propData, name, value);
            }
        }
        return null;
    }


    /**
     * Caps str at size characters. For example, size 32 keeps 29 characters and adds "...".
     */
    private static String abbreviateString(String str, int size) {
        if (str.length() > size) {
            str = str.substring(0, size - 3) + "...";
        }
        return str;
    }

}
