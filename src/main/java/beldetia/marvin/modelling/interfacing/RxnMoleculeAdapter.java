/*
 * Splits a reaction structure into fragments, runs the wrapped calculation on each fragment, and
 * merges the per-fragment results into one result for the whole input. When every fragment has
 * coordinates, the fragments are sorted into three groups by reaction component kind and packed on
 * a raster within each group. The groups are then shifted above, left and right of a new reaction
 * arrow centred on the origin. Finally the first conformer's coordinates are scattered back to
 * whole-input atom indices, and the first-conformer energies are summed.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.BitSet;

/**
 * Runs the base calculation on every fragment of a reaction and lays the
 * resulting fragments out around the reaction arrow.
 */
public class RxnMoleculeAdapter extends InvokeCalculation {

	/**
	 * Calculation run on each fragment separately; the constructor gives this adapter the same
	 * verbose printer.
	 */
	InvokeCalculation base;

	public RxnMoleculeAdapter(InvokeCalculation base) {
		setVerbosePrinter(base.getVerbosePrinter());
		this.base = base;
	}

	/**
	 * Expects a CxnMoleculeInput; when coordinates are laid out, its molecule must also be an
	 * RgMolecule with an RxnMolecule root, as isRxnMolecule checks. Only conformer 0 of each
	 * fragment result is used.
	 */
	public CalculationResult invoke(CalculationInput input, boolean withSteps) throws CalculationAbortedException, CalculationFailedException {
		if (vp != null) vp.print("Invoked with a structure");

		CxnMoleculeInput mInput = (CxnMoleculeInput)input;

		CalculationInput[] components = mInput.findFrags();

		MultipleConformerResult[] results = new MultipleConformerResult[components.length];

		for (int i=0; i<components.length; i++) {
			results[i] = (MultipleConformerResult)base.invoke(components[i],true);
		}

		boolean allEnergy = MultipleConformerResult.collectAllEnergyAvailable(results);
		boolean allCoord = MultipleConformerResult.collectAllCoordAvailable(results);

		if (allCoord) {

			RxnMolecule rMol = (RxnMolecule)((RgMolecule)mInput.getMol()).getRoot();
			int atomToFrag[] = mInput.getAtomToFrag();

			// Marks fragments already placed, so a fragment whose atoms occur in several
			// components goes only into the first group that reaches it.
			BitSet marked = new BitSet(components.length);

			int[][] componentFrags = new int[3][components.length];
			int[] componentFragsCount = new int[3];

			// Group c is built from component kind order[c]: group 0 from kind 2, group 1 from
			// kind 0, group 2 from kind 1.
			int[] order = {2, 0, 1};
			double[] cubeSize = new double[3];

			if (vp != null) vp.print("Identify components");

			for (int c=0; c<3; c++) {
				int o = order[c];

				for (int i=0; i<rMol.getComponentCount(o); i++) {
					Molecule m = rMol.getComponent(o,i);

					for (int j=0; j<m.getAtomCount(); j++) {
						MolAtom a = m.getAtom(j);
						// Converts the component-local atom to its index in the whole reaction,
						// which atomToFrag maps to a fragment index.
						int ai = rMol.indexOf(a);
						int equivAtom = atomToFrag[ai];

						if (!marked.get(equivAtom)) {
							marked.set(equivAtom);
							componentFrags[c][componentFragsCount[c]++] = equivAtom;
						}

					}
				}

				if (vp != null) {
					vp.print("Component#"+c);
					vp.print("componentFragsCount: "+componentFragsCount[c]);
					vp.print("compoentFrags: "+U.sel(componentFrags[c]));
				}

				//Calculate size
				double size = 0.0;
				// size is the largest absolute coordinate over the group's fragments, the
				// half-width of a box around the origin that holds any one of them.
				for (int i=0; i<componentFragsCount[c]; i++) {
					int fi = componentFrags[c][i];
					double[][] coords = results[fi].getCoordinates(0);
					size = Math.max(size, U.maxAbs(coords));
				}

				// Arrange the fragments of this group on a cube raster
				double[][] shifter = V.genCubeRaster(2*size+1.0, componentFragsCount[c]);
				// Each fragment moves by its own raster vector, and the raster edge 2*size+1 is
				// one box width plus a gap of one. The shift is written into the array from
				// getCoordinates(0). The layout and output steps below read that array again and
				// rely on it holding the moved values.
				for (int i=0; i<componentFragsCount[c]; i++) {
					int fi = componentFrags[c][i];
					double[][] coords = results[fi].getCoordinates(0);
					V.plusWriteBackToAllA(coords, shifter[i]);
					cubeSize[c] = Math.max(cubeSize[c], U.maxAbs(coords));
				}

				if (vp != null) {
					vp.print("Cube size: "+size);
				}

			}

			double minShiftDist = 2.0;

			// Place the first group above the arrow
			double rSize = 0.0;
			// Measured again after rastering, so rSize covers the whole packed group 0.
			for (int i=0; i<componentFragsCount[0]; i++) {
				int fi = componentFrags[0][i];
				double[][] coords = results[fi].getCoordinates(0);
				rSize = Math.max(rSize, U.maxAbs(coords));
			}

			// Arrow length; for example rSize 3 gives 8, an arrow from x=-4 to x=4.
			double shiftDist1 = Math.max(minShiftDist, 2.0*rSize+2.0);
			for (int i=0; i<componentFragsCount[0]; i++) {
				int fi = componentFrags[0][i];
				// Lifts group 0 by rSize+1, so none of its atoms lie closer than 1 to the arrow's
				// axis.
				V.plusWriteBackToAllA( results[fi].getCoordinates(0), new double[] {0.0, rSize+1.0, 0.0} );
			}

			// Place the second group left of the arrow
			double pSize = 0.0;
			for (int i=0; i<componentFragsCount[1]; i++) {
				int fi = componentFrags[1][i];
				double[][] coords = results[fi].getCoordinates(0);
				pSize = Math.max(pSize, U.maxAbs(coords));
			}

			for (int i=0; i<componentFragsCount[1]; i++) {
				int fi = componentFrags[1][i];
				// Worked case: pSize 5 and shiftDist1 8 give a shift of -10, so group 1 ends at
				// x=-5 or less, one unit left of the arrow tail at -4.
				V.plusWriteBackToAllA( results[fi].getCoordinates(0), new double[] {-(pSize+1.0+shiftDist1/2.0), 0.0, 0.0} );
			}

			// Place the third group right of the arrow
			double qSize = 0.0;
			for (int i=0; i<componentFragsCount[2]; i++) {
				int fi = componentFrags[2][i];
				double[][] coords = results[fi].getCoordinates(0);
				qSize = Math.max(qSize, U.maxAbs(coords));
			}

			for (int i=0; i<componentFragsCount[2]; i++) {
				int fi = componentFrags[2][i];
				V.plusWriteBackToAllA( results[fi].getCoordinates(0), new double[] {qSize+1.0+shiftDist1/2.0, 0.0, 0.0} );
			}

			DPoint3[] reactionArrowPos = {new DPoint3(-(shiftDist1/2.0), 0, 0),
										  new DPoint3( (shiftDist1/2.0), 0, 0)};

			rMol.setReactionArrow(reactionArrowPos);

		}

		// Reconstruct output

		double totalEnergy=0.0;

		double[][] allX = allCoord?(new double[mInput.getAtomCount()][]):null;

		for (int c=0; c<components.length; c++) {

			if (allEnergy) {
				totalEnergy += results[c].getEnergy(0);
			}

			if (allCoord) {
				// fragIndex maps fragment atom i to its whole-input atom index, so allX gathers
				// every fragment's shifted rows.
				int[] fragIndex = components[c].getFragIndex();
				double[][] coords = results[c].getCoordinates(0);
				for (int i=0; i<fragIndex.length; i++) {
					allX[fragIndex[i]] = coords[i];
				}
			}
		}

		double optStatus = MultipleConformerResult.collectOptLimits(results);

		if (allCoord && allEnergy) {
				MultipleConformersResultImpl result = new MultipleConformersResultImpl(input, allX, totalEnergy);
				result.overrideOptLimit(optStatus);
				return result;
		} else if (allCoord) {
				MultipleConformersResultImpl result = new MultipleConformersResultImpl(input, allX);
				result.overrideOptLimit(optStatus);
				return result;
		} else if (allEnergy) {
			return new MultipleConformersResultImpl(input, totalEnergy);
		} else {
			// Reached when the fragments neither all have coordinates nor all have energies.
			throw new UnsupportedOperationException();
		}

	}


	/**
	 * True only when the molecule is an RgMolecule whose root is an RxnMolecule; the cast throws
	 * ClassCastException for any input that is not a CxnMoleculeInput.
	 */
	public static boolean isRxnMolecule(CalculationInput input) {
		Molecule mol = ((CxnMoleculeInput)input).getMol();
		if (mol instanceof RgMolecule && ((RgMolecule)mol).getRoot() instanceof RxnMolecule) return true;
		return false;
	}

}
