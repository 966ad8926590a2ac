package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TextEditor;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The text box editor of the sketcher (loaded by name as a module): while a text box is being
 * typed in, a small window above the drawing shows and sets whether its text is bold or italic.
 * The characters themselves are typed on the canvas (the keyboard input of the sketcher).
 */
public class MTextBoxEditor implements TextEditor {

    private SketchPanel panel;
    private MTextBox box;
    private JDialog window;
    private JToggleButton bold;
    private JToggleButton italic;

    public void init(SketchPanel panel) {
        this.panel = panel;
    }

    public void setMObject(MObject o) {
        // The object must be a text box or null. With null, the editor does nothing.
        box = (MTextBox) o;
        update();
    }

    /**
     * Shows the style window, which leaves the keyboard to the canvas.
     */
    public void beginEditing() {
        // The window and its buttons are made on the first call. Until then bold and italic are
        // null, which update() checks for.
        if (window == null) {
            window = new JDialog(SwingUtilities.getWindowAncestor(panel), "Text");
            // A non-focusable window leaves the keyboard with the canvas, where the text is typed.
            window.setFocusableWindowState(false);
            window.getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));
            bold = button("B", Font.BOLD, MTextAttributes.BOLD);
            italic = button("I", Font.ITALIC, MTextAttributes.ITALIC);
            window.pack();
        }
        update();
        Point p = panel.getCanvas().getLocationOnScreen();
        // Directly above the canvas, but never above the top of the screen (y is kept at 0 or
        // more).
        window.setLocation(p.x, Math.max(0, p.y - window.getHeight()));
        window.setVisible(true);
    }

    private JToggleButton button(String text, int style, final int attribute) {
        final JToggleButton b = new JToggleButton(text);
        b.setFont(b.getFont().deriveFont(style));
        // Clicking the button must not take focus away from the canvas.
        b.setFocusable(false);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // isSelected already gives the state after the click.
                setStyle(attribute, b.isSelected());
            }
        });
        window.getContentPane().add(b);
        return b;
    }

    public void endEditing() {
        if (window != null) {
            window.setVisible(false);
        }
    }

    public void update() {
        if (bold != null && box != null) {
            bold.setSelected(isBoldFont());
            italic.setSelected(isItalicFont());
        }
    }

    /**
     * Tells whether the text at the cursor is bold.
     * @return true if bold
     */
    public boolean isBoldFont() {
        return box != null && box.getTextDocument().getAttrFont(box.getCurrentTextAttributes(-1)).isBold();
    }

    /**
     * Makes the selected text (all the text if none is selected) bold or not; in an empty box,
     * the text typed next.
     * @param b true for bold
     */
    public void setBoldFont(boolean b) {
        setStyle(MTextAttributes.BOLD, b);
    }

    /**
     * Tells whether the text at the cursor is italic.
     * @return true if italic
     */
    public boolean isItalicFont() {
        return box != null && box.getTextDocument().getAttrFont(box.getCurrentTextAttributes(-1)).isItalic();
    }

    /**
     * Makes the selected text (all the text if none is selected) italic or not; in an empty box,
     * the text typed next.
     * @param b true for italic
     */
    public void setItalicFont(boolean b) {
        setStyle(MTextAttributes.ITALIC, b);
    }

    /**
     * Sets bold or italic on a part of the text: the text is put in again, character by
     * character, with its attributes and the changed one.
     */
    private void setStyle(int attribute, boolean on) {
        if (box == null) {
            return;
        }
        MTextDocument d = box.getTextDocument();
        String text = d.getPlainText();
        // The cursor and the selection start can be in either order. For example, cursor 5 and
        // start 2 give 2 to 5.
        int from = Math.min(box.getCursorPos(), box.getSelectionStart());
        int to = Math.max(box.getCursorPos(), box.getSelectionStart());
        // With nothing selected, the whole text is changed.
        if (from == to) {
            from = 0;
            to = text.length();
        }
        // At least one slot, so an empty box still gets changed attributes.
        MTextAttributes[] attrs = new MTextAttributes[Math.max(1, text.length())];
        for (int i = 0; i < attrs.length; i++) {
            attrs[i] = d.getSection(d.getSectionIndex(i)).getAttributes();
            if (text.length() == 0 || (i >= from && i < to)) {
                // Changed characters get their own copy, so the shared attributes of a section are
                // not changed for the other characters.
                attrs[i] = attrs[i].copy(-1);
                if (attribute == MTextAttributes.BOLD) {
                    attrs[i].setBold(on);
                } else {
                    attrs[i].setItalic(on);
                }
            }
        }
        // An empty box has no characters to put in again, so the attributes of its first section
        // are changed in place.
        if (text.length() == 0) {
            // the attributes of the empty box are those of the text typed into it
            MTextAttributes a = d.getSection(0).getAttributes();
            a.setBold(attrs[0].getBold());
            a.setItalic(attrs[0].getItalic());
        } else {
            // All the text is put in again with one attribute set per character. For "abc" with 1
            // to 3 changed, 'a' keeps its section's attributes, and 'b' and 'c' get changed
            // copies.
            d.remove(0, text.length());
            for (int i = 0; i < text.length(); i++) {
                d.insertString(i, text.substring(i, i + 1), attrs[i]);
            }
        }
        // Each toggle is a single undo step.
        panel.getEditor().historize();
        // The buttons are set again from the text at the cursor.
        update();
        panel.repaint();
    }
}
