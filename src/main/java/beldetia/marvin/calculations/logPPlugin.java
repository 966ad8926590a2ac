/*
 * Configures a LogPPredictorImpl from string parameters and turns its predictions into plugin
 * results. setParameters picks a method and its weights, loads a training by id when needed, and
 * sets the ion concentrations and the requested result types. run then asks the predictor for each
 * requested kind of logP and records which result types are actually reported. getResult,
 * getResultAsString and getResultMolecule read the values cached by run, while atomic increments
 * are computed on first request and cleared by each run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one input molecule and the values from the latest run, so the result getters are
 * meaningful only after run.
 */
public class logPPlugin extends CalculatorPlugin {
	
	public static final int METHOD_VG = 1;
	public static final int METHOD_KLOP = 2;
	public static final int METHOD_PHYS = 3;
	public static final int METHOD_USER_DEFINED = 4;
	public static final int METHOD_WEIGHTED = 5;
    private static final double DEF_ANION = 0.1;
    private static final double DEF_KATION = 0.1;
    private static final double STRUCTURAL_INCREMENT_DISPLAY_LIMIT = 0.001;
	
	/**
	 * Training ids stored by TrainerUtils carry this prefix; getTrainingIds strips it, and
	 * setTraining adds it back when it is missing.
	 */
	static final String LOGP_TRAINING_ID_PREFIX = "logp:";

	
	/**
	 * Code below refers to these names by index (0 logP, 1 logPTrue, 2 logPMicro, 3 logPNonionic,
	 * 4 logDpI, 5 increments, 6 inch, 7 structuralincrement), so reordering them changes run,
	 * getResult and getTypeString.
	 */
	private static String[] TYPE_RANGE = { "logP", "logPTrue", "logPMicro", "logPNonionic",
	"logDpI", "increments", "inch", "structuralincrement" };
	
	/**
	 * types are the result types produced by the last run and utypes are the requested ones; a
	 * logP entry in utypes may expand into several entries in types.
	 */
	private Object[] types = {"logPTrue"};
	private Object[] utypes  = {"logPTrue"};
	
	private LogPPredictorImpl logPPredictor = null;
	private Molecule mol = null;
	
	private boolean inch = false;
	/**
	 * NaN marks a value not computed by the latest run; run resets all of them before predicting.
	 */
	private double logPMicro = Double.NaN;
	private double logPNonionic = Double.NaN;
	private double logDpI = Double.NaN;
	private double logPTrue = Double.NaN;
	private double logPSingle = Double.NaN;
	private int method;
	/**
	 * Used only to decide whether setParameters must load a training; setlogPMethod leaves it
	 * unchanged.
	 */
	private double userDefinedMethodWeight = 0.0;

	private boolean considerTautomerization = false;
	
	public logPPlugin() {
		logPPredictor = new LogPPredictorImpl();
	}
	
	public String getProductName() {
		return "Partitioning Plugin Group";
	}
	
