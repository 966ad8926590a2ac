/*
 * Keeps actions by id and can chain to a parent registry. Lookups try the local maps first and
 * then the parent, while the id and category lists put the parent's entries ahead of local ones.
 * An action registered as an ActionStub is replaced by an instance of its class on the first
 * getAction call. At that point the reverse map moves from the stub to the real action and
 * initialization listeners are told. Per-context property sets are built lazily, and each one is
 * passed through every added PropertiesConfigurer in order. Parent registry events are passed on
 * only for ids that no local action hides.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.action.support.DelegatingProperties;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.util.swing.NullAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Central registry of actions. Creates the default properties and maintains
 * extra context-specific property sets. Also initializes actions that are
 * loaded lazily by a stub object.
 */
public class ActionManager implements ActionRegistry, RegistryListener {
	/**
	 * Id to Entry; the entry holds the action, or its stub until first use, together with its
	 * lazily built properties.
	 */
	private final Map<String, Entry> actions;
	/**
	 * Action object to id, used by getID and by register to refuse an action that is already
	 * known. Until getLocalAction swaps in the real action, it maps the stub.
	 */
	private final Map<Action, String> reverseMap;
	/**
	 * A LinkedHashMap, so getCategoryIDs lists local categories in registration order.
	 */
	private final Map<String, Category> categoryMap;
    private ActionRegistry parent;
	private EventListenerList listenerList;
    /**
     * Applied in insertion order to each new properties object, so a later configurer can
     * overwrite values set by an earlier one.
     */
    private List<PropertiesConfigurer> configurers;

    public ActionManager() {
        this(null);
    }

    public ActionManager(ActionRegistry parent) {
        this.parent = parent;
        if (parent != null) {
            // Subscribes to the parent so its registrations and removals reach actionRegistered
            // and actionRemoved below, which re-fire them to this manager's listeners.
            parent.addRegistryListener(new WeakRegistryListener(this, parent));
        }
        actions = Collections.synchronizedMap(new HashMap<String, Entry>());
        reverseMap = Collections.synchronizedMap(new HashMap<Action, String>());
        categoryMap = Collections.synchronizedMap(new LinkedHashMap<String, Category>());
        listenerList = new EventListenerList();
        configurers = new ArrayList<PropertiesConfigurer>();
    }

    /**
     * Adds another configurer on each call rather than replacing one, so several bundles stack in
     * call order.
     */
    public void setResourceBundle(ResourceBundle bundle) {
        addConfigurer(new BundleBasedConfigurer(bundle));
    }

    public void addConfigurer(PropertiesConfigurer configurer) {
        configurers.add(configurer);
    }

    public PropertiesConfigurer[] getConfigurers() {
        // Returns a new array; changing it does not change the configurer list.
        return configurers.toArray(new PropertiesConfigurer[configurers.size()]);
    }

	public void addInitializationListener(InitializationListener list) {
		listenerList.add(InitializationListener.class, list);
	}

	public void removeInitializationListener(InitializationListener list) {
		listenerList.remove(InitializationListener.class, list);
	}

	public void addRegistryListener(RegistryListener list) {
		listenerList.add(RegistryListener.class, list);
	}

	public void removeRegistryListener(RegistryListener list) {
		listenerList.remove(RegistryListener.class, list);
	}

	public final ActionRegistry getParent() {
		return parent;
	}

	/**
	 * Walks EventListenerList's flat class/listener pair array from the end, so the most recently
	 * added listener is told first. The event object is built once, and only if a matching
	 * listener exists.
	 */
	protected void actionInitializationDone(String id) {
		InitializationEvent e = null;
		Object[] o = listenerList.getListenerList();
		for (int i = o.length - 2; i >= 0; i -= 2) {
			if (o[i] == InitializationListener.class) {
				if (e == null) {
					e = new InitializationEvent(this, id);
				}
				((InitializationListener)o[i + 1]).actionInitialized(e);
			}
		}
	}

	/**
	 * regist selects the callback: true calls actionRegistered, false calls actionRemoved.
	 */
	private void fireRegistryEvent(String id, boolean regist) {
		RegistryEvent e = null;
		Object[] o = listenerList.getListenerList();
		for (int i = o.length - 2; i >= 0; i -= 2) {
			if (o[i] == RegistryListener.class) {
				if (e == null) {
					e = new RegistryEvent(this, id);
				}
				if (regist) {
					((RegistryListener)o[i + 1]).actionRegistered(e);
				} else {
					((RegistryListener)o[i + 1]).actionRemoved(e);
				}
			}
		}
	}

	protected void fireActionRegistered(String id) {
		fireRegistryEvent(id, true);
	}

	protected void fireActionRemoved(String id) {
		fireRegistryEvent(id, false);
	}

	public void register(String id, Action action) {
		register(id, null, action);
	}

