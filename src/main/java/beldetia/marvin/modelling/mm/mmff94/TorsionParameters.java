/*
 * Holds the torsion constants V1, V2, V3 of one set of four atom types and turns them into a
 * TorsionComponent over a given dihedral coordinate. Values go in through the setters.
 * getComponent copies them at the moment it is called, so later setter calls don't reach
 * components already built.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 torsion parameters (V1, V2, V3 in kcal/mol) of four atom types.
 */
public class TorsionParameters implements FFComponentProvider {

    private int i;
    private int j;
    private int k;
    private int l;
    private double v1;
    private double v2;
    private double v3;
    private String source;
    private FFProvider.FFProviderTools ffpt;

    /**
     * This class isn't a MultipleFFComponentProvider, so in FFProviderHM.addParams a later entry
     * under the same key replaces the earlier one.
     */
    public TorsionParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    public void setI(int i) {
        this.i = i;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public void setK(int k) {
        this.k = k;
    }

    public void setL(int l) {
        this.l = l;
    }

    public int getI() {
        return i;
    }

    public int getJ() {
        return j;
    }

    public int getK() {
        return k;
    }

    public int getL() {
        return l;
    }

    public void setV1(double v1) {
        this.v1 = v1;
    }

    public void setV2(double v2) {
        this.v2 = v2;
    }

    public void setV3(double v3) {
        this.v3 = v3;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** @deprecated use {@link #getComponent(InternalCoordinate)} */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] index, double[] values) {
        return null;
    }

    /** @return the torsion term over the dihedral angle */
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic) {
        return new TorsionComponent(ffpt, ic, v1, v2, v3);
    }

    /** @return V1, V2, V3 */
    @Override
    public double[] getOptimalValues() {
        // A fresh array each call, so callers may change it without touching v1, v2 or v3.
        return new double[] {v1, v2, v3};
    }
}
