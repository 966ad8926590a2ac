package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

/**
 * Labels the atoms of enhanced stereo groups: "or1" for an OR group and "&amp;1"
 * for an AND group. Absolute atoms (type 1) are the default and get no label.
 */
class AtomStereoGroupLabeller extends AtomLabelProp {
    /**
     * Type codes as getStereoGroupType returns them. Any type other than OR and AND gets no label.
     */
    private static final int OR = 2;
    private static final int AND = 3;

    public boolean isVisible(MolAtom atom) {
        int t = atom.getStereoGroupType();
        return t == OR || t == AND;
    }

    public void appendLabel(StringBuffer buf, MolAtom atom, int atomidx) {
        int t = atom.getStereoGroupType();
        if (t == OR || t == AND) {
            // For example, OR group 1 gives "or1," and AND group 2 gives "&2,".
            buf.append(t == OR ? "or" : "&").append(atom.getStereoGroupNumber()).append(',');
        }
    }
}