	/**
	 * Rejects a null id, a null action, and an action object already known here or in any
	 * ancestor, since getID walks the parent chain. ccid is stored as given, without checking that
	 * the category exists.
	 */
	public void register(String id, String ccid, Action action) {
		if (id == null) {
			throw new NullPointerException("Action id cannot be null!");
		} else {
			if (action == null) {
				throw new NullPointerException("Action cannot be null!");
			} else {
				if (getID(action) != null) {
					throw new IllegalArgumentException("Action already registered with id " + getID(action) + "!");
				} else {
					actions.put(id, new Entry(id, ccid, action));
					reverseMap.put(action, id);
					// Uses the id as the action command only when none is set. For a stub,
					// ActionStub.init later copies this value onto the real action with the stub's
					// other values.
					if (action.getValue(Action.ACTION_COMMAND_KEY) == null) {
						action.putValue(Action.ACTION_COMMAND_KEY, id);
					}
					fireActionRegistered(id);
				}
			}
		}
	}

	public void remove(String id) {
		if (id == null) {
			return;
		}
		Entry e = actions.remove(id);
		if (e != null) {
			reverseMap.remove(e.action);
			// Once the local entry is gone, a parent action with the same id becomes visible
			// again. In that case no removal event fires, because for listeners the id still
			// resolves.
			if (!hasAction(id)) {
				fireActionRemoved(id);
			}
		}
	}

	public boolean hasAction(String id) {
		return actions.containsKey(id) ||
            parent != null && parent.hasAction(id);
	}

    boolean hasLocalAction(String id) {
        return actions.containsKey(id);
    }
	
	public boolean hasCategory(String ccid) {
		return getCategory(ccid) != null;
	}

	public Category getCategory(String ccid) {
		Category c = categoryMap.get(ccid);
		if (c == null && parent != null) {
			c = parent.getCategory(ccid);
		}
		return c;
	}

	/**
	 * Returns the parent's ids first, then local ones in registration order.
	 */
	public String[] getCategoryIDs() {
		List l = new ArrayList();
		if (parent != null) {
			l.addAll(Arrays.asList(parent.getCategoryIDs()));
		}
		Iterator it = categoryMap.keySet().iterator();
		while (it.hasNext()) {
			l.add(it.next());
		}
		return (String[])l.toArray(new String[0]);
	}

	public void registerCategory(Category c) {
		// hasCategory walks the whole parent chain, so an id known to any ancestor is refused. A
		// null category fails with NullPointerException at c.getID().
		if (hasCategory(c.getID())) {
			throw new IllegalArgumentException("Category " + c.getID() + " already registered!");
		}
		categoryMap.put(c.getID(), c);
	}
	
	public String getActionCategoryID(String id) {
        if (hasLocalAction(id)) {
            // A local entry wins over the parent. The result is null if the action was registered
            // through the two-argument register.
            return getEntry(id).getCategoryID();
        } else {
            if (parent != null && parent.hasAction(id)) {
                return parent.getActionCategoryID(id);
            } else {
                return null;
            }
        }
	}
	
	private Entry getEntry(String id) {
		return actions.get(id);
	}

	public Action getAction(String id) {
		return hasLocalAction(id) ? getLocalAction(id) : getActionFromParent(id);
	}

	/**
	 * For an uninitialized entry, getActionOrStub reads the raw field first, which still holds the
	 * stub. Entry.getAction then builds the real action, so reverseMap can swap the stub for it.
	 * Reading oldAction after that call would return the new action and leave the stub mapped. A
	 * plain action takes this path once too, with oldAction and newAction the same object, and
	 * listeners still get the event.
	 */
	private Action getLocalAction(String id) {
		assert hasLocalAction(id);
		if (getEntry(id).isInitialized()) {
			return getEntry(id).getAction();
		} else {
			Action oldAction = getActionOrStub(id);
			Action newAction = getEntry(id).getAction();
			reverseMap.remove(oldAction);
			reverseMap.put(newAction, id);
			actionInitializationDone(id);
			return newAction;
		}
	}
    
    /**
     * Returns the action or an actionStub associated with the given id.
     *
     * @param id actionID
     * @return action or actionStub
     */
    public Action getActionOrStub(String id) {
        // Reads the entry's field directly, so unlike getAction it never creates the real action
        // or fires initialization events.
        return hasLocalAction(id) ? getEntry(id).action : getActionFromParent(id);
    }

	public String getID(Action action) {
		String id = getLocalID(action);
		if (id == null && parent != null) {
			id = parent.getID(action);
		}
		return id;
	}

	private String getLocalID(Action action) {
		return reverseMap.get(action);
	}

	/**
	 * An id registered both locally and in the parent appears twice, parent copy first.
	 */
	public String[] getActionIDs() {
		List l = new ArrayList();
		if (parent != null) {
			l.addAll(Arrays.asList(parent.getActionIDs()));
		}
		l.addAll(actions.keySet());
		return (String[])l.toArray(new String[0]);
	}

	protected Action getActionFromParent(String id) {
		return parent != null ? parent.getAction(id) : null;
	}

	/**
	 * A null context or "default" gives the default properties. Other contexts give a cached
	 * object that wraps its fallback context's properties.
	 */
	public ActionProperties getActionFace(String id, String context) {
        if (hasLocalAction(id)) {
            return getEntry(id).getActionProperies(context);
        } else {
            return parent != null ? parent.getActionFace(id, context) : null;
        }
	}

