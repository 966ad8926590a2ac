/*
 * Toolbar action that, when fired, asks the code assist factory stored among its values to open
 * the macro management dialog.
 */
package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for managing macros.
 */
public class MacroManagerAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -4672519713333110825L;

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Until a factory is stored under this key via putValue, firing does nothing.
        final CodeAssistFactory factory = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        if (factory != null)
            factory.showManageMacrosDialog();
    }

}
