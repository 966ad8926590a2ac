/*
 * Chooses which query atoms and bonds of a query molecule to enumerate and passes a clone, with
 * those atoms selected, to a SearchEnumerator that produces the molecules. Each atom of the clone
 * carries a SelectionState property that is kept in step with its selection flag. Candidate atoms
 * are ranked by a weighted count and added greedily while ExpansionCounter reports the total stays
 * within ENUM_MAX; candidate query bonds are then added the same way. hasMoreElements reports
 * nothing unless the chosen selection expands to more than one molecule.
 */
package beldetia.enumeration;

import beldetia.sss.search.AtomRearranger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.HashSet;

/**
 *
 *  Intelligent Generic Structure enumeration
 */
public class QueryEnumerator extends QueryMolEnumerator {
    private static final int FEATURES = 1048;

    /**
     *  Upper limit for the number of enumerated molecules
     */
    private static final long ENUM_MAX = 100L;

    /**
     * Selection state constants
     */
    private enum SelectionState {
        CHOOSE,
        NOT_SELECTED,
        DONT_CHOOSE
    };

    private static final String SELECTION_STATE = "SELECTION_STATE";
    /**
     * The selection flag is set only for CHOOSE, so SelectionUtil.isSelected and getSelectionState
     * agree on every atom set here.
     */
    private static void setSelectionState(MolAtom atom, SelectionState state) {
        atom.putProperty(SELECTION_STATE, state);
        SelectionUtil.setSelected(atom, state == SelectionState.CHOOSE);
    }
    private static SelectionState getSelectionState(MolAtom atom) {
        return (SelectionState)atom.getProperty(SELECTION_STATE);
    }

    /**
     * Used to rollback implicit marking
     */
    private int [] rollback = null;

    /**
     * Number of molecules the current selection expands to
     */
    private long enumNo;

    /**
     * Rgroups found in the current structure
     */
    private HashSet<Integer> rgroupsFound;

    /**
     * Rgroups which has been found at least two times and so don't have to be enumerated
     */
    private HashSet<Integer> rgroupsNoEnumerate;

    private SearchEnumerator searchEnumerator = null;

    protected QueryEnumerator() {
    }

    protected QueryEnumerator (Molecule molP) {
        setMol(molP);
    }

    public Object clone() {
        return (QueryEnumerator)super.clone();
    }

    public void setMol(Molecule molP) {
        searchEnumerator = new SearchEnumerator(FEATURES, chooseToEnumerate(molP));
    }

    public boolean hasMoreElements() {
        // enumNo stays 1 when nothing is chosen, so such a molecule yields no elements.
        return searchEnumerator.hasMoreElements() && enumNo > 1;
    }

    public Molecule nextElement() {
        return searchEnumerator.nextElement();
    }

    /**
     * Choose as few as possible query atoms and query bonds to enumerate.
     * Second step does not take into account probabilities.
     * During this each chosen structure provides at most ENUM_MAX number molecules.
     * @param molP Original query molecule
     * @return the cloned query molecule with the chosen atoms selected
     */
    private Molecule chooseToEnumerate (Molecule molP) {
        ExpansionCounter ec = new ExpansionCounter();
        ec.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
        ec.anyQueryBond = true;

        enumNo = 1;                     //enumNo stores number of the enumerated molecules

        Molecule qmol = molP.cloneMolecule();
        MolAtom[] atoms = qmol instanceof RgMolecule? ((RgMolecule)qmol).getAtomArray() : qmol.getAtomArray();
        int atomCount = atoms.length;
        rgroupsFound = new HashSet<Integer>();
        rgroupsNoEnumerate = new HashSet<Integer>();
        // Atoms with atomic number 134 are counted per group index. A group met a second time goes
        // into rgroupsNoEnumerate, and isCandidate then rejects every atom of that group.
        if (molP instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule)molP;

            for (int atomIndex = rgMol.getAtomCount() - 1; atomIndex >= 0; atomIndex--) {
                MolAtom atom = rgMol.getAtom(atomIndex);
                if (atom.getAtno() == 134) {
                    int groupIndex = rgMol.findRgroupIndex(atom.getRgroup());
                    if (rgroupsFound.contains(groupIndex)) {
                        rgroupsNoEnumerate.add(groupIndex);
                    } else {
                        rgroupsFound.add(groupIndex);
                    }
                }
            }
        }

