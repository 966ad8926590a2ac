/*
 * Toggle group offering three aromatization methods. Button labels come from the
 * "aromatizeMethodLabels" resource in button order, and a selection is turned into a method code
 * through METHOD before being passed to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AromatizeMethodActions extends ToggleButtonActionGroup
                                    implements ActionListener {
    
    /**
     * Value object per button, in the same order as the resource labels.
     */
    private static final Integer[] OPTS = new Integer[] {
        new Integer(1),
        new Integer(2),
        new Integer(3)
    };

    /**
     * Maps a button index to the method code sent to the panel: index 0 gives 1, 1 gives 2, 2
     * gives 3.
     */
    private static final int[] METHOD = new int[3];
    static {
        METHOD[0] = 1;
        METHOD[1] = 2;
        METHOD[2] = 3;
    }

    private MolPanel molPanel;

    public AromatizeMethodActions(ResourceBundle rb, MolPanel molPanel) {
        super("aromatize", OPTS, MStringTokenizer.getStringArrayRC("aromatizeMethodLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Runs on every selection change, since the constructor registers this object as its own
        // listener.
        molPanel.doAromatizeMethod(METHOD[getSelectedIndex()]);
    }
}
