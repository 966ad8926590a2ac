/*
 * Computes internal coordinates of a set of atoms from a flat Cartesian array, where atom k
 * occupies entries 3k to 3k+2, together with each coordinate's B-matrix row: the derivatives of
 * the value with respect to the positions of the coordinate's own atoms. Each nested class extends
 * InternalCoordinate and keeps its atom list and a reusable BMatrixLine whose element array holds
 * three entries per listed atom, in list order. Every getValue or getBMatrixLine call recomputes
 * from the current coordinates. The Cartesian component, bond length, angle, cosine, dihedral and
 * out-of-plane classes build on the static vector helpers. The improper dihedral, the two linear
 * bends and the general combination build simple components on the same coordinate array, and form
 * their value and row as weighted sums, remapping each component row into their own atom order.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.Vector;

/**
 * Static holder: the integer type codes below are passed to setType of the nested classes, and the
 * vector helpers work on 3-element arrays or on atom triples inside the flat coordinate array.
 */
public class Internals {

    public static final int    INTERNALTYPE_CARTESIAN           = 0;
    /**
     * The Cartesian component codes sit 17, 18 and 19 above INTERNALTYPE_CARTESIAN, so subtracting
     * INTERNALTYPE_CARTESIAN_X from a type yields the component index 0 (x), 1 (y) or 2 (z); they
     * stay clear of the codes 1 to 10.
     */
    public static final int    INTERNALTYPE_CARTESIAN_X         = INTERNALTYPE_CARTESIAN+17;
    public static final int    INTERNALTYPE_CARTESIAN_Y         = INTERNALTYPE_CARTESIAN+18;
    public static final int    INTERNALTYPE_CARTESIAN_Z         = INTERNALTYPE_CARTESIAN+19;
    public static final int    INTERNALTYPE_BONDLENGTH          = 1;
    public static final int    INTERNALTYPE_BONDANGLE           = 2;
    public static final int    INTERNALTYPE_DIHEDRAL            = 3;
    public static final int    INTERNALTYPE_OUTOFPLANE          = 4;
    public static final int    INTERNALTYPE_IMPROPERDIHEDRAL    = 5;
    public static final int    INTERNALTYPE_COSANGLE            = 6; // cos of a 3 atom angle


    /** implements linear combined internal coordinates (ideally consisting of simple internals) */
    public static final int    INTERNALTYPE_COMBINED            = 8;
    /** implements a simple LinearBend I coordinate */
    public static final int    INTERNALTYPE_LINEARBEND_I        = 9;
    /** implements a simple LinearBend II coordinate */
    public static final int    INTERNALTYPE_LINEARBEND_II       = 10;




    /**
     * Writes into ret the triple of bottomIndex minus the triple of topIndex, read at offsets
     * index*3, so the vector points from the top atom to the bottom atom; InternalCosAngle relies
     * on bondVector(i1,i0) being a = r0 - r1. ret needs at least three entries.
     */
    public static double[] bondVector( int topIndex, int bottomIndex, double[] coords, double[] ret) {
        return JLinAlg.vectSubtract(3, coords, bottomIndex*3, coords, topIndex*3, ret, 0);
    }
    /**
     * Same vector scaled to length 1; when both atoms coincide the length is 0, the scaling is
     * skipped and a zero vector comes back instead of NaN entries.
     */
    public static double[] unitBondVector( int topIndex, int bottomIndex, double[] coords, double[] ret) {
        ret = bondVector(topIndex,bottomIndex,coords,ret);
        double R = JLinAlg.VLength(ret);
        if(R>0) {
            ret = JLinAlg.VectScale(ret, 1.0/R, ret);
        }
    return ret;
    }


    /** basic math: vector crossproduct */
    public static double[] crossProduct(double[] a, double[] b, double[] ret) {
        // Components are stored into ret while a and b are still being read (ret[0] is written
        // before a[0] is read for ret[1]), so ret must be a different array from both a and b.
        ret[0] = ((a[1] * b[2]) - (a[2] * b[1]));
        ret[1] = ((a[2] * b[0]) - (a[0] * b[2]));
        ret[2] = ((a[0] * b[1]) - (a[1] * b[0]));
        return ret;
    }
    /**
     * Unit normal to a and b; for parallel or zero vectors the product has length 0, scaling is
     * skipped and the zero vector is returned. The same aliasing rule as crossProduct applies.
     */
    public static double[] unitCrossProduct(double[] a, double[] b, double[] ret) {
        ret = crossProduct(a,b,ret);
        double R = JLinAlg.VLength(ret);
        if(R>0) {
            ret = JLinAlg.VectScale(ret, 1.0/R, ret);
        }
    return ret;
    }





/** a single cartesian component (x, y or z) of one atom */
    public static class InternalCartesian extends InternalCoordinate {


        /**
         * Creates the generic INTERNALTYPE_CARTESIAN kind by calling super.setType directly, which
         * bypasses the X/Y/Z check of this class's setType; fillBMatrixLine throws for such an
         * instance until a component type is set.
         */
        protected InternalCartesian(double[] coords , int[] atoms) {
            super(coords,atoms);
            super.setType(INTERNALTYPE_CARTESIAN);
            bMatLine = new BMatrixLine(atoms,new double[3]);
        }

        /**
         * Public form for the single atom a: the atom list is just a, the row has three entries,
         * and type must be INTERNALTYPE_CARTESIAN_X, _Y or _Z, otherwise setType throws.
         */
        public InternalCartesian(double[] coords,int a,int type) {

            super(coords,null);
            int[] x = {a};
            setIndeces(x);
            setType(type);
            bMatLine = new BMatrixLine(x,new double[3]);
        }



