package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Import module for image files with MRV molecular structure embedded.
 */
public class PngImport extends ImageImportModule {

    protected byte[] readSourceFromImage(InputStream im) throws IOException {
        byte[] bytes = getStreamData(im);
        ByteVector bytev = new ByteVector();
        int i = 0;

        // search for the zTXt chunk type
        while (i < bytes.length-4
               && !(bytes[i] == 0x7a && bytes[i+1] == 0x54 && bytes[i+2] == 0x58 && bytes[i+3] == 0x74)) {
            i++;
        }

        // i > 3 makes sure the four length bytes before the chunk type exist.
        if (i < bytes.length-4 && i>3) {
            // the four bytes before the zTXt chunk type hold the chunk length
            byte value1 = bytes[i-4];
            byte value2 = bytes[i-3];
            byte value3 = bytes[i-2];
            byte value4 = bytes[i-1];

            // The length is big-endian; for example, 00 00 01 2c gives 300.
            int valuel = ((value1&0xff)<<24) + ((value2&0xff)<<16)
                + ((value3&0xff)<<8) + (value4&0xff);

            // The chunk data must fit inside the file; a zTXt chunk that runs short gives null.
            if (bytes.length > valuel + i + 4) {
                bytev.addElements(bytes, i+4, valuel);
        
                // In case of PNG, there could be other keys than molSource
                byte[] molSource = bytev.toArray();
                String keyword = new String(molSource);
        
                // A zTXt chunk under any other keyword is returned raw, not decompressed.
                if (keyword.startsWith("molSource")) {
                    for (int l = 0; l < "molSource".length(); l++)
                        bytev.removeElementAt(0);
                    // Layout is the keyword, a null separator, a compression byte, then zlib data.
                    bytev.removeElementAt(0); // remove 00 null char
                    bytev.removeElementAt(0); // remove compr. method 00 elements
                    molSource = bytev.toArray();
                    bytev.removeAllElements();
                    InflaterInputStream out = new InflaterInputStream(new ByteArrayInputStream(molSource), new Inflater(false));
                    byte[] buf = new byte[100];
                    int leng = 0;
                    while ((leng = out.read(buf)) != -1) {
                        bytev.addElements(buf, 0, leng);
                    }

                }

                // The inflated MRV bytes are returned after the keyword and header bytes have been
                // stripped.
                return bytev.toArray();
            }
        }
        return null;    
    }
}
