package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * The fragments of a structure that the fuse builder shapes one by one before it fuses them:
 * each ring system (fused rings) with the atoms bonded to it.
 */
public class FragmentStore {

    /** The fragments in the order they are built. */
    public final Sequence seq;

    /**
     * @param mol the tables of the structure
     * @param order 1 balanced (the largest fragment first), 2 unbalanced (in atom order)
     */
    public FragmentStore(myMolecule mol, int order) {
        // Any order other than 2 sorts the fragments largest first.
        seq = new Sequence(mol, order);
    }

    /**
     * The build commands: command k shapes the atoms of fragment k.
     */
    public static class Sequence {

        /** The tables of the structure. */
        public final myMolecule mol;
        private final int[][] commands;

        Sequence(myMolecule mol, int order) {
            this.mol = mol;
            List<int[]> list = new ArrayList<int[]>();
            // With no ring sets there are no commands, so a structure with only chains has nothing
            // to shape here.
            int[][] sets = mol.ringSet == null ? new int[0][] : mol.ringSet;
            for (int[] set : sets) {
                // A fragment is the atoms of its SSSR rings plus every neighbour of those atoms.
                // The BitSet merges atoms shared by fused rings. A neighbour can belong to two
                // fragments.
                BitSet atoms = new BitSet(mol.a);
                for (int ri : set) {
                    for (int a : mol.SSSR[ri]) {
                        atoms.set(a);
                        for (int l : mol.ctab[a]) {
                            atoms.set(l);
                        }
                    }
                }
                int[] cmd = new int[atoms.cardinality()];
                // BitSet iteration gives increasing indexes, which getAtomsForCommand promises.
                for (int a = atoms.nextSetBit(0), k = 0; a >= 0; a = atoms.nextSetBit(a + 1)) {
                    cmd[k++] = a;
                }
                list.add(cmd);
            }
            commands = list.toArray(new int[list.size()][]);
            // Order 2 sorts by the lowest atom index; any other order sorts by size, descending.
            // Sorting an object array is stable, so fragments of equal size keep their ring set
            // order.
            Arrays.sort(commands, order == 2
                    ? new Comparator<int[]>() {
                        public int compare(int[] x, int[] y) {
                            return x[0] - y[0];
                        }
                    }
                    : new Comparator<int[]>() {
                        public int compare(int[] x, int[] y) {
                            return y.length - x.length;
                        }
                    });
        }

        /** @return the number of commands */
        public int getCommandCount() {
            return commands.length;
        }

        /** @return the atoms (structure indexes, increasing) that the command shapes */
        public int[] getAtomsForCommand(int step) {
            return commands[step];
        }

        /**
         * @param fragAtoms atoms of the structure
         * @return for each atom of the structure its index in fragAtoms, -1 if not there
         */
        public int[] getAtomsToFragAtomsTable(int[] fragAtoms) {
            // Every fragAtoms entry must be an atom index below mol.a. If an atom is listed twice,
            // its later position wins.
            int[] t = new int[mol.a];
            Arrays.fill(t, -1);
            for (int i = 0; i < fragAtoms.length; i++) {
                t[fragAtoms[i]] = i;
            }
            return t;
        }
    }
}
