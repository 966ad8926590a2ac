/*
 * Draws the line-based parts of a molecule picture onto a Graphics2D: single, double and triple
 * bond lines, dashed and wavy lines, arrows, reacting-center marks, aromatic ring ovals, and
 * filled wedge, hashed and bold bond polygons. drawLine is the hub. It either strokes the segment
 * through drawSegmentedLine, which leaves gaps where polygons in recs cover it, or builds a shaded
 * thick line from strips drawn by drawLine0. Instance state is shared by every call: endColors
 * switches on two-colour mode, where each line is split at its midpoint, and the lineThickness
 * fields set widths. The scratch arrays linePolyX/Y and tmpPolyX/Y are reused, so overlapping
 * calls would overwrite each other's vertices. Bold and wedge bonds collect their outline vertices
 * in lists, correcting the corners where neighbouring bonds meet, and paintBondByPoints then fills
 * that outline.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Paints lines, arrows and bond shapes with settings taken from a MolPainterCommon and a
 * ColorCollection. Most public methods put the Graphics2D stroke and colour back the way they
 * found them.
 */
public class LinePainter {
	/**
	 * True only when the vendor, OS name and Java version read at class load all equal the literal
	 * strings below; when true, drawLine always takes the plain stroked path and never the shaded
	 * polygon path.
	 */
	private static final boolean MACJAVA115;

	static {
		// Runs once per class load, so the flag cannot change while the program runs.
		String version = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");
		String os = System.getProperty("os.name");
		MACJAVA115 = vendor.equals("Netscape Communications Corporation")
				&& os.equals("Mac OS") && version.equals("1.1.5");
    }

	/**
	 * Swaps in a zigzag stroke sized by the integer thickness, draws the straight segment with it,
	 * and then restores the previous stroke so later drawing is unaffected.
	 */
	public void paintWavyLine(Graphics2D g, Point p1, Point p2) {
		Stroke oldStroke = g.getStroke();
		g.setStroke(new ZigZagStroke(lineThicknessAsInt));
		g.drawLine(p1.x, p1.y, p2.x, p2.y);
		g.setStroke(oldStroke);
	}

	/**
	 * Supplies the rendering style, shades, antialiasing switch, display option bits and atom and
	 * bond colours.
	 */
	private MolPainterCommon common;
	/**
	 * Source of the foreground, background, selection and residue colours used for rings and
	 * shades.
	 */
	private ColorCollection colorCollection;

	/**
	 * Stroke width in device units. drawLine rounds it to get the strip count for shaded lines,
	 * and drawArrow scales its arrow sizes from it. setLineThickness changes only this value, not
	 * lineThicknessAsInt.
	 */
	private double lineThickness;
	/**
	 * Integer thickness used by the zigzag stroke and to scale dash lengths in dashedLine.
	 */
	private int lineThicknessAsInt;

	/**
	 * When endColors[0] is non-null, lines are drawn in two halves: from the start to the midpoint
	 * in endColors[0] and from the midpoint to the end in endColors[1]. When it is null, the
	 * current Graphics2D colour is used.
	 */
	private Color[] endColors = new Color[2]; // line fill color ends

	// used for only in drawLine fills
	private double[] linePolyX = new double[4];
	/**
	 * Four-vertex strip quad filled by drawLine0; drawArrow also passes these arrays to
	 * drawArrowHead as its vertex buffer, so their contents change after any such call.
	 */
	private double[] linePolyY = new double[4];

	// used for only in drawLine local fills
	private double[] tmpPolyX = new double[1];
	/**
	 * Grown on demand by drawLine to 2*strip count. drawLine0 writes one side of the line end at
	 * index fillDir and the mirrored side at fillDir+fillSize, and the result is filled as one
	 * polygon.
	 */
	private double[] tmpPolyY = new double[1];

	/**
	 * Stores the shared painter state. The two thickness values are kept as given, and nothing
	 * here checks that they agree.
	 */
	public LinePainter(MolPainterCommon common,
			ColorCollection colorCollection, double lineThickness,
			int lineThicknessAsInt) {
		this.common = common;
		this.colorCollection = colorCollection;
		this.lineThickness = lineThickness;
		this.lineThicknessAsInt = lineThicknessAsInt;
	}

	/**
	 * Passing null as the first colour turns two-colour mode off for every later draw call.
	 */
	public void setEndColors(Color endColor0, Color endColor1) {
		endColors[0] = endColor0;
		endColors[1] = endColor1;
	}

	/**
	 * The integer thickness keeps its old value, so zigzag and dash scaling still use the
	 * thickness given to the constructor.
	 */
	public void setLineThickness(double thickness) {
		lineThickness = thickness;
	}

	/**
	 * Shorthand for an unclipped line with a square cap.
	 */
	public void drawLine(Graphics2D g, double x1, double y1, double z1,
			double x2, double y2, double z2, Shades shades, boolean polygonFill) {
		drawLine(g, x1, y1, z1, x2, y2, z2, shades, polygonFill,
				(DPoint3[][]) null);
	}

	private static void drawSegmentedLine(Graphics2D g, double x1, double y1,
			double x2, double y2, DPoint3[][] recs) {
        // With no polygons, the whole segment is drawn in one call.
        if (recs==null||recs.length==0) {
            GraphicsUtil.drawLine(g, x1, y1, x2, y2);
            return;
        }
		double threshold = 0.0;
		// A raw list holding Line2D.Double pieces; the merge step below edits these objects in
		// place.
		ArrayList segs = new ArrayList();

		// making segs list
		for (int r = 0; r < recs.length; ++r) {
			// recs[r] intersect with bond holding rectangle
			Line2D.Double seg = 
				DrawingUtil.intersect2DSegPoly(x1,y1,x2,y2,recs[r]);	
			// A polygon that does not touch the segment adds nothing.
			if (seg != null)
				segs.add(seg);
		}
		// The sentinels make the first gap start exactly at (x1,y1) and the last gap end exactly
		// at (x2,y2).
		segs.add(new Line2D.Double(x1, y1, x1, y1));
		segs.add(new Line2D.Double(x2, y2, x2, y2));

		// Pieces are ordered by how far their start point lies from (x1,y1), which is the order
		// needed for the gap pass below.
		Collections.sort(segs, new SegmentComparator(x1, y1));
		// contract segs list and draw result
		// it is possible that two body segs contain each others
		Line2D.Double topSeg = null;
		Line2D.Double seg2 = null, seg1;
		// topSeg is the current merged run. A piece whose start lies outside the run begins a new
		// run. A piece that starts inside it extends the run to its own end if it sticks out, and
		// is then removed; i is decremented so that the element shifted into slot i is not
		// skipped.
		for (int i = 0; i < segs.size(); ++i) {
			// The first piece, or any piece not starting inside the current run, becomes the new
			// run and is kept in the list.
			if (topSeg == null
					|| !DrawingUtil.containsPoint(topSeg, ((Line2D) segs
							.get(i)).getP1())) {
				topSeg = (Line2D.Double) segs.get(i);
				continue;
			}
			else {
				seg1 = topSeg;
				seg2 = (Line2D.Double) segs.get(i);
				if (DrawingUtil.containsPoint(seg1, seg2.getP1())) {
					if (!DrawingUtil.containsPoint(seg1, seg2.getP2())) {
						// Extends the run in place. Because seg1 is the same object as the list
						// element, the list sees the longer run.
						seg1.x2 = seg2.x2;
						seg1.y2 = seg2.y2;
					}
					// drop p2 seg
					segs.remove(i);
					// Compensates for the removal so the loop revisits the same index.
					--i;
				}
				else
					topSeg = seg1;
			}
		}

		// Strokes from the end of each covered run to the start of the next one, so only uncovered
		// stretches appear; if the polygons cover the whole segment, every gap has zero length.
		for (int i = 0; i < segs.size() - 1; ++i) {
			Point2D p_end = ((Line2D) segs.get(i)).getP2();
			Point2D p_begin = ((Line2D) segs.get(i + 1)).getP1();
			GraphicsUtil.drawLine(g, p_end.getX(), p_end.getY(), p_begin.getX(), p_begin.getY());
		}
	}

	/**
	 * Keeps the square cap while letting the caller pass clipping polygons.
	 */
	public void drawLine(Graphics2D g, double x1, double y1, double z1,
			double x2, double y2, double z2, Shades shades, boolean polygonFill,
			DPoint3[][] recs) {
		drawLine(g, x1, y1, z1, x2, y2, z2, shades, polygonFill, recs, true);
	}

	/**
	 * Draws one bond line. It uses a plain stroke (optionally clipped by recs) for thin lines, low
	 * rendering styles, missing shades or the flagged runtime. Otherwise it builds a shaded
	 * cylinder-like band from round(width) parallel strips whose shading depends on each strip's
	 * offset and on the z slope. With endColors set, both paths split the colour at the midpoint.
	 */
	public void drawLine(Graphics2D g, double x1, double y1, double z1,
			double x2, double y2, double z2, Shades shades, boolean polygonFill,
			DPoint3[][] recs, boolean squareCap) {
		// A NaN y2 is replaced by y1, and a NaN x on one end is copied from the other end; if both
		// x values are NaN they stay NaN.
		if (Double.isNaN(y2))
			y2=y1;
		if (!Double.isNaN(x2) || Double.isNaN(x1)) {
			if (Double.isNaN(x1)) {
				x1 = x2;
			}
		}
		else {
			x2 = x1;
		}

		// Uses the full thickness; only the shaded path rounds it to a strip count.
		double width = lineThickness;
		int renderingStyle = common.getRenderingStyle();
		// The plain path is taken when any one of these holds; the value 131072 is compared as
		// given.
		if (width < 1.5 || (renderingStyle <= 131072)
				|| shades == null || MACJAVA115) {
			Stroke oldStroke = setStroke(g, width, squareCap);

			// Single-colour case: one segmented stroke in the caller's colour.
			if (endColors[0] == null) {
				drawSegmentedLine(g, x1, y1, x2, y2, recs);
			}
			else {
				// Two halves meet at the midpoint; 2*xc-x1 equals x2 up to rounding, so the second
				// half ends at the original end point.
				double xc, yc;

				xc = (x1 + x2) / 2.0;
				yc = (y1 + y2) / 2.0;

				g.setColor(endColors[0]);
				drawSegmentedLine(g, x1, y1, xc, yc, recs);

				g.setColor(endColors[1]);
				drawSegmentedLine(g, xc, yc, 2 * xc - x1, 2 * yc - y1, recs);
			}
			// Restores the caller's stroke, but the colour is left at endColors[1] in two-colour
			// mode.
			g.setStroke(oldStroke);

			return;
		}

		// polygon fill
		if (z1 > z2 && endColors[0] == null) {
			double temp;
			temp = x1;
			x1 = x2;
			x2 = temp;
			temp = y1;
			y1 = y2;
			y2 = temp;
			temp = z1;
			z1 = z2;
			z2 = temp;
		}

		// In two-colour mode the strip vector is half the segment, so the shaded strips span only
		// from (x1,y1) to the midpoint.
		double dx = endColors[0] == null ? (x2 - x1) : (x2 - x1) / 2;
		double dy = endColors[0] == null ? (y2 - y1) : (y2 - y1) / 2;

		// A zero-length projected vector draws nothing and avoids dividing by zero below.
		double slen = Math.sqrt(dx * dx + dy * dy);
		if (slen == 0)
			return;

		// Strip count is the width rounded to the nearest integer, at least 1; a width of 2.6
		// gives 3 strips.
		int THK_loc = (int) (width + 0.5);
		if (THK_loc == 0)
			THK_loc = 1;

		// Depth change along the line, which tilts the band and darkens it through dz.
		double space = z2 - z1;

		// len is the 3D length; nx and ny are the screen part of the unit direction and dz its
		// depth part. For dx=3, dy=4 and space=0: len=5, nx=0.6, ny=0.8, dz=0.
		double len = Math.sqrt(slen * slen + space * space);
		double nx = dx / len;
		double ny = dy / len;
		double dz = space / len;

		// nlen normalises the screen direction again. (px,py) is the unit screen perpendicular,
		// (0.8,-0.6) in the example.
		double nlen = Math.sqrt(nx * nx + ny * ny);
		double px = ny / nlen;
		double py = -nx / nlen;
		// The depth-scaled screen direction. drawLine0 multiplies it by each strip's lift, so
		// strips slide along the line as the line tilts in z; it is zero for a flat line.
		double perpx = dz * nx / nlen;
		double perpy = dz * ny / nlen;

		// drawLine0 sets a shade colour per strip, so the caller's colour is saved and restored at
		// the end.
		Color saveColor = g.getColor();

		// The end-cap polygon needs two points per strip, so the shared buffer is enlarged only
		// when it is too small.
		if (polygonFill && tmpPolyX.length < 2 * THK_loc) {
			tmpPolyX = new double[2 * THK_loc];
			tmpPolyY = new double[2 * THK_loc];
		}

		// Inner strips are drawn first, skipping the middle one. The middle is drawn next and the
		// two outer strips last with antialiasing on, so the edges paint over everything else. For
		// 5 strips the order is 1, 3, 2, 0, 4.
		for (int i = 1; i < THK_loc - 1; ++i) {
			if (i == THK_loc / 2) {
				continue;
			}
			drawLine0(i, THK_loc, x1, y1, dx, dy, dz, px, py, perpx, perpy,
					shades, g, false, polygonFill);
		}
		// With 1 or 2 strips the middle index is an edge strip, so it is not drawn twice here.
		if (THK_loc > 2) {
			drawLine0(THK_loc / 2, THK_loc, x1, y1, dx, dy, dz, px, py, perpx,
					perpy, shades, g, false, polygonFill);
		}
		// Strip 0 is always drawn; the opposite edge exists only when there are at least 2 strips.
		drawLine0(0, THK_loc, x1, y1, dx, dy, dz, px, py, perpx, perpy,
				shades, g, true, polygonFill);
		if (THK_loc > 1) {
			drawLine0(THK_loc - 1, THK_loc, x1, y1, dx, dy, dz, px, py, perpx,
					perpy, shades, g, true, polygonFill);
		}

		// Fills the end cap collected from the strip corners with a single shade. The shade grows
		// with the slope dz and is clamped so it never falls below 0.
		if (polygonFill) {
			double shadeZ = 0.2 + 0.8 * dz;
			if (shadeZ < 0)
				shadeZ = 0f;
			g.setColor(shades.getColor(shadeZ));
			fillPolygon(g, tmpPolyX, tmpPolyY, 2 * THK_loc);
		}

		// The caller's colour comes back even after the per-strip shading.
		g.setColor(saveColor);
	}

