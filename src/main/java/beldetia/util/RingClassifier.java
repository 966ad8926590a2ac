package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * Tells which atoms and bonds of a molecular graph are in rings.
 */
public interface RingClassifier {
    /**
     * Analyses a graph; the queries answer for it until the next call.
     * @param graph the graph
     */
    void classify(MoleculeGraph graph);

    /**
     * Checks whether an atom is in a ring.
     * @param index the atom index
     * @return true for ring atoms
     */
    boolean isRingAtom(int index);

    /**
     * Checks whether the bond between two atoms is in a ring.
     * @param index1 first atom index
     * @param index2 second atom index
     * @return true for ring bonds
     */
    boolean isRingBond(int index1, int index2);
}
