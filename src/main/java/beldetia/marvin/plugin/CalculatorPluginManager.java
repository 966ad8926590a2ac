package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Manages calculator plugin applications requested by an associated MolPanel.
 * Only the "runPlugin" call is handled.
 */
public class CalculatorPluginManager implements CallbackIface {

    private static final String lineSep = System.getProperty("line.separator");

    private MolPanel mpan = null;
    private PluginFactory factory = null;
    private Properties parameters = new Properties();

    public CalculatorPluginManager(PluginFactory factory, MolPanel mpan) {
        this.factory = factory;
        this.mpan = mpan;
        factory.setOKActionListener(mpan);
        factory.setParentComponent(mpan);
    }

    private void error(String msg, Throwable e) {
        mpan.getErrorDisplay().error(msg, e);
    }

    public Object callback(String request, Object param) {
        if (request.equals("runPlugin")) {
            // arguments: plugin key, molecule, cell index and optional license environment
            Object[] args = (Object[])param;
            String key = (String)args[0];
            runPlugin(factory.getPluginIndex(key), (Molecule)args[1], ((Integer)args[2]).intValue(), args.length > 3? (String)args[3] : "");
        }
        return null;
    }

    /**
     * Two-phase call: a first request with the options pane hidden or unfocused only brings it up
     * and returns; the plugin runs on a later request, when the pane already has the focus.
     */
    private void runPlugin(int pindex,  Molecule mol, int cellIndex, String licenseEnvironment) {
        CalculatorPluginDisplay display = null;
        OptionsPane pane =  null;
        try {
            pane = factory.getOptionsPane(pindex);
            // the options pane is shown first; the plugin runs only when it is already visible and focused
            if (pane != null && (!pane.isVisible() || !pane.isFocused())) {
                showOptionsPane(pane);
                return;
            }
        } catch (PluginException e) {
            // A failure to get the pane is only reported; the run still goes on with a null pane,
            // so the plugin then runs without options.
            error("Cannot get OptionsPane: " + factory.getKey(pindex), e.getException());
        }
        try {
            if (pane != null) {
                showOptionsPane(pane);
            }
            // A null molecule only shows the pane, with no run and no display to clear.
            if (mol != null) {
                display = factory.getDisplay(pindex);
                CalculatorPlugin plugin = display.getPlugin();
                plugin.setLicenseEnvironment(licenseEnvironment);
                display.setCellIndex(cellIndex);
                if (pane != null) {
                    // Pane values are copied into the shared parameters field, so settings from
                    // earlier runs stay in it unless the pane overwrites them.
                    pane.getParameters(parameters);
                    // Actions stay disabled during the run to block a second start; the finally
                    // block always enables them again, even after an error.
                    pane.setActionsEnabled(false);
                }
                runPlugin(parameters, plugin, display, mol);
            }
        } catch (LicenseException e) { // license check by plugin's constructor
            error(e.getMessage(), e);
        } catch (RuntimeException e) { // unchecked exceptions thrown by plugin
            // The line separator is added only when there is a message, so no empty trailing line
            // is shown.
            String message = (e.getMessage() != null) ? lineSep + e.getMessage() : "";
            error("Cannot run plugin: " + factory.getMenu(pindex) + message, e);
        } catch (PluginException e) {
            error("Cannot run plugin: " + factory.getMenu(pindex) + lineSep + e.getMessage() , e.getException());
        } finally {
            // The display is cleared even after a failure, so no partial results are carried into
            // the next run.
            if (display != null) {
                display.clear();
            }
            if (pane != null) {
                pane.setActionsEnabled(true);
            }
        }
    }