	/**
	 * Draws two or three parallel lines for a bond from (x0,y0) to (x,y). For line==2 the lines
	 * sit wid/2 to each side of the axis; for line==3 they sit at the axis and at ±wid. Example:
	 * (0,0)-(10,0) with wid 4 gives y=-2 and y=2 for two lines, and y=-4, 0 and 4 for three.
	 */
	public void draw2or3Line(Graphics2D g, double x0, double y0, double x, double y, 
                             double wid, double thb, int line, DPoint3[][] recs) {
		double dx = x - x0;
		double dy = y - y0;

		// A zero-length bond makes these values NaN. Without recs, the parallel drawers below then
		// return without drawing.
		double len = Math.sqrt(dx * dx + dy * dy);
		dx /= len;
		dy /= len;
		// Halving keeps the pair centred on the axis instead of leaving one line on it.
		if (line == 2) {
			wid /= 2.0;
		}

		// Perpendicular offset (dy,-dx) scaled by wid; (x1,y1) is the start of the offset line and
		// its mirror through (x0,y0) gives the opposite line.
		double ddx = wid * dy;
		double ddy = wid * (-dx);
		double x1 = x0 + ddx;
		double y1 = y0 + ddy;
		// The full, unnormalised vector is restored so each offset line gets the same length as
		// the bond.
		dx = x - x0;
		dy = y - y0;
		// Any line value other than 3 draws two lines.
		if (line == 3) {
			draw3Lines(g, x0, y0, x, y, x1, y1, x1 + dx, y1 + dy,
					x0 + (x0 - x1), y0 + (y0 - y1), x0 + (x0 - x1) + dx,
					y0 + (y0 - y1) + dy, thb, recs);
		}
		else {
			draw2Lines(g, x1, y1, x1 + dx, y1 + dy, x0 + (x0 - x1), y0
					+ (y0 - y1), x0 + (x0 - x1) + dx, y0 + (y0 - y1) + dy,
					thb, recs);
		}
	}

