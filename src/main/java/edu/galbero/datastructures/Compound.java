/*
 * Holds the identity, molecular formula, SMILES text and monoisotopic mass of a molecule, plus an
 * analysis count, behind plain getters and setters; Candidate and Scaffold extend it. compareMIMW
 * lets compounds be ordered by mass.
 */
package edu.galbero.datastructures;

public class Compound {

    private String id = " ";
    private String molFormula;
    private String SMILES;
    private double MIMW;
    /**
     * Stays zero until setAnalysisCount is called, since the constructor leaves it unset.
     */
    private int analysisCount;

    public Compound(String i, String m, String s, double w) {
        id = i;
        molFormula = m;
        SMILES = s;
        MIMW = w;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAnalysisCount(int c) {
        analysisCount = c;
    }

    public int getAnalysisCount() {
        return analysisCount;
    }

    public String getFormula() {
        return molFormula;
    }

    public void setFormula(String f) {
        this.molFormula = f;
    }

    public String getSMILES() {
        return SMILES;
    }

    public void setSMILES(String s) {
        this.SMILES = s;
    }

    public double getMIMW() {
        return MIMW;
    }

    public void setMIMW(double mw) {
        this.MIMW = mw;
    }

    /**
     * Double.compare gives negative, zero or positive; for example 180.06 against 342.12 is
     * negative, and NaN ranks above every other mass.
     */
    public int compareMIMW(Compound c) {
        return Double.compare(MIMW, c.getMIMW());
    }

}
