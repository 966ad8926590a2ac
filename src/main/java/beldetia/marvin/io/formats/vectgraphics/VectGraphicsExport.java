/*
 * Base exporter for vector image formats built on FreeHEP VectorGraphics, with subclasses
 * supplying the concrete VectorGraphics through newVectorGraphics. createGraphics starts an export
 * on a stream and paints the background. convert preprocesses the molecule, sizes a MolPainter,
 * gets a Graphics2D from an ExportGraphics that is handed this object as its callback, and paints.
 * doExportImage then ends the export and returns the stream's bytes. callback routes the string
 * messages "getGraphics", "doExportImage" and "close" to the same steps.
 */
package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Image exporter class for vector graphics based image formats.
 */
public abstract class VectGraphicsExport extends ImageExport implements CallbackIface {
    /**
     * Shared by every subclass: once any constructor has loaded a class, later constructors skip
     * Class.forName, whatever className they pass.
     */
    private static Class gcl = null;
    /**
     * Overwritten by each constructor, so error messages name the format of the most recently
     * constructed exporter.
     */
    private static String gfmt = null;

    protected VectGraphicsExport(String fmt, String className) throws ClassNotFoundException, UnsupportedClassVersionError {
        super();
        gfmt = fmt.toUpperCase();

        if (gcl == null) {
            //common initialization code
            try {
                // Loading the class here makes a missing or incompatible format library fail at
                // construction rather than during export.
                gcl = Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                String outStr = "Error in " + gfmt + " export: " + cnfe.getMessage() + " is not found.";
                System.err.println(outStr);
                throw cnfe;
            } catch (UnsupportedClassVersionError uver) {
                String jvv = System.getProperty("java.version");
                String outStr = gfmt + " export is not supported in this Java version: " + jvv;
                System.err.println(outStr);
                // Rethrown with a message naming the format and the running Java version.
                throw new UnsupportedClassVersionError(outStr);
            }
        }
    }


    /**
     * For "getGraphics", msg must be an Object[] of {OutputStream, Dimension, Color}. For
     * "doExportImage", it is {graphics} or {graphics, monitor}. Unknown types and "close" return
     * null.
     */
    public Object callback(String msgType, Object msg) {
        if (msgType.equals("getGraphics")) {
            Object[] parms = (Object[])msg;
            return createGraphics((OutputStream)parms[0], (Dimension)parms[1], (Color)parms[2]);
        } else if (msgType.equals("doExportImage")) {
            Object[] parms = (Object[])msg;
            Object g = parms[0];
            MProgressMonitor mon = null;
            // The monitor is optional, and a second element that is not an MProgressMonitor is
            // ignored.
            if (parms.length > 1) {
                if (parms[1] instanceof MProgressMonitor) {
                    mon = (MProgressMonitor)parms[1];
                }
            }
            try {
                return doExportImage(g, mon);
            } catch (MolExportException mee) {
                mee.printStackTrace();
                return null;
            }
        } else if (msgType.equals("close")) {
            try {
                if (msg instanceof VectorGraphics) {
                    ((VectorGraphics)msg).endExport();
                }
            } catch (Throwable t) {
                System.err.println("Error in VectorGraphics.endExport():" + t.getMessage());
            }
        }
        return null;
    }

    protected abstract VectorGraphics newVectorGraphics(OutputStream os, Dimension sz);

    /**
     * Creates a special Graphics2D for image formats.
     */
    public Graphics createGraphics(OutputStream os, Dimension sz, Color back) {

        Graphics2D g = null;
        try {
            VectorGraphics vg = newVectorGraphics(os, sz);
            // These settings are applied before startExport begins writing output.
            vg.setDeviceIndependent(true);
            vg.startExport();
            vg.setColor(back);
            vg.setBackground(back);
            // Translucent backgrounds are not filled; for example, a color with alpha 0 leaves the
            // canvas empty.
            if (back.getTransparency() == Transparency.OPAQUE) {
                vg.fillRect(0, 0, sz.width, sz.height);
            }
            g = vg;
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println("Error in the initalization of " + gfmt + "Graphics2D:" + t.getMessage());
            return null;
        }
        return g;
    }

    public Object convert(Molecule mol) throws MolExportException {
        mol = this.preconvert(mol);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension size = initPainter(painter, mol);
        Color back = painter.getBackground();
        ExportGraphics exg = new ExportGraphics(size, back);
        Graphics2D g = exg.getGraphics2D(this);
        paint(mol, painter, g, size);
        // convert exports without a progress monitor.
        return doExportImage(exg, null);
    }
    
    public byte[] doExportImage(Object g, MProgressMonitor mon) throws MolExportException {
        ByteArrayOutputStream os = null;
        // Only an ExportGraphics yields bytes; any other object makes the method return null.
        if (g instanceof ExportGraphics) {
            Graphics2D exg = ((ExportGraphics)g).getGraphics2D(null);
            os = ((ExportGraphics)g).getOutputStream();
            try {
                // endExport must run before toByteArray so the format's closing output ends up in
                // the returned array.
                if (exg instanceof VectorGraphics) {
                    ((VectorGraphics)exg).endExport();
                }
            } catch (Throwable t) {
                System.err.println("Error in VectorGraphics.endExport():" + t.getMessage());
            }
        }
        if (os != null) {
            return os.toByteArray();
        }
        return null;
    }
}
