package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * The enumerator of a structure without variable features: it gives the structure itself once.
 */
public class SimpleEnumerator extends MolEnumerator {

    private Molecule mol = null;
    private boolean given = false;

    /**
     * @param mol the structure
     */
    public SimpleEnumerator(Molecule mol) {
        setMol(mol);
    }

    @Override
    public void setMol(Molecule p) {
        mol = p;
        // Setting a structure, even the same one, lets it be given once more.
        given = false;
    }

    @Override
    protected boolean hasMoreElements0() {
        // A null structure gives nothing.
        return mol != null && !given;
    }

    @Override
    protected Molecule nextElement0(boolean randomMode) {
        if (!hasMoreElements0()) {
            return null;
        }
        given = true;
        // The structure itself is returned, not a copy.
        return mol;
    }
}
