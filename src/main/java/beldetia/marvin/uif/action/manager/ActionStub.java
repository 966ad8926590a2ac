package beldetia.marvin.uif.action.manager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stub object for lazy initialization of actions.
  */
public class ActionStub extends AbstractAction {
	private final String className;
	/**
	 * -1 means no enum value is selected on init.
	 */
	private final int index;

    public ActionStub(String c) {
        this(c, -1);
    }

	public ActionStub(String c, int i) {
		className = c;
		index = i;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * Copies the previously added properties to the already
	 * instantiated action. If the underlying class is an
	 * {@link EnumeratedAction} and the index points to
	 * an enum value, then copy the value.
	 *
	 * @param a target action
	 */
	public void init(Action a) {
        Object key[] = getKeys();
        // AbstractAction.getKeys returns null when no value was ever put.
        if (key == null) return;
		for (Object i : key) {
			a.putValue(i.toString(), getValue(i.toString()));
		}
		if (a instanceof EnumeratedAction && index != -1) {
			copy((EnumeratedAction<?>)a);
		}
	}

	private <E> void copy(EnumeratedAction<E> e) {
		// index must be within getValues() bounds, or this throws ArrayIndexOutOfBoundsException.
		e.setValue(e.getValues()[index]);
	}

	/**
	 * This should never be called.
	 */
	public final void actionPerformed(ActionEvent e) {
		// A stub is only a placeholder; the manager replaces it before handing it out.
		throw new UnsupportedOperationException();
	}

	/**
	 * Interface for actions that select one of a set of values.
	 * @param <T> value type
	 */
	public static interface EnumeratedAction<T> {
		public T[] getValues();
		public void setValue(T v);
	}
}