	public void actionRegistered(RegistryEvent e) {
		// A local action hides the parent's action with the same id, so a parent change under that
		// id is not passed on.
		if (!hasLocalAction(e.getActionID())) {
			fireActionRegistered(e.getActionID());
		}
	}

	public void actionRemoved(RegistryEvent e) {
		if (!hasLocalAction(e.getActionID())) {
			fireActionRemoved(e.getActionID());
		}
	}

    void configure(String id, String ctx, ActionProperties face) {
        for (PropertiesConfigurer c : configurers) {
            c.configure(id, ctx, face);
        }
    }
    
	/**
	 * Maintains actionFaces for various UI contexts.
	 */
	@SuppressWarnings("unchecked")
	private class PropertiesEntry {
		/**
		 * Built on the first getDefault call and then reused for the default context.
		 */
		private ActionAdapter adapter;
		/**
		 * Context name to its configured DelegatingProperties, filled by getProperties.
		 */
		private Map contextMap;
		private String id;
		
		PropertiesEntry(String id) {
			this.id = id;
			contextMap = new HashMap(5);
		}

		public ActionProperties getDefault() {
			// getAction(id) here calls the outer ActionManager. When reached from Entry.getAction,
			// the entry is already marked initialized, so that call returns the action without
			// building it again.
			if (adapter == null) {
				adapter = new ActionAdapter(getAction(id));
				configure(id, null, adapter);
			}
			return adapter;
		}
		
		/**
		 * "toolpopup" falls back to "popup", "popup" to "menu", and "menu" to null, which means
		 * the default. Any other context, "toolbar" included, also falls straight back to the
		 * default.
		 */
		private String getFallback(String ctx) {
			if ("toolpopup".equals(ctx)) {
				return "popup";
			} else if ("popup".equals(ctx)) {
				return "menu";
			} else if ("menu".equals(ctx)) {
                return null;
            } else if ("toolbar".equals(ctx)) {
                return null;
			}
			return null;
		}

		public ActionProperties getProperties(String ctx) {
			if (ctx == null || "default".equals(ctx)) {
				return getDefault();
			} else {
				ActionProperties face = (ActionProperties)contextMap.get(ctx);
				if (face == null) {
					// Recursion builds the fallback chain first. A first request for "toolpopup"
					// creates and caches "popup", which creates "menu", which wraps the default.
					// Each level is configured for its own context, and a later "popup" request
					// reuses the object that "toolpopup" wraps.
					face = new DelegatingProperties(getProperties(getFallback(ctx)));
					configure(id, ctx, face);
					contextMap.put(ctx, face);
				}
				return face;
			}
		}
	}

	/**
	 * An entry holding the action and its properties managed by {@link PropertiesEntry}.
	 */
	private class Entry {
		/**
		 * Read directly by getActionOrStub to get the stub without triggering creation.
		 */
		public Action action;
		private String id;
		private String categoryID;
		private PropertiesEntry manager;
		/**
		 * Set by the first getAction call; from then on the default properties exist.
		 */
		private boolean initialized;

		public Entry(String id, String ccid, Action action) {
			this.id = id;
			this.categoryID = ccid;
			this.action = action;
		}

		public String getCategoryID() {
			return categoryID;
		}

		/**
		 * Returns the action object associated with this action entry. If the
		 * entry was created with a stub object, the real action gets
		 * instantiated here and the stub's values are copied to it. On the
		 * first call the default properties get created.
		 *
		 * @return the associated action
		 */
		public Action getAction() {
			if (this.action instanceof ActionStub) {
				ActionStub stub = (ActionStub)this.action;
				try {
					// Reflection needs an accessible no-argument constructor. The three handled
					// failures print a message and install a NullAction, so the id still resolves
					// to an action. Other exceptions, such as one thrown by the constructor, are
					// not caught here.
					this.action = (Action)Class.forName(stub.getClassName()).newInstance();
				} catch (ClassNotFoundException ce) {
					System.err.println("Invalid action class for ["
                                + id + "]:" + stub.getClassName());
					this.action = new NullAction();
				} catch (InstantiationException ie) {
					System.err.println("Cannot instantiate action class for ["
                                + id + "]:" + stub.getClassName());
					ie.printStackTrace();
					this.action = new NullAction();
				} catch (IllegalAccessException iae) {
					System.err.println("Cannot instantiate action class for ["
                                + id + "]:" + stub.getClassName());
					iae.printStackTrace();
					this.action = new NullAction();
				}
				// Copies the stub's stored values onto the new action, including the action
				// command set by register. This also happens for a NullAction fallback.
				stub.init(this.action);
			}
			if (!initialized) {
				// Set before getDefault because getDefault calls back into
				// ActionManager.getAction. An entry still marked uninitialized would send that
				// call back here again without end.
				initialized = true;
				getManager().getDefault();
			}
			return action;
		}

		public boolean isInitialized() {
			return initialized;
		}

		private PropertiesEntry getManager() {
			if (manager == null) {
				manager = new PropertiesEntry(id);
			}
			return manager;
		}

		public ActionProperties getActionProperies(String ctx) {
			return getManager().getProperties(ctx);
		}
	}
}
