/*
 * Builds a single ring from a Hantzsch-Widman style name. create checks the hetero-atom prefixes
 * against the postfix and gets the ring size from the postfix, or for six-membered endings from
 * the last prefix's atom group. It gets aromaticity from the postfix ending and keeps any leading
 * locants. createParentMolecule then puts each hetero atom at its locant, fills the other
 * positions with carbon and closes the ring with aromatic or single bonds, with one double bond
 * for the exact "oline" ending. After building, generate gives the first atom one implicit
 * hydrogen when the ring has exactly two nitrogen hetero atoms and no hydro prefix was given.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class HantzschWidmanStr extends Str {
	private ArrayList<HeteroAtomStr> heteroAtoms;
	private int ringSize;
	private boolean aromatic;
	private boolean oline;
	
	public static HantzschWidmanStr create(LocantList locantsBefore, ArrayList<HeteroAtomStr> branches, String postfix) {
		int ringSize;
		Boolean aromatic;
		// Two prefixes, "imid" then "azo", with no postfix are taken as a five-membered aromatic
		// ring; any other input is rejected unless it has a postfix.
		if (branches.size() == 2 && ((Str)branches.get(0)).getName().equals("imid") && ((Str)branches.get(1)).getName().equals("azo") && postfix == null) {
			ringSize = 5;
			aromatic = true;
		} else {
			if (postfix == null)
				return null;
			// The "ane" ending is rejected unless every hetero atom is a chalcogen.
			if (UtilLegacy.isName(postfix, "ane")) {
				for (HeteroAtomStr branch : branches)
					if (!Chem.isChalcogen(branch.getAtno()))
						return null;
			}
			ringSize = getRingSize(postfix, branches.get(branches.size() - 1));
			if (ringSize == -1)
				return null;
			// isAromatic returns null for an ending it does not know, and that rejects the name.
			if ((aromatic = isAromatic(postfix)) == null)
				return null;
		}
		if (locantsBefore != null) {
			// The expanded list must hold exactly one locant per hetero atom; for example, three
			// locants for two prefixes returns null.
			locantsBefore = locantsBefore.expandOMP(branches.size());
			if (locantsBefore.size() != branches.size())
				return null;
		}
		HantzschWidmanStr hant = new HantzschWidmanStr(ringSize, branches, aromatic.booleanValue(), "oline".equals(postfix));
		if (locantsBefore != null)
			hant.locantsBefore = locantsBefore;
		return hant;
	}
	
	public boolean isCyclic() {
		return true;
	}
	
	public void generate() {
		super.generate();
		// This is skipped when hydro prefixes were given, so an explicit hydro position is not
		// overridden.
		if (this.hydros == null && isImidazole())
			getParentMol().getAtom(0).setImplicitHcount(1);
	}
	
	private boolean isImidazole() {
		if (this.heteroAtoms.size() != 2)
			return false;
		for (int i = 0; i < 2; i++) {
			if (this.heteroAtoms.get(i).getAtno() != 7)
				return false;
		}
		return true;
	}
	
	private int getDoubleBondPosition() {
		if (!this.oline)
			return -1;
		LocantList locantsBeforePlusOms = getLocantsBefore();
		// With no leading locants, the double bond defaults to position 2; only one locant, of
		// value 2 or 4, is accepted, and any other count or value throws.
		if (locantsBeforePlusOms == null)
			return 2;
		if (locantsBeforePlusOms.size() != 1)
			throw new RuntimeException("imidazoline");
		Locant locant = locantsBeforePlusOms.removeLocant(0);
		if (locant.getValue() == 2)
			return 2;
		if (locant.getValue() == 4)
			return 4;
		throw new RuntimeException("imidazoline");
	}
	
	public Molecule createParentMolecule() {
		// Leading locants that useLocantsForSuffixes claims are dropped, so they are not also read
		// as hetero-atom positions.
		if (this.locantsBefore != null && useLocantsForSuffixes(this.locantsBefore, true))
			this.locantsBefore = null;
		// When the counts match, the i-th locant goes to the i-th hetero atom in list order; for
		// example, "1,3" on two prefixes places them at positions 1 and 3. Otherwise default
		// positions are set only if the first hetero atom has none yet.
		if (this.locantsBefore != null && this.locantsBefore.size() == this.heteroAtoms.size()) {
			int i = 0;
			for (Locant locant : this.locantsBefore.getLocantsList()) {
				this.heteroAtoms.get(i++).setLocantInParent(locant);
			}
			this.locantsBefore = null;
		} else if (this.heteroAtoms.get(0).getLocantInParent() == null) {
			RevolutionParser.setLocants(this.heteroAtoms, null, this.ringSize);
		}
		int doubleBondPos = getDoubleBondPosition();
		if (doubleBondPos != -1)
			this.aromatic = false;
		// Bond order 4 is used for aromatic rings and 1 otherwise; an "oline" ring has already
		// been made non-aromatic above.
		int bondType = this.aromatic ? 4 : 1;
		String nitrogenId = "N";
		Molecule mol = Util.newMolecule();
		// Atom index i gets locant i+1; getHeteroAt returns the hetero atom placed at that
		// position, or null, which means carbon.
		for (int i = 0; i < this.ringSize; i++) {
			HeteroAtomStr w = getHeteroAt(i + 1);
			int atno = (w == null) ? 6 : w.getAtno();
			MolAtom a = new MolAtom(atno);
			if (w != null)
				w.getLocantInParent().getLocant(0).applyTo(a);
			addLocant(a, Integer.toString(i + 1));
			if (atno == 7) {
				// Nitrogens also get primed labels in ring order: N, N', N'' and so on.
				addLocant(a, nitrogenId);
				nitrogenId = nitrogenId + "'";
			}
			mol.add(a);
			if (i == 0)
				attachData(mol, a, "def", "hydro");
			int bt = bondType;
			// Position p puts the double bond between locants p and p+1; for example, 2 gives the
			// 2-3 bond. The ring-closing bond always keeps the plain ring bond type.
			if (doubleBondPos == i)
				bt = 2;
			if (i > 0)
				mol.add(new MolBond(mol.getAtom(i - 1), a, bt));
			if (i == this.ringSize - 1)
				mol.add(new MolBond(mol.getAtom(0), a, bondType));
		}
		// After the valence check sets implicit hydrogens, only the first ring atom that carries
		// any gets the default connection and radical labels.
		mol.valenceCheck();
		for (int i = 0; i < this.ringSize; i++) {
			MolAtom a = mol.getAtom(i);
			if (a.getImplicitHcount() > 0) {
				addLocant(a, "defCon");
				addLocant(a, "defaultRadical");
				break;
			}
		}

		return mol;
	}
	
	private HeteroAtomStr getHeteroAt(int index) {
		for (HeteroAtomStr h : this.heteroAtoms) {
			// Matches on the simple value of each hetero atom's parent locant; the first match
			// wins.
			if (h.getLocantInParent().getSimpleLocant().getValue() == index)
				return h;
		}
		return null;
	}
	
	private HantzschWidmanStr(int ringSize, ArrayList<HeteroAtomStr> heteroAtoms, boolean aromatic, boolean oline) {
		N2S.getState().structureMatches = true;
		this.name = "HW";
		this.ringSize = ringSize;
		this.aromatic = aromatic;
		this.oline = oline;
		this.heteroAtoms = heteroAtoms;
	}
	
	public Str cloneMe() {
		return clone();
	}
	
	private static int getRingSize(String postfix, HeteroAtomStr branch) {
		if (postfix.startsWith("ir"))
			return 3;
		if (postfix.startsWith("et"))
			return 4;
		if (postfix.startsWith("ol"))
			return 5;
		if (postfix.startsWith("ep"))
			return 7;
		if (postfix.startsWith("oc"))
			return 8;
		if (postfix.startsWith("on"))
			return 9;
		if (postfix.startsWith("ec"))
			return 10;
		// Six-membered endings depend on the last hetero atom's group: "ane" needs Group6A,
		// "inine" needs Group6C, "inane" needs 6B or 6C, and "ine" needs 6A, 6B or a phosphor
		// prefix. Anything else gives -1.
		int atno = branch.getAtno();
		if (UtilLegacy.isName(postfix, "ane")) {
			if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6A)
				return -1;
			return 6;
		} else {
			if (UtilLegacy.isName(postfix, "inine")) {
				if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6C)
					return -1;
				return 6;
			}
			if (UtilLegacy.isName(postfix, "inane")) {
				Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
				if (group != Chem.HantzschWidmanGroup.Group6B && group != Chem.HantzschWidmanGroup.Group6C)
					return -1;
				return 6;
			}
			if (UtilLegacy.isName(postfix, "ine")) {
				Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
				if (group != Chem.HantzschWidmanGroup.Group6A && group != Chem.HantzschWidmanGroup.Group6B && !branch.is("phosphor"))
					return -1;
				return 6;
			}
		}
		return -1;
	}
	
	private static Boolean isAromatic(String postfix) {
		// Saturated endings are tested first, because "idine" would otherwise match the aromatic
		// "ine" test.
		if (postfix.endsWith("ane") || postfix.endsWith("an") || postfix.endsWith("idine") || postfix.endsWith("idin"))
			return Boolean.FALSE;
		if (postfix.endsWith("ine") || postfix.endsWith("in") || UtilLegacy.isName(postfix, "irene") || UtilLegacy.isName(postfix, "ete") || UtilLegacy.isName(postfix, "ole"))
			return Boolean.TRUE;
		if ("olid".equals(postfix))
			return Boolean.FALSE;
		return null;
	}
	
	public void addDefaultLocantsFrom(Molecule origMol, boolean overwrite) {
		// Default locants are copied only when overwriting is requested; otherwise the call does
		// nothing.
		if (overwrite)
			super.addDefaultLocantsFrom(origMol, true);
	}
	
	public boolean hasLocant(Locant locant) {
		int value = locant.getSimpleValue();
		// Any locant from 1 to the ring size counts as present without asking the parent class.
		if (value >= 1 && value <= this.ringSize)
			return true;
		return super.hasLocant(locant);
	}
}
