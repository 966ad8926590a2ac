/*
 * Holds stretch-bend force constants for one atom triple i-j-k and turns an angle internal
 * coordinate into a StretchBendComponent. getComponent finds the two bond-length coordinates of
 * the angle in the provider's internal coordinate system. It takes reference bond lengths from the
 * bond hash map and the reference angle from whatever provider the angle hash map returns. It then
 * hands over the two force constants in the orientation that matches the angle's atom order. The
 * bond and angle maps are taken from the provider tools once, at construction.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.BondHashMap;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.StretchBendComponent;

import java.io.IOException;

public class ExtraStretchBendParameters implements FFComponentProvider {
    /**
     * Atom indices the constants were given for; only i and k are read, to see whether an angle
     * runs in reverse order.
     */
    private int i;
    private int j;
    private int k;
    /**
     * Constant handed to the component's IJK slot when the angle runs i-j-k; it moves to the KJI
     * slot when the angle runs k-j-i.
     */
    private double kbaIJK;
    private double kbaKJI;
    private FFProvider.FFProviderTools ffpt;
    private BondHashMap bhm;
    private AngleHashMap ahm;

    /**
     * Replaced by a new component on every getComponent call and then returned, so it holds the
     * component built last.
     */
    private StretchBendComponent sbc;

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

    public double getKbaIJK() {
        return kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }


    @Override
    public MMFFComponent getComponent(InternalCoordinate iCoord) {
        sbc = new StretchBendComponent(ffpt);
        // Expected to be {end atom, centre atom, end atom}; the pairs below are the two bonds
        // meeting at the centre.
        int[] indeces = iCoord.getAtomIndeces();
        int[] ij = new int[]{indeces[0], indeces[1]};
        int[] jk = new int[]{indeces[1],indeces[2]};
        // the two bond lengths of the angle, followed by the angle itself
        InternalCoordinate[] iCoords = new InternalCoordinate[]{
            ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(
                iCoord.getCartesianCoordinates(), ij))),
            ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(
                iCoord.getCartesianCoordinates(), jk))),
            iCoord
        };

        // Same pairs as ij and jk, here used as keys for the reference bond lengths.
        int[] bondI = new int[]{indeces[0], indeces[1]};
        int[] bondK = new int[]{indeces[1], indeces[2]};
        sbc.setInternalCoordinates(iCoords);
        sbc.setRij0(bhm.getOptimalValues(bondI));
        sbc.setRkj0(bhm.getOptimalValues(bondK));

        // The angle's type picks the provider; an ExtraAngleParameters provider works out theta
        // for this exact triple, while any other provider supplies a fixed reference angle at
        // index 0 of getOptimalValues.
        FFComponentProvider comp = ahm.getParams(ffpt.getAngleType(indeces), indeces);
        if(comp instanceof ExtraAngleParameters) {
            sbc.setTheta0(((ExtraAngleParameters)comp).getTheta(indeces));
        } else {
            sbc.setTheta0(comp.getOptimalValues()[0]);
        }

        // Example: with i=3, j=5, k=7 and an angle given as 7-5-3, swapped is true, so the
        // component's IJK slot gets kbaKJI. Any other order, including 3-5-7, passes both
        // constants unchanged.
        boolean swapped = indeces[0] == k && indeces[2] == i;
        sbc.setKbaIJK(swapped ? kbaKJI : kbaIJK);
        sbc.setKbaKJI(swapped ? kbaIJK : kbaKJI);
        return sbc;
    }


    @Override
    public MMFFComponent getComponent(int[] indeces, double[] xyz_coords) throws IOException {
        return null;
    }

    @Override
    public double[] getOptimalValues() {
        return null;
    }

    public ExtraStretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm =  ffpt.getBondHashMap();
        ahm = ffpt.getAngleHashMap();
    }



}
