package beldetia.calculations.training.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A special graph component that shows a scatter plot of the
 * experimental data vs predicted value.
 */
public class TrainingResultChart extends JComponent implements Cloneable {

	private static final long serialVersionUID = -7370698532012470420L;

	private static DecimalFormat formatter = new DecimalFormat("0.00");

	private static Stroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, new float[] {5.0f}, 0.0f);

	/**
	 * Orders points by their experimental value only; predicted values play no part. Empty arrays
	 * compare as equal.
	 */
	private static final Comparator<double[]> comparator = new Comparator<double[]>() {
		@Override
		public int compare(double[] g0, double[] g1) {
			if (g0.length > 0 && g1.length > 0) {
				if (g0[0] < g1[0]) {
					return -1;
				} else if (g0[0] > g1[0]) {
					return 1;
				}
			}
			return 0;
		}
	};

	/**
	 * Each entry is {experimental, predicted}. Access is guarded by synchronizing on this list,
	 * and once the cached image is rebuilt it is sorted by experimental value, which getValuesAt
	 * relies on.
	 */
	private final List<double[]> values = new ArrayList<double[]>();

	/**
	 * The bounds start at opposite infinities so the first push sets both min and max. With fewer
	 * than two distinct values, max - min is zero and the transX/transY divisions give NaN or
	 * infinity.
	 */
	private double minExp = Double.POSITIVE_INFINITY;

	private double maxExp = Double.NEGATIVE_INFINITY;

	private double minPred = Double.POSITIVE_INFINITY;

	private double maxPred = Double.NEGATIVE_INFINITY;



	private BufferedImage cachedImage = null;

	private int margin = 50;

	private int radius = 5;

	private Color dotColor = Color.BLUE;

	private Color hiDotColor = Color.LIGHT_GRAY;

	private double[] hoverCoord = null;

	private boolean showLinesOnHover = true;

	private boolean showMedianLine = true;

	private boolean valid = false;

	/**
	 * Creates a new, empty graph.
	 */
	public TrainingResultChart() {
		super();
		setToolTipText("");
		// A resize only marks the cached image stale. Setting the flag later on the event queue
		// lets the rebuild happen on the next paint, at the new size.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						valid = false;
						repaint();
					}
				});
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				double[] c = getValuesAt(e.getX(), e.getY());
				// The comparison is by reference, which works because getValuesAt returns the
				// stored arrays themselves. So the chart repaints only when the hovered point
				// changes.
				if (hoverCoord != c) {
					hoverCoord = c;
					repaint();
				}
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A stale image is rebuilt before painting. This also recomputes margin and re-sorts
		// values, which the hover lookup depends on.
		if (!valid) {
			updateCachedImage();
		}

		super.paintComponent(g);

		if (cachedImage != null) {
			Graphics2D g2d = (Graphics2D)g.create();
			g2d.drawImage(cachedImage, 0, 0, null);

			g2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON
			);

			if (showMedianLine) {
				Graphics2D gLine = (Graphics2D)g2d.create();
				// The clip keeps the diagonal out of the left margin and below the x axis.
				gLine.clipRect(margin, 0, getWidth(), getHeight() - margin);
				gLine.setColor(Color.BLACK);

				// The y = x line runs between the smallest and largest value of both series. That
				// way it spans every point on either axis.
				double min = Math.min(minExp, minPred);
				double max = Math.max(maxExp, maxPred);

				gLine.drawLine(transX(min), transY(min), transX(max), transY(max));
				gLine.dispose();
			}

			if (hoverCoord != null) {
				int d = radius * 2;
				int px = transX(hoverCoord[0]);
				int py = transY(hoverCoord[1]);

				if (showLinesOnHover) {
					Graphics2D gLine = (Graphics2D)g2d.create();
					gLine.setColor(getBackground());
					gLine.setColor(Color.BLACK);
					gLine.setStroke(dashedStroke);
					gLine.drawLine(margin, py, px, py);
					gLine.drawLine(px, py, px, getHeight() - margin);
					gLine.dispose();
				}

				g2d.setColor(hiDotColor);
				g2d.fillOval(px - d/2, py - d/2, d, d);
			}
			g2d.dispose();
		}
	}

	/**
	 * Adds a new data pair to the graph.
	 */
	public void push(double exp, double pred) {
		synchronized (values) {
			values.add(new double[]{exp, pred});
		}
		if (exp < minExp) {
			minExp = exp;
		}
		if (exp > maxExp) {
			maxExp = exp;
		}
		if (pred < minPred) {
			minPred = pred;
		}
		if (pred > maxPred) {
			maxPred = pred;
		}

		valid = false;
		repaint();
	}

	public void clear() {
		synchronized (values) {
			values.clear();
		}
		minExp = Double.POSITIVE_INFINITY;
		maxExp = Double.NEGATIVE_INFINITY;
		minPred = Double.POSITIVE_INFINITY;
		maxPred = Double.NEGATIVE_INFINITY;
		hoverCoord = null;

		valid = false;
		repaint();

	}

	/**
	 * This redraws the axes, labels and dots into an off-screen image sized to the component. The
	 * margin is recomputed first, so every transX/transY call made after it uses the new margin.
	 * With zero width or height no image is built, yet values are still sorted and the chart is
	 * marked valid.
	 */
	protected void updateCachedImage() {
		int width = getWidth();
		int height = getHeight();
		margin = getOptimalMarginWidth(minExp, maxExp, minPred, maxPred);
		int d = radius * 2;
		if (width > 0 && height > 0) {
			cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = (Graphics2D)cachedImage.getGraphics();
			g.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON
			);

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);

			g.setColor(Color.BLACK);
			g.drawLine(margin, margin / 2, margin, height - margin/2); // vertical
			g.drawLine(margin / 2, height - margin, width - margin / 2, height - margin); // horizontal

			// arrowheads
			g.fillPolygon(
				new int[] {margin, margin - 4, margin + 4},
				new int[] {margin / 2 - 1, margin / 2 + 7, margin / 2 + 7}, 3
			);
			g.fillPolygon(
				new int[] {width - margin / 2 + 1, width - margin / 2 - 7, width - margin / 2 - 7},
				new int[] {height - margin, height - margin - 4, height - margin + 4}, 3
			);
			// min, max labels on axes
			g.drawString(formatter.format(minExp), margin + 5, height - margin + 5 + g.getFontMetrics().getHeight()); // start
			g.drawString(
				formatter.format(maxExp),
				(width - margin / 2 - 5) - SwingUtilities.computeStringWidth(g.getFontMetrics(), formatter.format(maxExp)), // end
				height - margin + 5 + g.getFontMetrics().getHeight()
			);
			// min, max tickes on x axis
			g.drawLine(transX(minExp), height - margin - 3, transX(minExp), height - margin + 3);
			g.drawLine(transX(maxExp), height - margin - 3, transX(maxExp), height - margin + 3);

			g.drawString(
				formatter.format(minPred),
				margin - SwingUtilities.computeStringWidth(g.getFontMetrics(), formatter.format(minPred)) - 5, transY(minPred) + g.getFontMetrics().getAscent() / 2 - 1
			);
			g.drawString(
				formatter.format(maxPred),
				margin - SwingUtilities.computeStringWidth(g.getFontMetrics(), formatter.format(maxPred)) - 5, transY(maxPred) + g.getFontMetrics().getAscent() / 2 - 1
			);
			g.drawLine(margin - 3, transY(minPred), margin + 3, transY(minPred));
			g.drawLine(margin - 3, transY(maxPred), margin + 3, transY(maxPred));

			g.setColor(dotColor);
			synchronized (values) {
				for (int i=0; i<values.size(); i++) {
					int px = transX(values.get(i)[0]);
					int py = transY(values.get(i)[1]);
					g.fillOval(px - d/2, py - d/2, d, d);
				}
			}

			g.dispose();
		}
		// The points are sorted by experimental value so getValuesAt can skip points to the left
		// of the cursor. The sort happens on every rebuild, so points pushed since the last paint
		// are unsorted until then.
		synchronized (values) {
			Collections.sort(values, comparator);
		}
		valid = true;
	}

	/**
	 * This maps an experimental value to a pixel column. It leaves 3*radius of padding past the
	 * margin at each end and a half margin on the right. For example, width 400, margin 50 and
	 * radius 5 give a span of 400-75-30=295, so minExp lands at x=65 and maxExp at x=360.
	 */
	private int transX(double x) {
		return margin + 3 * radius + (int)((getWidth() - 1.5f * margin - 6 * radius) * (x - minExp) / (maxExp - minExp));
	}

	/**
	 * This maps a predicted value to a pixel row, the same way transX does for columns but flipped
	 * so larger values sit higher.
	 */
	private int transY(double y) {
		return getHeight() - (margin + 3 * radius + (int)((getHeight() - 1.5f * margin - 6 * radius) * (y - minPred) / (maxPred - minPred)));
	}

	/**
	 * This returns the stored point whose dot square contains (x, y), or null when none does. It
	 * first skips points whose right dot edge lies left of x, which assumes values is sorted by x.
	 * It then scans while the left dot edge is at or before x and returns the first point that
	 * also matches on y.
	 */
	private double[] getValuesAt(int x, int y) {
		synchronized (values) {
			int i = 0;
			while (i < values.size() && x > transX(values.get(i)[0]) + radius) i++;
			while (i < values.size() && x >= transX(values.get(i)[0]) - radius) {
				if (y <= transY(values.get(i)[1]) + radius && y >= transY(values.get(i)[1]) - radius) {
					return values.get(i);
				} else {
					i++;
				}
			}
		}
		return null;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		double[] coord = getValuesAt(e.getX(), e.getY());
		if (coord != null) {
			return
				"<html><body><b>&nbsp;Experimental:&nbsp;</b>" +
				formatter.format(coord[0]) +
				"&nbsp;<br><b>&nbsp;Predicted:&nbsp;</b>" +
				formatter.format(coord[1]) + "&nbsp;</b><br></body></html>";
		} else {
			return null;
		}
	}

	/**
	 * Computes and returns the width of the margins, so that all the
	 * strings given to be drawed fit into the margin space.
	 * This method is useful in small fonts or large string content cases
	 * @param values the values whose formatted strings are displayed
	 * @return the appropriate margin width
	 */
	private int getOptimalMarginWidth(double... values) {
		int defaultMargin = 50;
		int result = defaultMargin;
		if (getFont() != null) {
			for (double value: values) {
				int textWidth =  SwingUtilities.computeStringWidth(getFontMetrics(getFont()), formatter.format(value)) + 10;
				if (textWidth > result) {
					result = textWidth;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the radius of scatter plot dots
	 */
	public int getDotRadius() {
		return radius;
	}

	/**
	 * Changes the radius of scatter plot dots
	 */
	public void setDotRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * Returns the color of data dots.
	 */
	public Color getDotColor() {
		return dotColor;
	}

	/**
	 * Changes the color of data dots.
	 */
	public void setDotColor(Color color) {
		this.dotColor = color;
	}

	/**
	 * Returns the color of the currently highlighted dot.
	 * The dot will be highlighted when the mouse pointer is
	 * over it.
	 */
	public Color getHiDotColor() {
		return hiDotColor;
	}

	/**
	 * Changes the color of the currently highlighted dot.
	 */
	public void setHiDotColor(Color color) {
		this.hiDotColor = color;
	}

	/**
	 * Returns true if horizontal and vertical lines are being
	 * drawn to the axes to indicate the position of the highlighted
	 * dot.
	 */
	public boolean isLinesOnHoverVisible() {
		return showLinesOnHover;
	}

	
	/**
	 * Turns on or off drawing vertial and horizontal lines to correctly
	 * position the highlighted dot.
	 */
	public void setLinesOnHoverVisible(boolean showLinesOnHover) {
		this.showLinesOnHover = showLinesOnHover;
		repaint();
	}

	/**
	 * Returns true if a median line is being drawn to the graph.
	 */
	public boolean isMedianLineVisible() {
		return showMedianLine;
	}

	/**
	 * Turns on or off drawing a median line to the graph.
	 */
	public void setMedianLineVisible(boolean showMedianLine) {
		this.showMedianLine = showMedianLine;
		repaint();
	}


	@Override
	public Object clone() {
		return cloneGraph();
	}

	/**
	 * Creates a deep clone of this graph.
	 */
	public TrainingResultChart cloneGraph() {

		TrainingResultChart clone = new TrainingResultChart();

		synchronized (values) {
			for (double[] val: values) {
				clone.values.add(new double[] {val[0], val[1]});
			}
		}

		if (cachedImage != null) {
			clone.cachedImage = new BufferedImage(cachedImage.getWidth(), cachedImage.getHeight(), cachedImage.getType());
			clone.cachedImage.getGraphics().drawImage(cachedImage, 0, 0, null);
		}

		clone.minExp = minExp;
		clone.maxExp = maxExp;
		clone.minPred = minPred;
		clone.maxPred = maxPred;

		clone.margin = margin;
		clone.radius = radius;
		clone.dotColor = new Color(dotColor.getRed(), dotColor.getGreen(), dotColor.getBlue(), dotColor.getAlpha());
		clone.hiDotColor = new Color(hiDotColor.getRed(), hiDotColor.getGreen(), hiDotColor.getBlue(), hiDotColor.getAlpha());

		clone.valid = this.valid;
		clone.showLinesOnHover = showLinesOnHover;
		clone.showMedianLine = showMedianLine;

		if (hoverCoord != null) {
			clone.hoverCoord = new double[] {hoverCoord[0], hoverCoord[1]};
		}

		return clone;
	}

}
