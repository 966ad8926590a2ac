/*
 * Turns a ketone or aldehyde suffix on a related structure into an oxime, recording how many oxime
 * groups the name gives. preProcess tries an IUPAC-style reading first, which looks at this
 * structure's own substituent, and falls back to a CAS-style reading, which looks at the parent.
 * Either path rewrites this structure's value and the matched suffix. getOximeNumbering then
 * splits the suffix's locants between the oxime and whatever suffix remains. getMol trims the R
 * groups, and mapFunctionalGroup ties the first negatively charged atom to the skeleton.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;

import java.util.HashMap;

public class Oxime extends SimpleStructure {

	/**
	 * Number of oxime groups; defaults to 1. It is shown in printValue and decides how a
	 * multiplied suffix is split in getOximeNumbering.
	 */
	int multiplicity = 1;
	
	public Oxime(String value, int multiplicity, String name) {
		super(value, name);
		this.multiplicity = multiplicity;
	}

	@Override
	protected String printValue() {
		String ret = super.printValue();
		if (multiplicity == 1) {
			return ret;
		} else {
			// For example, multiplicity 2 appends "(2*)" to the base value.
			return ret + '(' + multiplicity + "*)";
		}
		
	}
	
	@Override
	protected void preProcess() {
		// The boolean from derivationCheck is dropped here; only its side effects on values,
		// suffixes and locants matter.
		derivationCheck();
	}
	
	@Override
	protected Molecule getMol() {
		Molecule mol = super.getMol();
		
		// Trimming happens after the superclass has built mol. It needs exactly one substituent
		// and exactly two R groups; any other combination leaves rgroups untouched.
		if (substituentCount() == 1 && rgroups.size() == 2) {
			// only one R group is kept for the oxime
			rgroups.remove(1);
		} 
		
		return mol;
	}
	
	/**
	 * Transforms the given derivative name into an oxime if necessary.
	 * 
	 * @return true, if it was transformed
	 */
	protected boolean derivationCheck() {
		// CAS handling is attempted only when the IUPAC reading finds no ketone or aldehyde
		// suffix.
		if (checkAsIUPAC()) {
			return true;
		} 
		
		return checkAsCAS();
	}
	
	protected boolean checkAsIUPAC() {
		// With no substituent there is nothing to inspect, so no rewrite happens.
		if (substituentCount() == 0) return false;
		
		Structure s = getSubstituent(0);
		// If the first substituent's locant is of type 6 and a second substituent exists, the
		// second one is inspected instead.
		if (s.getLocantInParent() != null && s.getLocantInParent().getType() == 6 && substituentCount() > 1) {
			s = getSubstituent(1);
		} 
		LocantList sharedLocantList = null;
		for (int i = 0; i < s.suffixCount(); i++) {
			Suffix suffix = s.getSuffix(i);
			boolean ketone = isKetone (suffix);
			if (suffix.getType() == 2) {
				// This runs before the ketone test on the same suffix, so a type-2 suffix that
				// also matches compares against its own locants.
				sharedLocantList = suffix.getLocant();
			}
			if (ketone || isAldehyde(suffix)) {
			
				// Rejects the rewrite when the matched suffix has locants that do not cover every
				// locant of an earlier type-2 suffix.
				if (sharedLocantList != null && suffix.getLocant() != null && !suffix.getLocant().containsAll(sharedLocantList)) {
					return false;
				}
				
				// The order matters: the value is set, the numbering step may split or remove the
				// suffix, its value is then replaced, and finally a "yl" suffix carrying the
				// returned locants is added to s.
				setValue(ketone ? "NO" : "C=NO");
				//suffix should be removed from s
				LocantList locants = getOximeNumbering(s, suffix, i, false);
				suffix.setValue(ketone ? "=NO" : "C=NO");
				s.addSuffix(SuffixFactory.createSuffix(ketone ? "|=" : "|", "yl", locants, 1, 2));
				return true;
			}
			
		}
		return false;
	}

	protected boolean checkAsCAS() {
		if (getParent() == null) return false;
		
		Structure s = getParent();
		// notConstantLocant means this oxime has a locant whose first entry is not a Greek letter;
		// onlyOne further requires that entry to equal 1, which lets a locant mismatch through.
		boolean notConstantLocant = this.hasLocant() && !getLocantInParent().getLocant(0).isGreekLetter();
		
		boolean onlyOne = notConstantLocant && getLocantInParent().getLocant(0).getValue() == 1;
		for (int i = 0; i < s.suffixCount(); i++) {
			Suffix suffix = s.getSuffix(i);
			boolean ketone = isKetone (suffix);
			if (ketone || isAldehyde(suffix)) {
			
				if (notConstantLocant && suffix.hasLocant() && !suffix.getLocant().containsAll(getLocantInParent()) && !onlyOne) {
					return false;
				}
				
				setValue(ketone ? "NO" : "C=NO");
				//suffix should be removed from s
				LocantList locants = getOximeNumbering(s, suffix, i, true);
				suffix.setValue(ketone ? "=NO" : "C=NO");
				// Here the oxime takes the computed locants as its own position in the parent, and
				// its "yl" suffix is fixed at locant 1.
				setLocantInParent(locants);
				
				String type = ketone ? "|=" : "|";
				LocantList theFirst = new LocantList();
				theFirst.tryAddLocant(new SimpleLocant(1, 0));
				addSuffix(SuffixFactory.createSuffix(type, "yl", theFirst, 1, 2));
				return true;
			}
			
		}
		return false;
	}
	
	/**
	 * Clears rgroups, then fills missing suffix locants. The IUPAC path numbers s directly. The
	 * CAS path numbers a clone of s from which this oxime's clone has been removed, then copies
	 * the locants back. Worked example: a suffix with multiplicity 3 at locants 1,2,5 and one
	 * oxime at locant 2. Locants 1 and 5 move into a new suffix of multiplicity 2 on s, diff is
	 * 3-1-2=0, the original suffix is removed, and [2] is returned.
	 */
	private LocantList getOximeNumbering(Structure s, Suffix suffix, int suffixIndex, boolean cas) {
		rgroups.clear();
		if (!suffix.hasLocant()) {
			if (!cas) {
				s.calcLocants(suffix);		
			} else {
				Structure copy = s.cloneStructure();
				for (int i = 0; i < copy.substituentCount(); i++) {
					if (copy.getSubstituent(i).cloneOf == this) {
						copy.removeSubstituent(i);
					} 
				}
				copy.calcLocants(copy.getSuffix(suffixIndex));
				suffix.setLocant(copy.getSuffix(suffixIndex).getLocant());
			}
		}
		
		LocantList locants = new LocantList();
		if (multiplicity < suffix.getMultiplicity()) {
			if (hasLocant() && suffix.getLocant().containsAll(getLocantInParent())) {
				for (int i = 0; i < suffix.getLocant().size(); i++) {
					if (!getLocantInParent().contains(suffix.getLocant().getLocant(i))) {
						// The decrement keeps the index right after removeLocant shifts the later
						// entries left.
						locants.addLocant(suffix.getLocant().removeLocant(i--));
					}
				}
			}
			// Any locants still owed are taken from the end of the suffix's list. For example,
			// multiplicity 2 at 3,4 with one oxime and nothing moved gives diff 1, and locant 4 is
			// moved.
			int diff = suffix.getMultiplicity() - multiplicity - locants.size();
			for (int i = 0; i < diff; i++) {
				locants.addLocant(suffix.locant.removeLocant(suffix.locant.size() - diff + i));
			}
			s.addSuffix(
				SuffixFactory.createSuffix(
					suffix.getValue(), suffix.getName(), 
					locants, locants.size(), suffix.getType(), suffix.getRadical()));
		} 
		
		if (multiplicity > 1) {
			// With several oxime groups, the original suffix keeps multiplicity-1 entries and
			// exactly one locant is returned for the "yl" suffix. That locant is the last one if
			// nothing was moved, otherwise the first.
			suffix.setMultiplicity(multiplicity - 1);
			if (locants.size() == 0) {
				locants.tryAddLocant(suffix.getLocant().getLocant(suffix.getLocantCount() - 1));
				suffix.getLocant().removeLocant(suffix.getLocantCount() - 1);
			} else {
				locants = new LocantList();
				locants.addLocant(suffix.getLocant().removeLocant(0));
			}
			return locants;
		} else {
			// A single oxime consumes the whole suffix; the locants left on it are returned.
			s.removeSuffix(suffix);
			return suffix.getLocant();
			
		}
	}
	
	private boolean isKetone(Suffix suffix) {
		// Matches the exact names "on" and "al"; isAldehyde instead matches any name containing
		// "aldehyd".
		return suffix.getName().equals("on") || suffix.getName().equals("al");
	}
	
	private boolean isAldehyde(Suffix suffix) {
		return suffix.getName().indexOf("aldehyd") > -1;
	}
	
	@Override
	protected void mapFunctionalGroup(Structure myStruc, Locant currentLocant, Molecule skeleton, 
			IntVector radicalSites, HashMap<Integer, Integer> atomMap
	) {
		// Builds myStruc and maps only the first atom with a negative charge, then stops; if no
		// atom is negative, nothing is recorded. The atom index is offset by the skeleton's atom
		// count and the locant value by basicAtomCount. For example, with 6 skeleton atoms, index
		// 1 becomes atom 7, and locant 2 with basicAtomCount 10 becomes key 12.
		Molecule thisMol = myStruc.buildMolecule();
		
		for (int i = 0; i < thisMol.getAtomCount(); i++) {
			if (thisMol.getAtom(i).getCharge() >= 0) continue;
			int atno = i + skeleton.getAtomCount();
			int locantValue = currentLocant.getValue() + basicAtomCount;
			atomMap.put(locantValue, atno);
			radicalSites.add(locantValue);
			// Only locants with a parent above 0 are also added to spaceAttach.
			if (currentLocant.getParent() > 0) {
				spaceAttach.add(locantValue);
			}
			break;
		}
		
	}
	
	
	
	
}
