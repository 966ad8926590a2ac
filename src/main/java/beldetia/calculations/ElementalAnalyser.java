package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Smolecule;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/> This class provides a collection of methods to calculate elemental
 * composition and mass information for molecules. <p/> <p/> Methods to
 * calculate molecular formula, monoisotopic mass and composition are provided.
 * <p/>
 */
public class ElementalAnalyser {

   private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();


   private static final String REGEX_FORMULA = "((((\\[[1-9][0-9]*[A-Z][a-z]\\]" +
                                               ")|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z" +
                                               "][a-z])|([A-Z]))([1-9][0-9]*)*)+)" +
                                               "((\\.(((\\[[1-9][0-9]*[A-Z][a-z]" +
                                               "\\])|(\\[[1-9][0-9]*[A-Z]\\])|([" +
                                               "A-Z][a-z])|([A-Z]))([1-9][0-9]*)*" +
                                               ")*)*)";


   private static final String REGEX_FORMULA_ELEMENT = "((\\[[1-9][0-9]*[A-Z][a-z" +
                                                       "]\\])|(\\[[1-9][0-9]*[A-Z]" +
                                                       "\\])|([A-Z][a-z])|([A-Z]))" +
                                                       "([1-9][0-9]*)*";


   private static final String REGEX_ELEMENT_SYMBOL = "([A-Z][a-z])|([A-Z])";


   private static final String REGEX_MASSNO = "((?<=\\[)[1-9][0-9]*)";


   private static final String REGEX_POSITIVE_INTEGER_AT_END = "([1-9][0-9]*)$";

   private int[] atno;
   private int[] massno;
   private int[] count;
   private int length = -1;
   private Smolecule mol;
   private boolean hasCarbon = false;
   private boolean sorted = false;
   private boolean initialized = false;
   private boolean[] filter;
   private String inputFormula;

   private Pattern formulaPattern = null;
   private Pattern formulaElementPattern = null;
   private Pattern elementSymbolPattern = null;
   private Pattern massNoPattern = null;
   private Pattern countPattern = null;


   ///////////////////////////////////////
   // initializing private methods
   ///////////////////////////////////////

   /**
    * count the atoms in the provided molecule
    */
   private void initialize() {
      int atomCount = mol.getAtomCount();
      boolean filtering = (filter != null);

      // Arrays get one slot more than the atom count so the implicit-hydrogen entry still fits
      // when every atom is a distinct element and isotope. They are reused when large enough;
      // length == -1 means they were never allocated.
      if (length == -1 || atno == null || atno.length < atomCount + 1) {
         atno = new int[atomCount + 1];
         massno = new int[atomCount + 1];
         count = new int[atomCount + 1];
      }
      // Resetting length discards the previous contents, so storeAtom starts a fresh tally even
      // when the old arrays are reused.
      length = 0;
      int hCount = 0;
      hasCarbon = false;
      // count the atoms
      for (int i = 0; i < atomCount; i++) {
         // A filter entry of false excludes that atom; dotFormula uses this to analyse one
         // fragment at a time.
         if (filtering && !filter[i]) {
            continue;
         }
         int type = mol.getAtomType(i);
         // Atom types outside 1..ELEMENT_COUNT-1 are skipped, so they add nothing to counts, mass
         // or formula.
         if (type <= 0 || type >= ELEMENT_COUNT) {
            continue;
         }
         storeAtom(type, mol.getMassno(i), 1);
         // Implicit hydrogens are summed over the kept atoms and stored once after the loop as
         // hydrogen with mass number 0.
         hCount += mol.getImplicitHcount(i);
         // carbon
         if (type == 6) {
            hasCarbon = true;
         }
      }
      // store implicit hydrogens
      if (hCount > 0) {
         // Mass number 0 makes these hydrogens merge with any explicit hydrogen atoms that also
         // have no isotope set.
         storeAtom(1, 0, hCount);
      }
      // Any earlier ordering is void after recounting, so formula and composition must sort again.
      sorted = false;
      initialized = true;
   }

