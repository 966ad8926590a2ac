package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.util.List;

/**
 * Post-processing steps of the molecule file imports: S-group hierarchy and
 * brackets, R-group attachment points and properties.
 */
public final class MolImportUtil {

    private MolImportUtil() {
    }

    /**
     * Adds the brackets read from a file to an S-group.
     * @param sg the group
     * @param pts the two ends of the bracket (null entries if none was given)
     * @param v3 true for a V3000 molfile
     * @param tick length of the bent bracket ends in file units; they point to the
     *        side of the group's atoms (to the right of the line if it has none)
     */
    public static void readBrackets(Sgroup sg, DPoint3[] pts, boolean v3, double tick) {
        // If either end is missing, no bracket is added.
        if (sg == null || pts == null || pts.length < 2 || pts[0] == null || pts[1] == null) {
            return;
        }
        // side sums the cross products (p1 - p0) x (atom - p0); it is positive when most atom
        // weight lies left of p0->p1. Example: p0=(0,0), p1=(0,1), atom (-1,0.5) gives 0*0.5 -
        // 1*(-1) = 1. The tick is then negated so it points to that side, and side 0 (no atoms)
        // keeps +tick.
        double side = 0;
        for (int k = 0; k < sg.getAtomCount(); k++) {
            MolAtom a = sg.getAtom(k);
            side += (pts[1].x - pts[0].x) * (a.getY() - pts[0].y) - (pts[1].y - pts[0].y) * (a.getX() - pts[0].x);
        }
        sg.addBracket(new MBracket(new MPoint(pts[0]), new MPoint(pts[1]), side > 0 ? -tick : tick));
    }

