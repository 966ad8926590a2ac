package beldetia.enumeration.supergraph.util;

/**
 * Ring classification of the bonds between the connections of R-group members, kept by
 * {@link SupergraphBondClassifier} for the supergraph it classifies; it is made anew for each
 * graph.
 */
public class MarkushBetweenConnsClassifier {
}
