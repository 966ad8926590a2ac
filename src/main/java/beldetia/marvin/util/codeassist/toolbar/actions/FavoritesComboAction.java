package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Action that provides the favorites combobox.
 */
public class FavoritesComboAction extends AbstractAction implements CodeAssistAction,
        ComponentProvider.ToolBarItemProvider {

    private static final long serialVersionUID = 8713932077080605855L;

    /**
     * Returns the favorites combobox.
     * @return the favorites combobox
     * @see ComponentProvider.ToolBarItemProvider#getToolBarItem()
     */
    @Override
    public JComponent getToolBarItem() {
        // The factory is read from the action's own property table under this key, so nothing
        // shows until something has stored it there with putValue.
        final CodeAssistFactory factory = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        // A null return means the factory was not set yet, and the toolbar then gets no component
        // for this action.
        return factory != null ? factory.getFavoritesComboBox() : null;
    }

    /**
     * Doesn't do anything.
     * @see AbstractAction#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
    }

}
