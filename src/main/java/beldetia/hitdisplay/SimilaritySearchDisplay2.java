package beldetia.hitdisplay;

/**
 * The similarity hit display that the similarity search tool uses: the query and the target
 * side by side, their common part colored, with the similarity score. It is
 * {@link SimilaritySearchDisplay}, whose display it shares.
 */
class SimilaritySearchDisplay2 extends SimilaritySearchDisplay {
}
