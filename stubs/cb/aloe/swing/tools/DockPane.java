/*
 * Stand-in for DockPane of the "cb.aloe" docking library, which no package
 * registry serves. It docks named tool bars in rows along the sides of a
 * content component and can hide and show them; dragging tool bars between
 * sides is not rebuilt. A change of the docked tool bars fires a "toolBars"
 * property change. Written from its callers in beldetia.marvin.
 */
package cb.aloe.swing.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * A panel with a content component in its center and tool bar rows on its
 * sides.
 */
public class DockPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Map<String, JToolBar> toolBars = new LinkedHashMap<String, JToolBar>();
    private final JPanel[] rows;

    /**
     * Creates a pane.
     *
     * @param north the number of tool bar rows at the top
     * @param south the number of rows at the bottom
     * @param west the number of columns on the left
     * @param east the number of columns on the right
     */
    public DockPane(int north, int south, int west, int east) {
        super(new BorderLayout());
        int[] counts = {north, south, west, east};
        String[] places = {BorderLayout.NORTH, BorderLayout.SOUTH, BorderLayout.WEST, BorderLayout.EAST};
        JPanel first = null;
        for (int i = 0; i < counts.length; ++i) {
            if (counts[i] <= 0) {
                continue;
            }
            boolean horizontal = i < 2;
            JPanel side = new JPanel(horizontal ? new GridLayout(counts[i], 1) : new GridLayout(1, counts[i]));
            for (int r = 0; r < counts[i]; ++r) {
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                side.add(row);
                if (first == null) {
                    first = row;
                }
            }
            add(side, places[i]);
        }
        rows = new JPanel[] {first != null ? first : new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0))};
        if (first == null) {
            add(rows[0], BorderLayout.NORTH);
        }
    }

    /**
     * Sets the content component.
     *
     * @param content the content
     */
    public void setContent(Component content) {
        add(content, BorderLayout.CENTER);
    }

    /**
     * Adds a tool bar under a name.
     *
     * @param name the name
     * @param toolBar the tool bar
     * @param visible whether it is docked at once
     */
    public void addToolBar(String name, JToolBar toolBar, boolean visible) {
        toolBars.put(name, toolBar);
        rows[0].add(toolBar);
        toolBar.setVisible(visible);
        changed();
    }

    /**
     * Removes a tool bar.
     *
     * @param name the name
     */
    public void removeToolBar(String name) {
        JToolBar toolBar = toolBars.remove(name);
        if (toolBar != null) {
            rows[0].remove(toolBar);
            changed();
        }
    }

    /**
     * Returns a tool bar.
     *
     * @param name the name
     * @return the tool bar or {@code null}
     */
    public JToolBar getToolBar(String name) {
        return toolBars.get(name);
    }

    /**
     * Returns the names of the tool bars.
     *
     * @return the names
     */
    public String[] getToolBarNames() {
        return toolBars.keySet().toArray(new String[toolBars.size()]);
    }

    /**
     * Tells whether a tool bar is docked and shown.
     *
     * @param name the name
     * @return {@code true} if shown
     */
    public boolean isToolBarVisible(String name) {
        JToolBar toolBar = toolBars.get(name);
        return toolBar != null && toolBar.isVisible();
    }

    /**
     * Docks and shows a tool bar.
     *
     * @param name the name
     */
    public void dockToolBar(String name) {
        setToolBarVisible(name, true);
    }

    /**
     * Hides a tool bar.
     *
     * @param name the name
     */
    public void hideToolBar(String name) {
        setToolBarVisible(name, false);
    }

    private void setToolBarVisible(String name, boolean visible) {
        JToolBar toolBar = toolBars.get(name);
        if (toolBar != null && toolBar.isVisible() != visible) {
            toolBar.setVisible(visible);
            changed();
        }
    }

    private void changed() {
        revalidate();
        repaint();
        firePropertyChange("toolBars", null, getToolBarNames());
    }
}
