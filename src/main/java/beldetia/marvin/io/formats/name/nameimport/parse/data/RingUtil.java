/*
 * Builds ring-system SMILES strings atom by atom and keeps a parallel record of atom numbers,
 * either as a semicolon-terminated string or an IntVector, so that a bridge can later be placed
 * after a given numbered atom. Each appendBridge variant finds the first and last atoms in that
 * record. It places a ring-closure label after the last atom and a parenthesised branch, or a bare
 * label, after the first. It then splices the new atom numbers into the record at the matching
 * spot. dictFormatToSmiles separately rewrites locant-labelled bracket atoms into plain SMILES
 * plus a block of atom values, and createSpiroConnection merges one molecule atom into another.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helper methods for building ring systems as SMILES strings
 * and for joining spiro atoms.
 */
public class RingUtil {
	
	/** In StringBuffer representations. 
	 * Appends atom with the symbol+atomnumber. */
	protected static void appendAtom(StringBuffer sb, StringBuffer mapping, String symbol, int atomno) {
		sb.append(symbol);
		// Each string-record entry ends with ';', which getIndexInString and insertString rely on
		// to count entries.
		mapping.append(Integer.toString(atomno)+";");
	}
	/** In IntVector representations. 
	 * Appends atom with the symbol+atomnumber. */
	protected static void appendAtom(StringBuffer sb, IntVector mapping, String symbol, int atomno) {
		sb.append(symbol);
		mapping.add(atomno);
	}
	
	/** In StringBuffer representations. */
	protected static void appendBridge(StringBuffer result, StringBuffer mapping, int first, int last, int bridgeLen, int bridgeNumber, String symbol, int atomno) {
		int firstInd = getIndexInString(result.toString(), mapping.toString(), first);
		int lastInd = getIndexInString(result.toString(), mapping.toString(), last);
		// SMILES needs a '%' prefix on two-digit ring closures, so 12 gives "%12" and 3 gives "3".
		final String t = (bridgeNumber>9) ? "%"+bridgeNumber : ""+bridgeNumber;
		StringBuffer bridgeString = new StringBuffer();
		StringBuffer numbering = new StringBuffer();
		// With length zero, the two atoms are joined by the label alone; otherwise, for example,
		// length 2, symbol "C" and number 1 give "(CC1)" with new atom numbers atomno and
		// atomno+1.
		if  (bridgeLen==0) bridgeString = new StringBuffer(t);
		else {
			bridgeString = new StringBuffer("(");
			for(int i=0; i<bridgeLen; i++) appendAtom(bridgeString, numbering, symbol, atomno++);
			bridgeString.append(t).append(')');
		}
		// Both positions come from the record before any change; the label goes in first because
		// the branch adds atoms, which would shift the position of a last atom that lies after the
		// first.
		insertString(result, new StringBuffer(t), lastInd);
		insertString(result, bridgeString, firstInd);
		// The new numbers go right after the first atom's entry, matching where the branch atoms
		// appear in the SMILES.
		insertString(mapping, numbering, firstInd);
	}
	/** In IntVector representations. */
	protected static void appendBridge(StringBuffer result, IntVector mapping, int first, int last, int bridgeLen, int bridgeNumber, String symbol, int atomno) {
		int firstInd = getIndexInString(result.toString(), mapping, first);
		int lastInd = getIndexInString(result.toString(), mapping, last);
		final String t = (bridgeNumber>9) ? "%"+bridgeNumber : ""+bridgeNumber;
		StringBuffer bridgeString = new StringBuffer();
		IntVector numbering = new IntVector();
		if  (bridgeLen==0) bridgeString = new StringBuffer(t);
		else {
			bridgeString = new StringBuffer("(");
			for(int i=0; i<bridgeLen; i++) appendAtom(bridgeString, numbering, symbol, atomno++);
			bridgeString.append(t).append(')');
		}
		insertString(result, new StringBuffer(t), lastInd);
		insertString(result, bridgeString, firstInd);
		// Same splice as the string form, done with positional inserts into the vector.
		insertAtomNumbering(mapping, numbering, firstInd);
	}
	
