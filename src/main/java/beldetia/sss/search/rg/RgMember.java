package beldetia.sss.search.rg;

import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;

/*
	MEMBER
	======
	means the definitions of the attached members given as the members of an R group
*/
public class RgMember {

	/** The member molecule with S flags set. */
	public Molecule	mol = null;
	/** The good SSS searchables in mol. */
	public int[][]		hitList = null;
	private ArrayList<int[][]>	groupHitList = null;
         /** Hash Table for each query atom index: value is true if query atom is chiral, and false if pseudo chiral */
         public Hashtable<String, Boolean>[] stereoList = null;

    /** the real attachment points (primary, secondary), -1 if not defined */
    public int[]		attIndex = new int[2];

	public RgMember(Molecule molecule) throws SearchException {
		mol = molecule;
		// Both slots start at -1 so an attachment point the member does not define stays marked as
		// undefined.
		for (int x = 0; x < attIndex.length; x++) {
			attIndex[x] = -1;
		}

		int n = mol.getAtomCount();

		//	replace s* by the actual substitution count of the atom

		for (int i = 0; i < n; i++) {
			MolAtom atom = mol.getAtom(i);

			// An s value of -2 is replaced here by the atom's bond count minus its explicit H
			// count, e.g. 3 bonds with 1 explicit H gives s=2.
			if (atom.getQPropAsInt("s") == -2) {
				atom.setQProp("s", atom.getBondCount() - atom.getExplicitHcount());
			}
		}

		//	get the attachment point

		MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(mol);
		// Attachments are cleared after the atoms are read, so the indexes below come from the
		// atoms already collected.
		MolImportUtil.clearAttachments(mol);

		for (int i = 0; i < attachAtoms.length; i++) {
			if (attachAtoms[i] != null) {
				// Slot 0 receives the primary and slot 1 the secondary attachment; a null entry
				// leaves -1.
				attIndex[i] = mol.indexOf(attachAtoms[i]);
			}
		}

		//	a primary attachment point is required

		if (attIndex[0] == -1) {
			// Only the primary attachment is mandatory; a member with only a secondary one is
			// still rejected.
			throw new SearchException("No primary attachment point defined.");
		}
	}


    /**
     * Introduces the found good SSS searchables to return them for a search request.
     */
	public void setHitList(int[][] hits) {
		hitList = hits;
	}

    /**
     * Get the found good SSS searchables that were previously introduced by setHitList().
     */
	public int[][] getHitList() {
		return hitList;
	}

     /** Set Chirality List*/
     public void setStereoList(Hashtable<String, Boolean>[] stereoHits) {
         
        stereoList = stereoHits;
     }


	/**
	 * Adds a possible hit from groups.
	 */
	public void addGroupHit(int[][] hits) {
		// The list is created on the first add, so getGroupHit returns null both before any add
		// and after clearHits.
		if (groupHitList == null) {

			groupHitList = new ArrayList<int[][]>();
		}

		groupHitList.add(hits);
	}

	/**
	 * Returns a possible hit from groups.
	 */
	public int[][] getGroupHit(int idx) {
		if (groupHitList != null) {
			// An index out of range returns null instead of throwing.
			if (idx >= 0 && idx < groupHitList.size()) {
				return groupHitList.get(idx);
			}
		}

		return null;
	}

	/**
	 * Clears the stored results of a search.
	 */
	public void clearHits() {
		hitList = null;
		groupHitList = null;
	}


	public void setMolecule(Molecule m) {
		mol = m;
	}

	public Molecule getMolecule() {
		return mol;
	}

}
