/*
 * Holds one set of MMFF94 bond-stretching parameters, filled through the setters, and turns it
 * into a BondComponent over a bond-length coordinate. When entries are grouped in this provider,
 * getComponent picks the one whose bond type matches the bond's MMFF94 bond type.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 bond stretching parameters of a pair of atom types and a bond type.
 */
public class BondParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    /**
     * Bond type the entry applies to, compared with FFProviderTools.getBondType, which yields 0 or
     * 1.
     */
    private int bt;
    private int i;
    private int j;
    private double kb;
    private double r0;
    private String source;
    private String smiles;
    private FFProvider.FFProviderTools ffpt;

    public BondParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    public int getBt() {
        return bt;
    }

    public void setBt(int bt) {
        this.bt = bt;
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

    public void setKb(double kb) {
        this.kb = kb;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    /** @deprecated use {@link #getComponent(InternalCoordinate)} */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] index, double[] values) {
        return null;
    }

    /**
     * @return the stretching term over the bond length; of several entries, the one of the
     *         bond's type
     */
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic) {
        // Starting from this entry means a bond with no matching entry still gets this entry's
        // constants.
        BondParameters p = this;
        // Each match overwrites p, so among duplicate bond types the last entry wins; with no
        // entries the loop is skipped.
        for (int n = 0; n < size(); n++) {
            BondParameters q = (BondParameters) getFFComponentProvider(n);
            if (q.getBt() == ffpt.getBondType(ic.getAtomIndeces())) {
                p = q;
            }
        }
        BondComponent bc = new BondComponent(ffpt);
        bc.setKb(p.kb);
        bc.setR0(p.r0);
        bc.setInternalCoordinate(ic);
        return bc;
    }

    @Override
    public double[] getOptimalValues() {
        // Reports this entry's r0, not that of any entry getComponent might select.
        return new double[] {r0};
    }
}
