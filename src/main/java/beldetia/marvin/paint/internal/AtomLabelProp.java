package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * One kind of extra atom label (index, graph invariant, map number, ...) that
 * the atom labeller appends after the atom symbol. Labellers are loaded by
 * module name.
 */
public abstract class AtomLabelProp {
    /**
     * Takes the molecule whose atoms are labelled next. Labellers that compute
     * per-molecule data override it; the others need nothing from it.
     * @param mol the molecule
     */
    public void setMol(MoleculeGraph mol) {
    }

    /**
     * Tells whether the labeller writes anything on an atom; most label every atom.
     * @param atom the atom
     * @return whether a label is written
     */
    public boolean isVisible(MolAtom atom) {
        // The default labels every atom. The subclasses shown that hide some atoms test the same
        // condition again inside appendLabel, so nothing is written for a hidden atom.
        return true;
    }

    /**
     * Appends the label of an atom, followed by a comma.
     * @param buf the label text so far
     * @param atom the atom
     * @param atomidx the atom index
     */
    public abstract void appendLabel(StringBuffer buf, MolAtom atom, int atomidx);
}