        /**
         * Accepts only the three component codes; anything else, including INTERNALTYPE_CARTESIAN
         * itself, raises UnsupportedOperationException before the type is stored.
         */
        public void setType(int type) {
            switch(type) {
                case  INTERNALTYPE_CARTESIAN_X: break;

                case  INTERNALTYPE_CARTESIAN_Y: break;

                case  INTERNALTYPE_CARTESIAN_Z: break;

                default: throw new UnsupportedOperationException("Invalid coordinate type.");

            }
            super.setType(type);
        }


/** Fills in the B matrix row with 1 at the h'th element, 0 otherwise */
        public double[] fillBMatrixLine(double[] theRow)  {
            // The generic Cartesian type names no single component, so there is no row to fill.
            if(getType()==INTERNALTYPE_CARTESIAN) {
                throw new UnsupportedOperationException("Invalid coordinate type");
            }
            // Example: type INTERNALTYPE_CARTESIAN_Y (18) gives h = 1, so a three-entry row
            // becomes [0, 1, 0]; the coordinate moves one-to-one with the atom's y and ignores x
            // and z.
            int h = getType()-INTERNALTYPE_CARTESIAN_X;

            // Every entry is zeroed so nothing from an earlier call survives; entries past index 2
            // of a longer row are zeroed too.
            for(int i=0; i<theRow.length; i++) {
                theRow[i] = 0.0;
                if(i==h) {
                    theRow[h] = 1.0;
                }

            }
            return theRow;
        }

        // returns the selected cartesian component of the atom
        public double getValue() {
            int h = getType()-INTERNALTYPE_CARTESIAN_X;
            // Reads entry h of the atom's triple; for atom 4 and type Z the index is 4*3+2 = 14.
            return getCartesianCoordinates()[getAtomIndeces()[0]*3+h];
        }

        /**
         * Refreshes the cached row in place and returns the same BMatrixLine object each time, so
         * a result held from an earlier call is overwritten.
         */
        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }




    }




/** bond length between two atoms */
    public static class InternalBondLength extends InternalCoordinate {


        /**
         * Expects two atoms; the row has six entries, three per atom.
         */
        public InternalBondLength(double[] coords, int[] atoms) {
            super(coords,atoms);
            setType(INTERNALTYPE_BONDLENGTH);
            bMatLine = new BMatrixLine(atoms,new double[atoms.length*3]);
        }


/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {
            // Clearing is required because the next two calls add into and subtract from the row
            // rather than overwrite it.
            JLinAlg.VectClear(theRow);
            // s is the unit vector along r0 - r1, and the length derivative is +s for the first
            // atom and -s for the second. Example: r0 = (0,0,0), r1 = (3,4,0) gives length 5, s =
            // (-0.6,-0.8,0) and the row (-0.6,-0.8,0, 0.6,0.8,0).
            double[] s = JLinAlg.VectUnit( 3, JLinAlg.vectSubtract(3, getCartesianCoordinates(),getAtomIndeces()[0]*3,getCartesianCoordinates(),getAtomIndeces()[1]*3), 0, null);
            JLinAlg.VectAdd(3,s,0,theRow,0, theRow, 0);
            JLinAlg.vectSubtract(3, theRow, 3, s, 0, theRow, 3);
            return theRow;
        }

        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        // returns length
        public double getValue() {
            // Euclidean length of r0 - r1, i.e. the distance between the two atoms.
            return JLinAlg.VLength(JLinAlg.vectSubtract(3, getCartesianCoordinates(),getAtomIndeces()[0]*3,getCartesianCoordinates(),getAtomIndeces()[1]*3));
        }




    }



/** bond angle between the two bonds - constrained by [0,PI] */
    public static class InternalBondAngle extends InternalCoordinate {


        /**
         * Expects three atoms with the vertex in the middle position; the row has nine entries.
         */
        public InternalBondAngle(double[] coords, int[] atoms) {
            super(coords,atoms);
            setType(INTERNALTYPE_BONDANGLE);
            bMatLine = new BMatrixLine(atoms,new double[atoms.length*3]);
        }


/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {

            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];


            // v0 = r0 - r1 and v2 = r2 - r1 point from the vertex to the outer atoms.
            double v0[] = bondVector(i1,i0,coords,new double[3]);
            double v2[] = bondVector(i1,i2,coords,new double[3]);

            // For collinear atoms the normal is the zero vector and every row entry becomes 0.
            double d[] = unitCrossProduct(v0,v2,new double[3]);     // unit normal of the angle plane
            double s0 = JLinAlg.VDot(v0,v0);
            double s2 = JLinAlg.VDot(v2,v2);
            // Each outer atom moves the angle along the in-plane direction perpendicular to its
            // bond: v0 x d over |v0|^2 for the first atom, d x v2 over |v2|^2 for the third.
            // Example: r1 at the origin, r0 = (1,0,0), r2 = (0,2,0) gives d = (0,0,1), first atom
            // (0,-1,0) and third atom (-0.5,0,0).
            double[] v  = crossProduct(v0,d,new double[3]);
            theRow[0] = v[0] / s0;
            theRow[1] = v[1] / s0;
            theRow[2] = v[2] / s0;
            // v is reused as output; crossProduct only needs it to differ from d and v2.
            v  = crossProduct(d,v2,v);
            theRow[6] = v[0] / s2;
            theRow[7] = v[1] / s2;
            theRow[8] = v[2] / s2;
            // Vertex entries are minus the sum of the outer ones, because moving all three atoms
            // together leaves the angle unchanged; in the example they are (0.5,1,0). They are
            // written last since they read entries 0-2 and 6-8.
            theRow[3] = -theRow[0] - theRow[6];
            theRow[4] = -theRow[1] - theRow[7];
            theRow[5] = -theRow[2] - theRow[8];



            return theRow;

        }



        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        // returns the bond angle between 3 atoms
        public double getValue() {


            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];


            // Unit bond vectors from the vertex, so their dot product is directly the cosine of
            // the angle.
            double v0[] = unitBondVector(i1,i0,coords,new double[3]);
            double v2[] = unitBondVector(i1,i2,coords,new double[3]);
            double cos = JLinAlg.VDot(v0,v2);

            // Rounding can push the dot product slightly outside [-1,1], where Math.acos returns
            // NaN, so it is clamped; the result lies in [0, PI], e.g. PI/2 for the example
            // geometry.
            return Math.acos( Math.max(-1.0,Math.min(1.0,cos)) );
        }



    }





