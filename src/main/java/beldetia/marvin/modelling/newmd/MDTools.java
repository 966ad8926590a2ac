package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This class helps to handle the many arrays you need during coordinate or
 * velocity update in MD. It supports internal coordinate projection of the velocities,
 * removal of the translation-rotation part by quaternion fit and temperature scaling
 * through the thermostat.
 * A typical MD job could be implemented the following code snippet:
 * <pre>
 * MDTools tools = new MDTools(settings,mdmol);
 * double velo[] = tools.getVelocities();
 * double coord[] = tools.getCoordinates();
 * while (continueMD) {
 *     integrate(coord,velo);
 *     tools.setCoordinates(coord);
 *     tools.setVelocities(velo);
 *     //coordinates and velocities will be projected, cleaned up, and scaled
 * }
 *</pre>
 */
public class MDTools {

    //settings
    protected MDSettings settings = null;

    //coordinate and velocity
    protected Molecule mdmol;
    int atomcount;
    final double[] coords;
    final double[] velocities;
    //immediate helpers
    OldThermostat thermostat = null;

    //internal coordinate projection helpers
    protected InternalCoordinateProjection icp = null;
    protected boolean useMassWeightedBMatrix = true;

    //internal coordinate projection structures
    protected JLinAlg.Matrix matrixB = null;
    protected JLinAlg.Matrix massWeightedBMatrix = null;
    protected InternalCoordinate.BMatrixLine[] bMat = null;
    protected InternalCoordinate.BMatrixLine[] massWeightedBMat = null;

    //quaternion fit helper arrays
    protected int[][] qfitpairs = null;

    //timestep
    protected double dt = 1.0;

    //stoppers
    protected Stopper bMatStopper = null;
    protected Stopper mdStopper = null;
    protected Stopper projectionStopper = null;

    private int degreesOfFreedom = 0;

    private Monitor stepMonitor = null;
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    /**
     * A constructor with initialization for molecule (settings)
     * It copies the coordinates of the molecule, zeroes the velocities
     * and creates the thermostat.
     * @param settings the MD settings used during the MD run
     * @param mdmol the molecule
     * @throws MDException if the molecule is empty or an atom has zero mass
     */
    public MDTools(MDSettings settings, Molecule mdmol) throws MDException {
        this.settings = settings;
        // An empty molecule would give zero-length arrays and a division by zero in
        // centerCoordinates, so construction refuses it.
        if (mdmol == null || mdmol.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }
        this.mdmol = mdmol;
        atomcount = mdmol.getAtomCount();
        // Starts at the full 3N count; a velocity projection later lowers it to 3N-6 or less.
        setDegreesOfFreedom(3*atomcount);

        coords = new double[3*atomcount];
        velocities = new double[3*atomcount];
        //copy coordinates
        for (int i=0 ; i<atomcount ; i++) {
            MolAtom ma = this.mdmol.getAtom(i);
            // Zero mass is rejected because the projection divides by mass and the kinetic energy
            // would ignore the atom.
            if (ma.getMass()==0.0) {
                throw new MDException("Molecule is not valid. Atommass can't be zero!");
            }
            coords[3*i]  =ma.getX();
            coords[3*i+1]=ma.getY();
            coords[3*i+2]=ma.getZ();
        }
        //zero velocities
        for (int i=0 ; i<velocities.length ; i++) {
            velocities[i]=0.0;
        }

        // The thermostat receives the velocity array itself; setVelocities writes into that same
        // array in place, which is why velocities is final.
        thermostat = new OldThermostat(settings,this.mdmol,velocities);

        mdStopper = new Stopper(false,"MD Stopper");
        bMatStopper = new Stopper(false,"BMat Stopper");
        projectionStopper = new Stopper(false,"Projection Stopper");
    }