   /**
    * Parses the input formula and fills the atomic number, mass number and
    * count arrays from its element tokens.
    *
    * @return true if the formula is valid and contains at least one element
    */
   private boolean initializeFromFormula() {
      if (inputFormula == null) {
         return false;
      }

      initializeRegexPatterns();

      // The whole string must match the formula grammar: bracketed isotopes such as [13C], plain
      // symbols, optional counts, and dot-separated parts. A zero count or a leading zero never
      // matches.
      if (!formulaPattern.matcher(inputFormula).matches()) {
         return false;
      }

      // matching atom symbols in the formula
      Matcher matcher = formulaElementPattern.matcher(inputFormula);
      ArrayList<String> formulaElements = new ArrayList<String>();
      while (matcher.find()) {
         formulaElements.add(matcher.group());
      }

      // The arrays are sized to the token count; dots only separate tokens, so all
      // fragments fall into one list. The same element written twice is merged by storeAtom.
      atno = new int[formulaElements.size()];
      massno = new int[formulaElements.size()];
      count = new int[formulaElements.size()];
      length = 0;
      hasCarbon = false;
      sorted = false;
      for (int i = 0; i < formulaElements.size(); i++) {
         String str = formulaElements.get(i);
         Matcher elementSymbolMatcher = elementSymbolPattern.matcher(str);
         Matcher massNoMatcher = this.massNoPattern.matcher(str);
         Matcher countMatcher = this.countPattern.matcher(str);
         int atno0 = 0;
         // storing atomic number
         if (elementSymbolMatcher.find()) {
            atno0 = PeriodicSystem.getAtomicNumber(elementSymbolMatcher.group());
            // An unknown symbol clears the arrays, so a rejected formula leaves no partial data
            // behind.
            if (atno0 == -1) {
               atno = null;
               massno = null;
               count = null;
               initialized = false;
               return false;
            }
         }
         if (atno0 == 6) {
            hasCarbon = true;
         }
         // storing massno
         int massno0 = (massNoMatcher.find()) ? Integer.parseInt(massNoMatcher.group()) : 0;
         // storing count
         storeAtom(atno0, massno0, countMatcher.find() ? Integer.parseInt(countMatcher.group()) : 1);
      }
      // An empty token list makes the formula invalid; setMolecule(String) then throws.
      return (length > 0);
   }

   private void initializeRegexPatterns() {
      // The patterns are compiled lazily once per instance and reused for each later formula.
      if (this.formulaPattern == null) {
         formulaPattern = Pattern.compile(REGEX_FORMULA);
         formulaElementPattern = Pattern.compile(REGEX_FORMULA_ELEMENT);
         elementSymbolPattern = Pattern.compile(REGEX_ELEMENT_SYMBOL);
         massNoPattern = Pattern.compile(REGEX_MASSNO);
         countPattern = Pattern.compile(REGEX_POSITIVE_INTEGER_AT_END);
      }
   }


   /////////////////////////////////////
   // helper private methods
   /////////////////////////////////////

   /**
    * find an atom
    */
   private int indexOf(int atno0, int massno0) {
      for (int i = 0; i < length; i++) {
         if (atno[i] == atno0 && massno[i] == massno0) {
            return i;
         }
      }
      return -1;
   }

   /**
    * count one atom
    */
   private void storeAtom(int atno0, int massno0, int inc) {
      // Entries are keyed by atomic number and mass number together, so isotopes of one element
      // stay in separate entries.
      int index = indexOf(atno0, massno0);
      if (index == -1) {
         // storeAtom relies on the arrays already having room; initialize sizes them to atom count
         // + 1.
         index = length++;
         atno[index] = atno0;
         massno[index] = massno0;
         count[index] = 0;
      }
      count[index] += inc;
   }

   /**
    * Sort the arrays by element symbol and mass number. Carbon and hydrogen have
    * priority in the order.
    */
   private void sort() {
      if (length > 1) {
         quickSort(0, length - 1);
      }
      sorted = true;
   }

   /**
    * helper method to compare two atom instances
    */
   private int compare(int index1, int index2) {
      // Entries of the same element are ordered by ascending mass number, so 0 (no isotope set)
      // comes first.
      if (atno[index1] == atno[index2]) {
         return massno[index1] - massno[index2];
      }
      // carbon first, then hydrogen
      if (hasCarbon) {
         if (atno[index1] == 6) {
            return -1;
         }
         if (atno[index2] == 6) {
            return 1;
         }
         if (atno[index1] == 1) {
            return atno[index2] == 6 ? 1 : -1;
         }
         if (atno[index2] == 1) {
            return atno[index1] == 6 ? -1 : 1;
         }
      }
      String e1 = PeriodicSystem.getSymbol(atno[index1]);
      String e2 = PeriodicSystem.getSymbol(atno[index2]);

      return e1.compareTo(e2);
   }

