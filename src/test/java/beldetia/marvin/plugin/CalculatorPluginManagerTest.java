/*
 * Drives the viewer's Tools menu in a real Swing window. The test builds a one-cell ViewPanel,
 * adds the Tools menu, loads benzoic acid and fires the plugin action. It then brings the options
 * dialog into focus, clicks OK and reads the text of the result dialog. Swing work runs on the
 * event thread through invokeAndWait, user.home points at a temporary folder until it is restored,
 * and every window is disposed after each test. A second test checks that PluginMDocSource ends at
 * its record limit.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's Tools menu: the plugin manager loads the plugins named in plugins.properties, a menu
 * item shows the plugin's options pane, and its OK runs the plugin and shows the result display
 * (needs a display, e.g. Xvfb).
 */
public class CalculatorPluginManagerTest {

    /**
     * One temporary folder is shared by the whole class and removed after its tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private JFrame frame;

    @After
    public void close() throws Exception {
        // Disposes every window, dialogs included, on the event thread, so a failed test leaves
        // nothing open for the next one.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, for a showing JDialog with exactly this
     * title, and returns null on timeout for the caller to assert against.
     */
    private static JDialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; ++i) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Depth-first search that also looks inside components that already matched.
     */
    private static void collect(Container c, Class<?> type, List<Component> found) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(k);
            }
            if (k instanceof Container) {
                collect((Container) k, type, found);
            }
        }
    }

    @Test
    public void toolsMenuItemShowsOptionsAndResult() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        try {
            final ViewPanel[] vp = new ViewPanel[1];
            final JMenuBar mb = new JMenuBar();
            // The frame is built and shown on the event thread, and invokeAndWait makes vp[0] and
            // the menu bar ready before the test goes on.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    frame = new JFrame("viewer");
                    vp[0] = new ViewPanel(frame, 2, null);
                    Properties p = new Properties();
                    p.put("rows", "1");
                    p.put("cols", "1");
                    vp[0].setProperties(p);
                    vp[0].addToolsMenu(mb, null);
                    frame.setJMenuBar(mb);
                    frame.getContentPane().add(vp[0]);
                    frame.setSize(400, 300);
                    frame.setVisible(true);
                }
            });
            JMenu tools = mb.getMenu(0);
            assertEquals("Elemental Analysis", tools.getItem(0).getText());
            // The molecule goes into cell 0 before the action fires, so the plugin has input.
            vp[0].setM(0, MolImporter.importMol("OC(=O)c1ccccc1"));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The action command is "plugin_" followed by the menu item's name.
                    vp[0].actionPerformed(new ActionEvent(vp[0], 0, "plugin_Elemental Analysis"));
                }
            });
            final JDialog options = dialog("Elemental Analysis Options");
            assertNotNull(options);
            // the manager runs the plugin only from a focused options pane
            for (int i = 0; i < 50 && !options.isFocused(); ++i) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        options.toFront();
                        options.requestFocus();
                    }
                });
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    List<Component> buttons = new ArrayList<Component>();
                    collect(options.getContentPane(), AbstractButton.class, buttons);
                    for (Component b : buttons) {
                        // Every button labelled OK is clicked.
                        if ("OK".equals(((AbstractButton) b).getText())) {
                            ((AbstractButton) b).doClick();
                        }
                    }
                }
            });
            // The exact-title match tells the result dialog apart from the "Options" dialog.
            JDialog result = dialog("Elemental Analysis");
            assertNotNull(result);
            List<Component> texts = new ArrayList<Component>();
            collect(result.getContentPane(), JTextComponent.class, texts);
            String shown = "";
            for (Component t : texts) {
                shown += ((JTextComponent) t).getText();
            }
            // Benzoic acid's formula, found in the concatenated text of all text components.
            assertTrue(shown, shown.contains("Formula = C7H6O2"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void documentSourceEndsAtItsRecordLimit() throws Exception {
        List<Object> docs = new ArrayList<Object>();
        docs.add(new beldetia.struc.MDocument(MolImporter.importMol("C")));
        docs.add(new beldetia.struc.MDocument(MolImporter.importMol("N")));
        // With a limit of 1 and two documents, one document is returned and then the source
        // reports its end.
        PluginMDocSource src = new PluginMDocSource(docs.iterator(), 1);
        assertNotNull(src.nextDoc());
        assertTrue(src.isEndReached());
    }
}
