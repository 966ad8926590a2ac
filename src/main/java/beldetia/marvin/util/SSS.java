package beldetia.marvin.util;

import beldetia.marvin.modules.MCS;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;

/**
 * One entry to the two graph searches of the modules: substructure search
 * (is the query a substructure of the target?) and maximum common
 * substructure search (what do query and target share?). Choose the mode,
 * set the query and the target, then call {@link #findFirst()}.
 */
public class SSS {
    private boolean mcsMode = false;
    private Molecule query = null;
    private Molecule target = null;
    private MCS mcs = null;

    /**
     * @param b true for substructure search (the default)
     */
    public void setSSSMode(boolean b) {
        // One flag holds both modes, so setSSSMode(false) equals setMCSMode(true), and the last
        // call of either wins.
        mcsMode = !b;
    }

    /**
     * @param b true for maximum common substructure search
     */
    public void setMCSMode(boolean b) {
        mcsMode = b;
    }

    /**
     * @param mol the query
     */
    public void setQuery(Molecule mol) {
        query = mol;
    }

    /**
     * @param mol the target
     */
    public void setTarget(Molecule mol) {
        target = mol;
    }

    /**
     * Searches the first hit.
     * @return true if the query is a substructure of the target, or (in MCS mode) if the two have
     *         a common substructure
     */
    public boolean findFirst() {
        if (mcsMode) {
            // A new MCS for each search. It is kept so getResultAsMolecule can report it, and a
            // later substructure search leaves it as it is.
            mcs = new MCS();
            mcs.setMolecules(query, target);
            return mcs.findFirst();
        }
        // This search object is not kept, so only its true or false answer is available.
        SubstructureSearch s = new SubstructureSearch();
        s.setMolecules(query, target);
        return s.findFirst();
    }

    /**
     * Gets the common substructure found by the last MCS search.
     * @return the common part, or null if none was searched or found
     */
    public Molecule getResultAsMolecule() {
        return mcs != null ? mcs.getResultAsMolecule() : null;
    }
}
