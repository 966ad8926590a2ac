/*
 * A modal dialog titled "Symbol" that shows a SymbolsView built over a SymbolsPM, with
 * right-aligned Insert and Close buttons.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

final class SymbolsDialog extends AbstractDialog {

    private final SymbolsPM model;

    private SymbolsView view;

    public SymbolsDialog(Window owner, SymbolsPM model) {
        super(owner, "Symbol", true);
        this.model = model;
    }

    @Override
    protected Component getInitialFocusedComponent() {
        // view is assigned only in buildContentPanel, so this returns a useful value only after
        // the content panel has been built.
        return view.getInitialFocusedComponent();
    }

    @Override
    protected JComponent buildButtonBar() {
        JButton button = new JButton(model.getInsertAction());
        // Setting the insert button as default lets Enter trigger the insert action.
        getRootPane().setDefaultButton(button);

        return ButtonBarFactory.buildRightAlignedBar(
                button,
                new JButton(getCloseAction()));
    }

    @Override
    protected JComponent buildContentPanel() {
        this.view = new SymbolsView(model);

        return view.getComponent();
    }
}