	/**
	 * Without clipping polygons both lines are drawn in one stroke-control bracket; with polygons
	 * each line is clipped on its own.
	 */
	private void drawParallelLines(Graphics2D g, double x1, double y1,
			double x2, double y2, double x3, double y3, double x4, double y4,
			DPoint3[][] recs) {
		if (recs==null || recs.length==0) {
			draw2ParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4);
		}
		else {
			drawSegmentedLine(g, x1, y1, x2, y2, recs);
			drawSegmentedLine(g, x3, y3, x4, y4, recs);
		}
	}

	/**
	 * A NaN in any coordinate skips both lines. The stroke-control begin/end pair brackets the
	 * draws and is restored even though nothing else changes.
	 */
	private void draw2ParallelLines(Graphics2D g, double x1, double y1,
			double x2, double y2, double x3, double y3, double x4, double y4) {
		if (Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2)
				|| Double.isNaN(y2) || Double.isNaN(x3) || Double.isNaN(y3)
				|| Double.isNaN(x4) || Double.isNaN(y4)) {
			return;
		}
		// The saved value must be given back to endPureStrokeControl after the draws.
		Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1, y1, x2, y2));
		g.draw(new Line2D.Double(x3, y3, x4, y4));
		GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
	}

	/**
	 * Three-line version of the dispatch above, with the same choice between clipped and unclipped
	 * drawing.
	 */
	private void drawParallelLines(Graphics2D g, double x1, double y1,
			double x2, double y2, double x3, double y3, double x4, double y4,
			double x5, double y5, double x6, double y6, DPoint3[][] recs) {
		if (recs==null || recs.length==0) {
			draw3ParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6);
		}
		else {
			drawSegmentedLine(g, x1, y1, x2, y2, recs);
			drawSegmentedLine(g, x3, y3, x4, y4, recs);
			drawSegmentedLine(g, x5, y5, x6, y6, recs);
		}
	}

	/**
	 * Skips all three lines if any coordinate is NaN, so no partial triple bond is drawn.
	 */
	private void draw3ParallelLines(Graphics2D g, double x1, double y1,
			double x2, double y2, double x3, double y3, double x4, double y4,
			double x5, double y5, double x6, double y6) {
		if (Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2)
				|| Double.isNaN(y2) || Double.isNaN(x3) || Double.isNaN(y3)
				|| Double.isNaN(x4) || Double.isNaN(y4) || Double.isNaN(x5)
				|| Double.isNaN(y5) || Double.isNaN(x6) || Double.isNaN(y6)) {
			return;
		}
		Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
		g.draw(new Line2D.Double(x1, y1, x2, y2));
		g.draw(new Line2D.Double(x3, y3, x4, y4));
		g.draw(new Line2D.Double(x5, y5, x6, y6));
		GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
	}

	/**
	 * Draws an unclipped 2D line with butt caps and width thb, split in two colours when endColors
	 * is set; NaN input draws nothing and leaves the stroke untouched.
	 */
	public void drawLine(Graphics2D g, double x1, double y1, double x2,
			double y2, double thb) {
        if (Double.isNaN(x1) || Double.isNaN(y1) || Double.isNaN(x2) 
				|| Double.isNaN(y2)) 
        {
            return;
        }
        
		// Butt caps keep the line from extending beyond its end points.
		Stroke oldStroke = setStroke(g, thb, false);
		if (endColors[0] == null) {
			Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
			g.draw(new Line2D.Double(x1, y1, x2, y2));
			GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
		}
		else {
			// Both halves are drawn inside one stroke-control bracket; the colour is left at
			// endColors[1] afterwards.
			double xc = (x1 + x2) / 2.0;
			double yc = (y1 + y2) / 2.0;
			g.setColor(endColors[0]);

			Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
			g.draw(new Line2D.Double(x1, y1, xc, yc));
			g.setColor(endColors[1]);
			g.draw(new Line2D.Double(xc, yc, x2, y2));
			GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
		}
		g.setStroke(oldStroke);
	}

	/**
	 * Draws two parallel lines with width thb and square caps; in two-colour mode each line is
	 * split at its own midpoint, and the halves are drawn as pairs.
	 */
	public void draw2Lines(Graphics2D g, double x1, double y1, double x2,
			double y2, double x3, double y3, double x4, double y4, double thb,
			DPoint3[][] recs) {
		// This overload always uses square caps.
		Stroke oldStroke = setStroke(g, thb);
		if (endColors[0] == null) {
			drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, recs);
		}
		else {
			double xc1 = (x1 + x2) / 2.0;
			double yc1 = (y1 + y2) / 2.0;
			double xc2 = (x3 + x4) / 2.0;
			double yc2 = (y3 + y4) / 2.0;

			g.setColor(endColors[0]);
			drawParallelLines(g, x1, y1, xc1, yc1, x3, y3, xc2, yc2, recs);

			g.setColor(endColors[1]);
			drawParallelLines(g, xc1, yc1, x2, y2, xc2, yc2, x4, y4, recs);
		}
		g.setStroke(oldStroke);
	}

	/**
	 * Three-line version of draw2Lines; each line is split at its own midpoint in two-colour mode.
	 */
	private void draw3Lines(Graphics2D g, double x1, double y1, double x2,
			double y2, double x3, double y3, double x4, double y4, double x5,
			double y5, double x6, double y6, double thb, DPoint3[][] recs) {
		Stroke oldStroke = setStroke(g, thb);
		if (endColors[0] == null) {
			drawParallelLines(g, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6,
					recs);
		}
		else {
			double xc1 = (x1 + x2) / 2.0;
			double yc1 = (y1 + y2) / 2.0;
			double xc2 = (x3 + x4) / 2.0;
			double yc2 = (y3 + y4) / 2.0;
			double xc3 = (x5 + x6) / 2.0;
			double yc3 = (y5 + y6) / 2.0;

			g.setColor(endColors[0]);
			drawParallelLines(g, x1, y1, xc1, yc1, x3, y3, xc2, yc2, x5, y5,
					xc3, yc3, recs);

			g.setColor(endColors[1]);
			drawParallelLines(g, xc1, yc1, x2, y2, xc2, yc2, x4, y4, xc3, yc3,
					x6, y6, recs);
		}
		g.setStroke(oldStroke);
	}

	/**
	 * Delegates with true; that flag ends up as drawLine's squareCap argument.
	 */
	public void dashedLine(double x1, double y1, double z1, double x2,
			double y2, double z2, int dlen, int ddlen, Graphics2D g,
			Shades shades) {
		dashedLine(x1, y1, z1, x2, y2, z2, dlen, ddlen, g, shades, true);
	}

	/**
	 * Draws a dashed shaded line. Dash period and dash length are given in thickness units and
	 * scaled by lineThicknessAsInt. The last flag is passed on as drawLine's squareCap argument.
	 */
	public void dashedLine(double x1, double y1, double z1, double x2,
			double y2, double z2, int dlen, int ddlen, Graphics2D g,
			Shades shades, boolean aa) {
		double tmp;

		// Orders the ends so depth grows along the dashes, matching the order drawLine uses in
		// single-colour mode.
		if (z1 > z2) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			tmp = z1;
			z1 = z2;
			z2 = tmp;
		}

		// Integer.MAX_VALUE as dash length means a solid line.
		if (ddlen == Integer.MAX_VALUE) {
			drawLine(g, x1, y1, z1, x2, y2, z2, shades, true, 
                     (DPoint3[][]) null, aa);
			return;
		}

		// Example with integer thickness 2, dlen 4 and ddlen 1: the period becomes 8 and each dash
		// 3 long, leaving gaps of 5.
		dlen *= lineThicknessAsInt;
		ddlen = (ddlen + 1) * lineThicknessAsInt - 1;

		double dx = x2 - x1;
		double dy = y2 - y1;
		double dz = z2 - z1;

		// Only the screen length is tested, so a line that moves purely in depth draws nothing;
		// the 3D length is used for the steps.
		double len = dx * dx + dy * dy;
		if (len == 0)
			return;
		len = Math.sqrt(len + dz * dz);

		// Unit 3D direction; k is one period step and dk one dash along it.
		dx /= len;
		dy /= len;
		dz /= len;

		double kx = dlen * dx;
		double ky = dlen * dy;
		double kz = dlen * dz;

		double dkx = ddlen * dx;
		double dky = ddlen * dy;
		double dkz = ddlen * dz;

		// n full periods fit; the remainder decides the last dash. With len 20 and period 8: n=2,
		// rest=4.
		int n = (int) (len / dlen);
		double rest = len - n * dlen;

		// Each dash starts one period after the previous one.
		for (int i = 0; i < n; ++i) {
			double xx = x1 + kx * i;
			double yy = y1 + ky * i;
			double zz = z1 + kz * i;
			drawLine(g, xx, yy, zz, xx + dkx, yy + dky, zz + dkz, shades, true,
                     (DPoint3[][]) null, aa);
		}

		// Start of the final, possibly shortened dash.
		double xx = x1 + kx * n;
		double yy = y1 + ky * n;
		double zz = z1 + kz * n;

		// If the remainder holds a whole dash, it is drawn full (rest 4 ≥ 3 in the example).
		// Otherwise it is cut to the remaining screen length, while the depth still moves by a
		// full dash.
		if (rest >= ddlen)
			drawLine(g, xx, yy, zz, xx + dkx, yy + dky, zz + dkz, shades, true,
                     (DPoint3[][]) null, aa);
		else
			drawLine(g, xx, yy, zz, xx + rest * dx, yy + rest * dy, zz + dkz,
					shades, true, (DPoint3[][]) null, aa);
	}

	/**
	 * Draws an arrow from p1 to p2 with the current shades, antialiased. Types 0 and 1 are a solid
	 * shaft with a filled head at p2, and type 1 adds a second head at p1. Types 2 and 3 are two
	 * parallel shafts with side barbs; other types draw nothing. Sizes are fractions of the arrow
	 * length scaled from lineThickness.
	 */
	public void drawArrow(Graphics2D g, DPoint3 p1, DPoint3 p2,
			boolean polygonFill, int type, DPoint3[][] recs) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;

		double len = dx * dx + dy * dy + dz * dz;
		len = Math.sqrt(len);
		// wid is thickness per unit length, so multiplying a direction component by wid gives an
		// offset thickness pixels long.
		double wid = lineThickness / len;

		if (len == 0) {
			return;
		}

		// Antialiasing is switched on for the whole arrow and off again at the end, whatever the
		// type.
		common.setAntialiasing(g, true);
		// Shades not tied to any atom, so the arrow uses the shared default colouring.
		Shades shades = common.getShades((MolAtom) null, null, colorCollection);
		switch (type) {
		// Types 0 and 1 are handled together; type only decides whether the p1 end is shortened
		// and capped too.
		case 0:
		case 1: {
			wid *= 9.;
			// Head half-width as a fraction of the head length. With length 100 and thickness 2,
			// wid becomes 0.18, the head is 18 units long and its base half-width is about 4.
			double a = 0.5 / 2.25;

			// The shaft stops at the head base, so the stroke does not poke through the tip.
			DPoint3 bip = new DPoint3(p2.x - dx * wid, p2.y - dy * wid,
					p2.z - dz * wid);
			DPoint3 biip = p1;
			// Two-headed arrow: the shaft is shortened at p1 by the same head length.
			if (type == 1) {
				biip = new DPoint3(p1.x + dx * wid, p1.y + dy * wid,
						p1.z + dz * wid);
			}

			drawLine(g, biip.x, biip.y, biip.z, bip.x, bip.y, bip.z, shades,
					polygonFill, recs);

			// linePolyX/Y are reused as the head vertex buffer, which overwrites the last strip
			// quad.
			drawArrowHead(g, bip, p2, a, linePolyX, linePolyY, 0);
			if (type == 1) {
				drawArrowHead(g, biip, p1, a, linePolyX, linePolyY, 0);
			}
		}
			break;
		// Types 2 and 3 draw two side lines; for type 2 both barbs point to the p2 end, for type 3
		// the first barb sits at the p2 end of one line and the second at the p1 end of the other.
		case 2:
		case 3: {
			// With the comments' factors, the barb is 8·wid wide and 12·wid long, and the side
			// lines sit 1.6·wid off the axis.
			double wid2 = 1.6 * wid; // width/2
			double wid3 = 8.0 * wid; // width
			double wid4 = 12.0 * wid; // height

			// Shortening applied to a side line that meets a barb at p2: 2·1.6·12/8 = 4.8 times
			// wid.
			double d = 2.0 * wid2 * wid4 / wid3;

			// First side line, offset along (dy,-dx).
			DPoint3 b1 = new DPoint3(p1.x + dy * wid2, p1.y - dx * wid2, p1.z);
			DPoint3 b2 = new DPoint3(p2.x + dy * wid2, p2.y - dx * wid2, p2.z);
			// Type 2 aims its barb at the arrow tip p2, type 3 at the offset line's own end b2.
			DPoint3 rp = type == 2 ? p2 : b2;
			DPoint3 rp1 = new DPoint3(rp.x - dx * wid4 + dy * wid3, rp.y - dy
					* wid4 - dx * wid3, rp.z - dz * wid4);
			// Only type 2 shortens the side line, so the line and the barb meet at the tip.
			DPoint3 b2m = type == 2 ? new DPoint3(
					b2.x - dx * d, b2.y - dy * d, b2.z - dz * d)
					: b2;

			drawLine(g, b1.x, b1.y, b1.z, b2m.x, b2m.y, b2m.z, shades,
					polygonFill);
			drawLine(g, rp1.x, rp1.y, rp1.z, rp.x, rp.y, rp.z, shades,
					polygonFill);

			// Second side line on the opposite side; its barb points back toward p1 for type 3.
			b1 = new DPoint3(p1.x - dy * wid2, p1.y + dx * wid2, p1.z);
			b2 = new DPoint3(p2.x - dy * wid2, p2.y + dx * wid2, p2.z);
			// For type 3 the barb is attached at b1, the p1 end of this line.
			rp = type == 2 ? p2 : b1;
			rp1 = type == 2 ? new DPoint3(rp.x
					- dx * wid4 - dy * wid3, rp.y - dy * wid4 + dx * wid3, rp.z
					- dz * wid4) : new DPoint3(
					(rp.x + dx * wid4) - dy * wid3, (rp.y + dy * wid4) + dx
							* wid3, rp.z + dz * wid4);
			DPoint3 b2p = type == 2 ? new DPoint3(
					b2.x - dx * d, b2.y - dy * d, b2.z - dz * d) : b2;

			drawLine(g, b1.x, b1.y, b1.z, b2p.x, b2p.y, b2p.z, shades,
					polygonFill);
			drawLine(g, rp1.x, rp1.y, rp1.z, rp.x, rp.y, rp.z, shades,
					polygonFill);
		}
			break;
		// Unknown types draw nothing but still toggle antialiasing.
		default:
			break;
		}
		// Antialiasing is switched off afterwards, not put back to any earlier value.
		common.setAntialiasing(g, false);
	}

	// creates arrow polygon - for external use also
	public static double[][] drawArrowHead(Graphics2D g, DPoint3 p1, DPoint3 p2,
			double modificator, double[] x, double[] y, int halfType, boolean polygonFill) 
    {
		// Builds the head polygon in x and y, draws only its outline and returns the same two
		// arrays. Tip at p2, base corners at p1 offset along ±(dy,-dx)·modificator. x and y need
		// at least 4 slots.
		double dx = p2.x - p1.x; // direction vector
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;

		double xm = p2.x;
		double ym = p2.y;
		double zm = p2.z;

		double xp1 = p1.x;
		double yp1 = p1.y;
		double zp1 = p1.z;

		// scale by the ratio of the 3D and 2D lengths
		double leng2D = Math.sqrt(dx * dx + dy * dy);
		// The width factor is scaled by 3D length over screen length, so a head on a line that
		// leans in depth keeps a width tied to its true length. For d=(3,4,12) the factor grows by
		// 13/5=2.6. A purely depth-wise line skips the scaling.
		if (leng2D != 0)
			modificator *= Math.sqrt(dx * dx + dy * dy + dz * dz) / leng2D;

		double xa1 = xp1 - dy * modificator;
		double ya1 = yp1 + dx * modificator;

		double xa2 = xp1 + dy * modificator;
		double ya2 = yp1 - dx * modificator;

		// Only the half-arrow bits are kept; 0 means a full head.
		halfType = halfType & MPolyline.ARROW_HALF_MASK;

		// creating polygon
		x[3] = xm;
		x[0] = xm;
		y[3] = ym;
		y[0] = ym;

		// A left half keeps the xa2 corner and puts the other corner at the base point p1; a right
		// half does the reverse.
		if (halfType == MPolyline.ARROW_HALF_LEFT || halfType == 0) {
			x[1] = xa2;
			y[1] = ya2;
		}
		else {
			x[1] = xp1;
			y[1] = yp1;
		}

		if (halfType == MPolyline.ARROW_HALF_RIGHT || halfType == 0) {
			x[2] = xa1;
			y[2] = ya1;
		}
		else {
			x[2] = xp1;
			y[2] = yp1;
		}
		// Only the outline is drawn here; the 7-argument overload also fills.
		drawPolygon(g, x, y);

		return new double[][] { x, y };
	}


	/**
	 * Computes the same 4-point head as above without drawing: slot 0 and slot 3 are the tip and
	 * slots 1 and 2 the base corners, with a half head putting one corner at p1.
	 */
	public static void calculateArrowHead(DPoint3 p1, DPoint3 p2,
			double modificator, double[] x, double[] y, int halfType) {

		double dx = p2.x - p1.x; // direction vector
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;

		double xm = p2.x;
		double ym = p2.y;
		double zm = p2.z;

		double xp1 = p1.x;
		double yp1 = p1.y;
		double zp1 = p1.z;

		double leng2D = Math.sqrt(dx * dx + dy * dy);
		if (leng2D != 0)
			modificator *= Math.sqrt(dx * dx + dy * dy + dz * dz) / leng2D;

		double xa1 = xp1 - dy * modificator;
		double ya1 = yp1 + dx * modificator;

		double xa2 = xp1 + dy * modificator;
		double ya2 = yp1 - dx * modificator;

		halfType = halfType & MPolyline.ARROW_HALF_MASK;

		x[3] = xm;
		x[0] = xm;
		y[3] = ym;
		y[0] = ym;

		if (halfType == MPolyline.ARROW_HALF_LEFT || halfType == 0) {
			x[1] = xa2;
			y[1] = ya2;
		}
		else {
			x[1] = xp1;
			y[1] = yp1;
		}

		if (halfType == MPolyline.ARROW_HALF_RIGHT || halfType == 0) {
			x[2] = xa1;
			y[2] = ya1;
		}
		else {
			x[2] = xp1;
			y[2] = yp1;
		}
	}

	/**
	 * Fills the triangle tip-corner-corner (the first 3 slots) and then outlines it, so the head
	 * has both fill and edge in the current colour.
	 */
	public static void drawArrowHead(Graphics2D g, DPoint3 p1, DPoint3 p2,
			double modificator, double[] x, double[] y, int halfType) {
		calculateArrowHead(p1, p2, modificator, x, y, halfType);
		fillPolygon(g, x, y, 3);
		drawPolygon(g, x, y);
	}

	/**
	 * Fills the wedge triangle av1, (x2,y2), (x3,y3) with integer-rounded corners, in endColors[0]
	 * when set and otherwise in the current colour, which it leaves unchanged.
	 */
	public void paintBondUp(Graphics2D g, DPoint3 av1, double x2, double y2,
			double x3, double y3) {
		int[] tx = new int[3];
		int[] ty = new int[3];
		tx[0] = (int) Math.round(av1.x);
		ty[0] = (int) Math.round(av1.y);
		tx[1] = (int) Math.round(x2);
		ty[1] = (int) Math.round(y2);
		tx[2] = (int) Math.round(x3);
		ty[2] = (int) Math.round(y3);
		Color color = endColors[0];
		if (color != null) {
			Color oldcolor = g.getColor();
			g.setColor(color);
			g.fillPolygon(tx, ty, 3);
			g.setColor(oldcolor);
		}
		else {
			g.fillPolygon(tx, ty, 3);
		}
	}

	/**
	 * Draws a hashed wedge as cross lines, stepping from the far end (i = round(vl)) back to av1
	 * every maxthickness pixels. Each line is centred at av1 + v·f, with half-width (dwx,dwy)·fw.
	 * When ax is true the width is 1-f, widest at av1; otherwise f, widest at the far end. Lines
	 * are drawn through lp with its own end colours.
	 */
	public void paintBondDown(Graphics2D g, LinePainter lp, Shades shades, 
			boolean poly, int recco, boolean ax, DPoint3 av1, double vx, 
			double vy, double vl, double dwx, double dwy) 
	{
		int vli = (int) Math.round(vl);
		double f, fw;
		double vx2, vy2, x2, y2, x1, y1;
		// Spacing between hash lines is at least 2; a thickness of 1 gives round(3.0)=3, so vl=10
		// draws at i=10, 7, 4, 1.
		int maxthickness = (int) Math.round(2.5 * lineThickness + 0.5);
		maxthickness = Math.max(maxthickness, 2);
		int width;
		for (int i = vli; i >= 0; i -= maxthickness) {
			width = i;
			f = (double) width / vl;
			fw = ax ? 1.0 - f : f;
			x1 = av1.x + vx * f;
			y1 = av1.y + vy * f;
			vx2 = dwx * fw;
			vy2 = dwy * fw;
			x2 = x1 + vx2;
			y2 = y1 + vy2;
			x1 -= vx2;
			y1 -= vy2;

			lp.drawLine(g, x2, y2, 0, x1, y1, 0, shades, poly);
		}
	}

	/**
	 * Draws a hashed band of equal-width cross lines from dp2 back to dp1. Cross lines in the half
	 * nearer dp2 use endColors[1] and, once i reaches half the length, endColors[0]. endColors is
	 * cleared while drawing so drawLine does not split each short cross line, and it is restored
	 * at the end.
	 */
	public void paintBondDashedCoordinative(Graphics2D g, Shades shades, 
			boolean poly, double widall, DPoint3 dp1, DPoint3 dp2) 
	{
		Color endColor0 = endColors[0];
		Color endColor1 = endColors[1];
		Color oldCOLOR = g.getColor();

		// Without this, every cross line would be painted in two colours.
		endColors[0] = null;
		endColors[1] = null;

		double x1, y1, x2, y2;
		x1 = dp1.x;
		y1 = dp1.y;
		x2 = dp2.x;
		y2 = dp2.y;
		double dx, dy;
		dx = x2 - x1;
		dy = y2 - y1;
		double len = Math.sqrt(dx * dx + dy * dy);
		int i;
		int ilen = (int) Math.round(len);
		int ihalf = ilen / 2;

		// ilen/5 is integer division. For a horizontal length of 20 and widall 3: rx=0 and
		// ry=-3·1·(4/20)=-0.6, so each cross line spans 1.2 pixels.
		double rx = widall * (dy / len) * (ilen / 5 / len);
		double ry = -widall * (dx / len) * (ilen / 5 / len);

		double f;
		double xxx1, xxx2, yyy1, yyy2;

		int maxthickness = (int) Math.round(2.5 * lineThickness + 0.5);
		maxthickness = Math.max(maxthickness, 2);

		// If only the second colour is null, the current colour stays for the far half.
		if (endColor1 != null)
			g.setColor(endColor1);

		for (i = ilen; i >= 0; i -= maxthickness) {
			f = (double) i / len;

			xxx1 = x1 + dx * f;
			yyy1 = y1 + dy * f;

			xxx2 = xxx1 + rx;
			yyy2 = yyy1 + ry;
			xxx1 -= rx;
			yyy1 -= ry;

			// From here down to dp1 the first colour is used, once set.
			if (i <= ihalf && endColor0 != null)
				g.setColor(endColor0);

			drawLine(g, xxx2, yyy2, 0, xxx1, yyy1, 0, shades, poly);
		}

		// Restores the caller's two-colour setting and colour.
		endColors[0] = endColor0;
		endColors[1] = endColor1;

		g.setColor(oldCOLOR);
	}

	/**
	 * Draws a zigzag between the two sides of the bond, stepping from the far end toward av1 by
	 * 2·vviv. Each step draws a stroke from the +dw side at fraction f to the −dw side one vviv
	 * nearer av1, and links the previous −dw point to the current +dw point. Offsets scale with f,
	 * so the zigzag narrows toward av1.
	 */
	public void paintBondEither(Graphics2D g, LinePainter lp, Shades shades,
			boolean poly, int recco, DPoint3 av1, double vvl, double vx, 
			double vy, double vl, double dwx, double dwy) 
	{
		int vll = (int) (vl + 0.5);
		// Half-period is 0.75·vvl rounded, at least 1; with vl 10 and vvl 2 it is 2, so i runs 10,
		// 6, 2.
		int vviv = (int) (vvl * 0.75 + 0.5);
		if (vviv < 1) {
			vviv = 1;
		}

		double f, f1, x2, y2, xx1, yy1, lx1, ly1;

		lx1 = 0.0;
		ly1 = 0.0;

		for (int i = vll; i >= vviv; i -= 2 * vviv) {
			f = (double) i / vl;
			f1 = (double) (i - vviv) / vl;

			xx1 = av1.x + (vx + dwx) * f;
			yy1 = av1.y + (vy + dwy) * f;

			x2 = av1.x + (vx - dwx) * f1;
			y2 = av1.y + (vy - dwy) * f1;

			drawLine(g, xx1, yy1, 0, x2, y2, 0, shades, poly);

			// The first stroke has no previous point, so the link is drawn only from the second
			// step on.
			if (i < vll) {
				drawLine(g, lx1, ly1, 0, xx1, yy1, 0, shades, poly);
			}
			lx1 = x2;
			ly1 = y2;
		}
	}

	/**
	 * Draws strip fillDir of fillSize as a filled, outlined quad parallel to the line. The strip
	 * centre sits shift = fillDir+0.5-fillSize/2 strip-widths from the axis. Each edge is lifted
	 * by sqrt(r²-s²) with r = fillSize/2, as in a circle cross-section, and the lift moves the
	 * corners along perp. Example with fillSize 5 and fillDir 0: shift -2, edges at -2.5 and -1.5,
	 * lifts 0 and 2.
	 */
	private void drawLine0(int fillDir, int fillSize, double x, double y,
			double dx, double dy, double dz, double px, double py,
			double perpx, double perpy, Shades shades, Graphics2D g,
			boolean edge, boolean polygonFill) {
		double shift = 0.5 + fillDir - fillSize * 0.5;

		double shiftm0 = shift - 0.5;
		double shiftp0 = shift + 0.5;
		// A non-positive value means the edge is at or beyond the radius, so its lift is 0 and no
		// square root of a negative is taken.
		double alift = fillSize * fillSize * 0.25 - shiftm0 * shiftm0;
		double blift = fillSize * fillSize * 0.25 - shiftp0 * shiftp0;
		double lift, llift;
		if (alift > 0) {
			lift = Math.sqrt(alift);
		}
		else {
			lift = 0;
		}
		if (blift > 0) {
			llift = Math.sqrt(blift);
		}
		else {
			llift = 0;
		}

		double a1p1x = x - shiftm0 * px - lift * perpx;
		double a1p1y = y - shiftm0 * py - lift * perpy;
		double a1p2x = x - shiftp0 * px - llift * perpx;
		double a1p2y = y - shiftp0 * py - llift * perpy;

		// Offset scaled to -1..1. Brightness is 0.2+0.8·sqrt(1-n²)·(1-dz²): the centre is
		// brightest and steep lines are darker. In the example n=-0.8 gives 0.68 for a flat line.
		double normalizedShift = shift * 2 / fillSize;
		normalizedShift = 0.2 + 0.8
				* (Math.sqrt(1 - normalizedShift * normalizedShift)
						* (1 - dz * dz));
		if (normalizedShift < 0)
			normalizedShift = 0;
		g.setColor(shades.getColor(normalizedShift));

		// Quad order: start edge corner, same corner moved by the line vector, opposite corner
		// moved, opposite corner at the start.
		linePolyX[0] = a1p1x;
		linePolyY[0] = a1p1y;

		linePolyX[1] = a1p1x + dx;
		linePolyY[1] = a1p1y + dy;

		linePolyX[2] = a1p2x + dx;
		linePolyY[2] = a1p2y + dy;

		linePolyX[3] = a1p2x;
		linePolyY[3] = a1p2y;

		// Only edge strips turn antialiasing on; it is not switched back off here.
		if (edge) {
			common.setAntialiasing(g, edge);
		}
		GraphicsUtil.fillPolygon(g, linePolyX, linePolyY);
		drawPolygon(g, linePolyX, linePolyY);

		// Records the far end of this strip edge and its mirror through the axis for the end-cap
		// polygon that drawLine fills afterwards.
		if (polygonFill) {
			tmpPolyX[fillDir] = linePolyX[1];
			tmpPolyY[fillDir] = linePolyY[1];
			tmpPolyX[fillDir + fillSize] = x + dx + (x - a1p1x);
			tmpPolyY[fillDir + fillSize] = y + dy + (y - a1p1y);
		}
	}

	// draws the reacting center marks across the bond
	public void drawReactingCenter(Graphics2D g, double x1, double y1,
			double z1, double x2, double y2, double z2, Shades shades,
			boolean po, int type) {
		// Draws marks across the middle of the bond. The cross half-length is the bond length/4.5,
		// taken along (dy,-dx). xa lies 0.8/1.8 of the way from p1, xb 0.7/1.7, and xd 1/1.7, so
		// xb and xd sit symmetrically about the midpoint. Type selects a fixed set of lines, and
		// any other type draws nothing.
		double dist = 4.5;
		double dx = (x2 - x1) / dist;
		double dy = (y2 - y1) / dist;

		double xc = (x1 + x2) / 2.0;
		double yc = (y1 + y2) / 2.0;

		double x11 = xc + dy;
		double y11 = yc - dx;

		double x12 = xc - dy;
		double y12 = yc + dx;

		double r1 = 0.8;
		double xa = (x1 + r1 * x2) / (1.0 + r1);
		double ya = (y1 + r1 * y2) / (1.0 + r1);

		double r2 = 0.7;
		double xb = (x1 + r2 * x2) / (1.0 + r2);
		double yb = (y1 + r2 * y2) / (1.0 + r2);

		double xd = (x1 + 1.0 / r2 * x2) / (1.0 + 1.0 / r2);
		double yd = (y1 + 1.0 / r2 * y2) / (1.0 + 1.0 / r2);

		// A non-positive type draws nothing; positive types not listed also draw nothing.
		if (type > 0) {
			switch (type) {
			// Two diagonals from the midpoint bar to xb and xd, plus two short lines parallel to
			// the bond between xb and xd at half offset.
			case 4096:
				drawLine(g, x11, y11, z1, xb - dy, yb + dx, z2, shades, po);
				drawLine(g, xd + dy, yd - dx, z1, x12, y12, z2, shades, po);
				drawLine(g, xb + dy / 2.0, yb - dx / 2.0, z1, xd + dy / 2.0,
						yd - dx / 2.0, z2, shades, po);
				drawLine(g, xb - dy / 2.0, yb + dx / 2.0, z1, xd - dy / 2.0,
						yd + dx / 2.0, z2, shades, po);
				break;
			// Two cross bars, at xa and at xd.
			case 8192:
				drawLine(g, xa + dy, ya - dx, z1, xa - dy, ya + dx, z2, shades, po);
				drawLine(g, xd + dy, yd - dx, z1, xd - dy, yd + dx, z2, shades, po);
				break;
			// One cross bar through the midpoint.
			case 12288:
				drawLine(g, x11, y11, z1, x12, y12, z2, shades, po);
				break;
			// Three cross bars, at xb, the midpoint and xd.
			case 16384:
				drawLine(g, xb + dy, yb - dx, z1, xb - dy, yb + dx, z2, shades, po);
				drawLine(g, xd + dy, yd - dx, z1, xd - dy, yd + dx, z2, shades, po);
				drawLine(g, x11, y11, z1, x12, y12, z2, shades, po);
				break;
			// Two crossing diagonals between xa and xd, forming an X.
			case 20480:
				drawLine(g, xa + dy, ya - dx, z1, xd - dy, yd + dx, z2, shades, po);
				drawLine(g, xd + dy, yd - dx, z1, xa - dy, ya + dx, z2, shades, po);
				break;
			default:
				break;
			}
		}

	}


	/**
	 * Fills the four-point polygon (x1,y1), (xa2,ay2), (xa3,ya3), (ax2,ax3) in that order, in
	 * endColors[0] when set and otherwise in the current colour; the graphics colour is unchanged
	 * afterwards.
	 */
	public void paintBondByPoints(Graphics2D g, double x1, double y1,
			double ax2, double ax3, double xa2, double ay2, double xa3, double ya3) {

		double[] x = new double[4];
		double[] y = new double[4];
		x[0] = x1;
		y[0] = y1;
		x[1] = xa2;
		y[1] = ay2;
		x[2] = xa3;
		y[2] = ya3;
		x[3] = ax2;
		y[3] = ax3;

		Color color = endColors[0];
		if (color != null) {
			Color oldcolor = g.getColor();
			g.setColor(color);
			fillPolygon(g, x, y, 4);
			g.setColor(oldcolor);
		}
		else {
			fillPolygon(g, x, y, 4);
		}
	}

    /**
     * List form used by the bold and wedge outline builders. The lists must be the same length and
     * non-empty, and the colour rule is the same as above.
     */
    public void paintBondByPoints(Graphics2D g, ArrayList<Double> xpoints, ArrayList<Double> ypoints) {

        Color color = endColors[0];
		if (color != null) {
			Color oldcolor = g.getColor();
			g.setColor(color);
			fillPolygon(g, xpoints, ypoints);
			g.setColor(oldcolor);
		}
		else {
			fillPolygon(g, xpoints, ypoints);
		}
    }

    /**
     * Draws one aromatic ring oval with the thickness stroke. ringOvalData[0..1] is the centre,
     * [3] and [4] the radii and [5] a rotation in radians. ringInfo[0] forces the selection
     * colour; ringInfo[1..3] choose between the plain inside colour and calcRingColor. If no
     * branch sets a colour, the current one is used. Stroke and colour are restored.
     */
    public void drawAromaticRing(Graphics2D g, MDocument mdoc, MolBond bond, 
                                 MolAtom atom, double[] ringOvalData, 
                                 boolean[] ringInfo) {
        Stroke oldStroke = null;
        oldStroke = setStroke(g, lineThickness);
        Color oldColor = g.getColor();

        int btom_setSeq = bond.getSetSeq();
        // Only bits 0xc0 of the display options are kept; the value 128 selects residue-type
        // colouring.
        int dispopts = common.getDispopts() & 0xc0;
        Color inside_color = (dispopts==128)
            ?colorCollection.getResidueTypeColor(atom.getResidueType())
            :colorCollection.getForeground();

        if (ringInfo[0]==true) { 
            // selected: use the selection color
            g.setColor(colorCollection.getSelectionColor());
        } else if (common.isSetColoringEnabled() && mdoc != null) {
            // In set-colouring mode the plain colour is used when any of these three conditions
            // holds; otherwise the computed ring colour is used only for a selected atom.
            if (!ringInfo[3] || (mdoc.getBondSetColor(btom_setSeq)==null 
                && !ringInfo[2]) || (mdoc.getAtomSetColor(atom.getSetSeq())==null
                && !ringInfo[1] && dispopts!=128)) {
                g.setColor(inside_color);
            } else if (atom.isSelected()) {
                g.setColor(calcRingColor(mdoc, colorCollection, atom, btom_setSeq));
            }
        } else {
            if (!ringInfo[1]) {
                g.setColor(inside_color);
            } else if (atom.isSelected())
                g.setColor(calcRingColor(mdoc, colorCollection, atom, btom_setSeq));
        }

        // The centre is rounded to whole pixels, and the rotation and ellipse both use that
        // rounded point.
        Point rotationCenter = new Point((int)Math.round(ringOvalData[0]), 
                                         (int)Math.round(ringOvalData[1]));
        double angle = ringOvalData[5];
        // Rotating around the centre tilts the ellipse; the matching rotate below undoes it so
        // later drawing is not tilted.
        if (angle != 0) {
            g.rotate(angle, rotationCenter.x, rotationCenter.y);
        }
            
        // The vertical radius is rounded. The horizontal radius equals it when both inputs are
        // equal, and is otherwise truncated after subtracting 0.5: radii 10.7 and 10.7 give 11 and
        // 11, while 10.2 and 10.7 give 9 and 11.
        int ryt = (int)(ringOvalData[4]+0.5);
        int rxt;
        if (ringOvalData[3]==ringOvalData[4]) 
            rxt = ryt;
        else
            rxt = (int)(ringOvalData[3]-0.5);

        g.draw(new Ellipse2D.Double(rotationCenter.x-rxt, rotationCenter.y-ryt, 
                                    2*rxt+0, 2*ryt+0));

        if (angle != 0) {
            g.rotate(-angle, rotationCenter.x, rotationCenter.y);
        }
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

	/**
	 * Chooses the ring colour in this order: the bond-set colour when set colouring is on, then
	 * common's atom colour, then the foreground. When bit 0x40000000 of the display options is
	 * set, the result is blended halfway toward the background.
	 */
	private Color calcRingColor(MDocument mdoc, ColorCollection colors,
	                            MolAtom atom, int btom_setSeq)
    {
        Color ringColor = null;
		if (common.isSetColoringEnabled() && mdoc != null 
            && mdoc.getBondSetColor(btom_setSeq) != null) 
        {
			ringColor = common.getBondSetColor(btom_setSeq, mdoc, colors);
		}
		else {

            // The condition reduces to set sequence 0 or a non-null document; otherwise ringColor
            // stays null and falls back to the foreground.
            if (atom.getSetSeq()==0 || atom.getSetSeq()!=0 && mdoc!=null)
                ringColor = common.getColor(atom, mdoc, colorCollection);
        }
        if (ringColor==null) 
            ringColor = colors.getForeground();

        if ((common.getDispopts() & 0x40000000) != 0) 
            ringColor = GraphicsUtil.applyFog(ringColor, colorCollection.getBackground(), 0.5);
        return ringColor;
    }

    
	/**
	 * Outlines exactly the first four vertices as a closed path, using float precision.
	 */
	private static void drawPolygon(Graphics2D g, double x[], double y[]) {
        GeneralPath gp = new GeneralPath();
        gp.moveTo((float)x[0], (float)y[0]);
        for (int i=1;i<4;i++){
            gp.lineTo((float)x[i], (float)y[i]);
        }
        gp.closePath();
        g.draw(gp);
	}
    
	/**
	 * Fills the first count vertices; fill closes the path back to the first vertex.
	 */
	private static void fillPolygon(Graphics2D g, double[] x, 
                                    double[] y, int count) {
        Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
        GeneralPath gp = new GeneralPath();
        gp.moveTo((float)x[0], (float)y[0]);
        for (int i=1;i<count;i++){
            gp.lineTo((float)x[i], (float)y[i]);
        }
        g.fill(gp);
        GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
	}

    /**
     * If the list sizes differ, count stays 0 and only moveTo runs, so nothing visible is filled.
     * Empty lists throw on get(0).
     */
    private static void fillPolygon(Graphics2D g, ArrayList<Double> xPoints,
                                    ArrayList<Double> yPoints) {
        Object strokeControlSave = GraphicsUtil.beginPureStrokeControl(g);
        int count = 0;
        if (xPoints.size() == yPoints.size()) {
            count = xPoints.size();
        }
        GeneralPath gp = new GeneralPath();
        gp.moveTo(xPoints.get(0).floatValue(),
                  yPoints.get(0).floatValue());
        for (int i=1;i<count;i++){
            gp.lineTo(xPoints.get(i).floatValue(),
                      yPoints.get(i).floatValue());
        }
        g.fill(gp);
        GraphicsUtil.endPureStrokeControl(g, strokeControlSave);
    }
    
	/**
	 * Installs a square-cap, bevel-join stroke and returns the previous stroke, which callers must
	 * put back.
	 */
	public static Stroke setStroke(Graphics2D g , double strokePenSize) {
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke((float)strokePenSize, BasicStroke.CAP_SQUARE,
					    BasicStroke.JOIN_BEVEL));
		return oldStroke;
	}

    /**
     * Same as above, with butt caps when squareCap is false, so the line stops exactly at its end
     * points.
     */
    public static Stroke setStroke(Graphics2D g, double strokePenSize, boolean squareCap) {
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke((float)strokePenSize, 
                        squareCap?BasicStroke.CAP_SQUARE:BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_BEVEL
            ));
            return oldStroke;
    }

    /**
     * Builds and fills the outline of a solid wedge from av1 to av2. The start vertex comes from
     * the first bold or double-type neighbour at atom1 that gives a corrected apex. Without one,
     * it is av1 itself for short bonds or two points half a thickness apart. End vertices come
     * from a bold or double-type neighbour at atom2, or from intersections with the nearest
     * neighbour bonds, or fall back to d then c. The list order runs around the outline.
     */
    public void paintBondUp(Graphics2D g, MoleculeGraph molcopy, MolBond bond, MolAtom atom1, 
                            MolAtom atom2, DPoint3 av1, DPoint3 av2, int acycl, 
                            int bcycl, DPoint3[] pts, double ax, double ay,
                            double bx, double by, double cx, double cy, double dx,
                            double dy, double vy, double vx, double thickness) {
        ArrayList xpoints = new ArrayList();
        ArrayList ypoints = new ArrayList();
        boolean drawCustomBond = false;
        //correction of vertex coordinates
        if (acycl == 0) {
            int nr = atom1.getBondCount();
            for (int ii = 0; ii < nr; ii++) {
                if (!drawCustomBond) {
                    MolBond cb = atom1.getBond(ii);
                    // Bits 0x30 of the neighbour's flags are compared with 16 as given; the same
                    // test picks neighbours in every outline builder.
                    int cbFlags = cb.getFlags() & 0x30;
                    // Only the first neighbour that yields coordinates is used; drawCustomBond
                    // stops further checks.
                    if (!cb.equals(bond) && (cb.isBold() || cbFlags == 16)) {
                        double[] coord = correctBondUpVertexCoordinates(molcopy, av2, av1, pts, atom1, cb, thickness);
                        if (coord != null) {
                            ax = coord[0];
                            // a and b both become the single apex, so later intersections at atom2
                            // use the corrected point.
                            bx = coord[0];
                            xpoints.add(coord[0]);
                            ay = coord[1];
                            by = coord[1];
                            ypoints.add(coord[1]);
                            drawCustomBond = true;
                        }
                    }
                }
            }
        }
        if (!drawCustomBond) {
            // For a bond shorter than twice the thickness the wedge starts at a point; otherwise
            // it starts with a narrow flat end half a thickness wide, offset along (vx,-vy).
            if (av1.distance2D(av2) < 2*thickness) {
                bx = av1.x;
                ax = av1.x;
                xpoints.add(av1.x);
                by = av1.y;
                ay = av1.y;
                ypoints.add(av1.y);
            } else {
                double halfThickness = lineThickness / 2.0;
                double offsetX = halfThickness*vx;
                double offsetY = -halfThickness*vy;
                ax = av1.x + offsetX;
                ay = av1.y + offsetY;
                xpoints.add(ax);
                ypoints.add(ay);
                bx = av1.x - offsetX;
                by = av1.y - offsetY;
                xpoints.add(bx);
                ypoints.add(by);
            }
        }

        // Reset so the atom2 side can decide on its own whether corrections applied.
        drawCustomBond = false;
        if (bcycl==0) {
            int nt = atom2.getBondCount();
            for (int jj=0;jj<nt;jj++){
                if (!drawCustomBond) {
                    MolBond cb = atom2.getBond(jj);
                    int cbFlags = cb.getFlags() & 0x30;
                    if (!cb.equals(bond) && (cb.isBold() || cbFlags == 16)) {
                        // Returns two corner points; [2],[3] are added before [0],[1] to keep the
                        // outline order.
                        double[] coord = correctBondUpLineCoordinates(molcopy, av1, av2, pts, ax, ay, bx,
                                                                      by, cx, cy, dx, dy, atom2, cb, thickness);
                        if (coord != null) {
                            xpoints.add(coord[2]);
                            ypoints.add(coord[3]);
                            xpoints.add(coord[0]);
                            ypoints.add(coord[1]);
                            drawCustomBond = true;
                        }
                    }

                }
            }
            // Without a usable bold or double neighbour, the neighbour bonds on each side of atom2
            // trim the wedge end; this needs at least one other bond.
            if (!drawCustomBond && nt>1) {
                    DPoint3[] closest = findClosestBonds(molcopy, bond, atom2, nt,
                                                         pts, av1, av2, vy, vx, thickness, false);
                    double[] eLinePoints = new double[2];
                    double[] sLinePoints = new double[2];
                    if (closest[1] != null) {
                        // Side line of the +90° neighbour offset by half a thickness; the wedge
                        // edges a-c and b-d are cut where they cross it.
                        double[] sideLineM = calcSideLineOfBondByPoints(-1, av2, closest[1]);

                        eLinePoints = DrawingUtil.calcIntersectPointOf2Lines(
                                                              sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], ax, ay,
                                                              cx, cy);

                        sLinePoints = DrawingUtil.calcIntersectPointOf2Lines(
                                                              sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], bx, by,
                                                              dx, dy);

                        xpoints.add(sLinePoints[0]);
                        ypoints.add(sLinePoints[1]);
                        xpoints.add(eLinePoints[0]);
                        ypoints.add(eLinePoints[1]);
                        drawCustomBond = true;
                    }
                    //other side
                    if (closest[0] != null) {
                        double[] sideLineP =
                            calcSideLineOfBondByPoints(1, av2, closest[0]);
                        double[] bElinePoints =
                            DrawingUtil.calcIntersectPointOf2Lines(
                                                    sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], ax,  ay, cx, cy);
                        double[] bSlinePoints =
                            DrawingUtil.calcIntersectPointOf2Lines(
                                                    sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], bx,  by, dx, dy);
                        // When both sides have a neighbour, the two cut lines cross. Their
                        // crossing point becomes an extra vertex between the b-side point of the
                        // second neighbour and the a-side point of the first, which gives a
                        // pointed end.
                        if(drawCustomBond) {
                            double [] vertexPoint = DrawingUtil.calcIntersectPointOf2Lines(bElinePoints[0], 
                                                                                           bElinePoints[1], bSlinePoints[0], bSlinePoints[1],
                                                                                           eLinePoints[0], eLinePoints[1], sLinePoints[0],
                                                                                           sLinePoints[1]);
                            // Removes the first list entries equal to these values, and the points
                            // are then re-added in outline order.
                            xpoints.remove(Double.valueOf(eLinePoints[0]));
                            ypoints.remove(Double.valueOf(eLinePoints[1]));
                            xpoints.remove(Double.valueOf(sLinePoints[0]));
                            ypoints.remove(Double.valueOf(sLinePoints[1]));
                            xpoints.add(bSlinePoints[0]);
                            ypoints.add(bSlinePoints[1]);
                            xpoints.add(vertexPoint[0]);
                            ypoints.add(vertexPoint[1]);
                            xpoints.add(eLinePoints[0]);
                            ypoints.add(eLinePoints[1]);
                        } else {
                            xpoints.add(bSlinePoints[0]);
                            ypoints.add(bSlinePoints[1]);
                            xpoints.add(bElinePoints[0]);
                            ypoints.add(bElinePoints[1]);
                            drawCustomBond = true;
                        }
                    }                    
            }
        }

        // No correction happened, so the plain end corners d and c close the outline.
        if (!drawCustomBond) {
            xpoints.add(dx);
            ypoints.add(dy);
            xpoints.add(cx);
            ypoints.add(cy);                
        }
        paintBondByPoints(g, xpoints, ypoints);
    }

    /**
     * Finds the two closest points in the two sides of the bond
     * this information is necessary to get the correct view 
     *  
     */

    private DPoint3[] findClosestBonds(MoleculeGraph molcopy, MolBond bond, 
                                       MolAtom atom2, int nt, DPoint3[] pts, 
                                       DPoint3 av1, DPoint3 av2, double vy, 
                                       double vx, double thickness, boolean isBoldBond) {
        // Scans the other bonds of atom2 and keeps, for each side of the bond, the neighbour end
        // point at the smallest angle within the bounds 0.2617993877991494 and 2.8797932657906435
        // radians (about 15° and 165°). Slot 1 is the side where opt3 holds and slot 0 the other;
        // a slot stays null when nothing qualifies. isBoldBond swaps the ends used to measure the
        // angle.
        DPoint3[] nextS  = new DPoint3[2];
        double opt1 = 2.8797932657906435, opt2 = 2.8797932657906435;
        for (int ntt=0;ntt<nt;ntt++) {
            MolBond dsbond2 = atom2.getBond(ntt);
            int dsFlags = dsbond2.getFlags();
            // Skips the bond itself and neighbours whose raw flags are outside 1..7 or equal 5.
            if (dsbond2.equals(bond) || dsFlags<=0 || dsFlags>=8 || dsFlags==5) 
                continue;
            
            MolAtom smaller = dsbond2.getOtherAtom(atom2);
            DPoint3 smallerp = pts[molcopy.indexOf(smaller)];

            //check the second bond of double bond
            if (dsFlags==2)
                if (new AromatiCalc(pts, molcopy).
                    calcDoubleBondSidedness(dsbond2, atom2, smaller,
                                            av2, smallerp, 
                                            molcopy.getSSSR(),
                                            molcopy.getSSSRIdxesForAtoms())==0)
                    continue;
            
            double nextAngle;
            if (isBoldBond) 
                nextAngle = DrawingUtil.calculateAngle2D(av2,smallerp,av1);
            else
                nextAngle = DrawingUtil.calculateAngle2D(av1,smallerp,av2);

            // Foot of a short step from the neighbour point along (vx,-vy) onto the bond line; the
            // sign tests below use it to tell which side the neighbour is on.
            double[] pointAway2 = DrawingUtil.calcIntersectPointOf2Lines(
                                                 av1.x, av1.y, av2.x, av2.y, smallerp.x, smallerp.y,
                                                 (smallerp.x + thickness*vx), (smallerp.y - thickness*vy));

            // Near-vertical and near-horizontal bonds (component below 0.01) are decided by
            // coordinate comparisons, because dividing by the tiny component would be unreliable;
            // other bonds are decided by the signs of the offsets divided by vx and vy.
            boolean opt3;                    
            //check the position of +90 degree point                   
            if ((Math.abs(vx)<0.01) &&((av1.x<av2.x && smallerp.y<av1.y) ||
                                       (av1.x>av2.x && smallerp.y>av1.y)) ||
                (Math.abs(vy)<0.01) && ((av1.y>av2.y && smallerp.x<av1.x) ||
                                        (av1.y<av2.y && smallerp.x>av1.x)) ||
                (smallerp.x-pointAway2[0])/vx>0.0 && (pointAway2[1]-smallerp.y)/vy>0.0)
                opt3 = true; 
            else 
                opt3 = false; 

            // Each side keeps the narrowest qualifying angle; opt1 and opt2 hold the best so far
            // and start at the upper bound.
            if (opt3 && nextAngle<opt2 && nextAngle>0.2617993877991494) {
                opt2 = nextAngle;
                nextS[1] = smallerp;
            } else if (!opt3 && nextAngle<opt1 && nextAngle>0.2617993877991494) {
                opt1 = nextAngle;
                nextS[0] = smallerp;
            }
        }
        return nextS;
    }

    /**
     * Returns a line parallel to the segment between the two points,
     * shifted by half the line thickness to the side given by signValue.
     *  
     */
    private double[] calcSideLineOfBondByPoints(int signValue,DPoint3 av2, 
                                                DPoint3 smallerp) {
            // The x difference is set to 0 when both x coordinates round to the same integer, so
            // nearly vertical neighbours give an exactly vertical side line. Example: av2 (0,0)
            // and smallerp (0.3,10) give direction (0,1) and an offset purely along x.
            double[] tempLine = new double[4];
            double tangens = 0.0;
            if ((int)(Math.round(smallerp.x) - Math.round(av2.x))!=0) 
                tangens = (smallerp.x - av2.x);

            double length = (smallerp.y - av2.y);
            double tempLength = Math.sqrt(tangens * tangens + length * length);

            double sx = 0.0;
            double sy = 0.0;
            // Coincident points leave the offset at zero, so the side line runs through the points
            // themselves.
            if (tempLength != 0) {
                sx = tangens/tempLength;
                sy = length/tempLength;
            }
            double wx = lineThickness/2.0;
            double vx = wx*sy;
            double vy = -wx*sx;
            tempLine[0] = av2.x + signValue*vx;
            tempLine[1] = av2.y + signValue*vy;
            tempLine[2] = smallerp.x + signValue*vx;
            tempLine[3] = smallerp.y + signValue*vy;

            return tempLine;
    }

    /**
     * Returns one corrected apex point at av1 for a wedge meeting smallerBond there, or null to
     * keep the default apex. It takes the other end of smallerBond, compares its direction from
     * av1 with the wedge direction, rejects awkward angles or short bonds, and otherwise returns
     * the start point of smallerBond's side line on the matching side.
     */
    private double[] correctBondUpVertexCoordinates(MoleculeGraph molcopy, 
                                                   DPoint3 av2, DPoint3 av1, 
                                                   DPoint3[] pts, MolAtom atom2, MolBond smallerBond,
                                                   double thickness) {
        double[] answer = new double[2];
        MolAtom endAtom1 = smallerBond.getAtom1();
        MolAtom endAtom2 = smallerBond.getAtom2();
        int endAtomIdx = 0;
        boolean first = false;
        // first records whether atom2 is smallerBond's second atom; it picks the shape of the side
        // line in calcOneSideOfaBond.
        if (endAtom1.equals(atom2))
            endAtomIdx = molcopy.indexOf(endAtom2);
        
        if (endAtom2.equals(atom2)) {
            endAtomIdx = molcopy.indexOf(endAtom1);
            first = true;
        }

        DPoint3 endPoint = null;
        // indexOf returning -1 leaves endPoint null, and the method gives up.
        if (endAtomIdx>=0) endPoint = pts[endAtomIdx];

        if (endPoint==null) return null;
        
        // Both angles are brought into [0,2π), so their difference oltan lies in (-2π,2π).
        double ang1 = av1.angle2D(av2.x, av2.y);
        if (ang1<0.0) ang1 = 2*Math.PI + ang1;      

        double ang2 = av1.angle2D(endPoint.x, endPoint.y);
        if (ang2<0.0) ang2 = 2*Math.PI + ang2;            

        double oltan = ang2-ang1;

        ang1 = Math.abs(oltan);

        double ptl1 = av2.distance2D(av1); // point - atom length
        double ptl2 = av1.distance2D(endPoint);

        double mp = Math.abs(Math.PI-ang1);

        // Null when the neighbour is the non-first end of a 16-type bond, when the bonds are
        // nearly opposite (within π/6 of a straight line) or form a sharp angle with a short arc
        // (angle × length under 3·thickness), or when either bond is shorter than 2·thickness.
        // Example: angle 0.2 and length 10 with thickness 1 gives an arc of 2 < 3, so null.
        if (((smallerBond.getFlags() & 0x30) == 16 && !first)
           || mp<Math.PI/6 && (mp*ptl1<3*thickness || mp*ptl2<3*thickness)
           || ang1<Math.PI/2 && (ang1*ptl1<3*thickness||ang1*ptl2<3*thickness)
           || 2.0*Math.PI-ang1<Math.PI/2 && ((2.0*Math.PI-ang1)*ptl1<3*thickness||
                              (2.0*Math.PI-ang1)*ptl2<3*thickness)
           || ptl1<2.0*thickness || ptl2<2.0*thickness) {
            return null;
        } 

        double[] l1 = new double[4];

        // Picks the side from oltan with wrap-around: (0,π) or below -π uses the minus side,
        // (-π,0) or above π the plus side. Example: oltan -3π/2 is the same as +π/2, so the minus
        // side.
        if (oltan<-Math.PI || oltan>0.0 && oltan<Math.PI) {
            l1 = calcOneSideOfaBond(smallerBond, av1, endPoint, 
                                    thickness, false, first);
        } else if (oltan<0.0 && oltan>-Math.PI || oltan>Math.PI) {
            l1 = calcOneSideOfaBond(smallerBond, av1, endPoint, 
                                    thickness, true, first);
        }
        answer[0] = l1[0];
        answer[1] = l1[1];
         
        return answer;
    }

    /**
     * Returns two corrected end corners ([0,1] on the a-c edge and [2,3] on the b-d edge) where a
     * wedge meets smallerBond at av2, or null to fall back. For sharp angles it uses the
     * perpendicular cap of smallerBond, averaged with c and d unless that bond is bold. Otherwise
     * it intersects the wedge edges with smallerBond's side lines. For short bonds it averages or
     * copies that cap.
     */
    private double[] correctBondUpLineCoordinates(MoleculeGraph molcopy,
                         DPoint3 av1, 
                         DPoint3 av2, 
                         DPoint3[] pts, 
                         double ax,
                         double ay,
                         double bx,
                         double by,
                         double cx,
                         double cy,
                         double dx,
                         double dy,
                         MolAtom atom2, MolBond smallerBond, double thickness) {

        double[] answer = new double[4];
        MolAtom endAtom1 = smallerBond.getAtom1();
        MolAtom endAtom2 = smallerBond.getAtom2();
        int endAtomIdx = 0;
        boolean first = false;
        if (endAtom1.equals(atom2))
            endAtomIdx = molcopy.indexOf(endAtom2);
        
        if (endAtom2.equals(atom2)) {
            endAtomIdx = molcopy.indexOf(endAtom1);
            first = true;
        }

        DPoint3 endPoint = null;
        if (endAtomIdx>=0) endPoint = pts[endAtomIdx];
        
        if (endPoint==null) return null;

        double ang1 = av2.angle2D(av1.x,av1.y);
        if (ang1<0.0) ang1 = 2*Math.PI + ang1;

        double ang2 = av2.angle2D (endPoint.x, endPoint.y);
        if (ang2<0.0) ang2 = 2*Math.PI + ang2;

        double oltan = ang2-ang1;

        ang1 = Math.abs(oltan);
        double ptl1 = av1.distance2D(av2); // point - atom length
        double ptl2 = av2.distance2D(endPoint);

//                Check only for 180 degree
        double mp = Math.abs(Math.PI - ang1);
        // Nearly straight continuation whose deviation arc is shorter than 3·thickness.
        boolean deg180 = mp < Math.PI / 6 &&
            (mp * ptl1 < 3 * thickness || mp * ptl2 < 3 * thickness);

        int dbType = smallerBond.getFlags() & 0x30;

        // sharp angle between the two bonds
        boolean acute = ang1<Math.PI/2 && 
                        (ang1*ptl1<3*thickness||ang1*ptl2<3*thickness)
                        ||
                        2.0*Math.PI-ang1<Math.PI/2 && 
                        ((2.0*Math.PI-ang1)*ptl1<3*thickness||
                         (2.0*Math.PI-ang1)*ptl2<3*thickness);

        // Null for an almost straight line (within 0.2 radians of π) with both bonds longer than
        // 3.4·thickness, and for a non-first 16-type neighbour that is straight, short or sharp.
        if (ang1>2.941592653589793 && ang1<3.3415926535897933 
            && ptl1>thickness*3.4 && ptl2>thickness*3.4
           ||
           !first && dbType==16 && (deg180 || ptl1<2.0*thickness 
            || ptl2<2.0*thickness || acute)) 
        {
            return null;
        } 

        double[] l1 = new double[4];

        if (acute) {
            // The cap is taken with a2[2],a2[3] for the a-c corner here, the reverse of the
            // short-bond branch at the end.
            double[] a2 = calcOneEndpointOfaBond(av2, endPoint, thickness);
            if (!smallerBond.isBold()) {
                answer[0] = (a2[2]+cx) / 2;
                answer[1] = (a2[3]+cy) / 2;

                answer[2] = (a2[0]+dx) / 2;
                answer[3] = (a2[1]+dy) / 2;
            } else {
                answer[0] = a2[2];
                answer[1] = a2[3];
                answer[2] = a2[0];
                answer[3] = a2[1];
            }
        } else if (!(ptl1<2.0*thickness) && !(ptl2<2.0*thickness)) {
            // Same side selection by oltan as for the apex.
            if (oltan<-Math.PI || oltan>0.0 && oltan<Math.PI) {
                double[] l2 = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                                 thickness, false, first);
//                    if endPoint is the first atom, and the bond not bold -> 
//                    get vertex point on the first bond
                if (!first && !smallerBond.isBold()) {
                    l1[0] = ax;
                    l1[1] = ay;
                    l1[2] = cx;
                    l1[3] = cy;
                    l2[0] = dx;
                    l2[1] = dy;
                    double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                    answer[0] = temp[0];
                    answer[1] = temp[1];
                    answer[2] = dx;
                    answer[3] = dy;
                } else {
                    l1[0] = bx;
                    l1[1] = by;
                    l1[2] = dx;
                    l1[3] = dy;
                    // Parallel lines have no intersection, so d is kept.
                    if (DrawingUtil.areLinesParallel(l1, l2)) {
                        answer[2] = dx;
                        answer[3] = dy;
                    } else {
                        double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                        answer[2] = temp[0];
                        answer[3] = temp[1];
                    }
                    l1[0] = ax;
                    l1[1] = ay;
                    l1[2] = cx;
                    l1[3] = cy;
                    double[] templ = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                                        thickness, true, first);
                    // The opposite side line of smallerBond cuts the a-c edge unless the bonds are
                    // nearly straight or the lines are parallel, in which case c is kept.
                    if (!deg180 && !DrawingUtil.areLinesParallel(l1, templ)) {
                        double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, templ);
                        answer[0] = temp[0];
                        answer[1] = temp[1];
                    } else {
                        answer[0] = cx;
                        answer[1] = cy;
                    }
                }
            } else if (oltan<0.0 && oltan>-Math.PI || oltan>Math.PI) {
                double[] l2 = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                                 thickness, true, first);
