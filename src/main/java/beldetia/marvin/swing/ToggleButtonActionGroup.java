/*
 * Keeps one toggle action per value and runs them as a radio group. The current choice is a single
 * index into the values array; -1 means nothing is chosen, and a separate empty action stands for
 * that state. A selection can change through setSelectedIndex or setValue, or through an action's
 * own "selected" property, which MyPropertyChangeListener handles. Either way the old action is
 * deselected, the new one is selected, and one property change is fired with the old and new
 * values. Clicking an action also forwards an ActionEvent to the group's action listeners, and
 * addTo and initInputMap place the actions in menus and key bindings.
 */
package beldetia.marvin.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

public class ToggleButtonActionGroup implements Serializable {
    private static final long serialVersionUID = 5722808204737522586L;

    /**
     * Bit flags tested with & against the columnAlgorithm argument of add; if both are set, this
     * one wins because it is checked first.
     */
    public static final int NO_1ST_ROW_IN_2ND_COLUMN = 1;
    public static final int NO_1ST_ROW_IN_3RD_COLUMN = 2;

    private boolean enabled = true;
    /**
     * Index into values, actions and keyStrokes, which are parallel arrays of the same length; -1
     * means no value is selected.
     */
    private int currentIndex = -1;
    private Object[] values;

    /**
     * Action selected when none of the values is selected.
     */
    private ToggleButtonAction emptyAction;

    private ToggleButtonAction[] actions;

    private PropertyChangeSupport changeListeners;
    private EventListenerList actionListeners = new EventListenerList();

    private String propertyName;
    /**
     * Holds the hidden empty radio item that each addTo call creates, until cleanup empties it.
     */
    private Vector emptyRadioButtons;

    /**
     * Per-index keystrokes; the first one becomes the action's displayed accelerator, and
     * initInputMap binds all of them.
     */
    private KeyStroke[][] keyStrokes;

    /**
     * labels must have at least values.length entries, because createToggleButtonActions reads
     * labels[i] for every value.
     */
    public ToggleButtonActionGroup(String propertyName, Object[] values, String[] labels) {
        this.propertyName = propertyName;
        this.values = values;
        actions = new ToggleButtonAction[values.length];
        keyStrokes = new KeyStroke[values.length][];

        // currentIndex is still -1 here, so every action starts unselected and the empty action
        // starts selected.
        this.createToggleButtonActions(propertyName, labels, values, enabled);

        this.changeListeners = new PropertyChangeSupport(this);
        this.emptyRadioButtons = new Vector();
    }

