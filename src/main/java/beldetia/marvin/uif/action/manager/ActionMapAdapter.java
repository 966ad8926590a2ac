/*
 * Presents a Swing ActionMap, which may be null or replaced later, as an ActionRegistry. getAction
 * uses ActionMap.get, which also resolves the map's parent, but getActionIDs lists only keys bound
 * in the map itself, so getID cannot find parent-only actions. Categories reduce to one fixed
 * default category that every action reports. Properties are one ActionAdapter per id, shared by
 * all contexts and disposed when the action is removed or the map is replaced.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.event.EventListenerList;

/**
 * Action registry adapter for ActionMaps. An {@link ActionAdapter} is created
 * for each requested action and kept as its actionFace.
 * Also fires registry events when actions are registered, removed or the
 * action map is replaced.
 */
public class ActionMapAdapter implements ActionRegistry {
	private final String[] EMPTY_ARRAY = new String[0];
	private ActionMap map;
	private Map<String, ActionAdapter> adapters;
	private final Category defaultCategory;
	private EventListenerList listenerList;

	public ActionMapAdapter(Category defaultCategory) {
		this(null, defaultCategory);
	}

	public ActionMapAdapter(ActionMap map, Category defaultCategory) {
		this.map = map;
		this.defaultCategory = defaultCategory;
		adapters = new HashMap<String, ActionAdapter>();
		listenerList = new EventListenerList();
	}

    /**
     * Configurers are ignored, so faces from this registry get no configured values.
     */
    public void addConfigurer(PropertiesConfigurer conf) {
        // Do nothing.
    }

	public Action getAction(String id) {
		return map == null ? null : map.get(id);
	}

	/**
	 * Linear scan over the locally bound ids, comparing action objects by identity.
	 */
	public String getID(Action a) {
		String[] ids = getActionIDs();
		for (String id : ids) {
			if (getAction(id) == a) {
				return id;
			}
		}
		return null;
	}

	public boolean hasAction(String id) {
		return getAction(id) != null;
	}

	public void register(String id, Action a) {
		// With no map set there is nowhere to store the action, so this throws instead. An
		// existing binding under the id is replaced, and a registration event is still fired.
		if (map == null) {
			throw new IllegalStateException();
		}
		map.put(id, a);
		fireRegistryEvent(id, true);
	}
	
	public void register(String id, String categoryID, Action action) {
		// The category id is ignored; getActionCategoryID always reports the default category.
		register(id, action);
	}

	public void remove(String id) {
		// An unknown id, or no map, is a silent no-op with no event.
		if (map == null || !hasAction(id)) {
			return;
		}
		map.remove(id);
		removeAdapter(id);
		fireRegistryEvent(id, false);
	}
	
	private void removeAdapters() {
    	String[] ids = getActionIDs();
    	for (String id : ids) {
    		removeAdapter(id);
    	}
	}

	private void removeAdapter(String id) {
    	ActionAdapter adapter = adapters.remove(id);
    	if (adapter != null) {
    		adapter.dispose();
    	}
	}

	public Category getCategory(String ccid) {
		// When a default category is set, ccid must be non-null, because ccid.equals is called on
		// it.
		return defaultCategory != null && ccid.equals(defaultCategory.getID()) ?
            defaultCategory : null;
	}

	public void registerCategory(Category c) {
	}
	
	public String getActionCategoryID(String id) {
		return defaultCategory != null ? defaultCategory.getID() : null;
	}

	/**
	 * The context is ignored: every context gets the same adapter, created on first request and
	 * kept until removal or map replacement.
	 */
	public ActionProperties getActionFace(String id, String ctx) {
		if (!hasAction(id)) {
			return null;
		}
		ActionAdapter face = adapters.get(id);
		if (face == null) {
			face = new ActionAdapter(getAction(id));
			adapters.put(id, face);
		}
		return face;
	}

	public String[] getCategoryIDs() {
		return defaultCategory != null ? new String[]{defaultCategory.getID()} : EMPTY_ARRAY;
	}

	public String[] getActionIDs() {
		if (map == null || map.size() == 0) {
			return EMPTY_ARRAY;
		}
		Object[] keys = map.keys();
		List<String> str = new ArrayList<String>(keys.length);
		for (Object key : keys) {
			// Non-String keys an ActionMap may hold are skipped, since ids are strings here.
			if (key instanceof String) {
				str.add((String)key);
			}
		}
		return str.toArray(new String[str.size()]);
	}

	protected void fireRegistryEvent(String id, boolean registry) {
		Object[] listeners = listenerList.getListenerList();
		RegistryEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i-=2) {
			if (listeners[i] == RegistryListener.class) {
				if (e == null) {
					e = new RegistryEvent(this, id);
				}
				if (registry) {
					((RegistryListener)listeners[i + 1]).actionRegistered(e);
				} else {
					((RegistryListener)listeners[i + 1]).actionRemoved(e);
				}
			}
		}
	}

	public void setActionMap(ActionMap map) {
		// Removal events fire while the old map is still installed, so listeners that query the
		// registry still see the old actions. Adapters are disposed next, then the new map's ids
		// are announced. Passing null fires only removals.
		fireEvents(false);
		removeAdapters();
		this.map = map;
		fireEvents(true);
	}

	private void fireEvents(boolean registry) {
		String[] ids = getActionIDs();
		for (String id : ids) {
			fireRegistryEvent(id, registry);
		}
	}

	public void addRegistryListener(RegistryListener list) {
		listenerList.add(RegistryListener.class, list);
	}

	public void removeRegistryListener(RegistryListener list) {
		listenerList.remove(RegistryListener.class, list);
	}
}
