/*
 * Angle parameter table keyed by strings of the form "AT i j k", loaded from "angle" XML elements.
 * getParams(atype, index) tries the exact key first, then a key with the outer atom types set to 0
 * around the middle atom's type, and otherwise falls back to the extra parameter provider.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AngleHashMap extends FFProviderHM {

    public AngleHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    public FFComponentProvider getParams(int atype, int[] index) {
    	
    	//First try to find a parameter directly determined by the indeces
    	String key = atype + " " + getKeyForIndeces(index);
    	if(getParams(key) != null) {
    		return getParams(key);
    	} else {
    		
    		//Then try to find a parameter for the middle atoms type (sbmb MMFF param.)
        	String key2 = 
        		atype + " " + "0 " + ffpt.getAtomType(index[1]) + " 0";

        	if(getParams(key2) != null) {
        		//Take the extra parameter with the optimal angle of the middle atom type
        		ExtraAngleParameters eap = (ExtraAngleParameters)this.extraComponentProviderHM.getParams(index);
            	eap.setTheta0(getParams(key2).getOptimalValues()[0]);
            	return eap;
            }
        	
        	//Otherwise use the extra parameter for the indeces
        	return (ExtraAngleParameters) extraComponentProviderHM.getParams(index);
        }
    }
    
    @Deprecated
    public FFComponentProvider getParams(int at, int i, int j, int k) {
        // An angle i-j-k is the same as k-j-i, so the reversed key is tried second; for example,
        // at 0, i 1, j 2, k 3 tries "0 1 2 3" then "0 3 2 1", and null is returned when neither
        // exists.
        if (getParams(at + " " + i + " " + j + " " + k) != null) {
            return getParams(at + " " + i + " " + j + " " + k);
        } else if (getParams(at + " " + k + " " + j + " " + i) != null) {
            return getParams(at + " " + k + " " + j + " " + i);
        } else {
            return null;
        }
    }

    @Override
    public void xmlImport(XMLParser xmlp) {
        NodeList nll = xmlp.readParameters("angle");
        int nll_length = nll.getLength();
        for (int i = 0; i < nll_length; ++i) {
            AngleParameters ap = new AngleParameters(ffpt);
            ap.setAt(Integer.parseInt(((Element) nll.item(i)).getAttribute("AT")));
            ap.setI(Integer.parseInt(((Element) nll.item(i)).getAttribute("i")));
            ap.setJ(Integer.parseInt(((Element) nll.item(i)).getAttribute("j")));
            ap.setK(Integer.parseInt(((Element) nll.item(i)).getAttribute("k")));
            ap.setKa(Double.parseDouble(((Element) nll.item(i)).getAttribute("ka")));
                // theta0 is stored in radians; 180 degrees becomes Math.PI.
                ap.setTheta0(Double.parseDouble(((Element) nll.item(i)).getAttribute("theta0")) * Math.PI / 180);
            
            ap.setSource(((Element) nll.item(i)).getAttribute("source"));
            ap.setSmiles(((Element) nll.item(i)).getAttribute("smiles"));
            // The key is at, i, j and k joined by single spaces, the same format the four-argument
            // lookup builds.
            this.addParams(ap.getAt() + " " + ap.getI() + " " + ap.getJ() + " " + ap.getK(), ap);
        }
    }
}
