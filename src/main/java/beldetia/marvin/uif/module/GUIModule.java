package beldetia.marvin.uif.module;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.manager.ActionMapAdapter;
import beldetia.marvin.uif.action.manager.ContextActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.ControllerBuilder;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The GUI of a window: its actions and its configuration, from whose active
 * registry it builds the menu bar, tool bars and pop-ups through the
 * framework's controllers. When the active registry changes, the built
 * components are released and a "guiRegistry" property change tells the
 * window to fetch them again. The actions of a component's action map, if
 * one is set, are found under their keys too.
 */
public class GUIModule extends Model {

    private static final long serialVersionUID = 1L;

    /** The name of the registry property. */
    public static final String PROPERTY_GUI_REGISTRY = "guiRegistry";

    /**
     * The manager holds this adapter from construction, so setActionMap only swaps the map inside
     * it and the manager never needs rebuilding; it starts with no map.
     */
    private final ActionMapAdapter componentActions = new ActionMapAdapter(null);
    private final ActionManager actions = new ActionManager(componentActions);
    /**
     * Read when a controller is built, so a new factory only affects controllers built after the
     * change.
     */
    private ButtonFactory buttonFactory = DefaultButtonFactory.getInstance();
    private final MenuFactory menuFactory = DefaultMenuFactory.getInstance();
    private ModuleConfiguration configuration;
    private TopLevelController<JMenuBar> menuBarController;
    private final Map<String, StyledController<JToolBar>> toolBarControllers =
            new LinkedHashMap<String, StyledController<JToolBar>>();
    /**
     * Applied to each tool bar when it is built and to the built ones when it changes.
     */
    private boolean toolbarFloatable = true;
    /**
     * One instance is kept so it can be removed from the old configuration again.
     */
    private final PropertyChangeListener activeHandler = new ActiveHandler();

    /**
     * Creates an instance of a class by name, e.g. a configuration provider.
     *
     * @param className the class name
     * @return the new instance
     * @throws IllegalArgumentException if the class cannot be instantiated
     */
    protected static Object newInstance(String className) {
        try {
            // The class needs an accessible no-argument constructor; a missing or inaccessible
            // one, or one that throws, ends up as IllegalArgumentException.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + className, e);
        }
    }

    /**
     * Returns the actions of the window.
     *
     * @return the action registry
     */
    public ActionRegistry getActions() {
        return actions;
    }

    /**
     * Makes the actions of an action map available under their keys, in
     * addition to the module's own actions.
     *
     * @param map the action map, {@code null} for none
     */
    public void setActionMap(ActionMap map) {
        componentActions.setActionMap(map);
    }

    /**
     * Binds the accelerators of the actions to a component, so that they work
     * in its window even without a menu bar.
     *
     * @param component the component
     */
    public void bindComponent(JComponent component) {
        for (String id : actions.getActionIDs()) {
            // Actions without a face or accelerator are not bound. The key stroke is read now, so
            // later accelerator changes are not rebound.
            ActionProperties face = actions.getActionFace(id, null);
            KeyStroke accelerator = face != null ? face.getAccelerator() : null;
            if (accelerator != null) {
                // The action ID is the key in both maps, which ties the key stroke to the action.
                // WHEN_IN_FOCUSED_WINDOW fires it whichever component of the window has focus.
                component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(accelerator, id);
                component.getActionMap().put(id, actions.getAction(id));
            }
        }
    }

    /**
     * Reads accelerators written by {@link #saveShortcutConfiguration} and sets
     * them on the actions; an empty value removes an accelerator.
     *
     * @param in the stream, closed afterwards
     * @throws IOException if reading fails
     */
    public void loadShortcutConfiguration(InputStream in) throws IOException {
        Properties shortcuts = new Properties();
        try {
            shortcuts.loadFromXML(in);
        } finally {
            in.close();
        }
        for (String id : shortcuts.stringPropertyNames()) {
            // IDs with no registered action are skipped, so a file naming actions that no longer
            // exist still loads.
            ActionProperties face = actions.hasAction(id) ? actions.getActionFace(id, null) : null;
            if (face != null) {
                String value = shortcuts.getProperty(id).trim();
                // KeyStroke.getKeyStroke returns null for a string it cannot parse, so a malformed
                // value clears the accelerator too.
                face.setAccelerator(value.length() == 0 ? null : KeyStroke.getKeyStroke(value));
            }
        }
    }

