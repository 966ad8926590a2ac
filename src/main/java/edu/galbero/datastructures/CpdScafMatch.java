package edu.galbero.datastructures;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class represents the result of matching a candidate molecule with a
 * scaffold: whether it is a super- or sub-match, the number of mappings, the
 * mappings themselves and the scores of the match. It has references to the
 * {@link Candidate} and {@link Scaffold} objects involved.
 */
public class CpdScafMatch {

    /**
     * is this a supermatch or submatch
     */
    private boolean isSupMatch = false;
    /**
     * the number of atoms that have been mapped to the candidate
     */
    private int mappingsCount = 0;
    /**
     * the indices of the atoms that have been mapped to the candidate
     */
    private int[] mappings;
    /**
     * the similarity score of the scaffold for the candidate molecule
     */
    private double indScore = 0.0;
    /**
     * an additional score of the match
     */
    private double oneMapScore = 0.0;
    /**
     * the candidate molecule involved in the matching
     */
    private Candidate theCand;
    /**
     * the scaffold involved in the matching
     */
    private Scaffold theScaf;

    /**
     * Euclidian distance of the scaffold to the candidate in latent space.
     */
    private double eucDistance = 0.0;

    /**
     * use only for subgraph scaffolds
     */
    private boolean isSubgraph = false;

    /**
     * Creates a match without a similarity score.
     */
    public CpdScafMatch(Candidate cand, Scaffold scaf, boolean m, int mc, int[] ms) {
        theCand = cand;
        theScaf = scaf;
        isSupMatch = m;
        mappingsCount = mc;
        // Stores the given array itself, not a copy, and mappingsCount is not checked against its
        // length.
        mappings = ms;
    }

    /**
     * Creates an object needed for the result collection after matching a
     * candidate molecule with scaffolds.
     *
     * @param candidate
     * @param scaffold
     * @param b                  supermatch or submatch
     * @param size               number of scaffold atoms mapping to a candidate atom
     * @param maps               array holding the mappings of atoms
     * @param tanimotoSimilarity
     */
    public CpdScafMatch(Candidate candidate, Scaffold scaffold, boolean b, int size, int[] maps, double tanimotoSimilarity) {
        theCand = candidate;
        theScaf = scaffold;
        isSupMatch = b;
        mappingsCount = size;
        mappings = maps;
        indScore = tanimotoSimilarity;
    }

    //these are useful for adding individual values to an existing object. So if there are more than one put, you can reuse the object
    public void setIsSuperMatch(boolean s) {
        isSupMatch = s;
    }

    public boolean isSuperMatch() {
        return isSupMatch;
    }

    public int getMappingCounts() {
        return mappingsCount;
    }

    public void setMappingCounts(int m) {
        mappingsCount = m;
    }

    public int[] getMappings() {
        return mappings;
    }

    public void setMappings(int[] m) {
        mappings = m;
    }

    public void setIndScore(double s) {
        indScore = s;
    }

    public double getIndScore() {
        return indScore;
    }

    public void setOneMapScore(double s) {
        oneMapScore = s;
    }

    public double getOneMapScore() {
        return oneMapScore;
    }

    public Scaffold getScaffold() {
        return theScaf;
    }

    public Candidate getCandidate() {
        return theCand;
    }

    //methods to use with the weighting
    public double getPathwayWeight() {
        // The pattern uses a fixed locale, so the formatted text parses back with Double.valueOf
        // whatever the default locale's decimal separator.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));
        // Weight is one over the number of the scaffold's pathways, rounded to two decimals, e.g.
        // 3 pathways give 1/3 formatted as "0.33", so 0.33. No pathways gives Infinity, which
        // formats as a non-numeric string and makes Double.valueOf throw.
        return Double.valueOf(twoDForm.format(1.0 / (theScaf.getPathwaysList().size())));
    }

    public ArrayList<String> getPathways() {
        return theScaf.getPathwaysList();
    }

    public void setEucDistance(double eucDistance) {
        this.eucDistance = eucDistance;
    }

    public double getEucDistance() {
        return eucDistance;
    }

    public void setSubgraph(boolean isSubgraph) {
        this.isSubgraph = isSubgraph;
    }

    public boolean isSubgraph() {
        return isSubgraph;
    }

}
