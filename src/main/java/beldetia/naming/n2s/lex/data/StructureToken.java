/*
 * Holds a parent-structure token whose value is SMILES text, optionally followed by a braced,
 * semicolon-separated option list. The static create factory checks the token name and value
 * markers in a fixed order to pick a specialised Str subclass, and falls back to a plain
 * StructureToken. createParentMolecule reads the SMILES as cxsmiles, and generate applies the
 * options before the superclass builds the structure. Locant checks use a map built lazily from
 * the "|$...$|" label block, which setValue clears. Suffix and atom consumption can rewrite the
 * SMILES, the options or a suffix value for named special cases.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.StructureLexer;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Structures can be chains, rings or something weird/atomic.
 */
public class StructureToken extends Str implements Cloneable {
	/**
	 * Value text before the first '{'; a trailing "|$...$|" block labels the atoms and is read by
	 * computeLocants.
	 */
	private String smiles;
	/**
	 * Text between the first '{' and the next '}'; null when the value has no '{'.
	 */
	private String options;
	/**
	 * Set to this by the first cloneMe call, so every later call copies through clone().
	 */
	public StructureToken cloneOf;

	/**
	 * Labelled locants; stays null until computeLocants finds a "|$" block, and setValue resets
	 * it.
	 */
	private HashMap<Locant, Boolean> locants;
	/**
	 * 4 after a StereoD option, 3 after StereoL, otherwise 0.
	 */
	protected int defaultStereo;

	/**
	 * Order matters: name checks for anhydride and oxime come first, then a "%" value, then the
	 * type markers, then a leading '|' (a hetero-atom spec, passed on without the bar), then
	 * further name checks.
	 */
	public static Str create(String name, String value) {
		if (name.equals("anhydride"))
			return new Anhyride();
		if (name.equals("oxime"))
			return new OximeStr();
		if (value.equals("%"))
			return new SpecialStr(name);
		String typedValue = removeTypeMarker(value, "NucleoBase");
		if (typedValue != null)
			return new Nucleoside(name, typedValue);
		typedValue = removeTypeMarker(value, "AminoAcid");
		if (typedValue != null)
			return new AminoAcidStr(name, typedValue);
		typedValue = removeTypeMarker(value, "KetoFuranose");
		if (typedValue != null)
			return new Sugar(name, typedValue, Sugar.Kind.KetoFuranose);
		typedValue = removeTypeMarker(value, "Sugar");
		if (typedValue != null)
			return new Sugar(name, typedValue);

		if (value.startsWith("|"))
			return HeteroAtomStr.create(name, value.substring(1));
		if (name.equals("ether"))
			return new EtherStr(8);
		if (name.equals("thioether"))
			return new EtherStr(16);
		if (HydrazoneStr.isHydrazoneClass(name))
			return new HydrazoneStr(name, value);
		if (name.equals("epi"))
			return new BridgeStr();
		if (name.equals("anhydro"))
			return new Anhydro();

		return new StructureToken(name, value);
	}

	/**
	 * Returns null when the marker is absent. For "OCC{Sugar;Stereo}" the ';' is at index 9,
	 * giving "OCC{" + "Stereo}" = "OCC{Stereo}". For "OCC{Sugar}" there is no ';', so the whole
	 * brace part is cut and the result is "OCC".
	 */
	private static String removeTypeMarker(String value, String type) {
		int i = value.indexOf("{" + type);
		if (i == -1)
			return null;

		int j = value.indexOf(';', i);
		if (j == -1)
			return value.substring(0, i);
		return value.substring(0, i + 1) + value.substring(j + 1).trim();
	}

	/**
	 * A '{' without a later '}' throws, and any text after the '}' is dropped.
	 */
	public StructureToken(String name, String value) {
		this.name = name;

		int i = value.indexOf('{');
		if (i == -1) {
			this.smiles = value;
		} else {
			int j = value.indexOf('}', i);
			if (j == -1)
				throw new RuntimeException("Wrong value: " + value);
			this.smiles = value.substring(0, i);
			options = value.substring(i + 1, j);
		}
	}

