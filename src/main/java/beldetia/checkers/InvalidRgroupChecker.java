/*
 * Returns no result for any molecule: both the R-group branch and the non-R-group branch of the
 * check give null.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class InvalidRgroupChecker extends AbstractStructureChecker {

	public InvalidRgroupChecker() {
		super(StructureCheckerErrorType.INVALID_RGROUP);
	}

    @Override
	protected StructureCheckerResult check1(Molecule molecule) {
		if (!(molecule instanceof RgMolecule)) {
			return null;
		}
		return null;
	}

}
