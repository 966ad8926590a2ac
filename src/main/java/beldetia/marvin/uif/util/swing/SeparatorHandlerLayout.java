package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.UIResource;

/**
 * Ensures that the generally undesirable combination of consecutive
 * separators and leading/trailing separators do not show up.
 *
 *
 * <p>Instances of this class get associated to toolbars and menu bars via
 * <code>{@link #createWrapper(Container, LayoutManager)}</code>.
 * The method references the layout manager and returns a wrapper layout
 * manager which is to be associated to the given container.
 * The actual association is left to the caller.</p>
 */
public class SeparatorHandlerLayout implements PropertyChangeListener {

    /**
     * The class cannot be instantiated from client code.
     */
    private SeparatorHandlerLayout() {}

    /**
     * Adds the necessary listeners to the <code>container</code> and its
     * components and returns a wrapper of the <code>delegate</code> which
     * can be associated to the container.
     *
     * @param container
     * @param delegate
     *
     * @return a wrapper layout manager.
     */
    public static LayoutManager createWrapper(Container container, LayoutManager delegate) {
        return createWrapperImpl(container, delegate);
    }

    /**
     * Installs a property change listener into the <code>component</code>
     * which associates a wrapper layout manager to the component each time
     * after a <code>"UI"</code> property change event occurred.
     * <p/>
     * A <code>component</code> must not get a layout manager explicitly
     * associated to it with this method and it must be called after the
     * delegate layout manager was associated to the component.</p>
     *
     * @param component
     */
    public static void install(JComponent component) {
        // Only warns; the existing Wrapper is kept and updateLayoutManager then leaves the layout
        // alone.
        if (component.getLayout() instanceof Wrapper) {
            System.err.println("Component layout is a Wrapper instance!");
        }
        SeparatorHandlerLayout wrapper = new SeparatorHandlerLayout();
        updateLayoutManager(component);
        // The UI delegate may install a new layout on a UI change, so the wrapper is applied again
        // after every "UI" event.
        component.addPropertyChangeListener("UI", wrapper);
    }

    /**
     * Associates a layout manager wrapper to <code>evt.getSource()</code> if
     * the source is a <code>Container</code>.
     *
     * @param   evt
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (!(evt.getSource() instanceof Container)) {
            return;
        }
        updateLayoutManager((Container)evt.getSource());
    }

    private static void updateLayoutManager(Container container) {
        if (container.getLayout() == null) {
            return;
        }
        // An already wrapped layout is left alone so wrappers never nest.
        if (container.getLayout() instanceof Wrapper) {
            return;
        }
        container.setLayout(createWrapperImpl(container, container.getLayout()));
    }

    private static LayoutManager createWrapperImpl(Container container, LayoutManager delegate) {
        if (delegate == null) {
            return null;
        }
        // The wrapper keeps the delegate's LayoutManager2 and UIResource nature; a UIResource
        // wrapper can still be replaced by the look and feel on a UI change.
        if (delegate instanceof LayoutManager2) {
            if (delegate instanceof UIResource) {
                return new UIWrapper2((LayoutManager2)delegate);
            } else {
                return new Wrapper2((LayoutManager2)delegate);
            }
        } else {
            if (delegate instanceof UIResource) {
                return new UIWrapper(container, delegate);
            } else {
                return new Wrapper(container, delegate);
            }
        }
    }

    private static final class UIWrapper extends Wrapper implements UIResource {

        public UIWrapper(Container container, LayoutManager delegate) {
            super(container, delegate);
        }

    }

    /**
     * Wrapper2 adds no listeners; it only learns of changes through invalidateLayout.
     */
    private static final class UIWrapper2 extends Wrapper2 implements UIResource {

        public UIWrapper2(LayoutManager2 delegate) {
            super(delegate);
        }
    }

    private static class Wrapper2 extends AbstractWrapper implements LayoutManager2 {

        public Wrapper2(LayoutManager2 delegate) {
            super(delegate);
        }

        private LayoutManager2 getDelegate2() {
            return (LayoutManager2)getDelegate();
        }

        public void addLayoutComponent(Component comp, Object constraints) {
            getDelegate2().addLayoutComponent(comp, constraints);
        }

        public Dimension maximumLayoutSize(Container target) {
            return getDelegate2().maximumLayoutSize(target);
        }

        public float getLayoutAlignmentX(Container target) {
            return getDelegate2().getLayoutAlignmentX(target);
        }

        public float getLayoutAlignmentY(Container target) {
            return getDelegate2().getLayoutAlignmentY(target);
        }

