package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the wrong atom maps of a reaction: a map number given to more than one atom of the
 * reactants or of the products, found on one side only, or joining atoms of different elements.
 */
public class ReactionMapErrorChecker extends AbstractStructureChecker {

	public ReactionMapErrorChecker() {
		super(StructureCheckerErrorType.REACTION_MAP);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// A plain molecule has no sides to compare, so it passes with no result.
		RxnMolecule reaction = RxnMolecule.getReaction(molecule);
		if (reaction == null) {
			return null;
		}
		List<MolAtom> wrong = new ArrayList<MolAtom>();
		// Both sides share one list, so duplicates on either side and mismatches between sides end
		// up in a single result.
		Map<Integer, MolAtom> reactantMaps = maps(reaction, RxnMolecule.REACTANTS, wrong);
		Map<Integer, MolAtom> productMaps = maps(reaction, RxnMolecule.PRODUCTS, wrong);
		// A reactant map that is absent from the products flags the reactant atom; a map on atoms
		// of different elements flags both atoms.
		for (Map.Entry<Integer, MolAtom> e : reactantMaps.entrySet()) {
			MolAtom product = productMaps.get(e.getKey());
			if (product == null) {
				addOnce(wrong, e.getValue());
			} else if (product.getAtno() != e.getValue().getAtno()) {
				addOnce(wrong, e.getValue());
				addOnce(wrong, product);
			}
		}
		// This reverse pass only flags products whose map is absent among the reactants; element
		// mismatches were flagged above.
		for (Map.Entry<Integer, MolAtom> e : productMaps.entrySet()) {
			if (!reactantMaps.containsKey(e.getKey())) {
				addOnce(wrong, e.getValue());
			}
		}
		return wrong.isEmpty() ? null : new DefaultStructureCheckerResult(this, wrong, new ArrayList<MolBond>(),
				errorType, molecule, getErrorDescription(wrong.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	/**
	 * Collects the mapped atoms of one side; atoms sharing a map number go to the wrong list.
	 */
	private static Map<Integer, MolAtom> maps(RxnMolecule reaction, int side, List<MolAtom> wrong) {
		Map<Integer, MolAtom> maps = new HashMap<Integer, MolAtom>();
		for (int c = 0; c < reaction.getComponentCount(side); c++) {
			Molecule component = reaction.getComponent(side, c);
			for (int i = 0; i < component.getAtomCount(); i++) {
				MolAtom atom = component.getAtom(i);
				// Map number 0 means unmapped and is skipped.
				if (atom.getAtomMap() != 0) {
					// put keeps the latest atom for a repeated number, and the earlier one is
					// flagged here. With three atoms sharing a map, every put after the first
					// returns its predecessor, so all three are flagged.
					MolAtom other = maps.put(atom.getAtomMap(), atom);
					if (other != null) {
						addOnce(wrong, other);
						addOnce(wrong, atom);
					}
				}
			}
		}
		return maps;
	}

	/**
	 * Linear search keeps each atom once, even when it is wrong for several reasons.
	 */
	private static void addOnce(List<MolAtom> atoms, MolAtom atom) {
		if (!atoms.contains(atom)) {
			atoms.add(atom);
		}
	}

}
