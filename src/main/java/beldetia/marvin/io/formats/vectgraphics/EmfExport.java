package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Image exporter class for the Windows Enhanced Metafile (EMF) format, drawn with the FreeHEP EMF
 * graphics.
 */
public class EmfExport extends VectGraphicsExport {

    /**
     * @throws ClassNotFoundException if the FreeHEP EMF library is missing
     */
    public EmfExport() throws ClassNotFoundException {
        // The second argument is a class name; the constructor throws ClassNotFoundException when
        // the FreeHEP EMF library is not on the class path.
        super("emf", "org.freehep.graphicsio.emf.EMFGraphics2D");
    }

    protected VectorGraphics newVectorGraphics(OutputStream os, Dimension sz) {
        return new EMFGraphics2D(os, sz);
    }

    /**
     * Takes the options of the base class, and <code>ole</code>, which the OLE transfer of
     * Windows applications gives; the picture is the same.
     */
    protected int parseOption(String str, int pos) throws IllegalArgumentException {
        // The base class options are tried first. Only when none of them took the text at pos is
        // "ole" tried.
        int newpos = super.parseOption(str, pos);
        // "ole" matches in any case, but only as a whole option: at the end of the string or
        // before a comma. So "olex" is not taken.
        if (newpos == pos && str.regionMatches(true, pos, "ole", 0, 3)
                && (pos + 3 == str.length() || str.charAt(pos + 3) == ',')) {
            // The option takes no value and does not change the picture, so the only thing to do
            // is skip its three characters.
            return pos + 3;
        }
        return newpos;
    }
}
