package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.MoleculeLoader;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.struc.ConformationMatch;
import beldetia.marvin.modelling.struc.ConformationStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.RunClass;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * ConformationPlugin class.
 * The class enables the reconstruction of the conformation space of molecules.
 * It is called Conformation <b>Finder</b> because a structure generator,
 * e.g. Molecular Dynamics is needed to get the space of conformations.
 * This structure generator is the so called '<b>structure source</b>',
 * and this source provides the input for the conformation finder algorithm.
 * The Conformation Finder does not only filter similar structures, if the structure source
 * provides spatially close structures, but it also uses an energy based
 * filtering for filtering.
 */

public class ConformationPlugin extends CalculatorPlugin implements Callable{

	/**
	 * Numeric constant to indicate that the conformers method should be used.
	 */
	private final static int CONFORMERS = 0;

	/**
	 * Numeric constant to indicate that the conformations method should be used.
	 */
	private final static int CONFORMATIONS = 1;

	/**
	 * Unused so far, next to the method constants above.
	 */
	private final static int HAS_VALID_CONFORMER = 2;

	/**
	 * Conversion constant between calorie and joule.
	 */
	private final static double CALORIE_TO_JOULE = 4.184;

	/**
	 * Input molecule during the run.
	 */
	private Molecule mol = null;

	/**
	 * The set energy window during the conformation
	 * search.
	 */
	private double energyWindow = 5.0;

	/**
	 * The calculated lowest energy for the conformer.
	 */
	private double lowestEnergy = 0.0;

	/**
	 * The given parameter used in algorithm.
	 */
	private final double baseMatchLimit = 0.4;

	/**
	 * The current match limit used during the run.
	 */
	private double matchLimit = this.baseMatchLimit;

	/**
	 * The limit of the number of generated structures
	 * to evaluate during the conformation search.
	 */
	private int countLimit = 100;

	/**
	 * Flag which marks if the automatic stop criteria
	 * should be used in the plugin.
	 */
	private boolean automatic = false;

	/**
	 * Force field used during the conformation finder.
	 */
	private ForceField ff = null;

	/**
	 * Structure source, the result finder will refine this
	 * structure source result.
	 */
	private StructureStream ss = null;

	/**
	 * The resulting stable conformations.
	 */
	private Molecule[] conformations = null;

	/**
	 * Counter which stores the number of stable conformation centers.
	 */
	private int conformationCount = 0;

	/**
	 * The used Conformation Match algorithm.
	 */
	private ConformationMatch cm = null;

	/**
	 * Attribute marks if the final optimization should be done.
	 */
	private boolean opt=false;

	/**
	 * Flag marking that the structures are taken from a conformation input file.
	 */
	private boolean hasConformations=false;

	/**
	 * The file containing the molecular conformations.
	 */
	private String conformationInput=null;

	private Canceller canceller=null;

	private int maxNumberOfConformations=Integer.MAX_VALUE;

	/**
	 * The Integer.MAX_VALUE default is taken as milliseconds. setTimeLimit multiplies by 1000, but
	 * this default does not.
	 */
	private long timeLimit=Integer.MAX_VALUE;

	public String getProductName(){
		return "ConformationPlugin";
	}

	protected void setInputMolecule(Molecule mol) throws PluginException{
		setMol(mol);
	}

