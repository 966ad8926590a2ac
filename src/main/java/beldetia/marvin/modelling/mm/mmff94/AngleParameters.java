/*
 * Holds one angle parameter row read from XML and turns it into an energy component for a given
 * internal coordinate. getComponent(InternalCoordinate) builds a linear angle term when theta0
 * lies within 1E-3 of π and an ordinary angle bending term otherwise. For a coordinate of type 2
 * or type 6, respectively, it first swaps in a new coordinate in the shared coordinate system.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class AngleParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private int at;
    private int i;
    private int j;
    private int k;
    private double ka;
    private double theta0;
    private String source;
    private String smiles;
    private FFProvider.FFProviderTools ffpt;

    public int getAt() {
        return at;
    }

    public void setAt(int at) {
        this.at = at;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    /**
     * Use {@link #getComponent(InternalCoordinate)}
     */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] index, double[] values) {
        // Always returns null.
        return null;
    }
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic) {
    	double tolerance = 1E-3;
    	// Both bounds are strict; for example, theta0 3.1412 is about 0.0004 from π and gives a
    	// linear term, while 3.13 is about 0.012 away and does not.
    	if(getOptimalValues()[0] < Math.PI + tolerance && getOptimalValues()[0] > Math.PI - tolerance) {
    		LinearAngleComponent lac = new LinearAngleComponent(ffpt);
    		// The linear term receives only ka; theta0 is not passed to it.
    		lac.setKa(ka);
    		if(ic.getType() == 2) {
    			// A type 2 coordinate is replaced by an InternalCosAngle over the same coordinates
    			// and atom indices, so the coordinate system and the component both refer to the
    			// new object.
    			Internals.InternalCosAngle ab = new Internals.InternalCosAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(ic, ab);
                lac.setInternalCoordinate(ab);
    		} else {
    			lac.setInternalCoordinate(ic);
    		}
    		return lac;
    	} else {    
    		AngleComponent ab = new AngleComponent(ffpt);
            ab.setKa(ka);
            ab.setTheta0(getOptimalValues()[0]);
            if (ic.getType() == 6) {
                // Likewise, a type 6 coordinate is replaced by an InternalBondAngle before it is
                // attached.
                Internals.InternalBondAngle bi = new Internals.InternalBondAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(ic, bi);
                ab.setInternalCoordinate(bi);
            } else {
                ab.setInternalCoordinate(ic);
            }

            return ab;
    	}
    }
    
    @Override
    public double[] getOptimalValues() {
		// A new one-element array is built on each call, so callers may change it without
		// affecting theta0.
		return new double[] {theta0};
	}
    
    public AngleParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }
}
