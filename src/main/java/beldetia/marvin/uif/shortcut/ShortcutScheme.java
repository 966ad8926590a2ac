package beldetia.marvin.uif.shortcut;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * <b>ShortcutScheme</b> stores a set of shortcut definitions. It maps shortcuts to 
 * command IDs.<br>
 * <br>
 * Each shortcut scheme has an id and a name. A scheme may have a parent
 * scheme. The concrete shortcut scheme only stores it's own shortcut definitions,
 * not the inherited ones. When the method:
 * <code>ShortcutScheme.getCommandID(Shortcut shortcut)</code> is called, the scheme
 * implementation searches the scheme and it's parent scheme to find the right command name.<br>
 * <br>
 * The implementation only stores shortcut to command name bindings that can be overriden
 * (deleted) locally.
 */
public class ShortcutScheme extends Model {

    /**
	 * Serialization key.
	 */
	private static final long serialVersionUID = 1L;

	public static String PROPERTY_ACTIVE = "active";

	public static String PROPERTY_NAME = "name";
	
	public static String PROPERTY_EDITABLE = "editable";

    /**
     * A scheme stores only its own overrides. Lookups fall through to the parent chain for any
     * shortcut not present in localShortcuts.
     */
    private final ShortcutScheme parent;

    private final String id;

    private String name;
    
    private boolean editable;

    private boolean active;

    /**
     * A key mapped to null marks a shortcut removed in this scheme that still hides the parent's
     * binding. An absent key means "inherit". The linked map keeps insertion order for
     * getOverridenShortcuts.
     */
    private Map<Shortcut, String> localShortcuts;
    
    /**
     * Holds only the local, non-null bindings from command to shortcuts. It must change together
     * with localShortcuts, or getShortcuts(commandID) and isCommandLocallyBound go wrong.
     */
    private Map<String, List<Shortcut>> reverseMapping;

    private EventListenerList listenerList;

    /**
     * Create a root shortcut scheme.
     * @param id the unique identifier of the scheme
     * @param name the name of the scheme
     */
    public ShortcutScheme(String id, String name) {
        this(null, id, name); // create a root shortcutscheme
    }


    /**
     * Create a shortcut scheme which stores only it's own shortcut definitions
     * bindings.
     * @param parent the parent is used for lookups 
     * @param id the unique id of the scheme
     * @param name the name of the scheme
     */
    public ShortcutScheme(ShortcutScheme parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
        this.localShortcuts = Utils.newLinkedHashMap();
        this.reverseMapping = Utils.newMap();
        this.listenerList = new EventListenerList();
        this.editable = true;
        // The parent is held only weakly by the listener (see ParentHandler), so a child that is
        // no longer referenced does not stay reachable through the parent's listener list.
        if (parent != null) {
            parent.addShortcutListener(new ParentHandler(this, parent));
        }
    }
    
    private void checkEditable() throws IllegalStateException {
    	if (!isEditable()) {
    		throw(new IllegalStateException("ShortcutSet is read-only!"));
    	}
    }
    