/** cosine of a bond angle */
    public static class InternalCosAngle extends InternalCoordinate {


        /**
         * Expects three atoms, vertex in the middle, nine row entries.
         */
        public InternalCosAngle(double[] coords, int[] atoms) {
            super(coords,atoms);
            setType(INTERNALTYPE_COSANGLE);
            bMatLine = new BMatrixLine(atoms,new double[atoms.length*3]);
        }

/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {

            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];


            // Components are unpacked so the derivative formulas below can be written out term by
            // term.
            double x0 = coords[i0*3+0];
            double y0 = coords[i0*3+1];
            double z0 = coords[i0*3+2];
            double x1 = coords[i1*3+0];
            double y1 = coords[i1*3+1];
            double z1 = coords[i1*3+2];
            double x2 = coords[i2*3+0];
            double y2 = coords[i2*3+1];
            double z2 = coords[i2*3+2];


            // analytic derivatives of cos = (a.b)/(|a||b|), a = r0-r1, b = r2-r1
            double hyp  = (x0*x0 - 2*x0*x1 + x1*x1 + y0*y0 - 2*y0*y1 + y1*y1 + z0*z0 - 2*z0*z1 + z1*z1);
            // hyp is |a|^2 and hyp2 is |b|^2, written out; both must be nonzero, otherwise the
            // negative powers below become infinite.
            double hyp2 = (x2*x2 - 2*x2*x1 + x1*x1 + y2*y2 - 2*y2*y1 + y1*y1 + z2*z2 - 2*z2*z1 + z1*z1);

            // pop0 is the dot product a.b. First-atom entries are b_k/(|a||b|) - (a.b) a_k/(|a|^3
            // |b|); the trailing /2 cancels the factor 2 in terms such as (2*x0-2*x1).
            double pop0 = ((x0-x1)*(x2-x1) + (y0-y1)*(y2-y1) + (z0-z1)*(z2-z1));


            // first atom
            double g0   = (x2-x1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(2*x0-2*x1)/2;
            double g1   = (y2-y1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(2*y0-2*y1)/2;
            double g2   = (z2-z1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(2*z0-2*z1)/2;

            // central atom
            double g3   = (-x2+2*x1-x0)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(-2*x0+2*x1)/2
                          - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(-2*x2+2*x1)/2;
            // The vertex collects the negated derivatives through both bond vectors, so g3..g5
            // equal -(g0+g6), -(g1+g7), -(g2+g8) up to rounding.
            double g4   = (-y2+2*y1-y0)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(-2*y0+2*y1)/2
                          - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(-2*y2+2*y1)/2;
            double g5   = (-z2+2*z1-z0)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-1.5)*Math.pow(hyp2,-0.5)*(-2*z0+2*z1)/2
                          - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(-2*z2+2*z1)/2;

            // third atom
            double g6   = (x0-x1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(2*x2-2*x1)/2;
            // Third-atom entries mirror the first-atom ones with a and b swapped. Example: r0 =
            // (1,0,0), r1 at the origin, r2 = (0,2,0) gives a.b = 0, first atom (0,1,0), third
            // atom (0.5,0,0), vertex (-0.5,-1,0).
            double g7   = (y0-y1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(2*y2-2*y1)/2;
            double g8   = (z0-z1)*Math.pow(hyp,-0.5)*Math.pow(hyp2,-0.5) - pop0*Math.pow(hyp,-0.5)*Math.pow(hyp2,-1.5)*(2*z2-2*z1)/2;

            // Layout is three entries per atom in atom-list order: first atom 0-2, vertex 3-5,
            // third atom 6-8.
            theRow[0] = g0;
            theRow[1] = g1;
            theRow[2] = g2;
            theRow[3] = g3;
            theRow[4] = g4;
            theRow[5] = g5;
            theRow[6] = g6;
            theRow[7] = g7;
            theRow[8] = g8;


            return theRow;

        }



        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        // returns the cosine of the bond angle between 3 atoms
        public double getValue() {


            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];


            double v0[] = unitBondVector(i1,i0,coords,new double[3]);
            double v2[] = unitBondVector(i1,i2,coords,new double[3]);

            // Clamped to [-1,1] as in the angle class, so rounding never yields an out-of-range
            // cosine; the example geometry gives 0.
            return Math.max( -1.0, Math.min( 1.0, JLinAlg.VDot(v0,v2) ) );
        }



    }





/** dihedral type torsion angle
 */
    public static class InternalDihedralAngle extends InternalCoordinate {


        /**
         * Expects four atoms forming the chain 0-1-2-3, rotating about the bond between atoms 1
         * and 2; the row has twelve entries.
         */
        public InternalDihedralAngle(double[] coords, int[] atoms) {
            super(coords,atoms);
            setType(INTERNALTYPE_DIHEDRAL);
            bMatLine = new BMatrixLine(atoms,new double[atoms.length*3]);
        }





        /**
         * Wraps an angle difference into [-PI, PI] by adding or removing whole turns, so a step
         * across the seam at PI counts the short way round. Example: dphi = 4.0 becomes 4.0 - 2*PI
         * = -2.283; exactly PI or -PI is returned unchanged.
         */
        public double checkValueChange(double  dphi) {
            {
                double pishift = Math.PI;
                while(dphi>pishift) {
                    dphi -= pishift*2;
                }
                while(dphi<-pishift) {
                    dphi += pishift*2;
                }
            }
            return dphi;
        }




/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {

            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];
            int i3 = getAtomIndeces()[3];
            double[] da;



            // With bondVector(a,b) giving rb - ra, v10 = r1 - r0, v21 = r2 - r1 and v32 = r3 - r2
            // follow the chain direction.
            double v10[] = bondVector(i0,i1,coords,new double[3]);
            double v21[] = bondVector(i1,i2,coords,new double[3]);
            // R1, the length of the central bond, is measured before v21 is normalized in place;
            // the middle-atom terms below need it.
            double R1 = JLinAlg.VLength(v21);
            v21 = JLinAlg.VectScale( v21, 1/R1,v21 );


            double v32[] = bondVector(i2,i3,coords,new double[3]);

            // First-atom entries are -(v10 x u21)/|v10 x u21|^2 and last-atom entries at offset 9
            // are (u21 x v32)/|u21 x v32|^2, so neither 0-1-2 nor 1-2-3 may be collinear. da is
            // reused as output of the second product after the first has been consumed.
            da = crossProduct(v10,v21,new double[3]);
            JLinAlg.VectScale(3, da, 0,  -1/JLinAlg.VDot(da,da),   theRow,0);
            da = crossProduct(v21,v32,da);
            JLinAlg.VectScale(3, da, 0,  1/JLinAlg.VDot(da,da),   theRow,9);
            // Second-atom entries at offset 3 are built from the first- and last-atom entries
            // already stored, which is why those are written first: -(R1 + v10.u21)/R1 times
            // entries 0-2 plus (v32.u21)/R1 times entries 9-11.
            JLinAlg.VectScale(3, theRow,0, -(R1+JLinAlg.VDot(v10,v21))/R1 , theRow,3);
            JLinAlg.VectScaleAndAdd(3, theRow,3, JLinAlg.VDot(v32,v21)/R1 , theRow,9, theRow,3);

            // Third-atom entries follow from translation invariance, the four atom contributions
            // summing to zero, and are written last because they read all the others.
            theRow[6] = -theRow[0]-theRow[3]-theRow[9];
            theRow[7] = -theRow[1]-theRow[4]-theRow[10];
            theRow[8] = -theRow[2]-theRow[5]-theRow[11];

            return theRow;

        }



        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }



        // returns the valid dihedral or torsion coordinate of 4 atoms
        public double getValue() {
            double[] coords  = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];
            int i3 = getAtomIndeces()[3];

            // Same vectors as in fillBMatrixLine, with only the central bond normalized.
            double v10[] = bondVector(i0,i1,coords,new double[3]);
            double v21[] = unitBondVector(i1,i2,coords,new double[3]);
            double v32[] = bondVector(i2,i3,coords,new double[3]);

            // signed angle between the normals of the planes (0,1,2) and (1,2,3)
            double n1[] = unitCrossProduct(v10,v21,new double[3]);
            double n2[] = unitCrossProduct(v21,v32,new double[3]);
            // cD is the cosine and aD the sine of the dihedral: n1 x n2 lies along the central
            // bond, and its projection on u21 carries the sign.
            double cD = JLinAlg.VDot(n1,n2);

            double aD = JLinAlg.VDot(crossProduct(n1,n2,new double[3]),v21);

            // atan2 gives the signed angle in [-PI, PI]. Example: r0 = (0,1,0), r1 at the origin,
            // r2 = (1,0,0), r3 = (1,0,1) gives n1 = (0,0,1), n2 = (0,-1,0), cD = 0, aD = 1 and a
            // dihedral of PI/2.
            return Math.atan2( Math.min(1.0,Math.max(-1.0,aD)),Math.min(1.0,Math.max(-1.0,cD)));
        }



    }



