package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Set;
import java.util.TreeSet;

/**
 * Aromatization support of Markush structures: the R-group member preparation of
 * {@link ExpansionUtil}, and the query property marks on atoms that aromatization by
 * enumeration uses. A ring under test is marked with {@link #RING_MARKER}; an ambiguous
 * aromatic ring k with {@link ExpansionUtil#BASE_RING_PROP} followed by k.
 */
public class AromUtil {

    /** Query property of the atoms of the ring under test. */
    public static final String RING_MARKER = "AROM_RING_MARKER";

    private AromUtil() {
    }

    /**
     * @see ExpansionUtil#initAromatize(RgMolecule)
     */
    public static boolean initAromatize(RgMolecule mol) {
        return ExpansionUtil.initAromatize(mol);
    }

    /**
     * Removes what {@link #initAromatize(RgMolecule)} added to an R-group molecule; other
     * molecules are left as they are.
     * @param mol the molecule
     * @see ExpansionUtil#finishAromatize(RgMolecule)
     */
    public static void finishAromatize(Molecule mol) {
        // initAromatize takes only R-group molecules, so other molecules have nothing to remove.
        if (mol instanceof RgMolecule) {
            ExpansionUtil.finishAromatize((RgMolecule) mol);
        }
    }

    /**
     * @see ExpansionUtil#aromatize(MolAtom, Molecule)
     */
    public static void aromatize(MolAtom rNode, Molecule member) {
        ExpansionUtil.aromatize(rNode, member);
    }

    /**
     * @see ExpansionUtil#getSSSR(MoleculeGraph)
     */
    public static int[][] getSSSR(MoleculeGraph mg) {
        return ExpansionUtil.getSSSR(mg);
    }

    /**
     * @see ExpansionUtil#markAmbigAromPathsInRgroupMembers(RgMolecule)
     */
    public static void markAmbigAromPathsInRgroupMembers(RgMolecule mol) {
        ExpansionUtil.markAmbigAromPathsInRgroupMembers(mol);
    }

    /**
     * Marks atoms as the ring under test.
     * @param mol the molecule
     * @param indexes graph union indexes of the ring atoms
     */
    public static void markAtoms(Molecule mol, int[] indexes) {
        for (int i : indexes) {
            // Indexes address the graph union, not the molecule's own atom list. The value only
            // marks presence: isMarkedAtom tests for non-null.
            mol.getGraphUnion().getAtom(i).setQProp(RING_MARKER, 1);
        }
    }

    /**
     * Marks atoms as members of the ambiguous aromatic ring k.
     * @param mol the molecule
     * @param indexes graph union indexes of the ring atoms
     * @param k the ring's number
     */
    public static void markAtoms(MoleculeGraph mol, int[] indexes, int k) {
        for (int i : indexes) {
            // E.g. k = 3 sets the property named BASE_RING_PROP followed by "3".
            mol.getGraphUnion().getAtom(i).setQProp(ExpansionUtil.BASE_RING_PROP + k, 1);
        }
    }

    /**
     * @param mol a molecule
     * @return the indexes of the atoms marked as the ring under test
     */
    public static int[] getMarkedRing(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        int n = 0;
        // Sized for the case of every atom being marked, then trimmed to n; the indexes come out
        // ascending.
        int[] tmp = new int[g.getAtomCount()];
        for (int i = 0; i < tmp.length; i++) {
            if (isMarkedAtom(g.getAtom(i), RING_MARKER)) {
                tmp[n++] = i;
            }
        }
        int[] ring = new int[n];
        System.arraycopy(tmp, 0, ring, 0, n);
        return ring;
    }

    /**
     * @param atom an atom
     * @param marker the query property
     * @return true if the atom has it
     */
    public static boolean isMarkedAtom(MolAtom atom, String marker) {
        return atom.getQProp(marker) != null;
    }

    /**
     * Removes the ring under test mark from all atoms.
     * @param mol the molecule
     */
    public static void unmarkMol(MoleculeGraph mol) {
        unmarkMol(mol, RING_MARKER);
    }

    /**
     * Removes a query property from all atoms.
     * @param mol the molecule
     * @param marker the query property
     */
    public static void unmarkMol(MoleculeGraph mol, String marker) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            // Setting null removes the mark, since isMarkedAtom tests for non-null.
            g.getAtom(i).setQProp(marker, null);
        }
    }

    /**
     * Removes a query property from some atoms.
     * @param mol the molecule
     * @param indexes graph union indexes of the atoms
     * @param marker the query property
     */
    public static void unmarkAtoms(MoleculeGraph mol, int[] indexes, String marker) {
        for (int i : indexes) {
            mol.getGraphUnion().getAtom(i).setQProp(marker, null);
        }
    }

    /**
     * @param atom an atom
     * @return the ambiguous aromatic ring marks of the atom, sorted
     */
    public static Set<String> getAmbigAromRingMarkers(MolAtom atom) {
        // Sorted as strings, so the mark of ring 10 comes before the mark of ring 2.
        TreeSet<String> set = new TreeSet<String>();
        for (String name : atom.getQPropNames()) {
            if (name.startsWith(ExpansionUtil.BASE_RING_PROP)) {
                set.add(name);
            }
        }
        return set;
    }

    /**
     * @param atom an atom
     * @return true if it is in an ambiguous aromatic ring
     */
    public static boolean hasAmbigAromRingMarker(MolAtom atom) {
        return !getAmbigAromRingMarkers(atom).isEmpty();
    }

    /**
     * @param atom an atom
     * @return its first ambiguous aromatic ring mark, or null
     */
    public static String getFirstAmbigAromRingMarker(MolAtom atom) {
        Set<String> set = getAmbigAromRingMarkers(atom);
        // The first in string order, not by ring number.
        return set.isEmpty() ? null : set.iterator().next();
    }

    /**
     * @param marker an ambiguous aromatic ring mark
     * @return the ring's number in it, 0 if it has none
     */
    public static int getAmbigAromRingMarkerIndex(String marker) {
        String k = marker.substring(ExpansionUtil.BASE_RING_PROP.length());
        // A mark with no number gives 0; a suffix that is not a number throws
        // NumberFormatException.
        return k.length() == 0 ? 0 : Integer.parseInt(k);
    }

    /**
     * @param a1 an atom
     * @param a2 another atom
     * @return true if both are in the same ambiguous aromatic ring
     */
    public static boolean haveCommonAmbigAromRingMarker(MolAtom a1, MolAtom a2) {
        Set<String> s = getAmbigAromRingMarkers(a1);
        // retainAll works on a set built for this call, so neither atom is changed.
        s.retainAll(getAmbigAromRingMarkers(a2));
        return !s.isEmpty();
    }

    /**
     * Removes all ambiguous aromatic ring marks.
     * @param mol the molecule
     */
    public static void clearAmbigAromRingMarkers(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = g.getAtom(i);
            // Iterates a set built from the names, so removing properties inside the loop does not
            // disturb it.
            for (String name : getAmbigAromRingMarkers(a)) {
                a.setQProp(name, null);
            }
        }
    }
}
