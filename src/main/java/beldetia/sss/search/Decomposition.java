package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.Arrays;

/**
 * One R-group decomposition of a target: the group hit of the R-group query in it, the scaffold
 * part and the ligand of each R atom of the query. Coloring puts the atoms of the ligand of
 * R-group <i>n</i> into atom set <i>n</i>+1 (the scaffold into set 1, as the decomposition table
 * header does), or writes <i>n</i> into a molecule property of each ligand.
 */
public class Decomposition {

    private final Molecule query;
    private final Molecule target;
    private final int[][] groupHit;
    private final Molecule[] ligands;
    private final Molecule scaffold;

    /**
     * Creates a decomposition.
     * @param query the R-group query
     * @param target the target
     * @param groupHit the target atoms of each query atom
     * @param ligands the ligand of each R atom of the query by its index, null for other atoms
     * @param scaffold the scaffold part of the target
     */
    public Decomposition(Molecule query, Molecule target, int[][] groupHit, Molecule[] ligands,
            Molecule scaffold) {
        this.query = query;
        this.target = target;
        this.groupHit = groupHit;
        this.ligands = ligands;
        this.scaffold = scaffold;
    }

    /** @return the target */
    public Molecule getTarget() {
        return target;
    }

    /** @return the scaffold part of the target */
    public Molecule getScaffold() {
        return scaffold;
    }

    /** @return the ligand of each R atom of the query by its index, null for other atoms */
    public Molecule[] getLigands() {
        return ligands;
    }

    /**
     * Colors the target, the scaffold and the ligands by R-group.
     */
    public void color() {
        // Every atom starts in set 1 and the ligand loop below overwrites its own atoms, so this
        // step must come first.
        for (int i = 0; i < target.getAtomCount(); i++) {
            target.getAtom(i).setSetSeq(1);
        }
        // Ligands are indexed by query atom, so groupHit must be at least as long as ligands.
        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] == null) {
                continue;
            }
            // Example: a ligand of R-group 2 goes to set 3.
            int set = query.getAtom(i).getRgroup() + 1;
            // These are the ligand's atoms in the target; the ligand molecule itself is colored
            // separately below.
            for (int t : groupHit[i]) {
                target.getAtom(t).setSetSeq(set);
            }
            setAll(ligands[i], set);
        }
        if (scaffold != null) {
            setAll(scaffold, 1);
        }
    }

    /**
     * Writes the R-group number of each ligand into a molecule property of it.
     * @param item the property name
     */
    public void color(String item) {
        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] != null) {
                // Written in decimal, e.g. "2" for R-group 2, while a scaffold gets "0" from
                // color(Molecule, String).
                ligands[i].setProperty(item, "" + query.getAtom(i).getRgroup());
            }
        }
    }

    /**
     * Colors a query or scaffold: R atoms into set R-group + 1, the others into set 1.
     * @param mol the molecule
     */
    public static void color(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // Atoms with atomic number 134 take their R-group number plus one; every other atom
            // stays in set 1.
            a.setSetSeq(a.getAtno() == 134 ? a.getRgroup() + 1 : 1);
        }
    }

    /**
     * Marks a query or scaffold for property coloring: the property is 0 (the scaffold).
     * @param mol the molecule
     * @param item the property name
     */
    public static void color(Molecule mol, String item) {
        mol.setProperty(item, "0");
    }

    private static void setAll(Molecule m, int set) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setSetSeq(set);
        }
    }

    /**
     * Two decompositions are the same if they cut the same target into the same groups.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Decomposition)) {
            return false;
        }
        Decomposition d = (Decomposition) o;
        // Targets are compared by identity, so an equal copy of the target makes a different
        // decomposition.
        if (d.target != target || d.groupHit.length != groupHit.length) {
            return false;
        }
        for (int i = 0; i < groupHit.length; i++) {
            // Sorted copies make atom order within a group irrelevant and leave the stored arrays
            // untouched; a null group equals an empty one.
            int[] a = groupHit[i] == null ? new int[0] : groupHit[i].clone();
            int[] b = d.groupHit[i] == null ? new int[0] : d.groupHit[i].clone();
            Arrays.sort(a);
            Arrays.sort(b);
            if (!Arrays.equals(a, b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: identity hash for the identical target, and a plain sum that ignores
        // order, e.g. {3, 5} and {5, 3} both add 248. Null groups add nothing, like empty ones.
        int h = System.identityHashCode(target);
        for (int[] g : groupHit) {
            if (g != null) {
                for (int t : g) {
                    h += 31 * t;
                }
            }
        }
        return h;
    }
}
