package beldetia.marvin.uif.util.swing;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SizeRequirements;

/**
 * Box-style layout for a toolbar. Children that do not fit are squeezed to zero size, and a "more"
 * button is placed at the trailing end over them. Sizes and insets are read from the toolbar given
 * at construction, not from the container passed to each method.
 */
class ToolBarBoxLayout implements LayoutManager2 {

    private int axis;

    private JToolBar toolbar;

    private JComponent moreButton;

    /**
     * When true, the more button is shown and counts in the size requirements even if every child
     * fits.
     */
    private boolean moreAlwaysVisible;

    // cached sizing information
    private transient SizeRequirements[] xChildren;

    private transient SizeRequirements[] yChildren;

    private transient SizeRequirements xTotal;

    private transient SizeRequirements yTotal;

    /**
     * Create a layout manager that lays the components
     * onto one line, with their preferred sizes.
     *
     * @param toolbar  the container which needs to be laid out
     * @param axis the axis(BoxLayout.X_AXIS or BoxLayout.Y_AXIS) that the children
     *          will be laid out along
     * @exception AWTError  if the value of <code>axis</code> is not one of the
     *          <code>BoxLayout</code> axis values that are valid to be specified
     *          in the constructor
     */
    public ToolBarBoxLayout(JToolBar toolbar, int axis) {
        // Only the two absolute axes are accepted; LINE_AXIS and PAGE_AXIS are rejected.
        if ((axis != BoxLayout.X_AXIS) && (axis != BoxLayout.Y_AXIS))
            throw new AWTError("Invalid axis");

        this.toolbar = toolbar;
        this.axis = axis;
        moreAlwaysVisible = false;
    }

    /**
     * Invalidate the layout, indicating that if the layout manager
     * has cached information it should be discarded.
     */
    public void addLayoutComponent(Component comp, Object constraints) {
        invalidateLayout(comp.getParent());
    }

    /**
     * Invalidates the cached layout information.
     */
    public void addLayoutComponent(String name, Component comp) {
        invalidateLayout(comp.getParent());
    }

    /**
     * Returns the alignment along the x axis.  This specifies how
     * the component would like to be aligned relative to other
     * components.  The value should be a number between 0 and 1
     * where 0 represents alignment along the origin, 0.5 is centered,
     * and 1 is aligned to the far side.
     *
     * @param target  the Container for which this is the layout manager
     * @return the x-axis alignment preference
     */
    public float getLayoutAlignmentX(Container target) {
        checkRequests();
        return xTotal.alignment;
    }

    /**
     * Returns the alignment along the y axis.  This specifies how
     * the component would like to be aligned relative to other
     * components.  The value should be a number between 0 and 1
     * where 0 represents alignment along the origin, 0.5 is centered,
     * and 1 is aligned to the far side.
     *
     * @param target  the Container for which this is the layout manager
     * @return the y-axis alignment preference
     */
    public float getLayoutAlignmentY(Container target) {
        checkRequests();
        return yTotal.alignment;
    }

    /**
     * Called to inform the layout manager that
     * some component properties have changed that might
     * affect the layout of elements.  A "hint" to clear
     * any cached information that might be affected.
     *
     * @param target  the Container for which this is the layout manager
     */
    public void invalidateLayout(Container target) {
        // Clearing the child arrays is enough to make the next checkRequests rebuild all four
        // cached values.
        xChildren = null;
        yChildren = null;
        xTotal = null;
        yTotal = null;
    }

