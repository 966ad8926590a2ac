/*
 * Labels each atom with its graph invariant, taken from the molecule's union graph, followed by a
 * comma.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class AtomGrinvLabeller extends AtomLabelProp {

    private int[] grinv;
    
    @Override
    public void setMol(MoleculeGraph mg) {
	MoleculeGraph subg = mg.getGraphUnion();

	grinv = new int[subg.getAtomCount()];
	// Exceptions from getGrinv are ignored, and entries it never wrote stay zero.
	try {
            subg.getGrinv(grinv);
	} catch (Exception e){}
    }
    
    @Override
    public void appendLabel(StringBuffer buf, MolAtom matom, int atomidx) {

        // setMol must run first because it fills grinv.
        buf.append(grinv[atomidx]);
	buf.append(",");
    }    
    
} // class
