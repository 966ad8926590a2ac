/*
 * Bond drawing mode built around a template bond whose flags, type and query string are applied to
 * clicked bonds or used for new ones. With no fragment carried, buttonDown brings a crossing bond
 * to the front, rewrites the bond under the pointer from the template, or starts a new bond at the
 * pointer; with a fragment carried, it ends the drawing. buttonUp ends a carried fragment when
 * nothing is pointed or the drag exceeds one bond length, and otherwise branches from the pointed
 * atom or replaces one of its hydrogens. incType and wasDoubleBeforeClick hold the click-cycle
 * state that pointerMove clears. Serialization stores a version byte, the template and origin.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.modules.Parity;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * "Bond drawing" mode.
 */
public class BondSM extends SketchMode implements StereoConstants {
    private static final long serialVersionUID = 6282033706405196916L;
    
    /**
     * Template bond: its flags, type or query string feed getMol and the edits in buttonDown.
     */
    private transient MolBond bond;
    /**
     * Position that getMol moves the template molecule to; moveTo sets it.
     */
    protected transient DPoint3 origin = new DPoint3(0.0, 0.0, 0.0);
    /**
     * Set after any click with a single-type template; it lets the next click keep cycling the
     * bond type even once it no longer matches the template.
     */
    private boolean incType = false;
    /**
     * Set when a single template turns a double bond into a single one; it makes the next click
     * jump from single to triple.
     */
    private boolean wasDoubleBeforeClick = false;

    public BondSM(MolEditor editor, int btype) {
        super(editor);
        // The template starts without atoms; only its type matters here.
        bond = new MolBond(null, null, btype);
    }


    public BondSM(MolEditor editor, MolBond bond) {
        super(editor);
        this.bond = bond;
    }


    /**
     * Copy constructor.
     */
    protected BondSM(BondSM sm) {
        super(sm);
        bond = (MolBond) sm.bond.clone();
        origin = (DPoint3) sm.origin.clone();
        incType = sm.incType;
        wasDoubleBeforeClick = sm.wasDoubleBeforeClick;
    }


    public int getType() {
        return bond.getType();
    }


    public void setType(int type) {
        bond.setType(type);
    }


    /**
     * Two modes match when they are the same class and hold template bonds that compare equal
     * under the static equals below.
     */
    public boolean containedObjectEquals(SketchMode sm) {
        return this == sm ||
               (sm != null && this.getClass() == sm.getClass() &&
                    equals(this.bond, ((BondSM)sm).bond));
    }


    public Object clone() {
        return new BondSM(this);
    }


    public Molecule getMol() {
        Molecule result = null;

        if (bond instanceof QueryBond)
            result = createQueryBondMol(bond.getQuerystr());
        else
            result = createBondMol(bond.getFlags());

        // The atoms sit at x = -0.77 and 0.77, 1.54 apart, before the molecule is shifted to
        // origin.
        result.moveTo(origin);
        return result;
    }


    public void moveTo(final DPoint3 p) {
        origin = (DPoint3)(p.clone());
    }


    public static Molecule createMolFromBond(MolBond bond, MolAtom a1, MolAtom a2) {
        Molecule result = null;

        if (bond instanceof QueryBond)
            result = createQueryBondMol(bond.getQuerystr(), a1, a2);
        else
            result = createBondMol(bond.getFlags(), a1, a2);

        return result;
    }


    public static Molecule createQueryBondMol(String querystr) {
        MolAtom a1 = new MolAtom(0, -0.77, 0.0, 0.0);
        MolAtom a2 = new MolAtom(0, 0.77, 0.0, 0.0);

        return createQueryBondMol(querystr, a1, a2);
    }


    public static Molecule createQueryBondMol(String querystr, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule(null, new QueryBond(a1, a2, querystr));
        m.add(a1);
        m.add(a2);

        return m;
    }


    public static Molecule createBondMol(int flags) {
        MolAtom a1 = new MolAtom(0, -0.77, 0.0, 0.0);
        MolAtom a2 = new MolAtom(0, 0.77, 0.0, 0.0);

        return createBondMol(flags, a1, a2);
    }


    public static Molecule createBondMol(int flags, MolAtom a1, MolAtom a2) {
        Molecule m = new Molecule(null, new MolBond(a1, a2, flags));
        m.add(a1);
        m.add(a2);

        return m;
    }


    public boolean canPointToAtom() {
        return true;
    }


    public boolean canPointToBond() {
        return true;
    }


    public boolean canPointToSgroup() {
        return true;
    }


    public void hilitJoins(MolJoin join, MolPainter paint, MoleculeGraph frag, MoleculeGraph corrupt, double stickdst, Graphics2D g) {
        join.hilitJoins(paint, frag, corrupt, stickdst, g);
    }


