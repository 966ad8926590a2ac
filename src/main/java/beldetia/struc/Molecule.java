package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A molecule: a molecular graph that owns its atoms and bonds, with a name,
 * a comment, properties, S-groups and graphical objects.
 */
public class Molecule extends MoleculeGraph implements MObjectContainer {
    private static final long serialVersionUID = 1L;

    /** R chirality, see {@link #getChirality(int)}. */
    public static final int CHIRALITY_R = StereoConstants.CHIRALITY_R;
    /** S chirality, see {@link #getChirality(int)}. */
    public static final int CHIRALITY_S = StereoConstants.CHIRALITY_S;
    /** Single bond type. */
    public static final int BONDTYPE_SINGLE = 1;
    /** Double bond type. */
    public static final int BONDTYPE_DOUBLE = 2;

    /** The properties of the molecule. */
    protected MPropertyContainer propertyContainer = new MPropertyContainer();
    /**
     * Starts as "", but setName and setComment accept null. getName maps null to "", while
     * getComment returns it unchanged.
     */
    private String name = "";
    private String comment = "";
    private String inputFormat;
    private List<Sgroup> sgroups = new ArrayList<Sgroup>();
    /**
     * The groups expanded by expandSgroups(), kept so they can be contracted again after cleaning.
     * removeSgroupFromList and removeAllSgroups keep it in step with sgroups.
     */
    private List<Sgroup> expandedForClean = new ArrayList<Sgroup>();
    private List<MObject> objects = new ArrayList<MObject>();
    private boolean guiContracted;
    /**
     * Transient file offsets of the record; -1 means unknown.
     */
    private transient long startPosition = -1;
    private transient long endPosition = -1;
    /**
     * The cached compact copy and the getGrinvCC() value it was built for. Being transient, they
     * are not written by Java serialization, and smol() rebuilds them.
     */
    private transient StaticMolecule smolCache;
    private transient int smolCC;

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
        // No parent, with room for 8 atoms and 8 bonds at first.
        super(null, 8, 8);
    }

    /**
     * Creates an empty molecule with a parent graph and capacities.
     * @param parent the parent graph or null
     * @param na initial atom capacity
     * @param nb initial bond capacity
     */
    public Molecule(MoleculeGraph parent, int na, int nb) {
        super(parent, na, nb);
    }

    /**
     * Creates a molecule of one atom.
     * @param parent the parent graph or null
     * @param a the atom
     */
    public Molecule(MoleculeGraph parent, MolAtom a) {
        this(parent, 1, 0);
        add(a);
    }

    /**
     * Creates a molecule of one bond; the caller adds its atoms.
     * @param parent the parent graph or null
     * @param b the bond
     */
    public Molecule(MoleculeGraph parent, MolBond b) {
        // Room for the two atoms the caller adds.
        this(parent, 2, 1);
        add(b);
    }

    // ------------------------------------------------------------ name, properties

    /**
     * Gets the name.
     * @return the name, "" if not set
     */
    public String getName() {
        // A null name set through setName reads as "".
        return name != null ? name : "";
    }

    /**
     * Sets the name.
     * @param n the name
     */
    public void setName(String n) {
        name = n;
    }

    /**
     * Gets the comment.
     * @return the comment or null
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the comment.
     * @param c the comment
     */
    public void setComment(String c) {
        comment = c;
    }

    /**
     * Gets the format the molecule was read from.
     * @return the format name or null
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Sets the format the molecule was read from.
     * @param f the format name
     */
    public void setInputFormat(String f) {
        inputFormat = f;
    }

    /**
     * Gets the property container.
     * @return the properties
     */
    public MPropertyContainer properties() {
        return propertyContainer;
    }

    /**
     * Writes the molecule in a format.
     * @param fmt the format with options, e.g. "smiles" or "mol:V3"
     * @return the text
     * @throws beldetia.marvin.io.MolExportException if the molecule cannot be written
     */
    public String exportToFormat(String fmt) throws beldetia.marvin.io.MolExportException {
        return beldetia.formats.MolExporter.exportToFormat(this, fmt);
    }

    /**
     * Writes the molecule in a format.
     * @param fmt the format with options, e.g. "smiles" or "mol:V3"
     * @return the text
     * @throws IllegalArgumentException if the molecule cannot be written in that format
     */
    public String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (beldetia.marvin.io.MolExportException e) {
            // Wraps the checked export error as an unchecked one, keeping it as the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Gets a property as text.
     * @param key the name
     * @return the text or null
     */
    public String getProperty(String key) {
        MProp p = properties().get(key);
        return p != null ? p.convertToString() : null;
    }

    /**
     * Sets a text property; null removes it.
     * @param key the name
     * @param value the value
     */
    public void setProperty(String key, String value) {
        // A null value is passed to the container as null, which removes the key.
        properties().set(key, value != null ? new MStringProp(value) : null);
    }

    /**
     * Gets the value of a property.
     * @param key the name
     * @return the value object or null
     */
    public Object getPropertyObject(String key) {
        return properties().getObject(key);
    }

    /**
     * Sets a property from a value object; null removes it.
     * @param key the name
     * @param value the value
     */
    public void setPropertyObject(String key, Object value) {
        properties().setObject(key, value);
    }

    /**
     * Removes all properties.
     */
    public void clearProperties() {
        properties().clear();
    }

    /**
     * Empties the molecule: atoms, bonds, S-groups, objects, properties and name.
     */
    public void clear() {
        clearForImport(null);
    }

    /**
     * Gets the number of properties.
     * @return the count
     */
    public int getPropertyCount() {
        return properties().size();
    }

    /**
     * Gets the name of a property.
     * @param i the index
     * @return the name
     */
    public String getPropertyKey(int i) {
        // Indexes the array from getKeys(); an index out of range throws
        // ArrayIndexOutOfBoundsException.
        return properties().getKeys()[i];
    }

    /**
     * Checks whether a property refers to this molecule.
     * @param p the property
     * @return true if its value is this molecule
     */
    public boolean isSelfReference(MProp p) {
        // Compares identity, not equals, so only a property holding this very molecule counts.
        return p.getPropValue() == this;
    }

    /**
     * Replaces a property referring to this molecule by one holding a clone.
     * @param m the property
     * @return true if it was replaced
     */
    protected boolean fixSelfReferringProperty(MProp m) {
        if (m.getPropValue() == this) {
            propertyContainer.replace(m, new MMoleculeProp(cloneMolecule()));
            return true;
        }
        return false;
    }

    /**
     * Recomputes properties that depend on the coordinates (kept for
     * subclasses; plain properties do not depend on them).
     */
    public void revalidateCoordDependentProps() {
        // getKeys() gives an array, so removing a property inside the loop does not disturb the
        // iteration.
        for (String k : properties().getKeys()) {
            MProp p = properties().get(k);
            // A coordinate-dependent property is dropped once its getGrinvCC() differs from the
            // molecule's. A property holding another molecule is revalidated recursively. A
            // property holding this molecule is skipped, which keeps the recursion from calling
            // itself.
            if (p.isCoordDependent() && p.getGrinvCC() != getGrinvCC()) {
                properties().remove(k);
            } else if (p.getPropValue() instanceof Molecule && p.getPropValue() != this) {
                ((Molecule) p.getPropValue()).revalidateCoordDependentProps();
            }
        }
    }

    /**
     * Transforms the atoms, the graphical objects and the properties that
     * move with the coordinates.
     * @param t the transformation
     * @param preserveNullBonds passed on to the graph
     */
    public void transform(CTransform3D t, boolean preserveNullBonds) {
        super.transform(t, preserveNullBonds);
        for (MObject o : objects) {
            o.transform(t, 0, null);
        }
        for (MProp p : properties().getPropArray()) {
            if (p instanceof MTransformable) {
                ((MTransformable) p).transform(t);
            }
        }
        // The list can hold groups owned by other molecules (see addSgroupToList); only the groups
        // owned by this molecule are moved.
        for (Sgroup sg : sgroups) {
            if (sg.getParentMolecule() == this) {
                sg.transformByParent(t, false);
            }
        }
    }

    /**
     * Empties the molecule before reading a new one in a format.
     * @param format the input format
     */
    public void clearForImport(String format) {
        // Empties the graph first, then the groups (which also empties expandedForClean), the
        // objects and the properties. inputFormat is set last, so clear() leaves it null.
        removeAll();
        removeAllSgroups();
        clearObjects();
        properties().clear();
        name = "";
        comment = "";
        setFlags(0);
        inputFormat = format;
    }

    /**
     * Gets the atom at an index for reuse by an importer, creating atoms as needed.
     * @param atno the atomic number to set
     * @param ix the index
     * @return the atom
     */
    public MolAtom reuseAtom(int atno, int ix) {
        // Grows the atom list up to index ix with new atoms of atno. For example, with 3 atoms and
        // ix 5, atoms 3, 4 and 5 are added. An existing atom keeps everything but its atomic
        // number.
        while (getAtomCount() <= ix) {
            add(new MolAtom(atno));
        }
        MolAtom a = getAtom(ix);
        a.setAtno(atno);
        return a;
    }

    /**
     * Ends reusing atoms: removes the atoms left over from the earlier content
     * (from index <code>count</code> on) and recomputes the implicit hydrogens.
     * @param count the number of atoms read
     */
    public void endReuse(int count) {
        // Removes from the end so the kept atoms keep their indexes. A count at or above the atom
        // count removes nothing, and valenceCheck runs either way.
        while (getAtomCount() > count) {
            removeAtom(getAtomCount() - 1);
        }
        valenceCheck();
    }

    // ------------------------------------------------------------ copies

    /**
     * Creates a deep copy of the molecule.
     * @return the copy
     */
    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    /**
     * Creates an empty molecule of the same class.
     * @return the new molecule
     */
    public MoleculeGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    /**
     * Copies this molecule into another: atoms, bonds, S-groups, name,
     * comment and properties.
     * @param g the target
     */
    public void clonecopy(MoleculeGraph g) {
        // The target is emptied, groups included, before the copy, so none of its old content
        // stays listed.
        g.removeAll();
        if (g instanceof Molecule) {
            ((Molecule) g).removeAllSgroups();
        }
        clonecopyWithoutSgroups(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            // Runs on the target with the target as dst, so the clones are listed there exactly
            // once.
            m.addSgroupClones(this, this, m);
        }
    }

    /**
     * Copies the atoms, bonds, name, comment and properties (not the S-groups).
     * @param g the target
     */
    protected void clonecopyWithoutSgroups(MoleculeGraph g) {
        clonecopyMoleculeGraphWithoutSgroups(null, null, 0, g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.comment = comment;
            m.inputFormat = inputFormat;
            // A new container, so the source and the copy never share properties. A property
            // referring to this molecule is made to refer to the copy instead of being cloned.
            m.propertyContainer = new MPropertyContainer();
            for (String k : propertyContainer.getKeys()) {
                MProp p = propertyContainer.get(k);
                m.propertyContainer.set(k, isSelfReference(p) ? new MMoleculeProp(m) : p.cloneProp());
            }
            for (MObject o : objects) {
                m.objects.add((MObject) o.clone());
            }
        }
    }

    /**
     * Copies without cloning: the target refers to the same atoms, bonds and S-groups.
     * @param g the target
     */
    public void clonelesscopy(MoleculeGraph g) {
        super.clonelesscopy(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.comment = comment;
            // Shares the very same property container, so a property change shows in both
            // molecules. The group list is new but holds the same group objects.
            m.propertyContainer = propertyContainer;
            m.sgroups = new ArrayList<Sgroup>(sgroups);
        }
    }

    /**
     * Gets the simplest molecule that represents this one.
     * @return this molecule
     */
    public Molecule getSimplifiedMolecule() {
        return getMostSimplifiedMolecule();
    }

    /**
     * Gets the simplest molecule that represents this one.
     * @return this molecule for a plain molecule
     */
    protected Molecule getMostSimplifiedMolecule() {
        return this;
    }

    /**
     * Whether the molecule can be a reactant or product of a reaction.
     * @return true for a plain molecule
     */
    public boolean canBeReactionComponent() {
        return true;
    }

    // ------------------------------------------------------------ S-groups

    /**
     * Gets the number of S-groups.
     * @return the count
     */
    public int getSgroupCount() {
        return sgroups.size();
    }

    /**
     * Gets an S-group.
     * @param i the index
     * @return the group
     */
    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    /**
     * Gets the S-groups.
     * @return a new array of the groups
     */
    public Sgroup[] getSgroupArray() {
        // Makes a new array on each call, so callers can remove groups while looping over it.
        return sgroups.toArray(new Sgroup[sgroups.size()]);
    }

    /**
     * Gets the index of an S-group.
     * @param sg the group
     * @return the index, or -1
     */
    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    /**
     * Adds an S-group; the group gets this molecule as its parent.
     * @param sg the group
     * @param toParent whether to add it to the list of the parent molecule
     *        (e.g. the R-group molecule of this root) too
     */
    public void addSgroup(Sgroup sg, boolean toParent) {
        // A group is listed once even if added again, but its parent molecule is set every time.
        // With toParent, the parent graph lists the group without becoming its parent.
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
        sg.setParentMolecule(this);
        if (toParent && parentGraph instanceof Molecule) {
            ((Molecule) parentGraph).addSgroupToList(sg);
        }
    }

    /**
     * Adds an S-group to the list without changing its parent molecule.
     * @param sg the group
     */
    protected void addSgroupToList(Sgroup sg) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    /**
     * Removes an S-group from the list only (its atoms stay).
     * @param sg the group
     */
    public void removeSgroupFromList(Sgroup sg) {
        // The group is also forgotten by expandedForClean, so a later contractExpandedSgroups does
        // not touch a group that is no longer here.
        sgroups.remove(sg);
        expandedForClean.remove(sg);
    }

    /**
     * Removes all S-groups (the atoms stay).
     */
    public void removeAllSgroups() {
        sgroups.clear();
        expandedForClean.clear();
    }

    /**
     * Adds the S-groups of another molecule to the list of this one.
     * @param m the other molecule
     */
    protected void addSgroupsOf(Molecule m) {
        // Nothing to do for null. If m were this molecule, the loop would add or remove this
        // molecule's own groups.
        if (m == null || m == this) {
            return;
        }
        for (Sgroup sg : m.sgroups) {
            addSgroupToList(sg);
        }
    }

    /**
     * Removes the S-groups belonging to another molecule from the list.
     * @param m the other molecule
     */
    protected void removeSgroupsOf(Molecule m) {
        removeSgroupsOf(m, 0);
    }

    /**
     * Removes the S-groups belonging to another molecule from the list.
     * @param m the other molecule
     * @param flags 1: also groups listed by m, 2: also groups having m as parent molecule
     */
    protected void removeSgroupsOf(Molecule m, int flags) {
        if (m == null || m == this) {
            return;
        }
        // Walks backwards so that removing by index does not skip the next group. Flags 0 and 3
        // both remove a group that m lists or owns, 1 removes only the listed ones, 2 only the
        // owned ones.
        for (int i = sgroups.size() - 1; i >= 0; --i) {
            Sgroup sg = sgroups.get(i);
            boolean listed = m.sgroups.contains(sg);
            boolean owned = sg.getParentMolecule() == m;
            if (flags == 0 ? (listed || owned) : (((flags & 1) != 0 && listed) || ((flags & 2) != 0 && owned))) {
                sgroups.remove(i);
            }
        }
    }

    /**
     * Adds clones of the S-groups of a molecule to another molecule (and to
     * this one if different). Atoms are mapped by index.
     * @param owner the molecule listing the groups
     * @param src the molecule whose groups are copied
     * @param dst the molecule the clones belong to
     */
    protected void addSgroupClones(Molecule owner, Molecule src, Molecule dst) {
        // Only groups that owner lists and src owns are cloned. The result first holds the clones
        // in the order of owner's list, then any parent clones reached only through
        // getParentSgroup, so each clone is listed exactly once.
        IdentityHashMap<Sgroup, Sgroup> map = new IdentityHashMap<Sgroup, Sgroup>();
        for (Sgroup sg : owner.sgroups) {
            if (sg.getParentMolecule() != src) {
                continue;
            }
            cloneSgroupTree(sg, src, dst, map);
        }
        List<Sgroup> clones = new ArrayList<Sgroup>();
        for (Sgroup sg : owner.sgroups) {
            if (map.containsKey(sg)) {
                clones.add(map.get(sg));
            }
        }
        for (Sgroup c : map.values()) {
            if (!clones.contains(c)) {
                clones.add(c);
            }
        }
        for (Sgroup c : clones) {
            dst.addSgroupToList(c);
            // When dst is this molecule the clones are listed once; otherwise this molecule lists
            // them as well.
            if (dst != this) {
                addSgroupToList(c);
            }
        }
    }

    /**
     * Clones a group only once, and clones its parent first so the clone can sit under the
     * parent's clone. A parent owned by another molecule is not cloned, and the child's clone then
     * has no parent group. Keys are compared by identity, so two distinct groups that are equal
     * still get separate clones.
     */
    private Sgroup cloneSgroupTree(Sgroup sg, Molecule src, Molecule dst, IdentityHashMap<Sgroup, Sgroup> map) {
        Sgroup c = map.get(sg);
        if (c != null) {
            return c;
        }
        Sgroup p = sg.getParentSgroup();
        Sgroup cp = p != null && p.getParentMolecule() == src ? cloneSgroupTree(p, src, dst, map) : null;
        c = sg.cloneSgroup(dst, cp);
        c.setParentMolecule(dst);
        map.put(sg, c);
        return c;
    }

    /**
     * Adds the atoms and bonds of another graph; the S-groups of another molecule whose atoms
     * all came over come with them.
     * @param g the other graph
     * @param check whether to skip atoms and bonds already here
     */
    @Override
    protected void fuse0(MoleculeGraph g, boolean check) {
        // Order matters here. The groups of g whose atoms all came over are first given this
        // molecule as parent. Only then are they taken out of g's list, and they are selected by
        // that new parent (flag 2).
        super.fuse0(g, check);
        if (g instanceof Molecule && g != this) {
            ((Molecule) g).reparentSgroups(this);
            ((Molecule) g).removeSgroupsOf(this, 2);
        }
    }

    /**
     * Moves the S-groups whose atoms are all in another molecule to that molecule.
     * @param m the molecule
     */
    protected void reparentSgroups(Molecule m) {
        for (Sgroup sg : getSgroupArray()) {
            // A group with no atoms would pass the all-atoms test with nothing to check, so it is
            // never moved.
            if (sg.getAtomCount() == 0) {
                continue;
            }
            boolean all = true;
            for (int i = 0; i < sg.getAtomCount() && all; ++i) {
                all = m.contains(sg.getAtom(i));
            }
            if (all) {
                sg.setParentMolecule(m);
                m.addSgroupToList(sg);
            }
        }
    }

    /**
     * Puts an atom into an S-group; the group is added to the molecule if needed.
     * Unless fast, the atom is taken out of the other groups that are not
     * ancestors of the new one.
     * @param a the atom
     * @param sg the group, or null to take the atom out of every group
     * @param fast skip removing the atom from other groups
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean fast) {
        // With sg null, fast is ignored and the atom leaves every group. Otherwise the atom stays
        // in sg and in the groups sg descends from, so the nesting is kept.
        if (!fast || sg == null) {
            for (Sgroup o : getSgroupArray()) {
                if (o != sg && (sg == null || !sg.isDescendantOf(o)) && o.hasAtom(a)) {
                    o.removeAtom(a);
                }
            }
        }
        if (sg != null) {
            if (!sgroups.contains(sg)) {
                // A group not yet listed is added with toParent true, so the parent molecule lists
                // it too.
                addSgroup(sg, true);
            }
            sg.add(a);
        }
    }

    /**
     * Finds the multicenter S-group whose central atom is the given one.
     * @param a the atom
     * @return the group or null
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    /**
     * Finds the S-group with the fewest atoms that holds an atom.
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        for (Sgroup sg : sgroups) {
            // The strict < keeps the earliest listed group among groups of equal size.
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /**
     * Finds the S-group an atom belongs to: the smallest group holding it, or
     * the group a superatom stands for.
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSgroupOf(MolAtom a) {
        if (a instanceof beldetia.struc.sgroup.SgroupAtom) {
            return ((beldetia.struc.sgroup.SgroupAtom) a).getSgroup();
        }
        return findSmallestSgroupContaining(a);
    }

    /**
     * Checks whether the molecule is one S-group: every atom belongs to its only group, or it is
     * the superatom of that group.
     * @return true for a molecule made of a single S-group
     */
    public boolean isSgroup() {
        // True only with at least one atom and exactly one group.
        if (getAtomCount() == 0 || getSgroupCount() != 1) {
            return false;
        }
        Sgroup sg = getSgroup(0);
        for (int i = 0; i < getAtomCount(); i++) {
            if (findSgroupOf(getAtom(i)) != sg && !sg.contains(getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the molecule so that its center gets to a point, which becomes its location.
     * @param p the new center
     */
    public void moveTo(DPoint3 p) {
        // Translates by p minus the current center. For example, center (1, 2, 0) and p (4, 0, 0)
        // give a shift of (3, -2, 0). The location is stored as a copy of p.
        DPoint3 c = calcCenter();
        CTransform3D t = new CTransform3D();
        t.setTranslation(p.x - c.x, p.y - c.y, p.z - c.z);
        transform(t);
        setLocation(new DPoint3(p));
    }

    /**
     * Finds the S-group holding an atom, see {@link #findSgroupOf(MolAtom)}.
     * @param a the atom
     * @return the group or null
     */
    public Sgroup findSgroupContaining(MolAtom a) {
        return findSgroupOf(a);
    }

    /**
     * Finds every S-group that holds an atom.
     * @param a the atom
     * @return the groups, innermost first as they are listed
     */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        java.util.List<Sgroup> list = new java.util.ArrayList<Sgroup>();
        for (int i = 0; i < getSgroupCount(); i++) {
            if (getSgroup(i).contains(a)) {
                list.add(getSgroup(i));
            }
        }
        return list.toArray(new Sgroup[list.size()]);
    }

    /**
     * Tells where the parity of an atom comes from.
     * @param i the atom index
     * @return 2 if a wavy bond starts at the atom (its parity is unknown), 1 if it has a parity
     *         (from wedges, coordinates or flags), 0 otherwise
     */
    public int getParityType(int i) {
        MolAtom a = getAtom(i);
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            // Only a wavy bond whose first atom is this atom counts; a wavy bond that ends here
            // does not.
            if (b.getAtom1() == a && (b.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                return 2;
            }
        }
        return getParity(i) != 0 ? 1 : 0;
    }

    /**
     * Removes an S-group but keeps its atoms; a contracted group is expanded
     * first, its children get its parent.
     * @param sg the group
     * @return true if the group was an S-group of this molecule
     */
    public boolean ungroupSgroup(Sgroup sg) {
        // Read before ungrouping, since ungrouping takes the group out of the list.
        boolean had = sgroups.contains(sg);
        ungroupSgroup(sg, 0);
        return had;
    }

    /**
     * Removes the S-group at an index, see {@link #ungroupSgroup(Sgroup)}.
     * @param i the index
     */
    public void ungroupSgroup(int i) {
        ungroupSgroup(getSgroup(i));
    }

    /**
     * Removes an S-group but keeps its atoms.
     * @param sg the group
     * @param flags expansion options
     */
    public void ungroupSgroup(Sgroup sg, int flags) {
        // Expanding first puts the group's atoms in the molecule before the group goes away.
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(flags);
        }
        Sgroup parent = sg.getParentSgroup();
        // Goes backwards because each removal shifts the child indexes. Each child moves under the
        // removed group's parent, or has no parent group if there was none.
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; --i) {
            Sgroup c = sg.getChildSgroup(i);
            sg.removeChildSgroup(c);
            if (parent != null) {
                parent.addChildSgroup(c);
            }
        }
        if (parent != null) {
            parent.removeChildSgroup(sg);
        }
        // The group is also dropped from the parent molecule's list, the counterpart of addSgroup
        // with toParent.
        removeSgroupFromList(sg);
        if (parentGraph instanceof Molecule) {
            ((Molecule) parentGraph).removeSgroupFromList(sg);
        }
    }

    /**
     * Removes all S-groups, keeping (and expanding) their atoms.
     * @return true if the molecule had S-groups
     */
    public boolean ungroupSgroups() {
        boolean had = !sgroups.isEmpty();
        // Loops over a copy because ungrouping removes from the list; the contains test skips
        // groups that are no longer listed.
        for (Sgroup sg : getSgroupArray()) {
            if (sgroups.contains(sg)) {
                ungroupSgroup(sg, 0);
            }
        }
        return had;
    }

    /**
     * Removes the S-groups of one type, keeping (and expanding) their atoms.
     * @param type the S-group type, e.g. {@link Sgroup#ST_SUPERATOM}
     */
    public void ungroupSgroups(int type) {
        for (Sgroup sg : getSgroupArray()) {
            if (sgroups.contains(sg) && sg.getType() == type) {
                ungroupSgroup(sg, 0);
            }
        }
    }

    /**
     * Expands all contracted expandable S-groups.
     * @return true if any group was expanded
     */
    public boolean expandSgroups() {
        boolean ch = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                ch |= ((Expandable) sg).expand(0);
                // Every contracted group is recorded, even when expand returned false.
                // contractExpandedSgroups only contracts those still expanded and still listed.
                expandedForClean.add(sg);
            }
        }
        return ch;
    }

    /**
     * Contracts again the groups expanded by {@link #expandSgroups()}.
     */
    public void contractExpandedSgroups() {
        for (Sgroup sg : expandedForClean) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded() && sgroups.contains(sg)) {
                ((Expandable) sg).contract(0);
            }
        }
        expandedForClean.clear();
    }

    /**
     * Drops atoms of expanded S-groups that are no longer in the molecule, and
     * groups left without atoms (data groups of the whole molecule stay).
     */
    protected void checkSgroupConsistency() {
        MoleculeGraph union = getGraphUnion();
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                continue;
            }
            // Contracted groups are skipped. Atoms not in getGraphUnion() are removed, going
            // backwards. A group that had atoms and lost them all is dropped; a group with no
            // atoms to begin with stays.
            int before = sg.getAtomCount();
            for (int i = sg.getAtomCount() - 1; i >= 0; --i) {
                MolAtom a = sg.getAtom(i);
                if (!union.contains(a)) {
                    sg.removeAtom(a);
                }
            }
            if (before > 0 && sg.getAtomCount() == 0) {
                removeSgroupFromList(sg);
            }
        }
    }

    /**
     * Runs after coordinate generation: groups expanded for the cleaning are contracted again.
     */
    protected void postClean() {
        contractExpandedSgroups();
    }

    /**
     * Generates coordinates with the contracted groups expanded.
     * @param dim the dimension
     * @param opts clean options
     * @param pm progress monitor or null
     * @return true on success
     */
    public boolean clean(int dim, String opts, beldetia.marvin.util.MProgressMonitor pm) {
        // Contracted groups are expanded for the coordinate generation. postClean then contracts
        // only the groups expanded here, as recorded in expandedForClean.
        expandSgroups();
        boolean ok = super.clean(dim, opts, pm);
        postClean();
        return ok;
    }

    /**
     * Checks whether a molecule is a peptide chain: every atom belongs to an
     * S-group named by an amino acid code (see {@link #residueTypeOf(String)}).
     * @param m the molecule
     * @return true if the molecule is built of amino acid residues only
     */
    protected boolean isPeptideChain(Molecule m) {
        if (m.getAtomCount() == 0 || m.getSgroupCount() == 0) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            boolean inResidue = false;
            for (Sgroup sg : m.sgroups) {
                // A group counts as a residue when residueTypeOf of its subscript is above 0.
                if (sg.hasAtom(m.getAtom(i)) && residueTypeOf(sg.getSubscript()) > 0) {
                    inResidue = true;
                    break;
                }
            }
            if (!inResidue) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays the residues (S-groups) of a biopolymer out left to right, in the
     * order of the groups, keeping the shape of each residue.
     * @param m the molecule
     */
    protected void makeBiopolymerSnake(Molecule m) {
        // Each group is shifted so that its left edge is at x and its mean y at 0, with z kept.
        // For example, a group spanning x 2 to 5 then starts at 0, and the next group starts at 3
        // + CCLENGTH. Groups without atoms are skipped and take no space.
        double x = 0;
        for (Sgroup sg : m.sgroups) {
            int n = sg.getAtomCount();
            if (n == 0) {
                continue;
            }
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, cy = 0;
            for (int i = 0; i < n; ++i) {
                MolAtom a = sg.getAtom(i);
                minx = Math.min(minx, a.getX());
                maxx = Math.max(maxx, a.getX());
                // Builds the mean y as the sum of y / n.
                cy += a.getY() / n;
            }
            for (int i = 0; i < n; ++i) {
                MolAtom a = sg.getAtom(i);
                a.setXYZ(a.getX() - minx + x, a.getY() - cy, a.getZ());
            }
            x += maxx - minx + MolBond.CCLENGTH;
        }
    }

    /**
     * Gets the S-groups ordered so that each parent comes before its children.
     * @return the groups
     */
    public Sgroup[] getSortedSgroups() {
        List<Sgroup> res = new ArrayList<Sgroup>();
        for (Sgroup sg : sgroups) {
            addSorted(sg, res);
        }
        return res.toArray(new Sgroup[res.size()]);
    }

    private void addSorted(Sgroup sg, List<Sgroup> res) {
        // Groups not listed here are left out even when reached as a parent, so a child whose
        // parent is unlisted comes without it. The test on res keeps each group once, and a parent
        // is always added before its child.
        if (res.contains(sg) || !sgroups.contains(sg)) {
            return;
        }
        if (sg.getParentSgroup() != null) {
            addSorted(sg.getParentSgroup(), res);
        }
        res.add(sg);
    }

    /**
     * Counts the ordered component S-groups.
     * @return the count
     */
    public int countOrderedComponentSgroups() {
        int n = 0;
        for (Sgroup sg : sgroups) {
            if (sg.isOrderedComponentSgroup()) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Contracts all expandable S-groups.
     * @return true if any group was contracted
     */
    public boolean contractSgroups() {
        boolean ch = false;
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                ch |= ((Expandable) sg).contract(0);
            }
        }
        return ch;
    }

    /**
     * Expands the contracted expandable S-groups.
     * @param flags expansion options; with bit 1 (an export that keeps the shown states) the
     *              groups expanded get state {@link Sgroup#XSTATE_XC}, so they stay contracted
     * @return true if any group was expanded
     */
    public boolean expandSgroups(int flags) {
        boolean ch = false;
        for (Sgroup sg : getSgroupArray()) {
            // A group counts only if expand returned true, and only such a group gets XSTATE_XC
            // when bit 1 is set.
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()
                    && ((Expandable) sg).expand(flags)) {
                ch = true;
                if ((flags & 1) != 0) {
                    sg.setXState(Sgroup.XSTATE_XC);
                }
            }
        }
        return ch;
    }

    /**
     * Finds the first expandable S-group.
     * @return the group or null
     */
    public Sgroup findExpandableSgroup() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Checks whether any atom has a valence error.
     * @return true if one has
     */
    public boolean hasValenceError() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the S-groups are shown contracted in the GUI.
     * @return true if so
     */
    public boolean isGUIContracted() {
        return guiContracted;
    }

    /**
     * Sets whether the S-groups are shown contracted in the GUI.
     * @param b the new value
     */
    public void setGUIContracted(boolean b) {
        guiContracted = b;
    }

    /**
     * Gets the fragment (component) id of each atom.
     * @return the ids indexed by atom
     */
    public int[] findComponentIds() {
        return getFragIds();
    }

    /**
     * Splits the molecule into its fragments.
     * @return copies of the fragments
     */
    public Molecule[] convertToFrags() {
        // findFrags is given Molecule.class, so each element is cast to Molecule.
        MoleculeGraph[] f = findFrags(Molecule.class);
        Molecule[] r = new Molecule[f.length];
        for (int i = 0; i < f.length; ++i) {
            r[i] = (Molecule) f[i];
        }
        return r;
    }

    /**
     * Gets the position of the record in its input file.
     * @return the start offset, -1 if unknown
     */
    public long getStartPosition() {
        return startPosition;
    }

    /**
     * Sets the position of the record in its input file.
     * @param p the start offset
     */
    public void setStartPosition(long p) {
        startPosition = p;
    }

    /**
     * Gets the end position of the record in its input file.
     * @return the end offset, -1 if unknown
     */
    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Sets the end position of the record in its input file.
     * @param p the end offset
     */
    public void setEndPosition(long p) {
        endPosition = p;
    }

    /**
     * Removes the extra labels of all atoms.
     */
    public void clearExtraLabels() {
        for (int i = 0; i < getAtomCount(); ++i) {
            if (getAtom(i).getExtraLabel() != null) {
                getAtom(i).setExtraLabel(null);
            }
        }
    }

    /**
     * Sets the set sequence number of every atom.
     * @param s the set number, 0 for none
     */
    public void setAtomSetSeqs(int s) {
        for (int i = 0; i < getAtomCount(); ++i) {
            getAtom(i).setSetSeq(s);
        }
    }

    /**
     * Sets the set sequence number of every bond.
     * @param s the set number, 0 for none
     */
    public void setBondSetSeqs(int s) {
        for (int i = 0; i < getBondCount(); ++i) {
            getBond(i).setSetSeq(s);
        }
    }

    /**
     * Checks whether a bond can be cis or trans.
     * @param b the bond
     * @return true if it can
     * @see #canBeCT(int, int)
     */
    public boolean canBeCT(MolBond b) {
        return canBeCT(indexOf(b.getAtom1()), indexOf(b.getAtom2()));
    }

    /**
     * Writes the molecule in a binary format such as "png".
     * @param fmt the format with options
     * @return the bytes written
     * @throws IllegalArgumentException if the molecule cannot be written in that format
     */
    public byte[] toBinFormat(String fmt) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            beldetia.formats.MolExporter ex = new beldetia.formats.MolExporter(out, fmt);
            ex.write(this);
            ex.close();
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * Gets the corners of the rectangle around the atoms.
     * @param p filled with the width, height and depth of the rectangle
     * @return the lower corner
     */
    public DPoint3 calcOutRect(DPoint3 p) {
        // c[0] is the lower corner and c[1] the upper one. For example, corners (1, 1, 0) and (4,
        // 3, 0) fill p with (3, 2, 0) and return (1, 1, 0).
        DPoint3[] c = getEnclosingCube();
        p.x = c[1].x - c[0].x;
        p.y = c[1].y - c[0].y;
        p.z = c[1].z - c[0].z;
        return c[0];
    }

    /**
     * Gets the center of the rectangle around the atoms.
     * @param p filled with the center
     */
    public void calcOutRectCenter(DPoint3 p) {
        // For example, corners (1, 1, 0) and (4, 3, 0) give the center (2.5, 2, 0).
        DPoint3[] c = getEnclosingCube();
        p.x = (c[0].x + c[1].x) / 2;
        p.y = (c[0].y + c[1].y) / 2;
        p.z = (c[0].z + c[1].z) / 2;
    }

    /**
     * Places the fragments side by side, left to right in fragment order,
     * keeping their shapes. A lone fragment, and fragments whose enclosing boxes do not
     * overlap, stay where they are.
     */
    public void arrangeComponents() {
        // Boxes that only touch count as overlapping, because every test uses <=. If any pair
        // overlaps, every fragment is moved: its left edge goes to x, its vertical center to y =
        // 0, and z is unchanged. Each next fragment starts 2 * CCLENGTH further; with widths 4 and
        // 6, the first spans 0 to 4 and the second starts at 4 + 2 * CCLENGTH.
        MoleculeGraph[] frags = findFrags(SelectionMolecule.class);
        DPoint3[][] box = new DPoint3[frags.length][];
        boolean overlap = false;
        for (int i = 0; i < frags.length; i++) {
            box[i] = frags[i].getEnclosingCube();
            for (int j = 0; j < i; j++) {
                overlap |= box[i][0].x <= box[j][1].x && box[j][0].x <= box[i][1].x
                        && box[i][0].y <= box[j][1].y && box[j][0].y <= box[i][1].y
                        && box[i][0].z <= box[j][1].z && box[j][0].z <= box[i][1].z;
            }
        }
        if (!overlap) {
            return;
        }
        double x = 0;
        for (MoleculeGraph f : frags) {
            DPoint3[] c = f.getEnclosingCube();
            CTransform3D t = new CTransform3D();
            t.setTranslation(x - c[0].x, -(c[0].y + c[1].y) / 2, 0);
            f.transform(t);
            x += c[1].x - c[0].x + 2 * MolBond.CCLENGTH;
        }
    }

    /**
     * Gets a cached compact copy of the molecule for fast graph searches.
     * @return the compact molecule
     */
    public Smolecule smol() {
        // The cache is valid while smolCC equals getGrinvCC(); otherwise a new compact copy is
        // built. Reading the field once into s keeps the returned copy the same one that was
        // checked.
        StaticMolecule s = smolCache;
        if (s == null || smolCC != getGrinvCC()) {
            s = new StaticMolecule(this);
            smolCache = s;
            smolCC = getGrinvCC();
        }
        return s;
    }

    /**
     * Creates a copy of the molecule that also copies its document.
     * @return the copy
     */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        MDocument d = getDocument();
        if (d != null) {
            MDocument nd = new MDocument(m);
            nd.setPageSettings(d.getPageSettings());
            nd.properties().addAll(d.properties());
            for (int i = 0; i < d.getObjectCount(); ++i) {
                nd.addObject((MObject) d.getObject(i).clone());
            }
        }
        return m;
    }

    /**
     * The order sets the numbers that residueTypeOf returns (index + 1), so inserting or
     * reordering codes changes them.
     */
    private static final String[] RESIDUES = {
        "Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His", "Ile",
        "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val"
    };

    /**
     * Gets the residue type of an amino acid name (three letter code, any case).
     * @param name the name
     * @return 1 to 20 for the amino acids in alphabetical order of their codes, 0 if unknown
     */
    public static int residueTypeOf(String name) {
        if (name == null) {
            return 0;
        }
        for (int i = 0; i < RESIDUES.length; ++i) {
            // The name is trimmed and compared ignoring case, so " ala" gives 1 and "VAL" gives
            // 20. Null and unmatched names give 0.
            if (RESIDUES[i].equalsIgnoreCase(name.trim())) {
                return i + 1;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------ objects

    /**
     * Adds a graphical object.
     * @param o the object
     */
    public void addObject(MObject o) {
        // There is no duplicate check, so the same object can be listed twice.
        objects.add(o);
    }

    /**
     * {@inheritDoc}
     */
    public void clearObjects() {
        objects.clear();
    }

    /**
     * {@inheritDoc}
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Gets a graphical object.
     * @param i the index
     * @return the object
     */
    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * {@inheritDoc}
     */
    public void removeObject(MObject o) {
        objects.remove(o);
    }

    /**
     * {@inheritDoc}
     */
    public void selectAllObjects(boolean b) {
        for (MObject o : objects) {
            o.setSelected(b);
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<MObject> getAllObjects() {
        // Returns a copy of the list, but the objects in it are the same.
        return new ArrayList<MObject>(objects);
    }

    /**
     * Collects the atoms and bonds of a fragment (the same objects, not clones).
     * @param fragId the fragment id, as {@link #getFragIds()} gives it
     * @param frag the graph to add the fragment to
     */
    public void findFragById(int fragId, SelectionMolecule frag) {
        int[] ids = getFragIds();
        for (int i = 0; i < ids.length; i++) {
            // The fragment is reached through the first atom with that id. An unknown id leaves
            // frag unchanged.
            if (ids[i] == fragId) {
                findFrag(i, frag);
                return;
            }
        }
    }
}
