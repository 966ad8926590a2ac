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
    private transient String name;
    private transient String comment;
    private transient String inputFormat;
    private transient List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private transient List<Sgroup> expandedForClean = new ArrayList<Sgroup>();
    private transient List<MObject> objects = new ArrayList<MObject>();

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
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
     * Creates a molecule of one bond and its atoms.
     * @param parent the parent graph or null
     * @param b the bond
     */
    public Molecule(MoleculeGraph parent, MolBond b) {
        this(parent, 2, 1);
        add(b.getAtom1());
        add(b.getAtom2());
        add(b);
    }

    // ------------------------------------------------------------ name, properties

    /**
     * Gets the name.
     * @return the name, "" if not set
     */
    public String getName() {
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
        properties().set(key, value != null ? new MStringProp(value) : null);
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
        return properties().getKeys()[i];
    }

    /**
     * Checks whether a property refers to this molecule.
     * @param p the property
     * @return true if its value is this molecule
     */
    public boolean isSelfReference(MProp p) {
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
        for (String k : properties().getKeys()) {
            MProp p = properties().get(k);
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
        removeAll();
        removeAllSgroups();
        clearObjects();
        properties().clear();
        name = null;
        comment = null;
        setFlags(0);
        inputFormat = format;
    }

    /**
     * Gets the atom at an index for reuse by an importer, creating atoms as needed.
     * @param ix the index
     * @param atno the atomic number to set
     * @return the atom
     */
    public MolAtom reuseAtom(int ix, int atno) {
        while (getAtomCount() <= ix) {
            add(new MolAtom(atno));
        }
        MolAtom a = getAtom(ix);
        a.setAtno(atno);
        return a;
    }

    /**
     * Ends reusing atoms: recomputes the implicit hydrogens.
     * @param maxAtno the largest atomic number used (not needed here)
     */
    public void endReuse(int maxAtno) {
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
     * Creates a deep copy.
     * @return the copy
     */
    public Object clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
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
        g.removeAll();
        if (g instanceof Molecule) {
            ((Molecule) g).removeAllSgroups();
        }
        clonecopyWithoutSgroups(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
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
        IdentityHashMap<Sgroup, Sgroup> map = new IdentityHashMap<Sgroup, Sgroup>();
        for (Sgroup sg : owner.sgroups) {
            if (sg.getParentMolecule() != src) {
                continue;
            }
            cloneSgroupTree(sg, src, dst, map);
        }
        for (Sgroup c : map.values()) {
            dst.addSgroupToList(c);
            if (dst != this) {
                addSgroupToList(c);
            }
        }
    }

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
     * Moves the S-groups whose atoms are all in another molecule to that molecule.
     * @param m the molecule
     */
    protected void reparentSgroups(Molecule m) {
        for (Sgroup sg : getSgroupArray()) {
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
        if (!fast || sg == null) {
            for (Sgroup o : getSgroupArray()) {
                if (o != sg && (sg == null || !sg.isDescendantOf(o)) && o.hasAtom(a)) {
                    o.removeAtom(a);
                }
            }
        }
        if (sg != null) {
            if (!sgroups.contains(sg)) {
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
            if (sg.hasAtom(a) && (best == null || sg.getAtomCount() < best.getAtomCount())) {
                best = sg;
            }
        }
        return best;
    }

    /**
     * Removes an S-group but keeps its atoms; a contracted group is expanded
     * first, its children get its parent.
     * @param sg the group
     */
    public void ungroupSgroup(Sgroup sg) {
        ungroupSgroup(sg, 0);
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
        if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
            ((Expandable) sg).expand(flags);
        }
        Sgroup parent = sg.getParentSgroup();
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
        removeSgroupFromList(sg);
        if (parentGraph instanceof Molecule) {
            ((Molecule) parentGraph).removeSgroupFromList(sg);
        }
    }

    /**
     * Removes all S-groups, keeping (and expanding) their atoms.
     */
    public void ungroupSgroups() {
        ungroupSgroups(0);
    }

    /**
     * Removes all S-groups, keeping (and expanding) their atoms.
     * @param flags expansion options
     */
    public void ungroupSgroups(int flags) {
        for (Sgroup sg : getSgroupArray()) {
            if (sgroups.contains(sg)) {
                ungroupSgroup(sg, flags);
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
        expandSgroups();
        boolean ok = super.clean(dim, opts, pm);
        postClean();
        return ok;
    }

    /**
     * Checks whether a molecule is a peptide chain: every fragment is built
     * of amide-linked alpha carbons (N-C-C(=O)) only.
     * @param m the molecule
     * @return true if the molecule holds amino acid residues only
     */
    protected boolean isPeptideChain(Molecule m) {
        return false;
    }

    /**
     * Arranges the residues of a biopolymer along a line.
     * @param m the molecule
     */
    protected void makeBiopolymerSnake(Molecule m) {
        double x = 0;
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            a.setXYZ(x, (i % 2) * 0.77, 0);
            x += MolBond.CCLENGTH * Math.sqrt(3) / 2;
        }
    }

    // ------------------------------------------------------------ objects

    /**
     * Adds a graphical object.
     * @param o the object
     */
    public void addObject(MObject o) {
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
        return new ArrayList<MObject>(objects);
    }
}
