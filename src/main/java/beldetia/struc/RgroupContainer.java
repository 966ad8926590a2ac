package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The R-groups of an R-group molecule: for each R-group its members
 * (graphs), its R-logic (the R number in the low bits, see
 * {@link RgMolecule#RG_ID_MASK}) and its occurrence range.
 */
public class RgroupContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Members of each R-group: a list of lists of {@link MoleculeGraph}s. */
    ArrayList rgroups = new ArrayList();
    /** R-logic of each R-group (Integer). */
    ArrayList rlogic = new ArrayList();
    /** Occurrence range of each R-group (String). */
    ArrayList rranges = new ArrayList();

    /**
     * Creates an empty container.
     */
    public RgroupContainer() {
    }

    /**
     * rgroups, rlogic and rranges are parallel lists: index i in each describes the same R-group.
     * Every add or remove must touch all three.
     */
    private List members(int i) {
        return (List) rgroups.get(i);
    }

    /**
     * Gets the number of R-groups.
     * @return the count
     */
    public int getRgroupCount() {
        return rgroups.size();
    }

    /**
     * Gets the number of members of an R-group.
     * @param i the R-group index
     * @return the count
     */
    public int getRgroupMemberCount(int i) {
        return members(i).size();
    }

    /**
     * Gets a member.
     * @param i the R-group index
     * @param j the member index
     * @return the member graph
     */
    public MoleculeGraph getRgroupMember(int i, int j) {
        return (MoleculeGraph) members(i).get(j);
    }

    /**
     * Gets the R number of an R-group.
     * @param i the R-group index
     * @return the id
     */
    public int getRgroupId(int i) {
        // The R number is only the masked low bits, so R-logic values that differ in the higher
        // bits still give the same id.
        return getRlogic(i) & RgMolecule.RG_ID_MASK;
    }

    /**
     * Gets the R number of the R-group holding a member.
     * @param member the member graph
     * @return the id, or -1
     */
    public int getRgroupId(MoleculeGraph member) {
        for (int i = 0; i < rgroups.size(); ++i) {
            if (members(i).contains(member)) {
                return getRgroupId(i);
            }
        }
        return -1;
    }

    /**
     * Finds an R-group by R number.
     * @param id the R number
     * @return the index, or -1
     */
    public int findRgroupIndex(int id) {
        // Masking lets a whole R-logic value be passed. Matching is on the R number only, and the
        // first R-group with that number wins.
        int masked = id & RgMolecule.RG_ID_MASK;
        for (int i = 0; i < rgroups.size(); ++i) {
            if (getRgroupId(i) == masked) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a member to the R-group of an R number (R-logic), creating the R-group if needed.
     * @param id the R number, or a whole R-logic value
     * @param member the member
     * @return the index of the R-group
     */
    public int addRgroup(int id, MoleculeGraph member) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            i = rgroups.size();
            rgroups.add(new ArrayList());
            // The whole value passed in is stored as the R-logic, including any bits above the
            // mask. New R-groups get the default range ">0".
            rlogic.add(Integer.valueOf(id));
            rranges.add(">0");
        }
        members(i).add(member);
        return i;
    }

    /**
     * Gets the R-logic of an R-group.
     * @param i the R-group index
     * @return the R-logic bits
     */
    public int getRlogic(int i) {
        return ((Integer) rlogic.get(i)).intValue();
    }

    /**
     * Sets the R-logic of an R-group; R-groups up to the index are created if needed.
     * @param i the R-group index
     * @param rl the R-logic bits
     */
    public void setRlogic(int i, int rl) {
        ensure(i);
        rlogic.set(i, Integer.valueOf(rl));
    }

    private void ensure(int i) {
        // Filler R-groups get R-logic 0, so their R number reads as 0 until it is set, and
        // findRgroupIndex(0) can match them.
        while (rgroups.size() <= i) {
            rgroups.add(new ArrayList());
            rlogic.add(Integer.valueOf(0));
            rranges.add(">0");
        }
    }

    /**
     * Gets the occurrence range of an R-group.
     * @param i the R-group index
     * @return the range, e.g. "&gt;0" or "1-3"
     */
    public String getRlogicRange(int i) {
        return (String) rranges.get(i);
    }

    /**
     * Sets the occurrence range of an R-group.
     * @param i the R-group index
     * @param range the range
     * @throws IllegalArgumentException if the range cannot be parsed
     */
    public void setRlogicRange(int i, String range) throws IllegalArgumentException {
        // For an existing R-group the message names its R number, otherwise the index. The check
        // runs before ensure, so a rejected range creates no R-groups.
        String r = checkRlogicRange(i < rlogic.size() ? getRgroupId(i) : i, range);
        ensure(i);
        rranges.set(i, r);
    }

    /**
     * Checks and normalizes an occurrence range: comma separated numbers,
     * ranges "n-m" and limits "&gt;n", "&lt;n"; an empty range means "&gt;0".
     * @param rgroupId the R number (for the message)
     * @param range the range
     * @return the range without spaces
     * @throws IllegalArgumentException if the range cannot be parsed
     */
    public static String checkRlogicRange(int rgroupId, String range) throws IllegalArgumentException {
        if (range == null || range.trim().length() == 0) {
            return ">0";
        }
        // Whitespace is dropped before checking, e.g. " 1 - 3 , >5" becomes "1-3,>5".
        String r = range.replaceAll("\\s+", "");
        // The limit -1 keeps empty parts, so "1," or "1,,2" fails the pattern instead of being
        // dropped.
        for (String part : r.split(",", -1)) {
            if (!part.matches("[<>]?\\d+|\\d+-\\d+")) {
                throw new IllegalArgumentException("Invalid occurrence \"" + range + "\" of R" + rgroupId);
            }
            // The pattern allows '-' only between two numbers, e.g. "3-1" is rejected and "2-2"
            // accepted. parseInt on a number too large for int throws NumberFormatException, which
            // is an IllegalArgumentException.
            if (part.indexOf('-') > 0) {
                String[] ab = part.split("-");
                if (Integer.parseInt(ab[0]) > Integer.parseInt(ab[1])) {
                    throw new IllegalArgumentException("Invalid occurrence \"" + range + "\" of R" + rgroupId);
                }
            }
        }
        return r;
    }

    /**
     * Removes all R-groups.
     */
    public void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
    }

    /**
     * Empties every member and removes all R-groups.
     */
    public void removeAll() {
        // Each member graph is emptied before the lists are dropped. clear alone leaves the
        // graphs' contents untouched.
        for (int i = 0; i < rgroups.size(); ++i) {
            for (Object o : members(i)) {
                ((MoleculeGraph) o).removeAll();
            }
        }
        clear();
    }

    /**
     * Finds the member holding an atom.
     * @param a the atom
     * @return the member, or null
     */
    public MoleculeGraph whichRgroupContains(MolAtom a) {
        long id = getRgroupMemberID(a);
        return id >= 0 ? getRgroupMember(getRgroupIndex(id), getRgroupMemberIndex(id)) : null;
    }

    /**
     * Finds the member holding a bond.
     * @param b the bond
     * @return the member, or null
     */
    public MoleculeGraph whichRgroupContains(MolBond b) {
        for (int i = 0; i < rgroups.size(); ++i) {
            for (Object o : members(i)) {
                if (((MoleculeGraph) o).contains(b)) {
                    return (MoleculeGraph) o;
                }
            }
        }
        return null;
    }

    /**
     * Gets the R number of the member holding an atom.
     * @param a the atom
     * @return the R number, or -1
     */
    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i >= 0 ? getRgroupId(i) : -1;
    }

    /**
     * Gets the R-group index of the member holding an atom.
     * @param a the atom
     * @return the index, or -1
     */
    public int rgroupIndexOf(MolAtom a) {
        long id = getRgroupMemberID(a);
        return id >= 0 ? getRgroupIndex(id) : -1;
    }

    /**
     * Gets the packed index (R-group index in the high, member index in the
     * low 32 bits) of the member holding an atom.
     * @param a the atom
     * @return the packed index, or -1
     */
    public long getRgroupMemberID(MolAtom a) {
        // The first match wins in R-group order, then member order.
        for (int i = 0; i < rgroups.size(); ++i) {
            List l = members(i);
            for (int j = 0; j < l.size(); ++j) {
                if (((MoleculeGraph) l.get(j)).contains(a)) {
                    // j is never negative, so the OR does not touch the high half, e.g. i=2, j=5
                    // gives (2 << 32) | 5 = 8589934597. Because i is never negative, every found
                    // id is at least 0 and -1 can mean none.
                    return ((long) i << 32) | j;
                }
            }
        }
        return -1;
    }

    /**
     * Gets the R-group index of a packed index.
     * @param id the packed index
     * @return the R-group index
     */
    public static int getRgroupIndex(long id) {
        // The unsigned shift keeps the R-group index from sign extension. Callers check for -1
        // first.
        return (int) (id >>> 32);
    }

    /**
     * Gets the member index of a packed index.
     * @param id the packed index
     * @return the member index
     */
    public static int getRgroupMemberIndex(long id) {
        return (int) (id & 0xFFFFFFFFL);
    }

    /**
     * Finds the member of an R-group that shares an atom with a graph (or is
     * bonded to one of its atoms).
     * @param g the graph
     * @param id the R number
     * @return the member, or null
     */
    public MoleculeGraph findRgroupMemberFor(MoleculeGraph g, int id) {
        int i = findRgroupIndex(id);
        if (i < 0) {
            return null;
        }
        for (Object o : members(i)) {
            MoleculeGraph m = (MoleculeGraph) o;
            // A member matches if it holds one of g's atoms or a ligand of one. Members are tried
            // in list order.
            for (int k = 0; k < g.getAtomCount(); ++k) {
                MolAtom a = g.getAtom(k);
                if (m.contains(a)) {
                    return m;
                }
                for (int l = 0; l < a.getBondCount(); ++l) {
                    if (m.contains(a.getLigand(l))) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks whether a member consists of atoms of a set only.
     * @param s the atoms
     * @return true if some member has all its atoms in s
     */
    public boolean hasRgroupContainedBy(Set s) {
        for (int i = 0; i < rgroups.size(); ++i) {
            for (Object o : members(i)) {
                if (consistsOf((MoleculeGraph) o, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean consistsOf(MoleculeGraph g, Set s) {
        // An empty member never counts as contained in s, so hasRgroupContainedBy ignores it and
        // removeRgroupsConsistingOf does not remove it.
        if (g.getAtomCount() == 0) {
            return false;
        }
        for (int k = 0; k < g.getAtomCount(); ++k) {
            if (!s.contains(g.getAtom(k))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the members that consist of atoms of a set only; R-groups left
     * without members are removed too.
     * @param s the atoms
     * @return the removed members
     */
    public Iterator removeRgroupsConsistingOf(Set s) {
        List removed = new ArrayList();
        // Both loops run backwards so that removing by index does not shift entries not yet
        // visited. An R-group that was already empty before the call is removed too.
        for (int i = rgroups.size() - 1; i >= 0; --i) {
            List l = members(i);
            for (int j = l.size() - 1; j >= 0; --j) {
                if (consistsOf((MoleculeGraph) l.get(j), s)) {
                    removed.add(l.remove(j));
                }
            }
            if (l.isEmpty()) {
                rgroups.remove(i);
                rlogic.remove(i);
                rranges.remove(i);
            }
        }
        return removed.iterator();
    }

    /**
     * Removes an atom from the member holding it; an emptied member is removed
     * and handed to the parent to clean up.
     * @param a the atom
     * @param incr removal options
     * @param parent the R-group molecule
     */
    public void removeAtom(MolAtom a, int incr, RgMoleculeGraphIface parent) {
        long id = getRgroupMemberID(a);
        if (id < 0) {
            return;
        }
        int i = getRgroupIndex(id);
        MoleculeGraph m = getRgroupMember(i, getRgroupMemberIndex(id));
        m.removeAtom(a, incr);
        if (m.isEmpty()) {
            // Only the member is removed, and the R-group stays even with no members. Packed ids
            // of later members in this R-group shift down by one.
            members(i).remove(m);
            // The parent is told only after the member has left the list.
            parent.cleanupRemovedRgroupMember(m, incr);
        }
    }

    /**
     * Removes a bond from the member holding it.
     * @param b the bond
     * @param incr removal options
     */
    public void removeBond(MolBond b, int incr) {
        MoleculeGraph m = whichRgroupContains(b);
        if (m != null) {
            m.removeBond(b, incr);
        }
    }

    /**
     * Removes the bonds of every member.
     */
    public void removeAllBonds() {
        forEach(m -> m.removeAllBonds());
    }

    /**
     * Rebuilds the atom bond lists of every member.
     */
    public void regenBonds() {
        forEach(m -> m.regenBonds());
    }

    /**
     * Reorders the bonds of every member.
     * @param bonds the bond order
     */
    public void sortBondsAccordingTo(MolBond[] bonds) {
        forEach(m -> m.sortBondsAccordingTo(bonds));
    }

    /**
     * Replaces a bond in the member holding it.
     * @param from the old bond
     * @param to the new bond
     */
    public void replaceBond(MolBond from, MolBond to) {
        MoleculeGraph m = whichRgroupContains(from);
        if (m != null) {
            m.replaceBond(from, to);
        }
    }

    /**
     * Checks whether a member holds an atom.
     * @param a the atom
     * @return true if it does
     */
    public boolean contains(MolAtom a) {
        return getRgroupMemberID(a) >= 0;
    }

    /**
     * Checks whether a member holds a bond.
     * @param b the bond
     * @return true if it does
     */
    public boolean contains(MolBond b) {
        return whichRgroupContains(b) != null;
    }

    /**
     * Checks whether a member has an atom set.
     * @return true if it does
     */
    public boolean hasAtomSet() {
        return any(m -> m.hasAtomSet());
    }

    /**
     * Checks whether a member has a bond set.
     * @return true if it does
     */
    public boolean hasBondSet() {
        return any(m -> m.hasBondSet());
    }

    /**
     * Sets the dimension of every member.
     * @param dim the dimension
     */
    public void setDim(int dim) {
        forEach(m -> m.setDim(dim));
    }

    /**
     * Checks whether every member has the absolute stereo flag.
     * @return true if all have it
     */
    public boolean isAbsStereo() {
        // With no members this is true.
        return !any(m -> !m.isAbsStereo());
    }

    /**
     * Sets the absolute stereo flag of every member.
     * @param b the new value
     */
    public void setAbsStereo(boolean b) {
        forEach(m -> m.setAbsStereo(b));
    }

    /**
     * Sets the location of every member.
     * @param p the location
     */
    public void setLocation(DPoint3 p) {
        forEach(m -> m.setLocation(p));
    }

    /**
     * Transforms every member.
     * @param t the transformation
     * @param preserveNullBonds passed on to the members
     */
    public void transform(CTransform3D t, boolean preserveNullBonds) {
        forEach(m -> m.transform(t, preserveNullBonds));
    }

    /**
     * Makes the explicit hydrogens of every member implicit.
     * @param flags which hydrogens, see {@link MoleculeGraph#implicitizeHydrogens(int)}
     * @param atoms the atoms to remove hydrogens from, or null
     */
    public void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        forEach(m -> m.implicitizeHydrogens(flags, atoms, false));
    }

    /**
     * The members are walked with ArrayList iterators, so a callback that adds or removes members
     * of the same R-group causes a ConcurrentModificationException.
     */
    private void forEach(java.util.function.Consumer<MoleculeGraph> f) {
        for (int i = 0; i < rgroups.size(); ++i) {
            for (Object o : members(i)) {
                f.accept((MoleculeGraph) o);
            }
        }
    }

    private boolean any(java.util.function.Predicate<MoleculeGraph> f) {
        for (int i = 0; i < rgroups.size(); ++i) {
            for (Object o : members(i)) {
                if (f.test((MoleculeGraph) o)) {
                    return true;
                }
            }
        }
        return false;
    }
}
