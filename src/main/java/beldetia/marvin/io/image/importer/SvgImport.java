package beldetia.marvin.io.image.importer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Import module for SVG image files with MRV molecular structure embedded.
 */
public class SvgImport extends ImageImportModule {

    protected byte[] readSourceFromImage(InputStream im) throws IOException {

        if (!im.markSupported())
            im = new BufferedInputStream(im);
        // Marking before wrapping in a reader lets reset rewind the stream that was passed in,
        // despite the reader's buffering; a stream without mark support is wrapped, and only the
        // wrapper is rewound.
        im.mark(Integer.MAX_VALUE);

        BufferedReader fr = new BufferedReader(new InputStreamReader(im));
        String line = null;
        boolean readSource = false;
        boolean finished = false;
        StringBuilder source = new StringBuilder();

        while (!finished && ((line = fr.readLine()) != null)) {
            if (readSource) {
                source.append(line).append("\n");
                if (line.contains("</cml>")) {
                    finished = true;
                }
            }
            // This is checked after appending, so the MolSource: line itself is never included.
            if (line.startsWith("MolSource:")) {
                readSource = true;
            }
        }
        // im is reset
        im.reset();

        // No marker gives an empty array, which the caller treats as no source.
        return source.toString().getBytes();
    }
}
