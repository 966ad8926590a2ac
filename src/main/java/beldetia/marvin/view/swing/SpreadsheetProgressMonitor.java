package beldetia.marvin.view.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

public class SpreadsheetProgressMonitor implements MProgressMonitor {

    protected boolean cancel = false;
    private JProgressBar progressBar;
    private int minimum = 0;
    private int maximum = 0;

    private int prevScaledProgress;
    private long initialTime;
    private long prevTime;
    private long firstTimeWithTooHighPrec;
    private boolean decreasePrec;
    /**
     * factor is 10^precision, and actualProgress is the fraction done times factor. For example,
     * at factor 10^9 and half done, it is 500000000.
     */
    private long factor = 1000000000;
    private int precision = 7;
    private boolean started;
    private boolean foundFactor; //precision is found

    private static final NumberFormat HOURFMT;
    private static final NumberFormat MINFMT;
    private static final NumberFormat SECFMT = NumberFormat.getIntegerInstance(Locale.US);
    private static final NumberFormat MINFMT_LONG;
    

    static {
       
        SECFMT.setMinimumIntegerDigits(2);
        MINFMT = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT.setMinimumIntegerDigits(2);
        HOURFMT = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT_LONG = NumberFormat.getIntegerInstance(Locale.US);
        MINFMT_LONG.setMinimumIntegerDigits(2);
    }

    /**
     * Constructor that creates a progress monitor.
     * @param progBar the JProgressBar used for the view the progress.
     */
    public SpreadsheetProgressMonitor(JProgressBar progBar) {
        progressBar = progBar;
    }

    /**
     * This method is called at the begginng of the task handled (loading, saving,...).
     * @param taskName the task name
     * @param min the starting value.
     * @param max the maximum value.
     */
    public void initProgressMonitor(String taskName, int min, int max) {
        prevScaledProgress = -1;
        minimum = min;
        maximum = max;
        if (progressBar != null) {
            progressBar.setStringPainted(true);
            progressBar.setMinimum(min);
            progressBar.setMaximum(max);
        }
        started = false;
        foundFactor = false;
        decreasePrec = false;
        initialTime = System.currentTimeMillis();
    }

    /**
     * Notifies the progress monitor of a proceeding.
     * @param value the new value of the progress.
     * @return true if the task was not canceled.
     */
    public boolean setProgressValue(int value) {
        cancel = isCanceled();
        if (progressBar == null) {
            return !cancel;
        }

        progressBar.setValue(value);

        if (!started) {
            progressBar.setString(""); //clearing text of previous step
        }

        // With no range (maximum <= minimum), progress counts as complete.
        int actualProgress = (maximum > minimum) ? (int)(factor*(value - minimum)/(maximum - minimum)) : (int)factor;
        //no repaint if the precision is the same (for performance).
        if (actualProgress != prevScaledProgress || !foundFactor) {
            long act = System.currentTimeMillis();
            if (started) {
                // Bar text updates closer than 100 ms apart count as too frequent; factor 10 is
                // the floor.
                if (act - prevTime < 100 && factor != 10) { //too many repaints, so must decrease the precision.
                    // Precision drops one digit only after updates have stayed too frequent for
                    // over 500 ms.
                    if (decreasePrec && act - firstTimeWithTooHighPrec > 500 ) {
                        //decreasing the precision after a minimum time.
                        precision--;
                        factor = factor/10;
                        // prevScaledProgress is rescaled to the new factor so the next comparison
                        // uses the same units.
                        prevScaledProgress = prevScaledProgress / 10;
                        decreasePrec = false;
                    } else {
                        if (!decreasePrec) {
                            decreasePrec = true;
                            firstTimeWithTooHighPrec = act;
                        }
                        prevScaledProgress = actualProgress;
                        prevTime = act;
                    }
                } else if (act - prevTime > 1000 && factor != 1000000000) { //too less repaints, so must increase the precision.
                    precision++;
                    factor = factor * 10;
                    prevScaledProgress = prevScaledProgress / 10;
                    actualProgress *= 10;
                    progressBar.setString(message((double)actualProgress/factor, precision, act));
                    prevScaledProgress = actualProgress;
                    prevTime = act;
                } else {
                    foundFactor = true;
                    progressBar.setString(message((double)actualProgress/factor, precision, act));
                    prevScaledProgress = actualProgress;
                    prevTime = act;
                }
            } else {
                started = true;
                prevScaledProgress = actualProgress;
                prevTime = act;
            }

        }
        // in all cases, cancel and complete, kill progress bar
        if (value == maximum || cancel) {
            progressBar.setValue(0);
            progressBar.setString("");
            prevScaledProgress = -1;
        }

        return !cancel;
    }