	/**
	 * The cxsmiles format keeps the "|$...$|" labels; they become extra labels, which are copied
	 * into any empty alias. Atoms with atomic number 134 are removed from the result.
	 */
	@Override
	public Molecule createParentMolecule() {
		Molecule m;
		try {
			m = MolImporter.importMol(smiles, "cxsmiles");
		} catch (MolFormatException e) {
			throw new RuntimeException(e);
		}
		for (MolAtom a : m.getAtomArray()) {
			if (a.getAliasstr() == null)
				a.setAliasstr(a.getExtraLabel());
			if (a.getAtno() == 134) {
				m.removeAtom(a);
			}
		}
		return m;
	}

	@Override
	public String getValue() {
		return smiles;
	}

	@Override
	public void setValue(String smiles) {
		this.smiles = smiles;
		locants = null;// destroy buffer
	}

	/**
	 * Special cases run before the superclass sees the suffix, and several of them return without
	 * adding it. An "ane" suffix with no locant is dropped. A hydrazide suffix is merged into an
	 * existing sulfonic acid suffix.
	 */
	@Override
	public void addSuffix(Suffix suffix) {
		if (suffix.getName().equals("ane") && !suffix.hasLocant())
			return;

		if (suffix.is("hydrazide")) {
			Suffix oic_acid = getSuffix("sulfonic acid");
			if (oic_acid != null) {
				oic_acid.setName("sulfonic acid hydrazide");
				oic_acid.setValue("S(=O)(=O)NN");
				return;
			}
		}

		if (is("aceton") && (suffix.is("at") || suffix.is("ato")))
			throw new NameImportException.ParseException("acetonate is not supported yet");
		// For an unlocated "at", the dictionary is tried as "<name>ic acid" and then "<name>oic
		// acid". A hit replaces the structure's SMILES and appends "ate" to the name, unless the
		// entry carries options (it ends in '}'), which is rejected.
		if (suffix.is("at") && !suffix.hasLocant()) {
			// check the ic/acid to name has a match in the compound dictionary
			String m = StructureLexer.getDict().get(name + "ic acid");
			if (m == null) {
				m = StructureLexer.getDict().get(name + "oic acid");
			}
			// The assignment runs only when both acid lookups failed. If "<name>ic" exists, the
			// suffix becomes a carboxylate with an ester-labelled oxygen and is still added below.
			if (m == null && (m = StructureLexer.getDict().get(name + "ic")) != null) {
				suffix.setValue("C(=O)[O-] |$;;ester$|");
			} else if (m != null) {
				if (m.endsWith("}"))
					throw new NameImportException.ParseException("Unhandled acid: " + name + "ate");
				smiles = m;
				setName(getName() + "ate");
				return;
			}
		}

		// Default locants: 2 for isopropyl, and 3,17 for androst when two suffixes arrive without
		// locants.
		if (is("isopropyl") && !suffix.hasLocant())
			suffix.setLocant(new SimpleLocant(2));

		if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2)
			suffix.setLocant(LocantList.simpleList(3, 17));

