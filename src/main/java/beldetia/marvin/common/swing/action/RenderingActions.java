/*
 * Toggle group over the rendering styles in DispOptConsts, with labels from the bundle; the
 * selected index is passed to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class RenderingActions extends ToggleButtonActionGroup
                                   implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public RenderingActions(ResourceBundle rb, MolPanel molPanel) {
        // RENDERING_STYLES sets the button order, and the "renderingLabels" resource must match
        // it.
        super("rendering", RENDERING_STYLES,
              MStringTokenizer.getStringArrayRC("renderingLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Sends the position, so the panel's numbering must follow RENDERING_STYLES.
        molPanel.doSetRendering(getSelectedIndex());
    }
}
