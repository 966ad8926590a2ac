/*
 * Wraps another registry so that, for a given Context, actions implementing PopupActionProvider
 * are swapped for per-context instances from the provider, cached by id. The wrapper is read-only:
 * registration, configurers and removal throw UnsupportedOperationException. Categories, ids and
 * faces come from the delegate unchanged. A delegate event clears the cached instance for its id
 * before being passed on, so the next getAction builds a fresh one.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.WeakRegistryListener;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * Decorates an {@link ActionRegistry} with context support based on {@link PopupActionProvider}s.
 */
public class ContextActionRegistry implements ActionRegistry, RegistryListener {
	private ActionRegistry delegate;
	private Context context;
	/**
	 * Id to the instance created for this context; filled only by createLocalInstance.
	 */
	private Map<String, Action> actionCache;
	private EventListenerList listenerList;

	/**
	 * Creates a registry.
	 *
	 * @param delegate the actual registry
	 * @param context the context to create context-sensitive actions for
	 */
	public ContextActionRegistry(ActionRegistry delegate, Context context) {
		this.delegate = delegate;
		this.context = context;
		actionCache = new HashMap<String, Action>();
		listenerList = new EventListenerList();
		delegate.addRegistryListener(new WeakRegistryListener(this, delegate));
	}

	/**
	 * Returns context-specific actions and caches them.
	 */
	@Override
	public Action getAction(String id) {
		// A cached instance is returned without rechecking "VisibleInPopup".
		if (actionCache.containsKey(id))
			return actionCache.get(id);
		Action act = delegate.getAction(id);
		// An action whose "VisibleInPopup" value is Boolean.FALSE is hidden, so null is returned
		// even though hasAction still reports the id.
		if (act != null && Boolean.FALSE.equals(act.getValue("VisibleInPopup"))) {
			return null;
		}
		
		// Without a context, the delegate's action is returned unchanged and nothing is cached.
		if (context == null) {
			return act;
		}
		
		if (act instanceof PopupActionProvider) {
			act = createLocalInstance(id, (PopupActionProvider)act);
		}
		return act;
	}
	
	/**
	 * Removal not supported.
	 */
	@Override
	public void remove(String id) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	private Action createLocalInstance(String id, PopupActionProvider provider) {
		Action act = provider.createLocalInstance(context);
		// A provider that returns null leaves the cache empty for the id, so it is asked again on
		// every getAction call.
		if (act == null) {
			return null;
		}
		actionCache.put(id, act);
		return act;
	}
	
	@Override
	public boolean hasAction(String actionID) {
		// Does not apply the "VisibleInPopup" check, so it can be true while getAction returns
		// null.
		return actionCache.containsKey(actionID) || delegate.hasAction(actionID);
	}
	
	@Override
	public String getID(Action action) {
		// A cached per-context instance is matched by equals; any other action is looked up in the
		// delegate.
		if (action == null)
			return null;

		String id = findCachedID(action);
		if (id == null)
			return delegate.getID(action);
		else
			return id;
	}
	
	private String findCachedID(Action action) {
		for (Map.Entry<String, Action> entry : actionCache.entrySet()) {
			if (action.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public void addRegistryListener(RegistryListener list) {
		listenerList.add(RegistryListener.class, list);
	}
	
	public void removeRegistryListener(RegistryListener list) {
		listenerList.remove(RegistryListener.class, list);
	}
	
	private void fireActionRegistered(String actionID) {
		Object[] listeners = listenerList.getListenerList();
		RegistryEvent e = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == RegistryListener.class) {
				if (e == null) {
					e = new RegistryEvent(this, actionID);
				}
				((RegistryListener)listeners[i + 1]).actionRegistered(e);
			}
		}
	}
	
	private void fireActionRemoved(String actionID) {
		// Returns early with no listeners, so no event object is built. Otherwise it works on the
		// array from getListeners, so listeners that remove themselves during the loop do not
		// disturb it.
		if (listenerList.getListenerCount(RegistryListener.class) == 0) {
			return;
		}
		RegistryEvent e = new RegistryEvent(this, actionID);
		RegistryListener[] expListeners = listenerList.getListeners(RegistryListener.class);
		for (int i = 0; i < expListeners.length; i++) {
			expListeners[i].actionRemoved(e);
		}
	}
	
	public String getActionCategoryID(String actionID) {
		return delegate.getActionCategoryID(actionID);
	}
	
	public String[] getActionIDs() {
		return delegate.getActionIDs();
	}
	
	public Category getCategory(String ccid) {
		return delegate.getCategory(ccid);
	}
	
	public String[] getCategoryIDs() {
		return delegate.getCategoryIDs();
	}

    public void addConfigurer(PropertiesConfigurer conf) {
        throw new UnsupportedOperationException();
    }

	public void register(String id, Action a) {
		throw new UnsupportedOperationException();
	}
	
	public void register(String id, String categoryID, Action action) {
		throw new UnsupportedOperationException();
	}
	
	public void registerCategory(Category c) {
		throw new UnsupportedOperationException();
	}
	
	public ActionProperties getActionFace(String actionID, String context) {
		return delegate.getActionFace(actionID, context);
	}

	public void actionRegistered(RegistryEvent e) {
		// The cache entry is dropped before listeners run, so a listener calling getAction gets a
		// new instance built from the delegate's current action.
		actionCache.remove(e.getActionID());
		fireActionRegistered(e.getActionID());
	}

	public void actionRemoved(RegistryEvent e) {
		actionCache.remove(e.getActionID());
		fireActionRemoved(e.getActionID());
	}
}
