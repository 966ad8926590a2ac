package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutManager;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog model for managing shortcut schemes: a scheme list, a category list, the commands of the
 * selected category and the shortcuts of the selected scheme-command pair, each with a
 * single-selection model and the actions that edit them.
 */
public class SchemeManagerModel {
    /** Duplication action name. */
    private static final String DUPLICATE_ACTION_NAME = "duplicate.name";
    /** Activation action name. */
    private static final String ACTIVATE_ACTION_NAME = "activate.name";
    /** Remove action name. */
    private static final String REMOVE_ACTION_NAME = "remove.name";
    /** Removing shortcut. */
    private static final String REMOVE_SHORTCUT_ACTION_NAME = "removeShortcut.name";
    /** Adding shortcut. */
    private static final String ADD_SHORTCUT_ACTION_NAME = "addShortcut.name";

    /** Scheme name message. */
    private static final String SCHEME_NAME_MESSAGE = "name.message";
    /** Scheme name error title. */
    private static final String SCHEME_NAME_ERROR_TITLE = "name_error.title";
    /** Scheme name error message. */
    private static final String SCHEME_NAME_ERROR_MESSAGE = "name_error.message";

    /** Scheme ID prefix. */
    private static final String CUSTOM_ID_PREFIX = "custom-";

    /** Shortcut editor. */
    private DialogProvider shortcutEditor;
    /** Shortcut manager. */
    private ShortcutManager manager;
    /** Action registry.*/
    private ActionRegistry registry;
    /** Dialog owner component. */
    private JComponent component;

    /** List of shortcut schemes. */
    private DefaultListModel schemeModel;
    /** List selection of shortcut schemes. */
    private ListSelectionModel schemeSelectionModel;
    /** List of defined categories. */
    private ListModel categoriesModel;
    /** List selection of categories. */
    private ListSelectionModel categoriesSelectionModel;
    /** List of IDs of commands of active category. */
    private List commandIDs;
    /** List of commands of active category. */
    private ListModelAdapter actionsModel;
    /** Selection of commands of active category. */
    private ListSelectionModel actionSelectionModel;
    /** List of shortcuts of scheme-command pair. */
    private ListModelAdapter shortcutsModel;
    /** Selection of shortcuts. */
    private ListSelectionModel shortcutsSelectionModel;
    /** Action categories data helper. */
    private CategoryHelper categoryHelper;

    /** UI resource bundle. */
    private ResourceBundle bundle;

    /** Action for duplicating shortcut schemes. */
    private Action duplicateAction;
    /** Action for activating shortcut schemes. */
    private Action activateAction;
    /** Action for removing shortcut schemes. */
    private Action removeAction;
    /** Action for removing shortcuts. */
    private Action removeShortcutAction;
    /** Action for adding new shortcut. */
    private Action addShortcutAction;

    /** Flag for dirtiness. */
    private boolean dirty;

    /**
     * Constructs model.
     * @param manager shortcut manager.
     * @param registry action registry
     * @param shortcutEditor the editor to define shortcuts
     */
    public SchemeManagerModel(ShortcutManager manager,
                              ActionRegistry registry, DialogProvider shortcutEditor) {
        // The order below matters: the models must exist before the actions, which read selection
        // state in their constructors, and the handlers must be registered before the first
        // category selection so that it fills the command and shortcut lists.
        this.manager = manager;
        this.registry = registry;
        this.bundle = ResourceBundle.getBundle(SchemeManagerModel.class.getName());
        this.shortcutEditor = shortcutEditor;
        this.dirty = false;
        initModels();
        initActions();
        initEventHandling();
        // Selecting the first category fires CategoryChangeHandler, which fills the command list
        // and, through it, the shortcut list.
        updateSelection(categoriesModel, categoriesSelectionModel);
    }
    /** Initializes data models. */
    private void initModels() {
        schemeModel = new DefaultListModel();
        ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            // The list is filled before the selection listeners exist, so the initial scheme
            // selection notifies nothing.
            schemeModel.add(i, schemes[i]);
        }
        schemeSelectionModel = new DefaultListSelectionModel();
        schemeSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        updateSelection(schemeModel, schemeSelectionModel);

