/*
 * Answers ring-membership questions about a Supergraph's atoms and bonds by mapping them back to
 * the Markush molecule they came from. classify must run first: it stores the supergraph and that
 * molecule's union graph, then runs an RgMoleculeBondClassifier over the molecule. isRingAtom and
 * isRingBond read that stored state. Only a TernaryBoolean.TRUE answer counts as ring; any other
 * value gives false.
 */
package beldetia.enumeration.supergraph.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.util.BackTrack;
import beldetia.util.RgMoleculeBondClassifier;
import beldetia.util.RgMoleculeRingClassifier;

public class SupergraphBondClassifier implements RingClassifier 
{
    Supergraph sg = null;
    MoleculeGraph origUnion;
    RgMoleculeRingClassifier markushBC = null;
    MarkushBetweenConnsClassifier mbcc = null;

	public void classify(MoleculeGraph graph) 
    {
        sg = (Supergraph)graph;
        origUnion = sg.getMolecule().getGraphUnion();
        mbcc = null;
       
        markushBC =  new RgMoleculeBondClassifier();
        markushBC.classify(sg.getMolecule());
	}

	/**
	 * Asks the classifier about the homology-converted index, passing the atom's walk in the union
	 * graph as context.
	 */
	public boolean isRingAtom(int i) 
    {
        int oi = sg.getHomologyConvertedIndex(i);
        int[] walk = sg.getGraphUnionWalk(i);
        return markushBC.getRingmembershipOfAtom(oi, walk) == TernaryBoolean.TRUE;
	}

	public boolean isRingBond(int i, int j) {

        int[][] origatoms = new int[2][];
        
        // in case there are query atoms in the homology molecule, we have to calculate
        // the ring membership for the original atoms rather then the converted ones.
        origatoms[0] = sg.getGraphUnionWalk(i); // indices in the original union graph
        origatoms[1] = sg.getGraphUnionWalk(j);
        
        // Tries pairs of positions, one in each walk, and uses the first pair whose union atoms
        // are bonded; if no pair is bonded, the bond is not a ring bond.
        BackTrack bt = new BackTrack(origatoms);
        while(bt.hasMoreElements()){
            int[] indices = bt.nextElement();

            if(isConnectedInUnion(origatoms[0][indices[0]], origatoms[1][indices[1]])){
                int atom1 = origatoms[0][indices[0]];
                int atom2 = origatoms[1][indices[1]];
                // Only the walk prefix up to the matched position is passed, e.g. a match at
                // indices[0] = 2 copies three entries.
                int[] atom1Walk = new int[indices[0]+1]; 
                System.arraycopy(origatoms[0], 0, atom1Walk, 0, indices[0]+1);
                return markushBC.getRingmembershipOfBond(atom1, atom2, atom1Walk) == TernaryBoolean.TRUE;
            }
        }
        return false;
	}
    
    private boolean isConnectedInUnion(int i, int j){
        MolAtom ma1 = origUnion.getAtom(i);
        MolAtom ma2 = origUnion.getAtom(j);
        return ma1.isBoundTo(ma2);
    }

}
