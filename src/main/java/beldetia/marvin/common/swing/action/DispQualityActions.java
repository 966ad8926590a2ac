/*
 * Toggle group with two display quality settings whose labels come from the bundle; the chosen
 * index is passed to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class DispQualityActions extends ToggleButtonActionGroup
                                implements ActionListener, DispOptConsts {

    /**
     * Values 0 and 1 equal the button indices, which keeps the value and the index sent to the
     * panel the same.
     */
    private static final Object[] VALUES = {
        new Integer(0), new Integer(1)
    };

    private MolPanel molPanel;

    public DispQualityActions(ResourceBundle rb, MolPanel molPanel) {
        super("dispQuality", VALUES,
              MStringTokenizer.getStringArrayRC("dispQualityLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Passes the index, so a reordering of VALUES would not change what the panel receives.
        molPanel.doSetDispQuality(getSelectedIndex());
    }
}
