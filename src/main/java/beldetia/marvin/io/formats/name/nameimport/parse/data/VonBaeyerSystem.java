/*
 * Converts a parsed von Baeyer ring name (a locant list plus one or two atom symbols) into a
 * SMILES string and then a Molecule. toSmiles builds a plain ring when the list holds one number.
 * Otherwise it builds a main ring with bridges and records atom numbers in a "|$...$|" map, which
 * setAtomMap reads before the map text is cut off. With a second atom type the two symbols
 * alternate along the chain. calcLocants and hasLocant answer locant questions from the same
 * numbering; hasLocant does so by building the SMILES on a clone.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class VonBaeyerSystem extends Structure {

	/**
	 * Either a single ring size, or the two main-ring branch lengths, the main bridge length, and
	 * then RingNumber entries for the secondary bridges with their end atoms.
	 */
	protected LocantList numbering;
	protected String atom;
	/**
	 * Optional second atom type; when set, it alternates with atom along the rings.
	 */
	protected String atom2 = null;
	protected boolean aromatic = false;

	public VonBaeyerSystem(LocantList numbering, String atom, String atom2) {
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
		// A trailing "|" is cut from the symbol.
		if (this.atom.endsWith("|")) {
			this.atom = this.atom.substring(0, this.atom.length() - 1);
		}
	}

	/**
	 * Leaves atom2 null, so only the single-atom building paths are used.
	 */
	public VonBaeyerSystem(LocantList numbering, String atom) {
		this.numbering = numbering;
		this.atom = atom;
		if (this.atom.endsWith("|")) {
			this.atom = this.atom.substring(0, this.atom.length() - 1);
		}
	}

	public LocantList getNumbering() {
		return numbering;
	}

	protected String printValue() {
		String atoms2 = atom2 == null ? "" : " " + atom2;
		return '"' + numbering.toString() + " " + atom + atoms2 + '"';
	}

	public boolean checkSyntax(ArrayList<Token> bracketCtx) {
		return true;
	}

	public Structure cloneStructure() {
		// The copy keeps both atom types.
		VonBaeyerSystem vbs2 = new VonBaeyerSystem(numbering, atom, atom2);
		// The aromatic flag is not a constructor argument, so it is copied by hand.
		vbs2.aromatic = this.aromatic;
		this.cloneProperties(vbs2);
		return vbs2;
	}

	protected Molecule getMol() {
		return readMol(toSmiles());
	}

	protected String toSmiles() {
		// The atom fields are overwritten here, so each call rewrites this object's symbols;
		// hasLocant therefore calls this on a clone.
		atom = removeHydrogens(atom);
		atom2 = removeHydrogens(atom2);
		String src = "";
		int ret;
		if (numbering.size() == 1)
			src = getSimpleRing();
		else
			src = getComplexRing();
		// The atom map is read from the full text before it is stripped below; lowercasing for
		// aromatic rings also touches the map text before the cut.
		setAtomMap(src);
		if (aromatic)
			src = src.toLowerCase();
		// Everything from " |$" on is the atom map added by buildSmiles, so only the SMILES part
		// is returned.
		if ((ret = src.indexOf(" |$")) > 0)
			src = src.substring(0, ret);
		return src;
	}

	protected void dearomatize() {
		// Rings inside a fused system keep their aromatic form.
		if (parent instanceof FusedSystem) {
			return;
		}
		super.dearomatize();
	}

	/**
	 * builds up a ring, where the locantList contains only the number of atoms
	 * in the ring
	 */
	private String getSimpleRing() {
		// Example: 6 with atom "C" gives "C1", five more "C", then "1", that is C1CCCCC1; sizes
		// below 3 are rejected.
		int atomNum = numbering.getLocant(0).getValue();
		if (atomNum < 3)
			throw new NameImportException("Invalid ring definition in name.");
		String src = atom + "1";
		if (atom2 == null) {
			for (int i = 1; i < atomNum; i++) {
				src += atom;
			}
			src += "1";
		} else {
			for (int i = 1; i < atomNum; i++) {
				src += atom2 + atom;
			}
			src += atom2 + "1";
		}
		return src;
	}

	/**
	 * builds a ring from the locantList
	 */
	private String getComplexRing() {
		String src = "";
		String err = "Invalid ring-numbering";
		// Any exception while building, such as a failing cast or locant lookup, is reported as an
		// invalid numbering. Note that atom2 is passed first, so it takes the odd positions.
		try {
			if (atom2 != null)
				src = buildSmiles(numbering, atom2, atom);
			else
				src = buildSmiles(numbering, atom);
		} catch (Exception e) {
			throw new NameImportException(err);
		}

		return src;
	}

	/**
	 * Bicyclo[2.2.1] traced: atom 1 opens ring 1, atoms 2-3 form the first branch, atom 4 is the
	 * second bridgehead (first locant + 2), atoms 5-6 form the second branch and close ring 1,
	 * then a one-atom bridge links 1 and 4 as ring 2, starting at atom 7.
	 */
	private String buildSmiles(LocantList locants, String atomA) {
		StringBuffer smiles = new StringBuffer();
		StringBuffer atomMap = new StringBuffer("|$");
		String cAtomA = atomA;

		int atom = 0;
		int ring = 1;
		atom++;
		RingUtil.appendAtom(smiles, atomMap, cAtomA, atom);
		smiles.append(ring);
		for (int i = 0; i < locants.getLocant(0).getValue(); i++) {
			atom++;
			RingUtil.appendAtom(smiles, atomMap, cAtomA, atom);
		}
		atom++;
		RingUtil.appendAtom(smiles, atomMap, cAtomA, atom);
		for (int i = 0; i < locants.getLocant(1).getValue(); i++) {
			atom++;
			RingUtil.appendAtom(smiles, atomMap, cAtomA, atom);
		}
		smiles.append(ring);

		int startsFrom = (int) locants.getLocant(0).getValue() + 2;
		int chainLength = (int) locants.getLocant(2).getValue();
		ring++;
		RingUtil.appendBridge(smiles, atomMap, 1, startsFrom, chainLength,
				ring, cAtomA, ++atom);
		// Leaves atom at the last number the bridge used, so the next ++atom continues the
		// numbering; a two-atom bridge starting at 7 leaves atom at 8.
		atom = atom + ((int) locants.getLocant(2).getValue() - 1);

		// Secondary bridges name their end atoms by the main-ring numbers stored in each
		// RingNumber, and each gets a new ring-closure digit.
		for (int i = 3; i < locants.size(); i++) {
			RingNumber rn = (RingNumber) locants.getLocant(i);
			startsFrom = rn.getSecond();
			int startsTo = rn.getFirst();
			chainLength = (int) rn.getValue();
			ring++;
			RingUtil.appendBridge(smiles, atomMap, startsFrom, startsTo,
					chainLength, ring, cAtomA, ++atom);
			atom = atom + ((int) rn.getValue() - 1);
		}
		// The map ends up as "|$...$|" after its final character is dropped, and the result is
		// SMILES, a space, then the map, which is the form toSmiles later cuts at " |$".
		atomMap.deleteCharAt(atomMap.length() - 1);
		atomMap.append("$|");
		return smiles.toString() + " " + atomMap.toString();
	}

	private String buildSmiles(LocantList locants, String atomA, String atomB) {
		StringBuffer smiles = new StringBuffer();
		StringBuffer atomMap = new StringBuffer("|$");

		int atom = 0;
		int firstOrientation = 1;
		int ring = 1;
		String[] atoms = new String[] { atomA, atomB };
		// The symbol index is read before ++atom runs, so atom 1 gets atomA, atom 2 gets atomB,
		// and in general odd numbers get atomA and even numbers get atomB.
		RingUtil.appendAtom(smiles, atomMap, atoms[0], ++atom);
		smiles.append(ring);
		// alternate the two atom types along the main ring
		for (int i = 0; i < locants.getLocant(0).getValue(); i++)
			RingUtil
					.appendAtom(smiles, atomMap, atoms[atom % 2], ++atom);
		RingUtil.appendAtom(smiles, atomMap, atoms[atom % 2], ++atom);
		for (int i = 0; i < locants.getLocant(1).getValue(); i++) {
			RingUtil
					.appendAtom(smiles, atomMap, atoms[atom % 2], ++atom);
		}
		smiles.append(ring);

		int startsFrom;
		int startsTo;
		int chainLength;
		String s;

		startsFrom = (int) locants.getLocant(0).getValue() + 2;
		startsTo = 1;
		chainLength = (int) locants.getLocant(2).getValue();
		ring++;
		RingUtil.appendBridge(smiles, atomMap, startsTo, startsFrom, chainLength,
				ring, atoms, ++atom, firstOrientation);
		atom = atom + ((int) locants.getLocant(2).getValue() - 1);
		RingNumber rn;
		for (int i = 3; i < locants.size(); i++) {
			rn = (RingNumber) locants.getLocant(i);
			s = smiles.toString();
			int orientation;

			// The orientation for a later bridge comes from whichever symbol appears last in the
			// SMILES so far: 0 when atomA does, else 1. The main bridge always uses 1.
			if (s.lastIndexOf(atomA) > s.lastIndexOf(atomB))
				orientation = 0;
			else
				orientation = 1;
			startsFrom = rn.getSecond();
			startsTo = rn.getFirst();
			chainLength = (int) rn.getValue();
			ring++;
			RingUtil.appendBridge(smiles, atomMap, startsFrom, startsTo,
					chainLength, ring, atoms, ++atom, orientation);
			atom = atom + ((int) rn.getValue() - 1);
		}
		atomMap.deleteCharAt(atomMap.length() - 1);
		atomMap.append("$|");
		return smiles.toString() + " " + atomMap.toString();
	}

	protected Structure getStructure(int parentNumbering) {
		return this;
	}

	public boolean isAromatic() {
		return this.aromatic;
	}

	public void setAromatic(boolean arom) {
		this.aromatic = arom;
	}

	@Override
	protected void calcLocants(Suffix sfx) {
		IntVector atomNumbers = new IntVector();
		// The class [+|-] matches '+', '|' or '-', so values such as "+h-" use the charge atom
		// numbers.
		if (sfx.getValue().matches("[+|-]h[+|-]"))
			this.getAtomNumbersForCharge(atomNumbers);
		else
			this.getAtomNumbers(atomNumbers);
		// For a plain ring whose suffix has no locants and whose multiplicity is half the count of
		// atom numbers, every second number is used: with six numbers and multiplicity 3, indices
		// 0, 2 and 4.
		if (numbering.size() == 1
				&& (sfx.getLocant() == null || sfx.getLocant().size() == 0)
				&& sfx.getMultiplicity() == atomNumbers.size() / 2) {
			for (int i = 0; i < sfx.getMultiplicity(); i++)
				sfx
						.addLocant(new SimpleLocant(atomNumbers.get(2 * i
								% atomNumbers.size()), 0));
		} else {
			super.calcLocants(sfx);
		}
	}

	@Override
	public boolean hasLocant(Locant l) {
		// Atom locants are checked by element, numeric ones by building the ring.
		if (l instanceof AtomLocant)
			return hasAtom(((AtomLocant) l).getAtomSymbol(), true);
		else {
			// Working on a clone keeps toSmiles from rewriting this object's atom fields.
			VonBaeyerSystem cl = (VonBaeyerSystem) cloneStructure();
			Molecule m = cl.getMol();
			// A number counts if it is a key in the atom map, or, when no map was built, if it is
			// no larger than the atom count.
			return cl.atomMap.containsKey(Util.locantToInt(l))
					|| (cl.atomMap.isEmpty() && m.getAtomCount() >= Util
							.locantToInt(l));
		}
	}

	public boolean hasAtom(String s) {
		// True for either ring atom type or for any hetero atom counted in the ring.
		return s.equals(this.atom) || atom2 != null && s.equals(atom2)
				|| this.getHeteroAtomCountOf(s) > 0;
	}

}
