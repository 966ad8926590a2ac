/*
 * Exports a module's configuration through the GUI and checks that giving the export an existing
 * file's name without its extension brings up a confirmation question before anything is written.
 * The export action runs later on the event thread. The test thread then polls the open windows to
 * find the file chooser, fills it in and approves it on the event thread. It then finds the
 * question, answers no and checks that the file still holds its old text. The dialogs are modal,
 * so each step must wait for the next dialog to show up before it can act on it.
 */
package beldetia.marvin.uif.dialog.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration list of the GUI configuration dialog: exporting a configuration to a file.
 * Needs a display (e.g. Xvfb); skipped when headless.
 */
public class ConfigurationModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The component of a dialog shown within 5 s, or null. */
    private static <T> T waitForDialog(Class<T> type) throws InterruptedException {
        // Polls 50 times with a 100 ms sleep, giving about 5 s. A dialog counts only if it is
        // showing and the first component of its content pane has the wanted type, so a hidden or
        // closed dialog is passed over.
        for (int i = 0; i < 50; ++i) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                    return type.cast(((JDialog) w).getContentPane().getComponent(0));
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void exportingToANameWithoutExtensionAsksBeforeOverwritingTheFile() throws Exception {
        // Swing dialogs cannot be created without a display, so the test is skipped instead of
        // failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The file gets known content so that any overwrite would show up in the final assertion.
        File existing = tmp.newFile("mine.xml");
        Files.write(existing.toPath(), "keep".getBytes());
        ModuleConfiguration configuration = new ModuleConfiguration();
        configuration.addRegistry(new DefaultGUIRegistry("default", "Default"), true);
        GUIModule module = new GUIModule();
        module.setConfiguration(configuration);
        final ConfigurationModel model = new ConfigurationModel(module, null);
        // The export opens a modal chooser that blocks the thread it runs on, so it goes to the
        // event thread with invokeLater and the test thread stays free to drive the dialog.
        SwingUtilities.invokeLater(() -> model.getExportAction().actionPerformed(null));
        final JFileChooser chooser = waitForDialog(JFileChooser.class);
        // Selecting and approving run on the event thread, as Swing requires. Approving closes the
        // chooser and lets the export go on to the overwrite check.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File(tmp.getRoot(), "mine"));
            chooser.approveSelection();
        });
        // A null result here means no question appeared within the polling time; the assertion
        // below reports that case.
        final JOptionPane question = waitForDialog(JOptionPane.class);
        try {
            assertNotNull("asked before overwriting mine.xml", question);
            // Setting the pane's value to NO_OPTION answers the question as a click would, which
            // closes its dialog.
            SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.NO_OPTION));
            // Gives the export time to finish after the answer before the file is read.
            Thread.sleep(300);
            assertEquals("keep", new String(Files.readAllBytes(existing.toPath())));
        } finally {
            // Disposes every window even when an assertion fails, so no dialog is left open to
            // block or confuse later tests.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            });
        }
    }
}
