/*
 * Splits an InChI stream into records without parsing them, each starting at an "InChI=" line and
 * ending before the next one. Skipping walks the same lines but builds no text or properties.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class InchiRecordReader extends AbstractMRecordReader {

	public InchiRecordReader(InputStream is, String fname) throws IOException {
		super(is, fname);
	}

	public MRecord nextRecord() throws MRecordParseException, IOException {
		return nextRecord(false);
	}

	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord(true);
	}

	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
		boolean has_inchi = false;
		// Start position and line number are captured before reading so the record can report
		// where it begins.
		long sfp = getFilePointer();
		int slineno = getLineCount();
		StringBuffer mb = (skip?null:new StringBuffer());
		int tl = 0;
		String line;

		while((line = readLine()) != null) {
			// The second InChI line is pushed back so the next call begins with it; lines before
			// the first InChI line stay in this record.
			if(line.startsWith("InChI=")) {
				if(has_inchi) {
					putBackLine();
					return endMolecule(skip?null:mb.toString(), sfp, slineno);
				} else {
					has_inchi = true;
				}
			}
			appendLine(mb, line);
			++tl;
		}
		// Trailing lines at end of input still form a record, and null is returned only when no
		// line was read.
		if(tl != 0) {
			return endMolecule(skip?null:mb.toString(), sfp, slineno);
		}
		return null;
	}

	private MRecord endMolecule(String si, long sfp, int slineno) {
		boolean skip = si == null;
		int[] lpos = endRecord(skip);
		MPropertyContainer mpc = skip?null:new MPropertyContainer();
		long rfp = getFilePointer();
		return new MRecord(sfp, rfp, slineno, si, mpc, lpos);
	}
}
