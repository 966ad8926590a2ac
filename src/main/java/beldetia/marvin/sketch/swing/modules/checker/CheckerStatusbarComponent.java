package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.common.UserSettings;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The structure checker part of the sketcher's status bar: runs the checkers of the user's
 * checker configuration (or of the bundled default one) on the sketch's molecule and shows the
 * problems found, their count in the label and their descriptions in its tool tip.
 */
public class CheckerStatusbarComponent extends JPanel {
    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_CONFIGURATION =
            "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";

    private final UserSettings settings;
    private final JLabel label = new JLabel(" ");
    private CheckerRunnerImpl runner;
    private List<StructureCheckerResult> results;

    /**
     * Creates the component.
     * @param settings the user settings naming the checker configuration file
     */
    public CheckerStatusbarComponent(UserSettings settings) {
        super(new BorderLayout());
        this.settings = settings;
        add(label, BorderLayout.CENTER);
    }

    /**
     * Checks a molecule in the background; the label shows the result when the check ends.
     * A check still running is cancelled first.
     * @param mol the molecule
     */
    public synchronized void check(Molecule mol) {
        if (runner == null) {
            // Created on the first check, so the configuration is read only once for this
            // component.
            runner = new CheckerRunnerImpl(new XMLBasedConfigurationReader(openConfiguration()));
            // Any change of the "checking" property leads to the results being read.
            runner.addPropertyChangeListener("checking", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    checkFinished();
                }
            });
        }
        // A running check is cancelled before the runner gets the new molecule.
        if (runner.isChecking()) {
            runner.cancel();
        }
        runner.setMolecule(mol);
        // the check runs on a license thread started here, so it inherits this class's grant
        runner.check();
    }

    /**
     * Tells whether a check is running.
     * @return true while the checkers run
     */
    public synchronized boolean isChecking() {
        return runner != null && runner.isChecking();
    }

    /**
     * Gets the problems found by the last finished check.
     * @return the results, null before the first check ends
     */
    public synchronized List<StructureCheckerResult> getResults() {
        return results;
    }

    private InputStream openConfiguration() {
        String name = settings != null ? settings.getCheckerConfigFileName() : null;
        if (name != null) {
            // The configured name is looked up as a dot file. A missing file falls back to the
            // bundled configuration.
            File f = DotfileUtil.getDotFile("/" + name);
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                // fall back to the bundled configuration
            }
        }
        // Returns null if the bundled resource is absent.
        return CheckerStatusbarComponent.class.getResourceAsStream(DEFAULT_CONFIGURATION);
    }

    private void checkFinished() {
        final List<StructureCheckerResult> list;
        // Results are stored under the lock because the listener may run on another thread. The
        // label is changed only later, on the event dispatch thread.
        synchronized (this) {
            results = runner.getResultList();
            list = results;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showResults(list);
            }
        });
    }

    private void showResults(List<StructureCheckerResult> list) {
        // Null and empty results both show "No structure problems" in the panel's own color.
        if (list == null || list.isEmpty()) {
            label.setText("No structure problems");
            label.setForeground(getForeground());
            label.setToolTipText(null);
            return;
        }
        StringBuilder tip = new StringBuilder("<html>");
        for (StructureCheckerResult r : list) {
            tip.append(r.getDescription()).append("<br>");
        }
        tip.append("</html>");
        // A single problem shows its description; more show their count, e.g. "3 structure
        // problems". The tool tip lists every description.
        label.setText(list.size() == 1 ? list.get(0).getDescription()
                                       : list.size() + " structure problems");
        label.setForeground(Color.red);
        label.setToolTipText(tip.toString());
    }
}
