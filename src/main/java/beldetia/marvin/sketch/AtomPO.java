/*
 * Wraps one atom as the object under the pointer. highlightMe either hands the editor's join back
 * without painting anything, or paints the atom and the S-group the editor's getExtraSgroup
 * returns for it and then returns null. The pointer position is a one-atom MAtomSetPoint.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * This class is the sign of pointing on a particular atoms.
 */
public class AtomPO implements PointedObject {

    private transient MolAtom atom;

    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }


    /**
     * Highlights self with the parameter SketchMode.
     */
    public MolJoin highlightMe(Graphics2D g, final SketchMode title,
                               MolJoin join, MoleculeGraph currentMol,
                               MolEditor her) {
        // While a non-bond fragment is carried and the mode paints floating objects, the atom is
        // not highlighted if there is no join or the fragment is more than one atom. The same
        // holds if the mode does not branch on press and the join has corrupt bonds.
        if (!(currentMol == null || currentMol.isBond())
            && title.isFloatingObjectPainted()) {
            // to make pointing to atom more sensible with single atoms
            if (join == null || !currentMol.isAtom()) {
                return join;
            }
            if (!title.willBranchAtButtonPress()) {
                MolBond bonds[] = join.getCorrupt();
                if (!(bonds == null || bonds.length == 0)) {
                    return join;
                }
            }
        }

        Sgroup sg = her.getExtraSgroup(atom);
        if (sg != null) {
            her.getPainter().hilitSgroup(her.getMol(), sg, g);
        }
        // Highlight size is the editor's stick distance times MolBond.CCLENGTH.
        double len = her.getStickdst() * MolBond.CCLENGTH;
        her.getPainter().hilitAtom(atom, len, g);
        // Null replaces the join once the atom has been highlighted.
        return null;
    }


    public MolAtom getAtom() {
        return atom;
    }


    public Object getContainedObject() {
        return atom;
    }

    public MPoint getContainedObjectMPointerPos() {
        return new MAtomSetPoint(new MolAtom[] {atom});
    }

}
