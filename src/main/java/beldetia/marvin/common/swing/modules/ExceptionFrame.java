/*
 * Collects an error or warning message and optional details through string-keyed callback calls,
 * then shows it in an option dialog whose buttons can reveal the details and copy the text to the
 * clipboard. Static fields shared by all instances, guarded by the class lock, let only one dialog
 * be on screen at a time; a "show" that arrives while one is displayed only prints the message to
 * standard error. Calls are order-sensitive: "setMessage" must precede "setException" for its text
 * to win, and "show" comes last because it reads the state gathered so far. The dialog itself is
 * always built later on the event dispatch thread.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ExceptionFrame implements CallbackIface{
    private Component parentComponent;
    private String message = null;
    private String details = null;
    private int myId;
    /**
     * Incremented under the class lock on every "show", so each shown instance gets a distinct id;
     * displayedId records which instance currently owns the displayed flag.
     */
    private static int currentId = 0;
    private static int displayedId;
    private static boolean displayed = false;
    private static final Dimension SMALL_SCROLLPANE_DIMENSION = new Dimension(400, 160);
    private static final Dimension LARGE_SCROLLPANE_DIMENSION = new Dimension(600, 320);
    private boolean isWarning = false;
    private LicenseException licExc = null;

    /**
     * Dispatches on the key; unknown keys are ignored and every call returns null.
     */
    public Object callback(String key, Object data) {
        if (key.equals("setMessage")) {
            message = (String)data;
        } else if (key.equals("setException")) {
            // A message set earlier wins over the exception's own message; an empty string counts
            // as absent. For example, message "" with a throwable whose getMessage() is null ends
            // as "Unknown error.".
            String msg = message;
            Throwable thr = (Throwable)data;
            if (thr instanceof LicenseException) {
                licExc = (LicenseException)thr;
            }
            if (msg != null && msg.length() == 0) {
                msg = null;
            }
            if (msg == null && thr != null) {
                msg = thr.getMessage();
            }
            if (msg == null || msg.length() == 0) {
                msg = "Unknown error.";
            }
            message = msg;
            // Details become the full stack trace text, so a later "setDetails" overrides it; a
            // null throwable leaves details unchanged.
            if (thr != null) {
                CharArrayWriter writer = new CharArrayWriter();
                thr.printStackTrace(new PrintWriter(writer));
                details = writer.toString();
            }
        } else if (key.equals("setDetails")) {
            details = (String)data;
        } else if (key.equals("setIsWarning")) {
            isWarning = ((Boolean)data).booleanValue();
        } else if (key.equals("show")) {
            parentComponent = (Component)data;
            boolean showDialog = false;
            synchronized (getClass()) {
                myId = currentId++;
                // Only the first "show" while no dialog is displayed gets a dialog; it claims the
                // flag by storing its own id.
                if (!displayed) {
                    showDialog = true;
                    displayedId = myId;
                    displayed = true;
                }
            }
            // Either path runs runDialog later on the event dispatch thread, so callback returns
            // before the dialog appears.
            if (showDialog) {
                final Runnable r = new Runnable() {
                        public void run() {
                            runDialog();
                        }
                    };
                // On the dispatch thread, queue the dialog from a separate thread.
                if (EventQueue.isDispatchThread()) {
                    (new Thread() {
                            public void run() {
                                EventQueue.invokeLater(r);
                            }
                        }).start();
                } else {
                    EventQueue.invokeLater(r);
                }
            } else { // A dialog is already displayed, only print the message.
                String msg = message;
                if (msg != null) {
                    System.err.println(msg);
                }
            }
        }
        return null;
    }

    /**
     * Builds a read-only wrapped text area in a scroll pane, picks title and message type from
     * isWarning, then offers two buttons without details or three with them, and finally releases
     * the displayed flag.
     */
    private void runDialog() {
        JTextArea textarea = new JTextArea();
        textarea.setEditable(false);
        // A null background makes the text area use its parent's background.
        textarea.setBackground(null);
        textarea.setMargin(new Insets(0, 0, 50, 50));
        textarea.setLineWrap(true);
        textarea.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(textarea);

        String title;
        String detailsTitle;
        int messageType;
        if (isWarning) {
            title = "Warning";
            // Warnings use the localized "details" label, errors the fixed "Stack Trace" heading,
            // which also labels the copied text.
            detailsTitle = MolPanel.getLabelResource(MolPanel.GRESOURCES, "details");
            messageType = JOptionPane.WARNING_MESSAGE;
        } else {
            title = "Error";
            detailsTitle = "Stack Trace";
            messageType = JOptionPane.ERROR_MESSAGE;
        }
        JComponent component;
        // The license panel is used only in the no-details branch below; with details the first
        // dialog always shows the message scroll pane.
        if (licExc != null) {
            component = LicenseManager.getLicenseExceptionPanel(licExc);
        } else {
            textarea.setText(message);
            scrollUp(scrollPane);
            scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
            component = scrollPane;
        }

        if (details == null) {
            String ok = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
            String copy = "Copy to Clipboard";
            Object[] options = {ok, copy};
            int choice = JOptionPane.showOptionDialog(parentComponent, component, title,
                                                      JOptionPane.DEFAULT_OPTION, messageType,
                                                      null, options, ok);
            // The returned index matches the options array; closing the dialog returns -1 and is
            // treated like OK.
            if (choice == 1) { // Copy
                ClipboardHandler.putStringToClipboard(title.toUpperCase() + ": \n" + message);
                JOptionPane.showMessageDialog(parentComponent, "The " + title.toLowerCase() + " message has been placed to the clipboard.");
            }
        } else {
            scrollPane.setPreferredSize(SMALL_SCROLLPANE_DIMENSION);
            textarea.setText(message);
            scrollUp(scrollPane);
            String ok = MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok");
            // This local shadows the field, so the field's text is reached through this.details
            // below.
            String details = isWarning ? "Details" : "Stack Trace";
            String copy = "Copy to Clipboard";
            Object[] options = {ok, details, copy};
            int choice = JOptionPane.showOptionDialog(parentComponent, scrollPane, title,
                                                      JOptionPane.DEFAULT_OPTION,
                                                      messageType, null, options, ok);
            switch(choice) {
            case 1: // Details
                // The details view enlarges the pane and turns wrapping off so stack-trace lines
                // keep their layout.
                scrollPane.setPreferredSize(LARGE_SCROLLPANE_DIMENSION);
                textarea.setText(this.details);
                scrollUp(scrollPane);
                textarea.setLineWrap(false);
                textarea.setWrapStyleWord(false);
                // Keeps OK and Copy only, so index 1 here means Copy.
                Object[] options2 = {options[0], options[2]};
                choice = JOptionPane.showOptionDialog(parentComponent, scrollPane, title + ": " + detailsTitle,
                                                      JOptionPane.DEFAULT_OPTION, messageType,
                                                      null, options2, options2[0]);
                if (choice == 1) { // Copy
                    ClipboardHandler.putStringToClipboard(title.toUpperCase() + ": \n" + message + "\n\n" + detailsTitle.toUpperCase() + ":\n" + this.details);
                    JOptionPane.showMessageDialog(parentComponent, "The " + title.toLowerCase() + " message and the " + detailsTitle.toLowerCase() + " have been placed to the clipboard.");
                }
                break;
            case 2: // Copy
                ClipboardHandler.putStringToClipboard(title.toUpperCase() + ": \n" + message + "\n\n" + detailsTitle.toUpperCase() + ":\n" + this.details);
                JOptionPane.showMessageDialog(parentComponent, "The " + title.toLowerCase() + " message and the " + detailsTitle.toLowerCase() + " have been placed to the clipboard.");
                break;
            }
        }
        // The modal dialogs have returned by now; the flag is cleared only by the instance that
        // set it.
        synchronized (getClass()) {
            if (displayedId == myId) {
                displayed = false;
            }
        }
    }

    /**
     * Deferred with invokeLater so the reset to the top runs after the pending update from
     * setText.
     */
    private void scrollUp(final JScrollPane sp) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    sp.getVerticalScrollBar().setValue(0);
                }
            });
    }
}