	public boolean run() throws PluginException {
		// All three inputs are required. The molecule may be absent only when a conformation input
		// file supplies the structures.
		if(ff==null){
			throw new PluginException("ForceField is not given for ConformationPlugin.");
		}
		if(ss==null){
			throw new PluginException("Structure source (like MD) is not given for ConformationPlugin.");
		}
		if(mol==null && conformationInput==null){
			throw new PluginException("Input molecule is not given for ConformationPlugin.");
		}
		// Only single-fragment molecules are accepted.
		if(mol!=null && mol.getFragCount()>1){
			throw new PluginException("Conformation plugin works only for single fragment molecules.");
		}
		
		// A conformation input file takes priority over the structure stream ss. ss must still be
		// non-null to get past the check above.
		if (getConformationInput() != null) {
		cm = new ConformationMatch(new ConformationStream(new MoleculeLoader(conformationInput)),mol);
		} else {
		cm = new ConformationMatch(ss,mol);
		}

        // A fresh timeout canceller is built on every run, from timeLimit in milliseconds.
        Canceller canceller=new TimeoutCancellerImpl(getTimeLimit());
        canceller.reset();

        System.err.println("Set canceller with time limit: "+getTimeLimit());
		
		cm.setHasConformations(hasConformations);
		cm.setFf(ff);
		cm.setEnergyWindow(getEnergyWindow());
		cm.setOpt(isOpt());
		cm.setHasConformations(hasConformations);
		cm.setAutomatic(automatic);
		// The externally set canceller is replaced two lines later by one that asks the timeout
		// canceller and then the external one, so either stops the search.
		cm.setCanceller(getCanceller());
		cm.setMaxNumberOfConformations(maxNumberOfConformations);
		cm.setCanceller(new SimpleCanceller() {
			public boolean isCancelled() {
				return canceller.isCancelled() || (getCanceller() != null && getCanceller().isCancelled());
			}
		});
		
		if(automatic) {
			System.err.println("Use automatic count stop criteria.");
			// In automatic mode the count limit scales with the match limit relative to the base
			// 0.4. Example: countLimit 100 with matchLimit 0.8 gives 200, and with 0.2 gives 50.
			long countLimit = Math.round(((double) getCountlimit()) * (matchLimit / 0.4));
			cm.setCountLimit(countLimit);
		} else {
			cm.setCountLimit(getCountlimit());
		}
		cm.setMatchLimit(getMatchLimit());

		// An externally cancelled run returns false before any search starts, and conformations
		// stay unset.
		if(getCanceller()!=null && getCanceller().isCancelled()){
			return false;
		}
		
		cm.run();

		conformations=cm.getConformations();
		if(getCanceller()!=null && getCanceller().isCancelled()){
			return false;
		}
		
		// An empty or missing result counts as failure.
		if (conformations == null || conformations.length < 1) {
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the query molecule structure of the plugin.
	 * @return the molecule structure
	 */
	public Molecule getMol() {
		return mol;
	}

	/**
	 * Sets the structure of the conformation search.
	 * @param mol the given molecule
	 */
	public void setMol(Molecule mol) {
		this.mol = mol;
		// A new molecule invalidates earlier results, so getConformations will run again.
		conformations=null;
	}

	/**
	 * Returns the set energy window during the search.
	 * @return the set energy window in kcal/mol
	 */
	public double getEnergyWindow() {
		return energyWindow;
	}

	/**
	 * Sets the energy window during the search.
	 * @param energyWindow the given energy window (kcal/mol)
	 */
	public void setEnergyWindow(double energyWindow) {
		this.energyWindow = energyWindow;
	}

	/**
	 * Returns the calculated lowest energy for the conformer.
	 * @return the calculated lowest energy in kcal/mol
	 */
	public double getLowestEnergy() {
		return lowestEnergy;
	}

	/**
	 * Sets the lowest energy for the conformer.
	 * @param lowestEnergy the computed lowest energy kcal/mol
	 */
	public void setLowestEnergy(double lowestEnergy) {
		this.lowestEnergy = lowestEnergy;
	}

	/**
	 * Returns the current counter limit.
	 * @return the current count limit
	 */
	public int getCountlimit() {
		return countLimit;
	}

	/**
	 * Sets the current counter limit.
	 * @param countlimit the given count limit
	 */
	public void setCountlimit(int countlimit) {
		countLimit = countlimit;
	}

	/**
	 * Returns true if the automatic parameterization should be used.
	 * @return if the algorithm should use automatic parameterization.
	 */
	public boolean isAutomatic() {
		return automatic;
	}

	/**
	 * Sets the automatic parameterization of the algorithm.
	 * @param automatic the boolean parameter which sets if automatic parameterization
	 * should be used
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}

	/**
	 * Returns the set molecular mechanics force field.
	 * @return the molecular mechanics force field
	 */
	public ForceField getFf() {
		return ff;
	}

	/**
	 * Sets the force field used during the conformer analysis.
	 * @param ff the given force field
	 */
	public void setFf(ForceField ff) {
		this.ff = ff;
	}

	/**
	 * Returns the set structure source of the conformation search.
	 * @return the structure source of the structure generator
	 */
	public StructureStream getStructueStream() {
		return ss;
	}

	/**
	 * Sets the structure source of the conformation search.
	 * @param ss the structure source, that provides molecule structures
	 */
	public void setStructureStream(StructureStream ss) {
		this.ss = ss;
	}

	public static void main(String[] args) throws PluginException {
		ConformationPlugin finder=new ConformationPlugin();
		String usage=
			"Usage:\n"+
			"ConformationPlugin [options] <input_molecule>\n"+
			"\toptions are:\n"+
			"\t-matchlimit <num>\t:\tthe RMS limit between resulting conformations is num\n"+
			"\t-help\t\t\t\t:\tPrint this help message\n"+
			"\t-countlimit <num>\t:\tSet the starting limit of the number of structures to evaluate\n"+
			"\t-energywindow <num>\t:\tSet the energy window for allowed conformations"+
			"\t-opt\t\t\t\t:\toptimize, results conformers\n"+
			"\t-o <filename>\t\t:\toutput file in SDF format\n"+
			"\t-ci <filename>\t\t:\tthe structures are taken from file \"filename\"\n"+
			"\t-mc <num>\t\t\t:\tmaximum number of conformations\n"+
			"\t-timelimit <num>\t:\ttime limit in seconds";
        
		String outputfile=null;		
		
		// The command line starts with an unbounded energy window unless -energywindow is given.
		finder.setEnergyWindow(Double.POSITIVE_INFINITY);
		finder.setMatchLimit(finder.matchLimit);
		finder.setCountlimit(finder.countLimit);
		Vector molecules=new Vector();

		// Options that take a value advance i past it. A missing value at the end of args throws
		// ArrayIndexOutOfBoundsException. Any other token is taken as a molecule file.
		for(int i=0;i<args.length;i++){
			if (args[i].equals("-matchlimit")){
				i++;
				finder.setMatchLimit(Double.parseDouble(args[i]));
			}else if (args[i].equals("-mc")){
				i++;
				finder.setMaxNumberOfConformations(Integer.parseInt(args[i]));
			} else if (args[i].equals("-help")){
                System.err.println(usage);
                System.exit(0);
            } else if (args[i].equals("-auto")){
                finder.setAutomatic(true);
            } else if (args[i].equals("-countlimit")){
                i++;
                finder.setCountlimit(Integer.parseInt(args[i]));
            } else if (args[i].equals("-energywindow")){
                i++;
                finder.setEnergyWindow(Double.parseDouble(args[i]));
            } else if (args[i].equals("-opt")){
                finder.setOpt(true);
            } else if (args[i].equals("-o")){
                i++;
                outputfile=args[i];
            } else if (args[i].equals("-ci")) {
				i++;
            	finder.setConformationInput(args[i]);
            	finder.setHasconformations(true);
            } else if (args[i].equals("-timelimit")) {
            	i++;
            	finder.setTimeLimit(Long.parseLong(args[i]));
			}else{
                molecules.addElement(args[i]);
            }
        }	
		
		String[] molecularFiles=(String[])molecules.toArray(new String[molecules.size()]);

		// With no molecule files and no conformation input, only the usage is printed. The loop
		// below still runs once with a null molecule.
		if(molecularFiles.length==0 && !finder.hasConformations()){
			System.err.println(usage);
		}

		ConformationStream cs=null;
		// With a conformation input, MMFF94 is set up front and that stream replaces MD for every
		// molecule.
		if(finder.getConformationInput()!=null){
			cs=new ConformationStream(new MoleculeLoader(finder.getConformationInput()));
            try{
			    finder.setFf(new MMFF94());
            } catch (MMFF94Exception ex){
                ex.printStackTrace();
            }
		}

		MoleculeLoader ml=null;
		if(molecularFiles!=null && molecularFiles.length>0){
			ml=new MoleculeLoader(molecularFiles);
		}

		int nbofmols=0;
		// The loop runs at least once, even with no molecule loader, so a conformation-only input
		// is still processed.
		while(nbofmols==0 || (ml!=null && ml.hasNext())){
			nbofmols++;
			Molecule qMol=null;
			if(ml!=null){
				qMol=ml.next();
				finder.setInputMolecule(qMol);
			}

            try{
                if(finder.getFf()==null){
                    finder.setFf(new MMFF94());
                }
            } catch (MMFF94Exception ex){
                ex.printStackTrace();
            }

            if(cs!=null){
				finder.setStructureStream(cs);
			}else{
                MDSettings mds=new MDSettings();
                // MD is built per molecule, with default settings, as the structure source.
                MD md=new MD(mds,qMol);
                
                if(md.getCanceller()!=null && md.getCanceller().isCancelled()) {
                    return;
                }
                
                finder.setStructureStream(md);

				if(finder.isAutomatic()){
					// In automatic mode the count limit is ten per atom, for example 20 atoms give
					// 200. This overrides -countlimit.
					finder.setCountlimit(qMol.getAtomCount()*10);
				}
			}
            finder.setMatchLimit(finder.matchLimit);
            System.err.println("Set match limit to "+finder.matchLimit);
            System.err.println("Set count limit to "+finder.countLimit);

			// The search runs on its own thread while this thread polls and writes out
			// conformations as they appear.
			Thread t=new Thread(new RunClass(finder));
			t.start();
            MolExporter me=null;
            if(outputfile==null){
                try{
                    me=new MolExporter(System.out, "sdf");
                } catch (MolExportException ex){
                    ex.printStackTrace();
                } catch (IllegalArgumentException ex){
                    ex.printStackTrace();
                } catch (IOException ex){
                    ex.printStackTrace();
                }
            } else {
                try{
                    // Each input molecule gets its own output file, for example "out_1.sdf",
                    // "out_2.sdf".
                    me=new MolExporter(new FileOutputStream(outputfile+"_"+nbofmols+".sdf"), "sdf");
                } catch (MolExportException ex){
                    ex.printStackTrace();
                } catch (IllegalArgumentException ex){
                    ex.printStackTrace();
                } catch (FileNotFoundException ex){
                    ex.printStackTrace();
                } catch (IOException ex){
                    ex.printStackTrace();
                }

            }
			// poll the running search and write out the newly found conformations,
			// with one more pass after the search thread has finished
			boolean running=true;
			while(running){
				running=t.isAlive();
				if(finder.cm != null){
					try{
						Thread.sleep(1000);
					} catch (InterruptedException ex){
						ex.printStackTrace();
					}
					// Only conformations found since the last poll are written. If the exporter
					// failed to open, me is null here and write throws.
					Molecule[] mm=finder.cm.getRemainingConformations();
					if(mm.length>0){
						System.err.println("Number of new conformations is "+mm.length);
					}
					for(int i=0; i<mm.length;i++){
						System.err.print(".");
						try{
						    me.write(mm[i]);
						} catch (MolExportException ex){
							ex.printStackTrace();
						} catch (IllegalArgumentException ex){
							ex.printStackTrace();
						} catch (IOException ex){
                            ex.printStackTrace();
                        }
					}
					System.err.println();
				} else {
                    System.err.print("cm is null!");
                }
				System.err.println("!");
				try{
					Thread.sleep(1000);
				} catch (InterruptedException ex){
					ex.printStackTrace();
				}
			}
			// The search is not run again when the thread left no conformations (e.g. it was
			// cancelled or failed); getConformationCount then reports zero.
			String name="Null";
			try{
				if(qMol!=null){
					name=qMol.getName();
				}
				System.err.println("# "+nbofmols+"\tConformations: "+finder.getConformationCount()+"\t Name: "+name);
			} catch (IllegalArgumentException ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the resulting conformations.
	 * @return the computed conformations
	 * @throws PluginException in case of internal errors during the plugin run.
	 */
	public Molecule[] getConformations() throws PluginException {
		// Results are computed lazily on first access. A run that returns false may leave the
		// array null.
		if(conformations==null){
			run();
		}
		return conformations;
	}

	/**
	 * Returns the number of the calculated conformations.
	 * @return the number of computed conformations
	 * @throws PluginException in case of internal errors during the plugin run.
	 */
	public int getConformationCount() throws PluginException {
		// Counts the conformations of the last run without starting a search; none gives zero.
		conformationCount=conformations==null ? 0 : conformations.length;

		return conformationCount;
	}

	/**
	 * Sets the RMS limit for the run.
	 * @param matchLimit the given RMS limit
	 */
	public void setMatchLimit(double matchLimit){
		this.matchLimit = matchLimit;
	}

	/**
	 * Returns the RMS limit set for the run.
	 * @return the current RMS limit
	 */
	public double getMatchLimit(){
		return matchLimit;
	}

	public Molecule[] getResultMolecules() throws PluginException{
		return getConformations();
	}
	
	/**
	 * Callable entry point. The Boolean result is run()'s success flag.
	 */
	public Object call() throws Exception {
		return Boolean.valueOf(run());
	}

	/**
	 * Attribute sets if the optimization should be used.
	 * @param opt boolean flag if optimization should be done.
	 */
	public void setOpt(boolean opt){
		this.opt = opt;
	}
	/**
	 * 
	 * Returns true if final optimization is set in the results.
	 * @return if the data contains final optimization.
	 */
	public boolean isOpt(){
		return opt;
	}
	/**
	 * Sets if the structures are taken from a conformation input file.
	 * @param hasConformations whether conformations are given as input
	 */
	public void setHasconformations(boolean hasConformations){
		this.hasConformations = hasConformations;
	}
	/**
	 * Returns if the structures are taken from a conformation input file.
	 * @return whether conformations are given as input
	 */
	public boolean hasConformations(){
		return hasConformations;
	}
	/**
	 * Sets the input file of the molecular conformations.
	 * @param conformationInput the file containing conformations
	 */
	public void setConformationInput(String conformationInput){
		this.conformationInput = conformationInput;
	}
	/**
	 * Returns the input file containing molecular conformations.
	 * @return the file containing molecular conformations
	 */
	public String getConformationInput(){
		return conformationInput;
	}
	public void setCanceller(Canceller canceller){
		this.canceller = canceller;
	}
	public Canceller getCanceller(){
		return canceller;
	}

	public void setMaxNumberOfConformations(int maxNumberOfConformations){
		this.maxNumberOfConformations = maxNumberOfConformations;
		// Forwards the limit to a match object that already exists. Otherwise run() applies it
		// when it creates one.
		if(cm!=null){
			cm.setMaxNumberOfConformations(maxNumberOfConformations);
		}
	}
	public int getMaxNumberOfConformations(){
		return maxNumberOfConformations;
	}
	
	/**
	 * Sets the time limit of the run.
	 * @param timeLimit the time limit in seconds, stored in milliseconds
	 */
	public void setTimeLimit(long timeLimit) {
		// Seconds are stored as milliseconds. Example: 60 becomes 60000.
		this.timeLimit = timeLimit * 1000;
	}
	public long getTimeLimit() {
		return timeLimit;
	}
	
}
