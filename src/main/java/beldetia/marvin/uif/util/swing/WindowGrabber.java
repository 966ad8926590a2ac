/*
 * Watches a target window and cancels a popup through the subclass's cancelPopup when that window
 * is resized, moved, shown, hidden, closed or deactivated, or when a mouse press, release, drag or
 * wheel event happens outside the popup. The constructor grabs at once. It prefers a toolkit-wide
 * AWTEventListener; if registering that throws SecurityException, it instead walks the window's
 * component tree, adds mouse listeners and records each component so they can be removed later.
 * Every trigger goes through handleStateChange, which removes all listeners before calling
 * cancelPopup.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

abstract class WindowGrabber extends WindowAdapter
        implements ComponentListener, AWTEventListener, MouseListener,
        MouseWheelListener, MouseMotionListener {

    private Window target;

    private JRootPane popupWindow;

    private List components;

    private boolean globalListener;

    public WindowGrabber(Window target, Container popupWindow) {
        this.target = target;
        components = new ArrayList(3);
        // Only the nearest JRootPane ancestor of the given container is kept, and it is null when
        // there is none; all later popup checks compare against this root pane.
        this.popupWindow = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, popupWindow);
        grabWindow();
    }

    public void grabWindow() {
        // Ungrabbing first keeps repeated calls from registering this listener twice on the window
        // or the toolkit.
        ungrabWindow();
        target.addWindowListener(this);
        target.addComponentListener(this);
        target.addWindowFocusListener(this);
        target.addMouseListener(this);

        // The mask also delivers window and plain mouse events, but eventDispatched acts only on
        // press, release, drag and wheel.
        try {
            // Use global grabbing
            Toolkit.getDefaultToolkit().addAWTEventListener(this,
                    AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK |
                            AWTEvent.WINDOW_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            globalListener = true;
        } catch (SecurityException e) {
            // Listen on the components of the target window only
            globalListener = false;
            installMouseListeners(target);
        }
    }

    public void ungrabWindow() {
        target.removeWindowListener(this);
        target.removeComponentListener(this);
        target.removeWindowFocusListener(this);
        target.removeMouseListener(this);

        // This flag picks the removal path. On the first grab it is still false, so
        // removeMouseListeners runs against an empty list and returns at once.
        if (globalListener) {
            try {
                // Use global grabbing
                Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            } catch (SecurityException e) {
                // Silently ignore
            }
        } else {
            // Listen on the components of the target window only
            removeMouseListeners();
        }
    }

    // Registers this grabber as mouse listener on the visible components of the container, except the popup.
    private void installMouseListeners(Container container) {
        // Stays null unless the container is a JRootPane whose glass pane has no mouse, motion or
        // wheel listeners; only then is the glass pane skipped. Its own children are still
        // visited.
        Component glassPane = null;
        // Do not watch the popup itself.
        if (container == popupWindow) {
            // Returning here also skips every component inside the popup, so none of them report
            // to this grabber.
            return;
        }

        // Skip the glass pane unless it already has mouse listeners
        if (container instanceof JRootPane) {
            glassPane = ((JRootPane) container).getGlassPane();
            if (glassPane.getMouseListeners().length > 0 ||
                    glassPane.getMouseMotionListeners().length > 0 ||
                    glassPane.getMouseWheelListeners().length > 0) {
                glassPane = null;
            }
        }
        // The count and the child array are both read under the tree lock, so they describe the
        // same child list.
        synchronized (container.getTreeLock()) {
            int numChildren = container.getComponentCount();

            Component[] children = container.getComponents();
            for (int i = 0; i < numChildren; ++i) {
                Component child = children[i];
                // An invisible child is skipped together with its whole subtree, so components
                // that become visible later get no listener.
                if (child.isVisible()) {
                    if (child != glassPane) {
                        child.addMouseListener(this);
                        child.addMouseMotionListener(this);
                        child.addMouseWheelListener(this);
                        components.add(child);
                    }

                    if (child instanceof Container) {
                        installMouseListeners((Container) child);
                    }
                }
            }
        }
    }


    private void removeMouseListeners() {
        if (components.isEmpty())
            return;

        for (Iterator iterator = components.iterator(); iterator.hasNext();) {
            Component component = (Component) iterator.next();
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
            component.removeMouseWheelListener(this);
        }

        components.clear();
        components = new ArrayList();
    }

    protected abstract void cancelPopup();


    /**
     * Listeners are removed before the popup is cancelled, so events raised while it closes do not
     * land here again.
     */
    private void handleStateChange() {
        ungrabWindow();
        cancelPopup();
    }

    public void componentResized(ComponentEvent e) {
        handleStateChange();
    }

    public void componentMoved(ComponentEvent e) {
        handleStateChange();
    }

    public void componentShown(ComponentEvent e) {
        handleStateChange();
    }

    public void componentHidden(ComponentEvent e) {
        handleStateChange();
    }

    public void windowClosing(WindowEvent e) {
        handleStateChange();
    }

    public void windowClosed(WindowEvent e) {
        handleStateChange();
    }

    /**
     * Iconifying and focus changes are ignored here; deactivation still cancels through
     * windowDeactivated.
     */
    public void windowIconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
        handleStateChange();
    }

    public void windowGainedFocus(WindowEvent e) {
    }

    public void windowLostFocus(WindowEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        handleMouseEvent(e);
    }

    private void handleMouseEvent(MouseEvent e) {
        // Only the popup's root pane counts as inside here. Its descendants never get these
        // listeners because installMouseListeners stops at it.
        if (e.getComponent() != popupWindow) {
            handleStateChange();
        }
    }

    // Cancels the popup on mouse events outside of it.
    public void eventDispatched(AWTEvent event) {
        // Any other event ID, including window events and mouse moves, falls through to default
        // and changes nothing.
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
            case MouseEvent.MOUSE_RELEASED:
            case MouseEvent.MOUSE_DRAGGED:
            case MouseEvent.MOUSE_WHEEL:
                // Ignore events originating in the popup
                Component source = (Component) event.getSource();
                if (isInPopup(source)) {
                    return;
                }
                handleStateChange();
                return;
            default:
                return;
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        handleMouseEvent(e);
    }

    public void mouseDragged(MouseEvent e) {
        handleMouseEvent(e);
    }

    public void mouseMoved(MouseEvent e) {
    }


    /**
     * Walks up from the subject's parent, and from a JPopupMenu it jumps to the menu's invoker. A
     * menu opened from inside the popup therefore still counts as inside. A null subject, or one
     * with no parent, returns false, so the caller cancels the popup.
     */
    private boolean isInPopup(Component subject) {
        Component target;
        if ((subject == null) || ((target = subject.getParent()) == null)) {
            return false;
        }

        while (target != null) {
            if (target == popupWindow) {
                return true;
            } else if (target instanceof JPopupMenu) {
                target = ((JPopupMenu) target).getInvoker();
            } else {
                target = target.getParent();
            }
        }

        return false;
    }

}
