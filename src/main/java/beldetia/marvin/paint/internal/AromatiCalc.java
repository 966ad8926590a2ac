package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Calculates bond sides and ring circle positions for the aromatic drawing style.
 */
public class AromatiCalc {

    /**
     * The molecule being drawn
     */
    private MoleculeGraph mol;

    /**
     * Bonds of processed rings
     */
    private List<MolBond> visited = null;

    /**
     * Number of atoms of ring being processed
     */
    private int numatoms = 0;

    /**
     * Points of ring atoms
     */
    private List<DPoint3> vcoords = null;

    /**
     * Screen points indexed by atom position: every lookup goes through mol.indexOf, so the array
     * must follow mol's atom order, and an index of -1 reaching it raises an
     * ArrayIndexOutOfBoundsException.
     */
    private transient DPoint3[] screenCoords;

    /**
     * Keeps the given array and molecule by reference and starts both ring work lists empty;
     * numatoms stays 0 until calculateRingCoords walks a ring.
     */
    public AromatiCalc(final DPoint3[] screenCoords, final MoleculeGraph mg) {
        super();
        this.screenCoords = screenCoords;
        this.mol = mg;

        vcoords = new ArrayList<DPoint3>();
        visited = new ArrayList<MolBond>();
    }

    /**
     * Calculates the line end factor at the given atom from the angle between
     * the bond and the nearest neighbouring bond on the given side.
     * Returns -1 if the end points are unknown or coincide.
     *
     * @param bond The bond
     * @param end_atom The line end atom
     * @param child_side The side on which the neighbouring bond is searched
     */
    public double calcLineEnd(MolBond bond, final MolAtom end_atom, final double child_side) {
        // Both atoms must be found in mol before any point is read; an index of -1 for either
        // falls through to the final return of -1.
        MolAtom other_end_atom = bond.getOtherAtom(end_atom);
        int other_atom_index = mol.indexOf(other_end_atom);
        int index_atom = mol.indexOf(end_atom);
        if ((other_atom_index != -1) && (index_atom != -1)) {
            DPoint3 other_point = screenCoords[other_atom_index];
            DPoint3 end_point = screenCoords[index_atom];
            // (dx, dy) points from the far atom into end_atom, so after normalising, a neighbour
            // that continues straight along the bond gives a cosine of 1 below.
            double dx = end_point.x - other_point.x;
            double dy = end_point.y - other_point.y;
            double dd = Math.sqrt(dx * dx + dy * dy);

            // Coincident end points give no direction, so they report the same -1 as a missing
            // atom.
            if (dd == 0) {
                return -1;
            }
            double dx1 = dx / dd;
            double dy1 = dy / dd;
            // minl tracks the largest signed sine seen so far and last_att the cosine that belongs
            // to it; starting last_att at 1 means that when no neighbour qualifies the angle is 0
            // and the result is tan(0) = 0.
            double minl = -1;
            double last_att = 1;
            // Any neighbour atom missing from mol, or lying on end_atom's own point, aborts with 0
            // at once, even when other neighbours would have been usable.
            for (int i = 0; i < end_atom.getBondCount(); ++i) {
                MolBond child_bond = end_atom.getBond(i);
                MolAtom child_atom = child_bond.getOtherAtom(end_atom);
                int child_index = mol.indexOf(child_atom);
                if (child_index == -1) {
                    return 0;
                }

                DPoint3 point_vvi = screenCoords[child_index];
                if (child_bond != bond) {
                    // When end_atom itself has atomic number 1 no neighbour is scored at all, so
                    // last_att stays 1 and the method returns 0.
                    if (end_atom.getAtno() != 1) {
                        double dx2 = point_vvi.x - end_point.x;
                        double dy2 = point_vvi.y - end_point.y;
                        double dd2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);

                        if (dd2 == 0) {
                            return 0;
                        }
                        double dx3 = dx2 / dd2;
                        double dy3 = dy2 / dd2;
                        // dis is the 2D cross product of the two unit vectors, the sine of the
                        // turn from the bond's continuation to the neighbour, signed by child_side
                        // so the neighbour furthest toward the requested side wins; att is their
                        // dot product, the cosine of that same turn.
                        double dis = (dx1*dy3 - dy1*dx3) * child_side;
                        double att = dx1*dx3 + dy1*dy3;
                        if (dis > minl) {
                            minl = dis;
                            last_att = att;
                        }
                    }
                }
            }

            // Worked example: a neighbour turned 60 degrees from the bond's continuation gives
            // last_att 0.5, angle π/3 and tan(π/6) ≈ 0.577; a neighbour 90 degrees or more away,
            // including one folded back toward the far atom, gives 1.
            double angle = Math.acos(last_att);
            double lx1;
            if (angle < Math.PI / 2) {
                lx1 = Math.tan(angle / 2);
            } else {
                lx1 = 1.0;
            }

            return lx1;
        } else {
            return -1;
        }
    }

    /**
     * Size of the ring most recently passed to calculateRingCoords; it is not reset when that call
     * returns.
     */
    public int getNumAtoms() {
        return numatoms;
    }

    /**
     * Returns the rings containing both end atoms of the bond.
     */
    public ArrayList<Integer> getRingsContainingBond(MolBond bs, int[][] ringtab) {
        MolAtom atom1 = bs.getAtom1();
        MolAtom atom2 = bs.getAtom2();
        ArrayList<Integer> linkringstab = new ArrayList<Integer>();
        // ringtab here is indexed by atom and lists the rings each atom belongs to (the side
        // methods pass atomringtab); an end atom missing from mol gives -1 and the lookup below
        // throws.
        int at1 = mol.indexOf(atom1);
        int at2 = mol.indexOf(atom2);
        int arr1 = ringtab[at1].length;
        int arr2 = ringtab[at2].length;

        boolean found;
        // For each ring of atom1 the inner search stops at the first match in atom2's list, so
        // results follow atom1's order; e.g. atom lists {0, 3} and {3, 5} give [3], and a bond in
        // no shared ring gives an empty list.
        for (int j = 0; j < arr1; j++) {
            found = false;
            for (int k = 0; k < arr2 && !found; k++) {
                if (ringtab[at1][j] == ringtab[at2][k]) {
                    linkringstab.add(Integer.valueOf(ringtab[at1][j]));
                    found = true;
                }
            }
        }
        return linkringstab;
    }

    public ArrayList<ArrayList<Integer>> getAromaticRings(ArrayList<Integer> posRingsList, int[][] ringtab) {
        // Keeps, in input order, each listed ring whose atoms are joined only by AROMATIC bonds;
        // here ringtab maps a ring index to its atom indices.
        ArrayList<ArrayList<Integer>> rings = new ArrayList<ArrayList<Integer>>();
        for (Iterator<Integer> i = posRingsList.iterator(); i.hasNext();) {
            Integer currentring = i.next();
            int ringlen = ringtab[currentring.intValue()].length;
            ArrayList<Integer> ringlist = new ArrayList<Integer>();
            for (int k = 0; k < ringlen; k++) {
                ringlist.add(Integer.valueOf(ringtab[currentring.intValue()][k]));
            }
            boolean isaromatic = true;
            // Every bond from a ring atom to another atom of the same ring is checked, so a bond
            // between two non-adjacent ring atoms counts too, while bonds leading out of the ring
            // are ignored; the scan stops after the first atom that shows a non-aromatic ring
            // bond, and a ring with no atoms passes.
            for (int l = 0; l < ringlen && isaromatic; l++) {
                MolAtom atom = mol.getAtom(ringlist.get(l).intValue());
                int bonds = atom.getBondCount();
                for (int m = 0; m < bonds; m++) {
                    MolBond bond = atom.getBond(m);
                    MolAtom otheratom = bond.getOtherAtom(atom);
                    // ringlist holds Integer values and the int index is boxed for contains, so
                    // the match is by value; an atom missing from mol gives -1, which never
                    // matches.
                    if (ringlist.contains(mol.indexOf(otheratom)) &&
                            bond.getType() != MolBond.AROMATIC) {
                        isaromatic = false;
                    }
                }
            }
            if (isaromatic) {
                rings.add(ringlist);
            }
        }

        return rings;
    }

    /**
     * Determines on which side of the bond the second line of a double bond
     * is drawn; 0 means the bond is drawn centered.
     */
    public int calcDoubleBondSidedness(MolBond bond, MolAtom other_end_atom, MolAtom end_atom,
            DPoint3 pbs1, DPoint3 pbs2, int[][] ringtab, int[][] atomringtab) {
        // bondside records whether the ends were swapped: the swap puts pbs1 at the smaller y (the
        // smaller x on an exact tie), every side below is computed in that frame, and multiplying
        // by -1 returns it to the caller's frame. Only local copies are swapped; the caller's
        // variables stay as they were.
        int bondside = 1;
        if (pbs2.y < pbs1.y || (Math.abs(pbs2.y - pbs1.y) == 0 && pbs2.x < pbs1.x)) {
            DPoint3 vvs2 = pbs1;
            pbs1 = pbs2;
            pbs2 = vvs2;
            MolAtom atom4 = other_end_atom;
            other_end_atom = end_atom;
            end_atom = atom4;
            bondside = -1;
        }
        // Counts are read after the swap, so bsnb always belongs to the atom now held in
        // other_end_atom and esnb to end_atom.
        int bsnb = other_end_atom.getBondCount();
        int esnb = end_atom.getBondCount();

        // The STEREO1_MASK bits hold the stereo flag; below, UP inside these bits is checked as a
        // wedge.
        int stereo = bond.getFlags() & MolBond.STEREO1_MASK;

        // A centered result returns 0 before any ring lookup, so a bold or stereo-flagged bond is
        // never centered, whatever its neighbours.
        boolean centered = false;
        // Only bonds that are not bold and have no stereo flag can be centered
        if ((!bond.isBold() && stereo == 0 && isCentered(bond, other_end_atom, end_atom, pbs1, pbs2, bsnb, esnb))) {
            centered = true;
        }

        if (centered) return 0;
        else {
            // The bond counts as a ring bond only if mol says so and at least one ring contains
            // both of its ends.
            ArrayList<Integer> linkringstab = getRingsContainingBond(bond, atomringtab);
            boolean is_ring_bond = mol.isRingBond(mol.indexOf(bond)) && linkringstab.size() != 0;

            if (is_ring_bond) {
                // With one ring the second line goes toward the side of that ring's center (the
                // mean of its atom points); with two or more, getBondSide_TwoRings chooses between
                // the first two listed rings only.
                if (linkringstab.size() == 1) {
                    DPoint3 center = calcCenter(ringtab[linkringstab.get(0).intValue()]);
                    return bondside * getBondSideToPoint(pbs1, pbs2, center);
                } else {
                    return bondside * getBondSide_TwoRings(bond, other_end_atom, end_atom, pbs1, pbs2, ringtab, linkringstab);
                }
            } else {
                // Chain bond: neighbour atoms at both ends vote with their side signs, e.g. two
                // neighbours on the +1 side and one on the -1 side give 1.
                int i = getBondSideToMoreNeighbours(bond, other_end_atom, end_atom, bsnb, esnb, pbs1, pbs2);

                // No neighbour decides the side; horizontal bonds are handled separately
                if (i == 0 && Math.abs(pbs2.y - pbs1.y) < 0.01) {
                    // A tie on a bond whose ends differ in y by under 0.01 is settled by which end
                    // has the smaller x; any other tie uses side 1 of the normalised frame.
                    return (pbs2.x < pbs1.x) ? bondside : -1 * bondside;
                } else if (i == 0) {
                    return bondside;
                } else {
                    return bondside * i;
                }
            }
        }
    }

    /**
     * Determines on which side of the bond the second line of an aromatic
     * bond is drawn.
     */
    public int calcAromaticBondSidedness(MolBond bond, MolAtom other_end_atom, MolAtom end_atom,
            DPoint3 pbs1, DPoint3 pbs2, int[][] ringtab, int[][] atomringtab) {
        // Same normalisation as in calcDoubleBondSidedness; here aromatic neighbour bonds decide
        // first, and ring centers are used only when those neighbours balance out or are absent.
        int bondside = 1;
        if (pbs2.y < pbs1.y || (Math.abs(pbs2.y - pbs1.y) == 0 && pbs2.x < pbs1.x)) {
            DPoint3 vvs2 = pbs1;
            pbs1 = pbs2;
            pbs2 = vvs2;
            MolAtom atom4 = other_end_atom;
            other_end_atom = end_atom;
            end_atom = atom4;
            bondside = -1;
        }
        int bsnb = other_end_atom.getBondCount();
        int esnb = end_atom.getBondCount();
        if (getBondSideToSameTypeNeighbours(bond, other_end_atom, end_atom, bsnb, esnb, pbs1, pbs2) == 0) {
            if (mol.isRingBond(mol.indexOf(bond))) {
                ArrayList<Integer> linkringstab = getRingsContainingBond(bond, atomringtab);
                if (linkringstab.size() == 1) {
                    DPoint3 center = calcCenter(ringtab[linkringstab.get(0).intValue()]);
                    return bondside * getBondSideToPoint(pbs1, pbs2, center);
                } else if (linkringstab.size() == 2) {
                    return bondside * getBondSide_TwoRings(bond, other_end_atom, end_atom, pbs1, pbs2, ringtab, linkringstab);
                } else {
                    return bondside;
                }
            } else {
                // Non-ring aromatic bond with no deciding neighbours: the near-horizontal rule
                // with the 0.01 tolerance matches the one in calcDoubleBondSidedness.
                if (Math.abs(pbs2.y - pbs1.y) < 0.01) {
                    return (pbs2.x < pbs1.x) ? bondside : -1 * bondside;
                } else {
                    return bondside;
                }
            }
        } else {
            // Nonzero here: the same aromatic-neighbour sign that was tested above, turned back
            // into the caller's frame.
            return bondside * getBondSideToSameTypeNeighbours(bond, other_end_atom, end_atom, bsnb, esnb, pbs1, pbs2);
        }
    }

    /**
     * Calculates the center, radii and rotation of the circle drawn inside an
     * aromatic ring. Returns 1 on success, 0 if the ring was already
     * processed and -1 if it cannot be calculated.
     */
    public int calculateRingCoords(MolBond begin, MolAtom begin_atom, ArrayList<Integer> ring,
            double[] coords, boolean bigAngle[], Map<Integer, ArrayList<Integer>> ringBondList,
            double dmove, double rbs) {
        // coords needs six slots (0-2 center, 3 and 4 the two radii, 5 the rotation) and bigAngle
        // four, since setRingDatas writes indices 0 to 3; a shorter coords returns -1 without
        // touching anything.
        if (coords != null && coords.length >= 6) {
            // numatoms is set before the atom lookups, so it changes even when the call then
            // returns -1 for a missing atom.
            numatoms = ring.size();
            MolAtom end_atom = begin.getOtherAtom(begin_atom);
            int end_index = mol.indexOf(end_atom);
            int begin_index = mol.indexOf(begin_atom);
            if (end_index != -1 && begin_index != -1) {
                DPoint3 end_point = screenCoords[end_index];
                // The swap below uses a 0.01 tolerance on both axes: the atoms trade roles when
                // begin_point's y is smaller by more than 0.01, or when the y values agree within
                // 0.01 and begin_point's x is larger by more than 0.01.
                DPoint3 begin_point = screenCoords[begin_index];
                // Walk the ring in a fixed direction regardless of the bond orientation
                if (begin_point.y < end_point.y - 0.01
                        || (Math.abs(begin_point.y - end_point.y) <= 0.01 && begin_point.x > end_point.x + 0.01)) {
                    MolAtom atom4 = end_atom;
                    end_atom = begin_atom;
                    begin_atom = atom4;
                }

                int bsndin = 0;
                MolBond bs_bsnb = null;

                // Takes the first bond of begin_atom, in its own bond order, other than begin that
                // leads to a ring atom; its index bsndin is compared with the neighbours stored
                // for begin by earlier calls.
                for (int m = 0; m < begin_atom.getBondCount(); m++) {
                    MolBond bs_bsndi = begin_atom.getBond(m);
                    if (bs_bsndi != begin) {
                        MolAtom sndatom = bs_bsndi.getOtherAtom(begin_atom);
                        if (ring.contains(mol.indexOf(sndatom))) {
                            bs_bsnb = bs_bsndi;
                            bsndin = mol.indexOf(bs_bsndi);
                            break;
                        }
                    }
                }

                // The ring was already processed through a neighbouring ring bond
                ArrayList<Integer> neighbourbonds = ringBondList.get(mol.indexOf(begin));
                // A match means begin and that neighbour were stored as adjacent bonds of a ring
                // already processed, so nothing is computed and 0 is returned; no stored list, or
                // no match, means the ring is handled now.
                if (neighbourbonds != null && (bs_bsnb != null) && neighbourbonds.contains(bsndin)) {
                    visited.clear();
                    vcoords.clear();
                    return 0;
                } else {
                    // end_atom becomes the walk's first point and begin_atom its second; a closed
                    // walk leaves numatoms + 1 points in vcoords, the first repeated at the end,
                    // and numatoms bonds in visited, bond k joining points k and k + 1.
                    setRingBondsAndPointsInOrder(begin, end_atom, begin_atom, ring);
                    // getConvexRingSideness reads the repeated closing point, so it must run
                    // before that point is removed below.
                    int i2 = getConvexRingSideness();

                    // Non-convex rings are not handled
                    if (i2 == 0) {
                        visited.clear();
                        vcoords.clear();
                        return -1;
                    }

                    ArrayList<Double> ringangels = new ArrayList<Double>();
                    // setRingDatas also needs the closing point (it reads index numatoms), and
                    // isSymmetric consumes the angle sum it appends, so these steps must stay in
                    // this order.
                    setRingDatas(ringangels, bigAngle, ring);

                    boolean symmetric = isSymmetric(ringangels);
                    // Drops the repeated closing point; every coordinate routine below indexes
                    // vcoords as exactly numatoms points.
                    vcoords.remove(vcoords.size() - 1);
                    if (!symmetric) {
                        int ret;
                        // Parity test on the low bit: 5 & 1 = 1 takes the odd branch, 6 & 1 = 0
                        // the even one.
                        if ((numatoms & 0x1) == 1) {
                            //Ring is odd-numbered
                            ret = calcOddRingCoords(coords, rbs);
                        } else {
                            //Ring is even-numbered
                            ret = calcEvenRingCoords(coords, dmove, rbs);
                        }

                        // A negative result means no symmetry axis was found; the odd and even
                        // routines write nothing to coords in that case, so the fallback starts
                        // from the caller's values.
                        if (ret < 0) {
                            ret = calc_NotSymmetricRing_Coords(coords);
                        }

                        // Stores the adjacency of every bond of this ring, which is what lets a
                        // later call for the same ring be recognised at the check above.
                        setNeighbouringRingBonds(ringBondList);

                        visited.clear();
                        vcoords.clear();
                        return ret;
                    } else {
                        // Rings whose corner angles are all close to their mean skip the odd/even
                        // search; rbs is passed on as the shift used around bold or wedge bonds.
                        int ret = calc_SymmetricRing_Coords(coords, rbs);
                        setNeighbouringRingBonds(ringBondList);
                        visited.clear();
                        vcoords.clear();
                        return ret;
                    }
                }
            }
            // Reached when either bond atom is missing from mol; the lists were not touched on
            // this path.
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Checks are tried in order and stop at the first hit: a terminal end facing a branched end,
     * then a same-type bond at either end, then an in-line continuation at an end with exactly two
     * bonds.
     */
    private boolean isCentered(MolBond bond, MolAtom other_end_atom,
            MolAtom end_atom, DPoint3 pbs1, DPoint3 pbs2, int bsnb, int esnb) {
        boolean centered = false;

        // One end with a single bond and the other with three or more centers at once, e.g. bsnb 1
        // and esnb 3; counts of 1 and 2 go on to the other tests.
        if ((bsnb == 1 && esnb > 2) || (bsnb > 2 && esnb == 1)) {
            centered = true;
        } else {
            int type = bond.getType();
            // Any other bond at either end with the same getType value as this bond centers it.
            for (int i = 0; i < bsnb && !centered; i++) {
                MolBond bs0 = other_end_atom.getBond(i);
                int type0 = bs0.getType();
                if (bs0 != bond && type0 == type) {
                    centered = true;
                }
            }

            for (int i = 0; i < esnb && !centered; i++) {
                MolBond bs0 = end_atom.getBond(i);
                int type0 = bs0.getType();
                if (bs0 != bond && type0 == type) {
                    centered = true;
                }
            }

            // angle is the angle2D value from pbs1 to pbs2; the in-line test is only made for an
            // end whose count is exactly 2.
            double angle = pbs1.angle2D(pbs2.x, pbs2.y);
            if (!centered && bsnb == 2) {
                centered = isOtherBondInLine(bond, other_end_atom, bsnb, pbs1, angle);
            }

            if (!centered && esnb == 2) {
                centered = isOtherBondInLine(bond, end_atom, esnb, pbs1, angle);
            }
        }
        return centered;
    }

    private boolean isOtherBondInLine(MolBond bond, MolAtom end_atom,
            int esnb, DPoint3 pbs1, double angle) {
        // True when, for some other bond of the atom, the angle2D value from pbs1 to that bond's
        // far atom differs from angle by π within 0.001; null bonds and far atoms missing from mol
        // are skipped.
        for (int i = 0; i < esnb; i++) {
            MolBond bs = end_atom.getBond(i);
            if (bs != null && bs != bond) {
                MolAtom child_atom = bs.getOtherAtom(end_atom);
                int index = mol.indexOf(child_atom);
                if (index != -1) {
                    DPoint3 point = screenCoords[index];
                    double ang = angle - pbs1.angle2D(point.x, point.y);
                    if (Math.abs(ang - Math.PI) < 0.001) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private int getBondSide_TwoRings(MolBond bond, MolAtom other_end_atom,
            MolAtom end_atom, DPoint3 pbs1, DPoint3 pbs2, int[][] ringtab,
            ArrayList<Integer> linkringstab) {
        // Only the first two entries of linkringstab are read, so it must hold at least two; when
        // exactly one of those rings has six atoms, its center decides.
        int size0 = ringtab[linkringstab.get(0).intValue()].length;
        int size1 = ringtab[linkringstab.get(1).intValue()].length;
        // Prefer the six-membered ring
        if (size0 == 6 && size1 != 6) {
            DPoint3 center = calcCenter(ringtab[linkringstab.get(0).intValue()]);
            return getBondSideToPoint(pbs1, pbs2, center);
        } else if (size1 == 6 && size0 != 6) {
            DPoint3 center = calcCenter(ringtab[linkringstab.get(1).intValue()]);
            return getBondSideToPoint(pbs1, pbs2, center);
        } else {
            ArrayList<Integer> ringatoms0 = new ArrayList<Integer>();
            for (int i = 0; i < ringtab[linkringstab.get(0).intValue()].length; i++) {
                ringatoms0.add(Integer.valueOf(
                        ringtab[linkringstab.get(0).intValue()][i]));
            }

            // When both or neither ring has six atoms, each ring's count of bonds with this bond's
            // type, along the path from other_end_atom to end_atom, decides: the ring with more
            // such bonds gets the line, and equal counts give 1.
            int sndnb0 = countSameTypeBondsInRing(bond, other_end_atom, end_atom, ringatoms0);
            ArrayList<Integer> ringatoms1 = new ArrayList<Integer>();
            for (int i = 0; i < ringtab[linkringstab.get(1).intValue()].length; i++) {
                ringatoms1.add(Integer.valueOf(
                        ringtab[linkringstab.get(1).intValue()][i]));
            }

            int sndnb1 = countSameTypeBondsInRing(bond, other_end_atom, end_atom, ringatoms1);

            if (sndnb0 < sndnb1) {
                DPoint3 center = calcCenter(ringtab[linkringstab.get(1).intValue()]);
                return getBondSideToPoint(pbs1, pbs2, center);
            } else if (sndnb1 < sndnb0) {
                DPoint3 center = calcCenter(ringtab[linkringstab.get(0).intValue()]);
                return getBondSideToPoint(pbs1, pbs2, center);
            } else {
                return 1;
            }
        }
    }

    /**
     * Mean of the ring atoms' screen x and y, with z left at 0; an empty array divides 0 by 0 and
     * yields NaN coordinates.
     */
    private DPoint3 calcCenter(int[] ringatoms0) {
        DPoint3 center = new DPoint3(0,0,0);
        double centerx = 0.0D;
        double centery = 0.0D;
        for (int index: ringatoms0) {
            DPoint3 point = screenCoords[index];
            centerx += point.x;
            centery += point.y;
        }
        center.x = centerx / ringatoms0.length;
        center.y = centery / ringatoms0.length;

        return center;
    }

    /**
     * Sign of pbs5's side relative to the directed line pbs1 to pbs2, found by comparing two
     * angle2D values both taken at pbs1.
     */
    public static int getBondSideToPoint(DPoint3 pbs1, DPoint3 pbs2, DPoint3 pbs5) {
        double alfa = pbs1.angle2D(pbs2.x, pbs2.y);
        // An alfa within 0.0001 of -π is replaced by alfa + 2π, so a line pointing that way is
        // compared as the value near +π.
        if (alfa < 0 && Math.abs(Math.PI + alfa) < 0.0001) {
            alfa += Math.PI * 2;
        }
        double beta = pbs1.angle2D(pbs5.x, pbs5.y);

        // Worked cases with alfa 0.5: beta 0.2 gives a difference of 0.3, inside (0, π), so 1;
        // beta 1.0 exceeds alfa, so -1; beta -3.0 gives 3.5, beyond π, so -1; beta equal to alfa,
        // or differing by exactly π, gives 0.
        if ((alfa - beta) > 0 && (alfa - Math.PI - beta) < 0) {
            return 1;
        } else if (((beta - alfa) > 0) || ((beta - alfa + Math.PI) < 0)) {
            return -1;
        } else {
            return 0;
        }
    }

    private int countSameTypeBondsInRing(MolBond bond, MolAtom other_end_atom,
            MolAtom end_atom, ArrayList<Integer> ringatoms) {

        // Benzene-like trace: with bond 1-2 double in ring 1-2-3-4-5-6, the walk from atom 1 takes
        // 1-6, 6-5, 5-4, 4-3, 3-2 and counts the two double bonds 6-5 and 4-3.
        int sndnb = 0;
        MolAtom cn = other_end_atom;
        MolBond cbi = bond;
        // At most ringatoms.size() - 1 steps, stopping once end_atom is reached; each step takes
        // the first bond of the current atom, other than the one it arrived by, that leads to a
        // ring atom.
        for (int n = 0; n < (ringatoms.size() - 1) && cn != end_atom; n++) {
            boolean finish = false;
            for (int m = 0; m < cn.getBondCount() && !finish; m++) {
                MolBond bsi = cn.getBond(m);
                if (bsi != cbi) {
                    MolAtom tatom = bsi.getOtherAtom(cn);
                    if (ringatoms.contains(mol.indexOf(tatom))) {
                        if (bsi.getType() == bond.getType()) {
                            sndnb++;
                        }
                        cn = tatom;
                        finish = true;
                        cbi = bsi;
                    }
                }
            }
        }

        return sndnb;
    }

    private int getBondSideToMoreNeighbours(MolBond bond, MolAtom other_end_atom,
            MolAtom end_atom, int bsnb, int esnb, DPoint3 pbs1, DPoint3 pbs2) {
        // Sums the side signs of every neighbour atom at both ends; null bonds and atoms missing
        // from mol are skipped, and neighbours on the bond line add 0, so only the sign of the
        // total is returned.
        int i = 0;
        DPoint3 pbs5;
        MolAtom child_atom;
        for (int m = 0; m < bsnb; m++) {
            MolBond bs0 = other_end_atom.getBond(m);
            if (bs0 != null && bs0 != bond) {
                child_atom = bs0.getOtherAtom(other_end_atom);
                int index = mol.indexOf(child_atom);
                if (index != -1) {
                    pbs5 = screenCoords[index];
                    i += getBondSideToPoint(pbs1, pbs2, pbs5);
                }
            }
        }

        for (int m = 0; m < esnb; m++) {
            MolBond bs0 = end_atom.getBond(m);
            if (bs0 != null && bs0 != bond) {
                child_atom = bs0.getOtherAtom(end_atom);
                int index = mol.indexOf(child_atom);
                if (index != -1) {
                    pbs5 = screenCoords[index];
                    i += getBondSideToPoint(pbs1, pbs2, pbs5);
                }
            }
        }

        if (i < 0) {
            return -1;
        } else if (i > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    private int getBondSideToSameTypeNeighbours(MolBond bond, MolAtom other_end_atom,
            MolAtom end_atom, int bsnb, int esnb, DPoint3 pbs1, DPoint3 pbs2) {
        // Same vote as getBondSideToMoreNeighbours, but only neighbours reached through AROMATIC
        // bonds take part.
        int i = 0;
        DPoint3 pbs5;
        MolAtom child_atom;
        for (int m = 0; m < bsnb; m++) {
            MolBond bs0 = other_end_atom.getBond(m);
            if (bs0 != null && bs0 != bond) {
                child_atom = bs0.getOtherAtom(other_end_atom);
                int index = mol.indexOf(child_atom);
                if (index != -1) {
                    int type0 = bs0.getType();
                    if (type0 == MolBond.AROMATIC) {
                        pbs5 = screenCoords[index];
                        i += getBondSideToPoint(pbs1, pbs2, pbs5);
                    }
                }
            }
        }

        for (int m = 0; m < esnb; m++) {
            MolBond bs0 = end_atom.getBond(m);
            if (bs0 != null && bs0 != bond) {
                child_atom = bs0.getOtherAtom(end_atom);
                int index = mol.indexOf(child_atom);
                if (index != -1) {
                    int type0 = bs0.getType();
                    if (type0 == MolBond.AROMATIC) {
                        pbs5 = screenCoords[index];
                        i += getBondSideToPoint(pbs1, pbs2, pbs5);
                    }
                }
            }
        }

        if (i < 0) {
            return -1;
        } else if (i > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Stores given coordinatepoints in an ArrayList in order of ring neighbours
     *
     * @param begin Bond of aromatic ring being processed
     * @param other_end_atom End atom
     * @param end_atom Start atom
     * @param ring Atoms included in ring being processed
     */
    private void setRingBondsAndPointsInOrder(MolBond begin, MolAtom other_end_atom,
            final MolAtom end_atom, ArrayList<Integer> ring) {
        // Walking starts at end_atom, the second point; other_end_atom is the atom the walk must
        // come back to.
        MolAtom next_atom = end_atom;
        // The first two points are begin's atoms in this order, so visited[0] = begin joins points
        // 0 and 1.
        vcoords.add(screenCoords[mol.indexOf(other_end_atom)]);
        vcoords.add(screenCoords[mol.indexOf(end_atom)]);
        MolBond cbi = begin;
        visited.add(begin);

        // Each step follows the first bond of the current atom, other than the one it arrived by,
        // that leads to a ring atom, appending the bond and the far point; it stops on returning
        // to other_end_atom or after ring.size() steps.
        for (int i = 0; i < ring.size() && next_atom != other_end_atom; i++) {
            boolean finish = false;
            for (int m = 0; m < next_atom.getBondCount() && !finish; m++) {
                MolBond bs2 = next_atom.getBond(m);
                if ((bs2 != cbi)) {
                    MolAtom atom3 = bs2.getOtherAtom(next_atom);
                    int index = mol.indexOf(atom3);
                    if (ring.contains(index)) {
                        visited.add(bs2);
                        vcoords.add(screenCoords[index]);
                        next_atom = atom3;
                        finish = true;
                        cbi = bs2;
                    }
                }
            }
        }
    }

    /**
     * Returns 0 if the ring polygon is not convex, otherwise its orientation (1 or -1).
     */
    private int getConvexRingSideness() {
        // Index z - 1 repeats point 0, so z - 2 is the last distinct point and the first triple (z
        // - 2, 0, 1) checks the turn at point 0.
        int z = vcoords.size();
        DPoint3 first_point = vcoords.get(z - 2);
        DPoint3 sec_point = vcoords.get(0);
        DPoint3 third_point = vcoords.get(1);
        DPoint3 pbs1 = first_point;
        DPoint3 pbs2 = sec_point;

        int bondside1 = 1;
        // Each edge is put into a fixed orientation with a 0.01 tolerance and the sign is flipped
        // back by bondside, so ci and the later values are turn directions in the walk's own
        // order.
        if (pbs2.y < pbs1.y - 0.01 || (Math.abs(pbs2.y - pbs1.y) <= 0.01 && pbs2.x > pbs1.x + 0.01)) {
            DPoint3 vvs2 = pbs1;
            pbs1 = pbs2;
            pbs2 = vvs2;
            bondside1 = -1;
        }

        int ci = bondside1 * getBondSideToPoint(pbs1, pbs2, third_point);
        boolean convex = true;
        // Triples (i, i+1, i+2) run up to the repeated closing point, so together with the first
        // triple every corner is checked; collinear corners give 0 and are accepted, while one
        // corner turning the other way, as in a dented ring, makes the result 0.
        for (int i = 0; i < z - 2 && convex; ++i) {
            DPoint3 p0 = vcoords.get(i);
            DPoint3 p1 = vcoords.get(i + 1);
            DPoint3 p2 = vcoords.get(i + 2);

            int bondside = 1;
            if (p1.y < p0.y - 0.01 || (Math.abs(p1.y - p0.y) <= 0.01 && p1.x > p0.x + 0.01)) {
                DPoint3 vvs2 = p0;
                p0 = p1;
                p1 = vvs2;
                bondside = -1;
            }

            bondside *= getBondSideToPoint(p0, p1, p2);

            if (ci == 0) // not yet deciding side of ring
            {
                ci = bondside;
            } else {
                convex = bondside == 0 || bondside == ci;
            }
        }

        // When every corner is collinear ci stays 0, which the caller treats the same as a
        // non-convex ring.
        return convex ? ci : 0;
    }

    /**
     * Needs vcoords still holding the closing point and visited in walk order; each step passes
     * calculateAngle2D the previous, next and current point of corner i, then slides the three
     * points on by one.
     */
    private void setRingDatas(List<Double> ringangels, boolean[] bigangle, ArrayList<Integer> ring) {

        MolBond bond0 = visited.get(0);
        MolAtom atom = mol.getAtom(ring.get(0).intValue());
        boolean sameselatt = atom.isSelected();
        boolean sameatom = true;
        boolean samesetss = true;
        boolean samesetbs = true;
        int mainatno = atom.getAtno();
        int mainssid = atom.getSetSeq();
        int mainbssid = bond0.getSetSeq();
        // Starting pg1 at the last distinct point and pg2 at point 0 makes the first entry the
        // corner at point 0.
        DPoint3 pg1 = vcoords.get(numatoms - 1);
        DPoint3 pg2 = vcoords.get(0);
        double csum = 0;

        for (int i = 0; i < numatoms; ++i) {
            MolBond bond = visited.get(i);
            // The flag checks read atoms in ring-list order while angles follow walk order; the
            // flags are all-equal tests, so that order does not matter.
            atom = mol.getAtom(ring.get(i).intValue());
            sameselatt = sameselatt & atom.isSelected();
            sameatom &= mainatno == atom.getAtno();
            samesetss &= mainssid == atom.getSetSeq();
            samesetbs &= mainbssid == bond.getSetSeq();
            DPoint3 pg3 = vcoords.get(i + 1);

            double xg = DrawingUtil.calculateAngle2D(pg1, pg3, pg2);
            ringangels.add(Double.valueOf(xg));
            csum += xg;
            pg1 = pg2;
            pg2 = pg3;
        }

        // Add ring edges' angle sum to list
        ringangels.add(csum);

        // bigangle slots: 0 all ring atoms selected, 1 all with the first atom's atomic number, 2
        // all atoms with the same getSetSeq value, 3 all ring bonds with begin's getSetSeq value.
        bigangle[0] = sameselatt;
        bigangle[1] = sameatom;
        bigangle[2] = samesetss;
        bigangle[3] = samesetbs;
    }

    /**
     * Checks if polygon is symmetric by the angles of the ring corners.
     */
    private boolean isSymmetric(List<Double> ringangels) {
        boolean symmetric = true;

        // Removes the appended angle sum first, so the list passed in shrinks by one; if the
        // remaining count is not numatoms, the angle test is skipped and true is returned.
        double vg1 = ringangels.remove(ringangels.size() - 1).doubleValue();

        if (ringangels.size() == numatoms) {
            double vg2 = vg1 / numatoms;

            // Each corner must be within 0.1 of the mean, e.g. a regular pentagon passes, while a
            // hexagon with one corner at 2.2 against a mean of about 2.094 fails.
            for (int p = 0; p < numatoms && symmetric; p++) {
                if (Math.abs(ringangels.get(p).doubleValue() - vg2) > 0.1D) {
                    symmetric = false;
                }
            }

            // Four equal corners also fit a rectangle, so four-membered rings must also have every
            // side within 0.1 of the side from point 3 to point 0; a 2 by 1 rectangle fails. Only
            // indices 0 to 3 are read, so the closing point still in vcoords does not matter.
            if (symmetric && numatoms == 4) {
                DPoint3 pg1 = vcoords.get(3);
                DPoint3 pg2 = vcoords.get(0);
                double d0 = pg1.distance2D(pg2);

                for (int p = 0; p < 3 && symmetric; p++) {
                    DPoint3 pg3 = vcoords.get(p);
                    DPoint3 pg4 = vcoords.get(p + 1);
                    if (Math.abs(pg3.distance2D(pg4) - d0) > 0.1D) {
                        symmetric = false;
                    }
                }
            }
        }

        return symmetric;
    }

    /**
     * Records for each ring bond its two neighbouring ring bonds.
     */
    private void setNeighbouringRingBonds(Map<Integer, ArrayList<Integer>> neighbouringbonds) {
        // Bond i is stored with the bonds before and after it in walk order, wrapping at both
        // ends, e.g. in a six-ring bond 0 gets bonds 5 and 1; a bond already in the map from
        // another ring gets the new pair appended, so a bond shared by two rings ends with four
        // entries.
        for (int i = 0; i < numatoms; ++i) {
            ArrayList<Integer> ringbonds = new ArrayList<Integer>();
            if (i == 0) {
                ringbonds.add(Integer.valueOf(mol.indexOf(visited.get(numatoms - 1))));
            } else {
                ringbonds.add(Integer.valueOf(mol.indexOf(visited.get(i - 1))));
            }

            if (i == numatoms - 1) {
                ringbonds.add(Integer.valueOf(mol.indexOf(visited.get(0))));
            } else {
                ringbonds.add(Integer.valueOf(mol.indexOf(visited.get(i + 1))));
            }

            Integer bondindex = Integer.valueOf(mol.indexOf(visited.get(i)));
            if (neighbouringbonds.containsKey(bondindex)) {
                ArrayList<Integer> olist = neighbouringbonds.get(bondindex);
                olist.addAll(ringbonds);
                neighbouringbonds.put(bondindex, olist);
            } else {
                neighbouringbonds.put(bondindex, ringbonds);
            }
        }
    }

    /**
     * Calculates odd-numbered ring coordinates. It searches symmetric positions
     * of the ring by scanning its sides.
     */
    private int calcOddRingCoords(double[] coords, double rbs) {

        int ret = -1;
        // index is the point opposite side 0-1 in each rotated array: 3 for a five-ring, 4 for a
        // seven-ring.
        int index = numatoms / 2 + 1;
        // Check if polygon has side-symmetric position
        DPoint3 po_min = null;
        // Moved and cycled points of actually measured ring
        DPoint3[] tempvcoords = new DPoint3[numatoms];
        int symmetricsidenum = 0;
        // Index of symmetric side of ring having minimal ring side to origo distance
        int minsideindex = -1;
        // side_ds[k] holds the k-th symmetry axis found; a failed try only overwrites the slot at
        // the current count, which the next try reuses.
        Line2D.Double[] side_ds = new Line2D.Double[numatoms];
        side_ds[symmetricsidenum] = new Line2D.Double();
        double oo_minst = 0;

        // Every rotation x tries the axis from the midpoint of side x, x+1 to the opposite point,
        // and isSymmetricToSide checks the mirrored point pairs against it.
        for (int x = 0; x < numatoms; ++x) {
            DPoint3[] newvcoords = new DPoint3[numatoms];
            // Ring points rotated to start at point x
            for (int i0 = 0; i0 < numatoms; ++i0) {
                newvcoords[i0] = vcoords.get(getIndexByN(x + i0, numatoms));
            }

            DPoint3 origo0 = new DPoint3((newvcoords[0].x + newvcoords[1].x) / 2,
                    (newvcoords[0].y + newvcoords[1].y) / 2, 0);
            side_ds[symmetricsidenum].setLine(origo0.x, origo0.y,
                    newvcoords[index].x, newvcoords[index].y);
            if (isSymmetricToSide(newvcoords, side_ds, symmetricsidenum)) {
                double dp1 = Math.sqrt((origo0.x - newvcoords[index].x) *
                        (origo0.x - newvcoords[index].x) +
                        (origo0.y - newvcoords[index].y) * (origo0.y - newvcoords[index].y));

                // Keep the shortest symmetry axis
                if (symmetricsidenum == 0 || dp1 < oo_minst) {
                    // The first axis found is always kept; after that tempvcoords, po_min and
                    // minsideindex follow the shortest axis.
                    tempvcoords = newvcoords;
                    po_min = origo0;
                    minsideindex = symmetricsidenum;
                    oo_minst = dp1;
                }

                // Increase number of symmetric sides (numbering is from 0)
                ++symmetricsidenum;
                if (symmetricsidenum < numatoms) {
                    side_ds[symmetricsidenum] = new Line2D.Double();
                }
            }
        }

        // For five atoms two or more axes lead to the center-based routine and exactly one to the
        // axis-based routine; for seven atoms the split is at three. No axis leaves ret at -1.
        if (symmetricsidenum > numatoms / 2 - 1) {
            ret = calc_OrigoSymmetric_RingCoords(coords, tempvcoords, po_min,
                    side_ds, symmetricsidenum, minsideindex, rbs);
        } else if (symmetricsidenum >= 1) {
            ret = calc_AxisSymmetric_RingCoords(coords, tempvcoords, side_ds, po_min);
        }
        return ret;
    }

    /**
     * Calculates circle coordinates of an even ring having two symmetric side axes.
     */
    private int calc_TwoSideSymmetric_RingCoords(double[] coords,
            DPoint3[] tempvcoords, Line2D.Double[] side_ds,
            int symmetricsidenum, int minsideindex) {
        // The center is the crossing of the best axis and the next axis found, wrapping over the
        // axis count; callers only get here with at least two axes.
        int ret = -1;
        DPoint3 po_min;
        double oo_minst;
        // Intersection point of the two symmetry axes
        po_min = DrawingUtil.calcIntersectPointOf2Lines(side_ds[minsideindex],
                side_ds[getIndexByN(minsideindex + 1, symmetricsidenum)]);
        // Calculate base side to origo distance
        oo_minst = new Line2D.Double(tempvcoords[0].x, tempvcoords[0].y,
                tempvcoords[1].x, tempvcoords[1].y).ptLineDist(po_min.x,
                po_min.y);

        // Calculate radius
        double a = tempvcoords[0].x - tempvcoords[1].x;
        double b = tempvcoords[0].y - tempvcoords[1].y;
        double c = Math.sqrt(a * a + b * b);
        double d = tempvcoords[1].x - tempvcoords[numatoms - 1].x;
        double e = tempvcoords[1].y - tempvcoords[numatoms - 1].y;
        double f = Math.sqrt(d * d + e * e);
        // Worked: with c the side 0-1 and f the distance from point 1 to point numatoms - 1, a
        // regular hexagon of side 1 has f = √3 and l ≈ 0.785, so coords[3] ≈ 0.589; if c·f/2 is
        // below c²/4 the root is of a negative number and gives NaN.
        double l = Math.sqrt(c * (f / 2) - (c * c) / 4);

        // Store coordinates and radius
        coords[0] = po_min.x;
        coords[1] = po_min.y;
        coords[2] = po_min.z;
        coords[3] = l * 0.75;

        // Calculate ring line to nearest point rotation
        DPoint3 pg2 = tempvcoords[2];
        DPoint3 pg3 = tempvcoords[numatoms - 1];
        Line2D.Double ds3 = new Line2D.Double(tempvcoords[1].x,
                tempvcoords[1].y, pg2.x, pg2.y);
        Line2D.Double ds4 = new Line2D.Double(tempvcoords[0].x,
                tempvcoords[0].y, pg3.x, pg3.y);
        double a2 = ds3.ptLineDist(po_min.x, po_min.y);
        double b2 = ds4.ptLineDist(po_min.x, po_min.y);

        // The inner radius and rotation follow whichever side next to the base lies closer to the
        // center than the base does, checked on the side from point 1 first; otherwise the base
        // side is used, each radius being 0.75 of the chosen distance.
        if (a2 < oo_minst) {
            coords[4] = a2 * 0.75;
            coords[5] = tempvcoords[1].angle2D(pg2.x, pg2.y) +
                    (Math.PI / 2);
        } else if (b2 < oo_minst) {
            coords[4] = b2 * 0.75;
            coords[5] = tempvcoords[numatoms - 1].angle2D(tempvcoords[0].x,
                    tempvcoords[0].y);
        } else {
            coords[4] = oo_minst * 0.75;
            coords[5] = tempvcoords[0].angle2D(tempvcoords[1].x,
                    tempvcoords[1].y);
        }

        ret = 1;

        return ret;
    }

    /**
     * Calculates origo-symmetric odd ring coordinates, shifted away from bold
     * and wedge bonds.
     */
    private int calc_OrigoSymmetric_RingCoords(double[] coords,
            DPoint3[] tempvcoords, DPoint3 po_min, Line2D.Double[] side_ds,
            int symmetricsidenum, int minsideindex, double rbs) {
        int ret;
        // The center is the crossing of the best axis and the next axis found, wrapping over the
        // axis count; at least two axes exist when this is called.
        DPoint3 origopoint = DrawingUtil.calcIntersectPointOf2Lines(side_ds[minsideindex],
                side_ds[getIndexByN(minsideindex + 1, symmetricsidenum)]);
        // Distance of ring origopoint to ring line
        double oo_minst = new Line2D.Double(tempvcoords[0].x, tempvcoords[0].y,
                tempvcoords[1].x, tempvcoords[1].y).ptLineDist(origopoint.x,
                origopoint.y);

        // Base section distance, it is needed for calculation of the radius
        double a = tempvcoords[0].x - tempvcoords[1].x;
        double b = tempvcoords[0].y - tempvcoords[1].y;
        double distance = Math.sqrt(a * a + b * b);

        // (s/2)·tan((n−2)π/(2n)) is the inscribed-circle radius of a regular n-gon with side s;
        // for a pentagon of side 1 it is 0.5·tan(54°) ≈ 0.688, stored as about 0.516.
        coords[3] = ((distance / 2) * Math.tan(((numatoms -
                2) * Math.PI) / (2 * numatoms))) * 0.75;
        coords[4] = oo_minst * 0.75;

        int boldcount = 0;
        MolBond thisbond = visited.get(numatoms - 1);
        int st = thisbond.getFlags() & MolBond.STEREO1_MASK;
        // wassingle starts from the last bond, so a run of bold or UP-flagged bonds that wraps
        // from the ring's end to its start counts as one run.
        boolean wassingle = thisbond.isBold() || (st == MolBond.UP);

        boolean waswedge = false;
        int waswedgecount1 = -1;
        int waswedgecount2 = -1;
        // In a run the first bond's index goes to waswedgecount1, the second's to waswedgecount2
        // and the third or later to waswedgetocount, while any other bond ends the run; e.g. bonds
        // 1 and 2 marked in a five-ring give boldcount 2, waswedgecount1 1 and waswedgecount2 2.
        int waswedgetocount = -1;
        // Count consecutive bold or wedge bonds
        for (int i0 = 0; i0 < numatoms; ++i0) {
            MolBond thisbond2 = visited.get(i0);
            int st2 = thisbond2.getFlags() & MolBond.STEREO1_MASK;

            if (!thisbond2.isBold() && st2 != MolBond.UP) {
                wassingle = false;
                waswedge = false;
            } else {
                ++boldcount;
                if (waswedge) {
                    waswedgetocount = i0;
                } else if (wassingle) {
                    waswedge = true;
                    waswedgecount2 = i0;
                } else {
                    wassingle = true;
                    waswedgecount1 = i0;
                }
            }
        }

        // Shrink the circle and move it away from the bold bonds
        if (boldcount > 0) {
            coords[3] = coords[3] - rbs / 2;
            coords[4] = coords[4] - rbs / 2;

            // One marked bond, or a run of exactly three: the center moves rbs/4 from the midpoint
            // of that bond (for three, the middle one) toward the corner opposite it.
            if (boldcount == 1 || (boldcount == 3 && waswedgetocount > -1)) {

                if (boldcount == 3) {
                    waswedgecount1 = waswedgetocount - 1;
                }
                movePointByVector(origopoint,
                        vcoords.get(getIndexByN(waswedgecount1 +
                        numatoms / 2 + 1, numatoms)),
                        new DPoint3((vcoords.get(waswedgecount1).x +
                        vcoords.get(getIndexByN(waswedgecount1 + 1,
                        numatoms)).x) / 2,
                        (vcoords.get(waswedgecount1).y +
                        vcoords.get(getIndexByN(waswedgecount1 + 1,
                        numatoms)).y) / 2, 0), rbs, true, false);
            } else if (boldcount == 2 && waswedgecount2 > -1) {
                // Two consecutive marked bonds share point waswedgecount2; pg5 and pg6 end the
                // side opposite it, and the center moves rbs/4 from that point toward the side's
                // midpoint, e.g. bonds 0 and 1 in a five-ring share point 1, opposite side 3-4.
                DPoint3 pg5 = vcoords.get(getIndexByN(waswedgecount2 +
                        numatoms / 2, numatoms));
                DPoint3 pg6 = vcoords.get(getIndexByN(waswedgecount2 +
                        numatoms / 2 + 1, numatoms));

                movePointByVector(origopoint, new DPoint3((pg5.x + pg6.x) / 2,
                        (pg5.y + pg6.y) / 2, 0), vcoords.get(waswedgecount2), rbs, true, false);
            }
        }

        coords[0] = origopoint.x;
        coords[1] = origopoint.y;
        coords[2] = origopoint.z;

        // The rotation is the direction from the shortest axis's base midpoint to point 0 of its
        // rotated array, or 0 when there is no such midpoint.
        coords[5] = (po_min != null) ? po_min.angle2D(tempvcoords[0].x, tempvcoords[0].y) : 0.0D;
        ret = 1;

        return ret;
    }

    /**
     * Calculates origo-symmetric even ring coordinates
     */
    private void calc_OrigoSymmetric_RingCoords(double[] coords,
            DPoint3[] tempvcoords, double dmove, double rbs) {
        // The center is the mean of the opposite-point midpoints that isSymmetricToOrigo
        // collected, which all lie within 0.12·dmove of one another.
        DPoint3 origopoint = new DPoint3(0, 0, 0);
        double cox = 0.0D;
        double coy = 0.0D;

        for (DPoint3 pgi : tempvcoords) {
            cox += pgi.x;
            coy += pgi.y;
        }
        origopoint.x = cox / tempvcoords.length;
        origopoint.y = coy / tempvcoords.length;

        Line2D.Double ds1 = new Line2D.Double();
        int symside_index = 0;
        // Defining first line of ring
        DPoint3 pg1 = vcoords.get(0);
        DPoint3 wi1 = vcoords.get(1);
        ds1.setLine(pg1.x, pg1.y, wi1.x, wi1.y);
        // Defines ring has horizontal symmetric axe
        boolean hor_symm_axe = false;
        // hor_symm_axe is scaled by dmove: with dmove 20 the side's x values must differ by under
        // 0.7 and its first point must lie within 7 in y of the point numatoms/2 + i0 + 1 places
        // along; a later match overwrites symside_index.
        if (Math.abs(pg1.x - wi1.x) / dmove < 0.035 &&
                Math.abs(pg1.y - vcoords.get(numatoms / 2 + 1).y) /
                dmove < 0.35) {
            hor_symm_axe = true;
            symside_index = 0;
        }
        double min_to_dist = ds1.ptLineDist(origopoint.x, origopoint.y);
        // Index of the side nearest to the center
        int shortest_axe_index = 0;

        // Only the first numatoms/2 sides are scanned; the remaining ones are their counterparts
        // across the center.
        for (int i0 = 1; i0 < numatoms / 2; i0++) {
            pg1 = vcoords.get(i0);
            wi1 = vcoords.get(i0 + 1);
            if (Math.abs(pg1.x - wi1.x) / dmove < 0.035 && Math.abs(pg1.y -
                    vcoords.get(getIndexByN(numatoms / 2 + i0 + 1, numatoms)).y) /
                    dmove < 0.35) {
                hor_symm_axe = true;
                symside_index = i0;
            }
            ds1.setLine(pg1.x, pg1.y, wi1.x, wi1.y);
            double d1 = ds1.ptLineDist(origopoint.x, origopoint.y);
            // Update shortest axe's data
            if (d1 < min_to_dist) {
                min_to_dist = d1;
                shortest_axe_index = i0;
            }
        }
        // Length of the side nearest the center.
        double centerpoint_side = vcoords.get(shortest_axe_index).distance2D(vcoords.get(shortest_axe_index + 1));

        // Six-membered rings use a different radius: a is that side's length and b the distance
        // from the point before it to the point two after it; a regular hexagon of side 1 has b =
        // 2 and l = √(1 − 0.25) ≈ 0.866. Other sizes use the regular-polygon inscribed radius as
        // in the odd case.
        if (numatoms != 6) {
            double c = (centerpoint_side / 2) * Math.tan(((numatoms -
                    2) * Math.PI) / (2 * numatoms));
            coords[3] = c * 0.75;
        } else {
            int switch_index = getIndexByN(shortest_axe_index - 1, numatoms);

            double a = vcoords.get(shortest_axe_index).distance2D(vcoords.get(shortest_axe_index + 1));
            double b =
                    vcoords.get(switch_index).distance2D(vcoords.get(shortest_axe_index + 2));
            double l =
                    Math.sqrt((a * (b / 2)) - (a * a) / 4);
            coords[3] = l * 0.75;
        }

        coords[4] = min_to_dist * 0.75;

        // symmtoaxe_index lies numatoms/2 − 1 places after the nearest side, e.g. point 2 for a
        // hexagon with shortest_axe_index 0; in the one-axis branch the start point is
        // shortest_axe_index − (numatoms/2 − 2), point 5 in that hexagon, so the rotation runs
        // from point 5 toward point 2.
        int symmtoaxe_index = shortest_axe_index + numatoms / 2 - 1;

        // The two-axis branch applies only when the nearly vertical side found is not the side
        // nearest the center.
        if (hor_symm_axe && symside_index != shortest_axe_index) {
            // ring has two bond side-symmetric axe
            coords[5] =
                    origopoint.angle2D(vcoords.get(symside_index).x,
                    (vcoords.get(symside_index).y +
                    vcoords.get(symside_index + 1).y) / 2);

            // bond1 and bond3 are the bonds one step after the axis side and one step before its
            // opposite side, bond2 and bond4 the mirror pair; bold or UP on either group shrinks
            // coords[4] by rbs/2.
            MolBond bond1 = visited.get(symside_index + 1);
            MolBond bond2 = visited.get(getIndexByN(symside_index - 1,
                    numatoms));
            MolBond bond3 = visited.get(getIndexByN(symside_index +
                    numatoms / 2 - 1, numatoms));
            MolBond bond4 = visited.get(getIndexByN(symside_index + numatoms /
                    2 + 1, numatoms));

            int st1 = bond1.getFlags() & MolBond.STEREO1_MASK;
            int st2 = bond2.getFlags() & MolBond.STEREO1_MASK;
            int st3 = bond3.getFlags() & MolBond.STEREO1_MASK;
            int st4 = bond4.getFlags() & MolBond.STEREO1_MASK;

            boolean bold_face = bond1.isBold() || bond3.isBold() ||
                    (st1 == MolBond.UP) || (st3 == MolBond.UP);
            boolean bold_side = bond2.isBold() || bond4.isBold() ||
                    (st2 == MolBond.UP) || (st4 == MolBond.UP);

            if (bold_face || bold_side) {
                coords[4] = coords[4] - rbs / 2;

                // movePointByVector moves forward when only bold_face is set and backward when
                // only bold_side is set; when both groups are marked the center stays put while
                // the radius still shrinks.
                movePointByVector(origopoint, vcoords.get(getIndexByN(symside_index - 1, numatoms)),
                        vcoords.get(getIndexByN(symside_index + 2, numatoms)), rbs, bold_face, bold_side);
            }

            MolBond bond5 = visited.get(symside_index);
            MolBond bond6 = visited.get(getIndexByN(symside_index +
                    numatoms / 2, numatoms));

            // For the axis side and its opposite side only isBold is checked, not the UP flag.
            bold_face = bond5.isBold();
            bold_side = bond6.isBold();

            if (bold_face || bold_side) {
                coords[3] = coords[3] - rbs / 2;

                movePointByVector(origopoint,
                        vcoords.get(getIndexByN(symside_index + numatoms / 2, numatoms)),
                        vcoords.get(getIndexByN(symside_index + 1, numatoms)), rbs, bold_face, bold_side);
            }
        } else {
            // ring has only one bond side-symmetric axe
            int bond_sym_face_index = getIndexByN(shortest_axe_index - (numatoms / 2 - 2), numatoms);

            // Define lines' angle around origo
            coords[5] =
                    vcoords.get(bond_sym_face_index).angle2D(
                    vcoords.get(symmtoaxe_index).x,
                    vcoords.get(symmtoaxe_index).y);
            // Checking if the opposite bond has similar length to axe's shorter
            // bond
            int b_symmtoaxe_index = -1;
            // For rings over four atoms, l1 is the side after the nearest side and l3 the side
            // ending at its opposite point; if they differ by more than 3·rbs (over 6 units with
            // rbs 2) the rotation points at the shorter one's midpoint and b_symmtoaxe_index marks
            // its first point.
            if (numatoms > 4) {
                DPoint3 axe_pg1 = vcoords.get(shortest_axe_index + 1);
                DPoint3 axe_pg2 = vcoords.get(shortest_axe_index + 2);
                DPoint3 axe_pg3 = vcoords.get(shortest_axe_index + numatoms / 2 - 1);
                DPoint3 axe_pg4 = vcoords.get(shortest_axe_index + numatoms / 2);
                double l1 = axe_pg1.distance2D(axe_pg2);
                double l3 = axe_pg3.distance2D(axe_pg4);

                if (Math.abs(l1 - l3) > 3 * rbs && l1 < l3) {
                    coords[5] =
                            origopoint.angle2D((axe_pg1.x + axe_pg2.x) / 2, (axe_pg1.y + axe_pg2.y) / 2);

                    b_symmtoaxe_index = shortest_axe_index + 1;
                } else if (Math.abs(l1 - l3) > 3 * rbs && l3 < l1) {
                    coords[5] =
                            origopoint.angle2D((axe_pg3.x + axe_pg4.x) / 2, (axe_pg3.y + axe_pg4.y) / 2);

                    b_symmtoaxe_index = shortest_axe_index + numatoms / 2 - 1;
                }
            }

            // No clearly shorter side: bond1 is the nearest side and bond2 its opposite; either
            // one marked shrinks both radii and moves the center rbs/4 along the line between the
            // two sides' midpoints, away from the marked one, and not at all when both are marked.
            if (b_symmtoaxe_index < 0) {
                int bondside_basesidemost_index = getIndexByN(shortest_axe_index +
                        numatoms / 2, numatoms);
                /* side/side symmetric */
                MolBond bond1 = visited.get(shortest_axe_index);
                MolBond bond2 = visited.get(bondside_basesidemost_index);

                int st1 = bond1.getFlags() & MolBond.STEREO1_MASK;
                int st2 = bond2.getFlags() & MolBond.STEREO1_MASK;

                boolean bold_face = bond1.isBold() || (st1 == MolBond.UP);
                boolean bold_side = bond2.isBold() || (st2 == MolBond.UP);

                if (bold_face || bold_side) {
                    coords[3] = coords[3] - rbs / 2;
                    coords[4] = coords[4] - rbs / 2;

                    DPoint3 dp = new DPoint3((vcoords.get(shortest_axe_index).x +
                            vcoords.get(shortest_axe_index + 1).x) / 2,
                            (vcoords.get(shortest_axe_index).y +
                            vcoords.get(shortest_axe_index + 1).y) / 2, 0);
                    int opposite_index = getIndexByN(bondside_basesidemost_index + 1, numatoms);

                    movePointByVector(origopoint,
                            new DPoint3((vcoords.get(bondside_basesidemost_index).x +
                            vcoords.get(opposite_index).x) / 2,
                            (vcoords.get(bondside_basesidemost_index).y +
                            vcoords.get(opposite_index).y) / 2, 0),
                            dp, rbs, bold_face, bold_side);
                } else {
                    // With neither of those sides marked, bold or UP on any of the four bonds
                    // flanking them shrinks only coords[3] and leaves the center where it is.
                    MolBond bond3 = visited.get(getIndexByN(shortest_axe_index - 1, numatoms));
                    MolBond bond4 = visited.get(getIndexByN(shortest_axe_index - 2, numatoms));

                    MolBond bond5 = visited.get(symmtoaxe_index);
                    MolBond bond6 = visited.get(symmtoaxe_index - 1);

                    if ((bond3.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP || bond3.isBold() ||
                            (bond4.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP ||
                            bond4.isBold() ||
                            (bond5.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP ||
                            bond5.isBold() ||
                            (bond6.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP ||
                            bond6.isBold()) {
                        coords[3] = coords[3] - rbs / 2;
                    }
                }
            } else {
                /* side/side symmetric */
                MolBond bond1 = visited.get(b_symmtoaxe_index + 1);
                // Same scheme as the two-axis branch, built around the shorter side at
                // b_symmtoaxe_index instead of symside_index.
                MolBond bond2 = visited.get(getIndexByN(b_symmtoaxe_index +
                        numatoms / 2 - 1, numatoms));

                MolBond bond3 = visited.get(b_symmtoaxe_index - 1);
                MolBond bond4 = visited.get(getIndexByN(b_symmtoaxe_index +
                        numatoms / 2 + 1, numatoms));

                // Conditions are tested only between side's partners

                int st1 = bond1.getFlags() & MolBond.STEREO1_MASK;
                int st2 = bond2.getFlags() & MolBond.STEREO1_MASK;
                int st3 = bond3.getFlags() & MolBond.STEREO1_MASK;
                int st4 = bond4.getFlags() & MolBond.STEREO1_MASK;

                boolean bold_face = bond1.isBold() || bond2.isBold() ||
                        (st1 == MolBond.UP) || (st2 == MolBond.UP);
                boolean bold_side = bond3.isBold() || bond4.isBold() ||
                        (st3 == MolBond.UP) || (st4 == MolBond.UP);

                if (bold_face || bold_side) {
                    coords[4] = coords[4] - rbs / 2;
                    movePointByVector(origopoint,
                            vcoords.get(b_symmtoaxe_index - 1),
                            vcoords.get(getIndexByN(b_symmtoaxe_index + 2, numatoms)), rbs, bold_face, bold_side);
                }

                bond1 = visited.get(b_symmtoaxe_index);
                bond2 = visited.get(getIndexByN(b_symmtoaxe_index +
                        numatoms / 2, numatoms));

                bold_face = bond1.isBold();
                bold_side = bond2.isBold();

                if (bold_face || bold_side) {
                    coords[3] = coords[3] - rbs / 2;
                    movePointByVector(origopoint,
                            vcoords.get(getIndexByN(b_symmtoaxe_index + numatoms / 2, numatoms)),
                            vcoords.get(b_symmtoaxe_index + 1), rbs, bold_face, bold_side);
                }

            }
        }

        // The center is written last so that every move made above is included; coords[5] was set
        // in whichever branch ran.
        coords[0] = origopoint.x;
        coords[1] = origopoint.y;
        coords[2] = origopoint.z;
    }

    /**
     * Calculates side-symmetric ring coordinates by searching for best symmetry
     * axes
     */
    private int calc_AxisSymmetric_RingCoords(double[] coords,
            DPoint3[] sidesymmetricvcoords, Line2D.Double[] side_ds,
            DPoint3 po_min) {
        int ret;
        int minalfapos_index;
        double d1;
        // minalfapos_index, numatoms/2 + 1, is the point opposite side 0-1 and also the offset
        // where the second half of the scan starts.
        minalfapos_index = numatoms / 2 + 1;

        double min_to_dist = Double.MAX_VALUE;
        DPoint3 po_min2 = null;
        double rot_alfa = 0.0D;
        double[] wos_xs = null;
        // Line opposite to the best axis
        Line2D.Double opp_tonearest_ds = null;
        // Ring side nearest to the best axis point
        Line2D.Double ds1_tonearest = null;
        // For half j and step n, axes_ds0, axes_ds2 and axes_ds3 are three consecutive sides
        // starting at point n + j·offset (wrapped); the bisectors at the two corners between them
        // are crossed, and that point's distance to the middle side is compared. A five-ring has
        // one step per half: sides 0-1, 1-2, 2-3, then 3-4, 4-0, 0-1.
        for (int j = 0; j < 2; ++j) {
            for (int n = 0; n < (numatoms / 2) - 1; ++n) {
                double[] axes_ds0 = new double[4];
                double[] axes_ds2 = new double[4];
                double[] axes_ds3 = new double[4];
                for (int i0 = 0; i0 < 2; i0++) {
                    axes_ds2[2 * i0] = sidesymmetricvcoords[getIndexByN(i0 + 1 + n + j * minalfapos_index, numatoms)].x;
                    axes_ds2[2 * i0 + 1] = sidesymmetricvcoords[getIndexByN(i0 + 1 + n + j * minalfapos_index, numatoms)].y;
                    axes_ds3[2 * i0] = sidesymmetricvcoords[getIndexByN(i0 + 2 + n + j * minalfapos_index, numatoms)].x;
                    axes_ds3[2 * i0 + 1] = sidesymmetricvcoords[getIndexByN(i0 + 2 + n + j * minalfapos_index, numatoms)].y;
                }
                // Bisector of the previous corner, reused from the last step if available
                double[] axes_bisect = new double[4];
                // Consecutive steps share a corner, so the bisector computed at the end of one
                // step is copied as the start of the next; clearing wos_xs after each half forces
                // a fresh one.
                if (wos_xs == null) {
                    for (int i0 = 0; i0 < 2; i0++) {
                        axes_ds0[2 * i0] = sidesymmetricvcoords[getIndexByN(i0 + n + j * minalfapos_index, numatoms)].x;
                        axes_ds0[2 * i0 + 1] = sidesymmetricvcoords[getIndexByN(i0 + n + j * minalfapos_index, numatoms)].y;
                    }
                    axes_bisect = DrawingUtil.calcAngleBisectingOf2Lines(axes_ds0, axes_ds2);
                } else {
                    System.arraycopy(wos_xs, 0, axes_bisect, 0, 4);
                }
                wos_xs = DrawingUtil.calcAngleBisectingOf2Lines(axes_ds2, axes_ds3);

                // Intersection of the two corner bisectors
                double[] aminos = DrawingUtil.calcIntersectPointOf2Lines(axes_bisect, wos_xs);

                DPoint3 po_min1 = new DPoint3(aminos[0], aminos[1], 0.0D);
                // Calculate axis distance from base side
                Line2D.Double ds1 = new Line2D.Double(axes_ds2[0], axes_ds2[1], axes_ds2[2], axes_ds2[3]);
                d1 = ds1.ptLineDist(aminos[0], aminos[1]);
                // Compare calculated distance to min distance
                if (d1 < min_to_dist) {
                    // Keeps the smallest distance, the point it belongs to, the side it was
                    // measured to and a side next to it.
                    min_to_dist = d1;
                    po_min2 = po_min1;
                    ds1_tonearest = ds1;
                    if (j == 0) {
                        opp_tonearest_ds =
                                new Line2D.Double(axes_ds3[0], axes_ds3[1], axes_ds3[2], axes_ds3[3]);
                    } else {
                        opp_tonearest_ds =
                                new Line2D.Double(axes_ds0[0], axes_ds0[1], axes_ds0[2], axes_ds0[3]);
                    }
                }
            }
            // Restart the bisector chain for the other half of the ring
            wos_xs = null;
        }

        DPoint3 po_center = new DPoint3(0.0D, 0.0D, 0.0D);

        // Casting to int truncates toward zero, so a base side whose x or y values differ by less
        // than 1 is treated as vertical or horizontal, e.g. a difference of 0.8 becomes 0.
        if ((int) (sidesymmetricvcoords[0].x - sidesymmetricvcoords[1].x) != 0) {
            if ((int) (sidesymmetricvcoords[0].y - sidesymmetricvcoords[1].y) != 0) {
                // Normal base section side slope
                rot_alfa =
                        (sidesymmetricvcoords[0].y - sidesymmetricvcoords[1].y) /
                        (sidesymmetricvcoords[0].x - sidesymmetricvcoords[1].x);

                // A line through po_min2 with the base side's slope, sampled 10 units along x; its
                // crossing with the first axis is the center.
                Line2D.Double po_tsd = new Line2D.Double(po_min2.x, po_min2.y, po_min2.x + 10, po_min2.y + rot_alfa * 10);

                po_center = DrawingUtil.calcIntersectPointOf2Lines(side_ds[0], po_tsd);
            } else {
                po_center.y = po_min2.y;
                // Horizontal base: the center keeps po_min2's y and takes x from the axis line
                // through po_min and the opposite point, or po_min.x when that line is within 0.1
                // of vertical.
                if (Math.abs(sidesymmetricvcoords[minalfapos_index].x - po_min.x) < 0.1D) {
                    po_center.x = po_min.x;
                } else {
                    rot_alfa = (sidesymmetricvcoords[minalfapos_index].y - po_min.y) / (sidesymmetricvcoords[minalfapos_index].x - po_min.x);
                    po_center.x = ((po_min2.y - po_min.y) / rot_alfa) + po_min.x;
                }
            }
        } else {
            // Vertical base: the center keeps po_min2's x and takes y from the same axis line.
            po_center.x = po_min2.x;
            rot_alfa = (sidesymmetricvcoords[minalfapos_index].y - po_min.y) / (sidesymmetricvcoords[minalfapos_index].x - po_min.x);
            po_center.y = ((po_min2.x - po_min.x) * rot_alfa) + po_min.y;
        }

        double r_pc = 0;

        // True when the center lies nearer to the stored opposite or nearest side than po_min2
        // does; the outer radius then subtracts, rather than adds, po_min2's distance from the
        // first axis.
        boolean infaroppositeside = (opp_tonearest_ds != null) && ds1_tonearest != null && (opp_tonearest_ds.ptLineDist(po_center.x, po_center.y) < opp_tonearest_ds.ptLineDist(po_min2.x, po_min2.y) || ds1_tonearest.ptLineDist(po_center.x, po_center.y) < ds1_tonearest.ptLineDist(po_min2.x, po_min2.y));

        if (infaroppositeside) {
            r_pc = min_to_dist - side_ds[0].ptLineDist(po_min2.x, po_min2.y);
        } else {
            r_pc = min_to_dist + side_ds[0].ptLineDist(po_min2.x, po_min2.y);
        }

        double coslinedegree;

        // An elongated ring (axis longer than twice the base side) turns with the axis, a further
        // π/2 when r_pc does not exceed min_to_dist; otherwise the rotation points from po_min to
        // point 0. coords[2] is not written here.
        if (2 * sidesymmetricvcoords[0].distance2D(sidesymmetricvcoords[1]) < po_min.distance2D(sidesymmetricvcoords[minalfapos_index])) {
            if (r_pc > min_to_dist) {
                coslinedegree = po_min.angle2D(sidesymmetricvcoords[minalfapos_index].x, sidesymmetricvcoords[minalfapos_index].y);
            } else {
                coslinedegree = po_min.angle2D(sidesymmetricvcoords[minalfapos_index].x, sidesymmetricvcoords[minalfapos_index].y) + (Math.PI / 2);
            }
        } else {
            coslinedegree = po_min.angle2D(
                    sidesymmetricvcoords[0].x, sidesymmetricvcoords[0].y);
        }

        // Store coordinates, radii and rotation
        coords[0] = po_center.x;
        coords[1] = po_center.y;
        coords[3] = r_pc * 0.75;
        coords[4] = min_to_dist * 0.75;

        coords[5] = coslinedegree;
        ret = 1;

        return ret;
    }

    /**
     * Calculates even-numbered ring coordinates
     */
    private int calcEvenRingCoords(final double[] coords, double dmove,
            final double rbs) {
        int ret = -1;
        // tempvcoords receives the numatoms/2 opposite-point midpoints, which are only used if the
        // central-symmetry test passes.
        DPoint3[] tempvcoords = new DPoint3[numatoms / 2];
        if (isSymmetricToOrigo(tempvcoords, dmove)) {
            calc_OrigoSymmetric_RingCoords(coords, tempvcoords, dmove, rbs);
            return 1;
        }

        Line2D.Double[] side_ds = new Line2D.Double[numatoms];
        // Number of symmetry axes found, index of the best one, index of the shortest side
        int[] symmetricside_indexes = new int[3];
        symmetricside_indexes[0] = 0;
        symmetricside_indexes[2] = -1;
        symmetricside_indexes[1] = -1;
        // Base section symmetric position array
        DPoint3[] best_tempvcoords_symmetric = new DPoint3[numatoms];
        // Best found ring by order of points
        DPoint3[] best_tempvcoords = new DPoint3[numatoms];
        // Found symmetric axe position of symmetric sided rings
        DPoint3[] symaxes_ends = new DPoint3[4];
        // symmetricside_indexes holds the axis count, the best axis slot and the slot whose base
        // side is shortest; symaxes_ends holds the axis end points.
        boolean hordiagonaleesetdone =
                searchSymmetricAxises(side_ds, symmetricside_indexes, best_tempvcoords_symmetric, symaxes_ends, best_tempvcoords);

        // Two or more axes without a corner axis use the crossing of two axes; two or more with a
        // corner axis use that crossing plus the corner axis ends; exactly one picks the side or
        // corner routine by hordiagonaleesetdone; none leaves -1 for the fallback.
        if (symmetricside_indexes[0] > 1 && symaxes_ends[1] == null) {
            ret = calc_TwoSideSymmetric_RingCoords(coords,
                    best_tempvcoords_symmetric,
                    side_ds, symmetricside_indexes[0], symmetricside_indexes[1]);
        } else if (symmetricside_indexes[0] > 1 && symaxes_ends[1] != null) {
            ret = calc_TwoAxisSymmetric_RingCoords(coords,
                    best_tempvcoords_symmetric, best_tempvcoords, side_ds,
                    symmetricside_indexes[0], symmetricside_indexes[1], symaxes_ends[1], symaxes_ends[3]);
        } else if (symmetricside_indexes[0] == 1) {
            // Ring has only one symmetry axis
            DPoint3 dpcios = new DPoint3((symaxes_ends[0].x +
                    symaxes_ends[2].x) / 2, (symaxes_ends[0].y +
                    symaxes_ends[2].y) / 2, 0);
            // dpcios is the midpoint of the single axis's two ends and becomes the circle's center
            // in both routines.
            if (hordiagonaleesetdone) {
                ret = calc_SymmetricForSide_RingCoords(coords,
                        best_tempvcoords_symmetric, symaxes_ends[0],
                        symaxes_ends[2], dpcios);
            } else {
                ret = calc_SymmetricForPoint_RingCoords(coords,
                        best_tempvcoords_symmetric, symaxes_ends[0],
                        symaxes_ends[2], dpcios);
            }
        }
        return ret;
    }

    /**
     * Each pair k, k + numatoms/2 must have its midpoint within 0.12·dmove of the midpoint of pair
     * 0 (2.4 units with dmove 20); the loop stops at the first failing pair, leaving later slots
     * null.
     */
    private boolean isSymmetricToOrigo(DPoint3[] tempvcoords, double dmove) {
        boolean symmtoorigo = true;
        int selected_middle = numatoms / 2;

        // Check if the midpoints of opposite points coincide
        DPoint3 pmin = vcoords.get(0);
        DPoint3 dpmax =
                vcoords.get(selected_middle);

        DPoint3 pcenter = new DPoint3((pmin.x + dpmax.x) / 2,
                (pmin.y + dpmax.y) / 2, 0);

        tempvcoords[0] = pcenter;

        int k = 1;

        while (k < selected_middle && symmtoorigo) {
            double distbasesidepoint;
            DPoint3 pg1 = vcoords.get(k);
            DPoint3 wi2 = vcoords.get(k + selected_middle);
            DPoint3 opantcenter = new DPoint3((pg1.x + wi2.x) / 2,
                    (pg1.y + wi2.y) / 2, 0);
            distbasesidepoint = pcenter.distance2D(opantcenter);

            if (((distbasesidepoint / dmove) > 0.12)) {
                symmtoorigo = false;
            } else {
                tempvcoords[k] = opantcenter;
            }
            ++k;
        }

        return symmtoorigo;
    }

    /**
     * Searches the symmetry axes of an even ring. Returns true if the best axis
     * goes through the midpoints of two opposite sides.
     */
    private boolean searchSymmetricAxises(Line2D.Double[] side_ds,
            int[] symmetricside_indexes, DPoint3[] best_tempvcoords_symmetric,
            DPoint3[] symside_ends, DPoint3[] best_tempvcoords) {
        boolean hordiagonaleesetdone = false;
        side_ds[symmetricside_indexes[0]] = new Line2D.Double();

        double minst = Double.MAX_VALUE;
        double minst2 = Double.MAX_VALUE;
        double minst3 = Double.MAX_VALUE;
        int pair_pointindex = numatoms / 2;

        // Tries each start point up to numatoms/2 and stops once two axes are counted, checked at
        // the start of each step.
        for (int k = 0; k < numatoms / 2 && symmetricside_indexes[0] < 2; k++) {
            double dist0;
            DPoint3[] pointarray = new DPoint3[numatoms];

            // Ring points rotated to start at point k
            for (int i0 = 0; i0 < numatoms; i0++) {
                pointarray[i0] = vcoords.get(getIndexByN(k + i0, numatoms));
            }

            // s1 is the direction of side 1 to 0 and s2 of the opposite side numatoms/2 to
            // numatoms/2 + 1; they count as parallel within 0.4, or when their absolute values sum
            // to within 0.4 of 2π (6.283185307179586), which catches a pair near +π and −π.
            double s1 = new Double(pointarray[1].angle2D(pointarray[0].x, pointarray[0].y)).doubleValue();
            double s2 = new Double(pointarray[pair_pointindex].angle2D(pointarray[pair_pointindex + 1].x, pointarray[pair_pointindex + 1].y)).doubleValue();

            if (Math.abs(s1 - s2) < 0.4 || (6.283185307179586 - Math.abs(s1) - Math.abs(s2) < 0.4)) {
                DPoint3 origopoint0 =
                        new DPoint3((pointarray[0].x + pointarray[1].x) / 2,
                        (pointarray[0].y + pointarray[1].y) / 2, 0);
                DPoint3 origopoint1 =
                        new DPoint3((pointarray[pair_pointindex].x + pointarray[pair_pointindex + 1].x) / 2,
                        (pointarray[pair_pointindex].y + pointarray[pair_pointindex + 1].y) / 2, 0);
                // A side axis joins the midpoints of side 0-1 and of the opposite side.
                side_ds[symmetricside_indexes[0]].setLine(origopoint0.x, origopoint0.y, origopoint1.x, origopoint1.y);

                if (isSymmetricToSide(pointarray, side_ds, symmetricside_indexes[0])) {
                    double fi12 = origopoint0.x - origopoint1.x;
                    double fi13 = origopoint0.y - origopoint1.y;
                    dist0 = Math.sqrt(fi12 * fi12 + fi13 * fi13);
                    // The shortest side axis so far becomes the best: its rotated array, both ends
                    // and its slot are stored.
                    if (dist0 < minst) {
                        minst = dist0;
                        System.arraycopy(pointarray, 0, best_tempvcoords_symmetric, 0, best_tempvcoords_symmetric.length);
                        symside_ends[0] = origopoint0;
                        symside_ends[2] = origopoint1;
                        symmetricside_indexes[1] = symmetricside_indexes[0];
                        hordiagonaleesetdone = true;
                    }

                    double fi120 = pointarray[0].x - pointarray[1].x;
                    double fi121 = pointarray[0].y - pointarray[1].y;
                    dist0 = Math.sqrt(fi120 * fi120 + fi121 * fi121);

                    // minst2 tracks the shortest base side among the side axes and keeps its slot
                    // in symmetricside_indexes[2].
                    if (dist0 < minst2) {
                        minst2 = dist0;
                        symmetricside_indexes[2] = symmetricside_indexes[0];
                    }
                    if (symmetricside_indexes[0]++ > 1) {
                        continue;
                    }
                    // A fresh line goes into the next slot so the axis just found is not
                    // overwritten by the corner test below.
                    side_ds[symmetricside_indexes[0]] = new Line2D.Double();
                }
            }

            // A corner axis runs from point 0 to the opposite point numatoms/2 and is checked with
            // isSymmetricToPoints.
            side_ds[symmetricside_indexes[0]].setLine(pointarray[0].x,
                    pointarray[0].y, pointarray[pair_pointindex].x,
                    pointarray[pair_pointindex].y);
            if (isSymmetricToPoints(pointarray, side_ds, symmetricside_indexes[0])) {
                double a = pointarray[0].x - pointarray[pair_pointindex].x;
                double b = pointarray[0].y - pointarray[pair_pointindex].y;
                dist0 = Math.sqrt(a * a + b * b);

                if (dist0 < minst3) {
                    minst3 = dist0;
                    // A corner axis becomes the best only while no side axis exists, filling both
                    // end pairs; otherwise it goes to slots 1 and 3 beside the side axis, which
                    // calcEvenRingCoords reads as a corner axis being present.
                    if (!hordiagonaleesetdone) {
                        // No side axis was found yet
                        System.arraycopy(pointarray, 0, best_tempvcoords_symmetric, 0, best_tempvcoords_symmetric.length);
                        symside_ends[0] = symside_ends[1] = pointarray[0];
                        symside_ends[2] = symside_ends[3] = pointarray[pair_pointindex];
                        symmetricside_indexes[1] = symmetricside_indexes[0];
                    } else {
                        symside_ends[1] = pointarray[0];
                        symside_ends[3] = pointarray[pair_pointindex];
                    }
                }

                // best_tempvcoords takes every rotation that has a corner axis, so it ends as the
                // last such rotation, not the shortest.
                System.arraycopy(pointarray, 0, best_tempvcoords, 0, best_tempvcoords.length);
                // The count rises, and a new line is allocated only while the old count was under
                // 2.
                if (symmetricside_indexes[0]++ < 2) {
                    side_ds[symmetricside_indexes[0]] = new Line2D.Double();
                }
            }
        }

        return hordiagonaleesetdone;
    }

    /**
     * Check if polygon is symmetric to the axis through the midpoint of its first side
     */
    private boolean isSymmetricToSide(DPoint3[] vcoords,
            Line2D.Double[] side_ds, int symmetricsidenum) {
        // Here vcoords is the parameter, not the field; pairs (k+2, n−1−k) for k < (n−3)/2 are
        // checked, e.g. pentagon (2,4), hexagon (2,5), heptagon (2,6) and (3,5), and each pair's
        // direction must match side 1 to 0 within 0.2, with the same ±π wrap as above.
        boolean symmtofuvalasido = true;

        int selected_sidedistsum_middle = (numatoms - 3) / 2;

        double penultalfa = vcoords[1].angle2D(vcoords[0].x, vcoords[0].y);

        for (int k = 0; k < selected_sidedistsum_middle && symmtofuvalasido; k++) {
            DPoint3 pg1 = vcoords[k + 2];
            DPoint3 pg2 = vcoords[numatoms - 1 - k];
            double alfa = pg1.angle2D(pg2.x, pg2.y);

            if (!(Math.abs(penultalfa - alfa) < 0.2) &&
                    !(6.283185307179586 - Math.abs(penultalfa) - Math.abs(alfa) < 0.2)) {
                symmtofuvalasido = false;
            } else {
                // The midpoint of the opposite points must lie near the axis
                double oksz = (side_ds[symmetricsidenum].ptLineDist(pg2.x, pg2.y) + side_ds[symmetricsidenum].ptLineDist(pg1.x, pg1.y)) / 2;

                // Points 5 and 5.2 from the axis on opposite sides leave their midpoint about 0.1
                // off, under the limit 0.51; on the same side it is 5.1 off and the test fails.
                double zkdisteg = side_ds[symmetricsidenum].ptLineDist((pg1.x + pg2.x) / 2, (pg1.y + pg2.y) / 2);
                if (zkdisteg > oksz / 10) {
                    symmtofuvalasido = false;
                }
            }
        }

        return symmtofuvalasido;
    }

    /**
     * Check if polygon is symmetric to the axis through its first point
     */
    private boolean isSymmetricToPoints(DPoint3[] vcoords,
            Line2D.Double[] side_ds, int symmetricsidenum) {
        // Pairs (k+1, n−1−k) for k < (n−2)/2 are checked, e.g. hexagon (1,5) and (2,4); directions
        // are compared with the first pair's, so k 0 always passes the angle test and only its
        // midpoint is checked.
        boolean symmtofuvalapont = true;
        double[] alfas = new double[(numatoms - 2) / 2];
        int selected_sidedistsum_middle = (numatoms - 2) / 2;

        for (int k = 0; k < selected_sidedistsum_middle && symmtofuvalapont; k++) {
            DPoint3 pg1 = vcoords[k + 1];
            DPoint3 pg2 = vcoords[numatoms - 1 - k];

            alfas[k] = pg1.angle2D(pg2.x, pg2.y);
            if (Math.abs(alfas[k] - alfas[0]) < 0.2 ||
                    (6.283185307179586 - Math.abs(alfas[k]) - Math.abs(alfas[0]) < 0.2)) {
                // The midpoint of the opposite points must lie near the axis

                double oksz = (side_ds[symmetricsidenum].ptLineDist(pg2.x, pg2.y) +
                        side_ds[symmetricsidenum].ptLineDist(pg1.x, pg1.y)) / 2;
                double zkdisteg =
                        side_ds[symmetricsidenum].ptLineDist((pg1.x + pg2.x) / 2, (pg1.y + pg2.y) / 2);

                if (zkdisteg > oksz / 10) {
                    symmtofuvalapont = false;
                }
            } else {
                symmtofuvalapont = false;
            }
        }

        return symmtofuvalapont;
    }

    /**
     * Calculates circle coordinates of an even ring having both a side axis and
     * a corner axis.
     */
    private int calc_TwoAxisSymmetric_RingCoords(double[] coords,
            DPoint3[] sidesymmetricvcoords, DPoint3[] nearestpoint_ds,
            Line2D.Double[] side_ds, int symmetricsidenum,
            int minsideindex, DPoint3 wos_x2, DPoint3 wos_x3) {
        int ret;
        // The center is the crossing of the best axis and the next axis found, wrapping over the
        // axis count.
        DPoint3 centerpoint =
                DrawingUtil.calcIntersectPointOf2Lines(side_ds[minsideindex],
                side_ds[getIndexByN(minsideindex + 1, symmetricsidenum)]);
        int pair_pointindex = numatoms / 2;

        // With numatoms − 1 lines wrapped by numatoms, the sides from 1-2 to (n−1)-0 are measured
        // and side 0-1 is left out.
        double minpdist =
                searchMinForLinePtDist(nearestpoint_ds, centerpoint, numatoms - 1);

        double a = sidesymmetricvcoords[0].x - sidesymmetricvcoords[1].x;
        double b = sidesymmetricvcoords[0].y - sidesymmetricvcoords[1].y;
        double c = Math.sqrt(a * a + b * b);
        double d = wos_x2.x - wos_x3.x;
        double e = wos_x2.y - wos_x3.y;
        double f = Math.sqrt(d * d + e * e);

        // c is the base side and f the corner axis length; a regular hexagon of side 1 gives f = 2
        // and l ≈ 0.866, stored as about 0.65.
        double l = Math.sqrt((c * f) / 2 - (c * c) / 4);

        coords[0] = centerpoint.x;
        coords[1] = centerpoint.y;
        coords[2] = centerpoint.z;

        coords[3] = l * 0.75;
        coords[4] = minpdist * 0.75;

        boolean optionalsidesymm = true;

        // Distances between points k and n − k; if any exceeds the corner axis, the rotation
        // follows the pair with the smallest such distance (i is 1-based), otherwise the corner
        // axis direction.
        double[] otherneareststate_ds = new double[numatoms / 2 - 1];
        for (int k = 1; k < pair_pointindex; k++) {
            double ds =
                    nearestpoint_ds[k].distance2D(nearestpoint_ds[numatoms - k]);
            otherneareststate_ds[k - 1] =
                    nearestpoint_ds[k].distance2D(nearestpoint_ds[numatoms - k]);
            if (ds > f) {
                optionalsidesymm = false;
            }
        }

        // Some opposite points are farther apart than the axis ends
        if (!optionalsidesymm) {

            int i = 1;
            double st3 = otherneareststate_ds[0];

            for (int k = 1; k < pair_pointindex - 1; k++) {
                if (otherneareststate_ds[k] < st3) {
                    st3 = otherneareststate_ds[k];
                    i = k + 1;
                }
            }
            coords[5] = nearestpoint_ds[numatoms - i].angle2D(nearestpoint_ds[i].x, nearestpoint_ds[i].y);
        } else {
            coords[5] =
                    wos_x2.angle2D(wos_x3.x, wos_x3.y);
            ret = 1;
        }
        ret = 1;

        return ret;
    }

    /**
     * Calculates circle coordinates of an even ring symmetric to the axis
     * through the midpoints of two opposite sides.
     */
    private int calc_SymmetricForSide_RingCoords(double[] coords,
            DPoint3[] symside_ends, DPoint3 wos_x2, DPoint3 wos_x3,
            DPoint3 ci) {
        int ret;

        int pair_pointindex = numatoms / 2;

        // doSpecial is the value calculateAngle2D gives for point 0 with the two axis ends.
        double doSpecial = DrawingUtil.calculateAngle2D(symside_ends[0],
                wos_x3, wos_x2);

        // Mirror the point order if the first corner angle is acute
        if (Math.abs((Math.PI / 2) - doSpecial) > 0.01D && doSpecial < (Math.PI / 2)) {
            // The swaps pair 1 with 0, then 2 with n−1 and so on, e.g. in a hexagon (1,0), (2,5),
            // (3,4), which mirrors the points across the side axis.
            for (int k = 0; k < pair_pointindex; k++) {
                DPoint3 point4 = symside_ends[k + 1];
                int zi = (k == 0) ? 0 : (numatoms - k);
                symside_ends[k + 1] = symside_ends[zi];
                symside_ends[zi] = point4;
            }
        }

        double[] ds_others_sym = new double[4];
        double[] ds_others_side = new double[4];
        double[] ds_others_opsym = new double[4];
        double[] ds_symmside_otherends = new double[4];

        ds_others_sym[0] = ds_others_opsym[0] = wos_x3.x;
        ds_others_sym[1] = ds_others_opsym[1] = wos_x3.y;
        ds_others_sym[2] = wos_x2.x;
        ds_others_sym[3] = wos_x2.y;
        ds_others_opsym[2] = symside_ends[pair_pointindex + 1].x;
        ds_others_opsym[3] = symside_ends[pair_pointindex + 1].y;
        // dcrot bisects the angle between the axis and the line from wos_x3 to point numatoms/2 +
        // 1.
        double[] dcrot = DrawingUtil.calcAngleBisectingOf2Lines(
                ds_others_sym,
                ds_others_opsym);

        ds_others_side[0] = wos_x2.x;
        ds_others_side[1] = wos_x2.y;
        ds_others_side[2] = symside_ends[0].x;
        ds_others_side[3] = symside_ends[0].y;

        double[] dccenter = DrawingUtil.calcIntersectPointOf2Lines(
                DrawingUtil.calcAngleBisectingOf2Lines(ds_others_side, ds_others_sym), dcrot);

        // Perpendicular of the axis through the bisector intersection
        double pg7 = Math.abs(wos_x3.y - wos_x2.y);
        // The second point lies 10 along x and 10·(x2−x3)/(y3−y2) along y, the negative reciprocal
        // of the axis slope; an axis within 0.001 of horizontal keeps the same x instead.
        ds_symmside_otherends[0] = dccenter[0];
        ds_symmside_otherends[1] = dccenter[1];
        ds_symmside_otherends[2] = (pg7 > 0.001) ? dccenter[0] + 10 : dccenter[0];
        ds_symmside_otherends[3] = (pg7 > 0.001)
                ? dccenter[1] + 10 * (wos_x2.x - wos_x3.x) / (wos_x3.y - wos_x2.y) : (dccenter[1] + 10);
        // dcs is where that perpendicular meets the axis.
        double[] dcs = DrawingUtil.calcIntersectPointOf2Lines(ds_others_sym, ds_symmside_otherends);
        ds_symmside_otherends[0] = dcs[0];
        ds_symmside_otherends[1] = dcs[1];
        // A second line through dcs, perpendicular to side 0-1, is crossed with the side from
        // wos_x2 to point 0 to give dcr.
        pg7 = Math.abs(symside_ends[0].y - symside_ends[1].y);
        ds_symmside_otherends[2] = (pg7 > 0.001) ? (ds_symmside_otherends[0] + 10) : ds_symmside_otherends[0];
        ds_symmside_otherends[3] = (pg7 > 0.001)
                ? (ds_symmside_otherends[1] + 10 * (symside_ends[1].x - symside_ends[0].x) / (symside_ends[0].y - symside_ends[1].y))
                : (ds_symmside_otherends[0] + 10);
        double[] dcr = DrawingUtil.calcIntersectPointOf2Lines(ds_others_side, ds_symmside_otherends);
        double fi1 = ci.distance2D(new DPoint3(dcr[0], dcr[1], 0));
        // Lines start at point 1 and index numatoms/2 − 1 is skipped, so both sides the axis
        // crosses, 0-1 and numatoms/2 to numatoms/2 + 1, are left out.
        double minst = searchMinForLinePtDist(symside_ends, ci, numatoms - 1, pair_pointindex - 1);
        coords[0] = ci.x;
        coords[1] = ci.y;
        coords[3] = fi1 * 0.75;
        coords[4] = minst * 0.75;

        double sd1 = symside_ends[0].distance2D(symside_ends[1]);
        double sd2 =
                symside_ends[pair_pointindex].distance2D(symside_ends[pair_pointindex + 1]);

        double centerbases0 = wos_x2.distance2D(wos_x3);

        // When the axis is shorter than both sides it crosses, the rotation is perpendicular to
        // whichever of those sides is nearer ci; otherwise it points from ci toward wos_x3.
        // coords[2] is not written here.
        if (centerbases0 < sd1 && centerbases0 < sd2) {
            // Try to use symmetric corner rotation
            Line2D.Double newsymms0 = new Line2D.Double(symside_ends[0].x,
                    symside_ends[0].y, symside_ends[1].x, symside_ends[1].y);

            Line2D.Double newsymms1 =
                    new Line2D.Double(symside_ends[pair_pointindex].x,
                    symside_ends[pair_pointindex].y,
                    symside_ends[pair_pointindex + 1].x,
                    symside_ends[pair_pointindex + 1].y);

            double n1 = newsymms0.ptLineDist(ci.x, ci.y);
            double n2 = newsymms1.ptLineDist(ci.x, ci.y);

            if (n1 < n2) {
                coords[5] = symside_ends[0].angle2D(symside_ends[1].x, symside_ends[1].y) + (Math.PI / 2);
            } else {
                coords[5] = symside_ends[pair_pointindex].angle2D(symside_ends[pair_pointindex + 1].x,
                        symside_ends[pair_pointindex + 1].y) + (Math.PI / 2);
            }
        } else {
            coords[5] = ci.angle2D(wos_x3.x, wos_x3.y);
        }

        ret = 1;

        return ret;
    }

    /**
     * Calculates circle coordinates of an even ring symmetric to the axis
     * through two opposite corners.
     */
    private int calc_SymmetricForPoint_RingCoords(double[] coords,
            DPoint3[] sidesymmetricvcoords, DPoint3 wos_x2, DPoint3 wos_x3,
            DPoint3 ci) {
        int ret;
        double coslinecorner;
        int pair_pointindex = numatoms / 2;

        // Values at points 1 and numatoms − 1 are compared; when the second is smaller by more
        // than 0.01 the swaps (1, n−1), (2, n−2) and so on mirror the points, e.g. hexagon (1,5)
        // and (2,4).
        coslinecorner = DrawingUtil.calculateAngle2D(sidesymmetricvcoords[1],
                wos_x3, wos_x2);
        double xi3 =
                DrawingUtil.calculateAngle2D(sidesymmetricvcoords[numatoms - 1], wos_x3,
                wos_x2);
        if (Math.abs(xi3 - coslinecorner) > 0.01D && xi3 < coslinecorner) {

            // Mirror the points around the corner axis
            coslinecorner = xi3;
            for (int k = 0; k < pair_pointindex - 1; k++) {
                DPoint3 point4 = sidesymmetricvcoords[k + 1];
                sidesymmetricvcoords[k + 1] =
                        sidesymmetricvcoords[numatoms - 1 - k];
                sidesymmetricvcoords[numatoms - 1 - k] = point4;
            }
        }
        double cori2 =
                DrawingUtil.calculateAngle2D(sidesymmetricvcoords[pair_pointindex + 1], wos_x2, wos_x3);
        // If the value at point numatoms/2 + 1 is larger by more than 0.01, the axis ends trade
        // places and the array is turned by half a ring, e.g. hexagon swaps (0,3), (1,4), (2,5).
        if (Math.abs(cori2 - coslinecorner) > 0.01D && cori2 > coslinecorner) {
            DPoint3 point5 = wos_x2;
            wos_x2 = wos_x3;
            wos_x3 = point5;
            for (int k = 0; k < pair_pointindex; k++) {
                DPoint3 point4 = sidesymmetricvcoords[k];
                sidesymmetricvcoords[k] =
                        sidesymmetricvcoords[pair_pointindex + k];
                sidesymmetricvcoords[pair_pointindex + k] = point4;
            }
        }

        double[] ds_corner_side = new double[4];
        double[] ds_opcorner_side = new double[4];
        double[] ds_symmside_otherends = new double[4];
        double[] ds_symmside_others_sym = new double[4];

        ds_corner_side[0] = wos_x2.x;
        ds_corner_side[1] = wos_x2.y;
        ds_corner_side[2] = sidesymmetricvcoords[1].x;
        ds_corner_side[3] = sidesymmetricvcoords[1].y;
        ds_opcorner_side[0] = wos_x3.x;
        ds_opcorner_side[1] = wos_x3.y;
        ds_opcorner_side[2] = sidesymmetricvcoords[pair_pointindex + 1].x;
        ds_opcorner_side[3] = sidesymmetricvcoords[pair_pointindex + 1].y;
        // Bisector of the two sides that leave the two axis ends.
        double[] ds_oppositeaxe_symmside_others =
                DrawingUtil.calcAngleBisectingOf2Lines(ds_corner_side, ds_opcorner_side);

        ds_symmside_others_sym[0] = wos_x3.x;
        ds_symmside_others_sym[1] = wos_x3.y;
        ds_symmside_others_sym[2] = wos_x2.x;
        ds_symmside_others_sym[3] = wos_x2.y;

        double[] dcs = DrawingUtil.calcIntersectPointOf2Lines(
                ds_oppositeaxe_symmside_others,
                DrawingUtil.calcAngleBisectingOf2Lines(ds_symmside_others_sym, ds_opcorner_side));

        // Perpendicular of the axis through the bisector intersection
        double pg10 = Math.abs(wos_x3.y - wos_x2.y);
        // Perpendicular built as in calc_SymmetricForSide_RingCoords, first to the axis, then to
        // the side from wos_x2 to point 1.
        ds_symmside_otherends[0] = dcs[0];
        ds_symmside_otherends[1] = dcs[1];
        ds_symmside_otherends[2] = (pg10 > 0.001) ? dcs[0] + 10 : dcs[0];
        ds_symmside_otherends[3] = (pg10 > 0.001)
                ? dcs[1] + 10 * (wos_x2.x - wos_x3.x) / (wos_x3.y - wos_x2.y) : dcs[1] + 10;

        double[] tmpzi2zip = DrawingUtil.calcIntersectPointOf2Lines(
                ds_symmside_others_sym, ds_symmside_otherends);

        ds_symmside_otherends[0] = tmpzi2zip[0];
        ds_symmside_otherends[1] = tmpzi2zip[1];
        pg10 = Math.abs(wos_x2.y - sidesymmetricvcoords[1].y);
        ds_symmside_otherends[2] = (pg10 > 0.001) ? ds_symmside_otherends[0] + 10 : ds_symmside_otherends[0];
        ds_symmside_otherends[3] = (pg10 > 0.001)
                ? ds_symmside_otherends[1] + 10 * (sidesymmetricvcoords[1].x - wos_x2.x) / (wos_x2.y - sidesymmetricvcoords[1].y)
                : ds_symmside_otherends[0] + 10;

        double[] d8 = DrawingUtil.calcIntersectPointOf2Lines(ds_corner_side, ds_symmside_otherends);

        double fi21 = ci.distance(new DPoint3(d8[0], d8[1], 0));
        // linedistnum and the skip index limit the measured sides to those after point 1: a
        // hexagon measures only side 1-2, an octagon sides 1-2 and 2-3.
        double minst = searchMinForLinePtDist(sidesymmetricvcoords, ci,
                numatoms - pair_pointindex - 1, numatoms - pair_pointindex - 2);

        // Center of ring averaged with the axis midpoint
        for (DPoint3 pgi : vcoords) {
            coords[0] += pgi.x;
            coords[1] += pgi.y;
            coords[2] += pgi.z;
        }
        // The sums above start from the caller's values, so coords[0..2] must enter as zero for
        // the mean to come out; x and y are then averaged with ci while z keeps the plain mean.
        coords[0] = coords[0] / numatoms;
        coords[1] = coords[1] / numatoms;
        coords[2] = coords[2] / numatoms;

        coords[0] = (coords[0] + ci.x) / 2;
        coords[1] = (coords[1] + ci.y) / 2;

        // Both radii use 0.6 here, not the 0.75 used elsewhere.
        coords[3] = 0.6 * fi21;
        coords[4] = 0.6 * minst;

        double xi2 = sidesymmetricvcoords[1].distance2D(sidesymmetricvcoords[numatoms - 1]);
        double xi1 = wos_x2.distance2D(wos_x3);

        // If the axis is longer than the distance between points 1 and numatoms − 1 the rotation
        // follows the axis, otherwise it is perpendicular to that pair.
        if (xi1 > xi2) {
            coords[5] = ci.angle2D(wos_x3.x, wos_x3.y);
        } else {
            coords[5] = sidesymmetricvcoords[1].angle2D(sidesymmetricvcoords[numatoms - 1].x, sidesymmetricvcoords[numatoms - 1].y) + (Math.PI / 2);
        }
        ret = 1;

        return ret;
    }

    private int calc_NotSymmetricRing_Coords(double[] coords) {
        // Adds into coords[0..2], so those slots must start at zero; when the odd or even routine
        // failed they still hold the caller's values.
        for (DPoint3 pgi : vcoords) {
            coords[0] += pgi.x;
            coords[1] += pgi.y;
            coords[2] += pgi.z;
        }
        coords[0] = coords[0] / numatoms;
        coords[1] = coords[1] / numatoms;
        coords[2] = coords[2] / numatoms;

        double min_to_dist = Double.MAX_VALUE;

        // Line2D.ptLineDist measures to the infinite line through each side; the smallest distance
        // sets both radii, and coords[5] is left unchanged.
        for (int i0 = 0; i0 < numatoms; ++i0) {
            Line2D.Double ds8 =
                    new Line2D.Double(vcoords.get(i0).x,
                    vcoords.get(i0).y,
                    vcoords.get(getIndexByN(i0 + 1, numatoms)).x,
                    vcoords.get(getIndexByN(i0 + 1, numatoms)).y);
            double distcp = ds8.ptLineDist(coords[0], coords[1]);

            if (distcp < min_to_dist) {
                min_to_dist = distcp;
            }
        }

        // Radii
        coords[3] = min_to_dist * 0.75;
        coords[4] = min_to_dist * 0.75;

        return 1;
    }

    /**
     * calculateRingCoords passes rbs as dmove, the shift used around bold or wedge bonds.
     */
    private int calc_SymmetricRing_Coords(double[] local_coords, double dmove) {
        double orbds = 0;
        double orbis = 0;

        int boldcount = 0;
        MolBond lastbond = visited.get(numatoms - 1);
        boolean wassingle = lastbond.isBold()
                || (lastbond.getFlags() & MolBond.STEREO1_MASK) == MolBond.UP;
        boolean waswedge = false;
        int waswedgecount1 = -1;
        int waswedgecount2 = -1;
        int waswedgetocount = -1;
        // Count consecutive bold or wedge bonds
        for (int i0 = 0; i0 < numatoms; ++i0) {
            DPoint3 vi1 = vcoords.get(i0);
            local_coords[0] += vi1.x;
            local_coords[1] += vi1.y;
            local_coords[2] += vi1.z;
            // Sums of squares so that d1 + e1 below is the mean squared distance of the points
            // from their mean.
            orbds += vi1.x * vi1.x;
            orbis += vi1.y * vi1.y;
            MolBond thisbond2 = visited.get(i0);
            int st2 = thisbond2.getFlags() & MolBond.STEREO1_MASK;
            if (!thisbond2.isBold() && st2 != MolBond.UP) {
                wassingle = false;
                waswedge = false;
            } else {
                ++boldcount;
                if (waswedge) {
                    waswedgetocount = i0;
                } else if (wassingle) {
                    waswedge = true;
                    waswedgecount2 = i0;
                } else {
                    wassingle = true;
                    waswedgecount1 = i0;
                }
            }
        }

        local_coords[0] = local_coords[0] / numatoms;
        local_coords[1] = local_coords[1] / numatoms;
        local_coords[2] = local_coords[2] / numatoms;

        // In a regular ring every point lies at the circumradius R from the mean, so √(d1 + e1) =
        // R and cos(π/n) turns it into the inscribed radius: a hexagon of side 1 gives R = 1, then
        // 0.866, then 0.65 after the 0.75 factor.
        double meanSqX = orbds / numatoms;
        double meanSqY = orbis / numatoms;
        double d1 = meanSqX - local_coords[0] * local_coords[0];
        double e1 = meanSqY - local_coords[1] * local_coords[1];

        // Set radius
        double circumradius_sqr =
                Math.cos(Math.PI / numatoms) * Math.sqrt(d1 + e1) * 0.75;

        // Shrink the circle and move it away from the bold bonds
        if (boldcount > 0) {
            // Any marked bond shrinks the radius by dmove/2; the run tracking above works as in
            // the odd origo routine.
            circumradius_sqr = circumradius_sqr - dmove / 2;
            if (boldcount == 1 || (boldcount == 3 && waswedgetocount > -1)) {
                if (boldcount == 3) {
                    waswedgecount1 = waswedgetocount - 1;
                }
                DPoint3 pca = new DPoint3(local_coords[0], local_coords[1], 0);
                DPoint3 pgmin = vcoords.get(getIndexByN(waswedgecount1 + (numatoms / 2 + 1), numatoms));
                DPoint3 inter1 = vcoords.get(waswedgecount1);
                // Odd rings move away from the marked bond's midpoint and even rings from its
                // first point, in both cases toward the point numatoms/2 + 1 places on.
                if ((numatoms & 1) == 1) {
                    inter1 = new DPoint3((vcoords.get(waswedgecount1).x + vcoords.get(getIndexByN(waswedgecount1 + 1, numatoms)).x) / 2,
                            (vcoords.get(waswedgecount1).y + vcoords.get(getIndexByN(waswedgecount1 + 1, numatoms)).y) / 2, 0);
                }

                movePointByVector(pca, pgmin, inter1, dmove, true, false);
                local_coords[0] = pca.x;
                local_coords[1] = pca.y;
            } else if (boldcount == 2 && waswedgecount2 > -1) {
                DPoint3 pca = new DPoint3(local_coords[0], local_coords[1], 0);
                DPoint3 pgmin = vcoords.get(getIndexByN(waswedgecount2 + (numatoms / 2), numatoms));
                // For odd rings the target is the midpoint of the two points opposite the shared
                // point, for even rings that single opposite point.
                if ((numatoms & 1) == 1) {
                    DPoint3 vi2 = vcoords.get(getIndexByN(waswedgecount2 + (numatoms / 2), numatoms));
                    DPoint3 pg2 = vcoords.get(getIndexByN(waswedgecount2 + (numatoms / 2 + 1), numatoms));
                    pgmin = new DPoint3((vi2.x + pg2.x) / 2, (vi2.y + pg2.y) / 2, 0);
                }

                movePointByVector(pca, pgmin, vcoords.get(waswedgecount2), dmove, true, false);
                local_coords[0] = pca.x;
                local_coords[1] = pca.y;
            }
        }

        local_coords[3] = circumradius_sqr;
        local_coords[4] = circumradius_sqr;

        return 1;
    }

    /**
     * Moves the point by a quarter of the given distance along the direction
     * from dpg5 to dpg4 (or back, depending on the flags).
     */
    public void movePointByVector(DPoint3 finalpoint, DPoint3 dpg4,
            DPoint3 dpg5, double dmove,
            boolean move2, boolean move3) {
        // Changes finalpoint in place; when move2 and move3 are equal it stays unchanged.
        double tpa = dpg4.x - dpg5.x;
        double tpb = dpg4.y - dpg5.y;
        // wdist scales the vector so the step is dmove/4: dmove 8 with points 40 apart gives wdist
        // 0.05 and a step of 2; coincident points make the length 0 and the step infinite.
        double wdist = dmove / (4 * Math.sqrt(tpa * tpa + tpb * tpb));

        if (move2 && !move3) {
            finalpoint.x = (finalpoint.x + wdist * tpa);
            finalpoint.y = (finalpoint.y + wdist * tpb);
        } else if (move3 && !move2) {
            finalpoint.x = (finalpoint.x - wdist * tpa);
            finalpoint.y = (finalpoint.y - wdist * tpb);
        }
    }

    /**
     * Calculates the minimal distance of the point from the ring lines, skipping
     * the line with the given index
     */
    private double searchMinForLinePtDist(DPoint3[] searchmin, DPoint3 specm,
            int linedistnum, int specindex) {
        // Measures lines from point 1 + k to point 2 + k, wrapped by linedistnum + 1, skipping
        // index specindex; with no line measured the result stays Double.MAX_VALUE.
        double st2 = Double.MAX_VALUE;

        for (int k = 0; k < linedistnum; ++k) {
            if (k != specindex) {
                double d2 =
                        new Line2D.Double(searchmin[1 + k].x, searchmin[1 + k].y,
                        searchmin[getIndexByN(2 + k, linedistnum + 1)].x,
                        searchmin[getIndexByN(2 + k, linedistnum + 1)].y).ptLineDist(specm.x, specm.y);
                if (d2 < st2) {
                    st2 = d2;
                }
            }
        }
        return st2;
    }

    /**
     * Calculates the minimal distance of the point from the ring lines
     */
    private double searchMinForLinePtDist(DPoint3[] searchmin, DPoint3 specm,
            int linedistnum) {
        double st2 = Double.MAX_VALUE;

        // Same as the four-argument version, without a skipped line.
        for (int k = 0; k < linedistnum; ++k) {
            double d2 =
                    new Line2D.Double(searchmin[1 + k].x, searchmin[1 + k].y,
                    searchmin[getIndexByN(2 + k, linedistnum + 1)].x,
                    searchmin[getIndexByN(2 + k, linedistnum + 1)].y).ptLineDist(specm.x, specm.y);
            if (d2 < st2) {
                st2 = d2;
            }
        }
        return st2;
    }

    /**
     * Wraps an index that is at most one length out of range into the range
     * of an array of the given length
     */
    private static int getIndexByN(int index, int counti) {
        // Corrects only one length: (7, 6) gives 1 and (−1, 6) gives 5, but (13, 6) gives 7, still
        // out of range, so callers must stay within one length.
        return (index < counti && index >= 0) ? index : ((index >= counti) ? index - counti : index + counti);
    }
}
