package edu.galbero.datastructures;

import edu.galbero.pathway.analysis.PredictedPathwayScores;
import edu.galbero.pathway.datastructures.Pathway;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class represents a candidate compound given for the prediction
 * analysis. It extends the parent {@link Compound} class to inherit the basic
 * characteristics of a molecule, and carries the results of the analysis of the
 * candidate, such as its scaffold matches and predicted classes and pathways.
 */
public class Candidate extends Compound {

    /**
     * Stays false until setHasResults is called; no other method here changes it.
     */
    private boolean hasResults = false;
    private ArrayList<String> pathways;
    /**
     * SubSL and SuperSL are returned by two getters each (getSubSL and getSubSList, getSuperSL and
     * getSuperSList), which share one list, so changes through either are seen by both.
     */
    ArrayList<CpdScafMatch> SubSL = new ArrayList<CpdScafMatch>();
    ArrayList<CpdScafMatch> SuperSL = new ArrayList<CpdScafMatch>();
    /**
     * These counts are set separately and are never synced with the sizes of SubSL and SuperSL.
     */
    private int superCount = 0;
    private int subCount = 0;
    ArrayList<String> allPathwaysList_reg = new ArrayList();
    ArrayList<String> allPathwaysList_wt = new ArrayList();
    ArrayList<String> subSuperPathways_wt = new ArrayList();
    ArrayList<String> allPathwaysList_bestScore = new ArrayList();
    /**
     * Read and written through setPredClassesList and getPredClassesList.
     */
    ArrayList<PredictedPathwayScores> classessList = new ArrayList();
    /**
     * The list of prediction scores of the individual pathways of this
     * candidate.
     */
    ArrayList<PredictedPathwayScores> indPathwaysList = new ArrayList<PredictedPathwayScores>();

    /**
     * Returns the list of prediction scores of the individual pathways.
     *
     * @return the list of {@link PredictedPathwayScores} for a particular
     *         compound
     */
    public ArrayList<PredictedPathwayScores> getIndPathwaysList() {
        return indPathwaysList;
    }

    /**
     * Setter of the class. It will save the new predicted pathway list
     *
     * @param predPathwaysList a new {@link ArrayList} of predicted pathways
     */
    public void setIndPathwaysList(ArrayList<PredictedPathwayScores> predPathwaysList) {
        // Stores the given list itself rather than a copy, so later changes by the caller show up
        // here.
        indPathwaysList = predPathwaysList;
    }

    /**
     * the list holding the sub-matches of scaffolds to this candidate
     */
    public ArrayList<CpdScafMatch> getSubSL() {
        return SubSL;
    }

    /**
     * the list holding the super-matches of scaffolds to this candidate
     */
    public ArrayList<CpdScafMatch> getSuperSL() {
        return SuperSL;
    }

    /**
     * This constructor creates a candidate molecule. Using the super method, it
     * sets up the common properties of a molecule (ID, formula, SMILES,
     * monoisotopic mass).
     *
     * @param id  ID of this molecule
     * @param formula
     * @param smiles
     * @param mimw monoisotopic mass
     */
    public Candidate(String id, String formula, String smiles, double mimw) {
        super(id, formula, smiles, mimw);
    }

    /**
     * Sets the variable denoting the pathways of the candidate
     *
     * @param p list of the pathways
     */
    public void setPathways(ArrayList<String> p) {
        pathways = p;
    }

    /**
     * Gets the variable holding the pathways of the candidate
     *
     * @return list of the pathways
     */
    public ArrayList<String> getPathways() {
        return pathways;
    }

    /**
     * sets the number of sub-matches
     */
    public void setSubCount(int c) {
        subCount = c;
    }

    /**
     * the number of sub-matches
     */
    public int getSubCount() {
        return subCount;
    }

    /**
     * sets the number of super-matches
     */
    public void setSuperCount(int c) {
        superCount = c;
    }

    /**
     * the number of super-matches
     */
    public int getSuperCount() {
        return superCount;
    }

    /**
     * This tree stores every predicted pathway, keyed by its ID.
     */
    private TreeMap<String, Pathway> allPredictedPathways = new TreeMap();

    public TreeMap<String, Pathway> getAllPredictedPathways() {
        return allPredictedPathways;
    }

    public void setAllPredictedPathways(TreeMap<String, Pathway> allPredictedPathways) {
        this.allPredictedPathways = allPredictedPathways;
    }

    public ArrayList<String> getAllPathwaysList_reg() {
        return allPathwaysList_reg;
    }

    public ArrayList<String> getAllPathwaysList_wt() {
        return allPathwaysList_wt;
    }

    public ArrayList<String> getSubSuperPathways_wt() {
        return subSuperPathways_wt;
    }

    public ArrayList<String> getAllPathwaysList_bestScore() {
        return allPathwaysList_bestScore;
    }

    public void setAllWtPathwaysList(ArrayList<String> p) {
        allPathwaysList_wt = p;
    }

    public void setAllRegPathwaysList(ArrayList<String> p) {
        allPathwaysList_reg = p;
    }

    public void setSubSupWtPathwaysList(ArrayList<String> p) {
        subSuperPathways_wt = p;
    }

    public void setAllBestScorePathwaysList(ArrayList<String> p) {
        allPathwaysList_bestScore = p;
    }

    /**
     * Denotes whether results have been found for this compound or not.
     *
     * @param b true or false
     */
    public void setHasResults(boolean b) {
        hasResults = b;
    }

    /**
     * Returns true if results have been found for this compound.
     *
     * @return true or false
     */
    public boolean hasResults() {
        return hasResults;
    }

    /**
     * gets the array of submatches without the superMatches
     */
    public ArrayList<CpdScafMatch> getSubSList() {
        return SubSL;
    }

    /**
     * sets the array of submatches without the superMatches
     */
    public void setSubSList(ArrayList<CpdScafMatch> s) {
        SubSL = s;
    }

    /**
     * gets the array of superMatches
     */
    public ArrayList<CpdScafMatch> getSuperSList() {
        return SuperSL;
    }

    /**
     * sets the array of superMatches
     */
    public void setSuperSList(ArrayList<CpdScafMatch> s) {
        SuperSL = s;
    }

    /**
     * joins the string components of the array list
     */
    public String array2String(ArrayList<String> as) {
        String out = "";

        // Throws a NullPointerException when the list is null, since size() is called before
        // anything else.
        for (int i = 0; i < as.size(); i++) {
            // A single element is returned bare; with two or more, every element, the last
            // included, is followed by a comma and two spaces, e.g. ["a","b"] gives "a,  b,  ". An
            // empty list gives "".
            if (as.size() == 1) {
                out = as.get(i);
            } else {
                out += as.get(i) + ",  ";
            }
        }
        return out;
    }

    public void setPredClassesList(ArrayList<PredictedPathwayScores> predClassesList) {
        classessList = predClassesList;
    }

    public ArrayList<PredictedPathwayScores> getPredClassesList() {
        return classessList;
    }
}
