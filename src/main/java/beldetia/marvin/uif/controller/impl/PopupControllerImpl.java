/*
 * Builds and manages a Swing popup menu for an item group, with one menu item controller per item
 * filling the popup. A listener is attached to each popup this class creates. Just before the
 * popup shows, the listener refreshes its content if the inherited check for visible dynamic items
 * says so. When the controller was built with disposeOnClose, the listener also schedules disposal
 * after the popup hides. Disposal detaches that listener before handing over to the inherited
 * disposal.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupControllerImpl extends
        AbstractTopLevelController<MenuItemController, JPopupMenu> {

    /**
     * One handler instance per controller, so the same object that createContainer adds is the one
     * dispose removes.
     */
    private PopupMenuListener listener = new PopupHandler();
    private boolean disposeOnClose;

    public PopupControllerImpl(ItemGroup group, BindingManager manager,
            ItemControllerFactory factory, boolean disposeOnClose) {
        super(group, factory, manager);
        this.disposeOnClose = disposeOnClose;
        updateBindings();

    }

    public JPopupMenu getComponent() {
        return getContainer();
    }

    @Override
    protected JPopupMenu createContainer() {
        JPopupMenu container = getMenuFactory().createPopupMenu();
        // The handler is attached to every popup created here, which is what lets it refresh
        // content on show and dispose on hide.
        container.addPopupMenuListener(listener);
        return container;
    }

    @Override
    protected void fillContainer(MenuItemController controller) {
        controller.fill(getComponent());
    }

    @Override
    protected MenuItemController createController(Item item) {
        return createMenuController(item);
    }

    /**
     * Returns true if the content of the component needs to be updated.
     */
    private boolean needUpdate() {
        return hasVisibleDynamicItem();
    }

    @Override
    public void dispose() {
        // Only an existing popup can carry the listener, so removal is skipped when there is no
        // component.
        if (hasComponent())
            getComponent().removePopupMenuListener(listener);
        super.dispose();
    }

    /**
     * Listens for popup specific changes.
     * 
     */
    private class PopupHandler implements PopupMenuListener {

        public void popupMenuCanceled(PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            if (disposeOnClose) {
                // Disposal is queued on the event dispatch thread to run after the current hide
                // notification finishes, rather than inside it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dispose();
                    }
                });

            }
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // The refresh happens before the popup becomes visible, so dynamic items are current
            // when the user sees them.
            if (needUpdate()) {
                contentChanged();
            }
        }
    }
}
