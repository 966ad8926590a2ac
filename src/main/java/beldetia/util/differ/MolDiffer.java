package beldetia.util.differ;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

/**
 * The MolDiffer class implements the <CODE>Differ</CODE> interface that compares
 * two molecules and returns their structure difference.
 *
 */
public class MolDiffer implements Differ<MoleculeGraph[],Molecule> {

	private MolGraphDiffer graphDiffer;

	/**
	 * Defines a differ.
	 */
	public MolDiffer() {
		graphDiffer = new MolGraphDiffer();
	}

	/**
	 * Creates the difference of the two molecules defined in the form of
	 * a two element molecule array. The first element holds the differing
	 * atoms and bonds of the first molecule, the second element those of
	 * the second molecule. Atoms are compared by their indexes.
	 * If both molecules are R-group molecules, the roots and the R-group
	 * members of the same position are compared.
	 *
	 * @param mol the first molecule
	 * @param otherMol the second molecule
	 * @return the difference of the two molecules, or null if they do not differ
	 */
	public MoleculeGraph[] diff(Molecule mol, Molecule otherMol) {
		// Roots and members are compared only when both are R-group molecules; if just one is,
		// both go through the plain graph comparison.
		if (mol instanceof RgMolecule && otherMol instanceof RgMolecule) {
			return diff((RgMolecule)mol, (RgMolecule)otherMol);
		} else {
			return graphDiffer.diff(mol, otherMol);
		}
	}

	private MoleculeGraph[] diff(RgMolecule rgMol1, RgMolecule rgMol2) {
		// compare root parts
		MoleculeGraph[] res = graphDiffer.diff(rgMol1.getRoot(), rgMol2.getRoot());
		// A null root diff means the roots do not differ; empty selections replace it so member
		// differences can still be fused in.
		if (res == null) {
			res = new MoleculeGraph[] { new SelectionMolecule(), new SelectionMolecule() };
		}
		int rgCount1 = rgMol1.getRgroupCount();
		int rgCount2 = rgMol2.getRgroupCount();
		// Walking up to the larger count covers R-groups present in only one molecule. A missing
		// group counts as zero members, so every member of the other group goes to its own side.
		int rgCount = Math.max(rgCount1, rgCount2);
		for (int i=0; i<rgCount; i++) {
			int memCount1 = (i < rgCount1) ? rgMol1.getRgroupMemberCount(i) : 0;
			int memCount2 = (i < rgCount2) ? rgMol2.getRgroupMemberCount(i) : 0;
			// diff between rgroup members of the same order
			int memCountMin = Math.min(memCount1, memCount2);
			for (int j=0; j<memCountMin; j++) {
				// Members are compared pairwise by their position,
				// set matching is not supported.
				MoleculeGraph[] memDiff = graphDiffer.diff(rgMol1.getRgroupMember(i, j), rgMol2.getRgroupMember(i, j));
				if (memDiff != null) {
					res[0].fuse(memDiff[0]);
					res[1].fuse(memDiff[1]);
				}
			}
			// the remaining members are fused into the diff of their own molecule
			for (int j=memCountMin; j<memCount1; j++) {
				res[0].fuse(rgMol1.getRgroupMember(i, j));
			}
			for (int j=memCountMin; j<memCount2; j++) {
				res[1].fuse(rgMol2.getRgroupMember(i, j));
			}
		}
		// no difference if both components are empty
		if (res[0].isEmpty() && res[1].isEmpty()) {
			res = null;
		}
		return res;
	}
}
