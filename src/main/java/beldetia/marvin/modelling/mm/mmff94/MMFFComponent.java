package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * One energy term of the MMFF94 force field over one or more internal coordinates.
 */
public abstract class MMFFComponent {

    /**
     * getType indexes the DISABLE_BIT table of MMFF94, so it must stay 0 to 4; a new kind needs an
     * entry there.
     */
    protected FFProvider.FFProviderTools tools;

    public MMFFComponent(FFProvider.FFProviderTools tools) {
        this.tools = tools;
    }

    /** @return the internal coordinates the term depends on */
    public abstract InternalCoordinate[] getInternalCoordinates();

    /** @return dE/dq for each internal coordinate, in their order */
    public abstract double[] getDerivative();

    /** @return the energy of the term in kcal/mol */
    public abstract double getEnergy();

    /**
     * @return the kind of the term: 0 bond stretching, 1 angle bending, 2 stretch-bend,
     *         3 out-of-plane bending, 4 torsion
     */
    public abstract int getType();
}
