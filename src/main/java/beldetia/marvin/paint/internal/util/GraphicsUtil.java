package beldetia.marvin.paint.internal.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

/**
 * Drawing helpers of the painters that work in double precision.
 */
public final class GraphicsUtil {
    private GraphicsUtil() {
    }

    /**
     * Draws a line with the current stroke.
     * @param g the graphics
     */
    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /**
     * Fills a polygon.
     * @param g the graphics
     * @param x the x coordinates of the corners
     * @param y the y coordinates of the corners
     */
    public static void fillPolygon(Graphics2D g, double[] x, double[] y) {
        Path2D.Double p = new Path2D.Double();
        // x must hold at least one corner, and y at least as many values as x. closePath joins the
        // last corner back to the first.
        p.moveTo(x[0], y[0]);
        for (int i = 1; i < x.length; ++i) {
            p.lineTo(x[i], y[i]);
        }
        p.closePath();
        g.fill(p);
    }

    /**
     * Makes strokes drawn exactly where they are given (no normalization to pixels), for thin
     * parallel lines.
     * @param g the graphics
     * @return the old setting, for {@link #endPureStrokeControl}
     */
    public static Object beginPureStrokeControl(Graphics2D g) {
        Object old = g.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return old;
    }

    /**
     * Restores the stroke control setting.
     * @param g the graphics
     * @param old the setting {@link #beginPureStrokeControl} returned
     */
    public static void endPureStrokeControl(Graphics2D g, Object old) {
        // A null old value becomes the default, so the hint is never set to null.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                old != null ? old : RenderingHints.VALUE_STROKE_DEFAULT);
    }

    /**
     * Fades a color toward the background (depth cueing).
     * @param c the color
     * @param bg the background
     * @param f 0 keeps the color, 1 gives the background
     * @return the faded color
     */
    public static Color applyFog(Color c, Color bg, double f) {
        // Each channel moves linearly: red 200 toward 0 with f 0.25 gives 150. The result is
        // opaque. An f outside 0 to 1 can give channels outside 0 to 255, which Color rejects.
        return new Color((int) Math.round(c.getRed() + (bg.getRed() - c.getRed()) * f),
                         (int) Math.round(c.getGreen() + (bg.getGreen() - c.getGreen()) * f),
                         (int) Math.round(c.getBlue() + (bg.getBlue() - c.getBlue()) * f));
    }
}
