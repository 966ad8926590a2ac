package beldetia.struc;

import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: reactant, agent and product molecules and the reaction arrow.
 * The atoms and bonds of the reaction graph are those of the components
 * (reactants, then agents, then products); the components own them.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    /** Component type of reactants. */
    public static final int REACTANTS = 0;
    /** Component type of products. */
    public static final int PRODUCTS = 1;
    /** Component type of agents. */
    public static final int AGENTS = 2;

    /** Straight arrow. */
    public static final int REGULAR_SINGLE = 0;
    /** Arrow with heads at both ends, of resonance. */
    public static final int TWO_HEADED_SINGLE = 1;

    @SuppressWarnings("unchecked")
    private final List<Molecule>[] comps = new List[] {
        new ArrayList<Molecule>(), new ArrayList<Molecule>(), new ArrayList<Molecule>()
    };
    private DPoint3[] arrow;
    private int arrowType = REGULAR_SINGLE;
    private transient MRArrow itsArrow;

    /**
     * Creates an empty reaction.
     */
    public RxnMolecule() {
    }

    /**
     * The components own the atoms.
     * @return false
     */
    protected boolean isRealAtomParent() {
        return false;
    }

    /**
     * Gets the reaction of a graph: the graph itself, or the root of an R-group molecule.
     * @param g the graph
     * @return the reaction, or null if g is not one
     */
    public static RxnMolecule getReaction(MoleculeGraph g) {
        if (g instanceof RxnMolecule) {
            return (RxnMolecule) g;
        }
        if (g instanceof RgMolecule && ((RgMolecule) g).getRoot() instanceof RxnMolecule) {
            return (RxnMolecule) ((RgMolecule) g).getRoot();
        }
        return null;
    }

    /**
     * Makes a reaction of a molecule: the fragments left of the arrow's middle
     * become reactants, the others products.
     * @param m the molecule (its atoms move to the components)
     * @param arrow the two ends of the arrow, or null
     * @param arrowType the arrow type
     * @return the reaction
     */
    public static RxnMolecule createReaction(Molecule m, DPoint3[] arrow, int arrowType) {
        RxnMolecule r = new RxnMolecule();
        r.setReactionArrow(arrow);
        r.arrowType = arrowType;
        r.setDim(m.getDim());
        double mid = arrow != null && arrow.length >= 2 ? (arrow[0].x + arrow[1].x) / 2 : Double.MAX_VALUE;
        MoleculeGraph[] frags = m.findFrags(Molecule.class);
        for (MoleculeGraph f : frags) {
            double cx = f.calcCenter().x;
            r.addComponent((Molecule) f, cx < mid ? REACTANTS : PRODUCTS);
        }
        r.setName(m.getName());
        return r;
    }

    /**
     * Adds a component.
     * @param m the molecule
     * @param type {@link #REACTANTS}, {@link #AGENTS} or {@link #PRODUCTS}
     */
    public void addComponent(Molecule m, int type) {
        m.parentGraph = this;
        m.superGraph = superGraph;
        comps[type].add(m);
        rebuild();
    }

    /**
     * Removes a component.
     * @param type the component type
     * @param i the index among the components of that type
     * @return the removed component
     */
    public Molecule removeComponent(int type, int i) {
        Molecule m = comps[type].remove(i);
        m.parentGraph = null;
        rebuild();
        return m;
    }

    private void rebuild() {
        atomCount = 0;
        bondCount = 0;
        for (List<Molecule> l : comps) {
            for (Molecule m : l) {
                for (int i = 0; i < m.getAtomCount(); ++i) {
                    addAtomWithoutChangingIt(m.getAtom(i));
                }
                for (int i = 0; i < m.getBondCount(); ++i) {
                    addBondWithoutChangingIt(m.getBond(i));
                }
            }
        }
        resetCtab();
    }

    /**
     * Gets the number of components of a type.
     * @param type the component type
     * @return the count
     */
    public int getComponentCount(int type) {
        return comps[type].size();
    }

    /**
     * Gets a component.
     * @param type the component type
     * @param i the index
     * @return the molecule
     */
    public Molecule getComponent(int type, int i) {
        return comps[type].get(i);
    }

    /**
     * Gets the number of reactants.
     * @return the count
     */
    public int getReactantCount() {
        return comps[REACTANTS].size();
    }

    /**
     * Gets a reactant.
     * @param i the index
     * @return the reactant
     */
    public Molecule getReactant(int i) {
        return comps[REACTANTS].get(i);
    }

    /**
     * Gets the number of agents.
     * @return the count
     */
    public int getAgentCount() {
        return comps[AGENTS].size();
    }

    /**
     * Gets an agent.
     * @param i the index
     * @return the agent
     */
    public Molecule getAgent(int i) {
        return comps[AGENTS].get(i);
    }

    /**
     * Gets the number of products.
     * @return the count
     */
    public int getProductCount() {
        return comps[PRODUCTS].size();
    }

    /**
     * Gets a product.
     * @param i the index
     * @return the product
     */
    public Molecule getProduct(int i) {
        return comps[PRODUCTS].get(i);
    }

    /**
     * Gets the ID of a component: its type in the high and its index in the low 32 bits.
     * @param m the component
     * @return the ID, or -1 if m is not a component of this reaction
     */
    public long getComponentID(Molecule m) {
        for (int type = 0; type < comps.length; ++type) {
            int i = comps[type].indexOf(m);
            if (i >= 0) {
                return ((long) type << 32) | i;
            }
        }
        return -1;
    }

    /**
     * Gets a component by its ID, see {@link #getComponentID(Molecule)}.
     * @param id the ID
     * @return the component
     */
    public Molecule getComponent(long id) {
        return comps[(int) (id >> 32)].get((int) id);
    }

    /**
     * Checks whether a side of the reaction is missing.
     * @return true if there are no reactants or no products
     */
    public boolean isIncompleteReaction() {
        return getReactantCount() == 0 || getProductCount() == 0;
    }

    /**
     * Checks whether this is a reaction.
     * @return true
     */
    public boolean isReaction() {
        return true;
    }

    /**
     * Gets the ends of the reaction arrow.
     * @return the two points, or null if not set
     */
    public DPoint3[] getReactionArrow() {
        return arrow;
    }

    /**
     * Gets the reaction arrow as a graphical object.
     * @param create whether to create a default arrow if none is set
     * @return the arrow, or null
     */
    public MObject getReactionArrow(boolean create) {
        if (arrow == null && create) {
            DPoint3[] box = getEnclosingCube();
            double x = (box[0].x + box[1].x) / 2, y = (box[0].y + box[1].y) / 2;
            arrow = new DPoint3[] {new DPoint3(x - 1, y, 0), new DPoint3(x + 1, y, 0)};
        }
        if (arrow == null) {
            return null;
        }
        MRArrow l = new MRArrow(new MPoint(arrow[0]), new MPoint(arrow[1]));
        l.setType(arrowType);
        return l;
    }

    /**
     * Sets the ends of the reaction arrow.
     * @param a the two points, or null
     */
    public void setReactionArrow(DPoint3[] a) {
        arrow = a != null ? new DPoint3[] {new DPoint3(a[0]), new DPoint3(a[1])} : null;
        itsArrow = null;
    }

    /**
     * Gets the reaction arrow as the graphical object that stands for it while it is edited:
     * the same object each time, and moving its ends moves the arrow of the reaction.
     * @return the arrow, or null if the reaction has none
     */
    public MRArrow getItsArrow() {
        if (arrow == null) {
            return null;
        }
        if (itsArrow == null) {
            itsArrow = (MRArrow) getReactionArrow(false);
        }
        arrow = new DPoint3[] {itsArrow.getPoint(0).getLocation(), itsArrow.getPoint(1).getLocation()};
        return itsArrow;
    }

    /**
     * Puts each fragment on the side of the arrow its center is on: reactants before the middle
     * of the arrow, products after it; agents stay agents.
     */
    public void rebuildComponents() {
        if (itsArrow != null) {
            getItsArrow();
        }
        if (arrow == null) {
            return;
        }
        double mid = (arrow[0].x + arrow[1].x) / 2;
        boolean forward = arrow[1].x >= arrow[0].x;
        List<Molecule> all = new ArrayList<Molecule>(comps[REACTANTS]);
        all.addAll(comps[PRODUCTS]);
        comps[REACTANTS].clear();
        comps[PRODUCTS].clear();
        for (Molecule m : all) {
            boolean before = m.calcCenter().x < mid;
            comps[before == forward ? REACTANTS : PRODUCTS].add(m);
        }
        rebuild();
    }

    /**
     * Places the reaction arrow between the reactants and the products.
     */
    public void setReactionArrow() {
        double rmax = -Double.MAX_VALUE, pmin = Double.MAX_VALUE, y = 0;
        int n = 0;
        for (Molecule m : comps[REACTANTS]) {
            DPoint3[] c = m.getEnclosingCube();
            rmax = Math.max(rmax, c[1].x);
            y += (c[0].y + c[1].y) / 2;
            ++n;
        }
        for (Molecule m : comps[PRODUCTS]) {
            DPoint3[] c = m.getEnclosingCube();
            pmin = Math.min(pmin, c[0].x);
            y += (c[0].y + c[1].y) / 2;
            ++n;
        }
        if (n == 0) {
            return;
        }
        y /= n;
        if (rmax == -Double.MAX_VALUE) {
            rmax = pmin - 3 * MolBond.CCLENGTH;
        }
        if (pmin == Double.MAX_VALUE) {
            pmin = rmax + 3 * MolBond.CCLENGTH;
        }
        double gap = (pmin - rmax) * 0.2;
        arrow = new DPoint3[] {new DPoint3(rmax + gap, y, 0), new DPoint3(pmin - gap, y, 0)};
        itsArrow = null;
    }

    /**
     * Gets the steps of a multistep reaction.
     * @return the step reactions, or null for a single step reaction
     */
    public java.util.ArrayList getReactionSteps() {
        return null;
    }

    /**
     * Gets the arrow type.
     * @return the type
     */
    public int getReactionArrowType() {
        return arrowType;
    }

    /**
     * Adds an atom as a new reactant.
     * @param a the atom
     */
    public void add(MolAtom a) {
        Molecule m = new Molecule();
        m.add(a);
        addComponent(m, REACTANTS);
    }

    /**
     * Adds a bond to the component of its atoms; two components are merged
     * if the bond joins them.
     * @param b the bond
     */
    public void add(MolBond b) {
        Molecule c1 = componentOf(b.getAtom1());
        Molecule c2 = componentOf(b.getAtom2());
        if (c1 == null) {
            c1 = c2;
        }
        if (c1 == null) {
            c1 = new Molecule();
            addComponent(c1, REACTANTS);
        }
        if (c2 != null && c2 != c1) {
            for (List<Molecule> l : comps) {
                l.remove(c2);
            }
            c1.fuse(c2);
        }
        if (!c1.contains(b.getAtom1())) {
            c1.add(b.getAtom1());
        }
        if (!c1.contains(b.getAtom2())) {
            c1.add(b.getAtom2());
        }
        c1.add(b);
        rebuild();
    }

    private Molecule componentOf(MolAtom a) {
        for (List<Molecule> l : comps) {
            for (Molecule m : l) {
                if (m.contains(a)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Removes an atom from its component.
     * @param i the atom index
     * @param incr removal options
     */
    public void removeAtom(int i, int incr) {
        MolAtom a = getAtom(i);
        Molecule c = componentOf(a);
        if (c != null) {
            c.removeAtom(a, incr);
            if (c.isEmpty()) {
                for (List<Molecule> l : comps) {
                    l.remove(c);
                }
            }
        }
        rebuild();
    }

    /**
     * Removes a bond from its component.
     * @param i the bond index
     * @param incr removal options
     */
    protected void removeBond(int i, int incr) {
        MolBond b = getBond(i);
        Molecule c = componentOf(b.getAtom1());
        if (c != null) {
            c.removeBond(b, incr);
        }
        rebuild();
    }

    /**
     * Removes all components.
     */
    public void removeAll() {
        for (List<Molecule> l : comps) {
            l.clear();
        }
        rebuild();
    }

    /**
     * Creates an empty reaction.
     * @return the new reaction
     */
    public MoleculeGraph newInstance() {
        RxnMolecule r = new RxnMolecule();
        makeItSimilar(r);
        return r;
    }

    /**
     * Copies the reaction: clones of the components, the arrow and the name.
     * @param g the target
     */
    public void clonecopy(MoleculeGraph g) {
        if (!(g instanceof RxnMolecule)) {
            super.clonecopy(g);
            return;
        }
        RxnMolecule r = (RxnMolecule) g;
        r.removeAll();
        for (int t = 0; t < 3; ++t) {
            for (Molecule m : comps[t]) {
                r.addComponent(m.cloneMolecule(), t);
            }
        }
        r.setReactionArrow(arrow);
        r.arrowType = arrowType;
        r.setName(getName());
        r.setComment(getComment());
        r.setFlags(getFlags());
    }

    /**
     * Gets the formula: reactant formulas joined by "+", then "&gt;&gt;", then products.
     * @return the formula of the reaction
     */
    public String getFormula() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < getReactantCount(); ++i) {
            sb.append(i > 0 ? "+" : "").append(getReactant(i).getFormula());
        }
        sb.append(">>");
        for (int i = 0; i < getProductCount(); ++i) {
            sb.append(i > 0 ? "+" : "").append(getProduct(i).getFormula());
        }
        return sb.toString();
    }
}