    private void showOptionsPane(final OptionsPane pane) {
        // Swing components may only be touched on the event dispatch thread; from other threads
        // the showing is queued, so the pane may appear after this method returns.
        if (SwingUtilities.isEventDispatchThread()) {
            showOptionsPaneImpl(pane);
        } else {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        showOptionsPaneImpl(pane);
                    }
                }
            );
        }
    }

    private void showOptionsPaneImpl(OptionsPane pane) {
        // A hidden pane may have missed look-and-feel changes, so its tree is refreshed and
        // resized before showing.
        if (! pane.isShowing()) { // update UI of invisible panel when showing
            SwingUtilities.updateComponentTreeUI(pane);
            pane.pack();
        }
        pane.setVisible(true);
        pane.toFront();
    }

    /**
     * Performs the plugin operation on the given molecule, according to the
     * given parameters.
     * @param properties parameters to be set ... may be null
     * @param plugin the plugin object to be executed
     * @param display the display associated with the plugin
     * @param mol the molecule arriving at the plugin
     * @exception PluginException if any exception has been thrown during the execution of the plugin
     */
    private void runPlugin(Properties properties, CalculatorPlugin plugin, CalculatorPluginDisplay display, Molecule mol) throws PluginException {
        if (properties != null) {
            plugin.setParameters(properties);
            display.setParameters(properties);
        }
        plugin.setProgressMonitor(display.getProgressMonitor(display.getParent()));
        boolean success = false;
        // A plugin that cannot handle several fragments is run once for each fragment; the
        // reaction arrow is passed on first because splitting into fragments loses the reaction
        // layout.
        if (! plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            if (mol.isReaction()) {
                display.setReactionArrow(RxnMolecule.getReaction(mol).getReactionArrow());
            }
            Molecule[] frags = mol.convertToFrags();
            for (int i = 0; i < frags.length; i++) {
                runPlugin(plugin, display, frags[i]);
                if (! display.isMultipleDisplay()) {
                     // Each fragment's result gets its own window, shifted by the fragment index;
                     // one successful fragment is enough to count as success.
                     success |= displayResult(display, plugin.isOK(), i);
                }
            }
            if (display.isMultipleDisplay()) { // results of all fragments are shown together
                // Combined display: fragment results are stored in turn and shown once at the end,
                // whatever isOK gave for each fragment.
                success = displayResult(display, true, 0); // OK constant is passed
            }
        } else {
            runPlugin(plugin, display, mol);
            success = displayResult(display, plugin.isOK(), 0);
        }
        // An error is shown only when no result component was found.
        if (! success) {
            displayError(display);
        }
    }

    private void runPlugin(CalculatorPlugin plugin, CalculatorPluginDisplay display, Molecule mol) throws PluginException {
        // An unsuitable molecule fails here with PluginException, before any state is set.
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol, true, false);
        boolean result = plugin.run();
        if (result) {
            // Only successful runs are stored, so with combined display the failed fragments are
            // left out.
            display.store();
        }

        // In demo mode the license panel is shown after each run, once for each fragment in the
        // loop.
        if (LicenseHandler.getInstance().isDemoModePluginOnly(plugin.getProductName())) {
            // shows licensing information panel in demo mode
            JPanel panel = LicenseManagerGUI.getLicenseEvaluationPanel(plugin.getProductName());
            JOptionPane.showMessageDialog(mpan, panel, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void displayError(CalculatorPluginDisplay display) throws PluginException {
        displayResult(display.getParameterPanel().getComponent(), display.getRemark(), display.getErrorComponent(), display.getTitle(), 0);
    }

    private boolean displayResult(CalculatorPluginDisplay display, boolean ok, int count) throws PluginException {
        Component comp = null;
        if (ok) {
            comp = display.getResultComponent();
            displayResult(display.getParameterPanel().getComponent(), display.getRemark(), comp, display.getTitle(), count);
            display.clear();
        } else {
            display.pop();
        }
        // Success means a result component exists; a failed run pops the display and returns
        // false.
        return comp != null;
    }

    /**
       Displays result of the plugin execution. A remark, if present, is
       shown as a warning first. The result component is then shown
       depending on its type:
       <ul>

       <li>JOptionPane: a dialog is created from it with the given title.</li>

       <li>JDialog or JFrame: it is shifted by the offset and made visible.</li>

       <li>Otherwise: it is added to a new dialog located relative to the
       parent component. Exceptions during this are ignored.</li>

       </ul>

       @param parent the parent component
       @param remark the remark to show as a warning, may be null
       @param comp the result component, may be null
       @param title the title of the dialog
       @param offset the shift of the result window in 30 pixel steps
    */
    private void displayResult(Component parent, String remark, Component comp, String title, int offset) throws PluginException {
        if (remark != null) {
            JOptionPane.showMessageDialog(parent, remark, "Warning", JOptionPane.WARNING_MESSAGE);
        }
        if (comp == null) {
            return;
        }
        if (comp instanceof JOptionPane) {
            JDialog dialog = (((JOptionPane)comp).createDialog(parent, title));
            dialog.setVisible(true);
            dialog.toFront();
        } else if ((comp instanceof JDialog) || (comp instanceof JFrame)) {
            // Each step moves the window 30 pixels right and 30 down; offset 2 gives a 60 pixel
            // shift, so fragment windows do not fully overlap.
            if (offset > 0) {
                Point origin = comp.getLocation();
                comp.setLocation(origin.x + offset * 30, origin.y + offset * 30);
            }
            comp.setVisible(true);
        } else {
            try {
                Dialog resultDialog = null;
                // The dialog is owned by the nearest dialog, else the nearest frame, else nobody,
                // so it stays in front of the window it belongs to.
                Dialog d = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
                if (d != null) {
                    resultDialog = new JDialog(d);
                } else {
                    Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
                    if (f != null) {
                        resultDialog = new JDialog(f);
                    } else {
                        resultDialog = new JDialog();
                    }
                }
                resultDialog.setTitle(title);
                ((JDialog)resultDialog).getContentPane().add(comp);
                resultDialog.pack();
                resultDialog.setLocationRelativeTo(parent);
                // The shift here moves the component inside the dialog, not the dialog.
                if (offset > 0) {
                    Point origin = comp.getLocation();
                    comp.setLocation(origin.x + offset * 30, origin.y + offset * 30);
                }
                resultDialog.setVisible(true);
                resultDialog.toFront();
            } catch (Exception e) {
            } // ignore exception
        }
    }
}
