package beldetia.marvin.io.formats.xyz;

import beldetia.formats.recognizer.XYZRecognizer;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * "         5
    CH4 Conformer 2
   C1    0.8536301597   -2.1845033327    0.5580716224
   H1    1.1493203869   -1.7744756033    1.5189270312
   H2    1.5101720550   -2.2998251015   -0.1559070816
   H3    0.4349574925   -3.2032918272    0.6839545554
  H1a    0.7538613897   -1.4068977914   -0.1114056443
         5
    CH4 Conformer 3
   C1    0.6459499323   -0.8172800069    0.8859371012
   H1    0.4947516585   -0.8049230029    1.9645526208
  H2a    0.2713659315   -0.0056368078    0.3552514732
   H3    0.1384500238   -1.7354407181    0.5471801592
   H4    1.7195854532   -0.8393479478    0.6975182174
"

 * <p>Reads XYZ molecule records</p>
 */
public class XYZRecordReader extends AbstractMRecordReader
{
    public XYZRecordReader(InputStream in, String codepage) throws IOException
    {
        super(in, codepage);
    }

    /**
     * A record runs until a non-atom line follows atom lines. The count and name lines before the
     * atoms are never atom lines, so they start the record. The line that ends the record is
     * pushed back to begin the next one.
     */
    public MRecord nextRecord() throws MRecordParseException, IOException
    {
        long startOffset = getFilePointer();
        int startLine = getLineCount();
        String line;
        boolean seenAtoms = false;
        StringBuffer sb = new StringBuffer();
        while ((line = readLine()) != null)
        {
            if (XYZRecognizer.isXYZAtomLine(line))
            {
                // good, molecule is continuing
                seenAtoms = true;
            }
            else if (seenAtoms)
            {
                putBackLine();
                return endMolecule(sb.toString(), startOffset, startLine);
            }
            appendLine(sb, line);
        }
        // At end of input, leftover lines form a record even without atom lines. Null is returned
        // only when nothing was read.
        if (sb.length() != 0)
        {
            return endMolecule(sb.toString(), startOffset, startLine);
        }
        return null;
    }

    /**
     * Uses the same boundaries as `nextRecord` but keeps no text. The null data also yields a null
     * property container.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException
    {
        long startOffset = getFilePointer();
        int startLine = getLineCount();
        String line;
        boolean seenAtoms = false;
        int nLines = 0;
        while ((line = readLine()) != null)
        {
            if (XYZRecognizer.isXYZAtomLine(line))
            {
                // good, molecule is continuing
                seenAtoms = true;
            }
            else if (seenAtoms)
            {
                putBackLine();
                return endMolecule(null, startOffset, startLine);
            }
            ++nLines;
        }
        if (nLines != 0)
        {
            return endMolecule(null, startOffset, startLine);
        }
        return null;
    }

    protected MRecord endMolecule(String data, long startOffset, int startLine)
    {
        MPropertyContainer pc = data == null ? null : new MPropertyContainer();
        return endMolecule(data, pc, startOffset, startLine);
    }

    /**
     * Ends a record.
     * @param data the molecule data. Can be null if record is skipped.
     * @param pc   the property container.Can be null if record is skipped.
     * @param u    filepointer at start of molecule.
     * @param l    linecount at start of molecule.
     * @return     the record.
     */
    protected MRecord endMolecule(String data, MPropertyContainer pc, long u, int l)
    {
        // The record spans from the offset saved before reading up to the current file pointer.
        int[] info = endRecord(data == null);
        long next = getFilePointer();
        return new MRecord(u, next, l, data, pc, info);
    }

}
