package beldetia.marvin.uif.aloe;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.module.GUIModule;

import cb.aloe.swing.tools.DockPane;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Puts the tool bars of a GUI module into a dock pane and, if asked, its menu
 * bar into a root pane, and keeps both in step with the module's active
 * registry. Showing or hiding a docked tool bar is written back to its model
 * and reported to the change listeners, e.g. so that the window saves its
 * layout.
 */
public class AloeDockHandler {

    private JRootPane rootPane;
    private final DockPane dockPane;
    private final GUIModule module;
    private boolean handleMenuBar;
    private JMenuBar installedMenuBar;
    private final EventListenerList listenerList = new EventListenerList();
    private final PropertyChangeListener dockHandler = new DockHandler();
    private final PropertyChangeListener registryHandler = new RegistryHandler();
    private boolean updating;

    /**
     * Creates a handler and docks the module's tool bars.
     *
     * @param rootPane the root pane of the menu bar, may be set later
     * @param dockPane the dock pane of the tool bars
     * @param module the GUI module
     * @param handleMenuBar whether the module's menu bar is put into the root pane
     */
    public AloeDockHandler(JRootPane rootPane, DockPane dockPane, GUIModule module,
            boolean handleMenuBar) {
        this.dockPane = dockPane;
        this.module = module;
        this.handleMenuBar = handleMenuBar;
        // updating is set while docking, so the first docking writes nothing back to the models
        // and fires no change.
        installToolBars();
        dockPane.addPropertyChangeListener("toolBars", dockHandler);
        module.addPropertyChangeListener(GUIModule.PROPERTY_GUI_REGISTRY, registryHandler);
        // This goes last. Nothing is installed yet, so the uninstall step does nothing, and a null
        // root pane installs no menu bar.
        setRootPane(rootPane);
    }

    /**
     * Sets the root pane that shows the module's menu bar.
     *
     * @param rootPane the root pane, may be {@code null}
     */
    public void setRootPane(JRootPane rootPane) {
        // The menu bar is taken from the old pane before the pane is replaced, so the old pane
        // does not keep showing it.
        uninstallMenuBar();
        this.rootPane = rootPane;
        installMenuBar();
    }

    /**
     * Sets whether the module's menu bar is put into the root pane.
     *
     * @param handleMenuBar {@code true} to show it
     */
    public void setHandleMenuBar(boolean handleMenuBar) {
        // Uninstalling under the old flag and installing under the new one switches the menu bar
        // off or on at once.
        uninstallMenuBar();
        this.handleMenuBar = handleMenuBar;
        installMenuBar();
    }

    /**
     * Adds a listener told of tool bars being shown or hidden.
     *
     * @param l the listener
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a change listener.
     *
     * @param l the listener
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Removes the tool bars and the menu bar and stops following the module.
     */
    public void dispose() {
        // Both listeners are removed first, so uninstalling triggers no reinstall and no
        // write-back.
        dockPane.removePropertyChangeListener("toolBars", dockHandler);
        module.removePropertyChangeListener(GUIModule.PROPERTY_GUI_REGISTRY, registryHandler);
        uninstallToolBars();
        uninstallMenuBar();
    }

    private void installMenuBar() {
        // No menu bar is installed before the module's configuration has loaded. It is installed
        // later on a registry change or a new root pane or flag.
        if (handleMenuBar && rootPane != null && module.isConfigurationLoaded()) {
            installedMenuBar = module.getMenuBar();
            rootPane.setJMenuBar(installedMenuBar);
            rootPane.revalidate();
        }
    }

    private void uninstallMenuBar() {
        // Only a menu bar that this handler installed and the pane still shows is removed. A menu
        // bar set by other code is left in place.
        if (rootPane != null && installedMenuBar != null
                && rootPane.getJMenuBar() == installedMenuBar) {
            rootPane.setJMenuBar(null);
        }
        installedMenuBar = null;
    }

    private void installToolBars() {
        GUIRegistry registry = module.getGUIRegistry();
        if (registry == null) {
            return;
        }
        // While updating is set, DockHandler ignores the dock pane's events, so adding tool bars
        // neither writes visibility back nor fires a change. The finally block resets the flag
        // even when adding throws.
        updating = true;
        try {
            for (String id : registry.getToolBarIDs()) {
                ToolBarGroup group = registry.getToolBar(id);
                dockPane.addToolBar(id, module.getToolBarController(id).getComponent(),
                        group.isVisible());
            }
        } finally {
            updating = false;
        }
    }

    private void uninstallToolBars() {
        updating = true;
        try {
            // Every tool bar the dock pane names is removed, including ones not added by this
            // handler.
            for (String id : dockPane.getToolBarNames()) {
                dockPane.removeToolBar(id);
            }
        } finally {
            updating = false;
        }
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    /** Writes the docked state back to the models and tells the listeners. */
    private class DockHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if (updating) {
                return;
            }
            GUIRegistry registry = module.getGUIRegistry();
            for (String id : dockPane.getToolBarNames()) {
                ToolBarGroup group = registry != null ? registry.getToolBar(id) : null;
                // Only models whose visibility differs are set, and tool bars without a model in
                // the active registry are skipped. The listeners are told even when nothing
                // differed.
                if (group != null && group.isVisible() != dockPane.isToolBarVisible(id)) {
                    group.setVisible(dockPane.isToolBarVisible(id));
                }
            }
            fireStateChanged();
        }
    }

    /** Docks the tool bars and the menu bar of a newly active registry. */
    private class RegistryHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // The old tool bars and menu bar go before those of the new registry are installed.
            // The event's values are not read; the module is asked directly.
            uninstallToolBars();
            uninstallMenuBar();
            installToolBars();
            installMenuBar();
        }
    }
}