   public void setParameters(Properties params) throws PluginException {
		
        // The method defaults to weighted and is matched case-insensitively; an unknown name
        // throws before any other parameter is applied.
        String methodName = params.getProperty("method", "weighted").toLowerCase();
        
		if (methodName.equals("vg")) 
			setlogPMethod(METHOD_VG);
		else if (methodName.equals("klop")) 
			setlogPMethod(METHOD_KLOP);
		else if (methodName.equals("phys")) 
			setlogPMethod(METHOD_PHYS);
		else if (methodName.equals("user")) 
			setlogPMethod(METHOD_USER_DEFINED);
		else if (methodName.equals("weighted"))
			setlogPMethod(METHOD_WEIGHTED);
		else
		    throw new PluginException("No such method: " + methodName);
		
		// The wvg/wklop/wphys/wuser weights apply only when method is given explicitly as weighted
		// and all four are present; they replace the weights set just above.
		if (params.getProperty("method") != null && params.getProperty("method").toLowerCase().equals("weighted")) {
			if (params.getProperty("wvg") != null && params.getProperty("wklop") != null &&
				params.getProperty("wphys") != null && params.getProperty("wuser") != null) {
				try {
					setWeightOfMethods(Double.parseDouble(params.getProperty("wvg")),
										Double.parseDouble(params.getProperty("wklop")), 
										Double.parseDouble(params.getProperty("wphys")), 
										Double.parseDouble(params.getProperty("wuser")));
				} catch (NumberFormatException e) {
					throw new PluginException("Incorrect method weights.");
				}
			}
		}
		
		// The weights parameter is applied after them and so wins; it must be four colon-separated
		// numbers, e.g. 1:1:1:0 sets vg, klop and phys to 1 and user to 0.
		if (params.getProperty("weights") != null && params.getProperty("weights").length() > 0) {
			String w = params.getProperty("weights");
			String[] ws = w.split(":");
			if (ws.length != 4) 
				throw new PluginException("Incorrect method weights: " + w);
			try {
				setWeightOfMethods(Double.parseDouble(ws[0]), Double.parseDouble(ws[1]), 
									Double.parseDouble(ws[2]), Double.parseDouble(ws[3]));
			} catch (NumberFormatException e) {
				throw new PluginException("Incorrect method weights: " + w);
			}
			
		}
		
		// A training is loaded only when the user-defined method takes part, and setTraining
		// throws if trainingid is then missing or empty.
		if (method == METHOD_USER_DEFINED || (method == METHOD_WEIGHTED && userDefinedMethodWeight != 0.0)) {
			setTraining(params.getProperty("trainingid"));
		}
		
		// Anion and kation concentrations default to 0.1 when the parameter is missing or empty.
		String anionParam = params.getProperty("anion");
		double anionValue = DEF_ANION;
		if (anionParam != null && anionParam.length() > 0)
		    anionValue = Double.valueOf(anionParam).doubleValue();
		
		String kationParam = params.getProperty("kation");
		double kationValue = DEF_KATION;
		if (kationParam != null && kationParam.length() > 0)
		    kationValue = Double.valueOf(kationParam).doubleValue();
		
		// A null type keeps the previous utypes, which start as logPTrue.
		setUserTypes(params.getProperty("type"));
		
		// Either inch or implh set to true enables the extra parenthesized value in increments
		// output.
		inch = "true".equalsIgnoreCase(params.getProperty("inch")) || "true".equalsIgnoreCase(params.getProperty("implh"));
		setDoublePrecision(params.getProperty("precision"));
		setCloridIonConcentration(anionValue);
        setNaKIonConcentration(kationValue);
        setConsiderTautomerization("true".equalsIgnoreCase(params.getProperty("considertautomerization")) ||
                "true".equalsIgnoreCase(params.getProperty("majortautomer")));
    }


    public void setCloridIonConcentration(double concentration) {
        logPPredictor.setCloridIonConcentration(concentration); 
    }

    public void setNaKIonConcentration(double concentration) {
        logPPredictor.setNaKIonConcentration(concentration);  
    }

    public void setConsiderTautomerization(boolean considerTautomerization) {
        this.considerTautomerization = considerTautomerization;
    }

    public void setTakeMajorTatomericForm(boolean take) {
        setConsiderTautomerization(take);
    }

