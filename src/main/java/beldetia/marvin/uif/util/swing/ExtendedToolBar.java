/*
 * Toolbar that moves children the layout left visible but gave zero size into a popup opened by a
 * trailing arrow button. The constructor installs a ToolBarLayout, kept in the layout field and
 * wrapped by SeparatorHandlerLayout, and addImpl moves the arrow button back to the end after
 * every addition. Clicking the button runs PopupAction, which swaps each such child for a
 * Box.Filler of the same sizes marked with PLACEHOLDER_KEY and shows the real items in a JToolBar
 * inside a Popup. When PopupHandler cancels the popup, the placeholders are removed and the items
 * are appended back to this toolbar.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * It is a toolbar with the ability to collapse hidden items into a dropbox.
 */
public class ExtendedToolBar extends JToolBar {

    /**
     * Identity key for the client property set on placeholder fillers; a fresh Object cannot clash
     * with any other property key.
     */
    protected static final Object PLACEHOLDER_KEY = new Object();
    /**
     * The real layout, kept apart from the installed layout, which is the separator-hiding wrapper
     * around it; it also holds the more button.
     */
    protected ToolBarLayout layout;

    // constructors
    // ========================

    /**
     * Creates a horizontal toolbar.
     * 
     * @see       #ExtendedToolBar(int orientation)
     */
    public ExtendedToolBar() {
        this(JToolBar.HORIZONTAL);
    }

    /**
     * Creates a toolbar with the given orientation.
     * 
     * @param orientation one of <code>{@link JToolBar#HORIZONTAL}</code>
     *                        or <code>{@link JToolBar#VERTICAL}</code>
     * @see       #ExtendedToolBar(String title, int orientation)
     */
    public ExtendedToolBar(int orientation) {
        this(null, orientation);
    }

    /**
     * Creates a new toolbar with the given title.
     * 
     * @see       #ExtendedToolBar(String title, int orientation)
     */
    public ExtendedToolBar(String name) {
        this(name, JToolBar.HORIZONTAL);
    }

    /**
     * Creates a new toolbar with the given title and orientation.
     * <p/>
     * All other constructors eventually call this one.
     * 
     * @param name the new toolbar's title
     * @param orientation one of <code>{@link JToolBar#HORIZONTAL}</code>
     *                        or <code>{@link JToolBar#VERTICAL}</code>
     */
    public ExtendedToolBar(String name, int orientation) {
        super(name, orientation);
        // The layout stores the arrow button, but the button only becomes a child when addImpl
        // next runs.
        layout = new ToolBarLayout(this, null, orientation);
        DefaultArrowButton button = new DefaultArrowButton();
        layout.setMoreButton(button);
        // super.setLayout is needed because this class's setLayout ignores every call, which also
        // drops any layout the JToolBar constructor tries to install.
        super.setLayout(SeparatorHandlerLayout.createWrapper(
                this, layout));
    }

    public JComponent getMoreComponent() {
        return layout.getMoreButton();
    }

    public void setMoreComponent(JButton component) {
        // The old button is taken out of the children first, since once the layout forgets it,
        // addImpl would no longer keep it at the end.
        JComponent old = getMoreComponent();
        if (old != null) {
            remove(old);
        }
        // The layout learns of the new button first, so addImpl keeps it, not the old one, last.
        layout.setMoreButton(component);
        add(component);
    }

    /**
     * Modifies a whole toolbar layout strategy.
     * Not supported by this implementation of toolbar.
     */
    @Override
    public void setLayout(LayoutManager manager) {}

    /**
     * super.removeAll also removes the more button, so it is added back, and even an empty toolbar
     * keeps the button as a child.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        if (layout.getMoreButton() != null)
            add(layout.getMoreButton());
    }

    /**
     * The more button is inserted again at index getComponentCount() - 1; when it is already a
     * child, Container removes it first, so it lands in the last slot. Example: children A, more;
     * adding B gives A, more, B, then the second call moves more behind B.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        if (layout.getMoreButton() != null) {
            super.addImpl(layout.getMoreButton(),
                          null, getComponentCount() - 1);
        }
    }

    /**
     * The more button is enabled and disabled together with the toolbar, so its popup follows the
     * toolbar's state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getMoreComponent().setEnabled(enabled);
    }

    // popup stuff
    // ========================================

    private class PopupAction implements ActionListener {

        /**
         * Non-null only while the popup is showing; actionPerformed uses it to ignore clicks until
         * cancelPopup clears it.
         */
        private Popup popup;
        /**
         * The popup's toolbar, which holds the moved items until empty() puts them back.
         */
        private JComponent container;