/** Out-of-plane angle of the bond from the second atom to the fourth atom, measured against
 * the plane of the bonds from the second atom to the first and to the third atom.
 */
    public static class InternalOutOfPlaneAngle extends InternalCoordinate {

        /**
         * Expects four atoms: atoms 0 and 2 span the plane with atom 1 as apex, and atom 3 is the
         * one whose bond from atom 1 is measured; twelve row entries.
         */
        public InternalOutOfPlaneAngle(double[] coords, int[] atoms) {
            super(coords,atoms);
            setType(INTERNALTYPE_OUTOFPLANE);
            bMatLine = new BMatrixLine(atoms,new double[atoms.length*3]);
        }




/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {

            double[] coords = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];
            int i3 = getAtomIndeces()[3];

            // v1 = r0 - r1, v2 = r2 - r1 and later v3 = r3 - r1 all start at the apex; u1 and u2
            // are the unit bond directions.
            double v1[] = bondVector(i1,i0,coords,new double[3]);
            double R1 = JLinAlg.VLength(v1);
            double u1[] = JLinAlg.VectScale(v1, 1.0/R1, new double[3]);
            double v2[] = bondVector(i1,i2,coords,new double[3]);
            double R2 = JLinAlg.VLength(v2);
            double u2[] = JLinAlg.VectScale(v2, 1.0/R2, new double[3]);
            double n[] = crossProduct(v1,v2,new double[3]);    // normal of the plane
            // Rn = |v1 x v2| is taken before n is normalized in place, because it is reused below
            // as R1*R2*sin(phi), phi being the in-plane angle.
            double Rn = JLinAlg.VLength(n);
            JLinAlg.VectScale(n, 1.0/Rn, n);
            double v3[] = bondVector(i1,i3,coords,new double[3]);
            double R3 = JLinAlg.VLength(v3);

            // sinTheta is the sine of the out-of-plane angle, clamped against rounding.
            double sinTheta = Math.max(-1.0,Math.min(1.0,JLinAlg.VDot(v3,n)/R3));
            // With the bond exactly along +n, cosTheta would be 0 and every formula below divides
            // by it, so the row is zeroed and returned early.
            if(sinTheta==1.0) {
                JLinAlg.VectClear(12, theRow, 0);
                return theRow;
            }
            // out-of-plane atom
            JLinAlg.VectScaleAndAdd(3, n, 0, -sinTheta/R3, v3, 0, theRow, 9);
            double cosTheta = Math.sqrt(1.0-sinTheta*sinTheta);
            JLinAlg.VectScale(3, theRow, 9, 1.0/(cosTheta*R3), theRow, 9);

            // sinPhi and cosPhi describe the angle between v1 and v2; a degenerate plane makes Rn,
            // sinPhi and the scale below zero divisors.
            double sinPhi = Rn/(R1*R2);
            double cosPhi = JLinAlg.VDot(v1,v2)/(R1*R2);
            double[] c23 = crossProduct(v2,v3,new double[3]);
            // scale turns cross products of raw vectors into unit-vector terms: c23*scale equals
            // (u2 x u3)/(R1*cosTheta*sinPhi), with u3 = v3/R3.
            double scale = 1.0/(R1*R2*R3*cosTheta*sinPhi);
            // first atom
            JLinAlg.VectScale(3, c23, 0, scale, theRow, 0);
            // w = u1 - cosPhi*u2 is the part of u1 perpendicular to u2; the first-atom entries add
            // -sinTheta/(R1*cosTheta*sinPhi^2) times w.
            double[] w = JLinAlg.VectScaleAndAdd(u1, -cosPhi, u2, new double[3]);
            JLinAlg.VectScaleAndAdd(3, theRow, 0, -sinTheta/(R1*cosTheta*sinPhi*sinPhi), w, 0, theRow, 0);

            // third atom
            JLinAlg.VectScale(3, crossProduct(v3,v1,new double[3]), 0, scale, theRow, 6);
            JLinAlg.VectScaleAndAdd(3, theRow, 6, -sinTheta/(R2*cosTheta*sinPhi*sinPhi),
                    JLinAlg.VectScaleAndAdd(u2, -cosPhi, u1, w), 0, theRow, 6);



            // Apex entries are minus the sum of the other three atoms' entries, since a rigid
            // translation leaves the angle unchanged; they come last because they read entries
            // 0-2, 6-8 and 9-11.
            theRow[3] = -theRow[0]-theRow[6]-theRow[9];
            theRow[4] = -theRow[1]-theRow[7]-theRow[10];
            theRow[5] = -theRow[2]-theRow[8]-theRow[11];

            return theRow;

        }


        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            // After filling, the cached row must hold exactly three entries per listed atom,
            // otherwise the line would not match its atoms and an exception is thrown.
            if( bMatLine.atomIndeces.length*3 != bMatLine.lineElements.length ) {
                throw new UnsupportedOperationException("Array mismatch.");
            }
            return bMatLine;
        }



        /**
         * Returns asin of the component of the unit fourth bond along the plane normal, a signed
         * angle in [-PI/2, PI/2] whose sign follows the orientation of v1 x v2. Example: apex at
         * the origin, r0 = (1,0,0), r2 = (0,1,0), r3 = (1,0,1) gives normal (0,0,1), sine
         * 1/sqrt(2) and PI/4.
         */
        public double getValue() {
            double[] coords = getCartesianCoordinates();
            int i0 = getAtomIndeces()[0];
            int i1 = getAtomIndeces()[1];
            int i2 = getAtomIndeces()[2];
            int i3 = getAtomIndeces()[3];

            double[] v1 = bondVector(i1,i0,coords, new double[3]);
            double[] v2 = bondVector(i1,i2,coords, new double[3]);


            double[] d = unitCrossProduct(v1,v2,new double[3]);
            // v1 is no longer needed once the normal d exists, so its array is reused for the
            // fourth bond r3 - r1.
            v1 = bondVector(i1,i3,coords, v1);
            double R1 = JLinAlg.VLength(v1);


            double angle = JLinAlg.VDot(v1,d)/R1;
            angle =   Math.asin(  Math.max(-1.0,Math.min(1.0,angle)) );
            return angle;
        }




    }