        categoryHelper = new CategoryHelper(registry);
        categoriesModel = new ListModelAdapter(categoryHelper.getCategories());
        categoriesSelectionModel = new DefaultListSelectionModel();
        categoriesSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The command and shortcut lists start with a null delegate and are filled only once a
        // category and a command are selected.
        actionsModel = new ListModelAdapter(null);
        actionSelectionModel = new DefaultListSelectionModel();
        actionSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        shortcutsModel = new ListModelAdapter(null);
        shortcutsSelectionModel = new DefaultListSelectionModel();
        shortcutsSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    /** Initializes action properties. */
    private void initActions() {
        duplicateAction = new DuplicateAction(bundle.getString(DUPLICATE_ACTION_NAME));
        activateAction = new ActivateAction(bundle.getString(ACTIVATE_ACTION_NAME));
        removeAction = new DeleteAction(bundle.getString(REMOVE_ACTION_NAME));
        removeShortcutAction = new RemoveShortcutAction(bundle.getString(REMOVE_SHORTCUT_ACTION_NAME));
        addShortcutAction = new AddShortcutAction(bundle.getString(ADD_SHORTCUT_ACTION_NAME));
    }
    /** Registers event listeners. */
    private void initEventHandling() {
        schemeSelectionModel.addListSelectionListener(new SchemeChangeHandler());
        categoriesSelectionModel.addListSelectionListener(new CategoryChangeHandler());
        actionSelectionModel.addListSelectionListener(new ActionChangeHandler());
    }
    /** Updates command list from selected category. */
    private void updateActionList() {
        final Category category = getSelectedCategory();
        // commandIDs is kept parallel to actionsModel, so the command selection index can be
        // mapped back to an ID in getSelectedCommandID.
        commandIDs = category != null ? categoryHelper.getActionIDs(category) : Collections.EMPTY_LIST;
        actionsModel.setDelegate(categoryHelper.convertIDsToActons(commandIDs));
        updateSelection(actionsModel, actionSelectionModel);
    }
    /** Updates shortcut list. */
    private void updateShortcutList() {
        final String id = getSelectedCommandID();
        if (id != null && hasSchemeSelection()) {
            // The shortcut array is copied into a mutable list because doRemoveShortcut removes
            // elements from this model.
            shortcutsModel.setDelegate(new ArrayList(Arrays.asList(getSelectedScheme().getShortcuts(id))));
        } else {
            shortcutsModel.setDelegate(Collections.EMPTY_LIST);
        }
        updateSelection(shortcutsModel, shortcutsSelectionModel);
    }

