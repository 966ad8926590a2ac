/*
 * Builds a fixed 16-byte screening fingerprint for a molecule, as either a target or a query, so
 * that a query's bits can be tested as a subset of a target's. generateDescriptor fills one byte
 * per atom feature in a fixed order: ring membership, charge, isotope, radical, bond type,
 * heavy-neighbour count and ring-bond count. Each feature method ORs ANY_BITMASK and the class
 * mask from getAtomBitMask into its byte for every qualifying atom. A BondClassifier is run once
 * on the molecule and supplies ring information to the ring-aware methods. Query mode sets only
 * the bits it is sure of, while target mode also sets bits for every class an atom might belong
 * to.
 */
package beldetia.sss.screen.composite.parts.simplefp;

import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.screen.util.AtomTypeClassifier;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class SimpleFpGenerator {

	/**
	 * Must equal the number of bytes generateDescriptor writes: 2 ring-membership bytes, 4 charge,
	 * 1 isotope, 1 radical, 3 bond-type, 3 neighbour-count and 2 ring-bond bytes, 16 in all.
	 */
	public final static int LENGTH_IN_BYTES = 16;

	/**
	 * Set for any qualifying atom, so a nonzero byte means at least one atom had the feature.
	 * Every element mask below also contains this bit, and the N, O, S, halogen and metal masks
	 * contain HETERO_BITMASK too; for example, a nitrogen gives 0x80 | 0xC2 = 0xC2.
	 */
	private static final byte ANY_BITMASK = (byte)0x80;
	private static final byte HETERO_BITMASK = (byte)0x40;
	private static final byte C_BITMASK = (byte)0x81;
	private static final byte N_BITMASK = (byte)0xC2;
	private static final byte O_BITMASK = (byte)0xC4;
	private static final byte S_BITMASK = (byte)0xC8;
	private static final byte HALOGEN_BITMASK = (byte)0xD0;
	private static final byte METAL_BITMASK = (byte)0xE0;

	/**
	 * Writes the bytes in a fixed order so the same index means the same feature in query and
	 * target fingerprints. In target mode screenOptions may be null, because every ignore flag
	 * below checks queryMode first and so never reads the options.
	 */
	static byte[] generateDescriptor(Molecule mol, boolean queryMode, ScreenOptions screenOptions) {
		byte[] fp = new byte[LENGTH_IN_BYTES];
		int pos = 0;
		// An R-group query is screened on its root only, while targets are used whole.
		mol = takeMustFragmentForQuery(mol, queryMode);
		BondClassifier classifier = new BondClassifier();	// TODO: reuse
		// Classified once here and shared by all ring-aware methods below, which look atoms up by
		// their position in the atom array.
		classifier.classify(mol);

		MolAtom[] atoms = mol.getAtomArray();

		// A query's acyclic atom may lie in a ring in the target, so a target's byte 0 covers
		// every atom while the query reports only non-ring atoms, and the subset test still holds.
		if (queryMode) {
			fp[pos++] = getAcyclicBits(atoms, queryMode, screenOptions, classifier);
		} else {
			fp[pos++] = getAtomBits(atoms, queryMode, screenOptions);
		}
		fp[pos++] = getCyclicBits(atoms, queryMode, screenOptions, classifier);

		final boolean ignoreCharges = queryMode && screenOptions.getChargeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
		if (!ignoreCharges) {
			if (queryMode) {
				fp[pos++] = getPosChargeAcyclicBits(atoms, queryMode, screenOptions, classifier);
				fp[pos++] = getNegChargeAcyclicBits(atoms, queryMode, screenOptions, classifier);
			} else {
				fp[pos++] = getPosChargeBits(atoms, queryMode, screenOptions);
				fp[pos++] = getNegChargeBits(atoms, queryMode, screenOptions);
			}
			fp[pos++] = getPosChargeCyclicBits(atoms, queryMode, screenOptions, classifier);
			fp[pos++] = getNegChargeCyclicBits(atoms, queryMode, screenOptions, classifier);
		} else {
			// Skipped slots stay zero, and a zero query byte passes against any target byte in the
			// acceptance test, so an ignored property never rejects a target.
			pos += 4;
		}

		final boolean ignoreIsotopes = queryMode && screenOptions.getIsotopeMatchingOption() == AtomPropertyMatchingOption.IGNORE;
		if (!ignoreIsotopes) {
			fp[pos++] = getIsotopeBits(atoms, queryMode, screenOptions);
		} else {
			pos ++;
		}
		final boolean ignoreRadicals = queryMode && screenOptions.getRadicalMatchingOption() == AtomPropertyMatchingOption.IGNORE;
		if (!ignoreRadicals) {
			fp[pos++] = getRadicalBits(atoms, queryMode, screenOptions);
		} else {
			pos ++;
		}
		// Bytes 8-10 mark atoms with a heavy-atom bond of type 2, 3 or 4, bytes 11-13 atoms with
		// at least 2, 3 or 4 heavy neighbours, and bytes 14-15 atoms with at least 3 or 4 ring
		// bonds.
		fp[pos++] = getAtomWithBondBits(atoms, queryMode, screenOptions, 2);
		fp[pos++] = getAtomWithBondBits(atoms, queryMode, screenOptions, 3);
		fp[pos++] = getAtomWithBondBits(atoms, queryMode, screenOptions, 4);
		fp[pos++] = getAtomWithMinBondBits(atoms, queryMode, screenOptions, 2);
		fp[pos++] = getAtomWithMinBondBits(atoms, queryMode, screenOptions, 3);
		fp[pos++] = getAtomWithMinBondBits(atoms, queryMode, screenOptions, 4);
		fp[pos++] = getAtomWithMinRingBondBits(mol, queryMode, screenOptions, classifier, 3);
		fp[pos++] = getAtomWithMinRingBondBits(mol, queryMode, screenOptions, classifier, 4);
		return fp;
	}

	/**
	 * For queries given as an {@link RgMolecule}, returns its root structure
	 * instead of the whole molecule; otherwise returns the molecule itself.
	 */
	static Molecule takeMustFragmentForQuery(Molecule mol, boolean queryMode) {
		return (queryMode && mol instanceof RgMolecule) ? ((RgMolecule)mol).getRoot() : mol;
	}

	/**
	 * Target version of byte 0, to which every atom contributes; an empty molecule gives 0.
	 */
	private static byte getAtomBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			value |= ANY_BITMASK;
			value |= getAtomBitMask(atoms[i], queryMode);
		}
		return value;
	}

	/**
	 * Query version of byte 0, to which only atoms rejected by isRingAtom contribute.
	 */
	private static byte getAcyclicBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			if (!isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |= getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getCyclicBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			if (isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |= getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getPosChargeBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions) {
		byte value = 0;
		for (MolAtom atom : atoms) {
			// Only the sign of the charge matters, so +1 and +3 set the same bits.
			if (atom.getCharge() > 0) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getNegChargeBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions) {
		byte value = 0;
		for (MolAtom atom : atoms) {
			if (atom.getCharge() < 0) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getPosChargeAcyclicBits(MolAtom[] atoms,  boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			// Combines the charge sign with the query-aware ring test, so an atom whose query
			// properties demand a ring is reported as cyclic and not as acyclic.
			if (atom.getCharge() > 0 && !isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getPosChargeCyclicBits(MolAtom[] atoms,  boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			if (atom.getCharge() > 0 && isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getNegChargeAcyclicBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			if (atom.getCharge() < 0 && !isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getNegChargeCyclicBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions, BondClassifier classifier) {
		byte value = 0;
		for (int i = 0; i < atoms.length; i++) {
			MolAtom atom = atoms[i];
			if (atom.getCharge() < 0 && isRingAtom(classifier, queryMode, atom, i)) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getIsotopeBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions) {
		byte value = 0;
		for (MolAtom atom : atoms) {
			// Any atom whose mass number is not 0 counts.
			if (atom.getMassno() != 0) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getRadicalBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions) {
		byte value = 0;
		for (MolAtom atom : atoms) {
			if (atom.getRadicalCount() != 0) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getAtomWithMinBondBits(MolAtom[] atoms, boolean queryMode,
			ScreenOptions screenOptions, int minHeavyNeighborCount)
	{

		byte value = 0;
		for (MolAtom atom : atoms) {
			// Query atoms that stand for several atom types are skipped because no single class
			// mask fits them; target atoms are never skipped.
			if (canMatchOnSeveralAtoms(atom, queryMode)) {
				continue;
			}

			int heavyNeighborCount = 0;
			for (int j = 0; j < atom.getBondCount(); j++) {
				final TernaryBoolean isH = AtomTypeClassifier.isHydrogen(atom.getLigand(j));
				// Hydrogen ligands are not counted. An uncertain ligand is dropped in query mode,
				// so the query count is never too high, but counted in target mode, so the target
				// count is never too low.
				boolean ignore = (isH == TernaryBoolean.TRUE) || (isH==TernaryBoolean.UNKNOWN && queryMode);
				if (!ignore) {
					heavyNeighborCount++;
				}
			}
			// Example: a carbon with two carbon ligands and one hydrogen ligand has a count of 2,
			// so it sets 0x81 when minHeavyNeighborCount is 2 but not when it is 3.
			if (heavyNeighborCount >= minHeavyNeighborCount) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	/**
	 * Returns whether this query atom may match on more than one possible atom type
	 * (atom number 134 or a homology alias). <code>false</code> is always returned
	 * outside query mode.
	 */
	private static boolean canMatchOnSeveralAtoms(MolAtom atom, boolean queryMode) {
		if (!queryMode) {	//	then this is not a query molecule, but a target one
			return false;
		}
		return (atom.getAtno() == 134)
				|| HomologyConstants.isHomology(atom.getAliasstr());
	}

	/**
	 * Adds flag {@link #ANY_BITMASK} and the atom class flag of 'atom', if
	 * 'atom' has at least 'minRingBondCount' ring bonds.
	 *
	 * @param mol Used in conjunction with {@code classifier}.
	 * @param classifier Assumed to classify bonds in {@code mol}.
	 */
	private static byte getAtomWithMinRingBondBits(Molecule mol, boolean queryMode,
			ScreenOptions screenOptions, BondClassifier classifier, int minRingBondCount)
	{
		byte value = 0;

		final int[][] ctab = mol.getCtab();
		final int atomCount = mol.getAtomCount();
		for (int i=0; i<atomCount; i++){
			MolAtom atom = mol.getAtom(i);
			if (canMatchOnSeveralAtoms(atom, queryMode)) {
				continue;
			}

			int ringBondCount = 0;
			// Walks the connection-table row of atom i, pairing entry j with the atom's j-th
			// ligand and j-th bond.
			for (int j=0; j<ctab[i].length; j++){
				TernaryBoolean isH = AtomTypeClassifier.isHydrogen(atom.getLigand(j));
				boolean ignore = (isH == TernaryBoolean.TRUE) || (isH == TernaryBoolean.UNKNOWN && queryMode);
				if (!ignore) {
					// Ring status comes from the classifier; in query mode a bond carrying the
					// ring flag also counts, even where the query structure itself has no ring.
					if (classifier.isRingBond(i, ctab[i][j])) {
						ringBondCount++;
					} else if (queryMode && (atom.getBond(j).getFlags() & 0xc00) == 1024) {
						// ring bond query attribute
						ringBondCount++;
					}
				}
			}
			if (ringBondCount >= minRingBondCount){
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	private static byte getAtomWithBondBits(MolAtom[] atoms, boolean queryMode, ScreenOptions screenOptions, int bondType) {
		byte value = 0;
		for (MolAtom atom : atoms) {
			// found stays false only if no non-ignored bond has the requested type and, in target
			// mode, none has a type outside 1 to 4.
			boolean found = false;
			for (int j = 0; j < atom.getBondCount(); j++) {
				final TernaryBoolean isH = AtomTypeClassifier.isHydrogen(atom.getLigand(j));
				boolean ignore = (isH == TernaryBoolean.TRUE) || (isH==TernaryBoolean.UNKNOWN && queryMode);
				if (!ignore) {
					int bt = atom.getBond(j).getType();
					if (bt == bondType) {
						found = true;
						break;
					}
					// in target mode, any bond type other than single, double, triple or aromatic counts as a match
					if (!queryMode && (bt != 1 &&
							bt != 2 &&
							bt != 3 &&
							bt != 4)) {
						found = true;
					}
				}
			}
			if (found) {
				value |= ANY_BITMASK;
				value |=getAtomBitMask(atom, queryMode);
			}
		}
		return value;
	}

	/**
	 * Returns the class mask of the first definite match, checking C, N, O, S, halogen, metal and
	 * hetero in that order. An UNKNOWN answer is ORed in, and checking continues, in target mode
	 * only, so an uncertain target atom carries every class it might be while an uncertain query
	 * atom claims none. Example: a target atom that is UNKNOWN for every test gives
	 * 0x81|0xC2|0xC4|0xC8|0xD0|0xE0|0x40 = 0xFF.
	 */
	static byte getAtomBitMask(MolAtom atom, boolean queryMode) {
		byte value = 0;
		TernaryBoolean tb;

		tb = AtomTypeClassifier.isChemicalAtom(atom, 6);
		if (tb == TernaryBoolean.TRUE) {
			return C_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= C_BITMASK;
		}
		tb = AtomTypeClassifier.isChemicalAtom(atom, 7);
		if (tb == TernaryBoolean.TRUE) {
			return N_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= N_BITMASK;
		}
		tb = AtomTypeClassifier.isChemicalAtom(atom, 8);
		if (tb == TernaryBoolean.TRUE) {
			return O_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= O_BITMASK;
		}
		tb = AtomTypeClassifier.isChemicalAtom(atom, 16);
		if (tb == TernaryBoolean.TRUE) {
			return S_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= S_BITMASK;
		}
		tb = AtomTypeClassifier.isHalogen(atom);
		if (tb == TernaryBoolean.TRUE) {
			return HALOGEN_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= HALOGEN_BITMASK;
		}
		tb = AtomTypeClassifier.isMetal(atom);
		if (tb == TernaryBoolean.TRUE) {
			return METAL_BITMASK;
		} else if (tb == TernaryBoolean.UNKNOWN && !queryMode) {
			value |= METAL_BITMASK;
		}
		tb = AtomTypeClassifier.isHetero(atom);
		// If no test is TRUE the result may be 0 or just 0x40; callers OR in ANY_BITMASK
		// themselves.
		if (tb == TernaryBoolean.TRUE || (tb == TernaryBoolean.UNKNOWN && !queryMode)) {
			value |= HETERO_BITMASK;
		}
		return value;
	}


	/**
	 * True if the classifier places atom i in a ring. A query atom also counts when its query
	 * properties or one of its ring-flagged bonds demand a ring, so the query's cyclic byte
	 * includes such atoms.
	 */
	private static boolean isRingAtom(BondClassifier classifier, boolean queryMode, MolAtom atom, int i) {
		if (classifier.isRingAtom(i)) {
			return true;
		} else if (queryMode) {
			if (atom.getQPropAsInt("rb") > 0
				|| atom.getQPropAsInt("R") > 0
				|| atom.getQPropAsInt("r") > 2)
			{
				return true;
			}
			for (int k = 0; k < atom.getBondCount(); k++) {
				final MolBond bond = atom.getBond(k);
				// ring bond query attribute
				if ((bond.getFlags() & 0xc00) == 1024) {
					return true;
				}
			}
		}
		return false;
	}
}