        public void invalidateLayout(Container target) {
            // Any invalidation rescans separators at the next layout or size query.
            markDirty();
            getDelegate2().invalidateLayout(target);
        }

    }

    private static class Wrapper extends AbstractWrapper
            implements ContainerListener, // for new components
                ComponentListener 
    {
        public Wrapper(Container container, LayoutManager delegate) {
            super(delegate);
            // Listens for children added later and for shown/hidden events of present ones, since
            // visibility drives which separators are shown.
            container.addContainerListener(this);

            // listen to visibility changes of the already present components
            for (Component component : container.getComponents()) {
                component.addComponentListener(this);
            }
        }

        public void componentAdded(ContainerEvent e) {
            if (check(e.getContainer())) {
                e.getChild().addComponentListener(this);
                markDirty();
            }
        }

        private boolean check(Component component) {
            // Once the parent uses another layout this listener detaches itself and reports no
            // change.
            if (component.getParent() != null && component.getParent().getLayout() != this) {
                // the layout is no longer associated with the parent, this
                // listener can be removed
                component.removeComponentListener(this);
                return false;
            }
            return true;
        }

        private boolean check(Container container) {
            if (container == null) {
                return false;
            }
            if (container.getLayout() != this) {
                // the container has a different layout, remove the container
                // listener associated to it which updates the
                // consistence of its component list only
                container.removeContainerListener(this);
                return false;
            }
            return true;
        }

        public void componentRemoved(ContainerEvent e) {
            e.getChild().removeComponentListener(this);
            markDirty();
        }

        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        public void componentShown(ComponentEvent e) {
            if (check(e.getComponent())) {
                markDirty();
            }
        }

        public void componentHidden(ComponentEvent e) {
            if (check(e.getComponent())) {
                markDirty();
            }
        }

    }

    private static abstract class AbstractWrapper implements LayoutManager {

        private final LayoutManager delegate;
        /**
         * Starts dirty so the first layout or size query runs a full scan.
         */
        private boolean dirty = true;
        private boolean updating;

        public AbstractWrapper(LayoutManager delegate) {
            this.delegate = delegate;
        }

        public void addLayoutComponent(String name, Component comp) {
            delegate.addLayoutComponent(name, comp);
        }

        public void removeLayoutComponent(Component comp) {
            delegate.removeLayoutComponent(comp);
        }

        public Dimension preferredLayoutSize(Container parent) {
            updateContents(parent);
            return delegate.preferredLayoutSize(parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            updateContents(parent);
            return delegate.minimumLayoutSize(parent);
        }

        public void layoutContainer(Container parent) {
            updateContents(parent);
            delegate.layoutContainer(parent);
        }

        protected final void markDirty() {
            // Ignores the shown/hidden events raised by updateContents' own setVisible calls,
            // which would otherwise cause the next layout to repeat the scan.
            if (!updating) {
                dirty = true;
            }
        }

        // hides leading, trailing and consecutive separators
        private void updateContents(Container parent) {
            if (!dirty) {
                return;
            }
            updating = true;
            try {
                boolean[] vis = new boolean[parent.getComponentCount()];
                int index = -1;
                boolean hasVisible = false;
                for (int i = 0; i < parent.getComponentCount(); i++) {
                    Component c = parent.getComponent(i);
                    vis[i] = c.isVisible();
                    if (c instanceof JSeparator) {
                        // index holds at most one pending separator: the first after a visible
                        // item. Leading separators and any further ones in a run are hidden.
                        if (hasVisible && index == -1) {
                            index = i;
                        } else {
                            vis[i] = false;
                        }
                    } else {
                        if (c.isVisible()) {
                            if (index != -1) {
                                // hasVisible is always true here, so a pending separator becomes
                                // visible once a visible non-separator follows it.
                                vis[index] = hasVisible;
                                index = -1;
                            }
                            hasVisible = true;
                        }
                    }
                }
                // A separator still pending at the end has nothing after it and is hidden as
                // trailing.
                if (index != -1) {
                    vis[index] = false;
                }

                for (int i = 0; i < vis.length; i++) {
                    // setVisible is called only on real changes to avoid needless events and
                    // revalidation.
                    if (vis[i] != parent.getComponent(i).isVisible()) {
                        parent.getComponent(i).setVisible(vis[i]);
                    }
                }
            } finally {
                updating = false;
                // Cleared in finally so an exception does not leave updating set and block all
                // later markDirty calls.
                dirty = false;
            }
        }

        protected LayoutManager getDelegate() {
            return delegate;
        }

    }

}
