package beldetia.marvin.calculations;

import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BitPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * StereoIsomer Plugin calculates the possible
 * stereoisomers of a given molecule.
 */
public class StereoisomerPlugin extends CalculatorPlugin {

	/**
	 * Only returned when no stereoisomer was produced, and nothing in this class assigns it, so it
	 * stays empty.
	 */
	private String warningmsg = "";
	
	/**
	 * Accepted values for the comma-separated "type" parameter, each validated by checkType.
	 */
	private static String[] TYPE_RANGE = {"structure", "structures", "count"};
	
	/**
	 * The result types of this plugin.
	 */
	private Object[] types = {"structure"};

	/**
	 * Constant of tetrahedral stereoisomerism.
	 */
	public static final int TETRAHEDRAL = 1;
	/**
	 * Constant of double bond stereoisomerism.
	 */
	public static final int DOUBLE_BOND = 2;
	/**
	 * Constant of both tetrahedral and
	 * double bond stereoisomerism.
	 */
	public static final int BOTH = 3;

	/**
	 * The molecule to generate stereoisomers from.
	 */
	private Molecule mol = null;
	/**
	 * The collection of generated stereoisomers.
	 */
	private Molecule[] stereoisomers = null;
	/**
	 * The maximum number of stereoisomers to be generated.
	 * -1 means unlimited generation.
	 */
	private int maxNumberOfStereoisomers = -1;
	/**
	 * Whether to check 3D structures or not.
	 * By checking possible spatial overlapping
	 * of atoms might be avoided.
	 * Default is false.
	 */
	private boolean check3DStereo = false;
	/**
	 * Whether to generate 3D output or not.
	 */
	private boolean in3D = false;
	/**
	 * The type of stereoisomerism this plugin will generate.
	 */
	private int stereoisomerism = BOTH;
	/**
	 * Whether to protect the tetrahedral parity of chiral atoms.
	 */
	private boolean protectTetrahedralStereo = false;
	/**
	 * Whether to protect the cis-trans parity of CT-bonds.
	 */
	private boolean protectDoubleBondStereo = false;
	/**
	 * Support for progress monitoring.
	 */
	private MProgressMonitor pm = null;
	/**
	 * The current progress value of the generation.
	 */
	private int progressValue = 0;
	
	/**
	 * Upper bound given to the monitor; endProgress jumps to it so the bar completes even after an
	 * early stop.
	 */
	private int maxProgressValue;

	public String getProductName() {
		return "Isomers Plugin Group";
	}

	public boolean handlesMultiFragmentMolecules() {
		return false;
	}

    public void setProgressMonitor(MProgressMonitor pm) {
        this.pm = pm;
    }

