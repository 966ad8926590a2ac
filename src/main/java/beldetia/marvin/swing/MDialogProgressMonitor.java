package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A progress monitor shown in a small dialog with a progress bar and a Cancel
 * button. With more than one level, {@link #getChild()} gives the monitor of
 * the sub-task, shown as a second bar in the same dialog.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String title;
    private final int levels;
    /**
     * Dialog, cancel flag, start time and popup times are read from the root for every level.
     */
    private final MDialogProgressMonitor root;
    private final int level;

    private JDialog dialog;
    private final JProgressBar bar = new JProgressBar();
    private final JLabel label = new JLabel(" ");
    /**
     * Set on the event thread by Cancel and read by the task's thread through isCanceled.
     */
    private volatile boolean canceled = false;
    private MDialogProgressMonitor child;
    private int maximum = 100;
    private int minimum = 0;
    private long started;
    private int millisToDecideToPopup = 0;
    private int millisToPopup = 0;

    /**
     * Creates a one-level monitor.
     * @param parent the component the dialog belongs to, or null
     * @param title the dialog title
     */
    public MDialogProgressMonitor(Component parent, String title) {
        this(parent, title, 1);
    }

    /**
     * Creates a monitor of several levels.
     * @param parent the component the dialog belongs to, or null
     * @param title the dialog title
     * @param levels the number of nested tasks shown
     */
    public MDialogProgressMonitor(Component parent, String title, int levels) {
        this(parent, title, levels, null, 0);
    }

    private MDialogProgressMonitor(Component parent, String title, int levels,
                                   MDialogProgressMonitor root, int level) {
        this.parent = parent;
        this.title = title;
        this.levels = levels;
        // The top monitor is its own root.
        this.root = root != null ? root : this;
        this.level = level;
    }

    public void initProgressMonitor(final String text, final int min, final int max) {
        // The range is kept on the calling thread for isPopupDue and getMaximum; the bar is
        // updated later on the event thread.
        maximum = max;
        minimum = min;
        started = System.currentTimeMillis();
        runOnEDT(new Runnable() {
            public void run() {
                bar.setMinimum(min);
                bar.setMaximum(max);
                bar.setValue(min);
                label.setText(text != null ? text : " ");
                // With both times left at 0, the dialog shows as soon as the task starts.
                if (root.millisToDecideToPopup <= 0 && root.millisToPopup <= 0) {
                    root.showDialog();
                }
            }
        });
    }

    /**
     * Sets how long the task runs before the monitor decides whether to show its dialog.
     * @param millis the time in milliseconds
     */
    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
    }

    /**
     * Sets how long a task must be expected to take for the dialog to be shown.
     * @param millis the time in milliseconds
     */
    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
    }

    /**
     * Tells whether the dialog is due: the deciding time has passed and the whole task, as
     * estimated from the progress so far, takes at least the popup time.
     */
    private boolean isPopupDue(int value) {
        // Elapsed time counts from the root's start, while minimum and maximum are this level's.
        long elapsed = System.currentTimeMillis() - root.started;
        if (elapsed < root.millisToDecideToPopup) {
            return false;
        }
        // E.g. 2000 ms elapsed at 25 of 0..100 expects 2000 * 100 / 25 = 8000 ms; at or below the
        // minimum the estimate is unbounded, so the dialog is due once the deciding time has
        // passed.
        long expected = value > minimum ? elapsed * (maximum - minimum) / (value - minimum) : Long.MAX_VALUE;
        return expected >= root.millisToPopup;
    }

    public boolean setProgressValue(final int value) {
        // Decided on the calling thread, and only while the root has no dialog.
        final boolean due = root.dialog == null && isPopupDue(value);
        runOnEDT(new Runnable() {
            public void run() {
                // A value already at the maximum shows no dialog, so a finished task does not open
                // one.
                if (due && value < bar.getMaximum()) {
                    root.showDialog();
                }
                bar.setValue(value);
                // Only the root's own maximum closes the dialog; sub-tasks reaching theirs do not.
                if (root == MDialogProgressMonitor.this && value >= bar.getMaximum()
                        && dialog != null) {
                    dialog.dispose();
                    // Cleared so that a later start can show a new dialog.
                    dialog = null;
                }
            }
        });
        // False once canceled tells the task to stop.
        return !isCanceled();
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(final int max) {
        maximum = max;
        runOnEDT(new Runnable() {
            public void run() {
                bar.setMaximum(max);
            }
        });
    }

    public boolean isCanceled() {
        return root.canceled;
    }

    /**
     * Returns the monitor of the sub-task, or null on the last level.
     */
    public synchronized MProgressMonitor getChild() {
        // E.g. levels 2 gives the root at level 0 and one child at level 1, whose getChild is
        // null.
        if (level + 1 >= levels) {
            return null;
        }
        if (child == null) {
            // Made once and shared with the same root; the lock makes concurrent callers get the
            // same child.
            child = new MDialogProgressMonitor(parent, title, levels, root, level + 1);
        }
        return child;
    }

    public int getLevel() {
        return level;
    }

    public boolean isDialogVisible() {
        return root.dialog != null && root.dialog.isVisible();
    }

    public MProgressMonitor newInstance() {
        return new MDialogProgressMonitor(parent, title, levels);
    }

    private void showDialog() {
        // Headless, no dialog is shown, the bars still count and the task cannot be canceled.
        if (dialog != null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        // A window parent owns the dialog itself; getWindowAncestor would give the window above
        // it.
        if (parent instanceof Window) {
            owner = (Window) parent;
        }
        dialog = new JDialog(owner, title);
        JPanel bars = new JPanel(new java.awt.GridLayout(0, 1, 4, 4));
        bars.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // Creates the children down to the last level, one label and bar each.
        for (MDialogProgressMonitor m = this; m != null; m = (MDialogProgressMonitor) m.getChild()) {
            bars.add(m.label);
            bars.add(m.bar);
        }
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // showDialog runs only on the root, so this sets the flag every level reads.
                canceled = true;
                dialog.dispose();
            }
        });
        JPanel south = new JPanel();
        south.add(cancel);
        dialog.getContentPane().add(bars, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private static void runOnEDT(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the update runs at once; from other threads it is queued and may
            // show after the call returns.
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
