/*
 * Labels each atom with its one-based index followed by a comma.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.struc.MolAtom;

public class AtomIndexLabeller extends AtomLabelProp {
        
    @Override
    public void appendLabel(StringBuffer buf, MolAtom matom, int atomidx) {

        // atomidx is zero-based, so index 0 shows as 1.
        buf.append(atomidx+1);
	buf.append(",");
    }    
    
} // class
