package beldetia.enumeration.supergraph;

import beldetia.core.calculations.FindAllRings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Subclass of <code>FindAllRings</code> that is able to work on <code>Supergraph</code>s
 */
public class SupergraphFindAllRings extends FindAllRings {

    /**
     * The graph on that the ring search is done: the supergraphized molecule.
     */
    private Supergraph supergraph = null;

    public SupergraphFindAllRings() {
    	super();
    }

    /**
     * Creates a <code>FindAllRings</code> for the given graph.
     * @param graph	the supergraphized graph
     */
    public SupergraphFindAllRings(MoleculeGraph graph) {
        super(graph);
        setSupergraph(graph);
    }

    @Override
    public void setGraph(MoleculeGraph graph) {
    	super.setGraph(graph);
        setSupergraph(graph);
    }

    private void setSupergraph(MoleculeGraph graph) {
        if (graph instanceof Supergraph) {
            supergraph = (Supergraph) graph;
        } else {
        	supergraph = null;
		}
    }

    /**
     * Edge compatibility is checked by the supergraph if there is one;
     * otherwise the superclass decides.
     *
     * @return whether they should be considered compatible.
     */
    @Override
    protected boolean checkEdgeCompatibility(BitSet labelN1, BitSet labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
        if (supergraph == null) {
        	return super.checkEdgeCompatibility(labelN1, labelN2, idx, e1OtherIdx, e2OtherIdx);
        } else {
        	// Neighbour indexes are taken from the labels when they are present, so compatibility
        	// is judged on the neighbours found through the labels.
        	int idx1 = getOriginalNeighbour(labelN1, idx, e1OtherIdx);
        	int idx2 = getOriginalNeighbour(labelN2, idx, e2OtherIdx);

        	return supergraph.isCompatible(idx1, idx2);
        }
    }

    /**
     * Returns the first neighbour of the atom at idx whose index is set in labelN, otherIdx when
     * no label is given, or -1 when no neighbour matches.
     */
    private int getOriginalNeighbour(BitSet labelN, int idx, int otherIdx) {
    	if (labelN == null) {
    		return otherIdx;
    	}

    	MolAtom atom = supergraph.getAtom(idx);

    	for (int j = 0, count = atom.getBondCount(); j < count; j++) {
    		int nindex = supergraph.indexOf(atom.getLigand(j));

    		if (labelN.get(nindex)) {
    			return nindex;
    		}
    	}

    	return -1;
    }


    /**
     * Rings found by the search whose isAromatic check is false; the order of the search is kept.
     */
    public int[][] getNonAromRings() {
        ArrayList list = new ArrayList(ringIdxes.length);
        int[][] nonAromRingIdxes;

        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i]) == false) {
                list.add(ringIdxes[i]);
            }
        }

        nonAromRingIdxes = new int[list.size()][];
        list.toArray(nonAromRingIdxes);

        return nonAromRingIdxes;
    }


    /**
     * Rings found by the search whose isAromatic check is true; the order of the search is kept.
     */
    public int[][] getAromRings() {
        ArrayList list = new ArrayList(ringIdxes.length);
        int[][] aromRingIdxes;

        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i]) == true) {
                list.add(ringIdxes[i]);
            }
        }

        aromRingIdxes = new int[list.size()][];
        list.toArray(aromRingIdxes);

        return aromRingIdxes;
    }

    /**
     * Returns the graph where the rings are searched for: the supergraph if set,
     * otherwise the graph of the superclass.
     */
    @Override
    protected MoleculeGraph getGraph() {
    	// Ring search runs on the supergraph whenever setGraph or the constructor was given one.
    	return (supergraph == null) ? super.getGraph() : supergraph;
    }
}
