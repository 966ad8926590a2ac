/*
 * Builds a spiro system of rings of one element, or of two alternating elements, by writing a
 * SMILES string with an atom-label block and reading it back into a molecule. Two locants in
 * numbering give two rings joined at one spiro atom. More than two locants are read as ring
 * numbers, and the builders chain ring segments and bridges through RingUtil. The labels in the
 * block become the atom locants.
 */
package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class MonoCyclicSpiroSytem extends Str {
	
	/**
	 * Each value counts the ring atoms on one side of a spiro atom, for example 4 and 5 for two
	 * rings.
	 */
	protected LocantList numbering;
	protected int atom;
	
	/**
	 * -1 means every ring atom is the same element.
	 */
	protected int atom2 = -1;
	
	public MonoCyclicSpiroSytem(LocantList numbering, int atom) {
		this(numbering, atom, -1);
	}
	
	public MonoCyclicSpiroSytem(LocantList numbering, int atom, int atom2) {
		this.name = "spiro";
		this.numbering = numbering;
		this.atom = atom;
		this.atom2 = atom2;
	}
	
	public boolean isCyclic() {
		return true;
	}
	
	public LocantList getNumbering() {
		return this.numbering;
	}
	
	public int getAtom2() {
		return this.atom2;
	}
	
	protected String printValue() {
		String mult = ((this.atom2 == -1) ? "" : (" " + this.atom2));
		return '"' + this.numbering.toString() + ' ' + this.atom + mult + '"';
	}

	public Molecule createParentMolecule() {
		Molecule ret = StructureLegacy.readMol(toSmiles());
		for (MolAtom a : ret.getAtomArray()) {
			a.setValenceProp(-1);
			// The spiro atom has four ring bonds, so the bracket H count is recomputed from them.
			a.setImplicitHcount(-1);
		}
		return ret;
	}
	
	protected String toSmiles() {
		String ret = "";
		String symbol = PeriodicSystem.getSymbol(this.atom);
		// Two-letter symbols are written in brackets with an explicit H count of standard valence
		// minus two, e.g. H2 for valence 4.
		if (symbol.length() == 2) {
			int num = Chem.standardValence(this.atom) - 2;
			symbol = "[" + symbol + "H" + num + "]";
		}
		String symbol2 = (this.atom2 == -1) ? null : PeriodicSystem.getSymbol(this.atom2);
		if (symbol2 != null && symbol2.length() == 2) {
			int num = Chem.standardValence(this.atom2) - 2;
			symbol2 = "[" + symbol2 + "H" + num + "]";
		}
		// A list with fewer than two locants gives an empty string.
		if (this.numbering.size() == 2) {
			ret = getSimpleRing(this.numbering, symbol, symbol2);
			return ret;
		} 
		if (this.numbering.size() > 2) {
			ret = getComplexRing(this.numbering, symbol, symbol2);
			return ret;
		}
		return ret;
	}
	
	private String getSimpleRing(LocantList locants, String s1, String s2) {
        // The smaller count goes first. For locants 4 and 5 with carbon, the result is
        // C1CCCC12CCCCC2: 10 atoms, rings of 5 and 6, with the spiro atom as atom 5.
        int leftSide = locants.getLocant(0).getValue();
        int rightSide = locants.getLocant(1).getValue();
        if (leftSide > rightSide) {
            int tmp = leftSide;
            leftSide = rightSide;
            rightSide = tmp;
        }
        String ret = s1 + "1";
        int i;
        if (s2 == null) {
            for (i = 0; i < leftSide; ++i) {
                ret += s1;
            }
            ret += "12";
            for (i = 0; i < rightSide; ++i) {
                ret += s1;
            }
            ret += "2";
        } else {
            // With two elements, atom 1 is s1 and the atoms after it alternate s2, s1, s2 and so
            // on across both rings in SMILES order.
            for (i = 0; i < leftSide; ++i) {
                ret += ((i % 2 == 0) ? s2 : s1);
            }
            ret += "12";
            for (i = 0; i < rightSide; ++i) {
                ret += (((leftSide + i) % 2 == 0) ? s2 : s1);
            }
            ret += "2";
        }
        // The atoms are labelled 1 to 1+left+right in the order they are written.
        ret += " |$";
        for (i = 1; i <= 1 + leftSide + rightSide; ++i) {
            if (i > 1) {
                ret += ";";
            }
            ret += i;
        }
        ret = ret + "$|";
        return ret;
    }
	
	private String getComplexRing(LocantList locants, String s1, String s2) {
		IntVector spInds = new IntVector();
		// This may fill in missing bridge start positions in the caller's list before building.
		fixMissingExponents(locants);
		String ret;
		if (s2 != null) {
			ret = build(locants, s1, s2, spInds);
		} else {
			ret = build(locants, s1, spInds);
		}
		// Labels are the positions that the RingUtil calls collected in spInds.
		ret += " |$";
		for (int i = 0; i < spInds.size(); ++i) {
			if (i > 0) {
				ret += ";";
			}
			ret += spInds.get(i);
		}
		ret = ret + "$|";
		return ret;
	}
	
	private String build(LocantList locants, String s1, IntVector spInds) {
		StringBuffer sb = new StringBuffer();
		int lastPos = 0;
		int lastPar = 0;
		int branchCnt = 0;
		for (int i = 0; i < locants.size(); ++i) {
			RingNumber rn = (RingNumber) locants.getLocant(i);
			// A ring number with no first value adds value+1 atoms and continues the numbering.
			// One with a first value adds a bridge from that earlier position, which moves the
			// numbering on by its value.
			if (rn.getFirst() == 0) {
				realign(sb, lastPos);
				for (int x = 0; x <= rn.getValue(); ++x) {
					RingUtil.appendAtom(sb, spInds, s1, ++lastPos);
				}
				lastPar = lastPos;
			} else {
				int fr = rn.getFirst();
				int to = rn.getValue();
				RingUtil.appendBridge(sb, spInds, lastPar, fr, to, ++branchCnt, s1, ++lastPos);
				lastPos += rn.getValue() - 1;
				lastPar = ((RingNumber)locants.getLocant(i)).getFirst();
			}
		}
		RingUtil.appendBridge(sb, spInds, 1, locants.getLocant(0).getValue() + 1, 0, ++branchCnt, s1, 0);
		return sb.toString();
	}
	
	private String build(LocantList locants, String s1, String s2, IntVector spInds) {
		StringBuffer sb = new StringBuffer();
		int lastPos = 0;
		int lastPar = 0;
		int branchCnt = 0;
		int aCnt = 0;
		String[] symbols = {s2, s1};
		for (int i = 0; i < locants.size(); ++i) {
			RingNumber rn = (RingNumber) locants.getLocant(i);
			if (rn.getFirst() == 0) {
				realign(sb, lastPos);
				for (int x = 0; x <= rn.getValue(); ++x) {
					RingUtil.appendAtom(sb, spInds, symbols[aCnt++ % 2], ++lastPos);
				}
				lastPar = lastPos;
			} else {
				int fr = rn.getFirst();
				int to = rn.getValue();
				RingUtil.appendBridge(sb, spInds, lastPar, fr, to, ++branchCnt, symbols, aCnt % 2, ++lastPos);
				lastPos += rn.getValue() - 1;
				lastPar = ((RingNumber)locants.getLocant(i)).getFirst();
			}
		}
		String temp = sb.substring(0, locants.getLocant(0).getValue() + 1);
		// mod is 1 when s2 occurs before s1 within the first value+1 characters, and it is passed
		// to the closing bridge.
		int mod = (temp.indexOf(s1) > temp.indexOf(s2)) ? 1 : 0;
		RingUtil.appendBridge(sb, spInds, 1, locants.getLocant(0).getValue() + 1, 0, ++branchCnt, symbols, 0, mod);
		return sb.toString();
	}
	
	private void realign(StringBuffer sb, int lastLastPar) {
		// Wraps everything after the position found for lastLastPar in parentheses, but only when
		// that position lies strictly inside the buffer.
		int ind = UtilLegacy.getLastIndexOfElement(sb.toString(), lastLastPar);
		if (ind < sb.length() - 1 && ind > 0) {
			sb.insert(ind + 1, '(').append(')');
		}
	}
	
	private void fixMissingExponents(LocantList locants) {
		// Only a four-locant list whose third entry has no first value is changed. The third
		// entry's first becomes v0+v1+2 and the fourth's becomes v0+1; for example, values 2 and 2
		// give 6 and 3.
		if (locants.size() != 4) {
			return;
		}
		RingNumber r3 = (RingNumber) locants.getLocant(2);
		if (r3.getFirst() > 0) {
			return;
		}
		RingNumber r = (RingNumber) locants.getLocant(0);
		RingNumber r2 = (RingNumber) locants.getLocant(1);
		RingNumber r4 = (RingNumber) locants.getLocant(3);
		r3.setFirst(r.getValue() + r2.getValue() + 2);
		r4.setFirst(r.getValue() + 1);
		return;
	}
	
	public Str cloneMe() {
		return clone();
	}
}
