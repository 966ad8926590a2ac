package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates resonance structures.
 */
public class ResonancePlugin extends CalculatorPlugin {

	private Tautomerization tautomerization = null;
	private Molecule canonicResonant = null;
	private boolean canonicResonantCalculation = false;
	private boolean modifyInputStructure = false;
	private Molecule inputMol = null;

	private static final String WARNING = "No multiple structures.";
	private static String [] TYPE_RANGE = {"structure", "structures", "count"};
	private Object[] types = { "structure", };
	private boolean single = false;
    private boolean criticalError = false;
	private boolean cleanResultStructures;

	public ResonancePlugin() {
		tautomerization = new Tautomerization();
		tautomerization.setResonantCalc(true);
	}

	/** returns "Free Plugin" */
	public String getProductName() {
		return "Free Plugin";
	}

    /**
     * In case when single molecule is handled FALSE is returned so the
     * largest fragment will be chosen from the molecule.
     * @return FALSE if only a single fragment is handled, TRUE otherwise.
     */
	public boolean handlesMultiFragmentMolecules() {
		return !single;
	}
    public void setProgressMonitor(MProgressMonitor prm) {
        tautomerization.setProgressMonitor(prm);
    }
	public void setParameters(Properties parameters) throws PluginException {
        // Any value other than "true" (case ignored) means multi-fragment handling.
        single = "true".equalsIgnoreCase(parameters.getProperty("single"));
        String typesStr = parameters.getProperty("type");
        if (typesStr != null) {
        	// Each comma-separated token must be one of TYPE_RANGE; an empty property yields an
        	// empty type array.
        	StringTokenizer st = new StringTokenizer(typesStr, ","); 
			this.types = new Object[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens()) {
				String tr = st.nextToken();
				checkType(tr, TYPE_RANGE);
				types[i++] = tr;
			}
        }
		// Symmetry filtering and major contributors are on unless explicitly "false"; canonical
		// mode is off unless explicitly "true".
		this.setSymmetryFiltering(!"false".equalsIgnoreCase(parameters.getProperty("symfilter", "true")));
		// Defaults to 1000 structures; a non-numeric value throws NumberFormatException.
		this.setMaxStructureCount(Integer.parseInt(parameters.getProperty("max", "1000")));
        this.setTakeCanonicalForm("true".equalsIgnoreCase(parameters.getProperty("canonical")));
        this.setTakeMajorContributors(!"false".equalsIgnoreCase(parameters.getProperty("mcontrib")));
	}

	/**
	 * Indicates if the resonant structures should be cleaned in 2D when the getStructure method 
	 * is called. Always TRUE in GUI
	 * @param cleanResultStructures 
	 */
    public void setCleanResultStructures(boolean cleanResultStructures) {
    	this.cleanResultStructures = cleanResultStructures;
    }
	/**
	 * Sets whether to avoid the noncanonically equivalent resonant structures (default is TRUE).
	 */
	public void setSymmetryFiltering(boolean symFiltering) {
		this.tautomerization.setSymmetryFiltering(symFiltering);
	}

	public void setpH(double pH) { }

