/*
 * Extracts embedded markup from the bytes that follow a JPEG comment marker. After a 0xFF 0xFE
 * pair, bytes are collected from the first '<' up to the closing cml tag, or until the next 0xFF
 * byte, and null is returned if nothing was collected.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.IOException;
import java.io.InputStream;

/**
 * Import module for image files with MRV molecular structure embedded.
 */
public class JpegImport extends ImageImportModule {

    private static final String END_CML = "</cml>";

    protected byte[] readSourceFromImage(InputStream im) throws IOException {
        // The whole image is buffered and the stream rewound, so the OSRA fallback can still read
        // it.
        byte[] bytes = getStreamData(im);

        boolean closeFound = false;
        boolean inCommentFound = false;
        boolean cmlBegFound = false;
        boolean cmlEndFound = false;
        boolean endFound = false;
        byte[] endcml = END_CML.getBytes("ascii");

        ByteVector bytev = new ByteVector();

        // Starting at 1 keeps bytes[i-1] valid; the loop stops once the closing tag is appended or
        // the comment ends.
        for (int i = 1; i < bytes.length && !closeFound && !endFound; i++)
        {
            /*
             * (ff,fe) start a comment, usually there is only one comment
             * in a JPEG file.
             */
            if (bytes[i-1] == (byte)0xff && bytes[i] == (byte)0xfe) {
                cmlBegFound = true;
            }
            // Collection starts at the first '<' after the marker, so any bytes between the marker
            // and it are skipped.
            if (cmlBegFound && !inCommentFound && bytes[i] == "<".getBytes()[0]) {
                inCommentFound = true;
            }
            // A 0xFF after the marker stops the scan before that byte is stored, so markup without
            // a closing tag returns what was collected so far.
            if (cmlBegFound && bytes[i] == (byte)0xff) {
                // end of CML not visible (would be xff), so end of comment
                endFound = true;
            }
            // Looks six bytes ahead, with i+6 < length keeping the lookahead in bounds; when bytes
            // i+1 to i+6 spell the tag, byte i is stored and then all six tag bytes are appended
            // at once.
            if (!endFound && inCommentFound && !cmlEndFound
                && i+6 < bytes.length
                && bytes[i+1] == endcml[0]
                && bytes[i+2] == endcml[1]
                && bytes[i+3] == endcml[2]
                && bytes[i+4] == endcml[3]
                && bytes[i+5] == endcml[4]
                && bytes[i+6] == endcml[5])
                
            {
                cmlEndFound = true;
            }
            if (!endFound && inCommentFound)
                bytev.addElement(bytes[i]);
            if (!endFound && cmlEndFound) {
                bytev.addElements(endcml);
                closeFound = true;
            }
        }
        if (bytev.size() > 0)
            return bytev.toArray();
        else
            return null;
    }
}