/** improper dihedral: PI plus a weighted sum of two dihedral angles
 */
    public static class InternalImproperDihedral extends InternalCoordinate implements CombinedInternalCoordinate {

        /**
         * Two dihedral components and their weights, set by the constructor.
         */
        private InternalCoordinate[] components = null;
        private double[] coefficients = null;

        /**
         * Expects four atoms; component one is the dihedral over atoms (0,2,1,3), rotating about
         * bond 2-1, and component two over (2,0,1,3), rotating about bond 0-1, both built on the
         * same coods array.
         */
        public InternalImproperDihedral(double[] coods, int[] inds) {
            super(coods,inds);
            setType(INTERNALTYPE_IMPROPERDIHEDRAL);
            bMatLine = new BMatrixLine(inds,new double[inds.length*3]);
            InternalCoordinate[] dihedrals = new InternalCoordinate[2];
            // Weights -0.5 and 0.5 give the value PI - 0.5*phi1 + 0.5*phi2.
            double                coeffs   [] = {-0.5, 0.5 };
            int[] coods1 = new int[4];                  // create composite parts
            coods1[0] = inds[0];
            coods1[1] = inds[2];
            coods1[2] = inds[1];
            coods1[3] = inds[3];
            dihedrals[0] = new InternalDihedralAngle(coods,coods1);

            int[] coods2 = new int[4];
            coods2[0] = inds[2];
            coods2[1] = inds[0];
            coods2[2] = inds[1];
            coods2[3] = inds[3];
            dihedrals[1] = new InternalDihedralAngle(coods,coods2);

            setComponentInternals(dihedrals);
            setComponentCoefficients(coeffs);                 // set basic coefficients
        }


        public void setType(int type) {
            super.setType(type);
        }


/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {
            // Both component rows are recomputed here from the current coordinates before being
            // combined.
            BMatrixLine line1   = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine line2   = getComponentInternals()[1].getBMatrixLine();
            double[] coeffs = getComponentCoefficients();
            // Component rows list atoms in their own order, so entries are remapped into this
            // coordinate's order: component one's blocks are atoms 0,2,1,3 and component two's are
            // 2,0,1,3. Row block 0 thus takes block 0 of one and block 1 (entries 3-5) of two, and
            // row block 1 takes block 2 (entries 6-8) of both.
            theRow[0] = coeffs[0] * line1.lineElements[0] + coeffs[1] * line2.lineElements[3];
            theRow[1] = coeffs[0] * line1.lineElements[1] + coeffs[1] * line2.lineElements[4];
            theRow[2] = coeffs[0] * line1.lineElements[2] + coeffs[1] * line2.lineElements[5];
            theRow[3] = coeffs[0] * line1.lineElements[6] + coeffs[1] * line2.lineElements[6];
            theRow[4] = coeffs[0] * line1.lineElements[7] + coeffs[1] * line2.lineElements[7];
            theRow[5] = coeffs[0] * line1.lineElements[8] + coeffs[1] * line2.lineElements[8];
            // Atom 2 is block 1 of component one and block 0 of component two; atom 3 is block 3
            // in both.
            theRow[6] = coeffs[0] * line1.lineElements[3] + coeffs[1] * line2.lineElements[0];
            theRow[7] = coeffs[0] * line1.lineElements[4] + coeffs[1] * line2.lineElements[1];
            theRow[8] = coeffs[0] * line1.lineElements[5] + coeffs[1] * line2.lineElements[2];
            theRow[9] = coeffs[0] * line1.lineElements[9] + coeffs[1] * line2.lineElements[9];
            theRow[10]= coeffs[0] * line1.lineElements[10]+ coeffs[1] * line2.lineElements[10];
            theRow[11]= coeffs[0] * line1.lineElements[11]+ coeffs[1] * line2.lineElements[11];


            return theRow;

        }


        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        // weighted sum of the components, shifted by PI
        public double getValue() {
            double[] coeffs = getComponentCoefficients();
            // Each dihedral lies in [-PI, PI], so with the default weights -0.5 and 0.5 the result
            // stays within [0, 2*PI].
            return (Math.PI + coeffs[0] * getComponentInternals()[0].getValue() +
            coeffs[1] * getComponentInternals()[1].getValue());
        }


        /* component member methods */
        public double[] getComponentCoefficients() {
            return coefficients;
        }
        public InternalCoordinate[] getComponentInternals() {
            return components;
        }
        /**
         * The array is stored as given, not copied; only its first two entries are read.
         */
        public void setComponentCoefficients(double[] coeef) {
            coefficients = coeef;
        }
        public void setComponentInternals(InternalCoordinate[] coeef) {
            components = coeef;
        }








    }



