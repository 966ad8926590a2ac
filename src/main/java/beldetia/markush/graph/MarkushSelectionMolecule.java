/*
 * A selection molecule whose per-atom bond lookup also includes selection bonds missing from the
 * atom's own list. The foreign flag records whether a bond's parent differs from an end atom's
 * parent: -1 unknown, 0 none, 1 found; at 0, getBonds skips the scan.
 */
package beldetia.markush.graph;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;

public class MarkushSelectionMolecule extends SelectionMolecule {

    private transient int foreign = -1;

    @Override
    public void setBond(int i, MolBond bond) {
	super.setBond(i, bond);
	if (foreign != 1)
	    updateForeign(bond);
    }

    @Override
    protected void addBond0(MolBond bond) {
	super.addBond0(bond);
	if (foreign != 1)
	    updateForeign(bond);
    }
    
    @Override
    protected MolBond[] getBonds(MolAtom atom) {
	ArrayList<MolBond> list = new ArrayList<MolBond>();
	for (int b = 0, cnt = atom.getBondCount(); b < cnt; ++b) {
	    list.add(atom.getBond(b));
	}
	if (foreign != 0) {
	    // The first scan settles an unknown flag; later added or replaced bonds can still raise it
	    // to 1.
	    for (int b = 0; b < bondCount; ++b) {
		MolBond bond = theBonds[b];
		if (foreign == -1)
		    updateForeign(bond);
		if ((bond.getAtom1() == atom || bond.getAtom2() == atom) && !list.contains(bond)) {
		    list.add(bond);
		}
	    }
	    if (foreign == -1)
		foreign = 0;
	}
	return list.toArray(new MolBond[list.size()]);
    }

    /**
     * Copies into a new MarkushSelectionMolecule via clonecopy, so the subclass carries over and
     * the flag starts unknown.
     */
    public Object clone() {
	MarkushSelectionMolecule mol = new MarkushSelectionMolecule();
	clonecopy(mol);
	return mol;
    }

    private void updateForeign(MolBond bond) {
	if (bond.getParent() != bond.getAtom1().getParent() || bond.getParent() != bond.getAtom2().getParent())
	    foreign = 1;
    }

}