    /**
     * Writes the accelerators of the actions as XML properties: action ID to
     * key stroke, e.g. "save" to "ctrl pressed S".
     *
     * @param out the stream, closed afterwards
     * @throws IOException if writing fails
     */
    public void saveShortcutConfiguration(OutputStream out) throws IOException {
        Properties shortcuts = new Properties();
        for (String id : actions.getActionIDs()) {
            Action action = actions.getAction(id);
            Object accelerator = action != null ? action.getValue(Action.ACCELERATOR_KEY) : null;
            // Every action gets an entry, empty when it has none, so loading the file also clears
            // accelerators that were absent when it was saved. The KeyStroke text is the form
            // getKeyStroke parses back.
            shortcuts.setProperty(id, accelerator != null ? accelerator.toString() : "");
        }
        try {
            shortcuts.storeToXML(out, "shortcuts");
        } finally {
            out.close();
        }
    }

    /**
     * Passes a look and feel change on to the built menu bar and tool bars,
     * also while they are not shown.
     */
    public synchronized void updateUI() {
        // Only components already built are updated; nothing is built here.
        if (menuBarController != null) {
            SwingUtilities.updateComponentTreeUI(menuBarController.getComponent());
        }
        for (StyledController<JToolBar> c : toolBarControllers.values()) {
            SwingUtilities.updateComponentTreeUI(c.getComponent());
        }
    }

    /**
     * Adds a configurer of the action faces.
     *
     * @param configurer the configurer
     */
    public void addConfigurer(PropertiesConfigurer configurer) {
        actions.addConfigurer(configurer);
    }

    /**
     * Sets the factory of the buttons and tool bars built from now on.
     *
     * @param buttonFactory the factory
     */
    public void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    /**
     * Creates a builder of controllers over a registry, with this module's
     * factories.
     *
     * @param registry the action registry
     * @return the builder
     */
    public ControllerBuilder createFactory(ActionRegistry registry) {
        return new ControllerBuilder(registry, buttonFactory, menuFactory);
    }

    /**
     * Sets the configuration, releasing the components built from the old one.
     *
     * @param configuration the configuration
     */
    public void setConfiguration(ModuleConfiguration configuration) {
        // Read before anything changes, so the event carries the old and the new registry.
        GUIRegistry old = getGUIRegistry();
        if (this.configuration != null) {
            // Otherwise active changes of the old configuration would still release this module's
            // components.
            this.configuration.removePropertyChangeListener(activeHandler);
        }
        // The components built from the old registry are disposed before the configuration is
        // swapped.
        releaseControllers();
        this.configuration = configuration;
        // The configuration must not be null; it is dereferenced here.
        configuration.addPropertyChangeListener(activeHandler);
        if (configuration.getActionSet() != null) {
            // Registered before actionsLoaded, so the hook sees the new actions.
            configuration.getActionSet().register(actions);
        }
        actionsLoaded();
        firePropertyChange(PROPERTY_GUI_REGISTRY, old, getGUIRegistry());
    }

    /**
     * Called once a configuration is set and its actions are registered;
     * subclasses adjust actions here.
     */
    protected void actionsLoaded() {
        // hook for subclasses
    }

    /**
     * Returns the configuration.
     *
     * @return the configuration or {@code null}
     */
    public ModuleConfiguration getModuleConfiguration() {
        return configuration;
    }

    /**
     * Tells whether a configuration is set.
     *
     * @return {@code true} if it is
     */
    public boolean isConfigurationLoaded() {
        return configuration != null;
    }

    /**
     * Returns the active registry of the configuration.
     *
     * @return the registry or {@code null}
     */
    public GUIRegistry getGUIRegistry() {
        return configuration != null ? configuration.getActiveRegistry() : null;
    }

    /**
     * Returns the menu bar of the active registry, building it on first use.
     *
     * @return the menu bar
     */
    public synchronized JMenuBar getMenuBar() {
        if (menuBarController == null) {
            // Needs a configuration with an active registry, otherwise this throws
            // NullPointerException. Built once and cached until the controllers are released.
            menuBarController = createFactory(actions).createMenuBar(getGUIRegistry().getMenuBar());
        }
        return menuBarController.getComponent();
    }

