package beldetia.marvin.calculations;

import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.logp.LogDPredictor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Predicts octanol/water partition coefficient at given pH.
 * <br><br>
 * Used properties:<br>
 * <li>pH value for the logD value calculation
 * <li>pH minimum and maximum values and step size for the pH profile plot.
 * <li>pH values, where the reference logD values are calculated.
 * <li>ClK and NaK ion concentrations
 * <li>Calculation method
 * <li>pKa correction library and tautomerization
 */
public class logDPlugin extends CalculatorPlugin {
  /**
   * Title of the plugin; it is not read anywhere in this class.
   */
  private static final String TITLE = "logD";
  private static final String NO_USER_DATASET_ERROR_MSG =
    "No dataset found for user defined method.";

  /** No charge hybridization state. */
  public static final int METHOD_VG = 1;
  /** Charged hybridization state. */
  public static final int METHOD_KLOP = 2;
  /** Atom physicochemical properties based method. */
  public static final int METHOD_PHYS = 3;
  /** User parametrized, fragment based model. */
  public static final int METHOD_USER_DEFINED = 4;
  /** Weighted combination of the methods. */
  public static final int METHOD_WEIGHTED = 5;

  private static final double DEF_ANION = 0.1;
  private static final double DEF_KATION = 0.1;
  private static final double DEF_LOWER = 0;
  private static final double DEF_UPPER = 14;
  private static final double DEF_STEP = 0.5;

  /**
   * Fixed number of reference pH slots; refpHs, reflogDs and the "ref1".."ref4" properties all
   * assume exactly four.
   */
  private static final int REF_COUNT = 4;
  private static final double[] DEF_REFS = {1.5, 5, 6.5, 7.4};

  /**
   * Holds every calculation setting; the setters below only forward to it, so the plugin keeps no
   * copy of pH limits or weights.
   */
  private LogDPredictor logDPredictor = null;
  private Molecule mol = null;
  /**
   * Cleared by setInputMolecule and filled by run; getlogD and getlogDs read it without checking,
   * so they must follow a run.
   */
  private double[] logDs = null;
  /**
   * A NaN entry marks a disabled reference slot, skipped by run and by the getters.
   */
  private double[] refpHs = new double[REF_COUNT];
  private double[] reflogDs = new double[REF_COUNT];
  /**
   * Result type keys understood by getResult(Object, int).
   */
  private Object[] types = {"logD", "reflogD"};

  /**
   * Count of non-NaN reference pH values found by the last run; it sizes the arrays returned by
   * getRefpHs and getReflogDs.
   */
  private int refcount = 0;
  private int method;
  /**
   * Read after the weights are parsed to decide whether a user training must be loaded.
   */
  private double userDefinedMethodWeight = 0;

  /**
   * Reference logD values start as NaN, so nothing valid exists before run.
   */
  public logDPlugin() {
    this.logDPredictor = new LogDPredictor();
    for (int i = 0; i < REF_COUNT; ++i) {
      this.refpHs[i] = DEF_REFS[i];
      this.reflogDs[i] = Double.NaN;
    }
  }

  public String getProductName() {
    return "Partitioning Plugin Group";
  }

