/*
 * A name fragment whose structure is written as a value string is turned into a molecule here. The
 * constructors take brace flags and leading bond markers off the value, then hand any preceding
 * locants to substituents, the first suffix or R-groups. getMol converts the value to SMILES,
 * builds a locant-to-atom map from the numbering after the last "|$", strips that numbering, reads
 * the molecule and turns R-group atoms into RGroup entries. Locant lookups read atomMap and the
 * type code, and CARBOXY and SULFINYL shorten the usable locant range. preProcess, connectLigands
 * and connectSuffix rewrite substituents and suffixes for special names before the superclass
 * connects them.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SimpleStructure extends Structure{

    /**
     * The type codes shorten locant ranges in changeAtomNumbers and getMaxLocant: CARBOXY by one
     * atom, SULFINYL by two. setType(String) infers SULFINYL and REPLACEMENT from the name. The
     * type() printer leaves REPLACEMENT blank.
     */
    public static final int NOT_SET = 0;
    public static final int CARBOXY = 1;
    public static final int SULFINYL = 2;
    public static final int AMINO_ACID = 3;
    public static final int REPLACEMENT = 4;

    protected String name;
    protected String value;
    protected int type = NOT_SET;

    /**
     * Set only when IUPACParserCore.revolution is on and no substituent, suffix or R-group took
     * the locants. connectSuffix gives it to the first suffix that has no locant, then clears it,
     * so it is used once.
     */
    LocantList locantsBefore;
    /**
     * Set by connectSuffix for a type-3 suffix on a one-atom molecule with a charged ligand.
     * connectLigands then adds ligand copies to balance the charge.
     */
    protected boolean salt = false;

    protected SimpleStructure() {}

    public SimpleStructure(String val, String name, LocantList locBefore){
        this(val, name);
        if (locBefore == null)
            return;
        // When the first suffix is "on" and accepts the locants, toluquinone names also route a
        // locant to their first substituent.
        if(!suffixList.isEmpty() && suffixList.get(0).getName() != null && suffixList.get(0).getName().equals("on") && getSuffix(0).setLocantIfExpectedSize(locBefore)){
            setLocantsOfToluquinone(locBefore);
            return;
        }
        // Locants pair with substituents from the last one backwards: locant i goes to substituent
        // size-1-i. For example, with substituents [A, B] and locants "2,3", B gets 2 and A gets
        // 3. More locants than substituents throws. A non-standard valence locant is recorded in
        // nonStdValence and replaced by a plain SimpleLocant with the same value and parent.
        if (!substituentList.isEmpty()){
            for (int i=0; i<locBefore.size(); i++){
                if (i >= substituentList.size())
                    throw new NameImportException("Too many locants: " + locBefore);
                Structure subst = substituentList.get(substituentList.size()-i-1);
                Locant l = locBefore.getLocant(i);
                if (l instanceof NonStdValenceLocant) {
                	nonStdValence.tryAddLocant(l);
                	l = new SimpleLocant(l.getValue(), ((NonStdValenceLocant)l).getParent());
                }
                subst.setLocantInParent(l);
            }
            return;
        }
        if (!suffixList.isEmpty() && getSuffix(0).setLocantIfExpectedSize(locBefore))
            return;
        // R-groups are also matched from the last one. Unlike substituents, extra locants are
        // ignored here.
        if (!rgroups.isEmpty()){
            for (int i=0; i<locBefore.size(); i++){
                if (i >= rgroups.size())
                    break;
                RGroup rgroup = getRGroup(rgroups.size()-1-i);
                rgroup.setNeighbour(locBefore.getLocant(i).getValue());
            }
            return;
        }
        if (IUPACParserCore.revolution)
            locantsBefore = locBefore;
    }

    public SimpleStructure(String val, String name){
        this(val, name, NOT_SET);
    }

    public SimpleStructure(String val, String name, int typ) {
        this.name = name;
        handleValue(val, typ);
        setType(name);
        isConnectionPointDefaultForSuffix = name != null && name.contains("iso");
    }

    /**
     * Worked example: "=CC{x}" gives flags ["x"] and value "CC", plus a "|=" yl suffix. A leading
     * "#" gives a "|#" suffix, and a leading "&" is just dropped. A trailing "|" is cut only when
     * the value has no space. type is assigned before handleFlags so the flags can see it.
     */
    protected void handleValue(String val, int typ) {
        String[] flags = getFlags(val);
        String value = flags == null ? val : val.substring(0, val.indexOf('{'));
        String suffixName = null;
        type = typ;
        handleFlags(this,flags);
        if (value.startsWith("=")) {
            suffixName = "|=";
            value = value.substring(1);
        }
        else if (value.startsWith("#")){
            suffixName = "|#";
            value = value.substring(1);
        }
        else if (value.startsWith("&"))
            value = value.substring(1);
        if (value.endsWith("|") && value.indexOf(' ') < 0)
            value = value.substring(0, value.length()-1);
        this.value = value;
        if (suffixName != null)
            addSuffix(SuffixFactory.createSuffix(suffixName, "yl", (LocantList) null, 1, 2));
    }

    /**
     * Only an unset type is inferred. Any name containing "sulfinyl" gives SULFINYL. A whole name
     * of thi, thio, selen, seleno, tellur or telluro gives REPLACEMENT.
     */
    private void setType(String name) {
        if (type > 0 || name == null)
            return;
        if (name.indexOf("sulfinyl") > -1)
            type = SULFINYL;
        else if (name.matches("(thi|selen|tellur)[o]?"))
			type = REPLACEMENT;
	}

    public int getType(){
        return type;
    }

    public void setType(int t){
        type = t;
    }

    /**
     * A ring-closure digit '1' in the basic SMILES marks the value as cyclic.
     */
    public boolean isCyclic(){
        return Util.basicSmiles(value).indexOf('1') != -1;
    }

    @Override
    public void addSubstituent(Structure ligand) {
        if (canHasSubstituent()) {
            super.addSubstituent(ligand);
            if (type == REPLACEMENT)
                setType(NOT_SET);
        }
        else
            parent.addSubstituent(ligand);
    }

    @Override
    public void addSubstituent(ArrayList<Structure> ligandList) {
        if (canHasSubstituent()) {
            super.addSubstituent(ligandList);
            if (type == REPLACEMENT)
                setType(NOT_SET);
        }
        else
            parent.addSubstituent(ligandList);
    }

    /**
     * The only refusal case is a REPLACEMENT fragment that is not space separated and whose parent
     * is a SimpleStructure with an "O" in its value. Every other path returns true, so the
     * forwarding caller never reaches a null parent.
     */
    private boolean canHasSubstituent() {
        if (type != REPLACEMENT) return true;
        if (isSpaceSeparated()) return true;
        if (parent == null) return true;
        if (!(parent instanceof SimpleStructure)) return true;
        String parentValue = ((SimpleStructure)parent).getValue();
        return parentValue == null || !parentValue.contains("O");
    }

    /**
     * The flags are the text between the first '{' and the first '}', split on ';'.
     */
    private String[] getFlags(String val) {
        if (val.indexOf('{') < 0)
            return null;
        return val.substring(val.indexOf('{') + 1, val.indexOf('}')).split(";");
    }

    public String getValue(){
        return value;
    }

    public void setValue(String val){
        value = val;
    }

    protected String printValue(){
        return value + '\t' + type() + (locantsBefore != null && locantsBefore.hasLocant() ? " locsBefore:" + locantsBefore : "");
    }

    private String type(){
        switch (type){
            case CARBOXY:
                return "CARBOXY";
            case SULFINYL:
                return "SULFINYL";
            case AMINO_ACID:
                return "AMINO ACID";
            default:
                return "";
        }
    }

    @Override
    public boolean checkSyntax(ArrayList<Token> errorMessage) {
        return true;
    }

    @Override
    public Structure cloneStructure(){
        // The value is parsed again by the constructor, which passes NOT_SET and infers a type
        // from the name. The stored type is then restored over that inferred one.
        SimpleStructure clone = new SimpleStructure(value, name);
        cloneProperties(clone);
        clone.setType(type);
        return clone;
    }

	@Override
	protected Molecule getMol() {
	    // The atom map is built from the full dictionary SMILES before cutNumbering strips the
	    // numbering. If "|$" survives the cut, which happens when an "_R" marker follows it, the
	    // map is rebuilt against the molecule so that R-group atoms are skipped, and those atoms
	    // are then removed.
	    String d2smiles = RingUtil.dictFormatToSmiles(value);
		setAtomMap(d2smiles);
		String smiles = cutNumbering(d2smiles);
		Molecule mol = readMol(smiles);
		if (smiles.indexOf("|$") > 0){
			setAtomMap(d2smiles, mol);
			setRgroups(mol);
		}
		handleAlphaBeta(mol);
		return mol;
	}

	private void handleAlphaBeta(Molecule mol) {
		if (locantInParent == null) return;
		if (parent != null) return;
		SimpleLocant sl = locantInParent.getSimpleLocant();
		if (sl == null) return;
		if (sl.greekLetter == 'b') {
			int loc = sl.getValue();
			int index = atomMap.get(loc);
			int chirality = mol.getChirality(index);
			// Only a beta locant on a root structure is looked at; its chirality value is
			// swapped.
			if (chirality == 8)
				mol.setChirality(index, 16);
			else if (chirality == 16)
				mol.setChirality(index, 8);
		}
	}

    @Override
	protected String toSmiles() {
		String d2smiles = RingUtil.dictFormatToSmiles(value);
		setAtomMap(d2smiles);
		return cutNumbering(d2smiles);
	}

	/**
	 * Entry i after the last "|$" (the final two characters are dropped) belongs to molecule atom
	 * i. Empty entries add no key, and "_" entries get synthetic locants from 90 upward. counter
	 * skips R-group atoms, so the mapped indices match the molecule after those atoms are removed.
	 * Example: "1;_;2" with no R atoms maps 1→0, 90→1 and 2→2.
	 */
	protected void setAtomMap(String d2smiles, Molecule mol) {
		if (d2smiles.indexOf(' ') < 0)
			return;
		String[] numberings = d2smiles.substring(d2smiles.lastIndexOf("|$") + 2, d2smiles.length() - 2).split(";");
		int counter = 0;
		int newLoc = 90;
		for (int i = 0; i < numberings.length; i++) {
			if (numberings[i].length() > 0){
				if (numberings[i].equals("_")){
					atomMap.put(newLoc++, counter);
				}
				else 
					atomMap.put(new Integer(Util.stringToLocant(numberings[i])), counter);
			}
			if (!Util.isRGroup(mol.getAtom(i)))
				counter++;
		}
	}

    protected void setRgroups(Molecule mol) {
        // Hydrogens are made implicit first. After each R-group atom is removed, i is decremented
        // so the atom that shifts into that slot is still checked.
        mol.implicitizeHydrogens(511);
        for (int i=0; i<mol.getAtomCount(); i++){
            MolAtom a;
            if (Util.isRGroup(a = mol.getAtom(i))){
                addRgroup(mol, a);
                mol.removeAtom(a);
                i--;
            }
        }
    }

    protected void addRgroup(Molecule mol, MolAtom a) {
        // The R-group number is the current list size. A neighbour index above a's own index is
        // lowered by one to match the molecule after a is removed. For example, with a at 3 and a
        // neighbour at 5, the neighbour maps through getMappedIndex(4).
        RGroup rgroup = new RGroup(rgroups.size());
        for (int j=0; j<a.getBondCount(); j++){
            int index = mol.indexOf(a.getBond(j).getOtherAtom(a));
            rgroup.addNeighbour(getMappedIndex(index < mol.indexOf(a) ? index : index-1), a.getBond(j).getType());
        }
        rgroups.add(rgroup);
    }

	private String cutNumbering(String d2smiles) {
		// The whole string is kept when an "_R" marker appears after the last "|$", because
		// setRgroups still needs that numbering. Otherwise everything from the last "|$" is cut.
		if (d2smiles.indexOf("_R") > 0 && d2smiles.lastIndexOf("_R") > d2smiles.lastIndexOf("|$"))
			return d2smiles;
		int index = d2smiles.lastIndexOf("|$");
		if (index > 0)
			return d2smiles.substring(0, index);
		return d2smiles;
	}
	
	protected Structure getStructure(int index){
        return this;
    }
	
	protected void getAtomNumbers(IntVector v, int pindex) {
		super.getAtomNumbers(v, pindex);
		changeAtomNumbers(v);
	}

	/**
	 * When there is no atom map and no basic atom count, the list becomes 1..atomCount. CARBOXY
	 * drops the last number only when the list covers every atom. SULFINYL drops the last two
	 * numbers when more than two remain.
	 */
	private void changeAtomNumbers(IntVector v) {
		if (atomMap.isEmpty() && basicAtomCount == 0){
			v.clear();
			int count = Util.atomCount(value);
			for (int i=0; i<count; i++)
				v.add(i+1);
		}
	    if (type == CARBOXY && v.size() >= Util.atomCount(getValue()))
        	v.remove(v.size()-1);
	    else if (type == SULFINYL && v.size() > 2){
	    	    v.remove(v.size()-1);
        	v.remove(v.size()-1);
        }
	}

    private boolean hasLigandOnIndex(int index) {
        for(Structure lig : substituentList)
            if (lig.hasLocant() && lig.getLocantInParent().getLocant(0).getValue() == index)
                return true;
        return false;
    }

    /**
     * These reductions mirror changeAtomNumbers, so the largest locant matches the numbers handed
     * out.
     */
    protected int getMaxLocant(){
        int numLocants = super.getMaxLocant();
        if (type == CARBOXY)
            --numLocants;
        else if (type == SULFINYL)
            numLocants -= 2;
        return numLocants;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String toString(){
        return locantInParent +" " + name + (molecule == null ? "" : " " + molecule.toFormat("cxsmiles")) + (isExplicitSingle() ? " explicitSingle" : "") + (locantsBefore == null ? "" : "locBefore:" + locantsBefore);
    }

    protected boolean addSuffix(Molecule parent, Suffix suffix, SimpleLocant l, int atomCount) {
        return super.addSuffix(parent, suffix, l, atomCount);
    }

    /**
     * For a type-2 suffix on a carbon chain, a locant whose atom has no implicit H is mirrored to
     * the other chain end. With basicAtomCount 4, locant 1 becomes 4. A single CARBOXY suffix is
     * put on the last basic atom.
     */
    protected void calcLocants(Suffix suffix) {
        super.calcLocants(suffix);
        if (suffix.getType() == 2 && Util.isCharbonChain(getValue())){
            int loc = suffix.getLocant().getLocant(0).getValue();
            if (molecule.getAtom(getAtomIndex(loc)).getImplicitHcount() == 0){
                loc = basicAtomCount - loc  + 1;
                SimpleLocant l = new SimpleLocant(loc, 0);
                LocantList locs = new LocantList();
                locs.tryAddLocant(l);
                suffix.setLocant(locs);
            }
        }
        else if (getType() == CARBOXY && suffix.getMultiplicity() == 1){
            LocantList locs = new LocantList();
            SimpleLocant l = new SimpleLocant(basicAtomCount, 0);
            locs.tryAddLocant(l);
            suffix.setLocant(locs);
        }
    }

    /**
     * The checks run in order. An AtomLocant is matched by element. CARBOXY allows up to
     * atomCount-1. A key in atomMap wins, and a non-empty map that lacks the key rejects.
     * Numbering text in the value is then searched, using a BondNumber's first locant. Without ':'
     * the locant only has to be within the atom count. Otherwise an atom-class label ":n]" must
     * occur.
     */
    public boolean hasLocant(Locant locant) {
        if (locant instanceof AtomLocant)
        	return hasAtom(((AtomLocant)locant).getAtomSymbol(),true);
        int valueOfLocant = Util.locantToInt(locant);
        if (getType() == CARBOXY){
            return valueOfLocant <= Util.atomCount(getValue())-1;
        }
        if (atomMap.containsKey(valueOfLocant))
            return true;
        if (!atomMap.isEmpty())
            return false;
        if (getValue().indexOf("|$") > 0){
        	if (locant instanceof BondNumber)
        		locant = ((BondNumber)locant).getFirstLocant();
        	return getValue().indexOf(locant.toString()) > -1;
        }
        if (getValue().indexOf(':') < 0)
            return Util.atomCount(getValue()) >= (valueOfLocant);
        return getValue().indexOf(":"+valueOfLocant+"]") > -1;
    }

	public boolean hasAtom(String symbol) {
		return getHeteroAtomCountOf(symbol) + atomCountOf(symbol) > 0;
	}

	/**
	 * The count is case-insensitive, and the search resumes one character past each match, so
	 * "clcl" with "Cl" counts 2.
	 */
	protected int atomCountOf(String symbol) {
		String value = getValue().toLowerCase();
		int count = 0, index;
		while ( (index = value.indexOf(symbol.toLowerCase())) > -1){
			count++;
			value = value.substring(index+1);
		}
		return count;
	}

	/**
	 * A failed or -1 lookup becomes Integer.MAX_VALUE. Any index below MAX_VALUE-10 is returned as
	 * is. Other locants reach the final super call unchanged.
	 */
	protected int getAtomIndex(int locant, int order) throws NameImportException {
		int location;
		try {
			location = super.getAtomIndex(locant, order);
			if (location == -1)
				location = Integer.MAX_VALUE;
		}catch (NameImportException e) {
			location = Integer.MAX_VALUE;
		}
		if (location < Integer.MAX_VALUE - 10)
			return location;
		// special locant codes near Integer.MAX_VALUE: last atom or greek-letter positions
		switch(locant){
			case (Integer.MAX_VALUE - 2):
				locant = Util.atomCount(value);
			break;
			case (Integer.MAX_VALUE - 1):
			case (Integer.MAX_VALUE):
				locant = Util.greekLetterToNumbering(locant);
				// The greek position moves one atom further when atom 1 has no implicit H and no
				// ligand. Such an atom is taken to carry the alpha role.
				MolAtom alphaAtom = molecule.getAtom(getAtomIndex(1, order));
				if (alphaAtom.getImplicitHcount() == 0 && !hasLigandOn(alphaAtom))
					locant++;
		}
		return super.getAtomIndex(locant, order);
	}

	/**
	 * True only for a basic atom bonded to at least one non-basic atom, meaning an attached
	 * ligand.
	 */
	private boolean hasLigandOn(MolAtom alphaAtom) {
		if (!isBasicAtom(alphaAtom))
			return false;
		for (int i = 0; i < alphaAtom.getBondCount(); i++) {
			if (!isBasicAtom(alphaAtom.getBond(i).getOtherAtom(alphaAtom)))
				return true;
		}
		return false;
	}

	protected void connectLigands(ArrayList<Structure> ligands) {
		if (ligands.isEmpty())
			return;
		// A borate with a single space-separated ligand of multiplicity 1 gets two clones, giving
		// three copies in total.
		if (is("borate") && ligands.size() == 1){
			Structure l = ligands.get(0);
			if (l.isSpaceSeparated() && l.multiplicity == 1){
				ligands.add(l.cloneStructure());
				ligands.add(l.cloneStructure());
			}
		}
		// For iminometh names, triple bonds on atom 0 are lowered to double bonds before ligands
		// attach.
		if (getName() != null && getName().startsWith("iminometh")) {
			MolAtom N = molecule.getAtom(0);
			for (int i = 0; i < N.getBondCount(); i++)
				if (N.getBond(i).getType() == 3)
					N.getBond(i).setType(2);
		}
		Structure salt = ligands.size() == 1 ? ligands.get(0) : null;
		int charge;
		// Copies are the absolute value of atom 0's charge divided by the ligand charge, using
		// integer division. For example, a charge of -2 against a ligand charge of 1 gives 2
		// ligands in total.
		if (this.salt && ligands.size() == 1 && salt.isSpaceSeparated() && (charge = getMoleculeCharge(salt)) > 0){
			int multiplicity = Math.abs(molecule.getAtom(0).getCharge() / charge);
			for (int i = 0; i < multiplicity - 1; i++)
				ligands.add(salt.cloneStructure());
		}
		super.connectLigands(ligands);			
	}

	protected void connectSuffix(Suffix suffix){
		// A one-atom molecule with an ion ligand makes the suffix count equal the implicit H
		// count, and the fragment is marked as a salt.
		if (suffix.getType() == 3 && getMolecule().getAtomCount() == 1 && hasIonLigand()) {
			suffix.setMultiplicity(molecule.getImplicitHcount());
			salt = true;
		}
		if (!suffix.hasLocant() && locantsBefore != null){
			suffix.setLocant(locantsBefore);
			locantsBefore = null;
		}
		// For an ylene fragment with a single, unlocated non-ylene suffix: if the suffix group's
		// alpha atom does not have exactly one implicit H, the group is fused in. The alpha atom
		// is bonded to both the first and the last atom, closing a ring, and the superclass is
		// skipped. A salt ending or cyanide on a fragment with no other suffix except ylene is
		// doubled instead.
		if (isYlene() && !suffix.hasLocant() && suffix.getMultiplicity() == 1 && !suffix.getName().equals("ylene")){
			SimpleStructure group = suffix.buildStructure();
			if (group != null){
				Molecule groupMol = group.buildMolecule();
				MolAtom alpha = groupMol.getAtom(group.getAtomIndex(1));
				if (alpha.getImplicitHcount() != 1){
					Molecule mol = buildMolecule();
					mol.fuse(groupMol);
					mol.add(new MolBond(alpha, mol.getAtom(getAtomIndex(1))));
					mol.add(new MolBond(alpha, mol.getAtom(getAtomIndex(Util.atomCount(value)))));
					return;
				} else if ((suffix instanceof SaltEnding || "cyanide".equals(suffix.getName())) && substituentList.isEmpty() && (suffixList.size() == 1 || (suffixList.size() == 2 && hasSuffix("ylene")))) {
					suffix.setMultiplicity(2);
				}
			}
		}
		super.connectSuffix(suffix);
	}

	protected boolean hasIonLigand() {
		for (Structure l : getSubstituentList())
			if (getMoleculeCharge(l) > 0)
				return true;
		return false;
	}

	/**
	 * With more than two locants, the third goes to the first substituent. Otherwise, any locant
	 * equal to 2 puts that substituent at locant 1.
	 */
	private void setLocantsOfToluquinone(LocantList locants) {
		if (!name.startsWith("toluquinon"))
			return;
		if (locants.size() > 2){
			getSubstituent(0).setLocantInParent(locants.getLocant(2));
			return;
		}
		for (int i = 0; i < locants.size(); i++) {
			if (locants.getLocant(i).getValue() == 2) {
				getSubstituent(0).setLocantInParent(1);
				return;
			}
		}
	}

	@Override
	protected void preProcess() {
		// The borate, methylene and clone-ligand checks run before the hemihydrate and ethylene
		// cases, and they can change the value, the suffixes and the substituents those cases
		// read.
		checkBorateGroup();
		methylenecheck();
		cloneLigandCheck();
		// A hemihydrate with one substituent gets a clone of it, so two copies are present.
		if (getName() != null && getName().equals("hemihydrate") && substituentCount() == 1) {

			addSubstituent(getSubstituent(0).cloneStructure());
			return;
		}
		if (value.equals("CC") && hasSuffix("ylene") && removeEthyleneDoubleBond())
			removeSuffix("ylene");
	}

	/**
	 * A parent Amine with multiplicity above one answers true. Then, in suffix order: any
	 * multiplicity above 2 gives false, and multiplicity 2 with a type other than 0 or 4 gives
	 * true. For a single type-8 suffix, hydroRight is taken from the next suffix and overridden by
	 * the one after it when that exists. So types [8,8] give true and [8,8,8] give false at the
	 * first suffix.
	 */
	private boolean removeEthyleneDoubleBond() {
		if ((getParent() instanceof Amine) && ((Amine)getParent()).getMultiplicity() > 1)
			return true;
		for (int i = 0; i < suffixCount(); i++) {
			Suffix s = getSuffix(i);
			if (s.getMultiplicity() > 2)
				return false;
			if (s.getMultiplicity() == 2 && s.getType() != 0 && s.getType() != 4)
				return true;
			if (s.getMultiplicity() == 1 && s.getType() == 8){
				boolean hydroRight = false;
				if (i < suffixCount() - 1)
					hydroRight = getSuffix(i+1).getType() == 8;
				if (i < suffixCount() - 2)
					hydroRight = getSuffix(i+2).getType() != 8;
				if (hydroRight)
					return true;
			}
		}
		return false;
	}

	/**
	 * This applies to a one-atom, uncharged child with at least two identical substituents. It
	 * bonds substituentCount+1 carbons to the atom as a valence test. On a valence error, all
	 * substituents move to the parent and the list is emptied.
	 */
	private void cloneLigandCheck() {
		if (parent == null || Util.atomCount(getValue()) != 1 || substituentCount() < 2 || !hasCloneLigands() || hasCharge())
			return;
		Molecule mol = readMol(getValue());
		if (mol.getImplicitHcount() == 0)
			return;
		for (int i = 0; i < substituentCount() + 1; i++) {
			Molecule m = readMol("C");
		    mol.fuse(m);
		    mol.add(new MolBond(mol.getAtom(0), m.getAtom(0)));
		}
		mol.valenceCheck();
		if (mol.hasValenceError()) {
			parent.addSubstituent(substituentList);
			substituentList = new ArrayList<Structure>();
		}
	}

	private boolean hasCharge() {
		if (getValue().contains("-") || getValue().contains("+"))
			return true;
		for (int i = 0; i < suffixCount(); i++) {
			if (getSuffix(i).getType() == 7)
				return true;
		}
		return false;
	}

	private boolean hasCloneLigands() {
		if (substituentCount() < 2)
			return false;
		Structure reference = getSubstituent(0);
		for (int i = 1; i < substituentCount(); i++) {
			if (!getSubstituent(i).isCloneOf(reference))
				return false;
		}
		return true;
	}

	/**
	 * A one-atom child that has a structure-property suffix loses its first suffix whose name
	 * starts with "ylen".
	 */
	private void methylenecheck() {
		if (value == null || Util.atomCount(value) != 1)
			return;
		if (parent != null && getFirstSuffixWithStructureProp() >= 0){
			for (Suffix s : suffixList){
				if (s.getName() != null && s.getName().startsWith("ylen")){
					suffixList.remove(s);
					break;
				}
			}
			return;
		}
	}

	/**
	 * This applies to "bor" with substituents and exactly one type-4 "at" suffix. Each clone of
	 * the first substituent adds an oxide branch, and one more is added once the suffix is
	 * removed. For three identical substituents, three "([O-])" groups are appended, at keys 1, 2
	 * and 3.
	 */
	private void checkBorateGroup() {
		if (!"bor".equals(getName()))
			return;
		if (substituentCount() == 0)
			return;
		if (suffixCount() != 1)
			return;
		if (getSuffix(0).getType() != 4 || !"at".equals(getSuffix(0).getName()))
			return;
		Structure reference = getSubstituent(0);
		int i = 1;
		while (i < substituentCount() && getSubstituent(i).isCloneOf(reference))
			addAcetGroup(i++);
		if (i > 1) {
			removeSuffix(0);
			addAcetGroup(i);
		}
	}

	/**
	 * The branch index is recorded in spaceAttach and mapped to itself in atomMap.
	 */
	private void addAcetGroup(int i) {
		value += "([O-])";
		spaceAttach.add(i);
		atomMap.put(i, i);
	}

	@Override
	public boolean isChain(){
		return super.isChain() || Util.isChain(value);
	}
	
}