	/**
	 * Sets parameters for the plugin.
	 * @param props The parameters. They can be:
	 * <ul>
	 * <li> "type": selects the type of result as string:
	 * <ul>
	 * <li> "structure" structure in MDocument format
	 * <li> "structures" structure in MDocuments (MDocumentContainer)
	 * <li> "count" integer value of structure(s) number
	 * </ul></li>
	 * <li> "stereoisomerism": type options are
	 * <ul>
	 * <li> "Tetrahedral": generates all tetrahedral stereoisomer
	 * <li> "Doublebond": generates all E,Z double bond stereoisomer
	 * <li> "Both": generates all tetrahedral, double bond stereoisomer
	 * </ul></li>
	 * <li> "maxstereoisomers": stops generation after reaching this number.
	 * Default value is 1000.</li>
	 * <li> "generateall": if "true" the plugin generates all stereoisomers.
	 * Default behaviour is "false".</li>
	 * <li> "verify3d": if "true" the structures generated are optimised in 3D
	 * to avoid overlapping. Default is "false".</li>
	 * <li> "in3D": if "true" the optimised structure is in 3D.
	 * Default is "false".</li>
	 * <li> "protecttetrahedralstereo": Sets the stereoparity of chiral
	 * centres fix, so the chiral centres won't be generated.
	 * Default is "false".
	 * <li> "protectdoublebondstereo": Sets the cis-trans parity of the
	 * CT-double bonds fix, so they won't be generated. Default is "false".
	 * </ul>
	 * @throws PluginException If any of the parameters are invalid.
	 * @see beldetia.marvin.plugin.Plugin#setParameters(Properties)
	 */
	public void setParameters(Properties props) throws PluginException {
		String pType = props.getProperty("type");
		if (pType != null) {
			// Each comma-separated token becomes one result type, replacing the default
			// {"structure"} entirely.
			StringTokenizer stok = new StringTokenizer(pType, ",");
			types = new Object[stok.countTokens()];
			int k = 0;
			while (stok.hasMoreTokens()) {
				String type = stok.nextToken();
				checkType(type, TYPE_RANGE);
				types[k++] = type;
			}
		}
		// Unrecognised values leave the previously set stereoisomerism type unchanged instead of
		// failing.
		String stype = props.getProperty("stereoisomerism", "both");
		if (stype.equalsIgnoreCase("tetrahedral"))
			this.setStereoisomerismType(TETRAHEDRAL);
		else if (stype.equalsIgnoreCase("doublebond"))
			this.setStereoisomerismType(DOUBLE_BOND);
		else if (stype.equalsIgnoreCase("both"))
			this.setStereoisomerismType(BOTH);
		this.setProtectTetrahedralStereo("true".equalsIgnoreCase(
				props.getProperty("protecttetrahedralstereo", "false")));
		this.setProtectDoubleBondStereo("true".equalsIgnoreCase(
				props.getProperty("protectdoublebondstereo", "false")));
		// "generateall" overrides "maxstereoisomers"; a non-numeric limit makes Integer.valueOf
		// throw NumberFormatException rather than PluginException.
		this.maxNumberOfStereoisomers = ("true".equalsIgnoreCase(
				props.getProperty("generateall")) ? -1 : Integer.valueOf(
						props.getProperty("maxstereoisomers", "1000")).intValue());
		// Both key spellings are accepted because Properties lookups are case-sensitive.
		this.check3DStereo = ("true".equalsIgnoreCase(
				props.getProperty("verify3d")) ||
				"true".equalsIgnoreCase(props.getProperty("verify3D")));
		this.in3D = "true".equalsIgnoreCase(props.getProperty("in3d")) ||
				"true".equalsIgnoreCase(props.getProperty("in3D"));
	}

	/**
	 * Indicates whether the output is in 3D or not.
	 * Use this method if you run plugin and not the output.
	 * @return whether the output is in 3D.
	 */
	public boolean isIn3D() {
		return in3D;
	}

    /**
	 * Sets the stereoparity of chiral centres fix, so the chiral centres
	 * won't be generated.
	 * Default is <code>false</code>
	 */
	public void setProtectTetrahedralStereo(boolean protect) {
		this.protectTetrahedralStereo = protect;
	}

    /**
	 * Sets the cis-trans parity of the CT-double bonds fix,
	 * so they won't be generated.
	 * Default is <code>false</code>
	 */
	public void setProtectDoubleBondStereo(boolean protect) {
		this.protectDoubleBondStereo = protect;
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
		if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
	}

	protected void setInputMolecule(Molecule mol) throws PluginException {
		this.mol = mol;
	}

