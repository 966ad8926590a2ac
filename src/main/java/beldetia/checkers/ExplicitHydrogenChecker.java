package beldetia.checkers;

import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds explicit hydrogen atoms. Plain hydrogens are always reported; lonely (not bonded to a
 * heavy atom), charged, mapped, isotopic, radical and wedged ones only when searched for.
 */
public class ExplicitHydrogenChecker extends AbstractStructureChecker {

	public static final String PROPERTY_KEY_LONELY = "lonely";
	public static final String PROPERTY_KEY_CHARGED = "charged";
	public static final String PROPERTY_KEY_MAPPED = "mapped";
	public static final String PROPERTY_KEY_ISOTOPIC = "isotopic";
	public static final String PROPERTY_KEY_RADICAL = "radical";
	public static final String PROPERTY_KEY_WEDGED = "wedged";

	private boolean searchLonely;
	private boolean searchCharged;
	private boolean searchMapped;
	private boolean searchIsotopic;
	private boolean searchRadical;
	private boolean searchWedged;

	/**
	 * Creates a checker that searches for every kind of explicit hydrogen.
	 */
	public ExplicitHydrogenChecker() {
		super(StructureCheckerErrorType.EXPLICIT_H);
		searchLonely = true;
		searchCharged = true;
		searchMapped = true;
		searchIsotopic = true;
		searchRadical = true;
		searchWedged = true;
	}

	/**
	 * Creates a checker; a kind whose key is missing or not "true" is not searched for.
	 */
	public ExplicitHydrogenChecker(Map<String, String> properties) {
		super(StructureCheckerErrorType.EXPLICIT_H);
		searchLonely = Boolean.parseBoolean(properties.get(PROPERTY_KEY_LONELY));
		searchCharged = Boolean.parseBoolean(properties.get(PROPERTY_KEY_CHARGED));
		searchMapped = Boolean.parseBoolean(properties.get(PROPERTY_KEY_MAPPED));
		searchIsotopic = Boolean.parseBoolean(properties.get(PROPERTY_KEY_ISOTOPIC));
		searchRadical = Boolean.parseBoolean(properties.get(PROPERTY_KEY_RADICAL));
		searchWedged = Boolean.parseBoolean(properties.get(PROPERTY_KEY_WEDGED));
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			if (atom.getAtno() == 1 && isSearched(atom)) {
				atoms.add(atom);
			}
		}
		if (atoms.isEmpty()) {
			return null;
		}
		// hydrogens of the kinds searched for may be made implicit as well as the plain ones
		int flag = (searchIsotopic ? 1 : 0) | (searchCharged ? 2 : 0) | (searchMapped ? 4 : 0) | (searchWedged ? 8 : 0);
		return new ExplicitHydrogenResult(this, atoms, new ArrayList<MolBond>(), molecule,
				getErrorDescription(atoms.size()), flag, getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	private boolean isSearched(MolAtom h) {
		// The hydrogen stays lonely while every neighbour is hydrogen. An unbonded hydrogen is
		// lonely too.
		boolean lonely = true;
		boolean wedged = false;
		for (int i = 0; i < h.getBondCount(); i++) {
			lonely &= h.getLigand(i).getAtno() == 1;
			wedged |= (h.getBond(i).getFlags() & MolBond.STEREO1_MASK) != 0;
		}
		// Lonely decides alone; the charge, map, mass number, radical and wedge of a lonely
		// hydrogen are not looked at.
		if (lonely) {
			return searchLonely;
		}
		// One property that is not searched for is enough to leave the hydrogen out, whatever else
		// it has.
		if (h.getCharge() != 0 && !searchCharged || h.getAtomMap() != 0 && !searchMapped
				|| h.getMassno() != 0 && !searchIsotopic || h.getRadical() != 0 && !searchRadical) {
			return false;
		}
		// A hydrogen with no special property is always reported.
		return !wedged || searchWedged;
	}

	public boolean isSearchLonely() {
		return searchLonely;
	}

	public boolean isSearchCharged() {
		return searchCharged;
	}

	public boolean isSearchMapped() {
		return searchMapped;
	}

	public boolean isSearchIsotopic() {
		return searchIsotopic;
	}

	public boolean isSearchRadical() {
		return searchRadical;
	}

	public boolean isSearchWedged() {
		return searchWedged;
	}
}