    /**
     * You can set the coordinates with this method.
     * @param coord the new coordinates
     * @throws MDException
     */
    public void setCoordinates(double[] coord) throws MDException {
        if (coord == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (coords.length != coord.length) {
            throw new MDException("New coordinate array dimension is incompatible with the current molecule.");
        }
        // The internal array and the molecule atoms are both updated so that later B matrix
        // calculations and the molecule stay consistent.
        System.arraycopy(coord,0,coords,0,coord.length);
        for (int i=0; i<atomcount; i++) {
            mdmol.getAtom(i).setXYZ(coord[i*3],coord[i*3+1],coord[i*3+2]);
        }
    }

    /**
     * Using this method you can store the coordinates in a parameter molecule.
     * @param molecule the molecule to store the new coordinates
     * @param coord the new coordinate array
     * @throws beldetia.marvin.modelling.newmd.MDException in case of null molecule or invalid coordinate array
     */
    public void storeCoordinates(Molecule molecule, double[] coord) throws MDException {
        if (coord == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (molecule==null) {
            throw new MDException("Molecule parameter is null.");
        }
        // Checked against the parameter molecule, not mdmol, so any molecule with a matching atom
        // count can receive the coordinates.
        if (molecule.getAtomCount()*3 != coord.length) {
            throw new MDException("New coordinate array dimension is incompatible with the parameter molecule.");
        }
        int atomCount = molecule.getAtomCount();
        for (int i=0; i<atomCount; i++) {
            molecule.getAtom(i).setXYZ(coord[i*3],coord[i*3+1],coord[i*3+2]);
        }

    }

    /**
     * Centering the coordinate array to the origin
     */
    public void centerCoordinates() {
        // The array is never empty after construction, so atomcount is at least 1 in the divisions
        // below.
        if (coords == null || coords.length == 0) return;
        {
            double x=0,y=0,z=0;
            for (int i=0;i<atomcount;i++) {
                x += coords[i*3];
                y += coords[i*3+1];
                z += coords[i*3+2];
            }
            x/=atomcount;
            y/=atomcount;
            z/=atomcount;
            for (int i=0;i<atomcount;i++) {
                coords[i*3]   -= x;
                coords[i*3+1] -= y;
                coords[i*3+2] -= z;
            }
        }
    }

    /**
     * Sets the velocities. If cooling of internals or translation-rotation is set,
     * the parameter velocity array is projected first; the result is copied into
     * the velocity array and scaled by the thermostat if one is used.
     * @param velo the new velocity array
     */
    public void setVelocities(double[] velo) throws MDException {
        if (velo == null) {
            throw new MDException("Velocity array is null.");
        }
        if (velocities.length != velo.length) {
            throw new MDException("New velocity array dimension is incompatible.");
        }
        double[] proj = velo;
        if (settings.isCoolInternals() || settings.isCoolTranslationRotation()) {
            proj = getProjectedVelocities(velo);
        }
        // The result is copied into the existing array instead of replacing the reference, so
        // arrays returned by getVelocities and held by the thermostat see the update.
        System.arraycopy(proj,0,velocities,0,atomcount*3);
        // Scaling uses the degrees of freedom set by the projection just above, so it must come
        // after that step.
        if ( settings.getThermostat() > MDSettings.THERMOSTAT_NONE ) {
            thermostat.scaleTemperature(velocities,getDegreesOfFreedom());
        }
    }


    /**
     * Using this method you can set the initial velocities according to the thermostat settings.
     */
    public void setInitialVelocities() throws MDException {
       thermostat.setInitialVelocities();
    }

    /**
     * This method calculates the real temperature from the kinetic energy and the degrees of freedom
     * @return the temperature calculated from the kinetic energy
     */
    public double getRealTemperature() {
        return thermostat.getRealTemperature(velocities,getDegreesOfFreedom());
    }

    /**
     * Use this method to get the target temperature
     * @return the target temperature of the thermostat
     */
    public double getTemperature() {
        return thermostat.getTemperature();
    }

    /**
     * This method removes the internal coordinate projection (bond lengths) from the velocities
     * and removes the rotation-translation part by a quaternion fit of the displaced coordinates
     * onto the original ones. Then it scales the velocities so that the kinetic energy equals
     * the one before the projection.
     * @param vel the original (full dimension including the tr-rot part) velocity array
     * @return the projected array
     */
    protected double[] getProjectedVelocities(double[] vel) {
        // Starting count of 3N; each projection step below lowers it: by the rank of the
        // internal constraints, and by 6 for translation and rotation. Example: 10 atoms give 30,
        // and 29 after one bond-length constraint of rank 1.
        int ndf = atomcount*3;
        double origkineticenergy = getKineticEnergy(vel);
        boolean doInternals = settings.isCoolInternals();
        boolean doTransRot = settings.isCoolTranslationRotation();
        // Unreachable from setVelocities, which calls this only when one of the flags is set; a
        // direct call records 3N degrees of freedom.
        if (!doInternals && !doTransRot) {
            setDegreesOfFreedom(ndf);
            return vel;
        }
        double[] proj = null;
        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature at entering projection: " +thermostat.getTemperature(vel));
        }
        // Identity pairing, atom i fitted to atom i; it is built once and reused, so the atom
        // count must not change after the first projection.
        if (qfitpairs == null) {
            qfitpairs = new int[2][atomcount];
            for (int i=0; i<atomcount; i++) {
                qfitpairs[0][i]=i;
                qfitpairs[1][i]=i;
            }
        }
        if (doInternals) {
            if (icp == null) {
                icp = new InternalCoordinateProjection(mdmol);
                icp.setAnalyticMonitor(analyticMonitor);
                icp.setNumericMonitor(numericMonitor);
            }
            bMatStopper.start();
            matrixB = icp.calculateBondLengthB(coords);
            bMatStopper.stop();
            projectionStopper.start();
            // In the mass-weighted branch the B rows are scaled by 1/mass per Cartesian component,
            // velocities are divided by m (multiplied by mass) before the projection and
            // multiplied by m afterwards, so the output is back in velocity units.
            if (useMassWeightedBMatrix) {
                massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows,matrixB.nCols);
                double[] m = new double[vel.length];
                // Each atom's 1/mass fills three consecutive slots, matching the x,y,z layout of
                // the velocity array. The constructor has rejected zero masses, so this division
                // is finite.
                for (int i=0; i<mdmol.getAtomCount();i++) {
                    for (int j=0; j<3; j++) {
                        m[i*3+j]=1.0/mdmol.getAtom(i).getMass();
                    }
                }
                for (int i=0; i<matrixB.nRows; i++) {
                    int riB=matrixB.rowIndex(i);
                    int riM=massWeightedBMatrix.rowIndex(i);
                    for (int j=0; j<m.length; j++) {
                        massWeightedBMatrix.aVec[riM+j] = matrixB.aVec[riB+j]*m[j];
                    }
                }
                // proj is still null here, so this yields a fresh copy and the caller's vel is
                // left untouched by the in-place scaling.
                double[] svel = JLinAlg.VectCopy(vel,proj);
                for (int i=0; i<svel.length; i++) {
                    svel[i] /= m[i];
                }
                proj = icp.projectVelocities(massWeightedBMatrix,svel);
                for (int i=0; i<proj.length; i++) {
                    proj[i] = proj[i]*m[i];
                }
            } else {
                // Here m holds plain masses: velocities become momenta for the unweighted B
                // projection and are divided back afterwards.
                double[] m = new double[vel.length];
                for (int i=0; i<mdmol.getAtomCount();i++) {
                    for (int j=0; j<3; j++) {
                        m[i*3+j]=mdmol.getAtom(i).getMass();
                    }
                }
                double[] svel = JLinAlg.VectCopy(vel,proj);
                for (int i=0; i<svel.length; i++) {
                    svel[i] *= m[i];
                }
                proj = icp.projectVelocities(matrixB,svel);
                for (int i=0; i<proj.length; i++) {
                    proj[i] = proj[i] / m[i];
                }
            }
            projectionStopper.stop();
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature of internal projection: " +thermostat.getTemperature(proj));
            }
            // The projected component is the part along the bond-length constraints; subtracting
            // it from vel keeps only the motion that leaves bond lengths unchanged.
            for (int i=0; i<atomcount*3; i++) {
                proj[i] = vel[i] - proj[i];
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after removal projection: " +thermostat.getTemperature(proj));
            }
            // Each independent bond constraint removes one degree of freedom; the thermostat uses
            // this count in setVelocities.
            ndf -= icp.getProjectionRank();
            setDegreesOfFreedom(ndf);
            // Degrees of freedom were already set just above, so returning here keeps 3N minus
            // the projection rank.
            if (!doTransRot) {
                setDegreesOfFreedom(ndf);
                return proj;
            }
        }
        // Non-null only when the internal projection ran; otherwise the translation-rotation
        // removal works on a copy of vel.
        if (proj == null) {
            proj = JLinAlg.VectCopy(vel);
        }
        // Coordinates are advanced by one dt step with the current velocities. The displaced
        // structure is then fitted back onto the present one, and the motion the fit takes away is
        // the rigid translation and rotation.
        final double[][] origp = new double[atomcount][3];
        final double[][] newp = new double[atomcount][3];
        final double[][] origpcopy = new double[atomcount][3];
        for (int i=0;i<atomcount;i++) {
            origp[i][0] = coords[i*3];
            origp[i][1] = coords[i*3+1];
            origp[i][2] = coords[i*3+2];
            newp [i][0] = origp[i][0] + proj[i*3]  *dt;
            newp [i][1] = origp[i][1] + proj[i*3+1]*dt;
            newp [i][2] = origp[i][2] + proj[i*3+2]*dt;
            //copy of newp, fitted onto origp below
            origpcopy [i][0] = newp[i][0];
            origpcopy [i][1] = newp[i][1];
            origpcopy [i][2] = newp[i][2];
        }
        JQuatFit qf = new JQuatFit(origp);
        // Masses serve as fit weights, so the removed motion carries all of the centre-of-mass
        // momentum. Example: masses 1 and 12 give weights 1 and 12.
        final double[] massmatrix = new double[mdmol.getAtomCount()];
        for (int i=0;i<massmatrix.length; i++) {
            massmatrix[i] = mdmol.getAtom(i).getMass();
        }
        // After this call origpcopy holds the displaced coordinates best superimposed onto origp;
        // its difference from newp is the rigid-body displacement.
        qf.quatfit(origpcopy,massmatrix,qfitpairs);
        final double[][] cr = new double[atomcount][3];

