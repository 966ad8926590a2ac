/*
 * Reduces a molecule to a structural framework, such as a Bemis-Murcko scaffold (strict or loose),
 * its ring systems, its SSSR or CSSR rings, its largest ring, or the maximum common substructure
 * of its fragments. Setters and setParameters only record options and empty the operation chain,
 * and getHost rebuilds the chain from the current fields on the next run. OperationHostImpl holds
 * a single molecule that is both the input and the running result. Each Operation in the chain
 * reads it once and then either replaces it through setResultMolecule or edits it in place, so
 * each step sees the previous step's output. After run, getResult and getResultMolecule return
 * that molecule, and getResultAsString writes it in the chosen format.
 */
package beldetia.marvin.calculations;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import java.util.BitSet;
import java.util.Properties;
import java.util.Vector;

public class StructuralFrameworksPlugin extends CalculatorPlugin {

    /**
     * Framework type used by getHost to pick the central operation and to decide on the forced
     * hydrogen and prune steps. It defaults to the strict scaffold.
     */
    private FrameworkTypes ft = FrameworkTypes.bemismurcko;
    /**
     * The only result type, so getResultCount is 1 and getTypeString turns it into "structure".
     */
    private Object[] types = {"structure"};
    /**
     * Created lazily by getHost and set back to null after a failed run or a failed chain reset,
     * which also discards the stored input molecule.
     */
    private OperationHostImpl host = null;
    // parameters
    /** indicates if isolated atoms are preserved or removed in Murcko mode */
    private boolean keepSingleForAcyclic = true;
    /** remove all but the largest fragment from the input molecule */
    private boolean lfin = false;
    /** remove all but the largest fragment from the output molecule */
    private boolean lfout = false;
    /** remove all types from the input molecule and use only C and single bonds */
    private boolean prunein = false;
    /** remove all types from the result molecule and use only C and single bonds */
    private boolean pruneout = false;
    /** check the result for duplicate fragments */
    private boolean oeqcheck = false;
    /** hydrogenize input */
    private boolean hydrogenize = false;
    /** dehydrogenize input */
    private boolean dehydrogenize = false;
    /** result format */
    private String format = "sdf";
    
    /**
     * Optional sink for progress messages. When it is set, setInputMolecule, run,
     * getResultMolecule and setParameters report to it, and the first two also pass it their
     * molecule or properties.
     */
    private VerbosePrinter verb = null;
    
    //interface to print out verbose messages
    public interface VerbosePrinter {
        /**
         * Receives either a plain message string or the object being processed.
         */
        public void verbose(Object o);
    }
    
    /**
     * Passing null turns verbose output off again, because every caller checks for null before
     * printing.
     */
    public void setVerbosePrinter(VerbosePrinter verb) {
        this.verb = verb;
    }
    
    //define supported framework types
    public enum FrameworkTypes
    {
        /**
         * Strict scaffold: hydrogens are removed, the input is pruned to carbon and single bonds,
         * and terminal atoms are peeled off.
         */
        bemismurcko /*default*/,
        /**
         * Loose scaffold: ring atoms and non-single ring-to-chain bonds are kept, and atom types
         * are not pruned on input.
         */
        bemismurckoloose,
        allringsystems,
        largestringsystem,
        sssr,
        cssr,
        largestring,
        /**
         * Needs at least two fragments, which checkMolecule checks before the run and MCSOperation
         * checks again.
         */
        mcs,
        /**
         * Adds no framework step in getHost, so only the optional largest-fragment, hydrogen,
         * prune and duplicate steps run.
         */
        keep,
    }

    // interface of abstract Operation
    private interface Operation {

        // handles multi-fragment input?
        public boolean handleMultiFragmentMolecule();

        /**
         * Must call getInputMolecule at most once. It may then call setResultMolecule once, or
         * leave the molecule changed in place so that it flows on unchanged as the next input.
         */
        public void run(OperationHost host) throws PluginException;
    }
    
    
    private interface OperationHost
    {
        public Molecule getInputMolecule() throws PluginException;

        public Molecule getInputMolecule(boolean copy) throws PluginException;

        public Molecule[] getInputMoleculeFragments(boolean copy);

        public int getInputFragmentCount() throws PluginException;

        public Molecule getInputFragment(int i, boolean copy);

        public void setResultMolecule(Molecule result) throws PluginException;

        public void addResultFragment(Molecule result) throws PluginException;
    }

    
    /**
     * Runs the operation chain on one shared molecule. The outer state orders calls (input, then
     * run, then result reads), and two per-operation flags allow each step one read and one write.
     */
    private static class OperationHostImpl implements OperationHost
    {
        /**
         * noinput only holds before the first setInputMolecule. Setting input jumps straight to
         * finished, which therefore also means "ready to run".
         */
        private static enum outerStates {

