/*
 * Bridge ("epi") whose parent molecule comes from its only substituent. When it is connected, it
 * fuses its own molecule into the new root and bonds that molecule's first atom to each atom
 * selected by locantsBefore.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class BridgeStr extends Str {

    public BridgeStr() {
        super();
        name = "epi";
    }

    public Str cloneMe() {
        return clone();
    }

    public Molecule createParentMolecule() {
        if (substituents != null && substituents.size() == 1) {
            // remove empties the list, so a second call returns null.
            return substituents.remove(0).createParentMolecule();
        } else {
            return null;
        }
    }

    protected void connectToParent(Str newRoot) {
        MolAtom[] ats = newRoot.getAllAtoms(locantsBefore, MolBond.DOUBLE);

        Molecule m1 = getMol();
        Molecule m2 = newRoot.getMol();
        fuseCleared(m2, m1);

        MolAtom o = m1.getAtom(0);
        for (MolAtom atom : ats) {
            newRoot.addBond(atom, o, MolBond.SINGLE, this);
        }
        // When exactly two atoms are bridged, a double bond between them becomes single once both
        // are bonded to the bridge atom.
        if (ats.length == 2) {
            MolBond bond = ats[0].getBondTo(ats[1]);
            if (bond != null && bond.getType() == MolBond.DOUBLE) {
                bond.setType(MolBond.SINGLE);
            }
        }
    }
}
