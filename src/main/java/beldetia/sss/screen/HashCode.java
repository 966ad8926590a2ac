/*
 * Computes an integer hash of a molecule's atom and bond graph. Each getHashCode call first runs
 * initialize, which fills the shared atomTypes, bondTypes, btab and ctab fields from the
 * molecule's graph union. It then starts calcGraphHash from every atom whose type is not 1 and
 * adds up the results weighted by 101. calcGraphHash walks simple paths, using steps and stepCount
 * as the path stack, so calls on one instance must not overlap.
 */
package beldetia.sss.screen;

import beldetia.core.util.BondTable;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.StringTokenizer;

/**
 * Hash code functions for molecules.
 */
public final class HashCode {

    public static final int DEFAULT_RECURSION_LEVEL = 4;

    private static final int prime = 7919;

    private int recursionLevel = 0;

    private int atomCount = 0;

    private int[] atomTypes = null;

    private int[] bondTypes = null;

    private BondTable btab = null;

    private int[][] ctab = null;

    public int getHashCode(final Molecule mol) {
        return getHashCode(mol, DEFAULT_RECURSION_LEVEL);
    }

    public int getHashCode(final Molecule mol, final int recursion) {
        initialize(mol);

        int code = 0;

        // This check comes after initialize, so a level below 1 still clears and restores the
        // contracted flag, then returns 0.
        if (recursion < 1) {
            return code;
        }

        code *= prime;
        recursionLevel = recursion;

        for (int x = 0; x < atomCount; x++) {
            steps[0] = x;
            stepCount = 1;

            // Type 1 atoms are skipped here as roots and in calcGraphHash as neighbours; tautomer
            // data can shift an atom off type 1.
            if (atomTypes[x] == 1) {
                continue;
            }
            code += 101 * calcGraphHash(x);
        }
        return code;
    }

    public int getHashCode(final Molecule mol, final int[] fp) {
        return getHashCode(mol, fp, DEFAULT_RECURSION_LEVEL);
    }
    
    public int getHashCode(final Molecule mol, final int[] fp, final int recursion) {
        // The fingerprint ints are folded in after the graph hash, each added and then multiplied
        // by prime, so their order changes the result; an empty fp returns the plain hash.
        int code = getHashCode(mol, recursion);
        for (int x = 0; x < fp.length; x++) {
            code += fp[x];
            code *= prime;
        }
        return code;
    }

    /**
     * A level is pushed at index stepCount only while depth is at most recursionLevel, so
     * recursion levels above 99 would index past these 100 entries.
     */
    private int[] steps = new int[100];

    private int stepCount = 1;

    /**
     * recursive calculation of atom hash code
     */

    private int calcGraphHash(final int atomIndex) {
        int depth = stepCount;

        int graphHash = 0;
        graphHash += atomTypes[atomIndex];

        if (depth > recursionLevel) {
            return graphHash;
        }

        int[] neighbours = ctab[atomIndex];
        int neighbourCount = neighbours.length;

        steps[stepCount++] = atomIndex;

        for (int x = 0; x < neighbourCount; x++) {
            int neighbour = neighbours[x];
            int bond = btab.getBondIndex(atomIndex, neighbour);

            if (atomTypes[neighbour] == 1) {
                continue;
            }
            graphHash += 7 * bondTypes[bond];

            // Only the current path is checked, not every visited atom, so in a ring an atom is
            // reached again along another path and counted again.
            if (!contains(neighbour)) {
                graphHash += 23 * calcGraphHash(neighbour);
            }
        }
        stepCount--;
        // For example, with recursion 1 and atoms of types 6 and 8 joined by a bond of type 1, the
        // root adds 6, then 7 for the bond, then 23 * 8 from the depth-2 neighbour, for 197. It
        // returns 197 * 1 * 6 = 1182.
        return graphHash * depth * atomTypes[steps[0]];
    }

    private boolean contains(final int atomIndex) {
        for (int x = 0; x < stepCount; x++) {
            if (steps[x] == atomIndex) {
                return true;
            }
        }
        return false;
    }

    private void initialize(Molecule mol) {
        boolean isGuiContracted = mol.isGUIContracted();
        final Molecule original = mol;
        // The flag is cleared on the given molecule before any clone is made, and set back at the
        // end.
        if (isGuiContracted) {
            mol.setGUIContracted(false);
        }

        // The transform runs on a clone, so the caller's molecule keeps its multicenters.
        if (MulticenterTransform.hasTransformableMulticenters(mol)) {
            mol = mol.cloneMolecule();
            MulticenterTransform.transformWithoutRestore(mol);
        }
        MoleculeGraph union = mol.getGraphUnion();
        // initialize atom types
        atomCount = union.getAtomCount();
        atomTypes = new int[atomCount];
        for (int x = 0; x < atomCount; x++) {
            atomTypes[x] = union.getAtom(x).getAtno();
        }

        // initalize bond types
        int bondCount = union.getBondCount();
        bondTypes = new int[bondCount];
        for (int x = 0; x < bondCount; x++) {
            bondTypes[x] = union.getBond(x).getType();
        }

        btab = union.getBondTable();
        ctab = union.getCtab();

        processTautomerRegions(mol, union);

        if (isGuiContracted) {
            original.setGUIContracted(isGuiContracted);
        }
    }

    /**
     * Adds the content of tautomeric Sgroups to the atom types. This has
     * significance, because atoms participating in tautomeric regions will not
     * be get positive response during the screen search.
     */
    private void processTautomerRegions(Molecule mol, MoleculeGraph union) {
        int sgroups = mol.getSgroupCount();
        for (int x = 0; x < sgroups; x++) {
            Sgroup sg = mol.getSgroup(x);
            if (!(sg instanceof DataSgroup)) {
                continue;
            }
            DataSgroup dataGroup = (DataSgroup) sg;
            String fieldName = dataGroup.getFieldName();

            if (fieldName == null) {
                continue;
            }
            if (!fieldName.equals("BEC")) {
                continue;
            }
            String data = dataGroup.getData();
            // The integer before the first 'e' in the data is parsed, and 1493 times it is added
            // to each member atom's type; non-numeric text throws NumberFormatException.
            StringTokenizer st = new StringTokenizer(data, "e");

            data = st.nextToken();
            int electrons = Integer.parseInt(data);

            MolAtom[] atoms = dataGroup.getAtomArray();
            for (int y = 0; y < atoms.length; y++) {
                int index = union.indexOf(atoms[y]);
                atomTypes[index] += 1493 * electrons;
            }
        }
    }
}