   /**
    * helper method
    */
   private void swap(int i, int j) {
      int l1j = atno[i];
      atno[i] = atno[j];
      atno[j] = l1j;

      l1j = massno[i];
      massno[i] = massno[j];
      massno[j] = l1j;

      l1j = count[i];
      count[i] = count[j];
      count[j] = l1j;
   }


   ////////////////////////////////////
   // sorting methods (quick sort algorithm)
   ////////////////////////////////////
   private void quickSort(int left, int right) {
      int index;

      if (left >= right) {
         return;
      }
      // The middle element is moved to the left and used as pivot, which avoids the worst case on
      // input that is already sorted.
      swap(left, (left + right) / 2);
      index = left;
      for (int i = left + 1; i <= right; ++i) {
         // Elements smaller than the pivot are moved into the left block ending at index. The
         // self-swap is skipped when that element is already in place.
         if (compare(left, i) > 0) {
            if ((index + 1) == i) {
               ++index;
            } else {
               swap(++index, i);
            }
         }
      }
      if (left != index) {
         swap(left, index);
      }
      quickSort(left, index - 1);
      quickSort(index + 1, right);
   }


   //////////////////////////////////////
   // certain precision rounding function
   //////////////////////////////////////

   /**
    * Round to certain scale
    */
   private double round(double val, int p) {
      // Decimal rounding to p places, for example val 18.01528 with p 3 gives round(18015.28)/1000
      // = 18.015.
      double x = Math.pow(10, p);
      return (double) Math.round(val * x) / x;
   }


   ////////////////////////////
   // set Molecule and filter
   ////////////////////////////

   /**
    * Get the internal molecule representation (Smolecule)
    */
   public Smolecule getSmolecule() {
      return mol;
   }

   /**
    * Set molecule as a molecular formula string. Elements may carry a mass
    * number in brackets and fragments may be separated by dots.
    *
    * @param molString molecular formula
    * @throws IllegalArgumentException if the formula is invalid
    */
   public void setMolecule(String molString) throws IllegalArgumentException {
      // Clears any molecule and filter first, so later calls work only from the formula.
      setMolecule(null, null);
      inputFormula = molString;

      // mol stays null after this, so dotFormula takes the formula path and initialize(), which
      // reads mol, is never reached while initialized is true.
      initialized = initializeFromFormula();

      if (!initialized) {
         throw new IllegalArgumentException(
                 "Invalid formula: " + inputFormula);
      }
   }

   /**
    * Set molecule
    */
   public void setMolecule(MoleculeGraph mol) {
      if (mol.isMolecule()) {
         Molecule m = (Molecule) mol;
         // S-groups are expanded on a clone so their atoms are counted, and the caller's molecule
         // is left unchanged.
         if (m.getSgroupCount() > 0) {
            Molecule m2 = m.cloneMolecule();
            m2.ungroupSgroups();
            mol = m2;
         }
      }
      setMolecule(mol.smol(), null);
   }

   /**
    * Set molecule
    */
   public void setMolecule(Smolecule mol) {
      setMolecule(mol, null);
   }

   private void setMolecule(Smolecule mol, boolean[] filter) {
      this.mol = mol;
      this.filter = filter;
      // Counting is deferred until the first query reads the new molecule.
      initialized = false;
      inputFormula = null;
   }


   /////////////////////////////
   // Methods for atom counting
   /////////////////////////////

   /**
    * Get the number of atoms in the molecule (including all implicit, explicit
    * hydrogens).
    *
    * @return atom count
    * @see #formula
    */
   public int atomCount() {
      if (!initialized) {
         initialize();
      }

      int sum = 0;
      for (int i = 0; i < length; ++i) {
         sum += count[i];
      }
      return sum;
   }

   /**
    * Get the number of atoms of a specified element in the molecule.
    */
   public int atomCount(int atno0) {
      if (!initialized) {
         initialize();
      }
      int sum = 0;
      for (int i = 0; i < length; ++i) {
         if (atno[i] == atno0) {
            sum += count[i];
         }
      }
      return sum;
   }