	/**
	 * Det. the tetrahedral stereoisomers of the given toplogy.
	 * Aromatic bonds are NOT aromatized.
	 * @param mol The molecule in question.
	 */
	private Molecule[] calculateTetrahedralStereoisomers(Molecule mol) throws PluginException {
		ArrayList structs = new ArrayList();
		int atoms = mol.getAtomCount();
		int[] parity = new int[atoms];
		for (int i = 0; i < parity.length; i++)
			parity[i] = 0;
		int chiralCenterCount = 0;

		Molecule mcp = mol.cloneMolecule();
		Molecule structure = mcp.cloneMolecule();

		int[] chiralCenters = new int[atoms];
		int ccc = 0;
		int actstereoatom = 0;
		// Atoms with parity 3 are the ones to enumerate when protecting; any other nonzero parity
		// is copied so it is kept on every isomer.
		for (int i = 0; i < atoms; i++) {
			int ctp = structure.getParity(i);
			if (ctp == 3)
				chiralCenters[ccc++] = i;
			else if (protectTetrahedralStereo && ctp != 0)
				parity[i] = ctp;

		}
		// Marks atoms with four neighbours counting implicit H, at most one implicit, as candidate
		// centres; the check reads mol but writes structure.
		for (int i = 0; i < atoms; i++) {
			MolAtom atom = mol.getAtom(i);
			if ((atom.getImplicitHcount() <= 1) &&
				(atom.getBondCount() + atom.getImplicitHcount() == 4))
				structure.setParity(i, 1);
		}
		int[] s = new int[atoms];
		actstereoatom = 0;
		for (int i = 0; i < atoms; i++)
			if (structure.getParity(i) != 0)
				s[actstereoatom++] = i;
		int[] stereoatom;
		// With protection only the parity-3 centres vary, otherwise every candidate atom found
		// above varies.
		stereoatom = (protectTetrahedralStereo) ?
				chiralCenters : s;

		chiralCenterCount = (protectTetrahedralStereo) ?
				ccc : actstereoatom;
		structure.clean(2, null);
		// Two parities per centre, e.g. 3 centres give 8 combinations; above 30 centres the int
		// cast saturates.
		int stereoisomers = (int) Math.pow(2.0, chiralCenterCount);
		BitPattern newcc = new BitPattern(chiralCenterCount);
		BitPattern changepattern = new BitPattern(chiralCenterCount);
		// All bits start set so the first pass assigns a parity to every varied centre.
		for (int i = 0; i < chiralCenterCount; i++)
			changepattern.set(i);

		HashSet sm = new HashSet();
		try {
			// Stops at the full count, at the limit of distinct isomers, or when the user cancels.
			for (int i = 0; (i < stereoisomers &&
					(this.maxNumberOfStereoisomers == -1 ||
					sm.size() < this.maxNumberOfStereoisomers)) && controlProgress(); i++) {
				Molecule tmpm = mcp.cloneMolecule();
				for (int j = 0; j < chiralCenterCount; j++) {
					if (changepattern.get(j)) {
						// parity 1 if the j-th bit of newcc is set, 2 otherwise
						if (newcc.get(j))
							parity[stereoatom[j]] = 1;
						else
							parity[stereoatom[j]] = 2;
					}
				}
				// mcp carries the previous parities forward, so only centres whose bit changed
				// need new values.
				tmpm.setParity(parity, true);
				mcp = tmpm.cloneMolecule();
				int size = sm.size();
				try {
					// The unique SMILES string deduplicates symmetric isomers; structures that
					// SMILES cannot express fall back to unique CXSMARTS.
					sm.add(tmpm.toFormat("smiles:u"));
				} catch (IllegalArgumentException e) {
					sm.add(tmpm.toFormat("cxsmarts:u"));
				}
				if (sm.size() > size) {
					tmpm.clearCachedInfo(0);
					structs.add(tmpm);
				}
				// newcc counts up in binary; XOR of old and new values marks exactly the bits that
				// flipped, e.g. 011 to 100 gives 111.
				changepattern = (BitPattern) newcc.clone();
				newcc.next();
				changepattern.xor(newcc);
			}
			Molecule[] ret = new Molecule[structs.size()];
			structs.toArray(ret);
			return ret;
		} catch (OutOfMemoryError e) {
			structs = null;
			newcc = null;
			this.endProgress();
			throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum number of stereoisomers to be generated.\n");
		}
	}

