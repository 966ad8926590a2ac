/*
 * Checks on a live Swing panel that the atom-properties toggle follows the ATPROP_FLAG bit of the
 * extended options and ignores the navigation mode set in the basic ones. The panel is built and
 * the option bits are changed through invokeAndWait, so each assertion reads the selection only
 * after the update on the event thread has finished.
 */
package beldetia.marvin.common.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The display option actions follow the option bits of the panel they belong to.
 */
public class DispOptsActionsTest {

    @Test
    public void atomPropertiesFollowTheirOwnFlagAndNotTheNavigationMode() throws Exception {
        // Building the view pane needs a display, so headless runs skip the test instead of
        // failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final DispOptsActions[] actions = new DispOptsActions[1];
        SwingUtilities.invokeAndWait(() -> actions[0] =
                ((ViewPanel) new MViewPane().getMolPanel()).getCommonActions().getDispOptsActions());
        final ToggleButtonAction atprop = actions[0].getAtomPropertiesVisibleAction();
        SwingUtilities.invokeAndWait(() -> {
            actions[0].setDispOpts(DispOptConsts.MM_ZOOM);
            actions[0].setDispOptsExt(0);
        });
        assertFalse(atprop.isSelected());
        SwingUtilities.invokeAndWait(() -> {
            actions[0].setDispOpts(0);
            actions[0].setDispOptsExt(DispOptConsts.ATPROP_FLAG);
        });
        assertTrue(atprop.isSelected());
    }
}