   /**
    * Get the number of atoms of a specified element with a specified mass
    * number in the molecule.
    */
   public int atomCount(int atno0, int massno0) {
      if (!initialized) {
         initialize();
      }
      int index = indexOf(atno0, massno0);
      if (index >= 0) {
         return count[index];
      } else {
         return 0;
      }
   }


   ///////////////////
   // Mass calculation
   ///////////////////

   /**
    * Get the mass of the molecule. A table of average atomic mass (Atomic
    * weight) is internally stored and used for calculation.
    *
    * @return average mass
    * @see PeriodicSystem
    * @see #exactMass
    */
   public double mass() {
      if (!initialized) {
         initialize();
      }

      double mass0 = 0.0;
      for (int i = 0; i < length; i++) {
         mass0 +=
                 PeriodicSystem.getMass(atno[i],
                         massno[i]) * count[i];
      }
      // The sum is rounded to the coarsest precision among all entries, because the result cannot
      // be more exact than its least exact mass.
      return round(mass0, massPrecision());
   }

   /**
    * Get the precision of the calculas result
    */
   public int massPrecision() {
      if (!initialized) {
         initialize();
      }
      int precision = 0;

      // An empty molecule gives precision 0.
      if (length > 0) {
         precision = PeriodicSystem.getMassPrecision(atno[0], massno[0]);
      }

      for (int i = 1; i < length; ++i) {
         if (precision > PeriodicSystem.getMassPrecision(atno[i], massno[i])) {
            precision = PeriodicSystem.getMassPrecision(atno[i], massno[i]);
         }
      }

      return precision;
   }

   /**
    * Get the exact mass of the molecule. The mass of the most frequent isotopes
    * are used. <br> Note: when there is an isotope type specified for any of
    * the atoms, then that isotope is used in the exact mass calculation.
    *
    * @return monoisotopic mass
    * @see PeriodicSystem
    * @see #mass
    **/
   public double exactMass() {
      if (!initialized) {
         initialize();
      }

      double mass0 = 0.0;
      for (int i = 0; i < length; ++i) {
         int massNo;
         if (massno[i] > 0) {
            massNo = massno[i];
         } else {
            massNo = PeriodicSystem.getMostFrequentNaturalIsotope(
                    atno[i]);
            // When an element has no natural isotope, mass number 0 is used.
            if (massNo == -1) {
               massNo = 0;
            }
         }
         mass0 += PeriodicSystem.getMass(atno[i], massNo) * count[i];
      }
      return round(mass0, exactMassPrecision());
   }

   /**
    * Get the precision of the exact mass result
    */
   public int exactMassPrecision() {
      if (!initialized) {
         initialize();
      }

      int precision = 0;

      if (length > 0) {
         int massNo;
         // Uses the same mass number choice as exactMass, so the precision matches the masses
         // actually summed.
         massNo =
                 (massno[0] ==
                 0) ? PeriodicSystem.getMostFrequentNaturalIsotope(
                         atno[0]) : massno[0];
         precision = PeriodicSystem.getMassPrecision(atno[0], massNo);
         for (int i = 1; i < length; ++i) {
            massNo =
                    (massno[i] ==
                    0) ? PeriodicSystem.getMostFrequentNaturalIsotope(
                            atno[i]) : massno[i];
            if (precision > PeriodicSystem.getMassPrecision(atno[i], massNo)) {
               precision = PeriodicSystem.getMassPrecision(atno[i], massNo);
            }
         }
      }

      return precision;
   }


   ////////////////////////
   // Formula calculations
   ////////////////////////

   /**
    * Get the molecular formula of the molecule, which reports what kinds of
    * atoms with the number of the atoms are included in the molecule. Hydrogen
    * atoms in total are counted as well. Isotopes of the same element are
    * reported together.
    *
    * @return molecular formula
    * @see #isotopeFormula
    * @see #dotDisconnectedIsotopeFormula
    * @see #dotDisconnectedFormula
    */
   public String formula() {
      return formula(0);
   }

