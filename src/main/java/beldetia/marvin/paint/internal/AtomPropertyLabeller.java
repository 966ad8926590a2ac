/*
 * Appends one "key=value," entry per atom property to the label text, and reports atoms without
 * properties as unlabelled.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Labels atoms with their properties, as "key=value".
 */
class AtomPropertyLabeller extends AtomLabelProp {
    public boolean isVisible(MolAtom atom) {
        return atom.getPropertyCount() > 0;
    }

    public void appendLabel(StringBuffer buf, MolAtom atom, int atomidx) {
        // Entries come in the iteration order of the atom's key set.
        for (String key : atom.propertyKeySet()) {
            buf.append(key).append('=').append(atom.getProperty(key)).append(',');
        }
    }
}
