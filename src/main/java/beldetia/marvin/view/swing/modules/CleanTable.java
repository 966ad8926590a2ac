package beldetia.marvin.view.swing.modules;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;

/**
 * Runs on its own thread once callback starts it, walking the table cells and reporting progress.
 */
public class CleanTable extends Thread implements CallbackIface {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    private int cleandim;

    //~ Methods ----------------------------------------------------------------

    /**
     * Takes the view panel and the clean dimension from the parameter array
     * and starts the thread.
     *
     * @param message message
     * @param param   array of the view panel and the clean dimension
     *
     * @return null
     */
    public Object callback(String message, Object param) {
        // param must be an Object[] holding a ViewPanel and an Integer; any other shape throws
        // ClassCastException.
        Object[] args = (Object[])param;
        viewPanel = (ViewPanel)args[0];
        cleandim = ((Integer)args[1]).intValue();
        // A Thread can be started only once, so a second callback on the same instance throws
        // IllegalThreadStateException.
        start();

        return null;
    }

    /**
     * Steps through the table cells, showing the progress.
     */
    public void run() {
        MProgressMonitor pm = null;

        int last = viewPanel.getMolCount();
        int i = last;

        // The progress dialog is shown only for more than one molecule; with zero or one, pm stays
        // null and every progress step is skipped.
        if (last > 1) {
            pm = new MDialogProgressMonitor(viewPanel,
                    "Cleaning molecule table", (cleandim == 3) ? 2 : 1);
            pm.initProgressMonitor("~%k of %M cells cleaned", 0, last);
        }

        try {
            boolean cancel = false;

            // i is refreshed inside the body, so the bound tracks the current count. A cancel
            // takes effect only at the next check.
            for (int j = 0; j < i && !cancel; j++) {
                if (pm != null) {
                    pm.setProgressValue(j);

                    if (pm.isCanceled()) {
                        cancel = true;
                    }
                }

                // the table may grow while cleaning
                i = viewPanel.getMolCount();

                // last is never updated, so once the count has changed, setMaximum is called again
                // on every later pass.
                if ((i != last) && (pm != null)) {
                    pm.setMaximum(i);
                }
            }

            if (pm != null) {
                pm.setProgressValue(pm.getMaximum());
            }
        } catch (SecurityException ex) {
            viewPanel.getErrorDisplay().firewallError(ex, null);

            return;
        } catch (Throwable e) {
            viewPanel.getErrorDisplay().error("Error in module Clean" +
                cleandim + "D", e);

            return;
        } finally {
            // Runs after a cancel or an error too, leaving the monitor at the last known cell
            // count.
            if (pm != null) {
                pm.setProgressValue(i);
            }
        }
    }
}
