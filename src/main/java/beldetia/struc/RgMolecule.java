/*
 * Models a molecule made of a scaffold Molecule held in root plus R-group member molecules kept in
 * an RgroupContainer, grouped by R-group id with one packed rlogic integer and one range string
 * per group. Most graph operations go to root first and then to the container, while name,
 * comment, properties, flags and the connection and bond tables come from root alone. Atom indexes
 * past the root's count are resolved by walking the members in group and member order, so getAtom,
 * setAtom, indexOf, getLonePairCount and getParity share one flat numbering. Fusing routes each
 * incoming fragment into the structure it touches, and fixRgroup moves connected fragments into
 * new members. Both root and container are transient and are written by hand in writeObject and
 * readObject.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.RgMoleculeGearch;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keeps the scaffold in root and the R-groups in a container that is created lazily. The container
 * stays null until addRgroup, setRlogic or setRlogicRange needs one, so every accessor checks it
 * for null first.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface, MObjectContainer {

    private static final long serialVersionUID = -939153732283455787L;

    /** Description of R-group numbering scheme in Rlogic, Rlogic is an integer:
     * 
     * bits 0-14:   R#1, these values are used for presentation, most of the time
     * bit 15:      if set then it indicates that R#2 value is different from R#1,
     *              it means the user has specified different R-logic and
     *              R-identifier values
     * bits 16-30:  R#2 value corresponding to R#1 (bits 0-14)
     * bit 31:      if set then it means the R-group has a "rest hydrogen"
     */

    /** Mask used for getting the lower 15 bits of an integer */
    public static final int RG_ID_MASK = 0x00007FFF;
    /** Bit which indicates that there is a different R-logic/identifier pair */
    public static final int RG_ID2_FLAG = 0x00008000;
    /** Shift offset of Rlogic part on bits 16-30 of the integer */
    public static final int RG_ID2_OFF = 16;
    /** Mask which contains the 2nd R# value in bits 16-30 */
    public static final int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;
    /** Bit which indicates the presence of a "rest hydrogen" on the R-group */
    public static final int RG_RESTH = 0x80000000;

    /** Used in rgFlags */
    private static final int REACTION_COMPLETE = 0x1;
    /**
     * Set by setRoot and cleared by clearForImport. While it is set, clearForImport replaces the
     * root with a fresh one instead of emptying the object that was handed to setRoot.
     * REACTION_COMPLETE above is written only by isIncompleteReaction.
     */
    private static final int SETROOT_CALLED = 0x2;

    /**
     * The core molecule, or the scaffold of this R-group molecule.
     * Name, comment and properties of this R-group molecule are stored here.
     * */
    private transient Molecule root;

    /**
     * Null means there are no R-groups. removeAll sets it back to null, while clearForImport only
     * clears it and keeps the object. Being transient, it is rebuilt by readObject, and it stays
     * null when the stream holds zero groups.
     */
    private transient RgroupContainer rgroupContainer = null;

    /**
     * Bit set made of SETROOT_CALLED and REACTION_COMPLETE. It is written as the last int of the
     * serialized form and restored as-is.
     */
    private transient int rgFlags = 0;


    /**
     * The root is created with this object as its parent, with initial room for 32 atoms and 32
     * bonds, and placed at this molecule's location.
     */
    public RgMolecule() {
        // ensure that the root molecule is not big
        root = new Molecule(this, 32, 32);
        root.setLocation(getLocation());
    }


    /**
     * Sets root for this R-group molecule.
     */
    public void setRoot(Molecule root) {
        // The new root takes this molecule's super graph and becomes its child, the same wiring
        // that addRgroup gives to members.
        root.superGraph = this.superGraph;
        root.parentGraph = this;

        root.setLocation(getLocation());

        // The cached connection table no longer matches once the root changes, so it is reset
        // before the swap.
        resetCtab();

        // The old root's Sgroups are dropped from this molecule's list, and the new root's Sgroups
        // are added. This must happen before the field is reassigned, because the removal reads
        // the old root through this.root.
        removeSgroupsOf(this.root, 3);
        addSgroupsOf(root);
        this.root = root;
        rgFlags |= SETROOT_CALLED;
    }

    /**
     * Returns the root of this molecule, with the input format of this
     * molecule set on it.
     */
    public Molecule getRoot() {
        // The input format is stored on this object and copied onto the root on every call, so any
        // format set directly on the root is overwritten here.
        root.setInputFormat(getInputFormat());
        return root;
    }


    public final MoleculeGraph getRootG() {
        return getRoot();
    }


    /**
     * Returns zero without a container. The index-based getters below throw instead.
     */
    public int getRgroupCount() {
        return rgroupContainer != null ? rgroupContainer.getRgroupCount() : 0;
    }


    /**
     * Without a container this throws ArrayIndexOutOfBoundsException for any index. With a
     * container, range handling is left to the container.
     */
    public int getRgroupMemberCount(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMemberCount(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in " +
                                                 "RgMolecule, cannot get R-" +
                                                 "group member count for " +
                                                 rgroupIndex);
    }


    public Molecule getRgroupMember(int rgroupIndex, int rgroupMemberIndex) {
        if (rgroupContainer != null) {
            return (Molecule)rgroupContainer.getRgroupMember(rgroupIndex,
                                                             rgroupMemberIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in " +
                                                 "RgMolecule, cannot get R-" +
                                                 "group member " +
                                                 rgroupIndex + ", " +
                                                 rgroupMemberIndex);
    }


    public final MoleculeGraph getRgroupMemberG(int rgroupIndex,
                                                int rgroupMemberIndex) {
        return getRgroupMember(rgroupIndex, rgroupMemberIndex);
    }


    public int getRgroupId(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupId(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in " +
                                                 "RgMolecule, cannot get R#" +
                                                 " ID for " + rgroupIndex);
    }


    /**
     * Returns -1 when no container exists.
     */
    public int findRgroupIndex(int rgroupId) {
        return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgroupId) : -1;
    }


    /**
     * Before insertion the member is re-parented to this molecule and moved to its location. After
     * insertion its Sgroups are added to this molecule's list so they are visible from the top
     * level, and incGrinvCCOnly records the change. The return value is whatever the container's
     * addRgroup yields.
     */
    public int addRgroup(int rgroupId, Molecule rgroupMember) {
        rgroupMember.superGraph = this.superGraph;
        rgroupMember.parentGraph = this;
        rgroupMember.setLocation(getLocation());

        final int res;
        if (rgroupContainer != null) {
            res = rgroupContainer.addRgroup(rgroupId, rgroupMember);
        } else {
            // The first add creates the container. Until then a molecule without R-groups keeps a
            // null container.
            RgroupContainer newContainer = new RgroupContainer();
            res = newContainer.addRgroup(rgroupId, rgroupMember);
            rgroupContainer = newContainer;
        }

        addSgroupsOf(rgroupMember);
        incGrinvCCOnly();
        return res;
    }


    public boolean hasRgroupContainedBy(Set s) {
        return rgroupContainer != null && rgroupContainer.hasRgroupContainedBy(s);
    }

    /**
     * Removes the R-groups consisting of the atoms in the passed Set and
     * fuses them into the root molecule. The atoms of the moved R-groups
     * are removed from the Set.
     *
     * @param s the Set of atoms, usually a Selection object
     * @return the number of R-group graphs fused into the root molecule
     */
    public int unRgroupAtoms(Set s) {
        int ret = 0;

        if (rgroupContainer != null) {
            // The iterator yields the member graphs taken out of the container. Each one is
            // counted, its atoms are removed from s, and it is then fused into the root.
            final Iterator notToRemove = rgroupContainer.removeRgroupsConsistingOf(s);

            while (notToRemove.hasNext()) {
                ++ret;
                final MoleculeGraph rgPart = (MoleculeGraph)notToRemove.next();
                for (int i = 0; i < rgPart.getAtomCount(); ++i) {
                    s.remove(rgPart.getAtom(i));
                }

                root.fuse(rgPart);
            }
        }
        return ret;
    }

    /**
     * Replaces the atoms in selectionMolecule with a new Rgroup identified
     * by rgroupId.
     *
     * The Sgroups of the atoms are moved to the newly created Rgroup.
     *
     * @param selectionMolecule SelectionMolecule with selected atoms to be replaced.
     * @param rgroupId new rgroup id
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule selectionMolecule,
                                          int rgroupId) {
        // The steps run in a fixed order: copy the selection into newRgroup, move the Sgroups
        // while the original atoms still exist, delete the originals, then repoint the document
        // graphics. The code pairs index i of the selection with index i of newRgroup, so the copy
        // must keep atom order.
        final Molecule newRgroup = new Molecule();

        // Clone the part of the molecule to become the rgroup.
        newRgroup.fuse((MoleculeGraph)selectionMolecule.clone());
        // Move Sgroups belonging to rgroup-to-be to the empty molecule
        moveSgroupsTo(newRgroup, selectionMolecule);

        // The atoms leave this molecule in reverse order. The selection itself still lists them
        // until removeAll below, and the graphics loop needs that.
        for (int i = selectionMolecule.getAtomCount() - 1; i >= 0; --i) {
            removeAtom(selectionMolecule.getAtom(i));
        }
        // Graphics objects that pointed at the removed atoms are switched to the matching new
        // atoms. This is skipped when the molecule is not in a document.
        MDocument doc = getDocument();
        if (doc != null) {
            for (int i = selectionMolecule.getAtomCount() - 1; i >= 0; --i) {
                doc.replaceAtomInGraphicsObjects(selectionMolecule.getAtom(i),
                                                 newRgroup.getAtom(i));
            }
        }
        // The abs flag is read from the selection before removeAll empties it.
        newRgroup.setAbsStereo(selectionMolecule.isAbsStereo());
        selectionMolecule.removeAll();

        // If the rgroup to be added is disconnected, then it will be added
        // as several structures with the same rgroup id.
        MoleculeGraph[] fragments =
            newRgroup.findFrags(Molecule.class);
        // Each fragment is added as a member under rgroupId and then fused into the now empty
        // selection. As a result the caller's selection holds the new R-group atoms afterwards.
        for (int i = 0; i < fragments.length; ++i) {
            addRgroup(rgroupId, (Molecule)fragments[i]);
            selectionMolecule.fuse(fragments[i]);
        }
    }


    /**
     * Handles moving the S-Groups of selected atoms when they are moved to
     * a newly created R-group.
     */
    private void moveSgroupsTo(Molecule destMolecule,
                               SelectionMolecule selectionMolecule) {
        // Move root sgroups
        getSgroupCount();
        // The loop runs backwards because matching entries are removed during the loop. A selected
        // Sgroup moves to destMolecule and leaves both this molecule's list and the root's list.
        for (int i = getSgroupCount() - 1; i >= 0; --i) {
            Sgroup sgroup = getSgroup(i);
            if (sgroup.isSelected(selectionMolecule)) {
                destMolecule.addSgroup(sgroup, true);
                removeSgroupFromList(sgroup);
                root.removeSgroupFromList(sgroup);
            }
        }
        // Move R-group sgroups
        for (int i = getRgroupCount() - 1; i >= 0; --i) {
            // Sgroups of existing members that are selected also move, but they are removed only
            // from that member's own list.
            for (int j = getRgroupMemberCount(i) - 1; j >= 0; --j) {
                MoleculeGraph rgMember = getRgroupMemberG(i, j);
                if (rgMember instanceof Molecule) {
                    Molecule mol = (Molecule) rgMember;
                    for (int k = mol.getSgroupCount() - 1; k >= 0; --k) {
                        Sgroup sgroup = mol.getSgroup(k);
                        if (sgroup.isSelected(selectionMolecule)) {
                            destMolecule.addSgroup(sgroup, true);
                            mol.removeSgroupFromList(sgroup);
                        }
                    }
                }
            }
        }
        // Change references in Sgroups to the new molecules' atoms.
        for (int i = selectionMolecule.getAtomCount() - 1; i >= 0; --i) {
            // For each selected atom i, every moved Sgroup is told to use destMolecule's atom i in
            // its place. Multicenter Sgroups also get their multicenter atom replaced. The cost
            // grows as atoms times Sgroups.
            for (int j = destMolecule.getSgroupCount() - 1; j >= 0; --j) {
                Sgroup sg = destMolecule.getSgroup(j);
                sg.replaceAtom(selectionMolecule.getAtom(i),
                               destMolecule.getAtom(i));
                if (sg instanceof MulticenterSgroup) {
                    ((MulticenterSgroup)sg).replaceMulticenterAtom(
                                                selectionMolecule.getAtom(i),
                                                destMolecule.getAtom(i));
                }
            }
        }
    }


    /**
     * Throws when no container exists, like the other index-based getters.
     */
    public int getRlogic(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogic(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in " +
                                                 "RgMolecule, cannot get R-logic " + rgroupIndex);
    }


    /**
     * Unlike the getter, this creates the container when it is missing, so the value is stored
     * even before any member is added.
     */
    public void setRlogic(int rgroupIndex, int rlog) {
        if (rgroupContainer != null) {
            rgroupContainer.setRlogic(rgroupIndex, rlog);
        } else {
            RgroupContainer newContainer = new RgroupContainer();
            newContainer.setRlogic(rgroupIndex, rlog);
            rgroupContainer = newContainer;
        }
    }


    public String getRlogicRange(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRlogicRange(rgroupIndex);
        }
        throw new ArrayIndexOutOfBoundsException("No R-groups in " +
                                                 "RgMolecule, cannot get R-logic range " + rgroupIndex);
    }


    /**
     * Creates the container when it is missing, like setRlogic. Parsing and validation of the
     * range string happen in the container.
     */
    public void setRlogicRange(int rgroupIndex, String rlogRangeAsString)
        throws IllegalArgumentException {
        if (rgroupContainer != null) {
            rgroupContainer.setRlogicRange(rgroupIndex, rlogRangeAsString);
        } else {
            RgroupContainer newContainer = new RgroupContainer();
            newContainer.setRlogicRange(rgroupIndex, rlogRangeAsString);
            rgroupContainer = newContainer;
        }
    }


    /**
     * Static check delegated to RgroupContainer. No state of this instance is read.
     */
    public String checkRlogicRange(int rgroupId, String rlogRangeAsString)
        throws IllegalArgumentException {
        return RgroupContainer.checkRlogicRange(rgroupId, rlogRangeAsString);
    }


    public void clearForImport(String inputFormat) {
        super.clearForImport(inputFormat);

        if ((rgFlags & SETROOT_CALLED) != 0) {
            // only dispose reference if setRoot was called
            root = new Molecule(this, 32, 32);
        }
        // Whether the root is fresh or existing, it is set to the new format and emptied.
        root.clearForImport(inputFormat);
        root.removeAll();

        if (rgroupContainer != null) {
            // The container is cleared but kept, unlike removeAll, which drops it.
            rgroupContainer.clear();
        }

        // Both flags are reset, so a later clearForImport empties the current root in place unless
        // setRoot runs again.
        rgFlags = 0;
    }


    /**
     * Name, comment and properties are read and written only through the root. Replacing the root
     * with setRoot therefore replaces them too.
     */
    public void setName(String name) {
        root.setName(name);
    }


    public String getName() {
        return root.getName();
    }


    public void setComment(String comment) {
        root.setComment(comment);
    }


    public String getComment() {
        return root.getComment();
    }


    public MPropertyContainer properties() {
        return root.properties();
    }


    /**
     * The root is revalidated first, then every member in group and member order.
     */
    public void revalidateCoordDependentProps() {
        root.revalidateCoordDependentProps();
        for (int rgi = 0; rgi < getRgroupCount(); rgi++) {
            int rgsize = getRgroupMemberCount(rgi);
            for (int rgmi = 0; rgmi < rgsize; rgmi++) {
                Molecule member = getRgroupMember(rgi, rgmi);
                member.revalidateCoordDependentProps();
            }
        }
    }


    /**
     * Sets the format on both this object and the root, so getRoot and the root agree.
     */
    public void setInputFormat(String inputFormat) {
        super.setInputFormat(inputFormat);
        root.setInputFormat(inputFormat);
    }


    /**
     * Atom reuse during import works only on the root. Members are never reached from here.
     */
    public MolAtom reuseAtom(int ix, int atno) {
        return root.reuseAtom(ix, atno);
    }


    public void endReuse(int maxAtno) {
        root.endReuse(maxAtno);
    }


    /**
     * The connection table and the bond table come from the root alone. Member atoms are absent
     * from them, even though getAtom accepts indexes past the root.
     */
    public int[][] getCtab() {
        return root.getCtab();
    }


    public int[][] getBtab() {
        return getBondTable().getMatrixArray();
    }


    public BondTable getBondTable() {
        return root.getBondTable();
    }


    /**
     * rgroupIdOf, rgroupIndexOf and getRgroupMemberID all return -1 when there is no container.
     */
    public int rgroupIdOf(MolAtom a) {
        return rgroupContainer != null ? rgroupContainer.rgroupIdOf(a) : -1;
    }


    public int rgroupIndexOf(MolAtom a) {
        return rgroupContainer != null ?
               rgroupContainer.rgroupIndexOf(a) : -1;
    }


    public long getRgroupMemberID(MolAtom a) {
        return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(a) :
                                         -1;
    }


    /**
     * Decodes a value from getRgroupMemberID into its group index. The encoding belongs to
     * RgroupContainer, and fixRgroup uses this pair of decoders.
     */
    public int getRgroupIndex(long rgid) {
        return beldetia.struc.RgroupContainer.getRgroupIndex(rgid);
    }


    public int getRgroupMemberIndex(long rgid) {
        return beldetia.struc.RgroupContainer.getRgroupMemberIndex(rgid);
    }


    public void setDim(int dim) {
        root.setDim(dim);
        if (rgroupContainer != null) {
            rgroupContainer.setDim(dim);
        }
        // The low two flag bits hold the dimension. Example: flags 0b10101 and dim 2 give 0b10100
        // | 0b10 = 0b10110. Because flags live on the root, this writes the root's flags again
        // after root.setDim.
        setFlags(getFlags() & ~3 | (dim & 3));
    }


    /**
     * Flag reads and writes all go to the root.
     */
    public int getFlags() {
        return root.getFlags();
    }


    protected void setFlags(int flags) {
        root.setFlags(flags);
    }


    protected void setFlags(int sys, int mask) {
        root.setFlags(sys, mask);
    }


    /**
     * Sets the "abs" flag on the R-group member with the passed indexes,
     * or on the root if both indexes are -1, then updates the flag of this
     * molecule accordingly.
     */
    public void setAbsStereo(boolean flag, int compIndex, int compMemberIndex) {
        // A valid index pair targets one member, and -1,-1 targets the root. Any other pair
        // changes no component but still updates this molecule's own flag below.
        if (0 <= compIndex && compIndex < getRgroupCount() &&
            0 <= compMemberIndex && compMemberIndex < getRgroupMemberCount(compIndex)) {
            getRgroupMember(compIndex, compMemberIndex).setAbsStereo(flag);
        } else if (compIndex == -1 && compMemberIndex == -1) {
            root.setAbsStereo(flag);
        }
        // True reaches this molecule only when the root reports abs stereo and the container, if
        // one exists, also reports it. False is applied to this molecule at once.
        if (flag) {
            if (root.isAbsStereo()) {
                if (rgroupContainer == null || rgroupContainer.isAbsStereo()) {
                    super.setAbsStereo(flag);
                }
            }
        } else {
            super.setAbsStereo(flag);
        }
    }


    /**
     * Sets the flag on this molecule, the root and the container together, unlike the
     * three-argument form.
     */
    public void setAbsStereo(boolean flag) {
        super.setAbsStereo(flag);
        root.setAbsStereo(flag);
        if (rgroupContainer != null) {
            rgroupContainer.setAbsStereo(flag);
        }
    }


    /**
     * Counts only the root's atoms, even though getAtom, setAtom, indexOf and getParity accept
     * indexes past this count for member atoms.
     */
    public int getAtomCount() {
        return root.getAtomCount();
    }


    public int getAtomCount(int primitiv) {
        return root.getAtomCount(primitiv);
    }


    /**
     * Indexes below the root count go to the root directly. Larger ones go through getGraphUnion,
     * which spans the root and members when any R-group exists.
     */
    public MolAtom getAtom(int i) {
        if (i < root.getAtomCount()) {
            return root.getAtom(i);
        }
        return getGraphUnion().getAtom(i);
    }


    /**
     * Flat index walk: the root first, then the members in group and member order. Example: a root
     * with 5 atoms and members with 3 and 4 atoms. For i = 9, rest becomes 4, passing the 3-atom
     * member leaves 1, and atom 1 of the second member is set.
     */
    public void setAtom(int i, MolAtom a) {
        if (i < root.getAtomCount()) {
            root.setAtom(i, a);
            return;
        }
        int rest = i - root.getAtomCount();
        for (int rgroupIndex = 0;
             rgroupIndex < getRgroupCount();
             ++rgroupIndex) {
            int rgmemberCount = getRgroupMemberCount(rgroupIndex);
            for (int rgroupMemberIndex = 0;
                 rgroupMemberIndex < rgmemberCount;
                 ++rgroupMemberIndex) {
                Molecule mol = getRgroupMember(rgroupIndex, rgroupMemberIndex);
                int c = mol.getAtomCount();
                if (rest < c) {
                    mol.setAtom(rest, a);
                    return;
                }
                rest -= c;
            }
        }
        // Reached when i is at least the root's atoms plus all member atoms.
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + i);
    }


    /**
     * New atoms and bonds always go to the root.
     */
    public void add(MolAtom a) {
        root.add(a);
    }


    protected void insertNullAtoms(int pos, int natom) {
        root.insertNullAtoms(pos, natom);
    }


    protected void insertNullBonds(int pos, int nbond) {
        root.insertNullBonds(pos, nbond);
    }


    public int getBondCount() {
        return root.getBondCount();
    }


    /**
     * Same routing as getAtom: the root for small indexes, otherwise the graph union.
     */
    public MolBond getBond(int i) {
        if (i < root.getBondCount()) {
            return root.getBond(i);
        }
        return getGraphUnion().getBond(i);
    }


    /**
     * Same flat walk as setAtom, but over bond counts.
     */
    public void setBond(int i, MolBond b) {
        if (i < root.getBondCount()) {
            root.setBond(i, b);
            return;
        }
        int rest = i - root.getBondCount();
        for (int rgroupIndex = 0;
             rgroupIndex < getRgroupCount();
             ++rgroupIndex) {
            int rgmemberCount = getRgroupMemberCount(rgroupIndex);
            for (int rgroupMemberIndex = 0;
                 rgroupMemberIndex < rgmemberCount;
                 ++rgroupMemberIndex) {
                Molecule mol = getRgroupMember(rgroupIndex, rgroupMemberIndex);
                int c = mol.getBondCount();
                if (rest < c) {
                    mol.setBond(rest, b);
                    return;
                }
                rest -= c;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + i);
    }


    /**
     * The bond is replaced in the root and in every member the container holds.
     */
    public void replaceBond(MolBond from, MolBond to) {
        root.replaceBond(from, to);
        if (rgroupContainer != null) {
            rgroupContainer.replaceBond(from, to);
        }
    }


    public void add(MolBond b) {
        root.add(b);
    }


    /**
     * The root is searched first. Otherwise the atom's parent pointer selects the member, and the
     * offset is the root count plus the atom counts of all members before it. Example: root 5,
     * members of 3 and 4 atoms; atom 2 of the second member gives 5 + 3 + 2 = 10. It returns -1 if
     * the parent is no member or the member lacks the atom.
     */
    public int indexOf(MolAtom a) {
        int ix = root.indexOf(a);
        if (ix >= 0) {
            return ix;
        }
        int atomIndex = root.getAtomCount();
        Molecule mol = null;
        MoleculeGraph atomsParent = a.getParent();
        for (int rgroupIndex = 0;
             rgroupIndex < getRgroupCount();
             ++rgroupIndex) {
            int rgmemberCount = getRgroupMemberCount(rgroupIndex);
            for (int rgroupMemberIndex = 0;
                 rgroupMemberIndex < rgmemberCount;
                 ++rgroupMemberIndex) {
                mol = getRgroupMember(rgroupIndex, rgroupMemberIndex);
                if (atomsParent == mol) {
                    ix = mol.indexOf(a);
                    return ix >= 0 ? atomIndex + ix : -1;
                }
                atomIndex += mol.getAtomCount();
            }
        }
        return -1;
    }


    /**
     * Same lookup as indexOf for atoms, using bond counts and the bond's parent.
     */
    public int indexOf(MolBond b) {
        int ix = root.indexOf(b);
        if (ix >= 0) {
            return ix;
        }
        int bondIndex = root.getBondCount();
        Molecule mol = null;
        MoleculeGraph bondsParent = b.getParent();

        for (int rgroupIndex = 0;
             rgroupIndex < getRgroupCount();
             ++rgroupIndex) {
            int rgmemberCount = getRgroupMemberCount(rgroupIndex);
            for (int rgroupMemberIndex = 0;
                 rgroupMemberIndex < rgmemberCount;
                 ++rgroupMemberIndex) {
                mol = getRgroupMember(rgroupIndex, rgroupMemberIndex);
                if (bondsParent == mol) {
                    ix = mol.indexOf(b);
                    return ix >= 0 ? bondIndex + ix : -1;
                }
                bondIndex += mol.getBondCount();
            }
        }
        return -1;
    }


    /**
     * True if the root or any container member holds it. False without a container.
     */
    public boolean contains(MolAtom a) {
        if (root.contains(a)) {
            return true;
        }
        return rgroupContainer != null ? rgroupContainer.contains(a) : false;
    }


    public boolean contains(MolBond b) {
        if (root.contains(b)) {
            return true;
        }
        return rgroupContainer != null ? rgroupContainer.contains(b) : false;
    }


    /**
     * Empty only when the root has no content and no R-group exists. A group still counts even if
     * its members hold no atoms.
     */
    public boolean isEmpty() {
        if (!root.isEmpty()) {
            return false;
        }
        return getRgroupCount() == 0;
    }


    /**
     * Any R-group makes this a query. Otherwise the root decides.
     */
    public boolean isQuery() {
        if (getRgroupCount() > 0) {
            return true;
        }
        return root.isQuery();
    }


    /**
     * It can be a single atom or a single bond only when there are no R-groups.
     */
    public boolean isAtom() {
        return getRgroupCount() == 0 && root.isAtom();
    }


    public boolean isBond() {
        return getRgroupCount() == 0 && root.isBond();
    }


    public boolean isReaction() {
        return root.isReaction();
    }


    public boolean canBeReactionComponent() {
        return false;
    }


    public boolean hasAtomSet() {
        if (root.hasAtomSet()) {
            return true;
        }
        return rgroupContainer != null ? rgroupContainer.hasAtomSet() : false;
    }


    public boolean hasBondSet() {
        if (root.hasBondSet()) {
            return true;
        }
        return rgroupContainer != null ? rgroupContainer.hasBondSet() : false;
    }


    /**
     * Without R-groups the root alone stands in for this molecule.
     */
    protected Molecule getMostSimplifiedMolecule() {
        if (getRgroupCount() == 0) {
            return getRoot();
        } else {
            return this;
        }
    }


    /**
     * Only this object and its root see the document. R-group members get null.
     */
    protected MDocument getDocumentForChild(MoleculeGraph child) {
        if (child == this || child == getRoot()) {
            return theDocument;
        } else {
            return null;
        }
    }


    /**
     * If the simplified form of mol is already an RgMolecule, it is returned unchanged and
     * receives none of these R-groups. Otherwise a new similar instance takes it as root and gets
     * a container copy. The group list is cloned shallowly, so each group's member list and the
     * member molecules are shared with this object. The rlogic and range lists are copied.
     */
    public RgMolecule addRgroupsTo(Molecule mol) {
        Molecule mostSimpleMol = mol.getSimplifiedMolecule();
        if (mostSimpleMol instanceof RgMolecule) {
            return (RgMolecule)mostSimpleMol;
        }

        RgMolecule cm = (RgMolecule)newInstance();
        // mostSimpleMol shall belong to cm
        cm.setRoot(mostSimpleMol);
        if (rgroupContainer != null) {
            RgroupContainer tmpRgContainer = new RgroupContainer();
            tmpRgContainer.rgroups = (ArrayList)rgroupContainer.rgroups.clone();

            tmpRgContainer.rlogic = new ArrayList();
            tmpRgContainer.rlogic.addAll(rgroupContainer.rlogic);

            tmpRgContainer.rranges = new ArrayList();
            tmpRgContainer.rranges.addAll(rgroupContainer.rranges);
            cm.rgroupContainer = tmpRgContainer;
        }

        return cm;

    }


    public void removeAtom(MolAtom a, int incr) {
        // The atom is passed to the root and then to the container, because either may hold it.
        root.removeAtom(a, incr);

        if (rgroupContainer != null) {
            rgroupContainer.removeAtom(a, incr, this);
        }
    }


    /**
     * The index form reaches only the root. Indexes past the root are not mapped to members as
     * they are in getAtom.
     */
    public void removeAtom(int ix, int incr) {
        root.removeAtom(ix, incr);
    }


    /**
     * A removed member's Sgroups are dropped from this molecule only when bit 0x08 or 0x10 of incr
     * is set.
     */
    public void cleanupRemovedRgroupMember(MoleculeGraph g, int incr) {
        if ((incr & 0x18) != 0) {
            removeSgroupsOf((Molecule)g);
        }
    }


    protected void removeBond(MolBond b, int incr) {
        // Like atom removal, the bond is offered to the root and then to the container.
        root.removeBond(b, incr);
        if (rgroupContainer != null) {
            rgroupContainer.removeBond(b, incr);
        }
    }


    protected void removeBond(int ix, int incr) {
        // The index form reaches only the root.
        root.removeBond(ix, incr);
    }


    public void removeAllBonds() {
        // The root's cached table is reset after its bonds go. The container keeps its members,
        // which only lose their bonds.
        root.removeAllBonds();
        root.resetCtab();

        if (rgroupContainer != null) {
            rgroupContainer.removeAllBonds();
        }
    }


    public void removeAll() {
        // This object's own inherited state is cleared first. The container is then emptied and
        // dropped, so getRgroupCount returns 0 and the next addRgroup creates a new one.
        super.removeAll();
        root.removeAll();
        root.resetCtab();

        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }


    protected boolean isRealAtomParent() {
        // Returns false, marking this object as not the real parent of its atoms, which belong to
        // the root or to members.
        return false;
    }


    /**
     * Bonds are regenerated in the root and then in all members.
     */
    public void regenBonds() {
        root.regenBonds();
        if (rgroupContainer != null) {
            rgroupContainer.regenBonds();
        }
    }


    /**
     * The same bond order array is applied to the root and to each member.
     */
    public void sortBondsAccordingTo(MolBond[] bonds) {
        root.sortBondsAccordingTo(bonds);
        if (rgroupContainer != null) {
            rgroupContainer.sortBondsAccordingTo(bonds);
        }
    }


    /**
     * Sets location of this object, its root and its R-groups.
     */
    public void setLocation(DPoint3 newloc) {
        // The root is null-checked here, so this works even while root is not yet assigned.
        super.setLocation(newloc);
        if (root != null) {
            root.setLocation(newloc);
        }
        if (rgroupContainer != null) {
            rgroupContainer.setLocation(newloc);
        }
    }


    /**
     * An empty g is ignored. For an R-group graph, its root goes through fuse0. Each of its
     * members is then either fused into this molecule's member found for the same id, or added as
     * a new member. Other graphs use the inherited fuse.
     */
    public void fuse(MoleculeGraph g, boolean mergeSimilarStructs) {
        if (g.isEmpty()) {
            return;
        }
        if (g instanceof RgMoleculeGraphIface) {
            // fuses the root, then the R-group members by R-group ID
            RgroupContainer rgpc = this.rgroupContainer;
            RgMoleculeGraphIface rg2 = (RgMoleculeGraphIface)g;
            this.fuse0(rg2.getRootG(), mergeSimilarStructs);
            for (int rgidx = 0; rgidx < rg2.getRgroupCount(); ++rgidx) {
                int rgid = rg2.getRgroupId(rgidx);
                for (int i = 0; i < rg2.getRgroupMemberCount(rgidx); ++i) {
                    MoleculeGraph rgraph = rg2.getRgroupMemberG(rgidx, i);
                    // R# might exists but with a different id, here, only id
                    // match counts
                    MoleculeGraph shouldbeOurRgr = null;
                    if (rgpc != null) {
                        shouldbeOurRgr =
                            rgpc.findRgroupMemberFor(rgraph, rgid);
                    }
                    if (shouldbeOurRgr != null) {
                        shouldbeOurRgr.fuse0(rgraph, mergeSimilarStructs);
                    } else {
                        // addRgroup needs a Molecule, so a SelectionMolecule member is first
                        // copied into a plain one.
                        if (rgraph instanceof SelectionMolecule) {
                            Molecule mtmp = new Molecule();
                            mtmp.fuse(rgraph, mergeSimilarStructs);
                            rgraph = mtmp;
                        }
                        this.addRgroup(rgid, (Molecule)rgraph);
    
                        // fixRgroup cuts the connected fragment around the new member's first atom
                        // out of the graph and adds it again as a member under rgid.
                        fixRgroup(rgraph.getAtom(0), rgid);
                    }
                }
            }
        } else {
            super.fuse(g, mergeSimilarStructs);
        }
    }


    public void checkConsistency() {
        // The root is checked first, then each member in group and member order.
        root.checkConsistency();
        final int rgroupCount = getRgroupCount();
        for (int rgi = 0; rgi < rgroupCount; ++rgi) {
            final int memberCount = getRgroupMemberCount(rgi);
            for (int mi = 0; mi < memberCount; ++mi) {
                getRgroupMember(rgi, mi).checkConsistency();
            }
        }
    }


    /**
     * Splits g into connected fragments and fuses each one into the non-root structure that holds
     * one of its atoms or a neighbor of one; otherwise the fragment goes to the root. A fragment
     * already fully inside its target is skipped. After each fuse, fixRgroup re-splits the
     * affected structure, and a reaction found in g turns the root into a reaction.
     */
    protected void fuse0(MoleculeGraph g, boolean mergeSimilarStructs) {
        if (g instanceof MoleculeGraph) {
            updateDim(g);
        }

        MoleculeGraph[] frags = g.findFrags(SelectionMolecule.class);

        for (int i = 0; i < frags.length; ++i) {
            Molecule whom = whichStructureShouldContain(frags[i]);

            boolean fuseIsReqOnRoot = false;

            if (whom == null) {
                whom = root;
                fuseIsReqOnRoot = true;
            }

            // A fragment already fully contained by its target structure
            // is not fused again.
            if (whom.contains(frags[i]) && whom.getAtomCount() == frags[i].getAtomCount()) {
                continue;
            }

            whom.fuse0(frags[i], mergeSimilarStructs);

            // When the fragment went to a member, that member's Sgroups are removed from the
            // root's list with the same argument 3 that setRoot uses.
            if (!fuseIsReqOnRoot) {
                root.removeSgroupsOf(whom, 3);
            }

            // The cached connection table is reset after each fragment, because atoms moved.
            this.resetCtab();

            // if the root was fused, the first of its atoms found in an
            // R-group fixes that R-group; otherwise the R-group which
            // received the fragment is fixed
            if (fuseIsReqOnRoot || whom == root) {
                MoleculeGraph toIt = root.getGraphUnion();
                for (int atidx = 0; atidx < toIt.getAtomCount(); ++atidx) {
                    MolAtom ma = toIt.getAtom(atidx);
                    RgroupContainer rgp = this.rgroupContainer;
                    Molecule isRgroup = null;
                    if (rgp != null) {
                        isRgroup = (Molecule)rgp.whichRgroupContains(ma);
                    }
                    if (isRgroup != null) {
                        int rgid = rgp != null ? rgp.getRgroupId(isRgroup) : -1;

                        fixRgroup(ma, rgid);
                        break;
                    }
                }
            } else {
                RgroupContainer rgp = this.rgroupContainer;
                // The member's id is mapped to its group index and then to that group's rlogic.
                // The fragment is re-fixed under the rlogic value, not the raw id.
                int rgid = rgp != null ? rgp.getRgroupId(whom) : -1;
                int rgidx = findRgroupIndex(rgid);
                // we need the correct R# for Rlogic
                int rlogic = i >= 0 ? getRlogic(rgidx) : rgid;

                fixRgroup(whom.getAtom(0), rlogic);

                if (!fuseIsReqOnRoot) {
                    // The root's list then loses the Sgroups of every member of that group, not
                    // only the one that received the fragment.
                    for (int j = 0; j < getRgroupMemberCount(rgidx); ++j) {
                        MoleculeGraph rgm = rgp.getRgroupMember(rgidx, j);
                        if (rgm instanceof Molecule) {
                            root.removeSgroupsOf((Molecule)rgp.getRgroupMember(rgidx, j), 3);
                        }
                    }
                }
            }
        }

        // If g belongs to a reaction and the root is not one yet, the root is replaced through
        // setRoot by a reaction built from it with g's arrow. This also sets SETROOT_CALLED.
        RxnMolecule gr = RxnMolecule.getReaction(g);
        if (gr != null && !(root instanceof RxnMolecule)) {
            setRoot(RxnMolecule.createReaction(root, gr.getReactionArrow(),
                                               gr.getReactionArrowType()));
        }

        // Reset again, because setRoot or fixRgroup may have changed the atoms since the last
        // reset.
        this.resetCtab();
    }


    public void mergeAtoms(MolAtom a0, MolAtom a1) {
        // The structure holding a0 performs the merge. If a0 is in none, a1's structure is used,
        // then the structure of any neighbor of a0, and finally the root.
        Molecule  whomA1 = whichStructureContains(a1);
        Molecule  whom = whichStructureContains(a0);

        // if a0 is not contained, use the structure of a1
        if (whom == null) {
            whom = whomA1;
        }

        // if whom == null, neither atom belongs to a structure yet.
        if (whom == null) {
            whom = whichStructureShouldContain(a0);
            if (whom == null) {
                whom = root;
            }
        }

        // we cannot store Rlogic if no Rgroup exists.
        int rlogic = -1;
        // When a1 sits in a member other than whom, a0 is later re-fixed using the rlogic of a1's
        // group. If the group index is not found, a1's raw id is used instead. Without a
        // container, rlogic stays -1 and nothing is re-fixed.
        if (whomA1 != whom && whomA1 != null && whomA1 != root) {
            // a0 shall be fixed to the R-logic of a1's R-group
            RgroupContainer rgp = this.rgroupContainer;

            if (rgp != null) {
                int wrongRlogic = rgp.getRgroupId(whomA1);

                if (wrongRlogic >= 0) {
                    rlogic = this.findRgroupIndex(wrongRlogic);

                    // we need the correct R# for Rlogic
                    if (rlogic >= 0) {
                        rlogic = getRlogic(rlogic);
                    } else {
                        rlogic = wrongRlogic;
                    }
                }
            }
        }

        whom.mergeAtoms(a0, a1);

        // a1 leaves this molecule after the merge unless both arguments are the same atom.
        if (a0 != a1) {
            removeAtom(a1);
        }

        // fixRgroup runs last, after a1 is removed, so the fragment it moves no longer includes
        // a1.
        if (rlogic >= 0) {
            fixRgroup(a0, rlogic);
        }
    }


    public void setSgroupParent(MolAtom a, Sgroup sg, boolean fast) {
        // Delegates to the root or member that contains a, and throws when none does.
        Molecule parentOfA = whichStructureContains(a);

        if (parentOfA == null) {
            throw new IllegalArgumentException("Neither root, nor any R-group contains atom " +
                                               a);
        }

        // The Sgroup arrays are snapshotted before and after the call. Any Sgroup that vanished
        // from that structure is also removed from this molecule's own list, so the two stay in
        // step. The comparison is by identity and costs before times after.
        Sgroup[] unrelatedSgroupsBefore = parentOfA.getSgroupArray();
        parentOfA.setSgroupParent(a, sg, fast);

        Sgroup[] unrelatedSgroupsAfter = parentOfA.getSgroupArray();
        for (int unrelatedIndex = 0; unrelatedIndex < unrelatedSgroupsBefore.length; ++unrelatedIndex) {
            Sgroup unrelated = unrelatedSgroupsBefore[unrelatedIndex];

            boolean exists = false;
            for (int afterIndex = 0;
                 afterIndex < unrelatedSgroupsAfter.length && (!exists);
                 ++afterIndex)
            {
                exists = unrelated == unrelatedSgroupsAfter[afterIndex];
            }
            if (!exists) {
                this.removeSgroupFromList(unrelated);
            }
        }
    }


    /**
     * Copies into another RgMolecule: its Sgroups are cleared, base state is copied without
     * Sgroups, the root is copied, and the container is rebuilt with cloned members parented to
     * cp. Another R-group graph type throws. Any other target receives only the root.
     */
    public void clonecopy(MoleculeGraph cp) {
        if (cp instanceof RgMolecule) {
            RgMolecule mp = (RgMolecule)cp;

            mp.removeAllSgroups();

            super.clonecopyWithoutSgroups(mp);

            // setRoot is used so the reaction root is wired and its Sgroups are registered before
            // root.clonecopy fills it.
            if (root instanceof RxnMolecule &&
                !(mp.root instanceof RxnMolecule)) {
                mp.setRoot(new RxnMolecule());
            }
            root.clonecopy(mp.root);
            mp.addSgroupClones(this, root, mp.root);
            // An absent or empty source container leaves the copy with none, the same state
            // removeAll produces.
            if (rgroupContainer == null || rgroupContainer.getRgroupCount() == 0) {
                mp.rgroupContainer = null;
            } else {
                if (mp.rgroupContainer != null) {
                    mp.rgroupContainer.clear();
                } else {
                    mp.rgroupContainer = new RgroupContainer();
                }
                // rgroupContainer not empty here
                for (int idx = 0; idx < this.rgroupContainer.getRgroupCount();
                     ++idx) {
                    final List nrgl =
                        (List)this.rgroupContainer.rgroups.get(idx);
                    final List mrgl = new ArrayList();

                    mp.rgroupContainer.rgroups.add(mrgl);

                    // The rlogic value and the range are appended alongside the group list, so
                    // index idx matches across all three lists.
                    mp.rgroupContainer.rlogic.add(this.rgroupContainer.rlogic.get(idx));
                    mp.rgroupContainer.rranges.add(this.rgroupContainer.
                            getRlogicRange(idx));

                    for (int midx = 0; midx < nrgl.size(); ++midx) {
                        Molecule mcopy =
                            ((Molecule)nrgl.get(midx)).cloneMolecule();
                        mcopy.superGraph = mp.superGraph;
                        mcopy.parentGraph = mp;

                        mrgl.add(mcopy);

                        // Each cloned member gets Sgroup clones made from its source member.
                        mp.addSgroupClones(this,
                                           (Molecule)nrgl.get(midx),
                                           mcopy);
                    }
                }
            }
        } else if (cp instanceof RgMoleculeGraphIface) {
            throw new RuntimeException("RgMolecule.clonecopy to " +
                                       cp.getClass() + " not implemented");
        } else {
            root.clonecopy(cp);
        }
    }


    public void clonecopy(int[] subgraph, MoleculeGraph cp) {
        // cp is emptied before the type check, so a non-RgMolecule target is already empty when
        // the exception is thrown. Only the root's subgraph is copied; members are not copied.
        cp.removeAll();
        if (cp instanceof RgMolecule) {
            RgMolecule mp = (RgMolecule)cp;

            super.clonecopyMoleculeGraphWithoutSgroups(null,
                                                new MolBond[0], 0,
                                                (MoleculeGraph)mp);

            root.clonecopy(subgraph, mp.root);
        } else {
            throw new IllegalArgumentException("Cannot clonecopy RgMolecule into " +
                                               cp.getClass());
        }
    }


    public boolean isSelfReference(MProp p) {
        // A property whose value is the root also counts as self-referring.
        if (super.isSelfReference(p) || p.getPropValue() == root) {
            return true;
        }
        return false;
    }


    protected boolean fixSelfReferringProperty(MProp m) {
        if (super.fixSelfReferringProperty(m)) {
            return true;
        }

        // m.getPropValue() == root
        MMoleculeProp prop = new MMoleculeProp(this.root);

        // Reached only when super did not handle the property. It is swapped for a molecule
        // property wrapping the root, and true is always returned.
        propertyContainer.replace(m, prop);
        return true;
    }


    public void clonelesscopy(MoleculeGraph cp) {
        // Like clonecopy, but members are made with newInstance and clonelesscopy instead of
        // cloneMolecule, and no Sgroup clones are made.
        super.clonelesscopy(cp);

        if (cp instanceof RgMolecule) {
            RgMolecule mp = (RgMolecule)cp;

            if (root instanceof RxnMolecule &&
                !(mp.root instanceof RxnMolecule)) {
                mp.setRoot(new RxnMolecule());
            }
            root.clonelesscopy(mp.root);
            // After the copy, the root's parent is set to the target.
            mp.root.parentGraph = mp;

            if (rgroupContainer == null || rgroupContainer.getRgroupCount() == 0) {
                mp.rgroupContainer = null;
            } else {
                if (mp.rgroupContainer != null) {
                    mp.rgroupContainer.clear();
                } else {
                    mp.rgroupContainer = new RgroupContainer();
                }
                // rgroupContainer not empty here
                for (int idx = 0; idx < this.rgroupContainer.getRgroupCount();
                     ++idx) {
                    List nrgl = (List)this.rgroupContainer.rgroups.get(idx);
                    List mrgl = new ArrayList();

                    mp.rgroupContainer.rgroups.add(mrgl);

                    mp.rgroupContainer.rlogic.add(this.rgroupContainer.rlogic.get(idx));
                    mp.rgroupContainer.rranges.add(this.rgroupContainer.
                            getRlogicRange(idx));

                    for (int midx = 0; midx < nrgl.size(); ++midx) {
                        MoleculeGraph mcopy =
                            ((MoleculeGraph)nrgl.get(midx)).newInstance();
                        ((MoleculeGraph)nrgl.get(midx)).clonelesscopy(mcopy);
                        mcopy.superGraph = mp.superGraph;
                        mcopy.parentGraph = mp;

                        mrgl.add(mcopy);
                    }
                }
            }
        } else {
            root.clonelesscopy(cp);
        }
    }


    public Molecule cloneMolecule() {
        final RgMolecule c = new RgMolecule();
        // A fresh RgMolecule is filled by clonecopy, which takes the RgMolecule branch.
        clonecopy(c);
        return c;
    }


    public String getFormula() {
        return root.getFormula();
    }


    public double getMass() {
        // Mass is reported only without R-groups. With any R-group the result is 0.0.
        return getRgroupCount() == 0 ? root.getMass() : 0.0;
    }


    public MoleculeGraph newInstance() {
        // Returns an empty RgMolecule made similar to this one, including its root.
        RgMolecule mcp = new RgMolecule();
        this.makeItSimilar(mcp);
        return mcp;
    }


    public SelectionMolecule newSelectionMolecule() {
        // A SelectionRgMolecule is returned only when R-groups exist.
        return getRgroupCount() != 0 ?
               new SelectionRgMolecule() : new SelectionMolecule();
    }


    protected void makeItSimilar(MoleculeGraph cp) {
        super.makeItSimilar(cp);
        if (cp instanceof RgMolecule) {
            RgMolecule mcp = (RgMolecule)cp;
            // getRoot also copies the target's input format onto its root before it is made
            // similar.
            root.makeItSimilar(mcp.getRoot());
        }
    }


    /**
     * Finds the connected fragment containing a in the graph union and copies it into a new
     * molecule with initial room for at most 32 atoms and 32 bonds. It then removes those atoms
     * and bonds here, moves their Sgroups, and adds the molecule under rgid. It does nothing when
     * a is not in the union.
     */
    private void fixRgroup(MolAtom a, int rgid) {
        MoleculeGraph toIt = getGraphUnion();
        // must be in molecule
        int ix = toIt.indexOf(a);
        if (ix >= 0) {
            Molecule rgm = new Molecule(this,
                                        Math.min(toIt.getAtomCount(), 32),
                                        Math.min(toIt.getBondCount(), 32));
            rgm.setDim(getDim());
            toIt.findFrag(ix, rgm);

            // Move the fragment's atoms and bonds to rgm - and sgroups
            long rgid0 = getRgroupMemberID(a);

            // The new member inherits abs stereo from the member that held a, or from the root
            // when getRgroupMemberID returned -1. This must be read before the removal below.
            if (rgid0 >= 0) {
                rgm.setAbsStereo(getRgroupMember(
                                         getRgroupIndex(rgid0),
                                         getRgroupMemberIndex(rgid0))
                                 .isAbsStereo());
            } else {
                rgm.setAbsStereo(getRoot().isAbsStereo());
            }
            // Removal runs backwards with incr 0 and goes through this object's removeAtom and
            // removeBond, so the atoms leave whichever root or member held them.
            for (int j = rgm.getAtomCount() - 1; j >= 0; --j) {
                removeAtom(rgm.getAtom(j), 0);
            }
            for (int j = rgm.getBondCount() - 1; j >= 0; --j) {
                removeBond(rgm.getBond(j), 0);
            }
            reparentSgroups(rgm);

            this.addRgroup(rgid, rgm);
        }
    }


    private Molecule whichStructureContains(MolAtom a) {
        Molecule res = null;
        if (a == null) {
            return res;
        }
        // The root is checked before the members, so an atom in both is reported as the root's.
        res = root.contains(a) == true ? root : null;

        return res != null ? res : (rgroupContainer != null ? (Molecule)rgroupContainer.whichRgroupContains(a) :
                                    null);
    }


    private Molecule whichStructureContains(MolBond b) {
        Molecule res = null;
        if (b == null) {
            return res;
        }

        res = root.contains(b) ? root : null;

        return res != null ? res : (rgroupContainer != null ? (Molecule)rgroupContainer.whichRgroupContains(b) :
                                    null);
    }


    /**
     * Falls back to the structure of a bonded neighbor, checking bonds from last to first. Returns
     * null if a and all its neighbors are outside every structure.
     */
    private Molecule whichStructureShouldContain(MolAtom a) {
        Molecule mol = whichStructureContains(a);
        if (mol != null) {
            return mol;
        }

        for (int i = a.getBondCount() - 1; i >= 0; --i) {
            if ((mol = whichStructureContains(a.getLigand(i))) != null) {
                return mol;
            }
        }
        return null;
    }


    /**
     * Returns the first non-root structure that any atom of frag should belong to. Root matches
     * are ignored, so null tells fuse0 to use the root.
     */
    private Molecule whichStructureShouldContain(MoleculeGraph frag) {
        for (int i = 0; i < frag.getAtomCount(); ++i) {
            Molecule rstruct = whichStructureShouldContain(frag.getAtom(i));
            if (rstruct != null && rstruct != root) {
                return rstruct;
            }
        }
        return null;
    }


    /**
     * Returns incomplete status of the molecule.<br>
     *
     * @return true if the molecule describes an incomplete reaction, false
     * otherwise
     */
    public boolean isIncompleteReaction() {
        // the result is cached in rgFlags #REACTION_COMPLETE
        boolean ret = false;
        // Only a reaction root can be incomplete. For any other root the cached flag is left as it
        // was and false is returned.
        Molecule rg = getRoot();

        if (rg instanceof RxnMolecule) {
            ret = ((RxnMolecule)rg).isIncompleteReaction();
            if (ret) {
                rgFlags &= ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }

        return ret;
    }


    public void transform(CTransform3D m, boolean preserveNullBonds) {
        // Transforms this object's own state, then the root and every member.
        super.transform(m, preserveNullBonds);

        root.transform(m, preserveNullBonds);
        if (rgroupContainer != null) {
            rgroupContainer.transform(m, preserveNullBonds);
        }
    }


    public static Molecule createMol(String f) {

        if (f == null) {
            return null;
        }

        final Molecule out;
        // Choice is made by format name. Example: "rxn:V3" yields an RgMolecule, while plain "rxn"
        // yields a RxnMolecule, and a name starting with "smiles:" matches the prefix test.
        // Unknown names give a plain Molecule, and null gives null.
        if (f.equals("rgf") ||
            f.equals("csrgf") ||
            f.equals("rdf") ||
            f.equals("csrdf") ||
            f.equals("smiles") ||
            f.startsWith("smiles:") ||
            f.equals("smarts") ||
            f.startsWith("smarts:") ||
            f.equals("mol:V3") ||
            f.equals("rxn:V3")

        ) {
            out = new RgMolecule();
        } else if (f.equals("rxn") ||
                   f.equals("csrxn")) {
            out = new RxnMolecule();
        } else {
            out = new Molecule();
        }

        out.setInputFormat(f);
        return out;
    }


    public MoleculeGraph getGraphUnion() {
        // With R-groups the union is a selection spanning the root and members. Otherwise it is
        // the root's own union.
        return getRgroupCount() != 0 ? getGraphUnionAsSelection() :
               root.getGraphUnion();
    }


    protected final int getSubGraphCount() {
        // The sum of the root's subgraph count and every member's count. getSubGraphs relies on
        // the same order.
        int cnt = root.getSubGraphCount();
        int rgcnt = getRgroupCount();
        for (int rgix = 0; rgix < rgcnt; ++rgix) {
            int rgmcnt = getRgroupMemberCount(rgix);
            for (int rgmix = 0; rgmix < rgmcnt; ++rgmix) {
                final Molecule rgm = getRgroupMember(rgix, rgmix);
                cnt += rgm.getSubGraphCount();
            }
        }
        return cnt;
    }


    protected final void getSubGraphs(MoleculeGraph[] res, int idx) {
        root.getSubGraphs(res, idx);

        int rgcnt = getRgroupCount();
        // idx advances by each part's count, so results land consecutively. Example: from idx 0,
        // with a root of 2, and members of 1 and 3, the root fills 0 to 1, the first member fills
        // 2, and the second fills 3 to 5.
        idx += root.getSubGraphCount();
        for (int rgix = 0; rgix < rgcnt; ++rgix) {
            int rgmcnt = getRgroupMemberCount(rgix);
            for (int rgmix = 0; rgmix < rgmcnt; ++rgmix) {
                final Molecule rgm = getRgroupMember(rgix, rgmix);
                rgm.getSubGraphs(res, idx);
                idx += rgm.getSubGraphCount();
            }
        }
    }


    protected void fillSelectionMolecule(SelectionMolecule sm) {
        // The root is added first, then the members in group and member order.
        root.fillSelectionMolecule(sm);
        int rgcnt = getRgroupCount();
        for (int rgix = 0; rgix < rgcnt; ++rgix) {
            int rgmcnt = getRgroupMemberCount(rgix);
            for (int rgmix = 0; rgmix < rgmcnt; ++rgmix) {
                getRgroupMember(rgix, rgmix).fillSelectionMolecule(sm);
            }
        }
    }


    public void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        // Every given atom must belong to the root or a member before anything changes. The
        // message reports its array position i, not the atom.
        if (atoms != null) {

            for (int i = 0; i < atoms.length; ++i) {
                if (indexOf(atoms[i]) == -1) {
                    throw new RuntimeException("Atom " + i +
                                               " does not belong to molecule."
                                               );
                }
            }
        }

        // The root gets the atoms with a false third argument, and the container gets the same
        // array.
        getRoot().implicitizeHydrogens(flags, atoms, false);
        if (rgroupContainer != null) {
            rgroupContainer.implicitizeHydrogens(flags, atoms);
        }
    }


    /**
     * Returns the number of lone pairs on an atom. Atoms are indexed
     * starting with the root's atoms, followed by the atoms of the R-group
     * members.
     *
     * @param atomIndex index of the atom
     * @return number of lone pairs
     * @throws ArrayIndexOutOfBoundsException if index is out of range
     */
    public int getLonePairCount(int atomIndex) {
        // gcumcount is the running end index. The local index is atomIndex - gcumcount + the
        // member's atom count. Example: root 5, members 3 and 4, atomIndex 9: gcumcount becomes 8
        // and then 12, so the local index is 9 - 12 + 4 = 1.
        int gcumcount = root.getAtomCount();
        if (atomIndex < gcumcount) {
            return root.getLonePairCount(atomIndex);
        } else {
            int rgroupCount = getRgroupCount();
            for (int rgroupIndex = 0; rgroupIndex < rgroupCount; ++rgroupIndex) {
                int rgmemberCount = getRgroupMemberCount(rgroupIndex);
                for (int rgmemberIndex = 0;
                    rgmemberIndex < rgmemberCount;
                    ++rgmemberIndex) {
                    Molecule mol = getRgroupMember(rgroupIndex, rgmemberIndex);
                    gcumcount += mol.getAtomCount();
                    if (atomIndex < gcumcount) {
                        return mol.getLonePairCount(atomIndex - gcumcount +
                                                    mol.getAtomCount());
                    }
                }
            }
            throw new ArrayIndexOutOfBoundsException("atom index " +
                                                     atomIndex +
                                                     " greater than or equals to the total number of atoms (" +
                                                     gcumcount + ")");
        }
    }


    /**
     * Aromatizes the root and the R-group members.
     *
     * @param flags aromatization flags
     */
    public void aromatize(int flags) {
        // Delegates with deAromatizeAcrossComponents set to true.
        aromatize(flags, /* deAromatizeAcrossComponents */ true);
    }


    /**
     * Aromatizes the root with the passed flags, and the R-group members
     * with the passed flags and deAromatizeAcrossComponents setting.
     */
    public void aromatize(int flags, boolean deAromatizeAcrossComponents) {
        // The root is aromatized with flags only. deAromatizeAcrossComponents reaches the members
        // alone.
        getRoot().aromatize(flags);
        for (int ri = 0; ri < getRgroupCount(); ri++) {
            for (int mi = 0; mi < getRgroupMemberCount(ri); mi++) {
                getRgroupMember(ri, mi).aromatize(flags, deAromatizeAcrossComponents);
            }
        }
    }


    protected void postClean() {
        // Sgroups are contracted first. Then a peptide root gets makeBiopolymerSnake, a reaction
        // root runs its own postClean, and any other root gets nothing more.
        contractExpandedSgroups();
        if (isPeptideChain(root)) {
            makeBiopolymerSnake(root);
        } else if (root instanceof RxnMolecule) {
            root.postClean();
        }
    }


    protected void checkSgroupConsistency() {
        // The root is checked first, then each member in group and member order.
        root.checkSgroupConsistency();
        final int rgroupCount = getRgroupCount();
        for (int rgi = 0; rgi < rgroupCount; ++rgi) {
            final int memberCount = getRgroupMemberCount(rgi);
            for (int mi = 0; mi < memberCount; ++mi) {
                getRgroupMember(rgi, mi).checkSgroupConsistency();
            }
        }
    }


    public String toString() {
        // Appends a bracketed summary after the inherited text: one atom's symbol or the atom
        // count, then the bond count, then the R-group ids. Example: a root with 6 atoms and 6
        // bonds, plus R-groups 1 and 2, gives [6a,6b,R1,R2].
        StringBuffer info = new StringBuffer(super.toString());
        info.append('[');
        boolean empty = true;

        int rootAtomCount = getRootG().getAtomCount();
        int rootBondCount = getRootG().getBondCount();

        if (rootAtomCount != 0) {
            if (rootAtomCount == 1 && rootBondCount == 0) {
                info.append(getRootG().getAtom(0).getSymbol());
                info.append(",");
            } else {
                info.append(rootAtomCount);
                info.append("a,");
            }
            empty = false;
        }
        if (rootBondCount != 0) {
            info.append(rootBondCount);
            info.append("b,");
            empty = false;
        }

        // R-group IDs are listed for at most three R-groups
        final int rgroupCount = getRgroupCount();
        if (rgroupCount <= 3) {
            for (int rgi = 0; rgi < rgroupCount; ++rgi) {
                int rgid = getRgroupId(rgi);
                info.append('R');
                info.append(rgid);
                info.append(',');
                empty = false;
            }
        } else {
            info.append(rgroupCount);
            info.append("R,");
            empty = false;
        }
        // Drops the trailing comma. With nothing appended the text ends in [].
        if (!empty) {
            info.setLength(info.length() - 1);
        }
        info.append(']');
        return info.toString();
    }


    protected void sumConservedQuantities(MolAtom a, int[] q, int mul) {
        // an R-atom counts with the atoms of its first R-group member
        int rgi;
        // An R atom whose group is found counts through every atom of that group's first member,
        // scaled by mul. An R atom whose group is missing falls back to the inherited counting.
        if (a.getAtno() == MolAtom.RGROUP &&
            (rgi = findRgroupIndex(a.getRgroup())) >= 0) {
            Molecule rgm = getRgroupMember(rgi, 0);
            for (int ai = rgm.getAtomCount() - 1; ai >= 0; --ai) {
                a = rgm.getAtom(ai);
                rgm.sumConservedQuantities(a, q, mul);
            }
        } else {
            super.sumConservedQuantities(a, q, mul);
        }
    }


    protected MoleculeGraphGearch createGearch() {
        // Returns an RgMoleculeGearch bound to this molecule.
        return new RgMoleculeGearch(this);
    }


    public int getMaxAttachmentPointOrder(int rindex) {
        // Returns the largest positive attachment point order among members of groups whose id
        // equals rindex, or 0 when there is none. Example: orders 0, 2 and 1 give 2, because 0 is
        // skipped and 1 is not larger than 2.
        int max = 0;
        for (int i = getRgroupCount() - 1; i >= 0; i--) {
            if (getRgroupId(i) == rindex) {
                for (int j = getRgroupMemberCount(i) - 1, value = 0;
                     j >= 0;
                     --j) {
                    int ord =
                        getRgroupMemberG(i, j).getMaxRgroupAttachmentPointOrder();
                    if (ord > 0 && (max < ord || max == 0)) {
                        max = ord;
                    }
                }
            }
        }
        return max;
    }

//    ************* Serialization ***************************

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Stream layout: a version byte, the root, the group count, then per group its member
        // count, its members, two shorts and a flag byte for rlogic, and the range object; finally
        // rgFlags. readObject must read in exactly this order.
        final byte curVersion = 2;

        s.writeByte(curVersion);

        s.writeObject(getRoot());
        final int rgrps = getRgroupCount();
        s.writeInt(rgrps);
        for (int idx = 0; idx < rgrps; ++idx) {
            int rgm = getRgroupMemberCount(idx);
            s.writeInt(rgm);
            for (int idx2 = 0; idx2 < rgm; ++idx2) {
                s.writeObject(getRgroupMember(idx, idx2));
            }
            int rlogic = getRlogic(idx);
            // Example: rlogic 0x80038005 gives rl1 = 5, rl2 = 3, the ID2 flag set and the
            // rest-hydrogen flag set, so it is written as short 5, short 3 and flags byte 3.
            int rl1 = rlogic & RG_ID_MASK;
            boolean rid2Flag = (rlogic & RG_ID2_FLAG) != 0;

            int rl2 =  (rlogic & RG_ID2_MASK) >> RG_ID2_OFF;
            boolean resth = (rlogic & RG_RESTH) != 0;
            byte flags = 0;
            flags |= resth ? 1 : 0;
            flags |= rid2Flag ? 2 : 0;
            s.writeShort(rl1);
            s.writeShort(rl2);
            s.writeByte(flags);
            s.writeObject(getRlogicRange(idx));
        }
        s.writeInt(rgFlags);
    }

    private void readObject(ObjectInputStream s)
      throws ClassNotFoundException, IOException {
        byte version = s.readByte();

        // Versions up to 2 are accepted. A newer stream throws before anything is read into this
        // object.
        if (version > 2) {
            throw new IOException("Cannot deserialize RgMolecule with " +
                                  "future version (" + version + ")");
        }

        root = (Molecule)s.readObject();
        int rgrps = s.readInt();
        // With zero groups the container stays null, which is the transient field's default after
        // deserialization.
        if (rgrps != 0) {
            this.rgroupContainer = new RgroupContainer();
            for (int idx = 0; idx < rgrps; ++idx) {
                List sub = new ArrayList();
                this.rgroupContainer.rgroups.add(sub);
                int rgm = s.readInt();
                for (int idx2 = 0; idx2 < rgm; ++idx2) {
                    sub.add((Molecule)s.readObject());
                }
                short logic_lowerhalf = s.readShort();
                short logic_lowerhalf2 = s.readShort();

                byte flags = s.readByte();
                // readShort sign-extends, and the masks keep only the 15 bits each half owns.
                // Example: shorts 5 and 3 with flags 3 rebuild 0x00030005, then add the
                // rest-hydrogen bit and the ID2 bit to give 0x80038005.
                int logic = logic_lowerhalf & RG_ID_MASK | (logic_lowerhalf2 << RG_ID2_OFF) & RG_ID2_MASK;
                if ((flags & 1) != 0) {
                    logic |= RG_RESTH;
                }
                // Streams older than version 2 carry no ID2 bit. For them, a positive second short
                // is taken to mean it.
                if ((flags & 2) != 0 || version < 2 && logic_lowerhalf2 > 0) {
                    logic |= RG_ID2_FLAG;
                }
                this.rgroupContainer.rlogic.add(new Integer(logic));
                String rrange = (String)s.readObject();
                this.rgroupContainer.rranges.add(rrange);
            }
        }
        this.rgFlags = s.readInt();

        if (version == 0) {
            // version 0 streams end with an extra long value
            s.readLong();
        }
    }

