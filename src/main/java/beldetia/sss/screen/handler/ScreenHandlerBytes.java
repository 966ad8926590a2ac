package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * Makes the screening descriptors of queries and targets as byte arrays and decides whether a
 * target can hold a query.
 */
public interface ScreenHandlerBytes {

    /**
     * Makes the descriptor of a query.
     * @param query the query
     * @param screenOptions the matching options of the search
     * @return the descriptor
     * @throws IllegalArgumentException if the options don't suit the method
     * @throws UnsupportedMoleculeException if the method can't describe the molecule
     */
    byte[] generateQueryDescriptor(Molecule query, ScreenOptions screenOptions)
            throws IllegalArgumentException, UnsupportedMoleculeException;

    /**
     * Makes the descriptor of a target.
     * @param target the target
     * @return the descriptor
     * @throws UnsupportedMoleculeException if the method can't describe the molecule
     */
    byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException;

    /**
     * Decides whether the target may hold the query.
     * @param queryDescr the query descriptor
     * @param targetDescr the target descriptor
     * @param screenOptions the matching options
     * @return false if the target can't hold the query
     * @throws IllegalArgumentException if the descriptors are not of this method
     */
    boolean accept(byte[] queryDescr, byte[] targetDescr, ScreenOptions screenOptions)
            throws IllegalArgumentException;

    /**
     * Decides whether the target may hold the query, the target descriptor taken from a part of
     * an array.
     * @param queryDescr the query descriptor
     * @param targetDescrArray the array holding the target descriptor
     * @param start where the target descriptor starts
     * @param length its length
     * @param screenOptions the matching options
     * @return false if the target can't hold the query
     * @throws IllegalArgumentException if the descriptors are not of this method
     */
    boolean accept(byte[] queryDescr, byte[] targetDescrArray, int start, int length,
            ScreenOptions screenOptions) throws IllegalArgumentException;

    /**
     * Makes the first descriptor the common part of the two.
     * @param descr1 the descriptor that changes
     * @param descr2 the other descriptor
     * @throws UnsupportedOperationException if the method has no intersection
     * @throws IllegalArgumentException if the descriptors are not of this method
     */
    void intersect(byte[] descr1, byte[] descr2)
            throws UnsupportedOperationException, IllegalArgumentException;
}
