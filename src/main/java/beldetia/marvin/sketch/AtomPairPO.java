/*
 * Represents a pointed pair of atoms together with weights for the pointer position. highlightMe
 * paints the pair when the mode allows it, and paints an incipient bond for the modes whose class
 * names are EFlowSM or EFlow1SM. It always returns the join unchanged.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * This class is the sign of pointing on two atoms.
 */
public class AtomPairPO implements PointedObject {

    /**
     * Fixed at two entries. The constructor copies only atoms[0] and atoms[1] of its argument, so
     * a shorter array throws and extra entries are ignored.
     */
    private transient MolAtom[] atoms = new MolAtom[2];
    /**
     * Kept by reference and passed to setWeights of the pointer position built from the two atoms.
     */
    private double[] weights;


    public AtomPairPO(MolAtom[] atoms, double[] weights) {
        this.atoms[0] = atoms[0];
        this.atoms[1] = atoms[1];
        this.weights = weights;
    }


    /**
     * Highlights self on the parameter graph with the parameter SketchMode.
     */
    public MolJoin highlightMe(Graphics2D g, final SketchMode title,
                               MolJoin join, MoleculeGraph frag/*not used*/,
                               MolEditor her) {
        MolPainter p = her.getPainter();
        if (title.canPointToAtomPair()) {
            double len = her.getStickdst() * MolBond.CCLENGTH;
            p.hilitAtomPair(atoms[0], atoms[1], len, g);
        }
        // Matching is by full class name rather than instanceof, so a subclass of either mode does
        // not get the incipient bond.
        if (title != null && (title.getClass().getName()).equals("beldetia.marvin.sketch.modules.EFlowSM")) {
            p.paintIncipientBond(g, atoms, her.getDocument());
        }
        if (title != null && (title.getClass().getName()).equals("beldetia.marvin.sketch.modules.EFlow1SM")) {
            p.paintIncipientBond(g, atoms, her.getDocument());
        }
        return join;
    }


    public Object getContainedObject() {
        return atoms;
    }


    public MPoint getContainedObjectMPointerPos() {
        MAtomSetPoint as = new MAtomSetPoint(atoms);
        as.setWeights(weights);
        return as;
    }

}
