/*
 * Holds one hetero-atom prefix as an atomic number. It is made either by cloning an existing
 * hetero-atom token or by looking up its value as an element symbol, and other builders read the
 * atomic number or symbol from it.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class HeteroAtomStr extends Str {
	int atno;
	
	public static HeteroAtomStr create(Token head) {
		if (head instanceof HeteroAtomStr)
			return ((HeteroAtomStr)head).cloneMe();
		return create(head.getName(), head.getValue());
	}
	
	public static HeteroAtomStr create(String name, String value) {
		return new HeteroAtomStr(name, computeAtno(value));
	}
	
	public static int computeAtno(String value) {
		// For a bracketed value, the two characters after "[" are used as the symbol; for example,
		// "[Si" yields "Si".
		if (value.startsWith("["))
			return PeriodicSystem.getAtomicNumber(value.substring(1, 3));
		return PeriodicSystem.getAtomicNumber(value);
	}
	
	public HeteroAtomStr(String name, int atno) {
		super(name);
		this.atno = atno;
	}
	
	public boolean isMonoAtomic() {
		return true;
	}
	
	protected String printValue() {
		return this.getValue();
	}
	
	public HeteroAtomStr cloneMe() {
		return (HeteroAtomStr) this.clone();
	}
	
	public int getRadicalMultiplicity() {
		return 0;
	}
	
	public int getAtno() {
		return this.atno;
	}

	public String getSymbol() {
		return PeriodicSystem.getSymbol(this.atno);
	}
	
	protected MolAtom[] getConnectionPointInParent(Str parent) {
		// For thia, selena and tellura, the connection point is the first parent atom that is an
		// oxygen with exactly two bonds; all other prefixes get null.
		if (is("thia") || is("selena") || is("tellura")) {
			for (MolAtom a : parent.parentAtoms()) {
				if (a.getAtno() == 8 && a.getBondCount() == 2)
					return new MolAtom[] {a};
			}
			return null;
		}
		return null;
	}
	
	public Molecule createParentMolecule() {
		throw new RuntimeException("Should not happen");
	}
	
	public MolAtom getAtomInCore(Locant l) {
		return null;
	}
}
