package beldetia.marvin.swing.modules;

import beldetia.marvin.io.formats.vectgraphics.SvgExport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * SVG options: adds save-source, gzip compression (an .svgz file) and the alpha panel. The images
 * it makes are SVG generators of the chosen size that the caller draws on; the export module
 * writes them as SVG text.
 */
public class SvgExportOptsDialog
        extends ImageExportOptsDialog
{
    private static final long serialVersionUID = 1L;

    @Override
    protected Object createExportModule()
    {
        SvgExport svgExport = new SvgExport();
        // The module gets the option values that hold at the moment it is made.
        svgExport.compressionEnabled = compressionEnabled;
        svgExport.saveSource = saveSource;
        return svgExport;
    }

    @Override
    protected void addPanels(GridBagLayout gridbag, GridBagConstraints c, final JDialog dialog)
    {
        // One grid row per panel, in this order: save source, compression, alpha.
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(addSaveSourcePanel(dialog), c);

        c.gridy++;
        gridbag.setConstraints(addCompressionCheckBox(dialog), c);

        c.gridy++;
        gridbag.setConstraints(addAlphaPanel(dialog), c);
    }

    @Override
    protected boolean isAlphaSupported()
    {
        // SVG can always hold transparency, so the alpha panel is always enabled.
        return true;
    }

    /**
     * Makes the SVG generators to draw on, the background filled unless it is transparent.
     */
    @Override
    protected Object[] createBackgrounds(Dimension imageSize, int numBackgroundImages)
    {
        Color bg = getBackground();
        // One separate generator per requested background; a count of 0 gives an empty array.
        Object[] images = new Object[numBackgroundImages];
        for (int i = 0; i < images.length; i++)
        {
            SVGGraphics2D g = SvgExport.createSvgGenerator();
            // The canvas gets its own copy of the size, so later changes to imageSize do not
            // resize it.
            g.setSVGCanvasSize(new Dimension(imageSize));
            // Only a fully opaque background is painted. Any alpha below 255 leaves the canvas
            // unpainted and therefore transparent.
            if (bg.getAlpha() == 255)
            {
                g.setColor(bg);
                g.fillRect(0, 0, imageSize.width, imageSize.height);
            }
            images[i] = g;
        }
        return images;
    }
}
