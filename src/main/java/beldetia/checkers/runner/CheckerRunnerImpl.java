package beldetia.checkers.runner;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.ExternalStructureCheckerResult;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.license.LicenseThread;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * {@link CheckerRunner} implementation. It is capable of detecting errors on {@link Molecule}
 * instances using registred {@link StructureChecker}'s and fixing for detected errors using
 * {@link StructureFixer}'s by {@link #fix()} and {@link #fix(StructureCheckerResult)} methods.
 */
public class CheckerRunnerImpl implements CheckerRunner {

    /*
     * Molecule instance to check.
     */
    private Molecule molecule;

    /*
     * Molecule instance to fix.
     */
    private Molecule sketchMolecule;

    /*
     * List of error against sketch molecule.
     */
    private List<StructureCheckerResult> resultList;

    /*
     * Checker registry.
     */
    private CheckerFixerRegistry registry;

    /*
     * List of {@link StructureChecker} registered for {@link CheckerRunner}.
     */
    private List<StructureChecker> checkerList;

    /*
     * Map maps a molecule atom to a sketch molecule atom.
     */
    private Map<MolAtom, MolAtom> molAtomSketchMolAtomMap = new IdentityHashMap<MolAtom, MolAtom>();

    /*
     * Map maps a molecule bond to a sketch molecule bond.
     */
    private Map<MolBond, MolBond> molBondSketchMolBondMap = new IdentityHashMap<MolBond, MolBond>();

    /*
     * Map maps a molecule sgroup to a sketch molecule sgroup.
     */
    private Map<Sgroup, Sgroup> sgroupSkethSgroupMap = new IdentityHashMap<Sgroup, Sgroup>();

    /*
     * Flag indicates that the checking is canceled.
     */
    private boolean canceled = true;

    /**
     * Flag indicates that the molecule is doodle.
     */
    private boolean isDoodle = true;

    /*
     * Actual index while running.
     */
    private int index = 0;

    /*
     * Support for firing!
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /*
     * Background thread for checking.
     */
    private Thread backgroundThread = null;

    private Map<StructureCheckerErrorType, StructureFixer> errorTypeDefaultFixerMap;

    /**
     * Construct a {@link CheckerRunner} instance with a {@link ConfigurationReader} instance
     * parameter.
     * @param configurationReader
     *            configuration reader.
     */
    public CheckerRunnerImpl(final ConfigurationReader configurationReader) {
        // The registry used for fixer lookup is always built from a DefaultConfigurationReader,
        // whatever reader is passed; the argument only supplies the checker list and default fixer
        // map.
        this.registry =  new CheckerFixerRegistry(new DefaultConfigurationReader());
        // Must run after the registry is set. It reads getCheckerList() once, so a reader's
        // checkers are instantiated at construction time.
        this.setConfigurationReader(configurationReader);
    }

    /*
     * checkStrategy will hold the checking actions
     */
    private Runnable checkStrategy = new Runnable() {

        // Runs on the background thread from check() or on the caller's thread from
        // checkAndWait(). Flags and index are reset first, so each run starts from the first
        // checker with a fresh result list.
        public void run() {

            setCanceled(false);
            setDoodle(false);
            setIndex(0);

            setResultList(new ArrayList<StructureCheckerResult>());

            // The loop stops at the end of the list, on cancel(), or right after any checker
            // reports a DOODLE error; later checkers are then skipped.
            while (isChecking()) {

                // Checkers see the private clone, never the caller's molecule, so a checker cannot
                // alter the sketch.
                StructureCheckerResult result = getCheckerList().get(getIndex()).check(getMolecule());

                if (result != null) {

                    // Results refer to clone atoms until converted; conversion must happen before
                    // the result is published so listeners see sketch atoms.
                    convertResult(result);
                    getResultList().add(result);

                    if (result.getErrorType().equals(StructureCheckerErrorType.DOODLE)) {
                        setDoodle(true);
                    }
                }

                setIndex(getIndex() + 1);
            }

            // Fired once per run, including after cancel or a doodle stop; old value true and new
            // value false make it a distinct change.
            getChangeSupport().firePropertyChange("checking", true, false);
        }
    };

