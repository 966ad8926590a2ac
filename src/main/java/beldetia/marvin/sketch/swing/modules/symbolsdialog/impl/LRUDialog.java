/*
 * Opens a popup menu of recently inserted symbols with a "More Symbols..." item below a separator,
 * placed against one side of the owner component. The editor and recent list feed a
 * CharacterModel, which LRUView wraps to supply both the button panel and the action.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Creates and opens the popup menu with the symbols and "More Symbols..." 
 * action.
 * 
 *
 */
public class LRUDialog extends SymbolsDialogProvider {

    @Override
    public void open(Component owner, int position, Collection<Symbol> lru, Editable editor) {
        CharacterModel model = new CharacterModel(editor, lru);
        JPopupMenu menu = createPopup(new LRUView(model, owner));
        // Pack first so the preferred size is final, because the NORTH and WEST offsets read it.
        menu.pack();

        int x = 0, y = 0;
        // Offsets are relative to the owner's top-left corner. For example, a menu 120 pixels tall
        // gives y = -120 for NORTH, so it sits just above the owner. SOUTH starts at the owner's
        // bottom edge, and any other constant throws.
        switch (position) {
            case SwingConstants.NORTH:
                y = -menu.getPreferredSize().height;
                break;
            case SwingConstants.WEST:
                x = -menu.getPreferredSize().width;
                break;
            case SwingConstants.SOUTH:
                y = owner.getHeight();
                break;
            case SwingConstants.EAST:
                x = owner.getWidth();
                break;
            default:
                throw new IllegalArgumentException("Unknown position: " + position);
        }

        menu.show(owner, x, y);
    }

    private static JPopupMenu createPopup(LRUView panel) {
        JPopupMenu popup = new JPopupMenu("Symbols");
        popup.add(panel.getComponent());
        popup.addSeparator();
        popup.add(panel.getMoreAction());

        return popup;
    }
}