/** linear bending angle 1
 */
    public static class InternalLinearBendI  extends InternalCoordinate implements CombinedInternalCoordinate {


        private InternalCoordinate[] components = null;
        private double[] coefficients = null;

        /**
         * Expects four atoms and forms two bond angles with vertex atom 1 and shared outer atom 3,
         * one from atom 0 and one from atom 2, weighted 1 and 1, so the value is angle(0,1,3) +
         * angle(2,1,3).
         */
        public InternalLinearBendI(double[] coods, int[] inds) {
            super(coods,inds);
            setType(INTERNALTYPE_LINEARBEND_I);
            bMatLine = new BMatrixLine(inds,new double[inds.length*3]);
            InternalBondAngle[] angles = new InternalBondAngle[2];
            int[] coods1 = new int[3];
            coods1[0] = inds[0];
            coods1[1] = inds[1];
            coods1[2] = inds[3];
            angles[0] = new InternalBondAngle(coods,coods1);
            int[] coods2 = new int[3];
            coods2[0] = inds[2];
            coods2[1] = inds[1];
            coods2[2] = inds[3];
            angles[1] = new InternalBondAngle(coods,coods2);
            double                coeffs   [] = {1.0, 1.0 };
            setComponentInternals(angles);                   // create composite parts
            setComponentCoefficients(coeffs);                 // set basic coefficients
        }


        public void setType(int type) {
            super.setType(type);
        }


/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {
            // Both component angle rows are refreshed from the current coordinates.
            BMatrixLine line1   = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine line2   = getComponentInternals()[1].getBMatrixLine();
            double[] coeffs = getComponentCoefficients();

            // Angle one lists atoms (0,1,3) and angle two (2,1,3), nine entries each: atom 0
            // appears only in angle one, atom 2 only in angle two, while atoms 1 and 3 receive
            // contributions from both.
            theRow[0] = coeffs[0] * line1.lineElements[0];
            theRow[1] = coeffs[0] * line1.lineElements[1];
            theRow[2] = coeffs[0] * line1.lineElements[2];
            theRow[3] = coeffs[0] * line1.lineElements[3] + coeffs[1] * line2.lineElements[3];
            theRow[4] = coeffs[0] * line1.lineElements[4] + coeffs[1] * line2.lineElements[4];
            theRow[5] = coeffs[0] * line1.lineElements[5] + coeffs[1] * line2.lineElements[5];
            theRow[6] =                                     line2.lineElements[0];
            theRow[7] =                                     line2.lineElements[1];
            theRow[8] =                                     line2.lineElements[2];
            // Atom 3 is block 2 (entries 6-8) of both angles and lands at row entries 9-11.
            theRow[9] = coeffs[0] * line1.lineElements[6] + coeffs[1] * line2.lineElements[6];
            theRow[10]= coeffs[0] * line1.lineElements[7] + coeffs[1] * line2.lineElements[7];
            theRow[11]= coeffs[0] * line1.lineElements[8] + coeffs[1] * line2.lineElements[8];


            return theRow;

        }



        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }


// weighted sum of the component angles
        public double getValue() {
            double[] coeffs = getComponentCoefficients();
            // Weighted sum of the two angles, each lying in [0, PI].
            return  (  coeffs[0]*getComponentInternals()[0].getValue() +
            coeffs[1]*getComponentInternals()[1].getValue() );
        }

        /* component member methods */
        public double[] getComponentCoefficients() {
            return coefficients;
        }
        public InternalCoordinate[] getComponentInternals() {
            return components;
        }
        public void setComponentCoefficients(double[] coeef) {
            coefficients = coeef;
        }
        public void setComponentInternals(InternalCoordinate[] coeef) {
            components = coeef;
        }







    }



