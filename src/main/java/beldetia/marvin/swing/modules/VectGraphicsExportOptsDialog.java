package beldetia.marvin.swing.modules;

import beldetia.marvin.swing.ExportGraphics;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

/**
 * Options of the vector graphics formats (EMF, PDF): size and alpha channel. The images it makes
 * are {@link ExportGraphics} holders whose graphics the export module of the format creates when
 * the caller draws; the module writes them. The "noalpha" request turns the alpha channel off for
 * formats that have none.
 */
public class VectGraphicsExportOptsDialog
        extends ImageExportOptsDialog
{
    private static final long serialVersionUID = 1L;

    private boolean alphaSupported = true;

    @Override
    public Object modfunc(final Object parameter)
    {
        // "noalpha" is consumed here and returns null, and every other parameter goes to the
        // superclass. Once set, alpha stays off for this dialog.
        if ("noalpha".equals(parameter))
        {
            alphaSupported = false;
            return null;
        }
        return super.modfunc(parameter);
    }

    @Override
    protected void addPanels(GridBagLayout gridbag, GridBagConstraints c, final JDialog dialog)
    {
        c.gridy++;
        c.anchor = GridBagConstraints.NORTHWEST;
        // This is the only row added.
        gridbag.setConstraints(addAlphaPanel(dialog), c);
    }

    @Override
    protected boolean isAlphaSupported()
    {
        return alphaSupported;
    }

    @Override
    protected Object[] createBackgrounds(Dimension imageSize, int numBackgroundImages)
    {
        Object[] images = new Object[numBackgroundImages];
        for (int i = 0; i < images.length; i++)
        {
            // Each holder gets its own copy of the size and the background colour as it is, even
            // when that colour is transparent.
            images[i] = new ExportGraphics(new Dimension(imageSize), getBackground());
        }
        return images;
    }
}
