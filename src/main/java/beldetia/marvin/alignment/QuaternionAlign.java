package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.JQuatFit;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Moves a molecule rigidly (all its nodes) so that its nodes in the alignment constraints fit
 * their partners in the other molecules best (least squares, quaternion method).
 */
class QuaternionAlign {

    /**
     * @param constr the constraints; those with no node of the molecule are skipped
     * @param am the molecule moved
     */
    void align(ArrayList<AlignmentConstraint> constr, AlignmentMolecule am) throws AlignmentException {
        int id = am.getMolID();
        double[][] all = am.getAllCrd();
        ArrayList<double[]> ref = new ArrayList<double[]>();
        ArrayList<Integer> fit = new ArrayList<Integer>();
        for (AlignmentConstraint c : constr) {
            Node mine = c.getNode1();
            Node other = c.getNode2();
            // Puts the node of the moved molecule first, whichever end of the constraint it is.
            if (mine.getMolID() != id) {
                mine = c.getNode2();
                other = c.getNode1();
            }
            // A constraint with neither end, or both ends, in this molecule does not pull it
            // toward another molecule.
            if (mine.getMolID() != id || other.getMolID() == id) {
                continue;
            }
            int k = indexOf(am, mine);
            if (k < 0) {
                throw new AlignmentException("Node of the constraint is not in molecule " + id);
            }
            fit.add(k);
            ref.add(other.getCrd());
            // the fitted nodes give the molecule's center
            mine.setCenteringMember(true);
        }
        if (fit.isEmpty()) {
            return;
        }
        // Row 0 indexes the reference points, row 1 the molecule's nodes: pair k fits node fit[k]
        // onto ref[k].
        int[][] pairs = new int[2][fit.size()];
        for (int k = 0; k < fit.size(); k++) {
            pairs[0][k] = k;
            pairs[1][k] = fit.get(k);
        }
        double[] weights = new double[all.length];
        Arrays.fill(weights, 1.0);
        new JQuatFit(ref.toArray(new double[ref.size()][])).quatfit(all, weights, pairs);
        // The nodes moved, so the center is computed again.
        am.calcMyCenter();
    }

    private static int indexOf(AlignmentMolecule am, Node node) {
        for (int i = 0; i < am.getNodeCount(); i++) {
            // Matches by identity, not by equals(Node).
            if (am.nodes.get(i) == node) {
                return i;
            }
        }
        return -1;
    }
}
