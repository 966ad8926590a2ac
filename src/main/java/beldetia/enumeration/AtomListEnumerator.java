package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Enumerates atom lists. An atom labeled with atno=128 and a list, e.g. {O,S}, is enumerated into two variations,
 * one with oxygen another with sulphur. This object must be initialized with the source molecule. 
 * The output molecules get an enumeration code attached when it is needed.
 */
public class AtomListEnumerator extends MolEnumerator {

    /**
     * Finds the first marked atom with atno=128 in the molecule.
     * 
     * @param m molecule to search in.
     * @return the index of the first such atom or -1 if none found.
     */
    private static int findAtomListNode(Molecule m) {
        // Only the first marked list atom is enumerated here; any further list atoms stay
        // untouched in the output and are left for other enumerators or later passes.
        int count = m.getAtomCount();
        for (int i = 0; i < count; ++i) {
            MolAtom a = m.getAtom(i);
            if (isMarkedAtom(a) && a.getAtno() == 128) {
                return i;
            }
        }
        return -1;
    }

    private Molecule mol = null;
    private int listNode = -1;
    private int listIndex = -1;
    private int[] listAtnos = null;

    /**
     * Creates an empty object.
     * @see #setMol
     */
    public AtomListEnumerator() {
    }

    /**
     * Creates an enumerator and initializes with the given molecule.
     * @param m source molecule, not null
     */
    public AtomListEnumerator(Molecule m) {
        setMol(m);
    }

    /**
     * Sets the initial molecule and restarts the enumeration.
     * @param m the new molecule, not null
     */
    @Override
    public void setMol(Molecule m) {
        // The molecule is stored before init() because init() reads it; passing null fails inside
        // findAtomListNode.
        this.mol = m;
        init();
    }
    
    /**
     * Clones the molecule enumerator object.
     * 
     * @return new enumeration object
     */
    @Override
    public Object clone() {
        // The copy shares the same list array and weight array, so neither may be modified in
        // place after cloning.
        AtomListEnumerator c = (AtomListEnumerator)super.clone();
        
        // The source molecule, the list node, the current index and the atom list are shared.
        
        c.mol = mol;
        c.listNode = listNode;
        c.listIndex = listIndex;
        c.listAtnos = listAtnos;
        
        // the random branch weights are shared as well
        c.randomPossibilities = randomPossibilities;
        return c;
    }    
    
    private void init() {
        // When no list atom is found, the fields are reset, so a later setMol on a molecule
        // without a list does not keep the previous list.
        this.listNode = findAtomListNode(mol);
        if (listNode != -1) {
            listAtnos = mol.getAtom(listNode).getList();
            listIndex = 0;
            
            // equal weight for every branch in random mode
            this.randomPossibilities = new double[getBranchCount()];
            Arrays.fill(randomPossibilities, 1.0);
        } else {
            // mark as empty
            listAtnos = null;
            listIndex = -1;
            this.randomPossibilities = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasMoreElements0() {
        // The listNode check short-circuits before listAtnos is read, so a molecule without a list
        // reports no elements instead of throwing.
        boolean hasMoreElements = (listNode != -1) && listIndex < listAtnos.length;
        
        // In random mode, stop once the requested number of enumerates has been generated.
        if (this.random && this.numOfEnums - this.numOfGeneratedEnumerates <= 0) {
            hasMoreElements = false;
        }
        
        return hasMoreElements;
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    protected Molecule nextElement0(boolean isGA) {
        assert isGA == this.random;
        if (hasMoreElements0()) {
            return generateOutMol(isGA);    
        } else {
            return null;
        }
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected int getBranchIndex() {
        return this.listIndex;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected int getBranchCount() {
        // Throws if no list atom was found, because listAtnos is then null; callers must check
        // first.
        return listAtnos.length;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected int getRandomBranchIndex() {
        return this.randomGenerator.generate(randomPossibilities);        
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected int incrementAndGetBranchIndex() {
        return ++this.listIndex;
    }
    
    private Molecule generateOutMol(boolean isGA) {
        // Each output is a fresh clone, so the source molecule is never changed by enumeration.
        Molecule outMolecule = mol.cloneMolecule();
        // Valence checking is switched off because the substituted element may not fit the
        // neighbours' bonding.
        outMolecule.setValenceCheckEnabled(false);
        int listIndex;
        if (isGA) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();    
            }            
            listIndex = getIndexOfBranchToEnumerateFrom();
        } else {
            // The post-increment uses the current position and then advances the cursor. The
            // random path leaves the cursor alone.
            listIndex = this.listIndex++;
        }
        
        outMolecule.getAtom(listNode).setAtno(listAtnos[listIndex]);
        
        if (getEnumCodeNeeded()) {
            // The label is the list atom's EnumIndex plus 1, then the 1-based list position.
            // EnumIndex 2 with the second list entry gives "A3:2".
            addMarkushCodeToMolecule(outMolecule, "A" + (mol.getAtom(listNode).getQPropAsInt("EnumIndex") + 1) + ":" + (listIndex + 1));
        }
        return outMolecule;
    }
}
