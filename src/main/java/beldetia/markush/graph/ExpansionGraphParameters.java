package beldetia.markush.graph;

/**
 * Parameters of the expansion graph of a Markush structure.
 */
public interface ExpansionGraphParameters {

    /**
     * How the bonds of attachment points get their type: 0 keeps the bond's own type, 1 turns
     * bond lists single, 2 takes the type of the R atom's bond.
     * @return 0, 1 or 2
     */
    int getAttachmentBondConversion();
}