            noinput /* before the input molecule has been set */,
            running /* while the plugin is working out the result */,
            finished /* after the result has been obtained */
        };
        private outerStates ostate = outerStates.noinput;
        /**
         * Holds the input before run, the output of the latest step during run, and the final
         * result afterwards.
         */
        Molecule molecule = null;
        /**
         * Set when the current operation has read the molecule. A second read while running
         * throws.
         */
        boolean mget = false;
        /**
         * Set when the current operation has stored a result. A second store throws.
         */
        boolean rset = false;
        /**
         * Operations in the order getHost added them. Null until the first addOp.
         */
        private Vector<Operation> opchain = null;

        public void setInputMolecule(Molecule mol) throws PluginException {
            // Replacing the molecule mid-run would hand later steps a different object than the
            // current step is editing.
            if (ostate == outerStates.running) {
                throw new PluginException("Internal error");
            }
            ostate = outerStates.finished;
            molecule = mol;
        }

        /**
         * Emptying the chain marks it stale. getHost rebuilds it from the plugin's fields only
         * when the size is 0.
         */
        public void clearOpChain() throws PluginException {
            if (ostate == outerStates.running) {
                throw new PluginException("Internal error");
            }
            if (opchain != null) {
                opchain.clear();
            }
        }

        public int opChainSize() {
            return opchain == null ? 0 : opchain.size();
        }

        public void addOp(Operation op) {
            if (opchain == null) {
                opchain = new Vector<Operation>();
            }
            opchain.add(op);
        }

        /***executes all operations added to the operation host
         *and builds up the result*/
        public boolean run() throws PluginException {
            // Requires setInputMolecule to have run first. Otherwise the state is noinput and this
            // throws.
            if (ostate != outerStates.finished) {
                throw new PluginException("Internal error");
            }
            ostate = outerStates.running;
            if (opchain != null) {
                for (int i = 0; i < opchain.size(); i++) {
                    // The flags are reset per step so that each operation gets its own single read
                    // and single write.
                    mget = false;
                    rset = false;
                    opchain.get(i).run(this);
                }
            }
            // Only reached if no operation threw. On an exception ostate stays running, and the
            // plugin's run then drops the whole host.
            ostate = outerStates.finished;
            return true;
        }

        /***get the molecule of the current operation*/
        public Molecule getInputMolecule() throws PluginException {
            return getInputMolecule(false);
        }

        public int getInputFragmentCount() throws PluginException {
            throw new PluginException("Internal error");
        }

        /***set the result of the current operation*/
        public void setResultMolecule(Molecule mol) throws PluginException {
            // A result is accepted only during run, after this step has read its input, and only
            // once. The stored molecule becomes the next step's input or the final result.
            if (OperationHostImpl.this.ostate == outerStates.running
                    && mget && !rset) {
                OperationHostImpl.this.rset = true;
                molecule = mol;
            } else {
                throw new PluginException("Internal error");
            }
        }

        public void addResultFragment(Molecule mol) throws PluginException {
            throw new PluginException("Internal error");
        }

        public Molecule getInputMolecule(boolean b) throws PluginException {
            // While running, the first read of a step sets mget. After run, ostate is finished, so
            // result readers can call this any number of times. Before any input the state is
            // noinput and this throws.
            if (ostate == outerStates.finished || ostate == outerStates.running) {
                if (mget && ostate == outerStates.running) {
                    throw new PluginException("Internal error");
                }
                // Only the shared molecule itself is handed out. A request for a copy raises
                // PluginException.
                if (b) {
                    throw new PluginException("Internal error");
                }
                mget = true;
                return molecule;
            } else {
                throw new PluginException("Internal error");
            }
        }

        public Molecule[] getInputMoleculeFragments(boolean copy) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Molecule getInputFragment(int i, boolean copy) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    
    
    
    
    
    private static class LargestRingOperation implements Operation
    {
        public LargestRingOperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * Picks one SSSR ring and copies it through select. With no rings, an empty molecule
         * replaces the input.
         */
        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            int[][] srs = input.getSSSR();
            if (srs == null || srs.length == 0) {
                host.setResultMolecule(new Molecule());
                return;
            }
            int ilr = -1;
            int maxsize = -1;
            for (int i = 0; i < srs.length; i++) {
                // A strict comparison keeps the first ring on ties: sizes 6, 5, 6 select index 0.
                if (srs[i].length > maxsize) {
                    maxsize = srs[i].length;
                    ilr = i;
                }
            }
            host.setResultMolecule(select(input, new int[][]{srs[ilr]}));
        }
    }
    
    
    
    /**
     * Like LargestRingOperation, but it ranks the arrays from findRingSystems by their length,
     * which is their atom count.
     */
    private static class LargestRingSystemOperation implements Operation
    {
        public LargestRingSystemOperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            int[][] srs = findRingSystems(input);
            if (srs == null || srs.length == 0) {
                host.setResultMolecule(new Molecule());
                return;
            }

