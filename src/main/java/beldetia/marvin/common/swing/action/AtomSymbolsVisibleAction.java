package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Shows or hides the atom symbols in the molecules of a panel.
 */
public class AtomSymbolsVisibleAction extends ToggleButtonAction implements DispOptConsts {
    private static final long serialVersionUID = 1L;

    private static final String ID = "atomSymbolsVisible";

    private final MolPanel molPanel;

    /**
     * Creates the action, selected as the panel shows them now.
     * @param rb the resources holding the label under the action ID
     * @param molPanel the panel
     */
    public AtomSymbolsVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super(ID, rb.getString(ID));
        this.molPanel = molPanel;
        // The starting state is the ATSYM_FLAG bit the panel has now.
        setSelected((molPanel.getDispopts() & ATSYM_FLAG) != 0);
    }

    protected void doAction(ActionEvent e) {
        int o = molPanel.getDispopts();
        // Sets or clears only ATSYM_FLAG. Every other display option bit is written back
        // unchanged.
        molPanel.setDispopts(isSelected() ? o | ATSYM_FLAG : o & ~ATSYM_FLAG);
    }
}
