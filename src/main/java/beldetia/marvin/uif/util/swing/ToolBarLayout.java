/*
 * Lays out a JToolBar by forwarding every LayoutManager2 call to a ToolBarBoxLayout delegate, and
 * builds a new delegate whenever the toolbar fires an "orientation" property change. The
 * constructor makes sure the more button is a child of the toolbar, creates the first delegate and
 * then registers itself as the toolbar's property listener. The more button is held both here and
 * in the delegate, so that each new delegate can be handed the same button, while the
 * more-always-visible flag lives only in the delegate.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

class ToolBarLayout implements LayoutManager2, PropertyChangeListener {

    private JToolBar toolBar;

    private ToolBarBoxLayout delegate;

    private JComponent moreButton;

    public ToolBarLayout(JToolBar toolBar, JComponent moreButton, int axix) {
        // The button is added only when getComponentIndex reports it missing, so a button that is
        // already in the toolbar is not added a second time.
        if ((moreButton != null) && (toolBar.getComponentIndex(moreButton) == -1))
            toolBar.add(moreButton);
        this.toolBar = toolBar;
        this.moreButton = moreButton;
        // The value passed as axix is read as a SwingConstants orientation, not as a BoxLayout
        // axis; createDelegate does the conversion.
        delegate = createDelegate(axix);
        this.toolBar.addPropertyChangeListener(this);
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        delegate.addLayoutComponent(comp, constraints);
    }

    public void addLayoutComponent(String name, Component comp) {
        delegate.addLayoutComponent(name, comp);
    }

    public float getLayoutAlignmentX(Container target) {
        return delegate.getLayoutAlignmentX(target);
    }

    public float getLayoutAlignmentY(Container target) {
        return delegate.getLayoutAlignmentY(target);
    }

    public void invalidateLayout(Container target) {
        delegate.invalidateLayout(target);
    }

    public void layoutContainer(Container target) {
        delegate.layoutContainer(target);
    }

    public Dimension maximumLayoutSize(Container target) {
        return delegate.maximumLayoutSize(target);
    }

    public Dimension minimumLayoutSize(Container target) {
        return delegate.minimumLayoutSize(target);
    }

    public Dimension preferredLayoutSize(Container target) {
        return delegate.preferredLayoutSize(target);
    }

    public void removeLayoutComponent(Component comp) {
        delegate.removeLayoutComponent(comp);
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // A new delegate starts with empty caches; the more-always-visible flag is carried over
        // from the old one.
        if (evt.getPropertyName().equals("orientation")) {
            boolean moreAlwaysVisible = delegate.isMoreAlwaysVisible();
            delegate = createDelegate(((Integer) evt.getNewValue()).intValue());
            delegate.setMoreAlwaysVisible(moreAlwaysVisible);
        }
    }

    public JComponent getMoreButton() {
        return moreButton;
    }

    /**
     * Both copies are updated, so the current delegate and any delegate created later by an
     * orientation change use the same button.
     */
    public void setMoreButton(JComponent moreButton) {
        this.moreButton = moreButton;
        delegate.setMoreButton(moreButton);
    }

    /**
     * No flag is stored here; the value always comes from the current delegate.
     */
    public boolean isMoreAlwaysVisible() {
        return delegate.isMoreAlwaysVisible();
    }

    /**
     * Sets whether the more button are shown all the time or only when a button became invisible.
     *
     * @param moreAlwaysVisible true if the more button should be shown all the time.
     */
    public void setMoreAlwaysVisible(boolean moreAlwaysVisible) {
        delegate.setMoreAlwaysVisible(moreAlwaysVisible);
    }

    private ToolBarBoxLayout createDelegate(int orientation) {
        ToolBarBoxLayout delegate;
        // VERTICAL maps to Y_AXIS, and any other value, HORIZONTAL included, maps to X_AXIS.
        if (orientation == SwingConstants.VERTICAL)
            delegate = new ToolBarBoxLayout(toolBar, BoxLayout.Y_AXIS);
        else
            delegate = new ToolBarBoxLayout(toolBar, BoxLayout.X_AXIS);

        delegate.setMoreButton(moreButton);
        return delegate;
    }

}
