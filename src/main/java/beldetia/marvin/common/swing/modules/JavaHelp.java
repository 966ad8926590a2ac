/*
 * A callback-driven wrapper around JavaHelp for a MolPanel. "setMolPanel" must come before
 * "doJavaHelp", which builds the help set and broker once. The other tasks use the broker, so they
 * need that step to have succeeded.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.util.FindCodeBase;

import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.MainWindow;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JavaHelp implements CallbackIface {

    MolPanel molPanel = null;
    HelpSet helpSet = null;
    HelpBroker helpBroker = null;
    MainWindow mainWindow = null;

    public Object callback(String task, Object src) {
        if (task.equals("setMolPanel")) {
            molPanel = (MolPanel) src;
        } else if (task.equals("doJavaHelp")) {
            if (helpBroker == null) {
                // Built lazily and only once; later calls leave the existing broker in place.
                initJavaHelp();
            }
        } else if (task.equals("setDisplayed")) {
            // Re-targets the help window to the panel's current window before showing or hiding
            // it.
            updateActivationWindow();
            helpBroker.setDisplayed(Boolean.TRUE.equals(src));
        } else if (task.equals("setHelpID")) {
            helpBroker.setCurrentID(src.toString());
        } else if (task.equals("getHelpBroker")) {
            return helpBroker;
        } else if (task.equals("enableHelpOnButton")) {
            // src must be an Object array holding the component at index 0 and the help ID at
            // index 1.
            JComponent component = (JComponent) ((Object[]) src)[0];
            String helpID = ((Object[]) src)[1].toString();
            helpBroker.enableHelpOnButton(component, helpID, helpSet);
        }
        return null;
    }

    protected void initJavaHelp() {
        try {
            ClassLoader cl = JavaHelp.class.getClassLoader();

            URL url = null;

            // Under Web Start the help set is fetched as a resource through FindCodeBase, with a
            // leading slash; otherwise HelpSet.findHelpSet looks it up through this class's
            // loader.
            if (Environment.JAVAWEBSTART) {
                url = FindCodeBase.getResource(getClass(), "/" + molPanel.getHelpSetLocation());
            } else {
                url = HelpSet.findHelpSet(cl, molPanel.getHelpSetLocation());
            }
            helpSet = new HelpSet(null, url);
            helpBroker = helpSet.createHelpBroker();
            // Binds the help key on the panel to the "Sketch" help ID.
            helpBroker.enableHelpKey(molPanel, "Sketch", helpSet);
        } catch (Exception ex) {
            // Any failure is only printed, and the broker stays as it was before the call.
            System.err.println("API Help Set not found");
        }
    }

    private void updateActivationWindow() {
        if (helpBroker instanceof DefaultHelpBroker) {
            ((DefaultHelpBroker) helpBroker).setActivationWindow(
                SwingUtilities.getWindowAncestor(molPanel));
        }
    }
}
