/*
 * Rewrites a molecule in place so that each polymerizable S-group becomes an "n" repeating unit
 * whose border atoms carry new star atoms. polymerize snapshots the atom array, then converts each
 * S-group either by turning a double bond between two atoms of atomic number 6 into a single bond,
 * or by removing a terminal acceptor atom and pairing its neighbour with a donor atom. getMap then
 * relates every atom of the edited molecule to its position in the snapshot.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

//"Polymerization" : converts polymerizable S-groups into SRU S-groups
//with star atoms attached to the connecting atoms.

class PolymerizationUtil {

    /**
     * Cached map from current atom index to snapshot index; it is reset at each polymerize.
     */
    private int[] tr2Or = null;
    /**
     * Snapshot taken before any edit, so removed atoms keep their original positions.
     */
    MolAtom[] atoms = null;

    public void polymerize(Molecule mol) {
        tr2Or = null;
        storeOrigAtoms(mol);

        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (isSgroupPolimerizable(sg)) {
                // A converted S-group is ungrouped and its replacement appended, so the next
                // S-group slides into index i and the loop must revisit it.
                if (transform(mol, i)){
                    i--; // index decrease, because remove SG
                }
            }
        }
        // Filled now on the edited molecule; later getMap calls return this cache whatever
        // molecule they are passed.
        getMap(mol);
    }

    /**
     * Type 3 is always polymerizable; types 11 and 2 are polymerizable only when no bond crosses
     * their bracket.
     */
    private boolean isSgroupPolimerizable(Sgroup sg) {
        if (sg.getType() == 3) {
            return true;
        }
        int type = sg.getType();
        if (type == 11 || type == 2) {
            if (sg.findCrossingBonds().length == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slots for atoms absent from the snapshot, such as added stars, keep the sentinel; removed
     * atoms simply have no slot. Without a snapshot every slot is the sentinel.
     */
    public int[] getMap(Molecule mol) {
        if (tr2Or != null) {
            return tr2Or;
        }
        final int nonMapableVal = -2147483645;
        tr2Or = ArrayTools.initArrayAndFill(tr2Or, mol.getAtomCount(), nonMapableVal);

        if (atoms == null){
            return tr2Or;
        }
        for (int i = 0; i < atoms.length; i++) {
            int trIdx = mol.indexOf(atoms[i]);
            if (trIdx != -1) {
                tr2Or[trIdx] = i;
            }
        }
        return tr2Or;

    }

    private void storeOrigAtoms(Molecule mol) {
        atoms = mol.getAtomArray();
    }


    /**
     * The double-bond route is tried first, and the exit route only if no such bond is found;
     * without border atoms the S-group is left unchanged and false is returned.
     */
    private boolean transform(Molecule mol, int i) {
        boolean classChanged = false;
        Sgroup sg = mol.getSgroup(i);        

        MolAtom[] borderAtoms = transformDoubleBond(sg);

        if (borderAtoms == null) {
            borderAtoms = transformExit(mol, sg);
        }
        if (borderAtoms != null) {            
            changeClass(mol, i);
            classChanged = true;
            // changeClass appended the new repeating unit and removed the old S-group, so the new
            // unit is now the last one.
            i = mol.getSgroupCount() - 1;
            addStarAtoms(mol, i, borderAtoms);
        }
        return classChanged;
    }

    /**
     * Adding the new unit before ungrouping the old keeps every atom in an S-group; the parent
     * link is copied so the unit stays nested.
     */
    private void changeClass(Molecule mol, int sgInd) {  
        Sgroup sg = mol.getSgroup(sgInd);
        RepeatingUnitSgroup rsg = new RepeatingUnitSgroup(mol, 2);
        rsg.setConnectivity(sg.getConnectivity());
        rsg.setSubscript("n");
        for (int i = 0; i < sg.getAtomCount(); i++) {
            rsg.add(sg.getAtom(i));
        }
        if (sg.getParentSgroup() != null) {
            Sgroup parentSg = sg.getParentSgroup();            
            parentSg.addChildSgroup(rsg);
        }
        mol.addSgroup(rsg, true);
        mol.ungroupSgroup(sg);

    }

    /**
     * One star is made per border atom and bonded to it. The star joins only the parent S-group,
     * never the repeating unit, so the new bond leads out of the unit.
     */
    private void addStarAtoms(Molecule mol, int sgInd, MolAtom[] borderAtoms) {
        Sgroup sg = mol.getSgroup(sgInd);
        Sgroup pSg = null;
        if(sg.getParentSgroup() != null)
            pSg = sg.getParentSgroup();
        
        final int starNum = MolAtom.numOf("*");

        for (int i = 0; i < borderAtoms.length; i++) {
            MolAtom starA = new MolAtom(starNum);
            MolBond bond = new MolBond(starA, borderAtoms[i]);
            mol.add(starA);
            mol.add(bond);
            if(pSg != null)
                pSg.add(starA);    
        }
    }

    /**
     * The acceptor is a terminal Cl, or else any terminal O; the donor is a different terminal N
     * or S atom, a terminal O, or an inner N with implicit hydrogen.
     */
    private MolAtom[] transformExit(Molecule mol, Sgroup sg) {
        MolAtom acceptorA = findTerminal(sg, true, null); // Ci
        if (acceptorA == null) {
            //no terminal acceptor atom
            return null;
        }
        MolAtom donorA = findTerminal(sg, false, acceptorA); // Cj
        if (donorA == null) {
            donorA = findInnerDonor(sg, acceptorA);
            if (donorA == null || donorA == acceptorA) {
                //no usable donor atom
                return null;
            }
        }

        // Read before removeAtom, which deletes the acceptor's bond; the neighbour becomes a
        // border atom in place of the removed acceptor.
        MolAtom acceptorNeigh = acceptorA.getBond(0).getOtherAtom(acceptorA); // Cn

        mol.removeAtom(acceptorA);


        return new MolAtom[] {donorA, acceptorNeigh};
    }

    private MolAtom findInnerDonor(Sgroup sg, MolAtom acceptorA) {
        final int[] donorTypes = {7};

        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();
            // Needs at least one implicit hydrogen and must differ from the acceptor.
            if (ArrayTools.foundInArray(donorTypes, atNo) && atom.getImplicitHcount() >= 1 && atom != acceptorA) {
                return atom;
            }
        }
        return null;
    }

    // terminal atoms of the needed types are searched first, then any terminal O
    private MolAtom findTerminal(Sgroup sg, boolean acceptor, MolAtom acceptorA) {
        final int[] acceptorTypes = {17}; //Cl only
        final int[] donorTypes = {7, 16};
        final int[] neededTypes = (acceptor) ? acceptorTypes : donorTypes;

        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();
            // Terminal means exactly one bond, which is single; passing acceptorA keeps the donor
            // search from returning the same atom.
            if (ArrayTools.foundInArray(neededTypes, atNo) && atom.getBondCount() == 1 &&
                    atom.getBond(0).getType() == MolBond.SINGLE && atom != acceptorA) {
                return atom;
            }
        }

        //try any terminal O
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom atom = sg.getAtom(i);
            int atNo = atom.getAtno();
            if (atNo == 8 && atom.getBondCount() == 1 && atom.getBond(0).getType() == MolBond.SINGLE && atom != acceptorA)
                return atom;
        }

        return null;
    }

    /**
     * Takes the first atom of atomic number 6 whose only bond is a double bond to another atomic
     * number 6 atom. The bond is made single, and both of its atoms become border atoms.
     */
    private MolAtom[] transformDoubleBond(Sgroup rsg) {
        for (int i = 0; i < rsg.getAtomCount(); i++) {
            MolAtom atom = rsg.getAtom(i);
            if (atom.getAtno() == 6 && atom.getBondCount() == 1) {
                MolBond bond = atom.getBond(0);
                if (bond.getType() == MolBond.DOUBLE && bond.getOtherAtom(atom).getAtno() == 6) {
                    bond.setType(MolBond.SINGLE);
                    return new MolAtom[] {bond.getAtom1(), bond.getAtom2()};
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 when polymerize never ran, because no snapshot exists.
     */
    public int getOrigAtomNum() {
        if(atoms == null){
            return 0;
        }
        else return atoms.length;
    }

}
