package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.shortcut.KeyboardShortcut;
import beldetia.marvin.uif.shortcut.Shortcut;
import beldetia.marvin.uif.shortcut.ShortcutScheme;
import beldetia.marvin.uif.util.bean.Model;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Model behind the shortcut editor dialog: holds the shortcut being defined for a scheme and fires
 * PROPERTY_SHORTCUT when it changes.
 */
public class ShortcutModel extends Model {
    /** Shortcut property. */
    public static final String PROPERTY_SHORTCUT = "shortcut";

    /** Clear shortcut. */
    private static final String CLEAR_NAME = "clear.name";
    /** TAB shortcut. */
    private static final String TAB_NAME = "tab.name";

    /** Actual shortcut scheme. */
    private ShortcutScheme scheme;
    /** Action registry. */
    private ActionRegistry registry;
    /** Currently created shortcut. */
    private Shortcut shortcut;
    /** UI resource bundle. */
    private ResourceBundle bundle;

    /** Shortcut cleaner action. */
    private Action clearAction;
    /** TAB setter action. */
    private Action tabAction;

    /**
     * Constructs model.
     * @param scheme actual shortcut scheme.
     * @param registry action registry.
     */
    public ShortcutModel(ShortcutScheme scheme, ActionRegistry registry) {
        this.scheme = scheme;
        this.registry = registry;
        // Null means no shortcut has been defined yet; the caller ignores a null result.
        shortcut = null;
        bundle = ResourceBundle.getBundle(ShortcutModel.class.getName());
        initActions();
    }
    /** Initializes action properties. */
    private void initActions() {
        clearAction = new ClearAction(bundle.getString(CLEAR_NAME));
        tabAction = new TabAction(bundle.getString(TAB_NAME));
    }

    /**
     * Returns created shortcut.
     * @return created shortcut.
     */
    public Shortcut getShortcut() {
        return shortcut;
    }
    /**
     * Sets shortcut to create.
     * @param shortcut shortcut to create.
     */
    public void setShortcut(final Shortcut shortcut) {
        final Shortcut old = getShortcut();
        this.shortcut = shortcut;
        // Listeners receive the old and the new value, either of which may be null.
        firePropertyChange(PROPERTY_SHORTCUT, old, getShortcut());
    }

    /**
     * Returns command name associated to created shortcut.
     * @return command name.
     */
    public String getAssignedCommand() {
        // Reports which command the scheme already binds to this shortcut, so the editor can show
        // a conflict.
        if (shortcut == null) {
            return null;
        }
        final String id = scheme.getCommandID(shortcut);
        // Null when the shortcut is unbound or its command ID is not in the registry.
        if (id == null || registry.getAction(id) == null) {
            return null;
        }
        return (String)registry.getAction(id).getValue(Action.NAME);
    }

    /**
     * Returns TAB action.
     * @return TAB action.
     */
    public Action getTabAction() {
        return tabAction;
    }

    /**
     * Returns clear action.
     * @return clear action.
     */
    public Action getClearAction() {
        return clearAction;
    }
    /** Removes shortcut. */
    private class ClearAction extends AbstractAction {

        public ClearAction(final String name) {
            super(name);
        }

        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            // Clearing sets the shortcut back to null, which the caller treats as nothing to add.
            setShortcut(null);
        }
    }

    /** Sets the TAB key as shortcut. */
    private class TabAction extends AbstractAction {

        public TabAction(final String name) {
            super(name);
        }

        /** {@inheritDoc} */
        public void actionPerformed(final ActionEvent e) {
            // TAB has its own action because it cannot be captured as a keystroke in the usual
            // way; it is a plain TAB with no modifiers.
            setShortcut(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        }
    }
}