    /**
     * Fire an event to the registered shortcut listeners.
     * @param e the event to fire
     */
    protected void fireShortcutEvent(ShortcutEvent e) {
        final ShortcutListener[] listeners = listenerList.getListeners(ShortcutListener.class);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].shortcutChanged(e);
        }
    }

    /**
     * Fire an event when a shortcut is removed.
     * 
     * @param commandID
     *            the command ID involved in the update
     * @param shortcut
     *            the shortcut removed
     */
    protected void fireShortcutRemoved(String commandID, Shortcut shortcut) {
        // Type 2 marks a removal and type 1 an addition; handleEvent passes these codes on
        // unchanged.
        fireShortcutEvent(new ShortcutEvent(this, 2,
                commandID, shortcut));
    }

    /**
     * Fire an event when a shortcut is added.
     * 
     * @param commandID
     *            the command ID involved in the update
     * @param shortcut
     *            the shortcut added
     */
    protected void fireShortcutAdded(String commandID, Shortcut shortcut) {
        fireShortcutEvent(new ShortcutEvent(this, 1, commandID,
                shortcut));
    }

    /**
     * Add a shortcut listener. The listeners will be notified when shortcuts are
     * added of removed to the scheme.
     * 
     * @param listener
     *            the listener instance
     */
    public void addShortcutListener(ShortcutListener listener) {
        listenerList.add(ShortcutListener.class, listener);
    }

    /**
     * Remove a shortcut listener.
     * 
     * @param listener
     *            the listener instance
     */
    public void removeShortcutListener(ShortcutListener listener) {
        listenerList.remove(ShortcutListener.class, listener);
    }

    /**
     * Return an array of the overriden shortcuts.
     * @return the overriden shortcuts stored locally
     */
    public Shortcut[] getOverridenShortcuts() {
        return localShortcuts.keySet().toArray(
                new Shortcut[localShortcuts.keySet().size()]);
    }

    /**
     * Returns <code>true</code> if the specified shortcuts is removed from the
     * scheme, and false if not. Returns <code>false</code> for undefined shortcuts too.
     * 
     * @param shortcut
     *            a concrete shortuct
     * @return <code>true</code> if it's removed, else false.
     */
    private boolean isLocallyRemoved(Shortcut shortcut) {
        // A shortcut counts as removed only when its key is present with a null value. A key that
        // was never defined returns false.
        return isLocallyDefined(shortcut) && localShortcuts.get(shortcut) == null;
    }

    /**
     * Check whether the specified shortcut is defined locally within this
     * shortcutset. This method asserts that the shortcut has been used in the
     * scheme in an explicit way (e.g. defined conceteley, or overriden/deleted),
     * and not get it from the scheme hierarchy.
     * 
     * @param shortcut a concrete shortuct
     * @return true if the shortcut is defined in this scheme
     */
    public boolean isLocallyDefined(Shortcut shortcut) {
        return localShortcuts.containsKey(shortcut);
    }

    /**
     * Check whether there is a locally specified shortcut or not for the
     * specified command ID.
     * @param commandID the command id
     * @return if there is a shortcut(s) specified for this command or not
     */
    public boolean isCommandLocallyBound(String commandID) {
        return reverseMapping.containsKey(commandID);
    }

    /**
     * Check whether there is a shortcut defined for the specified command ID.
     * The method is recursive it traverses the inheritance hierarchy.
     * @param commandID the command id
     * @return if there is a shortcut specified for this command or not
     */
    public boolean isCommandBound(String commandID) {
        // This stops at the first scheme in the chain that has a local non-null binding. Removal
        // markers do not stop the walk, so an inherited binding hidden locally still counts here.
        return reverseMapping.containsKey(commandID) || (parent != null && parent.isCommandBound(commandID));
    }

    /**
     * Check whether the shortcuts of the command specified by commandID are overriden locally or not.
     * @param commandID the command id
     * @return true if a shortcut is removed or if it is redefined in this scheme
     */
    public boolean isOverriden(String commandID) {
        if (parent == null) {
            return false;
        }
        if (reverseMapping.containsKey(commandID)) {
            return true;
        }
        // With no local binding, the command is overridden when local null markers make its
        // visible shortcut list differ from the parent's. Arrays.equals also compares order.
        return !Arrays.equals(parent.getShortcuts(commandID), this.getShortcuts(commandID));
    }

    /**
     * Set the name of the shortcutset.
     * 
     * @param newName
     *            the new name of the scheme
     */
    public void setName(String newName) {
    	checkEditable();
        String oldName = getName();
        this.name = newName;
        firePropertyChange(PROPERTY_NAME, oldName, getName());
    }

    /**
     * Get the name of the shortcutset.
     * @return the name of the scheme
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Check whether the ShortcutScheme is editable or not. If the scheme is not
     * editable, shortcut programmatic changes are dissabled.
     */
    public boolean isEditable() {
    	return this.editable;
    }
    
    /**
     * Set wheter schortcutset is editable or not.
     * @param editable if set to false, programmatic modifications 
     * of the scheme is dissabled
     */
    public void setEditable(boolean editable) {
    	boolean oldEdit = isEditable();
        this.editable = editable;
        firePropertyChange(PROPERTY_EDITABLE, oldEdit, isEditable());
    }

    /**
     * Check whether the scheme is active or not.
     * @return the active flag value
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Set the active flag of the scheme.
     * @param newActive the signed value
     */
    public void setActive(boolean newActive) {
        boolean oldActive = isActive();
        this.active = newActive;
        firePropertyChange(PROPERTY_ACTIVE, oldActive, isActive());
    }

    /**
     * Return the parent shortuct scheme of the current shortcut scheme.
     * @return the parent scheme of this scheme if exist, else null
     */
    public ShortcutScheme getParent() {
        return parent;
    }
    
    /**
     * Get the parent's unique id of this scheme, if any.
     * @return the parent scheme's id if there is a parent, else null.
     */
    public String getParentID() {
    	return (parent != null) ? parent.getID() : null;
    }

    /**
     * Return the unique id of the scheme
     * @return the unique id
     */
    public String getID() {
        return id;
    }

    /**
     * Bind the specified Shortcut to the specified Action name.
     * All shortcuts currently bound to the command name are removed first. (Use the 
     * <code>addShortcut(..)</code> method to add more than one shortcut to a command).
     * If the specified command name is null, the shortcut is removed.
     * @param commandID to bind the shortcut to. If null, the shortcut is removed
     * @param shortcut the shortcut object specified
     */
    public void setShortcut(String commandID, Shortcut shortcut) {
    	checkEditable();
        // Gets the inherited and local shortcuts together, so inherited ones are also hidden with
        // null markers before the new one is added.
        Shortcut[] shortcuts = getShortcuts(commandID);
        for (int i = 0; i < shortcuts.length; i++ ) {
        	removeShortcut(shortcuts[i]);
        }
        addShortcut(commandID, shortcut);
    }

    /**
     * Bind the specified Shortcut to the specified Action name if possible.
     * If the scheme already has a 
     * shortcut and the command name is defined with another command name
     * the method just removes the current binding and binds the new shortcut to the
     * command name (the old one is still bound if bindings already exist.
     * if the specified command name is null a binding removal is made
     * @param commandID action name to bind the shortcut to
     * @param shortcut the shortcut object specified
     */
    public void addShortcut(String commandID, Shortcut shortcut) {
    	checkEditable();
        if (commandID == null) {
            removeShortcut(shortcut);
            return;
        }
        String commandOfShortcut = getCommandID(shortcut);
        // The shortcut is already bound to this command, so nothing changes and no event is fired.
        if (commandOfShortcut != null && commandOfShortcut.equals(commandID)) {
            return;
        } 
        // the command id changed (overriding case)
        if (commandOfShortcut != null && !commandOfShortcut.equals(commandID)) {
            // Removes the old binding first so that its reverse mapping and its removal event are
            // handled before the rebind.
            removeShortcut(shortcut);
        }
        String parentsCommand = null;
        if (parent != null) {
            parentsCommand = parent.getCommandID(shortcut);
        }
        // If the parent already maps this shortcut to the same command, any null marker left by
        // removeShortcut is dropped so that the shortcut inherits the parent's binding again.
        if (parent == null || parentsCommand == null || !parentsCommand.equals(commandID)) {
            // Removing before putting moves the key to the end of the linked map's order.
            localShortcuts.remove(shortcut);
            localShortcuts.put(shortcut, commandID);
            addReverseMapping(commandID, shortcut);
        } else {
            localShortcuts.remove(shortcut);
        }
        fireShortcutAdded(commandID, shortcut);            
    }
    
    private void addReverseMapping(String commandID, Shortcut shortcut) {
        // A command can collect the same shortcut more than once only if it is added again while
        // it is still listed, and the early return above stops that for the current binding.
        List list = (List) reverseMapping.get(commandID);
        if (list == null) {
            list = Utils.newList();
            reverseMapping.put(commandID, list);
        }
        list.add(shortcut);
    }
    
    private void removeReverseMapping(Shortcut shortcut, String commandID) {
        List list = (List) reverseMapping.get(commandID);
        if (list != null) {
            list.remove(shortcut);
            // Empty lists are dropped so that containsKey in isCommandLocallyBound and
            // isCommandBound means at least one local shortcut.
            if (list.isEmpty()) {
                reverseMapping.remove(commandID);
            }
        }
    }

    /**
     * Remove the specified shortcut from the shortcutset.
     * The method traverses the hierarchy to find out the action
     * connected with the shortcut. It marks a <i>null</i> value in the scheme
     * to recognize later that this shortcut should not be used.
     * @param shortcut the concrete shortcut object
     */
    public void removeShortcut(Shortcut shortcut) {
    	// A null shortcut is ignored before the editable check, so removing null never throws,
    	// even on a read-only scheme.
    	if (shortcut == null) {
    		return;
    	}
    	checkEditable();
        String commandOfShortcut = getCommandID(shortcut);
        if (commandOfShortcut == null) {
            // not bound or already removed
            return;
        }
        // A null marker is written instead of deleting the key, which keeps an inherited binding
        // hidden. Deleting the key would make the parent's binding visible again.
        localShortcuts.remove(shortcut);
        localShortcuts.put(shortcut, null);
        removeReverseMapping(shortcut, commandOfShortcut);
        fireShortcutRemoved(commandOfShortcut, shortcut);        
    }

    /**
     * Get the command name related with the specified shortunct.
     * @param shortcut a concrete shortunct
     * @return the name of the command if defined in the scheme
     */
    public String getCommandID(Shortcut shortcut) {
        // This must test for the key, not a non-null value, so that a null marker returns null
        // instead of falling back to the parent.
        if (isLocallyDefined(shortcut)) {
            return localShortcuts.get(shortcut);
        }
        return parent != null ? parent.getCommandID(shortcut) : null;
    }
    
    /**
     * Return the array of the available command names.
     * @return the command names
     */
    public String[] getCommandIDs() {
        Set set = new HashSet();
        Shortcut[] availableShortcuts = getShortcuts();
        for (int i = 0; i < availableShortcuts.length; i++) {
            // This is never null: getShortcuts leaves out removed shortcuts, and any remaining
            // local key holds a command.
            set.add(getCommandID(availableShortcuts[i]));
        }
        return (String[]) set.toArray(new String[set.size()]);
    }
    
    /**
     * Get all shortcuts defined in the scheme.
     * @return array of available Shortcut objects
     */
    public Shortcut[] getShortcuts() {
        Set set = new HashSet();
        if (parent != null) {
            Shortcut[] parentShortcuts = parent.getShortcuts();
            for (int i = 0; i < parentShortcuts.length; i++) {
                // Shortcuts with a local entry, whether rebound or removed, are left out here; the
                // local loop below adds the rebound ones back.
                if (!isLocallyDefined(parentShortcuts[i])) {
                    set.add(parentShortcuts[i]);
                }
            }
        }
        for (Iterator iter = localShortcuts.keySet().iterator(); iter.hasNext();) {
            Shortcut shortcut = (Shortcut) iter.next();
            if (!isLocallyRemoved(shortcut)) {
                set.add(shortcut);
            }
        }
        return (Shortcut[]) set.toArray(new Shortcut[set.size()]);

    }
    
    
    /**
     * Return an array of Shortcut objects related to the specified command ID,
     * including the ones inherited from the parent and not overriden locally.
     * If the command has no shortcuts
     * an empty array is returned
     * @param commandID the name of the command to examine
     * @return array of <code>Shortcut</code> objects related with the command
     */
    public Shortcut[] getShortcuts(String commandID) {
        List shortcuts = Utils.newList();
        if (parent != null) {
            Shortcut[] parentShortcuts = parent.getShortcuts(commandID);
            for (int i = 0; i < parentShortcuts.length; i++) {
                // An inherited shortcut that is rebound or removed locally no longer belongs to
                // this command here.
                if (!isLocallyDefined(parentShortcuts[i])) {
                    shortcuts.add(parentShortcuts[i]);
                }
            }
        }
        if (reverseMapping.containsKey(commandID)) {
            shortcuts.addAll((List) reverseMapping.get(commandID));
        }
        return (Shortcut[]) shortcuts.toArray(new Shortcut[shortcuts.size()]);
    }

    /**
     * Handle the event event. The event is only forwarded if the shortcut is
     * not defined locally by this scheme.
     * @param e event to handle
     */
    private void handleEvent(ShortcutEvent e) {
        // Parent changes to a shortcut this scheme overrides cannot change what this scheme
        // resolves, so they are swallowed. The event is re-sourced to this scheme before it goes
        // to our own listeners.
        if (!isLocallyDefined(e.getShortcut())) {
            fireShortcutEvent(new ShortcutEvent(this, e.getType(), e.getCommandID(), e.getShortcut()));
        }
    }

    /**
     * Return the string presentation of the current scheme.
     * @return the string identifier (ShortcutScheme[id])
     */
    public String toString() {
        return "ShortcutScheme[" + id + "]";
    }

    private static class ParentHandler extends AbstractWeakListener implements ShortcutListener {

		private static final long serialVersionUID = 1L;

		/**
         * Creates a new Weak scheme listener. It listens to the given event source. 
         * @param target the scheme to forward the events to
         * @param source the scheme to listen to
         */
        public ParentHandler(ShortcutScheme target, ShortcutScheme source) {
            super(target, source, ShortcutListener.class);
        }

        public void shortcutChanged(ShortcutEvent e) {
            // Null once the child scheme has been garbage collected. Calling getTarget in that
            // case also unregisters this handler from the parent.
            ShortcutScheme target = (ShortcutScheme) getTarget();
            if (target != null) {
                target.handleEvent(e);
            } // else silently be gone
        }
    }
}
