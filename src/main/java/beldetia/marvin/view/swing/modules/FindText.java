/*
 * Runs a small non-modal dialog that either jumps the view to a typed record number or searches
 * record text for a word, scrolling the view so the matching row becomes the top row. Callers
 * drive it through callback commands: "setViewHandler" and "show" must come before a search, since
 * both the dialog and the search read the view handler and the parent window. Key releases in the
 * text field decide between go-to mode (a positive integer, kept in theIndexToGo) and find mode
 * (any other text). A search runs on the view handler's scheduler, and its results are posted back
 * to the event queue. The sought word, the case flag and the last match survive between dialogs,
 * so "findAgain" can continue without showing the dialog.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Find and go-to dialog for the records of the view.
 */
public class FindText implements CallbackIface, FindInfo, KeyListener {
    /** ResourceBundle for this class */
    private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(FindText.class.getName());

    /**
     * Looked up once, when the class loads, for the prompt shown when a search runs off the end of
     * the records.
     */
    private static final String EOFREACHED_TITLE = RESOURCES.getString("eofReachedTitle");
    private static final String EOFREACHED_MESSAGE = RESOURCES.getString("eofReachedMessage");

    private ViewHandler viewHandler;
    private String theWord = "";
    /**
     * Zero-based record index for go-to mode; -1 means the field does not hold a positive record
     * number.
     */
    private int theIndexToGo = -1;
    private boolean caseSensitive = false;
    /** The record of the last match of the word, or -1. */
    private int lastFound = -1;
    private JTextField textField;
    private JDialog dialog;
    private JButton gotoButton;
    private JButton findNextButton;
    private JCheckBox matchCaseCB;
    private JButton closeButton;

