/*
 * Answers the ring and structure queries of the homology property checks for one Molecule. When a
 * ring classifier is requested and the molecule has rings, most queries go to a
 * HomologyRingClassifier; otherwise they are computed over the whole molecule. Results are cached
 * lazily in arrays on first request, so changes to the molecule after a cache is filled are not
 * seen. Without a ring classifier, the ring queries return false or 0.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * implementation of HomologyPropertyRingClassifier and HomologyPropertyStructureClassifier
 * interfaces with some caching
 *
 */
class HomologyPropertyEnumerationClassifier implements HomologyPropertyRingClassifier, HomologyPropertyStructureClassifier {

	HomologyRingClassifier hrc = null;
	Molecule mol = null;
	
	private int[] atomNumbers;

	private int[] attachAtoms;

	private int[][] hgMappable;

	private int[] isotopes;

	private int[] matchableAtoms;

	private int[] qtyOfAtomType;

	private int[] qtyOfBonds;
	
	/**
	 * The ring classifier is dropped when getRings returns null or an empty array, so every ring
	 * query falls back to false or 0.
	 */
	public HomologyPropertyEnumerationClassifier(Molecule molP, boolean ringClassifierNeeded) {
		mol = molP;
		if (ringClassifierNeeded) {
			hrc = new HomologyRingClassifier(mol);
			//check rings, if empty, set to null
			int[][] ringAtoms = hrc.getRings();
			if (ringAtoms==null || ringAtoms.length == 0) {
				hrc = null;
			}
		}
	}
	
	@Override
	public boolean getFused(int ringAtom) {
		if (hrc!=null) {
			return hrc.getFused(ringAtom);
		}
		return false;
	}

	/**
	 * @return 0 if no HomologyRingClassifier is available for this object
	 */
	@Override
	public int getNumberOfRingAtoms(int ringAtom) {
		if (hrc!=null) {
			return hrc.getNumberOfRingAtoms(ringAtom);
		}
		return 0;
	}

	/**
	 * @return 0 if no HomologyRingClassifier is available for this object
	 */
	@Override
	public int getNumberOfRings(int ringAtom) {
		if (hrc!=null) {
			return hrc.getNumberOfRings(ringAtom);
		}
		return 0;
	}

	@Override
	public boolean getSaturated(int ringAtom) {
		if (hrc!=null) {
			return hrc.getSaturated(ringAtom);
		}
		return false;
	}

	@Override
	public boolean getUnsaturated(int ringAtom) {
		if (hrc!=null) {
			return hrc.getUnsaturated(ringAtom);
		}
		return false;
	}
	
	@Override
	public int getAtNoOfAtom(int atomIdx) {
		if (atomNumbers==null) {
			atomNumbers = new int[mol.getGraphUnion().getAtomCount()];
		}
		// A 0 entry marks an unread slot, so an atom whose atno is 0 is read again on each call.
		if (atomNumbers[atomIdx]==0) {
			atomNumbers[atomIdx] = mol.getAtom(atomIdx).getAtno();
		}
		return atomNumbers[atomIdx];
	}

	@Override
	public int[] getAttachAtoms(int ra) {
		// Built once and independent of ra, so every ra gets the same array.
		if (attachAtoms==null) {
			MolAtom[] atts = MolImportUtil.getAtomsWithAttachments(mol);
			attachAtoms = new int[atts.length];
			for (int i = 0; i < atts.length; i++) {
				attachAtoms[i] = mol.indexOf(atts[i]);
			}
		}
		return attachAtoms;
	}

	@Override
	public int[] getHgMappableNeighbours(int m) {
		if (hgMappable==null) {
			hgMappable = new int[mol.getGraphUnion().getAtomCount()][];
		}
		
		if (hgMappable[m]==null) {
			MolAtom[] lgs = mol.getAtom(m).getLigands();
			IntVector mappableLigands = new IntVector();
			
			for (MolAtom l:lgs) {
				// Ligands with atomic number 138 are left out, and getNeighbours returns this same
				// list, so they are skipped wherever neighbours are used.
				if (l.getAtno() == 138) {
					// exclude it
				}
				else {
					mappableLigands.add(mol.indexOf(l));
				}
			}
			hgMappable[m] = mappableLigands.toArray();
		}
		return hgMappable[m];
	}

	@Override
	public int getIsotopeOfAtom(int ra) {
		if (isotopes==null) {
			isotopes = new int[mol.getGraphUnion().getAtomCount()];
			// -1 marks an unread slot, because a mass number of 0 is a real value that must be
			// cached.
			Arrays.fill(isotopes, -1);
		}
		if (isotopes[ra]== -1) {
			isotopes[ra] = mol.getAtom(ra).getMassno();
		}
		return isotopes[ra];
	}

	@Override
	public int[] getMatchableAtoms(int ra) {
		if (hrc!=null) {
			return hrc.getMatchableAtoms(ra);
		}
		// Without a ring classifier every atom is matchable and ra is ignored; for example, 3
		// atoms give {0, 1, 2}.
		if (matchableAtoms==null) {
			matchableAtoms = new int[mol.getGraphUnion().getAtomCount()];
			for (int i = 0; i < matchableAtoms.length; i++) {
				matchableAtoms[i] = i;
			}
		}
		return matchableAtoms;
	}

	@Override
	public int[] getNeighbours(int m) {
		return getHgMappableNeighbours(m);
	}

	@Override
	public int getQuantityOfAtomType(int ra, int atno) {
		if (hrc!=null) {
			return hrc.getQuantityOfAtomType(ra, atno);
		}
		
		if (qtyOfAtomType==null) {
			// Sized 139 so that atomic numbers up to 138 can index it; the counts cover the whole
			// molecule regardless of ra.
			qtyOfAtomType = new int[139];
			for (MolAtom a : mol.getAtomArray()) {
				qtyOfAtomType[a.getAtno()]++;
			}
		}
		return qtyOfAtomType[atno];
	}

	@Override
	public int getQuantityOfBonds(int ra, int bondtype) {
		if (qtyOfBonds==null) {
			qtyOfBonds = new int[10];
			for (MolBond b : mol.getBondArray()) {
				int type = b.getType();
				// Bond types of 10 or more are not counted, and bondtype must be below 10 to index
				// the array.
				if (type<10) {
					qtyOfBonds[type]++;
				}
			}
		}
		// The aromatic share is recomputed on every call and added to the cached plain count.
		int additional = HomologyConversionUtil.getAdditionalBondsFromAromatic(ra, bondtype, this);
		
		return qtyOfBonds[bondtype] + additional;
	}
}
