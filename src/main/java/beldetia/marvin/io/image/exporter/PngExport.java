package beldetia.marvin.io.image.exporter;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.encoder.PngEncoder;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Export module to save molecule as PNG file.
 */
public class PngExport extends ImageExport
{
	/**
	* If it is set to <code>true</code> the molecule source is also stored in the image.
	 * By default this value is <code>true</code>.
	 */
	public boolean saveSource = true;


	/**
	  * Output bit depth.
	*/
	public int bitsPerPixel;


	/**
	 * These are the only bit depths the 'b' option accepts; the error message lists the same
	 * values and must be kept in step.
	 */
	private static final long[] validBitrates = {1, 2, 4, 8, 24, 32};

  public Object convert(Molecule mol) throws MolExportException
  {
    return convert((Image)super.convert(mol));
  }

  public Object convert(Image img) throws MolExportException
  {
    // Alpha output needs 32 bits per pixel, which overrides any 'b' option when converting
    // directly.
    if (isAlphaChannelEnabled()) {
      bitsPerPixel = 32;
    }
    return encodeImage(img);
  }
  
	/**
	 * Does initialization
	 */
	public Object open(String opt, MPropertyContainer source) throws MolExportException
	{
		// Defaults to 32 bits per pixel before option parsing, so "b8" will override it.
		bitsPerPixel = 32;
		return super.open(opt, source);
	}

	/**
	 * Encodes an image into PNG data.
	 * @param target is the image to be encoded
	 * @param monitor progress monitor (not used)
	 */
	public byte[] doExportImage(Object target, MProgressMonitor monitor)
	{
		// Target from the superclass must be an image created from the options
	  return encodeImage(target);
	}

  private byte[] encodeImage(Object image)
  {
    PngEncoder enc = new PngEncoder();
    enc.setImage((BufferedImage)image);
    if (saveSource)
      enc.setMolSource(getMolSource());
    enc.setBitDepth(bitsPerPixel);
    try {
      return enc.encode();
    } catch (IOException e) {
      System.err.println(e.getMessage());
      // Encoding errors are printed and null is returned, so callers must handle a null result.
      return null;
    }
  }

	protected int parseOption(String options, int pos)
			throws IllegalArgumentException
	{
		// Call the parser of ImageExport first!
		int end = super.parseOption(options, pos);
		if (end != pos)
			return end;

		char opt = options.charAt(pos);
		switch (opt) {
		case 'b':
			end = findEndInt(options, pos + 1);
			// For example, "b24" gives val = 24, which is in validBitrates and is accepted; "b16"
			// throws.
			long val = readLong(options, pos + 1, end, 10, "Bits/pixel");
			// Check val
			boolean found = false;
			for (int i = 0;
					 i < validBitrates.length && !found; ++i)
			{
				found = (validBitrates[i] == val);
			}
			if (!found)
				throw new IllegalArgumentException(
						"Invalid bits/pixel option \"" +
						options.substring(pos, end) + "\". " +
						"Valid values are 1, 2, 4, 8, 24, 32");
			bitsPerPixel = (int) val;
			break;
		default:
			// Find the word
			end = pos;
			while (end < options.length()
						 && ", \n\r\t".indexOf(options.charAt(end)) < 0)
				++end;
			String val1 = options.substring(pos, end);
			// Only "nosource" is recognised here; it clears saveSource, which defaults to true.
			if (val1.equalsIgnoreCase("nosource"))
				saveSource = false;
			end = pos + val1.length();
			break;
		}

		return end;
	}
}
