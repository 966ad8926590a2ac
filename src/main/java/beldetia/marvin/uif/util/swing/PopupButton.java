/*
 * A button that opens its JPopupMenu below itself on each click, with items added through
 * addPopupItem; its icon is always an ArrowIcon.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupButton extends JButton {

    private static final long serialVersionUID = 1L;

    private JPopupMenu popup;

    public PopupButton(String text, Icon icon) {
        super(text, icon);
        // super(text, icon) goes through the overridden setIcon, which ignores it, so the passed
        // icon never shows; calling super.setIcon directly is how the arrow gets set.
        super.setIcon(new ArrowIcon());
        setHorizontalTextPosition(2);
        popup = new JPopupMenu();
        addActionListener(new TriggerHandler());
    }

    public PopupButton(Icon icon) {
        this(null, icon);
    }

    public PopupButton(String text) {
        this(text, null);
    }

    public PopupButton() {
        this(null, null);
    }

    public void setIcon(Icon ic) {}

    public void addPopupItem(JMenuItem it) {
        getPopupMenu().add(it);
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    private class TriggerHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // The menu's top-left corner is placed at the button's bottom-left corner.
            popup.show(PopupButton.this, 0, PopupButton.this.getHeight());
        }

    }

}
