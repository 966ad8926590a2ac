package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.manager.ActionStub;
import beldetia.marvin.uif.action.manager.LazyActionGroup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * The action definitions of a window: categories, actions given by class name
 * and groups of actions, with the resource bundle of their labels. Registering
 * the set puts a stub in the action manager for each action, so an action
 * class is loaded only when the action is first used.
 */
public class ActionSet implements Externalizable {

    private static final long serialVersionUID = 1L;

    private String bundleName;
    /**
     * Each definition is a String array. A category is {id, name}, an action {id, category, class}
     * and a group {id, category, members...}. The category slot may be null.
     */
    private List<String[]> categories = new ArrayList<String[]>();
    private List<String[]> actions = new ArrayList<String[]>();
    private List<String[]> groups = new ArrayList<String[]>();

    /** Creates an empty set. */
    public ActionSet() {
    }

    /**
     * Sets the base name of the resource bundle of the labels.
     *
     * @param bundleName the bundle name, {@code null} for none
     */
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * Adds a category.
     *
     * @param id the category ID
     * @param displayName the name shown to the user
     */
    public void addCategory(String id, String displayName) {
        categories.add(new String[] {id, displayName});
    }

    /**
     * Adds an action.
     *
     * @param id the action ID
     * @param categoryID the category ID, may be {@code null}
     * @param className the action class, with a public no-argument constructor
     */
    public void addAction(String id, String categoryID, String className) {
        actions.add(new String[] {id, categoryID, className});
    }

    /**
     * Adds a group of actions, performed through the member last selected.
     *
     * @param id the group ID
     * @param categoryID the category ID, may be {@code null}
     * @param memberIDs the IDs of the members
     */
    public void addGroup(String id, String categoryID, String[] memberIDs) {
        // Two header slots come before the members, so a group of 2 members takes an array of
        // length 4.
        String[] def = new String[memberIDs.length + 2];
        def[0] = id;
        def[1] = categoryID;
        System.arraycopy(memberIDs, 0, def, 2, memberIDs.length);
        groups.add(def);
    }

    /**
     * Registers the categories, actions and groups in an action manager.
     *
     * @param manager the action manager
     */
    public void register(ActionManager manager) {
        if (bundleName != null) {
            // The bundle is loaded on every registration. A missing bundle throws before anything
            // is registered.
            manager.setResourceBundle(ResourceBundle.getBundle(bundleName));
        }
        for (String[] c : categories) {
            // Categories the manager already has are skipped. Actions and groups are registered
            // without such a check.
            if (!manager.hasCategory(c[0])) {
                manager.registerCategory(new Category(c[0], c[1]));
            }
        }
        for (String[] a : actions) {
            // The stub holds only the class name, so the class is not loaded here.
            manager.register(a[0], a[1], new ActionStub(a[2]));
        }
        for (String[] g : groups) {
            // The members are recovered from the array past the two header slots.
            String[] members = new String[g.length - 2];
            System.arraycopy(g, 2, members, 0, members.length);
            manager.register(g[0], g[1], new LazyActionGroup(manager, g[0], members));
        }
    }

    /**
     * Writes the set.
     *
     * @param out the stream
     * @throws IOException if writing fails
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The lists are written as String arrays in a fixed order, and readExternal reads them
        // back in the same order.
        out.writeObject(bundleName);
        out.writeObject(categories.toArray(new String[categories.size()][]));
        out.writeObject(actions.toArray(new String[actions.size()][]));
        out.writeObject(groups.toArray(new String[groups.size()][]));
    }

    /**
     * Reads the set.
     *
     * @param in the stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class of the stream is unknown
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        bundleName = (String) in.readObject();
        // Arrays.asList has a fixed size, so each list is copied into an ArrayList to keep the add
        // methods working after reading.
        categories = new ArrayList<String[]>(java.util.Arrays.asList((String[][]) in.readObject()));
        actions = new ArrayList<String[]>(java.util.Arrays.asList((String[][]) in.readObject()));
        groups = new ArrayList<String[]>(java.util.Arrays.asList((String[][]) in.readObject()));
    }
}
