package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphics.MObjectPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;

/**
 * Chooses the painter of a class of graphical objects. Lines, arrows, brackets, rectangles,
 * text boxes and points are all drawn through their points, by the polyline painter.
 */
public class GraphicsPresentationChooser {

    private final MPolylinePainter polylinePainter = new MPolylinePainter();

    /**
     * Gets the painter of a class of graphical objects.
     * @param c the class of the objects
     * @return the painter
     */
    public MObjectPainter getGraphicsPainter(Class<?> c) {
        // The class is ignored. The same painter instance serves every object of every call.
        return polylinePainter;
    }
}