    /**
     * With tautomerization off, the input molecule is returned as is; otherwise it is replaced by
     * the first structure from a tautomerization run that takes the canonical form with partial
     * neutralization, then standardized in place.
     */
    protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        if (considerTautomerization) {
            TautomerizationPlugin tautomerizationPlugin = new TautomerizationPlugin();
            tautomerizationPlugin.setMolecule(mol);
            tautomerizationPlugin.setTakeCanonicalForm(true);
            tautomerizationPlugin.setTakePartialNeutralization(true);
            tautomerizationPlugin.run();
            mol = tautomerizationPlugin.getStructure(0);
            standardize(mol);
            return mol;
        } else {
            return mol;
        }
    }
	
	/**
	 * Splits a comma list, checks each name against TYPE_RANGE and replaces utypes;
	 * StringTokenizer skips empty tokens, so logP,,increments yields two types.
	 */
	public void setUserTypes(String types) throws PluginException {
		if (types != null) {
			StringTokenizer tok = new StringTokenizer(types, ",");
			utypes = new Object[tok.countTokens()];
			int i = 0;
			while (tok.hasMoreTokens()) {
				String type = tok.nextToken();
				checkType(type, TYPE_RANGE);
				utypes[i++] = type;
			}
		}
	}

    /**
     * Reactions and R-grouped molecules are rejected after the base class checks pass.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw (new PluginException("Calculation is not defined for reactions."));
        }

        if (isRgrouped(mol)) {
            throw (new PluginException("Calculation is not defined for molecules with R-groups."));
        }
    }
	
	protected void setInputMolecule(Molecule mol) throws PluginException {
		this.mol = mol;
	}

	/**
	 * Sets one-hot predictor weights, or 1,1,1,0 for weighted and unknown codes;
	 * setWeightOfMethods must be called afterwards to override them.
	 */
	public void setlogPMethod(int method) {
		this.method = method;
		switch (method) {
		case METHOD_VG: logPPredictor.setWeightOfMethods(1, 0, 0, 0); break;
		case METHOD_KLOP: logPPredictor.setWeightOfMethods(0, 1, 0, 0); break;
		case METHOD_PHYS: logPPredictor.setWeightOfMethods(0, 0, 1, 0); break;
		case METHOD_USER_DEFINED: logPPredictor.setWeightOfMethods(0, 0, 0, 1); break;
		case METHOD_WEIGHTED: logPPredictor.setWeightOfMethods(1, 1, 1, 0); break;
		default:
			logPPredictor.setWeightOfMethods(1, 1, 1, 0); break;
		}
	}
	
	public void setWeightOfMethods(double vgWeight, double klopWeight, double physWeight, double userDefinedWeight) {
		this.userDefinedMethodWeight = userDefinedWeight;
		logPPredictor.setWeightOfMethods(vgWeight, klopWeight, physWeight, userDefinedWeight);
	}

	/**
	 * Keeps only ids with the logp: prefix and strips it; e.g. logp:a and other:b give just a.
	 */
	public static String[] getTrainingIds() {
		List allid = Arrays.asList(TrainerUtils.getTrainingIds());
		List idlist = new ArrayList();
		Iterator it = allid.iterator();
		while (it.hasNext()) {
            String id = (String) it.next();
            if (id.startsWith(LOGP_TRAINING_ID_PREFIX)) {
                idlist.add(id.substring(LOGP_TRAINING_ID_PREFIX.length()));
            }
        }

        String[] ret = new String[idlist.size()];
		idlist.toArray(ret);
		return ret;
	}
	
    /**
     * Accepts an id with or without the logp: prefix; load failures are wrapped in
     * PluginException, and the loaded parameters go straight to the predictor.
     */
    public void setTraining(String trainingId) throws PluginException {
        
        if (trainingId==null || trainingId.length()==0) {
            throw new PluginException("Training ID is not set.");
        }
        String id = trainingId;
        if (!trainingId.startsWith(LOGP_TRAINING_ID_PREFIX)) {
            id = LOGP_TRAINING_ID_PREFIX + trainingId;
        }

        double[] trainResult = null;
        try {
            trainResult = TrainerUtils.loadParameters(id);
        } catch (IOException e) {
            throw new PluginException("Cannot load parameter file for training '" + trainingId + "'.", e);
        }
        logPPredictor.setTrainingResults(trainResult);
	}

    /**
     * Expects the input molecule to be set; it predicts each requested type, then rebuilds types
     * from utypes.
     */
    public boolean run() throws PluginException {
    	
    	checkLicense();
        
        // Cleared so that getAtomlogPIncrement recomputes for the current molecule.
        atomicIncrements = null;
        logPMicro = Double.NaN;
		logPNonionic = Double.NaN;
		logDpI = Double.NaN;
        logPTrue = Double.NaN;
        logPSingle = Double.NaN;

        for (int i = 0 ; i < utypes.length; i++) {
        	String t = utypes[i].toString();
        	// logP needs the neutral, amphoter and ionic predictions so that getSingleValue can
        	// check whether they agree.
        	if (t.equalsIgnoreCase(TYPE_RANGE[0])) {
        		logPPredictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
        		logPNonionic = logPPredictor.predict(mol);
        		logPPredictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
        		logDpI = logPPredictor.predict(mol);
        		logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
        		logPMicro = logPPredictor.predict(mol);
        		
        		logPSingle = getSingleValue(logPMicro, logPNonionic, logDpI);
 
			} else if (t.equalsIgnoreCase(TYPE_RANGE[3])) {
				logPPredictor.setLogPMethod(LogPPredictor.MethodType.NEUTRAL);
				logPNonionic = logPPredictor.predict(mol);
       		} else if (t.equalsIgnoreCase(TYPE_RANGE[4])) {
				logPPredictor.setLogPMethod(LogPPredictor.MethodType.AMPHOTER);
				logDpI = logPPredictor.predict(mol);
       		} else if (t.equalsIgnoreCase(TYPE_RANGE[1])) {
				logPPredictor.setLogPMethod(LogPPredictor.MethodType.TRUE);
				logPTrue = logPPredictor.predict(mol);
        	} else {
        		logPPredictor.setLogPMethod(LogPPredictor.MethodType.IONIC);
        		logPMicro = logPPredictor.predict(mol);
        	}
        }
        
        
        Vector v = new Vector();
        for (int i = 0 ; i < utypes.length; i++) 
        	if (utypes[i].toString().equalsIgnoreCase(TYPE_RANGE[0])) {
        		if (!Double.isNaN(logPSingle)) {
        			v.addElement(TYPE_RANGE[0]);
        		} else {
					if (!Double.isNaN(logPMicro) && !format(logPMicro).equals(format(logPNonionic))) {
						v.addElement(TYPE_RANGE[2]);
					}
		        	if (! Double.isNaN(logPNonionic)) {
		        		v.addElement(TYPE_RANGE[3]);
		        	}
		        	if (! Double.isNaN(logDpI)) {
		        		v.addElement(TYPE_RANGE[4]);
		        	}
        		}
        	} else v.addElement(utypes[i]);
        
        types = new Object[v.size()];
        for (int i = 0; i < types.length; i++) 
        	types[i] = v.elementAt(i);
        
		// The return is the predictor's isValid state, which getErrorMessage also reads.
		return logPPredictor.isValid();
	}
	
	public String getErrorMessage() {
		if (!logPPredictor.isValid())
            return "Inconsistent molecular structure.";
        
        return "";
	}
 	
	/**
	 * Compares the non-NaN values by their formatted text, so values equal at display precision
	 * count as equal. It returns the first present value of micro, nonionic and dpI when all
	 * present ones agree, and NaN otherwise; e.g. micro and nonionic both printing as 1.25 with
	 * dpI NaN gives micro.
	 */
	private double getSingleValue(double logPMicro, double logPNonionic, double logDpI) {
		String pm = Double.isNaN(logPMicro) ? null : format(logPMicro);
		String pn = Double.isNaN(logPNonionic) ? null : format(logPNonionic);
		String pc = Double.isNaN(logDpI) ? null : format(logDpI);
		if (pm != null) {
			if (pn != null) {
				if (pc != null) {
					return (pm.equals(pn) && pm.equals(pc)) ? logPMicro : Double.NaN;	
				} else {
					return (pm.equals(pn)) ? logPMicro : Double.NaN;	
				}
			} else {
				if (pc != null) {
					return (pm.equals(pc)) ? logPMicro : Double.NaN;
				} else {
					return logPMicro;
				}
			}
		}	else {
			if (pn != null) {
				if (pc != null) {
					return (pn.equals(pc)) ? logPNonionic : Double.NaN;
				} else {
					return logPNonionic;
				}
			} else {
				return logDpI;
			}
		}
	}
	
    public double getlogPMicro() {
        return logPMicro;
    }

    public double getlogPNonionic() {
        return logPNonionic;
    }

    public double getlogDpI() {
        return logDpI;
    }

    public double getlogPTrue() {
        return logPTrue;
    }

    private double[] atomicIncrements = null;

    /**
     * The atom index is mapped through getAtomIndex, and -1 gives NaN; the increments array is
     * computed once per run and then reused.
     */
    public double getAtomlogPIncrement(int i) {
    	if (atomicIncrements == null) {
			atomicIncrements = logPPredictor.predictAtomicIncrements(mol);
		}
		int ii = getAtomIndex(i);
		if (ii == -1) return Double.NaN;
        return atomicIncrements[ii];
	}
	
	public double getAtomlogPHIncrement(int i) {
		return getAtomlogPIncrement(i);
	}
	
    public double getStructurallogPIncrement() {
    	// Recomputed on every call; only the first element is used.
    	return logPPredictor.predictStructuralIncrement(mol)[0];
	}
	

	public Object[] getResultTypes() {
		return types;
	}
	
	public Object[] getUserTypes() {
		return utypes;
	}

	public String getTypeString(Object o) {
        String type = o.toString();
		if (type.equalsIgnoreCase(TYPE_RANGE[2]) ) {
		return "logP of ionic species";
		} else if (type.equalsIgnoreCase(TYPE_RANGE[3]) ) {
			return "logP of nonionic species";
		} else if (type.equalsIgnoreCase(TYPE_RANGE[4]) ) {
			return "logD at pI";
        } else if (type.equalsIgnoreCase(TYPE_RANGE[1]) ) {
            return "logP";
		} else if (type.equalsIgnoreCase(TYPE_RANGE[7]) ) {
			return "Structural increment";
		} else 
		return type;
	}

	/**
	 * Types starting with log are molecular; increments, inch and structuralincrement are per
	 * atom, so getResultCount returns the atom count for them.
	 */
	public int getResultDomain(Object o) {
		String type = o.toString().toLowerCase();
        if (type.startsWith("log"))
			return MOLECULE;
        
        
		return ATOM;    
	}

    public int getResultCount(Object o) {
        String type = o.toString().toLowerCase();
        if (type.startsWith("log"))
            return 1;

        return getAtomCount();
    }

    public Object getResult(Object o, int a) 
	throws PluginException {

         String type = o.toString();
		 if (type.equalsIgnoreCase(TYPE_RANGE[5]) ) {
			return new Double(getAtomlogPIncrement(a));
         } else if (type.equalsIgnoreCase(TYPE_RANGE[6]) || type.equalsIgnoreCase("implh")) {
			return new Double(getAtomlogPHIncrement(a));
         } else if (type.equalsIgnoreCase(TYPE_RANGE[7]) ) {
			return new Double(getStructurallogPIncrement());
		 } else if (type.equalsIgnoreCase(TYPE_RANGE[3]) ) {
			return new Double(logPNonionic);
		} else if (type.equalsIgnoreCase(TYPE_RANGE[4]) ) {
			return new Double(logDpI);
        } else if (type.equalsIgnoreCase(TYPE_RANGE[1]) ) {
            return new Double(logPTrue);
        } else if (type.equalsIgnoreCase(TYPE_RANGE[0]) ) {
            return new Double(logPSingle);
		} else {
			return new Double(logPMicro);
		}
	}

	public String getResultAsString(Object o, int a, Object r) 
	throws PluginException {

         String type = o.toString();
		 if (type.equalsIgnoreCase(TYPE_RANGE[5]) ) {
			int ii = getAtomIndex(a);
			if (ii == -1) return "";
			double value = getAtomlogPIncrement(a);
			// All three slots hold the same value, so with inch set a nonzero increment prints as
			// that value followed by itself in parentheses.
			double[] v = new double[] {value, value, value};
			if (inch && v[2] != 0 && !Double.isNaN(v[2]) ) {
				 return format(v[1]) + " (" + format(v[2]) + ")";
			}
          	 return format(v[1]);
         }
         if (!(r instanceof Double))
             throw new PluginException("Result is not a Double object: " + r);
         double v = ((Double) r).doubleValue();
		 // For inch or implh a zero increment prints blank, and so does any NaN result.
		 if ((v == 0 || Double.isNaN(v)) && (type.equalsIgnoreCase(TYPE_RANGE[6]) || type.equalsIgnoreCase("implh")) )
			return "";
		 if (Double.isNaN(v))
			return "";
			 return format(v);
	}


    public Molecule getResultMolecule() throws PluginException {
		// Atom results become atom extra labels, and molecular results become molecule properties
		// keyed by the type name.
		Molecule mol = getDisplayMolecule();
		
		for (int i = 0; i < types.length; i++) {
			Object type = types[i];
			if (getResultDomain(type) == ATOM) {
				for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
					mol.getAtom(j).setExtraLabel(getResultAsString(type, j, getResult(type, j)));	
				}
			} else { 
				Object valueObj = getResult(type, 0);
				mol.setProperty(type.toString(), getResultAsString(type, 0, valueObj));
			}
		}
		List typesList = Arrays.asList(types);
		
		// When increments are shown and the structural increment exceeds 0.001 in magnitude, it is
		// added as a property named Structural increment.
		if (typesList.contains(TYPE_RANGE[5]) && Math.abs(getStructurallogPIncrement()) > STRUCTURAL_INCREMENT_DISPLAY_LIMIT) {
			mol.setProperty(getTypeString(TYPE_RANGE[7]), getResultAsString(TYPE_RANGE[7], 0, getResult(TYPE_RANGE[7], 0)));
		}
    	
		return mol;
	}
    
    /**
     * Modifies mol in place: it ungroups S-groups and makes hydrogens implicit before ionic
     * standardization, then dearomatizes before aromatizing again.
     */
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.implicitizeHydrogens(511);
        standardizeIonicGroups(mol);
        mol.dearomatize();
        mol.aromatize(1);
    }
	
}
