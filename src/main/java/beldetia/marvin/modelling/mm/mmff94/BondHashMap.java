/*
 * Bond parameter table keyed by "i j" atom type strings and filled from "bond" XML elements.
 * getOptimalValues returns a reference bond length for a set of atom indices. It prefers extra
 * parameters and otherwise, when several entries share one key, picks the one whose bond type
 * matches.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BondHashMap extends FFProviderHM {

    public BondHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
    
    @Deprecated
    public FFComponentProvider getParams(int i_type, int j_type) {
        // Tries "i j" then "j i", because a bond reads the same in either direction; returns null
        // when neither key exists.
        if (getParams(i_type + " " + j_type) != null) {
            return getParams(i_type + " " + j_type);
        } else if (getParams(j_type + " " + i_type) != null) {
            return getParams(j_type + " " + i_type);
        } else {
            return null;
        }
    }

    @Override
    public void xmlImport(XMLParser xmlp) {
        NodeList nll = xmlp.readParameters("bond");
        for (int i = 0; i < nll.getLength(); ++i) {
            BondParameters bp = new BondParameters(ffpt);
            bp.setBt(Integer.parseInt(((Element) nll.item(i)).getAttribute("BT")));
            bp.setI(Integer.parseInt(((Element) nll.item(i)).getAttribute("i")));
            bp.setJ(Integer.parseInt(((Element) nll.item(i)).getAttribute("j")));
            bp.setKb(Double.parseDouble(((Element) nll.item(i)).getAttribute("kb")));
            bp.setR0(Double.parseDouble(((Element) nll.item(i)).getAttribute("r0")));
            bp.setSource(((Element) nll.item(i)).getAttribute("source"));
            bp.setSmiles(((Element) nll.item(i)).getAttribute("smiles"));
            // BT is not part of the key, so rows that differ only in bond type share a key;
            // getOptimalValues separates them by bond type.
            this.addParams(bp.getI() + " " + bp.getJ(), bp);
        }
    }
    
    public double getOptimalValues(int[] index) {
    	
    	//If there is a parameter in the extra component provider use it
    	
    	if(getParams(index) instanceof ExtraBondParameters) {
    		return getParams(index).getOptimalValues()[0];
    	} else {
        	BondParameters  param = (BondParameters) getParams(index);
            // When several entries sit under one key, the one whose bond type equals
            // ffpt.getBondType(index) wins; if none matches, the entry's own optimal value is
            // returned.
            if (param.isMultipleFFComponentProvider()) {
                for (int i = 0; i < param.size(); ++i) {
                	BondParameters bp = (BondParameters) param.getFFComponentProvider(i);
                    if (ffpt.getBondType(index) == bp.getBt()) {
                        return bp.getOptimalValues()[0];
                    }
                }
            } 
            return param.getOptimalValues()[0];
        }
    }
}
