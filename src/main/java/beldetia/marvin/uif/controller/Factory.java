package beldetia.marvin.uif.controller;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Creates the top level controllers of a window.
 */
public interface Factory {

    /**
     * Sets the registry whose actions the items stand for.
     *
     * @param registry the registry
     */
    void setRegistry(ActionRegistry registry);

    /**
     * Sets the factory of buttons and tool bars.
     *
     * @param buttonFactory the factory
     */
    void setButtonFactory(ButtonFactory buttonFactory);

    /**
     * Sets the factory of menu components.
     *
     * @param menuFactory the factory
     */
    void setMenuFactory(MenuFactory menuFactory);

    /**
     * Creates the controller of a menu bar.
     *
     * @param model the menu bar model
     * @return the controller
     */
    TopLevelController<JMenuBar> createMenuBar(ItemGroup model);

    /**
     * Creates the controller of a pop-up menu.
     *
     * @param model the pop-up model
     * @return the controller
     */
    TopLevelController<JPopupMenu> createPopup(ItemGroup model);

    /**
     * Creates the controller of a tool bar.
     *
     * @param model the tool bar model
     * @return the controller
     */
    StyledController<JToolBar> createToolBar(ToolBarGroup model);
}
