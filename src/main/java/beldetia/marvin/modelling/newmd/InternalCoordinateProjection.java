/*
 * Builds a B-matrix of internal-coordinate derivatives over all 3N Cartesian coordinates and uses
 * it to project velocity or force vectors. On its first call calculateBondLengthB generates the
 * molecule's internal coordinates. It keeps every bond length, the bond angles that pass a ring
 * filter and the dihedrals about aromatic bonds, records them in icsp and returns one row per kept
 * coordinate. Later calls re-evaluate only the coordinates in icsp at the given geometry.
 * projectVelocities feeds that matrix to an equation solver, or to a pseudo-inverse, and records
 * the solver's coefficient rank. The ring atoms found in the constructor drive the angle filter.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class InternalCoordinateProjection {

    private Molecule mol;
    private BMatrix bm;
    /**
     * Every atom of any SSSR ring, filled once in the constructor.
     */
    private BitSet ringAtoms = new BitSet();
    private boolean useSolver = true;
    /**
     * Made in the constructor, because useSolver is already true when the constructor body runs.
     */
    private EquationSequenceSolver eSS = null;
    private int projectionRank = 0;
    private Matrix inverse = null;
    /**
     * Null until the first calculateBondLengthB call; once set, every later call takes the reuse
     * path.
     */
    private InternalCoordinateSystem icsp = null;
    int[][] connectionTab;

    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    InternalCoordinateProjection(Molecule mol) {
        this.mol = mol;
        bm = new BMatrix(mol);

        // get atoms of ring-systems
        int[][] rs = mol.getSSSR();
        for (int i = 0; i < rs.length; i++) {
            for (int j = 0; j < rs[i].length; j++) {
                ringAtoms.set(rs[i][j]);
            }
        }
        if (useSolver) {
            eSS = new EquationSequenceSolver();
        }

    }
    /**
     * Columns are laid out by atom: atom a owns columns 3a, 3a+1 and 3a+2 for x, y and z.
     */
    public Matrix calculateBondLengthB(double[] cxyz) {

        // these are all the B-Vectors that actually defines the cartesian dimension (A*xyz) in this redundant coordiante system
        List rows = new ArrayList();


        // reuse the internal coordinates collected by an earlier call
        if(icsp != null) {
            // After the first call, rows are rebuilt at the new geometry for every coordinate
            // stored in icsp, the ones kept by the first call.
            icsp.setCartesianCoordinates(cxyz);
            InternalCoordinate[] ics = icsp.getInternalCoordinates();
            for(int i = 0; i < ics.length; i++) {
                InternalCoordinate.BMatrixLine bml = ics[i].getBMatrixLine();
                double[] line = bml.getLineArray();
                int[]__indeces = bml.getAtomIndeces();
                double[] newLine = new double[mol.getAtomCount()*3];
                int lineIndex = 0;
                int atomIndex = 0;
                // Each compact line holds three entries per atom in index order; for atoms {2, 5},
                // line[0..2] goes to columns 6..8 and line[3..5] to columns 15..17.
                for(int j = 0; j < __indeces.length; j++) {
                    atomIndex = __indeces[j]*3;

                    for(int k = 0; k < 3; k++) {
                        newLine[atomIndex] = line[lineIndex];
                        lineIndex++;
                        atomIndex++;
                    }
                }
                rows.add(newLine);
            }

            Matrix out = new Matrix(rows.size(), mol.getAtomCount() * 3);

            for(int i = 0; i < rows.size(); i++) {
                out.setRow(i, (double[]) rows.get(i), 0);
            }
            return out;
        } else {
            System.err.println("icsp is null!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        int useAngles = 1;

        Object bmp = null;

        // On this first-call path cxyz is not read; out-of-plane and cosine internals are
        // generated too, but only types 1 to 3 are used below.
        InternalCoordinateSystem ics = new InternalCoordinateSystem(mol);
        ics.setBondAngleEnabled(true);
        ics.setDihedralEnabled(true);
        ics.setOutOfPlaneEnabled(true);
        ics.setCosAngleEnabled(true);
        ics.run();

        // Gets exactly the coordinates that become rows, in the same order, so the reuse path
        // rebuilds the same row layout.
        this.icsp = new InternalCoordinateSystem(mol);
        // bond lengths
        InternalCoordinate[] icp = ics.getInternalsForType(1);

        mol.getCtab();
        for(int i = 0; i < icp.length; i++) {
            icsp.addInternalCoordinate(icp[i]);
            double[] row = new double[mol.getAtomCount()*3];
            int[] __indeces = icp[i].getAtomIndeces();
            double[] line = icp[i].getBMatrixLine().getLineArray();

            // A bond-length line has six entries, three for each of its two atoms.
            row[__indeces[0]*3] = line[0];
            row[__indeces[0]*3+1] = line[1];
            row[__indeces[0]*3+2] = line[2];
            row[__indeces[1]*3] = line[3];
            row[__indeces[1]*3+1] = line[4];
            row[__indeces[1]*3+2] = line[5];

            rows.add(row);
        }

        if(useAngles != 0) {
            // bond angles
            icp = ics.getInternalsForType(2);
            ics.toString();
            // Too few angles only prints a warning; the matrix is still built.
            if(icp.length < 2) System.err.println("Too few bond angles...");

            for(int i = 0; i < icp.length; i++) {
                int[] __indeces = icp[i].getAtomIndeces();
                // Examples for the filter: a ring centre with both ends in rings, or both outside,
                // is skipped; a ring centre with one end outside is kept; a centre outside any
                // ring is always kept.
                int atomIndex0 = __indeces[0] * 3;
                int atomIndex1 = __indeces[1] * 3;
                int atomIndex2 = __indeces[2] * 3;

                int atomNo0 = __indeces[0];
                int atomNo1 = __indeces[1];
                int atomNo2 = __indeces[2];


                // skip angles centred on a ring atom whose outer atoms are both in or both out of rings
                if (ringAtoms.get(atomNo1) && ringAtoms.get(atomNo0) == ringAtoms.get(atomNo2)) {
                    continue;
                }

                // Added only after the filter, so icsp and the rows stay aligned.
                icsp.addInternalCoordinate(icp[i]);
                double[] line = icp[i].getBMatrixLine().getLineArray();
                double[] row = new double[mol.getAtomCount()*3];

                row[atomIndex0] = line[0];
                row[atomIndex0+1] = line[1];
                row[atomIndex0+2] = line[2];
                row[atomIndex1] = line[3];
                row[atomIndex1+1] = line[4];
                row[atomIndex1+2] = line[5];
                row[atomIndex2] = line[6];
                row[atomIndex2+1] = line[7];
                row[atomIndex2+2] = line[8];

                rows.add(row);
            }
            // dihedrals
            icp = ics.getInternalsForType(3);

            for(int i = 0; i < icp.length; i++) {
                int[] __indeces = icp[i].getAtomIndeces();
                boolean addDH = false;

                // only dihedrals around aromatic bonds are kept
                addDH = (mol.getAtom(__indeces[1]).getBondTo(mol.getAtom(__indeces[2])).getType() == 4);

                // Rows are scattered in the same three-per-atom way as on the reuse path.
                if(addDH) {
                    icsp.addInternalCoordinate(icp[i]);
                    double[] line = icp[i].getBMatrixLine().getLineArray();
                    double[] row = new double[mol.getAtomCount()*3];
                    int lineIndex = 0;
                    int atomIndex = 0;
                    for(int j = 0; j < __indeces.length; j++) {
                        atomIndex = __indeces[j]*3;

                        for(int k = 0; k < 3; k++) {
                            row[atomIndex] = line[lineIndex];
                            lineIndex++;
                            atomIndex++;
                        }
                    }
                    rows.add(row);
                }
            } // for
        } // use angles..

        // make a big matrix
        Matrix  m = new Matrix(rows.size(), mol.getAtomCount() * 3);

        for(int i = 0; i < rows.size(); i++) {
            m.setRow(i, (double[])rows.get(i), 0);
        }
        // When the value 4 is set in Debug.debuglevel, every matrix element is printed row by row.
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("B matrix:");
            for (int i = 0; i < m.nRows; i++) {
                Debug.debugstream.print(i + ". row ");
                for (int j = 0; j < m.nCols; j++) {
                    Debug.debugstream.print(m.getElement(i,j) + ", ");
                }
                Debug.debugstream.println();
            }

        }
        return m;

    }

    /**
     * <p>
     * project velocities to the internal coordinate space refreshed by the input coordinates</p>
     * @param m B-matrix
     * @param v velocity - actally it is much more used for forces to be projected
     * @return the corrected velocity / force
     */
    public double[] projectVelocities(Matrix m, double[] v) {
        // The right-hand side is m·v, so the solution x satisfies m·x = m·v, which gives v's part
        // in the space the rows span.
        if (useSolver) {
            if (eSS == null) {
                eSS = new EquationSequenceSolver();
                eSS.setAnalyticMonitor(analyticMonitor);
                eSS.setNumericMonitor(numericMonitor);
            }
            double[] solution = eSS.solve(m, JLinAlg.mVMultiply(m, v));
            setProjectionRank(eSS.getCoeffRank());
            // A NaN result only triggers a message and is still returned.
            if (!U.isDoubleOK(solution)) {
                System.err.println("Double NaN error found in equation solver.");
            }
            return solution;
        } else {
            // The other path forms the thresholded pseudo-inverse product m⁺·m and applies it to
            // v, using the same 1e-3 cutoff in both calls.
            m.reDiagonalize(1.e-3);
            return JLinAlg.mVMultiply(JLinAlg.mMMultiply(m.getInverse(1.e-3), m), v);
        }
    }
    /**
     * @return the rank of rank defecient projection matrixes (0 when there is no defect)
     */
    public int getProjectionRank() {
        // Rank recorded by the most recent solver call; 0 before any call and on the
        // pseudo-inverse path.
        return projectionRank;
    }
    /**
     * @param i rank of the rank defect (0 when there is no defect in the matrix)
     */
    private void setProjectionRank( int i ) {
        projectionRank = i;
    }

    /**
     * Stored here and passed to a solver only when projectVelocities creates one, which happens
     * only if eSS is null at that point.
     */
    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }

    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }
}
