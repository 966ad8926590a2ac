package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

/**
 * "Reaction arrow" mode: draws the arrow of a reaction from the press to the release. The
 * arrow goes in the document, and while reactions are supported the molecule becomes a
 * reaction whose reactants are the fragments before the middle of the arrow.
 */
public abstract class ArrowSM extends LineSM {
    private static final long serialVersionUID = 1L;

    private final int type;

    /**
     * Creates the mode of an arrow type.
     * @param type the reaction arrow type
     * @param template the template arrow
     */
    protected ArrowSM(int type, MRArrow template) {
        super(template, 0);
        this.type = type;
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected ArrowSM(ArrowSM sm) {
        super(sm);
        type = sm.type;
    }

    protected MPolyline createLine(MPoint start, MPoint end) {
        MRArrow a = new MRArrow(new MPoint(start.getLocation()), new MPoint(end.getLocation()));
        a.setType(type);
        initLine(a);
        return a;
    }

    public int buttonUp(int modifiers, boolean isMainButton) {
        MPoint start = getStartPoint();
        MolEditor ed = getEditor();
        int res = super.buttonUp(modifiers, isMainButton);
        if (res == 2 && start != null) {
            MPoint end = getEndPoint();
            if (!end.equals(start)) {
                MRArrow arrow = (MRArrow) createLine(start, end);
                // the line mode stored the state before the arrow; the arrow takes its place
                ed.unhistorize();
                ed.getDocument().addObject(arrow);
                if (ed.isReactionSupported()) {
                    makeReaction(ed, arrow);
                }
                ed.historize();
            }
        }
        return res;
    }

    private void makeReaction(MolEditor ed, MRArrow arrow) {
        MDocument doc = ed.getDocument();
        Molecule mol = ed.getMol();
        DPoint3[] ends = {arrow.getPoint(0).getLocation(), arrow.getPoint(1).getLocation()};
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            rxn.setReactionArrow(ends);
            rxn.rebuildComponents();
        } else {
            Molecule copy = mol.cloneMolecule();
            doc.setMainMoleculeGraph(RxnMolecule.createReaction(copy, ends, type));
        }
    }

    /** The plain arrow of a reaction. */
    public static class Regular extends ArrowSM {
        private static final long serialVersionUID = 1L;

        /** Creates the mode. */
        public Regular() {
            super(RxnMolecule.REGULAR_SINGLE, new MRArrow(new MPoint(0, 0), new MPoint(1, 0)));
        }

        /**
         * Copy constructor.
         * @param sm the mode to copy
         */
        protected Regular(Regular sm) {
            super(sm);
        }

        public Object clone() {
            return new Regular(this);
        }
    }

    /** The arrow with heads at both ends, of resonance. */
    public static class TwoHeaded extends ArrowSM {
        private static final long serialVersionUID = 1L;

        /** Creates the mode. */
        public TwoHeaded() {
            super(RxnMolecule.TWO_HEADED_SINGLE, twoHeaded());
        }

        /**
         * Copy constructor.
         * @param sm the mode to copy
         */
        protected TwoHeaded(TwoHeaded sm) {
            super(sm);
        }

        private static MRArrow twoHeaded() {
            MRArrow a = new MRArrow(new MPoint(0, 0), new MPoint(1, 0));
            a.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_DEFAULT_FLAG);
            return a;
        }

        public Object clone() {
            return new TwoHeaded(this);
        }
    }
}
