package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * "Atom" mode: a press on empty space puts an atom of the mode's element there, a press on an
 * atom changes it to the mode's atom (its element, charge, isotope, query or map properties).
 */
public class AtomSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    private transient MolAtom atom;
    private transient CallbackIface overwriter;

    /**
     * Creates the mode.
     * @param editor the editor
     * @param atom the atom it puts in (a copy is kept)
     */
    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor);
        // The mode keeps its own copy, so later changes to the given atom do not alter the mode.
        this.atom = atom.cloneAtom();
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected AtomSM(AtomSM sm) {
        super(sm);
        atom = sm.atom.cloneAtom();
        location = new DPoint3(sm.location);
    }

    /**
     * Gets the atom the mode puts in.
     * @return the atom
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Gets a molecule of a copy of the atom at the place the mode was moved to.
     */
    public Molecule getMol() {
        Molecule m = new Molecule();
        MolAtom a = atom.cloneAtom();
        a.setXYZ(location.x, location.y, location.z);
        m.add(a);
        return m;
    }

    public boolean canPointToAtom() {
        return true;
    }

    /**
     * Only atomic number, charge, mass number and radical are compared, so modes that differ just
     * in query or map properties count as equal.
     */
    public boolean containedObjectEquals(SketchMode sm) {
        if (!(sm instanceof AtomSM)) {
            return false;
        }
        MolAtom a = ((AtomSM) sm).atom;
        return a.getAtno() == atom.getAtno() && a.getCharge() == atom.getCharge()
                && a.getMassno() == atom.getMassno() && a.getRadical() == atom.getRadical();
    }

    public Object clone() {
        return new AtomSM(this);
    }

    /**
     * Returns 0 when nothing changed and 2 after an edit that was stored in the history. A press
     * on an atom lets the overwriter change it; a press elsewhere puts in a new atom.
     */
    public int buttonDown(boolean doubleClick, int modifiers) {
        MolEditor ed = getEditor();
        if (ed.isMoveModePersistent()) {
            return 0;
        }
        ed.edit(14);
        PointedObject po = ed.getPointedObject();
        if (po instanceof AtomPO) {
            Boolean done = (Boolean) getOverwriter().callback("overwriteAtom", new Object[] {po, atom});
            // A null answer counts as not done.
            if (done != null && done) {
                ed.historize();
                return 2;
            }
            return 0;
        }
        Molecule m = getMol();
        // The atom goes where the pointer is now, in molecule coordinates.
        m.getAtom(0).setLocation(ed.getMolFromScreenPos(ed.getPointerPos()));
        ed.putFragment(m, true);
        ed.historize();
        return 2;
    }

    /**
     * Loaded once on first use and given the editor. The field is transient, so a deserialized
     * mode loads it again.
     */
    private CallbackIface getOverwriter() {
        if (overwriter == null) {
            overwriter = (CallbackIface) MarvinModule.load("sketch.ObjectOverwriter", null);
            overwriter.callback("init", getEditor());
        }
        return overwriter;
    }

    public int buttonUp(int modifiers, boolean historize) {
        return 0;
    }

    /**
     * The atom follows the pointer.
     */
    public boolean pointerMove(int modifiers) {
        MolEditor ed = getEditor();
        ed.pntAB(false);
        moveTo(ed.getMolFromScreenPos(ed.getPointerPos()));
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        return false;
    }

    public boolean pointerCopyDrag(int modifiers) {
        return false;
    }
}
