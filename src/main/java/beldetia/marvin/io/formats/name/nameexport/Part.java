/*
 * Represents one named fragment of a molecule in a name-export tree: it holds either a source
 * molecule or a root atom, a parent link, an optional radical atom and a lazily cached prefix
 * name. Subclasses supply getName and override the default predicates as needed. addSubstituent
 * links a child to this part, chooses a locant for it and passes both to the two-argument
 * overload, then clears cached prefix names up the parent chain. Seniority class comes from the
 * radical state and from counting anion or cation suffixes in the part's modifiers.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class Part {
	private Part parent;
	protected Molecule originalMolecule;
	/**
	 * Sized to the molecule's atom count by the molecule constructor; stays null for parts built
	 * from a single atom.
	 */
	int[] primes;
	MolAtom root;
	MolAtom radical;
	String cachedPrefixName;
	String ending = null;
	/**
	 * Keyed by original atom through makeOwner; getRealParent treats a null map as having no
	 * owner.
	 */
	HashMap owners;

	Part(Molecule molecule) {
		originalMolecule = molecule;
		primes = new int[molecule.getAtomCount()];
	}

	Part(MolAtom originalAtom) {
		root = originalAtom;
	}

	void setParent(Part part) {
		parent = part;
	}

	Part getParent() {
		return parent;
	}

	int getRadicalIndex() {
		return originalMolecule.indexOf(radical);
	}

	int getAtomCount() {
		// -1 marks a part built from an atom, which has no molecule.
		return originalMolecule == null ? -1 : originalMolecule.getAtomCount();
	}

	MolAtom getAtom(int i) {
		return originalMolecule.getAtom(i);
	}

	int getCharge() {
		// Integer.MAX_VALUE stands for an unknown charge, and hasCharge treats it the same as
		// zero.
		return Integer.MAX_VALUE;
	}

	boolean hasCharge() {
		int charge = getCharge();
		return charge != 0 && charge != Integer.MAX_VALUE;
	}

	boolean isSalt() {
		return false;
	}

	abstract String getName();

	String getRewrittenName() {
		return NamingCentral.rewrite(getName());
	}

	/**
	 * Runtime failures from getName are printed to System.out, and the part then shows as "?".
	 */
	public String toString() {
		try {
			return getName();
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
		}
		return "?";
	}

	/**
	 * Clears the cache here and in every ancestor, so ancestors recompute their prefixes after a
	 * child is added below them.
	 */
	void resetPrefixName() {
		cachedPrefixName = null;
		if (parent != null) {
			parent.resetPrefixName();
		}
	}

	/**
	 * The result is computed once until resetPrefixName clears it; a null from computePrefixName
	 * is not kept and is recomputed on every call.
	 */
	final String getPrefixName() {
		if (cachedPrefixName == null) {
			cachedPrefixName = computePrefixName();
		}
		return cachedPrefixName;
	}

	void setEnding(String suffix) {
		ending = suffix;
	}

	String computePrefixName() {
		return getName();
	}

	int suffixJuniority() {
		return -1;
	}

	int parentSeniority() {
		return 805306368;
	}

	boolean canBeParent() {
		// A part can be a parent unless its seniority is reported as Integer.MAX_VALUE.
		return parentSeniority() != Integer.MAX_VALUE;
	}

	int compareSeniority(Part part) {
		return 0;
	}

	boolean complex() {
		return false;
	}

	boolean cyclic() {
		return false;
	}

	boolean isBenzene() {
		return false;
	}

	boolean isMethane() {
		return false;
	}

	boolean isAmine() {
		return false;
	}

	boolean isAminoAcid() {
		return false;
	}

	boolean isHydroxy() {
		return false;
	}

	boolean isHydrogen() {
		if (originalMolecule == null) {
			return false;
		}
		return originalMolecule.getAtomCount() == 1 && originalMolecule.getAtom(0).getAtno() == 1;
	}

	/**
	 * A radical gives 100. Otherwise anions give 400 + (100 - count), so two "ide" suffixes give
	 * 498 and more anion suffixes give a smaller value. Cations work the same way from 600. With
	 * none of these the result is Integer.MAX_VALUE.
	 */
	int getSeniorityClass() {
		if (hasRadical()) {
			return 100;
		}
		int anions = getAnionCount();
		if (anions > 0) {
			return 400 + (100 - anions);
		}
		int cations = getCationCount();
		if (cations > 0) {
			return 600 + (100 - cations);
		}
		return Integer.MAX_VALUE;
	}

	private int getAnionCount() {
		return suffixCount("ide");
	}

	private int getCationCount() {
		return suffixCount("ium");
	}

	Modifiers getModifiers() {
		return null;
	}

	/**
	 * Counts the suffixes whose text ends with endOfSuffix; the result is zero when there are no
	 * modifiers or no suffixes.
	 */
	private int suffixCount(String endOfSuffix) {
		Modifiers modifiers = getModifiers();
		if (modifiers == null) {
			return 0;
		}

		if (modifiers.suffixes.isEmpty()) {
			return 0;
		}

		int n = 0;
		for (Iterator iterateSuffix = modifiers.suffixes.iterator(); iterateSuffix.hasNext();) {
			Modifiers.Suffix sfx = (Modifiers.Suffix) iterateSuffix.next();
			if (sfx.suffix.endsWith(endOfSuffix)) {
				n++;
			}
		}
		return n;
	}

	boolean hasRadical() {
		if (radical == null) return false;
		// The radical atom is mapped back to its atom in the original molecule before the check.
		return Chem.isRadical(SubmoleculeBuilder.originalAtom(radical));
	}

	/**
	 * An extra label on the child's root wins and is parsed by Util.groupLocant. Otherwise the
	 * root's index in this molecule is used, and when localAtom finds no match a negative hetero
	 * locant is used instead. Without a molecule the locant stays Integer.MAX_VALUE.
	 */
	void addSubstituent(Part part) {
		part.setParent(this);
		int number = Integer.MAX_VALUE;
		String el = part.root.getExtraLabel();
		if (el == null || el.length() == 0) {
			if (originalMolecule != null) {
				MolAtom originalAtom = SubmoleculeBuilder.localAtom(part.root, originalMolecule);
				if (originalAtom != null) {
					number = originalMolecule.indexOf(originalAtom);
				}
				if (number == Integer.MAX_VALUE) {
					number = heteroLocant(part.root);
				}
			}
		} else {
			number = Util.groupLocant(el);
		}
		addSubstituent(part, number);
		resetPrefixName();
	}

	/**
	 * Packs the submolecule index and the one-character symbol into one negative int, -(1000000000
	 * + index*100000 + char code). For index 3 and N (code 78) this gives -1000300078.
	 * Multi-character symbols throw a Failure.
	 */
	static int heteroLocant(MolAtom atom) {
		String symbol = atom.getSymbol();
		if (symbol.length() != 1) {
			throw new IUPACNamer.Failure(symbol);
		}

		return -(1000000000 + SubmoleculeBuilder.indexOf(atom) * 100000 + (int) symbol.charAt(0));
	}

	/**
	 * Reverses heteroLocant: -1000300078 becomes 1000300078, subtracting 1000000000 leaves 300078,
	 * and 300078 % 100000 = 78, which is 'N'. -1 maps to 'N' directly, and other values above
	 * -1000000000 throw.
	 */
	static char heteroSymbol(int n) {
		if (n == -1) {
			return 'N';
		}

		n = -n;
		if (n < 1000000000) {
			throw new IUPACNamer.Failure("" + n);
		}

		return (char) ((n - 1000000000) % 100000);
	}

	/**
	 * Parts that accept substituents override this; the base rejects them.
	 */
	void addSubstituent(Part part, int number) {
		throw new IUPACNamer.Failure("Not supported");
	}

	void makeOwner(MolAtom originalAtom) {
		owners.put(SubmoleculeBuilder.originalAtom(originalAtom), this);
	}

	Part getRealParent(Part part) {
		return getRealParent(SubmoleculeBuilder.originalAtom(part.root));
	}

	Part getRealParent(MolAtom originalAtom) {
		if (owners == null) return null;
		return (Part) owners.get(originalAtom);
	}

	void removeSubstituents(ArrayList substituents) {
		return;
	}

	int getParentRootBondStereo() {
		return 0;
	}

	boolean noHydro() {
		return false;
	}

	boolean needsLocants() {
		return true;
	}

	/**
	 * Any special locant forces true. Otherwise a part that needs no locants gives false, and when
	 * nonStandardNeedsLocant is set the answer comes from hasSubstituablePosition.
	 */
	boolean needsLocants(int[] locant, boolean nonStandardNeedsLocant) {
		int i = locant.length;
		while (--i >= 0) {
			if (Util.isSpecialLocant(locant[i])) {
				return true;
			}
		}
		if (!needsLocants()) {
			return false;
		}
		if (!nonStandardNeedsLocant) {
			return true;
		}
		return hasSubstituablePosition() ? true : false;
	}

	boolean hasSubstituablePosition() {
		return true;
	}

	boolean ignoreBonds() {
		return false;
	}

	boolean canHaveSuffix() {
		return true;
	}

	public boolean isShortRing() {
		return false;
	}
}