/** linear bending angle 2: a weighted sum of two dihedral angles
 **/
    public static class InternalLinearBendII  extends InternalCoordinate implements CombinedInternalCoordinate {


        private double[] coefficients;
        private InternalCoordinate[] components;




        /**
         * Expects four atoms; component one is the dihedral over (0,1,3,2) and component two over
         * (2,1,3,0), both rotating about the bond between atoms 1 and 3, weighted 0.5 and -0.5.
         */
        public InternalLinearBendII(double[] coods, int[] inds) {
            super(coods,inds);
            setType(INTERNALTYPE_LINEARBEND_II);
            bMatLine = new BMatrixLine(inds,new double[inds.length*3]);
            components = new InternalCoordinate[2];
            int[] coods1 = new int[4];
            coods1[0] = inds[0];
            coods1[1] = inds[1];
            coods1[2] = inds[3];
            coods1[3] = inds[2];
            components[0] = new InternalDihedralAngle(coods,coods1);
            int[] coods2 = new int[4];
            coods2[0] = inds[2];
            coods2[1] = inds[1];
            coods2[2] = inds[3];
            coods2[3] = inds[0];
            components[1] = new InternalDihedralAngle(coods,coods2);
            coefficients = new double[2];
            coefficients[0] = 0.5;
            coefficients[1] = -0.5;
        }


        public void setType(int type) {
            super.setType(type);
        }


/** Fills in the B matrix row of this coordinate */
        public double[] fillBMatrixLine(double[] theRow)  {

            // Both component dihedral rows are refreshed from the current coordinates.
            BMatrixLine line1   = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine line2   = getComponentInternals()[1].getBMatrixLine();
            double[] coeffs = getComponentCoefficients();

            // Component one's blocks are atoms 0,1,3,2 and component two's are 2,1,3,0, so atom 0
            // takes block 0 of one and block 3 (entries 9-11) of two, atom 2 the reverse, and
            // atoms 1 and 3 the matching blocks 1 and 2 of both.
            theRow[0] = coeffs[0] * line1.lineElements[0] + coeffs[1] * line2.lineElements[9];
            theRow[1] = coeffs[0] * line1.lineElements[1] + coeffs[1] * line2.lineElements[10];
            theRow[2] = coeffs[0] * line1.lineElements[2] + coeffs[1] * line2.lineElements[11];
            theRow[3] = coeffs[0] * line1.lineElements[3] + coeffs[1] * line2.lineElements[3];
            theRow[4] = coeffs[0] * line1.lineElements[4] + coeffs[1] * line2.lineElements[4];
            theRow[5] = coeffs[0] * line1.lineElements[5] + coeffs[1] * line2.lineElements[5];
            theRow[6] = coeffs[0] * line1.lineElements[9] + coeffs[1] * line2.lineElements[0];
            theRow[7] = coeffs[0] * line1.lineElements[10]+ coeffs[1] * line2.lineElements[1];
            theRow[8] = coeffs[0] * line1.lineElements[11]+ coeffs[1] * line2.lineElements[2];
            theRow[9] = coeffs[0] * line1.lineElements[6] + coeffs[1] * line2.lineElements[6];
            theRow[10]= coeffs[0] * line1.lineElements[7] + coeffs[1] * line2.lineElements[7];
            theRow[11]= coeffs[0] * line1.lineElements[8] + coeffs[1] * line2.lineElements[8];


            return theRow;

        }



        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }




// weighted sum of the component dihedrals
        public double getValue() {
            double[] coeffs = getComponentCoefficients();
            // Value = 0.5*phi1 - 0.5*phi2 with the default weights; no wrapping into a range is
            // applied.
            return  (  coeffs[0]*getComponentInternals()[0].getValue() +
            coeffs[1]*getComponentInternals()[1].getValue() );
        }

        /* component member methods */
        public double[] getComponentCoefficients() {
            return coefficients;
        }
        public InternalCoordinate[] getComponentInternals() {
            return components;
        }
        public void setComponentCoefficients(double[] coeef) {
            coefficients = coeef;
        }
        public void setComponentInternals(InternalCoordinate[] coeef) {
            components = coeef;
        }




    }



