package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard input of the sketcher. Typed into the drawing, an element symbol, the name of an
 * abbreviated group or of one of the user's templates becomes the mode that puts it in (an
 * element typed over an atom also changes the atom); a digit 1 to 3 becomes a bond mode (typed
 * over a bond it changes the bond's order); Delete deletes the selection or the pointed atom or
 * bond. While letters extend a name they are kept, so "C" gives carbon and "Cl" chlorine. Typed
 * into a focused text box, the keys edit its text.
 */
public class KeyboardInput {

    /**
     * Character 127 (ASCII DEL) is taken as the Delete key.
     */
    private static final char DELETE = (char) 127;

    private final MolEditor editor;
    private final SketchPanel panel;
    private final StringBuilder keyin = new StringBuilder();
    private SketchMode sketchMode;
    /**
     * Number from 1 of the template last typed, or -1 when there is none.
     */
    private int templateNumber = -1;
    /**
     * True once the mode of keyin is made, so that enter does not make it again and change a
     * pointed atom twice.
     */
    private boolean resolved;
    private AbbrevGroupCollection abbrevGroups;
    private Molecule[] myTemplates = new Molecule[0];
    private String clipboard;

    /**
     * Creates the keyboard input of a panel.
     * @param editor the editor
     * @param panel the sketcher panel
     */
    public KeyboardInput(MolEditor editor, SketchPanel panel) {
        this.editor = editor;
        this.panel = panel;
    }

    /**
     * Sets the abbreviated groups that can be typed.
     * @param groups the groups
     */
    public void setAbbrevGroups(AbbrevGroupCollection groups) {
        abbrevGroups = groups;
    }

    /**
     * Sets the user's templates that can be typed by their names.
     * @param mols the templates
     */
    public void setMyTemplates(Molecule[] mols) {
        myTemplates = mols != null ? mols : new Molecule[0];
    }

    private MolEditor ed() {
        // The panel's editor is used when there is a panel; the given editor is used only without
        // one.
        return panel != null ? panel.getEditor() : editor;
    }

    // ------------------------------------------------------------------ typing into the drawing

    /**
     * Takes a typed character.
     * @param c the character
     * @param p the panel typed into
     */
    public void add(char c, SketchPanel p) {
        // A focused text box takes every key, Delete and backspace included.
        MTextBox box = ed().getFocusedMTextBox();
        if (box != null) {
            typeInto(box, c);
            return;
        }
        // Delete also drops the typed text and any mode not yet fetched.
        if (c == DELETE) {
            deleteAtPointer();
            clear();
            return;
        }
        // Backspace shortens the text but makes no mode. resolved is reset so that enter resolves
        // the shorter text.
        if (c == '\b') {
            if (keyin.length() > 0) {
                keyin.setLength(keyin.length() - 1);
            }
            resolved = false;
            return;
        }
        // Any other character, such as a space or punctuation, ends the typed name.
        if (!Character.isLetterOrDigit(c)) {
            clear();
            return;
        }
        // A digit ends the name; only 1 to 3 do anything more.
        if (Character.isDigit(c)) {
            clear();
            digit(c - '0');
            return;
        }
        // A letter extends the text if some name starts with the result. Otherwise typing starts
        // over from this letter, which need not start any name.
        String extended = keyin + String.valueOf(c);
        if (completions(extended).isEmpty()) {
            keyin.setLength(0);
            extended = String.valueOf(c);
        }
        keyin.setLength(0);
        keyin.append(extended);
        resolved = false;
        // An exact name makes its mode at once: "C" gives carbon, and a following "l" replaces it
        // with chlorine.
        if (isExact(extended)) {
            resolve(extended);
        }
    }

    private void digit(int d) {
        if (d < 1 || d > 3) {
            return;
        }
        MolEditor ed = ed();
        PointedObject po = ed.getPointedObject();
        if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            // Only the type bits of the flags are replaced by the order; the other flag bits stay.
            ed.abEdit(42, ed.indexOf(b), (b.getFlags() & ~MolBond.TYPE_MASK) | d);
        } else {
            // With no bond pointed at, the digit becomes a bond mode of that order.
            sketchMode = new BondSM(ed, d);
        }
    }

    private void deleteAtPointer() {
        MolEditor ed = ed();
        // A selection is deleted in preference to the pointed object.
        if (ed.hasSelection()) {
            ed.deleteSelection();
            return;
        }
        PointedObject po = ed.getPointedObject();
        Molecule mol = ed.getMol();
        // Only an atom or bond of the editor's molecule is removed; anything else pointed at
        // leaves the drawing unchanged.
        if (po instanceof AtomPO && mol.contains(((AtomPO) po).getAtom())) {
            mol.removeAtom(((AtomPO) po).getAtom());
        } else if (po instanceof BondPO && mol.contains(((BondPO) po).getBond())) {
            mol.removeBond(((BondPO) po).getBond());
        } else {
            return;
        }
        mol.valenceCheck();
        // The pointer is cleared because it names the removed object.
        ed.setPointedObject(null);
        ed.setDocumentEdited();
    }

    private static String capitalized(String s) {
        // s must not be empty. Only the first letter is raised: "cl" gives "Cl", and "cL" gives
        // "CL".
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    private static int elementOf(String s) {
        String sym = capitalized(s);
        // D and T are hydrogen; resolve sets their mass numbers.
        if (sym.equals("D") || sym.equals("T")) {
            return 1;
        }
        // Letters after the first must be lower case, so "CL" is not read as an element.
        if (sym.length() > 1 && !sym.substring(1).equals(sym.substring(1).toLowerCase())) {
            return -1;
        }
        int z = PeriodicSystem.getAtomicNumber(sym);
        // Numbers outside 1 to the element count give -1.
        return z > 0 && z <= PeriodicSystem.getElementCount() ? z : -1;
    }

    /**
     * Order matters: element symbols by atomic number, then group names, then template names.
     * complete() takes the first match.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
            names.add(PeriodicSystem.getSymbol(z));
        }
        if (abbrevGroups != null) {
            for (String n : abbrevGroups.getAbbrevNames()) {
                names.add(n);
            }
        }
        for (Molecule m : myTemplates) {
            // Templates without a name cannot be typed.
            if (m.getName() != null && m.getName().length() > 0) {
                names.add(m.getName());
            }
        }
        return names;
    }

    private List<String> completions(String s) {
        List<String> list = new ArrayList<String>();
        // Empty text completes to nothing rather than to every name.
        if (s.length() == 0) {
            return list;
        }
        for (String n : names()) {
            // Matches the text as typed or with its first letter raised, so "c" finds "C" and
            // "Cl". A name listed twice appears once.
            if (n.startsWith(s) || n.startsWith(capitalized(s))) {
                if (!list.contains(n)) {
                    list.add(n);
                }
            }
        }
        return list;
    }

    private boolean isExact(String s) {
        if (templateIndex(s) >= 0 || abbrevIndex(s) >= 0) {
            return true;
        }
        return elementOf(s) > 0;
    }

    private int templateIndex(String s) {
        for (int i = 0; i < myTemplates.length; i++) {
            // Template names must match exactly, case included.
            if (s.equals(myTemplates[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    private int abbrevIndex(String s) {
        if (abbrevGroups == null) {
            return -1;
        }
        String[] n = abbrevGroups.getAbbrevNames();
        for (int i = 0; i < n.length; i++) {
            // The first letter may be typed in lower case only for names longer than one letter.
            if (n[i].equals(s) || (s.length() > 1 && n[i].equals(capitalized(s)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the mode of a name: the user's template, the abbreviated group or the element of
     * that name; an element typed over an atom changes the atom as well.
     */
    private void resolve(String s) {
        MolEditor ed = ed();
        resolved = true;
        int t = templateIndex(s);
        if (t >= 0) {
            // Template numbers count from 1.
            templateNumber = t + 1;
            sketchMode = new MoleculeSM(ed, myTemplates[t]);
            return;
        }
        int g = abbrevIndex(s);
        // A name that is both a group and an element gives the group only when it has more than
        // one letter; a one-letter name gives the element.
        if (g >= 0 && (elementOf(s) < 0 || s.length() > 1)) {
            try {
                Molecule mol = abbrevGroups.getMolecule(g);
                prepareAbbrevGroup(mol);
                sketchMode = new MoleculeSM(ed, mol);
            } catch (Exception e) {
                // On failure no new mode is made, but the text still counts as resolved.
                panel.getErrorDisplay().error("Abbreviated group cannot be imported: " + s, e);
            }
            return;
        }
        int z = elementOf(s);
        if (z > 0) {
            MolAtom a = new MolAtom(z);
            String sym = capitalized(s);
            // D and T become hydrogen with mass 2 or 3, shown with the isotope symbol.
            if (sym.equals("D") || sym.equals("T")) {
                a.setMassno(sym.equals("D") ? 2 : 3);
                a.setSpecIsotopeSymbolPreferred(true);
            }
            PointedObject po = ed.getPointedObject();
            // Typed over an atom, the element also changes that atom, and for D or T its mass
            // number.
            if (po instanceof AtomPO) {
                int ix = ed.indexOf(((AtomPO) po).getAtom());
                ed.abEdit(20, ix, z);
                if (a.getMassno() != 0) {
                    ed.abEdit(21, ix, a.getMassno() | 0x1000);
                }
            }
            // The mode is made whether or not an atom was changed.
            sketchMode = new AtomSM(ed, a);
        }
    }

    /**
     * Makes an abbreviated group of the molecule of its definition: the star atoms (where the
     * group is attached) are removed, their neighbours become the attachment points of a
     * superatom S-group of the other atoms, named by the group.
     * @param mol the molecule of the group, changed in place
     */
    public void prepareAbbrevGroup(Molecule mol) {
        List<MolAtom> attach = new ArrayList<MolAtom>();
        // Goes backwards, so removing a star atom does not shift the atoms not yet visited.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == MolAtom.STAR) {
                for (int k = 0; k < a.getBondCount(); k++) {
                    // The star's neighbours are noted before the star is removed.
                    attach.add(a.getLigand(k));
                }
                mol.removeAtom(a);
            }
        }
        // A molecule of dimension below 2 is cleaned in 2 dimensions first.
        if (mol.getDim() < 2) {
            mol.clean(2, null);
        }
        // A molecule that already has S-groups, or has no atoms, gets no new superatom.
        if (mol.getSgroupCount() == 0 && mol.getAtomCount() > 0) {
            SuperatomSgroup sg = new SuperatomSgroup(mol);
            for (int i = 0; i < mol.getAtomCount(); i++) {
                sg.add(mol.getAtom(i));
            }
            sg.setSubscript(mol.getName());
            // Without star atoms, the first atom becomes the attachment point.
            if (attach.isEmpty()) {
                attach.add(mol.getAtom(0));
            }
            for (MolAtom a : attach) {
                a.setAttach(1, sg);
            }
            mol.addSgroup(sg, true);
        }
        // Runs whether or not a superatom was made.
        mol.valenceCheck();
    }

    /**
     * Gets the mode the typed text gave, once: the next call returns null.
     * @return the mode, or null
     */
    public SketchMode getSketchMode() {
        // The mode is handed out only once, so it is not applied twice.
        SketchMode sm = sketchMode;
        sketchMode = null;
        return sm;
    }

    /**
     * Gets the number of the user's template the typed text named.
     * @return its number from 1, or -1 if none
     */
    public int getTemplateNumber() {
        return templateNumber;
    }

    /**
     * Gets the text typed into the drawing.
     * @return the text
     */
    public String getString() {
        return keyin.toString();
    }

    /**
     * Gets the names that the typed text can be completed to.
     * @return the names
     */
    public String[] getPossibleCompletions() {
        List<String> c = completions(keyin.toString());
        return c.toArray(new String[c.size()]);
    }

    /**
     * Tells whether the typed text names nothing yet but can be completed.
     * @return true if it is a start of names
     */
    public boolean isUnfinishedButCompletionPossible() {
        String s = keyin.toString();
        // True only for text that is neither resolved nor an exact name, yet some name starts with
        // it.
        return s.length() > 0 && !resolved && !isExact(s) && !completions(s).isEmpty();
    }

    /**
     * Completes the typed text to the first name it can be completed to.
     */
    public void complete() {
        List<String> c = completions(keyin.toString());
        if (!c.isEmpty()) {
            keyin.setLength(0);
            // Takes the first name in names() order, so element symbols come before group and
            // template names.
            keyin.append(c.get(0));
            resolve(c.get(0));
        }
    }

    /**
     * Accepts the typed text.
     * @return true if it named something (its mode is made)
     */
    public boolean enter() {
        String s = keyin.toString();
        // Text that names nothing is kept, and false is returned.
        if (s.length() == 0 || !isExact(s)) {
            return false;
        }
        // Already resolved text is not resolved again, so a pointed atom is not changed twice.
        if (!resolved) {
            resolve(s);
        }
        // The text is cleared, but the mode stays for getSketchMode.
        keyin.setLength(0);
        return true;
    }

    /**
     * Forgets the typed text.
     */
    public void clear() {
        keyin.setLength(0);
        // Also drops a mode that was not yet fetched.
        sketchMode = null;
        templateNumber = -1;
        resolved = false;
    }

    // ------------------------------------------------------------------ typing into a text box

    private void typeInto(MTextBox box, char c) {
        if (c == '\b') {
            // With no selection, backspace selects the character before the cursor and replaces it
            // with nothing.
            if (!deleteSelection(box, false) && box.getCursorPos() > 0) {
                box.setCursorPos(box.getCursorPos() - 1, true);
                box.addString("");
            }
        } else if (c == DELETE) {
            deleteChar(false);
        } else {
            // A carriage return is stored as a newline, the only row break the cursor moves look
            // for.
            box.addString(String.valueOf(c == '\r' ? '\n' : c));
        }
        ed().setDocumentEdited();
    }

    private boolean deleteSelection(MTextBox box, boolean keep) {
        int from = Math.min(box.getCursorPos(), box.getSelectionStart());
        int to = Math.max(box.getCursorPos(), box.getSelectionStart());
        if (from == to) {
            return false;
        }
        if (keep) {
            // The text is copied before the selection is replaced with nothing.
            clipboard = box.getText().substring(from, to);
        }
        box.addString("");
        return true;
    }

    /**
     * Copies the selected text of the focused text box to the temporary clipboard.
     * @param copy true to copy
     * @return true if a text box has selected text
     */
    public boolean insertChar(boolean copy) {
        MTextBox box = ed().getFocusedMTextBox();
        // Without copy, this only tells whether a text box has selected text.
        if (box == null || box.getCursorPos() == box.getSelectionStart()) {
            return false;
        }
        if (copy) {
            int from = Math.min(box.getCursorPos(), box.getSelectionStart());
            int to = Math.max(box.getCursorPos(), box.getSelectionStart());
            clipboard = box.getText().substring(from, to);
        }
        return true;
    }

    /**
     * Deletes in the focused text box: the selection (cut to the temporary clipboard when
     * cutting), or the character after the cursor.
     * @param cut true to cut the selection
     * @return true if text was deleted
     */
    public boolean deleteChar(boolean cut) {
        MTextBox box = ed().getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        if (deleteSelection(box, cut)) {
            return true;
        }
        // Cutting with no selection deletes nothing. At the end of the text there is no character
        // after the cursor.
        if (cut || box.getCursorPos() >= box.getText().length()) {
            return false;
        }
        box.setCursorPos(box.getCursorPos() + 1, true);
        box.addString("");
        return true;
    }

    /**
     * Gets the text cut or copied from a text box.
     * @return the text, or null
     */
    public String getTemporaryTextClipboardContents() {
        return clipboard;
    }

    private boolean moveCursor(int pos, boolean select) {
        MTextBox box = ed().getFocusedMTextBox();
        if (box == null) {
            return false;
        }
        box.setCursorPos(pos, select);
        return true;
    }

    private MTextBox box() {
        return ed().getFocusedMTextBox();
    }

    /**
     * Moves the cursor of the focused text box to the start of its text.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorHome(boolean select) {
        return moveCursor(0, select);
    }

    /**
     * Moves the cursor of the focused text box to the end of its text.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorEnd(boolean select) {
        return box() != null && moveCursor(box().getText().length(), select);
    }

    /**
     * Moves the cursor of the focused text box to the start of its row.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorToRowStart(boolean select) {
        MTextBox b = box();
        // The start of a row is one past the newline before the cursor: "ab\ncd" with cursor 4
        // gives 3. At cursor 0 the search from -1 finds nothing, which gives 0.
        return b != null && moveCursor(b.getText().lastIndexOf('\n', b.getCursorPos() - 1) + 1, select);
    }

    /**
     * Moves the cursor of the focused text box to the end of its row.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorToRowEnd(boolean select) {
        MTextBox b = box();
        if (b == null) {
            return false;
        }
        // A cursor just before a newline is already at its row end.
        int e = b.getText().indexOf('\n', b.getCursorPos());
        return moveCursor(e >= 0 ? e : b.getText().length(), select);
    }

    /**
     * Moves the cursor of the focused text box one character left.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorLeft(boolean select) {
        return box() != null && moveCursor(box().getCursorPos() - 1, select);
    }

    /**
     * Moves the cursor of the focused text box one character right.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorRight(boolean select) {
        return box() != null && moveCursor(box().getCursorPos() + 1, select);
    }

    /**
     * Moves the cursor of the focused text box to the row above, at the same column.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorUp(boolean select) {
        MTextBox b = box();
        if (b == null) {
            return false;
        }
        String t = b.getText();
        int start = t.lastIndexOf('\n', b.getCursorPos() - 1) + 1;
        // On the first row the cursor goes to the start of the text.
        if (start == 0) {
            return moveCursor(0, select);
        }
        int col = b.getCursorPos() - start;
        // start - 1 is the newline ending the row above, so the search begins before it. For
        // "a\ncdef" with cursor 5: start 2, column 3, prevStart 0, and min(3, 1) puts the cursor
        // at the end of the shorter row "a".
        int prevStart = t.lastIndexOf('\n', start - 2) + 1;
        return moveCursor(Math.min(prevStart + col, start - 1), select);
    }

    /**
     * Moves the cursor of the focused text box to the row below, at the same column.
     * @param select true to extend the selection
     * @return true if a text box is focused
     */
    public boolean cursorDown(boolean select) {
        MTextBox b = box();
        if (b == null) {
            return false;
        }
        String t = b.getText();
        int start = t.lastIndexOf('\n', b.getCursorPos() - 1) + 1;
        int next = t.indexOf('\n', b.getCursorPos());
        if (next < 0) {
            // On the last row the cursor goes to the end of the text.
            return moveCursor(t.length(), select);
        }
        int col = b.getCursorPos() - start;
        int nextEnd = t.indexOf('\n', next + 1);
        // next + 1 starts the row below, and the column is clamped to that row's end. For
        // "ab\ncdef" with cursor 1, min(3 + 1, 7) gives 4.
        return moveCursor(Math.min(next + 1 + col, nextEnd >= 0 ? nextEnd : t.length()), select);
    }
}
