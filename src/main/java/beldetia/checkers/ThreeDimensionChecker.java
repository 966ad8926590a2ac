package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms placed out of the plane (with a z coordinate) in a 2D or 3D structure.
 */
public class ThreeDimensionChecker extends AtomChecker {

	public ThreeDimensionChecker() {
		super(StructureCheckerErrorType.THREE_DIMENSION);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// The comparison is exact: any nonzero z, however small, marks the atom, whatever the
		// molecule's dimension.
		return atom.getZ() != 0;
	}

}
