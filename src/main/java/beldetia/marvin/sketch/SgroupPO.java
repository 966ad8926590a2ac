package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Graphics2D;

/**
 * This class is the sign of pointing on an S-group: on its atoms, or on the label of a data
 * S-group.
 */
public class SgroupPO implements PointedObject {

    private transient Sgroup sgroup;

    /** Whether the pointer is on the label of a data S-group rather than on its atoms. */
    public boolean isDataLabelPointed;

    /**
     * Creates the sign of pointing on an S-group.
     * @param sgroup the S-group, or null if the pointed bond is in none
     * @param dataLabel whether the pointer is on its data label
     */
    public SgroupPO(Sgroup sgroup, boolean dataLabel) {
        this.sgroup = sgroup;
        this.isDataLabelPointed = dataLabel;
    }

    /**
     * Gets the pointed S-group.
     * @return the S-group, or null
     */
    public Sgroup getSgroup() {
        return sgroup;
    }

    /**
     * Highlights the atoms of the S-group.
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode mode, MolJoin join, MoleculeGraph frag,
                               MolEditor editor) {
        // With no S-group, or in a mode that does not point to S-groups, nothing is painted.
        // Either way the join is returned unchanged, so this object never takes the join's place.
        if (sgroup == null || !mode.canPointToSgroup()) {
            return join;
        }
        editor.getPainter().hilitSgroup(editor.getMol(), sgroup, g);
        return join;
    }

    public Object getContainedObject() {
        return sgroup;
    }

    /**
     * Gets the point the S-group stands for: its data label for a pointed label, else the set
     * of its atoms.
     */
    public MPoint getContainedObjectMPointerPos() {
        // instanceof is false for null, so this test can come before the null check.
        if (isDataLabelPointed && sgroup instanceof DataSgroup) {
            return new MPoint(((DataSgroup) sgroup).getAbsoluteXY());
        }
        // A null S-group yields no point.
        if (sgroup == null) {
            return null;
        }
        MolAtom[] atoms = new MolAtom[sgroup.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = sgroup.getAtom(i);
        }
        // The point stands for all the S-group's atoms; an empty S-group gives an empty array.
        return new MAtomSetPoint(atoms);
    }
}
