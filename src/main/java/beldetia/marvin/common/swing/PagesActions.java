package beldetia.marvin.common.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

/**
 * The actions of the Pages menu of a multipage document: first, previous,
 * next, last page, go to a page, and fit the page, its width or its height.
 * Each runs the matching method of the listener.
 */
public class PagesActions {
    private static final ResourceBundle RESOURCES =
            BasicActions.getResourceBundle(PagesActions.class.getName());

    /**
     * The window whose pages the actions turn.
     */
    public interface Listener {
        /** Shows the first page. */
        void doFirstPage();
        /** Shows the previous page. */
        void doPreviousPage();
        /** Shows the next page. */
        void doNextPage();
        /** Shows the last page. */
        void doLastPage();
        /** Asks a page number and shows that page. */
        void doGoToPageFromMenu();
        /** Shows the page typed in the status bar. */
        void doGoToPage();
        /** Fits the whole page. */
        void doFitPage();
        /** Fits the page width. */
        void doFitPageWidth();
        /** Fits the page height. */
        void doFitPageHeight();
    }

    private final MAction[] actions;
    private final Listener listener;

    /**
     * Creates the actions of a listener.
     * @param l the listener
     */
    public PagesActions(final Listener l) {
        listener = l;
        // The order of these names is the order of the menu items and the index the switch below
        // dispatches on, so a name put in the middle shifts every later case. Each name is also
        // the resource key of the action's label, and a missing key makes the constructor throw.
        String[] names = {"firstPage", "previousPage", "nextPage", "lastPage", "goToPage",
                          "fitPage", "fitPageWidth", "fitPageHeight"};
        actions = new MAction[names.length];
        for (int i = 0; i < names.length; ++i) {
            // A final copy of the loop counter, because the anonymous class can only capture a
            // variable that never changes.
            final int k = i;
            actions[i] = new MAction(names[i], RESOURCES.getString(names[i])) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent e) {
                    switch (k) {
                    case 0: l.doFirstPage(); break;
                    case 1: l.doPreviousPage(); break;
                    case 2: l.doNextPage(); break;
                    case 3: l.doLastPage(); break;
                    // The "goToPage" item asks for the number itself; doGoToPage is never called
                    // by these actions.
                    case 4: l.doGoToPageFromMenu(); break;
                    case 5: l.doFitPage(); break;
                    case 6: l.doFitPageWidth(); break;
                    // Index 7, and any index past it, fits the page height.
                    default: l.doFitPageHeight(); break;
                    }
                }
            };
        }
    }

    /**
     * Creates the Pages menu with the actions.
     * @return the menu
     */
    public JMenu createMenu() {
        return createMenu(false);
    }

    /**
     * Creates the Pages menu with the actions.
     * @param icons whether the items show their icons (a pop-up menu); a menu of the menu bar
     *        gets a mnemonic instead
     * @return the menu
     */
    public JMenu createMenu(boolean icons) {
        JMenu menu = SwingUtil.createMenu(RESOURCES, "pages", !icons);
        for (int i = 0; i < actions.length; ++i) {
            // The separator splits the page-turning items from the fitting ones, and it relies on
            // "fitPage" staying at index 5.
            if (i == 5) {
                menu.addSeparator();
            }
            actions[i].addTo(menu, icons ? MAction.MENU_ICON : 0);
        }
        return menu;
    }

    /** @return the window whose pages the actions turn */
    public Listener getListener() {
        return listener;
    }

    /**
     * Tells the user that the page number typed does not exist.
     * @param parent the component the message belongs to
     */
    public static void showErrorMessageDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, RESOURCES.getString("noSuchPage"),
                RESOURCES.getString("pages"), JOptionPane.ERROR_MESSAGE);
    }
}