   /**
    * Get the molecular formula with a minimum width of the atom counts. If the
    * width is greater than 1, counts of 1 are written as well.
    *
    * @param atomCountLength Minimum atom count string length.
    */
   public String formula(int atomCountLength) {
      if (!initialized) {
         initialize();
      }

      if (!sorted) {
         sort();
      }

      NumberFormat nf = NumberFormat.getInstance();
      // Grouping is turned off so large counts are not printed with separators.
      nf.setMinimumIntegerDigits(atomCountLength);
      nf.setGroupingUsed(false);

      StringBuffer buf = new StringBuffer();
      int last = 0, cnt = 0;
      for (int i = 0; i < length; i++) {
         // The entries are sorted, so isotopes of one element are adjacent and merge into a single
         // symbol. The count is written when the next symbol starts, and after the loop for the
         // last one.
         if (last != atno[i]) {
            // With width 0 or 1, a count of 1 is left out (CH4). With width 3, every count is
            // padded, as in C001H004.
            if (atomCountLength <= 1) {
               if (cnt > 1) {
                  buf.append(cnt);
               }
            } else {
               if (cnt > 0) {
                  buf.append(nf.format(cnt));
               }
            }
            cnt = 0;
            buf.append(PeriodicSystem.getSymbol(atno[i]));
         }
         cnt += count[i];
         last = atno[i];
      }
      if (atomCountLength <= 1) {
         if (cnt > 1) {
            buf.append(cnt);
         }
      } else {
         if (cnt > 0) {
            buf.append(nf.format(cnt));
         }
      }
      return buf.toString();
   }

   /**
    * Get the molecular formula including isotopic atoms. Isotopic atoms are
    * indicated with atom symbol prepended by the mass number. Hydrogen
    * isotopes (deuterium, tritium) are reported with the letter D or T
    * respectively.
    *
    * @return isotope labeled molecular formula
    * @see #formula
    * @see #isotopeFormula(boolean)
    */
   public String isotopeFormula() {
      return isotopeFormula(true);
   }

