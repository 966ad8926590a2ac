/*
 * Toggle group for implicit hydrogen display levels that lists MolPanel's four IMPLICITH_LEVELS in
 * reverse and reports the chosen level number to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup
                              implements ActionListener {

    private MolPanel molPanel;

    public ImplicitHActions(ResourceBundle rb, MolPanel molPanel) {
        // Button 0 holds IMPLICITH_LEVELS[3]; the "implicitHLabels" resource must follow this
        // reversed order.
        super("implicitH", new String[] {
            MolPanel.IMPLICITH_LEVELS[3], MolPanel.IMPLICITH_LEVELS[2],
            MolPanel.IMPLICITH_LEVELS[1], MolPanel.IMPLICITH_LEVELS[0]
        }, MStringTokenizer.getStringArrayRC("implicitHLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Reverses the index back: button 0 sends level 3, and button 3 sends level 0.
        molPanel.doSetImplicitH(3 - getSelectedIndex());
    }
}