	/** In StringBuffer representations. 
	 * Appends bridge with alternating symbols and atomnumbering atomno. */
	protected static void appendBridge(StringBuffer result, StringBuffer mapping, int first, int last, int bridgeLen, int bridgeNumber, String[] symbols, int atomno, int atomInd) {
		int firstInd = getIndexInString(result.toString(), mapping.toString(), first);
		int lastInd = getIndexInString(result.toString(), mapping.toString(), last);
		final String t = (bridgeNumber>9) ? "%"+bridgeNumber : ""+bridgeNumber;
		StringBuffer bridgeString = new StringBuffer();
		StringBuffer numbering = new StringBuffer();
		if  (bridgeLen==0) bridgeString = new StringBuffer(t);
		else {
			bridgeString = new StringBuffer("(");
			// atomInd % 2 alternates from the parity of atomInd: atomInd 1 with length 3 gives
			// symbols[1], symbols[0], symbols[1], so at least two symbols are needed.
			for(int i=0; i<bridgeLen; i++) appendAtom(bridgeString, numbering, symbols[atomInd++ % 2], atomno++);
			bridgeString.append(t).append(')');
		}
		insertString(result, new StringBuffer(t), lastInd);
		insertString(result, bridgeString, firstInd);
		insertString(mapping, numbering, firstInd);
	}
	/** In IntVector representations. 
	 * Appends bridge with alternating symbols and atomnumbering atomno. */
	protected static void appendBridge(StringBuffer result, IntVector mapping, int first, int last, int bridgeLen, int bridgeNumber, String[] symbols, int atomno, int atomInd) {
		int firstInd = getIndexInString(result.toString(), mapping, first);
		int lastInd = getIndexInString(result.toString(), mapping, last);
		final String t = (bridgeNumber>9) ? "%"+bridgeNumber : ""+bridgeNumber;
		StringBuffer bridgeString = new StringBuffer();
		IntVector numbering = new IntVector();
		if  (bridgeLen==0) bridgeString = new StringBuffer(t);
		else {
			bridgeString = new StringBuffer("(");
			for(int i=0; i<bridgeLen; i++) appendAtom(bridgeString, numbering, symbols[atomInd++ % 2], atomno++);
			bridgeString.append(t).append(')');
		}
		insertString(result, new StringBuffer(t), lastInd);
		insertString(result, bridgeString, firstInd);
		insertAtomNumbering(mapping, numbering, firstInd);
	}
	
	private static int getIndexInString(String result, String mapping, int atomNo) {
		// Drops the first two characters before splitting, then returns the 1-based position among
		// the remaining entries, or -1 when the number is absent.
		String[] m = mapping.substring(2).split(";");
		for(int i=0; i<m.length; i++) {
			Integer val = new Integer(m[i]);
			if(val.intValue()==atomNo) return i+1;
		}
		return -1;
	}
	private static int getIndexInString(String result, IntVector mapping, int atomNo) {
		for(int i=0; i<mapping.size(); i++) {
			// The 1-based result counts entries up to and including the match, so
			// insertAtomNumbering places the new entries directly after it.
			if(mapping.get(i)==atomNo) return i+1;
		}
		return -1;
	}
	
	private static void insertAtomNumbering(IntVector mapping, IntVector bridge, int ind) {
		for(int i=0; i<bridge.size(); i++) {
			// Offsetting by i keeps the bridge numbers in their original order.
			mapping.add(ind + i, bridge.get(i));
		}
	}
	
	private static void insertString(StringBuffer sb, StringBuffer bridge, int ind) {
		int endInd = -1;
		// A buffer containing ';' is treated as a number record and gets the insertion after its
		// ind-th ';'; otherwise it is treated as SMILES, and the text is inserted at the end of
		// the ind-th element.
		if(sb.indexOf(";")>-1) {
			endInd = indexOf(sb, ';', ind) + 1;
		} else {
			endInd = Util.getLastIndexOfElement(sb.toString(), ind) + 1;
			// Steps back over trailing parentheses so the inserted text lands before them.
			while(endInd>0 && (sb.charAt(endInd-1)==')' || sb.charAt(endInd-1)=='(')) {
				endInd--;
			}
		}
		sb.insert(endInd, bridge);
	}
	
	private static int indexOf(StringBuffer sb, char ch, int ind) {
		// Counts occurrences from 1 and returns -1 if there are fewer than ind; for ind 0 it
		// returns 0 unless the first character is ch.
		int cnt = 0;
		for (int i=0; i<sb.length(); i++) {
			if(sb.charAt(i)==ch) cnt++;
			if(cnt==ind) return i;
		}
		return -1;
	}
	
	/** 
	 * Converts the dict obj format smiles representation to plain SMILES.
	 * @param smiles SMILES containing atom labels with locants
	 * @return plain SMILES with the locants as atom values
	 */
	public static String dictFormatToSmiles(String smiles) {
		int stereoStart = -1;
		// Input that already has a value block without "_R" is returned unchanged.
		if((stereoStart = smiles.indexOf("|$"))>-1 && smiles.indexOf("_R", stereoStart)<0) return smiles;
		String bondAndStereo = "";
		// The extension part is split off so only the atom part is tokenised, and it is reattached
		// afterwards.
		if ((stereoStart = smiles.indexOf(" |"))>-1) {
			bondAndStereo = smiles.substring(stereoStart);
			smiles = smiles.substring(0, stereoStart);
		}
		StringBuffer in = new StringBuffer(smiles);
		StringBuffer sb = new StringBuffer();
		StringBuffer atomCount = new StringBuffer(" |$");
		StringBuffer atom = null;
		while((atom=remFirstAtom(in))!=null) {
			StringBuffer c = new StringBuffer();
			final int cnt = convertAtomToSmiles(atom, c);
			sb.append(c);
			// A zero locant leaves an empty slot, so the values stay aligned with the atoms.
			if(cnt>0) atomCount.append(cnt);
			atomCount.append(";");
		}
		sb.append(bondAndStereo);
		atomCount.deleteCharAt(atomCount.length()-1);
		// The block is added only if more than " |$" remains; a single unlabelled atom adds
		// nothing.
		if(atomCount.length()>3) sb.append(atomCount).append("$|");
		return sb.toString();
	}
	
