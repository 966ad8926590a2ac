package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.gearch.MoleculeGraphGearch;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Molecular graph: atoms ({@link MolAtom}) joined by bonds ({@link MolBond}).
 * <p>
 * A graph that is the real parent of its atoms (a {@link Molecule}) owns them:
 * adding a bond links it into the bond lists of its atoms, removing an atom
 * removes its bonds. A {@link SelectionMolecule} only refers to atoms and bonds
 * owned by other graphs.
 * <p>
 * Connection tables ({@link #getCtab()}, {@link #getBondTable()}) and the
 * results of graph searches (fragments, rings) are cached and rebuilt after a
 * change.
 */
public class MoleculeGraph implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Aromatization: the general (Hueckel on ring systems) method. */
    public static final int AROM_GENERAL = 0;
    /** Aromatization: the basic method, single rings only. */
    public static final int AROM_BASIC = 1;

    /** Bit of the flags field: the dimension mask (0, 2 or 3). */
    protected static final int DIM_MASK = 3;
    /** Bit of the flags field: absolute stereo ("chiral") flag. */
    protected static final int ABS_STEREO = 0x04;

    /** The atoms; only the first {@link #atomCount} are used. */
    protected MolAtom[] theAtoms;
    /** Number of atoms. */
    protected int atomCount;
    /** The bonds; only the first {@link #bondCount} are used. */
    protected MolBond[] theBonds;
    /** Number of bonds. */
    protected int bondCount;
    /** Neighbour atom indexes of each atom, null if not computed. */
    protected transient int[][] ctab;
    /** Bond index of each atom pair, null if not computed. */
    protected transient BondTable btab;
    /** The graph containing this one (e.g. the R-group molecule of a root), or null. */
    protected MoleculeGraph parentGraph;
    /** The top level graph of a hierarchy, or null. */
    protected MoleculeGraph superGraph;
    /** The document this graph belongs to, or null. */
    protected transient MDocument theDocument;

    private int flags;
    private DPoint3 location;
    private transient int grinvCC;
    private transient int ctabGrinvCC = -1;
    private transient MoleculeGraphGearch gearch;
    private transient Object lock;
    private boolean valenceCheckDisabled;
    private MPropertyContainer graphProperties;

    /**
     * Creates an empty graph.
     */
    public MoleculeGraph() {
        this(null, 8, 8);
    }

    /**
     * Creates an empty graph with the given parent and capacities.
     * @param parent the parent graph or null
     * @param na initial atom capacity
     * @param nb initial bond capacity
     */
    public MoleculeGraph(MoleculeGraph parent, int na, int nb) {
        theAtoms = new MolAtom[Math.max(na, 1)];
        theBonds = new MolBond[Math.max(nb, 1)];
        parentGraph = parent;
        if (parent != null) {
            superGraph = parent.superGraph != null ? parent.superGraph : parent;
        }
    }

    // ------------------------------------------------------------ structure

    /**
     * Whether this graph owns its atoms and bonds (sets itself as their parent
     * and links the bonds to their atoms).
     * @return true for molecules, false for selections
     */
    protected boolean isRealAtomParent() {
        return true;
    }

    /**
     * Gets the number of atoms.
     * @return the count
     */
    public int getAtomCount() {
        return atomCount;
    }

    /**
     * Gets the number of atoms of a kind.
     * @param atno the atomic number to count
     * @return the count of atoms with that atomic number
     */
    public int getAtomCount(int atno) {
        int n = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getAtno() == atno) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Gets an atom.
     * @param i the index
     * @return the atom
     */
    public MolAtom getAtom(int i) {
        // Slots beyond the count are never returned, even if the array is longer.
        if (i >= atomCount) {
            throw new ArrayIndexOutOfBoundsException("Invalid node index " + i);
        }
        return theAtoms[i];
    }

    /**
     * Replaces the atom at an index; the bonds of the old atom are moved to the new one. An atom
     * of this graph is only put at the index with its own bonds, as reordering the atoms does.
     * @param i the index
     * @param a the new atom
     */
    public void setAtom(int i, MolAtom a) {
        MolAtom old = theAtoms[i];
        // Only an atom coming from outside takes over the old atom's bonds. An atom that already
        // belongs to this graph is being reordered and keeps its own bonds, and the old atom is
        // left as it is.
        if (old != null && old != a && isRealAtomParent() && a.parentGraph != this) {
            // The bonds are moved from the end of the old atom's list, so the new atom lists them
            // in reverse order. The old list is cleared only after the loop, so the loop sees a
            // fixed list.
            for (int k = old.getBondCount() - 1; k >= 0; --k) {
                MolBond b = old.getBond(k);
                if (b.getAtom1() == old) {
                    b.setAtom1(a);
                } else {
                    b.setAtom2(a);
                }
                a.addBond(b);
            }
            old.removeAllBonds();
            old.parentGraph = null;
        }
        setAtom0(i, a);
        if (isRealAtomParent()) {
            a.parentGraph = this;
            a.index = i;
            a.valenceCheck();
        }
        resetCtab();
    }

    /**
     * Sets an array element without other changes.
     * @param i the index
     * @param a the atom
     */
    protected void setAtom0(int i, MolAtom a) {
        theAtoms[i] = a;
    }

    /**
     * Gets the number of bonds.
     * @return the count
     */
    public int getBondCount() {
        return bondCount;
    }

    /**
     * Gets a bond.
     * @param i the index
     * @return the bond
     */
    public MolBond getBond(int i) {
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException("Invalid edge index " + i);
        }
        return theBonds[i];
    }

    /**
     * Replaces the bond at an index.
     * @param i the index
     * @param b the new bond
     */
    public void setBond(int i, MolBond b) {
        MolBond old = theBonds[i];
        if (old != null && isRealAtomParent()) {
            old.getAtom1().removeBond(old);
            old.getAtom2().removeBond(old);
            old.setParent(null);
        }
        theBonds[i] = b;
        if (isRealAtomParent()) {
            b.setParent(this);
            b.setIndex(i);
            b.getAtom1().addBond(b);
            b.getAtom2().addBond(b);
            b.getAtom1().valenceCheck();
            b.getAtom2().valenceCheck();
        }
        resetCtab();
    }

    /**
     * Gets the atoms as a new array.
     * @return the atoms
     */
    public MolAtom[] getAtomArray() {
        MolAtom[] a = new MolAtom[getAtomCount()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = getAtom(i);
        }
        return a;
    }

    /**
     * Gets the bonds as a new array.
     * @return the bonds
     */
    public MolBond[] getBondArray() {
        MolBond[] b = new MolBond[getBondCount()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = getBond(i);
        }
        return b;
    }

    /**
     * Gets the bonds of an atom.
     * @param a the atom
     * @return its bonds
     */
    protected MolBond[] getBonds(MolAtom a) {
        MolBond[] b = new MolBond[a.getBondCount()];
        for (int i = 0; i < b.length; ++i) {
            b[i] = a.getBond(i);
        }
        return b;
    }

    /**
     * Adds an atom.
     * @param a the atom
     */
    public void add(MolAtom a) {
        addAtom0(a);
    }

    /**
     * Adds a bond. The atoms of the bond should be in the graph.
     * @param b the bond
     */
    public void add(MolBond b) {
        addBond0(b);
    }

    /**
     * Adds an atom, owning it if this is its real parent.
     * @param a the atom
     */
    protected void addAtom0(MolAtom a) {
        addAtomWithoutChangingIt(a);
        if (isRealAtomParent()) {
            a.parentGraph = this;
            a.index = atomCount - 1;
        }
        resetCtab();
    }

    /**
     * Appends an atom to the array without changing the atom.
     * @param a the atom
     */
    protected void addAtomWithoutChangingIt(MolAtom a) {
        if (atomCount == theAtoms.length) {
            // Grows to twice the count plus one; for example, 8 full slots become 17.
            theAtoms = Arrays.copyOf(theAtoms, atomCount * 2 + 1);
        }
        theAtoms[atomCount++] = a;
    }

    /**
     * Adds a bond, linking it to its atoms if this is their real parent.
     * @param b the bond
     */
    protected void addBond0(MolBond b) {
        addBondWithoutChangingIt(b);
        if (isRealAtomParent()) {
            b.setParent(this);
            b.setIndex(bondCount - 1);
            b.getAtom1().addBond(b);
            b.getAtom2().addBond(b);
            b.getAtom1().valenceCheck();
            b.getAtom2().valenceCheck();
        }
        resetCtab();
    }

    /**
     * Appends a bond to the array without changing the bond or its atoms.
     * @param b the bond
     */
    protected void addBondWithoutChangingIt(MolBond b) {
        if (bondCount == theBonds.length) {
            theBonds = Arrays.copyOf(theBonds, bondCount * 2 + 1);
        }
        theBonds[bondCount++] = b;
    }

    /**
     * Inserts empty atom slots; the caller fills them with {@link #setAtom}.
     * @param pos the position
     * @param n the number of slots
     */
    protected void insertNullAtoms(int pos, int n) {
        // Grows to the exact size needed. Until the caller fills the new slots, getAtom can return
        // null for them.
        if (atomCount + n > theAtoms.length) {
            theAtoms = Arrays.copyOf(theAtoms, atomCount + n);
        }
        System.arraycopy(theAtoms, pos, theAtoms, pos + n, atomCount - pos);
        // Clears the slots: after the shift they still refer to the atoms that moved up.
        Arrays.fill(theAtoms, pos, pos + n, null);
        atomCount += n;
        resetCtab();
    }

    /**
     * Inserts empty bond slots; the caller fills them with {@link #setBond}.
     * @param pos the position
     * @param n the number of slots
     */
    protected void insertNullBonds(int pos, int n) {
        if (bondCount + n > theBonds.length) {
            theBonds = Arrays.copyOf(theBonds, bondCount + n);
        }
        System.arraycopy(theBonds, pos, theBonds, pos + n, bondCount - pos);
        Arrays.fill(theBonds, pos, pos + n, null);
        bondCount += n;
        resetCtab();
    }

    /**
     * Gets the index of an atom.
     * @param a the atom
     * @return the index, or -1 if the atom is not in the graph
     */
    public int indexOf(MolAtom a) {
        // Fast path: the stored index is trusted only if this graph owns the atom and the slot
        // still holds it. Otherwise, for example in a selection or with a stale index, the array
        // is scanned. A null argument finds the first place emptied by isolate(), if there is one.
        if (a != null && a.parentGraph == this && a.index < atomCount && theAtoms[a.index] == a) {
            return a.index;
        }
        for (int i = 0; i < atomCount; ++i) {
            if (theAtoms[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the index of a bond.
     * @param b the bond
     * @return the index, or -1 if the bond is not in the graph
     */
    public int indexOf(MolBond b) {
        if (b != null && b.getParent() == this && b.getIndex() < bondCount && theBonds[b.getIndex()] == b) {
            return b.getIndex();
        }
        for (int i = 0; i < bondCount; ++i) {
            if (theBonds[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the index of an atom (same as {@link #indexOf(MolAtom)}).
     * @param a the atom
     * @return the index or -1
     */
    protected int findAtom(MolAtom a) {
        return indexOf(a);
    }

    /**
     * Checks whether the graph holds an atom.
     * @param a the atom
     * @return true if it does
     */
    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /**
     * Checks whether the graph holds a bond.
     * @param b the bond
     * @return true if it does
     */
    public boolean contains(MolBond b) {
        return indexOf(b) >= 0;
    }

    /**
     * Checks whether the graph holds all atoms and bonds of another graph.
     * @param g the other graph
     * @return true if every atom and bond of g is here
     */
    public boolean contains(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); ++i) {
            if (!contains(g.getAtom(i))) {
                return false;
            }
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            if (!contains(g.getBond(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether there are no atoms.
     * @return true if empty
     */
    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    /**
     * Checks whether this graph is a single atom.
     * @return true for one atom and no bonds
     */
    public boolean isAtom() {
        return getAtomCount() == 1 && getBondCount() == 0;
    }

    /**
     * Checks whether this graph is a single bond.
     * @return true for two atoms and one bond
     */
    public boolean isBond() {
        return getAtomCount() == 2 && getBondCount() == 1;
    }

    /**
     * Checks whether this is a {@link Molecule}.
     * @return true for molecules
     */
    public boolean isMolecule() {
        return this instanceof Molecule;
    }

    /**
     * Checks whether this is a reaction.
     * @return false for a plain graph
     */
    public boolean isReaction() {
        return false;
    }

    /**
     * Checks whether any atom or bond is a query feature.
     * @return true for query graphs
     */
    public boolean isQuery() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).isQuery()) {
                return true;
            }
        }
        for (int i = 0; i < getBondCount(); ++i) {
            if (getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any atom has a set sequence number.
     * @return true if an atom set is defined
     */
    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any bond has a set sequence number.
     * @return true if a bond set is defined
     */
    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); ++i) {
            if (getBond(i).getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes an atom and its bonds.
     * @param a the atom
     */
    public void removeAtom(MolAtom a) {
        removeAtom(a, 0);
    }

    /**
     * Removes an atom by index.
     * @param i the index
     */
    public void removeAtom(int i) {
        removeAtom(i, 0);
    }

    /**
     * Removes an atom and its bonds.
     * @param a the atom
     * @param incr options of the removal (used by subclasses)
     */
    public void removeAtom(MolAtom a, int incr) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i, incr);
        }
    }

    /**
     * Removes an atom by index, with its bonds if this is the atom's owner.
     * In a selection only the bonds of the selection to the atom are dropped.
     * @param i the index
     * @param incr options of the removal (used by subclasses)
     */
    public void removeAtom(int i, int incr) {
        MolAtom a = theAtoms[i];
        // The bonds are removed from the end, so the index of each bond not yet visited stays
        // valid as the array closes up.
        for (int k = bondCount - 1; k >= 0; --k) {
            MolBond b = theBonds[k];
            // places emptied by isolate() hold null until they are closed
            if (b != null && (b.getAtom1() == a || b.getAtom2() == a)) {
                removeBond(k, incr);
            }
        }
        // Looked up again rather than reusing i, because removeBond is overridable and the bond
        // removals run first.
        i = indexOf(a);
        // The atoms after the removed one move down one place. Only they need a new index, which
        // the loop below assigns.
        System.arraycopy(theAtoms, i + 1, theAtoms, i, atomCount - i - 1);
        theAtoms[--atomCount] = null;
        if (isRealAtomParent()) {
            if (a.parentGraph == this) {
                a.parentGraph = null;
            }
            for (int k = i; k < atomCount; ++k) {
                if (theAtoms[k] != null) {
                    theAtoms[k].index = k;
                }
            }
        }
        resetCtab();
    }

    /**
     * Removes a bond.
     * @param b the bond
     */
    public void removeBond(MolBond b) {
        removeBond(b, 0);
    }

    /**
     * Removes a bond by index.
     * @param i the index
     */
    public void removeBond(int i) {
        removeBond(i, 0);
    }

    /**
     * Removes a bond.
     * @param b the bond
     * @param incr options of the removal (used by subclasses)
     */
    protected void removeBond(MolBond b, int incr) {
        int i = indexOf(b);
        if (i >= 0) {
            removeBond(i, incr);
        }
    }

    /**
     * Removes a bond by index, unlinking it from its atoms if this is their owner.
     * @param i the index
     * @param incr options of the removal (used by subclasses)
     */
    protected void removeBond(int i, int incr) {
        MolBond b = theBonds[i];
        // The array is closed first; the atoms' bond lists are then updated, and each end atom is
        // rechecked for valence without the bond.
        System.arraycopy(theBonds, i + 1, theBonds, i, bondCount - i - 1);
        theBonds[--bondCount] = null;
        if (isRealAtomParent()) {
            b.getAtom1().removeBond(b);
            b.getAtom2().removeBond(b);
            b.getAtom1().valenceCheck();
            b.getAtom2().valenceCheck();
            // The parent is cleared only if it is this graph, so a bond owned by another graph
            // keeps its owner.
            if (b.getParent() == this) {
                b.setParent(null);
            }
            for (int k = i; k < bondCount; ++k) {
                if (theBonds[k] != null) {
                    theBonds[k].setIndex(k);
                }
            }
        }
        resetCtab();
    }

    /**
     * Removes all bonds.
     */
    public void removeAllBonds() {
        for (int i = bondCount - 1; i >= 0; --i) {
            removeBond(i, 0);
        }
    }

    /**
     * Removes all atoms and bonds.
     */
    public void removeAll() {
        if (isRealAtomParent()) {
            for (int i = 0; i < atomCount; ++i) {
                theAtoms[i].removeAllBonds();
                if (theAtoms[i].parentGraph == this) {
                    theAtoms[i].parentGraph = null;
                }
            }
            for (int i = 0; i < bondCount; ++i) {
                theBonds[i].setParent(null);
            }
        }
        Arrays.fill(theAtoms, 0, atomCount, null);
        Arrays.fill(theBonds, 0, bondCount, null);
        atomCount = 0;
        bondCount = 0;
        resetCtab();
    }

    /**
     * Replaces a bond object by another between the same atoms.
     * @param from the old bond
     * @param to the new bond
     */
    public void replaceBond(MolBond from, MolBond to) {
        int i = indexOf(from);
        if (i < 0) {
            return;
        }
        theBonds[i] = to;
        if (isRealAtomParent()) {
            to.setParent(this);
            to.setIndex(i);
            from.getAtom1().replaceBond(from, to);
            from.getAtom2().replaceBond(from, to);
            from.setParent(null);
        }
        resetCtab();
    }

    /**
     * Merges atom a1 into a0: the bonds of a1 are moved to a0 (bonds that
     * would be duplicates or join a0 to itself are dropped), then a1 is removed.
     * @param a0 the atom that stays
     * @param a1 the atom that goes
     */
    public void mergeAtoms(MolAtom a0, MolAtom a1) {
        if (a0 == a1) {
            return;
        }
        // Runs from the end: for an owned atom, removeBond takes b out of a1's bond list, which
        // shifts the later entries.
        for (int k = a1.getBondCount() - 1; k >= 0; --k) {
            MolBond b = a1.getBond(k);
            MolAtom other = b.getOtherAtom(a1);
            removeBond(b);
            // A bond between a1 and a0 (other == a0) is dropped, and so is a bond to an atom that
            // a0 is already bound to, so no loop or double edge is made.
            if (other != a0 && !a0.isBoundTo(other)) {
                // The clone keeps the bond's direction: a0 takes a1's end, so a wedge that started
                // at a1 now starts at a0.
                MolBond nb = b.getAtom1() == a1 ? b.cloneBond(a0, other) : b.cloneBond(other, a0);
                add(nb);
            }
        }
        removeAtom(a1);
    }

    /**
     * Reorders the bonds: the given bonds first, in the given order, then the rest.
     * @param bonds the bonds in their new order
     */
    public void sortBondsAccordingTo(MolBond[] bonds) {
        List<MolBond> l = new ArrayList<MolBond>();
        for (MolBond b : bonds) {
            if (indexOf(b) >= 0 && !l.contains(b)) {
                l.add(b);
            }
        }
        for (int i = 0; i < bondCount; ++i) {
            if (!l.contains(theBonds[i])) {
                l.add(theBonds[i]);
            }
        }
        for (int i = 0; i < bondCount; ++i) {
            theBonds[i] = l.get(i);
            if (isRealAtomParent()) {
                theBonds[i].setIndex(i);
            }
        }
        resetCtab();
    }

    /**
     * Rebuilds the bond lists of the atoms from the bond array.
     */
    public void regenBonds() {
        if (!isRealAtomParent()) {
            resetCtab();
            return;
        }
        for (int i = 0; i < atomCount; ++i) {
            theAtoms[i].removeAllBonds();
        }
        // The three passes run in this order so that valenceCheck sees each atom's complete bond
        // list.
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = theBonds[i];
            b.getAtom1().addBond(b);
            b.getAtom2().addBond(b);
        }
        for (int i = 0; i < atomCount; ++i) {
            theAtoms[i].valenceCheck();
        }
        resetCtab();
    }

    /**
     * Checks that every bond joins two atoms of the graph.
     * @throws IllegalStateException if a bond has an atom outside the graph
     */
    public void checkConsistency() {
        checkBondConsistency();
    }

    /**
     * Checks that every bond joins two atoms of the graph.
     * @throws IllegalStateException if a bond has an atom outside the graph
     */
    protected void checkBondConsistency() {
        for (int i = 0; i < getBondCount(); ++i) {
            MolBond b = getBond(i);
            if (indexOf(b.getAtom1()) < 0 || indexOf(b.getAtom2()) < 0) {
                throw new IllegalStateException("Bond " + i + " " + b + " has an atom outside the graph");
            }
        }
    }

    /**
     * Called by a bond whose type changed: the implicit hydrogens of its atoms
     * and the cached search results are renewed.
     * @param b the bond
     */
    void update(MolBond b) {
        b.getAtom1().valenceCheck();
        b.getAtom2().valenceCheck();
        incGrinvCC();
    }

    /**
     * Checks whether valence errors are reported for the atoms.
     * @return true unless disabled
     */
    public boolean isValenceCheckEnabled() {
        return !valenceCheckDisabled;
    }

    /**
     * Enables or disables reporting valence errors of the atoms.
     * @param b true to enable
     */
    public void setValenceCheckEnabled(boolean b) {
        // Enabling or disabling rechecks all atoms at once.
        valenceCheckDisabled = !b;
        valenceCheck();
    }

    /**
     * Gets the properties of the graph.
     * @return the property container
     */
    public MPropertyContainer properties() {
        if (graphProperties == null) {
            graphProperties = new MPropertyContainer();
        }
        return graphProperties;
    }

    /**
     * Gets a compact copy of the graph for fast graph searches.
     * @return the compact molecule
     */
    public Smolecule smol() {
        Molecule m = new Molecule();
        clonecopyMoleculeGraphWithoutSgroups(null, null, 0, m);
        // The compact copy is made from clones, so later changes to this graph do not reach it.
        return new StaticMolecule(m);
    }

    /**
     * Checks the S-groups; a plain graph has none.
     */
    protected void checkSgroupConsistency() {
    }

    /**
     * Gets the largest R-group attachment point order of the atoms.
     * @return the largest order (1 or 2), 0 if there is none
     */
    public int getMaxRgroupAttachmentPointOrder() {
        int max = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            int o = getAtom(i).getRgroupAttachmentPointOrder();
            // An order of 3 is reported as 2.
            max = Math.max(max, o == 3 ? 2 : o);
        }
        return max;
    }

    /**
     * Sets the hybridization state of every atom from its bonds: 1 (sp) for
     * a triple bond or two double bonds, 2 (sp2) for a double or aromatic
     * bond, 3 (sp3) otherwise; 0 for hydrogen and special atoms.
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            int z = a.getAtno();
            // Atomic numbers 0 and 1, and those from LIST on, get state 0.
            if (z <= 1 || z >= MolAtom.LIST) {
                a.setHybridizationState(0);
                continue;
            }
            int doubles = 0, triples = 0, arom = 0;
            for (int k = 0; k < a.getBondCount(); ++k) {
                int t = a.getBond(k).getType();
                if (t == 2) {
                    ++doubles;
                } else if (t == 3) {
                    ++triples;
                } else if (t == MolBond.AROMATIC) {
                    ++arom;
                }
            }
            // Example: the middle carbon of an allene (two double bonds) gives 1, and a carbonyl
            // carbon gives 2.
            a.setHybridizationState(triples > 0 || doubles > 1 ? 1 : doubles > 0 || arom > 0 ? 2 : 3);
        }
    }

    // ------------------------------------------------------------ tables

    /**
     * Drops the cached tables and search results after a change.
     */
    protected void resetCtab() {
        ctab = null;
        btab = null;
        incGrinvCC();
    }

    /**
     * Gets the neighbour atom indexes of each atom.
     * @return the connection table
     */
    public int[][] getCtab() {
        // The two tables are always rebuilt together, so they never describe different states of
        // the graph.
        if (ctab == null || btab == null) {
            regenCtabs();
        }
        return ctab;
    }

    /**
     * Gets the bond index matrix.
     * @return the bond table
     */
    public BondTable getBondTable() {
        if (ctab == null || btab == null) {
            regenCtabs();
        }
        return btab;
    }

    /**
     * Gets the bond index matrix as an array.
     * @return entry (i, j) is the bond index or -1
     */
    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }

    /**
     * Builds the connection table and the bond table.
     */
    protected void regenCtabs() {
        int atc = getAtomCount();
        int[][] ct = new int[atc][];
        BondTable bt = BondTable.createBondTable(atc);
        int[] cnt = new int[atc];
        int[][] neighbours = new int[atc][];
        for (int i = 0; i < atc; ++i) {
            neighbours[i] = new int[4];
        }
        // The identity map finds each end atom's index in one lookup, instead of a scan of the
        // atom array per bond.
        IdentityHashMap<MolAtom, Integer> idx = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atc; ++i) {
            idx.put(getAtom(i), i);
        }
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            Integer i1 = idx.get(b.getAtom1());
            Integer i2 = idx.get(b.getAtom2());
            // Bonds with an end outside this graph are left out of both tables. This can happen in
            // a selection that holds a bond but not both of its atoms.
            if (i1 == null || i2 == null) {
                continue;
            }
            int a = i1, c = i2;
            // Neighbour rows start with 4 places and double when full; each row lists its
            // neighbours in bond order.
            if (cnt[a] == neighbours[a].length) {
                neighbours[a] = Arrays.copyOf(neighbours[a], cnt[a] * 2);
            }
            neighbours[a][cnt[a]++] = c;
            if (cnt[c] == neighbours[c].length) {
                neighbours[c] = Arrays.copyOf(neighbours[c], cnt[c] * 2);
            }
            neighbours[c][cnt[c]++] = a;
            bt.setBondIndex(a, c, k);
        }
        for (int i = 0; i < atc; ++i) {
            ct[i] = Arrays.copyOf(neighbours[i], cnt[i]);
        }
        ctab = ct;
        btab = bt;
    }

    /**
     * Gets the number of neighbours of an atom inside this graph.
     * @param i the atom index
     * @return the count
     */
    public int getNeighborCount(int i) {
        return getCtab()[i].length;
    }

    // ------------------------------------------------------------ hierarchy, flags

    /**
     * Gets the graph containing this one.
     * @return the parent or null
     */
    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /**
     * Gets the object that guards changes of the graph.
     * @return the lock
     */
    public Object getLock() {
        // All graphs of a hierarchy share the lock of the topmost parent. The lock is created
        // lazily under this graph's monitor; being transient, it is created again after
        // deserialization.
        if (parentGraph != null) {
            return parentGraph.getLock();
        }
        Object l = lock;
        if (l == null) {
            synchronized (this) {
                if (lock == null) {
                    lock = new Object();
                }
                l = lock;
            }
        }
        return l;
    }

    /**
     * Bumps the change counter and drops the cached search results.
     */
    public void incGrinvCC() {
        ++grinvCC;
        MoleculeGraphGearch g = gearch;
        if (g != null) {
            g.resetGrinv();
        }
        if (ctabGrinvCC != grinvCC) {
            ctab = null;
            btab = null;
        }
    }

    /**
     * Drops the cached information computed from the graph (invariants, rings, tables), so that
     * it is computed again on the next request.
     * @param flags not used: everything cached is dropped
     */
    public void clearCachedInfo(int flags) {
        incGrinvCC();
    }

    /**
     * Bumps the change counter only.
     */
    protected void incGrinvCCOnly() {
        incGrinvCC();
    }

    /**
     * Gets the change counter.
     * @return the counter
     */
    public int getGrinvCC() {
        return grinvCC;
    }

    /**
     * Whether the change counter can be used to check cached results.
     * @return true for graphs that own their atoms
     */
    protected boolean isGrinvCCValid() {
        return true;
    }

    /**
     * Gets the flags (dimension and absolute stereo bits).
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     * @param f the new flags
     */
    protected void setFlags(int f) {
        flags = f;
    }

    /**
     * Sets the flags under a mask.
     * @param f the new bits
     * @param mask the bits to change
     */
    protected void setFlags(int f, int mask) {
        // Only the bits in mask change. Example: flags 6 (absolute stereo plus dimension 2) and
        // setDim(3) give (6 & ~3) | (3 & 3) = 7.
        setFlags((getFlags() & ~mask) | (f & mask));
    }

    /**
     * Gets the dimension of the coordinates.
     * @return 0, 2 or 3
     */
    public int getDim() {
        return getFlags() & DIM_MASK;
    }

    /**
     * Sets the dimension of the coordinates.
     * @param dim 0, 2 or 3
     */
    public void setDim(int dim) {
        setFlags(dim, DIM_MASK);
    }

    /**
     * Takes the dimension of another graph if this one is empty or has none.
     * @param g the other graph
     */
    protected void updateDim(MoleculeGraph g) {
        // A graph that is empty or has no dimension takes the other's; otherwise it only goes up.
        // For example, 2 and 3 give 3, while 3 and 2 stay 3.
        if (isEmpty() || getDim() == 0) {
            setDim(g.getDim());
        } else if (g.getDim() > getDim()) {
            setDim(g.getDim());
        }
    }

    /**
     * Checks the absolute stereo (chiral) flag.
     * @return true if set
     */
    public boolean isAbsStereo() {
        return (getFlags() & ABS_STEREO) != 0;
    }

    /**
     * Sets the absolute stereo (chiral) flag.
     * @param b the new value
     */
    public void setAbsStereo(boolean b) {
        setFlags(b ? ABS_STEREO : 0, ABS_STEREO);
    }

    /**
     * Gets the location of the graph in its document.
     * @return the location (origin if not set)
     */
    public DPoint3 getLocation() {
        if (location == null) {
            location = new DPoint3();
        }
        return location;
    }

    /**
     * Sets the location of the graph in its document.
     * @param p the location
     */
    public void setLocation(DPoint3 p) {
        location = p;
    }

    /**
     * Gets the name of the graph: that of the molecule of its document (a graph that is a part
     * of a named molecule has its name); molecules have names of their own.
     * @return the name, "" if there is none
     */
    public String getName() {
        MDocument d = getDocument();
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        // The name is "" without a document, and also when this graph is the document's primary
        // molecule.
        return m != null && m != this ? m.getName() : "";
    }

    /**
     * Gets the document of the graph: its own, or the one its parent hands on.
     * @return the document or null
     */
    public MDocument getDocument() {
        if (theDocument != null) {
            return theDocument;
        }
        MoleculeGraph p = parentGraph;
        // The parent may hand a child a different document from its own.
        return p != null ? p.getDocumentForChild(this) : null;
    }

    /**
     * Gets the document that a child graph belongs to.
     * @param child the child graph
     * @return the document of this graph
     */
    protected MDocument getDocumentForChild(MoleculeGraph child) {
        return getDocument();
    }

    /**
     * Sets the document of the graph.
     * @param doc the document
     */
    public void setDocument(MDocument doc) {
        theDocument = doc;
    }

    // ------------------------------------------------------------ copies

    /**
     * Creates an empty graph of the same class with the same settings.
     * @return the new graph
     */
    public MoleculeGraph newInstance() {
        MoleculeGraph g;
        try {
            // Any class with a no-argument constructor, even a private one, is used. Otherwise a
            // plain MoleculeGraph is returned; only the flags are copied.
            Constructor<? extends MoleculeGraph> c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            g = c.newInstance();
        } catch (Exception e) {
            g = new MoleculeGraph();
        }
        makeItSimilar(g);
        return g;
    }

    /**
     * Copies the settings (dimension, flags) into another graph.
     * @param g the target
     */
    protected void makeItSimilar(MoleculeGraph g) {
        g.setFlags(getFlags());
    }

    /**
     * Creates an empty selection that fits this graph.
     * @return the selection
     */
    public SelectionMolecule newSelectionMolecule() {
        return new SelectionMolecule();
    }

    /**
     * Creates a deep copy.
     * @return the copy
     */
    public Object clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
    }

    /**
     * Copies this graph into another: the target is emptied and gets clones
     * of the atoms and bonds.
     * @param g the target
     */
    public void clonecopy(MoleculeGraph g) {
        g.removeAll();
        clonecopyMoleculeGraphWithoutSgroups(null, null, 0, g);
    }

    /**
     * Copies a subgraph (the given atoms and the bonds between them) into another graph.
     * @param subgraph the atom indexes
     * @param g the target, emptied first
     */
    public void clonecopy(int[] subgraph, MoleculeGraph g) {
        g.removeAll();
        int[] map = new int[getAtomCount()];
        Arrays.fill(map, -1);
        // An index listed twice is cloned twice, and its bonds attach to the later clone.
        for (int i = 0; i < subgraph.length; ++i) {
            map[subgraph[i]] = i;
            g.add(getAtom(subgraph[i]).cloneAtom());
        }
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            int i1 = indexOf(b.getAtom1());
            int i2 = indexOf(b.getAtom2());
            // A bond is copied only when both of its atoms are among the chosen ones.
            if (i1 >= 0 && i2 >= 0 && map[i1] >= 0 && map[i2] >= 0) {
                g.add(b.cloneBond(g.getAtom(map[i1]), g.getAtom(map[i2])));
            }
        }
        g.setFlags(getFlags());
    }

    /**
     * Appends clones of the atoms and bonds to another graph.
     * @param ai2bi filled with the new index of each atom if not null
     * @param bi2b filled with the new bond of each bond if not null and long enough
     * @param newa index of the first new atom in the target (used by subclasses)
     * @param g the target
     * @return true if anything was copied
     */
    protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] ai2bi, MolBond[] bi2b, int newa,
                                                           MoleculeGraph g) {
        int start = g.getAtomCount();
        IdentityHashMap<MolAtom, MolAtom> amap = new IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            MolAtom c = a.cloneAtom();
            amap.put(a, c);
            g.addAtom0(c);
            // Indexes are start + i because addAtom0 appends, so the atoms keep their order after
            // the target's existing atoms.
            if (ai2bi != null && i < ai2bi.length) {
                ai2bi[i] = start + i;
            }
        }
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            MolAtom c1 = amap.get(b.getAtom1());
            MolAtom c2 = amap.get(b.getAtom2());
            if (c1 == null || c2 == null) {
                continue;
            }
            MolBond nb = b.cloneBond(c1, c2);
            g.addBond0(nb);
            // A real-parent target has already linked the bond in addBond0; a selection does not,
            // so the clones are linked here by hand.
            if (!g.isRealAtomParent()) {
                // the cloned atoms belong to no molecule: they get their bonds here
                c1.addBond(nb);
                c2.addBond(nb);
            }
            if (bi2b != null && k < bi2b.length) {
                bi2b[k] = nb;
            }
        }
        // fixed hydrogen counts and parities are copied with the atoms; recheck the rest
        for (MolAtom c : amap.values()) {
            c.valenceCheck();
        }
        g.setFlags(getFlags());
        g.setLocation(new DPoint3(getLocation()));
        // An empty source copies nothing and returns false, but still sets the target's flags and
        // location.
        return getAtomCount() != 0;
    }

    /**
     * Copies the structure of this graph into another without cloning: the
     * target refers to the same atom and bond objects.
     * @param g the target
     */
    public void clonelesscopy(MoleculeGraph g) {
        // The target shares the atom and bond objects: their owner, index and bond lists stay
        // those of this graph. At least one slot is kept.
        g.theAtoms = Arrays.copyOf(theAtoms, Math.max(atomCount, 1));
        g.atomCount = atomCount;
        g.theBonds = Arrays.copyOf(theBonds, Math.max(bondCount, 1));
        g.bondCount = bondCount;
        g.setFlags(getFlags());
        g.resetCtab();
    }

    /**
     * Adds the atoms and bonds of another graph to this one.
     * @param g the other graph
     */
    public void fuse(MoleculeGraph g) {
        fuse(g, false);
    }

    /**
     * Adds the atoms and bonds of another graph to this one.
     * @param g the other graph
     * @param check whether to skip atoms and bonds already here
     */
    public void fuse(MoleculeGraph g, boolean check) {
        if (g == this || g.isEmpty()) {
            return;
        }
        fuse0(g, check);
    }

    /**
     * Adds the atoms and bonds of another graph; atoms and bonds change owner
     * when this graph is a real parent, and the other graph still lists them.
     * @param g the other graph
     * @param check whether to skip atoms and bonds already here
     */
    protected void fuse0(MoleculeGraph g, boolean check) {
        updateDim(g);
        int na = g.getAtomCount();
        int nb = g.getBondCount();
        MolAtom[] atoms = new MolAtom[na];
        MolBond[] bonds = new MolBond[nb];
        for (int i = 0; i < na; ++i) {
            atoms[i] = g.getAtom(i);
        }
        for (int i = 0; i < nb; ++i) {
            bonds[i] = g.getBond(i);
        }
        for (MolAtom a : atoms) {
            if (!check || indexOf(a) < 0) {
                addAtom0(a);
            }
        }
        for (MolBond b : bonds) {
            if (!check || indexOf(b) < 0) {
                if (isRealAtomParent()) {
                    // the bond lists of the atoms get the bond again
                    b.getAtom1().removeBond(b);
                    b.getAtom2().removeBond(b);
                }
                addBond0(b);
            }
        }
        resetCtab();
    }

    // ------------------------------------------------------------ fragments

    /**
     * Gets the graph search object.
     * @return the gearch
     */
    public MoleculeGraphGearch getGearch() {
        MoleculeGraphGearch g = gearch;
        // Created on first use; being transient, it is created again after deserialization.
        if (g == null) {
            gearch = g = createGearch();
        }
        return g;
    }

    /**
     * Creates the graph search object for this kind of graph.
     * @return the new gearch
     */
    protected MoleculeGraphGearch createGearch() {
        return new MoleculeGraphGearch(this);
    }

    /**
     * Gets the number of connected fragments.
     * @return the count
     */
    public int getFragCount() {
        return getGearch().fragCount(0);
    }

    /**
     * Gets the fragment id of each atom.
     * @return fragment ids indexed by atom
     */
    /**
     * Gets the fragment id of each atom, fragments of the given kind.
     * @param type the kind of fragments, as {@link Gearch#fragCount(int)} takes it
     * @return fragment ids indexed by atom
     */
    public int[] getFragIds(int type) {
        int n = getAtomCount();
        int[] r = new int[n];
        for (int i = 0; i < n; ++i) {
            r[i] = getGearch().fragId(type, i);
        }
        return r;
    }

    public int[] getFragIds() {
        int n = getAtomCount();
        int[] r = new int[n];
        for (int i = 0; i < n; ++i) {
            r[i] = getGearch().fragId(0, i);
        }
        return r;
    }

    /**
     * Splits the graph into its connected fragments.
     * For a {@link SelectionMolecule} class the fragments refer to the atoms
     * and bonds of this graph; for other classes the atoms and bonds are cloned.
     * @param cl the class of the fragments
     * @param <C> the class of the fragments
     * @return the fragments
     */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cl) {
        int n = getFragCount();
        C[] frags = (C[]) java.lang.reflect.Array.newInstance(cl, n);
        for (int f = 0; f < n; ++f) {
            frags[f] = cl.cast(createFrag(cl));
        }
        // The class of the first fragment decides for all of them: a class that does not own its
        // atoms shares this graph's objects, any other gets clones.
        boolean select = frags.length > 0 && !frags[0].isRealAtomParent();
        int[] fid = getFragIds();
        IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            MolAtom c = select ? a : a.cloneAtom();
            map.put(a, c);
            // Fragment ids index the fragment array, so they run from 0 to getFragCount() - 1. A
            // bond goes to the fragment of its first atom.
            frags[fid[i]].add(c);
        }
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            int i1 = indexOf(b.getAtom1());
            // Bonds with an end outside this graph are skipped, so no fragment gets a bond to a
            // foreign atom.
            if (i1 < 0 || indexOf(b.getAtom2()) < 0) {
                continue;
            }
            MolBond nb = select ? b : b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            frags[fid[i1]].add(nb);
        }
        for (MoleculeGraph g : frags) {
            g.setFlags(getFlags());
        }
        return frags;
    }

    private MoleculeGraph createFrag(Class<?> cl) {
        try {
            Constructor<?> c = cl.getDeclaredConstructor();
            c.setAccessible(true);
            return (MoleculeGraph) c.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot create fragment of " + cl, e);
        }
    }

    /**
     * Collects the fragment of an atom into a graph: the atoms and bonds
     * reachable from it (the same objects, not clones).
     * @param i the start atom index
     * @param frag the graph to add the fragment to
     */
    public void findFrag(int i, MoleculeGraph frag) {
        int[][] ct = getCtab();
        boolean[] seen = new boolean[getAtomCount()];
        // Each atom is pushed at most once, since it is marked as seen when pushed, so a stack of
        // getAtomCount() places cannot overflow.
        int[] stack = new int[getAtomCount()];
        int sp = 0;
        stack[sp++] = i;
        seen[i] = true;
        List<Integer> atoms = new ArrayList<Integer>();
        while (sp > 0) {
            int a = stack[--sp];
            atoms.add(a);
            for (int n : ct[a]) {
                if (!seen[n]) {
                    seen[n] = true;
                    stack[sp++] = n;
                }
            }
        }
        // Sorted so the fragment gets its atoms in this graph's index order, not in visiting
        // order.
        java.util.Collections.sort(atoms);
        for (int a : atoms) {
            frag.add(getAtom(a));
        }
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            int i1 = indexOf(b.getAtom1());
            // Testing the first atom is enough: a bond whose first atom was reached has its second
            // atom in the same fragment. A target that owns its atoms takes them over from this
            // graph.
            if (i1 >= 0 && seen[i1] && indexOf(b.getAtom2()) >= 0) {
                frag.add(b);
            }
        }
    }

    /**
     * Gets the graph of all atoms and bonds, including those of sub-graphs
     * (e.g. R-group members).
     * @return this graph for a plain graph
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Gets all atoms and bonds of this graph and its sub-graphs as a selection.
     * @return the selection
     */
    public SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule sm = new SelectionMolecule();
        fillSelectionMolecule(sm);
        return sm;
    }

    /**
     * Adds the atoms and bonds of this graph to a selection.
     * @param sm the selection
     */
    protected void fillSelectionMolecule(SelectionMolecule sm) {
        addAtomsAndBondsTo(sm);
    }

    /**
     * Adds the atoms and bonds of this graph to a selection (only its own,
     * not those of sub-graphs).
     * @param sm the selection
     */
    public void addAtomsAndBondsTo(SelectionMolecule sm) {
        // The WithoutChangingIt adds keep the atoms' owner, index and bond lists. The tables are
        // reset once at the end instead of after every add.
        for (int i = 0; i < getAtomCount(); ++i) {
            sm.addAtomWithoutChangingIt(getAtom(i));
        }
        for (int i = 0; i < getBondCount(); ++i) {
            sm.addBondWithoutChangingIt(getBond(i));
        }
        sm.resetCtab();
    }

    /**
     * Gets the number of graphs this one consists of (itself for a plain graph).
     * @return the count
     */
    protected int getSubGraphCount() {
        return 1;
    }

    /**
     * Puts the graphs this one consists of into an array.
     * @param res the array
     * @param idx the first position to fill
     */
    protected void getSubGraphs(MoleculeGraph[] res, int idx) {
        res[idx] = this;
    }

    // ------------------------------------------------------------ rings

    /**
     * Gets the smallest set of smallest rings.
     * @return atom indexes of each ring, in ring order
     */
    public int[][] getSSSR() {
        MoleculeGraphGearch g = getGearch();
        int n = g.getSSSRCount();
        int[][] r = new int[n][];
        for (int i = 0; i < n; ++i) {
            r[i] = new int[g.getSSSRAtomCount(i)];
            for (int j = 0; j < r[i].length; ++j) {
                r[i][j] = g.getSSSRAtom(i, j);
            }
        }
        return r;
    }

    /**
     * Gets the complete set of smallest rings: the SSSR and the rings of the
     * same size that it leaves out (e.g. all three six-membered rings of a
     * bicyclo[2.2.2]octane), computed by the SSSR module.
     * @return atom indexes of each ring
     */
    public int[][] getCSSR() {
        beldetia.marvin.modules.SSSR s = new beldetia.marvin.modules.SSSR(smol());
        s.startRingSearch(true);
        return s.getRings();
    }

    /**
     * Gets the bonds of the rings of the SSSR.
     * @return bond indexes of each ring
     */
    public int[][] getSSSRBonds() {
        int[][] rings = getSSSR();
        int[][] res = new int[rings.length][];
        BondTable bt = getBondTable();
        for (int r = 0; r < rings.length; ++r) {
            int n = rings[r].length;
            res[r] = new int[n];
            for (int j = 0; j < n; ++j) {
                // Consecutive ring atoms give the bonds, and (j + 1) % n closes the ring: for ring
                // {0, 1, 2, 3, 4, 5} the last pair is (5, 0).
                res[r][j] = bt.getBondIndex(rings[r][j], rings[r][(j + 1) % n]);
            }
        }
        return res;
    }

    /**
     * Checks whether an atom is in a ring.
     * @param i the atom index
     * @return true for ring atoms
     */
    public boolean isRingAtom(int i) {
        return getGearch().isRingAtom(i);
    }

    /**
     * Checks whether a bond is in a ring.
     * @param i the bond index
     * @return true for ring bonds
     */
    public boolean isRingBond(int i) {
        MolBond b = getBond(i);
        return getGearch().isRingBond(indexOf(b.getAtom1()), indexOf(b.getAtom2()));
    }

    /**
     * Gets the size of the smallest ring of an atom.
     * @param i the atom index
     * @return the ring size, 0 if the atom is in no ring
     */
    public int getSmallestRingSizeOfAtom(int i) {
        int min = 0;
        for (int[] r : getSSSR()) {
            for (int a : r) {
                if (a == i && (min == 0 || r.length < min)) {
                    min = r.length;
                }
            }
        }
        return min;
    }

    // ------------------------------------------------------------ aromaticity

    /**
     * Aromatizes with the general method.
     */
    public void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /**
     * Aromatizes or dearomatizes: a non-negative value aromatizes with that
     * method, a negative value -(m+1) dearomatizes.
     * @param method the method, see {@link #AROM_GENERAL}
     */
    public void aromatize(int method) {
        // A negative method dearomatizes, whatever its value.
        if (method < 0) {
            dearomatize();
            return;
        }
        aromatize(method, true);
    }

    /**
     * Aromatizes: bonds of rings (and, with the general method, of fused ring
     * systems) that hold 4n+2 pi electrons become aromatic.
     * @param method {@link #AROM_BASIC}, or any other value for the general method (the
     *        checkers' and Aromata's general and loose methods are 2 and 3)
     * @param deAromatizeAcrossComponents not used by a plain graph
     */
    public void aromatize(int method, boolean deAromatizeAcrossComponents) {
        // Any method other than AROM_BASIC selects the general search.
        boolean[] arom = Aromaticity.findAromaticBonds(this, method != AROM_BASIC);
        // The counts are taken before any bond becomes aromatic, because the valence check
        // afterwards may give different numbers.
        int[] hBefore = new int[getAtomCount()];
        for (int i = 0; i < hBefore.length; ++i) {
            hBefore[i] = getAtom(i).getImplicitHcount();
        }
        for (int k = 0; k < arom.length; ++k) {
            if (arom[k]) {
                getBond(k).setFlags(MolBond.AROMATIC, MolBond.TYPE_MASK);
            }
        }
        // aromatic bonds count 1.5: atoms like the NH of pyrrole keep their hydrogens fixed
        for (int i = 0; i < hBefore.length; ++i) {
            MolAtom a = getAtom(i);
            a.valenceCheck();
            if (a.getImplicitHcount() != hBefore[i]) {
                a.setImplicitHcount(hBefore[i]);
            }
        }
        resetCtab();
    }

    /**
     * Dearomatizes with a method.
     * @param method the method (all methods give a Kekule structure here)
     * @return true if every aromatic bond could be assigned
     */
    public boolean dearomatize(int method) {
        return dearomatize();
    }

    /**
     * Replaces aromatic bonds by alternating single and double bonds (a
     * Kekule structure).
     * @return true if every aromatic bond could be assigned
     */
    public boolean dearomatize() {
        boolean ok = Aromaticity.kekulize(this);
        // hydrogens fixed for the aromatic form are freed where the valence gives the same count
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (a.isImplicitHFixed()) {
                int h = a.getImplicitHcount();
                a.setImplicitHcount(-1);
                if (a.getImplicitHcount() != h) {
                    a.setImplicitHcount(h);
                }
            } else {
                a.valenceCheck();
            }
        }
        resetCtab();
        return ok;
    }

    // ------------------------------------------------------------ hydrogens, valence

    /**
     * Recomputes the implicit hydrogen counts of all atoms.
     */
    public void valenceCheck() {
        for (int i = 0; i < getAtomCount(); ++i) {
            getAtom(i).valenceCheck();
        }
    }

    /**
     * Gets the total implicit hydrogen count.
     * @return the sum over the atoms
     */
    public int getImplicitHcount() {
        int n = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            n += getAtom(i).getImplicitHcount();
        }
        return n;
    }

    /**
     * Gets the number of explicit hydrogen atoms.
     * @return the count
     */
    public int getExplicitHcount() {
        return getAtomCount(1);
    }

    /**
     * Gets the number of lone pairs of an atom: the explicit lone pair atoms
     * bonded to it.
     * @param i the atom index
     * @return the count
     */
    public int getLonePairCount(int i) {
        MolAtom a = getAtom(i);
        int n = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            if (a.getLigand(k).getAtno() == MolAtom.LONE_PAIR) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Adds or removes explicit hydrogens.
     * @param add true to turn the implicit hydrogens into explicit atoms,
     *            false to make the explicit ones implicit
     * @return false if, after adding, an atom still has implicit hydrogens
     */
    public boolean hydrogenize(boolean add) {
        // Returns false only when adding leaves an atom with implicit hydrogens, as atoms from
        // LIST on keep theirs.
        if (!add) {
            implicitizeHydrogens(0);
            return true;
        }
        addExplicitHydrogens();
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getImplicitHcount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the implicit hydrogens of every atom into explicit atoms, placed
     * next to their atom.
     */
    public void addExplicitHydrogens() {
        // Taken before the loop so that the hydrogen atoms added here are not visited themselves.
        int n = getAtomCount();
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            int h = a.getImplicitHcount();
            if (h <= 0 || a.getAtno() >= MolAtom.LIST) {
                continue;
            }
            boolean fixed = a.isImplicitHFixed();
            double len = MolBond.desiredLength(a.getAtno(), 1, 1, getDim());
            // a 2D stereo center keeps its parity: the new hydrogen gets a wedge if it needs one
            int parity = getDim() == 2 && h == 1 ? getParity(i) : 0;
            MolBond hb = null;
            for (int k = 0; k < h; ++k) {
                // Computed again for each hydrogen: the one added before is already a ligand, so
                // the next one goes into the largest gap that is left.
                double ang = freeDirection(a);
                MolAtom ha = new MolAtom(1, a.getX() + len * Math.cos(ang), a.getY() + len * Math.sin(ang),
                                         a.getZ());
                add(ha);
                hb = new MolBond(a, ha, MolBond.SINGLE);
                add(hb);
            }
            // Fixed implicit hydrogens are now explicit atoms; the count is reset so they are not
            // counted twice.
            if (fixed) {
                a.setImplicitHcount(0);
            }
            a.valenceCheck();
            // Tries the wedge values from UP, doubling, up to DOWN on the new hydrogen's bond
            // until the atom gets back its old parity. parity is only non-zero when h is 1, so hb
            // is then the single bond just added and is never null here.
            for (int st = MolBond.UP; parity != 0 && getParity(i) != parity && st <= MolBond.DOWN; st *= 2) {
                hb.setFlags(st, MolBond.STEREO1_MASK);
            }
        }
    }

    /**
     * Gets the direction (angle in the xy plane) in the middle of the largest
     * gap between the bonds of an atom.
     */
    private static double freeDirection(MolAtom a) {
        int n = a.getBondCount();
        if (n == 0) {
            return 0;
        }
        double[] ang = new double[n];
        for (int i = 0; i < n; ++i) {
            MolAtom b = a.getLigand(i);
            ang[i] = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
        }
        // With one ligand, the new direction is 120 degrees from it; with none, freeDirection
        // returns 0, along +x.
        if (n == 1) {
            return ang[0] + 2 * Math.PI / 3;
        }
        Arrays.sort(ang);
        double best = -1, dir = 0;
        for (int i = 0; i < n; ++i) {
            // The last gap wraps around: it runs from the largest angle to the smallest plus 2*pi.
            // For example, ligands at 0 and pi/2 give gaps of pi/2 and 3*pi/2, so the direction is
            // (pi/2 + 2*pi)/2 = 5*pi/4.
            double next = i + 1 < n ? ang[i + 1] : ang[0] + 2 * Math.PI;
            if (next - ang[i] > best) {
                best = next - ang[i];
                dir = (ang[i] + next) / 2;
            }
        }
        return dir;
    }

    /**
     * Removes explicit hydrogens and counts them as implicit ones.
     * @param flags which hydrogens may go besides the plain ones: 1 isotopes
     *              (D, T), 2 charged, 4 mapped, 8 ones on wedged bonds
     */
    public void implicitizeHydrogens(int flags) {
        implicitizeHydrogens(flags, null);
    }

    /**
     * Removes explicit hydrogens bonded to the given atoms (all atoms if null).
     * @param flags see {@link #implicitizeHydrogens(int)}
     * @param atoms the atoms to remove hydrogens from, or null
     */
    public void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        implicitizeHydrogens(flags, atoms, false);
    }

    /**
     * Removes explicit hydrogens bonded to the given atoms (all atoms if null).
     * A hydrogen stays if it has no single bond to exactly one heavy atom, or
     * it has a radical or special property not allowed by the flags.
     * @param flags see {@link #implicitizeHydrogens(int)}
     * @param atoms the atoms to remove hydrogens from, or null
     * @param check whether to check that the atoms belong to this graph
     */
    public void implicitizeHydrogens(int flags, MolAtom[] atoms, boolean check) {
        if (check && atoms != null) {
            for (int i = 0; i < atoms.length; ++i) {
                if (indexOf(atoms[i]) < 0) {
                    throw new RuntimeException("Atom " + i + " does not belong to molecule.");
                }
            }
        }
        java.util.Set<MolAtom> allowed = null;
        if (atoms != null) {
            allowed = java.util.Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
            allowed.addAll(Arrays.asList(atoms));
        }
        // Runs from the end because removeAtom shifts the atoms above the removed one, and those
        // have already been visited.
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom h = getAtom(i);
            if (!h.isImplicitizableH(flags)) {
                continue;
            }
            MolAtom heavy = h.getLigand(0);
            // The heavy neighbour must be in this graph and, when atoms are given, among them. The
            // set compares by identity, not by equals.
            if (indexOf(heavy) < 0 || (allowed != null && !allowed.contains(heavy))) {
                continue;
            }
            boolean fixed = heavy.isImplicitHFixed();
            int before = heavy.getImplicitHcount();
            removeAtom(i);
            // A fixed count is not recomputed, so it is raised by hand for each removed hydrogen.
            // A free count is recomputed from the new bonds.
            if (fixed) {
                heavy.setImplicitHcount(before + 1);
            } else {
                heavy.valenceCheck();
            }
        }
    }

    // ------------------------------------------------------------ formula, mass

    /**
     * Gets the molecular formula in Hill order (C, H, then the others
     * alphabetically; alphabetical if there is no carbon), with the total charge.
     * @return the formula, e.g. "C2H6O"
     */
    public String getFormula() {
        // TreeMap keeps the symbols in alphabetical order. C and H are taken out first for Hill
        // order; without carbon, H stays in alphabetical place. Example: ethanol gives "C2H6O".
        TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
        int charge = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            int z = a.getAtno();
            charge += a.getCharge();
            // Atoms with number 0 or from LIST on add no symbol, but their charge and implicit
            // hydrogens still count.
            if (z > 0 && z < MolAtom.LIST) {
                counts.merge(MolAtom.symbolOf(z, a.getMassno()), 1, Integer::sum);
            }
            int h = a.getImplicitHcount();
            if (h > 0) {
                counts.merge("H", h, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        Integer c = counts.get("C");
        if (c != null) {
            appendCount(sb, "C", c);
            counts.remove("C");
            Integer h = counts.remove("H");
            if (h != null) {
                appendCount(sb, "H", h);
            }
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            appendCount(sb, e.getKey(), e.getValue());
        }
        // A charge of +1 is written "+", -2 is written "-2".
        if (charge != 0) {
            sb.append(charge > 0 ? "+" : "-");
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        return sb.toString();
    }

    private static void appendCount(StringBuilder sb, String sym, int n) {
        sb.append(sym);
        if (n > 1) {
            sb.append(n);
        }
    }

    /**
     * Gets the molecular weight: the sum of the atom masses and the masses of
     * the implicit hydrogens.
     * @return the mass
     */
    public double getMass() {
        double m = 0;
        double hmass = PeriodicSystem.getMass(1);
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            m += a.getMass();
            m += a.getImplicitHcount() * hmass;
        }
        return m;
    }

    /**
     * Adds the conserved quantities of an atom (charge, and the count of each
     * element with its implicit hydrogens) multiplied by a factor.
     * @param a the atom
     * @param q index 0 holds the charge, index z the count of element z
     * @param mul the factor
     */
    protected void sumConservedQuantities(MolAtom a, int[] q, int mul) {
        // Example: a carbon with 3 implicit hydrogens and mul -1 lowers q[6] by 1 and q[1] by 3.
        // Elements from q.length on are not counted.
        q[0] += mul * a.getCharge();
        int z = a.getAtno();
        if (z > 0 && z < q.length) {
            q[z] += mul;
        }
        if (q.length > 1) {
            q[1] += mul * a.getImplicitHcount();
        }
    }

    // ------------------------------------------------------------ geometry

    /**
     * Transforms the coordinates of all atoms.
     * @param t the transformation
     */
    public void transform(CTransform3D t) {
        transform(t, true);
    }

    /**
     * Transforms the coordinates of the atoms this graph holds itself (not those of
     * its sub-graphs, which transform their own).
     * @param t the transformation
     * @param preserveNullBonds not used by a plain graph
     */
    public void transform(CTransform3D t, boolean preserveNullBonds) {
        DPoint3 p = new DPoint3();
        // Only the own atoms are moved, through the array; one point is reused for all of them.
        for (int i = 0; i < atomCount; ++i) {
            MolAtom a = theAtoms[i];
            a.getLocation(p);
            t.transform(p);
            a.setXYZ(p.x, p.y, p.z);
        }
    }

    /**
     * Gets the corners of the box enclosing the atoms.
     * @return {min, max}
     */
    public DPoint3[] getEnclosingCube() {
        DPoint3 min = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        DPoint3 max = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        int n = getAtomCount();
        // An empty graph gives two points at the origin instead of the initial extreme values.
        if (n == 0) {
            return new DPoint3[] {new DPoint3(), new DPoint3()};
        }
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            min.x = Math.min(min.x, a.getX());
            min.y = Math.min(min.y, a.getY());
            min.z = Math.min(min.z, a.getZ());
            max.x = Math.max(max.x, a.getX());
            max.y = Math.max(max.y, a.getY());
            max.z = Math.max(max.z, a.getZ());
        }
        return new DPoint3[] {min, max};
    }

    /**
     * Gets the geometric center of the atoms.
     * @return the center
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        calcCenter(c, null);
        return c;
    }

    /**
     * Computes the geometric center of the atoms, transformed if a transformation is given.
     * @param c the point to fill
     * @param t the transformation or null
     */
    public void calcCenter(DPoint3 c, CTransform3D t) {
        c.x = c.y = c.z = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; ++i) {
            MolAtom a = getAtom(i);
            c.x += a.getX();
            c.y += a.getY();
            c.z += a.getZ();
        }
        // With no atoms the center stays at the origin, and is still transformed if t is given.
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        if (t != null) {
            t.transform(c);
        }
    }

    /**
     * Gets the average bond length.
     * @return the average length, 0 if there are no bonds
     */
    public double bondlength() {
        double s = 0;
        int n = getBondCount();
        for (int i = 0; i < n; ++i) {
            s += getBond(i).getLength();
        }
        return n > 0 ? s / n : 0;
    }

    /**
     * Generates coordinates.
     * @param dim the dimension (2 or 3)
     * @param opts clean options, or null
     * @return true on success
     */
    public boolean clean(int dim, String opts) {
        return clean(dim, opts, null);
    }

    /**
     * Generates coordinates: a 2D layout of each fragment, fragments placed
     * side by side. A molecule is built in 3D by the Clean3D module (options
     * as it takes them); another graph gets the 2D layout with z = 0. The
     * parities stored in a graph without coordinates are set with wedges. The arrow of a
     * reaction is placed between its reactants and products.
     * @param dim the dimension (2 or 3)
     * @param opts clean options, or null
     * @param pm progress monitor, or null
     * @return true on success
     */
    public boolean clean(int dim, String opts, MProgressMonitor pm) {
        // Only a Molecule is built in 3D, by the module; success is a result of 0. Any other graph
        // gets the 2D layout even when 3 is asked for.
        if (dim == 3 && this instanceof Molecule) {
            Object r = ((beldetia.marvin.util.MarvinModule) beldetia.marvin.util.MarvinModule.load("Clean3D", null))
                    .modfunc(new Object[] {this, opts, pm});
            return Integer.valueOf(0).equals(r);
        }
        int[] parities = null;
        // This must run before the layout and before setDim. With dimension 0 the parities live in
        // the atom flags; after setDim they would be computed from the new coordinates instead.
        if (getDim() == 0) {
            parities = new int[getAtomCount()];
            for (int i = 0; i < parities.length; ++i) {
                parities[i] = getParity(i);
            }
        }
        Layout2D.layout(this, null);
        setDim(dim == 3 ? 3 : 2);
        if (RxnMolecule.getReaction(this) != null) {
            RxnMolecule.getReaction(this).setReactionArrow();
        }
        // The stored parities were read before the layout, while the dimension was still 0 and
        // getParity read them from the atom flags. Once setDim has run, setParity turns them into
        // wedges on the new coordinates.
        if (parities != null) {
            setParity(parities);
        }
        return true;
    }

    /**
     * Generates coordinates for some atoms only; the others keep their place.
     * @param dim the dimension
     * @param fixed indexes of atoms that keep their coordinates, or null
     * @param opts clean options
     * @return true on success
     */
    public boolean partialClean(int dim, int[] fixed, String opts) {
        Layout2D.layout(this, fixed);
        setDim(dim == 3 ? 3 : 2);
        return true;
    }

    /**
     * Lays out the atoms mapped to a template where the template has them, and the other atoms
     * around them.
     * @param template the template, with 2D coordinates
     * @param map the index in this graph of each template atom, negative for none
     * @param opts clean options
     * @return true on success
     */
    public boolean partialClean(MoleculeGraph template, int[] map, String opts) {
        // Only template atoms mapped to an atom inside this graph are placed and fixed; the layout
        // is always 2D.
        int[] fixed = new int[map.length];
        int n = 0;
        for (int i = 0; i < map.length && i < template.getAtomCount(); i++) {
            if (map[i] >= 0 && map[i] < getAtomCount()) {
                MolAtom t = template.getAtom(i);
                getAtom(map[i]).setXY(t.getX(), t.getY());
                fixed[n++] = map[i];
            }
        }
        return partialClean(2, java.util.Arrays.copyOf(fixed, n), opts);
    }

    /**
     * Checks whether another graph has the same atoms and connections up to
     * renumbering, as far as graph invariants tell: same counts and the same
     * multiset of invariants.
     * @param g the other graph
     * @return true if similar
     */
    public boolean isSimilarTo(MoleculeGraph g) {
        if (g.getAtomCount() != getAtomCount() || g.getBondCount() != getBondCount()) {
            return false;
        }
        int[] a = new int[getAtomCount()];
        int[] b = new int[g.getAtomCount()];
        long[] ka = new long[a.length];
        long[] kb = new long[b.length];
        getGearch().getGrinv(a, 0);
        g.getGearch().getGrinv(b, 0);
        // invariant ranks are local to a graph; compare element and degree spectra with the class sizes
        for (int i = 0; i < a.length; ++i) {
            // Key layout: atomic number from bit 40, neighbour count in bits 32 to 39, the size of
            // the atom's invariant class in the low 32 bits. For example, a carbon with 3
            // neighbours whose invariant two atoms share gives (6 << 40) | (3 << 32) | 2.
            ka[i] = ((long) getAtom(i).getAtno() << 40) | ((long) getNeighborCount(i) << 32) | count(a, a[i]);
            kb[i] = ((long) g.getAtom(i).getAtno() << 40) | ((long) g.getNeighborCount(i) << 32) | count(b, b[i]);
        }
        // Sorted so that the comparison ignores atom numbering; the raw invariant values are not
        // compared across graphs.
        Arrays.sort(ka);
        Arrays.sort(kb);
        return Arrays.equals(ka, kb) && getFormula().equals(g.getFormula());
    }

    private static int count(int[] a, int v) {
        int n = 0;
        for (int x : a) {
            if (x == v) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Computes graph invariants of the atoms, see {@link beldetia.struc.gearch.MoleculeGraphGearch#getGrinv(int[], int)}.
     * @param inv filled with the invariant of each atom
     * @return the number of different invariants
     */
    public int getGrinv(int[] inv) {
        return getGrinv(inv, 0);
    }

    /**
     * Computes graph invariants of the atoms.
     * @param inv filled with the invariant of each atom
     * @param options kind of invariants
     * @return the number of different invariants
     */
    public int getGrinv(int[] inv, int options) {
        return getGearch().getGrinv(inv, options);
    }

    /**
     * Gets the cis/trans state of a double bond from the coordinates.
     * @param b the bond
     * @return {@link StereoConstants#CIS}, {@link StereoConstants#TRANS}, or 0
     *         if the bond cannot be cis or trans
     */
    public int getStereo2(MolBond b) {
        // Each end needs a ligand besides the other end, or there is no cis/trans to tell.
        if (b.getType() != MolBond.DOUBLE || b.getAtom1().getBondCount() < 2 || b.getAtom2().getBondCount() < 2) {
            return 0;
        }
        return b.calcStereo2() & StereoConstants.CTUMASK;
    }

    /**
     * Gets the cis/trans state of a double bond relative to two ligands, from the coordinates.
     * @param b the bond
     * @param ct1 a ligand of one end of the bond
     * @param ct4 a ligand of the other end
     * @param ssho not used: the state is always taken from the coordinates
     * @return {@link StereoConstants#CIS}, {@link StereoConstants#TRANS}, both for a linear
     *         arrangement, {@link StereoConstants#CTUNSPEC} for a wavy double bond, or 0
     */
    public int getStereo2(MolBond b, MolAtom ct1, MolAtom ct4, boolean ssho) {
        if (b.getType() != MolBond.DOUBLE) {
            return 0;
        }
        if ((b.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
            return StereoConstants.CTUNSPEC;
        }
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // The ends are swapped if needed so that a1 is the end bonded to ct1, which is the order
        // calcStereo2 takes.
        if (ct1 != null && ct1.getBondTo(a1) == null) {
            MolAtom t = a1;
            a1 = a2;
            a2 = t;
        }
        return MolBond.calcStereo2(ct1, a1, a2, ct4);
    }

    /**
     * Gets the cis/trans state of the double bond a1=a2 relative to the ligands ct1 (of a1) and
     * ct4 (of a2), from the coordinates.
     * @param ct1 the index of the ligand of a1
     * @param a1 the index of one end of the double bond
     * @param a2 the index of the other end
     * @param ct4 the index of the ligand of a2
     * @return {@link StereoConstants#CIS}, {@link StereoConstants#TRANS}, both for a linear
     *         arrangement, or 0
     */
    public int getStereo2(int ct1, int a1, int a2, int ct4) {
        return MolBond.calcStereo2(getAtom(ct1), getAtom(a1), getAtom(a2), getAtom(ct4));
    }

    // ------------------------------------------------------------ stereo

    /**
     * Sets the parities of atoms by setting wedges, see {@link #setParity(int, int)}.
     * @param p the parity of each atom, 0 to leave an atom alone
     * @return true if every parity could be set
     */
    public boolean setParity(int[] p) {
        boolean ok = true;
        // &= does not short-circuit, so every atom is tried even after one fails. Values other
        // than odd or even after masking leave the atom alone.
        for (int i = 0; i < p.length && i < getAtomCount(); ++i) {
            int q = p[i] & StereoConstants.PARITY_MASK;
            if (q == StereoConstants.PARITY_ODD || q == StereoConstants.PARITY_EVEN) {
                ok &= setParity(i, q);
            }
        }
        return ok;
    }

    /**
     * Sets the parities of atoms, see {@link #setParity(int[])}.
     * @param p the parity of each atom, 0 to leave an atom alone
     * @param wedges not used (the parity is always set with wedges)
     * @return true if every parity could be set
     */
    public boolean setParity(int[] p, boolean wedges) {
        return setParity(p);
    }

    /**
     * Sets the parities of some atoms.
     * @param atoms the atom indexes
     * @param p the parities
     * @param wedges not used (the parity is always set with wedges)
     * @return true if every parity could be set
     */
    public boolean setLocalParity(int[] atoms, int[] p, boolean wedges) {
        boolean ok = true;
        for (int k = 0; k < atoms.length; ++k) {
            ok &= setParity(atoms[k], p[k]);
        }
        return ok;
    }

    /**
     * Sets the parity of an atom: without coordinates it is stored in the atom's
     * flags; else a wedge from the atom is added (on its first
     * bond without a wedge whose other end has no wedge) if there is none, and
     * the wedges of the atom are flipped if the parity is the opposite.
     * @param i the atom index
     * @param parity {@link StereoConstants#PARITY_ODD} or {@link StereoConstants#PARITY_EVEN}
     * @return true if the atom has the parity now
     */
    public boolean setParity(int i, int parity) {
        return setStereo(i, parity, false);
    }

    /**
     * Sets the CIP chirality of an atom with wedges, see {@link #setParity(int, int)}.
     * @param i the atom index
     * @param chirality {@link StereoConstants#CHIRALITY_R} or {@link StereoConstants#CHIRALITY_S}
     * @return true if the atom has the chirality now
     */
    public boolean setChirality(int i, int chirality) {
        return setStereo(i, chirality, true);
    }

    /**
     * A parity without coordinates is only stored in the flags. Otherwise a wedge is added if the
     * atom has no stereo yet, and the atom's own wedges are flipped when the result is the
     * opposite. CIP chirality is always set through wedges, even with dimension 0.
     */
    private boolean setStereo(int i, int value, boolean cip) {
        MolAtom a = getAtom(i);
        if (!cip && getDim() == 0) {
            a.setFlags(value, StereoConstants.PARITY_MASK);
            return true;
        }
        int cur = cip ? getChirality(i) : getParity(i);
        if (cur == value) {
            return true;
        }
        if (cur == 0) {
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                if ((b.getFlags() & MolBond.STEREO1_MASK) == 0 && indexOf(b) >= 0) {
                    // Wedges are read at their first atom only (see
                    // isOnlyFirstAtomInStereoCalculation), so the bond is turned to start at this
                    // atom before it gets the wedge.
                    if (b.getAtom1() != a) {
                        b.swap();
                    }
                    b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                    break;
                }
            }
            cur = cip ? getChirality(i) : getParity(i);
            if (cur == value) {
                return true;
            }
        }
        // A zero here means even a new wedge gave no stereo center, so there is nothing to flip.
        if (cur == 0) {
            return false;
        }
        // Turning every UP wedge that starts here into DOWN, and every DOWN into UP, inverts the
        // computed parity or chirality. Wedges that start at the other end are left alone.
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            if (b.getAtom1() == a) {
                int st = b.getFlags() & MolBond.STEREO1_MASK;
                if (st == MolBond.UP) {
                    b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                } else if (st == MolBond.DOWN) {
                    b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                }
            }
        }
        return (cip ? getChirality(i) : getParity(i)) == value;
    }

    /**
     * Gets the parity of an atom computed from the coordinates and wedges, or
     * the parity stored in the atom's flags if the graph has no coordinates.
     * Looking with the highest-index ligand (an implicit hydrogen counts as the
     * highest) pointing away, the other three in increasing index order run
     * clockwise for parity 1 (odd) and counterclockwise for 2 (even).
     * @param i the atom index
     * @return 0 if not a stereo center, else 1 or 2
     */
    public int getParity(int i) {
        if (getDim() == 0) {
            int p = getAtom(i).getFlags() & StereoConstants.PARITY_MASK;
            // p == 0 skips the Parity module call. A stored parity is reported only while the atom
            // is still a chiral center by the module's test.
            return p == 0 || beldetia.marvin.modules.Parity.chiralAtoms(this)[i] ? p : 0;
        }
        return Stereo.parity(this, i);
    }

    /**
     * Gets the parity of an atom relative to its ligand order.
     * @param i the atom index
     * @return the parity, see {@link #getParity(int)}
     */
    public int getLocalParity(int i) {
        return getParity(i);
    }

    /**
     * Gets the CIP chirality of an atom.
     * @param i the atom index
     * @return {@link StereoConstants#CHIRALITY_R}, {@link StereoConstants#CHIRALITY_S} or 0
     */
    public int getChirality(int i) {
        return Stereo.chirality(this, i);
    }

    /**
     * Checks that every wedge starts at a possible stereo center.
     * @return true if no wedge is misplaced
     */
    public boolean stereoClean() {
        for (int k = 0; k < getBondCount(); ++k) {
            MolBond b = getBond(k);
            if ((b.getFlags() & MolBond.STEREO1_MASK) != 0) {
                int i = indexOf(b.getAtom1());
                if (i >= 0 && getParity(i) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the class name with the atom and bond counts.
     * @return the text
     */
    public String toString() {
        String n = getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1) + "@" + Integer.toHexString(System.identityHashCode(this));
    }
    // ------------------------------------------------------------ tables with hydrogens

    /**
     * Creates a connection table in which the implicit hydrogens are atoms too:
     * they get the indexes from {@code getAtomCount()} on, atom by atom.
     * Row i of a real atom lists its neighbours and then its implicit hydrogens;
     * the row of an implicit hydrogen holds its one neighbour.
     * @return the connection table of getAtomCount() + getImplicitHcount() rows
     */
    public int[][] createCHtab() {
        // Example: two atoms, the first with 3 implicit hydrogens and the second with 2, give 7
        // rows. The hydrogens of atom 0 are 2, 3 and 4, those of atom 1 are 5 and 6, and row 0
        // ends with 2, 3, 4.
        int[][] ct = getCtab();
        int n = ct.length;
        int[][] res = new int[n + getImplicitHcount()][];
        int h = n;
        for (int i = 0; i < n; ++i) {
            int ih = getAtom(i).getImplicitHcount();
            res[i] = java.util.Arrays.copyOf(ct[i], ct[i].length + ih);
            for (int k = 0; k < ih; ++k, ++h) {
                res[i][ct[i].length + k] = h;
                res[h] = new int[] {i};
            }
        }
        return res;
    }

    /**
     * Creates the bond index matrix that belongs to {@link #createCHtab()}:
     * entry (i, j) is the index of the bond between atoms i and j, -2 between an
     * atom and its implicit hydrogen, -1 if they are not bonded.
     * @return the square matrix of getAtomCount() + getImplicitHcount() rows
     */
    public int[][] createBHtab() {
        int[][] bt = getBtab();
        int n = bt.length;
        int size = n + getImplicitHcount();
        int[][] res = new int[size][size];
        for (int i = 0; i < size; ++i) {
            java.util.Arrays.fill(res[i], -1);
            if (i < n) {
                System.arraycopy(bt[i], 0, res[i], 0, n);
            }
        }
        int h = n;
        for (int i = 0; i < n; ++i) {
            int ih = getAtom(i).getImplicitHcount();
            for (int k = 0; k < ih; ++k, ++h) {
                // The hydrogen indexes are numbered as in createCHtab: atom by atom, from n on.
                res[i][h] = -2;
                res[h][i] = -2;
            }
        }
        return res;
    }

    /**
     * Gets the bonds of the smallest set of smallest rings as a bit set packed
     * in longs, the highest bit first: bond i is bit {@code 63 - i % 64} of
     * word {@code i / 64}.
     * @return the bit set, one word for each 64 bonds
     */
    public long[] getSSSRBondSetInLong() {
        long[] set = new long[(getBondCount() + 63) / 64 + 1];
        for (int[] ring : getSSSRBonds()) {
            for (int b : ring) {
                if (b >= 0) {
                    // The shift binds after the minus: 1L << (63 - b % 64). For example, bond 0 is
                    // the sign bit of word 0, and bond 65 is bit 62 of word 1.
                    set[b / 64] |= 1L << 63 - b % 64;
                }
            }
        }
        return set;
    }

    /**
     * Tells whether the parity calculation reads a wedge at its first atom only.
     * The parities of this graph ({@link #getParity(int)}) take a wedge as the
     * stereo mark of the atom it starts from, never of its end atom.
     * @return true
     */
    public boolean isOnlyFirstAtomInStereoCalculation() {
        return true;
    }

    /**
     * Computes graph invariants as if the explicit hydrogens were implicit, so
     * that they make no difference between atoms. Each hydrogen atom gets the
     * invariant one above the largest of the other atoms.
     * @param inv filled with the invariant of each atom of this graph
     * @return the number of different invariants of the heavy atoms
     */
    public int calcDehydrogenizedGrinv(int[] inv) {
        MoleculeGraph g = (MoleculeGraph) clone();
        int n = getAtomCount();
        MolAtom[] heavy = new MolAtom[n];
        int[] orig = new int[n];
        int m = 0;
        for (int i = 0; i < n; ++i) {
            // The clone lists the atoms in this graph's order, so index i in g is atom i here.
            if (g.getAtom(i).getAtno() != 1) {
                heavy[m] = g.getAtom(i);
                orig[m++] = i;
            }
        }
        // Hydrogens are removed from the end so the indexes still to be visited do not shift. The
        // heavy atoms are then found again by indexOf, not by their old index.
        for (int i = n - 1; i >= 0; --i) {
            if (g.getAtom(i).getAtno() == 1) {
                g.removeAtom(i);
            }
        }
        int[] gi = new int[g.getAtomCount()];
        int count = g.getGrinv(gi);
        int max = 0;
        for (int k = 0; k < m; ++k) {
            int v = gi[g.indexOf(heavy[k])];
            inv[orig[k]] = v;
            max = Math.max(max, v);
        }
        for (int i = 0; i < n; ++i) {
            if (getAtom(i).getAtno() == 1) {
                // Every hydrogen gets the same value, one above the largest heavy-atom invariant.
                // The returned count covers the heavy atoms only.
                inv[i] = max + 1;
            }
        }
        return count;
    }
    /**
     * Finds all rings up to a size and sorts them into aromatic and aliphatic
     * ones, on a copy aromatized with the given method.
     * @param aromType the aromatization method
     * @param aromatic search only among atoms that can be aromatic
     * @param keepLongest keep only the rings of the largest size found
     * @param maxRingSize the largest ring size searched
     * @param maxRings the number of rings at which the search stops, 0 for no limit
     * @return the aromatic rings at index 0, the other rings at index 1, as atom indexes
     */
    public int[][][] getAromaticAndAliphaticRings(int aromType, boolean aromatic,
            boolean keepLongest, int maxRingSize, int maxRings) {
        // The ring search runs on an aromatized copy, so this graph's bond types stay as they are.
        MoleculeGraph g = (MoleculeGraph) clone();
        g.aromatize(aromType);
        beldetia.marvin.modules.FindAllRings far = new beldetia.marvin.modules.FindAllRings(g);
        far.startRingSearch(maxRingSize, aromatic, maxRings, 0, keepLongest);
        return far.getAromaticAndAliphaticRings();
    }
    /**
     * Gets the sum of the atom charges.
     * @return the total charge
     */
    public int getTotalCharge() {
        int c = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            c += getAtom(i).getCharge();
        }
        return c;
    }

    /**
     * Checks whether any atom has implicit hydrogens.
     * @return true if an implicit hydrogen count is not zero
     */
    public boolean hasImplicitH() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Atom count above which a graph counts as large. */
    private static final int LARGE_MOLECULE_ATOMS = 500;

    /**
     * Tells whether the graph is large: ring searches then work fragment by fragment.
     * @return true above {@value #LARGE_MOLECULE_ATOMS} atoms
     */
    public boolean isLargeMolecule() {
        // Exactly 500 atoms still count as small.
        return getAtomCount() > LARGE_MOLECULE_ATOMS;
    }

    /**
     * Splits the graph into its connected fragments by its bonds alone, as
     * {@link #findFrags(Class)} does.
     * @param cl the class of the fragments
     * @param <C> the class of the fragments
     * @return the fragments
     */
    public <C extends MoleculeGraph> C[] findBasicFrags(Class<C> cl) {
        return findFrags(cl);
    }

    /**
     * Calculates the geometrical center of the atoms.
     * @param c the point that gets the center
     */
    public void calcCenter(DPoint3 c) {
        calcCenter(c, null);
    }

    /**
     * Gives for each atom the indexes of the rings of {@link #getSSSR()} that hold it.
     * @return the ring indexes of each atom
     */
    public int[][] getSSSRIdxesForAtoms() {
        int[][] sssr = getSSSR();
        int n = getAtomCount();
        int[] count = new int[n];
        // Two passes: first each atom's ring count sizes its row, then count is reset and reused
        // as the fill position.
        for (int[] ring : sssr) {
            for (int a : ring) {
                ++count[a];
            }
        }
        int[][] r = new int[n][];
        for (int i = 0; i < n; ++i) {
            r[i] = new int[count[i]];
            count[i] = 0;
        }
        for (int k = 0; k < sssr.length; ++k) {
            for (int a : sssr[k]) {
                r[a][count[a]++] = k;
            }
        }
        return r;
    }

    /**
     * How valences are checked: not at all, or for every atom.
     */
    public enum ValenceCheckState {
        /** No valence errors are reported. */
        OFF,
        /** Valence errors are reported for every atom. */
        FULL
    }

    /**
     * @return {@link ValenceCheckState#FULL} if valence errors are reported, else
     *         {@link ValenceCheckState#OFF}
     */
    public ValenceCheckState getValenceCheckState() {
        return isValenceCheckEnabled() ? ValenceCheckState.FULL : ValenceCheckState.OFF;
    }

    /**
     * Turns reporting valence errors on or off, as {@link #setValenceCheckEnabled(boolean)} does,
     * but without checking the atoms now: call {@link #valenceCheck()} for that.
     * @param state the state
     */
    public void setValenceCheckState(ValenceCheckState state) {
        valenceCheckDisabled = state == ValenceCheckState.OFF;
    }

    /**
     * Checks the valences of some atoms.
     * @param atoms the atoms, null for all
     */
    public void valenceCheck(java.util.List<MolAtom> atoms) {
        if (atoms == null) {
            valenceCheck();
            return;
        }
        for (MolAtom a : atoms) {
            a.valenceCheck();
        }
    }

    /**
     * Marks the atoms with query properties as query atoms, see {@link MolAtom#qpropCheck()}.
     * @param atoms the atoms, null for all
     */
    public void qpropCheck(java.util.List<MolAtom> atoms) {
        int n = atoms == null ? getAtomCount() : atoms.size();
        for (int i = 0; i < n; i++) {
            (atoms == null ? getAtom(i) : atoms.get(i)).qpropCheck();
        }
    }

    /**
     * Gets the cis/trans state of the double bond a1=a2 relative to the ligands ct1 and ct4.
     * @see #getStereo2(int, int, int, int)
     */
    public int getStereo2(MolAtom ct1, int a1, int a2, MolAtom ct4) {
        return MolBond.calcStereo2(ct1, getAtom(a1), getAtom(a2), ct4);
    }

    /**
     * Gets the cis/trans state of a double bond relative to two ligands.
     * @see #getStereo2(MolBond, MolAtom, MolAtom, boolean)
     */
    public int getStereo2(MolBond b, MolAtom ct1, MolAtom ct4) {
        return getStereo2(b, ct1, ct4, false);
    }

    /**
     * Checks whether the bond between two atoms can be cis or trans, see
     * {@link #canBeCT(int, int)}.
     * @param a1 first atom index
     * @param a2 second atom index
     * @param grcheck not used
     * @return true if it can
     */
    public boolean canBeCT(int a1, int a2, boolean grcheck) {
        return canBeCT(a1, a2);
    }

    /**
     * Checks whether the bond between two atoms can be cis or trans: a double bond with one or
     * two ligands on both ends, not in a ring of fewer than eight atoms.
     * @param a1 first atom index
     * @param a2 second atom index
     * @return true if it can
     */
    public boolean canBeCT(int a1, int a2) {
        int bi = getBondTable().getBondIndex(a1, a2);
        if (bi < 0 || getBond(bi).getType() != MolBond.DOUBLE) {
            return false;
        }
        MolAtom x = getAtom(a1), y = getAtom(a2);
        // Both bonds and implicit hydrogens count, so each end has the double bond plus one or two
        // other substituents.
        int nx = x.getBondCount() + x.getImplicitHcount();
        int ny = y.getBondCount() + y.getImplicitHcount();
        if (nx < 2 || ny < 2 || nx > 3 || ny > 3) {
            return false;
        }
        // Only rings of the SSSR are looked at. A double bond whose two ends share one of them
        // with fewer than 8 atoms (for example cyclohexene) cannot be cis or trans.
        for (int[] r : getSSSR()) {
            boolean h1 = false, h2 = false;
            for (int a : r) {
                h1 |= a == a1;
                h2 |= a == a2;
            }
            if (h1 && h2 && r.length < 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the bonds of the rings of the SSSR as a set of bond indexes.
     * @return the set
     */
    public java.util.BitSet getSSSRBondSet() {
        java.util.BitSet set = new java.util.BitSet(getBondCount());
        for (int[] ring : getSSSRBonds()) {
            for (int b : ring) {
                if (b >= 0) {
                    set.set(b);
                }
            }
        }
        return set;
    }

    /**
     * Gets the number of fragments.
     * @param options 0 for fragments by bonds; other values are taken the same way here
     * @return the count
     */
    public int getFragCount(int options) {
        return getFragCount();
    }

    /**
     * Collects the fragment of an atom, see {@link #findFrag(int, MoleculeGraph)}.
     * @param i the start atom index
     * @param options taken as in {@link #getFragCount(int)}
     * @param frag the graph to add the fragment to
     */
    public void findFrag(int i, int options, MoleculeGraph frag) {
        findFrag(i, frag);
    }

    /**
     * Takes an atom out of the graph without moving the others: its bonds are isolated and its
     * place in the atom list is left empty (null) until {@link #removeIsolatedAtoms()}, so the
     * indexes of the other atoms stay as they are meanwhile.
     * @param a the atom
     */
    protected void isolate(MolAtom a) {
        // Runs from the end because isolating a bond takes it out of this atom's list.
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            isolate(a.getBond(i));
        }
        int i = indexOf(a);
        if (i >= 0) {
            theAtoms[i] = null;
        }
        resetCtab();
    }

    /**
     * Takes a bond out of the graph without moving the others: it is removed from its atoms and
     * its place in the bond list is left empty (null) until {@link #removeIsolatedBonds()}.
     * @param b the bond
     */
    protected void isolate(MolBond b) {
        b.getAtom1().removeBond(b);
        b.getAtom2().removeBond(b);
        int i = indexOf(b);
        if (i >= 0) {
            theBonds[i] = null;
        }
        resetCtab();
    }

    /**
     * Closes the empty places of the atom list (left by {@link #isolate(MolAtom)} or by
     * subclasses).
     */
    public void removeIsolatedAtoms() {
        int n = 0;
        // The atoms that are left move down in order. Only atoms owned by this graph get a new
        // index.
        for (int i = 0; i < atomCount; i++) {
            if (theAtoms[i] != null) {
                theAtoms[n] = theAtoms[i];
                if (isRealAtomParent() && theAtoms[n].parentGraph == this) {
                    theAtoms[n].index = n;
                }
                n++;
            }
        }
        for (int i = n; i < atomCount; i++) {
            theAtoms[i] = null;
        }
        atomCount = n;
        resetCtab();
    }

    /**
     * Closes the empty places of the bond list (left by {@link #isolate(MolBond)} or by
     * subclasses).
     */
    public void removeIsolatedBonds() {
        int n = 0;
        for (int i = 0; i < bondCount; i++) {
            if (theBonds[i] != null) {
                theBonds[n] = theBonds[i];
                if (isRealAtomParent() && theBonds[n].getParent() == this) {
                    theBonds[n].setIndex(n);
                }
                n++;
            }
        }
        for (int i = n; i < bondCount; i++) {
            theBonds[i] = null;
        }
        bondCount = n;
        resetCtab();
    }

    /**
     * Finds the fragments as selections of this graph's atoms and bonds.
     * @return the fragments
     */
    public SelectionMolecule[] findFrags() {
        return findFrags(SelectionMolecule.class);
    }

    /**
     * Aromatizes with the general method, or dearomatizes.
     * @param arom true to aromatize, false to dearomatize
     */
    public void aromatize(boolean arom) {
        if (arom) {
            aromatize();
        } else {
            dearomatize();
        }
    }

    /**
     * Gets the usual length of a bond between its atoms in this graph's dimension.
     * @param b the bond
     * @return the length
     */
    public double getDesiredLength(MolBond b) {
        return MolBond.desiredLength(b.getAtom1().getAtno(), b.getAtom2().getAtno(), b.getType(), getDim());
    }
}