  @Override
  public void setParameters(Properties param) throws PluginException {
    // The default is "weighted", so an absent property picks the weighted method with weights
    // 1:1:1:0.
    String methodStr = param.getProperty("method", "weighted").toLowerCase();
    if (methodStr.equals("vg")) {
      setlogPMethod(METHOD_VG);
    } else if (methodStr.equals("klop")) {
      setlogPMethod(METHOD_KLOP);
    } else if (methodStr.equals("phys")) {
      setlogPMethod(METHOD_PHYS);
    } else if (methodStr.equals("user")) {
      setlogPMethod(METHOD_USER_DEFINED);
    } else if (methodStr.equals("weighted")) {
      setlogPMethod(METHOD_WEIGHTED);
    } else {
      throw new PluginException("No such method: " + methodStr);
    }

    // The wvg/wklop/wphys/wuser weights apply only when "method" is given explicitly as weighted,
    // and only if all four are present; any other combination keeps the weights set by
    // setlogPMethod.
    if (param.getProperty("method") != null &&
        param.getProperty("method").toLowerCase().equals("weighted")) {
      if (param.getProperty("wvg") != null &&
          param.getProperty("wklop") != null &&
          param.getProperty("wphys") != null &&
          param.getProperty("wuser") != null) {
        try {
          setWeightOfMethods(Double.parseDouble(param.getProperty("wvg")),
                             Double.parseDouble(param.getProperty("wklop")),
                             Double.parseDouble(param.getProperty("wphys")),
                             Double.parseDouble(param.getProperty("wuser")));
        } catch (NumberFormatException ex) {
          throw new PluginException("Incorrect method weights.");
        }
      }
    }

    // "weights" is parsed after the per-method weights, so it overrides both them and the method
    // defaults, even for a non-weighted method. Example: "1:0:2:0" gives vg=1, klop=0, phys=2,
    // user=0.
    if (param.getProperty("weights") != null &&
        param.getProperty("weights").length() > 0) {
      String weightsStr = param.getProperty("weights");
      String[] weights = weightsStr.split(":");
      if (weights.length == 4) {
        try {
          setWeightOfMethods(Double.parseDouble(weights[0]),
                             Double.parseDouble(weights[1]),
                             Double.parseDouble(weights[2]),
                             Double.parseDouble(weights[3]));
        } catch (NumberFormatException ex) {
          throw new PluginException("Incorrect method weights: " + weightsStr);
        }
      } else {
        throw new PluginException("Incorrect method weights: " + weightsStr);
      }
    }

    // Runs after every weight setting so that a user weight from "weights" also triggers the
    // training load; the training ID is then mandatory.
    if (method == METHOD_USER_DEFINED ||
        (method == METHOD_WEIGHTED && userDefinedMethodWeight != 0)) {
      setLogPTrainingId(param.getProperty("logptrainingid"));
    }

    String paramStr;
    double anion = DEF_ANION;
    paramStr = param.getProperty("anion");
    if (paramStr != null && paramStr.length() > 0) {
      anion = (Double.valueOf(paramStr)).doubleValue();
    }

    double kation = DEF_KATION;
    paramStr = param.getProperty("kation");
    if (paramStr != null && paramStr.length() > 0) {
      kation = (Double.valueOf(paramStr)).doubleValue();
    }

    // "pH" is tried first and "ph" is the fallback; a single pH sets lower = upper with step 1,
    // and the range properties are ignored.
    paramStr = param.getProperty("pH");
    if (paramStr == null || paramStr.length() == 0) {
      paramStr = param.getProperty("ph");
    }
    if (paramStr != null && paramStr.length() > 0) {
      setpH((Double.valueOf(paramStr)).doubleValue());
    } else {
      double lower = DEF_LOWER;
      paramStr = param.getProperty("lower");
      if (paramStr != null && paramStr.length() > 0) {
        lower = (Double.valueOf(paramStr)).doubleValue();
      }

      double upper = DEF_UPPER;
      paramStr = param.getProperty("upper");
      if (paramStr != null && paramStr.length() > 0) {
        upper = (Double.valueOf(paramStr)).doubleValue();
      }
      // Reversed bounds are swapped, so lower=10, upper=2 yields the range 2..10.
      if (upper < lower) {
        double temp = lower;
        lower = upper;
        upper = temp;
      }

      double step = DEF_STEP;
      paramStr = param.getProperty("step");
      if (paramStr != null && paramStr.length() > 0) {
        step = (Double.valueOf(paramStr)).doubleValue();
        // A negative step is made positive; zero is accepted only for a one-point range, where
        // lower equals upper.
        if (step < 0) {
          step = -step;
        } else if (step == 0 && lower != upper) {
          throw new PluginException("Step size is zero.");
        }
      }

      logDPredictor.setpHLowerLimit(lower);
      logDPredictor.setpHUpperLimit(upper);
      logDPredictor.setpHStepSize(step);
    }

    // Each reference slot is reset on every call, so a missing property restores the default pH
    // while an empty value disables that slot.
    for (int i = 0; i < REF_COUNT; ++i) {
      refpHs[i] = DEF_REFS[i];
      paramStr = param.getProperty("ref" + (i+1));
      if (paramStr != null) {
        if (paramStr.length() > 0) {
          refpHs[i] = (Double.valueOf(paramStr)).doubleValue();
        } else {
          refpHs[i] = Double.NaN;
        }
      }
    }

    setDoublePrecision(param.getProperty("precision"));
    logDPredictor.setCloridIonConcentration(anion);
    logDPredictor.setNaKIonConcentration(kation);
    setpKaCorrectionLibrary(param.getProperty("pkacorrectionlibrary"));
    setConsiderTautomerization("true".equalsIgnoreCase(param.getProperty("considertautomerization")));
  }

  public void setCloridIonConcentration(double conc) {
    logDPredictor.setCloridIonConcentration(conc);
  }

  public void setNaKIonConcentration(double conc) {
    logDPredictor.setNaKIonConcentration(conc);
  }

  public void setpHLower(double lower) {
    logDPredictor.setpHLowerLimit(lower);
  }

