package beldetia.marvin.alignment;

/**
 * A constraint given by atom IDs whose nodes are found later, when the molecules are known.
 */
interface Mappable {

    /**
     * Takes the node as the endpoint of the ID, if the constraint has such an endpoint.
     * @return whether it was taken
     */
    boolean tryToMap(Node atom, int id) throws AlignmentException;
}
