/*
 * Renders a molecule through the inherited image conversion and streams it as PPM into an
 * in-memory buffer, returning the bytes. convert passes no progress monitor, doExportImage
 * forwards its own, and encoder IO errors become a MolExportException carrying only the message
 * text.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PpmEncoder;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Export module to save molecule as a PPM.
 */
public class PpmExport extends ImageExport {

    // @docinherit
    public Object convert(Molecule mol) throws MolExportException {
        Image img = (Image)super.convert(mol);
        ByteArrayOutputStream barr = new ByteArrayOutputStream();
        try {
            new PpmEncoder(img, barr, null).encode();
        } catch (IOException e) {
            // The IOException itself is not chained, so its stack trace is dropped here.
            throw new MolExportException(e.getMessage());
        }
        // The buffer is read only after encode returns, so the array holds the complete output.
        return barr.toByteArray();
        
    }

    // @docinherit
    public byte[] doExportImage(Object image, MProgressMonitor monitor)
        throws MolExportException
    {
        // Target from the superclass must be an image created from the options
        ByteArrayOutputStream barr = new ByteArrayOutputStream();
        try {
            new PpmEncoder((Image) image, barr, monitor).encode();
        } catch (IOException e) {
            throw new MolExportException(e.getMessage());
        }
        return barr.toByteArray();
    }
}
