/*
 * Builds the molecule for one parsed name fragment together with its tree of substituents,
 * suffixes, hydro prefixes, stereo descriptors and locants. A subclass supplies the bare skeleton
 * through createParentMolecule, and getParentMol caches it. getMol then runs generate once, which
 * applies hydro changes, suffixes, substituent connections, stereo descriptors and finally the
 * branch's own parent locants, in that order. Locants live in each atom's alias string and are
 * indexed lazily by getLocantMap, which several edits invalidate or update. getCompleteStructure
 * records the attachment atom and bond order in the molecule properties "radicalAtom" and
 * "radicalBond", which a parent reads when bonding the branch, and getCompleteStructureClear
 * finishes a top-level structure.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Str extends Token implements Cloneable {

    /**
     * Child branches in the order they are attached; stays null until the first addSubstituent, so
     * callers test for null, as hasSubstituents does.
     */
    public ArrayList<Str> substituents = null;
    /**
     * Locants naming where this branch sits on its parent; addNumGreekLocants and addLocantsBefore
     * may also park locants here that generate later applies to this branch through applyToParent,
     * and a top-level structure must end with it cleared.
     */
    public LocantList locantInParent = null;
    public ArrayList<Suffix> suffixes = null;
    public ArrayList<Hydro> hydros;
    public LocantList stereos;
    /**
     * Locants that preceded the token; unlike most lists here it starts empty rather than null,
     * and setRadical uses it to pick the attachment atom when it is non-empty.
     */
    public LocantList locantsBefore = new LocantList();
    public boolean spaceSeparated = false;
    public boolean explicitSingle = false;
    public boolean isRoot = false;
    /**
     * Number of copies this branch stands for; countConnections sums it over the substituents.
     */
    public int multiplicity = 1;

    /**
     * Cached molecule: null until getParentMol creates it, then grown in place as suffixes and
     * substituents are fused in.
     */
    private Molecule _mol;
    /**
     * Set before generate runs so that the getMol call inside generate returns the cached molecule
     * instead of recursing; only clone and getCompleteStructure reset it.
     */
    private boolean generating = false;
    private boolean generated = false;

    /**
     * Atom count of the bare skeleton taken right after createParentMolecule; parentAtoms uses it
     * to select only those leading atoms.
     */
    private int numParentAtoms;
    /**
     * Set by connect(Str) when no connection point was found; generate retries such branches
     * through addDefaultConnectionPoints and throws if one is still in the list afterwards.
     */
    private boolean dangling;

    /**
     * Bond order meaning that no new bond is made: addBond returns at once, and replacement
     * prefixes switch to it after merging atoms.
     */
    public static final int NO_BOND = -1;
    /**
     * Lazily built index from locant keyword or number to atom, derived from atom alias strings;
     * null means stale, and getLocantMap rebuilds it.
     */
    private HashMap<String, MolAtom> _locantMap;

    /**
     * Prime marks appended to N locants of suffix nitrogens; it gains one prime per suffix
     * nitrogen and keeps growing across calls, giving N, N', N'' and so on.
     */
    String Nprimes = "";

    public boolean hasSubstituents() {
        return substituents != null;
    }

    /**
     * Owning branch, set by addSubstituent; getAtom falls back to its greek locants, and several
     * suffix rules differ for a top-level branch where it is null.
     */
    Str parent;


    public LocantList nonStdValence = new LocantList();

    public ArrayList<Hydro> defaultHydro;


    public Str() {
    }

    public Str(String s) {
        super(s);
    }


    public void addSubstituent(Str substituent) {
        addSubstituent(null, substituent);
    }


    /**
     * If there is only one substituent and it is an oxy, the substituent is
     * moved inside the oxy. 
     */
    public void addSubstituent(Locant locant, Str substituent) {
        addSubstituent(locant, substituent, false);
    }

    /**
     * Creates the list on first use. From the second substituent on, a parent that is oxy, sulfan
     * with a yl suffix, or thio, has exactly one substituent and has no non-standard-valence
     * suffix locant passes the new child to that substituent instead; that substituent must be a
     * StructureToken or the cast fails. In the merged case the first child becomes the new child's
     * parent. Otherwise a given locant becomes the child's locantInParent, and beforeAny puts the
     * child at the front.
     */
    public void addSubstituent(Locant locant, Str substituent, boolean beforeAny) {
        if (substituents == null) {
            substituents = new ArrayList<Str>();
        } else if ((is("oxy") || is("sulfan") && hasSuffixName("yl") || is("thio")) &&
                substituents.size() == 1 && hasStandardValence()) {
            // additional substituents of heteroatom parents are merged with the first
            StructureToken singleSub = (StructureToken) substituents.get(0);
            singleSub.addSubstituent(locant, substituent);
            return;
        }
        if (locant != null) {
            substituent.locantInParent = LocantList.simpleList(locant);
        }
        if (beforeAny) {
            substituents.add(0, substituent);
        } else {
            substituents.add(substituent);
        }
        substituent.parent = this;
    }

    /**
     * Requires that a substituent list already exists.
     */
    public void removeSubstituent(Str substituent) {
        substituents.remove(substituent);
    }

    public void removeSubstituent(int index) {
        substituents.remove(index);
    }

    public int substituentCount() {
        if (substituents == null) {
            return 0;
        }
        return substituents.size();
    }

    boolean hasLocant() {
        return locantInParent != null;
    }

    public void setLocantInParent(Locant locantInParent) {
        this.locantInParent = LocantList.simpleList(locantInParent);
    }

    /**
     * Base answers for structure kinds; subclasses override them.
     */
    public boolean isCyclic() {
        return false;
    }


    public boolean isMonoAtomic() {
        return false;
    }

    public boolean isAcid() {
        // A name ending in ate, ite or " acid" counts as an acid; otherwise an ACETATE-type suffix
        // or a suffix whose name ends in " acid" does.
        if (name.endsWith("ate") || name.endsWith("ite")) {
            return true;
        }
        if (name.endsWith(" acid")) {
            return true;
        }
        if (suffixes == null) {
            return false;
        }
        for (Suffix suffix : suffixes) {
            if (suffix.getType() == Suffix.ACETATE || suffix.getName().endsWith(" acid")) {
                return true;
            }
        }
        return false;
    }

    public boolean isAlcohol() {
        return getSuffix("ol") != null;
    }

    public boolean isAmine() {
        return is("amine") || getSuffix("amine") != null;
    }

    public boolean isYlene() {
        if (getName().endsWith("ylene")) {
            return true;
        }
        if (hasSuffixName("ylene")) {
            return true;
        }
        return false;
    }


    public boolean isSalt() {
        // Only a single suffix named exactly salt counts; any second suffix makes the answer
        // false.
        if (suffixes == null || suffixes.size() != 1) {
            return false;
        }
        if (suffixes.get(0).getName().equals("salt")) {
            return true;
        }
        return false;
    }


    public boolean isEsterParent() {
        if (isAcid()) {
            return true;
        }
        return false;
    }


    public boolean isChain() {
        return false;
    }

    public boolean needsLocant() {
        // Only cyclic structures need a locant, and then only when they carry a yl ending,
        // substituents or any suffix.
        return isCyclic() && (hasSuffixName("yl") || substituents != null || suffixes != null);
    }

    public boolean firstAtomSubstituable() {
        return false;
    }

    public boolean nameEndsWith(String name) {
        return this.name != null && this.name.endsWith(name);
    }

    ////////// suffixes //////////


    public int suffixCount() {
        if (suffixes == null) {
            return 0;
        }
        return suffixes.size();
    }

    public Suffix getSuffix(int i) {
        return suffixes.get(i);
    }

    public void addSuffix(Suffix suffix) {
        if (suffixes == null) {
            suffixes = new ArrayList<Suffix>();
        }
        // A hydrazide removes every ic acid, oic acid or carboxylic acid suffix already added with
        // the same multiplicity and takes over its locant; with several matches the last one's
        // locant wins. Example: adding a hydrazide of multiplicity 1 after a 4-carboxylic acid
        // leaves only the hydrazide, at locant 4.
        if (suffix.is("hydrazide")) { // a hydrazide takes over the locant of a matching acid suffix
            for (Iterator<Suffix> iterator = suffixes.iterator(); iterator.hasNext();) {
                Suffix other = iterator.next();
                if (other.getMultiplicity() == suffix.getMultiplicity() && 
                        (other.is("ic acid") || other.is("oic acid") || other.is("carboxylic acid"))) {
                    suffix.setLocant(other.getLocant());
                    iterator.remove();
                }
            }
        }
        suffixes.add(suffix);
    }

    public void addSuffixes(List<Suffix> suffixes) {
        if (suffixes == null) {
            return;
        }
        for (Suffix suffix : suffixes) {
            addSuffix(suffix);
        }
    }

    public boolean removeSuffixName(String name) {
        // Removes only the first suffix that matches by UtilLegacy.isName.
        Suffix suffix = getSuffix(name);
        if (suffix == null) {
            return false;
        }
        suffixes.remove(suffix);
        return true;
    }

    public Suffix getSuffix(String name) {
        // Returns the first suffix whose name matches by UtilLegacy.isName, or null when there are
        // no suffixes.
        if (suffixes == null) {
            return null;
        }
        for (Suffix suffix : suffixes) {
            if (UtilLegacy.isName(suffix.getName(), name)) {
                return suffix;
            }
        }
        return null;
    }

    /**
     * Checks if this structure contains a suffix which represents an explicit
     * radical atom. By default this is only the yl suffix, with the exception
     * of biphenyl and the like.
     */
    public boolean hasExplicitRadical() {
        // Builds the parent molecule if needed and looks only at its first atom; a name ending in
        // yl also counts, except biphenyl.
        if (getParentMol().getAtom(0).getRadical() > 0) {
            return true;
        }
        if (getName().endsWith("yl") && !is("biphenyl")) {
            return true;
        }
        if (suffixes == null) {
            return false;
        }
        for (Suffix suffix : suffixes) {
            if (suffix.isRadical) {
                return true;
            }
        }
        return false;
    }

    public Str getSubstituent(String name) {
        if (substituents == null) {
            return null;
        }
        for (Str subst : substituents) {
            if (UtilLegacy.isName(subst.getName(), name)) {
                return subst;
            }
        }
        return null;
    }

    public boolean hasSuffixName(String name) {
        // The yl query also accepts a name ending in yl; every other name is looked up among the
        // suffixes only.
        if (name == "yl" && getName().endsWith("yl")) {
            return true;
        }
        return getSuffix(name) != null;
    }

    ////////// hydro //////////

    public void addHydro(Hydro hydro) {
        if (hydros == null) {
            hydros = new ArrayList<Hydro>();
        }
        hydros.add(hydro);
    }

    public void addHydros(LocantList locants, Hydro hydro) {
        // The locants are stored on the hydro object itself; handleHydro reads them during
        // generate.
        hydro.setLocants(locants);
        addHydro(hydro);
    }


    ////////// stereo //////////
    public void addStereo(LocantList stereos) {
        // The first list is kept as given; later lists are merged into it through tryAddLocant, so
        // that first list object is modified.
        if (this.stereos == null) {
            this.stereos = stereos;
        } else {
            this.stereos.tryAddLocant(stereos);
        }
    }


    ////////// locants //////////

    /**
     * Handles locants which are stored before (to) the preceding substituent rather than
     * the type of substituent, and tries to attach them as additional locants to the current
     * substituent.
     *
     * @param locants The locants which previously appeared before the current token.
     *
     * @return True if the locants have been succesfully attached to the current substituent,
     *         false if the current substituent does not potentially have locant positions.
     */
    public boolean tryAddLocantsBefore(LocantList locants, boolean incorrectForStereo) {
        // Tries three owners in a fixed order: all-numeric or greek locants become locantInParent
        // while that is free, then a suffix takes them, then a structure with default locants
        // keeps them in locantsBefore; false leaves the caller to find another owner.
        if (addNumGreekLocants(locants)) {
            return true;
        }
        if (useLocantsForSuffixes(locants, incorrectForStereo)) {
            return true;
        }
        if (hasDefaultLocants()) {
            locantsBefore = locants;
            return true;
        }
        return false;
    }

    /**
     * Adds numeric (and greek) locants that previously were anchored to the preceding
     * substituent rather than the type of substituent.
     */
    private boolean addNumGreekLocants(LocantList locants) {
        if (!locants.isAllNumGreek()) {
            return false;
        }
        // An existing locantInParent is never overwritten.
        if (locantInParent != null) {
            return false;
        }
        locantInParent = locants;
        return true;
    }

    /**
     * Assigns the pending locants to the first suffix without locants whose multiplicity
     * matches, skipping suffixes starting with "an".
     */
	protected boolean useLocantsForSuffixes(LocantList locants, boolean incorrectForStereo) {
	    if (suffixes == null) {
	        return false;
	    }
		// Only the first suffix that passes the name checks, has no locant and matches in size is
		// tried; if this structure lacks any of its expanded locants the method returns false
		// rather than trying later suffixes. Example: locants 2,3 and an unlocated suffix of
		// multiplicity 2 expand to two locants, and if atoms 2 and 3 exist the suffix gets them.
		for (Suffix suffix : suffixes) {
		    if (suffix.getName().startsWith("an")) {
		        continue;
		    }
		    if (suffix.is("ide")) {
		        return false; // number is not locant
		    }
		    // With incorrectForStereo set, a yl suffix blocks the assignment.
		    if (incorrectForStereo && suffix.getName().startsWith("yl")) {
                return false;
            }
			if (suffix.hasLocant()) {
				continue;
			}
			// The locants are expanded to the suffix multiplicity; a list whose expanded size
			// still differs is skipped for this suffix.
			LocantList adjusted = locants.expandOMP(suffix.getMultiplicity());
			if (suffix.getMultiplicity() != adjusted.size()) {
			    continue;
			}
			if (hasLocants(adjusted)) {
			    suffix.setLocant(adjusted, this);
			    return true;
			}
			return false;
		}
		return false;
	}


	public boolean addLocantsBefore(LocantList locants) {
	    // Falls back in order: androst accepts and discards the locants, then tryAddLocantsBefore,
	    // then a sole substituent recursively, and finally the locants become locantInParent
	    // unless that is already set, in which case false is returned.
	    if (is("androst")) {
	        return true; // more locants than needed
	    }
	    if (tryAddLocantsBefore(locants, false)) {
	        return true;
	    }
	    if (hasSubstituents() && substituents.size() == 1) {
            Str subst = substituents.get(0);
            if (subst.addLocantsBefore(locants)) {
                return true;
            }
	    }
	    if (locantInParent != null) {
	        return false;
	    }
	    locantInParent = locants;
	    return true;
	}


    public void setLocantBefore(Locant locantBefore) {
        locantsBefore.tryAddLocant(locantBefore);
    }


    public LocantList getLocantsBefore() {
        // Prefers a non-empty locantsBefore and otherwise returns locantInParent, which may be
        // null.
        if (locantsBefore != null && locantsBefore.hasLocant()) {
            return locantsBefore;
        }
        return locantInParent;
    }


    @Override
    public String getValue() {
        // The base value is empty, so consumeAtom rejects an argument whose getValue is not
        // overridden to return one character.
        return "";
    }


    /**
     * isCyclic is not quite good for identification of being able to accept ane suffixes
     */
    public boolean acceptsAne() {
        return isCyclic();

    }

    /**
     * Checks if the defined locants are registered for the parent structure
     */
    public boolean hasLocants(LocantList locants) {
        // A null list counts as present; otherwise every locant must resolve through hasLocant,
        // which means getAtom must find an atom for it.
        if (locants == null) {
            return true;
        }
        for (Locant locant : locants.getLocantsList()) {
            if (!hasLocant(locant)) {
                return false;
            }
        }
        return true;
    }


    public boolean hasDefaultLocants() {
        return false;
    }


    /**
     * False if a suffix locant is a non-standard valence locant
     */
    boolean hasStandardValence() {
        // Reads each suffix's locant list without a null check, so every suffix must carry a list,
        // possibly empty; a first locant of type NonStdValenceLocant makes the answer false.
        if (suffixes == null) {
            return true;
        }
        for (Suffix suffix : suffixes) {
            LocantList locant = suffix.getLocant();
            if (locant.hasLocant() && locant.getLocant(0) instanceof NonStdValenceLocant) {
                return false;
            }
        }
        return true;
    }

    ////////// space /////////

    /**
     *
     * @return true if there is a space before this structure
     */
    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }


    public void setSpaceSeparated(boolean space) {
        this.spaceSeparated = space;
    }


    ////////// explicit single //////////

    /**
     * True if there was an 'explicitSingle' prefix, block addition to existing
     * esterification points
     */
    public boolean isExplicitSingle() {
        return explicitSingle;
    }

    public void setExplicitSingle(boolean explicitSingle) {
        this.explicitSingle = explicitSingle;
    }


    ////////// root //////////

    public boolean isRoot() {
        return isRoot;
    }


    public void setRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }


    public static MolAtom getRadical(Molecule mol) {
        // Reads the attachment atom that setRadical stores in the molecule properties; null when
        // setRadical has not run on this molecule.
        return (MolAtom) mol.properties().getObject("radicalAtom");
    }

    ////////// cloning //////////

	@Override
	public Str clone() {
	    try {
	        // Object.clone copies fields shallowly, so the cached molecule, locant map and
	        // generation flags are reset to force a rebuild, and substituents and suffixes get
	        // fresh lists of cloned elements. Hydros, stereos, locantsBefore, locantInParent,
	        // nonStdValence, defaultHydro and parent are still the same objects as in the source.
	        Str clone = (Str) super.clone();
            clone._mol = null;
            clone._locantMap = null;
            clone.generating = false;
            clone.generated = false;
            if (substituents != null) {
                clone.substituents = new ArrayList<Str>(substituents.size());
                for (Str src : substituents) {
                    clone.substituents.add(src.cloneMe());
                }
            }
            if (suffixes != null) {
                clone.suffixes = new ArrayList<Suffix>(suffixes.size());
                for (Suffix src : suffixes) {
                    clone.suffixes.add(src.cloneSuffix());
                }
            }
            return clone;
	    } catch (CloneNotSupportedException e) {
	        throw new RuntimeException(e);
	    }
	}


    /**
     * Cloned object must clear it's boundMol
     */
	public abstract Str cloneMe();



    public Str cloneMe(boolean fullClone) {
        // fullClone is ignored here and the plain cloneMe is used.
        return cloneMe();
    }

	////////// molecule processing //////////

	/**
     * Returns the complete structure of this sub-branch, including parts which will connect to the parent.
     * Radicals will be marked.
     */
	public Molecule getCompleteStructure() {
        // A molecule returned by an earlier call carries the marker property; all cached state is
        // then dropped so that this call regenerates from createParentMolecule instead of handing
        // out the same object again.
        if (_mol != null && _mol.getProperty("getCompleteStructure") != null) {
            _mol = null;
            _locantMap = null;
            generated = false;
            generating = false;
        }
        checkState(getMol());
        // Generation comes first, then the attachment atom and bond order are recorded, and the
        // marker is set last so that a later call can detect reuse.
        setRadical();
        checkState(_mol);
        _mol.setProperty("getCompleteStructure", "called");
        return _mol;
	}

    private void checkState(Molecule molecule) {
        assert doCheckState(molecule);
    }

    private boolean doCheckState(Molecule molecule) {
        return true;
    }


    /**
	 * Returns the complete top level structure with locants and helper data groups cleared.
	 */
    public Molecule getCompleteStructureClear() {
		Molecule mol = getCompleteStructure();

        // Greek locants are resolved before the checks below because handleAlphaBeta clears
        // locantInParent only when every locant is alpha or beta; any other leftover locant,
        // numeric ones included, makes the method throw.
        handleAlphaBeta(); // resolve alpha and beta locants
        // Pending chirality candidates are resolved on a re-imported copy, so mol may be a new
        // object from here on.
        mol = handleDelayedActions(mol);


        if (locantInParent != null) {
            throw new RuntimeException("locantInParent in toplevel structure: " +
                    locantInParent.toString() + " - " + this);
		}
        if (locantsBefore != null && locantsBefore.hasLocant()) {
            throw new RuntimeException("locantsBefore in toplevel structure: " +
                    locantsBefore.toString() + " - " + this);
        }
		// Marks the stereo as absolute; partial aromaticity that cannot be removed is an error
		// reported with the CXSMILES of the molecule.
		mol.setAbsStereo(true);
		Molecule partiallyFull = Dearomatizer.removePartialAromatization(mol);
		if (partiallyFull == null) {
		    throw new RuntimeException("Partially aromatic: " + mol.toFormat("cxsmiles"));
		}
		mol = partiallyFull;

        // Alias strings, extra labels and all data S-groups, including leftover candidate groups,
        // are removed from the returned molecule.
        clearAll(mol);
        checkState(mol);
        return mol;
	}


    private Molecule handleDelayedActions(Molecule mol) {
        // Candidate data groups are left by generate where a chirality could not be placed. If any
        // exist, the molecule is written to CXSMILES and read back, and each candidate's
        // chirality, stored as an integer string, is applied to the group's first atom. Groups
        // that succeed are ungrouped; failures stay and are removed later by clearAll.
        if (mol.getSgroupCount() == 0) {
            return mol;
        }
        boolean hasTriggers = false;
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                DataSgroup data = (DataSgroup) sg;
                if (data.getFieldName().equals("candidate")) {
                    hasTriggers = true;
                }
            }
        }
        if (!hasTriggers) {
            return mol;
        }
        String dopedSmiles = mol.toFormat("cxsmiles");
        Molecule clone;
        try {
            clone = MolImporter.importMol(dopedSmiles, "cxsmiles");
        } catch (MolFormatException e) {
            throw new RuntimeException(e);
        }
        for (Sgroup sg : clone.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                DataSgroup data = (DataSgroup) sg;
                if (data.getFieldName().equals("candidate")) {
                    int chirality = Integer.parseInt(data.getData());
                    if (StereoNumber.setChirality(clone, data.getAtom(0), chirality)) {
                        clone.ungroupSgroup(data);
                    }
                }
            }
        }
        return clone;
    }


    static void clearNumbering(Molecule mol) {
        // Erases alias strings and extra labels, which is where locants are kept, so a cleared
        // molecule no longer resolves any locant.
        for (int i = mol.getAtomCount(); --i >= 0;) {
            MolAtom atom = mol.getAtom(i);
            atom.setAliasstr(null);
            atom.setExtraLabel(null);
        }
    }

    static void clearAll(Molecule mol) {
        // Only data S-groups are ungrouped; other S-group types remain.
        clearNumbering(mol);
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof DataSgroup) {
                mol.ungroupSgroup(sg);
            }
        }
    }

    private boolean handleAlphaBeta() {
        // Applies only when every locantInParent entry is numeric or greek; the list is cleared
        // only if all of them are handled.
        if (locantInParent == null || !locantInParent.isAllNumGreek()) {
            return false;
        }
        for (Locant locant : locantInParent.getLocantsList()) {
            if (!handleAlphaBeta((SimpleLocant) locant)) {
                return false;
            }
        }
        locantInParent = null;
        return true;
    }


    private boolean handleAlphaBeta(SimpleLocant locant) {
        // Alpha keeps the generated configuration; beta swaps chirality code 8 with 16 on the atom
        // at the locant's numeric value and leaves any other code unchanged; any other letter
        // returns false.
        if (locant.greekLetter == 'a') {
            return true; // this is the default
        }
        if (locant.greekLetter == 'b') {
            MolAtom atom = getAtom(new SimpleLocant(locant.getValue()));
            int index = getMol().indexOf(atom);
            int chirality = getMol().getChirality(index);
            if (chirality == 8) {
                getMol().setChirality(index, 16);
            } else if (chirality == 16) {
                getMol().setChirality(index, 8);
            }
            return true;
        }
        return false;
    }




    public void addSimpleBond(Molecule mol, MolAtom atom1, MolAtom atom2, int bondOrder) {
        // Both ends are prepared first, which may neutralize an anion, clear a radical or rewrite
        // a terminal nitrogen triple bond, before the bond is added.
        prepareToConnection(atom1);
        prepareToConnection(atom2);
        mol.add(new MolBond(atom1, atom2, bondOrder));
    }


    /**
     * Clears the numbering of the fragment and fuses it into the molecule.
     */
    public static void fuseCleared(Molecule mol, Molecule fragment) {
        clearNumbering(fragment);
        mol.fuse(fragment);
    }


    ////////// printout //////////


    @Override
    public void display(String prefix, StringBuilder buff) {
        // Prints one line per branch with locantInParent, the token and its suffixes, then stereos
        // and hydros on indented lines, and recurses into substituents with two more spaces of
        // indent; a null child prints as [null].
        buff.append(prefix);

        if (spaceSeparated) {
            buff.append("' '");
        }
        if (locantInParent != null) {
            buff.append(locantInParent).append('-');
        }
        buff.append(this);
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                buff.append(' ').append(suffix);
            }
        }
        String growingPrefix = prefix + "  ";
        if (stereos != null) {
            buff.append('\n').append(growingPrefix).append(stereos);
        }
        if (hydros != null) {
            buff.append('\n').append(growingPrefix).append(hydros);
        }
        if (substituents != null) {
            for (Str arg : substituents) {
                buff.append('\n');
                if (arg == null) {
                    buff.append(growingPrefix + "[null]");
                } else {
                    arg.display(growingPrefix, buff);
                }
            }
        }
    }




    public MolAtom getEsterificationPoint() {
        // A point labelled defEster wins over one labelled ester; both are looked up in the locant
        // map.
        MolAtom atom = getLocantMap().get("defEster");
        if (atom != null) {
            return atom;
        }
        atom = getLocantMap().get("ester");
        if (atom != null) {
            return atom;
        }
        return null;
    }


    public MolAtom[] getAllEsterificationPoints() {
        ArrayList<MolAtom> list = new ArrayList<MolAtom>();
        // Matching is a case-sensitive substring test, so aliases containing ester qualify while
        // defEster and ESTERIFIED do not; default and used points are left out here.
        for (MolAtom atom : getParentMol().getAtomArray()) {
            if (hasKeyword(atom, "ester")) {
                list.add(atom);
            }
        }
        return list.toArray(new MolAtom[list.size()]);
    }

    /**
     * Marks this esterification position as used.
     */
    public void removeEsterificationPoint(MolAtom atom) {
        // Renaming the keyword to ESTERIFIED keeps the atom recognisable as used for canSubstitute
        // and connect; replaceKeyword also discards the locant map.
        replaceKeyword(atom, "ester", "ESTERIFIED");
        replaceKeyword(atom, "defEster", "ESTERIFIED");
    }

    public int getAtomCountIfKnown() {
        // Returns 0 instead of building the molecule when none exists yet.
        if (_mol == null) {
            return 0;
        }
        return _mol.getAtomCount();
    }



    protected Molecule getMol() {
        // getParentMol creates the skeleton if needed. generate runs only while the generating
        // flag is clear; the flag is set before the call because generate itself calls getMol,
        // which must then return the half-built molecule rather than recurse.
        getParentMol(); // initialize
        checkState(_mol);
        if (!generating) {
            generating = true;
            generate();
            generated = true;
        }
        checkState(_mol);
        return _mol;
    }





    public Molecule getMolPublic() {
        return getMol();
    }




    protected void setMol(Molecule molecule) {
        _mol = molecule;
    }


    /**
     * Returns the molecule of this branch without its substituents, creating it on first use.
     */
    public Molecule getParentMol() {
        return getParentMol(false);
    }


    public Molecule getParentMol(boolean clearNumbering) {
        // Without clearNumbering the cached molecule is returned. With it, the molecule is rebuilt
        // and the locant map dropped, while the generation flags are left as they are;
        // numParentAtoms is taken before anything else is fused in.
        if (_mol != null && !clearNumbering) {
            return _mol;
        }
        if (clearNumbering) {
            _locantMap = null;
        }
        _mol = createParentMolecule();
        numParentAtoms = _mol.getAtomCount();
        return _mol;
    }


    public abstract Molecule createParentMolecule();



    public Iterable<MolAtom> parentAtoms() {
        // Takes the first numParentAtoms atoms of the current molecule, which relies on atoms
        // fused in later being placed after the skeleton atoms.
        return Arrays.asList(getParentMol().getAtomArray()).subList(0, numParentAtoms);
    }

   public void generate() {
       // Runs in a fixed order: hydro prefixes, then suffixes, substituents, stereo descriptors
       // and finally this branch's own locantInParent entries. The getMol call here returns the
       // cached skeleton because getMol sets generating before calling generate.
       checkState(getMol());
            if (hydros != null) {
                handleHydro();
            }
            checkState(_mol);

            if (suffixes != null) {
                // A suffix is removed when connect returns true, which the base connect does only
                // for a top-level ylene.
                for (Iterator<Suffix> i = suffixes.iterator(); i.hasNext();) {
                    Suffix suffix = i.next();
                    if (suffix.connect(this)) {
                        i.remove();
                    }
                }
            }
            checkState(_mol);
            if (substituents != null) {
                // Exactly two free substituents may first receive loc1 and loc2 locants; then each
                // child attaches itself, and any left dangling are offered default positions.
                // Children placed by addDefaultConnectionPoints are removed from the list, and
                // that removal is what keeps the dangling check below from throwing for them,
                // since connecting does not clear the flag.
                addDefaultConnectionPointPair(substituents);
                for (Str arg : substituents) {
                    arg.connectToParent(this);
                }
                addDefaultConnectionPoints(substituents);
                for (Str arg : substituents) {
                    if (arg.dangling) {
                        throw new RuntimeException("Could not connect to " + this);
                    }
                }
            }
            checkState(_mol);
            if (stereos != null) {
                // Bond descriptors set stereo flags on the bond they name, exo ones are skipped,
                // D/L descriptors act on every chiral atom, and atom descriptors set chirality
                // directly. When no atom is found, every skeleton atom gets a candidate data group
                // with the chirality, and a failed setChirality leaves one on that atom;
                // handleDelayedActions retries these later.
                for (Locant num : stereos.getLocantsList()) {
                    StereoNumber stereo = (StereoNumber) num;


                    if (stereo.isBondStereo()) {
                        MolBond bond = getBond(stereo);
                        if (bond != null) {
                            bond.setFlags(stereo.getStereoFlag(), MolBond.STEREO_MASK);
                        }
                    } else {
                        // Exo descriptors are skipped here.
                        if (stereo.getStereoData() == StereoNumber.EXO) {
                            continue;
                        }
                        if (stereo.isDLconfiguration()) {
                            changeStereo(_mol, stereo.getStereoData());
                        } else {
                            MolAtom atom = getAtom(stereo);
                            if (atom == null) {
                                for (MolAtom molAtom : parentAtoms()) {
                                    attachData(getParentMol(), molAtom, "candidate", stereo.getChirality());
                                }
                            } else {
                                if (!StereoNumber.setChirality(_mol, atom, stereo.getChirality())) {
                                    attachData(getParentMol(), atom, "candidate", stereo.getChirality());
                                }
                            }
                        }
                    }
                }
            }
            if (locantInParent != null) {
                // Each locant that applyToParent accepts is removed, so only unapplied locants
                // remain in the list.
                for (Iterator<Locant> j = locantInParent.getLocantsList().iterator(); j.hasNext();) {
                    Locant locant = j.next();
                    if (locant.applyToParent(this)) {
                        j.remove();
                    }
                }
            }
        }


    private void changeStereo(Molecule molecule, int stereo) {
        // Every atom with a CHIRALITY_MASK bit set is handled: for STEREO_DL it is put into stereo
        // group type 3, number 1; for any other value that differs from getDefaultStereo, which is
        // 0 here, R and S are swapped. Example: a non-default descriptor turns an R centre into S.
        // If no atom is chiral, an exception is thrown.
        int defaultStereo = getDefaultStereo();
        boolean found = false;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int chirality = molecule.getChirality(i);
            // CHIRALITY_MASK covers CHIRALITY_R and CHIRALITY_S, which are swapped when the
            // requested configuration differs from the default.
            if ((chirality & StereoConstants.CHIRALITY_MASK) != 0) {
                found = true;
                // DL puts every chiral atom into stereo group type 3, number 1,
                // instead of flipping it.
                if (stereo == StereoNumber.STEREO_DL) {
                    molecule.getAtom(i).setStereoGroupType(3);
                    molecule.getAtom(i).setStereoGroupNumber(1);
                } else if (stereo != defaultStereo) {
                    if (chirality == StereoConstants.CHIRALITY_R) {
                        molecule.setChirality(i, StereoConstants.CHIRALITY_S);
                    } else if (molecule.getChirality(i) == StereoConstants.CHIRALITY_S) {
                        molecule.setChirality(i, StereoConstants.CHIRALITY_R);
                    }
                }
            }
        }
        if (!found) {
            throw new RuntimeException("D/L modifier on non-chiral structure");
        }
    }


    private void addDefaultConnectionPoints(ArrayList<Str> substituents) {
		// Collects dangling children that have no locant and no space separator; if they do not
		// all share one name, nothing is done. Example: two dangling methyl children on a skeleton
		// whose atoms have one implicit hydrogen each give two roots, so the first methyl goes to
		// the first atom and the second to the next. With three hydrogens the counts differ,
		// nothing is placed, and generate throws afterwards.
		ArrayList<Str> unlocated = new ArrayList<Str>();
		String sharedName = null;
		for (Str str : substituents) {
			if (!str.dangling || str.hasLocant() || str.isSpaceSeparated()) {
				continue;
			}
			if (sharedName == null) {
				sharedName = str.getName();
			} else if (!sharedName.equals(str.getName())) {
				return;
			}
			unlocated.add(str);
		}
		if (unlocated.isEmpty()) {
			return;
		}
        List<MolAtom> possibleRoots = getPossibleRoots();
        if (possibleRoots.size() == unlocated.size()) {
            int index = 0;
            for (Str unloc : unlocated) {
                connect(unloc, possibleRoots.get(index++));
                substituents.remove(unloc);
            }
        }
    }

    private List<MolAtom> getPossibleRoots() {
        // Each skeleton atom appears once per implicit hydrogen after valenceCheck refreshes its
        // count, so an atom with two hydrogens can take two substituents.
        List<MolAtom> possibleRoots = new ArrayList<MolAtom>();
        for (MolAtom atom: parentAtoms()) {
            atom.valenceCheck();
            int hydro = atom.getImplicitHcount();
            while (--hydro >= 0) {
                possibleRoots.add(atom);
            }
        }
        return possibleRoots;
    }


    /**
     * Connects this substituent to the given parent structure.
     */
    protected void connectToParent(Str connPoint) {
        // Dispatches back to the parent's connect(Str); subclasses can override how a child
        // attaches.
        connPoint.connect(this);
    }




	/**
	 * Assigns the loc1 and loc2 positions to exactly two substituents without own locants.
	 */
	private void addDefaultConnectionPointPair(ArrayList<Str> substStrings) {
	    // Skipped when any suffix is present, and when the map lacks loc1 or loc2. Children with a
	    // locant or a space separator are fixed; two free children get loc1 and loc2 in list
	    // order, while three or more, or fewer than two, leave everything unchanged.
	    if (suffixes != null) {
	        return;
	    }
        MolAtom loc1 = getLocantMap().get("loc1");
        MolAtom loc2 = getLocantMap().get("loc2");
        if (loc1 == null || loc2 == null) {
            return;
        }
        Str toLoc1 = null;
        Str toLoc2 = null;
        for (Str str : substStrings) {
            if (str.hasLocant() || str.isSpaceSeparated()) {
                continue; // fixed position
            }
            if (toLoc1 == null) {
                toLoc1 = str;
            } else if (toLoc2 == null) {
                toLoc2 = str;
            } else {
                return; // more than 2 free locants
            }
        }
        if (toLoc2 == null) {
            return; // one or less
        }
        toLoc1.setLocantInParent(SpecialLocant.loc1);
        toLoc2.setLocantInParent(SpecialLocant.loc2);
    }


    private void handleHydro() {
        // Unlocated hydro entries are only counted and must all be of one type. Dehydro locants
        // are read in pairs, each pair naming a single bond that becomes double; other types
        // hydrogenize the listed atoms.
        int unlocated = 0;
        Hydro unlocatedType = null;
        for (Hydro hydro : hydros) {
            if (hydro.getLocants() == null) {
                if (unlocatedType == null) {
                    unlocatedType = hydro;
                } else if (hydro.getType() != unlocatedType.getType()) {
                    throw new RuntimeException("Dissimilar hydrogenation without locants");
                }
                unlocated += 1;
                continue;
            }
            if (hydro.getType() == Hydro.DEHYDRO) {
                ArrayList<Locant> listLocants = hydro.getLocants().getLocantsList();
                if (listLocants.size() % 2 != 0) {
                    throw new RuntimeException("Even locant list expected: " + this);
                }
                for (int i = 0; i < listLocants.size(); i += 2) {
                    MolAtom first = getAtom(listLocants.get(i));
                    MolAtom second = getAtom(listLocants.get(i + 1));
                    MolBond bond = first.getBondTo(second);
                    if (bond.getType() != 1) {
                        throw new RuntimeException("Single bond expected: " + this);
                    }
                    bond.setType(2);
                }
                continue;
            }
            MolAtom[] atoms = getAllAtoms(hydro.getLocants());
            hydrogenize(atoms);
        }
        // Without locants, every skeleton atom loses its double or type 4 bonds to non-terminal
        // neighbours. The number of changed atoms with standard valence above 2 may not exceed the
        // number of unlocated entries. Example: two unlocated entries that change three such atoms
        // cause an exception.
        if (unlocated > 0) {
            if (unlocatedType.getType() == Hydro.DEHYDRO) {
                throw new RuntimeException("dehydro without locant");
            }
            int valence3 = 0;
            for (MolAtom atom : parentAtoms()) {
                if (hydrogenize(atom, 1)) {
                    if (Chem.standardValence(atom.getAtno()) > 2) {
                        valence3 += 1;
                    }
                }
            }
            if (valence3 > unlocated) {
                throw new RuntimeException("Partial hydrogenation without locants");
            }
        }
    }


    private void hydrogenize(MolAtom[] atoms) {
        // Two atoms joined by a double bond are read as one bond to saturate; otherwise each atom
        // is handled on its own.
        if (atoms.length == 2) {
            MolBond bond = atoms[0].getBondTo(atoms[1]);
            if (bond != null && bond.getType() == 2) {
                bond.setType(1);
                return;
            }
        }
        for (MolAtom atom : atoms) {
            hydrogenize(atom, 1);
        }
    }



	/**
	 * Returns true only for a top-level ylene, which tells generate to drop it. Bond suffixes
	 * change bond orders and stay in the list. Every other suffix takes its atoms from its own
	 * locant, or from this branch's locantInParent when the sizes match and the branch has no
	 * substituent ending (that locant is then consumed), or for multiplicity 2 from loc1 and loc2,
	 * before falling back to defaults.
	 */
	public boolean connect(Suffix suffix) {
        if (suffix.is("en") || suffix.is("ene")) {
            setBond(suffix,  2);
            return false;
        }
        // A top-level ylene turns the located bond double unless an amine suffix of multiplicity 2
        // is present, and it is consumed either way.
        if (suffix.is("ylene") && parent == null) {
            Suffix suffixAmine = getSuffix("amine");
            if (suffixAmine == null || suffixAmine.getMultiplicity() != 2) {
                // do not increase valence in suffixed amine (diyliminodiylbis)
                setBond(suffix,  2);
            }
            return true;
        }
        if (suffix.is("yn") || suffix.is("yne")) {
            setBond(suffix,  3);
            return false;
        }
        // Apart from a top-level yl, suffixes with nothing to generate stop here.
        if (!(suffix.is("yl") && parent == null) && suffix.nothingToGenerate()) {
            return false;
        }
        LocantList unspecifiedLocant = suffix.getLocant();
        MolAtom[] atoms = null;
        if (unspecifiedLocant.hasLocant()) {
            atoms = getConnectionPoint(unspecifiedLocant, suffix.isSpaceSeparated(), false);
        } else if (locantInParent != null && !isSubstituent() && hasLocants(locantInParent) && locantInParent.size() == suffix.getMultiplicity()) {
            atoms = getConnectionPoint(locantInParent, suffix.isSpaceSeparated(), false);
            locantInParent = null;
        } else if (!unspecifiedLocant.hasLocant() && suffix.getMultiplicity() == 2) {
            // loc2 may be missing, in which case the array holds null in its second slot.
            MolAtom loc1 = getLocantMap().get("loc1");
            if (loc1 != null) {
                MolAtom loc2 = getLocantMap().get("loc2");
                atoms = new MolAtom[]{loc1, loc2};
            }
        }
        if (atoms == null) { // no locants anywhere
            // Separate fragments are fused unbonded, once per multiplicity.
            if (suffix.isSeparateFragment()) {
                int multi = suffix.getMultiplicity();
                while (--multi >= 0) {
                    getParentMol().fuse(suffix.getCompleteStructure());
                }
                return false;
            }

            // A stored attachment atom is used only for a suffix of multiplicity 1; otherwise
            // every slot gets the default suffix atom, which is the same atom each time while the
            // map is unchanged.
            MolAtom radicalAtom = getRadical(getParentMol());
            if (radicalAtom != null && suffix.getMultiplicity() == 1) {
                atoms = new MolAtom[] {radicalAtom};
            } else {
                atoms = new MolAtom[suffix.getMultiplicity()];
                int j = atoms.length;
                while (--j >= 0) {
                    atoms[j] = getDefaultSuffixPoint(suffix);
                }
            }
        }
        // Marks each atom as a radical and labels unlabelled ones explicitRadical, so that
        // prepareToConnection keeps the radical when a bond is added later.
        if (suffix.is("yl")) {
            for (MolAtom atom : atoms) {
                atom.setRadical(1);
                if (getLocant(atom) == null) {
                    setLocant(atom, "explicitRadical");
                }
            }
            return false;

        }
        // Charge suffixes only change charge: ium and onium add +1, ion uses its value of + or -,
        // and any other ion value does nothing.
        if (suffix.is("ium") || suffix.is("onium")) {
            for (MolAtom atom : atoms) {
                atom.setCharge(atom.getCharge() + 1);
            }
            return false;
        }
        if (suffix.is("ion")) {
            int charge;
            if (suffix.getValue().equals("+")) {
                charge = 1;
            } else if (suffix.getValue().equals("-")) {
                charge = -1;
            } else {
                return false;
            }
            for (MolAtom atom : atoms) {
                atom.setCharge(atom.getCharge() + charge);
            }
            return false;
        }
        Molecule mol = getParentMol();
        for (MolAtom atom : atoms) {
            // A hydrazide on an atom that has a C=O oxygen gets a new N-N chain bonded through the
            // first nitrogen.
            if (suffix.is("hydrazide") && hasKetone(atom)) {
                MolAtom nitrogen1 = new MolAtom(7);
                MolAtom nitrogen2 = new MolAtom(7);
                mol.add(nitrogen1);
                mol.add(nitrogen2);
                mol.add(new MolBond(nitrogen1, nitrogen2));
                mol.add(new MolBond(atom, nitrogen1));
            } else {
                // Other suffixes are built, their nitrogens registered with primed N locants,
                // fused in and bonded through their attachment atom and bond order. For oyl the
                // attachment stored on this molecule becomes the suffix atom when the bond order
                // is 0 and this atom otherwise, both with bond order 1.
                Molecule suffixMol = suffix.getCompleteStructure();
                MolAtom radicalAtom = suffix.getRadicalAtom();
                int radicalBond = suffix.getRadical(getParentMol());
                addDefaultLocantsFrom(suffixMol, true);
                getParentMol().fuse(suffixMol);
                addBond(atom, radicalAtom, radicalBond, suffix);
                if (suffix.is(("oyl"))) {
                    if (radicalBond == 0) {
                        setRadical(radicalAtom, 1);
                    } else {
                        setRadical(atom, 1);
                    }
                }
            }
        }

        return false;
    }





    private boolean hasKetone(MolAtom atom) {
        // True when the atom has a double bond to oxygen.
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() == 2 && bond.getOtherAtom(atom).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }

    private MolAtom getDefaultSuffixPoint(Suffix suffix) {
        // An on suffix on a chain of at least three skeleton atoms goes to locant 2; otherwise
        // defSuf, then def, then getAtom(null), which tries defaultRadical, a lone atom and locant
        // 1.
        if (suffix.is("on") && isChain() && numParentAtoms >= 3) {
            return getLocantMap().get("2");
        }
        return getDefaultSuffixPoint();
    }

    private MolAtom getDefaultSuffixPoint() {
        MolAtom result = getLocantMap().get("defSuf");
        if (result != null) {
            return result;
        }
        result = getLocantMap().get("def");
        if (result != null) {
            return result;
        }
        
        return getAtom((Locant)null);
    }


    /**
     * True if any suffix is a substituent ending.
     */
    protected boolean isSubstituent() {
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                if (suffix.isSubstituentEnding()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * If there is no locant specified, this method could provide some default values
     * for the bonds to be formed, e.g. C=* is most likely a suffixed alkane, so double
     * bond on carbon 1-2, etc
     */
    protected void setDefaultBondLocants(LocantList locantList, int multiplicity) {}


    /**
     * Missing locants are first offered to setDefaultBondLocants, which does nothing here. Each
     * locant names a bond; double bonds also get flags 192 under CTUMASK. Without locants, a
     * one-bond skeleton puts the order on its only bond, a single bond suffix goes at locant 2 for
     * but names or al suffixes and at locant 1 otherwise, meaning the bond between atoms 1 and 2,
     * and anything else throws.
     */
    private void setBond(Suffix suffix, int bondType) {
        LocantList locantList = suffix.getLocant();
        if (!locantList.hasLocant()) {
            setDefaultBondLocants(locantList, suffix.getMultiplicity());
        }
        if (locantList.hasLocant()) {
            for (Locant locant : locantList.getLocantsList()) {
                MolBond bond = getBond(locant);
                bond.setType(bondType);
                if (bondType == 2) {
                    bond.setFlags(192, MolBond.CTUMASK);
                }
            }
        } else {
            if (getParentMol().getBondCount() == 1) {
                getParentMol().getBond(0).setType(bondType);
            } else {
                if (suffix.getMultiplicity() == 1) {
                    Locant guess;
                    if (is("but") || hasSuffixName("al")) {
                        guess = Locant.Two;
                    } else {
                        guess = Locant.One;
                    }
                    MolBond bond = getBond(guess);
                    if (bond != null) {
                        bond.setType(bondType);
                        return;
                    }
                }
                throw new RuntimeException("Do not know where to place bond");
            }
        }
    }


    private MolBond getBond(StereoNumber locant) {
        // An empty descriptor must match exactly one bond that canBeCT accepts; two such bonds
        // throw, and none gives null.
        if (locant.empty) {
            MolBond singleTripleBond = null;
            Molecule mol = getMol();
            for (MolBond bond : mol.getBondArray()) {
                if (mol.canBeCT(bond)) {
                    if (singleTripleBond != null) {
                        throw new RuntimeException("Ambiguous stereo bond");
                    }
                    singleTripleBond = bond;
                }
            }
            return singleTripleBond;
        } else {
            return getBond(locant.getBasicLocant());
        }
    }


    private MolBond getBond(Locant src) {
        // A BondNumber with two locants names the bond between them. With one locant, or a
        // SimpleLocant n, the bond runs from n to n+1, found through a clone so that other locant
        // attributes carry over. Example: locant 3 resolves to the bond between atoms 3 and 4.
        // Other locant types throw.
        if (src instanceof BondNumber) {
            BondNumber bondNumber = (BondNumber) src;
            SimpleLocant firstLocant = bondNumber.getFirstLocant();
            SimpleLocant secondLocant = bondNumber.getSecondLocant();
            if (secondLocant == null) {
                return getBond(firstLocant);
            } else {
                return getAtom(firstLocant).getBondTo(getAtom(secondLocant));
            }
        } else if (src instanceof SimpleLocant) {
            SimpleLocant locant = (SimpleLocant) src;
            Locant altLocant = src.clone();
            altLocant.setValue(locant.getValue() + 1);
            return getAtom(locant).getBondTo(getAtom(altLocant));
        } else {
            throw new RuntimeException("Invalid bond locant: " + src);
        }
    }


    /**
     * If this group is substitutable, it will set this group as substitution of parent group.
     * If this group is not substitutable (but still by linker, like sulfonyl), it will connect to the parent in all
     * positions of the connection point where this substituent is.
     */
    protected void connect(Str arg) {
        // Separate children are fused without a bond. Carbonate with vinyl bonds the first two
        // esterification points to vinyl atoms 0 and 1 and marks both used, so at least two points
        // must exist.
        if (arg.isSeparate()) {
            Molecule argMol = arg.getCompleteStructure();
            fuseCleared(getParentMol(), argMol);
            return;
        }
        if (is("carbonate") && arg.is("vinyl")) {
            MolAtom[] connPoints = getAllEsterificationPoints();
            Molecule argMol = arg.getCompleteStructure();
            fuseCleared(getParentMol(), argMol);
            addBond(connPoints[0], argMol.getAtom(0), 1, arg);
            addBond(connPoints[1], argMol.getAtom(1), 1, arg);
            removeEsterificationPoint(connPoints[0]);
            removeEsterificationPoint(connPoints[1]);
            return;
        }
        MolAtom[] connectionPoints = getConnectionPoints(arg);

        // Having no connection point marks the child dangling, so that generate can place it
        // later.
        if (connectionPoints == null) {
            arg.dangling = true;
            return;
        }
        // The child's locantInParent is hidden while it is connected, because building the child
        // runs its generate, which would otherwise consume or apply those locants against the
        // child itself; afterwards they are restored and applied to this parent.
        LocantList savedLocant = arg.locantInParent;
        arg.locantInParent = null;
        for (MolAtom atom : connectionPoints) {
            connect(arg, atom);
        }
        arg.locantInParent = savedLocant;
        applyLocants(arg.locantInParent);
    }

    private void applyLocants(LocantList arg) {
        if (arg == null) {
            return;
        }
        for (Locant locant : arg.getLocantsList()) {
            locant.applyToParent(this);
        }        
    }


    private void connect(Str str, MolAtom connectionPoint) {
        // Deoxy needs an oxygen with exactly one bond, either the point itself or its OH
        // neighbour. With a single hetero-atom child the oxygen's element is changed; otherwise
        // the oxygen is removed and its alias key is remapped to its former neighbour.
        if (str.is("deoxy")) {
            if (connectionPoint.getAtno() != 8) {
                connectionPoint = getNeighbourOH(connectionPoint);
            }
            if (connectionPoint.getAtno() != 8 || connectionPoint.getBondCount() != 1) {
                throw new RuntimeException("Deoxy should refer to an oxygen atom");
            }
            if (str.substituents != null) {
                if (str.substituents.size() != 1) {
                    throw new RuntimeException("Polysubstituted deoxy");
                }
                Str sub = str.substituents.get(0);
                if (sub instanceof HeteroAtomStr) {
                    changeAtom(connectionPoint, ((HeteroAtomStr) sub).getAtno());
                    return;
                }
                throw new RuntimeException("Substituted deoxy");
            }
            MolAtom otherAtom = connectionPoint.getLigand(0);
            getParentMol().removeAtom(connectionPoint);
            getLocantMap().put(getLocant(connectionPoint), otherAtom);
            return;
        }
        // A hetero-atom child replaces the element of the connection point and clears its implicit
        // hydrogens.
        if (str instanceof HeteroAtomStr) {
            changeAtom(connectionPoint, ((HeteroAtomStr) str).getAtno());
            return;
        }
        if (str.is("oxime")) {
            // CCC(=O) + NO -> CCC=NO
            MolAtom oxo = getNeighbourOxo(connectionPoint);
            changeAtom(oxo, 7);
            // add OH to N
            MolAtom oxygen = new MolAtom(8);
            getParentMol().add(oxygen);
            getParentMol().add(new MolBond(oxo, oxygen));
            return;
        }
        Molecule mol = str.getCompleteStructure();
        // Sulfate keeps children without an explicit radical as unbonded fragments.
        if (is("sulfate")&& !str.hasExplicitRadical()) {
            fuseCleared(getParentMol(), mol);
            return;
        }
        // An already used ester point is merged with the child's hydroxy oxygen, which is
        // neutralized if it had charge -1.
        if (hasKeyword(connectionPoint, "ESTERIFIED") && !str.hasExplicitRadical()) {
            MolAtom connectionPoint2 = str.getHydroxy();
            if (connectionPoint2 != null) {
                fuseCleared(getParentMol(), mol);
                mergeAtoms(connectionPoint, connectionPoint2);
                if (connectionPoint2.getCharge() == -1) {
                    connectionPoint2.setCharge(0);
                }
                return;
            }
        }
        // An acid child merges its esterification oxygen with the OH at or next to the connection
        // point, except under a parent whose name ends in bis.
        if (str.isAcid() && !getName().endsWith("bis")) {
            MolAtom connectionPoint2 = str.getEsterificationPoint();
            MolAtom ohOrNeighbourOh = getOHOrNeighbourOH(connectionPoint);
            if (connectionPoint2 != null && ohOrNeighbourOh != null) {
                if (connectionPoint2.getCharge() == -1) {
                    connectionPoint2.setCharge(0);
                }
                fuseCleared(getParentMol(), mol);
                mergeAtoms(ohOrNeighbourOh, connectionPoint2);
                return;
            }
        }
        // Reads the child's attachment atom and bond order set by its getCompleteStructure;
        // NO_BOND is the only order allowed without an attachment atom.
        MolAtom bondAtom = getRadical(mol);
        int bondToConnect = (Integer) mol.properties().getObject("radicalBond");
        assert bondToConnect == NO_BOND || bondAtom != null : "Connecting " + str + " to " + this;
        // Thio, seleno and telluro replace an oxygen: the connection point itself if it is oxygen,
        // otherwise the first oxygen neighbour found scanning bonds from the last. The child's
        // atom takes that oxygen's bonds and no new bond is added; without an oxygen neighbour a
        // normal bond is made.
        if (str.isReplacement()) {
            if (connectionPoint.getAtno() != 8) {
                int i = connectionPoint.getBondCount();
                while (true) {
                    if (--i < 0) {
                        // no neighbouring oxygen to replace
                        fuseCleared(getParentMol(), mol);
                        addBond(connectionPoint, bondAtom, bondToConnect, str);
                        return;
                    }
                    MolAtom otherAtom = connectionPoint.getBond(i).getOtherAtom(connectionPoint);
                    if (otherAtom.getAtno() == 8) {
                        mergeAtoms(otherAtom, bondAtom);
                        break;
                    }
                }
                bondToConnect = NO_BOND;
            } else {
                mergeAtoms(connectionPoint, bondAtom);
                bondToConnect = NO_BOND;
            }
        }
        fuseCleared(getParentMol(), mol);
        addBond(connectionPoint, bondAtom, bondToConnect, str);

    }

    MolAtom getHydroxy() {
        // Checks in order the ol locant, the first atom of an ol suffix, the first atom of a
        // hydroxy substituent, and then the one oxygen with exactly one implicit hydrogen; two
        // such oxygens give null.
        MolAtom hydroxy = getLocantMap().get("ol");
        if (hydroxy != null) {
            return hydroxy;
        }
        Suffix suffix = getSuffix("ol");
        if (suffix != null) {
            return suffix.getMol().getAtom(0);
        }
        Str hydroxyl = getSubstituent("hydroxy");
        if (hydroxyl != null) {
            return hydroxyl.getMol().getAtom(0);
        }
        MolAtom candidate = null;
        for (MolAtom atom : getParentMol().getAtomArray()) {
            if (atom.getAtno() == 8 && atom.getImplicitHcount() == 1) {
                if (candidate != null) {
                    return null;
                }
                candidate = atom;
            }
        }
        return candidate;
    }


    /**
     * Returns null if attachment is to be postponed, for example ring would stand for more than one connect points
     *
     */
    private MolAtom[] getConnectionPoints(Str str) {
        // Without a locant, a hydrogen child goes to the first oxygen with charge -1, and then the
        // child may name a preferred point through getConnectionPointInParent. A located,
        // space-separated child tries esterification at its locants; otherwise getConnectionPoint
        // decides.
        if (str.locantInParent == null) {
            if (str.is("hydrogen")) { // Hydrogen is often a problem as connection point
                for (MolAtom atom : getParentMol().getAtomArray()) {
                    if (atom.getAtno() == 8 && atom.getCharge() == -1) {
                        return new MolAtom[] {atom};
                    }
                }
            }

            MolAtom[] result = str.getConnectionPointInParent(this);
            if (result != null) {
                return result;
            }
        }
        if (str.hasLocant() && str.isSpaceSeparated()) {
            MolAtom[] result = getEsterificationWithLocant(str);
            if (result != null) {
                return result;
            }
        }
        return getConnectionPoint(str.locantInParent, str.spaceSeparated, str.explicitSingle);
    }


    /**
     * Returns the preferred connection points instead of the locants discovered by
     * the parser. If this method returns null, the locants could still be used.
     */
    protected MolAtom[] getConnectionPointInParent(Str str) {
        return null;
    }


    private MolAtom[] getEsterificationWithLocant(Str str) {
        // Each located atom must have an OH neighbour labelled ester or defEster; that oxygen is
        // marked used and replaces the atom in the result. The first atom without one makes the
        // method return null, while marks already made stay in place.
        LocantList locants = str.getLocantInParent();
        MolAtom[] alcohols = getAllAtoms(locants);
        for (int i = 0; i < alcohols.length; i++) {
            MolAtom hydroxy = getNeighbourOH(alcohols[i]);
            if (hasKeyword(hydroxy, "ester") || hasKeyword(hydroxy, "defEster")) {
                // unused esterification point, mark it as used
                removeEsterificationPoint(hydroxy);
                alcohols[i] = hydroxy;
            } else {
                return null;
            }
        }
        return alcohols;
    }


    private boolean isReplacement() {
        return is("thio") || is("seleno") || is("telluro");
    }


    public void addBond(MolAtom atom, MolAtom otherAtom, int bondType, Part source) {
        // Special cases are checked in order: no bond, a missing atom (error), and hydrogen on
        // phosphonate (the hydrogen is removed); then the atom is marked as used for
        // esterification.
        if (bondType == NO_BOND) {
            return;
        }
        if (atom == null) {
            throw new RuntimeException("No connection point for " + source + " in " + this);
        }
        Molecule mol = getParentMol();

        if (source.is("hydrogen") && is("phosphonate")) {
            mol.removeAtom(otherAtom);
            return;
        }
        removeEsterificationPoint(atom);
        // A double bond to carbon becomes single when the partner is nitrogen and the carbon is
        // positively charged; otherwise the carbon is hydrogenized to free a second valence.
        if (bondType == 2 && atom.getAtno() == 6) {
            if (UtilLegacy.isNitrogen(otherAtom) && atom.getCharge() > 0) {
                bondType = 1;
            } else {
                hydrogenize(atom, 2);
            }
        }
        // Order 0 means merge: outside rings the two atoms must be the same element and are
        // merged, while inside a ring a single bond is made instead.
        if (bondType == 0) {
            if (!UtilLegacy.isRingAtom(atom)) {
                if (atom.getAtno() != otherAtom.getAtno()) {
                    throw new RuntimeException("Heterogeneous merge");
                }
                mergeAtoms(atom, otherAtom);
                return;
            }
            bondType = 1;
        }

        if (source.is("hydrogen") && is("phosphite")) {
            // replace hydrogen (eg. hydrogen phosphite)
            mol.removeAtom(otherAtom);
            atom.getBond(0).setType(2);
            atom.setCharge(0);
            return;
        }
        // A proton partner is removed and the atom neutralized instead of being bonded.
        if (otherAtom.getAtno() == 1 && otherAtom.getCharge() == +1) {
            mol.removeAtom(otherAtom);
            atom.setCharge(0);
            return;
        }

        // Two oxygens, with the partner labelled esterified or the atom marked ESTERIFIED, are
        // merged into one neutral oxygen.
        if (otherAtom.getAtno() == 8 && atom.getAtno() == 8 &&
                ("esterified".equals(getLocant(otherAtom)) || hasKeyword(atom, "ESTERIFIED"))) {
            mergeAtoms(atom, otherAtom);
            otherAtom.setCharge(0);
            return;
        }
        addSimpleBond(mol, atom, otherAtom, bondType);
	}


    /**
     * Adjusts charge, radical and bonds of an atom before it gets a new bond.
     */
    private void prepareToConnection(MolAtom atom) {
        if (atom.getCharge() == -1 && atom.getImplicitHcount() == 0) {
            // sulfuric acid, O- -> OH
            atom.setCharge(0);
        }
        // Radicals are cleared before bonding, except on atoms labelled explicitRadical.
        if (atom.getRadical() > 0 && !"explicitRadical".equals(getLocant(atom))) {
            atom.setRadical(0);
        }
        // A terminal esterified nitrogen triple-bonded to an atom with exactly one other bond, a
        // single one, is rewritten with two double bonds. Example: N#C-X becomes N=C=X.
        if (atom.getAtno() == 7 && hasKeyword(atom, "ESTERIFIED") && atom.getBondCount() == 1) {
            MolBond crossBond = atom.getBond(0);
            MolAtom bonded = crossBond.getOtherAtom(atom);
            if (crossBond.getType() == 3 && bonded.getBondCount() == 2) {
                for (int i = 0; i < 2; i++) {
                    if (bonded.getBond(i) != crossBond) {
                        MolBond bond = bonded.getBond(i);
                        if (bond.getType() == 1) {
                            crossBond.setType(2);
                            bond.setType(2);
                        }
                    }
                }
            }
        }
    }


    public boolean isOH(MolAtom atom) {
        // An oxygen counts as OH when it has exactly one implicit hydrogen.
        return (atom.getAtno() == 8 && atom.getImplicitHcount() == 1);
    }


    public MolAtom getNeighbourOH(MolAtom atom) {
        // Scans ligands from the last bond backwards and returns the first OH found, or null.
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolAtom ligand = atom.getLigand(i);
            if (isOH(ligand)) {
                return ligand;
            }
        }
        return null;
    }


    /**
     * If argument is an hydroxyl, returns it. If argument's neighbour is hydroxyl, returns that one
     * Otherwise null
     */
    public MolAtom getOHOrNeighbourOH(MolAtom atom) {
        if (isOH(atom)) {
            return atom;
        }
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolAtom ligand = atom.getLigand(i);
            if (isOH(ligand)) {
                return ligand;
            }
        }
        return null;
    }


    public MolAtom getNeighbourOxo(MolAtom atom) {
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolAtom ligand = atom.getLigand(i);
            // Only oxygens joined by a double bond count.
            if (ligand.getAtno() == 8 && atom.getBondTo(ligand).getType() == 2) {
                return ligand;
            }
        }
        return null;

    }


    public void mergeAtoms(MolAtom removable, MolAtom newAtom) {
        // Every bond of removable is recreated towards newAtom with the same flags before
        // removable is deleted, and locant map entries pointing at it are redirected; removable's
        // own alias string is not carried over.
        Molecule mol = getParentMol();
        for (int i = removable.getBondCount(); --i >= 0;) {
            MolBond bond = removable.getBond(i);
            mol.add(new MolBond(bond.getOtherAtom(removable), newAtom, bond.getFlags()));
        }
        mol.removeAtom(removable);
        if (_locantMap != null) {
            for (String key : _locantMap.keySet()) {
                if (_locantMap.get(key) == removable) {
                    _locantMap.put(key, newAtom);
                }
            }
        }
    }


    boolean hydrogenize(MolAtom atom, int maxHydrogenIncrement) {
	    // With an increment of 2, an atom already holding two or more implicit hydrogens is left
	    // alone, and a terminal atom is never changed. Otherwise every double or type 4 bond to a
	    // non-terminal neighbour becomes single, and the result tells whether any bond changed.
	    if (maxHydrogenIncrement == 2 && atom.getImplicitHcount() >= maxHydrogenIncrement) {
	        return false;
	    }
        if (atom.getBondCount() == 1) {
            return false;
        }
        boolean result = false;
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond bond = atom.getBond(i);
            MolAtom otherAtom = bond.getOtherAtom(atom);
            if (otherAtom.getBondCount() == 1) {
                continue;
            }
            if (bond.getType() == 4 || bond.getType() == 2) {
                bond.setType(1);
                result = true;
            }
        }
        return result;
    }


    /**
     * Returns the atoms where a substituent connects, or null if none was found.
     */
    private MolAtom[] getConnectionPoint(LocantList locant, boolean space, boolean singleEsterification) {
        // Explicit locants take priority and must all resolve. A space-separated child takes the
        // esterification point, marks it used and, unless singleEsterification is set, may also
        // take a second matching point. Otherwise the default point is used if it can take a
        // substituent, and else a point chosen only when all candidates are equivalent.
        if (locant != null && locant.getLocantsList() != null) {
            return getAllAtoms(locant);
        }
        if (space) {
            MolAtom esterificationPoint = getEsterificationPoint();
            if (esterificationPoint != null) {
                removeEsterificationPoint(esterificationPoint);
                if (!singleEsterification) {
                    MolAtom secondConn = duplicateEsterConnection(esterificationPoint);
                    if (secondConn != null) {
                        removeEsterificationPoint(secondConn);
                        return new MolAtom[] {esterificationPoint , secondConn};
                    }
                }
                return new MolAtom[] {esterificationPoint};
            }
        }
        MolAtom def = getDefaultConnectionPoint();
        if (!canSubstitute(def, false)) {
            def = getSomeConnectionPoint();
        }

        if (def != null) {
            return new MolAtom[] {def};
        }
        return null;
    }


    /**
     * Returns true if there is a suitable place for a new substituent on this <code>atom</code>
     */
    boolean canSubstitute(MolAtom atom, boolean mol) {
        // With mol set, an atom whose alias contains ester, defEster or ESTERIFIED is excluded. An
        // atom below its maximum valence qualifies; at the maximum it still qualifies while it has
        // implicit hydrogens.
        if (atom == null) {
            return false;
        }
        if (mol &&
                (hasKeyword(atom, "ester") || hasKeyword(atom, "defEster") || hasKeyword(atom, "ESTERIFIED"))) {
            return false;
        }
        if (atom.getValence() < Chem.maxValence(atom.getAtno())) {
            return true;
        }
        if (atom.getImplicitHcount() == 0) {
            return false;
        }
        return true;
    }

    protected MolAtom duplicateEsterConnection(MolAtom esterificationPoint) {
        // Returns the one remaining esterification point when exactly one child is space
        // separated, the name is not a glycol or sulfate, and that point has the same element as
        // the first. Example: an acid with two ester oxygens and one space-separated ethyl yields
        // the second oxygen after the first is marked used, so the ethyl is bonded at both.
        if (spaceSeparatedSubstituents().size() != 1) {
            return null;
        }
        if (name.endsWith(" glycol")) {
            return null; // propylene glycol
        }
        if (is("sulfate")) {
            return null;
        }
        MolAtom[] allEsters = getAllEsterificationPoints();
        if (allEsters.length != 1) {
            return null;
        }
        MolAtom connectionPoint2 = allEsters[0];
        if (esterificationPoint.getAtno() != connectionPoint2.getAtno()) {
            return null;
        }
        return connectionPoint2;
    }


    private ArrayList<Str> spaceSeparatedSubstituents() {
        ArrayList<Str> result = new ArrayList<Str>();
        if (substituents == null) {
            return result;
        }
        for (Str str : substituents) {
            if (str.spaceSeparated) {
                result.add(str);
            }
        }
        return result;
    }


    /**
     * Returns a substitutable atom if all substitutable atoms are equivalent, otherwise null.
     */
    private MolAtom getSomeConnectionPoint() {
        List<MolAtom> locations = getPossibleConnectionPoints();
        if (locations.size() == 0) {
            return null;
        }
        if (locations.size() == 1) {
            return locations.get(0);
        }
        // Equivalence is judged by equal getGrinv values in the parent molecule; the first
        // candidate is returned when all of them agree.
        int[] grinv = new int[getParentMol().getAtomCount()];
        getParentMol().getGrinv(grinv);
        int value = -1;
        for (MolAtom atom : locations) {
            int realGrinv = grinv[getParentMol().indexOf(atom)];
            if (value == -1) {
                value = realGrinv;
            } else if (realGrinv != value) {
                return null;
            }
        }
        return locations.get(0);
    }


    private List<MolAtom> getPossibleConnectionPoints() {
        List<MolAtom> locations = new ArrayList<MolAtom>();
        // Candidates are skeleton atoms that canSubstitute accepts with ester-labelled atoms
        // excluded.
        for (MolAtom atom : parentAtoms()) {
            if (canSubstitute(atom, true)) {
                locations.add(atom);
            }
        }
        return locations;
    }


    private MolAtom betterConnectionPoint(MolAtom ringConnectable, MolAtom nextToThisNitrogen) {
        if (nextToThisNitrogen == null) {
            return ringConnectable;
        }
        if (ringConnectable == null) {
            return nextToThisNitrogen;
        }
        if (ringConnectable.getImplicitHcount() > nextToThisNitrogen.getImplicitHcount()) {
            return ringConnectable;
        }
        return nextToThisNitrogen;
    }


    MolAtom[] getAllAtoms(LocantList locant, int expectedLength) {
        // Without locants, the whole atom array is returned only when expectedLength equals the
        // atom count; otherwise the result is null.
        if (locant != null && locant.hasLocant()) {
            return getAllAtoms(locant);
        } else if (expectedLength == getParentMol().getAtomCount()) {
            return getParentMol().getAtomArray();
        } else {
            return null;
        }
    }

    /**
     * All locants should point to an atom in the parentstructure, otherwise exception.
     */
    MolAtom[] getAllAtoms(LocantList locant) {
        MolAtom[] result = new MolAtom[locant.getLocantsList().size()];
        int number = 0;
        for (Locant num : locant.getLocantsList()) {
            MolAtom atom = getAtom(num);
            if (atom == null) {
                throw new RuntimeException("Could not find locant " + num + " in " + this);
            }
            result[number++] = atom;
        }
        return result;
    }


    private MolAtom getDefaultConnectionPoint() {
        MolAtom result = getLocantMap().get("defCon");
        if (result != null) {
            return result;
        }
        result = getLocantMap().get("def");
        if (result != null) {
            return result;
        }
        return null;
    }

    public HashMap<String, MolAtom> getLocantMap() {
        // Built lazily: a lone atom becomes defCon, atoms with radical value 2 get a rad2 label,
        // every alias is registered, and defaults from addDefaultLocantsFrom are added last.
        // Because _locantMap is assigned before these steps, the nested getLocantMap and setLocant
        // calls see the map under construction instead of recursing.
        if (_locantMap == null) {
            _locantMap = new HashMap<String, MolAtom>();
            Molecule mol = getParentMol();
            if (mol.getAtomCount() == 1) {
                _locantMap.put("defCon", mol.getAtom(0));
            }
            for (int i = mol.getAtomCount(); --i >= 0;) {
                MolAtom atom = mol.getAtom(i);
                if (atom.getRadical() == 2) {
                    addLocant(atom, "rad2");
                }
                registerLocants(atom);
            }
            addDefaultLocantsFrom(mol, false);
        }
        return _locantMap;
    }


    /**
     * Registers the atom under each of its comma separated locants. An unnamed OH (or analog)
     * atom of an acid is marked as "ester".
     */
    void registerLocants(MolAtom atom) {
        // Unlabelled atoms are skipped, except that in a name ending in " acid" or "ic" an OH or
        // analog atom is labelled ester. Each comma-separated part of the alias becomes a key;
        // since getLocantMap walks atoms from the last index down, a key shared by two atoms ends
        // up pointing at the lower-indexed one.
        String locant = getLocant(atom);
        if (locant == null) {
            if (name.endsWith(" acid") || name.endsWith("ic")) {
                if (Util.isOHOrAnalog(atom)) {
                    setLocant(atom, "ester");
                    locant = "ester";
                } else {
                    return; // do no more special cases
                }
            } else {
                return;
            }
        }
        for (String str : TextUtils.split(locant, ',')) {
            _locantMap.put(str, atom);
        }
        return;
    }


    /**
     * Registers the default locants of a molecule: def, ester, defaultRadical
     * and the N locants of nitrogen atoms
     */
    public void addDefaultLocantsFrom(Molecule mol, boolean isSuffix) {
        // A lone atom outside a suffix is labelled def when it has no label. Ester labels are
        // indexed, and suffix atoms labelled defaultRadical become the defaultRadical entry.
        if (mol.getAtomCount() == 1 && !isSuffix) {
            MolAtom atom = mol.getAtom(0);
            if (getLocant(atom) == null) {
                setLocant(atom, "def");
            }
        }
        int nitroCount = 0;
        for (int i = mol.getAtomCount(); --i >= 0;) {
            if (mol.getAtom(i).getAtno() == 7) {
                nitroCount += 1;
            }
        }
        for (int i = mol.getAtomCount(); --i >= 0;) {
            MolAtom atom = mol.getAtom(i);
            if ("ester".equals(getLocant(atom))) {
                getLocantMap().put("ester", atom);
            }
            if (isSuffix && hasKeyword(atom, "defaultRadical")) {
                getLocantMap().put("defaultRadical", atom);
            }
            // Suffix nitrogens always get an N locant with the current primes and then add one, so
            // the first suffix nitrogen seen is N and the next N'; a skeleton nitrogen is named N
            // only when it is the molecule's only nitrogen, and no prime is added.
            if (atom.getAtno() == 7) {
                if (isSuffix || nitroCount == 1) {
                    String locant = "N" + Nprimes;
                    if (isSuffix) {
                        Nprimes += "'";
                    }
                    getLocantMap().put(locant, atom);
                }
            }
        }
    }

    public String getLocant(MolAtom atom) {
        // Locants are the atom's alias string, possibly several joined by commas.
        return atom.getAliasstr();
    }

    public String[] getLocants(MolAtom atom) {
        return TextUtils.split(getLocant(atom), ',');
    }

    public void setLocant(MolAtom atom, String locant) {
        // When the map exists, all its entries for this atom are dropped and the new alias is
        // registered, so an old key for this atom disappears.
        atom.setAliasstr(locant);
        if (_locantMap != null) {
            for (Iterator<Map.Entry<String, MolAtom>> iterator = _locantMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, MolAtom> entry = iterator.next();
                if (entry.getValue() == atom) {
                    iterator.remove();
                }
            }
            registerLocants(atom);
        }
    }


    public void addLocant(MolAtom atom, String addedLocant) {
        // Appends to any existing alias with a comma; for example, 1 plus rad2 gives 1,rad2.
        String originalLocant = getLocant(atom);
        String total = addedLocant;
        if (originalLocant != null) {
            total = originalLocant + "," + total;
        }
        setLocant(atom, total);
    }


    public MolAtom[] getAtoms(LocantList expansion) {
        MolAtom[] result = new MolAtom[expansion.size()];
        int pos = 0;
        for (Locant locant : expansion.getLocantsList()) {
            result[pos++] = getAtom(locant);
        }
        return result;
    }


    protected MolAtom getAtom(LocantList locants) {
        // Accepts only a single locant.
        if (locants.size() > 1) {
            throw new RuntimeException("Multiple locants unexpected");
        }
        return getAtom(locants.getSingleLocant());
    }


    /**
     * Whether this substituent can simply be defined by it's locant in this branch.
     * This is true for simple substituents, but not for suffixes, and not for substituents
     * with their own substituents like acetyl
     */
    public boolean hasLocantForSubstituent(Locant locant) {
        return hasLocant(locant);
    }


    /**
     * Checks if a locant, which refers to the current structure belongs to this structure.
     * Only substituted structures care for this, in which case it's parent has the specified locant
     */
    @Override
    public boolean hasLocant(Locant locant) {
       // Any locant that getAtom can resolve counts, including greek locants found only in the
       // parent.
       return getAtom(locant) != null;
    }


    public MolAtom getAtom(StereoNumber stereo) {
        // A located descriptor uses its basic locant. Without one, the atoms whose chirality code
        // is 3 are candidates: a single one is returned, none gives null, and several must share a
        // getGrinv value or an exception is thrown.
        if (!stereo.empty) {
            return getAtom(stereo.getBasicLocant());
        }
        ArrayList<MolAtom> chiralCandidates = new ArrayList<MolAtom>();
        for (MolAtom atom: getMol().getAtomArray()) {
            if (canBecomeChiral(atom)) {
                chiralCandidates.add(atom);
            }
        }
        if (chiralCandidates.size() == 1) {
            return chiralCandidates.get(0);
        }
        if (chiralCandidates.size() == 0) {
            return null;
        }
        Molecule whole = getParentMol();
        int[] grinv = new int[whole.getAtomCount()];
        whole.getGrinv(grinv);
        int first = grinv[whole.indexOf(chiralCandidates.get(0))];
        for (MolAtom atom : chiralCandidates) {
            if (grinv[whole.indexOf(atom)] != first) {
                throw new RuntimeException("Ambiguous chiral specifier without locant, the candidates are not equivalent");
            }
        }
        return chiralCandidates.get(0);
    }

    /**
     * True if the atom's chirality is still undetermined.
     */
    private boolean canBecomeChiral(MolAtom atom) {
        Molecule molecule = getMol();
        return molecule.getChirality(molecule.indexOf(atom)) == 3;
    }


    public MolAtom getAtom(Locant locant) {
	    // Tries in order the locant's own lookup, each suffix, aza locants (a nitrogen neighbour
	    // of the numbered atom), element locants with or without an index, and greek letters here
	    // and then in the parent; returns null when all of them fail.
	    MolAtom atomInCore = getAtomInCore(locant);
	    if (atomInCore != null) {
	        return atomInCore;
	    }
        if (suffixes != null) {
            for (Suffix suffix : suffixes) {
                MolAtom locantFromParent = suffix.getLocantFromParent(locant);
                if (locantFromParent != null) {
                    return locantFromParent;
                }
            }
    	}
        if (locant instanceof AzaLocant) {
            MolAtom nOrig = getAtom(new SimpleLocant(((AzaLocant) locant).getNNumber()));
            if (nOrig != null) {
                for (MolAtom nitrogen : nOrig.getLigands()) {
                    if (nitrogen.getAtno() == 7) {
                        return nitrogen;
                    }
                }
            }
        }
        // An indexed element locant returns the atom at that index if its element matches, else a
        // terminal neighbour whose atomic number equals the locant's value, and else the indexed
        // atom itself.
        if (locant instanceof AtomLocant && ((AtomLocant) locant).getLocantIndex() > 0) {
            AtomLocant atomLocant = (AtomLocant) locant;
            MolAtom origin = getAtom(new SimpleLocant(atomLocant.getLocantIndex(), atomLocant.getParent()));
            if (origin != null) {
                if (origin.getAtno() == atomLocant.getAtno()) {
                    return origin;
                }
                for (MolAtom neighbour : origin.getLigands()) {
                    if (neighbour.getAtno() == atomLocant.getValue() && neighbour.getBondCount() == 1) {
                        return neighbour;
                    }
                }
                return origin;
            }
        }
        // An unindexed element locant needs exactly one skeleton atom of that element. A terminal,
        // doubly bonded sulfur has its double bond moved to a singly bonded oxygen on its
        // neighbour, which is neutralized; if no such oxygen exists, the search goes on to greek
        // locants.
        if (locant instanceof AtomLocant && ((AtomLocant) locant).getLocantIndex() <= 0) {
            AtomLocant atomLocant = (AtomLocant) locant;
            MolAtom result = null;
            for (MolAtom atom : parentAtoms()) {
                if (atom.getAtno() == atomLocant.getAtno()) {
                    if (result != null) {
                        result = null;
                        break;
                    }
                    result = atom;
                }
            }
            if (result != null) {
                if (result.getAtno() == 16 && result.getBondCount() == 1 && result.getBond(0).getType() == 2) {
                    // move the double bond from the sulfur to a neighbouring oxygen
                    MolBond doubleBond = result.getBond(0);
                    MolAtom sDEsterificationPoint = result.getLigand(0);
                    for (MolAtom oxygen : sDEsterificationPoint.getLigands()) {
                        if (oxygen.getAtno() == 8) {
                            MolBond singleBond = sDEsterificationPoint.getBondTo(oxygen);
                            if (singleBond.getType() == 1) {
                                doubleBond.setType(1);
                                singleBond.setType(2);
                                if (oxygen.getCharge() == -1) {
                                    oxygen.setCharge(0);
                                }
                                return result;
                            }
                        }
                    }
                } else {
                    return result;
                }
            }
        }
        MolAtom greekAtom = getAtomGreek(locant);
        if (greekAtom != null) {
            return greekAtom;
        }
        if (parent != null) {
            greekAtom = parent.getAtomGreek(locant);
            if (greekAtom != null) {
                return greekAtom;
            }
        }
        return null;
    }

    private MolAtom getAtomGreek(Locant locant) {
        // The greek letter is turned into a number n, which becomes n+1 when shiftGreekLocants
        // holds, and is then resolved like any other locant.
        if (locant == null || !locant.isGreekLetter()) {
            return null;
        }
        Locant numLocant = new SimpleLocant(UtilLegacy.greekLetterToNumbering(locant.getValue()));
        if (shiftGreekLocants()) {
            numLocant.setValue(numLocant.getValue() + 1);
        }
        return getAtom(numLocant);
    }


    boolean shiftGreekLocants() {
        // Shifts only for piperidine and pyridine among cyclic structures, and among the others
        // for acids and structures with an oyl or nitrile suffix.
        if (isCyclic()) {
            // numbered from nitrogen, the alpha should be different
            if (is("piperidine") || is("pyridine")) {
                return true;
            }
            return false;
        } else if (isAcid()) {
            return true; 
        } else if (getSuffix("oyl") != null || getSuffix("nitrile") != null) {
            return true;
        } else {
            return false;
        }
    }
    

    public MolAtom getAtomInCore(Locant locant) {
        // With a null locant the default is defaultRadical, then a lone atom, then locant 1.
        if (locant != null) {
            return locant.getAtom(this);
        }
        MolAtom atom = getLocantMap().get("defaultRadical");
        if (atom != null) {
            return atom;
        }
        if (getParentMol().getAtomCount() == 1) {
            return getParentMol().getAtom(0);
        }
        atom = getLocantMap().get("1");
        if (atom != null) {
            return atom;
        }
        return null;
    }


    private void setRadical(MolAtom radical, int bondOrder) {
        getParentMol().properties().setObject("radicalAtom", radical);
        getParentMol().properties().setObject("radicalBond", bondOrder);
    }


    public void setRadical() {
        // Keeps an attachment atom already stored. Otherwise the order is: a located yl (bond 1),
        // a ylidene (bond 2), a ylene under a parent (bond 2, top-level throws), locantsBefore,
        // then defaultRadical, def, locant 1 and defCon. An unlocated ylidene or ylene only sets
        // the bond order and falls through, and later steps set the bond only when none is stored,
        // so the 2 survives. The final default is 2 for rad2 atoms, 3 for rad3 and 1 otherwise.
        Molecule mol = getMol();
        if (getRadical(mol) != null) {
            return; // already set
        }
        Suffix standardRadical = getSuffix("yl");
        if (standardRadical != null && standardRadical.hasLocant()) {
            MolAtom radicalAtom = getAtom(standardRadical.getLocant());
            mol.properties().setObject("radicalAtom", radicalAtom);
            mol.properties().setObject("radicalBond", 1);
            return;
        }
        Suffix ylidene = getSuffix("ylidene");
        if (ylidene != null) {
            mol.properties().setObject("radicalBond", 2);
            if (ylidene.hasLocant()) {
                mol.properties().setObject("radicalAtom", getAtom(ylidene.getLocant()));
                return;
            }
        }
        Suffix ylene = getSuffix("ylene");
        if (ylene != null) {
            if (parent == null) {
                throw new RuntimeException("Ethylene and such not yet implemented");
            }
            mol.properties().setObject("radicalBond", 2);
            if (ylene.hasLocant()) {
                mol.properties().setObject("radicalAtom", getAtom(ylene.getLocant()));
                return;
            }
        }
        if (locantsBefore != null && locantsBefore.hasLocant()) {
            mol.properties().setObject("radicalAtom", getAtom(locantsBefore));
            if (mol.properties().getObject("radicalBond") == null) {
                mol.properties().setObject("radicalBond", 1);
            }
            return;
        }

        MolAtom radicalAtom = getLocantMap().get("defaultRadical");
        if (radicalAtom == null) {
            radicalAtom = getLocantMap().get("def");
        }
        if (radicalAtom == null) {
            radicalAtom = getAtom(Locant.One);
        }
        if (radicalAtom == null) {
            radicalAtom = getLocantMap().get("defCon");
        }
        mol.properties().setObject("radicalAtom", radicalAtom);
        if (mol.properties().getObject("radicalBond") == null) {
            int type;
            if (hasKeyword(radicalAtom, "rad2")) {
                type = 2;
            } else if (hasKeyword(radicalAtom, "rad3")) {
                type = 3;
            } else {
                type = 1;
            }
            mol.properties().setObject("radicalBond", type);
        }
    }


    public void setRadicalBond(int bond) {
        getMol().properties().setObject("radicalBond", bond);
    }


    private void connect(Molecule arg) {
        getMol().fuse(arg);
    }


    /**
     * Replaces a keyword in the locant string of the atom.
     */
    public void replaceKeyword(MolAtom atom, String from, String to) {
        // String.replace changes every occurrence of from in the alias; the map is then discarded
        // entirely, so the next lookup rebuilds it from the aliases.
        String locant = getLocant(atom);
        if (locant != null && locant.contains(from)) {
            setLocant(atom, getLocant(atom).replace(from, to));
            _locantMap = null;
            return;
        }
    }


    public boolean hasKeyword(MolAtom atom, String keyword) {
        // Plain case-sensitive substring test on the alias; a null atom or an unlabelled atom
        // gives false.
        if (atom == null) {
            return false;
        }
        String locant = getLocant(atom);
        if (locant == null) {
            return false;
        } else {
            return locant.contains(keyword);
        }
    }


    @Override
    public String toString() {
        String mol;
        // Shows the cached molecule as CXSMILES without building one; [] when none exists and
        // [exn] if the export fails.
        if (_mol == null) {
            mol = "[]";
        } else {
            try {
                mol = _mol.toFormat("cxsmiles");
            } catch (Exception exc) {
                mol = "[exn]";
            }
        }
        return super.toString() + " " + mol;
    }


    public boolean isAcetate() {
        // Any name ending in ate counts, which is also the first test in isAcid.
        return getName().endsWith("ate");
    }


    public Str getParent() {
        return parent;
    }

    public void setParent(Str parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public LocantList getLocantInParent() {
        return locantInParent;
    }


    public int hydroCount() {
        if (hydros == null) {
            return 0;
        }
        return hydros.size();
    }


    public Hydro getHydro(int index) {
        return hydros.get(index);
    }
    

    public void removeHydro(int index) {
        hydros.remove(index);
    }


    public void removeLocant(int index) {
        locantInParent.removeLocant(index);
    }


    public boolean isSeparate() {
        return false;
    }


    public boolean isSeparateFragment() {
        return is("nitrate") ||is("hemihydrate");
    }

    protected void changeAtom(MolAtom removable, int atno) {
        removable.setAtno(atno);
        removable.setImplicitHcount(0);
    }


    public boolean consumeAtom(Str str, boolean isCarboxylic) {
        // Only a single-character value is absorbed, and only in the carboxylic case with an ol
        // suffix: that suffix is renamed to the argument's name plus ol and takes over its value.
        String strValue = str.getValue();
        if (strValue.length() != 1) {
            return false; // only single atom
        }
        if (isCarboxylic) {
            Suffix alcohol = getSuffix("ol");
            if (alcohol != null) {
                alcohol.setName(str.getName() + "ol");
                alcohol.setValue(strValue);
                return true;
            }
        }
        return false;
     }


    public boolean consume(LocantList locants, int def) {
        return false;
    }


    public boolean isModified() {
        return substituents != null || suffixes != null;
    }


    public boolean isSimpleEther() {
        return false;
    }


    public MolBond getSingleDoubleBond() {
        // Returns the molecule's only double bond; none or more than one gives null.
        MolBond result = null;
        for (MolBond bond : getParentMol().getBondArray()) {
            if (bond.getType() == 2) {
                if (result != null) {
                    return null;
                }
                result = bond;
            }
        }
        return result;
    }


    protected int countConnections() {
        // Counts each suffix once and each substituent by its multiplicity; for example, two
        // suffixes plus a child of multiplicity 3 give 5.
        int result = 0;
        if (suffixes != null) {
            result += suffixes.size();
        }
        if (substituents != null) {
            for (Str subst : substituents) {
                result += subst.multiplicity;
            }
        }
        return result;
    }


    int getDefaultStereo() {
        return 0;
    }


    public void attachData(Molecule mol, MolAtom atom, String name, String data) {
        // Adds a one-atom data S-group with the given field name and value; generate uses the name
        // candidate for chirality that is still to be set, and clearAll later removes all such
        // groups.
        DataSgroup sg = new DataSgroup(mol);
        sg.add(atom);
        sg.setFieldName(name);
        sg.setData(data);
        mol.addSgroup(sg, false);
        
    }


    public void attachData(Molecule mol, MolAtom atom, String name, int data) {
        DataSgroup sg = new DataSgroup(mol);
        sg.add(atom);
        sg.setFieldName(name);
        // Stores the integer as its decimal string, which handleDelayedActions parses back.
        sg.setData(data + "");
        mol.addSgroup(sg, false);
    }
}
