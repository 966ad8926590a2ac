package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.JpegEncoder;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Export module to save molecule as a JPEG file.
 *
 */
public class JpegExport extends ImageExport {

    /**
     * If it is set to <code>true</code> the molecule source is also stored in the image.
     */
    public boolean saveSource;

    /**
     * Quality of the resulted JPEG image. By default this value is 90.
     */
    public int qualityValue;

    /**
     * Renders the molecule through the superclass and encodes the resulting image, so the
     * superclass result must be a BufferedImage.
     */
    public Object convert(Molecule mol) throws MolExportException
    {
        return convert((BufferedImage) super.convert(mol));
    }

    public Object convert(BufferedImage image) throws MolExportException
    {
        JpegEncoder encoder = new JpegEncoder();
        encoder.setImage(image);
        if (saveSource)
            encoder.setMolSource(getMolSource());
        // The quality is only range-checked in parseOption, where values outside 0 to 100 are
        // rejected.
        encoder.setQuality(qualityValue);
        try {
            return encoder.encode();
        } catch (IOException e) {
            // Encoding failures surface as export exceptions here, unlike doExportImage, which
            // prints the message and returns null.
            throw new MolExportException(e);
        }
    }
            

    // @docinherit
    public Object open(String options, MPropertyContainer source) throws MolExportException
    {
        // Resets quality to 90 before the options are parsed, so a Q option given in the options
        // string overrides it.
        qualityValue = 90;
        saveSource = true;
        return super.open(options, source);
    }


    // @docinherit
    public byte[] doExportImage(Object image, MProgressMonitor monitor)
    {
        // Target from the superclass must be an image created from the options
        JpegEncoder encoder = new JpegEncoder();
        encoder.setImage((BufferedImage) image);
        if (saveSource)
            encoder.setMolSource(getMolSource());
        encoder.setQuality(qualityValue);
        try {
            return encoder.encode();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return null;
        }
    }


    // @docinherit
    protected int parseOption(String options, int pos)
        throws IllegalArgumentException
    {
        // Call the parser of ImageExport first!
        int end = super.parseOption(options, pos);
        // A changed position means the superclass consumed the option, so this class must not
        // parse it again.
        if (end != pos)
            return end;

        char opt = options.charAt(pos);
        switch (opt) {
        case 'Q':
            end = findEndInt(options, pos + 1);
            // For example, "Q75" reads the digits after 'Q' in base 10 and sets the quality to 75.
            long val = readLong(options, pos + 1, end, 10, "Quality (Q)");
            if (val < 0 || val > 100)
                throw new IllegalArgumentException("Invalid quality (Q) argument");
            qualityValue = (int) val;
            break;
        default:
            // Find the word
            end = pos;
            // Any other option runs up to the next comma or whitespace, so unknown words are
            // skipped instead of rejected.
            while (end < options.length()
                   && ", \n\r\t".indexOf(options.charAt(end)) < 0)
                ++end;
            String val1 = options.substring(pos, end);
            if (val1.equalsIgnoreCase("nosource"))
                saveSource = false;
            // This equals the scan end; it advances past the word whether or not it was
            // recognised.
            end = pos + val1.length();
            break;
        }
        
        return end;
    }
}