        public void actionPerformed(ActionEvent e) {
            if (popup != null)
                return;
            container = createContainer();
            if (container.getComponentCount() == 0) {
                return;
            }
            showPopup();
        }

        private JComponent createContainer() {
            Object old = null;
            List buttons = getInvisibleComponents();
            // Tells the layout to keep the more button showing while the popup is up; cancelPopup
            // sets it back to false.
            layout.setMoreAlwaysVisible(true);

            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            // The popup toolbar lays items out left to right, wrapped so its separators get the
            // same leading, trailing and consecutive handling as this toolbar.
            toolbar.setLayout(
                    SeparatorHandlerLayout.createWrapper(
                            toolbar,
                            new BoxLayout(toolbar,
                                          BoxLayout.X_AXIS)));

            addItems(buttons, toolbar);
            return toolbar;
        }

        private void addItems(List<Component> c, JComponent container) {
            // Each item is swapped for its placeholder before going into the popup, because
            // replace reads the item's index in this toolbar, and adding it to the popup would
            // take it out of this one.
            for (Component button : c) {
                replace((JComponent) button);
                container.add(button);
            }
            invalidate();
            repaint();
        }

        /**
         * Picks children that are flagged visible yet have zero width and height; the more button
         * is left out even if it matches.
         */
        private List<Component> getInvisibleComponents() {
            List<Component> buttons = new ArrayList<Component>(3);
            Component[] c = getComponents();
            for (Component component : c) {
                if (component.isVisible() &&
                        component.getWidth() == 0 &&
                        component.getHeight() == 0 &&
                        component != getMoreComponent()) {
                    buttons.add(component);
                }
            }
            return buttons;
        }

        private void replace(JComponent button) {
            // The filler takes the item's index, its minimum, preferred and maximum sizes, its
            // border and its alignment, so this toolbar's layout sees the same sizes in the same
            // place.
            int i = getComponentIndex(button);
            JComponent c = new Box.Filler(
                    button.getMinimumSize(),
                    button.getPreferredSize(),
                    button.getMaximumSize());
            c.putClientProperty(PLACEHOLDER_KEY, Boolean.TRUE);
            c.setBorder(button.getBorder());
            c.setAlignmentX(button.getAlignmentX());
            c.setAlignmentY(button.getAlignmentY());
            remove(button);
            // add goes through addImpl, so the more button is moved back to the end.
            add(c, i);
        }

        private void showPopup() {
            // The popup opens just below the more button on a horizontal toolbar and just to its
            // right on a vertical one, then is shifted to fit the screen.
            Point p = getMoreComponent().getLocationOnScreen();
            if (getOrientation() == JToolBar.HORIZONTAL) {
                p.translate(0, getMoreComponent().getHeight());
            } else {
                p.translate(getMoreComponent().getWidth(), 0);
            }
            p = adjustPopupLocationToFitScreen(
                    container, getMoreComponent(), p.x, p.y);
            popup = PopupFactory.getSharedInstance().getPopup(
                    ExtendedToolBar.this,
                    container,
                    p.x,
                    p.y);
            popup.show();
            // PopupHandler is built from the button's window and the popup toolbar, and its
            // cancelPopup forwards to this action's cancelPopup.
            new PopupHandler(this,
                    SwingUtilities.getWindowAncestor(getMoreComponent()),
                    container);
        }

        void cancelPopup() {
            if (popup != null) {
                // Flag off, hide, restore the items, and only then clear popup, so a later click
                // can open a new one.
                layout.setMoreAlwaysVisible(false);
                popup.hide();
                empty();
                popup = null;
            }
        }

