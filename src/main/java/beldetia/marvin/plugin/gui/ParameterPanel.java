/*
 * Builds a Swing parameter panel from tabs, groups and items, and serves the handler operations
 * over one flat array of those items. The constructor lays out an optional standalone tab and a
 * tabbed pane, gathering every group's items along the way. It then stores the item array and
 * wires each dependent item as a listener of the items it depends on. Later calls to save, reload,
 * restore, read or verify parameters all walk that array in order.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Parameter setting panel for the plugins. By default, it lays out a set of
 * tabs, which tab include groups stacked vertically. Each parameter is nested
 * inside one of the groups. It could be enabled or disabled, and the status of
 * the parameter could be verified.
 * 
 */
public class ParameterPanel extends JPanel implements ParameterPanelHandler {

    /**
     * Flat list read by every handler method; it is either the constructor's params or the items
     * gathered from all groups in layout order, and it must be set before dependencies are wired.
     */
    protected ParameterItem[] items = null;

    /**
     * 
     * @param group
     *            the tab shown outside the tabbed pane (could be
     *            <code>null</code>)
     * @param tabs
     *            the tabs of the tabbed pane (could be <code>null</code>)
     */
    public ParameterPanel(ParameterTab group, ParameterTab[] tabs) {
        this(group, tabs, null);
    }

    /**
     * This constructor creates a JPanel to show up the parameters given in the
     * parameter array.
     * 
     * @param group
     *            the tab shown outside the tabbed pane (could be
     *            <code>null</code>); replaced by a tab holding the given
     *            parameters if there are any
     * @param tabs
     *            the tabs of the tabbed pane (could be <code>null</code>)
     * @param params
     *            the parameter items (could be <code>null</code>)
     */
    public ParameterPanel(ParameterTab group, ParameterTab[] tabs, ParameterItem[] params) {

        setLayout(new BorderLayout());

        // Receives items as the tabs are laid out; when params are given, they are also wrapped
        // into one untitled group inside a new untitled tab, which replaces the group argument.
        ArrayList parameters = new ArrayList();
        if (params != null) {
            parameters.addAll(Arrays.asList(params));
            ArrayList dummies = new ArrayList();
            if (!parameters.isEmpty()) {
                ParameterGroup dummyGroup = new ParameterGroup(null, null);
                dummyGroup.setItems(new ParameterItem[parameters.size()]);
                parameters.toArray(dummyGroup.getItems());
                dummies.add(dummyGroup);
            }
            // An empty params array leaves dummies empty, so the caller's group is kept in that
            // case.
            if (!dummies.isEmpty()) {
                group = new ParameterTab(null, null);
                group.setGroups(new ParameterGroup[dummies.size()]);
                dummies.toArray(group.getGroups());
            }
        }

        if (group != null) {
            JPanel panel = new JPanel();
            initTabPanel(panel, group, parameters);
            // With a tabbed pane present, the standalone tab sits below it; otherwise it fills the
            // center.
            add(panel, tabs != null ? BorderLayout.SOUTH : BorderLayout.CENTER);
        }

        if (tabs != null) {
            MTabbedPane tp = new MTabbedPane(JTabbedPane.TOP);
            for (int i = 0; i < tabs.length; i++) {
                JPanel panel = new JPanel();
                initTabPanel(panel, tabs[i], parameters);
                tp.add(tabs[i].getTitle(), panel);
                // Index i matches the tab just added because tabs are appended in array order
                // starting from an empty pane.
                tp.setToolTipTextAt(i, tabs[i].getToolTipText());
            }
            Dimension dim = tp.getPreferredSize();
            int wMin;
            // Each tab gets at least 80 pixels of width, e.g. 5 tabs give a width of at least 400
            // even if the preferred width is smaller.
            wMin = Math.max(tabs.length * 80, dim.width);
            tp.setPreferredSize(new Dimension(wMin, dim.height));

            add(tp, BorderLayout.CENTER);
        }

        // Use the items collected from the tabs if none were given
        if (params == null) {
            // Without explicit params, the items come from every group of the standalone tab and
            // then of each tab, in that order.
            params = new ParameterItem[parameters.size()];
            parameters.toArray(params);
        }
        this.items = params;
        // Must run after items is assigned, because it reads the array to find each dependency's
        // source item.
        addDependencyListeners();
    }

    /**
     * Wraps tooltip text into multi-line HTML before handing it to the pane.
     */
    private class MTabbedPane extends JTabbedPane {
        public MTabbedPane(int topTab) {
            super(topTab);
        }

        public void setToolTipText(String tip) {
            super.setToolTipText(ParameterItemUtil.convertToMultiLineHtmlString(tip));
        }
    }

    private class GPanel extends JPanel {
        public void setToolTipText(String tip) {
            super.setToolTipText(ParameterItemUtil.convertToMultiLineHtmlString(tip));
        }
    }

