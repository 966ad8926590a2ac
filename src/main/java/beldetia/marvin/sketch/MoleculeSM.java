package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * "Molecule" mode: puts in a template or an abbreviated group. On an atom, the template's
 * attachment atom (its first atom, or the attachment point of its abbreviated group) takes the
 * atom's place and the template points away from the atom's bonds; on a bond, the template's
 * first bond is laid on it and the template is put on the side with less atoms; on empty space
 * it is put with its center at the pointer.
 */
public class MoleculeSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    private transient Molecule template;

    /**
     * Creates the mode.
     * @param editor the editor
     * @param template the template; its center is taken to the pointer
     */
    public MoleculeSM(MolEditor editor, Molecule template) {
        super(editor);
        this.template = template.cloneMolecule();
        if (this.template.getDim() == 0 && this.template.getAtomCount() > 1) {
            // a template without coordinates (read from SMILES) is laid out in 2D
            this.template.clean(2, null);
        }
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected MoleculeSM(MoleculeSM sm) {
        super(sm);
        template = sm.template.cloneMolecule();
        location = new DPoint3(sm.location);
    }

    /**
     * Gets a copy of the template centered at the place the mode was moved to.
     */
    public Molecule getMol() {
        Molecule m = template.cloneMolecule();
        m.moveTo(location);
        return m;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean willBranchAtButtonPress() {
        return true;
    }

    public boolean containedObjectEquals(SketchMode sm) {
        // String.valueOf turns a null name into "null", so two unnamed templates match by name.
        // Modes are then told apart only by atom count and formula.
        return sm instanceof MoleculeSM && ((MoleculeSM) sm).template.getAtomCount() == template.getAtomCount()
                && String.valueOf(((MoleculeSM) sm).template.getName()).equals(String.valueOf(template.getName()))
                && ((MoleculeSM) sm).template.getFormula().equals(template.getFormula());
    }

    public Object clone() {
        return new MoleculeSM(this);
    }

    public int buttonDown(boolean doubleClick, int modifiers) {
        MolEditor ed = getEditor();
        // Returns 0 (nothing to repaint) without editing when the move mode is held or the
        // template has no atoms. Every later step needs at least one atom.
        if (ed.isMoveModePersistent() || template.getAtomCount() == 0) {
            return 0;
        }
        ed.edit(14);
        // The stored template is never moved by a press; each press places its own copy.
        Molecule m = template.cloneMolecule();
        PointedObject po = ed.getPointedObject();
        boolean replace = false;
        if (po instanceof AtomPO) {
            MolAtom target = ((AtomPO) po).getAtom();
            MolAtom anchor = attachAtom(m);
            DPoint3 dir = ed.bestDirection(target);
            DPoint3 c = m.calcCenter();
            // This is the turn that brings the anchor-to-center direction onto dir. Example: dir
            // (0,1) is at 90°, and a center at (1,0) from the anchor is at 0°, so the turn is 90°.
            double ang = Math.atan2(dir.y, dir.x) - Math.atan2(c.y - anchor.getY(), c.x - anchor.getX());
            CTransform3D t = new CTransform3D();
            // A single atom has its center on the anchor, so its angle means nothing and no turn
            // is made.
            t.setRotation(0, 0, 1, m.getAtomCount() > 1 ? ang : 0, anchor.getLocation());
            m.transform(t);
            // The turn was about the anchor, so moving the anchor onto the target atom keeps the
            // direction.
            move(m, target.getX() - anchor.getX(), target.getY() - anchor.getY());
            // Replacing is asked for only when the template holds a superatom S-group.
            replace = hasGroup(m);
        } else if (po instanceof BondPO && m.getBondCount() > 0) {
            layOnBond(m, ((BondPO) po).getBond());
        } else {
            m.moveTo(ed.getMolFromScreenPos(ed.getPointerPos()));
        }
        // The count from before the insert marks where the newly added S-groups begin.
        int before = ed.getMol().getSgroupCount();
        ed.putFragment(m, replace);
        // Only S-groups at indices from the old count onward are contracted; ones already in the
        // molecule keep their state.
        for (int i = ed.getMol().getSgroupCount() - 1; i >= before; i--) {
            Sgroup sg = ed.getMol().getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sg).contract(0);
            }
        }
        ed.setPointedObject(null);
        ed.historize();
        // 2 means the molecule is repainted.
        return 2;
    }

    private static boolean hasGroup(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i) instanceof SuperatomSgroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first free legal attachment atom of the first superatom S-group that has one, else
     * atom 0. Callers make sure the molecule has atoms.
     */
    private static MolAtom attachAtom(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); i++) {
            if (m.getSgroup(i) instanceof SuperatomSgroup) {
                MolAtom[] a = m.getSgroup(i).getFreeLegalAttachAtoms();
                if (a.length > 0) {
                    return a[0];
                }
            }
        }
        return m.getAtom(0);
    }

    private static void move(Molecule m, double dx, double dy) {
        CTransform3D t = new CTransform3D();
        // Moves in x and y only; z stays.
        t.setTranslation(dx, dy, 0);
        m.transform(t);
    }

    /**
     * Lays the first bond of the template on a bond: turned and stretched along it, mirrored if
     * its center falls on the side where the bond's atoms have more neighbours.
     */
    private void layOnBond(Molecule m, MolBond target) {
        MolBond b = m.getBond(0);
        MolAtom t1 = target.getAtom1(), t2 = target.getAtom2();
        MolAtom b1 = b.getAtom1(), b2 = b.getAtom2();
        // This is the target bond's angle minus the template bond's angle. Example: a target along
        // +y (90°) and a template bond along +x (0°) give a turn of 90° about b1.
        double ang = Math.atan2(t2.getY() - t1.getY(), t2.getX() - t1.getX())
                - Math.atan2(b2.getY() - b1.getY(), b2.getX() - b1.getX());
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, ang, b1.getLocation());
        m.transform(rot);
        // Puts b1 on t1. b2 then lies on the line t1→t2 at the template's own bond length.
        move(m, t1.getX() - b1.getX(), t1.getY() - b1.getY());
        // the side of the bond the template lies on, and the side the molecule's neighbours take
        DPoint3 c = m.calcCenter();
        double side = cross(t1, t2, c.x, c.y);
        // This sums signed cross products, not signs, so farther neighbours weigh more. With no
        // other neighbours it stays 0 and the template is never mirrored.
        double crowd = 0;
        for (MolAtom a : new MolAtom[] {t1, t2}) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom n = a.getLigand(i);
                if (n != t1 && n != t2) {
                    crowd += cross(t1, t2, n.getX(), n.getY());
                }
            }
        }
        // Mirrors only when the template's center and the neighbours lie on the same side. A
        // center exactly on the line (side 0) is left as is.
        if (side * crowd > 0) {
            // mirror the template in the line of the bond
            double dx = t2.getX() - t1.getX(), dy = t2.getY() - t1.getY();
            double len2 = dx * dx + dy * dy;
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                double px = a.getX() - t1.getX(), py = a.getY() - t1.getY();
                // Reflects p in the line as 2·projection − p. Example: with the line along x
                // (dx=1, dy=0), p=(2,3) gives f=2 and becomes (2,−3). t1 is on the line, so the
                // first bond stays in place.
                double f = (px * dx + py * dy) / len2;
                double fx = f * dx, fy = f * dy;
                a.setXYZ(t1.getX() + 2 * fx - px, t1.getY() + 2 * fy - py, a.getZ());
            }
        }
    }

    /**
     * This is the z part of (b−a)×(q−a): positive when (x,y) is left of a→b in y-up coordinates.
     * Example: a=(0,0), b=(1,0), q=(0,1) gives 1.
     */
    private static double cross(MolAtom a, MolAtom b, double x, double y) {
        return (b.getX() - a.getX()) * (y - a.getY()) - (b.getY() - a.getY()) * (x - a.getX());
    }

    public int buttonUp(int modifiers, boolean historize) {
        return 0;
    }

    /**
     * The template follows the pointer.
     */
    public boolean pointerMove(int modifiers) {
        MolEditor ed = getEditor();
        ed.pntAB(false);
        // The pointer is turned into molecule coordinates before it is stored, and getMol places
        // the template there.
        moveTo(ed.getMolFromScreenPos(ed.getPointerPos()));
        return true;
    }

    public boolean pointerDrag(int modifiers) {
        // Dragging does nothing in this mode; the template goes in on the press.
        return false;
    }

    public boolean pointerCopyDrag(int modifiers) {
        return false;
    }
}
