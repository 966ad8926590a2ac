/*
 * Acts only on a Supergraph target, which setTarget stores; the searcher set by setSearcher
 * supplies the atom index table and the column clearing, so both must be set before
 * compareAllAtoms runs. Query setup, refinement and the special-hydrogen checks are no-ops.
 */
package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * Clears the search map columns of target atoms that result from homology
 * conversion but do not have the Equal-Translation property.
 */
class ConvertibleHomologyEqualTranslationMatcher implements MoleculeMatcher {
	private Supergraph target = null;

	@Override
	public void setTarget(final Molecule molecule) {
		if (molecule instanceof Supergraph) {
			target = (Supergraph) molecule;
		} else {
			// A non-Supergraph target leaves the field unchanged; only with assertions enabled
			// does this fail.
			assert false : this.getClass().getName()
					+ " wasn't set a Supergraph target.";
		}
	}

	@Override
	public void setQuery(final Molecule molecule) {
	}

	private StructureSearch searcher;

	@Override
	public void setSearcher(final StructureSearch searcher) {
		this.searcher = searcher;
	}

	@Override
	public void compareAllAtoms() {
		if (target == null) {
			return;
		}

		for (int matomInd = 0; matomInd < searcher.strAtoms; ++matomInd) {
			// Negative indices are skipped, and so are atoms whose original index equals their
			// homology-converted index, since they did not come from conversion.
			final int sgInd = searcher.atomIdxInAtomsArray[matomInd];
			if (sgInd >= 0
					&& target.getOrigAtomIndex(sgInd) != target
							.getHomologyConvertedIndex(sgInd)) {
				if (!HomologyConversionUtil.hasEqualTranslationProperty(target
						.getAtom(sgInd))) {
					searcher.clearColumn(matomInd);
				}
			}
		}
	}

	@Override
	public boolean isSpecialQueryH(final int atomInd) {
		return false;
	}

	@Override
	public boolean isSpecialTargetH(final int atomInd) {
		return false;
	}

	@Override
	public boolean refine() {
		return false;
	}
}