            int ilr = -1;
            int maxsize = -1;
            for (int i = 0; i < srs.length; i++) {
                // A strict comparison keeps the earliest system on ties, for example with systems
                // of 10 and 10 atoms the first is chosen.
                if (srs[i].length > maxsize) {
                    maxsize = srs[i].length;
                    ilr = i;
                }
            }

            host.setResultMolecule(select(input, new int[][]{srs[ilr]}));
        }
    }
    
    
    
    
    
    /**
     * Passes every array from findRingSystems to select, which copies each one as its own fragment
     * of the result.
     */
    private static class AllRingSystemOperation implements Operation
    {
        public AllRingSystemOperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            int[][] srs = findRingSystems(input);
            host.setResultMolecule(select(input, srs));
        }
    }
    
    
    
    
    /**
     * Copies each ring of the molecule's CSSR into the result through select.
     */
    private static class CSSROperation implements Operation
    {
        public CSSROperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            int[][] srs = input.getCSSR();
            host.setResultMolecule(select(input, srs));
        }
    }
    
    
    
    
    
    /**
     * Copies each SSSR ring separately. For naphthalene, the two rings share two atoms, so select
     * builds 12 atoms and 12 bonds in two disjoint six-rings.
     */
    private static class SSSROperation implements Operation
    {
        public SSSROperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            host.setResultMolecule(select(input, input.getSSSR()));
        }
    }
    
    
    
    
    
    private static class KeepLargestFragmentOperation implements Operation
    {
        public KeepLargestFragmentOperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * The first fragment with the most atoms is kept. If the input has no atoms, ilf stays -1
         * and the empty input is kept as the result.
         */
        public void run(OperationHost host) throws PluginException {
            Molecule input = host.getInputMolecule();
            Molecule molecules[] = input.convertToFrags();
            int ilf = -1;
            int maxSize = 0;
            
            for (int i = 0; i < molecules.length; i++) {
                int natommols = molecules[i].getAtomCount();
                
                if (natommols > maxSize) {
                    maxSize = natommols;
                    ilf = i;
                }
            }
            
            // With at least one atom, the result is the fragment object from convertToFrags, not
            // the input molecule.
            host.setResultMolecule(ilf < 0 ? input : molecules[ilf]);
        }
    }
    
    
    
    
    /**
     * Changes the shared molecule through hydrogenize(enable) and stores no result, so later steps
     * keep working on the same object.
     */
    private static class HydrogenizeOperation implements Operation
    {
        private boolean enable = false;

        public HydrogenizeOperation(boolean enable) {
            this.enable = enable;
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            host.getInputMolecule().hydrogenize(enable);
        }
    }

    
    
    
    private static class PruneTypesOperation implements Operation
    {
        public PruneTypesOperation() {
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * Static so that it can be reused on any molecule. Example: pyridine becomes a six-carbon
         * ring joined by single bonds, with every atom and bond flag cleared to 0.
         */
        public static void prune(Molecule mol) {
            //prune molecule into C and single bonds
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                a.setAtno(6);
                a.setFlags(0);
            }

            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                b.setFlags(0);
                b.setType(1);
            }
        }

        /**
         * Prunes the shared molecule in place, so no result is set and the same object flows on.
         */
        public void run(OperationHost host) throws PluginException {
            prune(host.getInputMolecule());
        }
    }
    
    
    
    
    // repeatedly removes degree 1 atoms, and degree 0 atoms unless keepSingle is set
    private static class BemisMurckoOperation implements Operation
    {
        /**
         * When true, the final isolated atom left from a fully acyclic fragment survives. When
         * false, it is removed as well.
         */
        boolean keepSingle = false;

        public BemisMurckoOperation(boolean keepSingle) {
            this.keepSingle = keepSingle;
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule molecule = host.getInputMolecule();
            boolean hit = true;
            
            // Repeats until a full scan finds nothing to remove. Each removal starts a new scan
            // from atom 0.
            while (hit) {
                hit = false;
                
                // The !hit test ends the scan right after a removal, because removeAtom shifts
                // later atom indices and changes the bond counts of neighbours.
                for (int i = 0; !hit && i < molecule.getAtomCount(); i++) {
                    int nb = molecule.getAtom(i).getBondCount();

                    // Example with ethane: atom 0 has one bond and is removed, then atom 1 has
                    // zero bonds. It is removed unless keepSingle, so an acyclic chain shrinks to
                    // nothing or to one atom.
                    if (nb == 1) {
                        molecule.removeAtom(i);
                        hit = true;
                    } else if (!keepSingle && nb == 0) {
                        molecule.removeAtom(i);
                        hit = true;
                    }
                }
            }
        }
    }
    
    
    
    
    
    /** 
     *  removes terminal acyclic atoms, keeping all ring atoms and the atoms
     *  of non-single bonds between a ring atom and a non-ring atom;
     *  isolated atoms are removed or, with keepSingle, turned into carbon
     */
    private static class BemisMurckoLooseOperation implements Operation
    {
        boolean keepSingle = false;
        /**
         * Never changed after construction, so the ring-boundary pass below always runs.
         */
        boolean ringBoundary = true;

        public BemisMurckoLooseOperation(boolean keepSingle) {
            this.keepSingle = keepSingle;
        }

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule molecule = host.getInputMolecule();
            BondClassifier classifier = new BondClassifier();
            BitSet drop = new BitSet(molecule.getAtomCount());
            BitSet keep = new BitSet(molecule.getAtomCount());

            // Classified once before any change, so ring membership refers to the original atom
            // indices used by both bit sets and the connection table.
            classifier.classify(molecule);

            if (ringBoundary) {
                for (int i = 0; i < molecule.getBondCount(); i++) {
                    MolBond b = molecule.getBond(i);

                    // Only double or higher bonds can protect a non-ring atom. A single bond from
                    // the ring to a chain gives no protection.
                    if (b.getType() == 1) {
                        // single bond
                        continue;
                    }

                    int atom1Idx = molecule.indexOf(b.getAtom1());
                    int atom2Idx = molecule.indexOf(b.getAtom2());
                 
                    // Exactly one end must be a ring atom. Example: in cyclohexanone the exocyclic
                    // C=O joins a ring carbon to a non-ring oxygen, so the oxygen is kept.
                    if ((classifier.isRingAtom(atom1Idx) !=
                            classifier.isRingAtom(atom2Idx))) {
                        keep.set(atom1Idx);
                        keep.set(atom2Idx);
                    }
                }
            }

            for (int i = 0; i < molecule.getAtomCount(); i++) {
                if (classifier.isRingAtom(i)) {
                    keep.set(i);
                }
            }

	    // A snapshot of neighbour indices taken before any removal. Removals are recorded in drop
	    // and applied only after peeling, so these indices stay valid.
	    int[][] ctab = molecule.getCtab();
            boolean hit;

            do {
                hit = false;
               
                // drop grows during a pass, so atoms later in the same pass already see earlier
                // drops.
                for (int i = 0; i < ctab.length; i++) {
                    if (keep.get(i) || drop.get(i)) {
                        continue;
                    }
                 
                    // Counts neighbours not yet dropped. An atom with exactly one such neighbour
                    // is a chain end and is peeled.
                    int d = 0;
                    
                    for (int j = 0; j < ctab[i].length; j++) {
                        if (!drop.get(ctab[i][j])) {
                            d++;
                        }
                    }
                    
                    // Atoms with d == 0 are not dropped here and are handled below. Example: in
                    // ethane, atom 0 is dropped first, then atom 1 has d == 0 and stays. Example:
                    // for a ring carrying C(=O)CH3, the methyl and oxygen go first, then the
                    // carbonyl carbon with only its ring neighbour left.
                    if (d == 1) {
                        drop.set(i);
                        hit = true;
                    }
                }
            } while (hit);

            // Removing from the highest index down keeps every lower index equal to its position
            // in drop.
            for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
                if (drop.get(i)) {
                    molecule.removeAtom(i);
                }
            }

            // Atoms left with no bonds come from acyclic parts, such as the survivor of the ethane
            // example, or were isolated in the input.
            if (!keepSingle) {
                for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
                    if (molecule.getAtom(i).getBondCount() == 0) {
                        molecule.removeAtom(i);
                    }
                }
            } else {
                // Kept isolated atoms are turned into carbon. The strict mode gets the same effect
                // from pruning the input.
                for (int i = molecule.getAtomCount() - 1; i >= 0; i--) {
                    if (molecule.getAtom(i).getBondCount() == 0) {
                        molecule.getAtom(i).setAtno(6);
                    }
                }
            }
        }
    }

    
    
    
    /**
     * Drops repeated fragments and joins the rest into one molecule. The first of each set of
     * duplicates is kept.
     */
    private static class RemoveEQOperation implements Operation
    {
        public RemoveEQOperation() {}

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        public void run(OperationHost host) throws PluginException {
            Molecule molecule = host.getInputMolecule();
            Molecule molecules[] = molecule.convertToFrags();
            
            Molecule result = new Molecule();
            SSS sss = new SSS();
            
            // Substructure mode: fragment i is the query and a later fragment j is the target.
            sss.setSSSMode(true);
            
            for (int i = 0; i < molecules.length - 1; i++) {
                if (molecules[i] == null) {
                    continue;
                }
                
                sss.setQuery(molecules[i]);
                
                for (int j = i + 1; j < molecules.length; j++) {
                    if (molecules[j] != null) {
                        // Equal atom and bond counts plus a substructure hit mean fragment i maps
                        // onto all of fragment j, so j counts as a duplicate.
                        if (molecules[i].getAtomCount() != molecules[j].getAtomCount()) {
                            continue;
                        }
                        
                        if (molecules[i].getBondCount() != molecules[j].getBondCount()) {
                            continue;
                        }
                        
                        sss.setTarget(molecules[j]);
                        
                        // Nulling j also skips it as a later query. Example: with fragments
                        // [benzene, pyridine, benzene] only index 2 is removed.
                        if (sss.findFirst()) {
                            molecules[j] = null;
                        }
                    }
                }
            }
            
            // The atoms and bonds of the surviving fragments are added to the result directly, not
            // copied, keeping fragment order.
            for (int i = 0; i < molecules.length; i++)
            {
                if (molecules[i] == null) {
                    continue;
                }
                
                for (int j = 0; j < molecules[i].getAtomCount(); j++) {
                    result.add(molecules[i].getAtom(j));
                }
                
                for (int j = 0; j < molecules[i].getBondCount(); j++) {
                    result.add(molecules[i].getBond(j));
                }
            }
            
            // Only molecules with 2D or 3D coordinates are cleaned, so 0D input keeps no layout.
            if (molecule.getDim() == 2 || molecule.getDim() == 3) {
                result.clean(2, "");
            }
            
            host.setResultMolecule(result);
        }
    }





    // searches the MCS for all fragment pairs with SSS in MCS mode,
    // then collects all atoms and bonds of all resulting MCS
    private static class MCSOperation implements Operation
    {
        public MCSOperation() {}

        public boolean handleMultiFragmentMolecule() {
            return true;
        }

        /**
         * The result is the union of one MCS per fragment pair that gives a hit. Three fragments
         * can add up to three separate pieces.
         */
        public void run(OperationHost host) throws PluginException {
            Molecule molecule = host.getInputMolecule();
            Molecule molecules[] = molecule.convertToFrags();

            // Checked here as well as in checkMolecule, because an earlier step such as
            // lfout-style trimming or pruning could change the fragment count.
            if (molecules.length == 0 || molecules.length == 1) {
                throw new PluginException("MCS needs two fragments");
            }
         
            Molecule result = new Molecule();
                Molecule pucmol = null;
                SSS sss = new SSS();
                sss.setMCSMode(true);
                for (int i = 0; i < molecules.length - 1; i++)
                {
                    sss.setQuery(molecules[i]);
                    for (int j = i+1; j < molecules.length; j++)
                    {
                        // compare one molecule with the others in order to find the largest common substructure
                        sss.setTarget(molecules[j]);
                        if (sss.findFirst())
                        {
                            // Each pair's match is added in full, so atoms common to several pairs
                            // appear once per pair.
                            pucmol = sss.getResultAsMolecule();
                            for (int a = 0; a < pucmol.getAtomCount(); a++) result.add(pucmol.getAtom(a));
                            for (int b = 0; b < pucmol.getBondCount(); b++) result.add(pucmol.getBond(b));
                        }  
                    }  
                }
            // Only molecules with 2D or 3D coordinates are cleaned, as in RemoveEQOperation.
            if (molecule.getDim() == 2 || molecule.getDim() == 3) {
                result.clean(2,"");
            }

            host.setResultMolecule(result);
        }
    }




    
    
    
       
    
    
    
    
    
    /**
     * Groups SSSR rings into fused systems. Each outer pass seeds a system from the first unused
     * ring, then merges every unused ring sharing an atom with it, until a pass finds no unused
     * ring.
     */
    private static int[][] findRingSystems(Molecule molecule) {
        Vector clowns = new Vector();
        BitSet done = new BitSet();
        int[][] sssr = molecule.getSSSR();

        // first, find the first ring not in a system and make a ring system out of it
        // then find all atoms in other rings connected to those in the system
        // repeat until done
        boolean madeNewRS = true;

        while (madeNewRS) {
            madeNewRS = false;
            // Atoms of the system being built in this pass. A fresh set each pass keeps systems
            // apart.
            BitSet baldericks = new BitSet();

            for (int i = 0; i < sssr.length; i++) {
                if (!done.get(i)) {
                    done.set(i);
                    madeNewRS = true;

                    for (int a = 0; a < sssr[i].length; a++) {
                        baldericks.set(sssr[i][a]);
                    }

                    // Only one seed per pass. The rings that join it are found by the loop below.
                    break;
                }
            }

            boolean foundConnection = true;

            // After each merge the scan restarts from ring 0. A ring touching only a ring added
            // later is then caught on a later scan. Example: rings A (0-5), B (5-10) and C (20-25)
            // give A+B in the first pass and C in the next.
            while (foundConnection) {
                foundConnection = false;

                for (int r = 0; r < sssr.length; r++) {
                    if (done.get(r)) {
                        continue;
                    }

                    for (int a = 0; a < sssr[r].length; a++) {
                        if (baldericks.get(sssr[r][a])) {
                            foundConnection = true;
                            break;
                        }
                    }

                    if (foundConnection) {
                        done.set(r);

                        for (int a = 0; a < sssr[r].length; a++) {
                            baldericks.set(sssr[r][a]);
                        }

                        break;
                    }
                }
            }

            // The atom bit set of this pass becomes one int array, added to the list in pass
            // order.
            int[] clown = U.collectSets(baldericks);
            clowns.add(clown);
        }

        int[][] fcknclowns = new int[clowns.size()][];

        for (int i = 0; i < fcknclowns.length; i++) {
            fcknclowns[i] = (int[])clowns.get(i);
        }

        return fcknclowns;
    }

    
    
    // construct a new molecule from subsets of atoms - collect the atoms and
    // the bonds between atoms in the same subset
    private static Molecule select(Molecule molecule, int[][] subsets) {
        // Every subset becomes a separate block of new atoms in the result. Bonds are only built
        // between atoms of the same subset, so shared atoms are copied once per subset.
        Molecule result = new Molecule();
        int[][] ctab = molecule.getCtab();
        BondTable bt = molecule.getBondTable();

        for (int i = 0; i < subsets.length; i++) {
            // map[a] is the result index of the new atom for subset position a, and it is used to
            // attach the bonds.
            int[] map = new int[subsets[i].length]; // map atom indexes
            
            for (int a = 0; a < subsets[i].length; a++) {
                MolAtom origAtom = molecule.getAtom(subsets[i][a]);
                // Only the atomic number and coordinates (for 2D or 3D) are carried over. Charges,
                // flags and other atom data of the source are not set here.
                MolAtom newAtom = new MolAtom(origAtom.getAtno());

                if (molecule.getDim() == 2) {
                    newAtom.setXY(origAtom.getX(), origAtom.getY());
                } else if (molecule.getDim() == 3) {
                    newAtom.setXYZ(origAtom.getX(), origAtom.getY(),
                            origAtom.getZ());
                }

                result.add(newAtom);
                map[a] = result.indexOf(newAtom);
            }

            for (int a1 = 0; a1 < subsets[i].length; a1++) {
                int ia1 = subsets[i][a1]; // index of original atom
                int na1 = map[a1];

                for (int n = 0; n < ctab[ia1].length; n++) {
                    int ia2 = ctab[ia1][n]; /* index of neighbor */
                    // Each bond appears in the connection table at both ends. Keeping only the end
                    // with the larger index adds it once: for bond 3-7, atom 7 adds it and atom 3
                    // skips it.
                    if (ia2 > ia1) {
                        continue;
                    }

                    // a2 is the position of the neighbor in the
                    // current subset
                    int a2 = U.indexOf(subsets[i], ia2);
                    if (a2 < 0) {
                        continue;
                    }

                    int na2 = map[a2];
                    // The bond table supplies the source bond index, so that the new bond gets the
                    // same bond type.
                    MolBond origBond = molecule.getBond(bt.getBondIndex(ia1,
                            ia2));
                    MolBond newBond = new MolBond(result.getAtom(na1),
                            result.getAtom(na2), origBond.getType());
                    result.add(newBond);
                }
            }
        }

        // The result keeps the source dimension, and a result with coordinates is cleaned in 2D.
        result.setDim(molecule.getDim());

        if (molecule.getDim() != 0) {
            result.clean(2, null);
        }

        return result;
    }

    /**
     * Only the MCS type has an extra rule. A single-fragment input fails here before any operation
     * runs.
     */
    public void checkMolecule(Molecule molecule) throws PluginException {
        super.checkMolecule(molecule);
        
        switch (ft) {
        case mcs:
            if (molecule.getFragCount() < 2) {
                throw new PluginException("MCS requires at least two fragments.");
            }
        }
    }
    
    /**
     * Only stores the molecule. It works while the chain is stale, because getHost(false) never
     * builds operations.
     */
    protected void setInputMolecule(Molecule molecule)
            throws PluginException {
        if (verb != null) {
            verb.verbose("Set input molecule");
            verb.verbose(molecule);
        }
        
        getHost(false).setInputMolecule(molecule);
    }

    /**
     * Returns false, so a result is obtained by one run per input.
     */
    public boolean canRepeat() {
        return false;
    }

    /**
     * Sgroups are ungrouped after the base standardization, so the operations see plain atoms and
     * bonds.
     */
    public void standardize(Molecule molecule) {
        super.standardize(molecule);
        molecule.ungroupSgroups();
    }

    public boolean run() throws PluginException {
        if (verb != null) {
            verb.verbose("run()");
        }
        
        // The license check comes before any change to the input molecule.
        checkLicense();
        boolean res;
        
        try {
            // Builds the chain from the current parameters if it is empty, then runs it on the
            // stored input.
            res = getHost(true).run();
        } catch (PluginException ex) {
            // The host is dropped after a failure, because its state stays running. The next call
            // starts with a fresh host that has no input.
            host = null;
            throw ex;
        }
        
        return res;
    }

    public Molecule getResultMolecule() throws PluginException {
        if (verb != null) {
            verb.verbose("Return result molecule");
        }
        
        // Returns the host's molecule, which after run is the last step's result, and before run
        // the untouched input.
        return getHost(false).getInputMolecule();
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * Empties the chain so that the next run rebuilds it from the fields. A reset refused during a
     * run drops the host and its input.
     */
    private void newParameterSet() {
        if (host != null) {
            try {
                host.clearOpChain();
            } catch (PluginException ex) {
                System.err.println(ex.getMessage());
                ex.printStackTrace();
                host = null;
            }
        }
    }

    /**
     * Builds the operation chain lazily and only when it is empty, so any setter that calls
     * newParameterSet forces a rebuild on the next run. setParameters writes fields directly and
     * calls newParameterSet itself.
     */
    private OperationHostImpl getHost(boolean create) {
        // The chain is built only when create is set and the chain is empty, so setters that call
        // newParameterSet force a rebuild on the next run. Callers with create false get the host
        // with the chain as it is.
        if (host == null) {
            host = new OperationHostImpl();
        }
        
        if (create && host.opChainSize() == 0) {

            // Skipped for MCS, because keeping only the largest fragment would leave the single
            // fragment that MCSOperation rejects.
            if (lfin && ft != FrameworkTypes.mcs) {
                host.addOp(new KeepLargestFragmentOperation());
            }
            
            //dehydrogenize or prune -> hydrogenize(false)
            if (dehydrogenize || prunein || ft == FrameworkTypes.bemismurcko
                    || ft == FrameworkTypes.bemismurckoloose) {
                // Dehydrogenation wins over hydrogenize when both are set, and both scaffold modes
                // always get it.
                host.addOp(new HydrogenizeOperation(false));
            } else if (hydrogenize) {
                host.addOp(new HydrogenizeOperation(true));
            }
            
            // The loose scaffold never prunes its input, even with prunein set. The strict
            // scaffold always does.
            if ((prunein || ft == FrameworkTypes.bemismurcko) && ft != FrameworkTypes.bemismurckoloose) {
                host.addOp(new PruneTypesOperation());
            }
            
            // keep has no case, so it adds no framework operation.
            switch (ft) {
            case mcs:
                host.addOp(new MCSOperation());
                break;
            case allringsystems:
                host.addOp(new AllRingSystemOperation());
                break;
            case bemismurcko:
                host.addOp(new BemisMurckoOperation(keepSingleForAcyclic));
                break;
            case bemismurckoloose:
                host.addOp(new BemisMurckoLooseOperation(keepSingleForAcyclic));
                break;
            case cssr:
                host.addOp(new CSSROperation());
                break;
            case sssr:
                host.addOp(new SSSROperation());
                break;
            case largestring:
                host.addOp(new LargestRingOperation());
                break;
            case largestringsystem:
                host.addOp(new LargestRingSystemOperation());
                break;
            }
            
            if (pruneout) {
                // Prune types in the output if pruneout is set otherwise not
                host.addOp(new PruneTypesOperation());
            }

            // Runs after output pruning, so it chooses among the pruned fragments by atom count.
            if (lfout) {
                host.addOp(new KeepLargestFragmentOperation());
            }

            // Last step, so duplicates are judged on the final fragments, after any pruning.
            if (oeqcheck) {
                host.addOp(new RemoveEQOperation());
            }
        }

        return host;
    }

    /**
     * Each setter calls newParameterSet before storing its value. The order does not matter,
     * because the chain is only rebuilt on the next run.
     */
    public void setKeepSingleAtom(boolean keepit) {
        newParameterSet();
        this.keepSingleForAcyclic = keepit;
    }

    /**
     * The format string is passed unchanged to toFormat in getResultAsString.
     */
    public void setFormat(String format) {
        newParameterSet();
        this.format = format;
    }

    public void setLfin(boolean lfin) {
        newParameterSet();
        this.lfin = lfin;
    }

    public void setLfout(boolean lfout) {
        newParameterSet();
        this.lfout = lfout;
    }

    /**
     * Used directly and also by setParameters for the type key.
     */
    public void setType(FrameworkTypes t) {
        newParameterSet();
        this.ft = t;
    }

    public void setPruneIn(boolean enable) {
        newParameterSet();
        this.prunein = enable;
    }

    public void setPruneOut(boolean enable) {
        newParameterSet();
        this.pruneout = enable;
    }

    public void setHydrogenize(boolean enable) {
        newParameterSet();
        this.hydrogenize = enable;
    }

    public void setDehydrogenize(boolean enable) {
        newParameterSet();
        this.dehydrogenize = enable;
    }

    public void setOeqcheck(boolean enable) {
        newParameterSet();
        this.oeqcheck = enable;
    }

    /**
     * Unknown keys are left to the base class, and each key handled here is optional. An absent
     * key keeps the current field value.
     */
    public void setParameters(Properties properties) throws PluginException {
        if (verb != null) {
            verb.verbose("Set parameters");
            verb.verbose(properties);
        }

        super.setParameters(properties);
        // The chain is emptied once up front, and later field writes in this method take effect at
        // the next run.
        newParameterSet();
        String val = properties.getProperty("keepsingleatom");
        
        // Only "true" or "false", in any letter case, is accepted. Any other value throws, and the
        // keys read before it have already been applied.
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.keepSingleForAcyclic = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.keepSingleForAcyclic = false;
            } else {
                throw new PluginException("Parameter value for --keepsingleatom \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        
        val = properties.getProperty("lfin");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.lfin = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.lfin = false;
            } else {
                throw new PluginException("Parameter value for --lfin \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        
        val = properties.getProperty("lfout");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.lfout = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.lfout = false;
            } else {
                throw new PluginException("Parameter value for --lfout \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }

        val = properties.getProperty("prunein");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.prunein = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.prunein = false;
            } else {
                throw new PluginException("Parameter value for --prunein \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        
        val = properties.getProperty("pruneout");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.pruneout = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.pruneout = false;
            } else {
                throw new PluginException("Parameter value for --pruneout \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }

        val = properties.getProperty("hydrogenize");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.hydrogenize = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.hydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --hydrogenize \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }

        val = properties.getProperty("dehydrogenize");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.dehydrogenize = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.dehydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --dehydrogenize \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }

        val = properties.getProperty("oeqcheck");
        if (val != null) {
            if (val.equalsIgnoreCase("true")) {
                this.oeqcheck = true;
            } else if (val.equalsIgnoreCase("false")) {
                this.oeqcheck = false;
            } else {
                throw new PluginException("Parameter value for --oeqcheck \"" + val + "\" invalid. Use \"true\" or \"false\".");
            }
        }

        // Stored without any check. An unusable format only shows up when getResultAsString calls
        // toFormat.
        val = properties.getProperty("format");
        if (val != null) {
            format = val;
        }

        val = properties.getProperty("type");
        if (val != null) {
            // Prefixes are tested longest first, because "bmf" and "bemismurcko" are also prefixes
            // of the loose names. Example: "bmfl" selects the loose mode, while "bmf" selects
            // strict.
            if (val.startsWith("bmfl") || val.startsWith("bemismurckoloose")) {
                setType(FrameworkTypes.bemismurckoloose);
            } else if (val.startsWith("bmf")|| val.startsWith("bemismurcko")) {
                setType(FrameworkTypes.bemismurcko);
            } else if (val.startsWith("mcs")) {
                setType(FrameworkTypes.mcs);
            } else if (val.startsWith("largestringsystem")) {
                setType(FrameworkTypes.largestringsystem);
            } else if (val.startsWith("largestring")) {
                setType(FrameworkTypes.largestring);
            } else if (val.startsWith("allringsystems")) {
                setType(FrameworkTypes.allringsystems);
            } else if (val.startsWith("sssr")) {
                setType(FrameworkTypes.sssr);
            } else if (val.startsWith("cssr")) {
                setType(FrameworkTypes.cssr);
            } else if (val.startsWith("keep")) {
                // A value that matches no prefix leaves the current type unchanged and raises no
                // error.
                setType(FrameworkTypes.keep);
            }
        }

        return;
    }
  
    /**
     * Gets the name of the product.
     *
     * @return Product name.
     */
    public String getProductName() {
        return "Structural Frameworks Plugin";
    }

     /*
     * Result
     */

    /**
     * Returns the domain of a result.
     *
     * @param resultType Type of a result.
     *
     * @return Domain of a result.
     */
    public int getResultDomain(Object resultType) {
        return MOLECULE;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultCount() {
        return 1;
    }

    /**
     * Same as getResultMolecule without the verbose message. It fails with PluginException before
     * any input has been set.
     */
    public Molecule getResult() throws PluginException {
        return getHost(false).getInputMolecule();
    }

    /**
     * Both arguments are ignored, because there is only one result.
     */
    public Object getResult(Object resultType, int param) throws PluginException {
        return getResult();
    }

    public String getResultAsString(Object resultType, int param, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Uses the format from setFormat or the format property, with "sdf" as the default.
            return ((Molecule)result).toFormat(format);
        } else {
            throw new PluginException("Cannot convert result to String: " + result);
        }
    }
    
    /**
     * Lowercases the type's string form, which turns the single entry of types into "structure".
     */
    public String getTypeString(Object type) {
        return type.toString().toLowerCase();
    }
}