    private void createToggleButtonActions(String propertyName, String[] labels, Object[] values, boolean enabled) {
        for (int i = 0; i < actions.length; ++i) {
            final int itemIndex = i;
            // The action command is the property name and the value joined by a dash, for example
            // "mode-3" for property "mode" and value 3.
            actions[i] = new ToggleButtonAction(propertyName + "-" + values[i], labels[i]);
            actions[i].setSelected(i == currentIndex);
            actions[i].setEnabled(enabled);
            actions[i].addPropertyChangeListener(new MyPropertyChangeListener());
            actions[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String actioncmd = e.getActionCommand();
                    // The index is selected first, and the group's listeners are notified
                    // afterwards; the click's command and modifiers are passed through unchanged.
                    if (itemIndex != getSelectedIndex()) {
                        setSelectedIndex(itemIndex);
                    }
                    fireActionEvent(actioncmd, this, e.getModifiers());
                }
            });
        }
        emptyAction = new ToggleButtonAction("empty", "");
        emptyAction.setSelected(currentIndex < 0 || currentIndex >= actions.length);
        emptyAction.addPropertyChangeListener(new MyPropertyChangeListener());
    }

    /**
     * Walks the EventListenerList pairs from the end, so the listener added last is told first.
     * One event object is built lazily and shared by all listeners.
     */
    private void fireActionEvent(String actionName, Object source, int modifiers) {
        Object[] listeners = actionListeners.getListenerList();
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (e == null) {
                    e = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionName, modifiers);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    public Object getValue() {
        // With nothing selected currentIndex is -1, so this returns null.
        return currentIndex >= 0 ? values[currentIndex] : null;
    };

    /**
     * A null value selects the first null entry, or clears the selection if there is none. A
     * non-null value is matched with equals against the first equal entry, and an unmatched value
     * throws IllegalArgumentException.
     */
    public void setValue(Object value) {
        if (value == null) {
            for (int i = 0; i < values.length; ++i) {
                if (values[i] == null) {
                    setSelectedIndex(i);
                    return;
                }
            }
            setSelectedIndex(-1);
        } else {
            for (int i = 0; i < values.length; ++i) {
                if (values[i] != null && values[i].equals(value)) {
                    setSelectedIndex(i);
                    return;
                }
            }
            throw new IllegalArgumentException("Invalid value \"" + value.toString() + "\"");
        }
    }

    public int getSelectedIndex() {
        return currentIndex;
    }

    /**
     * Any negative index clears the selection. currentIndex is updated before setSelected is
     * called, so if those calls reach MyPropertyChangeListener, it finds the index already current
     * and fires nothing extra.
     */
    public void setSelectedIndex(int index) {
        int selectedIndex = this.currentIndex;
        if (selectedIndex != index) {
            this.currentIndex = index;
            if (selectedIndex >= 0) {
                actions[selectedIndex].setSelected(false);
            } else {
                emptyAction.setSelected(false);
            }
            if (index >= 0) {
                actions[index].setSelected(true);
            } else {
                emptyAction.setSelected(true);
            }
            // PropertyChangeSupport skips the event when old and new values are equal and
            // non-null, so two equal entries in values produce no notification.
            changeListeners.firePropertyChange(propertyName, selectedIndex >= 0 ? values[selectedIndex] : null,
                    index >= 0 ? values[index] : null);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAccelerator(int index, KeyStroke keyStroke) {
        actions[index].putValue(Action.ACCELERATOR_KEY, keyStroke);
        keyStrokes[index] = new KeyStroke[] { keyStroke };
    }

    /**
     * Only keyStrokes[0] is shown as the accelerator; the rest take effect only through
     * initInputMap.
     */
    public void setAccelerators(int index, KeyStroke[] keyStrokes) {
        actions[index].putValue(Action.ACCELERATOR_KEY, keyStrokes[0]);
        this.keyStrokes[index] = keyStrokes;
    }

    /**
     * Reads the keystrokes at call time, so accelerators set later are not bound. Each value is
     * used as the action-map key, and indices without keystrokes are skipped.
     */
    public void initInputMap(JComponent component, int associationCondition) {
        InputMap inputMap = component.getInputMap(associationCondition);
        for (int i = 0; i < actions.length; ++i) {
            ToggleButtonAction action = actions[i];
            Object actionId = values[i];
            KeyStroke[] keyStrokes = this.keyStrokes[i];
            if (action != null && keyStrokes != null) {
                for (int j = 0; j < keyStrokes.length; ++j) {
                    inputMap.put(keyStrokes[j], actionId);
                }
                component.getActionMap().put(actionId, action);
            }
        }
    }

    public boolean isEnabled(int index) {
        return actions[index].isEnabled();
    }

    public void setEnabled(int index, boolean isEnabled) {
        actions[index].setEnabled(isEnabled);
    }

    /**
     * Also records the flag returned by isEnabled(), whereas setEnabled(int, boolean) changes only
     * one action and leaves that flag alone.
     */
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
        for (int i = 0; i < actions.length; ++i) {
            actions[i].setEnabled(isEnabled);
        }
    }

    public ActionRadioButtonMenuItem[] addTo(JMenu menu) {
        return addTo(menu, 0, 0, null);
    }

    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxItemsPerColumn, int columnAlgorithm) {
        return addTo(menu, maxItemsPerColumn, columnAlgorithm, null);
    }

    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int maxItemsPerColumn, int columnAlgorithm, Object client_value) {
        final ButtonGroup bg = new ButtonGroup();
        ActionRadioButtonMenuItem[] r = add(this.actions, bg, menu, maxItemsPerColumn, columnAlgorithm, client_value);
        // The empty item joins the ButtonGroup but is never added to the menu, so it can hold the
        // group's single selection while staying invisible.
        ActionRadioButtonMenuItem emptyItem = new ActionRadioButtonMenuItem(emptyAction, client_value);
        bg.add(emptyItem);
        this.emptyRadioButtons.addElement(emptyItem);
        // bit 4 of columnAlgorithm requests the clean-up helper
        if ((columnAlgorithm & 4) != 0) {
            ActionRadioButtonMenuItem[] allMenuItems = new ActionRadioButtonMenuItem[actions.length + 1];
            // The combined array puts the empty item at index 0 and the action items at indices 1
            // to n.
            System.arraycopy(r, 0, allMenuItems, 1, actions.length);
            allMenuItems[0] = emptyItem;
            new ToggleButtonActionGroupCleanUp(menu, allMenuItems);
        }
        return r;
    }

    /**
     * Returns the array of the inserted menu items.
     */
    protected static ActionRadioButtonMenuItem[] add(ToggleButtonAction[] actions, ButtonGroup bg, JMenu menu, int maxItemsPerColumn,
            int columnAlgorithm, Object client_value) {
        ActionRadioButtonMenuItem[] rbMenuItems = new ActionRadioButtonMenuItem[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            menu.add(rbMenuItems[i] = new ActionRadioButtonMenuItem(actions[i], client_value));
            actions[i].setMenuItem(rbMenuItems[i], columnAlgorithm);
            bg.add(rbMenuItems[i]);
        }
        if (maxItemsPerColumn > 0) {
            // number of columns:
            int cols = (rbMenuItems.length + maxItemsPerColumn - 1) / maxItemsPerColumn;
            // really how many items per column that is needed:
            int itemsPerColumn = (rbMenuItems.length + cols - 1) / cols;
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            menu.getPopupMenu().setLayout(gridbag);
            for (int i = 0; i < rbMenuItems.length; ++i) {
                // Column 0 is filled normally, and later columns start at row 1 with
                // itemsPerColumn-1 items each. With 4 per column, item 4 goes to (1,1) and item 7
                // to (2,1).
                if ((columnAlgorithm & NO_1ST_ROW_IN_2ND_COLUMN) != 0) {
                    if (i < itemsPerColumn) {
                        c.gridx = 0;
                        c.gridy = i;
                    } else {
                        c.gridx = 1 + (i - itemsPerColumn) / (itemsPerColumn - 1);
                        c.gridy = 1 + (i - itemsPerColumn) % (itemsPerColumn - 1);
                    }
                } else if ((columnAlgorithm & NO_1ST_ROW_IN_3RD_COLUMN) != 0) {
                    if (i < 2 * itemsPerColumn) {
                        c.gridx = i / itemsPerColumn;
                        c.gridy = i % itemsPerColumn;
                    } else {
                        c.gridx = 2 + (i - 2 * itemsPerColumn) / (itemsPerColumn - 1);
                        c.gridy = 1 + (i - 2 * itemsPerColumn) % (itemsPerColumn - 1);
                    }
                } else {
                    // Column-major fill: with 4 per column, item 5 lands at column 1, row 1.
                    c.gridx = i / itemsPerColumn;
                    c.gridy = i % itemsPerColumn;
                }
                gridbag.setConstraints(rbMenuItems[i], c);
            }
        }
        // A menu that is still empty, for example when there are no actions, is disabled.
        if (menu.getItemCount() < 1) {
            menu.setEnabled(false);
        }
        return rbMenuItems;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeListeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeListeners.removePropertyChangeListener(listener);
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }

    /**
     * Removes the property change listeners of the empty radio buttons.
     */
    public void cleanup() {
        // Each stored item is cast to a listener and detached from the empty action before the
        // vector is cleared.
        Vector ert = emptyRadioButtons;
        for (int i = 0; i < emptyRadioButtons.size(); ++i) {
            PropertyChangeListener listener = (PropertyChangeListener) ert.elementAt(i);
            emptyAction.removePropertyChangeListener(listener);
        }
        ert.removeAllElements();
    }

    private class MyPropertyChangeListener implements PropertyChangeListener, Serializable {
        public void propertyChange(PropertyChangeEvent e) {
            if (actions == null)
                return;
            Object source = e.getSource();
            String propertyName = e.getPropertyName();
            Object newValue = e.getNewValue();
            // Only a change to selected=true from a ToggleButtonAction is handled; deselection
            // events are ignored, because the action being selected drives the state.
            if (propertyName.equals("selected")
                    && source instanceof ToggleButtonAction && newValue.equals(Boolean.TRUE)) {
                for (int i = 0; i < actions.length; ++i) {
                    if (actions[i] == source) {
                        int selectedIndex = currentIndex;
                        if (selectedIndex != i) {
                            currentIndex = i;
                            if (selectedIndex >= 0) {
                                actions[selectedIndex].setSelected(false);
                            } else {
                                emptyAction.setSelected(false);
                            }
                            actions[i].setSelected(true);
                            changeListeners.firePropertyChange(ToggleButtonActionGroup.this.propertyName,
                                    selectedIndex >= 0 ? values[selectedIndex] : null, i >= 0 ? values[i] : null);
                        }
                        return;
                    }
                }
                // The empty action was selected from outside; the group clears its selection only
                // if a value was chosen, and reports null as the new value.
                final int selectedIndex = currentIndex;
                if (emptyAction == source) {
                    if (selectedIndex >= 0) {
                        currentIndex = -1;
                        actions[selectedIndex].setSelected(false);
                        emptyAction.setSelected(true);
                        changeListeners.firePropertyChange(
                                ToggleButtonActionGroup.this.propertyName, values[selectedIndex], null);
                    }
                }
            }
        }
    }
}