	/**
	 * Det. the cis,trans stereoisomers of the given toplogy and
	 * stereoisomer.
	 * Aromatic bonds are NOT aromatized.
	 * @param mol The molecule in question.
	 */
	private Molecule[] calculateDoubleBondStereoisomers(Molecule mol) throws PluginException {
		ArrayList structs = new ArrayList();
		int bonds = mol.getBondCount();
		int[] stereobonds = new int[bonds];
		int sbct = 0;
		int[] parity = new int[bonds];
		int pnum = 0;
		// Runs on the caller's molecule, so the input itself is modified before cloning.
		CleanUtil.setCTCrossedBond(mol);
		Molecule mcp = mol.cloneMolecule();
		Molecule structure = mcp.cloneMolecule();
		// Working in 0D lets parities be set by flags without coordinates contradicting them.
		structure.setDim(0);

		int[] ring = GraphInvariants.generateSmallestRingToIdx(structure);

		for (int i = 0; i < bonds; i++) {
			MolBond mb = structure.getBond(i);
			if (mb.getType() == 2) {
				int a = structure.indexOf(mb.getAtom1());
				int b = structure.indexOf(mb.getAtom2());
				boolean canBeCT = structure.canBeCT(a, b);
				// A bond is varied only when one end is acyclic or both ends lie in rings of 8 or
				// more atoms, where both E and Z can exist.
				if (canBeCT &&
						(ring[a] == 0 || ring[b] == 0 ||
								(ring[a] >= 8 && ring[b] >= 8)))
							stereobonds[sbct++] = i;
				if (canBeCT) {
					MolAtom ca = mb.getCTAtom1();
					MolAtom cb = mb.getCTAtom4();
					if (ca != null && cb != null) {
						// 128 and 64 are the two flag values this loop assigns; a bond with any
						// other value counts as unspecified and goes into the protect list.
						int s = structure.getStereo2(mb, ca, cb, true);
						if (s != 128 &&
								s != 64)
							parity[pnum++] = i;
					}
				}
			}
		}
		int[] stereobond = (protectDoubleBondStereo) ? parity : stereobonds;
		int sbctOrpcnt = (protectDoubleBondStereo) ? pnum : sbct;

		int st2ers = (int) Math.pow(2.0, sbctOrpcnt);
		BitPattern newcc = new BitPattern(sbctOrpcnt);
		BitPattern changepattern = new BitPattern(sbctOrpcnt);
		for (int i = 0; i < sbctOrpcnt; i++) {
			changepattern.set(i);
		}

		HashSet sm = new HashSet();
		try {
			for (int i = 0; (i < st2ers &&
					(this.maxNumberOfStereoisomers == -1 ||
					sm.size() < this.maxNumberOfStereoisomers)) && controlProgress(); i++) {
				for (int j = 0; j < sbctOrpcnt; j++) {
					MolAtom ca = structure.getBond(stereobond[j]).getCTAtom1();
					MolAtom cb = structure.getBond(stereobond[j]).getCTAtom4();
					if (changepattern.get(j)) {
						if (newcc.get(j))
							structure.getBond(stereobond[j]).setStereo2Flags(ca, cb, 128);
						else
							structure.getBond(stereobond[j]).setStereo2Flags(ca, cb, 64);
					}
				}
				// Snapshot taken before export; if the isomer is kept, structure itself is stored
				// and work continues on the snapshot.
				Molecule tmpm = structure.cloneMolecule();
				int size = sm.size();
				try {
					sm.add(structure.toFormat("smiles:u"));
				} catch (IllegalArgumentException e) {
					sm.add(structure.toFormat("cxsmarts:u"));
				}
				if (sm.size() > size) {
					// Only kept isomers are cleaned to 2D, which does not affect the flags already
					// set.
					structure.clean(2, null);
					structure.clearCachedInfo(0);
					structs.add(structure);
					structure = tmpm.cloneMolecule();
				}
				changepattern = (BitPattern) newcc.clone();
				newcc.next();
				changepattern.xor(newcc);
			}
			Molecule[] ret = new Molecule[structs.size()];
			structs.toArray(ret);
			return ret;
		} catch (OutOfMemoryError e) {
			structs = null;
			structure = null;
			newcc = null;
			this.endProgress();
			throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum number of stereoisomers to be generated.\n");
		}
	}

