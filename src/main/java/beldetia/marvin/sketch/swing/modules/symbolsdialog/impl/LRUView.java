/*
 * Builds the popup panel of recent-symbol buttons. The CharacterModel is wrapped in an LRUModel
 * capped at MAX_ACTION_COUNT, and each symbol action becomes a square toolbar-style button in a
 * grid six columns wide. Each button both inserts its symbol through its Action and closes the
 * enclosing popup. Buttons are created only when buildComponent runs, while getMoreAction hands
 * LRUModel's "More Symbols..." action to the menu.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.swing.AbstractView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

final class LRUView extends AbstractView {

    /** The number of column in the action table. */
    private static final int COLUM_COUNT = 6;

    /**
     * The cap is passed to LRUModel and applied again when buttons are made. With six columns, 24
     * symbols fill at most four rows.
     */
    private static int MAX_ACTION_COUNT = 24;

    /** Symbol buttons. */
    private List<JButton> buttons;

    private LRUModel model;

    public LRUView(CharacterModel model, Component component) {
        this.model = new LRUModel(model, component, MAX_ACTION_COUNT);
    }

    private void initComponents() {
        this.buttons = new ArrayList<JButton>();
        Action[] actions = model.getSymbolActions();
        // Math.min keeps the button count within the cap even if more actions are returned.
        for (int i = 0; i < Math.min(MAX_ACTION_COUNT, actions.length); i++) {
            this.buttons.add(createButton(actions[i]));
        }
    }

    private static JButton createButton(Action symbolAction) {
        JButton button = new JButton(symbolAction) {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                if (size == null) {
                    return null;
                }
                
                // Squares the button on its larger side, so a preferred size of 18x22 becomes
                // 22x22.
                size.width = Math.max(size.width, size.height);
                size.height = size.width;
                
                return size;
            }
        };
        // This client property is only a hint that look-and-feels recognising it use to draw
        // toolbar-style buttons.
        button.putClientProperty("JButton.buttonType", "toolbar");
        // Margins are zeroed for every look-and-feel except Aqua, as reported by Utils.isLafAqua.
        if (!Utils.isLafAqua()) {
            button.setMargin(new Insets(0, 0, 0, 0));
        }
        button.setAlignmentY(Component.CENTER_ALIGNMENT);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING, 
                                 RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Non-focusable, so clicking a symbol does not take keyboard focus.
        button.setFocusable(false);
        button.setRolloverEnabled(true);
        // This listener runs alongside the button's Action, so one click both inserts and hides
        // the popup.
        button.addActionListener(new PopupHandler());

        return button;
    }

    @Override
    protected JComponent buildComponent() {
        initComponents();
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(createButtonPane());

        return panel;
    }

    private Component createButtonPane() {
        JToolBar buttonPane = new JToolBar();
        buttonPane.setBorder(BorderFactory.createEmptyBorder());
        buttonPane.setFloatable(false);
        buttonPane.setRollover(true);
        // Zero rows lets the grid grow as needed; for example, 13 buttons give three rows of six.
        buttonPane.setLayout(new GridLayout(0, COLUM_COUNT, 0, 0));
        for (JButton b : buttons) {
            buttonPane.add(b);
        }

        return buttonPane;
    }

    public Action getMoreAction() {
        return model.getMoreSymbolsAction();
    }

    /**
     * Closes the popup menu.
     */
    private static class PopupHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Walks up from the clicked button to the nearest JPopupMenu. When the panel is not
            // inside one, the result is null and nothing is hidden.
            JPopupMenu menu = (JPopupMenu) SwingUtilities.getAncestorOfClass(
                    JPopupMenu.class, (Component) e.getSource());
            if (menu != null) {
                menu.setVisible(false);
            }
        }
    }
}