    private Window parent;
    private Action gotoAction;
    private Action findNextAction;
    private Action closeAction;
    private PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeListeners.addPropertyChangeListener(listener);
    }

    /**
     * Commands other than the four listed are ignored, and every command returns null.
     */
    public Object callback(String cmd, Object param) {
        if (cmd.equals("setViewHandler")) {
            setViewHandler((ViewHandler) param);
        } else if (cmd.equals("addPropertyChangeListener")) {
            addPropertyChangeListener((PropertyChangeListener) param);
        } else if (cmd.equals("show")) {
            setParent((Window) param);
            show();
        } else if (cmd.equals("findAgain")) {
            findFromCurrentRecord();
        }
        return null;
    }

    /**
     * The sought word
     *
     * @return The sought word
     */
    public String getWord() {
        return theWord;
    }

    public void setWord(String newWord) {
        String oldWord = theWord;
        // A new word makes the old match meaningless, so lastFound is reset and the next search
        // does not skip past it.
        if (!oldWord.equals(newWord)) {
            lastFound = -1;
        }

        String _theWord = newWord;
        theWord = _theWord;
        // Listeners get a "word" event on every call, but PropertyChangeSupport itself drops the
        // event when the old and new values are equal.
        changeListeners.firePropertyChange("word", oldWord,
                newWord);
    }

    public boolean getMatchCase() {
        return caseSensitive;
    }

    public void setViewHandler(ViewHandler handler) {
        viewHandler = handler;
    }

    public void setParent(Window parent) {
        this.parent = parent;
    }

    /**
     * A new dialog is built on every call; the parent's type picks the JDialog constructor, so the
     * dialog is owned by that window.
     */
    public void show() {
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) this.parent);
        }
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) this.parent);
        }

        gotoAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    doGoTo();
                }
            };

        SwingUtil.initAction(gotoAction, RESOURCES, "goto", null);
        // Go-to stays off until keyReleased sees a positive number in the field.
        gotoAction.setEnabled(false);

        findNextAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    doFindFromCurrentRecord();
                }
            };

        SwingUtil.initAction(findNextAction, RESOURCES, "findNext", null);

        closeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    doClose();
                }
            };

        SwingUtil.initAction(closeAction, RESOURCES, "close", null);

        initComponents();
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    private void initComponents() {
        dialog.setTitle("Find");
        dialog.setResizable(false);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(createFindPanel(), BorderLayout.CENTER);
        contentPane.add(createButtonBar(), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
    }

    /**
     * keyListener functions; ESC=abort, RET=perform action
     */
    public void keyPressed(KeyEvent e) {
        // Only button sources are handled, so Enter on a focused button always runs a find rather
        // than that button's own action.
        if (e.getSource() instanceof AbstractButton) {
            char keyChar = e.getKeyChar();

            if (keyChar == (char) KeyEvent.VK_ESCAPE) {
                doClose();
            } else if (keyChar == (char) KeyEvent.VK_ENTER) {
                doFindFromCurrentRecord();
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            String text = textField.getText();
            int recordNo = -1;

            try {
                // Non-numeric text leaves recordNo at -1, which selects find mode below.
                recordNo = Integer.parseInt(text);
            } catch (NumberFormatException ex) {
            }

            // The field is one-based for the user: typing 12 sets theIndexToGo to 11 and clears
            // the word, so a later close does not keep a number as the search text.
            if (recordNo >= 1) {
                setWord("");
                gotoAction.setEnabled(true);
                theIndexToGo = recordNo - 1;
            } else {
                theIndexToGo = -1;
                gotoAction.setEnabled(false);
            }

            // Find Next stays usable in go-to mode as well, as long as the field is not empty.
            findNextAction.setEnabled(text.length() != 0);
        }
    }

    public void keyTyped(KeyEvent e) {
        if (e.getSource() instanceof JTextComponent) {
            if (e.getKeyChar() == (char) KeyEvent.VK_ESCAPE) {
                doClose();
            }
        }
    }

    private JPanel createFindPanel() {
        textField = new JTextField(40);

        // With no earlier word, the field is filled with the one-based number of the record in the
        // top-left cell, e.g. record index 0 shows "1".
        if (!theWord.equals("")) {
            textField.setText(theWord);
        } else {
            int recInd = viewHandler.recordIndexFromCellIndex(viewHandler.getTopLeft());
            textField.setText(String.valueOf(recInd + 1));
        }

        // Selecting all the text means typing replaces the suggestion instead of appending to it.
        textField.select(0, textField.getText().length());
        textField.addActionListener(new ActionListener() {
                // Enter in the field performs one go-to or one find, then closes the dialog.
                public void actionPerformed(ActionEvent e) {
                    if (theIndexToGo >= 0) {
                        doGoTo();
                    } else {
                        doFindFromCurrentRecord();
                    }

                    doClose();
                }
            });
        textField.addKeyListener(this);

        JPanel panel = new JPanel();

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);

        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(panel.add(textField), c);

        return panel;
    }

    private JPanel createButtonBar() {
        gotoButton = new JButton(gotoAction);
        findNextButton = new JButton(findNextAction);
        matchCaseCB = new JCheckBox("Match Case");
        matchCaseCB.setSelected(caseSensitive);
        closeButton = new JButton(closeAction);

        JPanel panel = new JPanel();
        panel.add(gotoButton);
        panel.add(findNextButton);
        panel.add(matchCaseCB);
        panel.add(closeButton);

        // All four controls are AbstractButton subclasses (the check box included), so the cast
        // holds and Esc or Enter work whichever one has focus.
        for (int i = 0; i < panel.getComponentCount(); i++) {
            ((AbstractButton) panel.getComponent(i)).addKeyListener(this);
        }

        return panel;
    }

    private void doFindFromCurrentRecord() {
        setWord(textField.getText());
        // The check box is read only here and on close, so toggling it has no effect until the
        // next find.
        caseSensitive = matchCaseCB.isSelected();

        if (!theWord.equals("")) {
            findFromCurrentRecord();
        }
    }

    private void doGoTo() {
        ViewHandler vh = viewHandler;
        int columnCount = vh.getColumnCount();
        int rowCount = vh.getNumRecordsInARow();
        // The target record index is multiplied by the column count and divided by the records per
        // row, then used as the new top-left; with one record per row and 4 columns, record 11
        // gives 44.
        int rowInd = (theIndexToGo * columnCount) / rowCount;
        vh.setTopLeft(rowInd);
    }

    private void findFromCurrentRecord() {
        int tl = viewHandler.getTopLeft();
        int indexOfRecordFromTop = viewHandler.recordIndexFromCellIndex(tl);
        int rowInd = viewHandler.rowFromRecordIndex(indexOfRecordFromTop);

        // skip to the first record of the next row
        do {
            indexOfRecordFromTop++;
        } while (viewHandler.rowFromRecordIndex(indexOfRecordFromTop) == rowInd);

        // A match shown below the top row (on the last screen, which cannot scroll further) is
        // passed over, so the search goes on after it.
        int foundRow = lastFound < 0 ? -1 : viewHandler.rowFromRecordIndex(lastFound);
        if (foundRow > rowInd && foundRow < rowInd + viewHandler.getVisibleRows()) {
            indexOfRecordFromTop = lastFound + 1;
        }
        findFromRecord(indexOfRecordFromTop);
    }

    private void findFromRecord(final int firstRecordIndex) {
        Runnable findWords = new Runnable() {
                public void run() {
                    // numRecordsInView is the number of records on one screen, used below to
                    // decide whether the search has reached the final screen.
                    viewHandler.getStorage();
                    int numRecordsInARow = viewHandler.getNumRecordsInARow();
                    int numRecordsInView = viewHandler.getVisibleRows() * numRecordsInARow;
                    int numRecords = viewHandler.getNumRecords();
                    String[] values = null;

                    int recordCount = firstRecordIndex;

                    for (recordCount = firstRecordIndex;
                            recordCount < numRecords;
                            recordCount++) {
                        // The array from the previous call is passed back in, and a null result
                        // ends the scan early.
                        values = viewHandler.readTextFieldValues(recordCount,
                                values);

                        if (values == null) {
                            break;
                        }

                        if (matches(values, theWord, caseSensitive)) {
                            lastFound = recordCount;
                            // The match's row times the column count gives the cell index of that
                            // row's first cell, which becomes the top-left so the match is shown
                            // in the top row.
                            int selectedCellIndex = (viewHandler.rowFromRecordIndex(recordCount) * viewHandler.getColumnCount());
                            int cellIndex = selectedCellIndex;
                            // The scroll is posted to the event queue because this runnable runs
                            // on the view handler's scheduler, not on the event thread.
                            EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        viewHandler.setTopLeft(cellIndex);
                                    }
                                });

                            return;
                        }
                    }

                    // The wrap-around prompt appears only when the scan stopped on the last screen
                    // of records; answering yes restarts the search from record 0, and no closes
                    // the dialog.
                    if (recordCount >= numRecords - numRecordsInView) {
                        EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    if (JOptionPane.showConfirmDialog(parent,
                                                    EOFREACHED_MESSAGE,
                                                    EOFREACHED_TITLE,
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                                        findFromRecord(0);
                                    } else {
                                        doClose();
                                    }
                                }
                            });
                    }
                }
            };
        // The search is handed to the view's scheduler together with its starting record, so the
        // dialog does not block while records are read.
        viewHandler.getScheduler().invokeLater(findWords, firstRecordIndex);
    }

    /**
     * Tells whether any of the values contains the word.
     */
    private static boolean matches(String[] values, String word,
        boolean caseSensitive) {
        // Case-insensitive matching lowercases both the word and each value before the substring
        // test, so "CL" finds "cl" and "Cl".
        if (caseSensitive) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].indexOf(word) >= 0) {
                    return true;
                }
            }
        } else {
            word = word.toLowerCase();

            for (int i = 0; i < values.length; i++) {
                if (values[i].toLowerCase().indexOf(word) >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private void doClose() {
        // Closing an already hidden or disposed dialog does nothing, so Esc and a click on Close
        // can both reach this method without harm.
        if ((dialog != null) && dialog.isVisible()) {
            // In go-to mode the record number is not kept as the search word; otherwise the field
            // text becomes the word for a later "findAgain".
            setWord((theIndexToGo < 0) ? textField.getText() : "");
            caseSensitive = matchCaseCB.isSelected();

            dialog.setVisible(false);
            dialog.dispose();
            // Cleared so that later close calls are ignored until show builds a new dialog.
            dialog = null;
        }
    }
}
