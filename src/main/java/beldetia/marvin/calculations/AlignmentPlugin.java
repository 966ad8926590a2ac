package beldetia.marvin.calculations;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plugin for <code>beldetia.marvin.alignment.Alignment</code>, which calculates
 * and lists 3-dimensional molecular alignments to a target molecule.
 */
public class AlignmentPlugin extends CalculatorPlugin {
	// ---------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------
	public static int STEP_DEFAULT = 2000;

	private Alignment alignment;
	private Molecule result;

	private Object types[] = {"Alignment"};
	private String error;
	private Molecule[] fragments;

	private MProgressMonitor progressMonitor;
	private double volumeTanimoto = 0;

	public AlignmentPlugin() {
	}
	
	/**
	 * This function allows CalculatorPlugin to handle multi-fragment
	 * molecules (like ions or salts) by itself, without breaking down
	 * the molecule into the original components. Returning true means that
	 * multiple disconnected molecule fragments are allowed in a compound.
	 *
	 * @return returns true.
	 */

	public boolean handlesMultiFragmentMolecules() { return true; }

	public String getProductName() {
		return "3D Alignment";
	}

	public Object[] getResultTypes() {
		return types;
	}
	
	protected void setInputMolecule(Molecule mol) throws PluginException {
		result = mol;
	}
	
	/**
	 * Sets the progress monitor. If the monitor is present the plugin will notify
	 * the monitor about the progress of the alignment calculation.
	 * 
	 * @param monitor the MProgressMonitor to set
	 */
	public void setProgressMonitor(MProgressMonitor monitor) {
		progressMonitor = monitor;
	}

	public String getWarningMessage() {
		return error;
	}

	public Molecule getResultMolecule() throws PluginException {
		return result;
	}
	
	public void setAccuracyMode(AlignmentAccuracyMode mode) throws PluginException {
		if (alignment == null) {
			alignment = new Alignment();
		}
		alignment.setMode(mode);
	}
	
	public void setRingFlexibility (int ringsize, int rottypecount) {
		if (alignment == null) {
			alignment = new Alignment();
		}
		alignment.setFlexibleRingRotatableBondCount(rottypecount);
		alignment.setFlexibleRingSize(ringsize);
	}

	public void setMinimumCommonSize(int size) throws PluginException {
		if (alignment == null) {
			// Only this setter creates the MCS variant by default, since a minimum common size is
			// only meaningful for it.
			alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
		}
		alignment.setMinimumCommonSize(size);
	}
	
	public void setParameters(Properties processingProps) throws PluginException {		
		String calctype = processingProps.getProperty("calctype", "cxn");
		calctype = calctype.toLowerCase();
		
		if(calctype.equals("cxn")) {
			//Extended atomtypes
			alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
		}
		else if(calctype.equals("mcs")) {
			//Extended atomtypes + MCS
			alignment = new Alignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS);
			// Only the "mcs" type reads "mcssize"; a missing "mcssize" or "confcount" makes
			// parseInt throw NumberFormatException.
			int minimalsize = Integer.parseInt((String)processingProps.get("mcssize"));
			alignment.setMinimumCommonSize(minimalsize);
		}
		else if (calctype.equals("phr")) {
			//Pharmacophore
			alignment = new Alignment(AlignmentProperties.GAUSS_FAST_PHARMACOPHORE);
		}
		
		
		int confCount = Integer.parseInt((String)processingProps.get("confcount"));
		// Mode indexes 0, 1 and 2 map to FAST, NORMAL and ACCURATE; any other index keeps NORMAL.
		int modeIndex = Integer.parseInt((String)processingProps.get("mode"));
		
		AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;
		
		if (modeIndex == 0) {
			mode = AlignmentAccuracyMode.FAST;
		}
		else if (modeIndex == 1) {
			mode = AlignmentAccuracyMode.NORMAL;
		}
		else if (modeIndex == 2) {
			mode = AlignmentAccuracyMode.ACCURATE;
		}
		
		alignment.setMode(mode);
		alignment.setConformerCount(confCount);
	}
	
	/**
	 * @see beldetia.marvin.plugin.CalculatorPlugin#run()
	 */
	public boolean run() throws PluginException {
		error = "";

		// Alignment works in 3D, so a 2D or 0D input gets 3D coordinates first.
		if (result.getDim() != 3) {
			result.clean(3, null);
		}
		this.fragments = MolGeom.breakMol(result);

		// A fragment with any selected atom is treated as fixed and is passed as not movable to
		// addMolecule.
		boolean[] fixMolcules = new boolean[fragments.length];
		for (int i = 0; i < fixMolcules.length; i++ ) {
			fixMolcules[i] = false;
			for (int j = 0; j < fragments[i].getAtomCount() && !fixMolcules[i]; j++) {
				fixMolcules[i] = fragments[i].getAtom(j).isSelected();
			}
			// aromatize the fragment
			fragments[i].aromatize(1);
			
		    // remove hydrogens
		    if (!fragments[i].hydrogenize(false)) {
		        // Aromatization and hydrogen removal happen per fragment before alignment; a
		        // failed hydrogen removal aborts the whole run.
		        throw new PluginException("Hydrogen removal failed for input molecules.");
		    }
		}

		if (alignment == null) {
			/*
			 * if any of the setters was called, alignment
			 * is not null here.
			 */
			alignment = new Alignment();
		}
		alignment.setLicenseEnvironment(licenseEnvironment);
		
		if (progressMonitor != null) {
			alignment.setProgressMonitor(progressMonitor);
		}
		
		// The Alignment object is reused across runs, so earlier molecules and constraints are
		// cleared before new ones are added.
		alignment.removeAllConstraints();
		alignment.removeAllMolecules();
		
		try {
			// The first fragment is added with a false last flag and every later fragment with
			// true, so fragment order decides which one is the reference.
			alignment.addMolecule(fragments[0], !fixMolcules[0], false);		
			for (int i = 1; i < fixMolcules.length; i++) {
				alignment.addMolecule(fragments[i], !fixMolcules[i], true);
			}

			alignment.addConstraintsFromUserMappedAtoms();

			alignment.align();

			// On success the input molecule is replaced by the aligned fragments; on
			// AlignmentException the input stays and the message becomes the warning.
			result = alignment.getAlignedMoleculesAsFragments();
	
			volumeTanimoto = alignment.tanimoto();
			
			return true;
		} catch (AlignmentException e) {
			error = e.getMessage();
			return false;
		}
	}
	
	
	/**
	 * Get the volumeTanimoto.
	 * 
	 * @return double
	 */
	public double getVolumeTanimoto() {
		return volumeTanimoto;
	}

	/**
	 * Standardizes input molecule
	 *
	 * @param mol
	 */
	public void standardize(Molecule mol) {
		// ungroup s-groups
		mol.ungroupSgroups();
	}
	
}
