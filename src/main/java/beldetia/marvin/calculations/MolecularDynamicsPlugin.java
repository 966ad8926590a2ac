/*
 * Runs a molecular dynamics simulation on one input molecule and hands out sampled trajectory
 * frames as plugin results. setParameters and the setters configure a MolecularDynamics engine.
 * run() initialises it, steps up to the sampling start and caches the first frame.
 * getNextStructure computes each later frame only when a caller asks for structures or walks the
 * result source, advancing the simulation to the next sampling time. framesList,
 * currentFrameNumber and firstStep are shared by all readers. Results must be requested after
 * run(), and frames come out in increasing order because the simulation only moves forward.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.newmd.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

public class MolecularDynamicsPlugin extends CalculatorPlugin {

    /**
     * Result types that checkType accepts in the "type" parameter.
     */
    private static String[] TYPE_RANGE = {"structure", "structures", "count"};
    /**
     * Result types reported by getResultTypes; a single "structure" unless setParameters replaces
     * it.
     */
    private Object[] types = {"structure"};
    private MolecularDynamics md = null;
    /**
     * Cache of cloned frames in the order they were produced; index i holds frame i.
     */
    private ArrayList framesList = null;
    /**
     * True until the frame cached by run() has been handed out once.
     */
    private boolean firstStep = true;
    /**
     * Number of frames produced so far, counting the one made in run().
     */
    private int currentFrameNumber = 0;
    private int totalFrameNumber = 0;
    private double samplingStartTime = 0;
    private double samplingInterval = 10;
    private int stepNumber = 1000;
    private MProgressMonitor progressMonitor = null;

    public MolecularDynamicsPlugin() {
        md = new MolecularDynamics();
    }

    public void setForceField(String forceField) {
        md.setForceField(forceField);
    }

    public void setIntegrator(String integrator) {
        md.setIntegrator(integrator);
    }

    /**
     * Stored locally too, because run() and getNextStructure use it for the frame count and the
     * step limit.
     */
    public void setStepNumber(int i) {
        this.stepNumber = i;
        md.setStepNo(i);
    }

    public void setStepTime(double i) {
        this.md.setTimeStep(Double.toString(i));

    }

    public void setInitialTemperature(double temperature) {
        this.md.setTemperature(temperature);
    }

    public void setSamplingStart(double samplingStartTime) {
        this.samplingStartTime = samplingStartTime;
    }

    public void setSamplingInterval(double samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public void setCenterMolecule(boolean centerMolecule) {
        this.md.setCenterMolecule(centerMolecule);
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
    }

    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /**
     * Each comma-separated type is validated against TYPE_RANGE before it is stored. Properties
     * that are absent fall back to the defaults shown, and centring is always switched on. A
     * numeric property that cannot be parsed throws NumberFormatException from valueOf.
     */
    public void setParameters(Properties p) throws PluginException {
        // generate <code>Object[]</code> array of <code>String</code> 
        // type values and store it in the <code>types</code> field

        String opt = p.getProperty("type");
        if (opt != null) {
            StringTokenizer st = new StringTokenizer(opt, ",");
            types = new Object[st.countTokens()];
            int n = 0;
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                checkType(s, TYPE_RANGE);
                types[n++] = s;
            }
        }
        this.setCenterMolecule(true);
        this.setForceField(p.getProperty("forcefield", "dreiding"));
        this.setIntegrator(p.getProperty("integrator", "velocityverlet"));
        this.setStepNumber(Integer.valueOf(p.getProperty("stepno", "1000")));
        this.setStepTime(Double.valueOf(p.getProperty("steptime", "0.1")));
        this.setSamplingStart(Double.valueOf(p.getProperty("savestart", "0")));
        this.setSamplingInterval(Double.valueOf(p.getProperty("samplinginterval", "10")));
        this.setInitialTemperature(Double.valueOf(p.getProperty("temperature", "300")));
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Reactions and molecules with R-groups are rejected on top of the superclass checks.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException(
                    "Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException(
                    "Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        /*
         Generating missing coordinates for bare molecules.
         */
        if (mol.getDim() < 3) {
            mol.clean(3, "c3[prehydrogenize]");
        }
        try {
            md.setInputMolecule(mol);
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Resets the frame state, so a new run discards earlier frames.
     */
    public boolean run() throws PluginException {
        this.checkLicense();
        try {
            this.md.InitMD();
            this.firstStep = true;
            this.currentFrameNumber = 0;
            framesList = null;
            // Defaults give 1000 steps of 0.1, so a span of 100; (100 - 0) / 10 = 10 frames.
            totalFrameNumber = (int) Math.ceil(((stepNumber * md.getTimeStep()) - samplingStartTime) / samplingInterval);
            if (progressMonitor != null) {
                progressMonitor.initProgressMonitor("Calculating trajectories", 0, totalFrameNumber);
            }
            framesList = new ArrayList();

            Molecule mol = null;
            // Steps at least once whenever the elapsed time is still at or below the start, so the
            // first frame is the first state past samplingStartTime.
            while (md.getElapsedTime() <= samplingStartTime) {
                mol = md.NextStep();
            }
            framesList.add(mol.cloneMolecule());
            currentFrameNumber++;
        } catch (MDException ex) {
            throw new PluginException(ex);
        }

        return true;
    }

    private static class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator iterator, int recordCount) {
            super(iterator, recordCount);
        }

        /**
         * Labels each frame with its one-based index and its "Energy" property rounded to two
         * decimals, for example 12.3456 becomes rint(1234.56) / 100 = 12.35.
         */
        public String getDocLabel(int index, MDocument mdoc) {
            Molecule mol = (Molecule) mdoc.getMainMoleculeGraph();
            double energy = Double.parseDouble(mol.getProperty("Energy"));
            energy = Math.rint(energy * 100) / 100;
            return "Frame: " + String.valueOf(index + 1) + "  Energy: " + energy + " kcal/mol " + mol.getComment();
        }
    }

    /**
     * Iterator over frames that computes each one on demand through getNextStructure. It shares
     * the plugin's frame counter, so iterating also advances what getStructure and getStructures
     * see.
     */
    private class ResultIterator implements Iterator {

        public boolean hasNext() {
            return hasNextStructure();
        }

        public Object next() {
            try {
                // When no frames remain it returns null rather than throwing; a PluginException is
                // turned into NoSuchElementException.
                return hasNext() ? getDocument(getNextStructure()) : null;
            } catch (PluginException ex) {
                throw new NoSuchElementException();
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(),
                getStructureCount());
    }

    /**
     * Returns the number of the conformers. <p> This method may be called only
     * after <code>{@link #run()}</code>.
     */
    public int getStructureCount() {
        return totalFrameNumber;
    }

    private Molecule getNextStructure() throws PluginException {
        try {
            if (firstStep && framesList != null) {
                firstStep = false;
                return (Molecule) framesList.get(0);
            } else {
                Molecule mol = null;
                // Steps until the elapsed time reaches samplingStartTime + currentFrameNumber *
                // samplingInterval or the step limit is hit. With a start of 0 and an interval of
                // 10, frame 3 stops at the first step at or past 30.
                while (md.getCurrentStepNo() < stepNumber && md.getElapsedTime() < samplingStartTime + currentFrameNumber * samplingInterval) {
                    mol = md.NextStep();
                }
                // If the loop took no step, because the target time or the step limit was already
                // reached, one step is taken anyway so the frame still comes from a fresh step.
                if (mol == null) {
                    mol = md.NextStep();
                }
                // A clone is cached so that later steps of the engine do not change the stored
                // frame.
                Molecule m = mol.cloneMolecule();
                framesList.add(m);
                currentFrameNumber++;
                if (progressMonitor != null) {
                    progressMonitor.setProgressValue(currentFrameNumber);
                }
                return m;
            }
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    private boolean hasNextStructure() {
        return (currentFrameNumber < totalFrameNumber);
    }

    /**
     * Returns the running number of the current next conformation.
     * <p>
     * @return zero if the iterator is not started or the number of the last
     * returned conformation otherwise.
     */
    private int getCurrentFrameNumber() {
        return currentFrameNumber;
    }

    /**
     * Returns a conformer.
     * <p>
     * @param no the index number of the conformer. The number is zero based (in
     * the range 0..#conformers-1).
     * @return the required conformer with supplementary properties.
     */
    public Molecule getStructure(int no) throws PluginException {
        // Produces frames in order until frame no exists, then reads it from the cache; earlier
        // indices are served straight from framesList.
        while (getCurrentFrameNumber() <= no) {
            getNextStructure();
        }
        return (Molecule) framesList.get(no);
    }

    /**
     * Returns all the conformers.
     * <p>
     * @return an array of conformers.
     */
    public Molecule[] getStructures() throws PluginException {
        // Computes any frames not yet produced, then copies the whole cache into an array of
        // getStructureCount() elements.
        while (getCurrentFrameNumber() < getStructureCount()) {
            getNextStructure();
        }
        Molecule[] mols = new Molecule[getStructureCount()];
        framesList.toArray(mols);
        return mols;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    /**
     * "structure" yields one result per frame, while "structures" and "count" each yield a single
     * result.
     */
    public int getResultCount(Object type) {
        return type.toString().equalsIgnoreCase("structure")
                ? getStructureCount()
                : 1;
    }

    public Object getResult(Object type, int no) throws PluginException {
        String type1 = type.toString();
        if (type1.equalsIgnoreCase("structure")) {
            return getStructure(no);
        } else if (type1.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (type1.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Molecules are written as SDF with the "-a" option; an array is written as its SDF records
     * one after another.
     */
    public String getResultAsString(Object type, int no,
            Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) result;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mols.length; ++i) {
                sb.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(sb);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Unknown result: " + result);
        }
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
    }
}
