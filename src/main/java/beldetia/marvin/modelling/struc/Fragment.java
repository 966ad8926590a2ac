package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanSettings;

/**
 * A connected structure prepared for 3D building: its tables ({@link myMolecule}) and its
 * stereo requirements.
 */
public class Fragment {

    /**
     * The reference is kept, not copied, so changes to these tables show through the fragment.
     */
    private final myMolecule mol;
    /**
     * Stays null until setStereo is called.
     */
    private StereoCriteriaList stereo = null;

    /**
     * @param mol the tables of the structure
     * @param cs the settings of the run (the fragment keeps none of them)
     */
    public Fragment(myMolecule mol, CleanSettings cs) {
        this.mol = mol;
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
}
