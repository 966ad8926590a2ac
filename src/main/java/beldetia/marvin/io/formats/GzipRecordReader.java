/*
 * Reads records from gzip-compressed input by decompressing it and handing the decompressed stream
 * to an inner reader for the wrapped format. The superclass builds the MolInputStream over the
 * decompressed bytes, and the inner reader reads from that same stream. Records, options, header,
 * footer and stream access all come from the inner reader.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipRecordReader extends AbstractMRecordReader {

    private MRecordReader reader;

    public GzipRecordReader(final InputStream in, final String opts) throws IOException {
        // The superclass gets opts with any "gzip" format part removed, so its stream is opened
        // for the inner format.
        super(new GZIPInputStream(in), getStoredFormatOptions(opts));
        final String[] s = MFileFormatUtil.splitFormatAndOptions(opts);
        // The inner reader is given only the options part of the original opts.
        reader = MFileFormatUtil.createRecordReader(super.getMolInputStream(), s[1]);
    }

    public MRecordReader getEncapsulatedReader() {
        return reader;
    }

    public String getRecognizedFormat() {
        return "gzip";
    }
    
    public MolInputStream getMolInputStream() {
        return reader.getMolInputStream();
    }
    
    public String getOptions() {
        return reader.getOptions();
    }
    
    /**
     * Compressed input is never reported as seekable, whatever the inner reader supports.
     */
    public boolean isSeekable() {
        return false;
    }
    
    private static String getStoredFormatOptions(final String originalOpts) {
        if(originalOpts == null) {
            return null;
        } else {
            String opts = originalOpts;
            // A ':' is appended when none is present, and then the string is split. If the format
            // part is "gzip", only the option part is returned; otherwise the string is returned
            // with any added ':'.
            if(opts.indexOf(':') == -1) {
                // The format part was not specified, add it
                opts += ':';
            }
            final String[] s = MFileFormatUtil.splitFormatAndOptions(opts);
            if(s[0] != null && s[0].equals("gzip")) {
                // Gzip format specified
                opts = s[1];
            }
            return opts;
        }
    }
    
    public String getHeaderAsString() {
        return reader.getHeaderAsString();
    }

    public String getFooterAsString() {
        return reader.getFooterAsString();
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        return reader.nextRecord();
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return reader.skipRecord();
    }

}
