package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The editor of the sketcher: the document being drawn, the painter that draws it on the
 * canvas, the object under the pointer, the fragment floating under it, the move mode and the
 * undo history. The modes edit the molecule through it. So far it holds the operations that
 * the pointed objects and the bond modes use; the bond and chain drawing of the floating
 * fragment is still to be written.
 */
public class MolEditor {
    private final MDocument document;
    private final MolPainter painter;
    /** Sticking distance of the pointer to atoms and bonds, in bond lengths. */
    private double stickdst = 0.3;
    private final MDocument curfrag = new MDocument(new Molecule());
    private PointedObject pointedObject = null;
    private int moveMode = 0;
    private boolean moveModePersistent = false;
    private History history = new History();
    private boolean historizeEnabled = true;

    /**
     * Creates the editor of a document.
     * @param document the document; its main molecule graph is the molecule drawn
     * @param painter the painter of the canvas
     */
    public MolEditor(MDocument document, MolPainter painter) {
        this.document = document;
        this.painter = painter;
        historize();
    }

    /**
     * Gets the document being drawn.
     * @return the document
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Gets the molecule being drawn.
     * @return the main molecule of the document
     */
    public Molecule getMol() {
        return (Molecule) document.getMainMoleculeGraph();
    }

    /**
     * Gets the painter of the canvas.
     * @return the painter
     */
    public MolPainter getPainter() {
        return painter;
    }

    /**
     * Gets the distance within which the pointer sticks to an atom or bond, in bond lengths;
     * 1.54 times it is the distance in Angstroms.
     * @return the sticking distance
     */
    public double getStickdst() {
        return stickdst;
    }

    /**
     * Gets the abbreviated group that is highlighted with an atom of it: the smallest superatom
     * S-group holding the atom.
     * @param atom the atom
     * @return the S-group, or null if the atom is in no abbreviated group
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        Sgroup sg = getMol().findSmallestSgroupContaining(atom);
        return sg instanceof SuperatomSgroup ? sg : null;
    }

    /**
     * Gets the fragment floating under the pointer (a bond being drawn, a template to put in).
     * @return the document of the fragment, empty if nothing floats
     */
    public MDocument getCurfrag() {
        return curfrag;
    }

    /**
     * Gets the object under the pointer.
     * @return the pointed object, or null
     */
    public PointedObject getPointedObject() {
        return pointedObject;
    }

    /**
     * Sets the object under the pointer.
     * @param po the pointed object, or null
     */
    public void setPointedObject(PointedObject po) {
        pointedObject = po;
    }

    /**
     * Gets the move mode: 0 none, 1 moving, 2 rotating the floating fragment or selection.
     * @return the move mode
     */
    public int getMoveMode() {
        return moveMode;
    }

    /**
     * Sets the move mode.
     * @param mode the move mode
     * @param persistent whether it stays on when the pointer is released (a press then belongs
     *        to the move, not to the sketch mode)
     */
    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        moveModePersistent = persistent;
    }

    /**
     * Tells whether a move mode stays on after the pointer is released.
     * @return true if persistent
     */
    public boolean isMoveModePersistent() {
        return moveModePersistent;
    }

    /**
     * Runs an editing operation given by its code; 14 clears the selection.
     * @param op the operation code
     * @return whether the drawing changed
     */
    public boolean edit(int op) {
        switch (op) {
        case 14:
            return clearSelection();
        default:
            return false;
        }
    }

    private boolean clearSelection() {
        boolean changed = false;
        Molecule mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            changed |= a.isSelected();
            a.setSelected(false);
        }
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject o = document.getObject(i);
            changed |= o.isSelected();
            o.setSelected(false);
        }
        return changed;
    }

    /**
     * Takes a bond out of its S-group: the smallest S-group holding both of its atoms is
     * removed, its atoms stay (an abbreviated group is expanded first).
     * @param bond the changed bond
     */
    public void ungroupSgroupOf(MolBond bond) {
        Molecule mol = getMol();
        Sgroup sg = mol.findSmallestSgroupContaining(bond.getAtom1());
        while (sg != null && !sg.contains(bond.getAtom2())) {
            sg = sg.getParentSgroup();
        }
        if (sg != null) {
            mol.ungroupSgroup(sg);
        }
    }

    /**
     * Stores the state of the molecule after an edit in the undo history, unless historizing
     * is switched off.
     */
    public void historize() {
        if (historizeEnabled) {
            history.add(getMol().cloneMolecule());
        }
    }

    /**
     * Removes the last stored state from the history.
     */
    public void unhistorize() {
        history.removeLast();
    }

    /**
     * Switches storing the states in the history on or off.
     * @param enabled whether to store
     * @return the former setting
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    /**
     * Takes the molecule back to the state before the last edit.
     * @return whether there was an edit to undo
     */
    public boolean undo() {
        return restore(history.undo());
    }

    /**
     * Takes the molecule to the state of the last undone edit.
     * @return whether there was an undone edit
     */
    public boolean redo() {
        return restore(history.redo());
    }

    private boolean restore(Molecule state) {
        if (state == null) {
            return false;
        }
        state.cloneMolecule().clonecopy(getMol());
        pointedObject = null;
        return true;
    }

    /**
     * Gets the number of undo steps kept.
     * @return the number of steps
     */
    public int getUndo() {
        return history.getLimit();
    }

    /**
     * Sets the number of undo steps kept.
     * @param undo the number of steps
     */
    public void setUndo(int undo) {
        history.setLimit(undo);
    }

    /**
     * Forgets the states before the current one.
     */
    public void clearHistory() {
        history.clear();
        historize();
    }

    /**
     * Gets the undo history.
     * @return the history
     */
    public History getHistory() {
        return history;
    }

    /**
     * Sets the undo history, kept for the molecule elsewhere; an empty one starts with the
     * current state.
     * @param h the history
     */
    public void setHistory(History h) {
        history = h;
        if (h.isEmpty()) {
            historize();
        }
    }
}
