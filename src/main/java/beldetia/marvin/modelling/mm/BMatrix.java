/*
 * Builds a force field over a molecule and sorts its bond, angle, dihedral and inversion
 * components into four typed arrays, which the getters cast back to the nested types defined here.
 * Every nested component has an empty calc_E_dE body. getBMatrixRow clears the inherited gradient
 * array, runs calcFF, and copies the three entries at each atom's getPos() offset into a
 * per-component buffer, atoms in order. The constructor fills the typed arrays once after init(m),
 * and calcBondGeom refreshes every bond by flushing it and recomputing its geometry.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * Force field whose bond, angle, dihedral and inversion components
 * provide the rows of the B matrix (the gradients of the internal
 * coordinates with respect to the cartesian coordinates).
 * @see beldetia.marvin.modelling.mm.CXNForceField
 */
public class BMatrix extends CXNForceField {
    /**
     * Implemented by every nested component below; getBMatrixRow returns that component's gradient
     * entries laid out three per atom, atoms in the order the component lists them.
     */
    public static interface InternalCoordinate {
        public double[] getBMatrixRow();
    }
    public class BMatrixBond extends FFBond implements InternalCoordinate {

        /**
         * Empty override, so this class does nothing in the calc_E_dE step; the other nested
         * components do the same.
         */
        @Override
        protected void calc_E_dE() {
            return;
        }
        @Override
        public double[] getBMatrixRow() {
            // Clearing gradient first means the row copied below holds only what this calcFF call
            // writes, not values left over from an earlier call.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            calcFF();
            // arrayCopy reads the three entries starting at the atom's getPos() offset; the first
            // atom fills slots 0 to 2 and the second fills slots 3 to 5.
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
            // The same buffer is returned on every call and overwritten by the next one, so a
            // caller that keeps rows must copy them.
            return bMatrixComponent;
        }
        /**
         * Two atoms times three coordinates; the angle, dihedral and inversion buffers below are
         * sized 9 and 12 the same way.
         */
        double[] bMatrixComponent = new double[6];
        public BMatrixBond(FFAtom a1, FFAtom a2, int level) {
            // The bond type given to createFFBond is not passed on; 1 is always passed to the
            // superclass instead.
            super(a1, a2,  1, level);
        }
    }

    public class BMatrixAngle extends FFAngle implements InternalCoordinate {