  public void setpHUpper(double upper) {
    logDPredictor.setpHUpperLimit(upper);
  }

  public void setpHStep(double step) {
    logDPredictor.setpHStepSize(step);
  }

  /**
   * A single pH is a degenerate range of one point; step 1 keeps the step nonzero.
   */
  public void setpH(double pH) {
    logDPredictor.setpHLowerLimit(pH);
    logDPredictor.setpHUpperLimit(pH);
    logDPredictor.setpHStepSize(1.0);
  }

  public void setConsiderTautomerization(boolean takeTautomeric) {
    logDPredictor.setTakeTautomerizaiton(takeTautomeric);
  }

  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    if (mol.isReaction()) {
      throw new PluginException("Calculation result is not defined for reactions.");
    } else if (isRgrouped(mol)) {
      throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }
  }

  /**
   * Sets input molecule for calculations.
   * It also invalidate previously calculated results.
   */
  protected void setInputMolecule(Molecule mol) throws PluginException {
    this.mol = mol;
    logDs = null;
  }

  /**
   * Sets method used for logD calculation.
   *
   * @param method calculation method
   * @see #METHOD_VG
   * @see #METHOD_KLOP
   * @see #METHOD_PHYS
   * @see #METHOD_USER_DEFINED
   * @see #METHOD_WEIGHTED
   */
  public void setlogPMethod(int method) {
    // Choosing a method overwrites the weights; setParameters applies explicit weights after this
    // call so that they take effect.
    this.method = method;
    switch (method) {
    case METHOD_VG:
      setWeightOfMethods(1, 0, 0, 0);
      break;
    case METHOD_KLOP:
      setWeightOfMethods(0, 1, 0, 0);
      break;
    case METHOD_PHYS:
      setWeightOfMethods(0, 0, 1, 0);
      break;
    case METHOD_USER_DEFINED:
      setWeightOfMethods(0, 0, 0, 1);
      break;
    case METHOD_WEIGHTED:
      setWeightOfMethods(1, 1, 1, 0);
      break;
    // Unknown method codes fall back to the weighted weights, but the code stays in method.
    default:
      setWeightOfMethods(1, 1, 1, 0);
    }
  }

  /**
   * Sets method weights in weighted calculation.
   *
   * @param vg no charge hybridization state.
   * @param klop charged hybridization state.
   * @param phs atom physicochemical properties based method.
   * @param user weight of user parametrized, fragment based model.
   */
  public void setWeightOfMethods(double vg, double klop, double phs, double user) {
    // Stored before forwarding because setParameters reads it to decide whether a training must be
    // loaded.
    this.userDefinedMethodWeight = user;
    logDPredictor.setWeightOflogPMethods(vg, klop, phs, user);
  }

  /**
   * Returns array of IDs of all available trainings.
   * @return array of IDs
   */
  public static String[] getLogPTrainingIds() {
    return logPPlugin.getTrainingIds();
  }

  /**
   * Sets user parametrized logP training set.
   * @param logPTrainingResult ID of the training
   */
  public void setLogPTrainingId(String logPTrainingResult) throws PluginException {
    // Null or empty IDs are rejected; IDs without the "logp:" prefix get it added, so "abc" and
    // "logp:abc" load the same training.
    String src = logPTrainingResult;
    if (src == null || src.length() == 0) {
      throw new PluginException("Training ID is not set.");
    } else if (!logPTrainingResult.startsWith("logp:")) {
      src = "logp:" + logPTrainingResult;
    }
    try {
      logDPredictor.setLogPTrainingResults(TrainerUtils.loadParameters(src));
    } catch (IOException ex) {
      throw new PluginException("Cannot load parameter file for training '" +
                                logPTrainingResult + "'.", ex);
    }
  }

  /**
   * Set library for pKa correction tool.
   * @param library possible pKa correction library.
   */
  public void setpKaCorrectionLibrary(String library) {
    this.logDPredictor.setpKaCorrectionLibrary(library);
  }

  /**
   * Performs logD/pH profile calculation for current molecule. It performs
   * the calculation even if the same object was calculated before.
   * Do not forget to check the result of the run.
   *
   * @return true if calculation was succesfull, false otherwise
   */
  public boolean run() throws PluginException {
    // Each run recomputes the profile and the reference values, even for an unchanged molecule.
    checkLicense();
    logDs = logDPredictor.predict(mol);

    // refcount is rebuilt here, so the reference getters match the refpHs of this run.
    refcount = 0;
    for (int i = 0; i < REF_COUNT; ++i) {
      if (!Double.isNaN(refpHs[i])) {
        reflogDs[i] = logDPredictor.calclogDatFixpH(refpHs[i]);
        ++refcount;
      }
    }
    // Success means only that the predictor raised no critical error; results were still assigned.
    return !logDPredictor.getCriticalErrorFlag();
  }

  /**
   * Returns error message.
   *
   * @return error message in plain text; user oriented information, no stack trace
   */
  public String getErrorMessage() {
    if (logDPredictor.getCriticalErrorFlag()) {
      return "Inconsistent molecular structure.";
    } else {
      return "";
    }
  }

  /**
   * Returns logD value for current molecule at specified pH value.
   * It performs the calculation even if the pH profile was calculated before.
   *
   * @param pH pH value for the calculation
   * @return logD at this specific pH value
   */
  public double calclogD(double pH) throws PluginException {
    checkLicense();
    return logDPredictor.calclogDatFixpH(pH);
  }

  public Object[] getResultTypes() {
    return types;
  }

  /**
   * Returns pH values at which the reference logD values are calculated.
   * @return pH values
   */
  public double[] getRefpHs() {
    // Keeps only the enabled slots, in slot order, so index i matches getReflogDs.
    double[] result = new double[refcount];
    int ind = 0;
    for (int i = 0; i < REF_COUNT; ++i) {
      if (!Double.isNaN(refpHs[i])) {
        result[ind++] = refpHs[i];
      }
    }
    return result;
  }

  /**
   * Returns reference logD values.
   * @return logD values
   */
  public double[] getReflogDs() {
    double[] result = new double[refcount];
    int ind = 0;
    for (int i = 0; i < REF_COUNT; ++i) {
      if (!Double.isNaN(refpHs[i])) {
        result[ind++] = reflogDs[i];
      }
    }
    return result;
  }

  /**
   * Returns logD value.
   * @return logD value
   */
  public double getlogD() {
    // The first profile point; with a single pH set, it is the logD at that pH.
    return logDs[0];
  }

  /**
   * Returns pH values for the logD calculations in pH profile.
   * @return pH values
   */
  public double[] getpHs() {
    // Copies the predictor's array so that callers cannot change it.
    double[] ph = logDPredictor.getpH();
    double[] result = new double[ph.length];
    for (int i=0; i<ph.length; ++i) {
      result[i] = ph[i];
    }
    return result;
  }

  /**
   * Returns logD values in pH profile.
   * @return logD values
   */
  public double[] getlogDs() {
    return logDs;
  }

  /**
   * Returns the algorithm domain.
   * @hidden
   */
  public int getResultDomain(Object type) {
    // Returns 2 for every result type.
    return MOLECULE;
  }

  /**
   * Returns the number of result values for logD calculation.
   * @return 1
   */
  public int getResultCount(Object type) {
    return 1;
  }

  /**
   * Returns result for logD calculation.
   * @param type "logD" or "reflogD"
   */
  public Object getResult(Object type, int index) throws PluginException {
    String typstr = type.toString();
    if (typstr.equalsIgnoreCase("logD")) {
      // Row 0 holds the pH values and row 1 the logD values at those pH values.
      return new double[][] {getpHs(), getlogDs()};
    } else if (typstr.equalsIgnoreCase("reflogD")) {
      return new double[][] {getRefpHs(), getReflogDs()};
    } else {
      throw new PluginException("Unknown type: " + type);
    }
  }

  /**
   * Returns logD value at requested pH.
   *
   * @param plugin result type, not used
   * @param argStr string form of calculation parameters
   * @return logD value
   * @see #calclogD
   */
  public Object getResult(Object plugin, String argStr) throws PluginException {
    double pH = 0;
    try {
      pH = Double.parseDouble(argStr);
    } catch (NumberFormatException e) {
      throw new PluginException("Argument string is not a pH value: " + argStr);
    }
    // Computes afresh at the parsed pH, independent of the last run.
    return new Double(calclogD(pH));
  }

  /**
   * Returns result for logD calculations.
   */
  public String getResultAsString(Object type, int index, Object result) throws PluginException {
    if (!(result instanceof double[][])) {
      throw new PluginException("Result is not a double[][] object: " + result);
    }
    return format((double[][])result, 3);
  }

  protected Molecule getImageMolecule() throws PluginException {
    return getDisplayMolecule();
  }

  /**
   * Each step works on the passed molecule in place; dearomatize before aromatize recomputes
   * aromaticity from a uniform starting state.
   */
  public void standardize(Molecule mol) {
    mol.ungroupSgroups();
    mol.implicitizeHydrogens(511);
    standardizeIonicGroups(mol);
    mol.dearomatize();
    mol.aromatize(1);
  }

}
