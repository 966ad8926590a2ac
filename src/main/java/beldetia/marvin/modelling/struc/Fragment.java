package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanSettings;

/**
 * A connected structure prepared for 3D building: its tables ({@link myMolecule}), its stereo
 * requirements and the settings of the run.
 */
public class Fragment {

    private final myMolecule mol;
    private final CleanSettings cs;
    private StereoCriteriaList stereo = null;

    /**
     * @param mol the tables of the structure
     * @param cs the settings of the run, or null
     */
    public Fragment(myMolecule mol, CleanSettings cs) {
        this.mol = mol;
        this.cs = cs;
    }

    /** Sets the stereo requirements. */
    public void setStereo(StereoCriteriaList stereo) {
        this.stereo = stereo;
    }

    /** @return the stereo requirements, or null */
    public StereoCriteriaList getStereo() {
        return stereo;
    }

    /** @return the tables of the structure */
    public myMolecule getMolecule() {
        return mol;
    }

    /** @return the settings of the run, or null */
    public CleanSettings getSettings() {
        return cs;
    }
}