	/**
	 * Det. the cis,trans and tetrahedral stereoisomers of
	 * the given toplogy and stereoisomer.
	 * Aromatic bonds are NOT aromatized.
	 * @param mol The molecule in question.
	 */
	private Molecule[] calculateBothStereoisomers(Molecule mol) throws PluginException {
		// Each distinct E/Z isomer is expanded over its tetrahedral centres; the limit applies per
		// call, so the total can exceed it.
		Molecule[] cis_trans = calculateDoubleBondStereoisomers(mol);
		Molecule[] tet = null;
		ArrayList structs = new ArrayList();
		for (int i = 0; i < cis_trans.length; i++) {
			tet = calculateTetrahedralStereoisomers(cis_trans[i]);
			for (int j = 0; j < tet.length; j++)
				structs.add(tet[j]);
		}
		Molecule[] ret = new Molecule[structs.size()];
		structs.toArray(ret);
		return ret;
	}

	/**
	 * It checks whether a generated structure is a 3D (spatially resolved)
	 * one or is out based on an optimisation run by clean3d("fine").
	 * @param toBeChecked The structures to be checked.
	 * @return Those structures which are really 3 dimensional.
	 * @exception PluginException
	 */
	private Molecule[] check3DStructures (Molecule[] toBeChecked, boolean isIn3D)
		 throws PluginException {
		int count = toBeChecked.length;
		ArrayList structs = new ArrayList();
		MProgressMonitor child = null;
		// A single structure is checked without a dialog; otherwise the caller's monitor is
		// replaced by a new dialog.
		if ((count > 1) && (pm != null)) {
			pm = new MDialogProgressMonitor(null, "Checking 3D structures...", 2);
			pm.initProgressMonitor(String.valueOf(count) + " molecules to check", 0, count);
		}
		try {
			boolean error = false;
			for (int i = 0; (i < count) && (! error); i++) {
				Molecule tmp = toBeChecked[i].cloneMolecule();
				boolean isCanceled = false;
				if (pm != null) {
					pm.setProgressValue(i);
					isCanceled = pm.isCanceled();
				}
				// A failed clean stops the loop, though the current structure may still be kept if
				// its energy is not marked as failed.
				error = !tmp.clean(3, "S{fine}E", (pm != null) ? pm.getChild() : null);
				// Structures whose 3D optimisation is marked failed are dropped; others are kept
				// as optimised or in their original form.
				if (! tmp.getProperty("Energy").equals("CLEAN3D_FAILED")) {
					if (isIn3D)
						structs.add(tmp);
					else
						structs.add(toBeChecked[i]);
				}
			}
		} finally {
			if (pm != null)
				pm.setProgressValue(count);
		}

		Molecule[] ret = new Molecule[structs.size()];
		structs.toArray(ret);
		return ret;
	}
	
	
	/**
	 * Initialises the progress monitor
     * by creating a new MdialogProgressMonitor instance.
	 */
	private void initProgressMonitor (int maxProgressValue) {
		// A dialog is created only when a monitor was supplied, so headless runs report no
		// progress.
		if (pm != null) {
			pm = new MDialogProgressMonitor(null, "Stereoisomers");
			this.maxProgressValue = maxProgressValue;
			pm.initProgressMonitor(
				"Generating stereoisomers...", 0, maxProgressValue);
		}
	}

    /**
     * Checks the monitor and increases the
     * progress value.
     * @return <code>true</code> if action was not cancelled
     */
	private boolean controlProgress() {
		if (pm != null) {
			if (pm.isCanceled())
				return false;
			pm.setProgressValue(progressValue++);
		}
		return true;
	}
	