        // First pass: candidates become CHOOSE and are counted. Other atoms with atomic number 131
        // or 128 become DONT_CHOOSE, and the rest become NOT_SELECTED.
        int found = 0;
        for (int i = 0;i < atomCount;i++) {
            if (isCandidate(molP, atoms[i])) {
                setSelectionState(atoms[i], SelectionState.CHOOSE);
                found++;
            } else {
                if (atoms[i].getAtno() == 131 || atoms[i].getAtno() == 128) {
                    setSelectionState(atoms[i], SelectionState.DONT_CHOOSE);
                } else {
                    setSelectionState(atoms[i], SelectionState.NOT_SELECTED);
                }
            }
        }

        if (found > 0) {
            AtomRearranger ar = new AtomRearranger(qmol);

            // Each row holds the atom index, the number of alternatives (list length or group
            // member count) and a weight. The weight is that number times the AtomRearranger
            // probability times 10000, truncated; for example, 4 alternatives at probability 0.25
            // weigh 10000. Under markushSearch, atoms of number 134 weigh 0 and sort first. Each
            // candidate is reset to NOT_SELECTED, so the greedy loop starts from an empty choice.
            int [][] cand = new int [found][3];
            found = 0;
            for (int i = 0;i < atomCount;i++) {
                // Candidates still carry the selection flag set in the first loop, so this
                // selects exactly the candidates counted there.
                if (SelectionUtil.isSelected(atoms[i])) {
                    cand[found][0] = i;
                    if (atoms[i].getAtno() == 128) {
                        cand[found][1] = atoms[i].getList().length;
                        cand[found][2] = (int)(cand[found][1]*ar.getAtomTypeProb(128, atoms[i])*10000.0);
                    } else if (atoms[i].getAtno() == 134) {
                        RgMolecule rgmol = (RgMolecule)qmol;
                        cand[found][1] = rgmol.getRgroupMemberCount(rgmol.findRgroupIndex(atoms[i].getRgroup()));
                        if (markushSearch) {
                            cand[found][2] = 0;
                        } else {
                            cand[found][2] = (int)(cand[found][1]*ar.getAtomTypeProb(atoms[i].getAtno(), atoms[i])*10000.0);
                        }
                    }
                    found++;
                    setSelectionState(atoms[i], SelectionState.NOT_SELECTED);
                }
            }

            // Bubble sort of the rows, ascending by weight, with ties broken by the smaller
            // alternative count; change swaps whole rows.
            for (int i = cand.length - 1;i >= 1;i--) {
                for (int j = 0;j < i;j++) {
                    if ((cand[j][2] > cand[j+1][2]) || (cand[j][2] == cand[j+1][2] && cand[j][1] > cand[j+1][1])) {
                        change(cand[j], cand[j+1]);
                    }
                }
            }
            // Selects the next candidate and its implicitly marked neighbours, then recounts.
            // Above ENUM_MAX the neighbours are dropped first; if the count is still too high, the
            // candidate becomes DONT_CHOOSE. If counting throws, enumNo keeps its previous value.
            for (int index = 0;index < found  &&  enumNo < ENUM_MAX;index++) {
                setSelectionState(atoms[cand[index][0]], SelectionState.CHOOSE);
                markBondsImplicitly(atoms[cand[index][0]]);
                try {
                    enumNo = getEnumCount(qmol, ec);
                    if (enumNo > ENUM_MAX) {
                        for (int i = 1;i <= rollback[0];i++) {
                            setSelectionState(qmol.getAtom(rollback[i]), SelectionState.NOT_SELECTED);
                        }
                        enumNo = getEnumCount(qmol, ec);
                    }
                    if (enumNo > ENUM_MAX) {
                        setSelectionState(atoms[cand[index][0]], SelectionState.DONT_CHOOSE);
                        enumNo = getEnumCount(qmol, ec);
                    }
                } catch (ExpansionCounter.ArithmeticOverflowException e) {
                    e.printStackTrace();
                } catch (ExpansionException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both arrays are 1-based, and ind_bonds[0] holds the number of collected bond candidates.
        MolBond [] bonds = qmol.getBondArray();
        int bondCount = bonds.length;
        int [] ind_bonds = new int [bondCount+1];
        int [] len_bonds = new int [bondCount+1];

        // Under markushSearch every bond goes through unmarkBond instead of being collected.
        // Otherwise, since isCandidate rejects type 0, only bonds of types 5, 6 and 7 are
        // collected, each with count 2.
        for (int j = 0;j < bondCount;j++) {
            if (markushSearch) {
                unmarkBond(bonds[j]);
            } else if (isCandidate(bonds[j])) {
                int count = toCount(bonds[j].getType());
                if (count > 1) {
                    ind_bonds[0]++;
                    ind_bonds[ind_bonds[0]] = j;
                    len_bonds[ind_bonds[0]] = count;
                }
            }
        }

        // Sorts ascending by count and swaps the index and count arrays together, so each pair
        // stays aligned.
        for (int i = ind_bonds[0];i >= 2;i--) {
            for (int j = 1;j < i;j++) {
                if (len_bonds[j] > len_bonds[j+1]) {
                    change(len_bonds, j);
                    change(ind_bonds, j);
                }
            }
        }

        for (int index = 1; index <= ind_bonds[0] && enumNo < ENUM_MAX;index++) {
            // A bond is marked only if the product still fits. With enumNo 40 and count 2 the
            // product is 80 and the bond is marked; with enumNo 60 the product would be 120, so
            // the bond is unmarked instead.
            if (choosableBond(bonds[ind_bonds[index]]) && enumNo*len_bonds[index] <= ENUM_MAX) {
                markBond(bonds[ind_bonds[index]]);
            } else {
                unmarkBond(bonds[ind_bonds[index]]);
            }

            try {
                enumNo = getEnumCount(qmol, ec);
            } catch (ExpansionCounter.ArithmeticOverflowException e) {
                e.printStackTrace();
            } catch (ExpansionException e) {
                e.printStackTrace();
            }
        }

        return qmol;
    }

    private long getEnumCount (Molecule qmol, ExpansionCounter ec) throws ExpansionException {
        ec.setMolecule(qmol);
        return ec.countExpansions();
    }

    private void change (int [] first, int [] second) {
        for (int i = 0;i < second.length;i++) {
            int tmp = first[i];
            first[i] = second[i];
            second[i] = tmp;
        }
    }

    private void change (int [] values, int index) {
        int tmp = values[index];
        values[index] = values[index+1];
        values[index+1] = tmp;
    }

    private void markBondsImplicitly (MolAtom atom) {
        int bondCount = atom.getBondCount();
        // Slot 0 counts the recorded neighbours, and slots 1..n hold their indexes in the parent.
        // The array is replaced on each call, so only the latest candidate's neighbours can be
        // rolled back.
        rollback = new int[bondCount+1];
        for (int i = bondCount - 1; i >= 0; i--) {
            if (atom.getBond(i).isQuery()) {
                MolAtom neigh = atom.getBond(i).getOtherAtom(atom);
                // Only neighbours reached through a query bond, with atomic number at most 109 and
                // still NOT_SELECTED, are chosen. Atoms already CHOOSE or DONT_CHOOSE are left
                // alone.
                if (neigh.getAtno() <= 109 && getSelectionState(neigh) == SelectionState.NOT_SELECTED) {
                    setSelectionState(neigh, SelectionState.CHOOSE);
                    rollback[0]++;
                    rollback[rollback[0]] = neigh.getParent().indexOf(neigh);
                }
            }
        }
    }

    private boolean isCandidate(Molecule mol, MolAtom atom) {
        int atNo = atom.getAtno();

        if (atNo == 128) {
            int [] list = atom.getList();

            for (int j = list.length - 1;j >= 0;j--) {
                // A list containing 6 or 1 disqualifies the atom and, as a side effect, marks it
                // DONT_CHOOSE.
                if (list[j] == 6  ||  list[j] == 1) {
                    setSelectionState(atom, SelectionState.DONT_CHOOSE);
                    return false;
                }
            }

            return true;
        } else if (atNo == 134 && mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            int groupIndex = rgmol.findRgroupIndex(atom.getRgroup());

            if (rgroupsNoEnumerate.contains(groupIndex)) {
                    return false;
            }

            int memberCount = rgmol.getRgroupMemberCount(groupIndex);

            // The group qualifies only if its range is ">0" and its Rlogic value equals its own
            // id.
            if (!">0".equals(rgmol.getRlogicRange(groupIndex))) {
                return false;
            }

            if (rgmol.getRlogic(groupIndex) != rgmol.getRgroupId(groupIndex)) {
                return false;
            }

            if (!markushSearch) {

                for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                    Molecule memberMol = rgmol.getRgroupMember(groupIndex, memberIndex);

                    // Every member needs more atoms than this atom has bonds. For example, an atom
                    // with 2 bonds and a 2-atom member gives 0, which rejects the atom.
                    if (memberMol.getAtomCount() - atom.getBondCount() < 1) {
                        return false;
                    }

                    int atomCount = memberMol.getAtomCount();
                    atNo = memberMol.getAtom(0).getAtno();

                    // A member with exactly one extra atom is rejected when its first atom has
                    // atomic number above 109, 1 or 6.
                    if (atomCount - atom.getBondCount() == 1 && (atNo > 109 || atNo == 1 || atNo == 6)) {
                        return false;
                    }

                    for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
                        if (memberMol.getAtom(atomIndex).getAtno() > 109 && memberMol.getAtom(atomIndex).getAttach() > 0) {
                            return false;
                        }

                        if (memberMol.getAtom(atomIndex).getAtno() == 134) {
                            return false;
                        }
                    }
                }

            }

            return true;
        }

        return false;
    }