        @Override
        protected void calc_E_dE() {
            return;
        }
        double[] bMatrixComponent = new double[9];
        public BMatrixAngle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1, b2);
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            calcFF();
            // Atoms one, two and three fill slots 0-2, 3-5 and 6-8.
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            return bMatrixComponent;
        }

        @Override
        public double getEqulibriumAngle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }


    }

    public class BMatrixDihedral extends FFDihedral implements InternalCoordinate {

        @Override
        protected void calc_E_dE() {
            return;
        }
        double[] bMatrixComponent = new double[12];
        public BMatrixDihedral(FFAngle a1, FFAngle a2) throws FFComponentException {
            super(a1, a2);
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            calcFF();
            // Four atoms give twelve slots, atom n filling slots 3(n-1) through 3n-1.
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            return bMatrixComponent;
        }
    }

    public class BMatrixInversion extends FFInversion implements InternalCoordinate {

        @Override
        protected void calc_E_dE() {
            return;
        }
        double[] bMatrixComponent = new double[12];
        public BMatrixInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            return bMatrixComponent;
        }
        
    }
    public class BMatrixLongRange extends FFVector implements InternalCoordinate {

        @Override
        protected void calc_E_dE() {
            return;
        }
        double[] bMatrixComponent = new double[6];
        public BMatrixLongRange() {
            super();
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
           return bMatrixComponent;
        }
    }

    public BMatrix(Molecule m) {
        // The superclass is given null, and wishDerivates is already true by the time init(m)
        // runs.
        super(null);
        wishDerivates = true;
        init(m);
        int nbonds = 0;
        int nangles = 0;
        int ndih = 0;
        int nino = 0;
        // This first pass only counts, so each typed array can be allocated at its exact size; an
        // item is counted under the first of the four types it matches, and items matching none
        // are skipped.
        for (int i = 0; i < ffComp.size(); i++) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                nbonds++;
            } else if (o instanceof FFAngle) {
                nangles++;
            } else if (o instanceof FFDihedral) {
                ndih++;
            } else if (o instanceof FFInversion) {
                nino++;
            }
        }
        bonds = new FFBond[nbonds];
        angles = new FFAngle[nangles];
        dihs = new FFDihedral[ndih];
        inv = new FFInversion[nino];
        int bnparam = 0;
        int anparam = 0;
        int dnparam = 0;
        int ifparam = 0;
        // The second pass tests in the same order as the first, so each counter ends equal to its
        // array's length; for example, three bonds and two angles in ffComp give bonds of length 3
        // and angles of length 2.
        for (int i = 0; i < ffComp.size(); i++) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                bonds[bnparam++] = (FFBond) ffComp.get(i);
            } else if (o instanceof FFAngle) {
                FFAngle a = (FFAngle) ffComp.get(i);
                angles[anparam++] = a;
            } else if (o instanceof FFDihedral) {
                dihs[dnparam++] = (FFDihedral) ffComp.get(i);
            } else if (o instanceof FFInversion) {
                FFInversion ino = (FFInversion) ffComp.get(i);
                inv[ifparam++] = ino;
            }
        }
    }

    /**
     * Filled once by the constructor in ffComp order, then read by the getters and by
     * calcBondGeom.
     */
    FFBond[] bonds;
    FFAngle[] angles;
    FFInversion[] inv;
    FFDihedral[] dihs;

    @Override
    protected FFAtom createFFAtom(int i) {
        return new FFAtom(i);
    }

    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int t, int level) {
        return new BMatrixBond(a1, a2, level);
    }

    @Override
    protected FFVector createFFLongRange() {
        return new BMatrixLongRange();
    }

    /**
     * Rejects every atom pair, so no van der Waals pair passes this check.
     */
    @Override
    protected boolean isAcceptableVdw(int ind1, int ind2) {
        return false;
    }
    
    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        return new BMatrixAngle(b1, b2);
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws  FFComponentException{
        return new BMatrixDihedral(a1, a2);
    }

    /**
     * Empty override: no factor is computed for any dihedral.
     */
    @Override
    protected void calcFactorForDihedral(FFDihedral d) {
        return;
    }

    @Override
    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException{
        return new BMatrixInversion(a1, a2, a3);
    }

    /**
     * Copies from[frompos..frompos+n-1] into to[topos..topos+n-1]; for example, frompos 6, topos 3
     * and n 3 copy from[6..8] into to[3..5].
     */
    private static void arrayCopy(double[] from, double[] to, int frompos, int topos, int n) {
        for (int i = 0; i < n; i++) {
            to[i + topos] = from[i + frompos];
        }
    }
    /**
     * a new array is created each time when this method called
     * @return bond angle
     */
    public BMatrixAngle[] getAngles() {
        BMatrixAngle[] ret = new BMatrixAngle[angles.length];
        for (int i = 0; i < ret.length ;i ++) {
            // Each angle is flushed before it is handed out; the cast succeeds only for angles
            // made by createFFAngle, and any other FFAngle would throw ClassCastException.
            angles[i].flush();
            ret[i] = (BMatrixAngle) angles[i];
        }
        return ret;
    }

    /**
     * a new array is created each time when this method called
     * @return bonds
     */
    public BMatrixBond[] getBonds() {
        // The array is new, but its elements are the same bond objects this force field holds.
        BMatrixBond[] ret = new BMatrixBond[bonds.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (BMatrixBond) bonds[i];
        }
        return ret;
    }

    /**
     * a new array is created each time when this method called
     * @return dihedral angles
     */
    public BMatrixDihedral[] getDihedrals() {
        BMatrixDihedral[] ret = new BMatrixDihedral[dihs.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (BMatrixDihedral) dihs[i];
        }
        return ret;
    }

    /**
     * a new array is created each time when this method called
     * @return inversion angles
     */
    public BMatrixInversion[] getInversions() {
        BMatrixInversion[] ret = new BMatrixInversion[inv.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (BMatrixInversion) inv[i];
        }
        return ret;
    }

    public BMatrixLongRange[] getLongRange() {
        throw new UnsupportedOperationException("Not yet implemeted");
    }
    /**
     * calculates the geometry of all bonds
     */
    public void calcBondGeom() {
        // flush runs before calcGeom for each bond, in the order of the bonds array.
        for (int i = 0; i < bonds.length; i++) {
            FFBond b = bonds[i];
            b.flush();
            b.calcGeom();
        }
    }

    @Override
    public double getEqulibriumBondLength(int i, int j) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Gives weight 0 for every index pair.
     */
    protected double vdwWeightOf(int index, int index0) {
        return 0;
    }
}