	public void setMaxStructureCount(int max) {
		this.tautomerization.setMaxSpeciesCount(max);
	}
	public void setInputMoleculeModified(boolean modif) {
		this.modifyInputStructure = modif;
	}
	private boolean isInputMoleculeModified() {
		return modifyInputStructure;
	}
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }
	/**
	 * The flag argument is ignored; the current setInputMoleculeModified setting decides.
	 */
	protected Molecule createStandardizedMolecule(Molecule mol, boolean inputModified) throws PluginException {
    	return createStandardizedMolecule(mol);
	}
	protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
    	boolean inputModified = isInputMoleculeModified();
    	// Unless modification is allowed, work on a copy so the caller's molecule keeps its
    	// structure.
    	if (!inputModified) {
    		mol = mol.cloneMoleculeWithDocument(); 
    	}
    	// In single mode only the fragment with the most atoms is kept; on a tie the first one
    	// found wins, since the comparison is strict.
    	if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
    		MoleculeGraph[] frag = mol.findFrags(mol.getClass());
    		MoleculeGraph bestFrag = frag[0];
    		int bestSize = bestFrag.getAtomCount();
    		for (int i = 1; i < frag.length; i++) {
    			if (frag[i].getAtomCount() > bestSize) {
    				bestFrag = frag[i];
    				bestSize = bestFrag.getAtomCount();
    			}
    		}
    		// A modified input is rebuilt in place so the caller's object holds the result,
    		// otherwise the clone is replaced by the chosen fragment.
    		if (inputModified) {
    			mol.clear();
    			mol.fuse(bestFrag);
    		} else {
    			mol = (Molecule)bestFrag;
    		}
    	}
    	standardize(mol);
    	return mol;
	}
    protected void setInputMolecule(Molecule m) throws PluginException {
        this.inputMol = m;
        tautomerization.setMolecule(m);
    }
    /**
     * quick method to get canonic resonant structure
     * @param value Set it true (default is false) if you want to use this method to calculate canonic resonant.
     * It gives better performance but it can not be used to obtain other resonant forms.
     */
    public void setTakeCanonicalForm(boolean value) {
        this.canonicResonantCalculation = value;
    }

    /**
     * @param value Set it true (default is true) if you want to take major contributor resonant structures (that is
     * further selection will taking place after determining the complete set of resonant structures).
     */
    public void setTakeMajorContributors(boolean value) {
        tautomerization.setMajorResonantCalc(value);        
    }
	/**
	 * Canonical mode skips the full enumeration and yields exactly one structure; only the full
	 * enumeration can raise the critical error flag.
	 */
	public boolean run() throws PluginException {
		if (canonicResonantCalculation) {
			canonicResonant = calcCanonicResonant(inputMol, isInputMoleculeModified());
		} else {
	    	tautomerization.createDACouples();
	        criticalError = tautomerization.getCriticalErrorFlag();
		}
		return !criticalError;
	}
    private Molecule calcCanonicResonant(Molecule mol, boolean keepParent) {
        CanonicResonant canonicResonant = new CanonicResonant();
        canonicResonant.setMolecule(mol);
        canonicResonant.setParentOfCanonicalStructureConserved(keepParent);
        canonicResonant.calcCanonicalResonant();
        return canonicResonant.getCanonicResonant();
    }
	public PluginMDocSource getResultSource() throws PluginException {
		return new PluginMDocSource(new ResultIterator(), getStructureCount());
	}
	public int getStructureCount() {
		// Must agree with getStructure: canonical mode always reports 1 whatever index is used.
		return canonicResonantCalculation ? 1 : tautomerization.getTCount();
	}
	/**
	 * If the cleanResultStructures (setCleanResultStructures) is TRUE then the molecule
	 * is cleaned in 2D (partially, if fixed atom indexes are available).
	 */
	public Molecule getStructure(int i) {
		Molecule ms = null;
		// After a critical error every index returns the input molecule itself.
		if (criticalError) {
		    ms = this.inputMol;
		} else if (canonicResonantCalculation) {
            ms = canonicResonant;
        } else {
            ms = tautomerization.getTMolecule(i);
        }
        if (cleanResultStructures) {
            // Molecules without coordinates get a full 2D clean; otherwise only atoms outside the
            // fixed index set are moved.
            if (ms.getDim() == 0) {
                ms.clean(2, null);
            } else if (tautomerization.getFixedAtomIndexesForPartialClean() != null) {
                ms.partialClean(2, tautomerization.getFixedAtomIndexesForPartialClean(), null);
            }
        }
		return ms;
	}
	public Molecule[] getStructures() {
		Molecule[] ms = new Molecule[getStructureCount()];
		for (int i = 0; i < ms.length; i++) {
			ms[i] = getStructure(i);
		}
		return ms;
	}

	public Object[] getResultTypes() {
		return types;
	}

	public int getResultDomain(Object t) {
		return MOLECULES;
	}

	public int getResultCount(Object t) {
	    // Only "structure" yields one result per resonant form; "structures" and "count" each
	    // yield a single result.
	    return t.toString().equalsIgnoreCase(TYPE_RANGE[0]) ? getStructureCount() : 1;
	}

	public Object getResult(Object t, int rindex) throws PluginException {
	    String pType = t.toString();
	    if ( pType.equalsIgnoreCase(TYPE_RANGE[0]) ) { // get structure
	    	return getStructure(rindex);
	    } else if (pType.equalsIgnoreCase(TYPE_RANGE[1])){ // get structures
	    	return getStructures();
	    } else if (pType.equalsIgnoreCase(TYPE_RANGE[2])) { // get structure count
	    	return new Integer(getStructureCount());
	    }
	    throw new PluginException("Unknown type: " + t); 
	}

	public String getResultAsString(Object t, int rindex, Object o) throws PluginException {
	    if (o instanceof Molecule) {
	    	return ((Molecule)o).toFormat("smiles");
	    } else if (o instanceof Molecule[]) {
			Molecule[] ms = (Molecule[]) o;
			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < ms.length ; i++) {
				// Structures are listed one SMILES string per line.
				if (i > 0) {
					sb.append('\n');
				}
				sb.append(ms[i].toFormat("smiles"));
			}
			return new String(sb);
	    } else if (o instanceof Integer) {
	    	return o.toString();
	    }	
	    throw new PluginException("Result should be a molecule or integer object\ninstead of: " + o);
	}
	public String getRemark() {
		// The remark is shown only when no structure was produced.
		return getStructureCount() == 0 ? WARNING : null;
	}
	public String getErrorMessage() {
	    return criticalError ? "Inconsistent molecular structure." : "";
	}

    private class ResultIterator implements Iterator {
        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        public Object next() {
            // Returns null rather than throwing once the structures are exhausted.
            return hasNext() ? getDocument(
                    getStructure(currentCount++)) : null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.aromatize(2);
        standardizeIonicGroups(mol);
    }

	/**
	 * Multi-threaded runs are disabled for this plugin.
	 */
	public boolean isMultiThreadedRunEnabled() {
		return false;
	}
}
