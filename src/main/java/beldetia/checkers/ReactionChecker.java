package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An abstract reaction checker - uses a given checker to check the reactants and products of the given reaction.
 */
public abstract class ReactionChecker extends AbstractStructureChecker {

	private StructureChecker checker;

	public ReactionChecker(StructureCheckerErrorType errorType, StructureChecker checker) {
		super(errorType);
		this.checker = checker;
	}

	@Override
	protected StructureCheckerResult check1(Molecule structure) {
		// Non-reaction input returns null.
		RxnMolecule reaction = RxnMolecule.getReaction(structure);
		if (reaction != null) {
			// reactant / product IDs
			List<Long> compIDs = new ArrayList<Long>();
			for (int i = 0; i < reaction.getReactantCount(); ++i) {
				compIDs.add(reaction.getComponentID(reaction.getReactant(i)));
			}
			for (int i = 0; i < reaction.getProductCount(); ++i) {
				compIDs.add(reaction.getComponentID(reaction.getProduct(i)));
			}
			// check reactants / products
			List<StructureCheckerResult> checkerresults = new ArrayList<StructureCheckerResult>();
			for (Long id : compIDs) {
				Molecule comp = reaction.getComponent(id);
				StructureCheckerResult result = checker.check(comp);
				if (result != null) {
					// Results that the subclass judges correct are dropped, so only failing
					// components add to the error.
					if (!isCorrect(result)) {
						checkerresults.add(result);
					}
				}
			}
			return createResult(structure, checkerresults);
		}
		return null;
	}


	/**
	 * Determines if a result is correct.
	 * @param result a checker result
	 * @return if the given result correct
	 */
	protected abstract boolean isCorrect(StructureCheckerResult result);

	/**
	 * Creates a result for the given structure containing the input error results.
	 * @param structure the checked structure
	 * @param results the previous results
	 * @return a new result, or <code>null</code> if <code>results</code> is empty
	 */
	protected StructureCheckerResult createResult(Molecule structure, List<StructureCheckerResult> results) {
		if (results.size() > 0) {
			// Linked sets remove atoms and bonds reported by more than one component while keeping
			// first-seen order.
			Set<MolAtom> atoms = new LinkedHashSet<MolAtom>();
			Set<MolBond> bonds = new LinkedHashSet<MolBond>();
			for (StructureCheckerResult r : results) {
				atoms.addAll(r.getAtoms());
				bonds.addAll(r.getBonds());
			}
			List<MolAtom> atomlist = new ArrayList<MolAtom>(atoms);
			List<MolBond> bondlist = new ArrayList<MolBond>(bonds);
			// The error count is the number of failing components, not the number of marked atoms.
			return new DefaultStructureCheckerResult(this, atomlist, bondlist, errorType, structure, getErrorDescription(results.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
		} else {
			return null;
		}
	}

}