    /**
     * Finishes progress control.
     * @return always <code>true</code>
     */
	private boolean endProgress() {
		if (pm != null)
			pm.setProgressValue(maxProgressValue);
		progressValue = 0;
		return true;
	}
	
	/**
	 * Resets the progress value.
	 */
	private void resetProgressValue () {
		progressValue = 0;
	}

    /**
     * Tells whether the given atom is a chiral
     * center, i.e. it has stereo parity flag set.
     */
	public boolean isChiralCenter (int atomIndex) {
		// Uses the input molecule's parity and does not call canBeCT; this estimates the progress
		// range only.
		return mol.getParity(atomIndex) != 0;
	}

    /**
     * Calculates the number of chiral atoms
     * with chiral parity set.
     */
	public int chiralCenterCount () {
		int retval = 0;
		for (int i = 0; i < mol.getAtomCount(); i++)
			if (mol.getParity(i) != 0)
				retval++;
		return retval;
	}
	
	
	/**
	 * Calculates the number of CT double bonds.
	 */
	private int canBeCTDoubleBondCount () {
		int retval = 0;
		// Same ring-size rule as the enumeration, but counted on all bonds, not only double bonds.
		int[] ring = GraphInvariants.generateSmallestRingToIdx(mol);
		for (int i = 0; i < mol.getBondCount(); i++) {
			MolBond mb = mol.getBond(i);
			int a = mol.indexOf(mb.getAtom1());
			int b = mol.indexOf(mb.getAtom2());
			if (mol.canBeCT(a, b) &&
					(ring[a] == 0 || ring[b] == 0 || (ring[a] >= 8 && ring[b] >= 8)))
				retval++;
		}
		return retval;
	}

	/**
	 * Setter for the maximum number of stereoisomers to be
	 * generated. -1 means unlimited generation.
	 */
	public void setMaxNumberOfStereoisomers (int count) {
		this.maxNumberOfStereoisomers = count;
	}

	/**
	* Sets the type of the stereoisomerism to be generated
	*/
	public void setStereoisomerismType (int st) {
		this.stereoisomerism = st;
	}

	/**
	 * It sets whether planarity and spatial overlapping of the
	 * generated stereoisomers are being checked. Default is
	 * <code>false</code>.
	 */
	public void setCheck3DStereo (boolean check) {
		this.check3DStereo = check;
	}

	/**
	* Sets whether output is in 3D or not.
	*/
	public void setIn3D (boolean in3D) {
		this.in3D = in3D;
	}

        
	public PluginMDocSource getResultSource() throws PluginException {
		return new PluginMDocSource(new ResultIterator(), getStructureCount());
	}
	
	int getStructureCount () {
		return getStereoisomerCount();
	}

	/**
	 * Returns the number of generated stereoisomers.
	 */
	public int getStereoisomerCount() {
		// Valid only after run; before it the array is null.
		return stereoisomers.length;
	}
	
	Molecule getStructure (int index) {
		return getStereoisomer(index);
	}
	
	/**
	 * Returns the i<i>th</i>-th stereoisomer of the molecule.
	 */
	public Molecule getStereoisomer(int nth) {
		return stereoisomers[nth];
	}
	
	Molecule[] getStructures () {
		return getStereoisomers();
	}

	/**
	 * Returns the stereoisomers of the molecule in an
     * array of molecules.
	 */
	public Molecule[] getStereoisomers () {
		return stereoisomers;
	}

