/*
 * Renders a molecule through the inherited image conversion and encodes it as BMP bytes, always
 * embedding the molecule source. Encoder IO failures surface as MolExportException.
 */
package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.BmpEncoder;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Export module to save molecule as a BMP.
 */
public class MsbmpExport extends ImageExport {

    // @docinherit
    public Object convert(Molecule mol) throws MolExportException
    {
        // Passes no progress monitor, which doExportImage never reads.
        return doExportImage((Image) super.convert(mol), null);
    }

    // @docinherit
    public byte[] doExportImage(Object image, MProgressMonitor monitor)
        throws MolExportException
    {
        BmpEncoder enc = new BmpEncoder();
	enc.setMolSource(getMolSource());
	enc.setImage((BufferedImage)image);

	try {
	    return enc.encode();
	} catch (IOException e) {
	    throw new MolExportException(e);
	}
    }
}