    /**
     * Updates selection of given model.
     * @param model list model.
     * @param sel selection model.
     */
    private void updateSelection(final ListModel model, final ListSelectionModel sel) {
        // Selects the first row when the list is not empty and clears the selection otherwise, so
        // dependent lists and actions always see either row 0 or no selection.
        if (model.getSize() > 0) {
            sel.setSelectionInterval(0, 0);
        } else {
            sel.clearSelection();
        }
    }
    /**
     * Returns list of shortcut schemes.
     * @return list of schemes.
     */
    public ListModel getSchemesList() {
        return schemeModel;
    }
    /**
     * Returns shortcut scheme list selection model.
     * @return selection model.
     */
    public ListSelectionModel getSchemeSelection() {
        return schemeSelectionModel;
    }
    /**
     * Returns action categories list.
     * @return list of categories.
     */
    public ListModel getCategoriesList() {
        return categoriesModel;
    }
    /**
     * Returns list of actions.
     * @return list of actions.
     */
    public ListModel getActionsList() {
        return actionsModel;
    }
    /**
     * Returns list of shortcuts.
     * @return list of shortcuts.
     */
    public ListModel getShortcutsList() {
        return shortcutsModel;
    }
    /**
     * Returns action category list selection.
     * @return selection.
     */
    public ListSelectionModel getCategorySelection() {
        return categoriesSelectionModel;
    }
    /**
     * Returns actions list selection.
     * @return selection.
     */
    public ListSelectionModel getActionSelection() {
        return actionSelectionModel;
    }
    /**
     * Returns shortcut list selection.
     * @return selection.
     */
    public ListSelectionModel getShortcutsSelection() {
        return shortcutsSelectionModel;
    }
    /**
     * Sets owner component.
     * @param component owner of dialog.
     */
    public void setComponent(final JComponent component) {
        this.component = component;
    }
    /**
     * Returns selected schemes parent scheme name.
     * @return parent scheme name.
     */
    public String getParentName() {
        if (getSelectedScheme() != null && getSelectedScheme().getParent() != null) {
            return getSelectedScheme().getParent().getName();
        } else {
            return null;
        }
    }
    /**
     * Returns duplicate action.
     * @return duplicate action.
     */
    public Action getDuplicateAction() {
        return duplicateAction;
    }
    /**
     * Returns activate scheme action.
     * @return activate action.
     */
    public Action getActivateAction() {
        return activateAction;
    }
    /**
     * Returns remove scheme action.
     * @return remove action.
     */
    public Action getRemoveAction() {
        return removeAction;
    }
    /**
     * Returns remove shortcut action.
     * @return remove shortcut action.
     */
    public Action getRemoveShortcutAction() {
        return removeShortcutAction;
    }
    /**
     * Returns add shortcut action.
     * @return add shortcut action.
     */
    public Action getAddShortcutAction() {
        return addShortcutAction;
    }
    /**
     * Clears the dirty flag.
     */
    public void apply() {
        // Only resets the flag; nothing else is written here.
        if (dirty) {
            dirty = false;
        }
    }

    /**
     * Tells whether a category has been selected.
     * @return <code>true</code> if a category has been selected,
     * <code>false</code> otherwise.
     */
    private boolean hasCategorySelection() {
        return !categoriesSelectionModel.isSelectionEmpty();
    }
    /**
     * Returns selected category.
     * @return selected category.
     */
    private Category getSelectedCategory() {
        if (!hasCategorySelection()) {
            return null;
        }
        return (Category)categoriesModel.getElementAt(
                        categoriesSelectionModel.getMinSelectionIndex());
    }

