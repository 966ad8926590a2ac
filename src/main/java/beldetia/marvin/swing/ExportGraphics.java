package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;

/**
 * The graphics of a vector image export: an export module creates it on first request, writing
 * into a memory buffer whose bytes are the exported image.
 */
public class ExportGraphics {

    private final Dimension size;
    private final Color background;
    private ByteArrayOutputStream outputStream;
    private Graphics2D graphics;

    /**
     * Creates the holder of an export's graphics.
     * @param size the image size
     * @param background the background color
     */
    public ExportGraphics(Dimension size, Color background) {
        this.size = size;
        this.background = background;
    }

    /**
     * Gets the graphics, creating it with the export module on the first call: the module is
     * called back with "getGraphics" and the array of the output stream, the size and the
     * background color.
     * @param module the export module, may be null once the graphics exists
     * @return the graphics, or null if it has not been created
     */
    public Graphics2D getGraphics2D(CallbackIface module) {
        // The graphics is made once; later calls return it whatever module is given, and a null
        // module before creation leaves both fields null.
        if (graphics == null && module != null) {
            // The stream is set before the callback, which gets it first in the array, then size
            // and background.
            outputStream = new ByteArrayOutputStream();
            // The module's result must be a Graphics2D, or this cast fails.
            graphics = (Graphics2D) module.callback("getGraphics",
                                                    new Object[] {outputStream, size, background});
        }
        return graphics;
    }

    /**
     * Gets the buffer that the graphics writes into.
     * @return the buffer, or null if the graphics has not been created
     */
    public ByteArrayOutputStream getOutputStream() {
        return outputStream;
    }
}
