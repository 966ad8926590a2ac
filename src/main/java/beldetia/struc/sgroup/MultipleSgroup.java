package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple group: a repeating unit written once with a multiplier. Expanded,
 * the molecule holds all the copies (the group atoms); contracted, only the
 * repeating unit atoms.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    private int multiplier = 1;
    private List<MolAtom> unit = new ArrayList<MolAtom>();
    /**
     * Atoms and bonds removed by contract are kept here so expand can put them back.
     */
    private List<MolAtom> hiddenAtoms = new ArrayList<MolAtom>();
    private List<MolBond> hiddenBonds = new ArrayList<MolBond>();

    /**
     * Creates an empty group.
     * @param m the molecule
     * @param expanded whether the group starts expanded
     */
    public MultipleSgroup(Molecule m, boolean expanded) {
        super(m, ST_MULTIPLE);
        setXState(expanded ? XSTATE_X : XSTATE_C);
    }

    /**
     * Copy constructor, see {@link Sgroup#Sgroup(Sgroup, Molecule, Sgroup, int[])}.
     * @param sg the group to copy
     * @param m the molecule of the copy
     * @param parent the parent group or null
     * @param atomIndexMap atom index map or null
     */
    protected MultipleSgroup(MultipleSgroup sg, Molecule m, Sgroup parent, int[] atomIndexMap) {
        super(sg, m, parent, atomIndexMap);
        multiplier = sg.multiplier;
        Molecule om = sg.getParentMolecule();
        // Unit atoms are mapped by index; those with no mapping are dropped. The hidden lists are
        // not copied.
        for (MolAtom a : sg.unit) {
            int ix = om != null ? om.indexOf(a) : -1;
            if (ix >= 0 && atomIndexMap != null) {
                ix = ix < atomIndexMap.length ? atomIndexMap[ix] : -1;
            }
            if (ix >= 0 && m != null && ix < m.getAtomCount()) {
                unit.add(m.getAtom(ix));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup parent, int[] atomIndexMap) {
        return new MultipleSgroup(this, m, parent, atomIndexMap);
    }

    /**
     * Gets the multiplier.
     * @return the number of copies
     */
    public int getMultiplier() {
        return multiplier;
    }

    /**
     * Sets the multiplier; the subscript shows it.
     * @param n the number of copies
     */
    public void setMultiplier(int n) {
        multiplier = n;
        // Calls the superclass setter so this class's override does not parse the number again.
        super.setSubscript(String.valueOf(n));
    }

    /**
     * Sets the subscript; a number also sets the multiplier.
     * @param s the subscript
     */
    public void setSubscript(String s) {
        super.setSubscript(s);
        // Only plain digits set the multiplier. A digit run beyond the int range makes parseInt
        // throw.
        if (s != null && s.trim().matches("\\d+")) {
            multiplier = Integer.parseInt(s.trim());
        }
    }

    /**
     * Marks an atom as part of the repeating unit or not.
     * @param a the atom
     * @param b true if it is in the repeating unit
     */
    public void setRepeatingUnitAtom(MolAtom a, boolean b) {
        // The atom is added only once, so there are no duplicates.
        if (b && !unit.contains(a)) {
            unit.add(a);
        } else if (!b) {
            unit.remove(a);
        }
    }

    /**
     * Gets the number of repeating unit atoms.
     * @return the count
     */
    public int getRepeatingUnitAtomCount() {
        return unit.size();
    }

    /**
     * Gets a repeating unit atom.
     * @param i the index
     * @return the atom
     */
    public MolAtom getRepeatingUnitAtom(int i) {
        return unit.get(i);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExpanded() {
        return getXState() != XSTATE_C;
    }

    /**
     * Removes the copies beyond the repeating unit from the molecule.
     * @param flags not used
     * @return true if the group was expanded before
     */
    public boolean contract(int flags) {
        Molecule m = getParentMolecule();
        // An empty unit is refused, since contracting would then remove every group atom.
        if (!isExpanded() || m == null || unit.isEmpty()) {
            return false;
        }
        hiddenAtoms.clear();
        hiddenBonds.clear();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (!unit.contains(a)) {
                hiddenAtoms.add(a);
            }
        }
        // Bonds are gathered before any atom is removed, so bonds from hidden atoms to unit atoms
        // are recorded for expand.
        for (MolAtom a : hiddenAtoms) {
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                // A bond between two hidden atoms is met from both ends.
                if (!hiddenBonds.contains(b)) {
                    hiddenBonds.add(b);
                }
            }
        }
        for (MolAtom a : hiddenAtoms) {
            m.removeAtom(a);
        }
        setXState(XSTATE_C);
        return true;
    }

    /**
     * Puts the copies back into the molecule.
     * @param flags not used
     * @return true if the group was contracted before
     */
    public boolean expand(int flags) {
        Molecule m = getParentMolecule();
        if (isExpanded() || m == null) {
            return false;
        }
        // Atoms go back first, so the end check for the bonds below sees them.
        for (MolAtom a : hiddenAtoms) {
            m.add(a);
        }
        for (MolBond b : hiddenBonds) {
            // A bond whose end atom has since left the molecule is not restored.
            if (m.contains(b.getAtom1()) && m.contains(b.getAtom2())) {
                m.add(b);
            }
        }
        // Cleared so the next contract starts from an empty record.
        hiddenAtoms.clear();
        hiddenBonds.clear();
        setXState(XSTATE_X);
        return true;
    }
}
