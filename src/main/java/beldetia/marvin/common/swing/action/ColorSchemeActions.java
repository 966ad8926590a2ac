/*
 * Toggle group listing the color schemes from DispOptConsts with labels from the bundle, and
 * reporting the choice to the panel by button position.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ColorSchemeActions extends ToggleButtonActionGroup
                                implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public ColorSchemeActions(ResourceBundle rb, MolPanel molPanel) {
        // COLOR_SCHEMES sets the button order; the "colorSchemeLabels" resource must list its
        // labels in that same order.
        super("colorScheme", COLOR_SCHEMES,
              MStringTokenizer.getStringArrayRC("colorSchemeLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Sends the index rather than the scheme value, so the panel's numbering must follow the
        // COLOR_SCHEMES order.
        molPanel.doSetColorScheme(getSelectedIndex());
    }
}
