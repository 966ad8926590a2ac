/*
 * Builds and minimises penalty functions for molecular coordinates. Opt3D scores a flat coordinate
 * array, with dimension values per atom, against packed target pair distances in f and df. The
 * inherited frprmin drives these from findMin or gradMin, or dynamics steps them with Verlet
 * updates, and the first three coordinates per atom are then copied out. Dreiding computes a
 * force-field energy over bonds, angles, torsions, inversions, van der Waals pairs and hydrogen
 * bonds, using DreidingParms and DreidingEqn, and adds analytic gradients into Deriv after
 * getEnergyComponents refreshes its cached bond vectors. MMOptimization exposes that energy to an
 * optimiser through a MolCT molecule.
 */
package beldetia.marvin.modules;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.util.BitSet;


/**
 * Holds references, not copies, to the caller's target tables, flags and metric, and reads every
 * coordinate array with one stride: atom i, coordinate c sits at x[i*dimension + c]. Several
 * penalty weights are static, so setWeight_dimension and setWeight_not_conn change them for every
 * instance at once.
 */
public class Opt3D extends Optimization
{

     /**
      * Shared by Opt3D and all nested classes. The Dreiding constructor overwrites it from its
      * debug printer, so creating one Dreiding switches tracing on or off for everything else in
      * this file too.
      */
     public static boolean dodebug=false;


    /**
     * Ideal bond angles in radians. getAngleFromHybridization returns TETRAHEDRAL for
     * hybridization 4, and for 2 and 3 it returns literals equal to LINEAR and TRIGONAL.
     */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = Math.PI*2.0/3.0;
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI/2.0;
    static final double TRIGONAL_BIPYRAMIDAL_2 = Math.PI*2.0/3.0;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI/2.0;
    static final double OCTAHEDRAL_2 = Math.PI;




    /**
     * Weights chosen in f and df by the metridMFlags class of a pair: 1 uses BOND_WEIGHT, 2
     * ANGLE_WEIGHT, 3 PLANAR_TORSION_WEIGHT, 4 TORSION_WEIGHT and 0 NOT_CONNECTED_WEIGHT. A gap of
     * 0.2 on a class-1 pair thus adds 5 * 0.04 / 2 = 0.1 to f.
     */
    static final double BOND_WEIGHT = 5.0;
    static final double ANGLE_WEIGHT = 2.0;
    static final double PLANAR_TORSION_WEIGHT = 1.0;
    static final double TORSION_WEIGHT = 0.05;
    /**
     * Not final, unlike the weights above: setWeight_not_conn and setWeight_dimension replace
     * these values for all instances.
     */
    static double NOT_CONNECTED_WEIGHT = 50.0;
    static double DIMENSION_WEIGHT = 0.1;
    static double ABS_DIMENSION_WEIGHT = 0.001;

    /**
     * Cap on the magnitude used in the quadratic extra-dimension term of f; df switches to a
     * constant-size derivative once a coordinate is larger than this.
     */
    static double MAX_QUAD_METRIC_PENALTY  = 100.0;

    /**
     * Stiff weight and minimum separation for pairs whose squared metric distance falls below
     * MIN_DIST * MIN_DIST = 0.25; such pairs lose their target and are pulled toward a distance of
     * 0.5 instead.
     */
    static double INVALID_METRID_WEIGHT = 1.0E6;
    static double MIN_DIST = 0.5;

    /**
     * Threshold for extra-dimension coordinates; checkHighDimension takes a parameter of the same
     * name, which hides this field inside that method.
     */
    static final double EPS_DIMENSION = 0.1;

    /**
     * Step for the central differences in df_old; each coordinate is moved by +DELTA and -DELTA
     * and then put back.
     */
    static double DELTA = 0.00001;

    /**
     * optFlag value that removes an atom from every pair term and from the extra-dimension penalty
     * in f, df and f_old.
     */
    final static int EXCLUDE_ATOM = -1;


    /**
     * Molecule whose atom count fixes how many atoms are read from a coordinate array;
     * setCoordinates writes positions back into it during dynamics.
     */
    SelectionMolecule m;




    /**
     * Neighbour lists and bond lookup taken from the molecule; f_old, df_old and the f_dist,
     * f_angle and f_torsion helpers read them.
     */
    int ctab[][];
    BondTable btab;

    /**
     * Upper-triangle packed pair tables: pair i < j sits in row i at column j - i - 1, so pair (2,
     * 5) is at [2][2]. metridM holds target squared distances, compared with calcDist2 after both
     * are square-rooted; metridMFlags holds the pair class 0 to 4.
     */
    double metridM[][], metridMFlags[][];

    /**
     * optFlag marks atoms to skip with EXCLUDE_ATOM; distA[i] has bit j set for pairs that f_old
     * and df_old do not score as non-connected.
     */
    int optFlag[];
    BitSet distA[];

    /**
     * Per-coordinate weights of the squared distance in calcDist2 and of the normalisation in
     * addGrad; rearrangeDim ranks only coordinates whose weight is positive.
     */
    double csMetric[];

    /**
     * dimension is the stride of every coordinate array; coordinates reducedDimension up to
     * dimension - 1 of each atom are pushed toward zero by the extra-dimension penalty.
     */
    int dimension, reducedDimension;


    /**
     * Keeps the given arrays by reference, so later changes by the caller show up in f and df. The
     * iteration cap and derivative flag inherited from Optimization are set here, before any
     * frprmin call.
     */
    public Opt3D(SelectionMolecule m, double metridM[][], double metridMFlags[][], BitSet distA[],
                   int optFlag[], int dimension, double csMetric[], int reducedDimension, debugPrintout debug)  {
        this.debug=debug;


        Opt3D.this.m = m;
        this.dimension = dimension;
        this.distA = distA;
        this.csMetric = csMetric;
        this.reducedDimension = reducedDimension;

        m.getBondCount();
        int nAtom = m.getAtomCount();

        ctab = new int[nAtom][];
        btab = BondTable.createBondTable(nAtom);

        ctab = m.getCtab();
        btab = m.getBondTable();


        this.optFlag = optFlag;

        this.metridM = metridM;
        this.metridMFlags = metridMFlags;



        ITMAX_frprmin = 10000;
        Use_Derivatives = true;



    }


    /**
     * Changes a static weight, so every Opt3D sees the new value; df uses it for the constant-size
     * extra-dimension derivative and f_old for its squared penalty.
     */
    public void setWeight_dimension(double d){

            DIMENSION_WEIGHT = d;

    }


    /**
     * Changes the static weight of class-0 pairs for every Opt3D; f, df and f_old all read it.
     */
    public void setWeight_not_conn(double d){

            NOT_CONNECTED_WEIGHT = d;

    }