//                    if endPoint is the first atom, and the bond not bold -> 
//                    get vertex point on the first bond
                if (!first && !smallerBond.isBold()) {
                    l1[0] = bx;
                    l1[1] = by;
                    l1[2] = dx;
                    l1[3] = dy;
                    l2[0] = cx;
                    l2[1] = cy;
                    double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                    answer[0] = cx;
                    answer[1] = cy;
                    answer[2] = temp[0];
                    answer[3] = temp[1];
                } else {
                    l1[0] = ax;
                    l1[1] = ay;
                    l1[2] = cx;
                    l1[3] = cy;
                    double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                    answer[0] = temp[0];
                    answer[1] = temp[1];
                    l1[0] = bx;
                    l1[1] = by;
                    l1[2] = dx;
                    l1[3] = dy;
                    double[] templ = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                                        thickness, false, first);
                    if (!deg180 && !DrawingUtil.areLinesParallel(l1, templ)) {
                        temp = DrawingUtil.calcIntersectPointOf2Lines(l1, templ);
                        answer[2] = temp[0];
                        answer[3] = temp[1];
                    } else {
                        answer[2] = dx;
                        answer[3] = dy;
                    }
                }
            }
        } else {
            // Reached when either bond is shorter than 2·thickness: cap points are used directly
            // for a bold neighbour, otherwise averaged with c and d.
            double[] a2 = calcOneEndpointOfaBond(av2, endPoint, thickness);
            if (!smallerBond.isBold()) {
                answer[0] = (a2[0]+cx) / 2;
                answer[1] = (a2[1]+cy) / 2;
                answer[2] = (a2[2]+dx) / 2;
                answer[3] = (a2[3]+dy) / 2;                    
            } else {
                answer[0] = a2[0];
                answer[1] = a2[1];
                answer[2] = a2[2];
                answer[3] = a2[3];                    
            }
        }
         
        return answer;
    }

    /**
     * Returns the two end points of a segment perpendicular to the bond
     * at its start point, offset by the thickness on each side.
     *  
     */
    private double[] calcOneEndpointOfaBond( DPoint3 av2, DPoint3 endPoint, 
                                             double thickness) {
        // Both points lie thickness away from av2 along the perpendicular (sy,-sx). Coincident
        // points make len zero and the results NaN.
        double[] a2 = new double[4];
        
        double ddx = endPoint.x- av2.x;
        double ddy = endPoint.y- av2.y;

        double len = Math.sqrt(ddx*ddx + ddy*ddy);
        double sx = ddx/len;            // direction vector
        double sy = ddy/len;

        double wx = thickness;
        double vx = wx*sy;          // PERP vector
        double vy = -wx*sx;

        a2[0] = av2.x + vx;
        a2[1] = av2.y + vy;

        a2[2] = av2.x - vx;
        a2[3] = av2.y - vy;
        
        return a2;
    }

    /**
     * Returns one side edge of smallerBond b as a 4-value line (start x,y, end x,y). A bold bond
     * gives a line parallel to it, offset by the full thickness toward the plus or minus side. A
     * 16-type bond gives a wedge edge, offset at av2 when first and at endPoint otherwise, with
     * the sign reversed there. Any other bond gives all zeros. Example: av2 (0,0), end (10,0),
     * thickness 2, bold plus gives (0,-2)-(10,-2).
     */
    private double[] calcOneSideOfaBond( MolBond b, DPoint3 av2, 
                                         DPoint3 endPoint, double thickness, 
                                         boolean plus, boolean first ) 
    {
        double[] l1 = new double[4];
        double ddx = endPoint.x-av2.x;
        double ddy = endPoint.y-av2.y;

        double len = Math.sqrt(ddx*ddx + ddy*ddy);
        double sx = ddx/len;            // direction vector
        double sy = ddy/len;

        double wx = thickness;
        double vx = wx*sy;          // PERP vector
        double vy = -wx*sx;

        int db_type = (b.getFlags() & 0x30);
        if (b.isBold() && plus) {// bold bond, right side
            l1[0] = av2.x + vx;
            l1[1] = av2.y + vy;
            l1[2] = endPoint.x + vx;
            l1[3] = endPoint.y + vy; 
        } else if (b.isBold() && !plus) {
            l1[0] = av2.x - vx;
            l1[1] = av2.y - vy;
            l1[2] = endPoint.x - vx;     
            l1[3] = endPoint.y - vy;             
        } else if (db_type==16) {
            // The offset sits at av2 and the edge narrows to endPoint itself.
            if (first) {
                l1[2] = endPoint.x; 
                l1[3] = endPoint.y;
                if (plus) {
                    l1[0] = av2.x + vx;
                    l1[1] = av2.y + vy;
                } else { 
                    l1[0] = av2.x - vx;
                    l1[1] = av2.y - vy;             
                }
            } else {
                // The edge starts at av2 itself and is offset only at endPoint; the plus side uses
                // -v here, the opposite sign.
                l1[0] = av2.x; 
                l1[1] = av2.y;
                if (plus) {
                    l1[2] = endPoint.x - vx;
                    l1[3] = endPoint.y - vy;
                } else {
                    l1[2] = endPoint.x + vx; 
                    l1[3] = endPoint.y + vy;                    
                }                    
            }
        }
        return l1;
    }


    /**
     * Builds and fills the outline of a bold bond whose ends are trimmed to meet bold or 16-type
     * neighbours at both atoms. The atom1 end is corrected with the same helper as atom2, called
     * with ends and corners reversed. Otherwise it uses the nearest neighbour bonds, or falls back
     * to a then b. The atom2 end follows the same steps, ending with d then c. The outline goes a,
     * b, then the atom2 corners.
     */
    public void paintBoldBond(Graphics2D g, MoleculeGraph molcopy, MolBond bond, 
                              MolAtom atom1, MolAtom atom2, DPoint3 av1, DPoint3 av2, 
                              int acycl, int bcycl, DPoint3[] pts, double ax, double ay,
                              double bx, double by, double cx, double cy, double dx,
                              double dy, double vy, double vx, double thickness) 

    {
        ArrayList xpoints = new ArrayList();
        ArrayList ypoints = new ArrayList();
        
        boolean drawCustomBond = false;
        //correction of vertex coordinates
        if (acycl==0) {
            int nr = atom1.getBondCount();
            for (int ii=0;ii<nr;ii++){
                if (!drawCustomBond) {
                    MolBond cb = atom1.getBond(ii);
                    int cbFlags = cb.getFlags() & 0x30;
                    if (!cb.equals(bond) && (cb.isBold() || cbFlags==16)) {
                        // Ends and corners are passed in reverse order, so the returned [2],[3] is
                        // the a corner and [0],[1] the b corner.
                        double[] coord = correctBoldBondLineCoordinates(molcopy, av2, av1, pts, dx, dy, cx, cy, bx, by, ax, ay, atom1, cb, thickness);
                        if (coord!=null) {
                            // a and b are replaced so the atom2 correction below intersects with
                            // the trimmed start corners.
                            ax = coord[2];
                            xpoints.add(coord[2]);
                            ay = coord[3];
                            ypoints.add(coord[3]);
                            bx = coord[0];
                            xpoints.add(coord[0]);
                            by = coord[1];
                            ypoints.add(coord[1]);
                            drawCustomBond = true;
                        }
                    }
                }
            }
            if (!drawCustomBond && nr>1) {
                DPoint3[] closest ;
                // Only when neither direction component is near zero is the neighbour search run
                // with the ends swapped; near-axis bonds use the unswapped order with isBoldBond
                // set.
                if (!(Math.abs(vy)<0.01) && !(Math.abs(vx)<0.01))
                    closest = findClosestBonds(molcopy, bond, atom1, nr, pts, av2, av1, vy, vx, thickness, false);
                else 
                    closest = findClosestBonds(molcopy, bond, atom1, nr, pts, av1, av2, vy, vx, thickness, true);
                double[] eLinePoints = new double[2];
                double[] sLinePoints = new double[2];
//              next in side
                if (closest[1] != null) {
                    // At atom1 the signs of the side lines are the reverse of those used at atom2,
                    // because the bond is seen from the other end.
                    double[] sideLineM = 
                        calcSideLineOfBondByPoints(1, av1, closest[1]);
                    eLinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                        sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], 
                        bx, by, dx, dy);

                    sLinePoints = 
                        DrawingUtil.calcIntersectPointOf2Lines(
                             sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], ax, ay, cx, cy);
                    xpoints.add(sLinePoints[0]);
                    ypoints.add(sLinePoints[1]);
                    xpoints.add(eLinePoints[0]);
                    ypoints.add(eLinePoints[1]);
                    drawCustomBond = true;
                }

                //other side
                if (closest[0] != null) {
                    double[] sideLineP = 
                        calcSideLineOfBondByPoints(-1, av1, closest[0]);
                    double[] bElinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                          sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], bx, by, dx, dy);
                    double[] bSlinePoints = 
                        DrawingUtil.calcIntersectPointOf2Lines(
                              sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], ax,  ay, cx, cy);
                    if(drawCustomBond) {
                        double [] vertexPoint = DrawingUtil.calcIntersectPointOf2Lines(bElinePoints[0], 
                                                                                       bElinePoints[1], bSlinePoints[0], bSlinePoints[1],
                                                                                       eLinePoints[0], eLinePoints[1], sLinePoints[0],
                                                                                       sLinePoints[1]);
                        // Drops the two points just added for the first neighbour, then inserts
                        // the pointed three-point end in their place.
                        if (xpoints.size()>1 && ypoints.size()>1) {
                             xpoints.remove(xpoints.size()-1);
                             ypoints.remove(ypoints.size()-1);
                             xpoints.remove(xpoints.size()-1);
                             ypoints.remove(ypoints.size()-1);
                        }
                        xpoints.add(sLinePoints[0]);
                        ypoints.add(sLinePoints[1]);
                        xpoints.add(vertexPoint[0]);
                        ypoints.add(vertexPoint[1]);
                        xpoints.add(bElinePoints[0]);
                        ypoints.add(bElinePoints[1]);
                    } else {
                        xpoints.add(bSlinePoints[0]);
                        ypoints.add(bSlinePoints[1]);
                        xpoints.add(bElinePoints[0]);
                        ypoints.add(bElinePoints[1]);
                        drawCustomBond = true;
                    }
                }
            }
        }
        // No correction at atom1, so the plain start corners are used.
        if (!drawCustomBond) {
            xpoints.add(ax);
            ypoints.add(ay);
            xpoints.add(bx);
            ypoints.add(by);
        }

        drawCustomBond = false;
