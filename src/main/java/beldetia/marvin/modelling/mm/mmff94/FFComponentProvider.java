package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.io.IOException;

/**
 * Parameters of one force-field term that build the term's component for an internal
 * coordinate.
 */
public interface FFComponentProvider {

    /** @deprecated use {@link #getComponent(InternalCoordinate)} */
    @Deprecated
    MMFFComponent getComponent(int[] index, double[] values) throws IOException;

    /** @return the component of the term over the given internal coordinate */
    MMFFComponent getComponent(InternalCoordinate ic);

    /** @return the reference values of the term (bond length, angle, ...), or null */
    double[] getOptimalValues();
}