    /**
     * Puts each group of the tab in its own full-width row, one below the other, and appends that
     * group's items to parameters. Since gridy starts at RELATIVE (-1), the first increment places
     * the first group in row 0. A tab with no groups gets a single empty panel.
     */
    private void initTabPanel(JPanel panel, ParameterTab group, ArrayList parameters) {
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        if (group.getGroups() != null) {
            for (int i = 0; i < group.getGroups().length; i++) {
                parameters.addAll(Arrays.asList(group.getGroups()[i].getItems()));
                c.gridy++;
                GPanel p = new GPanel();
                initTabPanelGroup(p, group.getGroups()[i]);
                panel.add(p, c);
            }
        } else {
            JPanel p = new GPanel();
            c.gridy++;
            panel.add(p, c);
        }
    }

    private void initTabPanelGroup(GPanel panel, ParameterGroup group) {
        if (group.getTitle() != null) {
            panel.setBorder(BorderFactory.createTitledBorder(group.getTitle()));
        }
        if (group.getToolTipText() != null) {
            panel.setToolTipText(group.getToolTipText());
        }
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.right = 5;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        ParameterItem[] items = group.getItems();
        for (int i = 0; i < items.length; i++) {
            // Indentation shifts the item right by 5 pixels per level, e.g. level 2 gives a left
            // inset of 15.
            c.insets.left = 5 * (1 + items[i].getIndentation());
            Component[] components = items[i].getComponents();
            for (int j = 0; j < components.length; j++) {
                // The components of one item share a row; giving the last one REMAINDER closes the
                // row so the next item starts a new one.
                c.gridwidth = (j == components.length -1) ? GridBagConstraints.REMAINDER : 1;
                if (items[i] instanceof SeparatorItem) {
                    c.fill = GridBagConstraints.HORIZONTAL;
                } else {

                    // Only a component whose class is JTextField itself, or a superclass of it,
                    // stretches horizontally; subclasses of JTextField and other components keep
                    // their preferred width.
                    c.fill = (components[j].getClass().isAssignableFrom(JTextField.class)) ? GridBagConstraints.HORIZONTAL
                                : GridBagConstraints.NONE;
                }
                // Extra width goes to later components, e.g. three components get weights 0, 1 and
                // 2, so the first never grows.
                c.weightx = j;

                panel.add(components[j], c);
            }
        }
    }

    /**
     * Clears the target first, so only the current item values remain; force also includes items
     * disabled by a dependency, and items without a key are never stored.
     */
    private void fillParameters(Properties params, boolean force) {
        params.clear();
        for (int i = 0; i < items.length; i++) {
            if (force || items[i].isEnabled()) {
                if (items[i].getKey() != null) {
                    params.put(items[i].getKey(), items[i].getValue());
                }
            }
        }
    }

    /**
     * For each dependency key, the first item with that key gets the dependent item as a listener;
     * keys with no matching item are ignored. Notifying every item afterwards lets each dependent
     * set its initial enabled state from the current values.
     */
    private void addDependencyListeners() {
        for (int i = 0; i < items.length; i++) {
            if (items[i].dependencies != null) {
                for (Enumeration e = items[i].dependencies.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    for (int j = 0; j < items.length; j++) {
                        if (key.equals(items[j].getKey())) {
                            items[j].addActionListener(items[i]);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = items.length - 1; i >= 0; i--) {
            items[i].notifyListeners();
        }
    }

    public Component getComponent() {
        return this;
    }

    public void getParameters(Properties params) {
        fillParameters(params, false);
    }

    public void restoreDefaultParameters() {
        for (int i = 0; i < items.length; i++) {
            // Notifying right after each change lets dependent items re-evaluate their enabled
            // state.
            items[i].restoreDefault();
            items[i].notifyListeners();
        }
    }

    public void reloadParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].reload();
            items[i].notifyListeners();
        }
    }

    /**
     * Values do not change here, so no listeners are notified.
     */
    public void saveParameters() {
        for (int i = 0; i < items.length; i++) {
            items[i].save();
        }
    }

    public void getStoredParameters(Properties params) {
        fillParameters(params, true);
    }

    public boolean isOkActionEnabled() {
        return true;
    }

    /**
     * Only enabled items are checked; all their messages are joined by newlines and shown in one
     * dialog, and any message makes the result false.
     */
    public boolean verifyParameters() {
        String error_msg = null;
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEnabled()) {
                String tempError_msg = items[i].verify();
                if (tempError_msg != null) {
                    if (error_msg == null) {
                        error_msg = tempError_msg;
                    } else {
                        error_msg += "\n" + tempError_msg;
                    }
                }
            }
        }

        if (error_msg != null) {
            JOptionPane.showMessageDialog(this, error_msg, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }
}
