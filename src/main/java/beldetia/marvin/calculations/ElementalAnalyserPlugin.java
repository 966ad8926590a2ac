package beldetia.marvin.calculations;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This is a calculator plugin for the elemental analysis calculations.<p>
 * Sets the default type to 'mass, exact mass, formula, composition'.
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {
  /**
   * Names accepted by checkType; getResult and getTypeString must recognize each of them.
   */
  private static String TYPE_AR[] = {"mass", "exactmass", "formula",
                                     "isotopeformula", "dotdisconnectedformula",
                                     "dotdisconnectedisotopeformula",
                                     "composition", "isotopecomposition",
                                     "atomcount"};

  /**
   * Result types shown when no "type" parameter is given; setParameters replaces the whole array,
   * not individual entries.
   */
  private Object type[]={"mass", "exactmass", "formula", "composition"};
  private ElementalAnalyser elemanal;
  private int precision=-1;
  private int atno=-1;
  private int massno=-1;
  private boolean symbolD=true;
  private boolean single=false;

  
  //////////////////////////////// CONSTRUCTOR, INIT ////////////////////////////////   
  
  
  public ElementalAnalyserPlugin() {
    super();
    elemanal=new ElementalAnalyser();
  }


  /**
   * Prepares the given molecule for the calculation.
   * @param ms molecule structure (MCE, Molfile,...)
   * @throws IllegalArgumentException if the molecule structure is invalid
   */
  public void setMolecule(String ms) throws IllegalArgumentException {
    elemanal.setMolecule(ms);
  }


  public String getProductName() {
    return "Free Plugin";
  }

  
  //////////////////////////// CALCULATING ////////////////////////////////////////
  
  
  /**
   * Sets the calculation parameters. (Preparing for the calculation).
   * <p>parameters:<br>
   * <table>
   * <tr><td><code>type</code></td><td>types of the calculation results
   * separated by comma (<i>mass</i>, <i>exactmass</i>, <i>formula</i>,
   * <i>isotopeformula</i>, <i>dotdisconnectedformula</i>,
   * <i>dotdisconnectedisotopeformula</i>, <i>composition</i>,
   * <i>isotopecomposition</i>, <i>atomcount</i>)</td></tr>
   * <tr><td><code>precision</code></td><td>number of digits after the decimal
   * point in <i>mass</i> and <i>composition</i></td></tr>
   * <tr><td><code>z</code></td><td>atomic number for <i>atomcount</i>
   * calculation</td></tr>
   * <tr><td><code>m</code></td><td>mass number for <i>atomcount</i>
   * calculation</td></tr>
   * </table>
   */
  public void setParameters(Properties param) throws PluginException {
    single="true".equalsIgnoreCase(param.getProperty("single"));
    // Reset on every call so that values from an earlier parameter set do not leak into this one
    // when a key is absent.
    precision=-1;
    atno=-1;
    massno=-1;
    String s=param.getProperty("type");
    if (s!=null) {
      StringTokenizer st=new StringTokenizer(s,",");
      type=new Object[st.countTokens()];
      // The loop runs on hasMoreTokens rather than the array length; both agree because
      // countTokens was taken before any token was read. Tokens are not trimmed, so "mass,
      // formula" yields " formula", which is passed to checkType as it stands.
      for (int i=0; st.hasMoreTokens(); i++) {
        s=st.nextToken();
        // "exact mass" is the only spaced alias normalized here; the other spaced aliases are
        // accepted only later, by getResult and getResultAsString.
        if (s.equalsIgnoreCase("exact mass")) {
          s="exactmass";
        }
        checkType(s,TYPE_AR);
        type[i]=s;
      }
    }
    s=param.getProperty("precision");
    if (s!=null) {
      precision=Integer.parseInt(s);
    }
    // Called even when s is null, so the double precision is reset along with the precision field.
    setDoublePrecision(s);
    s=param.getProperty("z");
    if (s!=null) {
      atno=Integer.parseInt(s);
    }
    // Applied after "z", so "atno" wins when both keys are given; "massno" likewise overrides "m".
    s=param.getProperty("atno");
    if (s!=null) {
      atno=Integer.parseInt(s);
    }
    s=param.getProperty("m");
    if (s!=null) {
      massno=Integer.parseInt(s);
    }
    s=param.getProperty("massno");
    if (s!=null) {
      massno=Integer.parseInt(s);
    }
    // symbolD defaults to true when neither spelling is given; if either key is present, true
    // results only when some present key equals "true", ignoring case.
    symbolD=(param.getProperty("symbolD")==null
             && param.getProperty("symbold")==null)
             || (param.getProperty("symbolD")!=null
                 && "true".equalsIgnoreCase(param.getProperty("symbolD")))
             || (param.getProperty("symbold")!=null
                 && "true".equalsIgnoreCase(param.getProperty("symbold")));
  }

  
  /**
   * Returns true if the calculator works on individual fragments of the
   * molecule or false if the molecule is handled as an entire entity.
   * @return false if the <code>single</code> parameter is set to true,
   *   true otherwise
   */
  public boolean handlesMultiFragmentMolecules() {
    // With single set, each fragment is handled on its own instead of the whole molecule.
    return !single;
  }


  /**
   * Checks whether the calculation can be performed or not. The input molecule
   * must be an ordinary molecule (not a query molecule, not a reaction) without
   * pseudo atoms, SRU S-groups and R-groups.
   */
  public void checkMolecule(Molecule mol1) throws PluginException {
    // The checks run in this order, so a molecule with several problems reports only the first one
    // found.
    if (mol1.isQuery()) {
      throw new PluginException(getQueryMoleculeErrorMessage(mol1));
    }
    if (containsPseudoAtom(mol1)) {
      throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
    }
    if (containsSRUSgroup(mol1)) {
      throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
    }
    if (mol1.isReaction()) {
      throw new PluginException("Calculation result is not defined for reactions.");
    }
    if (isRgrouped(mol1)) {
      throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }
  }
  
  
  protected void setInputMolecule(Molecule mol) throws PluginException {
    elemanal.setMolecule(mol);
  }
  
  
  /**
   * Calculates the molmass (mass is the default type).
   */
  public double getMass() {
    return elemanal.mass();
  }
  
  
  /**
   * Calculates the exact mass (monoisotopic mass).
   */
  public double getExactMass() {
    return elemanal.exactMass();
  }
  
  
  public String getFormula() {
    return elemanal.formula();
  }
  
  
  /**
   * Returns isotope formula.
   */
  public String getIsotopeFormula() {
    return elemanal.isotopeFormula();
  }
  
  
  /**
   * Returns isotope formula, with symbol D if b is true.
   */
  public String getIsotopeFormula(boolean b) {
    return elemanal.isotopeFormula(b);
  }
  
  
  public String getDotDisconnectedFormula() {
    return elemanal.dotDisconnectedFormula();
  }
  
  
  /**
   * Returns dot-disconnected isotope formula.
   */
  public String getDotDisconnectedIsotopeFormula() {
    return elemanal.dotDisconnectedIsotopeFormula();
  }
  
  
  /**
   * Returns dot-disconnected isotope formula, with symbol D if b is true.
   */
  public String getDotDisconnectedIsotopeFormula(boolean b) {
    return elemanal.dotDisconnectedIsotopeFormula(b);
  }
  
  
  public String getComposition() {
    // Two decimals are used unless a non-negative precision was set; -1 marks it as unset.
    int prec=2;
    if (precision>=0) {
      prec=precision;
    }
    return elemanal.composition(prec);
  }
  
  
  public String getIsotopeComposition() {
    int prec=2;
    if (precision>=0) {
      prec=precision;
    }
    return elemanal.isotopeComposition(prec);
  }
  
  
  public String getIsotopeComposition(boolean b) {
    int prec=2;
    if (precision>=0) {
      prec=precision;
    }
    return elemanal.isotopeComposition(prec,b);
  }
  
  
  /**
   * Returns the number of the atoms of the molecule.
   */
  public int getAllAtomCount() {
    return elemanal.atomCount();
  }
  
  
  /**
   * Returns the number of the atoms (with the given atomic number) of the molecule.
   */
  public int getAtomCount(int atno1) {
    return elemanal.atomCount(atno1);
  }
  
  
  /**
   * Returns the number of the atoms (with the given atomic number and mass number) of the molecule.
   */
  public int getAtomCount(int atno1, int massno1) {
    return elemanal.atomCount(atno1,massno1);
  }
  
  
  /**
  * Returns the object representation of the calculation result, which type is
  * Double in case of mass and exact mass, String in case of formula and
  * composition calculations. Returns Integer in case of the atom count
  * calculation.<br>
  * @param o the requested result type
  * @param value this argument is not used
  * @exception PluginException if the calculator cannot handle the given
  *   result type
  */
  public Object getResult(Object o, int value) throws PluginException {
    // Matching ignores case, and the spaced forms are also accepted, so callers may pass
    // display-style names.
    String type=o.toString();
    if (type.equalsIgnoreCase("mass")) {
      return new Double(getMass());
    }
    if (type.equalsIgnoreCase("exactmass")) {
      return new Double(getExactMass());
    }
    if (type.equalsIgnoreCase("formula")) {
      return getFormula();
    }                   
    if (type.equalsIgnoreCase("isotopeformula")
        || type.equalsIgnoreCase("isotope formula")) {
      return getIsotopeFormula(symbolD);
    }
    if (type.equalsIgnoreCase("dotdisconnectedformula")
        || type.equalsIgnoreCase("dot-disconnected formula")) {
      return getDotDisconnectedFormula();
    }
    if (type.equalsIgnoreCase("dotdisconnectedisotopeformula")
        || type.equalsIgnoreCase("dot-disconnected isotope formula")) {
      return getDotDisconnectedIsotopeFormula(symbolD);
    }
    if (type.equalsIgnoreCase("composition")) {
      return getComposition();
    }                   
    if (type.equalsIgnoreCase("isotopecomposition")
        || type.equalsIgnoreCase("isotope composition")) {
      return getIsotopeComposition(symbolD);
    }
    if (type.equalsIgnoreCase("atomcount")|| type.equalsIgnoreCase("atom count")) {
      // A negative atomic number counts all atoms; the mass number is used only together with an
      // atomic number.
      if (atno<0) {
        return new Integer(getAllAtomCount());
      }
      if (massno>=0) {
        return new Integer(getAtomCount(atno,massno));
      }
      return new Integer(getAtomCount(atno));
    }                   
    
    // Reached for any name not matched above, including tokens with surrounding spaces.
    throw new PluginException("Unknown type: "+o);
  }
  
  
  /**
  * Returns the atom count of the molecule. The argument contains the atomic
  * number and the mass number in the form of Z or Z.M; without arguments
  * all atoms are counted.<br>
  * @param type1 this argument is not used
  * @param args typed in textfields, contains the atomic number (Z) and
  *   the mass number (M) in the form of Z or Z.M
  * @exception PluginException if the argument string is invalid
  */
  public Object getResult(Object type1, String args) throws PluginException {
    int z=-1;
    int m=-1;
    if (args!=null) {
      try {
        int dotpos=args.indexOf(".");
        if (dotpos!=-1) {
          // For "6.13" this gives z=6 and m=13; a string such as "6." or ".13" fails parsing and
          // is reported as an invalid argument.
          m=Integer.parseInt(args.substring(dotpos+1));
          z=Integer.parseInt(args.substring(0,dotpos));
        }
        else {
          z=Integer.parseInt(args);
        }
      }
      catch (NumberFormatException e) {
        throw new PluginException("Argument string is invalid: "+args);
      }
    }
    // Unlike getResult(Object,int), zero is treated like a missing value here, so "0" counts all
    // atoms and "6.0" counts all carbons.
    if (z>0) {
      if (m>0) {
        return new Integer(elemanal.atomCount(z,m));
      }
      return new Integer(elemanal.atomCount(z));
    }
    return new Integer(elemanal.atomCount());
  }
    
  
  /**
   * Returns the string representation of the calculation result (good for
   * displaying).
   * Different algorithm is used in the case of mass and exact mass calculations.
   * @param o the requested result type
   * @param res the calculation result
   */
  public String getResultAsString(Object o, int value, Object res) 
                                                        throws PluginException {
    String type=o.toString();
    if (type.equalsIgnoreCase("mass")) {
      int massprec=-1;
      // With no user precision, the precision reported by the analyser for this molecule is used;
      // an explicit precision was already set in setParameters.
      if (precision==-1) {
        massprec=elemanal.massPrecision();
        setDoublePrecision(massprec,true);
      }
      String s=format(((Double)res).doubleValue());
      // massprec keeps its -1 when a user precision is set, so the trailing space is added only
      // for an automatic precision of 3.
      if (massprec==3) {
        s=s+" ";
      }
      return s;
    } 
    else if (type.equalsIgnoreCase("exactmass") 
             || type.equalsIgnoreCase("exact mass")) {
      if (precision==-1) {
        setDoublePrecision(elemanal.exactMassPrecision(),true);
      }
      return format(((Double)res).doubleValue());
    }
    return res.toString();
  }
  
  
  public int getResultCount(Object type) {
    return 1;
  }
  
  
  /**
  * Returns the domain of the calculation result. The immediate domain is the
  * molecule itself.
  * @param type this argument is not used
  */
  public int getResultDomain(Object type) {
    // Result domain code stands for the molecule as a whole; getResultCount returns 1 so each type
    // has a single value.
    return MOLECULE;
  }
  
  
  /**
  * Returns the result types that can be used as parameter for the
  * getResult(type,i) function.<br>
  * By default it returns a list of enabled result types, but it can be changed
  * in the parameters.
  */
  public Object[] getResultTypes() {
    return type;
  }
  
  
  /**
  * Return the stringvalue of the type.
  * @param o the requested result type
  */
  public String getTypeString(Object o) {
    // Lower-cased first so lookup is case-insensitive; unknown types are returned in lower case.
    String type=o.toString().toLowerCase();
    if (type.equals("mass")) {
      return "Mass";
    }
    if (type.equals("exactmass")) {
      return "Exact mass";
    }
    if (type.equals("formula")) {
      return "Formula";
    }
    if (type.equals("isotopeformula")) {
      return "Isotope formula";
    }
    if (type.equals("dotdisconnectedformula")) {
      return "Dot-disconnected formula";
    }
    if (type.equals("dotdisconnectedisotopeformula")) {
      return "Dot-disconnected isotope formula";
    }
    if (type.equals("composition")) {
      return "Composition";
    }
    if (type.equals("isotopecomposition")) {
      return "Isotope composition";
    }
    if (type.equals("atomcount")) {
      String s="Atom count";
      // MolAtom.symbolOf is called only when an atomic number has been set.
      if (atno!=-1) {
        s=s+" ("+MolAtom.symbolOf(atno)+")";
      }
      if (massno!=-1) {
        s=s+" (m="+massno+")";
      }
      return s;
    }
    return type;
  }
  
  
  /**
   * Calculation is executed immediately, 
   * this function does not calculate anything, it is only implemented to comply with the interface.
   * @return true
   */
  public boolean run() throws PluginException {
    return true;
  }
  
  
  /**
  * Returns the display molecule with each result type stored as a property.
  * @exception PluginException if the calculator cannot handle the given
  *   result type
  */
  public Molecule getResultMolecule() throws PluginException{
    // Every type in the current result list is computed and stored as a property named by its type
    // string; an unknown type aborts with PluginException.
    Molecule m=getDisplayMolecule();
    for (int i=0; i<type.length; i++) {
      Object t=type[i];
      m.setProperty(t.toString(), getResultAsString(t, 0, getResult(t,0)));
    }
    return m;
  }


  public void standardize(Molecule mol) {
    ;
  }

}