	private static StringBuffer remFirstAtom(StringBuffer in) {
		// Returning null ends the caller's loop.
		if(in.length()==0) return null;
		StringBuffer string = new StringBuffer();
		boolean oneUpper = false;
		for (int i=0; i<in.length(); i++) {
			// For "C(=O)[N:2]", successive calls return "C(=", then "O)", then "[N:2]".
			if(in.charAt(i) == '[') {
				if(oneUpper) {
					string.append(in.substring(0, i));
					in.delete(0, i);
				} else {
					int ind = in.indexOf("]");
					string.append(in.substring(0, ind+1));
					in.delete(0, ind+1);
				}
				return string;
			}
			// An uppercase letter, or a lowercase letter not following an uppercase one, starts an
			// atom, so "Cl" stays one atom while aromatic "c" starts a new one.
			if((Character.isUpperCase(in.charAt(i)) ||
				(Character.isLowerCase(in.charAt(i))) &&
						(i==0 ||
							!Character.isUpperCase(in.charAt(i-1))
						) 
				)) {
				if(!oneUpper) oneUpper = true;
				else {
					string.append(in.substring(0, i));
					in.delete(0, i);
					return string;
				}
			}
		}
		string.append(in);
		in.delete(0, in.length());
		return string;
	}
	
	private static int convertAtomToSmiles(StringBuffer atom, StringBuffer res) {
		final String[] organic = {"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};
		int locant=0;
		boolean found = false;
		char doubleOrTriple=' ';
		// "[=C:3]" becomes "=C" with locant from "3", while "[Si:2]" becomes "[Si]".
		if(atom.indexOf(":")>-1) {
			int start = atom.indexOf("[");
			int mid = atom.indexOf(":");
			int end = atom.indexOf("]");
			final String str = atom.substring(start+1, mid);
			String sym = str;
			if(sym.startsWith("=") || sym.startsWith("#")) {
				doubleOrTriple = sym.charAt(0);
				sym = sym.substring(1);
			}
			locant = Util.stringToLocant(atom.substring(mid+1, end)); 
			for(int i=0; i<organic.length; i++) {
				// The comparison ignores case, so aromatic forms such as "c" are also written
				// without brackets.
				if(sym.equalsIgnoreCase(organic[i])) {
					found=true;
					break;
				}
			}
			if(doubleOrTriple!=' ') sym = doubleOrTriple+sym;
			if (found) res.append(atom.substring(0, start)).append(sym).append(atom.substring(end+1, atom.length()));
			else res.append(atom.substring(0, start)).append("[").append(sym).append("]").append(atom.substring(end+1, atom.length()));
		} else res.append(atom);
		return locant;
	}
	
	/**
	 * Returns the largest parent over both locants of every entry, or 0 for an empty list; every
	 * entry must be a ComplexLocant.
	 */
	protected static int getMaxParent(LocantList lloc) {
		int max = 0;
		for(int j = 0; j<lloc.size(); j++) {
			ComplexLocant cloc = (ComplexLocant) lloc.getLocant(j);
			max = Math.max(cloc.getFirstLocant().getParent(), max);
			max = Math.max(cloc.getSecondLocant().getParent(), max);
		}
		return max;
	}
	
	protected static void createSpiroConnection(Molecule m, MolAtom atom, MolAtom added) {
		// Carbon (atomic number 6) in added leaves atom's own element in place.
		if(!Util.isAtom(added, 6)) atom.setAtno(added.getAtno());
		atom.setValenceProp(added.getValenceProp());
		atom.setCharge(added.getCharge());
		// Chirality is read first, while both atoms are still in the molecule.
		int st = m.getChirality(m.indexOf(atom));
		if (st==0) st = m.getChirality(m.indexOf(added));
		// Removing the direct bond keeps atom from appearing among added's neighbours in the loop.
		if(atom.getBondTo(added)!=null) m.removeBond(atom.getBondTo(added));
		for(int k=0; k<added.getBondCount(); k++) {
			MolAtom otherAtom = added.getBond(k).getOtherAtom(added);
			// Neighbours already bonded to atom are skipped, so no duplicate bonds are made.
			if(atom.getBondTo(otherAtom)==null) {
				Util.addBond(m, atom, otherAtom, added.getBond(k).getType());
			}
		}
		// Set before removeAtom, since removing added can shift atom indices.
		m.setChirality(m.indexOf(atom), st);
		m.removeAtom(added);
	}
}