    /**
     * Lays out the components of the toolbar along the axis. Components
     * that do not fit are shrunk to zero size, and the more button is
     * placed at the end when needed.
     *
     * @param targetContainer  the container which needs to be laid out
     */
    public void layoutContainer(Container targetContainer) {
        int nChildren = toolbar.getComponentCount();
        int[] xOffsets = new int[nChildren];
        int[] xSpans = new int[nChildren];
        int[] yOffsets = new int[nChildren];
        int[] ySpans = new int[nChildren];

        // Resize each child with it's component's
        // X and Y axis requirements

        Dimension alloc = toolbar.getSize();
        Insets in = toolbar.getInsets();
        // This is the inner area available to children. It can go negative when the insets exceed
        // the toolbar size.
        alloc.width = alloc.width - in.left - in.right;
        alloc.height = alloc.height - in.top - in.bottom;

        int targetAxis = this.axis;
        boolean leftToRight = true;

        // invalidateLayout can clear the cache fields at any time, so they are rebuilt and read
        // under a single lock.
        synchronized (this) {
            checkRequests();

            // Along the main axis children are placed one after another. Across it, each child is
            // aligned within the full inner height or width.
            if (targetAxis == BoxLayout.X_AXIS) {
                SizeRequirements.calculateTiledPositions(alloc.width, xTotal,
                        xChildren, xOffsets, xSpans,
                        leftToRight);
                SizeRequirements.calculateAlignedPositions(alloc.height, yTotal,
                        yChildren, yOffsets, ySpans);
            } else {
                SizeRequirements.calculateAlignedPositions(alloc.width, xTotal,
                        xChildren, xOffsets, xSpans,
                        leftToRight);
                SizeRequirements.calculateTiledPositions(alloc.height, yTotal,
                        yChildren, yOffsets, ySpans);
            }
        }

        // Perform the actual layout

        Rectangle bounds = new Rectangle(toolbar.getSize());
        // Set when at least one visible child ends beyond the toolbar, which makes the more button
        // appear.
        boolean hasInvisibleButtons = false;
        for (int i = 0; i < nChildren; i++) {
            Component child = toolbar.getComponent(i);

            if (child != getMoreButton()) {
                // The inset and offset are summed as long values and clamped, so a huge offset
                // cannot wrap to a negative coordinate. The more button is skipped here and placed
                // separately below.
                child.setBounds((int) Math.min((long) in.left + (long) xOffsets[i], Integer.MAX_VALUE),
                        (int) Math.min((long) in.top + (long) yOffsets[i], Integer.MAX_VALUE),
                        xSpans[i], ySpans[i]);
                // The bounds rectangle is in toolbar coordinates, so a child that ends past the
                // right or bottom edge fails this test. It is hidden by zero size rather than
                // setVisible, so it stays visible and keeps its place in the cached requirements.
                if (child.isVisible() && !bounds.contains(child.getBounds())) {
                    child.setSize(0, 0);
                    hasInvisibleButtons = true;
                }
            }
        }
        if (getMoreButton() != null) {
            Dimension d = getMoreButton().getPreferredSize();
            // The button takes its preferred length along the axis and the full cross size at the
            // trailing end. Example: a left inset of 2, an inner width of 300 and a preferred
            // width of 20 give x = 282. A button wider than the area starts at the inset.
            if (hasInvisibleButtons || isMoreAlwaysVisible()) {
                if (targetAxis == BoxLayout.X_AXIS) {
                    getMoreButton().setBounds(Math.max(in.left, in.left + alloc.width - d.width), in.top, d.width, alloc.height);
                } else {
                    getMoreButton().setBounds(in.left, Math.max(in.top, in.top + alloc.height - d.height), alloc.width, d.height);
                }
                // Any showing child that the button overlaps is also shrunk to zero size, so no
                // child is left partly covered.
                Rectangle moreBounds = getMoreButton().getBounds();
                Rectangle buttonBounds = new Rectangle();
                for (int i = 0; i < nChildren; i++) {
                    Component child = toolbar.getComponent(i);
                    if ((child != getMoreButton()) && (moreBounds.intersects(child.getBounds(buttonBounds))) && child.isShowing()) {
                        child.setSize(0, 0);
                    }
                }
            } else {
                getMoreButton().setSize(0, 0);
            }
        }
    }

