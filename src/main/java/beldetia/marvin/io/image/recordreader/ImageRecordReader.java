/*
 * Reads a whole input stream as one text record. The first call, made while the file pointer is 0,
 * drains the stream one byte at a time and decodes the bytes to a string. It wraps that string in
 * an MRecord that carries no parsed object. Any call that starts at a nonzero pointer returns
 * null.
 */
package beldetia.marvin.io.image.recordreader;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageRecordReader extends AbstractMRecordReader {

	public ImageRecordReader(InputStream inputStream, String encoding)
			throws IOException {
		super(inputStream, encoding);
	}

	@Override
	public MRecord nextRecord() throws MRecordParseException, IOException {
		
		long startPosition = getFilePointer();
		// Only a read that starts at position 0 gives a record; any other start position ends with
		// null.
		if (startPosition != 0) {
			return null;
		}
		
		int rn = 0;

		ArrayList<Byte> byteList = new ArrayList<Byte>();
		byte[] readInfoArray = new byte[1];
		int bytesReadSize = 0;
		// read returns -1 at end of stream, which ends the loop; a return of 0 adds nothing and
		// the loop reads again.
		while (bytesReadSize > -1) {
			bytesReadSize = getMolInputStream().read(readInfoArray, 0, 1);
			if (bytesReadSize > 0) {
				Byte readByteObject = readInfoArray[0];
				byteList.add(readByteObject);
			}
		}
		
		byte[] unprocessedData = new byte[byteList.size()];
		for (int i = 0; i < unprocessedData.length; i++) {
			unprocessedData[i] = byteList.get(i).byteValue();
		}
		
		Object molObject = null;
		long stopPosition = getFilePointer();
		
		// The bytes are decoded with the encoding of the input stream, or the platform default
		// charset when it has none; the record number is always 0.
		String encoding = getMolInputStream().getEncoding();
		String text = encoding == null ? new String(unprocessedData) : new String(unprocessedData, encoding);
		return new MRecord(startPosition, stopPosition, rn, text, molObject, new int[]{0});
	}

	@Override
	public MRecord skipRecord() throws MRecordParseException, IOException {
		// Skipping works exactly like nextRecord, so it also drains the stream and returns the
		// record, or null.
		return nextRecord();
	}
}
