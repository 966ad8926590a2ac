package beldetia.enumeration;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Designed for the enumeration of bond lists. One
 * molecule is generated for every different bond type in the
 * list. The molecule needs to be set for initialization; and can be
 * changed afterwards. 
 */
public class BondListEnumerator extends MolEnumerator
{
    static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;

    Molecule mol = null;
    int listBond = -1;
    int typeIndex = -1;
    int[] bondTypes = null;

    /**
     * Finds the bondlist in the molecule
     */    
    int findBondList(Molecule p_mol) {
        // Returns the first bond whose two ends are both marked and which is a query bond; later
        // such bonds are not enumerated.
        int bcnt = p_mol.getBondCount();
        
        for(int i=0; i<bcnt; i++){
            MolBond bond = p_mol.getBond(i);
            // both atoms must be marked and the bond must be a query bond
            if (isMarkedAtom(bond.getAtom1()) 
                    && isMarkedAtom(bond.getAtom2()) 
                    && bond.isQuery()) {
                return i;
            }
        }
        return -1;
    }

    public BondListEnumerator(){        
    }

    public BondListEnumerator(Molecule m) {
        setMol(m);
    }

    @Override
    public void setMol(Molecule m){
        this.mol = m;
        // The molecule is set before init() because init() searches it; a null molecule fails in
        // findBondList.
        init();
    }
    
    /**
     * Clones the molecule enumerator object.
     * 
     * @return new enumeration object
     */
    @Override
    public Object clone() {
        // The clone shares the bond type array and the weight array with this object, so neither
        // may be changed in place.
        BondListEnumerator c = (BondListEnumerator)super.clone();
        
        // The source molecule, the list bond, the current index and the bond types are shared.
        
        c.mol = mol;
        c.listBond = listBond;
        c.typeIndex = typeIndex;
        c.bondTypes = bondTypes;
        
        // the random branch weights are shared as well
        c.randomPossibilities = randomPossibilities;
        return c;
    } 
    
    /**
     * Initializes the struct
     */    
    void init() {
        this.listBond = findBondList(mol);
        if(listBond != -1){
            // The row of BOND_TYPES chosen by the bond's current type gives the concrete types to
            // produce.
            bondTypes = getBondTypes(mol.getBond(listBond));
            typeIndex = 0;
            
            // equal weight for every branch in random mode
            this.randomPossibilities = new double[getBranchCount()];
            Arrays.fill(randomPossibilities, 1.0);
        }
        else {
            bondTypes = null;
            typeIndex = -1;
            this.randomPossibilities = null;
        }
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    protected int getBranchIndex() {
        return this.typeIndex;
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected int getBranchCount() {
        // Only valid when a list bond was found; otherwise bondTypes is null.
        return bondTypes.length;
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
        return ++this.typeIndex;
    }
   
    /**
     * {@inheritDoc}
     */    
    @Override
    protected boolean hasMoreElements0() {
        // The listBond test must come first; it guards against the null bondTypes of a molecule
        // without a query bond.
        boolean hasMoreElements = ((listBond != -1) && typeIndex < bondTypes.length);
        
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
        if (hasMoreElements0()) {
            return generateOutMol(isGA);    
        } else {
            return null;
        }
    }

    Molecule generateOutMol(boolean isGA) {
        Molecule out = mol.cloneMolecule();
        // Valence checking is off because a substituted bond order can exceed the atoms' valence.
        out.setValenceCheckEnabled(false);
        int curBond;
        if (isGA) {
            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();    
            }            
            curBond = getIndexOfBranchToEnumerateFrom();
        } else {
            // In sequential mode this both picks the current type and advances the cursor for the
            // next call.
            curBond = typeIndex++;
        }
        
        out.getBond(listBond).setType(bondTypes[curBond]);
        if (getEnumCodeNeeded()) {
            MolBond b = mol.getBond(listBond);
            // The label is built from the end atoms' EnumIndex plus 1 and the 1-based type
            // position. Indices 0 and 3 with the first type give "B1-4:1".
            String label = "B"+(b.getAtom1().getQPropAsInt("EnumIndex")+1)+
                       "-"+(b.getAtom2().getQPropAsInt("EnumIndex")+1)+":"+
                       (curBond+1);
            addMarkushCodeToMolecule(out, label);
        }
        
        return out;
    }

    /* the possible bond types are looked up by the bond's type */
    int[] getBondTypes(MolBond b){
        // An out-of-range bond type value throws ArrayIndexOutOfBoundsException.
        return BOND_TYPES[b.getType()];
    }
}