    /**
     * Returns the maximum dimensions the target container can use
     * to lay out the components it contains.
     *
     * @param target the container to check
     * @return the maximum container size
     * @see java.awt.LayoutManager#preferredLayoutSize(Container)
     */
    public Dimension maximumLayoutSize(Container target) {
        Dimension size;
        synchronized (this) {
            checkRequests();
            size = new Dimension(xTotal.maximum, yTotal.maximum);
        }
        Insets in = target.getInsets();
        // Maximum sizes are often Integer.MAX_VALUE, so the insets are added as long values and
        // clamped to avoid overflow.
        size.width = (int) Math.min((long) size.width + (long) in.left + (long) in.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) in.top + (long) in.bottom, Integer.MAX_VALUE);
        return size;
    }

    /**
     * Returns the minimum dimensions needed to lay out the components
     * contained in the specified target container.
     *
     * @param target the container to check
     * @return the minimum container size
     * @see java.awt.LayoutManager#preferredLayoutSize(Container)
     */
    public Dimension minimumLayoutSize(Container target) {
        Dimension size;
        synchronized (this) {
            checkRequests();
            size = new Dimension(xTotal.minimum, yTotal.minimum);
        }
        Insets in = toolbar.getInsets();
        size.width = (int) Math.min((long) size.width + (long) in.left + (long) in.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) in.top + (long) in.bottom, Integer.MAX_VALUE);
        return size;
    }

    /**
     * Returns the preferred dimensions for this container,
     * given the components it contains.
     *
     * @param target the container to check
     * @return the preferred container size
     * @see java.awt.Container#getPreferredSize
     */
    public Dimension preferredLayoutSize(Container target) {
        Dimension size;
        synchronized (this) {
            checkRequests();
            size = new Dimension(xTotal.preferred, yTotal.preferred);
        }
        Insets in = toolbar.getInsets();
        size.width = (int) Math.min((long) size.width + (long) in.left + (long) in.right, Integer.MAX_VALUE);
        size.height = (int) Math.min((long) size.height + (long) in.top + (long) in.bottom, Integer.MAX_VALUE);
        return size;
    }

    /**
     * Invalidates the cached layout information.
     */
    public void removeLayoutComponent(Component comp) {
        invalidateLayout(comp.getParent());
    }

    /**
     * Rebuilds per-child requirements when the cache is empty. Hidden children get all-zero
     * requirements, and so does the more button unless it is always visible. They take no space
     * but keep index i matching getComponent(i). As a result, the preferred size reserves no room
     * for a more button that appears only on overflow.
     */
    private void checkRequests() {
        if ((xChildren == null) || (yChildren == null)) {
            int n = toolbar.getComponentCount();
            xChildren = new SizeRequirements[n];
            yChildren = new SizeRequirements[n];
            for (int i = 0; i < n; i++) {
                Component c = toolbar.getComponent(i);
                if (c.isVisible() && ((c != getMoreButton()) || isMoreAlwaysVisible())) {
                    Dimension min = c.getMinimumSize();
                    Dimension pref = c.getPreferredSize();
                    Dimension max = c.getMaximumSize();
                    xChildren[i] = new SizeRequirements(min.width, pref.width, max.width, c.getAlignmentX());
                    yChildren[i] = new SizeRequirements(min.height, pref.height, max.height, c.getAlignmentY());
                } else {
                    xChildren[i] = new SizeRequirements(0, 0, 0, c.getAlignmentX());
                    yChildren[i] = new SizeRequirements(0, 0, 0, c.getAlignmentY());
                }
            }
            // Along the axis the children's sizes are summed; across it the largest aligned extent
            // is used.
            if (axis == BoxLayout.X_AXIS) {
                xTotal = SizeRequirements.getTiledSizeRequirements(xChildren);
                yTotal = SizeRequirements.getAlignedSizeRequirements(yChildren);
            } else {
                xTotal = SizeRequirements.getAlignedSizeRequirements(xChildren);
                yTotal = SizeRequirements.getTiledSizeRequirements(yChildren);
            }
        }
    }

    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
    }

    public JComponent getMoreButton() {
        return moreButton;
    }

    /**
     * Determines that the more button should be visible all the time. The default is false.
     *
     * @return true if the more button should be visible all the time, false otherwise.
     */
    public boolean isMoreAlwaysVisible() {
        return moreAlwaysVisible;
    }

    /**
     * determines that the more button should be visible all the time. The default is false.
     *
     * @param moreAlwaysVisible true if the more button should be visible all the time.
     */
    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        this.moreAlwaysVisible = moreAlwaysVisible;
        // Whether the more button counts in the size requirements depends on this flag, so the
        // cached sizes must be dropped.
        invalidateLayout(toolbar);
    }

}
