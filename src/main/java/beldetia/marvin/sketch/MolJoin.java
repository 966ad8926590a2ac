package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics2D;

/**
 * The join of the floating fragment with the molecule: the atoms of the fragment that fall on
 * atoms of the molecule and are merged into them when the fragment is put in, and the bonds
 * that the merge would spoil (the bonds of the fragment that would lie on a bond of the
 * molecule).
 */
public class MolJoin {
    private final MolAtom[] fragmentAtoms;
    private final MolAtom[] moleculeAtoms;
    private final MolBond[] corrupt;

    /**
     * Creates a join.
     * @param fragmentAtoms atoms of the fragment
     * @param moleculeAtoms the atoms of the molecule they merge into, in the same order
     * @param corrupt the bonds the merge would spoil
     */
    public MolJoin(MolAtom[] fragmentAtoms, MolAtom[] moleculeAtoms, MolBond[] corrupt) {
        this.fragmentAtoms = fragmentAtoms;
        this.moleculeAtoms = moleculeAtoms;
        this.corrupt = corrupt;
    }

    /**
     * Gets the bonds that the merge would spoil.
     * @return the bonds, empty if none
     */
    public MolBond[] getCorrupt() {
        return corrupt;
    }

    /**
     * Gets the atoms of the fragment that merge into atoms of the molecule.
     * @return the atoms
     */
    public MolAtom[] getFragmentAtoms() {
        return fragmentAtoms;
    }

    /**
     * Gets the atoms of the molecule that fragment atoms merge into, in the order of
     * {@link #getFragmentAtoms()}.
     * @return the atoms
     */
    public MolAtom[] getMoleculeAtoms() {
        return moleculeAtoms;
    }

    /**
     * Tells whether the join merges nothing.
     * @return true if no atom is joined
     */
    public boolean isEmpty() {
        // Only the fragment side is checked, since both arrays run in the same order.
        return fragmentAtoms.length == 0;
    }

    /**
     * Highlights the atoms of the molecule that the fragment joins.
     * @param paint the painter of the canvas
     * @param frag the floating fragment
     * @param mol the molecule
     * @param stickdst the sticking distance in bond lengths
     * @param g the graphics
     */
    public void hilitJoins(MolPainter paint, MoleculeGraph frag, MoleculeGraph mol,
                           double stickdst, Graphics2D g) {
        for (MolAtom a : moleculeAtoms) {
            // A null molecule highlights every joined atom; otherwise atoms not in it are skipped.
            if (mol == null || mol.contains(a)) {
                paint.hilitAtom(a, stickdst * 1.54, g);
            }
        }
    }

    /**
     * Tells whether an atom can get a new bond: an abbreviated group only while it has a free
     * attachment point.
     * @param atom the atom
     * @return true if a bond may be drawn from it
     */
    public static boolean canBeBound(MolAtom atom) {
        if (atom instanceof SgroupAtom) {
            return ((SgroupAtom) atom).getSgroup().getFreeLegalAttachAtoms().length > 0;
        }
        return true;
    }

    /**
     * Finds the atom nearest to a point of the view within a distance.
     * @param atoms the atoms
     * @param x x of the point in view coordinates
     * @param y y of the point
     * @param dst the distance
     * @param nearest true to take the nearest atom, false for the first one found in range
     * @param t the transformation from molecule to view coordinates, or null
     * @return the atom, or null if none is in range
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double dst,
                                       boolean nearest, CTransform3D t) {
        MolAtom best = null;
        // Squared distances are compared, so no square root is taken per atom; a dst of 3 allows a
        // squared distance up to 9.
        double bestd = dst * dst;
        for (MolAtom a : atoms) {
            if (a == null) {
                continue;
            }
            DPoint3 p = view(a, t);
            double d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            // With <= a later atom at the same distance replaces the earlier one, and bestd
            // shrinks, so each later pick is at least as near.
            if (d <= bestd) {
                best = a;
                bestd = d;
                // In first-found mode the first atom within dst wins, even if a nearer one
                // follows.
                if (!nearest) {
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Finds the bond nearest to a point of the view within a distance of the bond line.
     * @param bonds the bonds
     * @param x x of the point in view coordinates
     * @param y y of the point
     * @param dst the distance
     * @param t the transformation from molecule to view coordinates, or null
     * @return the bond, or null if none is in range
     */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double dst,
                                       CTransform3D t) {
        MolBond best = null;
        // Unlike findNearAtom this is a plain distance, since segmentDistance already takes the
        // root; on a tie the later bond wins.
        double bestd = dst;
        for (MolBond b : bonds) {
            if (b == null) {
                continue;
            }
            double d = segmentDistance(view(b.getAtom1(), t), view(b.getAtom2(), t), x, y);
            if (d <= bestd) {
                best = b;
                bestd = d;
            }
        }
        return best;
    }

    /**
     * Gets the distance of a point from a segment, in the xy plane.
     * @param p1 an end of the segment
     * @param p2 the other end
     * @param x x of the point
     * @param y y of the point
     * @return the distance
     */
    static double segmentDistance(DPoint3 p1, DPoint3 p2, double x, double y) {
        double dx = p2.x - p1.x, dy = p2.y - p1.y;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment gives f = 0, so the distance to p1 is measured.
        double f = len2 > 0 ? ((x - p1.x) * dx + (y - p1.y) * dy) / len2 : 0;
        // Clamping to [0, 1] measures from the nearest end when the foot of the perpendicular lies
        // outside the segment; for (0,0)-(2,0) and point (3,1), f = 1.5 becomes 1, giving sqrt(2).
        f = Math.max(0, Math.min(1, f));
        double px = p1.x + f * dx - x, py = p1.y + f * dy - y;
        return Math.sqrt(px * px + py * py);
    }

    private static DPoint3 view(MolAtom a, CTransform3D t) {
        DPoint3 p = a.getLocation();
        // Without a transformation, molecule coordinates are taken as view coordinates.
        if (t != null) {
            t.transform(p);
        }
        return p;
    }
}