	public boolean run() throws PluginException {
		checkLicense();
		resetProgressValue();
		int st2ers;
		if (this.stereoisomerism == StereoisomerPlugin.DOUBLE_BOND) {
			// Progress maximum is the smaller of the combination count and the limit.
			st2ers = (int) Math.pow(2.0, this.canBeCTDoubleBondCount());
			this.initProgressMonitor(
					(this.maxNumberOfStereoisomers == -1 ||
					st2ers < this.maxNumberOfStereoisomers) ? st2ers :
						this.maxNumberOfStereoisomers);
			this.stereoisomers = this.calculateDoubleBondStereoisomers(mol);
			this.endProgress();
		} else if (this.stereoisomerism == StereoisomerPlugin.TETRAHEDRAL) {
			st2ers = (int) Math.pow(2.0, this.chiralCenterCount());
			this.initProgressMonitor(
					(this.maxNumberOfStereoisomers == -1 ||
					st2ers < this.maxNumberOfStereoisomers) ? st2ers :
						this.maxNumberOfStereoisomers);
			this.stereoisomers = this.calculateTetrahedralStereoisomers(mol);
			this.endProgress();
		} else if (this.stereoisomerism == StereoisomerPlugin.BOTH) {
			// Product of both counts, matching the nested enumeration in
			// calculateBothStereoisomers.
			st2ers = (int) (Math.pow(2.0, this.canBeCTDoubleBondCount()) *
					Math.pow(2.0, this.chiralCenterCount()));
			this.initProgressMonitor(
					(this.maxNumberOfStereoisomers == -1 ||
					st2ers < this.maxNumberOfStereoisomers) ? st2ers :
						this.maxNumberOfStereoisomers);
			this.stereoisomers = this.calculateBothStereoisomers(mol);
			this.endProgress();
		}
		// in3D alone triggers the 3D check, because 3D output needs the optimised coordinates.
		if (this.check3DStereo || this.in3D)
			this.stereoisomers = this.check3DStructures(
					this.stereoisomers, this.in3D);
		return true;
	}

	public Object[] getResultTypes() {
		return types;
	}

	public String getTypeString(Object type) {
		String t = type.toString().toLowerCase();
		if ( t.equals("structure")) {
			return "Stereoisomer";
		} else if (t.equals("structures")) {
			return "Stereoisomers";
		} else if (t.equals("count")) {
			return "Stereoisomer count";
		}
		return type.toString();
	}

	public int getResultDomain(Object type) {
		// Same domain for all result types.
		return MOLECULES;
	}

	public int getResultCount(Object type) {
		// Only "structure" yields one result per isomer; the collection and the count are single
		// results.
		return type.toString().equalsIgnoreCase("structure") ? this.getStereoisomerCount() : 1;
	}

	 /**
	 * Overridden method of Plugin.
	 * @see CalculatorPlugin#getResult(Object type, int index)
	 */
	public Object getResult(Object type, int index) throws PluginException {
		String typestr = type.toString();

		if (typestr.equalsIgnoreCase("structure"))
			return this.getStructure(index);
		else if (typestr.equalsIgnoreCase("structures"))
			return this.getStructures();
		else if (typestr.equalsIgnoreCase("count"))
			return new Integer(getStructureCount());
		else
			throw new PluginException("Unknown type: " + type);
	}

	public String getResultAsString(Object type, int index, Object result) throws PluginException {
		if (result instanceof Molecule) {
			return ((Molecule) result).toFormat("sdf:-a");
		} else if (result instanceof Molecule[]) {
			Molecule[] sts = (Molecule[]) result;
			StringBuffer sb = new StringBuffer();
			for (int i=0;i<sts.length;i++)
				sb.append(sts[i].toFormat("sdf:-a"));
			return new String(sb);
		}
		else if (result instanceof Integer) {
			return result.toString();
		} else {
			throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
		}
	}

	public String getWarningMessage() {
		return (this.getStereoisomerCount() == 0) ? warningmsg : "";
	}
	
	public void standardize (Molecule mol) {
		mol.ungroupSgroups();
		for (int i=0; i < mol.getAtomCount(); i++)
			mol.getAtom(i).setStereoGroupType(0);
	}
	
	private class ResultIterator implements Iterator {

		private int currentCount = 0;
		
		public boolean hasNext() {
			return currentCount < getStructureCount();
		}
		
		public Object next() {
			// Returns null when exhausted instead of throwing NoSuchElementException.
			return hasNext() ? getDocument(getStructure(currentCount++)) : null;
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Element removal is not supported.");
		}
	}
}
