/*
 * Checks that `SwingErrorDisplay` opens a visible dialog titled "Error" whose text contains the
 * given message. Because the dialog appears asynchronously, the test polls the open windows and
 * then searches the dialog's component tree for the message. It is skipped on a headless system.
 */
package beldetia.marvin.common.swing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;

/**
 * An error of a window is shown in the exception dialog that the error display
 * loads by module name. Needs a display (Xvfb); skipped without one.
 */
public class SwingErrorDisplayTest {

    @Test
    public void errorIsShownInADialog() throws Exception {
        // Skips rather than fails when no display is available.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        new SwingErrorDisplay(new JPanel()).error("Cannot read cells.sdf", new IOException("boom"));
        JDialog dialog = null;
        // Polls up to 50 times, 100 ms apart (about 5 s), and stops as soon as a showing dialog
        // titled "Error" is found.
        for (int i = 0; i < 50 && dialog == null; ++i) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) {
                    dialog = (JDialog) w;
                }
            }
        }
        assertNotNull("no error dialog", dialog);
        assertTrue(containsText(dialog, "Cannot read cells.sdf"));
        dialog.dispose();
    }

    /**
     * Depth-first search through labels and text components at any nesting depth. It returns on
     * the first match and is false for an empty container.
     */
    private static boolean containsText(Container c, String s) {
        for (Component k : c.getComponents()) {
            String t = k instanceof JLabel ? ((JLabel) k).getText()
                    : k instanceof JTextComponent ? ((JTextComponent) k).getText() : null;
            if (t != null && t.contains(s)) {
                return true;
            }
            if (k instanceof Container && containsText((Container) k, s)) {
                return true;
            }
        }
        return false;
    }
}
