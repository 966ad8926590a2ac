package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Copies the colors of atom sets (and of their extra labels) between documents,
 * so that a molecule moved into another document keeps its set coloring.
 * A color of 0 means that the set has none.
 */
public final class ColorSetUtil {
    /** Set numbers looked at: 0 (the default set) to this value less one. */
    private static final int SET_COUNT = 64;

    private ColorSetUtil() {
    }

    /**
     * Gives the target every set color the source has.
     * @param target the document that gets the colors
     * @param source the document they come from
     */
    public static void copySets(MDocument target, MDocument source) {
        // Only nonzero colors are copied, so a set without a color in the source keeps the
        // target's color.
        for (int s = 0; s < SET_COUNT; ++s) {
            int rgb = source.getAtomSetRGB(s);
            if (rgb != 0) {
                target.setAtomSetRGB(s, rgb);
            }
            rgb = source.getExtraLabelSetRGBs(s);
            if (rgb != 0) {
                target.setExtraLabelSetRGBs(s, rgb);
            }
        }
    }

    /**
     * Gives the target the set colors of the source that the target has not got.
     * @param target the document that gets the colors
     * @param source the document they come from
     */
    public static void mergeSets(MDocument target, MDocument source) {
        for (int s = 0; s < SET_COUNT; ++s) {
            // A target color of 0 counts as unset and is the only kind replaced.
            if (target.getAtomSetRGB(s) == 0 && source.getAtomSetRGB(s) != 0) {
                target.setAtomSetRGB(s, source.getAtomSetRGB(s));
            }
            if (target.getExtraLabelSetRGBs(s) == 0 && source.getExtraLabelSetRGBs(s) != 0) {
                target.setExtraLabelSetRGBs(s, source.getExtraLabelSetRGBs(s));
            }
        }
    }

    /**
     * Gives a piece (a fragment about to be placed in a document) the default
     * set color of that document.
     * @param doc the document
     * @param piece the fragment; nothing happens if it has no document
     */
    public static void copyDefaultSetColor(MDocument doc, Molecule piece) {
        // A null piece is handled like a piece without a document.
        MDocument pdoc = piece != null ? piece.getDocument() : null;
        if (doc == null || pdoc == null) {
            return;
        }
        // Only set 0, the default set, is copied.
        int rgb = doc.getAtomSetRGB(0);
        if (rgb != 0) {
            pdoc.setAtomSetRGB(0, rgb);
        }
        rgb = doc.getExtraLabelSetRGBs(0);
        if (rgb != 0) {
            pdoc.setExtraLabelSetRGBs(0, rgb);
        }
    }
}