// ********** MObjectContainer implementation ********

    /**
     * Clears all MObjects from this container
     */
    public void clearObjects() {
        // The root is visited only when it implements MObjectContainer. Then every member that
        // reports isMolecule is visited, in reverse group and member order.
        if (root instanceof MObjectContainer) {
            root.clearObjects();
        }
        for (int i = getRgroupCount()-1; i >= 0; --i) {
            for (int j = getRgroupMemberCount(i)-1; j >= 0; --j) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg.isMolecule()) {
                    ((Molecule)mg).clearObjects();
                }
            }
        }
    }

    /**
     * Returns number of MObjects in this container.
     * @return number of MObjects in this container
     */
    public int getObjectCount() {
        // Sums the root's count, when it is an MObjectContainer, and the counts of every member
        // molecule.
        int objcount = 0;
        if (root instanceof MObjectContainer) {
            objcount += root.getObjectCount();
        }
        for (int i = getRgroupCount()-1; i >= 0; --i) {
            for (int j = getRgroupMemberCount(i)-1; j >= 0; --j) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg.isMolecule()) {
                    objcount += ((Molecule)mg).getObjectCount();
                }
            }
        }
        return objcount;
    }

    /**
     * Removes an MObject from the container.
     * @param o MObject to remove
     */
    public void removeObject(MObject o) {
        // Removal is attempted on the root and on every member molecule, wherever the object sits.
        if (root instanceof MObjectContainer) {
            root.removeObject(o);
        }
        for (int i = getRgroupCount()-1; i >= 0; --i) {
            for (int j = getRgroupMemberCount(i)-1; j >= 0; --j) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg.isMolecule()) {
                    ((Molecule)mg).removeObject(o);
                }
            }
        }
    }

    /**
     * Selects (or deselects) all MObjects in this container.
     * @param b if true then selects all MObjects
     */
    public void selectAllObjects(boolean b) {
        // The same flag is applied to the root's objects and to those of every member molecule.
        if (root instanceof MObjectContainer) {
            root.selectAllObjects(b);
        }
        for (int i = getRgroupCount()-1; i >= 0; --i) {
            for (int j = getRgroupMemberCount(i)-1; j >= 0; --j) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg.isMolecule()) {
                    ((Molecule)mg).selectAllObjects(b);
                }
            }
        }
    }


    /**
     * Returns all the MObjects in this container.
     * @return all the MObjects in this container
     */
    public List<MObject> getAllObjects() {
        // Unlike the other MObject methods, the root's objects are added without the
        // MObjectContainer check. Member objects follow in reverse group and member order.
        ArrayList<MObject> objects = new ArrayList<MObject>();
        objects.addAll(root.getAllObjects());
        for (int i = getRgroupCount()-1; i >= 0; --i) {
            for (int j = getRgroupMemberCount(i)-1; j >= 0; --j) {
                MoleculeGraph mg = getRgroupMemberG(i, j);
                if (mg.isMolecule()) {
                    objects.addAll(((Molecule)mg).getAllObjects());
                }
            }
        }
        return objects;
    }


    /**
     * Returns the parity setting for the specified atom. Atoms are indexed
     * starting with the root's atoms, followed by the atoms of the R-group
     * members.
     *
     * @param indexAtom the atom's index
     * @return the parity, or 0 if the index is out of range
     */
    public int getParity(int indexAtom) {
        // Same flat walk as getLonePairCount, but an out-of-range index returns 0 instead of
        // throwing.
        int gcumcount = root.getAtomCount();
        if (indexAtom < gcumcount) {
            return root.getParity(indexAtom);
        } else {
            int rgroupCount = getRgroupCount();
            for (int rgroupIndex = 0; rgroupIndex < rgroupCount; 
                                                        ++rgroupIndex) {
                int rgmemberCount = getRgroupMemberCount(rgroupIndex);
                for (int rgmemberIndex = 0;
                     rgmemberIndex < rgmemberCount;
                     ++rgmemberIndex) {
                    Molecule mol = getRgroupMember(rgroupIndex, rgmemberIndex);
                    gcumcount += mol.getAtomCount();
                    if (indexAtom < gcumcount) {
                        return mol.getParity(indexAtom - gcumcount + mol.getAtomCount());
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Same walk and the same 0 result for an out-of-range index as getParity, but it returns local
     * parity.
     */
    public int getLocalParity(int indexAtom) {
        int gcumcount = root.getAtomCount();
        if (indexAtom < gcumcount) {
            return root.getLocalParity(indexAtom);
        } else {
            int rgroupCount = getRgroupCount();
            for (int rgroupIndex = 0; rgroupIndex < rgroupCount;
                                                         ++rgroupIndex) {
                int rgmemberCount = getRgroupMemberCount(rgroupIndex);
                for (int rgmemberIndex = 0;
                     rgmemberIndex < rgmemberCount;
                     ++rgmemberIndex) {
                    Molecule mol = getRgroupMember(rgroupIndex, rgmemberIndex);
                    gcumcount += mol.getAtomCount();
                    if (indexAtom < gcumcount) {
                        return mol.getLocalParity(indexAtom - gcumcount + mol.getAtomCount());
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Checks whether the root and all R-group members are stereo clean.
     *
     * @return true when the root and every R-group member are stereo clean
     */
    public boolean stereoClean() {

        // The result is true only when the root and every member report true. Every member is
        // evaluated even after a false result, because &= does not short-circuit.
        boolean stereoClean = root.stereoClean();

        for (int rgroupIndex = 0; rgroupIndex < getRgroupCount();
                                                              ++rgroupIndex) {
            final int rgmemberCount = getRgroupMemberCount(rgroupIndex);
            for (int rgmemberIndex = 0;
                 rgmemberIndex < rgmemberCount;
                 ++rgmemberIndex) {
                Molecule rgmember = getRgroupMember(rgroupIndex, rgmemberIndex);

                stereoClean &= rgmember.stereoClean();
            }
        }


        return stereoClean;
    }
}