   /**
    * Get the molecular formula including isotopic atoms. Isotopic atoms are
    * indicated with atom symbol prepended by the mass number. If special
    * isotope names (for example deuterium, tritium for hydrogen) are accepted.
    *
    * @param allowSpecialIsotopeNames If true, D or T is accepted.
    * @return isotope labeled molecular formula
    * @see #formula
    * @see #isotopeFormula(boolean)
    */
   public String isotopeFormula(boolean allowSpecialIsotopeNames) {
      if (!initialized) {
         initialize();
      }

      if (!sorted) {
         sort();
      }

      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < length; i++) {
         if (allowSpecialIsotopeNames && atno[i] == 1 &&
             massno[i] == 2) {
            buf.append('D');
         } else if (allowSpecialIsotopeNames && atno[i] ==
                    1 && massno[i] == 3) {
            buf.append('T');
         } else {
            if (massno[i] > 0) {
               buf.append('[');
               buf.append(massno[i]);
            }
            buf.append(PeriodicSystem
                    .getSymbol(atno[i]));
            if (massno[i] > 0) {
               buf.append(']');
            }
         }
         // Each isotope entry gets its own count, so C and [13C] appear as separate terms.
         if (count[i] > 1) {
            buf.append(count[i]);
         }
      }
      return buf.toString();
   }

   /**
    * Get the disconnected molecular formula for a molecule. The various parts
    * are separated by dots (.) and are ordered by descending number of carbons,
    * descending number of atoms and then alphabetically by formula. Numbers
    * are written only when they are bigger than 1.
    *
    * @see #formula
    * @see #dotDisconnectedIsotopeFormula
    */
   public String dotDisconnectedFormula() {
      return dotFormula(false, true);
   }

   /**
    * Get the disconnected molecular formula including isotopic atoms for a
    * molecule. Isotopic atoms are indicated with atom symbol prepended by the
    * mass number. The various parts are separated by dots (.) and are ordered
    * by descending number of carbons, descending number of atoms and then
    * alphabetically by formula.
    *
    * @see #formula
    * @see #isotopeFormula()
    */
   public String dotDisconnectedIsotopeFormula() {
      return dotFormula(true, true);
   }

   /**
    * Get the disconnected molecular formula including isotopic atoms for a
    * molecule. Isotopic atoms are indicated with atom symbol prepended by the
    * mass number. The various parts are separated by dots (.) and are ordered
    * by descending number of carbons, descending number of atoms and then
    * alphabetically by formula.
    *
    * @see #isotopeFormula()
    * @see #dotDisconnectedFormula()
    */
   public String dotDisconnectedIsotopeFormula(
           boolean allowSpecialIsotopeNames) {
      return dotFormula(true, allowSpecialIsotopeNames);
   }

   /**
    * For every component of the molecule separated by "." generates formula or
    * isotope formula. For every fragment an ElementalAnalyser is run on the
    * atoms of that fragment.
    *
    * @param showIsotopes              whether isotop are in the formula or not
    * @param allowSpecialIsotopeNames if true, D or T are accepted for isotop
    *                                  names is showIsotopes is true
    * @return disconnected formula or isotope formula
    */
   private String dotFormula(boolean showIsotopes,
                             boolean allowSpecialIsotopeNames) {
      // check whether a Smolecule has been set as mol
      if (mol == null && inputFormula != null) {
         // A formula set by string has no graph to split, so its own dot-separated parts are
         // reanalysed instead.
         return generateDotFormulaFromInputFormula(showIsotopes);
      }

      // With fewer than two fragments there is nothing to separate, so the plain formula is
      // returned.
      int fragCount = mol.gearch().fragCount(1);
      if (fragCount < 2) {
         if (showIsotopes) {
            return isotopeFormula(allowSpecialIsotopeNames);
         } else {
            return formula();
         }
      }
      // One helper analyser and one filter array are reused; the filter is rewritten completely
      // for every fragment.
      ElementalAnalyser ea = new ElementalAnalyser();
      boolean[] filter = new boolean[mol.getAtomCount()];
      String[] formulas = new String[fragCount];
      int[] carbons = new int[fragCount];
      int[] atomCounts = new int[fragCount];

      for (int i = 0; i < fragCount; i++) {
         int no = mol.getAtomCount();
         for (int j = 0; j < no; j++) {
            filter[j] = (mol.gearch().fragId(1, j) == i);
         }
         ea.setMolecule(mol, filter);
         if (showIsotopes) {
            formulas[i] = ea.isotopeFormula(allowSpecialIsotopeNames);
         } else {
            formulas[i] = ea.formula();
         }
         atomCounts[i] = ea.atomCount();
         carbons[i] = ea.atomCount(6);
      }
      // insertion sort of the fragment indices
      int[] order = new int[fragCount];
      for (int i = 1; i < fragCount; i++) {
         int j = i;
         while (j > 0 && carbons[i] > carbons[order[j - 1]]) {
            order[j] = order[j - 1];
            --j;
         }
         while (j > 0 && carbons[i] == carbons[order[j - 1]] &&
                atomCounts[i] > atomCounts[order[j - 1]]) {
            order[j] = order[j - 1];
            --j;
         }
         while (j > 0 && carbons[i] == carbons[order[j - 1]] &&
                atomCounts[i] == atomCounts[order[j - 1]] &&
                formulas[i].compareTo(formulas[order[j - 1]]) < 0) {
            order[j] = order[j - 1];
            --j;
         }
         order[j] = i;
      }
      StringBuffer buffer = new StringBuffer(formulas[order[0]]);
      for (int i = 1; i < fragCount; i++) {
         buffer.append(".");
         buffer.append(formulas[order[i]]);
      }
      return buffer.toString();
   }

   /**
    * Generates the formula with ElementalAnalyser for every dot separated
    * component of the input formula.
    *
    * @param showIsotopes whether isotopes are shown in the formula
    * @return the formula converted to string
    */
   private String generateDotFormulaFromInputFormula(boolean showIsotopes) {
      if(!inputFormula.contains(".")) {
         return (showIsotopes) ? isotopeFormula() : formula();
      }
      
      // The parts keep their input order, unlike molecule fragments, which are sorted. An empty
      // part throws IllegalArgumentException. isotopeFormula() always allows the D and T names
      // here.
      String[] splitFormula = inputFormula.split("\\.");
      StringBuilder sb = new StringBuilder();
      for (String formula : splitFormula) {
         ElementalAnalyser ea = new ElementalAnalyser();
         ea.setMolecule(formula);
         sb.append((sb.length() > 0) ? "." : "");
         sb.append((showIsotopes) ? ea.isotopeFormula() : ea.formula());
      }
      return sb.toString();
   }


   ////////////////////
   // Composition calculation
   ////////////////////

   /**
    * Get elemental composition of the molecule. The elemental composition
    * contains information, what percentage of the molecular mass accounts for
    * each element (per element, isotopes collected together). Percentage
    * values are reported rounded by the number of decimal digits provided as
    * parameter.<br> The composition information is provided as a string, e.g.
    * for sugar:<pre>
    * <p/>
    * C (42.1%), H (6.5%), O (51.4%)
    * <p/>
    * </pre>
    *
    * @param maximumFractionDigits maximum decimal place of the percentage value
    * @see #isotopeComposition
    */
   public String composition(int maximumFractionDigits) {
      // mass() is called first because it also initialises the arrays that are sorted and read
      // below.
      double mass0 = mass();

      if (!sorted) {
         sort();
      }

      StringBuffer buf = new StringBuffer();
      int last = 0;
      double mass = 0.0;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(maximumFractionDigits);
      for (int i = 0; i < length; i++) {
         if (last != atno[i]) {
            // Each element's percentage is written when the next symbol starts; the final element
            // is handled after the loop.
            if (mass > 0.0) {
               buf.append(" (");
               // Percent = element mass / rounded total mass * 100. For water, O is
               // 15.999/18.015*100, which is about 88.8.
               buf.append(nf.format(mass / mass0 * 100.0));
               buf.append("%)");
            }
            mass = 0.0;
            if (i > 0) {
               buf.append(", ");
            }
            buf.append(PeriodicSystem.getSymbol(atno[i]));
         }
         mass +=
                 PeriodicSystem.getMass(atno[i],
                         massno[i]) * count[i];
         last = atno[i];
      }
      if (length > 0) {
         buf.append(" (");
         buf.append(nf.format(mass / mass0 * 100.0));
         buf.append("%)");
      }
      return buf.toString();
   }

   /**
    * Get elemental composition, isotopic composition of the molecule. The
    * elemental composition contains information, what percentage of the
    * molecular mass accounts for each element isotope individually. Percentage
    * values are reported rounded by the number of decimal digits provided as
    * parameter.<br> The composition information is provided as a string, e.g.
    * for sugar:<pre>
    * <p/>
    * C (40%), [13C] (1.1%), H (6.5%), O (51.4%)
    * <p/>
    * </pre>
    *
    * @see #composition
    */
   public String isotopeComposition(int maximumFractionDigits) {
      return isotopeComposition(maximumFractionDigits, true);
   }

   /**
    * Get elemental composition, isotopic composition of the molecule. The
    * elemental composition contains information, what percentage of the
    * molecular mass accounts for each element isotope individually. Percentage
    * values are reported rounded by the number of decimal digits provided as
    * parameter.<br> The composition information is provided as a string, e.g.
    * for sugar:<pre>
    * <p/>
    * C (40%), [13C] (1.1%), D (7.3%), O (51.4%)
    * <p/>
    * </pre>
    *
    * @see #composition
    */
   public String isotopeComposition(int maximumFractionDigits,
                                    boolean allowSpecialIsotopeNames) {
      double mass0 = mass();

      if (!sorted) {
         sort();
      }

      StringBuffer buf = new StringBuffer();
      double mass;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(maximumFractionDigits);
      for (int i = 0; i < length; i++) {
         if (i > 0) {
            buf.append(", ");
         }
         if (allowSpecialIsotopeNames &&
             atno[i] == 1 && massno[i] ==
             2) {
            buf.append('D');
         } else if (allowSpecialIsotopeNames &&
                    atno[i] == 1 &&
                    massno[i] ==
                    3) {
            buf.append('T');
         } else {
            if (massno[i] > 0) {
               buf.append('[');
               buf.append(massno[i]);
            }
            buf.append(PeriodicSystem.getSymbol(atno[i]));
            if (massno[i] > 0) {
               buf.append(']');
            }
         }
         buf.append(" (");
         // The percentage uses the entry's own isotope mass, with no fallback to the most frequent
         // isotope, so it matches mass() and not exactMass().
         mass =
                 PeriodicSystem.getMass(atno[i],
                         massno[i]) * count[i];
         buf.append(nf.format(mass / mass0 * 100.0));
         buf.append("%)");
      }
      return buf.toString();
   }

}
