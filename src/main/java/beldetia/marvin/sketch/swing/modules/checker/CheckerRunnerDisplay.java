/*
 * Runs the configured structure checkers over the sketch's molecule and shows a modal progress
 * dialog while they work. start() launches the check, spawns a helper thread and waits on this
 * object's monitor. The helper sleeps briefly and then does one of two things: it starts a Swing
 * timer that polls the runner and refreshes the progress bar, or it calls stop() because checking
 * already ended. stop() collects the results and closes the dialog when problems were found or the
 * user canceled; otherwise it switches the dialog to a "valid" message with a Close button. The
 * dialog, runner and widgets are built lazily and shared by all these paths, and the runMode and
 * canceled flags decide which outcome applies.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CheckerRunnerDisplay {
	private static final String IN_PROGRESS_MESSAGE = "Structure checking in progress, please wait...";
	private static final String NO_PROBLEM_FOUND_MESSAGE = "The document appears to be valid.";
	private static final String DIALOG_TITLE = "Structure Checker";

	protected JPanel mainPanel = null;
	protected JProgressBar progressBar = null;
	protected JButton closeButton = null;
	protected JLabel messageLabel = null;
	protected JDialog dialog = null;
	protected HierarchyListener hierarchyListener = null;

	protected final SketchPanel sketch;
	protected List<StructureCheckerResult> resultList = null;
	protected CheckerRunner runner = null;
	/**
	 * True while a check is running; stop() sets it false when a finished check produced no
	 * problems, which turns the dialog into a confirmation with a Close button.
	 */
	protected boolean runMode = true;
	/**
	 * Set by the Cancel button, by closing the window or by the dialog ceasing to show; when set,
	 * stop() discards the results so getResult() returns null.
	 */
	protected boolean canceled = false;

	protected static final int PROGRESS_CHECK_DELAY = 500;
	protected static final int PROGRESS_CHECK_INTERVAL = 200;

	protected Runnable dialogDisplayerRunnable = null;
	/**
	 * Fires every 200 ms once the helper thread starts it; each tick updates the progress bar, or
	 * calls stop() once the runner is no longer checking.
	 */
	protected final Timer progressCheckTimer = new Timer(PROGRESS_CHECK_INTERVAL, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			progressCheckPerformed();
		}
	});

	public CheckerRunnerDisplay(final SketchPanel sketch) {
		this.sketch = sketch;
	}

	/*
	 * The displayer thread wakes this one up either when checking has
	 * already finished or when the progress dialog has to be shown.
	 */
	public synchronized void start() {
		getRunner().setMolecule(sketch.getMol());
		canceled = false;
		// Runs before check() so the label, bar and button already show the in-progress state if
		// the dialog opens.
		setRunMode(true);
		getRunner().check();
		// The helper synchronizes on this object, so it can only proceed once wait() below
		// releases the monitor.
		new Thread(getDialogDisplayerRunnable()).start();

		try {
			wait();
		} catch (InterruptedException ie) {

		}

		// Here the runner has finished but no mode switch has happened, as when the helper's
		// stop() found problems; calling stop() again re-collects the same results and repeats
		// that outcome.
		if (runMode && !getRunner().isChecking()) {
			stop();
		}
		// The modal dialog is shown either to track a running check or to confirm that nothing was
		// found; setVisible(true) blocks until the dialog is disposed.
		if (getRunner().isChecking() || !runMode) {
			getDialog().setVisible(true);
		}
	}

	/**
	 * Null before any run, after a cancel, or if the runner gave no list; otherwise the list
	 * collected by the last stop().
	 */
	public List<StructureCheckerResult> getResult() {
		return resultList;
	}

	/**
	 * Built once from the configuration on first use and reused across runs until resetRunner()
	 * drops it; createRunner returns null when no configuration could be read.
	 */
	public CheckerRunner getRunner() {
		if (runner == null) {
			runner = createRunner(sketch);
		}
		return runner;
	}

	/**
	 * Cancels any running check and makes the next getRunner() read the configuration again.
	 */
	public synchronized void resetRunner() {
		if (runner != null) {
			runner.cancel();
		}
		runner = null;
	}

	protected void setRunMode(final boolean mode) {
		runMode = mode;
		getCloseButton().setText(mode ? "Cancel" : "Close");
		getProgressBar().setVisible(mode);
		getMessageLabel().setText(mode ? IN_PROGRESS_MESSAGE : NO_PROBLEM_FOUND_MESSAGE);
	}

	/**
	 * Reached from start(), the helper thread, the timer, the Close button and the hierarchy
	 * listener, so it has to tolerate repeated calls; the final notify() releases start() if it is
	 * still waiting.
	 */
	protected synchronized void stop() {
		if (getRunner() != null && getRunner().isChecking()) {
			getRunner().cancel();
		}

		if (progressCheckTimer != null) {
			progressCheckTimer.stop();
		}

		resultList = getRunner().getResultList();

		// Problems found, or a cancel, close the dialog; an empty or null list without a cancel
		// keeps it open showing the "valid" message.
		if ((resultList != null && !resultList.isEmpty()) || canceled) {
			if (canceled) {
				resultList = null;
			}
			hideDialog();
		} else {
			/* no problems found */
			setRunMode(false);
		}

		notify();
	}

	protected Runnable getDialogDisplayerRunnable() {
		if (dialogDisplayerRunnable == null) {
			dialogDisplayerRunnable = new Runnable() {
				@Override
				public void run() {
					// Sleeping while holding the monitor works because start() has released it in
					// wait(); the finally block settles the outcome even if the sleep is
					// interrupted.
					synchronized (CheckerRunnerDisplay.this) {
						try {
							Thread.sleep(PROGRESS_CHECK_DELAY);
						} catch (InterruptedException ie) {

						} finally {
							// If the check is still running after 500 ms, the polling timer starts
							// and start() is woken to show the dialog; otherwise stop() settles
							// the result and wakes it.
							if (getRunner().isChecking()) {
								progressCheckTimer.start();
								CheckerRunnerDisplay.this.notify();
							} else {
								CheckerRunnerDisplay.this.stop();
							}
						}
					}
				}
			};
		}
		return dialogDisplayerRunnable;
	}

	protected void hideDialog() {
		if (dialog != null) {
			// The listener is removed before dispose, so hiding the dialog here does not trigger
			// it and mark the run as canceled.
			dialog.removeHierarchyListener(getHierarchyListener());
			dialog.dispose();
			dialog = null;
		}
	}

	protected static CheckerRunner createRunner(final SketchPanel panel) {
		CheckerRunnerImpl runner = null;
		ConfigurationReader reader = createReader(panel);
		if (reader != null) {
			runner = new CheckerRunnerImpl(reader);
		}
		return runner;
	}

	/**
	 * Opens the user's configuration file, named in the user settings, under the dotfile
	 * directory, and falls back to the default XML bundled as a class-path resource when that file
	 * does not exist; returns null if neither can be opened.
	 */
	protected static ConfigurationReader createReader(final SketchPanel panel) {
		XMLBasedConfigurationReader reader = null;
		InputStream is = null;

		File configFile = DotfileUtil.getDotFile("/" + panel.getUserSettings().getCheckerConfigFileName());

		try {
			is = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			// try to load the default configuration
			is = CheckerRunnerDisplay.class.getResourceAsStream("/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml");
		}

		if (is != null) {
			// load configuration file
			reader = new XMLBasedConfigurationReader(is);
		}

		return reader;
	}

	protected HierarchyListener getHierarchyListener() {
		if (hierarchyListener == null) {
			hierarchyListener = new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					// Reacts only when the dialog stops showing; any hiding other than through
					// hideDialog counts as a cancel.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
						if ((e.getSource() instanceof Window) && (!((Window) e.getSource()).isShowing())) {
							canceled = true;
							stop();
							hideDialog();
						}
					}
				}
			};
		}
		return hierarchyListener;
	}

	protected String getDialogTitle() {
		return DIALOG_TITLE;
	}

	protected JDialog getDialog() {
		if (dialog == null) {
			dialog = DialogFactory.createDialog(SwingUtilities.getWindowAncestor(sketch), getDialogTitle());

			dialog.addHierarchyListener(getHierarchyListener());

			dialog.setContentPane(getMainPanel());
			if (dialog instanceof DialogFactory.CustomDialog) {
				((DialogFactory.CustomDialog) dialog).forcePack();
			}
			dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(sketch));
			dialog.setModal(true);

			// Closing from the window frame only marks the cancel; the hierarchy listener then
			// stops the check once the window stops showing.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					canceled = true;
				}
			});
		}
		return dialog;
	}

	protected JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

			mainPanel.add(getMessageLabel());
			mainPanel.add(Box.createVerticalStrut(10));
			mainPanel.add(getProgressBar());
			mainPanel.add(Box.createVerticalStrut(10));
			mainPanel.add(getCloseButton());

			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		}
		return mainPanel;
	}

	protected JLabel getMessageLabel() {
		if (messageLabel == null) {
			messageLabel = new JLabel();
			messageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return messageLabel;
	}

	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar(0, 100);
			progressBar.setValue(0);
			progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}

	protected JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(new AbstractAction() {
				private static final long serialVersionUID = -7882721598648888573L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// In run mode the button reads Cancel and aborts the check; in the finished
					// state it reads Close, and stop() just repeats the no-problem outcome before
					// the dialog is disposed.
					if (runMode) {
						canceled = true;
					}
					stop();
					hideDialog();
				}
			});
			closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		return closeButton;
	}

	protected void progressCheckPerformed() {
		if (getRunner() != null) {
			if (getRunner().isChecking()) {
				// Float division gives the share done, e.g. current 3 of length 12 gives 0.25 and
				// a bar value of 25; a zero length yields infinity or NaN, which the int cast
				// turns into Integer.MAX_VALUE or 0.
				int percent = (int) (
						((float) getRunner().getCurrent()) / ((float) getRunner().getProgessLength()) * 100.0f
				);
				getProgressBar().setValue(percent);
				getProgressBar().setString("Processing: " + getRunner().getCurrentCheckerName());
			} else {
				stop();
			}
		}
	}

	public boolean isCanceled() {
		return canceled;
	}
}
