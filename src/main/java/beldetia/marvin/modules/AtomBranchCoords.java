package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class AtomBranchCoords implements CallbackIface {

    /**
     * "branch2d" expects {MolAtom, Double} and returns one point in the atom's plane; "branch3d"
     * expects {MolAtom, Double} or {MolAtom, Double, Integer} and returns one point or an array of
     * points. Any other name gives null.
     */
    @Override
    public Object callback(String name, Object val) {
        if (name.equals("branch2d")) {
            Object[] in = (Object[]) val;
            final MolAtom aFrom = (MolAtom)in[0];
            final double length = ((Double)in[1]).doubleValue();
            final double[] p = branchAngles2d(aFrom, 1);
            // For one branch this is a plus one step, so it is the first of the equally spaced
            // angles after the reference bond angle.
            final double angle = p[0] + p[1];
            return new DPoint3(aFrom.getX() + length*Math.cos(angle),
                               aFrom.getY() + length*Math.sin(angle),
                               aFrom.getZ());
        }
        if (name.equals("branch3d")) {
            Object[] in = (Object[]) val;
            final MolAtom aFrom = (MolAtom)in[0];
            final double len = ((Double)in[1]).doubleValue();
            return (in.length == 2) ?
                branchCoords3d(aFrom, 1, len)[0] : branchCoords3d(aFrom, ((Integer)in[2]).intValue(), len);
        }
        return null;
    }

    
    /**
     * Calculates how to branch from the given atom so as to put
     * <i>nbranch</i> new branches at equal angles.
     * This method guesses an angle <tt>a</tt> at which the first branch point
     * is placed and gives an angle <tt>d</tt> which is the position of the next
     * branch point minus <tt>a</tt>.
     * @param   aFrom   atom of the branch
     * @param   nbranch number of branches to be made
     * @return an array <tt>[a,d]</tt> where <tt>a</tt> is the initial angle
     *      and <tt>d</tt> is the difference angle
     */
    static double[] branchAngles2d(MolAtom aFrom, int nbranch) {
        double a = 0, d = 0;
        int n = aFrom.getBondCount();
        if (n == 0)
            d = 2.0*Math.PI/nbranch;
        else {
            double angle = 0;
            MolBond bond = aFrom.getBond(0);
            MolAtom a2 = bond.getOtherAtom(aFrom);
            // Bonds shorter than 0.00005 give no usable direction, so the reference angle stays 0.
            if (bond.getLength() >= 0.00005)
                angle = Math.atan2(a2.getY()-aFrom.getY(), a2.getX()-aFrom.getX());
            if (n == 1) {
                a = angle;
                // With one bond, the full circle is shared by the old bond and the new branches;
                // one branch gives d = pi, the opposite side.
                d = 2.0*Math.PI/(nbranch+1);
            }
            else {
                double[] p = DrawingUtil.getLargestBondAngle2D(aFrom);
                a = p[0];
                // With two or more bonds, the branches split the largest free angle, so one branch
                // lands on its bisector.
                d = p[1]/(nbranch+1);
            }
        }
        return new double[] {a, d};
    }


    /**
     * Calculates the positions of the new branches in 3D.
     * It puts the branches onto the vertex of a regular polyhedron.
     * @param aFrom     atom in which branches are drawn
     * @param nbranch   number of branches to be drawn
     * @param len       branch length (3D)
     * @return array of new atom positions in atom orders
     */
    static DPoint3[] branchCoords3d(MolAtom aFrom, int nbranch, double len) {
        int i;
        int n = aFrom.getBondCount();
        DPoint3[] pt = new DPoint3[nbranch];

        // Every point starts at the atom's location; cases not handled below, such as four or more
        // bonds, return all points on the atom.
        for (i=0; i<nbranch; i++)
            pt[i] = aFrom.getLocation();

        if (n == 0)
            branchFromSingleAtom3d(aFrom, pt, nbranch, len);
        else if (n== 1)
            branchFromOneBonded3d(aFrom, pt, nbranch, len);

        /* heteropolar compounds usually have smaller valence angles
           than calculated here. (~109 degree for nitrogen)
           but code it maybe troublesome */

        /**
         * find the "bisect" on the axis orthogonal to the almost linear bend of the two bonds
         * e.g. ammine, water
         * simply revert the vectors from this atom to the existing ones. it's the "bisect"!
         */
        else if (n == 2 && nbranch == 2) {
            doubleBranchFromTwoBonded3d(aFrom, pt, len);
        }
        else if ((n == 2 || n == 3) && nbranch == 1) {
            singleBranch3d(aFrom, pt, len);
        }
        return pt;
    }

    private static void branchFromSingleAtom3d(MolAtom aFrom, DPoint3[] pt, int nbranch, double len) {
        pt[0].y = pt[0].y + len;
        if(nbranch == 2) {
            pt[1].y = pt[1].y - len;
        } else if (nbranch == 3) {
            // sqrt(0.75) = sin 60 degrees, so three branches sit 120 degrees apart in the xy
            // plane, each at distance len.
            double x = len*Math.sqrt(0.75);
            pt[1].x = pt[1].x - x;
            pt[2].x = pt[2].x + x;
            pt[1].y = pt[2].y = aFrom.getY() - len/2;
        } else if (nbranch==4) {
            // Tetrahedral layout: one branch along +y, the others at y - len/3 and horizontal
            // offset sqrt(8/9)*len, 120 degrees apart in the xz plane.
            double x = len*Math.sqrt(2./3.);
            pt[1].z = pt[1].z + len*Math.sqrt(8./9.);
            pt[2].z = pt[2].z - len*Math.sqrt(2./9.);
            pt[3].z = pt[3].z - len*Math.sqrt(2./9.);
            pt[2].x = pt[2].x - x;
            pt[3].x = pt[3].x + x;
            pt[1].y = pt[2].y = pt[3].y = aFrom.getY() - len/3;
        }
    }

    private static void branchFromOneBonded3d(MolAtom aFrom, DPoint3[] pt, int nbranch, double len) {
        /*
         * bonded longer atom, with 1 attachement
         * use tetraeder geometry (120)
         */
        MolAtom aParent = aFrom.getLigand(0);
        DPoint3 v = aFrom.getLocation();
        v.x = v.x - aParent.getX();
        v.y = v.y - aParent.getY();
        v.z = v.z - aParent.getZ();
        DPoint3 v1 = new DPoint3();
        DPoint3 v2 = new DPoint3();
        // mkOrth normalizes v, so v becomes the unit direction from the parent, and v1 and v2 are
        // unit vectors perpendicular to it.
        mkOrth(v,v1,v2);

        // One branch continues straight away from the parent, giving a linear arrangement.
        if (nbranch == 1) {
            pt[0].x = pt[0].x + v.x * len;
            pt[0].y = pt[0].y + v.y * len;
            pt[0].z = pt[0].z + v.z * len;
        }
        else if (nbranch == 2) {
            // cos 60 = 0.5 and sin 60 = sqrt(0.75), so each branch makes 120 degrees with the
            // parent bond and 120 degrees with the other branch.
            double lam = 0.5*len;			// tetrahedron based
            double lam2 = Math.sqrt(0.75)*len;
            double px = aFrom.getX()+lam*v.x;
            double py = aFrom.getY()+lam*v.y;
            double pz = aFrom.getZ()+lam*v.z;
            pt[0].x = px - lam2*v1.x;
            pt[0].y = py - lam2*v1.y;
            pt[0].z = pz - lam2*v1.z;

            pt[1].x = px + lam2*v1.x;
            pt[1].y = py + lam2*v1.y;
            pt[1].z = pz + lam2*v1.z;
        }
        else if (nbranch == 3) {
            // Tetrahedral: each branch has a component of len/3 along v, the parent bond makes
            // 109.5 degrees with it, and the perpendicular part sqrt(8/9)*len is split into three
            // directions 120 degrees apart.
            double lam = len/3;
            double px = aFrom.getX()+lam*v.x;
            double py = aFrom.getY()+lam*v.y;
            double pz = aFrom.getZ()+lam*v.z;
            lam = Math.sqrt(8./9.)*len;
            pt[0].x = px + lam*v2.x;
            pt[0].y = py + lam*v2.y;
            pt[0].z = pz + lam*v2.z;

            px = px - lam*v2.x/2;
            py = py - lam*v2.y/2;
            pz = pz - lam*v2.z/2;
            lam = Math.sqrt(2./3.)*len;

            pt[1].x = px - lam*v1.x;
            pt[1].y = py - lam*v1.y;
            pt[1].z = pz - lam*v1.z;
            pt[2].x = px + lam*v1.x;
            pt[2].y = py + lam*v1.y;
            pt[2].z = pz + lam*v1.z;
        }
    }

    private static void doubleBranchFromTwoBonded3d(MolAtom aFrom, DPoint3[] pt, double len) {
        DPoint3 vbisect = new DPoint3();
        DPoint3 vnorm = new DPoint3();
        DPoint3 vtmp = new DPoint3();
        MolAtom a1 = aFrom.getLigand(0);
        MolAtom a2 = aFrom.getLigand(1);

        // The sum of the two vectors pointing away from the ligands gives the bisector opposite
        // the existing bonds.
        vbisect.x = 2*aFrom.getX() - a1.getX() - a2.getX();
        vbisect.y = 2*aFrom.getY() - a1.getY() - a2.getY();
        vbisect.z = 2*aFrom.getZ() - a1.getZ() - a2.getZ();

        double si = Math.sqrt(sqr(vbisect.x)+sqr(vbisect.y)+sqr(vbisect.z));
        // A near-zero bisector means the two bonds are collinear, so the branches go along a
        // perpendicular of the bond axis instead.
        if (si < 0.00005) {
            vbisect.x = aFrom.getX() - a1.getX();
            vbisect.y = aFrom.getY() - a1.getY();
            vbisect.z = aFrom.getZ() - a1.getZ();
            mkOrth(vbisect, vnorm, vtmp);
            pt[0].x = pt[0].x - len*vnorm.x;
            pt[0].y = pt[0].y - len*vnorm.y;
            pt[0].z = pt[0].z - len*vnorm.z;
            pt[1].x = pt[1].x + len*vnorm.x;
            pt[1].y = pt[1].y + len*vnorm.y;
            pt[1].z = pt[1].z + len*vnorm.z;
            return;
        }
        DPoint3 perp = new DPoint3();
        vbisect.x = vbisect.x/si;
        vbisect.y = vbisect.y/si;
        vbisect.z = vbisect.z/si;
        // The cross product of the two bond vectors is normal to their plane; the new branches are
        // spread along it.
        vnorm.x = (a1.getY() - aFrom.getY())*(a2.getZ() - aFrom.getZ())
            - (a1.getZ() - aFrom.getZ())*(a2.getY() - aFrom.getY());
        vnorm.y = (a1.getZ() - aFrom.getZ())*(a2.getX() - aFrom.getX())
            - (a1.getX() - aFrom.getX())*(a2.getZ() - aFrom.getZ());
        vnorm.z = (a1.getX() - aFrom.getX())*(a2.getY() - aFrom.getY())
            - (a1.getY() - aFrom.getY())*(a2.getX() - aFrom.getX());
        mkOrth(vnorm,vtmp,perp);				// normalizes vnorm

        double lam = len*Math.sqrt(0.75);			// tetrahedron based
        // Each branch has a component of len/2 along the bisector and sqrt(0.75)*len along the
        // normal, so the new branches are 120 degrees apart.
        double px = aFrom.getX() + (len/2)*vbisect.x;
        double py = aFrom.getY() + (len/2)*vbisect.y;
        double pz = aFrom.getZ() + (len/2)*vbisect.z;

        pt[0].x = px - lam*vnorm.x;
        pt[0].y = py - lam*vnorm.y;
        pt[0].z = pz - lam*vnorm.z;

        pt[1].x = px + lam*vnorm.x;
        pt[1].y = py + lam*vnorm.y;
        pt[1].z = pz + lam*vnorm.z;
    }

    private static void singleBranch3d(MolAtom aFrom, DPoint3[] pt, double len) {
        int i;
        int n = aFrom.getBondCount();
        DPoint3 vi = new DPoint3();
        DPoint3 vn = new DPoint3();
        DPoint3 vtmp = new DPoint3();

        /* bisect of unit vectors of bonds */
        vi.x = 0;vi.y = 0;vi.z = 0;
        // The sum of the vectors pointing away from each ligand; the new branch goes along it.
        for (i = 0; i< n; i++) {
            MolAtom ai = aFrom.getLigand(i);
            vi.x = vi.x + (aFrom.getX() - ai.getX());
            vi.y = vi.y + (aFrom.getY() - ai.getY());
            vi.z = vi.z + (aFrom.getZ() - ai.getZ());
        }
        MolAtom a1 = aFrom.getLigand(0);
        MolAtom a2 = aFrom.getLigand(1);
        double lam = Math.sqrt(sqr(vi.x)+sqr(vi.y)+sqr(vi.z));
        if (lam > 0.00005) {			// vi is not a null vector
            vi.x = vi.x/lam;
            vi.y = vi.y/lam;
            vi.z = vi.z/lam;
        }
        else if (n == 3) {
            vi.x = ((a1.getY() - aFrom.getY())*(a2.getZ() - aFrom.getZ())
                    - (a1.getZ() - aFrom.getZ())*(a2.getY() - aFrom.getY()));
            vi.y = ((a1.getZ() - aFrom.getZ())*(a2.getX() - aFrom.getX())
                    - (a1.getX() - aFrom.getX())*(a2.getZ() - aFrom.getZ()));
            vi.z = ((a1.getX() - aFrom.getX())*(a2.getY() - aFrom.getY())
                    - (a1.getY() - aFrom.getY())*(a2.getX() - aFrom.getX()));
            lam = Math.sqrt(sqr(vi.x)+sqr(vi.y)+sqr(vi.z));
            if (lam >= 0.00005) {
                vi.x = vi.x/lam;
                vi.y = vi.y/lam;
                vi.z = vi.z/lam;
            }
        }
        // If there is still no direction, for example with two opposed bonds, a vector
        // perpendicular to the first bond is used.
        if (lam < 0.00005) {
            vi.x = aFrom.getX() - a1.getX();
            vi.y = aFrom.getY() - a1.getY();
            vi.z = aFrom.getZ() - a1.getZ();
            mkOrth(vi,vn,vtmp);
            vi.x = vn.x;
            vi.y = vn.y;
            vi.z = vn.z;
        }
        // This only normalizes vi; vn and vtmp are not used afterwards.
        mkOrth(vi, vn, vtmp);
        pt[0].x = aFrom.getX() + len*vi.x;
        pt[0].y = aFrom.getY() + len*vi.y;
        pt[0].z = aFrom.getZ() + len*vi.z;
    }

    /**
     * Normalizes <code>v</code> (replacing a null vector with the x unit vector)
     * and fills <code>u1</code> and <code>u2</code> with unit vectors
     * orthogonal to <code>v</code> and to each other.
     * @param v an input vector, normalized in place
     * @param u1 an output unit vector orthogonal to <code>v</code>
     * @param u2 an output vector, the cross product of <code>v</code> and <code>u1</code>
     */
    private static void mkOrth(DPoint3 v, DPoint3 u1, DPoint3 u2) {
        double l = Math.sqrt(sqr(v.x)+sqr(v.y)+sqr(v.z));
        if (l < 0.00005) {
            v.x = 1;
            v.y = 0;
            v.z = 0;
        }
        else {
            v.x /= l;
            v.y /= l;
            v.z /= l;
        }
        // The axis for u1 is chosen so that the divisor l stays at least about sqrt(0.5), which
        // prevents division by almost zero.
        if (sqr(v.x)+sqr(v.y) > 0.5) {
            l = Math.sqrt(sqr(v.x)+sqr(v.y));
            u1.x = -v.y/l;
            u1.y = v.x/l;
            u1.z = 0;
        }
        else {
            l = Math.sqrt(sqr(v.x)+sqr(v.z));
            u1.x = -v.z/l;
            u1.y = 0;
            u1.z = v.x/l;
        }
        u2.x = (v.y * u1.z) - (v.z * u1.y);
        u2.y = (v.z * u1.x) - (v.x * u1.z);
        u2.z = (v.x * u1.y) - (v.y * u1.x);
    }

    /*
     * Returns the square of a number.
     *
     * @param a a number
     * @return <tt>a*a</tt>.
     */
    private static double sqr( double a ) { return (a*a); }
}