    /**
     * Replaces the brackets of each S-group that has only one bracket or
     * brackets of no length by a pair around the group's atoms.
     * @param mol the molecule
     * @param margin distance of the new brackets from the atoms and length of their ticks
     */
    public static void recalcBrackets(Molecule mol, double margin) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            List<MBracket> br = sg.getBrackets();
            // Groups without brackets have none to mend, and groups without atoms have nothing to
            // bracket.
            if (br.isEmpty() || sg.getAtomCount() == 0) {
                continue;
            }
            // A lone bracket, or any bracket whose ends lie within 1e-6 of each other, is enough
            // to regenerate all of the group's brackets as square ones.
            boolean bad = br.size() == 1;
            for (MBracket b : br) {
                DPoint3 p1 = b.getPoint(0).getLocation();
                DPoint3 p2 = b.getPoint(b.getPointCount() - 1).getLocation();
                bad |= p1.distance(p2) < 1e-6;
            }
            if (bad) {
                CleanUtil.generateBracketCoords(sg, MBracket.T_SQUARE, margin);
            }
        }
    }

    /**
     * Sets the parent of each S-group that has none to the smallest other
     * group that holds all its atoms and more.
     * @param mol the molecule
     */
    public static void setSgroupParentSgroups(Molecule mol) {
        int n = mol.getSgroupCount();
        for (int i = 0; i < n; i++) {
            Sgroup sg = mol.getSgroup(i);
            // Groups that already have a parent are kept. Empty groups are skipped, since every
            // group would contain them.
            if (sg.getParentSgroup() != null || sg.getAtomCount() == 0) {
                continue;
            }
            Sgroup best = null;
            for (int j = 0; j < n; j++) {
                Sgroup other = mol.getSgroup(j);
                // Requiring strictly more atoms means two groups with the same atoms never become
                // each other's parent. Skipping groups that already descend from sg keeps cycles
                // out of the hierarchy.
                if (other == sg || other.getAtomCount() <= sg.getAtomCount()
                        || isAncestor(sg, other)) {
                    continue;
                }
                boolean all = true;
                for (int k = 0; all && k < sg.getAtomCount(); k++) {
                    all = other.hasAtom(sg.getAtom(k));
                }
                // The strict < keeps the earliest of equally small candidates.
                if (all && (best == null || other.getAtomCount() < best.getAtomCount())) {
                    best = other;
                }
            }
            if (best != null) {
                sg.setParentSgroup(best);
                best.addChildSgroup(sg);
            }
        }
    }

    /**
     * Relies on every parent chain ending in null.
     */
    private static boolean isAncestor(Sgroup ancestor, Sgroup sg) {
        for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the children of S-groups without atoms to the parent of the empty group.
     * @param mol the molecule
     */
    public static void reparentEmptySgroups(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getAtomCount() != 0) {
                continue;
            }
            Sgroup parent = sg.getParentSgroup();
            // Child 0 is taken each time because each pass removes it; the loop ends when no child
            // is left.
            while (sg.getChildSgroupCount() > 0) {
                Sgroup child = sg.getChildSgroup(0);
                sg.removeChildSgroup(child);
                // With no parent, the children become top-level groups.
                child.setParentSgroup(parent);
                if (parent != null) {
                    parent.addChildSgroup(child);
                }
            }
        }
    }

    /**
     * Adds the attachment point atoms of R-group members whose attachment was
     * read as atom flags only (old molfiles): one attachment atom for each
     * order flag the atom has but no attachment atom stands for.
     * @param mol the molecule
     */
    public static void convertSgroupLikeRgroupAttachments(Molecule mol) {
        // An R-group molecule is handled part by part; convertRgroupAttachments calls back here
        // for its root and each member.
        if (mol instanceof beldetia.struc.RgMolecule) {
            convertRgroupAttachments(mol);
            return;
        }
        // The count is taken once, so atoms added inside the loop are not visited.
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int attach = AttachmentConverter.getRgroupAttach(a);
            if (attach == 0 || a.getAtno() == MolAtom.ATTACH_POINT) {
                continue;
            }
            int present = 0;
            for (int k = 0; k < a.getLigandCount(); k++) {
                MolAtom l = a.getLigand(k);
                if (l.getAtno() == MolAtom.ATTACH_POINT) {
                    // Ligand orders of attachment points are merged as bits, matching the flag
                    // bits. Example: flags 3 with one point of order 1 give present 1, so only
                    // order 2 is added.
                    present |= a.getLigandOrder(l);
                }
            }
            // Only orders 1 and 2 (flag bits 1 and 2) are converted.
            for (int order = 1; order <= 2; order++) {
                if ((attach & order) != 0 && (present & order) == 0) {
                    CleanUtil.setBestLigandPosition(a, a.addRgroupAttachmentPoint(order, 1));
                }
            }
        }
    }

    /**
     * Places the attachment point atoms that still stand on their atom.
     * @param mol the molecule
     * @param scale the molfile's coordinate scale (bond length is 1.54 / scale)
     */
    public static void calcAttachmentPoints(Molecule mol, double scale) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom ap = mol.getAtom(i);
            // Only attachment points with exactly one ligand are placed.
            if (ap.getAtno() != MolAtom.ATTACH_POINT || ap.getLigandCount() != 1) {
                continue;
            }
            MolAtom a = ap.getLigand(0);
            // A point within 1e-6 of its atom is treated as unplaced and moved a bond length away:
            // 1.54 at scale 1, 0.77 at scale 2. Scale 0 counts as 1 to avoid dividing by zero.
            if (Math.hypot(ap.getX() - a.getX(), ap.getY() - a.getY()) < 1e-6) {
                CleanUtil.setBestLigandPosition(a, ap, 1.54 / (scale == 0 ? 1 : scale));
            }
        }
    }

    /**
     * An RDfile record of the Beilstein database may hold no structure, only its
     * registry number; the number becomes the molecule's name.
     * @param mol the empty molecule
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        String regno = mol.getProperty("$REGNO");
        // An existing non-empty name is kept.
        if (regno != null && (mol.getName() == null || mol.getName().length() == 0)) {
            mol.setName(regno);
        }
    }

    /**
     * Copies the properties that the target does not hold yet.
     * @param to the target
     * @param from the source
     */
    public static void addProperties(MPropertyContainer to, MPropertyContainer from) {
        String[] keys = from.getKeys();
        for (String key : keys) {
            // Keys the target already holds keep their values.
            if (!to.contains(key)) {
                to.set(key, from.get(key));
            }
        }
    }

    /**
     * Gets the attachment point atoms (atomic number 138) of an R-group member in the order of
     * their attachment order.
     * @param mol the member
     * @return the attachment point atoms
     */
    public static MolAtom[] getAttachments(MoleculeGraph mol) {
        java.util.ArrayList<MolAtom> list = new java.util.ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.ATTACH_POINT) {
                list.add(mol.getAtom(i));
            }
        }
        MolAtom[] a = list.toArray(new MolAtom[list.size()]);
        java.util.Arrays.sort(a, new java.util.Comparator<MolAtom>() {
            public int compare(MolAtom x, MolAtom y) {
                // Both values are at least 1, so the difference cannot overflow.
                return attachmentOrder(x) - attachmentOrder(y);
            }
        });
        return a;
    }

    private static int attachmentOrder(MolAtom ap) {
        int o = ap.getLigandCount() > 0 ? ap.getLigand(0).getLigandOrder(ap) : 0;
        // Points without a ligand or order sort last. Arrays.sort on objects is stable, so they
        // keep their atom index order.
        return o > 0 ? o : Integer.MAX_VALUE;
    }

    /**
     * Gets the atoms that carry the attachment points of an R-group member, one entry for each
     * attachment point, in attachment order.
     * @param mol the member
     * @return the atoms
     */
    public static MolAtom[] getAtomsWithAttachments(MoleculeGraph mol) {
        MolAtom[] aps = getAttachments(mol);
        MolAtom[] atoms = new MolAtom[aps.length];
        for (int i = 0; i < aps.length; i++) {
            // The entry is null for a point without a ligand, so indexes stay aligned with
            // getAttachments.
            atoms[i] = aps[i].getLigandCount() > 0 ? aps[i].getLigand(0) : null;
        }
        return atoms;
    }

    /**
     * Counts the attachment points of an R-group member.
     * @param mol the member
     * @return the number of attachment point atoms
     */
    public static int countAttachments(MoleculeGraph mol) {
        return getAttachments(mol).length;
    }

    /**
     * Counts the attachment points of an R-group member.
     * @param mol the member
     * @return the number of attachment point atoms
     */
    public static int countAttachments(Molecule mol) {
        return countAttachments((MoleculeGraph) mol);
    }

    /**
     * Counts the attachment points that an atom carries.
     * @param atom the atom
     * @return the number of its attachment point ligands
     */
    public static int countAttachments(MolAtom atom) {
        int n = 0;
        for (int i = atom.getLigandCount() - 1; i >= 0; i--) {
            if (atom.getLigand(i).getAtno() == MolAtom.ATTACH_POINT) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts the bonds of an atom with its attachment points, also those given only by its
     * attachment flags.
     * @param atom the atom
     * @return the count
     */
    public static int countBondsAndAttachments(MolAtom atom) {
        // Flags already backed by point atoms are counted among the bonds, so only the excess is
        // added. Example: 3 bonds including one point, with flags 3, gives 3 + max(0, 2 - 1) = 4.
        int flagged = Integer.bitCount(atom.getAttach() & 3);
        return atom.getBondCount() + Math.max(0, flagged - countAttachments(atom));
    }

    /**
     * Gets the attachment orders of an atom: those of its attachment flags and of its
     * attachment point ligands.
     * @param atom the atom
     * @return the orders, increasing
     */
    public static int[] getAttachmentOrders(MolAtom atom) {
        // Flags and ligand orders are merged as bit values. Example: flag 1 and a point of order 2
        // give 3, read back as [1, 2].
        int orders = atom.getAttach() & 3;
        for (int i = atom.getLigandCount() - 1; i >= 0; i--) {
            MolAtom l = atom.getLigand(i);
            if (l.getAtno() == MolAtom.ATTACH_POINT) {
                orders |= atom.getLigandOrder(l);
            }
        }
        int[] r = new int[Integer.bitCount(orders)];
        for (int order = 1, k = 0; k < r.length; order <<= 1) {
            if ((orders & order) != 0) {
                r[k++] = order;
            }
        }
        return r;
    }

    /**
     * Counts the attachments of an atom that stands alone as a group (a one-atom R-group
     * member or substituent): one for each of its attachment orders.
     * @param atom the atom
     * @return the count
     */
    public static int countSingleAtomAttachments(MolAtom atom) {
        return getAttachmentOrders(atom).length;
    }

    /**
     * Gives the attachment flags of the R-group members of a molecule (and of the molecule
     * itself) their attachment point atoms, see {@link #convertSgroupLikeRgroupAttachments}.
     * @param mol the molecule
     */
    public static void convertRgroupAttachments(Molecule mol) {
        if (mol instanceof beldetia.struc.RgMolecule) {
            beldetia.struc.RgMolecule rg = (beldetia.struc.RgMolecule) mol;
            convertSgroupLikeRgroupAttachments(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    convertSgroupLikeRgroupAttachments(rg.getRgroupMember(i, j));
                }
            }
        } else {
            convertSgroupLikeRgroupAttachments(mol);
        }
    }

    /**
     * Gets the ligands of an atom in their ligand order (R atoms order the bonds to their
     * R-group members' attachment points); ligands without an order follow in bond order.
     * @param atom the atom
     * @return the ligands
     */
    public static MolAtom[] getLigandsInOrder(MolAtom atom) {
        int n = atom.getLigandCount();
        MolAtom[] ligands = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            ligands[i] = atom.getLigand(i);
        }
        final MolAtom center = atom;
        java.util.Arrays.sort(ligands, new java.util.Comparator<MolAtom>() {
            public int compare(MolAtom x, MolAtom y) {
                // Unordered ligands sort last; the stable sort keeps them in their ligand list
                // order. Both values are positive, so the subtraction cannot overflow.
                return order(center, x) - order(center, y);
            }
        });
        return ligands;
    }

    private static int order(MolAtom center, MolAtom ligand) {
        int o = center.getLigandOrder(ligand);
        return o > 0 ? o : Integer.MAX_VALUE;
    }

    /**
     * Sets the ligand order of an atom: the i-th ligand given gets order i+1.
     * @param atom the atom
     * @param ligands its ligands in the new order
     * @return false if one of them is not a ligand of the atom
     */
    public static boolean setLigandOrders(MolAtom atom, MolAtom[] ligands) {
        // Every ligand is checked before any order is set, so false leaves the orders untouched.
        for (MolAtom l : ligands) {
            if (!atom.isBoundTo(l)) {
                return false;
            }
        }
        for (int i = 0; i < ligands.length; i++) {
            atom.setLigandOrder(i + 1, ligands[i]);
        }
        return true;
    }

    /**
     * Gets the ligand of an atom that has an order.
     * @param atom the atom
     * @param order the order, 1-based
     * @return the ligand, or null if there is none
     */
    public static MolAtom getLigandByOrder(MolAtom atom, int order) {
        MolAtom[] l = getLigandsInOrder(atom);
        // An order below 1 matches nothing and gives null.
        for (int i = 0; order >= 1 && i < l.length; i++) {
            if (atom.getLigandOrder(l[i]) == order) {
                return l[i];
            }
        }
        return null;
    }

    /**
     * Removes the attachment points of an atom.
     * @param atom the atom
     */
    public static void clearAttachments(MolAtom atom) {
        MoleculeGraph g = atom.getParent();
        // Going from the end keeps the lower indexes valid if removing an atom shortens the ligand
        // list.
        for (int i = atom.getLigandCount() - 1; i >= 0; i--) {
            MolAtom l = atom.getLigand(i);
            // Without a parent graph the point atoms stay, but the flags are still cleared.
            if (l.getAtno() == MolAtom.ATTACH_POINT && g != null) {
                g.removeAtom(l);
            }
        }
        atom.setAttach(0);
    }

    /**
     * Removes all attachment points of an R-group member.
     * @param mol the member
     */
    public static void clearAttachments(MoleculeGraph mol) {
        for (MolAtom a : getAtomsWithAttachments(mol)) {
            if (a != null) {
                clearAttachments(a);
            }
        }
    }

    /**
     * Adds an R-group attachment point to an atom and places it beside the atom.
     * @param atom the atom
     * @param order the attachment order
     * @param bondType type of the new bond
     * @return the new attachment point atom
     */
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom atom, int order, int bondType) {
        MolAtom ap = atom.addRgroupAttachmentPoint(order, bondType);
        CleanUtil.setBestLigandPosition(atom, ap);
        return ap;
    }

    /**
     * Finds the superatom S-group that holds an atom.
     * @param atom the atom
     * @return the S-group, or null
     */
    public static beldetia.struc.sgroup.SuperatomSgroup getContainingSuperatomSgroup(MolAtom atom) {
        MoleculeGraph g = atom.getParent();
        // Only a Molecule holds S-groups; the first superatom group in index order is returned.
        if (!(g instanceof Molecule)) {
            return null;
        }
        Molecule mol = (Molecule) g;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof beldetia.struc.sgroup.SuperatomSgroup && sg.hasAtom(atom)) {
                return (beldetia.struc.sgroup.SuperatomSgroup) sg;
            }
        }
        return null;
    }
}
