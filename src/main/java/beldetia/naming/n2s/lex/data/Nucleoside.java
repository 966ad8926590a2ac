/*
 * Adds a nucleoside's implied hydroxy groups before the inherited structure generation runs: one
 * at 2' unless the name is thymidine, and one each at 3' and 5'. Each hydroxy is first checked
 * against the suffixes. It is then checked against substituents already placed at the same primed
 * locant, where a deoxy cancels it and other groups are moved onto it.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * Nucleoside are generated from the found structure
 */
public class Nucleoside extends StructureToken {
	Nucleoside(String nameInput, String llStringInput) {
		super(nameInput, llStringInput);
	}

	@Override
	public void generate() {
		// Hydroxy tokens must already be in the substituent list when super.generate() builds the
		// structure from it.
		addHydroxyGroups();
		super.generate();
	}

	protected void addHydroxyGroups() {
		if (!is("thymidine")) {
			StructureToken hydroxy2 = new StructureToken("hydroxy", "O |$1$|");
			// SimpleLocant(2, 1) sets value 2 with one prime, so the locant prints as 2'; the 3'
			// and 5' locants below are built the same way.
			hydroxy2.setLocantInParent(new SimpleLocant(2, 1));
			addHydroxyGroup(hydroxy2);
		}
		
		// always add to 3'
		StructureToken hydroxy3 = new StructureToken("hydroxy", "O |$1$|");
		hydroxy3.setLocantInParent(new SimpleLocant(3, 1));
		addHydroxyGroup(hydroxy3);
		
		// always add to 5'
		StructureToken hydroxy5 = new StructureToken("hydroxy", "O |$1$|");
		hydroxy5.setLocantInParent(new SimpleLocant(5, 1));
		addHydroxyGroup(hydroxy5);
	}
		
	/** Called when adding hydroxy at 2', 3' or 5' */
	protected void addHydroxyGroup(StructureToken hydroxy) {
		if (ignoredBySuffix(hydroxy))
			return;
		
		// remove 5'-deoxy-5'-iodo
		ArrayList removable = new ArrayList();
		// Only the hydroxy's first locant is compared, and refersTo matches it only against
		// substituents that carry exactly one locant.
		Locant lf = hydroxy.locantInParent.getLocant(0);
		for (int i = 0; i < substituentCount(); i ++) {
			Str sn = substituents.get(i);
			if (refersTo(sn.getLocantInParent(), lf)) {
				if (sn.is("deoxy")) {
					if (sn.substituents != null)
						throw new RuntimeException("TODO: use general deoxy");
					// A deoxy at the same locant cancels both: the deoxy is dropped and the
					// hydroxy is never added, so groups gathered so far stay on the nucleoside.
					removeSubstituent(i);
					return; // deoxy then hydroxy: END
				}
				removable.add(sn);
			}
		}
		// setting the 'hydroxy' in front of some acetate
		while (!removable.isEmpty()) {
			Str rn = (Str)removable.remove(0);
			if (rn.isAcetate())
				setOxyToAttach(rn);
			hydroxy.addSubstituent(Locant.One, rn);
			removeSubstituent(rn);
		}
		addSubstituent(null, hydroxy, true);	
	}
	
	
	private boolean refersTo(LocantList locants, Locant locant) {
		if (locants == null || locants.size() != 1)
			return false;
		Locant candidate = locants.getLocant(0);

		// A SimpleLocant matches when both its value and its prime count equal the hydroxy's; an
		// AtomLocant is compared by its locant index instead of its value.
		if (candidate instanceof SimpleLocant)
			if (candidate.getParent() == locant.getParent() && candidate.getValue() == locant.getValue())
				return true;
		if (candidate instanceof AtomLocant) {
			AtomLocant atomLocant = (AtomLocant)candidate;
			if (atomLocant.getLocantIndex() == locant.getValue() && atomLocant.getParent() == locant.getParent()) {
				return true;
			}
		}
		return false;
	}

	protected boolean ignoredBySuffix(StructureToken hydroxy) {
		Locant lf = hydroxy.locantInParent.getLocant(0);
		for (int i = 0, suffsize = suffixCount(); i < suffsize; i ++) {
			Suffix suffix = getSuffix(i);
			if (suffix.hasLocant()) {
				Locant lc = suffix.getLocant().getLocant(0);
				if (lc instanceof SimpleLocant)
					if (lc.getParent() == lf.getParent() && lc.getValue() == lf.getValue()) {
						// An ACETATE suffix always replaces the hydroxy; a RADICAL suffix does so only when this
						// nucleoside is itself a substituent.
						if (suffix.getType() == Suffix.ACETATE)
							return true;
						if (suffix.getType() == Suffix.RADICAL && this.isSubstituent())
							return true;
					}
			}
		}
		return false;
	}


	private void setOxyToAttach(Str resi) {
		MolAtom oxi = resi.getEsterificationPoint();
		// An acetate keeps its esterification oxygen when it is space separated or has none;
		// otherwise the oxygen is taken out of both its ester record and its molecule.
		if (oxi == null || resi.spaceSeparated)
			return;
		resi.removeEsterificationPoint(oxi);
		resi.getParentMol().removeAtom(oxi);
	}
}
