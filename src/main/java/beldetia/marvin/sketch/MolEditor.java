package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * The editor of the sketcher: the document being drawn and the painter that draws it on the
 * canvas. So far it holds what the pointed objects read to highlight themselves; the editing
 * operations of the modes (the floating fragment, the move modes, the history) are still to be
 * written.
 */
public class MolEditor {
    private final MDocument document;
    private final MolPainter painter;
    /** Sticking distance of the pointer to atoms and bonds, in bond lengths. */
    private double stickdst = 0.3;

    /**
     * Creates the editor of a document.
     * @param document the document; its main molecule graph is the molecule drawn
     * @param painter the painter of the canvas
     */
    public MolEditor(MDocument document, MolPainter painter) {
        this.document = document;
        this.painter = painter;
    }

    /**
     * Gets the document being drawn.
     * @return the document
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Gets the molecule being drawn.
     * @return the main molecule of the document
     */
    public Molecule getMol() {
        return (Molecule) document.getMainMoleculeGraph();
    }

    /**
     * Gets the painter of the canvas.
     * @return the painter
     */
    public MolPainter getPainter() {
        return painter;
    }

    /**
     * Gets the distance within which the pointer sticks to an atom or bond, in bond lengths;
     * 1.54 times it is the distance in Angstroms.
     * @return the sticking distance
     */
    public double getStickdst() {
        return stickdst;
    }

    /**
     * Gets the abbreviated group that is highlighted with an atom of it: the smallest superatom
     * S-group holding the atom.
     * @param atom the atom
     * @return the S-group, or null if the atom is in no abbreviated group
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        Sgroup sg = getMol().findSmallestSgroupContaining(atom);
        return sg instanceof SuperatomSgroup ? sg : null;
    }
}