    /*
     * Converts molecule atoms/bonds to sketch molecule atoms to bonds.
     * @param result
     *            result converted.
     */
    protected void convertResult(final StructureCheckerResult result) {

        // Each element is swapped for its sketch counterpart through identity maps filled by
        // setMolecule(). An element not found in a map becomes a null entry in the converted list.
        List<MolAtom> atoms = new ArrayList<MolAtom>();

        List<MolBond> bonds = new ArrayList<MolBond>();

        List<Sgroup> sgroups = new ArrayList<Sgroup>();

        for (MolAtom atom : result.getAtoms()) {
            atoms.add(molAtomSketchMolAtomMap.get(atom));
        }

        for (MolBond bond : result.getBonds()) {
            bonds.add(molBondSketchMolBondMap.get(bond));
        }

        result.setAtoms(atoms);

        result.setBonds(bonds);

        // Only these two result subtypes carry extra element lists that need remapping; other
        // subtypes keep only atoms and bonds.
        if (result instanceof SgroupCheckerResult) {

            SgroupCheckerResult sgroupChkerResult = (SgroupCheckerResult) result;

            for (Sgroup sgroup : sgroupChkerResult.getSgroups()) {
                sgroups.add(sgroupSkethSgroupMap.get(sgroup));
            }

            sgroupChkerResult.setSrgoups(sgroups);
        } else if (result instanceof MetalloceneCheckerResult) {

            List<List<MolAtom>> fiveLongRingList = new ArrayList<List<MolAtom>>();

            MetalloceneCheckerResult metalloceneRes = (MetalloceneCheckerResult) result;

            for (List<MolAtom> rings : metalloceneRes.getFiveLongRings()) {

                List<MolAtom> ringAtoms = new ArrayList<MolAtom>();

                for (MolAtom atom : rings) {
                    ringAtoms.add(molAtomSketchMolAtomMap.get(atom));
                }
                fiveLongRingList.add(ringAtoms);
            }

            metalloceneRes.setFiveLongRings(fiveLongRingList);

            List<MolAtom> metalAtomList = new ArrayList<MolAtom>();

            for (MolAtom atom : metalloceneRes.getMetalAtoms()) {
                metalAtomList.add(molAtomSketchMolAtomMap.get(atom));
            }

            metalloceneRes.setMetalAtoms(metalAtomList);
        }

        // After this the result points at the sketch molecule, so fixers change the caller's
        // molecule, not the clone.
        result.setMolecule(sketchMolecule);
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#fix()
     */
    public boolean fix() {
        // Each checker is rerun on the clone, and its result is converted and fixed against the
        // sketch. Iteration stops at the first fix that returns false, and that false is returned.
        // With no errors found it returns true.
        boolean allTrue = true;
        for (Iterator<StructureChecker> itr = getCheckerList().iterator(); allTrue && itr.hasNext();) {

            StructureCheckerResult chkResult = itr.next().check(getMolecule());

            if (chkResult != null) {
                convertResult(chkResult);
                allTrue = fix(chkResult);
            }
        }

        return allTrue;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#fix(StructureCheckerResult)
     */
    public boolean fix(final StructureCheckerResult checkResult) {
        // A configured default fixer wins over the registry; otherwise the first registry fixer is
        // used. With neither available, the method returns false.
        boolean result = false;

        // check if there is a default fixer for the errortype
        if (errorTypeDefaultFixerMap.containsKey(checkResult.getErrorType())) {
            StructureFixer fixer = errorTypeDefaultFixerMap.get(checkResult.getErrorType());
            result = fixer.fix(checkResult);
        } else if (getFixers(checkResult).size() > 0) {

            // if no default fixers defined take the first one
            result = getFixers(checkResult).get(0).fix(checkResult);
        }

        return result;
    }
    
    public void setConfigurationReader(final ConfigurationReader configurationReader) {
        // Replaces both the checker list and the default fixer map; the reader's map object is
        // kept by reference, not copied.
        setCheckerList(configurationReader.getCheckerList());
        errorTypeDefaultFixerMap = configurationReader.getErrorTypeDefaultFixerMap();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#getFixers(StructureCheckerResult)
     */
    public List<StructureFixer> getFixers(final StructureCheckerResult checkResult) {

        // External errors are looked up by their error code, and only when the result really is an
        // ExternalStructureCheckerResult; all other results are looked up by error type.
        if (checkResult.getErrorType() == StructureCheckerErrorType.EXTERNAL
                && checkResult instanceof ExternalStructureCheckerResult) {
            return registry.getExtarnalFixer(((ExternalStructureCheckerResult) checkResult).getErrorCode());
        } else {
            return registry.getFixer(checkResult.getErrorType());
        }
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#setMolecule(Molecule)
     */
    public void setMolecule(final Molecule molecule) {
        // Precondition: molecule is not null. The maps pair atoms, bonds and sgroups by equal
        // index, which relies on the clone keeping the original order.
        this.sketchMolecule = molecule;
        this.molecule = molecule.cloneMolecule();

        // Cleared so that elements of a previously set molecule cannot be matched.
        molAtomSketchMolAtomMap.clear();
        molBondSketchMolBondMap.clear();
        sgroupSkethSgroupMap.clear();

        for (int i = 0; i < this.molecule.getAtomCount(); i++) {
            molAtomSketchMolAtomMap.put(this.molecule.getAtom(i), this.sketchMolecule.getAtom(i));
        }

        for (int i = 0; i < this.molecule.getBondCount(); i++) {
            molBondSketchMolBondMap.put(this.molecule.getBond(i), this.sketchMolecule.getBond(i));
        }

        for (int i = 0; i < this.molecule.getSgroupCount(); i++) {
            sgroupSkethSgroupMap.put(this.molecule.getSgroup(i), this.sketchMolecule.getSgroup(i));
        }
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#check()
     */
    public void check() {

        // Waits for any earlier run to end, so two runs never share the index and result fields.
        // An interrupt while waiting is ignored, and the new run starts anyway.
        if (backgroundThread != null) {
            try {
                backgroundThread.join();
            } catch (InterruptedException ex) {
            }
        }

        // Start checking in a background LicenseThread
        backgroundThread = new LicenseThread(checkStrategy);
        backgroundThread.start();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#cancel()
     */
    public void cancel() {
        setCanceled(true);
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#getCurrent()
     */
    public int getCurrent() {
        return getIndex();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#getCurrentCheckerName()
     */
    public String getCurrentCheckerName() {

        // Only valid while the index is inside the list; after a completed run the index equals
        // the list size, and get() throws.
        return getCheckerList().get(getIndex()).getName();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#getProgessLength()
     */
    public int getProgessLength() {

        return getCheckerList().size();
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#getResultList()
     */
    public List<StructureCheckerResult> getResultList() {
        return this.resultList;
    }

    /*
     * (non-Javadoc)
     * @see beldetia.checkers.runner.CheckerRunner#isChecking()
     */
    public boolean isChecking() {

        // Before the first run, canceled and isDoodle start true, so this reports false.
        return !isDoodle() && !isCanceled() && getIndex() < getCheckerList().size();
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {

        getChangeSupport().addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {

        getChangeSupport().addPropertyChangeListener(propertyName, listener);
    }

    public List<StructureCheckerResult> checkAndWait() {

        // Runs synchronously on the calling thread; it does not wait for a background run started
        // by check().
        checkStrategy.run();

        return getResultList();
    }

    /**
     * Sets the cancel flag that indicates the canceled action.
     * @param canceled
     *            the flag indicates the canceled action.
     */
    protected void setCanceled(final boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Returns if the action is canceled.
     * @return true if the action is canceled.
     */
    protected boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets if the molecule of the {@link CheckerRunnerImpl} is doodle.
     * @param isDoodle
     *            true if the molecule is doodle.
     */
    protected void setDoodle(final boolean isDoodle) {
        this.isDoodle = isDoodle;
    }

    /**
     * Returns if the molecule is doodle.
     * @return true if the molecule is doodle.
     */
    protected boolean isDoodle() {
        return isDoodle;
    }

    /**
     * Sets the index of checkers list.
     * @param index
     *            the index.
     */
    protected void setIndex(final int index) {
        this.index = index;
    }

    /**
     * Returns the index of the current checker.
     * @return the index of the current checkers.
     */
    protected int getIndex() {
        return index;
    }

    /**
     * Sets the result list.
     * @param resultList
     *            result list.
     */
    protected void setResultList(final List<StructureCheckerResult> resultList) {
        this.resultList = resultList;
    }

    /**
     * Sets the registered checkers.
     * @param checkerList
     *            registered checkers.
     */
    protected void setCheckerList(final List<StructureChecker> checkerList) {
        this.checkerList = checkerList;
    }

    /**
     * Returns the checkers list registered for {@link CheckerRunnerImpl}.
     * @return the checker list.
     */
    protected List<StructureChecker> getCheckerList() {
        return this.checkerList;
    }

    /**
     * Return the {@link Molecule} instance used for trying to fix for detected errors.
     * @return the {@link Molecule} instance.
     */
    protected Molecule getMolecule() {
        return this.molecule;
    }

    /**
     * Set the support for firing changes by {@link #check} method.
     * @param changeSupport
     *            the support for firing changes.
     */
    protected void setChangeSupport(final PropertyChangeSupport changeSupport) {
        this.changeSupport = changeSupport;
    }

    /**
     * Returns the support for firing changes by {@link #check} method.
     * @return the support for firing changes.
     */
    protected PropertyChangeSupport getChangeSupport() {
        return this.changeSupport;
    }
}
