package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Multicenter group: a set of atoms (e.g. of an aromatic ring) that a
 * position variation or coordination bond attaches to through a central
 * multicenter atom (atomic number 137).
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private MolAtom centralAtom;

    /**
     * Creates an empty group.
     * @param m the molecule
     */
    public MulticenterSgroup(Molecule m) {
        super(m, ST_MULTICENTER);
    }

    /**
     * Copy constructor, see {@link Sgroup#Sgroup(Sgroup, Molecule, Sgroup, int[])}.
     * @param sg the group to copy
     * @param m the molecule of the copy
     * @param parent the parent group or null
     * @param atomIndexMap atom index map or null
     */
    protected MulticenterSgroup(MulticenterSgroup sg, Molecule m, Sgroup parent, int[] atomIndexMap) {
        super(sg, m, parent, atomIndexMap);
        Molecule om = sg.getParentMolecule();
        // The central atom is mapped by its index in the source molecule. If it cannot be mapped,
        // it stays null in the copy.
        if (sg.centralAtom != null && om != null && m != null) {
            int ix = om.indexOf(sg.centralAtom);
            if (ix >= 0 && atomIndexMap != null) {
                // An index past the end of the map counts as unmapped.
                ix = ix < atomIndexMap.length ? atomIndexMap[ix] : -1;
            }
            // The mapped index must also exist in the target molecule.
            if (ix >= 0 && ix < m.getAtomCount()) {
                centralAtom = m.getAtom(ix);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup parent, int[] atomIndexMap) {
        return new MulticenterSgroup(this, m, parent, atomIndexMap);
    }

    /**
     * Gets the central (multicenter) atom.
     * @return the atom or null
     */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /**
     * Sets the central atom.
     * @param a the atom
     */
    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    /**
     * Creates a central atom at the center of the group atoms and adds it to the molecule.
     * @return the new central atom
     */
    public MolAtom addCentralAtom() {
        MolAtom c = new MolAtom(MolAtom.MULTICENTER);
        int n = getAtomCount();
        // The centroid of the group atoms; for example, x values 0, 2 and 4 give 2.
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; ++i) {
            x += getAtom(i).getX();
            y += getAtom(i).getY();
            z += getAtom(i).getZ();
        }
        // With no group atoms, the new atom keeps its default position.
        if (n > 0) {
            c.setXYZ(x / n, y / n, z / n);
        }
        // Without a parent molecule, the atom becomes central but is not added anywhere.
        if (getParentMolecule() != null) {
            getParentMolecule().add(c);
        }
        centralAtom = c;
        return c;
    }

    /**
     * Checks whether the central atom has a bond other than a coordinate bond
     * (a position variation bond).
     * @return true if it has one
     */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int k = 0; k < centralAtom.getBondCount(); ++k) {
            // Any bond that is not coordinate counts, regardless of how many coordinate bonds
            // exist.
            if (!centralAtom.getBond(k).isCoordinate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the central atom if it is the given one.
     * @param oldAtom the atom to replace
     * @param newAtom the new central atom
     */
    public void replaceMulticenterAtom(MolAtom oldAtom, MolAtom newAtom) {
        // Compared by identity, not by equals.
        if (centralAtom == oldAtom) {
            centralAtom = newAtom;
        }
    }

    /**
     * Copies the atoms of this group and the bonds between them.
     * @return a selection holding the new atoms and bonds
     */
    public SelectionMolecule cloneStructure() {
        SelectionMolecule g = new SelectionMolecule();
        SelectionMolecule own = getSgroupGraph();
        // An identity map, so atoms are matched as objects rather than by equals.
        java.util.IdentityHashMap<MolAtom, MolAtom> map = new java.util.IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < own.getAtomCount(); i++) {
            MolAtom c = own.getAtom(i).cloneAtom();
            map.put(own.getAtom(i), c);
            g.add(c);
        }
        for (int i = 0; i < own.getBondCount(); i++) {
            MolBond b = own.getBond(i);
            MolAtom a1 = map.get(b.getAtom1()), a2 = map.get(b.getAtom2());
            // Bonds reaching atoms outside the group are left out.
            if (a1 != null && a2 != null) {
                g.add(b.cloneBond(a1, a2));
            }
        }
        return g;
    }
}
