/*
 * Builds an unbranched chain, either of one repeated hetero atom or of two hetero atoms that
 * alternate. Atoms are numbered from 1 along the chain. The multiplier sets the length, and the
 * name and printed value record the atoms and the multiplier.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class HeteroChainStr extends Str {
	final HeteroAtomStr atom;
	final HeteroAtomStr atom2;
	final int mul;
	
	public HeteroChainStr(HeteroAtomStr atom, int mul) {
		this (atom, null, mul);
	}
	
	public HeteroChainStr(HeteroAtomStr atom, HeteroAtomStr atom2, int mul) {
		this.name = "HeteroChain " + atom;
		if (atom2 != null)
			this.name = this.name + "-" + atom2;
		this.name = this.name + " \u00d7" + mul;
		this.atom = atom;
		this.atom2 = atom2;
		this.mul = mul;
	}
	
	public boolean hasBoth() {
		return (this.atom2 != null);
	}
	
	public int getMultiplicity() {
		return this.mul;
	}
	
	protected String printValue() {
		String second = (this.atom2 == null) ? "" : (" " + this.atom2);
		return "\"" + this.atom + second + " " + this.mul + '"';
	}
	
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}
	
	public Str cloneMe() {
		return clone();
	}
	
	public Molecule createParentMolecule() {
		Molecule mol = Util.newMolecule();
		MolAtom prev = null;
		int count = 1;
		// With one atom type, mul atoms are bonded in a row; for example, mul 3 gives atoms 1-2-3,
		// and mul 0 gives an empty molecule.
		if (this.atom2 == null) {
			int i = this.mul;
			while (--i >= 0) {
				MolAtom a = new MolAtom(this.atom.getAtno());
				setLocant(a, Integer.toString(count++));
				mol.add(a);
				if (prev != null)
					mol.add(new MolBond(prev, a));
				prev = a;
			}
		} else {
			MolAtom a2 = new MolAtom(this.atom2.getAtno());
			mol.add(a2);
			setLocant(a2, Integer.toString(count++));
			prev = a2;
			int i = this.mul;
			while (--i > 0) {
				MolAtom a = new MolAtom(this.atom.getAtno());
				mol.add(a);
				setLocant(a, Integer.toString(count++));
				if (prev != null)
					mol.add(new MolBond(prev, a));
				a2 = new MolAtom(this.atom2.getAtno());
				mol.add(a2);
				setLocant(a2, Integer.toString(count++));
				mol.add(new MolBond(a, a2));
				prev = a2;
			}
		}
		return mol;
	}
	
	public int getAtom() {
		return this.atom.getAtno();
	}
	
	public int getAtom2() {
		// -1 marks a chain that has only one atom type.
		return (this.atom2 == null) ? -1 : this.atom2.getAtno();
	}
}
