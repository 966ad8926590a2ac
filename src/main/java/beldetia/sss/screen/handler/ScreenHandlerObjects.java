package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * Makes the screening descriptors of queries and targets as storage objects and decides
 * whether a target can hold a query.
 */
public interface ScreenHandlerObjects {

    /**
     * Makes the descriptor of a query.
     * @param queryMol the query
     * @param screenOptions the matching options of the search
     * @return the descriptor
     * @throws IllegalArgumentException if the options don't suit the method
     * @throws UnsupportedMoleculeException if the method can't describe the molecule
     */
    ScreenStorage generateQueryDescriptorStorage(Molecule queryMol, ScreenOptions screenOptions)
            throws IllegalArgumentException, UnsupportedMoleculeException;

    /**
     * Makes the descriptor of a target.
     * @param targetMol the target
     * @return the descriptor
     * @throws UnsupportedMoleculeException if the method can't describe the molecule
     */
    ScreenStorage generateTargetDescriptorStorage(Molecule targetMol)
            throws UnsupportedMoleculeException;

    /**
     * Reads a descriptor back from its bytes.
     * @param data the bytes
     * @return the descriptor
     * @throws IllegalArgumentException if the bytes are not a descriptor of this method
     */
    ScreenStorage fromRawData(byte[] data) throws IllegalArgumentException;

    /**
     * Decides whether the target may hold the query.
     * @param queryDescr the query descriptor
     * @param targetDescr the target descriptor
     * @param screenOptions the matching options
     * @return false if the target can't hold the query
     * @throws IllegalArgumentException if the descriptors are not of this method
     */
    boolean accept(ScreenStorage queryDescr, ScreenStorage targetDescr, ScreenOptions screenOptions)
            throws IllegalArgumentException;

    /**
     * Makes the first descriptor the common part of the two.
     * @param descr1 the descriptor that changes
     * @param descr2 the other descriptor
     * @throws UnsupportedOperationException if the method has no intersection
     * @throws IllegalArgumentException if the descriptors are not of this method
     */
    void intersect(ScreenStorage descr1, ScreenStorage descr2)
            throws UnsupportedOperationException, IllegalArgumentException;
}
