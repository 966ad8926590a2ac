/*
 * Keeps the chart state in fields that modfunc sets, and draws it either into a Swing component
 * (getChartComponent) or into an offscreen image (getChartImage). Both paths paint through a Plot
 * that reads the fields when it paints, so a later set command shows at the next repaint. The
 * component path also builds the legend as toggle buttons whose order matches the series order.
 * Selecting a button thickens its series line and passes the event on to the registered item
 * listeners.
 */
package beldetia.marvin.modules;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Line chart module of the plugin result windows: series of values over labelled samples (e.g.
 * the microspecies distribution over pH), with a title, a value range and a legend of labels or
 * molecule images. Commands and data go through {@link #modfunc(Object)} as
 * <code>{command, arguments...}</code>: <code>setTitle</code>, <code>setSampleLabels</code>,
 * <code>setSampleValues</code> (one array a series), <code>setRange</code> ({min, max}, infinite
 * for "from the values"), <code>setRangeDecimalCount</code>, <code>setSeriesColors</code>,
 * <code>setLegendLabels</code>, <code>setLegendImages</code>, <code>setLegendTexts</code>,
 * <code>setSampleHighlightOn</code>, <code>addItemListener</code>, <code>removeItemListener</code>;
 * queries <code>getChartComponent</code>, <code>getChartImage</code> (width, height),
 * <code>getLegendMols</code>, <code>getLegendTexts</code>, <code>getSeries</code> (legend item).
 * Selecting a legend item tells the item listeners.
 */
public class MChart extends MarvinModule {
    /**
     * Default palette, cycled by series index modulo its 8 entries; series 9, for example, gets
     * red.
     */
    private static final Color[] COLORS = {Color.blue, Color.red, new Color(0, 150, 0), Color.magenta,
        Color.orange, Color.cyan.darker(), Color.gray, Color.pink.darker()};
    /**
     * Side in pixels of the square that holds a legend molecule picture.
     */
    private static final int MOL_ICON = 60;

    private String title = "";
    private String[] sampleLabels = new String[0];
    private double[][] values = new double[0][];
    /**
     * An infinite end means that bound is taken from the values; with both infinite the whole
     * range comes from the data.
     */
    private double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    private int decimals = 1;
    private Color[] colors = null;
    private String[] legendLabels = null;
    private Molecule[] legendMols = null;
    private String[] legendTexts = null;
    private boolean highlight = true;
    /**
     * Listeners that get the item events of the legend buttons.
     */
    private final List<ItemListener> listeners = new ArrayList<ItemListener>();
    /**
     * Filled only by createComponent, in series order, so the index of a button is its series
     * index; Plot reads their selection and getSeries looks buttons up here.
     */
    private final List<JToggleButton> legendItems = new ArrayList<JToggleButton>();
    /**
     * The plot of the latest component, repainted when a legend button changes state.
     */
    private Plot plot = null;

    /**
     * Runs a command or answers a query.
     * @param o an array: the command name, then its arguments
     * @return the answer of a query, else null
     */
    public Object modfunc(Object o) {
        // Set commands store the given reference itself, so changes made later to a passed array
        // show at the next paint; a wrong argument type throws ClassCastException.
        Object[] a = (Object[]) o;
        String c = (String) a[0];
        if (c.equals("setTitle")) {
            title = (String) a[1];
        } else if (c.equals("setSampleLabels")) {
            sampleLabels = (String[]) a[1];
        } else if (c.equals("setSampleValues")) {
            values = (double[][]) a[1];
        } else if (c.equals("setRange")) {
            range = (double[]) a[1];
        } else if (c.equals("setRangeDecimalCount")) {
            decimals = ((Number) a[1]).intValue();
        } else if (c.equals("setSeriesColors")) {
            colors = (Color[]) a[1];
        } else if (c.equals("setLegendLabels")) {
            legendLabels = (String[]) a[1];
        } else if (c.equals("setLegendImages")) {
            legendMols = (Molecule[]) a[1];
        } else if (c.equals("setLegendTexts")) {
            legendTexts = (String[]) a[1];
        } else if (c.equals("setSampleHighlightOn")) {
            highlight = ((Boolean) a[1]).booleanValue();
        } else if (c.equals("addItemListener")) {
            listeners.add((ItemListener) a[1]);
        } else if (c.equals("removeItemListener")) {
            listeners.remove(a[1]);
        } else if (c.equals("getLegendMols")) {
            return legendMols;
        } else if (c.equals("getLegendTexts")) {
            return legendTexts;
        } else if (c.equals("getSeries")) {
            // Gives -1 for an object that is not one of the current legend buttons.
            return Integer.valueOf(legendItems.indexOf(a[1]));
        } else if (c.equals("getChartComponent")) {
            // Each call builds a new panel, replacing the stored plot and legend buttons.
            return createComponent();
        } else if (c.equals("getChartImage")) {
            return getImage(((Number) a[1]).intValue(), ((Number) a[2]).intValue());
        } else {
            throw new IllegalArgumentException("Unknown chart command: " + c);
        }
        // Every set command falls through to here.
        return null;
    }

    private Color color(int series) {
        // Colors from setSeriesColors apply only to indices within that array; later series fall
        // back to the palette.
        return colors != null && series < colors.length ? colors[series] : COLORS[series % COLORS.length];
    }

    /** The lowest and highest value shown: the given range, or that of the values where infinite. */
    private double[] valueBounds() {
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (double[] s : values) {
            for (double v : s) {
                // NaN values are skipped, so they neither stretch the scale nor get drawn.
                if (!Double.isNaN(v)) {
                    lo = Math.min(lo, v);
                    hi = Math.max(hi, v);
                }
            }
        }
        if (!Double.isInfinite(range[0])) {
            lo = range[0];
        }
        if (!Double.isInfinite(range[1])) {
            hi = range[1];
        }
        // With no usable values and no set bounds, a default 0 to 1 scale is used.
        if (Double.isInfinite(lo) || Double.isInfinite(hi)) {
            return new double[] {0, 1};
        }
        // Widens a flat range so that y() never divides by zero; all values equal to 5 give a
        // scale of 4 to 6.
        return hi > lo ? new double[] {lo, hi} : new double[] {lo - 1, hi + 1};
    }

    private JComponent createComponent() {
        plot = new Plot();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(plot, BorderLayout.CENTER);
        // Legend molecules take precedence over labels; a molecule entry shows its picture instead
        // of a text.
        int n = legendMols != null ? legendMols.length : legendLabels != null ? legendLabels.length : 0;
        if (n > 0) {
            JPanel legend = new JPanel();
            legend.setLayout(new BoxLayout(legend, BoxLayout.Y_AXIS));
            legend.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            // Cleared so that the new buttons get series indices from 0.
            legendItems.clear();
            for (int i = 0; i < n; ++i) {
                Molecule m = legendMols != null ? legendMols[i] : null;
                JToggleButton b = new JToggleButton(m == null ? legendLabels[i] : null, new LegendIcon(i, m));
                b.addItemListener(new java.awt.event.ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (plot != null) {
                            plot.repaint();
                        }
                        // Iterates over a copy, so a listener may remove itself during
                        // notification.
                        for (ItemListener l : new ArrayList<ItemListener>(listeners)) {
                            l.itemStateChanged(e);
                        }
                    }
                });
                legendItems.add(b);
                legend.add(b);
            }
            panel.add(legend, BorderLayout.EAST);
        }
        return panel;
    }

    private Image getImage(int w, int h) {
        // BufferedImage needs a positive width and height, so a zero size is raised to 1 pixel,
        // while drawing still uses the given size.
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // This Plot is not shown anywhere, but it still reads the legend buttons, so selected
        // series are drawn thick in the image too.
        new Plot().draw(g, w, h);
        g.dispose();
        return img;
    }

    /** A legend entry: the color of its series and, for a molecule, its picture. */
    private class LegendIcon implements Icon {
        private final int series;
        private final MolPrinter printer;

        LegendIcon(int series, Molecule m) {
            this.series = series;
            if (m != null) {
                printer = new MolPrinter();
                printer.setMol(m);
                // The scale is that of a fit into the icon square, but at most 20.
                printer.setScale(Math.min(printer.maxScale(new Dimension(MOL_ICON, MOL_ICON)), 20));
            } else {
                printer = null;
            }
        }

        public int getIconWidth() {
            // Adds 14 pixels to the width for the color swatch and the gap before the molecule.
            return printer != null ? MOL_ICON + 14 : 12;
        }

        public int getIconHeight() {
            return printer != null ? MOL_ICON : 12;
        }

        public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
            g.setColor(color(series));
            // A 10 pixel swatch, centered vertically in the icon.
            g.fillRect(x, y + getIconHeight() / 2 - 5, 10, 10);
            if (printer != null) {
                // The created graphics is translated and clipped to the square right of the
                // swatch, so the molecule stays inside it.
                Graphics2D g2 = (Graphics2D) g.create(x + 14, y, MOL_ICON, MOL_ICON);
                printer.paint(g2, new Dimension(MOL_ICON, MOL_ICON));
                g2.dispose();
            }
        }
    }

    /** The drawing: title, axes with the sample labels and the value scale, a line a series. */
    private class Plot extends JComponent {
        /**
         * Margins in pixels around the axes, leaving room for the scale texts, the title and the
         * sample labels.
         */
        private static final int LEFT = 50;
        private static final int RIGHT = 15;
        private static final int TOP = 30;
        private static final int BOTTOM = 30;

        Plot() {
            setPreferredSize(new Dimension(400, 300));
            // A non-null tooltip text registers the component with the tooltip manager, so
            // getToolTipText(MouseEvent) gets called.
            setToolTipText("");
        }

        protected void paintComponent(Graphics g) {
            draw((Graphics2D) g, getWidth(), getHeight());
        }

        private double x(int i, int w) {
            // Spaces samples evenly between the margins; with 5 samples and w = 465 the plot is
            // 400 wide, and sample 2 is at 50 + 400 * 2 / 4 = 250, while a single sample sits on
            // the left axis.
            int n = sampleLabels.length > 1 ? sampleLabels.length - 1 : 1;
            return LEFT + (w - LEFT - RIGHT) * (double) i / n;
        }

        private double y(double v, double[] b, int h) {
            // Screen y grows downward, so the low bound maps to the bottom axis; with h = 300 and
            // bounds 0 to 1, the value 0.5 gives 300 - 30 - 240 * 0.5 = 150.
            return h - BOTTOM - (h - TOP - BOTTOM) * (v - b[0]) / (b[1] - b[0]);
        }

        void draw(Graphics2D g, int w, int h) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.white);
            g.fillRect(0, 0, w, h);
            FontMetrics fm = g.getFontMetrics();
            g.setColor(Color.black);
            g.drawString(title, (w - fm.stringWidth(title)) / 2, TOP - 12);
            double[] b = valueBounds();
            g.drawLine(LEFT, TOP, LEFT, h - BOTTOM);
            g.drawLine(LEFT, h - BOTTOM, w - RIGHT, h - BOTTOM);
            // Five scale ticks, at 0, 25, 50, 75 and 100 percent of the range.
            for (int k = 0; k <= 4; ++k) {
                double v = b[0] + (b[1] - b[0]) * k / 4;
                int yy = (int) y(v, b, h);
                String s = String.format("%." + decimals + "f", v);
                g.drawLine(LEFT - 3, yy, LEFT, yy);
                g.drawString(s, LEFT - 5 - fm.stringWidth(s), yy + fm.getAscent() / 2);
            }
            int lw = 0;
            for (String l : sampleLabels) {
                lw = Math.max(lw, fm.stringWidth(l) + 8);
            }
            // Draws only every step-th label so that labels do not overlap; 20 labels that need 40
            // pixels each on a 400 pixel wide plot give step 2.
            int step = Math.max(1, (int) Math.ceil(sampleLabels.length * (double) lw / Math.max(w - LEFT - RIGHT, 1)));
            for (int i = 0; i < sampleLabels.length; i += step) {
                int xx = (int) x(i, w);
                g.drawLine(xx, h - BOTTOM, xx, h - BOTTOM + 3);
                g.drawString(sampleLabels[i], xx - fm.stringWidth(sampleLabels[i]) / 2, h - BOTTOM + 3 + fm.getAscent());
            }
            for (int s = 0; s < values.length; ++s) {
                // A series is selected when a legend button exists at its index and is pressed.
                boolean selected = s < legendItems.size() && legendItems.get(s).isSelected();
                g.setColor(color(s));
                g.setStroke(new BasicStroke(selected ? 3f : 1.5f));
                for (int i = 0; i + 1 < values[s].length; ++i) {
                    // A NaN at either end leaves out that segment, so missing values show as gaps.
                    if (!Double.isNaN(values[s][i]) && !Double.isNaN(values[s][i + 1])) {
                        g.drawLine((int) x(i, w), (int) y(values[s][i], b, h),
                                   (int) x(i + 1, w), (int) y(values[s][i + 1], b, h));
                    }
                }
                if (highlight) {
                    for (int i = 0; i < values[s].length; ++i) {
                        if (!Double.isNaN(values[s][i])) {
                            g.fillOval((int) x(i, w) - 2, (int) y(values[s][i], b, h) - 2, 5, 5);
                        }
                    }
                }
            }
        }

        /** With sample highlighting, the values of the sample under the mouse. */
        public String getToolTipText(MouseEvent e) {
            if (!highlight || sampleLabels.length == 0) {
                return null;
            }
            int n = sampleLabels.length > 1 ? sampleLabels.length - 1 : 1;
            // Inverts x() and rounds to the nearest sample; with 5 samples on a 465 wide plot, a
            // mouse at x = 200 gives 150 * 4 / 400 = 1.5, rounded to 2.
            int i = (int) Math.round((e.getX() - LEFT) * (double) n / Math.max(getWidth() - LEFT - RIGHT, 1));
            if (i < 0 || i >= sampleLabels.length) {
                return null;
            }
            StringBuilder sb = new StringBuilder(sampleLabels[i]);
            for (int s = 0; s < values.length; ++s) {
                // Series shorter than the label list are left out for this sample, and the
                // separator is chosen by series index.
                if (i < values[s].length) {
                    sb.append(s == 0 ? ": " : ", ").append(String.format("%." + decimals + "f", values[s][i]));
                }
            }
            return sb.toString();
        }
    }
}
