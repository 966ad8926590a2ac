/*
 * Toggle group for navigation modes built from a caller-chosen list of option IDs. The IDs pick
 * the mode strings from MM_MODES and the labels from the "navmodeLabels" resource, with an
 * optional replacement label for option 0. They also decide a function-key accelerator for each
 * button, and the selected mode string is passed to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class NavmodeActions extends ToggleButtonActionGroup
                               implements ActionListener, DispOptConsts {

    /**
     * Button i gets MM_MODES[optIDs[i]], so the caller's array order is the button order.
     */
    private static String[] getModes(int[] optIDs) {
        String[] ret = new String[optIDs.length];
        for (int i = 0; i < optIDs.length; i++) {
            int optID = optIDs[i];
            ret[i] = MM_MODES[optID];
        }
        return ret;
    }

    /**
     * Labels are looked up by option ID, not button position; only option 0 can be relabelled, and
     * only when a special label is given.
     */
    private static String[] getLabels(String[] labels, String specialOptID0Label, int[] optIDs) {
        String[] ret = new String[optIDs.length];
        for (int i = 0; i < optIDs.length; i++) {
            int optID = optIDs[i];
            if (optID == 0 && specialOptID0Label != null) {
                ret[i] = specialOptID0Label;
            } else {
                ret[i] = labels[optID];
            }
        }
        return ret;
    }

    private MolPanel molPanel;

    public NavmodeActions(ResourceBundle rb, MolPanel molPanel,
                          String specialOptID0Label, int[] optIDs) {
        super("navmode", getModes(optIDs),
              getLabels(MStringTokenizer.getStringArrayRC("navmodeLabels", rb), specialOptID0Label, optIDs)
        );
        // function key accelerators by mode flag value
        for (int i = 0; i < optIDs.length; i++) {
            // Shifting by 3 gives optID*8: IDs 0, 1, 3 and 4 map to F5, F6, F7 and F8, ID 2 maps
            // to Shift+F7, and any other ID gets no key.
            int mode = optIDs[i] << 3;
            KeyStroke ks = null;
            if (mode == 0) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            } else if (mode == 8) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
            } else if (mode == 24) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
            } else if (mode == 32) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
            } else if (mode == 16) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_MASK);
            }

            if (ks != null) {
                // The accelerator is attached by button position i, which need not equal the
                // option ID.
                setAccelerator(i, ks);
            }
        }
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The value is the MM_MODES string chosen in getModes.
        molPanel.doSetNavmode((String)getValue());
    }
}