    /**
     * Gets the maximum value of the progress.
     * @return the maximum value.
     */
    public int getMaximum() {
        return maximum;
    }

    /**
     * Sets the maximum value of the progress.
     * @param maxim the maximum value.
     */
    public void setMaximum(int maxim) {
        maximum = maxim;
        if (progressBar != null) {
            progressBar.setMaximum(maxim);
        }
    }

    /**
     * Sets the canceled state that reflects to progressBar.
     * @param canceled if the task was canceled.
     */
    public void setCanceled(boolean canceled){
        cancel = canceled;
    }
    /**
     * Gets the state of the progress.
     * @return true if the operation was canceled.
     */
    public boolean isCanceled() {
        return cancel;
    }

    public MProgressMonitor getChild() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    /**
     * If this monitor displays the progress dialog.
     * @return true if the dialog is visible.
     */
    public boolean isDialogVisible() {
        return false;
    }

    /**
     * Creates a new progress monitor.
     * @return always null.
     */
    public MProgressMonitor newInstance() {
        return null;
    }

    /**
     * The estimated total is the elapsed time divided by the fraction done. For example, 30 s at
     * 0.25 gives about 120 s total and 90 s left.
     */
    private String message(double value, int precision, long act) {
        StringBuffer ret = new StringBuffer();
        ret.append(formatPercent(100.*value, precision));
        int elapsedSec = -1;
        long elapsed = act - initialTime;
        if (value != 0) {
            elapsedSec = (int) Math.round(((double)elapsed)/(1000*value));
        }
        // No time is shown until some progress exists and the estimate rounds to at least one
        // second.
        if (elapsedSec > 0) {
            if (value != 1) {
                ret.append("  ETA: ");
                // Hours are forced on both times when the total reaches an hour, so the two line
                // up.
                boolean withHours = elapsedSec >= 3600;
                ret.append(formatTime(elapsedSec - (int)(elapsed/1000), withHours)); 
                ret.append("  (total ~ ");
                ret.append(formatTime(elapsedSec, withHours));
                ret.append(')');
            } else {
                ret.append(' ');
                ret.append(formatTime(elapsedSec, false));
            }
        }

        return ret.toString();
    }

    private static String formatPercent(double value, int precision) {
        StringBuffer sb = new StringBuffer("##0");
        if (precision > 0) {
            sb.append('.');
        }
        for (int i = 0; i < precision; i++) {
            sb.append('0');
        }
        DecimalFormat df = new DecimalFormat(sb.toString());
        return df.format(value) + "%";
    }

    /**
     * With hours, the form is h:mm:ss, e.g. 3725 gives 1:02:05. Without, it is mm:ss with
     * unbounded minutes, e.g. 125 gives 02:05.
     */
    public String formatTime(int seconds, boolean forceHours) {
        int minutes = seconds / 60;
        int sec = seconds - 60*minutes;
        int hours = minutes / 60;
        if (forceHours || seconds >= 3600) {
            StringBuffer ret = new StringBuffer();
            ret.append(HOURFMT.format(hours));
            ret.append(':');
            ret.append(MINFMT.format(minutes%60));
            ret.append(':');
            ret.append(SECFMT.format(sec));
            return ret.toString();
        } else {
            return MINFMT_LONG.format(minutes)
                    + ':' + SECFMT.format(sec);
        }
    }

}
