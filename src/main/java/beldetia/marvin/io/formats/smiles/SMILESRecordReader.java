package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.formats.SingleLineRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Single molecule per line file formats. Reads one record at a time.
 */
public final class SMILESRecordReader extends SingleLineRecordReader
{
    /**
     * True if it is a CXSMILES input string. False otherwise.
     */
    private boolean inputIsCx = false;
    
    /**
     * Constructor.
     *
     * @param in input stream containing the records.
     * @param headerRow if not null, field names given as comma separated
     * entries starting with 'f' are taken from it.
     */
    public SMILESRecordReader(InputStream in, String headerRow) throws IOException {
        super(in, headerRow);

        // Header tokens of the form fNAME up to a comma become field names; characters outside
        // such tokens are skipped.
        if (headerRow != null) {
            if (headerRow.length() == 0) {
                return;
            }
            ArrayList values = new ArrayList();
            for (int i=0; i<headerRow.length(); i++) {
                final char c = headerRow.charAt(i);
                if (c == 'f') {
                    // a field
                    i++;
                    int fs = headerRow.indexOf(',', i);
                    if (fs < 0) {
                        fs = headerRow.length();
                    }
                    // An empty name such as "f," is skipped, and i then rests on the comma.
                    if (fs > i) {
                        String field = headerRow.substring(i, fs);
                        values.add(field);
                        i = fs;
                    }
                }
            }
            // fieldNames stays as the superclass set it when no names were found.
            if (values.size() != 0) {
                fieldNames = new String[values.size()];
                values.toArray(fieldNames);
            }
        }
    }

    /**
     * Parses the fields from a header row.
     *
     * @return null if the input was not a header row i.e. the fields can not be parsed.
     */
    @Override
    protected String[] parseFieldNamesFromHeaderRow(String headerRow) {
        if (headerRow == null) return null;
        String lowerCaseRow = headerRow.toLowerCase();
        if (lowerCaseRow.startsWith("smiles") ||
            lowerCaseRow.startsWith("#smiles") ||
            lowerCaseRow.startsWith("smarts") ||
            lowerCaseRow.startsWith("#smarts") ||
            lowerCaseRow.startsWith("#cxsmiles") ||
            lowerCaseRow.startsWith("#cxsmarts")) {

            StringTokenizer st = new StringTokenizer(headerRow, "\t");
            // The first tab-separated token is the structure column and is dropped, so fieldCount
            // is one less than the token count.
            int fieldCount = st.countTokens() - 1;
            st.nextToken();
            String[] fields = new String[fieldCount];
            for (int i=0; i<fields.length; i++) {
                fields[i] = st.nextToken().trim();
            }
            return fields;
        } else {
            return null;
        }
    }

    /**
     * Splits the line into the structure part and the data fields following it.
     * The fields are stored in userRecord.
     * @param line the input line
     * @param userRecord receives the data fields
     * @return the structure part of the line
     */
    @Override
    protected String parseFields(String line, MPropertyContainer userRecord) {
        // the fields separated by whitespace

        int fieldStart = -1;
        // find the end of the structure part
        for (int j=0; j<line.length(); j++) {
            final char c = line.charAt(j);
            if (c == ' ' || c == '\t') {
                fieldStart = j;
                break;
            }
        }
        if (fieldStart >= 0) {
            // A space followed by '|' starts a CXSMILES extension block, which belongs to the
            // structure part up to the closing '|'.
            if ((fieldStart+1 < line.length()) &&
                (line.charAt(fieldStart+1) == '|')) {
                boolean closingBarFound = false;
                for (int i=fieldStart+2; i<line.length(); i++) {
                    if (line.charAt(i) == '|' && closingBarFound == false) {
                        closingBarFound = true;
                        fieldStart = i+1;
                        break;
                    }
                }
                // With no closing bar the whole line counts as structure and no fields are read.
                if (closingBarFound == false) {
                    fieldStart = line.length();
                }
            }
        }
        if (fieldStart < 0) {
            return line;
        }
        String[] fields = readFields(line, fieldStart);
        for (int i=0; i<fields.length; i++) {
            // Fields without a matching header name are named field_0, field_1 and so on, and
            // empty values are stored as null.
            userRecord.setString(fieldNames != null && i < fieldNames.length
                                 ? fieldNames[i] : "field_" + i,
                                 (fields[i].length() == 0 ? null : fields[i]));
        }
        return line.substring(0, fieldStart);
    }

    /**
     * Reads MDocument fields from a line beginning with text in the field separator
     * syntax.
     * @return the fields as an array
     */
    private String[] readFields(String s, int start) {
        ArrayList al = new ArrayList();
        for (int i=start; i<s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                default:
                // A leading '|' marks CXSMILES input and is skipped, not stored as a field.
                if (c == '|' && al.size() == 0) {
                    inputIsCx = true;
                    break; 
                }
                int j;
                // A plain field runs up to a tab, CR, LF or end of line, so spaces inside a field
                // are kept.
                for (j=i+1; j<=s.length(); j++) {
                    final char d;
                    if (j == s.length()) {
                        d = 0;
                    } else {
                        d = s.charAt(j);
                    }
                    if (d == '\t' || d == '\r' || d == '\n' || d == 0) {
                        String field = s.substring(i, j);
                        al.add(field);
                        i = j - 1;
                        break;
                    }
                }
                break;
                case ' ':
                case '\t':
                // Two consecutive tabs stand for an empty field, which keeps later fields at their
                // positions.
                if (c == '\t') {
                    // check that if the field is not needed, it still goes into the
                    // list if the separator is a tabulator
                    if (i > 0) {
                        if (s.charAt(i-1) == '\t') {
                            // an empty field
                            al.add("");
                        }
                    }
                }
                break;
                case '"':
                // The first char after the quote is scanned as a terminator too, so "" ends the
                // field at once as an empty field.
                i++;
                for (j=i; j<s.length(); j++) {
                    final char d = s.charAt(j);
                    if (d == '\"') {
                        String field = s.substring(i, j);
                        al.add(field);
                        i = j;
                        break;
                    } else if (d == '\\') {
                        if (j+1 < s.length()) {
                            final char e = s.charAt(j+1);
                            if (e == '\"' || e == '\\') {
                                // \" should not be a substring beginning marker
                                // remove the escape char
                                s = s.substring(0, j) + s.substring(j + 1);
                            }
                        }
                    }
                }
                // An unterminated quote adds an extra empty field after scanning to the end.
                if (j == s.length()) {
                    al.add("");
                }
            }
        }
        String[] fields = new String[al.size()];
        al.toArray(fields);
        return fields;
    }
}
