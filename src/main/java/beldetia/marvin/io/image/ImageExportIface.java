package beldetia.marvin.io.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.Molecule;

/**
 * An image exporter: draws a molecule into a picture as its options say.
 */
public interface ImageExportIface {

    /**
     * Draws a molecule into an image.
     * @param mol the molecule
     * @return the image, or its encoded bytes
     * @throws MolExportException if it cannot be drawn
     */
    Object convert(Molecule mol) throws MolExportException;

    /**
     * Gets the size that the image of a molecule takes with the given options.
     * @param mol the molecule
     * @param options the image export options, e.g. "w200,h150"
     * @return the size and the scale
     * @throws MolExportException if the options are wrong
     */
    MolImageSize getImageSize(Molecule mol, String options) throws MolExportException;
}
