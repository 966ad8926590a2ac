package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Superatom (abbreviated group): its atoms can be replaced in the molecule by
 * one {@link SgroupAtom} labelled with the name (subscript) of the group; the
 * bonds that joined the group to the rest then join the superatom.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    /**
     * Made on first use by getSuperAtom and reused by every later contract and expand cycle.
     */
    private SgroupAtom superAtom;
    /** Bonds between the group atoms, kept while contracted. */
    private List<MolBond> innerBonds = new ArrayList<MolBond>();
    /** The original crossing bonds, kept while contracted. */
    private List<MolBond> crossingBonds = new ArrayList<MolBond>();

    /**
     * Creates an empty, expanded superatom group.
     * @param m the molecule
     */
    public SuperatomSgroup(Molecule m) {
        super(m, ST_SUPERATOM);
        // A new group starts expanded, with its atoms in the molecule.
        setXState(XSTATE_X);
    }

    /**
     * Copy constructor, see {@link Sgroup#Sgroup(Sgroup, Molecule, Sgroup, int[])}.
     * @param sg the group to copy
     * @param m the molecule of the copy
     * @param parent the parent group or null
     * @param atomIndexMap atom index map or null
     */
    protected SuperatomSgroup(SuperatomSgroup sg, Molecule m, Sgroup parent, int[] atomIndexMap) {
        super(sg, m, parent, atomIndexMap);
        // The copy starts expanded. It becomes contracted only once copyContracted has built the
        // hidden atoms and bonds, and stays expanded if the source or target has no molecule.
        setXState(XSTATE_X);
        // While contracted, the group atoms are out of the molecule, so the copy cannot find them
        // there and clones them itself.
        if (!sg.isExpanded() && sg.getParentMolecule() != null && m != null) {
            copyContracted(sg, sg.getParentMolecule(), m, atomIndexMap);
        }
    }

    /**
     * A contracted group keeps its atoms out of the molecule: the copy gets copies of them, of
     * the bonds between them (also in its group graph, which contract reads) and of its crossing
     * bonds, and the superatom of the molecule copy.
     */
    private void copyContracted(SuperatomSgroup sg, Molecule om, Molecule m, int[] atomIndexMap) {
        // Atoms are matched by reference, so two equal but distinct atoms never share a clone.
        IdentityHashMap<MolAtom, MolAtom> copies = new IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            MolAtom c = sg.getAtom(i).cloneAtom();
            copies.put(sg.getAtom(i), c);
            // The clones also go into the group graph, because contract reads inner bonds from
            // there.
            sgroupGraph.add(c);
        }
        for (MolBond b : sg.innerBonds) {
            MolBond c = b.cloneBond(copies.get(b.getAtom1()), copies.get(b.getAtom2()));
            innerBonds.add(c);
            sgroupGraph.add(c);
        }
        for (MolBond b : sg.crossingBonds) {
            // A group end maps to its clone. An outside end maps to the atom at the mapped index
            // in the new molecule.
            MolAtom a1 = copies.containsKey(b.getAtom1()) ? copies.get(b.getAtom1())
                                                           : copyOf(b.getAtom1(), om, m, atomIndexMap);
            MolAtom a2 = copies.containsKey(b.getAtom2()) ? copies.get(b.getAtom2())
                                                           : copyOf(b.getAtom2(), om, m, atomIndexMap);
            // A crossing bond whose outside atom has no counterpart in the copy is dropped.
            if (a1 != null && a2 != null) {
                crossingBonds.add(b.cloneBond(a1, a2));
            }
        }
        // The superatom sits in the molecule while contracted, so its copy is found by index. If
        // that fails, superAtom stays null and getSuperAtom later makes a fresh one.
        MolAtom sa = copyOf(sg.superAtom, om, m, atomIndexMap);
        if (sa instanceof SgroupAtom) {
            superAtom = (SgroupAtom) sa;
            // Without this, the copied superatom would still report the source group.
            superAtom.sgroup = this;
        }
        setXState(XSTATE_C);
    }

    private static MolAtom copyOf(MolAtom a, Molecule om, Molecule m, int[] atomIndexMap) {
        // An atom outside om gives -1, and so does a map entry that is negative or beyond the map.
        // Example: ix 3 with map {0, 2, -1, 5} gives 5, used only if m has more than 5 atoms.
        int ix = a != null ? om.indexOf(a) : -1;
        if (ix >= 0 && atomIndexMap != null) {
            ix = ix < atomIndexMap.length ? atomIndexMap[ix] : -1;
        }
        return ix >= 0 && ix < m.getAtomCount() ? m.getAtom(ix) : null;
    }

    /**
     * {@inheritDoc}
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup parent, int[] atomIndexMap) {
        return new SuperatomSgroup(this, m, parent, atomIndexMap);
    }

    /**
     * Gets the atom that stands for the group when contracted.
     * @return the superatom
     */
    public SgroupAtom getSuperAtom() {
        if (superAtom == null) {
            superAtom = new SgroupAtom(this);
        }
        return superAtom;
    }

    /**
     * Gets the group atoms that have bonds to the rest of the molecule.
     * @return the attachment atoms
     */
    public MolAtom[] getLegalAttachAtoms() {
        List<MolAtom> l = new ArrayList<MolAtom>();
        // While contracted, the group atoms are gone from the molecule, so only the crossing bonds
        // stored at contract time can name the attachment atoms.
        for (MolBond b : isExpanded() ? findCrossingBonds() : crossingBonds.toArray(new MolBond[0])) {
            // The end that belongs to the group is the attachment atom.
            MolAtom in = hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            // An atom with several crossing bonds is listed once, in order of its first bond.
            if (!l.contains(in)) {
                l.add(in);
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    /**
     * Finds the attachment atom: the first group atom bonded to the rest of the molecule.
     * @return the atom, or null if the group is not attached
     */
    public MolAtom findAttachAtom() {
        MolAtom[] a = getLegalAttachAtoms();
        // Which atom comes first depends on the order of the crossing bonds.
        return a.length > 0 ? a[0] : null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isExpanded() {
        // Every state other than XSTATE_C counts as expanded.
        return getXState() != XSTATE_C;
    }

    /**
     * Replaces the group atoms in the molecule by the superatom, placed at the
     * first attachment atom (or the center of the group).
     * @param flags not used
     * @return true if the group was expanded before
     */
    public boolean contract(int flags) {
        Molecule m = getParentMolecule();
        // Nothing changes if the group is already contracted, has no molecule or is empty.
        if (!isExpanded() || m == null || getAtomCount() == 0) {
            return false;
        }
        // The crossing bonds must be found while the group atoms are still in the molecule, before
        // removal below.
        MolBond[] cross = findCrossingBonds();
        crossingBonds.clear();
        innerBonds.clear();
        for (MolBond b : cross) {
            crossingBonds.add(b);
        }
        for (int i = 0; i < sgroupGraph.getBondCount(); ++i) {
            innerBonds.add(sgroupGraph.getBond(i));
        }
        // The crossing bonds are stored by now, so this gives the same atoms that expand will use
        // as its reference.
        MolAtom[] attach = getLegalAttachAtoms();
        // The first attachment atom is where the superatom goes. Expand measures the superatom's
        // offset from this same point, so group atoms that did not move come back where they were.
        DPoint3 pos = attach.length > 0 ? attach[0].getLocation() : center();
        SgroupAtom sa = getSuperAtom();
        sa.setXYZ(pos.x, pos.y, pos.z);
        // The atoms stay members of the group, so expand can put them back.
        for (int i = 0; i < getAtomCount(); ++i) {
            m.removeAtom(getAtom(i));
        }
        m.add(sa);
        for (MolBond b : crossingBonds) {
            // New bonds keep the outside atom at the same end and keep the bond flags. The
            // original bonds stay in crossingBonds for expand.
            MolAtom out = hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            if (b.getAtom1() == out) {
                m.add(new MolBond(out, sa, b.getFlags()));
            } else {
                m.add(new MolBond(sa, out, b.getFlags()));
            }
        }
        setXState(XSTATE_C);
        return true;
    }

    /**
     * Puts the group atoms back in place of the superatom; if the superatom
     * was moved, the group moves with it.
     * @param flags with bit 2 (the molfile import's second pass, which expands only what is
     *              shown expanded) the superatom stays contracted
     * @return true if the group was contracted before
     */
    public boolean expand(int flags) {
        Molecule m = getParentMolecule();
        // Flag value 2 keeps the group contracted.
        if (isExpanded() || m == null || (flags & 2) != 0) {
            return false;
        }
        SgroupAtom sa = getSuperAtom();
        MolAtom[] attach = getLegalAttachAtoms();
        // Example: the reference atom is at (1,0,0) and the superatom was moved to (3,1,0). Then
        // every group atom shifts by (2,1,0).
        DPoint3 ref = attach.length > 0 ? attach[0].getLocation() : center();
        double dx = sa.getX() - ref.x, dy = sa.getY() - ref.y, dz = sa.getZ() - ref.z;
        // The superatom leaves before the group atoms and their original bonds come back.
        m.removeAtom(sa);
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
            m.add(a);
        }
        for (MolBond b : innerBonds) {
            m.add(b);
        }
        for (MolBond b : crossingBonds) {
            MolAtom out = hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            // A crossing bond comes back only if its outside atom is still in the molecule. Bonds
            // to atoms deleted while contracted are dropped.
            if (m.contains(out)) {
                m.add(b);
            }
        }
        // The lists hold data only while contracted. The superatom itself is kept for the next
        // contract.
        innerBonds.clear();
        crossingBonds.clear();
        setXState(XSTATE_X);
        return true;
    }

    private DPoint3 center() {
        DPoint3 c = new DPoint3();
        int n = getAtomCount();
        for (int i = 0; i < n; ++i) {
            // Dividing each term by n gives the mean. With no atoms, the loop does not run and the
            // origin is returned.
            c.x += getAtom(i).getX() / n;
            c.y += getAtom(i).getY() / n;
            c.z += getAtom(i).getZ() / n;
        }
        return c;
    }
}
