package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Structural group (S-group) of a molecule: a set of its atoms with a type
 * (superatom, repeating unit, data, ...), brackets, and parent and child
 * S-groups.
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Superatom (abbreviated group). */
    public static final int ST_SUPERATOM = 0;
    /** Multiple group. */
    public static final int ST_MULTIPLE = 1;
    /** Component. */
    public static final int ST_COMPONENT = 13;
    /** Multicenter group. */
    public static final int ST_MULTICENTER = 14;

    /** Expansion state: not expandable. */
    public static final int XSTATE_NONE = 0;
    /** Expansion state: expanded. */
    public static final int XSTATE_X = 1;
    /** Expansion state: contracted. */
    public static final int XSTATE_C = 2;
    /** Expansion state: expanded for export, though shown contracted. */
    public static final int XSTATE_XC = 3;

    /** The type of the group. */
    protected int sgroupType;
    /** The atoms of the group (and the bonds between them). */
    protected SelectionMolecule sgroupGraph = new SelectionMolecule();
    private Molecule parentMolecule;
    private Sgroup parentSgroup;
    private List<Sgroup> children = new ArrayList<Sgroup>();
    private ArrayList<MBracket> brackets = new ArrayList<MBracket>();
    private String subscript;
    private String superscript;
    private int connectivity = 0;
    private int subType;
    private int xState = XSTATE_NONE;
    private int chargeLocation;

    /**
     * Creates an empty group of a molecule. The group is not added to the molecule.
     * @param m the parent molecule
     * @param type the type
     */
    public Sgroup(Molecule m, int type) {
        parentMolecule = m;
        sgroupType = type;
    }

    /**
     * Copy constructor: the copy belongs to another molecule and holds the
     * atoms of that molecule at the indexes the original atoms have in theirs.
     * @param sg the group to copy
     * @param m the molecule of the copy
     * @param parent the parent group of the copy, or null
     * @param atomIndexMap maps the atom indexes of the original molecule to
     *        those of m, or null for the same indexes
     */
    protected Sgroup(Sgroup sg, Molecule m, Sgroup parent, int[] atomIndexMap) {
        // chargeLocation and the child groups are not taken over here.
        sgroupType = sg.sgroupType;
        parentMolecule = m;
        subscript = sg.subscript;
        superscript = sg.superscript;
        connectivity = sg.connectivity;
        subType = sg.subType;
        xState = sg.xState;
        if (parent != null) {
            // addChildSgroup also sets this group's parentSgroup.
            parent.addChildSgroup(this);
        }
        Molecule om = sg.parentMolecule;
        // Atoms are matched by index: the original atom's index in its molecule, mapped through
        // atomIndexMap if given, then looked up in m. Indexes that are -1, beyond the map or
        // beyond m's atom count are skipped, so the copy may hold fewer atoms. Example: index 4
        // with atomIndexMap[4] = 7 takes m.getAtom(7).
        if (om != null && m != null) {
            for (int i = 0; i < sg.getAtomCount(); ++i) {
                int ix = om.indexOf(sg.getAtom(i));
                if (ix >= 0 && atomIndexMap != null) {
                    ix = ix < atomIndexMap.length ? atomIndexMap[ix] : -1;
                }
                if (ix >= 0 && ix < m.getAtomCount()) {
                    sgroupGraph.add(m.getAtom(ix));
                }
            }
            // Bonds are added after all atoms, because a bond qualifies only once both its ends
            // are in the group.
            addBondsBetweenAtoms();
        }
        for (MBracket b : sg.brackets) {
            // The brackets are cloned, so the copy's brackets move separately from the original's.
            brackets.add((MBracket) b.clone());
        }
    }

    /**
     * Creates a copy of this group for another molecule.
     * @param m the molecule of the copy
     * @param parent the parent group of the copy, or null
     * @param atomIndexMap atom index map, see {@link #Sgroup(Sgroup, Molecule, Sgroup, int[])}
     * @return the copy
     */
    protected Sgroup cloneSgroup(Molecule m, Sgroup parent, int[] atomIndexMap) {
        return new Sgroup(this, m, parent, atomIndexMap);
    }

    /**
     * Creates a copy of this group for another molecule with the same atom indexes.
     * @param m the molecule of the copy
     * @param parent the parent group, or null
     * @return the copy
     */
    public Sgroup cloneSgroup(Molecule m, Sgroup parent) {
        return cloneSgroup(m, parent, null);
    }

    private void addBondsBetweenAtoms() {
        for (int i = 0; i < sgroupGraph.getAtomCount(); ++i) {
            MolAtom a = sgroupGraph.getAtom(i);
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                // The second check keeps a bond from being added twice, once from each end.
                if (sgroupGraph.contains(b.getOtherAtom(a)) && !sgroupGraph.contains(b)) {
                    sgroupGraph.add(b);
                }
            }
        }
    }

    // ------------------------------------------------------------ atoms

    /**
     * Gets the type.
     * @return one of the ST constants
     */
    public int getType() {
        return sgroupType;
    }

    /**
     * Gets the subtype (e.g. alternating, random, block for copolymers).
     * @return the subtype
     */
    public int getSubType() {
        return subType;
    }

    /**
     * Sets the subtype.
     * @param t the subtype
     */
    public void setSubType(int t) {
        subType = t;
    }

    /**
     * Gets the molecule of the group.
     * @return the molecule
     */
    public Molecule getParentMolecule() {
        return parentMolecule;
    }

    /**
     * Sets the molecule of the group.
     * @param m the molecule
     */
    public void setParentMolecule(Molecule m) {
        parentMolecule = m;
    }

    /**
     * Gets the graph of the atoms of the group.
     * @return the selection of the atoms and the bonds between them
     */
    public SelectionMolecule getSgroupGraph() {
        return sgroupGraph;
    }

    /**
     * Gets the number of atoms.
     * @return the count
     */
    public int getAtomCount() {
        return sgroupGraph.getAtomCount();
    }

    /**
     * Gets an atom.
     * @param i the index in the group
     * @return the atom
     */
    public MolAtom getAtom(int i) {
        return sgroupGraph.getAtom(i);
    }

    /**
     * Gets the atoms.
     * @return the atoms in group order
     */
    public MolAtom[] getAtomArray() {
        return sgroupGraph.getAtomArray();
    }

    /**
     * Gets the index of an atom in the group.
     * @param a the atom
     * @return the index, or -1
     */
    public int indexOf(MolAtom a) {
        return sgroupGraph.indexOf(a);
    }

    /**
     * Checks whether the group holds an atom.
     * @param a the atom
     * @return true if it does
     */
    public boolean hasAtom(MolAtom a) {
        return sgroupGraph.contains(a);
    }

    /**
     * Checks whether the group holds an atom, also through its child groups.
     * @param a the atom
     * @return true if it does
     */
    public boolean contains(MolAtom a) {
        if (hasAtom(a)) {
            return true;
        }
        for (Sgroup c : children) {
            if (c.contains(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an atom and the bonds joining it to the atoms already in the group.
     * @param a the atom
     */
    public void add(MolAtom a) {
        // An atom that is already present is ignored, so the group holds no duplicates.
        if (sgroupGraph.contains(a)) {
            return;
        }
        sgroupGraph.add(a);
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            // Only bonds to atoms already in the group are added here. A bond to an atom added
            // later is picked up when that atom is added.
            if (sgroupGraph.contains(b.getOtherAtom(a)) && !sgroupGraph.contains(b)) {
                sgroupGraph.add(b);
            }
        }
    }

    /**
     * Removes an atom and its bonds from the group.
     * @param a the atom
     */
    public void removeAtom(MolAtom a) {
        if (sgroupGraph.contains(a)) {
            sgroupGraph.removeAtom(a);
        }
    }

    /**
     * Replaces an atom of the group by another.
     * @param oldAtom the atom in the group
     * @param newAtom the new atom
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        int i = sgroupGraph.indexOf(oldAtom);
        if (i >= 0) {
            // newAtom goes to the end, so the atom order changes: [a, b, c] with a replaced by d
            // becomes [b, c, d]. If newAtom is already in the group, add ignores it and the group
            // shrinks by one.
            sgroupGraph.removeAtom(i);
            add(newAtom);
        }
    }

    /**
     * Checks whether every atom of the group is in a selection.
     * @param sm the selection
     * @return true if the group has atoms and all are selected
     */
    public boolean isSelected(SelectionMolecule sm) {
        // An empty group never counts as selected. isTotalSelected, unlike this, returns true for
        // an empty group.
        if (getAtomCount() == 0) {
            return false;
        }
        for (int i = 0; i < getAtomCount(); ++i) {
            if (!sm.contains(getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the bonds that join the group to the atoms outside it.
     * @return the crossing bonds
     */
    public MolBond[] findCrossingBonds() {
        List<MolBond> l = new ArrayList<MolBond>();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                // Bonds with their other end outside the group. The order follows the group's
                // atoms, then each atom's bonds.
                if (!sgroupGraph.contains(b.getOtherAtom(a)) && !l.contains(b)) {
                    l.add(b);
                }
            }
        }
        return l.toArray(new MolBond[l.size()]);
    }

    /**
     * Checks whether every atom of the group is in a graph.
     * @param g the graph
     * @return true if all atoms are in g
     */
    public boolean isTotalSelected(MoleculeGraph g) {
        // A null graph gives false. A group with no atoms gives true for any other graph.
        if (g == null) {
            return false;
        }
        for (int i = 0; i < getAtomCount(); ++i) {
            if (g.indexOf(getAtom(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the brackets with the molecule when it is transformed.
     * @param t the transformation
     * @param reverse whether the transformation is applied backwards
     */
    protected void transformByParent(CTransform3D t, boolean reverse) {
        CTransform3D tr = t;
        if (reverse) {
            // The inverse is taken on a new transform, so the caller's t is left as it is.
            tr = new CTransform3D(t);
            tr.invert();
        }
        for (MBracket b : brackets) {
            // Only the brackets move here.
            b.transform(tr, 0, null);
        }
    }

    /**
     * Gets the group atoms marked as attachment points of this group
     * ({@link MolAtom#setAttach(int, Sgroup)}) that have no bond leading out of the group.
     * @return the free attachment atoms
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            // Only atoms marked as attachment points of this very group count.
            if (a.getAttachParentSgroup() != this) {
                continue;
            }
            boolean free = true;
            for (int k = 0; k < a.getBondCount() && free; ++k) {
                // The loop stops at the first ligand outside the group. An atom with no bonds
                // counts as free.
                free = sgroupGraph.contains(a.getLigand(k));
            }
            if (free) {
                l.add(a);
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    // ------------------------------------------------------------ hierarchy

    /**
     * Gets the parent group.
     * @return the parent or null
     */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /**
     * Sets the parent group (without adding this one to its children).
     * @param p the parent or null
     */
    public void setParentSgroup(Sgroup p) {
        parentSgroup = p;
    }

    /**
     * Adds a child group.
     * @param c the child
     */
    public void addChildSgroup(Sgroup c) {
        if (!children.contains(c)) {
            children.add(c);
        }
        // The parent is set even when c was already a child, and c is never listed twice.
        c.parentSgroup = this;
    }

    /**
     * Removes a child group.
     * @param c the child
     */
    public void removeChildSgroup(Sgroup c) {
        if (children.remove(c)) {
            c.parentSgroup = null;
        }
    }

    /**
     * Gets the number of child groups.
     * @return the count
     */
    public int getChildSgroupCount() {
        return children.size();
    }

    /**
     * Gets a child group.
     * @param i the index
     * @return the child
     */
    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    /**
     * Checks whether this group is (a descendant of) another.
     * @param sg the other group
     * @return true if sg is this group or one of its ancestors
     */
    public boolean isDescendantOf(Sgroup sg) {
        // Starts at this group itself, so every group is its own descendant.
        for (Sgroup g = this; g != null; g = g.parentSgroup) {
            if (g == sg) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ labels, brackets

    /**
     * Gets the subscript (e.g. "n" for a repeating unit).
     * @return the subscript or null
     */
    public String getSubscript() {
        return subscript;
    }

    /**
     * Sets the subscript.
     * @param s the subscript
     */
    public void setSubscript(String s) {
        subscript = s;
    }

    /**
     * Gets the superscript.
     * @return the superscript or null
     */
    public String getSuperscript() {
        return superscript;
    }

    /**
     * Gets the connectivity of a repeating unit: 0 either, 1 head-to-head, 2 head-to-tail.
     * @return the connectivity, 0 if not set
     */
    public int getConnectivity() {
        return connectivity;
    }

    /**
     * Sets the connectivity.
     * @param c the connectivity
     */
    public void setConnectivity(int c) {
        connectivity = c;
    }

    /**
     * Gets the brackets.
     * @return the live bracket list
     */
    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    /**
     * Gets the number of brackets.
     * @return the count
     */
    public int getBracketCount() {
        return brackets.size();
    }

    /**
     * Checks whether the group has brackets.
     * @return true if it does
     */
    public boolean hasBrackets() {
        return !brackets.isEmpty();
    }

    /**
     * Adds a bracket.
     * @param b the bracket
     */
    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    // ------------------------------------------------------------ expansion

    /**
     * Gets the expansion state.
     * @return one of the XSTATE constants
     */
    public int getXState() {
        return xState;
    }

    /**
     * Sets the expansion state.
     * @param x the state
     */
    public void setXState(int x) {
        xState = x;
    }

    /**
     * Checks whether the group is contracted.
     * @return true if contracted
     */
    public boolean isContracted() {
        return xState == XSTATE_C;
    }

    /**
     * Checks whether the atoms of the group are shown.
     * @return true unless the group or an ancestor is contracted
     */
    public boolean isVisible() {
        // Starts at the parent, so the group's own contracted state is not checked, only its
        // ancestors'.
        for (Sgroup g = parentSgroup; g != null; g = g.parentSgroup) {
            if (g.isContracted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether this is an ordered component group (type component with a "c" number subscript).
     * @return true for ordered components
     */
    public boolean isOrderedComponentSgroup() {
        String s = getSubscript();
        // matches needs the whole string: "c1" and "c12" pass, while "c", "C1" and "c1a" do not.
        return sgroupType == ST_COMPONENT && s != null && s.matches("c\\d+");
    }

    /**
     * Counts the atoms of the group and of its child groups.
     * @return the number of distinct atoms
     */
    public int countAllAtoms() {
        // An identity set compares atoms by reference and counts an atom in several groups once.
        // Example: a parent with {a, b} and a child with {b, c} give 3.
        java.util.Set<MolAtom> all = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<MolAtom, Boolean>());
        collectAtoms(all);
        return all.size();
    }

    private void collectAtoms(java.util.Set<MolAtom> all) {
        for (int i = 0; i < getAtomCount(); ++i) {
            all.add(getAtom(i));
        }
        for (Sgroup c : children) {
            c.collectAtoms(all);
        }
    }

    /**
     * Gets where the charge of the group is shown: 0 on the atoms, 2 on the bracket.
     * @return the charge location
     */
    public int getChargeLocation() {
        return chargeLocation;
    }

    /**
     * Sets where the charge of the group is shown.
     * @param l 0 on the atoms, 2 on the bracket
     */
    public void setChargeLocation(int l) {
        chargeLocation = l;
    }

    /**
     * Gets the total charge of the atoms of the group.
     * @return the sum of the charges
     */
    public int getTotalCharge() {
        int c = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            // Only the group's own atoms are summed, not those of its child groups.
            c += getAtom(i).getCharge();
        }
        return c;
    }

    /**
     * Returns the type name and the atom count.
     * @return the text
     */
    public String toString() {
        String n = getClass().getName();
        // The simple class name, so subclasses show their own name.
        return n.substring(n.lastIndexOf('.') + 1) + "[type " + sgroupType + ", " + getAtomCount() + " atoms]";
    }

    /**
     * Sets the graph of the atoms and bonds of this group.
     * @param g the graph
     */
    public void setSgroupGraph(SelectionMolecule g) {
        // The graph is used as it is. Unlike add, no bonds are filled in.
        sgroupGraph = g;
    }
}