/** General linear combination of internal coordinates: the components and their
 * coefficients are either given as arrays or collected with add().
 */
    public static class GeneralCombinedInternal extends InternalCoordinate implements CombinedInternalCoordinate {

        /**
         * Components and their parallel weight array, either given to a constructor or collected
         * from the build-up buffers when the atom mapping is built.
         */
        private InternalCoordinate[]   components = null;
        private double[] coefficients                = null;

        /** maps each atom position of each component to the position in this coordinate's atom list */
        private int[][]    reverseIndeces            = null;
        /**
         * Build-up buffers: internalVec holds components added before finalizing, indexVec the
         * atom list in the order atoms are first met, coeffVec the added weights.
         */
        private Vector internalVec      = null;
        private IntVector indexVec         = null;
        private DoubleVector coeffVec      = null;

        /**
         * Defaults to false, so add() and the setters can be used; init() sets it when components
         * were given, and setupIndeces() sets it once the coordinate is built.
         */
        private boolean finalized          = false;




        /**
         * Empty combination with no preset atoms; components then come from add() or
         * setComponentInternals().
         */
        public GeneralCombinedInternal(double[] coods) {
            super(coods,null);
            init();
        }

        /**
         * Preset atom indices keep their positions at the front of the final atom list; component
         * atoms not among them are appended.
         */
        public GeneralCombinedInternal(double[] coods,int[] indeces) {
            super(coods,indeces);
            init();
        }

        /**
         * Components given up front: init() finalizes at once, so add() and both setters throw
         * afterward.
         */
        public GeneralCombinedInternal(double[] coods, InternalCoordinate[] comps, double[] coefs) {
            super(coods,null);
            components = comps;
            coefficients  = coefs;
            init();
        }

        public GeneralCombinedInternal(double[] coods, InternalCoordinate[] comps, double[] coefs, int[] indeces) {
            super(coods,indeces);
            components = comps;
            coefficients  = coefs;
            init();
        }


        /** Method for abstract build up of an internal coordinate */
        public void add(InternalCoordinate coord, double coeff) {
            // Throws once finalized is set; internalVec is also null when components
            // were given to the constructor.
            if(finalized) {
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            internalVec.add(coord);
            coeffVec.addElement(coeff);
        }


        /**
         * Chooses the construction mode: given components finalize immediately, otherwise the
         * buffer for add() is created. coeffVec exists only when no coefficients were given, and
         * setupIndeces then replaces the coefficient array with its contents.
         */
        private void init() {

            if(components!=null) {
                finalized = true;
            } else {
                internalVec = new Vector();
            }
            if(coefficients==null) {
                coeffVec = new DoubleVector();
            }

            int[] atomIndeces = getAtomIndeces();
            if(atomIndeces!=null) {
                // Seeding indexVec with the given indices makes them the first entries of the
                // final atom list, in the same order.
                indexVec = new IntVector(atomIndeces);
            } else {
                indexVec = new IntVector();
            }

            if( components!=null ) {
                setupIndeces();
            }
        }




        /**
         * Builds the atom mapping once; later calls do nothing because setupIndeces sets
         * finalized. The getters and the value and row methods call it first, so the first such
         * call freezes the combination. Its signature also overrides Object.finalize.
         */
        public void finalize() {
            if(!finalized) {
                setupIndeces();
            }
        }



        private void setupIndeces() {

            // Without given components, the added ones are copied from internalVec in insertion
            // order.
            if(components==null) {
                components = new InternalCoordinate[internalVec.size()];
                internalVec.toArray(components);
            }

            // we have to create an in-index list of the atom indeces of the components
            reverseIndeces = new int[components.length][];

            {
                // Example: components over atoms (5,7) and (7,9) with no preset list give indexVec
                // [5,7,9] and reverse maps [0,1] and [1,2]; the shared atom 7 maps to one
                // position. Each component's atom list must already be set.
                for( int c = 0 ; c<components.length ; c++) {
                    int[] idx1 = components[c].getAtomIndeces();
                    reverseIndeces[c] = new int[idx1.length];

                    // collect the component atoms, appending the ones not yet present
                    for(int i = 0 ; i<idx1.length ; i++) {

                        int atomIndex = idx1[i];
                        int reverseIndex =  indexVec.indexOf(atomIndex);
                        if(reverseIndex == -1) { // unchecked atom index
                            reverseIndex = indexVec.size();
                            indexVec.addElement(atomIndex);
                        }
                        reverseIndeces[c][i] = reverseIndex;

                    }

                }
            }
            // Whole internal mapping is set
            setIndeces(indexVec.toArray());

            // The flag is set only after the atom list is stored; the coefficient array and the
            // row, sized three per atom, are built next.
            finalized = true;




            if(coeffVec!=null) {
                coefficients = coeffVec.toArray();
            }

            // The row is sized from the complete atom list, so it covers every atom of every
            // component plus any preset ones.
            bMatLine = new BMatrixLine(getAtomIndeces(),new double[getAtomIndeces().length*3]);


        }



        public void setType(int comp) {
            super.setType(comp);
        }



/** Fills in the B matrix row as the weighted sum of the component rows */
        public double[] fillBMatrixLine(double[] in)  {
            // finalize comes first because reverseIndeces, coefficients and bMatLine are assigned
            // in setupIndeces.
            finalize();
            // Clearing is required because contributions are accumulated with +=.
            JLinAlg.VectClear(in);
            for(int i  = 0 ; i<getComponentInternals().length ; i++) {
                double[] f = getComponentInternals()[i].getBMatrixLine().lineElements;
                // Example: with the mapping above, entry j = 4 of the second component belongs to
                // its atom j/3 = 1, which maps to position 2, so it is added into in[2*3 + 1] =
                // in[7].
                for(int j = 0 ; j<f.length ; j++) {
                    // Each component's row is scattered through reverseIndeces into this
                    // coordinate's own atom layout and accumulated, so a component atom shared
                    // with another component gets the summed contributions; the mapping has one
                    // entry per atom, and each atom has three row entries.
                    in[reverseIndeces[i][j/3]*3 + j%3] += coefficients[i]*f[j];
                }
            }
            return in;
        }



        public BMatrixLine getBMatrixLine() {
            // bMatLine is assigned in setupIndeces, so finalizing must precede its use here.
            finalize();
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }




// This value sums all the values of the components weighted with their coefficient
        public double getValue() {
            // Weighted sum of the current component values; a combination with no components
            // returns 0.0.
            finalize();
            double d = 0.0;
            for(int i  = 0 ; i<getComponentInternals().length ; i++) {
                d = d + coefficients[i]*getComponentInternals()[i].getValue();
            }
            return d;
        }


        /* A general combined internal coordinate consists of an array of single internal
         * coordinates and a parallel array of respective elements as their coefficients.
         */

        public double[] getComponentCoefficients() {
            // Reading components or weights finalizes the coordinate, so no add() can follow.
            finalize();
            return coefficients;
        }
        public InternalCoordinate[] getComponentInternals() {
            finalize();
            return components;
        }


        public void setComponentCoefficients(double[] coeef) {
            // Throws whenever finalized is set, which includes every instance built with
            // components given to the constructor.
            if(finalized) {
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            // The finalize call right after the assignment freezes the coordinate, so this setter
            // and add() are rejected from then on.
            coefficients = coeef;
            finalize();
        }




        /**
         * Unlike setComponentCoefficients this does not finalize; setupIndeces later uses this
         * array instead of anything collected with add(), while the weights still come from
         * coeffVec.
         */
        public void setComponentInternals(InternalCoordinate[] comp2vec) {
            if(finalized) {
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            components = comp2vec;
        }





    }




};
