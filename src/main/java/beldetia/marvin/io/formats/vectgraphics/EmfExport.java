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
        super("emf", "org.freehep.graphicsio.emf.EMFGraphics2D");
    }

    protected VectorGraphics newVectorGraphics(OutputStream os, Dimension sz) {
        return new EMFGraphics2D(os, sz);
    }
}
