/*
 * Torsion energy over one dihedral angle from the three fixed barrier constants V1, V2, V3.
 * TorsionParameters builds one per dihedral, and the energy and its one derivative come from the
 * function object of the shared tools.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 torsion term over one dihedral angle.
 */
public class TorsionComponent extends MMFFComponent {

    /**
     * Fixed at construction to one dihedral, so getDerivative's one entry matches it.
     */
    private final InternalCoordinate[] intcoord;
    private final double v1;
    private final double v2;
    private final double v3;

    public TorsionComponent(FFProvider.FFProviderTools ffpt, InternalCoordinate dihedral,
                            double v1, double v2, double v3) {
        super(ffpt);
        intcoord = new InternalCoordinate[] {dihedral};
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public double[] getDerivative() {
        return new double[] {tools.getFunction().torsionDer(v1, v2, v3, intcoord[0].getValue())};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().torsion(v1, v2, v3, intcoord[0].getValue());
    }

    @Override
    public int getType() {
        // Kind 4, which MMFF94 maps to DISABLE_DIHEDRAL.
        return 4;
    }
}
