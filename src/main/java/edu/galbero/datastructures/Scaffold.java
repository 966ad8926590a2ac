package edu.galbero.datastructures;

import java.util.ArrayList;

/**
 * Class representing the object for the scaffolds.
 */
public class Scaffold extends Compound {

    /**
     * The public ID of the scaffold.
     */
    private String pubID = " ";

    /**
     * the pathways this scaffold belongs to
     */
    private ArrayList<String> pathways;

    /**
     * The first ID goes to the Compound id, the second to pubID.
     */
    public Scaffold(String kid, String pid, String m, String s, double w, ArrayList<String> p) {
        super(kid, m, s, w);
        pubID = pid;
        pathways = p;
    }

    public String getPubID() {
        return pubID;
    }

    /**
     * Sets pubID, the value getPubID returns.
     */
    public void setPubID(String f) {
        pubID = f;
    }

    public void setPathway(ArrayList<String> s) {
        pathways = s;
    }

    public ArrayList<String> getPathwaysList() {
        return pathways;
    }

    public String getPathways() {
        String thePath = "";

        // Pathway names are joined with no separator, e.g. ["a","b"] gives "ab"; a null list
        // throws a NullPointerException.
        for (int i = 0; i < pathways.size(); i++) {
            thePath = thePath.concat(pathways.get(i));
        }
        return thePath;
    }
}
