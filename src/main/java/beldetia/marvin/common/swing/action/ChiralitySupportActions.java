/*
 * Toggle group for chirality support that lists the MolPanel RS_OPTIONS values in reverse order
 * and reports the choice to the panel as an option index.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ChiralitySupportActions extends ToggleButtonActionGroup
                                     implements ActionListener, DispOptConsts {
    private MolPanel molPanel;

    public ChiralitySupportActions(ResourceBundle rb, MolPanel molPanel) {
        // Buttons are reversed, so button 0 holds RS_OPTIONS[2]; the label resource must follow
        // this reversed order.
        super("chiralitySupport", new String[] {
            MolPanel.RS_OPTIONS[2],
            MolPanel.RS_OPTIONS[1],
            MolPanel.RS_OPTIONS[0]
        }, MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Undoes the reversal: button 0 gives option 2, and button 2 gives option 0.
        molPanel.doSetChiralitySupport(2 - getSelectedIndex());
    }
}