//      correction of vertex coordinates
        if (bcycl==0) {
            int nt = atom2.getBondCount();
            for (int jj=0;jj<nt;jj++){
                if (!drawCustomBond) {
                    MolBond cb = atom2.getBond(jj);
                    int cbFlags = cb.getFlags() & 0x30;
                    if (!cb.equals(bond) && (cb.isBold() || cbFlags==16)) {
                        // Normal order here: [2],[3] becomes the d corner and [0],[1] the c
                        // corner, added in that order.
                        double[] coord = correctBoldBondLineCoordinates(molcopy, av1, av2, pts, ax, ay, bx, by, cx, cy, dx, dy, atom2, cb, thickness);
                        if (coord!=null) {
                            dx = coord[2];
                            xpoints.add(coord[2]);
                            dy = coord[3];
                            ypoints.add(coord[3]);
                            cx = coord[0];
                            xpoints.add(coord[0]);
                            cy = coord[1];
                            ypoints.add(coord[1]);
                            drawCustomBond = true;
                        }                        
                    }
                }
            }
            // Needs at least one other bond at atom2 to trim against.
            if (!drawCustomBond && nt>1) {
                DPoint3[] closest = findClosestBonds(molcopy, bond, atom2, nt, 
                                                     pts, av1, av2, vy, vx, thickness, false);
                double[] eLinePoints = new double[2];
                double[] sLinePoints = new double[2];
                if (closest[1] != null) {
                    double[] sideLineM = 
                    calcSideLineOfBondByPoints(-1, av2, closest[1]);
                    eLinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                                                           sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], ax, ay, cx, cy);
                    sLinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                                                           sideLineM[0], sideLineM[1], sideLineM[2], sideLineM[3], bx, by, dx, dy);
                    xpoints.add(sLinePoints[0]);
                    ypoints.add(sLinePoints[1]);
                    xpoints.add(eLinePoints[0]);
                    ypoints.add(eLinePoints[1]);
                    drawCustomBond = true;
                }

                //other side
                if (closest[0] != null) {
                    double[] sideLineP = 
                    calcSideLineOfBondByPoints(1, av2, closest[0]);
                    double[] bElinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                                                           sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], ax, ay, cx, cy);
                    double[] bSlinePoints = 
                    DrawingUtil.calcIntersectPointOf2Lines(
                                                           sideLineP[0], sideLineP[1], sideLineP[2], sideLineP[3], bx,  by, dx, dy);

                    if(drawCustomBond) {
                        double [] vertexPoint = DrawingUtil.calcIntersectPointOf2Lines(bElinePoints[0], 
                                                                                       bElinePoints[1], bSlinePoints[0], bSlinePoints[1],
                                                                                       eLinePoints[0], eLinePoints[1], sLinePoints[0],
                                                                                       sLinePoints[1]);
                        // The size check keeps the removal from running on a list with fewer than
                        // two entries.
                        if (xpoints.size()>1 && ypoints.size()>1) {
                             xpoints.remove(xpoints.size()-1);
                             ypoints.remove(ypoints.size()-1);
                             xpoints.remove(xpoints.size()-1);
                             ypoints.remove(ypoints.size()-1);
                        }
                        xpoints.add(bSlinePoints[0]);
                        ypoints.add(bSlinePoints[1]);
                        xpoints.add(vertexPoint[0]);
                        ypoints.add(vertexPoint[1]);
                        xpoints.add(eLinePoints[0]);
                        ypoints.add(eLinePoints[1]);
                    } else {
                        xpoints.add(bSlinePoints[0]);
                        ypoints.add(bSlinePoints[1]);
                        xpoints.add(bElinePoints[0]);
                        ypoints.add(bElinePoints[1]);
                        drawCustomBond = true;
                    }
                }
            }
        } 
        // No correction at atom2, so d then c close the outline.
        if (!drawCustomBond) {
            xpoints.add(dx);
            ypoints.add(dy);
            xpoints.add(cx);
            ypoints.add(cy);
        }
        paintBondByPoints(g, xpoints, ypoints);
    }
    /**
     * Returns corrected end corners for a bold bond meeting smallerBond at av2 ([0,1] on the a-c
     * edge, [2,3] on the b-d edge), or null. Null comes for a short non-bold neighbour, a nearly
     * straight join with a short arc, or a sharp angle with a short arc. A non-first 16-type
     * neighbour uses its edge from the wedge corner. Joins within 0.2 radians of straight copy a
     * corner and the side line's start. Otherwise the corners are intersections of the bond edges
     * with the neighbour's two side lines.
     */
    private double[] correctBoldBondLineCoordinates( MoleculeGraph molcopy,
                                                     DPoint3 av1, 
                                                     DPoint3 av2, 
                                                     DPoint3[] pts, 
                                                     double ax,
                                                     double ay,
                                                     double bx,
                                                     double by,
                                                     double cx,
                                                     double cy,
                                                     double dx,
                                                     double dy,
                                                     MolAtom atom2, MolBond smallerBond, double thickness) {
        double[] answer = new double[4];
        MolAtom endAtom1 = smallerBond.getAtom1();
        MolAtom endAtom2 = smallerBond.getAtom2();
        int endAtomIdx = 0;
        boolean first = false;
        int smFlags = (smallerBond.getFlags() & 0x30);
        // first tells calcOneSideOfaBond which end of smallerBond is at av2.
        if (endAtom1.equals(atom2)) 
            endAtomIdx = molcopy.indexOf(endAtom2);        
        if (endAtom2.equals(atom2)) {
            endAtomIdx = molcopy.indexOf(endAtom1);
            first = true;
        }

        DPoint3 endPoint = null;
        if (endAtomIdx>=0) endPoint = pts[endAtomIdx];
        if (endPoint==null) return null;
        double ang1 = av2.angle2D(av1.x, av1.y);
        if (ang1<0.0) ang1 = 2*Math.PI + ang1;

        double ang2 = av2.angle2D (endPoint.x, endPoint.y);
        if (ang2<0.0) ang2 = 2*Math.PI + ang2;

        double oltan = ang2-ang1;

        ang1 = Math.abs(oltan);
        double ptl1 = av1.distance2D(av2); // point - atom length
        double ptl2 = av2.distance2D(endPoint);

        //                Check only for 180 degree
        double mp = Math.abs(Math.PI - ang1);
        boolean deg180 = mp<Math.PI/6 && (mp*ptl1<3*thickness || mp*ptl2<3*thickness);

        if(!smallerBond.isBold() && (ptl1<2.0*thickness||ptl2<2.0*thickness) || deg180
           ||
           ang1<Math.PI/2 && 
           (ang1*ptl1<3*thickness||ang1*ptl2<3*thickness) 
           ||
           2.0*Math.PI-ang1<Math.PI/2 && 
           ((2.0*Math.PI-ang1)*ptl1 < 3*thickness ||
            (2.0*Math.PI-ang1)*ptl2 < 3*thickness)
           ) 
        {
            return null;
        } 

        double[] l1 = new double[4];
//              second bond right then look for vertex on backbond
        if (oltan<-Math.PI || oltan>0.0 && oltan<Math.PI) {
            double[] l2 = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                             thickness, false, first);
            // For a non-first 16-type neighbour, the line from d to that side's far end cuts the
            // a-c edge, and d is kept.
            if (!first && smFlags == 16) {
                l1[0] = ax;
                l1[1] = ay;
                l1[2] = cx;
                l1[3] = cy;
                l2[0] = dx;
                l2[1] = dy;
                double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                answer[0] = temp[0];
                answer[1] = temp[1];
                answer[2] = dx;
                answer[3] = dy;
            } else {
                // Almost straight join: c is kept and the b-d corner moves to the start of the
                // neighbour's side line, with no intersection needed.
                if (ang1>2.941592653589793 && ang1<3.3415926535897933) {
                    answer[0] = cx;
                    answer[1] = cy;
                    answer[2] = l2[0];
                    answer[3] = l2[1];
                    return answer;
                }
                // Corner on the b-d edge from the matching side line; this branch has no parallel
                // check.
                l1[0] = bx;
                l1[1] = by;
                l1[2] = dx;
                l1[3] = dy;
                double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                answer[2] = temp[0];
                answer[3] = temp[1];
                l1[0] = ax;
                l1[1] = ay;
                l1[2] = cx;
                l1[3] = cy;
                double[] templ = 
                    calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                       thickness, true, first);
                // The other side line gives the a-c corner unless the join is near straight or the
                // lines are parallel, when c is kept.
                if (!deg180 && !DrawingUtil.areLinesParallel(l1, templ)) {
                    temp = DrawingUtil.calcIntersectPointOf2Lines(l1, templ);
                    answer[0] = temp[0];
                    answer[1] = temp[1];
                } else {
                    answer[0] = cx;
                    answer[1] = cy;
                }
            }
        } else if (oltan<0.0 && oltan>-Math.PI || oltan>Math.PI) {
            double[] l2 = calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                             thickness, true, first);
            // Mirror case: the line from c to the far end cuts the b-d edge, and c is kept.
            if (!first && smFlags == 16) {
                l1[0] = bx;
                l1[1] = by;
                l1[2] = dx;
                l1[3] = dy;
                l2[0] = cx;
                l2[1] = cy;
                double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                answer[0] = cx;
                answer[1] = cy;
                answer[2] = temp[0];
                answer[3] = temp[1];
            } else {
                // Almost straight join on this side: d is kept and the a-c corner moves to the
                // side line's start.
                if (ang1>2.941592653589793 && ang1<3.3415926535897933) {
                    answer[0] = l2[0];
                    answer[1] = l2[1];
                    answer[2] = dx;
                    answer[3] = dy;
                    return answer;
                }
                l1[0] = ax;
                l1[1] = ay;
                l1[2] = cx;
                l1[3] = cy;
                // Parallel lines cannot intersect, so c is kept.
                if (DrawingUtil.areLinesParallel(l1, l2)) {
                    answer[0] = cx;
                    answer[1] = cy;
                } else {
                    double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, l2);
                    answer[0] = temp[0];
                    answer[1] = temp[1];
                }
                l1[0] = bx;
                l1[1] = by;
                l1[2] = dx;
                l1[3] = dy;
                double[] templ = 
                    calcOneSideOfaBond(smallerBond, av2, endPoint, 
                                       thickness, false, first);
                if (!deg180 && !DrawingUtil.areLinesParallel(l1, templ)) {
                    double[] temp = DrawingUtil.calcIntersectPointOf2Lines(l1, templ);
                    answer[2] = temp[0];
                    answer[3] = temp[1];
                } else {
                    answer[2] = dx;
                    answer[3] = dy;
                }
            }
        }
        return answer;
    }

    /**
     * Orders clipped pieces by the distance of their start point from a fixed point, the line's
     * start in drawSegmentedLine.
     */
    private static class SegmentComparator implements Comparator {
        Point2D.Double point = null;

        public SegmentComparator(double _x, double _y) {
            point = new Point2D.Double(_x, _y);
        }

        /**
         * Returns the ceiling of the distance difference, cast to int. A piece nearer by less than
         * 1 compares equal, and Collections.sort, which is stable, then keeps insertion order.
         * Example: distances 3.2 and 3.9 give ceil(-0.7)=0, while 3.9 and 3.2 give 1.
         */
        @Override
        public int compare(Object o1, Object o2) {
            Line2D s1 = (Line2D) o1;
            Line2D s2 = (Line2D) o2;
            return (int) Math.ceil(point.distance(s1.getX1(), s1.getY1()
                    ) - point.distance(s2.getX1(), s2.getY1()));
        }
    }
}
