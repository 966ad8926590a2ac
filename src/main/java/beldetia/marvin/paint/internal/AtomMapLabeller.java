package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Labels mapped atoms of reactions with their map number (":3").
 */
class AtomMapLabeller extends AtomLabelProp {
    public boolean isVisible(MolAtom atom) {
        // Map number 0 or less means unmapped, which gets no label.
        return atom.getAtomMap() > 0;
    }

    public void appendLabel(StringBuffer buf, MolAtom atom, int atomidx) {
        // Tested again, so an unmapped atom adds nothing, not even the comma.
        if (isVisible(atom)) {
            buf.append(':').append(atom.getAtomMap()).append(',');
        }
    }
}
