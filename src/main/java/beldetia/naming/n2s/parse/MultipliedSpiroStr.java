/*
 * Builds a spiro compound from several copies of one component structure. The constructor makes
 * structureCount clones of the component. createParentMolecule fuses the copies into one molecule
 * and merges the atoms that the locants name, so the copies end up sharing spiro atoms. Every
 * merge passes through createConnection, which a subclass can override.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MultipliedSpiroStr extends SpiroStr {
	
	protected Str structure;
	protected LocantList locants;
	
	public MultipliedSpiroStr(Str structure, int structureCount, LocantList locants) {
		this.name = "spiro";
		this.structure = structure;
		this.structure.setParent(this);
		this.locants = locants;
		this.structures = new ArrayList<Str>();
		for (int i = 0; i < structureCount; ++i) {
			this.structures.add(structure.cloneMe());
		}
	}
	
	public Molecule createParentMolecule() {
		Molecule ret = Util.newMolecule();
		setMol(ret);
		// Simple locant lists fuse one copy per locant and merge all named atoms into one spiro atom.
		// Complex locant lists fuse copies up to the highest parent index and join each locant pair. Any
		// other type throws.
		if (this.locants.getType() == LocantList.SIMPLE_LOCANTS) {
               for (int i = 0; i < this.locants.size(); ++i) {
                   ret.fuse(this.structures.get(i).getMolPublic());
               }
               connectWithSimpleLocant(ret);
           }
           else if (this.locants.getType() == LocantList.COMPLEX_LOCANTS) {
               // getMaxParent gives the highest copy index the locants refer to; for example, 2
               // means copies 0 to 2 are fused.
               final int maxIndex = RingUtil.getMaxParent(this.locants);
               for (int i = 0; i < maxIndex + 1; ++i) {
                   ret.fuse(this.structures.get(i).getMolPublic());
               }
               connectWithComplexLocant(ret);
           }
           else {
               throw new NameImportException("Invalid numbering: " + this.locants);
           }
           return ret;
       }
	
	protected void connectWithComplexLocant(final Molecule ret) {
        for (int i = 0; i < this.locants.size(); ++i) {
            // Each complex locant names two atoms, and the two are merged into one spiro atom.
            final SimpleLocant s1 = ((ComplexLocant)this.locants.getLocant(i)).getFirstLocant();
            final SimpleLocant s2 = ((ComplexLocant)this.locants.getLocant(i)).getSecondLocant();
            final MolAtom a1 = this.getAtom(s1);
            final MolAtom a2 = this.getAtom(s2);
            this.createConnection(ret, a1, a2);
        }
    }
	
	protected void connectWithSimpleLocant(final Molecule ret) {
        final SimpleLocant sl = (SimpleLocant)this.locants.getLocant(0);
        // The first locant's atom is looked up in the copy given by its parent index, with primes
        // removed, and the later locants are merged with it.
        MolAtom a0 = this.structures.get(sl.getParent()).getAtom(this.noPrimes(sl));
        for (int i = 1; i < this.locants.size(); ++i) {
            final MolAtom atom = this.getAtom((SimpleLocant)this.locants.getLocant(i));
            this.createConnection(ret, a0, atom);
            // a0 was merged away, so keep connecting to the surviving atom
            if (!ret.contains(a0)) {
                a0 = atom;
            }
        }
    }
	
	protected void createConnection(Molecule ret, final MolAtom a0, final MolAtom atom) {
		// The locant's atom is passed first; the caller checks afterwards whether a0 is still in
		// the molecule.
		this.mergeAtoms(atom, a0);
	}
	
	public Str cloneMe() {
		return this.clone();
	}
}
