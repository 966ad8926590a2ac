package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Turns the chiral flag of a molecule into enhanced stereo groups, for
 * formats that write stereo groups (V3000 molfiles).
 */
public final class EnhStereoConverter {

    /** Stereo group type: absolute. */
    private static final int ABS = 1;
    /** Stereo group type: racemic (AND). */
    private static final int AND = 3;

    private EnhStereoConverter() {
    }

    /**
     * Puts every stereo center that has no stereo group yet into the absolute
     * group, or, if the stereo is relative (no chiral flag and not forced
     * absolute), into the racemic group 1.
     * @param mol the molecule (a copy to write: it is changed)
     * @param absStereo true to treat every center as absolute
     */
    public static void convert(Molecule mol, boolean absStereo) {
        // The molecule's chiral flag makes the stereo absolute even when absStereo is false.
        boolean abs = absStereo || mol.isAbsStereo();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int p = mol.getParity(i) & StereoConstants.PARITY_MASK;
            // Centers that already have a stereo group keep it. Only odd or even parity counts as
            // a stereo center, so atoms with any other parity value are skipped.
            if (a.getStereoGroupType() == 0
                    && (p == StereoConstants.PARITY_ODD || p == StereoConstants.PARITY_EVEN)) {
                // Absolute centers get group number 0, and all racemic centers share group 1.
                a.setStereoGroup(abs ? ABS : AND, abs ? 0 : 1);
            }
        }
    }
}
