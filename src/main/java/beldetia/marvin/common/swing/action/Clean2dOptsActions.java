/*
 * Toggle group for 2D clean options whose values and labels are two parallel lists read from the
 * resource bundle; the selected value string is passed to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class Clean2dOptsActions extends ToggleButtonActionGroup
                                implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public Clean2dOptsActions(ResourceBundle rb, MolPanel molPanel) {
        // The value list "clean2dOpts" and the label list "clean2dOptLabels" are matched by
        // position, so both must have the same length and order.
        super("clean2dOpts",
              MStringTokenizer.getStringArrayRC("clean2dOpts", rb),
              MStringTokenizer.getStringArrayRC("clean2dOptLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The selected value is one of the strings from the "clean2dOpts" resource list, so the
        // cast relies on that list holding strings.
        molPanel.doSetClean2dOpts((String)getValue());
    }
}