        for (int i=0;i<atomcount;i++) {
            // Dividing the rigid displacement by dt turns it into a velocity. This assumes dt is
            // nonzero; the field here is 1.0.
            cr[i][0] = (newp[i][0] - origpcopy[i][0])/dt;
            cr[i][1] = (newp[i][1] - origpcopy[i][1])/dt;
            cr[i][2] = (newp[i][2] - origpcopy[i][2])/dt;
            proj[i*3]   -= cr[i][0];
            proj[i*3+1] -= cr[i][1];
            proj[i*3+2] -= cr[i][2];
        }
        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature after tr-rot removal: " +thermostat.getTemperature(proj));
        }
        // Translation and rotation account for six degrees of freedom, the standard count for a
        // nonlinear body.
        ndf-=6;
        setDegreesOfFreedom(ndf);
        double  newke = getKineticEnergy(proj);
        // Rescaling restores the kinetic energy present before projection, so the removed
        // components do not cool the system. Example: energy going from 4 to 1 gives a factor of
        // sqrt(4) = 2. When all motion was removed, newke is 0 and the vector is left as is, so no
        // division by zero happens.
        if (newke > 0)
            JLinAlg.VectScale(proj,Math.sqrt(origkineticenergy/newke),proj);
        return proj;
    }

    /**
     * This method returns the coordinate array
     * @return the coordinate array
     */
    public double[] getCoordinates() {
        // The live internal array is returned; changing it bypasses setCoordinates and leaves the
        // molecule atoms unchanged.
        return coords;
    }

    /**
     * This method returns the velocity array
     * @return the velocity array
     */
    public double[] getVelocities() {
        // Returns the live array shared with the thermostat; edits change the state directly
        // without projection or scaling.
        return velocities ;
    }

    /**
     * This method returns the kinetic energy
     * of the current velocity array in the used units
     * @return the current kinetic energy
     */
    public double getKineticEnergy() {
        return thermostat.getKineticEnergy();
    }

    public double getKineticEnergy(double[] velocityArray) {
        return thermostat.getKineticEnergy(velocityArray);
    }

    public long getProjectionTime() {
        return projectionStopper.getElapsedTime();
    }

    public long getBMatrixTime() {
        return bMatStopper.getElapsedTime();
    }

    public long getMdTime() {
        return mdStopper.getElapsedTime();
    }

    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    private void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

    public Monitor getStepMonitor() {
        return stepMonitor;
    }

    public void setStepMonitor(Monitor stepMonitor) {
        this.stepMonitor = stepMonitor;
    }

    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }
}
