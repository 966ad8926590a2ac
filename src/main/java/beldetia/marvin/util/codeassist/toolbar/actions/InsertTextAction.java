package beldetia.marvin.util.codeassist.toolbar.actions;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for inserting text provided by the respective code assist factory.
 */
public abstract class InsertTextAction extends AbstractAction implements CodeAssistAction {

    private static final long serialVersionUID = -3875299054881410338L;

    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The factory lives in this action's properties under this key; while it is unset, getText
        // is never called and nothing is inserted.
        final CodeAssistFactory factory = (CodeAssistFactory) getValue("AlchemistCodeAssistFactory_Instance");
        if (factory != null)
            factory.insertText(getText());
    }

    /**
     * Returns text to be inserted.
     * @return inserted text
     */
    protected abstract String getText();

}