  /**
   * Minimises coords in place with the inherited frprmin, then copies the first three coordinates
   * of each atom into an nAtom x 3 array, leaving higher ones behind. With dimension 4, atom 2 is
   * read from coords[8], coords[9] and coords[10]. The stride comes from the field dimension, not
   * from the dim argument.
   */
  public double[][] gradMin(int dim, double coords[], double ftol, long time_limit_in_sec) {
        int n = dimension;
        int iter[] = new int[1];
        iter[0] = 0;

        // iter is a one-element array so frprmin can hand the iteration count back through it for
        // the trace line.
        frprmin(coords, ftol, iter, time_limit_in_sec);

        if (dodebug){debug.println("Ossziteracio " + iter[0]);}

        double onePoint[][] = new double[m.getAtomCount()][3];
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j=0; j < 3; j++) {
                double dTmp = coords[i*n+j];
                onePoint[i][j] = dTmp;
            }
        }
        return onePoint;

        }

    /**
     * Same minimisation and copy-out as gradMin; coords holds the minimised values afterwards,
     * while the returned array holds only the first three coordinates per atom.
     */
    public double[][] findMin(double coords[], double ftol, long time_limit_in_sec) {


        int n = dimension;
        int iter[] = new int[1];
        iter[0] = 0;


        if (dodebug){debug.println("Metric");
        debug.printVector(csMetric);}


         frprmin(coords, ftol, iter, time_limit_in_sec);


        if (dodebug){debug.println("Ossziteracio " + iter[0]);}

        double x2[][] = new double[m.getAtomCount()][3];


        if (0 != 0)
        {

            if (dodebug){debug.println("Perturbacio utan ");
            debug.printVector(coords);}

            iter[0] = 0;
            frprmin(coords, ftol, iter, time_limit_in_sec);

        }


        // Copies positions out with the dimension stride; values past the third coordinate remain
        // only in coords.
        for (int i = 0; i < m.getAtomCount(); i++) {

            for (int j=0; j < 3; j++) {
               double dTmp = coords[i*n+j];


               x2[i][j] = dTmp;
            }
        }

        return x2;
    }




    /**
     * Sums, over every pair i < j of atoms not excluded, half the weighted squared gap between the
     * current metric distance and its target, plus a capped quadratic penalty on each atom's extra
     * coordinates. For a class-1 pair with target 2.25 and squared distance 4, the gap is 2 - 1.5
     * = 0.5, adding 5 * 0.25 / 2 = 0.625. A negative target stops the sum and returns 0.0.
     */
    @Override
    double f(double x[]) {
          int n = dimension;

          double sum = 0;
          int nAtom = m.getAtomCount();

          double coeff = 0 , derivative = 0;

          for (int i=0 ; i<nAtom; i++) {

            if (optFlag[i] != EXCLUDE_ATOM) {

                for (int j=i+1 ; j<nAtom; j++) {
                  if (optFlag[j] != EXCLUDE_ATOM) {

                    // Packed column of pair (i, j) in the triangle tables; j > i keeps it at zero
                    // or above.
                    int index_m = j-i-1;
                     coeff = 0.0;

                    // Class 0 marks pairs without a distance target; they get the not-connected
                    // weight and, below, a target of at least 6.
                    if (metridMFlags[i][index_m] == 0.0) {
                         coeff = NOT_CONNECTED_WEIGHT;
                     } else {


                           if  ( metridMFlags[i][index_m] == 1.0) {
                              coeff = BOND_WEIGHT;
                           }

                           if  ( metridMFlags[i][index_m] == 2.0) {
                              coeff = ANGLE_WEIGHT;
                           }

                           if  ( metridMFlags[i][index_m] == 3.0) {
                              coeff = PLANAR_TORSION_WEIGHT ;
                           }

                           if  (metridMFlags[i][index_m] == 4.0) {
                              coeff = TORSION_WEIGHT;
                           }

                          if  ( ! (  (metridMFlags[i][index_m] == 1.0) ||
                                     (metridMFlags[i][index_m] == 2.0) ||
                                     (metridMFlags[i][index_m] == 3.0) ||
                                     (metridMFlags[i][index_m] == 4.0) )    )  {
                             if  (dodebug){debug.reportError("ERROR: Invalid metrid flag for " + i + " " + j + " " + metridMFlags[i][index_m]);}
                          }

                       }


                       // Squared distance in the csMetric metric; it is compared with the target
                       // only after both are square-rooted.
                       double acc =  calcDist2(i,j,dimension,x);




                          double tmp = 0;
                          if  ( metridMFlags[i][index_m] == 0.0)
                          {

                            // Class-0 target: the squared distance itself when it is already 6 or
                            // more, giving zero penalty, else 6. At squared distance 4 the gap is
                            // 2 - sqrt(6), about -0.449, adding 50 * 0.2016 / 2, about 5.04.
                            tmp = Math.max(6.0, acc);

                          }
                          else
                          {
                            if  (metridM[i][index_m] < 0.0) {
                                  if (dodebug){debug.reportError("ERROR: Invalid desired metrid for " + i + " " + j);}
                                 // A negative target ends the whole evaluation and returns 0.0
                                 // rather than a partial sum.
                                 return 0.0;
                            }
                            tmp = metridM[i][index_m];
                          }



                    // Below squared distance 0.25 the target is dropped and the pair is pushed
                    // toward distance 0.5 with weight 1.0E6. At squared distance 0.04 the gap is
                    // 0.5 - 0.2 = 0.3, adding 1.0E6 * 0.09 / 2 = 45000.
                    if ( acc >= MIN_DIST*MIN_DIST)  {

                         double tmp_delta = Math.abs(Math.sqrt(acc) -  Math.sqrt(tmp));

                         sum += coeff*tmp_delta*tmp_delta/2;

                    } else {


                         // A squared distance of zero or less has no real root, so the gap is
                         // taken as sqrt(0.25 - acc) there; for positive values it is the plain
                         // shortfall of the distance from 0.5.
                         double tmp_delta = Math.sqrt(MIN_DIST*MIN_DIST - acc);
                         if (acc > 0.0) tmp_delta = Math.abs( Math.sqrt(acc) - MIN_DIST);


                          sum += INVALID_METRID_WEIGHT*tmp_delta*tmp_delta/2;

                          if ((dodebug) && (acc <= 0)) {
                                         debug.println("ERROR: Invalid actual metrid for " + i + " " + j + " " + acc + " " + sum);
                           }
                      }

                    }
                  }

                  for (int coord = reducedDimension ; coord<dimension ; coord++) {


                          double active = DIMENSION_WEIGHT*Math.min(Math.abs(x[i*n+coord]), 0);

                          // Extra coordinates are penalised quadratically with
                          // ABS_DIMENSION_WEIGHT on a magnitude capped at 100: a value of 3 adds
                          // 0.001 * 9 / 2 = 0.0045, and anything past 100 adds the fixed 5.0.
                          double inactive = Math.min(Math.abs(x[i*n+coord]), MAX_QUAD_METRIC_PENALTY);

                          sum += active;

                          sum +=ABS_DIMENSION_WEIGHT*inactive*inactive/2 ;



                  }
             }
        }



         return sum;

    }




    /**
     * Gradient of f with the same pair classes, weights, targets and 0.25 threshold. Each pair
     * term hands weight times gap to addGrad twice, once per atom, so the two atoms get equal and
     * opposite pulls along their metric direction. A negative target returns the gradient
     * accumulated so far.
     */
    @Override
    double[] df(double x[]) {

         int n = dimension;
         int nAtom = m.getAtomCount();

         new Clean3D();

         double coeff = 0 , derivative = 0;

          double sum = 0;
         double sum_= 0;

         double gradiensvektor[] = new double[x.length];
         double gradiensvektor_[] = new double[x.length];



         for (int i=0 ; i<nAtom; i++) {

             if (optFlag[i] != EXCLUDE_ATOM) {

                for (int j=i+1 ; j<nAtom; j++) {
                      if (optFlag[j] != EXCLUDE_ATOM) {

                            int index_m = j-i-1;

                             coeff =   0.0;
                             derivative = 0.0;



                      // Class selection as in f; a flag outside 0 to 4 leaves the coefficient at
                      // 0.0, so that pair adds nothing unless it falls below the 0.25 threshold.
                      if (metridMFlags[i][index_m] == 0.0)
                             coeff = NOT_CONNECTED_WEIGHT;
                      else {



                           if  ( metridMFlags[i][index_m] == 1)
                              coeff = BOND_WEIGHT;

                           else if  (metridMFlags[i][index_m] == 2)
                              coeff = ANGLE_WEIGHT;

                           else if  ( metridMFlags[i][index_m] == 3)
                              coeff = PLANAR_TORSION_WEIGHT ;

                           else if  (metridMFlags[i][index_m] == 4)
                              coeff = TORSION_WEIGHT;

                          else
                             if  (dodebug){debug.println("ERROR: Invalid metrid flag for " + i + " " + j );}

                      }

                       double acc = calcDist2(i,j,dimension,x);


                       if (acc <= 0)  {
                             derivative = -Math.sqrt(-acc)*INVALID_METRID_WEIGHT;

                       }


                       double tmp = 0;


                          if  ( metridMFlags[i][index_m] == 0)
                          {

                              tmp = Math.max(6, acc);

                          }
                          else
                          {
                          if  (metridM[i][index_m] < 0) {
                                if (dodebug){ debug.println("ERROR: Invalid desired metrid for " + i + " " + j);}
                                return gradiensvektor;
                          }
                          tmp = metridM[i][index_m];
                          }




                    // At or above the threshold, the derivative of coeff * gap^2 / 2 with respect
                    // to the distance is coeff * gap; addGrad turns it into coordinate components.
                    if (acc >= MIN_DIST*MIN_DIST)  {



                        double tmp_delta = Math.sqrt(acc) - Math.sqrt(tmp);
                        derivative = tmp_delta;

                        // The call with the atoms swapped gives atom j the same size of pull in
                        // the opposite direction, because addGrad uses x_i - x_j.
                        addGrad( gradiensvektor, i, j, x, coeff * derivative, dimension);
                        addGrad(gradiensvektor, j, i, x, coeff * derivative, dimension);



                        sum += coeff * tmp_delta * tmp_delta /2;


                    } else {



                         // Same gap as in f but signed: negative when the atoms are closer than
                         // 0.5, so the gradient pushes them apart with weight 1.0E6.
                         double tmp_delta = -Math.sqrt(MIN_DIST*MIN_DIST - acc);

                         if (acc > 0.0) tmp_delta = Math.sqrt(acc) - MIN_DIST;


                         derivative = INVALID_METRID_WEIGHT*tmp_delta;
                         coeff = INVALID_METRID_WEIGHT;

                         addGrad(gradiensvektor, i, j, x, coeff * tmp_delta, dimension);
                         addGrad(gradiensvektor, j, i, x, coeff * tmp_delta, dimension);


                         sum += coeff * tmp_delta * tmp_delta /2;

                          if ((dodebug) && (acc <= 0))
                                         debug.println("ERROR: Invalid actual metrid for " + i + " " + j +
                                                       " " + acc);


                      }

                    }
                }

                for (int coord = reducedDimension ; coord<dimension ; coord++) {



                          // Derivative of ABS_DIMENSION_WEIGHT * x^2 / 2, which is 0.001 * x; past
                          // magnitude 100 it becomes DIMENSION_WEIGHT times the sign of x, so a
                          // value of -150 contributes -0.1.
                          derivative = ABS_DIMENSION_WEIGHT*2*x[i*n+coord]/2;

                          if (Math.abs(x[i*n+coord]) > MAX_QUAD_METRIC_PENALTY)
                             derivative=DIMENSION_WEIGHT*x[i*n+coord]/Math.abs(x[i*n+coord]);

                          gradiensvektor[i*n+coord] += derivative;
                  }



           }
          }


    return  gradiensvektor;

    }






    /**
     * Penalty built from connectivity instead of the packed tables: bond-length errors for bonded
     * pairs, 1-3 distance errors from hybridisation angles, inverse distance for pairs whose distA
     * bit is clear, and a squared penalty on extra coordinates.
     */
    double f_old(double x[]) {
          int n = dimension;

          double sum = 0;
          int nAtom = m.getAtomCount();

          for (int i=0 ; i<nAtom; i++) {

            if (optFlag[i] != EXCLUDE_ATOM) {

                for (int k=0 ;k< ctab[i].length; k++) {

                    int j = ctab[i][k];
                    if (j > i && optFlag[j] != EXCLUDE_ATOM)
                        sum += BOND_WEIGHT*f_dist(i,j,calcDist2(i,j,dimension,x));

                  // Walks the neighbours of neighbour j to reach atoms k1 two bonds from i;
                  // requiring k1 > i scores each such pair from one side only.
                  for (int l=0; l < ctab[j].length; l++) {
                       int k1 = ctab[j][l];
                       if (k1 > i && optFlag[k1] != EXCLUDE_ATOM) {
                          sum += ANGLE_WEIGHT*f_angle(i,j,k1,calcDist2(i,k1,dimension,x));
                       }
                    }

                }

                for (int j=i+1 ; j<nAtom; j++)
                if (!distA[i].get(j) && optFlag[i] != EXCLUDE_ATOM) {

                    double acc = calcDist2(i,j,dimension,x);

                    // Unconnected pairs add NOT_CONNECTED_WEIGHT divided by their distance, so the
                    // term shrinks as the pair moves apart: at distance 2 with weight 50 it adds
                    // 25.
                    sum += NOT_CONNECTED_WEIGHT*f_notConn(acc);
                }

                for (int coord = reducedDimension ; coord<dimension ; coord++) {


                        double active = x[i*n+coord]*x[i*n+coord];
                        sum += DIMENSION_WEIGHT*active;
                }
            }
        }

        return sum;

    }


    /**
     * Returns a central-difference gradient of f: each coordinate is moved up and down by DELTA, f
     * is evaluated at both points and the slope stored, costing two f calls per coordinate. x is
     * changed during the call and put back to its starting values, up to rounding, before the next
     * coordinate.
     */
    double[] df_old(double x[]) {

         int n = dimension;
         int nAtom = m.getAtomCount();

         double gradiensvektor[] =  new double[x.length];
         double gradiensvektor_[] = new double[x.length];


        if (dodebug){debug.println("Start Numeric Gradient "); }

        for (int i=0 ; i<nAtom; i++)
            {

                    for (int coord = 0 ; coord<dimension ; coord++)
                    {



                           x[i*n+coord] += DELTA;
                           double f2 = f(x);

                           x[i*n+coord] -= 2*DELTA;
                           double f3 = f(x);



                           gradiensvektor_[i*n+coord] += (f2 - f3) / (2 * DELTA);


                           // Undoes the net -DELTA left by the two moves above so the next
                           // coordinate is differentiated around the original point.
                           x[i*n+coord] += DELTA;
                    }


            if (optFlag[i] != EXCLUDE_ATOM) {

                for (int k=0 ;k< ctab[i].length; k++) {

                    int j = ctab[i][k];
                    if (j > i && optFlag[j] != EXCLUDE_ATOM)
                    {
                        addGrad(gradiensvektor, i, j, x, BOND_WEIGHT*f_distDeriv(i,j,calcDist2(i,j,dimension,x)), dimension);
                    }

                    for (int l=0; l < ctab[j].length; l++) {
                        int k1 = ctab[j][l];
                        if (k1 > i && optFlag[k1] != EXCLUDE_ATOM) {
                            addGrad(gradiensvektor, i, k1, x, ANGLE_WEIGHT*f_angleDeriv(i,j,k1,calcDist2(i,k1,dimension,x)), dimension);
                        }
                    }
                }
            }



            for (int j=0 ; j<nAtom; j++)
                if (!distA[i].get(j) && optFlag[i] != EXCLUDE_ATOM) {

                    double acc = calcDist2(i,j,dimension,x);

                    addGrad(gradiensvektor, i, j, x, NOT_CONNECTED_WEIGHT*f_notConnDeriv(acc), dimension);

                }

                for (int coord = reducedDimension ; coord<dimension ; coord++) {

                        double active = 2*x[i*n+coord];


                        gradiensvektor[i*n+coord] += DIMENSION_WEIGHT*active;

                }
    }

        if (dodebug){debug.println("Complete Numeric Gradient "); }

        return gradiensvektor_;

    }




    /**
     * Squared difference between the bond length taken from the squared distance and the
     * molecule's desired length; a negative bond index scores 0. The absolute value keeps the
     * square root real for negative inputs.
     */
    double f_dist(int a, int b, double acc) {

        int bi = btab.getBondIndex(a,b);
        if (bi < 0)
            return 0;

        MolBond   bu = m.getBond(bi);
        double wanted = m.getDesiredLength(bu);

        double diff = Math.sqrt(Math.abs(acc)) - wanted;

        return diff*diff;


    }

    /**
     * Derivative of f_dist with respect to the distance, 2 * (r - wanted); pairs with a negative
     * bond index give 0.
     */
    double f_distDeriv(int a, int b, double acc) {

        int bi = btab.getBondIndex(a,b);
        if (bi < 0)
            return 0;

        MolBond   bu = m.getBond(bi);
        double wanted = m.getDesiredLength(bu);

        return 2.0 * (Math.sqrt(Math.abs(acc)) - wanted);
    }

    /**
     * Scores the 1-3 distance across the angle at b. The target d follows the cosine rule from the
     * two desired bond lengths and the angle: x^2 + (du - y)^2 expands to du^2 + dv^2 - 2 du dv
     * cos(angle). With both lengths 1 and hybridization 2 the angle is pi, so d = 2.
     */
    double f_angle(int a, int b, int c, double acc) {

        int bi = btab.getBondIndex(a,b);
        MolBond   bu = m.getBond(bi);

        bi = btab.getBondIndex(b,c);
        MolBond   bv = m.getBond(bi);


        double du = m.getDesiredLength(bu);
        double dv = m.getDesiredLength(bv);

        int hybridization = m.getAtom(b).getHybridizationState();
        double angle = getAngleFromHybridization(hybridization);

        double x = dv*Math.sin(angle);
        double y = dv*Math.cos(angle);

        double d3d = x*x + (du-y)*(du-y);

        double r = Math.sqrt(Math.abs(acc));
        double d = Math.sqrt(d3d);


        return  (r-d)*(r-d);

    }


    /**
     * Derivative of f_angle with respect to the 1-3 distance, 2 * (r - d), with d built the same
     * way from bond lengths and hybridisation.
     */
    double f_angleDeriv(int a, int b, int c, double acc) {

        int bi = btab.getBondIndex(a,b);
        MolBond   bu = m.getBond(bi);

        bi = btab.getBondIndex(b,c);
        MolBond   bv = m.getBond(bi);


        double du = m.getDesiredLength(bu);
        double dv = m.getDesiredLength(bv);

        int hybridization = m.getAtom(b).getHybridizationState();
        double angle = getAngleFromHybridization(hybridization);

        double x = dv*Math.sin(angle);
        double y = dv*Math.cos(angle);

        double d3d = x*x + (du-y)*(du-y);

        double r = Math.sqrt(Math.abs(acc));
        double d = Math.sqrt(d3d);


        return  2*(r-d);

    }


    /**
     * Absolute difference between the squared 1-4 distance acc and the sum of the three squared
     * desired bond lengths.
     */
    double f_torsion(int a, int b, int c, int d, double acc) {

        int bi = btab.getBondIndex(a,b);
        MolBond   bu = m.getBond(bi);

        bi = btab.getBondIndex(b,c);
        MolBond   bv = m.getBond(bi);

        bi = btab.getBondIndex(c,d);
        MolBond   bw = m.getBond(bi);

        double du = m.getDesiredLength(bu);
        double dv = m.getDesiredLength(bv);
        double dw = m.getDesiredLength(bw);


        double vs = du*du+dv*dv+dw*dw;
        if (acc > vs)
            return acc-vs;
        return vs-acc;

    }


    /**
     * Returns plus or minus the distance, depending on which side of the reference du^2 + dv^2 +
     * dw^2 the squared distance acc lies.
     */
    double f_torsionDeriv(int a, int b, int c, int d, double acc) {

        int bi = btab.getBondIndex(a,b);
        MolBond   bu = m.getBond(bi);

        bi = btab.getBondIndex(b,c);
        MolBond   bv = m.getBond(bi);

        bi = btab.getBondIndex(c,d);
        MolBond   bw = m.getBond(bi);

        double du = m.getDesiredLength(bu);
        double dv = m.getDesiredLength(bv);
        double dw = m.getDesiredLength(bw);


        double vs = du*du+dv*dv+dw*dw;
        if (acc > vs)
            return Math.sqrt(Math.abs(acc));
        return  -1.*Math.sqrt(Math.abs(acc));

    }

    /**
     * Inverse distance from a squared distance; abs keeps the root real for negative input.
     */
    double f_notConn(double acc) {

        return  1/( Math.sqrt(Math.abs(acc)) );
    }

      double f_notConnDeriv(double acc) {

        return  -1/acc;

    }

    /**
     * Maps hybridization codes 2, 3 and 4 to pi, 2 pi / 3 and TETRAHEDRAL; any other code returns
     * 0.0, which makes f_angle target the difference of the two bond lengths.
     */
    double getAngleFromHybridization(int h) {


        if (h == 2)
            return Math.PI;

        if (h == 3)
            return Math.PI*2/3;

        if (h == 4)
            return TETRAHEDRAL;

        if (dodebug){debug.println("Oh my God, I don't know the hybridization");}

        return 0.0;

    }

    // squared distance of two atoms in the weighted metric
    double calcDist2(int a, int b, int dim, double v[]) {


        double length = 0;
        // Sums csMetric-weighted squared coordinate differences; dim must be the stride of v,
        // since the atom offsets a*dim and b*dim assume it. With csMetric {1, 1, 1, 4}, a
        // difference of 0.5 in the fourth coordinate alone gives 4 * 0.25 = 1.
        for (int i=0 ; i<dim ; i++)   {

            double tmp1 = v[a*dim+i];
            double tmp2 = v[b*dim+i];

            length = length + (tmp1-tmp2)*(tmp1-tmp2)*csMetric[i];
        }


        return length;
    }



      /**
       * Adds drv times the derivative of the metric distance with respect to atom i, which is
       * csMetric[c] * (x_i - x_j)[c] / r for each coordinate c, r being the metric length. Only
       * atom i's slots change; callers make a second call with i and j swapped for atom j.
       */
      void addGrad(double gradiensvektor[], int i, int j, double x[], double drv, int dimension){

         double xu[] = new double[dimension];
         double xv[] = new double[dimension];

         for (int coord = 0 ; coord<dimension ; coord++) {

              xu[coord] = x[i*dimension+coord];
              xv[coord] = x[j*dimension+coord];
         }


         // x_i - x_j divided by its metric length, so multiplying by csMetric below completes the
         // partial derivative of the distance.
         double norma_v[] = minus(xu, xv);
         normalizeWithMetric(norma_v, csMetric);


         for (int coord = 0 ; coord<dimension ; coord++ ) {
               gradiensvektor[i*dimension+coord] += norma_v[coord]*drv*csMetric[coord];
         }

   }



    /**
     * Divides v in place by its csMetric-weighted length; abs keeps the root real when some
     * weights are negative.
     */
    static void normalizeWithMetric(double [] v, double csMetric[]) {

        double dsum = 0.0;
        for (int i_dim=0 ; i_dim<v.length ; i_dim++)
            dsum += v[i_dim]*v[i_dim]*csMetric[i_dim];

        dsum = Math.abs(dsum);

        dsum = Math.sqrt(dsum);


        for (int i_dim=0 ; i_dim<v.length ; i_dim++)
           v[i_dim] /= dsum;
    }




            /**
             * Divides v in place by its ordinary Euclidean length.
             */
            static void normalize(double [] v) {

        double dsum = 0.0;
        for (int i_dim=0 ; i_dim<v.length ; i_dim++)
            dsum += v[i_dim]*v[i_dim];

        dsum = Math.sqrt(dsum);


        for (int i_dim=0 ; i_dim<v.length ; i_dim++)
           v[i_dim] /= dsum;
    }



     /**
      * csMetric-weighted length of v, with abs guarding the square root.
      */
     static double metricLength(double []v, double csMetric[]) {

        double dsum = 0.0;
        for (int i_dim=0 ; i_dim<v.length ; i_dim++)
            dsum += v[i_dim]*v[i_dim]*csMetric[i_dim];

        dsum = Math.abs(dsum);

        return Math.sqrt(dsum);

    }




    /**
     * Element-wise a - b into a new array sized by a; b must be at least as long as a.
     */
    public static  double[] minus( final double a[] , final double b[])  {

        double retval[] = new double[a.length];
        for(int i=0 ; i< a.length ; i++) {



            retval[i] = a[i] - b[i];
       }

        return retval;

    }





         // difference of the atom a_index in a and the atom b_index in b, both stored with dim coordinates per atom
         public static  double[] minus( final double a[] , final double b[] ,int a_index, int b_index, final int dim ) {

         // Fresh array of dim entries; neither input array is changed.
         double retval[] = new double[dim];
         for(int i=0 ; i< dim ; i++) {

                 retval[i] = a[a_index*dim+i] - b[b_index*dim+i];
         }

         return retval;
      }
          /**
           * Scales a to unit length in place; a zero vector stays zero because the factor c is
           * left at 0.
           */
          public static void norma(final double[] a) {


         double gyok = 0;

         for (int i = 0 ; i< a.length ; i++) {
              gyok += a[i]*a[i];
         }

         double c = 0.0;
         if (gyok  > 0) {
              gyok = Math.sqrt(gyok);
              c = 1/gyok;
         }

         for (int i = 0 ; i< a.length ; i++){
                 a[i] *= c;
         }


   }


 /**
  * Reports whether any atom has an extra coordinate, from reducedDimension up, larger in magnitude
  * than the given threshold, stopping at the first one found.
  */
 boolean checkHighDimension(final double a[], final double EPS_DIMENSION) {

    for (int i=0; i < m.getAtomCount() ; i++) {

            for (int coord = reducedDimension ; coord<dimension ; coord++) {
                if (Math.abs(a[i*dimension+coord]) > EPS_DIMENSION) {
                    return true;
                }
            }
    }

    return false;
}



     /**
      * Moves the three coordinates with the largest spread into slots 0, 1 and 2, swapping the
      * columns of x and the entries of csMetric in place. Spread is the sum of absolute values
      * over all atoms, counted only for coordinates with positive metric weight; other coordinates
      * score 0.
      */
     void rearrangeDim(double x[] , double csMetric[], int dimension, int reducedDimension, int nAtoms) {



        if (dodebug) {debug.println(nAtoms + " atom " + x.length/dimension);}

        double csMetric2[] = new double[dimension];

        for (int coord = 0 ; coord<dimension ; coord++) {

            double dsum = 0;

            if (csMetric[coord] > 0) {

                for (int i=0; i < nAtoms ; i++) {
                  dsum += Math.abs(x[i*dimension+coord]);
                }
              }

            csMetric2[coord] = dsum;
        }


        // Each pass picks the largest remaining score, swaps that column into slot coord and
        // carries the displaced score along. With scores {1, 5, 0, 3}: pass 0 swaps columns 0 and
        // 1, leaving {0, 1, 0, 3}; pass 1 swaps 1 and 3, leaving {0, 0, 0, 1}; pass 2 swaps 2 and
        // 3.
        for (int coord = 0 ; coord<3 ; coord++) {


            int max = -1;
            double maxi = -1;

            for (int i=0; i < csMetric2.length; i++) {
               if (maxi < csMetric2[i]) {
                   max = i;
                   maxi = csMetric2[i];
               }
            }

            for (int i=0; i < nAtoms ; i++) {

                 double tmp =  x[i*dimension+coord];
                 x[i*dimension+coord] = x[i*dimension+max];
                 x[i*dimension+max] = tmp;
             }


              double tmp = csMetric[coord];
              csMetric[coord] = csMetric[max];
              csMetric[max] = tmp;

              csMetric2[max] = csMetric2[coord];
              csMetric2[coord] = 0;


        }

    }


    // Verlet step: nextpos = 2*x - x_ - gradient*dx^2
    static void verlet(double x_[], double x[], double nextpos[], double gradiensvektor[],
                double dx, int nAtoms, int dimension ){

        // Position Verlet with unit mass, where the gradient acts as minus the force: nextpos = 2x
        // - x_ - grad * dx^2. With x = 1, x_ = 1, gradient 2 and dx = 0.1, nextpos = 1 - 0.02 =
        // 0.98.
        for (int i=0; i<nAtoms; i++) {
            for (int coord = 0 ; coord<dimension ; coord++) {
                nextpos[i*dimension+coord] = 2*x[i*dimension+coord] -
                          x_[i*dimension+coord] - gradiensvektor[i*dimension+coord]*dx*dx;
            }
        }


    }


     /**
      * Runs cycle_number Verlet steps on x in place, using df as the gradient and writing the
      * first three coordinates of each atom into the molecule after every step. The previous
      * positions start as a copy of x, so the first step has zero velocity and moves each value by
      * -gradient * dx^2.
      */
     void dynamics(double x[], int cycle_number, double dx) {

        int n = dimension;
        int x_len = x.length;
        double x_[] =  new double[x_len];
        double nextpos[] = new double[x_len];
        double dempos[] = new double[x_len];

        System.arraycopy(x,0,x_,0,x_len);



        for (int i_cycle=0; i_cycle<cycle_number; i_cycle++) {

            double gradiensvektor[] = df(x);

            verlet(x_, x, nextpos, gradiensvektor, dx, x.length/dimension, dimension);
            // Current positions become the previous ones before x is overwritten; doing these two
            // copies in the other order would make x_ equal the new positions.
            System.arraycopy(x,0,x_,0,x_len);


            System.arraycopy(nextpos,0,x,0,x_len);


             setCoordinates (m,x);
        }


   }





    /**
     * Dynamics with a fixed step of 0.1, followed by the same three-coordinate copy-out as
     * findMin.
     */
    double[][] Verlet_MD(double x[], int cyle_number) {


        double dx = 0.1;
        dynamics(x, cyle_number, dx);


        int n = dimension;
        double onePoint[][] = new double[m.getAtomCount()][3];
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j=0; j < 3; j++) {

               double dTmp = x[i*n+j];

               onePoint[i][j] = dTmp;

            }
        }

        return onePoint;
    }


    /**
     * Writes the first three coordinates of each atom from x into the molecule's atoms.
     */
    static void setCoordinates(SelectionMolecule m, double x[]) {

            int nAtoms = m.getAtomCount();

            // The stride is derived from the array length: 40 values for 10 atoms gives 4.
            // Math.max avoids dividing by zero for an empty molecule.
            int dimension = x.length / Math.max(nAtoms, 1);

            for(int i =0 ; i < nAtoms ; i ++) {
                MolAtom a = m.getAtom(i);
                // Reads the first 3 coordinates per atom; the stride is taken from the length of x.
                a.setXYZ(x[i*dimension],x[i*dimension+1],x[i*dimension+2]);
            }

     }

     /**
      * acos with its argument clamped to [-1, 1], so rounding just past either bound yields 0 or
      * pi instead of NaN.
      */
     public static double Mathacos(double x) {
        x = Math.min(1.0,x);
        x = Math.max(-1.0,x);
        return Math.acos(x);
     }

     /**
      * Parameter tables indexed by atom type: each a_ constant is an index into the parallel
      * arrays Type, Hybr, Ocol, BondRadius, CosAngle, AngleInRadian, Angle and the vdW arrays.
      * GetType assigns one of these indices to each atom from its atomic number, its neighbours
      * and its bond-order codes.
      */
     public static class DreidingParms {


            /**
             * PrintParams prints rows 0 up to MaxAtomType - 1.
             */
            public static int MaxAtomType = 57;
            public static int a_H__  = 0;
            public static int a_H_HB = 1;
            public static int a_H__b = 2;
            public static int a_B_3  = 3;
            public static int a_B_2  = 4;
            public static int a_C_3  = 5;
            public static int a_C_R  = 6;
            public static int a_C_2  = 7;
            public static int a_C_1  = 8;
            public static int a_N_3  = 9;
            public static int a_N_R  = 10;
            public static int a_N_2  = 11;
            public static int a_N_1  = 12;
            public static int a_O_3  = 13;
            public static int a_O_R  = 14;
            public static int a_O_2  = 15;
            public static int a_O_1  = 16;
            public static int a_F__  = 17;
            public static int a_Al3  = 18;
            public static int a_Si3  = 19;
            public static int a_P_3  = 20;
            public static int a_S_3  = 21;
            public static int a_Cl_  = 22;
            public static int a_Ga3  = 23;
            public static int a_Ge3  = 24;
            public static int a_As3  = 25;
            public static int a_Se3  = 26;
            public static int a_Br_  = 27;
            public static int a_In3  = 28;
            public static int a_Sn3  = 29;
            public static int a_Sb3  = 30;
            public static int a_Te3  = 31;
            public static int a_I__  = 32;
            public static int a_Na_  = 33;
            public static int a_Ca_  = 34;
            public static int a_Fe_  = 35;
            public static int a_Zn_  = 36;
            public static int a_C_R1 = 37;
            public static int a_C_34 = 38;
            public static int a_C_33 = 39;
            public static int a_C_32 = 40;
            public static int a_C_31 = 41;
            public static int a_Li__ = 42;
            public static int a_default = 43;

            /**
             * These types are chosen by setAtTyp when an atom has many neighbours; AngleE tests
             * type >= a_default, so it scales their angle force constant down together with
             * a_default.
             */
            public static int a_S_non = 44;
            public static int a_Al_non = 45;
            public static int a_Si_non =  46;
            public static int a_Ga_non = 47;
            public static int a_Ge_non = 48;
            public static int a_As_non = 49;
            public static int a_Se_non = 50;
            public static int a_In_non = 51;
            public static int a_Sn_non = 52;
            public static int a_Sb_non = 53;
            public static int a_Te_non = 54;
            public static int a_Fe_non = 55;
            public static int a_Zn_non = 56;
            public static int a_P_non  = 57;



            public static String Type [] = {
                       "H__","H_HB","H__b","B_3","B_2",
                       "C_3","C_R","C_2","C_1","N_3",
                       "N_R","N_2","N_1","O_3","O_R",
                       "O_2","O_1","F__","Al3","Si3",
                       "P_3","S_3","Cl_","Ga3","Ge3",
                       "As3","Se3","Br_","In3","Sn3",
                       "Sb3","Te3","I__","Na_","Ca_",
                       "Fe_","Zn_","C_R1","C_34","C_33",
                       "C_32","C_31","Li__","default" , "S_non" ,
                       "a_Al_non" , "a_Si_non"  , "a_Ga_non" , "a_Ge_non",
                       "a_As_non" , "a_Se_non" , "a_In_non" , "a_Sn_non",
                       "a_Sb_non" , "a_Te_non" , "a_Fe_non" , "a_Zn_non",
                       "a_P_non"
                   };

           /**
            * Per-type code 1, 2 or 3 read by Torsion to choose barrier parameters and by
            * OneCenterAngle, where 2 at the centre triggers the transition-metal exclusion.
            */
           public static int Hybr[] = {
                       1,1,1,3,2,
                       3,2,2,1,3,
                       2,2,1,3,2,
                       2,1,1,3,3,
                       3,3,1,3,3,
                       3,3,1,3,3,
                       3,3,1,1,1,
                       1,1,2,3,3,
                       3,3,1,3,3,
                       3,3,3,3,3,
                       3,3,3,3,3,
                       3,3,3
                 };

             /**
              * Per-type flag read by Torsion; set on a central atom it selects the Tors3O3O or
              * Tors3O2 parameters.
              */
             public static boolean Ocol[] = {
                         false,false,false,false,false,
                         false,false,false,false,false,
                         false,false,false,true,true,
                         true,true,false,false,false,
                         false,true,false,false,false,
                         false,true,false,false,false,
                         false,true,false,false,false,
                         false,false,false,false,false,
                         false,false,false,false,true,
                         false,false,false,false,false,
                         true,false,false,false,true,
                         false,false,false
                         };


            /**
             * Per-type radius; the equilibrium length of a bond is the sum of the two radii minus
             * bond_delta.
             */
            public static double BondRadius[] =
              {0.33,0.33,0.51,0.88,0.79,0.77,0.7,0.67,0.602,0.702,
                 0.65,0.615,0.556,0.66,0.66,0.56,0.528,0.611,1.047,0.937,
                 0.89,1.04,0.997,1.21,1.21,1.21,1.21,1.167,1.39,1.373,
                 1.432,1.28,1.36,1.86,1.94,1.285,1.33,0.7,0.77,0.77,
                 0.77,0.77,1.1,1.5,1.04,1.047,0.937,1.21,1.21,
                 1.21,1.21,1.39,1.373,1.432,1.28,1.285,1.33,
                 0.89
              };


            /**
             * Target cosine per type for AngleCosE, looked up by the central atom's type; a value
             * of -1.0 selects its linear form.
             */
            public static double CosAngle[] =
              {
                 -1.0, -1.0, 0.0, -0.333329702763402, -0.5,
                 -0.333329702763402, -0.5, -0.5, -1.0, -0.287360519849712,
                 -0.5, -0.5, -1.0, -0.250548973879778, -0.5,
                 -0.5, -1.0, -1.0, -0.333329702763402, -0.333329702763402,
                 -0.0575640269595672, -0.0366437087065559, -1.0, -0.333329702763402, -0.333329702763402,
                 -0.0366437087065559, -0.0104717841162455, -1.0, -0.333329702763402, -0.333329702763402,
                 -0.0279216387235686, -0.00523596383141964, -1.0, 0.0, 0.0,
                 0.0, -0.333329702763402, -0.5, -0.333329702763402, -0.333329702763402,
                 -0.333329702763402, -0.333329702763402,
                 -1.0, -1.0, -1.0, -1.0,
                 -1.0, -1.0, -1.0, -1.0,
                 -1.0, -1.0, -1.0, -1.0,
                 -1.0, -1.0, -1.0, -1.0
              };
              /**
               * Target angle in radians per type for AngleE, looked up by the central atom's type.
               */
              public static double AngleInRadian[] = {
                 3.14159265,    3.14159265,    1.57079633,       1.91062939,  2.0943951,
                 1.91062939,   2.0943951, 2.0943951, 3.14159265,    1.86226631,
                 2.0943951,    2.0943951,    3.14159265,    1.8240436,  2.0943951,
                 2.0943951, 3.14159265,    3.14159265,    1.91062939,   1.91062939,
                 1.62839219,    1.60744824, 3.14159265,    1.91062939,  1.91062939,
                 1.60744824,   1.5812683, 3.14159265,  1.91062939,  1.91062939,
                 1.59872159,  1.57603231, 3.14159265,    1.57079633,       1.57079633,
                     1.57079633,     1.91062939,   2.0943951,  1.91062939,   1.91062939,
                     1.91062939,  1.91062939   ,
                     3.14159265, 3.14159265, 3.14159265, 3.14159265,
                     3.14159265, 3.14159265, 3.14159265, 3.14159265,
                     3.14159265, 3.14159265, 3.14159265, 3.14159265,
                     3.14159265, 3.14159265, 3.14159265, 3.14159265
              };

           /**
            * The same targets in degrees; PrintParams shows these.
            */
           public static double Angle[] = {
                   180.0, 180.0, 90.0, 109.471, 120.0,
                   109.471, 120.0, 120.0, 180.0, 106.7,
                   120.0, 120.0, 180.0, 104.51, 120.0,
                   120.0, 180.0, 180.0, 109.471, 109.471,
                   93.3, 92.1, 180.0, 109.471, 109.471,
                   92.1, 90.6, 180.0, 109.471, 109.471,
                   91.6, 90.3, 180.0, 90.0, 90.0,
                   90.0, 109.471, 120.0, 109.471, 109.471,
                   109.471, 109.471, 180.0, 180.0, 180.0,
                   180.0, 180.0, 180.0, 180.0, 180.0,
                   180.0, 180.0, 180.0, 180.0, 180.0,
                   180.0, 180.0, 180.0
              };

           /**
            * Per-type van der Waals distance; with vdWKhi0 and vdWD0 below it is combined for
            * unlike pairs in vDW and vDWexp.
            */
           public static double vdWR0[] = {
                      3.195, 3.195, 3.195, 4.02, 4.02,
                      3.8983, 3.8983, 3.8983, 3.8983, 3.6621,
                      3.6621, 3.6621, 3.6621, 3.4046, 3.4046,
                      3.4046, 3.4046, 3.472, 4.39, 4.27,
                      4.15, 4.03, 3.9503, 4.39, 4.27,
                      4.15, 4.03, 3.95, 4.59, 4.47,
                      4.35, 4.23, 4.15, 3.144, 3.472,
                      4.54, 4.54, 4.23, 4.237, 4.1524,
                      4.0677, 3.983, 3.195, 4.0, 4.03,
                      4.39, 4.27, 4.39, 4.27, 4.15,
                      4.03, 4.59, 4.47, 4.35, 4.23,
                      4.54, 4.54, 4.15
              };

           public static double vdWKhi0[] = {
                      12.382, 12.0, 12.382, 14.23, 14.23,
                      14.034, 14.034, 14.034, 14.034, 13.843,
                      13.843, 13.843, 13.843, 13.483, 13.483,
                      13.483, 13.483, 14.444, 12.0, 12.0,
                      12.0, 12.0, 13.861, 12.0, 12.0,
                      12.0, 12.0, 12.0, 12.0, 12.0,
                      12.0, 12.0, 12.0, 12.0, 12.0,
                      12.0, 12.0, 14.034, 12.0, 12.0,
                      12.0, 12.0, 12.0, 12.0, 12.0,
                      12.0, 12.0, 12.0, 12.0, 12.0,
                      12.0, 12.0, 12.0, 12.0, 12.0,
                      12.0, 12.0, 12.0
              };

           public static double vdWD0[] = {
                      0.0152, 0.0001, 0.0152, 0.095, 0.095,
                      0.0951, 0.0951, 0.0951, 0.0951, 0.0774,
                      0.0774, 0.0774, 0.0774, 0.0957, 0.0957,
                      0.0957, 0.0957, 0.0725, 0.31, 0.31,
                      0.32, 0.344, 0.2833, 0.4, 0.4,
                      0.41, 0.43, 0.37, 0.55, 0.55,
                      0.55, 0.57, 0.51, 0.5, 0.05,
                      0.055, 0.055, 0.1356, 0.3016, 0.25,
                      0.1984, 0.1984, 0.0152, 0.055, 0.344,
                      0.31, 0.31, 0.4, 0.4, 0.41,
                      0.43, 0.55, 0.55, 0.55, 0.57,
                      0.055, 0.055, 0.32
              };


      /**
       * Torsion parameter sets: barrier V, periodicity N and phase Psi, with Psi_rad the phase
       * Torsion uses. Torsion picks the 33 sets when both central Hybr codes are 3, the 23, 3O2
       * and 332 sets when they add to 5, and the 22 sets when both are 2.
       */
      public static double Tors33V     = 2.0;
      public static int    Tors33N      = 3;
      public static double Tors33Psi   = 180.0;
      public static double Tors33Psi_rad      = Math.PI;



      public static double Tors23V    = 1.0;
      public static int    Tors23N     = 6;
      public static double Tors23Psi  = 0.0;
      public static double Tors23Psi_rad      = 0.0;

      public static double Tors22V     = 45.0;
      public static int    Tors22N      = 2;
      public static double Tors22Psi   = 180.0;
      public static double Tors22Psi_rad      = Math.PI;

      public static double Tors22resV    = 25.0;
      public static int    Tors22resN     = 2;
      public static double Tors22resPsi  = 180.0;
      public static double Tors22resPsi_rad  = Math.PI;

      public static double Tors22sinV     = 5.0;
      public static int    Tors22sinN      = 2;
      public static double Tors22sinPsi   = 180.0;
      public static double Tors22sinPsi_rad   = Math.PI;

      public static double Tors22sinArV   = 10.0;
      public static int    Tors22sinArN    = 2;
      public static double Tors22sinArPsi = 180.0;
      public static double Tors22sinArPsi_rad = Math.PI;


      public static double Tors11V     = 0.0;
      public static int    Tors11N      = 0;
      public static double Tors11Psi   = 0.0;
      public static double Tors11Psi_rad      = 0.0;

      public static double Tors3O3OV    = 2.0;
      public static int    Tors3O3ON     = 2;
      public static double Tors3O3OPsi  = 90.0;
      public static double Tors3O3OPsi_rad  = Math.PI/2.0;

      public static double Tors3O2V    = 2.0;
      public static int    Tors3O2N     = 2;
      public static double Tors3O2Psi  = 180.0;
      public static double Tors3O2Psi_rad  = Math.PI;

      public static double Tors332V    = 1.0;
      public static int    Tors332N     = 3;
      public static double Tors332Psi  = 180.0;
      public static double Tors332Psi_rad  = Math.PI;

      /**
       * Factors applied to force constants when an atom has type a_default: defaultscale to bonds
       * and torsions, defaultAngleScale to angles.
       */
      public static double  defaultscale = 0.3;
      public static double  defaultAngleScale = 0.1;





      /**
       * Bond, angle, inversion and hydrogen-bond constants read by DreidingEqn.
       */
      public static  double bond_delta = 0.01;
      public static  double bond_K     = 700.0;
      public static  double bond_D     = 70.0;
      public static  double angle_K    = 100.0;
      public static  double invK       = 40.0;
      public static  double invPsi0    = 0.0;
      public static  double invC       = 59.9935;
      public static  double invCPsi0   = 54.74;
      public static  double invCcosPsi0= 0.577287700;
      public static  double HydDhb     = 9.5;
      public static  double HydRhb     = 2.75;






       /**
        * Counts entries of neighbour list N whose atomic number in A equals i.
        */
       public static int NeighAt( int N[], int A[],  int i) {

           int Num = 0;
           for( int j : N) {
               if (A[j] == i) {
                   Num++;
               }
           }
            return Num;
       }

       /**
        * Reduces an atom's list of bond-order codes to a hybridization code: two codes that are
        * both 4 give 1; otherwise the first code that is 6, 4 or 3 gives 1, 2 or 4; any other list
        * gives 3. So {4, 4} gives 1, {2, 4} gives 2, {2, 3, 2} gives 4 and {2, 2, 2} gives 3.
        */
       public static int GetHybr( int BorderConn[]) {
            int Hybr = 3;
            if ( (BorderConn.length == 2) &&
                 (BorderConn[0] == 4) &&
                 (BorderConn[1] == 4) ) {
                 return 1;
            }

            for( int k:BorderConn) {
               if (k == 6) return 1;
               if (k == 4) return 2;
               if (k == 3) return 4;
            }
            return Hybr;
       }



       /**
        * Returns t2 once the neighbour count reaches maxbcn, else t1: atomic number 13 with 5
        * neighbours gets a_Al_non, with 4 a_Al3.
        */
       public static int setAtTyp(int t1, int t2, int bc_n, int maxbcn) {
           if (bc_n >= maxbcn) return t2;
           else return t1;
       }



       /**
        * Chooses the type index of one atom from its atomic number, neighbour list and bond-order
        * codes. Atomic numbers without a case keep a_default. Inside a case later tests overwrite
        * earlier ones, so the last matching rule wins.
        */
       public static int GetType( int Anum[] , int ctab[][], int BorderConn[][], int atom) {
           int i = 0,k=0;
           int type = a_default;
           i = Anum[atom];
           int BCSec[]    = ctab[atom];
           int Border[] = BorderConn[atom];

           switch(i) {
              case 1  : {
                           // Hydrogen starts as a_H__, becomes a_H__b with two boron neighbours,
                           // and a_H_HB with one neighbour of atomic number 7, 8, 9, 16 or 17.
                           type = a_H__;
                           if (NeighAt(BCSec,Anum,5) == 2) type = a_H__b;
                           if (NeighAt(BCSec,Anum,7) == 1) type = a_H_HB;
                           if (NeighAt(BCSec,Anum,8) == 1) type = a_H_HB;
                           if (NeighAt(BCSec,Anum,9) == 1) type = a_H_HB;
                           if (NeighAt(BCSec,Anum,16) == 1) type = a_H_HB;
                           if (NeighAt(BCSec,Anum,17) == 1) type = a_H_HB;
                           break;
                        }
              case  3   : {
                           type = a_Li__;
                           break;
                        }
              case  5   : {
                           // Boron with hybridization code 1 matches none of these tests and stays
                           // a_default.
                           if (GetHybr(Border) == 3) type = a_B_3;
                           if (GetHybr(Border) == 2) type = a_B_2;
                           if (GetHybr(Border) == 4) type = a_B_2;
                           break;
                        }
              case 6   : {
                           type = a_C_3;

                           // Carbon with code 3 is split by neighbour count, from a_C_3 with four
                           // neighbours down to a_C_34 with none; codes 2, 4 and 1 give a_C_2,
                           // a_C_R and a_C_1, with a_C_R carbon of two neighbours set to a_C_R1.
                           if (GetHybr(Border) == 3) {
                               if (BCSec.length == 4) type = a_C_3;
                               if (BCSec.length == 3) type = a_C_31;
                               if (BCSec.length == 2) type = a_C_32;
                               if (BCSec.length == 1) type = a_C_33;
                               if (BCSec.length == 0) type = a_C_34;
                           }
                           if (GetHybr(Border) == 2) type = a_C_2;
                           if (GetHybr(Border) == 4) {
                               type = a_C_R;
                               if (BCSec.length == 2) type = a_C_R1;
                           }
                           if (GetHybr(Border) == 1) type = a_C_1;
                           break;
                        }
              case  7   : {
                           // Nitrogen with code 3 and fewer than four neighbours becomes a_N_2
                           // when any neighbour's own code is 2 or 4; the later tests on the
                           // atom's own code then take precedence.
                           if (GetHybr(Border) == 3) {
                               type = a_N_3;
                               if (BCSec.length < 4) {
                                   for (k=0; k < BCSec.length;k++) {
                                      if (GetHybr(BorderConn[BCSec[k]]) == 2) type = a_N_2;
                                      if (GetHybr(BorderConn[BCSec[k]]) == 4) type = a_N_2;
                                   }
                               }
                           }
                           if (GetHybr(Border) == 2) type = a_N_2;
                           if (GetHybr(Border) == 4) type = a_N_R;
                           if (GetHybr(Border) == 1) type = a_N_1;
                           break;
                         }
              case 8   : {
                           // Oxygen follows the nitrogen rule with a neighbour limit of three.
                           if (GetHybr(Border) == 3) {
                               type = a_O_3;
                               if (BCSec.length < 3) {
                                   for (k=0; k < BCSec.length;k++) {
                                      if (GetHybr(BorderConn[BCSec[k]]) == 2) type = a_O_2;
                                      if (GetHybr(BorderConn[BCSec[k]]) == 4) type = a_O_2;
                                   }
                               }
                           }
                           if (GetHybr(Border) == 2) type = a_O_2;
                           if (GetHybr(Border) == 4) type = a_O_R;
                           if (GetHybr(Border) == 1) type = a_O_1;
                           break;
                         }
              case 9    : {
                           type = a_F__;
                           break;
                         }
              case 11    : {
                           type = a_Na_;
                           break;
                         }
              case 13   : {
                           type = setAtTyp(a_Al3,a_Al_non, BCSec.length , 5);
                           break;
                          }
              case 14   : {
                           type = setAtTyp(a_Si3,a_Si_non, BCSec.length , 5);
                           break;
                         }
              case 15   : {
                           type = setAtTyp(a_P_3,a_P_non, BCSec.length , 5);
                           break;
                         }
              case 16  : {
                           type = setAtTyp(a_S_3,a_S_non, BCSec.length , 5);
                           break;
                         }
              case 17  : {
                           type = a_Cl_;
                           break;
                         }
              case 20  : {
                           type = a_Ca_;
                           break;
                         }
              case 26  : {
                           type = setAtTyp(a_Fe_, a_Fe_non, BCSec.length,4);
                           break;
                         }
              case 30  : {
                           type = setAtTyp(a_Zn_, a_Zn_non, BCSec.length,4);
                           break;
                         }
              case 31  : {
                           type = setAtTyp(a_Ga3, a_Ga_non, BCSec.length,5);
                           break;
                         }
              case 32  : {
                           type = setAtTyp(a_Ge3, a_Ge_non, BCSec.length,5);
                           break;
                         }
              case 33   : {
                           type = setAtTyp(a_As3, a_As_non, BCSec.length,5);
                           break;
                           }
              case 34   : {
                           type = setAtTyp(a_Se3, a_Se_non, BCSec.length,5);
                           break;
                         }
              case 35   : {
                           type = a_Br_;
                           break;
                         }
              case 49   : {
                           type = setAtTyp(a_In3, a_In_non, BCSec.length,5);
                           break;
                          }
              case 50   : {
                           type = setAtTyp(a_Sn3, a_Sn_non, BCSec.length,4);
                           break;
                         }
              case 51   : {
                           type = setAtTyp(a_Sb3, a_Sb_non, BCSec.length,4);
                           break;
                         }
              case 52   : {
                           type = setAtTyp(a_Te3, a_Te_non, BCSec.length,4);
                           break;
                         }
              case 53   : {
                           type = a_I__;
                           break;
                          }
            }
            return type;
        }

        /**
         * Types for all atoms in atom order; anums, ctab and BorderConn must share that indexing.
         */
        public static int [] GetTypes(int anums[], int ctab[][] ,int BorderConn[][]) {
            int types[] = new int[anums.length];
            for( int i=0 ; i< anums.length ; i++) {
              types[i] = GetType(anums, ctab, BorderConn,i);
           }
           return types;
        }


        /**
         * Prints a table of type parameters to standard output, padding a column with one blank
         * when its clipped text is one character short.
         */
        public static void PrintParams() {

              DecimalFormat f3 = new DecimalFormat("000.000");
              DecimalFormat f2 = new DecimalFormat("0.000");


              System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|" );
              System.out.println("------------------------------------------------" );
              for(int i=0 ; i<MaxAtomType; i++)  {

                  System.out.println(clip0(f3.format((double) i)) + "|" + Type[i] + (Type[i].length() == 3 ? " |" : "|") +
                  clip0(f2.format(BondRadius[i])) + (clip0(f2.format(BondRadius[i])).length() == 5 ? " |" : "|")  +
                  clip0(f2.format(Angle[i]))  + (clip0(f2.format(Angle[i])).length() == 6 ? " |" : "|")           +
                  clip0(f2.format(vdWR0[i])) + (clip0(f2.format(vdWR0[i])).length() == 6 ? " |" : "|")         +
                  clip0(f2.format(vdWD0[i])) + "| "  );

              }
        }


        // blanks out leading zeros and, for decimal numbers, trailing zeros
        public static String clip0(String s) {
           // The string keeps its length, so columns stay aligned: zeros become blanks rather than
           // being removed. "005.000" becomes "  5    " and "0.500" becomes "0.5  ".
           if (s.length()>0) {
               char [] t;
               t = s.toCharArray();
               boolean stop = true;
               int i=0;
               while (stop) {
                    if (i<t.length ) {
                        if ( t[i] == '0' ) {
                            // A zero directly before the point is kept, so values below 1 keep
                            // their leading 0.
                            if ( (i<t.length-1) && (t[i+1] != '.') ) {
                                t[i] = ' ';
                            }
                        } else {
                            stop = false;
                        }
                    } else stop = false;
                    i++;
               }
               int isPresent = 0;
               for (i=0; (i < t.length) && (isPresent == 0) ; i++) {
                        isPresent |= (t[i] == '.') ? 1 : 0;
               }

               // Trailing zeros are blanked only when a point exists, and a point left with
               // nothing after it is blanked too; index 0 is never touched.
               if (isPresent != 0) {
                    i = t.length-1;
                    stop = true;
                    while ( stop ) {
                        if (i > 0) {
                            if ( t[i] == '0' ) {
                                t[i] = ' ';
                            } else {
                                 if (t[i] == '.')  t[i] = ' ';
                                 stop = false;
                            }
                        } else stop = false;
                        i--;
                    }
               }
               return String.valueOf(t);
            } else return s;
        }


   }



    /**
     * Force-field energy of a MolCT molecule. Bond vectors are cached in AllBonds and
     * AllNormalizedBonds and every term reads them, so getEnergyComponents refreshes them first.
     * When derivatesRequested is set each term adds its analytic gradient into Deriv. The scratch
     * rows in tmp, tmp4D and Etmp are shared by all terms, so one term call must finish before the
     * next begins.
     */
    public static  class Dreiding {

            MolCT mol = null;

            /**
             * intAtoms and intAtomCoords are the molecule's scratch arrays: the code fills
             * intAtoms with atom indices, calls askLocalCoordinates and then reads row k of
             * intAtomCoords as the position of intAtoms[k].
             */
            int [] intAtoms = null;
            int Types []    = null;

            int[][]cTab = null;
            int[]bAtom1 = null;
            int[]bAtom2 = null;
            int[]bondOrders = null;
            int[][]bOList = null;
            int[][]BList = null;
            int[]Anum = null;


            /**
             * AllBonds[b] holds the position of bAtom1[b] minus that of bAtom2[b] in slots 0 to 2
             * and the length in slot 3; AllNormalizedBonds[b] holds the unit vector.
             * getEnergyComponents fills both.
             */
            double [][]intAtomCoords = null;
            double [][]AllBonds = null;
            double [][]AllNormalizedBonds = null;
            /**
             * Scratch rows handed out through the lasttmp counter; each method resets lasttmp to 0
             * before taking rows, and only alltmp rows exist. Etmp receives energy and derivative
             * from DreidingEqn calls.
             */
            double [][]tmp = null;
            double [][]tmp4D = null;
            double []Etmp = null;


            double tol = 0.000001;
            int alltmp=10;
            int lasttmp;


            /**
             * Per-atom gradient with three components, zeroed by getEnergyComponents when
             * derivatives are requested and then added to by every term.
             */
            double [][]Deriv = null;
            /**
             * useCosAngleTermForBendEnergy selects AngleCosE over AngleE and
             * useExpTermForVanDerWaalsEnergy selects vDWexp over vDW; the getEnergy overloads set
             * both.
             */
            boolean useCosAngleTermForBendEnergy=false;
            boolean useExpTermForVanDerWaalsEnergy = false;
            boolean derivatesRequested=false;
            boolean disableHBond=false;
            debugPrintout debug=null;



            public double[][] getDeriv() {
                 return  Deriv;
            }



            public int[] getTypes() {
                 return  Types;
            }

            public int[][] getCTab() {
                return  cTab;
            }

            public int[] getBAtom1() {
                return  bAtom1;
            }

            public int[] getBAtom2() {
                 return  bAtom2;

            }

            public int[][] getBList() {
                 return  BList;

            }

            public int[][] getBOList() {
                 return  bOList;

            }

            public int[] getBondOrders() {
                 return  bondOrders;

            }

            public int[] getAnum() {
                 return  Anum;

            }

            public MolCT getMol() {
                 return  mol;

            }

            /**
             * Builds a Molecule either from coordinates read one atom at a time through
             * askLocalCoordinates, with bonds from bAtom1 and bAtom2, or by handing the MolCT to
             * myMolecule.constructMolecule.
             */
            public Molecule getTopologyMol(boolean getFromCoordinates) {
               Molecule ret = null;
               if (getFromCoordinates) {
                   int nb = cTab.length;
                   ret = new Molecule();
                   for(int i=0; i< nb;i++) {
                        MolAtom a = new MolAtom(Anum[i]);
                        intAtoms[0]=i;
                        mol.askLocalCoordinates(1);
                        a.setXYZ(intAtomCoords[0][0],intAtomCoords[0][1], intAtomCoords[0][2]);
                        ret.add(a);
                   }
                   for (int b=0; b<bAtom1.length; b++) {
                       ret.add(new MolBond(ret.getAtom(bAtom1[b]),ret.getAtom(bAtom2[b])));
                   }
               } else {
                   ret = myMolecule.constructMolecule(getMol());
               }
               return ret;
            }


        /**
         * Reads topology arrays from the molecule once, allocates the bond caches and scratch
         * rows, and types every atom with DreidingParms.GetTypes. Setting the static dodebug here
         * affects every class in the file.
         */
        public Dreiding(MolCT m,debugPrintout deb) {
                  this.debug=deb;
                  dodebug= this.debug != null && this.debug.getWillPrint();

                  if (dodebug) {debug.println("Dreiding initialization.");}

                  mol = m;

                   cTab = mol.getCtab();
                   bAtom1 = mol.getBAtom1();
                   bAtom2 = mol.getBAtom2();
                   bondOrders = mol.getBondOrders();
                   bOList = mol.getBOlist();
                   BList = mol.getBList();
                   Anum = mol.getAtomNumbers();


                   intAtoms = mol.getAtomNumberScratch();
                   intAtomCoords = mol.getAtomLocalCoordinateScratch();
                   AllBonds = new double[ bAtom1.length][4];
                   AllNormalizedBonds = new double[ bAtom1.length][3];
                   int dim=3;

                   tmp = new double[alltmp][dim];
                   tmp4D = new double[alltmp][4];
                   Etmp = new double[2];

                   Deriv = new double[Anum.length][dim];


           // Types is computed once here; later coordinate changes do not retype atoms.
           Types = DreidingParms.GetTypes(Anum,cTab,bOList);

           if ( dodebug ) {
                debug.println("Atomic numbers ");

                debug.Tstart();
                debug.Trow();
                debug.TprintBC("#");
                debug.TprintBC("anum");
                debug.TprintBC("Type");
                debug.TprintBC("Types");
                debug.TprintBC("Hybr");

                for (int i=0; i < Anum.length; i++) {
                    debug.Trow();
                    debug.TprintBC(""+i);
                    debug.Tprint(""+Anum[i]);
                    debug.Tprint(""+DreidingParms.Type[Types[i]]);
                    debug.Tprint(""+Types[i]);
                    debug.Tprint(""+DreidingParms.Hybr[Types[i]]);
                }
                debug.Tstop();
            }

        }
        /**
         * Loads the positions of the given atoms into intAtomCoords rows 0 to coords_total - 1;
         * the shorter overloads pad unused slots with atom 0 and ask for fewer rows.
         */
        public void getCoords( int a, int b, int c, int d, int coords_total) {

                intAtoms[0] = a;
                intAtoms[1] = b;
                intAtoms[2] = c;
                intAtoms[3] = d;

                mol.askLocalCoordinates(coords_total);

        }



        public void getCoords( int a, int b, int c, int d) {

               getCoords( a, b, c, d, 4);
        }

        public void getCoords( int a, int b, int c) {

               getCoords( a, b, c, 0, 3);
        }


        public void getCoords( int a, int b) {

               getCoords( a, b, 0, 0, 2);
        }


    /**
     * Equilibrium length from the two type radii; for radii 0.77 and 0.33 it is 0.77 + 0.33 - 0.01
     * = 1.09.
     */
    public double getDesiredBondLength(int a, int b) {
        int ta = Types[a];
        int tb = Types[b];

        return DreidingEqn.Bond(ta,tb);
    }

    /**
     * mul and add always touch three entries; out may be the same array as an input, because each
     * entry is read before it is written.
     */
    public static void mul(double [] a , double c, double [] out) {
          int l= 3;
          for(int i=0; i < l;i++) out[i] = a[i]*c;
    }

    public static void add(double [] a , double [] b , double [] out) {
          int l= 3;
          for(int i=0; i < l;i++) out[i] = a[i] + b[i];
    }

    public void getBondLength(int from, int to, double [] ret) {
       getCoords(from,to);
       ret[0] = intAtomCoords[0][0]-intAtomCoords[1][0];
       ret[1] = intAtomCoords[0][1]-intAtomCoords[1][1];
       ret[2] = intAtomCoords[0][2]-intAtomCoords[1][2];
       ret[3] = Math.sqrt(ret[0]*ret[0]+ret[1]*ret[1]+ret[2]*ret[2]);
    }

    public static double getScalar(double a[], double b[]) {
        return  a[0]*b[0]+a[1]*b[1]+a[2]*b[2];

    }

     /**
      * Cross product a x b into out; out must differ from a and b, since vec[0] is written before
      * a[0] and b[0] are read for vec[1] and vec[2].
      */
     public static void getVector(double a[], double b[], double out[]) {
          double[] vec= out;
          vec[0] = a[1]*b[2]-a[2]*b[1];
          vec[1] = a[2]*b[0]-a[0]*b[2];
          vec[2] = a[0]*b[1]-a[1]*b[0];
     }


     /**
      * Sums squares over a.length entries but writes only three through mul.
      */
     public static void Normalize(double a[], double[] out) {
           int l = a.length;
           double adot = 0.0;
           for(int i=0; i< l;i++) {
              adot += a[i]*a[i];
           }
           mul(a, 1.0/Math.sqrt(adot) , out);
    }


   public void CpVec(double [] from, double [] to) {
        for(int i=0; i< from.length;i++) to[i] = from[i];
   }

   /**
    * True for atomic numbers 21-30, 39-48, 57-80 and 89-112, the union of the ranges below.
    */
   public boolean ifTransitionMetal(int atom) {
                int i_ = Anum[atom];

                if ( (i_ >= 21) && (i_ <= 30)) return true;
                if ( (i_ >= 39) && (i_ <= 48)) return true;
                if ( (i_ >= 71) && (i_ <= 80)) return true;
                if ( (i_ >= 103) && (i_ <= 112))  return true;

                if ( (i_ >= 57) && (i_ <= 70)) return true;

                if ( (i_ >= 89) && (i_ <= 102)) return true;

                return false;
   }

   /**
    * Dot product of two cached unit bond vectors, each optionally reversed; the cache must be
    * current.
    */
   public double getCosAngle(int bu, int bv , boolean invU , boolean invV) {

          CpVec(AllNormalizedBonds[bu],tmp[0]);
          CpVec(AllNormalizedBonds[bv],tmp[1]);

          if (invU) mul(tmp[0],-1.0,tmp[0]);
          if (invV) mul(tmp[1],-1.0,tmp[1]);

           return getScalar(tmp[0],tmp[1]);
   }


  /**
   * Cosine of the angle at m from live coordinates, not the cache; both vectors run from m to the
   * outer atoms.
   */
  public double getCosAngle(int n, int m  , int o ) {
       getBondLength(n,m,tmp4D[0]);
       getBondLength(o,m,tmp4D[1]);
       return getScalar(tmp4D[0],tmp4D[1])/(tmp4D[0][3]*tmp4D[1][3]);
  }

   /**
    * Torsion angle in [0, pi] from three cached bond vectors: the cross products u x w and v x w,
    * divided by the two bond-angle sines, give its cosine, which is clamped before acos. No sign
    * is recovered.
    */
   public double getDihed(int bu, int bw, int bv,
                   boolean invU, boolean invW,
                   boolean invV)  {

        double u[] = new double[3];
        double v[] = new double[3];


        CpVec(AllNormalizedBonds[bu],tmp[0]);
        CpVec(AllNormalizedBonds[bw],tmp[1]);
        CpVec(AllNormalizedBonds[bv],tmp[2]);

        if (invU) mul(tmp[0],-1.0,tmp[0]);
        if (invW) mul(tmp[1],-1.0,tmp[1]);
        if (invV) mul(tmp[2],-1.0,tmp[2]);

        double cosUW = getScalar(tmp[0],tmp[1]);

        double cosWV =  -1.*getScalar(tmp[2],tmp[1]);

        double sinUW = Math.sqrt(1 - cosUW*cosUW);

        double sinWV = Math.sqrt(1 - cosWV*cosWV);

        getVector(tmp[0],tmp[1],u);
        getVector(tmp[2],tmp[1],v);

        double scalar = getScalar(u,v);

        double cosphi = scalar/(sinUW*sinWV);

        double phi = Math.acos( Math.min(1.0,Math.max(-1.0,cosphi) ));


        if (dodebug) {debug.println("bi,bj,bk " + bu + " " +bw + " " + bv + "  "  + "TORSION:" + Math.toDegrees(phi)    );}

        return phi;

   }

       /**
        * Out-of-plane term for a centre with three bonds. The branches find the atom the bonds
        * share and reverse cached vectors so u, v and w all point from that centre outward, since
        * each cache entry points from bAtom2 to bAtom1. inv_sin is w projected on the unit normal
        * of the u-v plane; inv_cos is negative when w leans to the same side as u + v.
        */
       public double getInversionAngle(int Nb0, int Nb1, int Nb2, int type) {

           double []out = Etmp;
           // lasttmp restarts at 0 so this call takes scratch rows from the start; up to row 8 is
           // used when derivatives are requested.
           lasttmp=0;
           double []u = tmp[lasttmp];
           lasttmp++;
           double []v = tmp[lasttmp];
           lasttmp++;
           double []w = tmp[lasttmp];

           CpVec(AllNormalizedBonds[Nb0],u);
           CpVec(AllNormalizedBonds[Nb1],v);
           CpVec(AllNormalizedBonds[Nb2],w);

           int anum=0, anum_w=0,anum_v=0,anum_u=0;

           if (bAtom1[Nb0] ==bAtom1[Nb1]) {

                mul(u,-1.0,u);
                mul(v,-1.0,v);
                anum=bAtom1[Nb0];
                anum_v  = bAtom2[Nb1];
                anum_u  = bAtom2[Nb0];
           }

           if (bAtom1[Nb0] ==bAtom2[Nb1]) {

                mul(u,-1.0,u);
                anum=bAtom1[Nb0];
                anum_v  = bAtom1[Nb1];
                anum_u  = bAtom2[Nb0];
           }

           if (bAtom2[Nb0] ==bAtom1[Nb1]) {

                mul(v,-1.0,v);
                anum =bAtom2[Nb0];
                anum_v  = bAtom2[Nb1];
                anum_u  = bAtom1[Nb0];
           }

           if (bAtom2[Nb0] ==bAtom2[Nb1]) {

                anum=bAtom2[Nb0];
                anum_v  = bAtom1[Nb1];
                anum_u  = bAtom1[Nb0];

           }


           if (bAtom2[Nb2] == anum) anum_w  = bAtom1[Nb2];
           if (bAtom1[Nb2] == anum) {
                mul(w,-1.0,w);
                anum_w  = bAtom2[Nb2];
           }
     if (dodebug) {
         debug.println("u: " + anum + " ->" + anum_u);
         debug.println("w: " + anum + " ->" + anum_w);
         debug.println("v: " + anum + " ->" + anum_v);

         debug.println("Atom numbers  : " + anum_u + ", " + anum + ", " + anum_v + ", " + anum_w);
                debug.println("Bond numbers  : " + Nb0 + " " + Nb2 + " " + Nb1);
     }

          double cosuv = getScalar(u,v);
          double sin2 = 1-cosuv*cosuv;
          double sinuv = Math.sqrt(sin2);

         // Within tol of zero, u and v are parallel and their plane normal is undefined, so the
         // term is 0 and no gradient is added.
         if (ifzero(sinuv)) {
                return 0.0;
         }


          lasttmp++;
          double []nuv = tmp[lasttmp];
          lasttmp++;
          double []nuv_ = tmp[lasttmp];
          getVector(u,v,nuv);
          mul(nuv,1.0/sinuv,nuv_);

          double inv_sin = getScalar(w,nuv_);
        inv_sin = Math.min(1.0,Math.max(-1.0,inv_sin));
        double inv_cos   = Math.sqrt(1 - inv_sin*inv_sin);
        if (  (getScalar(u,w)+
                  getScalar(v,w)) > 0.0 ) inv_cos = -1.0*inv_cos;

        lasttmp++;
        double wInPlane[] = tmp[lasttmp];

        mul(nuv_,-inv_sin,wInPlane);
        add(w,wInPlane,wInPlane);
        Normalize(wInPlane,wInPlane);
        lasttmp++;
        double hvect[] = tmp[lasttmp];

        add(u,v,hvect);
        Normalize(hvect,hvect);
        getScalar(wInPlane,hvect);

        // Writes the energy to out[0] and its derivative with respect to the inversion angle to
        // out[1].
        DreidingEqn.Inversion(type,inv_cos,inv_sin,out);

        // Gradient on the three outer atoms from the derivative of the angle, each divided by its
        // bond length; the centre gets minus their sum, so the four contributions cancel, as a
        // rigid shift leaves the angle unchanged. The factor 1/3 matches the averaging over three
        // orders in OneCenterInversion.
        if (derivatesRequested) {
            lasttmp++;
            double []vw = tmp[lasttmp];
            lasttmp++;
            double []wu = tmp[lasttmp];

            getVector(v,w,vw);
            getVector(w,u,wu);

             double rtmp,rtmp_;
             rtmp = 1.0/(inv_cos*sinuv);
             rtmp_ = inv_sin/inv_cos;
             double k = rtmp_/sin2;

             double  l1 = AllBonds[Nb0][3];
             double  l2 = AllBonds[Nb2][3];
             double  l3 = AllBonds[Nb1][3];

             double dw,du,dv,dr;

             for(int i=0; i < 3;i++) {
                dw = (rtmp*nuv[i]-rtmp_*w[i])/l2;
                du = (rtmp*vw[i]-k*(u[i] - cosuv*v[i]))/l1;
                dv = (rtmp*wu[i]-k*(v[i] - cosuv*u[i]))/l3;
                dr = -(du+dw+dv);

          Deriv[anum_w][i]+= dw*out[1]/3;
          Deriv[anum_u][i]+= du*out[1]/3;
          Deriv[anum_v][i]+= dv*out[1]/3;
          Deriv[anum][i]+= dr*out[1]/3;
            }




        }

        if (dodebug) {
                debug.println("Bondangle uv: " + Math.toDegrees(Math.acos(cosuv)));
                debug.println("u: " + u[0] + " " + u[1]+ " "+ u[2]);
                debug.println("v: " + v[0] + " " + v[1]+ " "+ v[2]);
                debug.println("w: " + w[0] + " " + w[1]+ " "+ w[2]);
                debug.println("inv_sin:" + inv_sin + " inv_cos: " + inv_cos);
                debug.println("Energy: " + out[0] + " Derivateive:" + out[1]);
                debug.println("length nuv : " + (nuv_[0]*nuv_[0]+nuv_[1]*nuv_[1]+nuv_[2]*nuv_[2]));
                double dbg_ = 1.0;
                if (inv_sin < 0) dbg_  = -1.0;
                double dbg_angle = Math.acos(inv_cos)*dbg_;
                debug.println("<b> The inversion angle: " + Math.toDegrees(dbg_angle) + " </b>");
                 debug.println("lasttmp: " + lasttmp + " alltmp:" + alltmp);
                debug.printHR();
        }

        return out[0];

  }


/**
 * Harmonic energy of every bond. dE/dR times the cached unit vector goes to bAtom1 and its
 * negative to bAtom2, because that vector points from bAtom2 to bAtom1 and so is the derivative of
 * R with respect to bAtom1.
 */
public double getBondEnergy() {
        double E = 0.0;
        double []out =Etmp;

        if (dodebug){
            debug.println("Run through bonds:");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("i");
            debug.TprintBC("m-n");
            debug.TprintBC("Type[m]");
            debug.TprintBC("Type[n]");
            debug.TprintBC("order");
            debug.TprintBC("length");
            debug.TprintBC("energy E[0]");
            debug.TprintBC("derivate E[1]");
        }

        for(int i=0; i<bAtom1.length;i++) {


            int m = bAtom1[i];
            int n = bAtom2[i];

            // The force constant grows with the bond-order code: code 2 gives bond_K, 700, and
            // code 4 twice that.
            DreidingEqn.Bond(Types[m],Types[n],bondOrders[i], AllBonds[i][3], out);


            if (dodebug){
                debug.Trow();
                debug.TprintBC(i);
                debug.TprintC(m + " - " + n);
                debug.TprintC(DreidingParms.Type[Types[m]]);
                debug.TprintC(DreidingParms.Type[Types[n]]);
                debug.TprintC(""+bondOrders[i]);
                debug.TprintC(""+ AllBonds[i][3]);
                debug.TprintC(""+out[0]);
                debug.TprintC(""+out[1]);
            }
            E += out[0];

            if (derivatesRequested) {
                for(int j=0; j < 3;j++) {

                    Deriv[m][j] += AllNormalizedBonds[i][j]*out[1];
                    Deriv[n][j] += AllNormalizedBonds[i][j]*(-out[1]);

                }
            }
        }

        if (dodebug) debug.Tstop();

        return E;
    }

    /**
     * Bond energy of atom ai's bonds only, walking its neighbour slots so that bOList[ai][k] and
     * BList[ai][k] describe the bond to cTab[ai][k]. No gradient is added.
     */
    public double getBondEnergy(int ai){
        double E = 0.0;
        double []out =Etmp;

        if (dodebug){
            debug.println("Run through bonds:");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC("i");
            debug.TprintBC("m-n");
            debug.TprintBC("Type[m]");
            debug.TprintBC("Type[n]");
            debug.TprintBC("order");
            debug.TprintBC("length");
            debug.TprintBC("energy");
        }
        int m = ai;
        for (int k=0; k < cTab[m].length; k++) {
            int n = cTab[m][k];
            DreidingEqn.Bond(Types[m],Types[n],bOList[m][k] ,  AllBonds[BList[m][k]][3],out);
            E += out[0];
            if (dodebug) {
                debug.Trow();
                debug.TprintBC(k);
                debug.TprintC(m + " - " + n);
                debug.TprintC(DreidingParms.Type[Types[m]]);
                debug.TprintC(DreidingParms.Type[Types[n]]);
                debug.TprintC(""+bondOrders[k]);
                debug.TprintC(""+ AllBonds[BList[m][k]][3]);
                debug.TprintC(""+out[0]);
           }
       }

        if (dodebug) {debug.Tstop();}

        return E;
    }




    public double getEquilibriumBondLength(int a, int b){

        int ta = Types[a];
        int tb = Types[b];

        return DreidingEqn.Bond(ta,tb);
    }


    /**
     * True when the vector's length is within tol of 0.
     */
    public boolean ifnullvector(double v[]){

       return ifzero(Math.sqrt( v[0]*v[0] + v[1]*v[1] + v[2]*v[2]));

    }

    /**
     * True for values strictly inside (-tol, tol), tol being 1e-6.
     */
    public boolean ifzero(double num){

       double test=0.0;
       boolean ret=false;

       if ((test-tol < num) && ( test+tol > num) ) ret=true;

       return ret;
    }

    /**
     * Angle energy at the atom shared by bonds bu and bv, with type giving the target angle. The
     * four branches find that shared atom, anumo, and reverse cached vectors so u and v point from
     * it to anumb1 and anumb2. A centre with Hybr code 2 bonded to a transition metal scores 0.
     * With verbose true some trace lines are left out.
     */
    public double OneCenterAngle(int bu, int bv , int type , boolean verbose){


    if (dodebug && !verbose) {debug.println("Calculate analitical derivatives for angle");}


    lasttmp=0;
    double u[] = tmp[lasttmp];
    lasttmp++;
    double v[] = tmp[lasttmp];

    CpVec(AllNormalizedBonds[bu],u);
    CpVec(AllNormalizedBonds[bv],v);

    int anumb1=0,anumo=0,anumb2=0;

    if ( bAtom1[bu] == bAtom2[bv] ) {
        mul(u,-1.0,u);
        if ( dodebug && !verbose)  {debug.println("U inverted");}
        anumb1=bAtom2[bu];
        anumo=bAtom1[bu];
        anumb2=bAtom1[bv];
    }

    if ( bAtom1[bv] == bAtom2[bu] ) {
        if ( dodebug && !verbose)   {
            debug.println(v[0] + " " + v[1] + " "+ v[2]);
            debug.println("V inverted");
        }

        mul(v,-1.0,v);
        if ( dodebug && !verbose)  {debug.println(v[0] + " " + v[1] + " "+ v[2]);}

        anumb1=bAtom1[bu];
        anumo=bAtom2[bu];
        anumb2=bAtom2[bv];
    }


    if (bAtom2[bv] ==  bAtom2[bu]) {
        if ( dodebug && !verbose)     {debug.println("No inversion");}
        anumb1=bAtom1[bu];
        anumo=bAtom2[bu];
        anumb2=bAtom1[bv];
    }

    if (bAtom1[bv]==bAtom1[bu])  {

        mul(v,-1.0,v);
        mul(u,-1.0,u);

        if ( dodebug && !verbose)     {debug.println("U&V inverted");}

        anumb1=bAtom2[bu];
        anumo=bAtom1[bu];
        anumb2=bAtom2[bv];

    }

    if (dodebug) { debug.println(" bAtom1[bu] "  + bAtom1[bu] + " bAtom2[bu] " + bAtom2[bu]);
    debug.println(" bAtom1[bv] "  + bAtom1[bv] + " bAtom2[bv] " + bAtom2[bv]);
    debug.println(" bu" + bu + " bv " + bv );
    debug.println(" o " + anumo + " m " + anumb1 + " n " + anumb2 + " ");}


    if  ( (DreidingParms.Hybr[Types[anumo]] == 2) && ((ifTransitionMetal(anumb1) || ifTransitionMetal(anumb2))) ) {
        if ( dodebug ) {debug.println("Transition metal compexed with aromatic ligand; return 0");}
        return 0;
    }

    // The dot product is clamped so rounding past +/-1 does not make acos return NaN.
    double cosTheta = Math.max(-1.0,Math.min(1.0,getScalar(u,v)));


        double Theta = Math.acos(cosTheta);

    if (dodebug) {debug.println("<b>bondangle (deg):" + debug.formatNumber(Theta*180/Math.PI) + "</b>");}


        double[] out = Etmp;

        if (useCosAngleTermForBendEnergy) {
            System.err.println("Bond angle with cos");

            DreidingEqn.AngleCosE(type,cosTheta,out);
        }
        else
            DreidingEqn.AngleE(type,Theta,anumb1,anumo,anumb2,out);



        // Gradient of the angle: w is the unit normal of the u-v plane, and w crossed with each
        // bond, divided by that bond's length, gives the in-plane direction in which the end atom
        // changes the angle. The centre gets minus the sum, so the three contributions add to
        // zero.
        if (derivatesRequested) {
            lasttmp++;
            double []w = tmp[lasttmp];
            getVector(u,v,w);


            // Parallel u and v give a zero cross product, so any vector perpendicular to u serves
            // as the normal: u is crossed with (1, -1, 1), or with (-1, 1, 1) if u is parallel to
            // that as well.
            if (ifnullvector(w)) {

                if (dodebug) {debug.println("U,V parallel:");}

                    lasttmp++;
                    double rnd[] = tmp[lasttmp];

                    rnd[0] = 1.0;
                rnd[1] = -1.0;
                rnd[2] = 1.0;



                getVector(u,rnd,w);

            if (ifnullvector(w)) {

                if (dodebug) {debug.println("U [1,-1,1] parallel:");}


                rnd[0] = -1.0;
                rnd[1] = 1.0;
                rnd[2] = 1.0;



               getVector(u,rnd,w);

            }
            }

             Normalize(w,w);




            lasttmp++;
            double[]wu = tmp[lasttmp];
            lasttmp++;
            double[]wv = tmp[lasttmp];
            getVector(u,w,wu);


            mul(wu,1.0/AllBonds[bu][3],wu);

            getVector(w,v,wv);
            mul(wv,1.0/AllBonds[bv][3],wv);

         if (dodebug) {
            debug.printHR();
            debug.println("length of w:" + (w[0]*w[0]+w[1]*w[1]+w[2]*w[2]));
            debug.println("w: " + w[0] + " " + w[1]+ " "+ w[2]);
            debug.println("u: " + u[0] + " " + u[1]+ " "+ u[2]);
            debug.println("v: " + v[0] + " " + v[1]+ " "+ v[2]);
            debug.println("wv:" + wv[0] + " " + wv[1] + " " + wv[2]);
        }


            for(int j=0; j < 3;j++) {

                double dv = wu[j];
                double du = wv[j];
                double dr = -(dv+du);

                dv *=out[1];
                du *=out[1];
        dr *=out[1];

            Deriv[anumb1][j]+= dv;
            Deriv[anumo][j]+= dr;
        Deriv[anumb2][j]+= du;
            }

        }
        return out[0];
    }


    /**
     * Hydrogen-bond energy for acceptor, donor and hydrogen. u and v are unit vectors from the
     * hydrogen to the acceptor and to the donor, so their dot product is the cosine of the angle
     * at the hydrogen; the distance is donor to acceptor. out has three entries because Hbond also
     * returns the angle derivative, which the two-entry Etmp could not hold.
     */
    public double OneCenterHbond(int acceptor, int donor, int hydrogen){


    getBondLength(acceptor,hydrogen,tmp4D[0]);
    lasttmp=0;
    double u[] = tmp[lasttmp] ;
    mul(tmp4D[lasttmp],1.0/tmp4D[lasttmp][3],u);
    lasttmp++;
    getBondLength(donor,hydrogen,tmp4D[lasttmp]);
    double v[] = tmp[lasttmp];
    mul(tmp4D[lasttmp],1.0/tmp4D[lasttmp][3],v);
    lasttmp++;
    getBondLength(donor,acceptor,tmp4D[lasttmp]);
    double must_be_z[] = tmp[lasttmp];
    double l = tmp4D[lasttmp][3];
    mul(tmp4D[lasttmp],1.0/l,must_be_z);

    double cosTheta = Math.max(-1.0,Math.min(1.0,getScalar(u,v)));

    double[] out = new double [3];

    DreidingEqn.Hbond(l, cosTheta, out);

        if (dodebug) {
            debug.printHR();
            debug.println("<b>donor-H-acceptor angle:" + (Math.toDegrees(Math.acos(cosTheta))) + "</b>");
            debug.println("Energy:" +  out[0]);
            debug.println("Energy:" +  out[1]);
            debug.println("Energy:" +  out[2]);
            debug.println("z:"); debug.printVector(must_be_z);
        }
    // The distance derivative along the unit vector from acceptor to donor goes to the donor, and
    // its negative to the acceptor.
    if (derivatesRequested) {


        for (int i =0; i < 3; i++) {

            Deriv[donor][i]+= must_be_z[i]*out[1];
            Deriv[acceptor][i]+= must_be_z[i]*(-out[1]);

        }

             if (dodebug) {
                for(int ij=0; ij < Deriv.length; ij++)  {
                     debug.println("D:" + Deriv[ij][0] );
                    debug.println("D:" + Deriv[ij][1] );
                    debug.println("D:" + Deriv[ij][2] );
                }
             }


         // Angle derivative built as in OneCenterAngle and scaled by out[2]; the hydrogen takes
         // minus the sum of the two end-atom terms.
         lasttmp++;
         double w[] = tmp[lasttmp];
         getVector(u,v,w);

         if (ifnullvector(w)) {

                if (dodebug) debug.println("U,V parallel:");
                double rnd[]=null;


                    lasttmp++;
                    rnd = tmp[lasttmp];

                    rnd[0] = 1.0;
                    rnd[1] = -1.0;
                    rnd[2] = 1.0;



                getVector(u,rnd,w);

            if (ifnullvector(w)) {

                if (dodebug) debug.println("U [1,-1,1] parallel:");


                rnd[0] = -1.0;
                rnd[1] = 1.0;
                rnd[2] = 1.0;




               getVector(u,rnd,w);

            }
         }

         Normalize(w,w);

         lasttmp++;
         double[]wu = tmp[lasttmp];
         lasttmp++;
         double[]wv = tmp[lasttmp];
         getVector(u,w,wu);
             mul(wu,1.0/tmp4D[0][3],wu);
         getVector(w,v,wv);
             mul(wv,1.0/tmp4D[1][3],wv);

         if (dodebug) {
             debug.println("length of w:" + (w[0]*w[0]+w[1]*w[1]+w[2]*w[2]));
             debug.println("w: " + w[0] + " " + w[1]+ " "+ w[2]);
             debug.println("u: " + u[0] + " " + u[1]+ " "+ u[2]);
             debug.println("v: " + v[0] + " " + v[1]+ " "+ v[2]);
             debug.println("wv:" + wv[0] + " " + wv[1] + " " + wv[2]);
     }

         for(int j=0; j < 3;j++) {

                double du= wu[j];
             double dv = wv[j];
             double dw = -(du+dv);

             dw *=out[2];
         du *=out[2];
             dv *=out[2];

                Deriv[acceptor][j] += du;
                Deriv[hydrogen][j] += dw;
             Deriv[donor][j] += dv;


        }
            if (dodebug) {
                for (int ij=0; ij < Deriv.length; ij++) {

                    debug.println("D:" + Deriv[ij][0] );
                    debug.println("D:" + Deriv[ij][1] );
                    debug.println("D:" + Deriv[ij][2] );

                }
                debug.printHR();
            }






      }



      return out[0];

    }



   /**
    * Sums angle energies over every atom and every unordered pair of its neighbours, k < l, so
    * each angle is counted once. The centre atom's type selects the target angle.
    */
   public double getAngleEnergy() {

       double E = 0.0;
       double[] out = Etmp;

   if (dodebug) {debug.printB("Run through angles:");

        debug.Tstart();
        debug.Trow();
        debug.TprintBC("aj");
        debug.TprintBC("ai");
        debug.TprintBC("ak");
        debug.TprintBC("bond1");
        debug.TprintBC("bond2");
        debug.TprintBC("aj T");
        debug.TprintBC("ai T");
        debug.TprintBC("ak T");
        debug.TprintBC("angle0");
        debug.TprintBC("?");

    }



       for (int ai=0; ai < Anum.length;ai++) {
           int atype = Types[ai];

           for (int k=0; k < cTab[ai].length;k++) {
               int aj = cTab[ai][k];
               int bu = BList[ai][k];

               for (int l=k+1; l < cTab[ai].length;l++) {
                   int ak = cTab[ai][l];
                   int bv = BList[ai][l];

                   if (dodebug) {
                       debug.Trow();
                       debug.TprintBC(""+aj);
                       debug.TprintBC(""+ai);
                       debug.TprintBC(""+ak);
                       debug.TprintC(bu+" ("+bAtom1[bu]+"-"+bAtom2[bu]+")");
                       debug.TprintC(bv+" ("+bAtom1[bv]+"-"+bAtom2[bv]+")");
                       debug.TprintC(DreidingParms.Type[Types[aj]]+ " ("+Types[aj]+")");
                       debug.TprintC(DreidingParms.Type[Types[ai]]+ " ("+Types[ai]+")");
                       debug.TprintC(DreidingParms.Type[Types[ak]]+ " ("+Types[ak]+")");
                       debug.Tprint(""+debug.formatNumber(DreidingParms.AngleInRadian[atype]*180/Math.PI));
                       debug.print("<TD>");
                   }
                    E += OneCenterAngle(bu,bv,atype,true);

                   if (dodebug) {debug.print("</TD>");
                   }

               }
           }
        }

       if (dodebug) {debug.Tstop();
   }

       return E;

   }



   /**
    * Angle terms that change when atom ai moves: those centred on ai and those centred on a
    * neighbour aj that use the bond aj-ai.
    */
   public double getAngleEnergy(int ai) {

       double E = 0.0;
       double[] out = Etmp;

       int k,m;
       k=ai;

           int catn = cTab[k].length;

           if (catn > 1) {
               boolean test_only = false;
                   for (m=0; m < catn-1;m++) {

                   int bu =  BList[k][m];
                       if (bAtom1[bu] == k ) {test_only = true;}
                       else {test_only = false;}

                       for (int n=m+1; n < catn;n++) {

                       int bv = BList[k][n];
                       if (bAtom1[bv] == k ) {test_only = true;} else {test_only = false;}
                       E += OneCenterAngle(bu,bv,Types[k],false);

                       }
                   }
           }



           for (m=0; m < catn;m++) {

             int aj = cTab[k][m];
             int catn_aj =  cTab[aj].length;
             int bj[] = new int[catn_aj];
             int bl=0;
             int blto[] = new int[catn_aj];


             // bl is the bond from aj back to ai; it is paired with each other bond of aj, with
             // ai's own slot skipped.
             if (catn_aj > 1) {

               for ( int i1=0; i1 < catn_aj; i1++) {

                  int ak = cTab[aj][i1];


                   if (ak != k) {
                    bj[i1] = BList[aj][i1];
                    if (bAtom1[bj[i1]]==aj) blto[i1]=0;
                    else blto[i1] = 1;
                    }

                  if (ak==k) {
                    bl = BList[aj][i1];
                   }
                 }


                 for ( int i1 = 0; i1 < catn_aj;i1++) {

                    int al=cTab[aj][i1];

                    if (al!=k) {
                     E += OneCenterAngle(bl,bj[i1],Types[aj],false);
                    }
                 }
            }
        }


   return E;

   }


   /**
    * Torsion energy summed over every bond taken as the central bond, passing its bond-order code.
    */
   public double getDihedEnergy() {


        double E = 0.0,e1;
        double[] out = Etmp;

        if (dodebug) {debug.println("Run through dihedrals (ENERGY) :");}

        for(int i = 0; i < bAtom1.length; i ++){



          if (dodebug) {debug.println("F O R   B O N D :" + i);}

          e1 = getDihedEnergyAroundBond(i,bondOrders[i]);
          E=e1+E;




       }


       return E;

   }


  /**
   * All torsions around central bond bw. Both ends need another neighbour, and inb counts the
   * pairs of outer bonds, (neighbours of aw - 1) * (neighbours of av - 1), which Torsion divides
   * by. With four neighbours at each end, nine torsions each get a ninth of the barrier.
   */
  public double getDihedEnergyAroundBond(int bw , int n ){

     double E=0;
     double out[] = Etmp;

     int aw = bAtom2[bw];
     int av = bAtom1[bw];
     int catnum_aw = cTab[aw].length;
     int catnum_av = cTab[av].length;


     if ((catnum_aw > 1) && (catnum_av > 1)) {



         int inb = ((catnum_aw-1)*(catnum_av-1));


         for(int i =0; i < catnum_aw; i++) {

            if (cTab[aw][i] != av) {

                int bu = BList[aw][i];
                for(int j=0; j < catnum_av; j++) {

                  if (cTab[av][j] != aw) {

                      out[0] = OneCenterDihedral(bu,bw,BList[av][j],n,inb,out);


                    E += out[0];

                }
            }
         }
      }

    }


       return E;
  }



  /**
   * One torsion from outer bond bu, central bond bw and outer bond bv. The branches set anumw and
   * anumx as the central atoms and anuma and anumv as the outer ones, reversing vectors to a
   * common orientation. Any transition metal among the four gives 0. A bond-angle sine within tol
   * of zero leaves the torsion undefined, so out and the result are 0.
   */
  public double OneCenterDihedral(int bu, int bw , int bv , int n , int inb , double [] out){



      int anuma = 0, anumw = 0 ,anumv = 0, anumx=0;
      lasttmp=0;

      double u[] = tmp[lasttmp];
      lasttmp++;
      double w[] = tmp[lasttmp];
      lasttmp++;
      double v[] = tmp[lasttmp];
      CpVec(AllNormalizedBonds[bu],u);
      CpVec(AllNormalizedBonds[bw],w);
      CpVec(AllNormalizedBonds[bv],v);


      if ( bAtom1[bw] == bAtom2[bv] )  {
        anumx = bAtom2[bv];
        anumv = bAtom1[bv];
        anumw = bAtom2[bw];
        if (dodebug) {debug.println("No inversion on v and w");}
      }

      if ( bAtom1[bw] == bAtom1[bv] )  {
        anumx = bAtom1[bv];
        anumv = bAtom2[bv];
        mul(v,-1.0,v);
        anumw = bAtom2[bw];
        if (dodebug)    {debug.println("v has to be inverted");}
      }

      if ( bAtom2[bw] ==  bAtom1[bv] ) {
        anumx = bAtom2[bw];
        anumv = bAtom2[bv];
        anumw = bAtom1[bw];
        mul(v,-1.0,v);
        mul(w,-1.0,w);
        if (dodebug)    {debug.println("v and  w has to be inverted");}
      }


      if ( bAtom2[bw] ==  bAtom2[bv] )  {
        anumx = bAtom2[bv];
        anumv = bAtom1[bv];
        mul(w,-1.0,w);
        anumw = bAtom1[bw];
        if (dodebug)      {debug.println("w has to be inverted");}
      }


      if (bAtom2[bu] == anumw) {anuma = bAtom1[bu]; if (dodebug) debug.println("No inversion on u"); }
      if (bAtom1[bu] == anumw) {anuma = bAtom2[bu]; if (dodebug) debug.println("u has to be inverted"); mul(u,-1.0,u);}


      if (dodebug) {debug.println("u: " + bAtom1[bu] + " " + bAtom2[bu] );
      debug.println("w: " + bAtom1[bw] + " " + bAtom2[bw] );
                    debug.println("v: " + bAtom1[bv] + " " + bAtom2[bv] );
      }

      double val = 0;
      if ( (ifTransitionMetal(anuma)) ||
               (ifTransitionMetal(anumv)) ||
               (ifTransitionMetal(anumw)) ||
               (ifTransitionMetal(anumx)) ) {
               return val;
      } else {




          lasttmp++;
          double nuw[] = tmp[lasttmp];
          lasttmp++;
          double nvw[] = tmp[lasttmp];
          getVector(u,w,nuw);
          getVector(v,w,nvw);

          double cosuw,sinuw, cosvw,sinvw;

          cosuw = Math.max(-1.0,Math.min(1.0,getScalar(u,w)));
          cosvw = Math.max(-1.0,Math.min(1.0,-1.0*getScalar(v,w)));

          double alfa = 1 - cosuw*cosuw;
          double beta = 1 - cosvw*cosvw;


          sinuw = Math.sqrt(alfa);
          sinvw = Math.sqrt(beta);
          if (ifzero(sinuw)) {out[0] = 0.; out[1]=0.; return 0;}
          if (ifzero(sinvw)) {out[0] = 0.; out[1]=0.; return 0;}

          // Cosine of the torsion from the normals of the two bond planes; the sign of the angle
          // comes from which side of the v-w plane u lies on.
          double cosphi =  Math.min(1.0,Math.max(-1.0,getScalar(nuw,nvw)/(sinuw*sinvw)));

          double sinu = Math.min(1.0,Math.max(-1.0,getScalar(u,nvw)/sinvw   ));
          double signum_psi = 1.0;
          if (sinu <= 0) signum_psi  = -1.0;

          double psi =  Math.acos(cosphi)*signum_psi;

          DreidingEqn.Torsion(Types[anuma],
                                    Types[anumw],
                                    Types[anumx],
                                    Types[anumv],
                                            n,
                                    psi,
                                    inb,
                                    out);
           // Gradient of the torsion: each normal divided by its outer bond length and squared
           // sine gives an outer-atom term, and the central atoms take the remainders, so the four
           // terms add to zero.
           if (derivatesRequested) {
               double u__=AllBonds[bu][3];
               double w__=AllBonds[bw][3];
               double v__=AllBonds[bv][3];
               double ret_a,ret_w,ret_v;
               ret_a = ret_w = ret_v = 0.0;
               for( int i=0; i<3;i++) {
                  ret_a = nuw[i]/u__/alfa*out[1];
                  ret_v = nvw[i]/v__/beta*out[1];
                  ret_w = (nuw[i]*cosuw/(w__*alfa) + nvw[i]*cosvw/(w__*beta))*out[1];

                  Deriv[anuma][i]+= ret_a;
                  Deriv[anumv][i]-= ret_v;
                  Deriv[anumw][i] = Deriv[anumw][i] - ret_a + ret_w;
                  Deriv[anumx][i] = Deriv[anumx][i] + ret_v - ret_w;

               }
               if (dodebug) {
                    debug.println("Atom numbers  : " + anuma + ", " + anumw + ", " + anumx + ", " + anumv);
                    debug.println("Bond numbers  : " + (bu) + " " + (bw) + " " + (bv));
                    debug.println("Dihedral angle:" + Math.toDegrees(psi));
                    debug.println("Sign          :" + signum_psi);
                    debug.println("Energy        :" + out[0]);
                    debug.println("dE/d(dihed)   :" + out[1]);
                    debug.println("Three bond lengths:" + u__ + " " + w__ + " " + v__);
                    debug.println("Two bond angles:" + Math.toDegrees(Math.acos(cosuw)) + "  " + Math.toDegrees(Math.acos(cosvw)));
                    debug.printHR();
            }
           }

        val = out[0];
      }




    return val;


 }


 /**
  * Torsion terms that change when atom ai moves: all torsions around ai's own bonds, plus those
  * around each neighbour's bonds to other atoms, where ai is an outer atom.
  */
 public double getDihedEnergy(int ai){


        double E = 0.0;
        double[] out = Etmp;

        int i = ai;
          int catnum_i = cTab[i].length;
          if (catnum_i > 1) {
            for (int j=0; j < catnum_i; j++) {
                 int bond_order=bOList[i][j];

                E += getDihedEnergyAroundBond(BList[i][j],bond_order);
            }

            if (dodebug) {debug.println("Partial dihedral energy if the atom is in the middle:" + E); }
            }


        int a_mid = ai;
        int catnum_mid = cTab[a_mid].length;
          for(int m=0; m < catnum_mid; m++) {
            int terminal=cTab[a_mid][m];
            int catnum_terminal = cTab[terminal].length;

            if (dodebug && debug != null) {debug.println("nj at the terminal:" + catnum_terminal);}

            if ( catnum_terminal> 1 ) {

                for(int k=0 ; k < catnum_terminal; k++) {
                  int aj = cTab[terminal][k];
                  if (aj != a_mid) {
                    int bond_order=bOList[terminal][k];


                    E += getDihedEnergyAroundBond(BList[terminal][k],bond_order);
                    if (dodebug) {debug.println("Partial dihedral energy if the atom is at the terminal:" + E);}
                  }
            }

         }
       }


    return E;

 }


   /**
    * Averages getInversionAngle over the three cyclic orders of the first three bonds of atom i;
    * the atom needs at least three bonds.
    */
   public double OneCenterInversion(int i){

        double E = 0.0;

        for (int j=0; j < 3; j++)
            E += getInversionAngle(BList[i][j%3] , BList[i][(j+1)%3] , BList[i][(j+2)%3], Types[i])/3;


       return E;

    }

    /**
     * Inversion energy only for atoms with exactly three neighbours, excluding types a_N_3 and
     * a_P_3.
     */
    public double getInversionEnergy(){

       double E = 0.0;

       for (int i=0; i<Anum.length; i++)   {



            if ( (cTab[i].length==3)
            &&   (Types[i] != DreidingParms.a_N_3)
            &&   (Types[i] != DreidingParms.a_P_3)
            ) {


                    E += OneCenterInversion(i);
             }
       }

      return E;
    }




    /**
     * Inversion terms touched by moving ai: at ai itself and at each neighbour, under the same
     * three-neighbour and type rules.
     */
    public double getInversionEnergy(int ai){


       double E = 0.0;

       int i = ai;
       int atmsConected[] = cTab[i];
       int acn = atmsConected.length;


           if ( (acn==3)
            &&  (Types[i] != DreidingParms.a_N_3)
            &&  (Types[i] != DreidingParms.a_P_3) ) {

                E += OneCenterInversion(i);
          }


            for (int m=0; m < acn; m++) {

               int j = atmsConected[m];
               int k_acn = cTab[j].length;

               if ( (k_acn==3) &&
                    (Types[j] != DreidingParms.a_N_3) &&
                    (Types[j] != DreidingParms.a_P_3) ) {
                       E += OneCenterInversion(j);
                }
            }




       return E;



    }


        /**
         * True for type indices 18-21, 23-25, 28-36 and 43 or above; calcNeighbor uses it to
         * decide whether a shared neighbour counts.
         */
        public boolean isMetal(int i) {

            if ( i == DreidingParms.a_default)
                        return true;
            if ((i > 17) && (i < 22))
                        return true;
            if ((i > 22) && (i < 26))
                        return true;
            if ((i > 27) && (i < 37))
                        return true;
            if ((i >= 43)) return true;
            return false;

      }

      /**
       * Whether a pair is excluded from van der Waals: the same atom, bonded, or sharing a
       * neighbour. A pair whose shared neighbours all have isMetal types is not excluded, so two
       * atoms whose only common neighbour has type 36 still interact.
       */
      boolean calcNeighbor( int i, int k) {

            int bc1[] = cTab[i];
            int bc2[] = cTab[k];

            if (i == k) return true;

            for( int t=0; t< bc1.length; t++) {
               if (bc1[t] == k) return true;
            }

            int cc=0;
            int met=0;

            for(int t=0; t<bc1.length; t++) {
               for( int tt = 0; tt< bc2.length; tt++) {
                   if (bc1[t] == bc2[tt]) {
                           cc++;
                           int j = bc1[t];
                           if (isMetal(Types[j])) met++;
                   }
               }
            }
               if ( (met >= 1) && (met == cc) ) {
                      return false;
               }


            if (cc > 0)  return true;
            return false;
      }

      BitSet notNeighborCache[]=null;

      /**
       * On first call fills a symmetric BitSet cache of non-excluded pairs with one calcNeighbor
       * call per unordered pair; topology changes after that are not seen. Returns true for
       * excluded pairs.
       */
      public boolean Neihgbor( int i, int k) {


       boolean M = false;

         if (notNeighborCache == null) {
            notNeighborCache = new BitSet[cTab.length];

           for(int kk=0; kk<notNeighborCache.length; kk++) notNeighborCache[kk]= new BitSet();

           for(int ti = 0; ti< notNeighborCache.length ; ti++) {
            for( int tk = ti ; tk < notNeighborCache.length;tk++) {
                M = calcNeighbor( ti,tk);
                if (!M) { notNeighborCache[ti].set(tk);
                notNeighborCache[tk].set(ti);
                }
            }}

        }

        return !notNeighborCache[i].get(k);
      }


   /**
    * Van der Waals energy over every pair i < j not excluded by Neihgbor, with distances from live
    * coordinates; the gradient runs along the unit vector from j to i, positive on i and negative
    * on j.
    */
   public double getVdWEnergy() {

       double E = 0.0;
       double[] out = Etmp;

       if (dodebug) {
           debug.println("Run through vdW:");

           debug.Tstart();
           debug.Trow();
           debug.TprintBC("A1");
           debug.TprintBC("A2");
           debug.TprintBC("Bond R");
           debug.TprintBC("E");

       }

       for (int i=0; i< mol.getAtomNumbers().length-1; i++)   {

            for (int j=i+1; j < Anum.length; j++ ) {

                if (!(Neihgbor(i,j))) {

                    getBondLength(i,j,tmp4D[0]);
                    double l = tmp4D[0][3];
                    double[] u = tmp[0];

                    mul(tmp4D[0],1.0/l,u);

                    if (useExpTermForVanDerWaalsEnergy)
                        DreidingEqn.vDWexp(Types[i], Types[j], l, out);
                    else
                        DreidingEqn.vDW(Types[i], Types[j], l, out);



                    E += out[0];

                    if (derivatesRequested) {
                        for( int k=0; k<3; k++) {
                          Deriv[i][k] +=u[k]*out[1];
                          Deriv[j][k] +=u[k]*(-out[1]);
                        }
                    }


                    if (dodebug){
                        debug.Trow();
                        debug.TprintBC(""+i);
                        debug.TprintBC(""+j);
                        debug.Tprint(""+debug.formatNumber(l));
                        debug.Tprint(""+debug.formatNumber(out[0]));
                   }

                }
           }
       }

       if (dodebug) {debug.Tstop();}


        return E;
    }



   /**
    * Van der Waals terms between ai and every atom not excluded; ai itself is skipped because
    * calcNeighbor treats an atom as its own neighbour. No gradient is added.
    */
   public double getVdWEnergy(int ai) {


       double E = 0.0;
       double[] out = Etmp;


       int i = ai;

       if (dodebug) {debug.println("Run through vdW:");}

           for (int j=0; j < mol.getAtomNumbers().length; j++ ) {

                    if (
                        !(Neihgbor(i,j))
                        ){
                    getBondLength(i,j,tmp4D[0]);
                    double l = tmp4D[0][3];

                    if (dodebug) debug.println("vdW for:" + i + " " + j + " " + l);



                    if (useExpTermForVanDerWaalsEnergy)
                        DreidingEqn.vDWexp(Types[i], Types[j], l, out);
                    else
                        DreidingEqn.vDW(Types[i], Types[j], l, out);


                    E += out[0];

                    }

            }

        return E;


    }

     /**
      * Acceptors are a_N_3 atoms with fewer than four neighbours and any atom of atomic number 8
      * or 9.
      */
     public boolean ifAcceptor(int n ) {

              return ( ((Types[n]==DreidingParms.a_N_3)&&(cTab[n].length<4))
                       || (Anum[n]==8)
                       || (Anum[n]==9));
     }


   /**
    * Sums hydrogen-bond energy for every a_H_HB hydrogen, taking its first neighbour as donor,
    * over every acceptor that is neither the donor nor within two bonds of it.
    */
   public double getHydBondEnergy() {

       double E = 0.0;

       if (disableHBond) {
           return E;
       }

        int type = DreidingParms.a_H_HB;


        for (int i=0; i< Anum.length; i++)   {


            if (Types[i]==type) {

                // The donor is the hydrogen's first neighbour, so each hydrogen of this type needs
                // at least one neighbour.
                int m = cTab[i][0];

                for( int j=0; j< Anum.length; j++ ) {


                    if (ifAcceptor(j) && (j != m) && !noHBond(m, j)) {

                             int acc = j;

                             if (dodebug) {debug.println("Donor (allmol): " +
                                    DreidingParms.Type[Types[m]] + " Acceptor(allmol): " +
                                    DreidingParms.Type[Types[acc]]) ;}
                             E += OneCenterHbond(acc,m,i);
                     }

                }
            }

       }

      return E;

    }

     // true when the acceptor is bonded to the donor or to one of its neighbours
     private boolean noHBond(int m, int acceptior)
     {
        boolean ret = false;

        // Checks the direct neighbours of m and their neighbours; the first match returns true.
        for( int k=0; k< cTab[m].length; k++ ) {
           if (cTab[m][k] == acceptior) return true;
           int neighbor = cTab[m][k];
           for( int l = 0; l< cTab[neighbor].length; l++) {
             if ( cTab[neighbor][l] ==  acceptior ) return true;
          }
       }


        return ret;
     }


    /**
     * When set, getHydBondEnergy returns 0 before looking at any atom.
     */
    public void setDisableHBond(boolean b) {
        if (CleanArgs.doVerbose())
            CleanArgs.verbose("H-bond disable flag: " + b);

        disableHBond = b;
    }


    public double getHydBondEnergy(int ai) {
       // Any atom index of zero or more throws UnsupportedOperationException here.
       if (ai>-1) {

           throw new UnsupportedOperationException();
       }
       System.err.println("getHydBondEnergy(atomi) was called!!!!");

       double E = 0.0;
       double[] out = new double[3];

        int i = ai;
        int type = DreidingParms.a_H_HB;

        int j=i;


          if (Types[i]==type) {


                 int acc;

                    int m = cTab[i][0];

                    for( int jm=0; jm< Anum.length; jm++ ) {


                    if (ifAcceptor(jm) && (jm != m)) {

                             acc = jm;

                                    getBondLength(m,acc,tmp4D[0]);
                                    double l = tmp4D[0][3];
                                    double cosAng = getCosAngle(m,j,acc);


                                        DreidingEqn.Hbond(l, cosAng, out);
                                        E += out[0];

                                        if (dodebug){debug.println("This atom is the Hydrogen in the hbond");
                             debug.println("Angle: " + Math.toDegrees( Math.acos(cosAng)));
                             debug.println("E: " + out[0]);
                             debug.println("Donor: " + DreidingParms.Type[Types[m]] + " Acceptor: " +  DreidingParms.Type[Types[acc]]);}



                     }

                }

         }


         if (ifAcceptor(i)) {

                    int mi = i;


                    for( int n=0; n< Anum.length; n++ )

                        if (Types[n] == DreidingParms.a_H_HB) {

                            int neigh=cTab[n][0];
                            if (neigh != mi) {

                                                getBondLength(neigh,mi,tmp4D[0]);
                                                double l = tmp4D[0][3];
                                                double cosAng = getCosAngle(neigh,n,mi);
                                                int acc_h= i;

                                                DreidingEqn.Hbond(l, cosAng, out);
                                                E += out[0];


                                                if (dodebug){debug.println("This atom is the acceptor in the hbond");
                                                debug.println("Angle: " + Math.toDegrees( Math.acos(cosAng)));
                                                debug.println("E: " + out[0]);
                                                debug.println("Donor: " + DreidingParms.Type[Types[neigh]] + " Acceptor: " +  DreidingParms.Type[Types[acc_h]]);}

                            }
                        }


        }

    for (int k=0; k < cTab[i].length; k++) {




         if (Types[cTab[i][k]] == DreidingParms.a_H_HB) {

                    int donor = i;

                    int m = cTab[i][k];

                    for( int ji=0; ji< Anum.length; ji++ ) {


                    if (ifAcceptor(ji) && (ji != i)) {

                             int acc = ji;
                                    getBondLength(i,acc,tmp4D[0]);
                                    double l = tmp4D[0][3];
                                    double cosAng = getCosAngle(donor,m,acc);

                                        DreidingEqn.Hbond(l, cosAng, out);
                                        E += out[0];

                                        if (dodebug){debug.println("This atom is the donor in the hbond");
                            debug.println("Angle: " + Math.toDegrees( Math.acos(cosAng)));
                            debug.println("E: " + out[0]);
                            debug.println("Donor: " + DreidingParms.Type[Types[i]] + " Acceptor: " +  DreidingParms.Type[Types[acc]]);}


                     }

                }

         }
       }

        return E;

    }

    public double getEnergy(int ai) {
        return getEnergy(ai,false,false);
    }


    /**
     * Per-atom energy: sets the two term options, sums the six components from
     * getEnergyComponents(ai), then clears derivatesRequested.
     */
    public double getEnergy(int ai,boolean cosAng,boolean exp) {



           useCosAngleTermForBendEnergy = cosAng;
           useExpTermForVanDerWaalsEnergy = exp;

            double en = 0.0;
            double [] xx = getEnergyComponents(ai);

            derivatesRequested = false;

            for (int i=0; i < xx.length; i++)
                en += xx[i];


            if (dodebug) {debug.println("Dreiding energy for atom: " + ai +" " + en);}

            return en;
        }


        /**
         * Energy of the terms touching atom ai, in the same six slots as the whole-molecule
         * version. Only ai's bond vectors are refreshed from current coordinates; they are saved
         * first and written back at the end, so the cache reads the same after the call as before
         * it.
         */
        public double[] getEnergyComponents(int ai) {


           double[][] old_AllBonds = new double[cTab[ai].length][4];
           double[][] old_AllNormalizedBonds = new double[cTab[ai].length][3];


           for(int i=0; i<old_AllBonds.length;i++) {
                int bi = BList[ai][i];
                for (int j=0; j <4;j++) old_AllBonds[i][j] = AllBonds[bi][j];
                for (int j=0; j <3;j++) old_AllNormalizedBonds[i][j] = AllNormalizedBonds[bi][j];

           }


          if (dodebug){debug.incLevel("Calculating bond vectors");}

          for (int i=0; i < cTab[ai].length; i++)  {



              int bi = BList[ai][i];

              getBondLength(bAtom1[bi],bAtom2[bi],AllBonds[bi]);

              for(int k=0; k<3;k++) {
                    AllNormalizedBonds[bi][k] = AllBonds[bi][k]/AllBonds[bi][3];
               }

              if (dodebug) {

                  debug.println("Precalculated bondvector cooordinates and length for atoms " +
                  bAtom1[bi] + " " +
                  bAtom2[bi]  );

                  debug.printVector(AllBonds[bi]);
             }


         }

         if (dodebug){debug.decLevel();}


         if (dodebug){debug.println(" Single atomic Energy calculation from:");}
         double[] energyComponents = new double[6];


         if (dodebug){debug.incLevel("Bond");}
         double energy = getBondEnergy(ai);
         energyComponents[0] = energy;

         if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);

         }


         if (dodebug){debug.incLevel("Angle");}
         energy = getAngleEnergy(ai);
         energyComponents[1] = energy;

         if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
         }


         if (dodebug){debug.incLevel("Dihedral for atom " + ai);}
         energy = getDihedEnergy(ai);
         energyComponents[2] = energy;

         if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
         }


         if (dodebug){debug.incLevel("Inversion");}
         energy = getInversionEnergy(ai);
         energyComponents[3] = energy;

         if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
         }


         if (dodebug){debug.incLevel("VdW");}
         energy = getVdWEnergy(ai);
         energyComponents[4] = energy;

         if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
         }




         if (dodebug){debug.incLevel("HBond_numerical");}
         energy = getHydBondEnergy(ai);
         energyComponents[5] = energy;

         if (dodebug){debug.decLevel();
                 debug.println("dE = " + energy);
         }


         for(int i=0; i<old_AllBonds.length;i++) {
                  int bi = BList[ai][i];
                   for (int j=0; j <4;j++) AllBonds[bi][j] = old_AllBonds[i][j];
                   for (int j=0; j <3;j++) AllNormalizedBonds[bi][j] = old_AllNormalizedBonds[i][j];
         }

        return energyComponents;

    }


    /**
     * Energy without gradients, using AngleE for bends and the 12-6 vDW form.
     */
    public double getEnergy() {
        return getEnergy(false, false, false);
    }


    public double getEnergy(boolean deriv) {
        return getEnergy(deriv, false, false);
    }




    /**
     * Sets the options, sums the six components, and returns positive infinity if any exception is
     * thrown on the way, logging it when verbose output is on.
     */
    public double getEnergy(boolean deriv, boolean cosAng, boolean exp) {


            derivatesRequested = deriv;
            useCosAngleTermForBendEnergy = cosAng;
            useExpTermForVanDerWaalsEnergy = exp;

            if (dodebug) {
                debug.printB("getEnergy()");
                debug.println("derivatesRequested: " + derivatesRequested);
                debug.println("cosForAngle: " + useCosAngleTermForBendEnergy);
                debug.println("expForVdW: " + useExpTermForVanDerWaalsEnergy);
            }


            double en = 0.0;
            try {
                double[] energyComponents = getEnergyComponents();


                for (int i=0; i < energyComponents.length; i++)
                    en += energyComponents[i];

                if (dodebug) {debug.println("Dreiding energy: " + en);}
            } catch (Exception e) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Exception in Dreiding: " + e.getMessage());
                    e.printStackTrace();
                }
                en = Double.POSITIVE_INFINITY;
            }

            return en;
        }


    /**
     * corrupted becomes true when any component of a full evaluation is rejected by U.isDoubleOK
     * and stays set until clearCorrupted.
     */
    public void clearCorrupted() { corrupted=false; }
    public boolean getCorrupted() {return corrupted; }
    private void reportCorrupted() {
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Dreiding parameters corrupted");
        }

        corrupted=true;
    }

    boolean corrupted=false;


    /**
     * Full evaluation. Bond vectors are refreshed first because every term reads them. With
     * derivatives requested, Deriv and the molecule's local derivative scratch are zeroed, since
     * terms only add to them. Components fill slots 0 to 5: bond, angle, dihedral, inversion, van
     * der Waals, hydrogen bond.
     */
    public double[] getEnergyComponents(){


        if (dodebug){debug.incLevel("Calculating bond vectors");
            debug.printB("Precalculated bondvector cooordinates and lengtg");
            debug.Tstart();
            debug.Trow();
            debug.TprintBC(2,"Atom 1,2");
            debug.TprintBC("AllBonds");
            debug.TprintBC("AllNormalizedBonds");
        }
    for (int i=0; i < bAtom1.length; i++)  {


              getBondLength(bAtom1[i],bAtom2[i],AllBonds[i]);

              for( int j=0; j<3; j++) {
                    AllNormalizedBonds[i][j] =
                    AllBonds[i][j]/AllBonds[i][3];
               }

         if (dodebug) {


                   debug.Trow();
                   debug.Tprint(""+bAtom1[i]);
                   debug.Tprint(""+bAtom2[i]);

                   String x = "";
                   for( int j=0; j<AllBonds[i].length; j++) {
                      x += debug.formatNumber(AllBonds[i][j]) + " ";
                   }
                   debug.Tprint(x);

                   x = "";
                   for( int j=0; j<AllNormalizedBonds[i].length; j++) {
                      x += debug.formatNumber(AllNormalizedBonds[i][j]) + " ";
                   }
                   debug.Tprint(x);

          }


      }

    if (dodebug){debug.Tstop();
        debug.decLevel();}



     if (derivatesRequested) {

           double [][] dc = mol.getLocalDerivateScratch();

           for(int i=0; i< dc.length;i++)
           for(int j=0; j<dc[i].length;j++)
                dc[i][j]=0.0;

           for(int i=0; i< Deriv.length;i++)
           for(int j=0; j<Deriv[i].length;j++)
               Deriv[i][j] = 0.0;
     }

     if (dodebug) {
        debug.println(" Total molecular Energy calculation from:");
     }

        double[] energyComponents = new double[6];

        if (dodebug){debug.incLevel("Bond");}
        double energy = getBondEnergy();
        energyComponents[0] = energy;

        if (!U.isDoubleOK(energy)) {

            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Bond energy failed;");
            }
            reportCorrupted();
        }

        if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);

        }

        if (dodebug){debug.incLevel("Angle");}
        energy = getAngleEnergy();
        energyComponents[1] = energy;

        if (!U.isDoubleOK(energy)) {
            if (CleanArgs.doVerbose()) {CleanArgs.verbose("Angle energy failed;");}
            reportCorrupted();
        }

        if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
        }


        if (dodebug){debug.incLevel("Dihedral for all atoms");}
        energy = getDihedEnergy();

        if (!U.isDoubleOK(energy)) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Dihedral energy failed;");
            }
            reportCorrupted();
        }

        energyComponents[2] = energy;

        if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
        }



        if (dodebug){debug.incLevel("Inversion");}
        energy = getInversionEnergy();
        energyComponents[3] = energy;


        if (!U.isDoubleOK(energy)) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Inversion energy failed;");
            }
            reportCorrupted();
        }


        if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
        }



        if (dodebug){debug.incLevel("VdW");}
        energy = getVdWEnergy();
        energyComponents[4] = energy;


        if (!U.isDoubleOK(energy)) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("VdW energy failed;");
            }
            reportCorrupted();
        }

        if (dodebug){debug.decLevel();
            debug.println("dE = " + energy);
        }




        if (dodebug){debug.incLevel("HBond");}
        energy = getHydBondEnergy();

        if (!U.isDoubleOK(energy)) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("H-Bond energy failed;");
            }
            reportCorrupted();
        }
        energyComponents[5] = energy;

        if (dodebug){debug.decLevel();
                debug.println("dE = " + energy);
        }


        if (dodebug){
            debug.incLevel("Actual analitical derivatives");
            for(int i=0; i<Deriv.length;i++)
                    for(int j=0; j<Deriv[i].length;j++)
                    debug.println(""+Deriv[i][j]);

            debug.decLevel();
            debug.incLevel("Allbonds");
            for( int i=0; i< bAtom1.length;i++) {
               debug.printVector(AllBonds[i]);
               debug.printVector(AllNormalizedBonds[i]);
            }
            debug.decLevel();
        }


        return energyComponents;

    }



}



    /**
     * Adapter that lets an optimiser drive Dreiding: it keeps a flat variables array with nDim
     * values per atom, copies it into the molecule on request, and returns energy and gradients
     * multiplied by scale.
     */
    public static class MMOptimization  implements Optimization.FunctionOptimization {

        public debugPrintout debug=null;

        MolCT mol = null;
        double[] atomCoords=null;
        public Dreiding MM = null;
        int nAtoms=0;
        int nDim=0;
        double variables[];
        double grad[];


        public double dX=0.000001;
        /**
         * Factor applied to every energy and gradient handed back to the optimiser.
         */
        double scale = 0.0015936001019904065;



        /**
         * Wraps an existing Dreiding. nDim is the length of the molecule's coordinate scratch, so
         * that length sets the number of values per atom.
         */
        public MMOptimization(Dreiding e, debugPrintout deb) {
            debug = deb;
            // Local copy of the static flag, read only in this constructor.
            boolean dodebug = Opt3D.dodebug;
            if (dodebug) {debug.println("MMOptimization constructor invoked.");}

            mol = e.getMol();
            atomCoords = mol.getAtomCoordinateScratch();
            if (dodebug)    { debug.println("Atomic numbers:");
            debug.printVector(mol.getAtomNumbers());}

            MM = e;
            nAtoms=mol.getAtomNumbers().length;
            nDim = atomCoords.length;
        }



      /**
       * Builds its own Dreiding for the molecule, which also sets the static dodebug from deb.
       */
      public MMOptimization(MolCT m, debugPrintout deb) {
            debug = deb;
            boolean dodebug = Opt3D.dodebug;
            if (dodebug) {debug.println("MMOptimization constructor invoked.");}

            mol = m;
            atomCoords = mol.getAtomCoordinateScratch();
            if (dodebug)    { debug.println("Atomic numbers:");
            debug.printVector(mol.getAtomNumbers());
         }

            if (dodebug) {debug.incLevel("Invoke Dreiding constructor.");}
            MM = new Dreiding(mol,debug);
            if (dodebug) {debug.decLevel();}

            nAtoms=mol.getAtomNumbers().length;
            nDim = atomCoords.length;


        }




        /**
         * Copies variables into the molecule atom by atom, through the coordinate scratch and
         * setCoordinates, pinging molUpdatePing before and after.
         */
        public void UpdateCoords() {

            if (dodebug && debug !=null) debug.println("Before update");
            if (molUpdatePing != null) molUpdatePing.ping();
            if (dodebug && debug != null) {
                debug.incLevel("New coordinates:");
                debug.Tstart();
                debug.Trow();
                debug.TprintBC("Atom");
                debug.TprintBC("Old");
                debug.TprintBC("New");

            }

            for (int i=0; i< nAtoms; i++) {
                String old = "";
                String nu = "";

                if (dodebug && debug != null) {
                    mol.askCoordinates(i);
                    for( int j=0;  j<nDim; j++) {
                            old += TextUtils.formatNumber(atomCoords[j]) + " ";
                    }
                }

                for( int j=0;  j<nDim; j++) {

                    atomCoords[j] = variables[i*nDim+j];
                    mol.setCoordinates(i);
                    if (dodebug && debug != null)
                        nu += TextUtils.formatNumber(atomCoords[j]) + " ";
                }

                if (dodebug && debug != null) {
                    debug.Trow();
                    debug.TprintBC(i);
                    debug.Tprint(old);
                    debug.Tprint(nu);
                }
            }

            if (dodebug && debug != null) {
                debug.Tstop();
                debug.decLevel();
            }


            if (dodebug && debug != null) debug.println("After update");
            if (molUpdatePing != null) molUpdatePing.ping();

        }


        /**
         * Optional callbacks pinged around each molecule update and at the start of each
         * GetFunction call.
         */
        Pinger molUpdatePing = null;
        Pinger functEvalPing = null;

        public void setMolUpdatePing(Pinger p) {
            molUpdatePing = p;
        }

        public void setFunctEvalPing(Pinger p) {
            functEvalPing = p;
        }

        /**
         * Bit 3 copies variables into the molecule first; bit 0 asks for energy, bit 1 for
         * gradient, bit 2 makes the gradient numeric. Bits 0 and 1 without 2 give energy plus
         * analytic gradient; bit 1 alone also computes energy. With bits 1 and 2 but not 0, the
         * result is 0 and only grad is filled. The result is multiplied by scale.
         */
        @Override
        public double GetFunction(BitSet flags) {

            if (functEvalPing !=null) functEvalPing.ping();

            if (dodebug && debug != null){debug.incLevel("Function evaluation:");}

            double ret = 0.0;
            BitSet f = flags;


            if (f.get(3)) {

                    UpdateCoords();
            }


            if (flags.get(0) && flags.get(1) && !flags.get(2)) {
                if (dodebug && debug != null) debug.println("Get the energy and the analytic gradients");
                // Bit 1 is set here, so getEnergy(true) fills Deriv before it is copied into grad.
                ret = MM.getEnergy(flags.get(1));
                setAnaliticGradients();
            } else  if (flags.get(0)) {
                if (dodebug && debug != null) debug.println("Get the energy no gradient");
                ret = MM.getEnergy();
            } else if (flags.get(1) && !flags.get(2)) {
                ret = MM.getEnergy(flags.get(1));
                setAnaliticGradients();

                if (dodebug && debug != null) debug.println("Get the analytic gradient, no energy");



            }


            if (flags.get(1) && flags.get(2)) {
                if (dodebug && debug != null) {debug.println("Numeric gradient started");}
                NumericGradients();
            }

            if (dodebug && debug != null){debug.decLevel();}

            return ret * scale ;
        }



        /**
         * Copies Deriv times scale into destination, one row of three per atom.
         */
        public void AnaliticGradients(double destination[][]) {
            for( int i=0; i < mol.getAtomNumbers().length; i++)
            for( int j =0; j < 3; j++) {
                        destination[i][j] = MM.Deriv[i][j]*scale;
            }
        }

        /**
         * Writes Deriv times scale into grad with stride 3; grad must already exist, as
         * getGradientsScratch creates it.
         */
        public void setAnaliticGradients() {
            for( int i=0; i < mol.getAtomNumbers().length; i++)
            for( int j =0; j < 3; j++) {
                  grad[i*3+j]  =  (MM.Deriv[i][j]*scale);
            }
        }


        /**
         * Prints analytic and numeric gradients side by side to standard error and then ends the
         * process with System.exit(0).
         */
        public void CompareGradients(double grad2[][]) {

            if (dodebug && debug != null) {
                int nv =  mol.getAtomNumbers().length * 3;


                double[][] tmp  = new double[3][3];
                debug.incLevel("Gradients");
                debug.println("Numeric / Analitic / Diff ");


                double summ = 0.0;
                double num[] = new double[3];
                double ana[] = new double[3];
                int ii = 0;

                for( int i=0; i < mol.getAtomNumbers().length; i++) {
                   for( int j =0; j < 3; j++) {

                        int idx = i*3+j;
                        num[j]+=grad2[i][j];
                        ana[j]+=grad[idx];
                        double x = grad[idx]-grad2[i][j];
                        tmp[j][0]=grad[idx];
                        tmp[j][1]=grad2[i][j];
                        tmp[j][2]=x;
                    }

                    debug.printMatrix(tmp);
                }

                debug.printHR();
                debug.println("summs (anal):" + num[0] + " " + num[1] + " "+ num[2]);
                debug.println("summs (numer):" + ana[0] + " " + ana[1] + " "+ ana[2]);

                debug.decLevel();
            }


            double summ = 0.0;
            int nv =  mol.getAtomNumbers().length * 3;

            System.err.println("Anal / Num / Diff ");
            for( int i=0; i < mol.getAtomNumbers().length; i++)
            for( int j =0; j < 3; j++) {
                   int idx = i*3+j;
                   double x = grad2[i][j]-grad[idx];
                   summ += x;
                   System.err.println(" " + grad2[i][j] + " " + grad[idx] + " " + x);
            }

            System.err.println("summ: " + summ);

            System.exit(0);
        }

        /**
         * Copies gr into grad with stride 3, printing each entry to standard error.
         */
        public void MvGrad(double gr[][]) {

            for (int i=0; i < mol.getAtomNumbers().length; i++)
                for (int j= 0 ; j < 3; j++) {
                    int idx = i*3+j;
                    grad[idx] = gr[i][j];
                    System.err.println("" + idx + ". " + grad[idx]);
                }

        }



        /**
         * Central differences per coordinate with the per-atom energy getEnergy(i): each
         * coordinate is moved up and down by dX, restored, and the slope times scale stored in
         * grad. If e1 - e2 is 2e-6 with dX 1e-6, the entry is 1 * scale.
         */
        public void NumericGradients() {

            int idx = 0;
            if (dodebug){debug.incLevel("Numeric gradient evaluation:");}

            double e1=0.0,e2=0.0;

            for( int i=0; i< nAtoms; i++) {

                mol.askCoordinates(i);

                for (int j =0; j < nDim; j++) {

                    atomCoords[j] += dX;
                    mol.setCoordinates(i);

                    if (dodebug){
                        debug.incLevel("getEnergy, E1");
                    }
                    e1=MM.getEnergy(i);

                    if (dodebug){
                        debug.decLevel();
                    }

                    atomCoords[j] -= 2*dX;
                    mol.setCoordinates(i);

                    if (dodebug){
                        debug.incLevel("getEnergy, E2");
                    }
                    e2=MM.getEnergy(i);

                    if (dodebug){
                        debug.decLevel();
                    }

                    idx = i*nDim+j;

                    // Restores the coordinate after the net -dX before the next one is moved.
                    atomCoords[j] += dX;
                    mol.setCoordinates(i);

                    grad[idx] = (e1-e2)/(2*dX)*scale;


                }


            }


            if (dodebug){debug.decLevel();}
        }


        /**
         * Allocates grad once, nAtoms * nDim long, and returns the same array every time, so the
         * optimiser and this class share it.
         */
        @Override
        public double[] getGradientsScratch() {
            if (grad == null) {
                grad = new double[nAtoms*nDim];
            }

            if (dodebug) {
                 debug.printVector(grad);
            }

            return grad;
        }

        /**
         * Reloads variables from the molecule; throws if getVariablesScratch has not created the
         * array yet.
         */
        public void initVar() {

            if (variables == null) {
                System.err.println("Invalid var init request");
                throw new UnsupportedOperationException();
            }

            for (int i=0; i< nAtoms; i++) {
                for( int j =0; j < nDim; j++ ) {
                    mol.askCoordinates(i);
                    variables[i*(nDim)+j] = atomCoords[j];
                }
            }

        }

        /**
         * Creates variables once and refills it from the molecule on every call, so a call
         * overwrites any values the caller had written.
         */
        @Override
        public double[] getVariablesScratch() {
            if (variables == null)
                variables = new double[nAtoms*(nDim)];

            if (dodebug){debug.incLevel("Starting coordinates:");}

            for (int i=0; i< nAtoms; i++){
                for( int j =0; j < nDim; j++ ) {
                    mol.askCoordinates(i);
                    variables[i*(nDim)+j] = atomCoords[j];

                }

                if (dodebug){debug.printVector(atomCoords);}
            }


            if (dodebug){debug.decLevel();}
            return variables;
        }


        @Override
        public debugPrintout getDebug() {
            return debug;
        }

        @Override
        public int GetBlockSize(){
            return nDim ;
        }

        /**
         * Energy at variables + x * direction: shifts variables, updates the molecule, evaluates
         * energy only, then subtracts the same shift and updates again. The restore is by
         * subtraction, so values can differ from the start by rounding.
         */
        @Override
        public double GetXFunction(double x, double direction[]) {

            // Only bit 0 is set: energy without gradient and without another coordinate copy,
            // since UpdateCoords was just called.
            BitSet flags = new BitSet(4);

            flags.set(0);

            for( int i=0; i<variables.length;i++) variables[i] += x*direction[i];

            UpdateCoords();
            double en = GetFunction( flags );

            for( int i=0; i<variables.length;i++) variables[i] -= x*direction[i];
            UpdateCoords();

            return en;
        }


        /**
         * Slope along direction by central difference with step dX, costing two energy evaluations
         * and four molecule updates.
         */
        @Override
        public double GetDFunction(double x, double direction[]){
            return (GetXFunction(x+dX,direction) -GetXFunction(x-dX,direction) )/( 2*dX);
        }




    }

    /**
     * Molecule access used by Dreiding and MMOptimization. The scratch getters return arrays that
     * the code writes into and reads from around askLocalCoordinates, askCoordinates and
     * setCoordinates; the classes here store them once, so an implementation must keep using the
     * same arrays.
     */
    public interface MolCT {

        public int[] getAtomNumberScratch();

        public double[][] getAtomLocalCoordinateScratch();

        public double[] getAtomCoordinateScratch();

        public double[][] getLocalDerivateScratch();

        public void askLocalCoordinates( int nrofcoordinates);

        public void askCoordinates( int idx);

        public void setCoordinates( int idx);

        public int[] getAtomNumbers();

        public int[] getBondOrders();

        public int[] getBAtom1();

        public int[] getBAtom2();

        public int[][] getCtab();

        public int[][] getBOlist();

        public int[][] getBList();

        public void derivateUpdatedNotification();


        public int getBond(int anum1 , int anum2);



    }



    /**
     * Term formulas. Each writes the energy to E[0] and its derivative to E[1], Hbond also to
     * E[2]; callers turn these into coordinate gradients.
     */
    public static class DreidingEqn {


        public static double Bond(int Ai, int Aj) {
            return DreidingParms.BondRadius[Ai]+DreidingParms.BondRadius[Aj] - DreidingParms.bond_delta;
        }


        /**
         * Harmonic bond, E = k (R - Ro)^2 / 2 with k = bond_K * bn / 2, times defaultscale when
         * either type is a_default. For Ro 1.09, bn 2 and R 1.19, k is 700, E is 3.5 and E[1] is
         * 70.
         */
        public static void Bond(int Ai, int Aj, int bn, double R, double E[]) {
            E[0]=0;
            E[1]=0;
            double  Scale = 1.0, k;
            int Atype=DreidingParms.a_default;
            if ((Ai == Atype) || (Aj == Atype)) Scale = DreidingParms.defaultscale;
            double Ro = DreidingParms.BondRadius[Ai]+DreidingParms.BondRadius[Aj]-DreidingParms.bond_delta;
            k     = DreidingParms.bond_K*(bn/2.0)*Scale;
            E[0] = 0.5*k*(R-Ro)*(R-Ro);
            E[1] = k*(R-Ro);
        }




        /**
         * Bend energy in the cosine of the angle, with E[1] the derivative in the angle. A target
         * cosine of -1 uses k (1 + cos), whose slope is -k sin; other targets use K (cos - cos0)^2
         * / 2 with K = k / (1 - cos0^2).
         */
        public static void AngleCosE(int type, double A1, double E[] )
        {
            E[0]=0.0;
            E[1]=0.0;
            double  A2=DreidingParms.CosAngle[type];
            double SinTheta = Math.sqrt(1.0 - A1*A1);
            double  Scale = 1;
            if (type == DreidingParms.a_default) Scale = DreidingParms.defaultAngleScale;
            double k = DreidingParms.angle_K * Scale;

            double K;
            if (A2 == -1.0)
            {
                E[0] = k*(1+A1);
                E[1] = -1.0*k*SinTheta;
            }
            else
            {
                K = k/(1.0-A2*A2);
                E[0] = 0.5*K*(A1-A2)*(A1-A2);
                E[1] = -1.0*K*(A1-A2)*SinTheta;
            }
        }



        /**
         * Harmonic bend in the angle itself, E = k (theta - theta0)^2 / 2, with defaultAngleScale
         * for types from a_default up. For target 1.91062939 and theta 2.0, X is about 0.0894, E
         * about 0.40 and E[1] about 8.94. It prints k and X whenever CleanArgs.getDebug() returns
         * a printer.
         */
        public static void AngleE(int type, double A1, int n1, int n2 , int n3 ,  double E[])
        {
            E[0]=0.0;
            E[1]=0.0;
            double A2=DreidingParms.AngleInRadian[type];
            double  Scale = 1;
            if (type >= DreidingParms.a_default) Scale = DreidingParms.defaultAngleScale;
            double k = DreidingParms.angle_K * Scale;

            double X = A1-A2;

            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.println("K=" + k + " x=" + X);
            }

            E[0] = 0.5*k*X*X;
            E[1] = k*X;
        }



        /**
         * True when both central atoms are a_C_R or a_N_R, in any combination.
         */
        public static boolean GetArom( int ct1, int ct2) {
            return   (ct1 == DreidingParms.a_C_R && ct2 == DreidingParms.a_C_R ) ||
                     (ct1 == DreidingParms.a_C_R && ct2 == DreidingParms.a_N_R ) ||
                     (ct1 == DreidingParms.a_N_R && ct2 == DreidingParms.a_C_R) ||
                     (ct1 == DreidingParms.a_N_R && ct2 == DreidingParms.a_N_R);
        }

        // n is the bond order of the central bond, inb the number of torsions sharing it
        public static void Torsion(int ct1, int ct2, int ct3, int ct4, int n, double A1, int inb, double E[] )
        {

            // Picks barrier, periodicity and phase from the Hybr codes of central atoms ct2 and
            // ct3, the outer atoms' codes and the Ocol flags; later blocks overwrite earlier ones.
            // Codes matching no block, such as any central code 1, leave the barrier at 0 and so
            // the energy at 0.
            E[0]=0.0;E[1]=0.0;


            double hybr1 = DreidingParms.Hybr[ct2];
            double hybr2 = DreidingParms.Hybr[ct3];

            double hybr1_ = DreidingParms.Hybr[ct1];
            double hybr2_ = DreidingParms.Hybr[ct4];

            boolean ocol1 = DreidingParms.Ocol[ct2];
            boolean ocol2 = DreidingParms.Ocol[ct3];

            double rho=0.0;
            int n_=0;
            double tmpval=0.0;

            if (hybr1+hybr2 == 6.0)
            {
            if ( ocol1 && ocol2 ) {
            tmpval = DreidingParms.Tors3O3OV;
            n_     = DreidingParms.Tors3O3ON;
                rho    = DreidingParms.Tors3O3OPsi_rad;

               } else {
            tmpval = DreidingParms.Tors33V;
                n_     = DreidingParms.Tors33N;
            rho    = DreidingParms.Tors33Psi_rad;
               }
                }

            // A sum of 5 means one central code 3 and one 2. When an outer atom and its central
            // atom both have code 2 the 23 set is used, replaced by the 3O2 set if the code-3
            // centre has Ocol and the other does not; otherwise the 332 set applies.
            if (hybr1+hybr2 == 5.0)
        {
            if (  (hybr1_== 2.0 && hybr1 == 2.0) ||
                  (hybr2_== 2.0 && hybr2 == 2.0) ) {
            tmpval = DreidingParms.Tors23V;
                    n_     = DreidingParms.Tors23N;
            rho    = DreidingParms.Tors23Psi_rad;
            if ( (ocol1 &&  hybr1 == 3.0 && !ocol2) ||
                 (ocol2 &&  hybr2 == 3.0 && !ocol1) )
                {
                n_     = DreidingParms.Tors3O2N;
                rho    = DreidingParms.Tors3O2Psi_rad;
                tmpval = DreidingParms.Tors3O2V;
            }
                }
            else
            {
                     tmpval = DreidingParms.Tors332V;
                n_     = DreidingParms.Tors332N;
                    rho    = DreidingParms.Tors332Psi_rad;
            }
        }

            if (hybr1 == 2.0 && hybr2 == 2.0)
            {

            // For two code-2 centres the bond-order code decides: 2 gives the 22sin set, or
            // 22sinAr when GetArom holds; 3 gives 22res; 4 gives 22; any other code leaves the
            // barrier at 0.
            switch(n) {
        case 2:  {
                  if ( GetArom(ct2,ct3))
                {
                                  tmpval = DreidingParms.Tors22sinArV;
                      n_ = DreidingParms.Tors22sinArN;
                      rho = DreidingParms.Tors22sinArPsi_rad;
                  }
            else
            {
                  tmpval = DreidingParms.Tors22sinV;
                  n_= DreidingParms.Tors22sinN;
                  rho = DreidingParms.Tors22sinPsi_rad;
                }
                break;
            }
           case 3 : {
                  tmpval = DreidingParms.Tors22resV;
                  n_ = DreidingParms.Tors22resN;
                  rho = DreidingParms.Tors22resPsi_rad;
                  break;
                }
           case 4 : {
                    tmpval= DreidingParms.Tors22V;
                    n_ = DreidingParms.Tors22N;
                    rho = DreidingParms.Tors22Psi_rad;
                    break;
                }
           }

        }

            double Scale = 1;

            // A central a_default atom forces the 3O3O set, scaled by defaultscale.
            if ((ct2==DreidingParms.a_default) || (ct3==DreidingParms.a_default)) {
                Scale = DreidingParms.defaultscale;

                tmpval = DreidingParms.Tors3O3OV;
                n_     = DreidingParms.Tors3O3ON;
                rho    = DreidingParms.Tors3O3OPsi_rad;


        }

            tmpval*=Scale;

            // E = V / (2 inb) * (1 - cos(n (phi - rho))), and E[1] is its derivative in phi. With
            // V 2, n 3, rho pi and inb 9: phi 0 gives 2/9, about 0.222; phi pi/3 gives 0.
            E[0]= 0.5*tmpval/inb*(1.0 - Math.cos(n_*(A1-rho)));
            E[1]= 0.5*tmpval/inb*n_   *Math.sin(n_*(A1-rho));

        }


        /**
         * a_C_31 uses a harmonic term in the cosine around invCcosPsi0; other types use invK (1 -
         * cos), which is 0 at an inversion angle of 0. E[1] is the derivative in the angle.
         */
        public static void Inversion(int type, double cosInv, double sinInv, double []E) {
             E[0] = 0.0;E[1] = 0.0;

              if (type == DreidingParms.a_C_31) {

                  double invC = DreidingParms.invC;
                  double X = cosInv - DreidingParms.invCcosPsi0;
                  E[0] = 0.5*invC*X*X;
                  E[1] = -1.0*invC*X*sinInv;

                } else {

                  E[0] = DreidingParms.invK*(1-cosInv);
                  E[1] = DreidingParms.invK*sinInv;
                }


        }


        /**
         * x to an integer power by repeated multiplication; a negative n returns the reciprocal
         * and n = 0 returns 1, so intPow(2, -3) is 0.125.
         */
        public static double intPow(double x, int n) {
            double x_ = 1.0;
            for(int j=0; j < Math.abs(n); j++) x_ *= x;
            return (n > 0) ? x_ : 1.0/x_;
        }





        /**
         * 12-6 form E = D ((R0/R)^12 - 2 (R0/R)^6), lowest at R = R0 where E = -D and E[1] = 0.
         * Unlike types combine D as a geometric mean and R0 as an arithmetic mean. Each call adds
         * one to a counter in Clean3D.
         */
        public static void vDW(int Ai, int Aj, double Rij, double E[]){

            Clean3D.OPT_counter_dreidingvdwcount++;

            E[0]=0.0;E[1]=0.0;


            double    D,Ro;

            if (Ai == Aj) {
                D   = DreidingParms.vdWD0[Ai];
                Ro  = DreidingParms.vdWR0[Ai];
            }
            else
            {
                D   = Math.sqrt(DreidingParms.vdWD0[Ai]*DreidingParms.vdWD0[Aj]);
                Ro = (DreidingParms.vdWR0[Ai]+DreidingParms.vdWR0[Aj])/2.0;
            }


            double X = Rij/Ro;

            E[0] = D*(intPow(X,-12) - 2*intPow(X,-6)  );

            E[1] = D*(2*(6*intPow(Ro,6)/intPow(Rij,7)) - 12*intPow(Ro,12)/intPow(Rij,13));


        if (CleanArgs.doVerbose() && (  (!U.isDoubleOK(E[0])) || (!U.isDoubleOK(E[1])) )) CleanArgs.verbose("VDW r=" + Rij + " ro=" + X + " r0=" + Ro + " E[0]=" + E[0] + " E[1]=" + E[1]) ;
    }


        /**
         * Exponential-6 form E = D (a e^(chi (1 - X)) - b X^-6) with a = 6/(chi - 6) and b =
         * chi/(chi - 6); at X = 1, a - b = -1, so E = -D. Unlike types take geometric means of D
         * and R0 and the average of chi.
         */
        public static void vDWexp(int Ai, int Aj, double Rij, double E[]){

            E[0]=0.0;E[1]=0.0;

            Clean3D.OPT_counter_dreidingvdwcount++;

            double    D,Khi,R0;

            if (Ai == Aj) {
                D   = DreidingParms.vdWD0[Ai];
                R0  = DreidingParms.vdWR0[Ai];
               Khi = DreidingParms.vdWKhi0[Ai];
            }
            else
            {
                D   = Math.sqrt(DreidingParms.vdWD0[Ai]*DreidingParms.vdWD0[Aj]);
                R0  = Math.sqrt(DreidingParms.vdWR0[Ai]*DreidingParms.vdWR0[Aj]);
                Khi = (DreidingParms.vdWKhi0[Ai]+DreidingParms.vdWKhi0[Aj])/2.0;
            }


            double X = Rij/R0;

            double a = 6.0/(Khi-6.0);
            double b = Khi/(Khi-6.0);
            double ex = Math.exp(Khi*(1-X));

        E[0] = D*(a*ex - b*intPow(X,-6));

        E[1] = D*(6*b*intPow(X,-7)/R0 - ex*Khi*a/R0);

    }





         /**
          * E = D (5 (R/l)^12 - 6 (R/l)^10) cos^4 theta, with l the donor-acceptor distance and
          * theta the angle at the hydrogen; at l = 2.75 and cos 1 it is -9.5. E[1] is the
          * derivative in l, and E[2] the derivative in theta, -4 cos^3 sin times the radial part.
          */
         public static void Hbond(double l,double cosTheta, double E[]) {


            E[0] = 0.0;E[1] = 0.0; E[2] = 0.0;
            double D = DreidingParms.HydDhb;
            double R = DreidingParms.HydRhb;
            double SinTheta = Math.sqrt(1.0 - cosTheta*cosTheta);

            double ratio = R/l;
            E[0] = D*(5*intPow(ratio,12)-6*intPow(ratio,10))*intPow(cosTheta,4);


            E[1] = D*60.0*(intPow(R,10)/intPow(l,11) - intPow(R,12)/intPow(l,13))*intPow(cosTheta,4);

            E[2] = -4.0*D*(-6.0*intPow(ratio,10)+5*intPow(ratio,12))*intPow(cosTheta,3)*(SinTheta);
    }


   }



}