    private boolean isSelectedSchemeEditable() {
        return hasSchemeSelection() && getSelectedScheme().isEditable();
    }
    /**
     * Tells whether a command has been selected.
     * @return <code>true</code> if a command has been selected,
     * <code>false</code> otherwise.
     */
    private boolean hasCommandSelection() {
        return !actionSelectionModel.isSelectionEmpty();
    }
    /**
     * Returns selected command ID.
     * @return selected command ID.
     */
    private String getSelectedCommandID() {
        if (!hasCommandSelection()) {
            return null;
        }
        // Relies on commandIDs having the same order and length as actionsModel, both being set
        // together in updateActionList.
        return (String)commandIDs.get(actionSelectionModel.getMinSelectionIndex());
    }
    /**
     * Tells whether a scheme has been selected.
     * @return <code>true</code> if a scheme has been selected,
     * <code>false</code> otherwise.
     */
    private boolean hasSchemeSelection() {
        return !schemeSelectionModel.isSelectionEmpty();
    }
    /**
     * Returns selected scheme.
     * @return selected scheme.
     */
    private ShortcutScheme getSelectedScheme() {
        if (!hasSchemeSelection()) {
            return null;
        }
        return (ShortcutScheme)schemeModel.get(schemeSelectionModel.getMinSelectionIndex());
    }
    /**
     * Tells whether a shortcut has been selected.
     * @return <code>true</code> if a shortcut has been selected,
     * <code>false</code> otherwise.
     */
    private boolean hasShortcutSelection() {
        return !shortcutsSelectionModel.isSelectionEmpty();
    }
    /**
     * Returns selected shortcut.
     * @return selected shortcut.
     */
    private Shortcut getSelectedShortcut() {
        if (!hasShortcutSelection()) {
            return null;
        }
        return (Shortcut)shortcutsModel.getElementAt(shortcutsSelectionModel.getMinSelectionIndex());
    }
    /** Duplicates selected scheme and makes the new one active. */
    private void doCopy() {
        // Called only while DuplicateAction is enabled, so a scheme is selected and
        // getSelectedScheme is not null here; the current name is offered as the default.
        final String name = JOptionPane.showInputDialog(
                                                component, bundle.getString(SCHEME_NAME_MESSAGE),
                                                getSelectedScheme().getName());
        // Cancel returns null and a blank name is rejected; in both cases nothing is created.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        if (hasSchemeNamed(name)) {
            JOptionPane.showMessageDialog(
                            component, bundle.getString(SCHEME_NAME_ERROR_MESSAGE),
                            bundle.getString(SCHEME_NAME_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The new scheme takes the selected one as its parent and gets a fresh ID that is not in
        // use.
        final ShortcutScheme scheme = new ShortcutScheme(getSelectedScheme(),
                                                         createCustomID(), name);
        manager.addShortcutScheme(scheme);
        schemeModel.addElement(scheme);
        // Selecting the appended last row makes the copy the selected scheme before doActivate
        // activates it.
        schemeSelectionModel.setSelectionInterval(schemeModel.getSize() - 1, schemeModel.getSize() - 1);
        doActivate();
    }
    /** Activates scheme. */
    private void doActivate() {
        // oldIndex is the row of the scheme active before this call, newIndex the selected row.
        int oldIndex = -1;
        for (int i = 0; i < schemeModel.getSize(); i++) {
            if (((ShortcutScheme)schemeModel.get(i)).isActive()) {
                oldIndex = i;
            }
        }
        final int newIndex = schemeSelectionModel.getMinSelectionIndex();
        manager.setActive(getSelectedScheme().getID());
        // Setting an element to itself fires contentsChanged, so list renderers repaint the
        // active-scheme mark.
        if (oldIndex >= 0) {
            schemeModel.set(oldIndex, schemeModel.get(oldIndex));
        }
        schemeModel.set(newIndex, schemeModel.get(newIndex));
    }

    /** Deletes selected scheme. */
    private void doRemove() {
        // The scheme is removed from the manager before the list; removing the selected row
        // empties the selection, and the first remaining scheme is then selected.
        manager.removeShortcutSchema(getSelectedScheme().getID());
        schemeModel.removeElement(getSelectedScheme());
        if (!hasSchemeSelection()) {
            updateSelection(schemeModel, schemeSelectionModel);
        }
    }
    /** Removes selected shortcut from selected scheme. */
    private void doRemoveShortcut() {
        // The shortcut is removed from the scheme first and then from the model; the list is then
        // rebuilt from the scheme, so both stay in step.
        getSelectedScheme().removeShortcut(getSelectedShortcut());
        shortcutsModel.removeElement(getSelectedShortcut());
        updateShortcutList();
    }
    /** Add new shortcut to currently selected command. */
    private void doAddShortcut() {
        final ShortcutModel model = new ShortcutModel(getSelectedScheme(), registry);
        final AbstractDialog dialog = shortcutEditor.create(
                SwingUtilities.getWindowAncestor(component), model);
        dialog.open();
        // A canceled dialog or a cleared shortcut leaves the scheme unchanged.
        if (!dialog.isCanceled() && model.getShortcut() != null) {
            getSelectedScheme().addShortcut(getSelectedCommandID(), model.getShortcut());
            updateShortcutList();
        }
    }
    /** Returns a new scheme ID. */
    private String createCustomID() {
        // Tries custom-1, custom-2, and so on, returning the first ID the manager does not know;
        // with custom-1 and custom-2 taken it returns custom-3.
        int i = 0;
        String newID = null;
        do {
            i++;
            newID = CUSTOM_ID_PREFIX + i;
        } while (manager.getShortcutScheme(newID) != null);
        return newID;
    }

    /**
     * Returns <code>true</code> if exists a scheme with given name.
     * @param name scheme name.
     * @return <code>true</code> if exists a scheme with given name, <code>false</code> otherwise.
     */
    private boolean hasSchemeNamed(final String name) {
        // Compares names exactly and case-sensitively against all schemes in the manager.
        final ShortcutScheme[] schemes = manager.getShortcutSchemes();
        for (int i = 0; i < schemes.length; i++) {
            if (name.equals(schemes[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /** Called when shortcut scheme selection has been changed. */
    private void schemeSelectionChanged() {
        updateShortcutList();
    }
    /** Changes selected category. */
    private class CategoryChangeHandler implements ListSelectionListener {
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            // Intermediate events while a selection is being dragged are ignored; only the final
            // state updates the lists.
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateActionList();
        }
    }
    /** Changes selected action. */
    private class ActionChangeHandler implements ListSelectionListener {
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateShortcutList();
        }
    }
    /** Updates state when scheme selection has changed. */
    private class SchemeChangeHandler implements ListSelectionListener {
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            schemeSelectionChanged();
        }
    }
    /** Duplicates selected scheme action. */
    private class DuplicateAction extends AbstractAction implements ListSelectionListener {
        /** Creates new action.
         * @param name name of action.
         */
        public DuplicateAction(final String name) {
            super(name);
            // Enabled state is set once in the constructor and then kept in step by listening to
            // the scheme selection.
            update();
            getSchemeSelection().addListSelectionListener(this);
        }
        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            doCopy();
        }
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            setEnabled(hasSchemeSelection());
        }
    }
    /** Activates selected scheme action. */
    private class ActivateAction extends AbstractAction implements ListSelectionListener {
        /** Creates new action.
         * @param name name of action.
         */
        public ActivateAction(final String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }
        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            doActivate();
        }
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            // Already active schemes cannot be activated again; getSelectedScheme is only called
            // once a selection is known to exist.
            setEnabled(
                hasSchemeSelection()
                && !getSelectedScheme().isActive());
        }
    }
    /** Removes selected scheme. */
    private class DeleteAction extends AbstractAction implements ListSelectionListener {
        /** Creates new action.
         * @param name name of action.
         */
        public DeleteAction(final String name) {
            super(name);
            update();
            getSchemeSelection().addListSelectionListener(this);
        }