		// if found named product, use that!
		if (is("thiophen") && suffix.is("ol")) {
			setName("thiophenol");
			setValue("Sc1ccccc1 |$;1;2;3;4;5;6$|");
			return;
		}
		super.addSuffix(suffix);
	}

	@Override
	public StructureToken cloneMe() {
		return cloneMe(true);
	}

	/**
	 * The first call returns this and only marks cloneOf, so a shallow first call changes nothing.
	 * A deep call then replaces the substituent list with shallow clones of each substituent and
	 * clones locantsBefore.
	 */
	@Override
	public StructureToken cloneMe(boolean deep) {
		StructureToken o;
		if (cloneOf == null) {
			o = cloneOf = this;
			if (!deep)
				return o;
		} else {
			o = (StructureToken) clone();
		}
		if (substituents != null) {
			ArrayList<Str> substitutents = new ArrayList<Str>(o.substituents.size());
			for (Str s : o.substituents) {
				substitutents.add(s.cloneMe(false));
			}
			o.substituents = substitutents;
		}
		if (locantsBefore != null) {
			o.locantsBefore = locantsBefore.clone();
		}
		return o;
	}

	public String basicSmiles() {
		return UtilLegacy.basicSmiles(smiles);
	}

	public boolean isEsterParent() {
		if (is("hydrate"))
			return false;
		return super.isEsterParent();
	}

	/**
	 * Any '1' digit (a ring-closure label) in the basic SMILES counts as cyclic before the
	 * superclass check runs.
	 */
	@Override
	public boolean isCyclic() {
		if (basicSmiles().indexOf('1') != -1)
			return true;
		return super.isCyclic();
	}

	/**
	 * After a trailing '|' is cut, it accepts one character, Cl, Br, or one bracket atom such as
	 * "[Na]" or "[NH4]".
	 */
	public boolean isMonoAtomic() {
		String smiles = basicSmiles();
		if (smiles.endsWith("|"))
			smiles = smiles.substring(0, smiles.length() - 1);
		if (smiles.length() == 1)
			return true;
		if (smiles.equals("Cl") || smiles.equals("Br"))
			return true;
		if (smiles.matches("\\[[A-Z][a-z]?H?\\d?\\]"))
			return true;
		return false;
	}

	/**
	 * With no SMILES the token is never a chain; "carbin" is always rejected and "isobut" always
	 * accepted.
	 */
	public boolean isChain() {
		if (smiles == null)
			return false;
		if (is("carbin"))
			return false;
		if (is("isobut"))
			return true;
		return UtilLegacy.isChain(smiles);
	}

	@Override
	public boolean hasDefaultLocants() {
		if (options == null)
			return false;
		return options.indexOf("Substituent:") != -1 || options.indexOf("RGroups:") != -1
				|| options.indexOf("AtomsToReplace:") != -1 || options.indexOf("ConnectionPoint:") != -1;
	}

	/**
	 * Same test as hasDefaultLocants, but without ConnectionPoint.
	 */
	boolean hasOneDefaultLocant() {
		if (options == null)
			return false;
		return options.indexOf("Substituent:") != -1 || options.indexOf("RGroups:") != -1
				|| options.indexOf("AtomsToReplace:") != -1;
	}

	/** Remove brackets, "=", "#", "-" and "H". */
	static String smilesAtoms(String smiles) {
		// For "CC=O" this gives "CCO", which getNumberOfAtoms counts as 3.
		return smiles.replaceAll("[=#\\[\\]\\-H]", "");
	}

	/**
	 * Returns MAX_VALUE when there is no SMILES, so the size bound in hasLocantOLD never rejects
	 * such a token.
	 */
	int getNumberOfAtoms() {
		if (smiles == null)
			return Integer.MAX_VALUE;
		if (isMonoAtomic())
			return 1;

		return smilesAtoms(basicSmiles()).length();
	}

	int getDefaultStereo() {
		return defaultStereo;
	}

	/**
	 * Greek letters become numbers only on acyclic structures, and the number is raised by one
	 * when the structure is an acid.
	 */
	Locant reinterpretLocantAsNumber(Locant l) {
		if (l.isGreekLetter() && !isCyclic()) {
			int number = UtilLegacy.greekLetterToNumbering(l.getValue());
			if (isAcid())
				number++;
			return new SimpleLocant(number);
		}
		return l;
	}

	/**
	 * An ortho/meta/para locant on a structure with built-in substituent positions fails unless a
	 * locant list precedes it. Toluene, toluol and veratrole are exempt.
	 */
	public boolean hasLocantForSubstituent(Locant locant) {
		if (locant.isOrthoMetaPara() && hasDefaultLocants() && (locantsBefore == null || !locantsBefore.hasLocant()))
			if (!is("toluene") && !is("toluol") && !is("veratrole"))
				return false;
		return super.hasLocantForSubstituent(locant);
	}

	@Override
	public boolean hasLocant(Locant l) {
		if (l.isGreekLetter()) {
			return hasLocantOLD(l);
		}
		return super.hasLocant(l);
	}

	/**
	 * Ortho/meta/para locants fail on acyclic structures, and sulfonyl accepts nothing. After
	 * that, the result depends on whether the SMILES carries atom labels.
	 */
	public boolean hasLocantOLD(Locant l) {
		if (l.isOrthoMetaPara() && !isCyclic())
			return false;
		if (is("sulfonyl"))
			return false;
		computeLocants();
		// Without labels, a numeric locant passes unless the structure is an amine, exceeds the
		// atom count, or is a non-empty 1 on a mono-atomic structure other than meth (a
		// non-standard valence locant excepted). An atom locant needs its symbol in the structure
		// or a suffix, and any other locant passes.
		if (locants == null) {
			Locant real = reinterpretLocantAsNumber(l);
			if (real.isGreekLetter())
				return false;
			// e.g., for "benzene" "15-ber" should fail.
			if (real instanceof SimpleLocant || real instanceof StereoNumber) {
				if (is("amine"))
					return false;
				int r = real.getValue();
				if (r > this.getNumberOfAtoms())
					return false;
				if (r == 1 && !real.isEmpty()) {
					if (isMonoAtomic() && !is("meth")) {
						if (!(real instanceof NonStdValenceLocant))
							return false;
					}
				}
			}
			if (real instanceof AtomLocant) {
				AtomLocant a = (AtomLocant) real;
				// if it is not in the structure,
				// maybe in connections to suffixes e.g.:
				// "2-cyclohexenyl hydroperoxide" N2
				if (this.smilesAtoms(basicSmiles()).contains(a.getAtomSymbol()))
					return true;
				if (suffixesHave(a))
					return true;
				return false;
			}
			return true;
		}
		// With labels, atom locants pass without any check.
		if (l instanceof AtomLocant) {
			if (suffixesHave((AtomLocant) l))
				return true;

			// atom locants are accepted either way
			return true;
		}
		// A locant passes if it is labelled directly; a Greek letter also passes if its numeric
		// reading is labelled.
		if (locants.containsKey(l))
			return true;
		if (l.isGreekLetter()) {
			Locant real = reinterpretLocantAsNumber(l);
			return locants.containsKey(real);
		}
		return false;
	}

	/** Check if any suffix has the N1/O1/P1... atom. */
	boolean suffixesHave(AtomLocant a) {
		if (this.suffixes != null) {
			for (Suffix s : this.suffixes) {
				if (smilesAtoms(s.getValue()).contains(a.getAtomSymbol()))
					return true;
			}
		}
		// for e.g. 1-amino-hydrazine
		if (a.getAtomSymbol() == "N" && this.substituents != null) {
			for (Str s : this.substituents) {
				if (s.is("amino"))
					return true;
			}
		}
		return false;
	}

	/**
	 * Built at most once per SMILES. For "Sc1ccccc1 |$;1;2;3;4;5;6$|" the text after the last "|$"
	 * splits into an empty entry and 1 to 6; empty entries are skipped, giving six locants.
	 */
	private void computeLocants() {
		if (locants == null && smiles != null) {
			if (smiles.indexOf("|$") == -1)
				return; // no atom numbering

			locants = new HashMap<Locant, Boolean>();
			int i = smiles.lastIndexOf("|$") + 2;
			int j = smiles.indexOf("$", i);
			String numbers = smiles.substring(i, j);
			if (numbers.startsWith("_AV:"))
				numbers = numbers.substring(4);

			// Commas split entries as well as semicolons, so each comma-separated label of an atom
			// is parsed separately.
			String[] split = numbers.split("[;,]");
			for (int s = 0; s < split.length; s++) {
				if (split[s].length() > 0)
					locants.put(parseLocant(split[s]), true);
			}
		}
	}

	/**
	 * Trailing apostrophes are counted first, then trailing double quotes at two primes each: "2'"
	 * gives 2 with one prime, and "3\"" gives 3 with two primes.
	 */
	public static SimpleLocant parseLocant(String s) {
		int primes = 0;
		while (s.endsWith("'")) {
			primes++;
			s = s.substring(0, s.length() - 1);
		}
		while (s.endsWith("\"")) {
			primes += 2;
			s = s.substring(0, s.length() - 1);
		}
		return new SimpleLocant(UtilLegacy.stringToLocant(s), primes);
	}

	/**
	 * Uses format detection rather than cxsmiles, and a parse failure counts as substitutable.
	 */
	public boolean firstAtomSubstituable() {
		try {
			return MolImporter.importMol(smiles).getAtom(0).getImplicitHcount() > 0;
		} catch (MolFormatException e) {
			return true;
		}
	}

	/** Replace the last [O-] with the specified atom. */
	public boolean replaceLastO(HeteroAtomStr heteroAtomStr) {
		// Scanning start positions downward, the first i with an occurrence at or after it is the
		// start of the last "[O-]", so the replacement lands exactly there. For "CC(=O)[O-]" and
		// S, i=6 gives "CC(=O)[S-]". Position 0 is never tested.
		for (int i = smiles.length() - 4; i >= 1; i--) {
			if (smiles.indexOf("[O-]", i) != -1) {
				smiles = smiles.substring(0, i) + "[" + heteroAtomStr.getSymbol() + "-]" + smiles.substring(i + 4);
				return true;
			}
		}
		return false;
	}

	/** Remove all oxygens.
	 * Works only for terminal oxygens. */
	static String removeAllO(String smiles) {
		// With labels, the molecule is parsed so that only singly bonded terminal oxygens are
		// removed. It returns null when none are found.
		if (smiles.indexOf("|$") != -1) {
			try {
				Molecule parent = MolImporter.importMol(smiles, "cxsmiles");
				int i = parent.getAtomCount();
				boolean did = false;
				// Walking indices downward means a removal never shifts an atom that has not been
				// visited yet.
				while (--i >= 0) {
					MolAtom a = parent.getAtom(i);
					if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == 1) {
						did = true;
						parent.removeAtom(a);
					}
				}
				if (!did)
					return null;
				else
					return parent.exportToFormat("cxsmiles");
			} catch (MolFormatException e) {
				throw new NameImportException.Failure(e);
			} catch (MolExportException e) {
				throw new NameImportException.Failure(e);
			}
		}
		// Without labels, only literal "(O)" branches go: "CC(O)C" becomes "CCC".
		return smiles.replaceAll("\\(O\\)", "");
	}

	/** Alkane style behavior. */
	@Override
	public boolean acceptsAne() {
		// Mono-atomic structures accept "ane" only for elements in periodic columns 13 to 17.
		if (isChain())
			return true;

		if (isMonoAtomic()) {
			String smiles = basicSmiles();
			try {
				int atno = MolImporter.importMol(smiles, "smiles").getAtom(0).getAtno();
				int col = PeriodicSystem.getColumn(atno);
				return col >= 13 && col <= 17;
			} catch (MolFormatException e) {
				throw new RuntimeException(e);
			}
		}
		return super.acceptsAne();
	}

	/**
	 * Options must be applied before the superclass generates, because they edit the parent
	 * molecule.
	 */
	@Override
	public void generate() {
		parseOptions();
		super.generate();
	}

	@Override
	public boolean isSeparate() {
		if (is("ammonium") && spaceSeparated)
			return true;
		if (substituents != null)
			return false;
		Molecule m = getParentMol();
		if (m.getAtomCount() == 1 && PeriodicSystem.isMetal(m.getAtom(0).getAtno()))
			return true;
		return false;
	}

	/**
	 * Keys are interned so that handleOption can compare them with ==. An entry with no ':' passes
	 * a null value.
	 */
	private void parseOptions() {
		if (options == null)
			return;
		for (String def : TextUtils.split(options, ';')) {
			String[] split = TextUtils.split(def, ':');
			assert split.length <= 2 : "Wrong option format: " + def;
			handleOption(split[0].trim().intern(), split.length == 1 ? null : split[1].trim());
		}
	}

	/**
	 * Hydrogens is ignored once hydrogens are set. AtomsToReplace turns each "symbol@locant" atom
	 * into that element; if the name gave exactly as many locants, those are used in order and
	 * locantsBefore is consumed. FixOxoGroup adds a double-bonded oxygen at each listed locant.
	 */
	private void handleOption(String option, String value) {
		if (option == "Hydrogens") {
			if (hydros == null)
				hydrogenize(getAtom(parseLocant(value)), 1);
			return;
		}
		if (option == "AtomsToReplace") {
			String[] split = TextUtils.split(value, ' ');
			ArrayList<Locant> localLocants = null;
			if (this.locantsBefore != null && this.locantsBefore.size() == split.length) {
				localLocants = this.locantsBefore.getLocantsList();
				this.locantsBefore = null;
			}
			for (String s : split) {
				String[] atomLocant = TextUtils.split(s, '@');
				String aName = atomLocant[0];
				Locant l;
				if (localLocants != null)
					l = localLocants.remove(0);
				else
					l = parseLocant(atomLocant[1]);
				MolAtom a = getAtom(l);
				changeAtom(a, PeriodicSystem.getAtomicNumber(aName));
				a.valenceCheck();
			}
			return;
		}
		if (option == "FixOxoGroup") {
			String[] ls = TextUtils.split(value, ' ');
			for (String l : ls) {
				MolAtom atom = getAtom(parseLocant(l));
				MolAtom oxo = new MolAtom(8);
				getParentMol().add(oxo);
				getParentMol().add(new MolBond(atom, oxo, 2));
			}
			return;
		}
		if (option == "Substituent") {
			String[] split = TextUtils.split(value, ' ');
			ArrayList<Locant> localLocants = null;
			// Ortho/meta/para locants are expanded to the required count first, and xylene forces
			// that reading. The name's locants replace the built-in ones only when the counts
			// match.
			if (this.locantsBefore != null) {
				if (is("xylene")) {
					locantsBefore.isOrthoMetaPara = true;
				}
				locantsBefore = locantsBefore.expandOMP(split.length);
				if (locantsBefore.size() == split.length) {
					localLocants = this.locantsBefore.getLocantsList();
					this.locantsBefore = null;
				}
			}
			for (String s : split) {
				String[] atomLocant = TextUtils.split(s, '@');
				String aName = atomLocant[0];
				Locant l;
				if (localLocants != null)
					l = localLocants.remove(0);
				else
					l = parseLocant(atomLocant[1]);
				MolAtom atomToReplace = getAtom(l);
				int bondType = 1;
				// A leading '=' bonds the fused fragment by a double bond instead of a single one.
				if (aName.startsWith("=")) {
					bondType = 2;
					aName = aName.substring(1);
				}
				Molecule sub;
				try {
					sub = MolImporter.importMol(aName, "smiles");
				} catch (MolFormatException e) {
					throw new RuntimeException(e);
				}
				getParentMol().fuse(sub);
				addBond(atomToReplace, sub.getAtom(0), bondType, new StructureToken(aName, aName));
			}
			return;
		}
		// Stereo and Chain are accepted with no effect; any unknown key throws.
		if (option == "Stereo") {
			return;
		}
		if (option == "StereoD") {
			defaultStereo = 4;
			return;
		}
		if (option == "StereoL") {
			defaultStereo = 3;
			return;
		}
		if (option == "Chain") {
			return;
		}
		throw new RuntimeException("Unhandled structure option: " + option);
	}

	/**
	 * Only single-character atom values are consumed. Checks run in this order: a phen token's
	 * "ol" suffix, fixed sulfur SMILES for anisole, benzoic acid and acetic acid, the "oyl" and
	 * then "amide" suffix, and finally the first "=O" or "O=" in the SMILES and then in the
	 * options.
	 */
	@Override
	public boolean consumeAtom(Str o, boolean sub) {
		String symbol = o.getValue();
		if (symbol.length() != 1)
			return false;
		if (is("phen")) {
			Suffix ol = getSuffix("ol");
			if (ol != null) {
				ol.setValue(symbol);
				return true;
			}
		}
		if (is("anisole")) {
			name = o.getName() + name;
			smiles = "CSC1=CC=CC=C1 |$1;;;2;3;4;5;6$|";
			return true;
		}
		if (is("benzoic acid")) {
			name = o.getName() + name;
			smiles = "c1(C(S)=O)ccccc1 |$0;;ester;;2;3;4;5;6;$|";
			return true;
		}
		if (is("acetic acid")) {
			name = o.getName() + name;
			smiles = "CC(S)=O |$2,defCon,alpha;;ester;$|";
			return true;
		}
		Suffix oyl = getSuffix("oyl");
		if (oyl != null) {
			oyl.setName(o.getName() + oyl.getName());
			oyl.setValue(oyl.getValue().replace("=O", "=" + symbol));
			return true;
		}
		Suffix amide = getSuffix("amide");
		if (amide != null) {
			amide.setName(o.getName() + amide.getName());
			amide.setValue(amide.getValue().replace("=O", "=" + symbol));
			return true;
		}
		// For symbol S, "CC(=O)N" becomes "CC(=S)N"; only the first match changes.
		if (smiles.contains("=O")) {
			smiles = smiles.replaceFirst("=O", "=" + symbol);
			return true;
		}
		if (smiles.contains("O=")) {
			smiles = smiles.replaceFirst("O=", symbol + "=");
			return true;
		}
		if (options != null) {
			if (options.contains("=O")) {
				options = options.replaceFirst("=O", "=" + symbol);
				return true;
			}
			if (options.contains("O=")) {
				options = options.replaceFirst("O=", symbol + "=");
				return true;
			}
		}
		return super.consumeAtom(o, sub);
	}

}