    /**
     * Returns the controller of a tool bar of the active registry, building it
     * on first use.
     *
     * @param id the tool bar ID
     * @return the controller or {@code null} if there is no such tool bar
     */
    public synchronized StyledController<JToolBar> getToolBarController(String id) {
        StyledController<JToolBar> controller = toolBarControllers.get(id);
        ToolBarGroup model = getGUIRegistry().getToolBar(id);
        if (controller == null && model != null) {
            controller = createFactory(actions).createToolBar(model);
            // Large icons and floatable are applied once, at build time.
            controller.setUseLargeIcons(getGUIRegistry().getUseLargeIcons());
            controller.getComponent().setFloatable(toolbarFloatable);
            // An unknown ID is not cached, so every call for it returns null.
            toolBarControllers.put(id, controller);
        }
        return controller;
    }

    /**
     * Sets whether the tool bars can be dragged out of the window.
     *
     * @param floatable {@code true} to allow it
     */
    public synchronized void setToolbarFloatable(boolean floatable) {
        toolbarFloatable = floatable;
        for (StyledController<JToolBar> c : toolBarControllers.values()) {
            c.getComponent().setFloatable(floatable);
        }
    }

    /**
     * Shows a pop-up of the active registry with the shared actions.
     *
     * @param name the pop-up ID
     * @param e the mouse event giving the place
     * @return the pop-up, or {@code null} if there is no such pop-up
     */
    public synchronized JPopupMenu showPopup(String name, MouseEvent e) {
        return showPopup(name, null, e);
    }

    /**
     * Shows a pop-up of the active registry; actions that make their own
     * instance for a context do so. The pop-up is released once it closes.
     *
     * @param name the pop-up ID
     * @param context the context, may be {@code null}
     * @param e the mouse event giving the place
     * @return the pop-up, or {@code null} if there is no such pop-up
     */
    public synchronized JPopupMenu showPopup(String name, Context context, MouseEvent e) {
        ItemGroup model = getGUIRegistry().getPopup(name);
        if (model == null) {
            return null;
        }
        // Built anew on each call and not kept in the module, so releaseControllers never touches
        // pop-ups.
        JPopupMenu popup = createFactory(new ContextActionRegistry(actions, context))
                .createPopup(model).getComponent();
        // Placed at the event's coordinates relative to the component that received it.
        popup.show(e.getComponent(), e.getX(), e.getY());
        return popup;
    }

    /**
     * Reads a registry in XML and makes it the active one.
     *
     * @param in the stream, closed afterwards
     * @throws IOException if reading fails or the stream holds no registry
     */
    public void loadConfiguration(InputStream in) throws IOException {
        // Needs a configuration to be set.
        String id = configuration.importConfiguration(in, false);
        if (id == null) {
            throw new IOException("Not a GUI configuration");
        }
        // The ID may differ from the one in the stream when that one was already in use. Making it
        // active releases the built components through ActiveHandler.
        configuration.setActive(id);
    }

    /**
     * Writes the active registry in XML.
     *
     * @param out the stream, closed afterwards
     * @throws IOException if writing fails
     */
    public void saveConfiguration(OutputStream out) throws IOException {
        configuration.exportConfiguration(out, configuration.getActive(), false);
    }

    /**
     * Releases the built components.
     */
    public synchronized void dispose() {
        // Later calls to getMenuBar or getToolBarController build new components.
        releaseControllers();
    }

    private synchronized void releaseControllers() {
        if (menuBarController != null) {
            menuBarController.dispose();
            menuBarController = null;
        }
        for (StyledController<JToolBar> c : toolBarControllers.values()) {
            c.dispose();
        }
        // Cleared only after each controller is disposed, so later lookups rebuild rather than
        // reuse a disposed one.
        toolBarControllers.clear();
    }

    /** Rebuilds the components when another registry becomes active. */
    private class ActiveHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // Every "active" change of the configuration lands here, including resetRegistry of
            // the active registry, which keeps the same ID. After the release the next lookups
            // build from the current registry.
            releaseControllers();
            firePropertyChange(PROPERTY_GUI_REGISTRY, null, getGUIRegistry());
        }
    }
}
