/*
 * Marks a bond as the pointed object. When the mode can point to bonds, highlightMe paints the
 * bond and the S-groups the editor reports for either end atom. The join is always returned
 * unchanged, and the pointer position is the unweighted set of the two end atoms.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * This class is the sign of pointing on a particular bond.
 */
public class BondPO implements PointedObject {

    transient private MolBond bond;


    public MolBond getBond() {
        return bond;
    }


    public BondPO(MolBond bond) {
        this.bond = bond;
    }


    /**
     * Highlights self on the parameter graph with the parameter SketchMode.
     *
     */
    public MolJoin highlightMe(Graphics2D g, final SketchMode title,
                               MolJoin join, MoleculeGraph frag/*not used*/,
                               MolEditor her) {
        // Modes that cannot point to bonds get the join back without any painting.
        if (!title.canPointToBond())
            return join;

        //highlighting bond
        double len = her.getStickdst()*MolBond.CCLENGTH;
        her.getPainter().hilitBond(her.getMol(), bond, len,  g);

        //highlighting bond's sgroup label
        if (bond != null) {
            // Each end atom is checked separately, so a bond joining two S-groups highlights both.
            Sgroup sg = her.getExtraSgroup(bond.getAtom1());
            if (sg != null) {
                her.getPainter().hilitSgroup(her.getMol(), sg,  g);
            }
            sg = her.getExtraSgroup(bond.getAtom2());
            if (sg != null) {
                her.getPainter().hilitSgroup(her.getMol(), sg,  g);
            }
        }

        return join;
    }


    public Object getContainedObject() {
        return bond;
    }


    public MPoint getContainedObjectMPointerPos() {
        return new MAtomSetPoint(new MolAtom[] {
                                     bond.getAtom1(), bond.getAtom2()
                                 });
    }

}