    public boolean isFloatingObjectPainted() {
        // The floating template is painted only while the editor also drags the bond along.
        return super.isFloatingObjectPainted()
               && getEditor()
               .isBondDraggedAlong();
    }


    public int buttonDown(final boolean alt, final int clickCount) {
        MolEditor mad = getEditor();
        if (mad.isMoveModePersistent())
            return 0;

        Molecule molecule = mad.getMol();
        PointedObject pointedObject = mad.getPointedObject();
        // A pointed data label is handled before any bond edit. Without alt and unless clickCount
        // is 18, the press is ignored; data of field type 4 is passed to NetUtil.openURL and the
        // result is 1.
        if (pointedObject instanceof SgroupPO && ((SgroupPO)pointedObject).isDataLabelPointed) {
            if (clickCount != 18 && !alt)
                return 0;
            DataSgroup sg = (DataSgroup) ((SgroupPO)pointedObject).getSgroup();
            if (sg.getFieldType() == 4) {
                NetUtil.openURL(sg.getData());
                return 1;
            }
        }

        int res = 0;
        boolean edit = false;
        mad.setMoveMode(0, false);
        // With no carried fragment the press edits a bond or starts a new one; otherwise the else
        // branch places the carried fragment.
        if (mad.getCurfrag().isEmpty()) {
            synchronized (molecule.getLock()) {
                mad.edit(14);
                PointedObject pointedObject2 = mad.getPointedObject();
                MolBond bond = 
                    (pointedObject2 != null && pointedObject2 instanceof BondPO) 
                    ? ((BondPO) pointedObject2).getBond() : null;
                if (bond != null) {
                    // A crossing bond is brought to the front and 2 is returned at once, skipping
                    // the flag rewrite and the historize step at the end.
                    if (mad.canArrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT)) {
                        mad.arrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT);
                        return 2;
                    } else if (this.bond instanceof QueryBond) {
                    // Handle dragging query bond templates.
                        MoleculeGraph bondMolecule = bond.getParent();
                        if (bondMolecule != null) {
                            bondMolecule.removeBond(bond);
                            bondMolecule.add(new QueryBond(bond.getAtom1(), bond
                                    .getAtom2(),
                                    ((QueryBond) this.bond).getQuerystr()));
                        }
                    }
                    // Names starting with o hold the clicked bond's bits; the others come from the
                    // template.
                    int oflags = bond.getFlags();
                    int otype = oflags & MolBond.TYPE_MASK;
                    int ostereo = oflags & MolBond.STEREO_MASK;
                    int oorient = oflags & MolBond.TOPOLOGY_MASK;
                    int oreact = oflags & 0x200;
                    int flags = this.bond.getFlags();
                    int type = flags & MolBond.TYPE_MASK;
                    int stereo = flags & MolBond.STEREO_MASK;
                    int orient = flags & MolBond.TOPOLOGY_MASK;
                    int react = flags & 0x200;
                    boolean swapped = false;
                    // With a template that has stereo bits, a react bit toggles that bit on the
                    // clicked bond. A differing type or stereo, or a clicked bond without stereo,
                    // takes the template's flags. The same type and stereo only swaps the ends.
                    if (stereo != 0) {
                        if (react != 0) {
                            if (type != 1) oflags = (flags & ~MolBond.TYPE_MASK) | type;
                            if (oreact != 0)
                                bond.setFlags(oflags & ~react);
                            else 
                                bond.setFlags(oflags | react);
                        } else if (otype != type || ostereo != stereo || ostereo == 0) {
                            MoleculeGraph m = bond.getParent();
                            MolAtom cand1 = bond.getAtom1();
                            MolAtom cand2 = bond.getAtom2();
                            // Parity.chiralAtoms flags atoms by index in the parent graph; the
                            // ends are swapped when only the second end is flagged.
                            boolean g[] = Parity.chiralAtoms(m);
                            boolean par1 = g[m.indexOf(cand1)];
                            boolean par2 = g[m.indexOf(cand2)];
                            if (par1 != par2 && par2) {
                                bond.swap();
                                swapped = true;
                            }
                            bond.setType(type);
                            bond.setFlags(flags, 0x400001f0);
                        } else {
                            bond.swap();
                            swapped = true;
                        }
                    } else if (orient != 0) {
                        // Topology toggles: the same topology clears it, and a different one
                        // replaces it.
                        bond.setFlags(oorient == orient ? 0 : orient, 
                                      MolBond.TOPOLOGY_MASK);
                        if (type != 1) bond.setType(type);
                    } else if (this.bond.isBold()) {
                        // Bits under mask 0x400001ff come from the template; the rest stay from
                        // the clicked bond.
                        int mask = 0x400001ff;
                        flags = this.bond.getFlags() & mask;
                        oflags = bond.getFlags() & ~mask;
                        bond.setFlags(oflags | flags);
                        bond.setType(type);
                    } else if ((incType || otype == type) &&
                               otype >= 1 && otype < 3 &&
                               ostereo == 0 &&
                               !bond.isBold()) {   // cycle on the same bond type
                        bond.setFlags(0, MolBond.STEREO_MASK);
                        // After a double bond has just been made single, this step skips 2 and
                        // goes straight to 3.
                        if (wasDoubleBeforeClick && otype == 1) {
                            otype = 3;
                            wasDoubleBeforeClick = false;
                        } else otype++;
                        bond.setType(otype);
                    } else { // type is already OK
                        // E.g. a single template on a double bond without incType sets the bond to
                        // 1 and records wasDoubleBeforeClick, so the next click makes it triple.
                        if (type == 1 && otype == 2 && !incType) wasDoubleBeforeClick = true;
                        // Single and type-6 templates drop the react bit when the stereo bits are
                        // rewritten.
                        if (type == 1 || type == 6) oreact = 0;
                        if (bond.isBold()) {
                            int mask = 0x400001ff;
                            flags = this.bond.getFlags() & mask;
                            oflags = bond.getFlags() & ~mask;
                            bond.setFlags(oflags | flags);
                        } else if (flags != oflags)
                            bond.setFlags(oreact, MolBond.STEREO_MASK);
                       else if (type == 9) 
                            bond.swap();
                        bond.setType(type);
                    }
                    // disassemble sgroup
                    if (type == 1) incType = true;
                    // The S-group is dissolved when type, stereo, topology, react bit or direction
                    // differs between template and clicked bond.
                    if (type != otype || 
                        stereo != ostereo || 
                        orient != oorient ||
                        react != oreact ||
                        swapped)
                        mad.ungroupSgroupOf(bond);

                    // Only a change marks the edit and yields 2; after the bold branches, flags
                    // holds the masked template bits.
                    if (flags != oflags || type != otype || swapped) {
                        edit = true;
                        res = 2;
                    }
                } else { // no bond to fix
                    // Both atoms of the new bond start at the pointer position; a pointed atom
                    // that MolJoin.canBeBound rejects blocks drawing.
                    DPoint3 p= mad.getPointerPos();
                    MolAtom cAtom1 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom cAtom2 = new MolAtom(0, p.x, p.y, p.z);
                    MolAtom atom = 
                        (pointedObject2 != null && pointedObject2 instanceof AtomPO) 
                        ? ((AtomPO) pointedObject2).getAtom() : null;
                    if (atom == null || MolJoin.canBeBound(atom)) 
                        //Disabled atom cannot be bound.
                        mad.beginBondDrawing(cAtom1, cAtom2);
                }
           }
       } else {
           // If we already have bond, atom, or chain fragment on the sketcher,
           // then it is time to paste (put) fragment on the sketcher.
           if (mad.endBondOrChainDrawing()) 
               res = 2;
         }

        if (edit)
            mad.historize();

        return res;
    }



    public int buttonUp(final int clickCount, final boolean alt) {
        int res = 0;
        MolEditor mad = getEditor();
        MDocument cf = mad.getCurfrag();
        if (!cf.isEmpty()) { // if dragging or placing a searched fragment
            double dx, dy;
            synchronized (mad.getMol().getLock()) {
                // The offset is measured in screen coordinates, from the first atom of the carried
                // fragment's first bond to the pointer.
                DPoint3 t = mad.getScreenFromMolPos(cf.getMainMoleculeGraph().
                                                    getBond(0).getAtom1().getLocation());
                DPoint3 p = mad.getPointerPos();
                dx = p.x - t.x;
                dy = p.y - t.y;
            }
            double len = mad.getStickdst() * MolBond.CCLENGTH; // slop
            // Squared lengths avoid a square root. With a slop of 20, a drag of dx 12 and dy 16
            // gives 400, which is not above 400, so it counts as a click on the pointed object.
            if ((mad.getPointedObject() == null) ||
                (mad.isDragged() && (dx * dx + dy * dy > len * len))) {
                boolean edit = mad.endBondOrChainDrawing();
                if (edit) {
                    mad.dragged = false;
                    res = 2;
                }
            } else {
                PointedObject pointedObject = mad.getPointedObject();
                if (pointedObject != null && pointedObject instanceof AtomPO && !mad.isDragged()) {
                    MolAtom atom = ((AtomPO) pointedObject).getAtom();
                    // In 3D, an atom whose hydrogens are all explicit gets its outermost hydrogen
                    // replaced instead of a new branch.
                    if (mad.getMolDim() == 3 && atom.getExplicitHcount() != 0 &&
                        atom.getImplicitHcount() == 0) {
                        replaceOutermostH(atom);
                    }
                    else {
                        mad.branch(atom);
                    }
                }
            }
        }
        // dragged is cleared on every release, whichever branch ran.
        mad.dragged = false;
        return res;
    }


    private void replaceOutermostH(MolAtom atom) {
        MolEditor mad = getEditor();
        MoleculeGraph mols = mad.getDocument().getMainMoleculeGraph();
        MoleculeGraph allMols = mols.getGraphUnion();
        MolAtom outer = null;
        // Sums are never negative, so starting at -1 lets the first hydrogen ligand win; the
        // caller has already checked for explicit hydrogens.
        double dist2 = -1.0;
        for (int i=0; i<atom.getBondCount(); i++) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() == 1) {
                // The hydrogen with the largest summed squared distance to the atoms of the graph
                // union counts as outermost.
                double actDist2 = CleanUtil.sumDistanceSquare(allMols, ligand.getLocation());
                if (actDist2 > dist2) {
                    outer = ligand;
                    dist2 = actDist2;
                }
            }
        }
        // A lone carbon is moved to that hydrogen's location and put as a piece, then this mode is
        // set again.
        Molecule carbon = new Molecule(null, new MolAtom(6));
        mad.atomBranchPiece = carbon;
        mad.atomBranchPiece.moveTo(outer.getLocation());
        mad.setPiece0(carbon, carbon);
        mad.atomBranchPiece = null;
        mad.putPiece();
        mad.setSketchMode(this, false);
    }


    public boolean pointerMove(final int modifiers) {
        MolEditor mad = getEditor();
        MDocument cf = mad.getCurfrag();
        mad.pntAB(false);
        
        // The bond preview follows the pointer only while the carried fragment is still a bare
        // bond.
        if (cf.getMainMoleculeGraph().isBond()) {   //its still the initial bond
           mad.doBondDrawing(modifiers);
        }

        // Moving the pointer ends the click cycle.
        incType = false;
        wasDoubleBeforeClick = false;
        return true;
    }


    public boolean pointerDrag(final int modifiers) {
        MolEditor mad = getEditor();
        final MoleculeGraph mol = mad.getCurfrag().getMainMoleculeGraph();
        // The drag redraws only while the carried fragment is exactly two atoms and one bond.
        return mol.getAtomCount() == 2 && mol.getBondCount() == 1 ?
                    mad.doBondDrawing(modifiers) : false;
    }


    public boolean pointerCopyDrag(final int modifiers) {
    	return true;
    }


    public int modkeyChange(final int mods) {
        MolEditor mad = getEditor();
        int omods = mad.getModifiers();
        // Releasing Shift while button 1 is held snaps the current molecule onto a 15-degree
        // line.
        if ((mods & InputEvent.SHIFT_MASK) == 0 &&
            (omods & InputEvent.SHIFT_MASK) != 0 &&
            (mods & InputEvent.BUTTON1_MASK) != 0) {
            mad.rotateCurrentMoleculeTo15DegreesLine();
            // Result 1 reports the rotation; other modifier changes return 0.
            return 1;
        }
        return 0;
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the template and origin follow the version byte; the cycle flags are not written,
        // so a read mode starts with both false.
        out.writeByte(0); // version
        out.writeObject(bond);
        out.writeDouble(origin.x);
        out.writeDouble(origin.y);
        out.writeDouble(origin.z); // version 0 ends here
    }


    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Versions above 0 are refused; the read order must match writeObject.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        bond = (MolBond) in.readObject();
        double x = in.readDouble();
        double y = in.readDouble();
        double z = in.readDouble(); // version 0 ends here
        origin = new DPoint3(x, y, z);
    }


    private static boolean equals(MolAtom a1, MolAtom a2) {
        // Atoms match by charge, element, radical and electron property only; positions are
        // ignored.
        if (a1 == a2) return true;
        if (a1 == null || a2 == null) return false;
        if (a1.getCharge() != a2.getCharge() ||
            a1.getAtno() != a2.getAtno() ||
            a1.getRadical() != a2.getRadical() ||
            a1.getElectronProp() != a2.getElectronProp()) return false;
        return true;
    }
 

    private static boolean equals(MolBond b1, MolBond b2) {
        if (b1 == b2) return true;
        if (b1 == null || b2 == null) return false;
        if (b1.getFlags() != b2.getFlags()) return false;
        // Flags must be equal, and the ends may match in either order, so a reversed bond counts
        // as equal.
        return
             ( (equals(b1.getAtom1(), b2.getAtom1()) &&
                equals(b1.getAtom2(), b2.getAtom2()) ) ||
               (equals(b1.getAtom2(), b2.getAtom1()) &&
                equals(b1.getAtom1(), b2.getAtom2()) ) );
    }

}