        private void update() {
            // The manager decides which schemes may be removed.
            setEnabled(
                hasSchemeSelection()
                && manager.canRemove(getSelectedScheme()));
        }
        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            doRemove();
        }
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }
    }
    /** Removes selected shortcut from selected scheme. */
    private class RemoveShortcutAction extends AbstractAction implements ListSelectionListener {
        /** Creates new action.
         * @param name name of action.
         */
        public RemoveShortcutAction(final String name) {
            super(name);
            update();
            getShortcutsSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }
        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            doRemoveShortcut();
        }
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            // Shortcuts can be removed only from an editable scheme.
            setEnabled(hasShortcutSelection() && isSelectedSchemeEditable());
        }
    }
    /** Adds shortcut to selected scheme. */
    private class AddShortcutAction extends AbstractAction implements ListSelectionListener {
        /** Creates new action.
         * @param name name of action.
         */
        public AddShortcutAction(final String name) {
            super(name);
            update();
            // Both the command and the scheme selection affect whether a shortcut can be added, so
            // the action listens to both.
            getActionSelection().addListSelectionListener(this);
            getSchemeSelection().addListSelectionListener(this);
        }
        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            doAddShortcut();
        }
        /** {@inheritDoc} */
        public void valueChanged(final ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            update();
        }

        private void update() {
            setEnabled(hasCommandSelection() && isSelectedSchemeEditable());
        }
    }
}
