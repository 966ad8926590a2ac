/*
 * Copies chosen atoms and bonds of a source molecule into a new molecule on demand, cloning each
 * source atom once and reusing that clone afterwards. addBond, addRing and getNewIndex all reach
 * atoms through add, which fills atoms (source index to clone) and atomIndexMap. A static weak map
 * links each clone to the first original it came from, even through clones of clones. The static
 * helpers use that map to match atoms across molecules, while indexOf and the debugPrint methods
 * report positions in globalMolecule, which has to be set first.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.WeakHashMap;

/**
 * Builds a molecule containing a set of atoms.
 */

public class SubmoleculeBuilder {

    Molecule source;
    private Molecule to = new Molecule();
   
	/**
	 * Entry k is the source index of the k-th atom cloned.
	 */
	IntVector atomIndexMap = new IntVector();
    MolAtom[] atoms;

    /**
     * Stored in pairs: the inner atom followed by the outer atom
     */
    MolAtom[] attachPoints;

    int attachPointIndex;

    // maps cloned atoms to the atoms they were originally cloned from
    private static WeakHashMap originalAtoms = new WeakHashMap();
    
    public static Molecule globalMolecule = null;
    
    /**
     * Initializer
     * @param source the source molecule
     */
    SubmoleculeBuilder(final Molecule source) {
        this.source = source;
        atoms = new MolAtom[source.getAtomCount()];
        // Holds up to one inner/outer pair per source atom.
        attachPoints = new MolAtom[source.getAtomCount() * 2];
    }
    
    Molecule getMolecule() {
        return to;
    }

    void addAttachPoint(MolAtom innerAtom, MolAtom outerAtom) {
        attachPoints[attachPointIndex++] = innerAtom;
        attachPoints[attachPointIndex++] = outerAtom;
    }

    void addBond(int atom1Index, int atom2Index) {
        addBond(source.getAtom(atom1Index),
                source.getAtom(atom2Index));
    }

    /**
     * Adds a bond between two atoms of the full molecule
     * The two atoms must be different of course.
     * @param atom1 an atom of the full molecule
     * @param atom2 an atom of the full molecule
     */
    void addBond(final MolAtom atom1, final MolAtom atom2) {
        // The two atoms must already be bonded in the source, because the copy takes that bond's
        // flags. A bond already present between the two clones is not added again.
        final MolBond bondInFull = atom1.getBondTo(atom2);
        final MolAtom atomInSubMol1 = add(atom1);
        final MolAtom atomInSubMol2 = add(atom2);
        if (atomInSubMol1.getBondTo(atomInSubMol2) == null) {
            MolBond bondInSubMol = new MolBond(atomInSubMol1, atomInSubMol2, bondInFull.getFlags());
            to.add(bondInSubMol);
        }
    }

    void addRing(final int[] ring) {
        for (int i = 1; i < ring.length; ++i) {
            addBond(ring[i - 1], ring[i]);
        }
        // Closes the ring; e.g. {3, 7, 9} gives bonds 3-7, 7-9 and 9-3.
        addBond(ring[ring.length - 1], ring[0]);
    }

    MolAtom add(MolAtom atom1) {
        final int idx1 = source.indexOf(atom1);
        if (atoms[idx1] == null) {
            final MolAtom atom2 = (MolAtom)atom1.clone();
            atoms[idx1] = atom2;

            //to handle crossing s-groups
            if (atom2 instanceof SgroupAtom) {
                final SgroupAtom sgAtom = (SgroupAtom)atom2;
                sgAtom.getSgroup().getAtom(0).setAttach(3);
                sgAtom.getSgroup().getAtom(1).setAttach(3);
            }
            to.add(atom2);
            atomIndexMap.add(idx1);
            // Mapping through originalAtom(atom1) stores the root original, so a clone of a clone
            // still points back to the first atom.
            originalAtoms.put(atom2, originalAtom(atom1));
        }
        return atoms[idx1];
    }

    int getNewIndex(int oldIdx) {
        // An atom not yet copied is cloned and added before its index in the new molecule is
        // looked up.
        return to.indexOf(add(source.getAtom(oldIdx)));
    }
    
    
    public static MolAtom originalAtom(final MolAtom filteredAtom) {
    	final Object res = originalAtoms.get(filteredAtom);
    	if (res == null) {
    		return filteredAtom;
    	} else {
    	    return (MolAtom)res;
    	}
    }
    
    public static MolAtom localAtom(final MolAtom globalAtom, final Molecule local) {
    	final MolAtom original = originalAtom(globalAtom);
    	int ai = local.getAtomCount();
        // Scans backwards and returns the first local atom with the same root original, or null if
        // none has it.
        while (--ai >= 0) {
            final MolAtom ai_atom = local.getAtom(ai);
            if (originalAtom(ai_atom) == original) {
                return ai_atom;
            }
        }
        return null;
    }
    
    public static void setParentAtom(final MolAtom atom, final MolAtom parentAtom) {
    	atom.setQProp("parentAtom", parentAtom);
    }
    
    static MolAtom getParentAtom(final MolAtom atom) {
    	final MolAtom parentAtom = (MolAtom)atom.getQProp("parentAtom");
    	// Falls back to the atom itself when no parentAtom property was set.
    	if (parentAtom != null) {
    	    return parentAtom;
    	}
    	return atom;
    }
    
    public static void setOriginalAtom(final MolAtom locallyClonedAtom, final MolAtom anyEquivalentAtom) {
    	originalAtoms.put(locallyClonedAtom, originalAtom(anyEquivalentAtom));
    }
    
    public static int indexOf(final MolAtom filteredAtom) {
    	// -2 means globalMolecule is unset. -3 arises only for a null atom, because originalAtom
    	// returns its argument when no mapping exists.
    	if (globalMolecule == null) {
    		return -2;
    	}
    	final MolAtom origAtom = originalAtom(filteredAtom);
    	if (origAtom == null) {
    	    return -3;
    	}
    	return globalMolecule.indexOf(origAtom);
    }

    static String debugPrint(Molecule mol, int[] indices) {
        IntVector indices2 = new IntVector();
        for (int i = 0; i < indices.length; ++i) {
            // Prints each atom's index in globalMolecule rather than its index in mol.
            indices2.add(indexOf(mol.getAtom(indices[i])));
        }
        return Util.print(indices2.toArray());
    }
    
    static String debugPrint(MolBond bond) {
        return indexOf(bond.getAtom1()) + "-" + indexOf(bond.getAtom2());
    }

}
