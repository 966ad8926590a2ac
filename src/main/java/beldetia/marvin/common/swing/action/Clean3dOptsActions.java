/*
 * Toggle group for 3D clean options, built from parallel value and label lists in the resource
 * bundle; the selected value string is passed to the panel's setClean3dOpts.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class Clean3dOptsActions extends ToggleButtonActionGroup
                                implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public Clean3dOptsActions(ResourceBundle rb, MolPanel molPanel) {
        // Values from "clean3dOpts" and labels from "clean3dOptLabels" are paired by position, so
        // both resources must list the same number of entries in the same order.
        super("clean3dOpts",
              MStringTokenizer.getStringArrayRC("clean3dOpts", rb),
              MStringTokenizer.getStringArrayRC("clean3dOptLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Passes the selected value string, not the button index.
        molPanel.setClean3dOpts((String)getValue());
    }
}
