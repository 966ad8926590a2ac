package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates the <I>H-bond donor/acceptor</I> sites of molecules/atoms.
 *
 */
public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin {

   private static final String WARNING = "No H bond donor/acceptor atoms found.";

   /**
    * Tolerance value
    */
   public static final double EPSILON = 0.1;

   /**
    * Lower limit of the default pH range
    */
   private static final double DEF_LOWER = 0;

   /**
    * Upper limit of the default pH range
    */
   private static final double DEF_UPPER = 14;

   /**
    * Default step size 
    */
   private static final double DEF_STEP = 0.5;

   /**
    * Denotes the acceptor atoms in the atom labels.
    */
   public static final String ACCEPTOR_SIGN = "A";

   /**
    * Denotes the donor atoms in the atom labels.
    */
   public static final String DONOR_SIGN = "D";

   // types of calculation
   private static String[] TYPE_RANGE = {
      "don",
      "acc",
      "donsitecount",
      "accsitecount",
      "donorcount",
      "acceptorcount",
      "msdon",
      "msacc"};

   /**
    * Default result types when no "type" parameter is given; the microspecies types are added only
    * by setMsCalc(true) or by naming an "ms" type.
    */
   private Object[] types = {
      "don",
      "acc",
      "donsitecount",
      "accsitecount",
      "donorcount",
      "acceptorcount"};

   /**
    * Derived list built lazily by getGUIResultTypes(); setParameters resets it to null so a new
    * "type" setting gets a fresh list.
    */
   private Object[] guitypes = null;

   // the pH range of the microspecies calculation
   private double lower = DEF_LOWER;
   private double upper = DEF_UPPER;
   private double step  = DEF_STEP;

   /**
    * Set by HBDAPluginDisplay.setPlugin; it only takes effect at the next setParameters call,
    * which replaces types with the GUI list.
    */
   private boolean guimode = false;
   private boolean mscalc = false;

   // the pH values at which microspecies are calculated
   private double[] mspHs = null;  // pH values

   private double[] msacceptors = null;
   private double[] msdonors = null;

   private Interaction interaction = null;

   /**
    *  Default constructor.
    */
   public HBDAPlugin() {
      interaction = new Interaction();
   }

   public boolean isLicensed() {
      return LicenseHandler.getInstance().isLicensed(getProductName(),
                                                     licenseEnvironment);
   }

   // product name for license
   public String getProductName() {
      return "HBDA Plugin";
   }

   public void setParameters(Properties params) throws PluginException {

      super.setParameters(params);

      // calculate microspecies: true/false/null (or false by default)
      mscalc = "true"
         .equalsIgnoreCase(params.getProperty("mscalc"));

      // calculation types
      String typeString = params.getProperty("type");

      if (typeString != null) {

         // multiple types specified (comma separated)
         StringTokenizer st = new StringTokenizer(typeString, ",");
         // Any "type" parameter replaces the default list completely. Types are stored lower-case,
         // and "acceptor"/"donor" are stored as "acc"/"don".
         types = new Object[st.countTokens()];
         int cnt = 0;

         while (st.hasMoreTokens()) {
            String type = st.nextToken().toLowerCase();
            if (type.equalsIgnoreCase("acceptor")) {
               type = "acc";
            } else if (type.equalsIgnoreCase("donor")) {
               type = "don";
            }
            // Each token is checked against TYPE_RANGE after aliasing. Duplicates are not removed,
            // so "don,don" yields two columns.
            checkType(type, TYPE_RANGE);

            // Naming "msdon" or "msacc" enables the pH scan even when "mscalc" is false. This is
            // done directly, not through setMsCalc, so the requested type list is kept.
            if (type.startsWith("ms")) {
               mscalc = true;
            }

            types[cnt++] = type;
         }
      }

      // check for GUIMode
      guitypes = null;
      // In GUI mode the requested types are regrouped so that "acc" and "don" can merge into a
      // single "accdon" atom label.
      if (guimode) {
         types = getGUIResultTypes();
      }

      // the precision of calculation
      setDoublePrecision(params.getProperty("precision"));

      // calculate microspecies
      if (mscalc) {

         String s = params.getProperty("lower");
         if (s != null && s.length() > 0) {
            // A malformed number throws NumberFormatException from here rather than a
            // PluginException.
            lower = Double.valueOf(s).doubleValue();
         }
         else lower = DEF_LOWER;
         s = params.getProperty("upper");
         if (s != null && s.length() > 0) {
            upper = Double.valueOf(s).doubleValue();
         }
         else upper = DEF_UPPER;
         // Reversed limits are swapped, so lower <= upper always holds after parsing.
         if (upper < lower) {
            double d = lower;
            lower = upper;
            upper = d;
         }
         s = params.getProperty("step");
         if (s != null && s.length() > 0) {
            step = Double.valueOf(s).doubleValue();
            // A negative step is negated. A zero step is accepted only for a single point (lower
            // == upper), which then gives exactly one pH in run().
            if (step < 0) {
               step = -step;
            } else if (step == 0 && lower != upper) {
               throw new PluginException("Step size is zero.");
            }
         } else {
            step = DEF_STEP;
         }
      }

      // exclude sulfur property from parameters
      setExcludeSulfur("true"
                       .equalsIgnoreCase(params.getProperty
                                         ("excludesulfur", "true")));

      // exclude halogens property from parameters
      setExcludeHalogens("true"
                         .equalsIgnoreCase(params.getProperty
                                           ("excludehalogens", "true")));

   }

   /**
    *  Sets the lower limit of the pH range of the microspecies calculation.
    *  @see #setpHUpper(double)
    *  @see #setpHStep(double)
    *  @see #setMsCalc(boolean)
    */
   public void setpHLower(double lower) {
      // The setters below leave lower and upper unordered and do not check the step sign or zero;
      // only setParameters normalises them.
      this.lower = lower;
      setMsCalc(true);
   }

   /**
    *  Sets the upper limit of the pH range of the microspecies calculation.
    *  @see #setpHLower(double)
    *  @see #setpHStep(double)
    *  @see #setMsCalc(boolean)
    */
   public void setpHUpper(double upper) {
      this.upper = upper;
      setMsCalc(true);
   }

   /**
    *  Sets the step size of the pH range of the microspecies calculation.
    *  @see #setpHLower(double)
    *  @see #setpHUpper(double)
    *  @see #setMsCalc(boolean)
    */
   public void setpHStep(double step) {
      this.step = step;
      setMsCalc(true);
   }

   /** 
    * Switches on/off the microspecies calculation.
    * (Default is off.)
    * @see #setpHLower(double)
    * @see #setpHUpper(double)
    * @see #setpHStep(double)
    */
   public void setMsCalc(boolean mscalc) {
      // Resets types to the full default list for the given mode, discarding any list chosen by a
      // "type" parameter.
      this.mscalc = mscalc;
      if (mscalc) {
         types = new Object[]{
            "don",
            "acc",
            "donsitecount",
            "accsitecount",
            "donorcount",
            "acceptorcount",
            "msdon",
            "msacc"};
      }
      else {
         types = new Object[]{
            "don",
            "acc",
            "donsitecount",
            "accsitecount",
            "donorcount",
            "acceptorcount"};
      }
   }

   /**
    * Returns true if the microspecies calculation is switched on.
    * (Default is off.)
    * @see #setpHLower(double)
    * @see #setpHUpper(double)
    * @see #setpHStep(double)
    */
   protected boolean isMsCalc() {
      return mscalc;
   }

   public void checkMolecule(Molecule mol) throws PluginException {
      super.checkMolecule(mol);
      // Plugin-specific check on top of the base class checks: molecules with R-groups are
      // rejected.
      if (isRgrouped(mol)) {
         throw new PluginException("Calculation result is not defined for molecules with R-groups.");
      }
   }

   /**
    * Sets the input molecule for the interaction object. 
    * @param   mol  the input molecule.
    */
   protected void setInputMolecule(Molecule mol) throws PluginException {
      interaction.setMolecule(mol);
   }

   /** 
    * Sets the flag to exclude sulfur atoms.
    *
    *  @param  flag  the <tt>excludeSulfur</tt> flag state
    *
    */
   public void setExcludeSulfur(boolean flag) {
      interaction.setExcludeSulfur(flag);
   }

   /** 
    * Sets the flag to exclude halogen atoms.
    *
    *  @param  flag  the <tt>excludeHalogens</tt> flag state
    *
    */
   public void setExcludeHalogens(boolean flag) {
      interaction.setExcludeHalogens(flag);
   }

   /** 
    * Calculates the donor/acceptor sites and counts.
    */
   public boolean run() throws PluginException {
      // The license is checked on every run, not only once at setup.
      checkLicense();

      if (mscalc) {
         // Number of pH points, with the upper limit included when it falls on the grid. Example:
         // lower 0, upper 14, step 0.5 gives 28 + 1 = 29 points.
         int points = (int) Math.floor((upper - lower) / step) + 1;
         // The arrays are reused when the size is unchanged, so earlier results returned by the
         // getters are overwritten. The getters themselves return copies.
         if (mspHs == null || mspHs.length != points) {
            mspHs = new double[points];
            msacceptors = new double[points];
            msdonors = new double[points];
         }

         // The pH is accumulated by repeated addition, so rounding may drift slightly from lower +
         // i*step.
         double pH = lower;
         for (int i = 0; i < msacceptors.length; ++i) {
            interaction.calcAcceptorDonorCount(pH);
            mspHs[i] = pH;
            msacceptors[i] = interaction.getAcceptorSiteCountOfMacroState();
            msdonors[i] = interaction.getDonorSiteCountOfMacroState();
            pH += step;
         }
      }

      // calculates the donor/acceptor counts of the microspecies
      interaction.calcAcceptorDonorCount();

      // Reports failure through a return value instead of an exception; getErrorMessage gives the
      // text.
      return !interaction.getCriticalErrorFlag();
   }


   /**
    * Returns the error message of the interaction object.
    */
   public String getErrorMessage() {
      // Only the critical error flag produces a message; an empty string means no error.
      if (interaction.getCriticalErrorFlag()) {
         return "Inconsistent molecular structure.";
      }
      return "";
   }

   /**
    * Returns a warning message if no donor/acceptor atoms were found.
    */
   public String getWarningMessage() {
      int nresult = 0;
      // A type containing both substrings, such as "accdon", adds both atom counts. The warning
      // appears only if every requested acc or don type found nothing.
      for (int i = 0; i < types.length; ++i) {
         String type = types[i].toString().toLowerCase();
         if (type.indexOf("acc") != -1) nresult += getAcceptorAtomCount();
         if (type.indexOf("don") != -1) nresult += getDonorAtomCount();
      }
      return nresult == 0 ? WARNING : "";
   }

   /**
    * Returns the pH values of the calculated microspecies.
    * @see #getMsAcceptorCounts()
    * @see #getMsDonorCounts()
    */
   public double[] getpHs() {
      // Throws NullPointerException if run() has not executed with mscalc on. The same holds for
      // both ms getters below.
      double[] pHs = new double[mspHs.length];
      for (int i = 0; i < mspHs.length; ++i) pHs[i] = mspHs[i];
      return pHs;
   }

   /**
    * Returns the counts of acceptor sites of the molecule at the
    * pH range of the microspecies calculation.
    * @see #getMsDonorCounts()
    */
   public double[] getMsAcceptorCounts() {
      double[] acceptors = new double[msacceptors.length];
      for (int i = 0; i < msacceptors.length; ++i) acceptors[i] = msacceptors[i];
      return acceptors;
   }

   /**
    * Returns the counts of donor sites of the molecule at the pH
    * range of the microspecies calculation.
    * @see #getMsAcceptorCounts()
    */
   public double[] getMsDonorCounts() {
      double[] donors = new double[msdonors.length];
      for (int i = 0; i < msdonors.length; ++i) donors[i] = msdonors[i];
      return donors;
   }

   /**
    * Returns the count of acceptor sites of the <tt>i</tt>-th atom.
    * @param i the index of the atom.
    * @see #getAcceptorCount()
    * @see #getDonorCount(int)
    */
   public int getAcceptorCount(int i) {
      // Maps the display atom index to the microspecies index; -1 means the atom has no
      // counterpart. In that case -1 is returned and getResult turns it into NAN.
      i = getAtomIndex(i);
      return i == -1 ?
         -1 : interaction.getAcceptorSiteCountListOfMicrospecies()[i];
   }

   /**
    * Returns the count of donor sites of the <tt>i</tt>-th atom.
    * @param i the index of the atom.
    * @see #getDonorCount()
    * @see #getAcceptorCount(int)
    */
   public int getDonorCount(int i) {
      i = getAtomIndex(i);
      return i == -1 ?
         -1 : interaction.getDonorSiteCountListOfMicrospecies()[i];
   }

   /**
    * Returns the count of acceptor sites of the major microspecies' molecule.
    * @see #getDonorCount()
    */
   public int getAcceptorCount() {
      return interaction.getAcceptorSiteCountOfMicrospecies();
   }

   /**
    * Returns the count of donor sites of the major microspecies' molecule.
    * @see #getAcceptorCount()
    */
   public int getDonorCount() {
      return interaction.getDonorSiteCountOfMicrospecies();
   }

   /**
    * Returns the count of acceptor atoms of the major microspecies' molecule.
    * @see #getDonorAtomCount()
    */
   public int getAcceptorAtomCount() {
      return interaction.getAcceptorAtomCountOfMicrospecies();
   }

   /**
    * Returns the count of donor atoms of the major microspecies' molecule.
    * @see #getAcceptorAtomCount()
    */
   public int getDonorAtomCount() {
      return interaction.getDonorAtomCountOfMicrospecies();
   }

   public Object[] getResultTypes() {
      return types;
   }

   /**
    * Sets whether this object is used by a GUI.
    */

   protected void setGUIMode(boolean mode) {
      guimode = mode;
   }

   private Object[] getGUIResultTypes() {
      if (guitypes == null) {
         // Built from the current types, so setParameters must already have parsed "type" before
         // calling this.
         Object[] rt = getResultTypes();
         int iacc = -1;
         int idon = -1;
         for (int i = 0; i < rt.length; ++i) {
            if (rt[i].toString().equalsIgnoreCase("acc")) {
               iacc = i;
            } else if (rt[i].toString().equalsIgnoreCase("don")) {
               idon = i;
            }
         }
         // When neither "acc" nor "don" is requested, the types are used unchanged.
         if (iacc == -1 && idon == -1) {
            guitypes = rt;
         } else if (iacc == -1) { // only donor sites are calculated
            guitypes = mscalc ?
               new Object[]{"don",
                            "donsitecount",
                            "donorcount",
                            "msdon"} :
               new Object[]{"don",
                            "donsitecount",
                            "donorcount"};
         } else if (idon == -1) { // only acceptor sites are calculated
            guitypes = mscalc ?
               new Object[]{"acc",
                            "accsitecount",
                            "acceptorcount",
                            "msacc"} :
               new Object[]{"acc",
                            "accsitecount",
                            "acceptorcount"};
         } else {
            // Both atom types are merged into "accdon" so each atom gets a single label; the order
            // of the count columns is fixed here.
            guitypes = mscalc ?
               new Object[]{"accdon",
                            "donsitecount",
                            "donorcount",
                            "msdon",
                            "accsitecount",
                            "acceptorcount",
                            "msacc"} :
               new Object[]{"accdon",
                            "donsitecount",
                            "donorcount",
                            "accsitecount",
                            "acceptorcount"};
         }
      }
      return guitypes;
   }

   public int getResultDomain(Object type) {
      String name = type.toString().toLowerCase();
      // Domain 2 covers whole-molecule and pH-scan results; domain 1 covers per-atom results.
      if (name.startsWith("ms") || name.endsWith("count"))
         return MOLECULE;
      // acc, don, accdon: atom results
      return ATOM;
   }

   public int getResultCount(Object type) {
      String name = type.toString().toLowerCase();
      if (name.equals("acc") || name.equals("don") ||
          name.equals("accdon"))
         // if it is an atom property, then listed for each atom.
         return getAtomCount();
      // In any other case it is related to the whole molecule.
      return 1;
   }

   public Object getResult(Object type, int i) throws PluginException {

      String name = type.toString().toLowerCase();

      if (name.equals("msacc")) { // array
         // Row 0 holds the pH values and row 1 the counts. isNegligibleResult and the output class
         // read row 1.
         return new double[][]{getpHs(), getMsAcceptorCounts()};
      }

      if (name.equals("msdon")) { // array
         return new double[][]{getpHs(), getMsDonorCounts()};
      }

      if (name.equals("accsitecount")) { // integer
         return new Integer(getAcceptorCount());
      }

      if (name.equals("donsitecount")) { // integer
         return new Integer(getDonorCount());
      }

      if (name.equals("acceptorcount")) { // integer
         return new Integer(getAcceptorAtomCount());
      }

      if (name.equals("donorcount")) { // integer
         return new Integer(getDonorAtomCount());
      }

      if (name.equals("acc")) { // integer
         int acc = getAcceptorCount(i);
         if (acc == -1)
            return NAN;
         return new Integer(acc);
      }

      if (name.equals("don")) { // integer
         int don = getDonorCount(i);
         if (don == -1)
            return NAN;
         return new Integer(don);
      }

      if (name.equals("accdon")) { // integer

         int acc = getAcceptorCount(i);
         int don = getDonorCount(i);
         // NAN is returned only when both lookups fail. If only one is -1, max picks the other
         // count.
         if (acc == -1 && don == -1)
            return NAN;
         return new Integer(Math.max(acc, don));
      }

      throw new PluginException("Unknown type: " + type);
   }

   public String getResultAsString(Object type, int i, Object result) throws PluginException {

      if (result instanceof Double) { //format double value
         return format(((Double) result).doubleValue());
      }

      if (result instanceof Integer) { //result is a number, return it as a String
         return String.valueOf(((Integer) result).intValue());
      }

      if (result instanceof double[][]) { //display array in a table
         return format((double[][]) result, 3);
      }

      throw new PluginException("Result is not a double[][] or a numerical object: " + result);
   }

   public int getResultAsRGB(Object type, int i, Object result) throws PluginException {

      if (type.toString().toLowerCase().indexOf("acc") != -1) {
         return 0xff0000; // red
      } else {
         return 0x0000ff; // blue
      }
   }

   public long getResultsAsRGB(Object type, int i, Object result) throws PluginException {

      long rgb = 0;
      // An atom that is both acceptor and donor is given a two-colour value packed into a long,
      // with the dominant role's colour placed in the higher bits. Single-role atoms use 0xff
      // (blue) for donors and 0xff0000 (red) for acceptors.
      if (type.toString().toLowerCase().equals("accdon")) {
         // getAcceptorCount and getDonorCount map indexes themselves, so they are given the display
         // index i. The same applies in getResultsAsString.
         int index = getAtomIndex(i);
         if (index == -1)
            return rgb;
         int acc = getAcceptorCount(i);
         int don = getDonorCount(i);
         if (acc == 0 && don == 0) {
            return rgb;
         } else if (acc == 0) {
            rgb = 0xff;
         } else if (don == 0) {
            rgb = 0x00ff0000;
         } else {
            rgb = (acc > don) ? 0xff00ff0000L : 0xff0000000000ffL;
         }
      } else {
         rgb = getResultAsRGB(type, i, result);
      }
      return rgb;
   }

   public String getResultsAsString(Object type, int i, Object result) throws PluginException {

      String resultString = type.toString().toLowerCase();

      if (resultString.equals("accdon")) {

         String retVal = "";

         int index = getAtomIndex(i);
         if (index == -1) {
            return retVal;
         }

         int acc = getAcceptorCount(i);
         int don = getDonorCount(i);

         if (acc == 0 && don == 0) {
            return retVal;
         } else if (acc == 0) {
            retVal = DONOR_SIGN;
         } else if (don == 0) {
            retVal = ACCEPTOR_SIGN;
         } else {
            // On a tie the donor sign comes first, matching the donor-colour branch of
            // getResultsAsRGB.
            retVal = (acc > don) ? (ACCEPTOR_SIGN + "|" + DONOR_SIGN) : (DONOR_SIGN + "|" + ACCEPTOR_SIGN);
         }
         return retVal;
      }

      if (resultString.equals("acc") && result instanceof Integer)
         return ((Integer) result).intValue() == 0 ? "" : ACCEPTOR_SIGN;

      if (resultString.equals("don") && result instanceof Integer)
         return ((Integer) result).intValue() == 0 ? "" : DONOR_SIGN;

      // double[][] to string
      return getResultAsString(type, i, result);
   }


   public String getTypeString(Object type) {

      String resultString = type.toString().toLowerCase();

      if (resultString.equals("accsitecount")) {
         return "Acceptor sites";
      }

      if (resultString.equals("acceptorcount")) {
         return "Acceptor count";
      }

      if (resultString.equals("msacc")) {
         return "Acc";
      }

      if (resultString.equals("donsitecount")) {
         return "Donor sites";
      }

      if (resultString.equals("donorcount")) {
         return "Donor count";
      }

      if (resultString.equals("msdon")) {
         return "Don";
      }

      return "H bond donor/acceptor sites";
   }

   public boolean isNegligibleResult(Object type, int i, Object result) throws PluginException {

      // Only pH-scan results can be negligible. They count as negligible when every count is below
      // EPSILON (0.1).
      if (!type.toString().toLowerCase().startsWith("ms")) {
         return false;
      }

      if (result instanceof double[][]) { // microspecies acceptor/donor array
         double[] counts = ((double[][]) result)[1];

         for (int ii = 0; ii < counts.length; ii++) {
            if (counts[ii] >= EPSILON) {
               return false;
            }
         }
      } else {
         throw new PluginException("Result is not a double[][] object: " + result);
      }

      return true;
   }

   public Molecule getResultMolecule() throws PluginException {

      Molecule rmol = getDisplayMolecule();

      for (int iType = 0; iType < types.length; iType++) {
         Object type = types[iType];

         if (getResultDomain(type) == ATOM) { // atom results
            // Labels are written onto the display molecule, which is assumed to match the atom
            // indexing used by getResult.
            for (int i = rmol.getAtomCount() - 1; i >= 0; i--) {
               Object result = getResult(type, i);

               String labelText = getResultsAsString(type, i, result);
               long rgbc = getResultsAsRGB(type, i, result);

               rmol.getAtom(i).setExtraLabel(labelText);
               rmol.getAtom(i).setExtraLabelColor(rgbc);
            }
         } else if (!type.toString().toLowerCase().startsWith("ms")) {
            rmol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
         }
      }
      return rmol;
   }

}