    private boolean isCandidate(MolBond bond) {
        if (bond.getType() == 0) {
            return false;
        }

        if (choosableBond(bond) && bond.isQuery()) {
            return true;
        }

        return false;
    }

    private boolean choosableBond(MolBond bond) {
        SelectionState state1 = getSelectionState(bond.getAtom1());
        SelectionState state2 = getSelectionState(bond.getAtom2());

        // A bond adds nothing new if either end is DONT_CHOOSE or both ends are already CHOOSE.
        if (state1 == SelectionState.DONT_CHOOSE || state2 == SelectionState.DONT_CHOOSE) {
            return false;
        }

        if (state1 == SelectionState.CHOOSE && state2 == SelectionState.CHOOSE) {
            return false;
        }

        return true;
    }

    private void markBond(MolBond bond) {
        if (choosableBond(bond)) {
            setSelectionState(bond.getAtom1(), SelectionState.CHOOSE);
            setSelectionState(bond.getAtom2(), SelectionState.CHOOSE);
        }
    }

    private void unmarkBond(MolBond bond) {
        // Blocks the bond. A NOT_SELECTED first atom becomes DONT_CHOOSE; if the first atom is
        // CHOOSE, the second atom is blocked instead. A DONT_CHOOSE first atom leaves the bond
        // unchanged.
        MolAtom firstAtom = bond.getAtom1();

        if (getSelectionState(firstAtom) == SelectionState.NOT_SELECTED) {
            setSelectionState(firstAtom, SelectionState.DONT_CHOOSE);
        } else if (getSelectionState(firstAtom) == SelectionState.CHOOSE) {
        	MolAtom secondAtom = bond.getAtom2();
            setSelectionState(secondAtom, SelectionState.DONT_CHOOSE);
        }
    }
    /**
     * Number of alternatives a bond type contributes to the expansion estimate; any other type
     * counts 1 and is never collected.
     */
    private int toCount (int bondType) {
        switch (bondType) {
            case 5:
            case 6:
            case 7:
                return 2;
            case 0:
                return 5;
            default:
                return 1;
        }
    }
}
