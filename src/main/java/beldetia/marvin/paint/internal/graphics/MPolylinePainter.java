/*
 * Paints a document object onto a Graphics2D by first mapping each of its points to screen
 * coordinates through the transform. A point, or an object with one point, becomes a filled dot;
 * otherwise a path runs through the points. Rectangles close that path and may be filled, a
 * selected object gets a wide translucent halo under its line, and polylines other than rectangles
 * get arrow heads at flagged ends. Text boxes draw their text instead of their outline, and the
 * graphics' stroke and color are restored before returning.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

/**
 * Paints lines, arrows, brackets, rectangles and text boxes through their points, and single
 * points as dots. Arrow heads are drawn at the ends whose arrow flags are set (the head at the
 * last point, the tail at the first); a text box shows its text in its rectangle.
 */
public class MPolylinePainter extends MObjectPainter {

    /**
     * Translucent (alpha 96) so the line drawn over the halo stays visible.
     */
    private static final Color SELECTION = new Color(0, 128, 255, 96);

    /** {@inheritDoc} */
    public void paint(MObject o, Graphics2D g, CTransform3D t, int flags, Color color,
                      Color background, Font font) {
        int n = o.getPointCount();
        DPoint3[] p = new DPoint3[n];
        for (int i = 0; i < n; i++) {
            p[i] = o.getPoint(i).getLocation(t);
        }
        double scale = t.getScale();
        Stroke old = g.getStroke();
        Color oldColor = g.getColor();
        // Screen width is thickness times scale, never under one pixel; non-polylines use 0.1,
        // e.g. thickness 0.1 at scale 25 gives 2.5.
        float w = (float) Math.max(1.0, (o instanceof MPolyline ? ((MPolyline) o).getThickness() : 0.1) * scale);
        if (o instanceof MPoint || n == 1) {
            // Dot radius is twice the line width but at least 2, so thin lines still give a
            // visible dot.
            double r = Math.max(2, w * 2);
            g.setColor(color);
            g.fill(new Ellipse2D.Double(p[0].x - r, p[0].y - r, 2 * r, 2 * r));
            g.setColor(oldColor);
            return;
        }
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                path.moveTo(p[i].x, p[i].y);
            } else {
                path.lineTo(p[i].x, p[i].y);
            }
        }
        if (o instanceof MRectangle) {
            path.closePath();
            // The fill uses the object's own background; the caller's background only switches the
            // fill on.
            if (background != null && o.getBackground() != null) {
                g.setColor(o.getBackground());
                g.fill(path);
            }
        }
        // The halo is drawn before the line so the line lands on top of it, four times as wide.
        if ((flags & 1) != 0) {
            g.setColor(SELECTION);
            g.setStroke(new BasicStroke(w * 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
        }
        g.setColor(o.getLineColor() != null ? o.getLineColor() : color);
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (!(o instanceof MTextBox)) {
            g.draw(path);
        }
        if (o instanceof MPolyline && !(o instanceof MRectangle)) {
            MPolyline l = (MPolyline) o;
            // Reaching here means n is at least 2, so the last segment (and the first, for the
            // tail) exists.
            if (l.getArrowFlags(MPolyline.HEAD) != 0) {
                head(g, p[n - 2], p[n - 1], l.getArrowFlags(MPolyline.HEAD), w);
            }
            if (l.getArrowFlags(MPolyline.TAIL) != 0) {
                head(g, p[1], p[0], l.getArrowFlags(MPolyline.TAIL), w);
            }
        }
        if (o instanceof MTextBox) {
            text(g, (MTextBox) o, p, color, font, scale);
        }
        g.setStroke(old);
        g.setColor(oldColor);
    }

    /**
     * Fills a triangle whose tip is at to, length max(8, 6w) and half-width length/2.5, e.g. w = 2
     * gives 12 and 4.8; a half flag drops one side corner, and a zero-length segment draws
     * nothing.
     */
    private static void head(Graphics2D g, DPoint3 from, DPoint3 to, int flags, float w) {
        double dx = to.x - from.x, dy = to.y - from.y;
        double len = Math.hypot(dx, dy);
        if (len < 1e-6) {
            return;
        }
        double ux = dx / len, uy = dy / len;
        double hl = Math.max(8, 6 * w), hw = hl / 2.5;
        double bx = to.x - ux * hl, by = to.y - uy * hl;
        GeneralPath h = new GeneralPath();
        h.moveTo((float) to.x, (float) to.y);
        if ((flags & MPolyline.ARROW_HALF_RIGHT) == 0) {
            h.lineTo((float) (bx - uy * hw), (float) (by + ux * hw));
        }
        h.lineTo((float) bx, (float) by);
        if ((flags & MPolyline.ARROW_HALF_LEFT) == 0) {
            h.lineTo((float) (bx + uy * hw), (float) (by - ux * hw));
        }
        h.closePath();
        g.fill(h);
    }

    private static void text(Graphics2D g, MTextBox box, DPoint3[] p, Color color, Font font,
                             double scale) {
        // Takes the box's top-left corner as the minimum over its first four points, so the text
        // box must have at least four.
        double left = Math.min(Math.min(p[0].x, p[1].x), Math.min(p[2].x, p[3].x));
        double top = Math.min(Math.min(p[0].y, p[1].y), Math.min(p[2].y, p[3].y));
        Font f = font != null ? font : g.getFont();
        // Font size follows the zoom, 0.5 per scale unit, but never below 6 points.
        f = f.deriveFont((float) Math.max(6, 0.5 * scale));
        g.setFont(f);
        g.setColor(color);
        FontMetrics fm = g.getFontMetrics();
        double y = top + fm.getAscent();
        // The limit -1 keeps trailing empty rows, so trailing newlines still take vertical space.
        for (String row : box.getText().split("\n", -1)) {
            g.drawString(row, (float) left, (float) y);
            y += fm.getHeight();
        }
    }
}