        private void empty() {
            // Placeholders are removed from the end backwards so the lower indices stay valid as
            // components go.
            for (int i = getComponentCount() - 1; i >= 0; i--) {
                if (getComponent(i) instanceof JComponent &&
                        ((JComponent) getComponent(i)).
                                getClientProperty(PLACEHOLDER_KEY) != null) {
                    remove(i);
                }
            }
            // The array is a snapshot, so the loop is not disturbed as add takes each item out of
            // the popup toolbar; items are appended after the remaining children in popup order,
            // not at their old indices, and addImpl keeps the more button last.
            Component[] c = container.getComponents();
            for (int i = 0; i < c.length; i++)
                add(c[i]);
            revalidate();
            repaint();
        }

    }

    private static class PopupHandler extends WindowGrabber {

        private PopupAction action;

        public PopupHandler(PopupAction action,
                            Window window,
                            Container component) {
            super(window, component);
            this.action = action;
        }

        protected void cancelPopup() {
            action.cancelPopup();
        }

    }

    private class DefaultArrowButton extends JButton
            implements PropertyChangeListener {

        public DefaultArrowButton() {
            updateIcon();
            setFocusable(false);

            // Listening to the toolbar's property changes lets the arrow follow its orientation;
            // one PopupAction instance handles every click of this button.
            ExtendedToolBar.this.addPropertyChangeListener(this);
            addActionListener(new PopupAction());
        }

        private void updateIcon() {
            setIcon(createIcon());
        }

        private Icon createIcon() {
            // getOrientation resolves to the enclosing toolbar, since JButton has no such method.
            return new ArrowIcon(getOrientation());
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("orientation")) {
                updateIcon();
            }
        }

    }

    // utility
    // ==========================================

    static Point adjustPopupLocationToFitScreen(Component mainComp,
                                                Component invoker,
                                                int xPos,
                                                int yPos) {
        // The point is returned unchanged when headless, as there is no screen to fit it to.
        Point p = new Point(xPos, yPos);
        if (GraphicsEnvironment.isHeadless())
            return p;
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        GraphicsConfiguration gc = null;
        GraphicsDevice gds[] = GraphicsEnvironment.
                getLocalGraphicsEnvironment().
                getScreenDevices();
        // The screen used is the first raster screen whose bounds contain the point; failing that,
        // the invoker's configuration, and failing that, the default screen size with zero insets.
        for (int j = 0; j < gds.length; j++) {
            if (gds[j].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc =
                        gds[j].getDefaultConfiguration();
                if (dgc.getBounds().contains(p)) {
                    gc = dgc;
                    break;
                }
            }
        }

        if (gc == null && invoker != null) {
            gc = invoker.getGraphicsConfiguration();
        }

        Insets screenInsets;
        Rectangle screenBounds;
        if (gc != null) {
            // If we have GraphicsConfiguration use it to get
            // the particular screen insets.
            screenInsets = toolkit.getScreenInsets(gc);
            screenBounds = gc.getBounds();
        } else {
            screenInsets = new Insets(0, 0, 0, 0);
            screenBounds = new Rectangle(toolkit.getScreenSize());
        }

        int sWidth = screenBounds.width -
                Math.abs(screenInsets.left + screenInsets.right);
        int sHeight = screenBounds.height -
                Math.abs(screenInsets.top + screenInsets.bottom);

        Dimension s = mainComp.getPreferredSize();
        // The sums are done in long so a coordinate near Integer.MAX_VALUE plus the popup size
        // cannot wrap around.
        long tentX = (long) p.x + (long) s.width;
        long tentY = (long) p.y + (long) s.height;

        // A popup running past the right or bottom edge is moved back; e.g. bounds x 0, usable
        // width 1920, p.x 1800 and preferred width 300 give tentX 2100, so p.x becomes 1620.
        if (tentX > screenBounds.x + sWidth) {
            p.x = screenBounds.x + sWidth - s.width;
        }
        if (tentY > screenBounds.y + sHeight) {
            p.y = screenBounds.y + sHeight - s.height;
        }

        // These clamps run last, so a popup wider or taller than the usable area is pinned to the
        // left or top edge.
        if (p.x < screenBounds.x) {
            p.x = screenBounds.x;
        }

        if (p.y < screenBounds.y) {
            p.y = screenBounds.y;
        }
        return p;
    }

}
