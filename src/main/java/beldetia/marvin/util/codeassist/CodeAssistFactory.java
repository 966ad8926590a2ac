package beldetia.marvin.util.codeassist;

import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

import org.nfunk.jep.ParseException;

/**
 * Makes the chemical terms editor with its code assistant, and serves the actions of its tool
 * bar: inserting text or a function, the user's favorite expressions (a combo box and their
 * manager) and macros (saving the expression as a macro, their manager). The favorites and macros
 * are kept in the user's settings folder.
 */
public class CodeAssistFactory {

    private final CodeAssist codeAssist;
    private final CodeAssistMacrosHelper macros = new CodeAssistMacrosHelper();
    private final DefaultComboBoxModel<String> favorites = new DefaultComboBoxModel<String>();
    private JComboBox<String> favoritesBox;

    /**
     * Makes the editor of expressions of a context.
     * @param context molecule or reaction expressions
     * @throws ParseException if the chemical terms evaluator cannot be made
     */
    public CodeAssistFactory(Context context) throws ParseException {
        codeAssist = new CodeAssist(new EvaluatorCodeAssistDataProvider(context), null,
                                    CodeAssist.DEFAULT_HELPTEXT, false);
        macros.readMacros();
        // Each line of the file is one favorite, so favorites are one-line expressions.
        for (String f : readFavorites()) {
            favorites.addElement(f);
        }
    }

    private static File favoritesFile() {
        return DotfileUtil.getDotFile("codeassist/favorites.txt");
    }

    private static List<String> readFavorites() {
        File f = favoritesFile();
        try {
            // A missing or unreadable file gives no favorites.
            return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    private void saveFavorites() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < favorites.getSize(); ++i) {
            l.add(favorites.getElementAt(i));
        }
        try {
            File f = favoritesFile();
            // Makes the subfolder if needed. If it cannot be made, the write below fails with an
            // IOException.
            f.getParentFile().mkdirs();
            // The whole file is rewritten, one favorite per line, in the order of the list.
            Files.write(f.toPath(), l, StandardCharsets.UTF_8);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent(), "Cannot save the favorites: " + e.getMessage());
        }
    }

    private Component parent() {
        return codeAssist.getTextPane();
    }

    /**
     * Inserts text at the caret of the editor.
     * @param text the text
     */
    public void insertText(String text) {
        JTextPane pane = codeAssist.getTextPane();
        if (pane == null || text == null) {
            return;
        }
        try {
            // The caret position lies between 0 and the length, so the exception is ignored.
            pane.getDocument().insertString(pane.getCaretPosition(), text, null);
        } catch (BadLocationException e) {
            // the caret is always in the text
        }
        // Gives the focus back to the editor after a tool bar button was pressed.
        pane.requestFocusInWindow();
    }

    /** @return the combo box of the favorite expressions; choosing one puts it into the editor */
    public JComboBox<String> getFavoritesComboBox() {
        if (favoritesBox == null) {
            favoritesBox = new JComboBox<String>(favorites);
            // Starts with nothing chosen, not with the first favorite the model selects. The
            // listener then sees a null item, which it ignores.
            favoritesBox.setSelectedIndex(-1);
            // The box is made once and shares its model with the favorites dialog, so changes made
            // there show up here.
            favoritesBox.addActionListener(e -> {
                Object s = favoritesBox.getSelectedItem();
                JTextPane pane = codeAssist.getTextPane();
                if (s != null && pane != null) {
                    // Replaces the whole expression; it does not insert at the caret.
                    pane.setText(s.toString());
                }
            });
        }
        return favoritesBox;
    }

    /** Asks a name and keeps the expression of the editor as a macro of that name. */
    public void saveAsMacro() {
        JTextPane pane = codeAssist.getTextPane();
        String text = pane != null ? pane.getText().trim() : "";
        if (text.length() == 0) {
            return;
        }
        String name = JOptionPane.showInputDialog(parent(), "Name of the macro:");
        // Only a name made of letters, digits and '_' that does not start with a digit is
        // accepted, so the macro can be written in an expression. Cancel or any other name does
        // nothing.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z_0-9]*")) {
            return;
        }
        UserDefinedCompletable m = new UserDefinedCompletable(name, text);
        try {
            macros.addMacro(m);
            // The item is offered only after the macro file was written.
            codeAssist.getDataProvider().addItem(m);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent(), "Cannot save the macro: " + e.getMessage());
        }
    }

    /** Lets the user choose a function, which is inserted with its brackets. */
    public void showInsertFunctionDialog() {
        List<String> names = new ArrayList<String>();
        for (Iterator<Completable> it = codeAssist.getDataProvider().getItemIterator(); it.hasNext();) {
            Completable c = it.next();
            if (c.getType() == Completable.CompletableType.FUNCTION
                    || c.getType() == Completable.CompletableType.PLUG_IN) {
                names.add(c.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        JList<String> list = new JList<String>(names.toArray(new String[names.size()]));
        if (JOptionPane.showConfirmDialog(parent(), new JScrollPane(list), "Insert Function",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION && list.getSelectedValue() != null) {
            // Inserted with empty brackets: "f" gives "f()".
            insertText(list.getSelectedValue() + "()");
        }
    }

    /** Shows the favorite expressions: the editor's expression can be added, chosen ones removed. */
    public void showManageFavoritesDialog() {
        Object[] options = {"Add Current", "Remove Selected", "Close"};
        for (;;) {
            // The dialog opens again after each button until Close or the window is closed (r is
            // -1).
            JList<String> list = new JList<String>(favorites);
            int r = JOptionPane.showOptionDialog(parent(), new JScrollPane(list), "Favorites",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2]);
            if (r == 0) {
                JTextPane pane = codeAssist.getTextPane();
                String t = pane != null ? pane.getText().trim() : "";
                // Empty and duplicate expressions are not added.
                if (t.length() != 0 && favorites.getIndexOf(t) < 0) {
                    favorites.addElement(t);
                }
            } else if (r == 1) {
                for (String s : list.getSelectedValuesList()) {
                    favorites.removeElement(s);
                }
            } else {
                break;
            }
            // Written after every add or remove, even if nothing changed.
            saveFavorites();
        }
    }

    /** Shows the macros: chosen ones can be removed. */
    public void showManageMacrosDialog() {
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (UserDefinedCompletable m : macros.getMacros()) {
            // Shown as "name = expression". It is split again at the first " = ", which works
            // because names have no spaces.
            model.addElement(m.getName() + " = " + m.getMacro());
        }
        JList<String> list = new JList<String>(model);
        Object[] options = {"Remove Selected", "Close"};
        if (JOptionPane.showOptionDialog(parent(), new JScrollPane(list), "Macros", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[1]) != 0) {
            return;
        }
        for (String s : list.getSelectedValuesList()) {
            String name = s.substring(0, s.indexOf(" = "));
            for (UserDefinedCompletable m : macros.getMacros()) {
                if (m.getName().equals(name)) {
                    codeAssist.getDataProvider().removeItem(m);
                }
            }
            try {
                // Each name is removed and saved separately, and each failure is reported on its
                // own.
                macros.removeMacro(name);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(parent(), "Cannot save the macros: " + e.getMessage());
            }
        }
    }
}
