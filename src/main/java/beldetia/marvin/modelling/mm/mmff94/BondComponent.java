/*
 * Bond stretching energy term holding a force constant kb, a reference length r0 and one internal
 * coordinate; energy and derivative come from the function obtained from tools, given kb, the
 * coordinate's current value and r0.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondComponent extends MMFFComponent {

    private double kb;
    private double r0;
    private InternalCoordinate[] intcoord;

    public BondComponent(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
        intcoord = new InternalCoordinate[1];
    }

    public double getKb() {
        return kb;
    }

    public void setKb(double kb) {
        this.kb = kb;
    }

    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    public void setInternalCoordinate(InternalCoordinate bond) {
        intcoord[0] = bond;
    }

    @Override
    public double[] getDerivative() {
        // One derivative entry, for the single internal coordinate; this throws
        // NullPointerException until setInternalCoordinate has been called.
        return new double[]{tools.getFunction().bondStretchingDer(kb, intcoord[0].getValue(), r0)};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().bondStretching(kb, intcoord[0].getValue(), r0);
    }


    @Override
    public int getType() {
        return 0;
    }
}
