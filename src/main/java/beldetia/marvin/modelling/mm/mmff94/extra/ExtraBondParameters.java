package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;

/**
 * Bond stretching parameters of a bond that the parameter file lacks, from MMFF94's empirical
 * rule: the reference length from covalent radii shortened by the electronegativity difference
 * (Schomaker-Stevenson, c = 0.085, n = 1.4), each radius shortened for a multiple bond; the
 * force constant from the bond order.
 */
public class ExtraBondParameters implements FFComponentProvider {

    private final FFProvider.FFProviderTools ffpt;
    private final double r0;
    private final double kb;

    /**
     * @param index the two atoms of the bond (molecule indices)
     */
    public ExtraBondParameters(FFProvider.FFProviderTools ffpt, int[] index) {
        this.ffpt = ffpt;
        int z1 = ffpt.getInputMolecule().getAtom(index[0]).getAtno();
        int z2 = ffpt.getInputMolecule().getAtom(index[1]).getAtno();
        int order = ffpt.getBondOrder(index);
        // radius shortening per atom: double 0.10, triple 0.17, aromatic 0.08
        double shorten = order == 2 ? 0.10 : order == 3 ? 0.17 : order == 4 ? 0.08 : 0;
        double dChi = Math.abs(chi(z1) - chi(z2));
        // Worked C-O single bond: 0.77 + 0.72 = 1.49, dChi = 0.89, 0.085 * 0.89^1.4 ≈ 0.072, so r0
        // ≈ 1.418.
        r0 = radius(z1) - shorten + radius(z2) - shorten - 0.085 * Math.pow(dChi, 1.4);
        // Orders 2, 3 and 4 set the constant alone; otherwise a bond to hydrogen gets 4.8 and any
        // other bond 4.3.
        kb = order == 2 ? 9.5 : order == 3 ? 15.0 : order == 4 ? 5.6 : (z1 == 1 || z2 == 1) ? 4.8 : 4.3;
    }

    private static double radius(int z) {
        switch (z) {
            case 1: return 0.33;
            case 6: return 0.77;
            case 7: return 0.73;
            case 8: return 0.72;
            case 9: return 0.74;
            case 14: return 1.15;
            case 15: return 1.09;
            case 16: return 1.03;
            case 17: return 1.01;
            case 35: return 1.15;
            case 53: return 1.33;
            // Elements not listed fall back to 1.2, so their bonds still get a length.
            default: return 1.2;
        }
    }

    private static double chi(int z) {
        switch (z) {
            case 1: return 2.20;
            case 6: return 2.55;
            case 7: return 3.04;
            case 8: return 3.44;
            case 9: return 3.98;
            case 14: return 1.90;
            case 15: return 2.19;
            case 16: return 2.58;
            case 17: return 3.16;
            case 35: return 2.96;
            case 53: return 2.66;
            // Elements not listed fall back to 2.0.
            default: return 2.0;
        }
    }

    /** @deprecated use {@link #getComponent(InternalCoordinate)} */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] index, double[] values) {
        return null;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic) {
        // Each call builds a new component, but all components share the kb and r0 fixed in the
        // constructor.
        BondComponent bc = new BondComponent(ffpt);
        bc.setKb(kb);
        bc.setR0(r0);
        bc.setInternalCoordinate(ic);
        return bc;
    }

    @Override
    public double[] getOptimalValues() {
        // The single optimal value is the same r0 the components are given.
        return new double[] {r0};
    }
}
