package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;
import beldetia.util.RgUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Counts the structures that a Markush structure expands to, as the enumerators give them:
 * the product over its variable features, where an R atom counts the sum of its R-group
 * members' counts, an atom list its atoms, a query bond its bond types, a position variation
 * bond its atom pairs and bond types, a link node and a repeating unit with a number range the
 * sum over their repetitions of the repeated part's count to that power. Only marked atoms
 * (all by default, see {@link ExpansionUtil#isMarkedAtom(MolAtom)}, or the selection given)
 * are expanded. R-logic (occurrence, rest H, dependencies) is not applied: the count is then
 * approximate ({@link #isApproximateCount()}).
 */
public class ExpansionCounter implements Licensable {

    /**
     * Thrown when a count does not fit in a long.
     */
    public static class ArithmeticOverflowException extends ArithmeticException {
        private static final long serialVersionUID = 1L;

        /**
         * @param message what overflowed
         */
        public ArithmeticOverflowException(String message) {
            super(message);
        }
    }

    /** Most repetitions counted for a repeating unit with an open range. */
    private static final int MAX_REPETITIONS = 10;

    /** Count every query bond type, not only the bonds between marked atoms. */
    public boolean anyQueryBond = false;

    private String licenseEnvironment = "";
    private boolean enumerateHomology = false;
    private Molecule mol = null;
    private IdentityHashMap<MolAtom, Boolean> selection = null;
    /**
     * Keeps the caller's selection; selection may be replaced for a homology-converted copy and is
     * reset from this on each count.
     */
    private IdentityHashMap<MolAtom, Boolean> baseSelection = null;
    private boolean approximate = false;
    /**
     * Ids of the R-groups being counted on the current path; one met again means a circular
     * reference.
     */
    private ArrayList<Integer> rgroupStack = new ArrayList<Integer>();

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin",
                licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * @param flag expand homology group atoms to their members
     *        ({@link HomologyConversionUtil}) too
     */
    public void setEnumerateHomology(boolean flag) {
        enumerateHomology = flag;
    }

    /**
     * Sets the structure to count, expanding its marked atoms.
     * @param m the Markush structure
     */
    public void setMolecule(Molecule m) {
        setMolecule(m, null);
    }

    /**
     * Sets the structure to count, expanding only some of its atoms.
     * @param m the Markush structure
     * @param indexes graph union indexes of the atoms to expand, null for the marked atoms
     */
    public void setMolecule(Molecule m, int[] indexes) {
        mol = m;
        if (indexes == null) {
            selection = null;
        } else {
            selection = new IdentityHashMap<MolAtom, Boolean>();
            MoleculeGraph union = m.getGraphUnion();
            for (int i : indexes) {
                // Checked 0-based but reported 1-based: index 5 of 5 atoms reads "out of range
                // [1,5]: 6".
                if (i < 0 || i >= union.getAtomCount()) {
                    throw new IllegalArgumentException("Selected atom index is out of range [1,"
                            + union.getAtomCount() + "]: " + (i + 1));
                }
                selection.put(union.getAtom(i), Boolean.TRUE);
            }
        }
        baseSelection = selection;
    }

    /**
     * @return true if the last count left out R-logic or repetitions past the limit
     */
    public boolean isApproximateCount() {
        return approximate;
    }

    /**
     * @return the number of structures
     * @throws ExpansionException if the structure cannot be expanded
     * @throws ArithmeticOverflowException if the number does not fit in a long
     */
    public long countExpansions() throws ExpansionException {
        BigInteger n = countExpansionsLarge();
        // More than 63 bits means at least 2^63, beyond Long.MAX_VALUE; counts are never negative.
        if (n.bitLength() > 63) {
            throw new ArithmeticOverflowException("More than " + Long.MAX_VALUE + " structures");
        }
        return n.longValue();
    }

    /**
     * @return the number of structures
     * @throws ExpansionException if the structure cannot be expanded
     */
    public BigInteger countExpansionsLarge() throws ExpansionException {
        // Only this entry resets the flag; the member, link node and unit counts leave an earlier
        // value in place.
        approximate = false;
        Molecule m = prepared();
        return countStructure(m, root(m));
    }

    /**
     * @return the decimal exponent n of the number of structures m*10<sup>n</sup>
     * @throws ExpansionException if the structure cannot be expanded
     */
    public int countExpansionsMagnitude() throws ExpansionException {
        // The number of decimal digits less one: 12345 has 5 digits, so 4, i.e. 1.2345×10^4.
        return countExpansionsLarge().toString().length() - 1;
    }

    /**
     * Counts the structures under each member of the R-group of an R atom.
     * @param rgroupNode graph union index of the R atom
     * @return the count of each member
     * @throws ExpansionException if a member cannot be expanded
     */
    public BigInteger[] countExpansionsInRgroupMemberNodesLarge(int rgroupNode)
            throws ExpansionException {
        Molecule m = prepared();
        MolAtom r = m.getGraphUnion().getAtom(rgroupNode);
        // The structure must be an R-group molecule, or the cast throws ClassCastException.
        RgMolecule rg = (RgMolecule) m;
        int index = rgroupIndex(rg, r);
        BigInteger[] counts = new BigInteger[rg.getRgroupMemberCount(index)];
        // Pushed so that members referring back to this R-group are found circular; popped in
        // finally so the stack is balanced for the next call, even after a failure.
        rgroupStack.add(r.getRgroup());
        try {
            for (int j = 0; j < counts.length; j++) {
                counts[j] = countStructure(m, rg.getRgroupMember(index, j));
            }
        } finally {
            rgroupStack.remove(rgroupStack.size() - 1);
        }
        return counts;
    }

    /**
     * Counts the variants of the repeated part of a link node: the atom's own variants.
     * @param linkNode graph union index of the link node atom
     * @return the count
     * @throws ExpansionException if the atom cannot be expanded
     */
    public BigInteger countChildrenExpansionsLarge(int linkNode) throws ExpansionException {
        Molecule m = prepared();
        // Not raised to the link node's repetitions; countStructure does that.
        return countAtom(m, m.getGraphUnion().getAtom(linkNode));
    }

    /**
     * Counts the variants of one unit of a repeating unit.
     * @param sgroupIndex index of the repeating unit S-group
     * @return the count
     * @throws ExpansionException if the unit cannot be expanded
     */
    public BigInteger countRepUnitChildrenExpansionsLarge(int sgroupIndex)
            throws ExpansionException {
        Molecule m = prepared();
        return countUnit(m, m.getSgroup(sgroupIndex));
    }

    /**
     * Checks that a Markush structure can be expanded.
     * @param m the structure
     * @throws ExpansionException if an R-group is missing, its members lack attachment points
     *         or R-groups refer to each other in a circle
     */
    public static void checkMarkushStructure(Molecule m) throws ExpansionException {
        // A fresh counter uses the marked atoms and no homology expansion; only the exception
        // matters, and the count is dropped.
        ExpansionCounter ec = new ExpansionCounter();
        ec.setMolecule(m);
        ec.countExpansionsLarge();
    }

    /**
     * @param m a Markush structure
     * @return why it cannot be expanded, or null if it can
     */
    public static String getMarkushErrorMessage(Molecule m) {
        try {
            checkMarkushStructure(m);
            return null;
        } catch (ExpansionException e) {
            return e.getMessage();
        }
    }

    private Molecule prepared() {
        if (mol == null) {
            throw new IllegalStateException("No molecule set");
        }
        // Restored on every call, since the homology branch replaces the selection.
        selection = baseSelection;
        if (enumerateHomology && HomologyConstants.containsHomology(mol)) {
            Molecule m = new HomologyConversionUtil(mol, true, false).getConvertedMol();
            if (selection != null) {
                MoleculeGraph from = mol.getGraphUnion();
                MoleculeGraph to = m.getGraphUnion();
                IdentityHashMap<MolAtom, Boolean> sel = new IdentityHashMap<MolAtom, Boolean>();
                // Atoms are matched by graph union index; those past the original count come from
                // the conversion and are all selected.
                for (int i = 0; i < from.getAtomCount(); i++) {
                    if (selection.containsKey(from.getAtom(i))) {
                        sel.put(to.getAtom(i), Boolean.TRUE);
                    }
                }
                for (int i = from.getAtomCount(); i < to.getAtomCount(); i++) {
                    sel.put(to.getAtom(i), Boolean.TRUE);
                }
                selection = sel;
            }
            return m;
        }
        return mol;
    }

    private static Molecule root(Molecule m) {
        return m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
    }

    private boolean isExpanded(MolAtom a) {
        // A selection given to setMolecule overrides the atoms' marks.
        return selection != null ? selection.containsKey(a) : ExpansionUtil.isMarkedAtom(a);
    }

    /** The count of one structure (the root or an R-group member). */
    private BigInteger countStructure(Molecule m, Molecule s) throws ExpansionException {
        BigInteger n = BigInteger.ONE;
        // Atoms of enumerable units are counted inside the unit's count and skipped below, as are
        // bonds with both ends in units, so nothing is counted twice.
        IdentityHashMap<MolAtom, Boolean> inUnits = new IdentityHashMap<MolAtom, Boolean>();
        for (int i = 0; i < s.getSgroupCount(); i++) {
            Sgroup sg = s.getSgroup(i);
            if (isEnumerableUnit(sg)) {
                for (MolAtom a : sg.getAtomArray()) {
                    inUnits.put(a, Boolean.TRUE);
                }
                n = n.multiply(countRepeatingUnit(m, sg));
            }
        }
        for (int i = 0; i < s.getAtomCount(); i++) {
            MolAtom a = s.getAtom(i);
            if (inUnits.containsKey(a)) {
                continue;
            }
            BigInteger c = countAtom(m, a);
            if (a.isLinkNode() && isExpanded(a)) {
                // E.g. 2 variants and 1 to 3 repetitions give 2 + 4 + 8 = 14. An unexpanded link
                // node counts 1 and is not repeated.
                c = powerSum(c, a.getMinRepetitions(), a.getMaxRepetitions());
            }
            n = n.multiply(c);
        }
        for (int i = 0; i < s.getBondCount(); i++) {
            MolBond b = s.getBond(i);
            if (!inUnits.containsKey(b.getAtom1()) || !inUnits.containsKey(b.getAtom2())) {
                n = n.multiply(countBond(s, b));
            }
        }
        return n;
    }

    private boolean isEnumerableUnit(Sgroup sg) {
        // A polymer S-group, more than 4 crossing bonds or any unexpanded atom leaves the unit
        // out; its atoms are then counted one by one.
        if (!(sg instanceof RepeatingUnitSgroup) || PolymerUtil.isPolymerSgroup(sg)) {
            return false;
        }
        if (sg.findCrossingBonds().length > 4) {
            return false;
        }
        for (MolAtom a : sg.getAtomArray()) {
            if (!isExpanded(a)) {
                return false;
            }
        }
        return true;
    }

    private BigInteger countRepeatingUnit(Molecule m, Sgroup sg) throws ExpansionException {
        BigInteger c = countUnit(m, sg);
        // With at most one crossing bond the unit is counted once, without summing over its range.
        if (sg.findCrossingBonds().length <= 1) {
            return c;
        }
        IntRange range = new IntRange(sg.getSubscript());
        // A maximum above MAX_REPETITIONS makes the count approximate, since the range is then
        // capped.
        if (range.max() > MAX_REPETITIONS) {
            approximate = true;
        }
        range.setMaxCount(MAX_REPETITIONS);
        BigInteger n = BigInteger.ZERO;
        while (range.hasNext()) {
            n = n.add(c.pow(range.next()));
        }
        return n;
    }

    /** The count of one unit: the variants of the atoms and bonds inside it. */
    private BigInteger countUnit(Molecule m, Sgroup sg) throws ExpansionException {
        BigInteger n = BigInteger.ONE;
        MolAtom[] atoms = sg.getAtomArray();
        IdentityHashMap<MolAtom, Boolean> inside = new IdentityHashMap<MolAtom, Boolean>();
        for (MolAtom a : atoms) {
            inside.put(a, Boolean.TRUE);
            n = n.multiply(countAtom(m, a));
        }
        for (MolAtom a : atoms) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                // Each bond is in both atoms' bond lists; taking it only from its first atom
                // counts it once.
                if (b.getAtom1() == a && inside.containsKey(b.getAtom2())) {
                    n = n.multiply(countBond(sg.getParentMolecule(), b));
                }
            }
        }
        return n;
    }

    private static BigInteger powerSum(BigInteger c, int min, int max) {
        BigInteger n = BigInteger.ZERO;
        // A negative minimum starts at 0, where c^0 = 1 counts the structure with no repetition; a
        // max below min gives 0.
        for (int r = Math.max(min, 0); r <= max; r++) {
            n = n.add(c.pow(r));
        }
        return n;
    }

    /** The variants of one atom: an R atom's members, an atom list's atoms. */
    private BigInteger countAtom(Molecule m, MolAtom a) throws ExpansionException {
        if (!isExpanded(a)) {
            return BigInteger.ONE;
        }
        if (a.getAtno() == MolAtom.LIST) {
            int[] list = a.getList();
            // An empty or missing list counts 1, so the product is not made 0.
            return BigInteger.valueOf(list == null || list.length == 0 ? 1 : list.length);
        }
        // An R atom outside an R-group molecule has no definitions to count, so it counts 1.
        if (a.getAtno() != MolAtom.RGROUP || !(m instanceof RgMolecule)) {
            return BigInteger.ONE;
        }
        RgMolecule rg = (RgMolecule) m;
        int id = a.getRgroup();
        // E.g. a member of R1 holding R1 again is reported here instead of recursing without end.
        if (rgroupStack.contains(id)) {
            throw new ExpansionException("Circular R-group reference: R" + id);
        }
        int index = rgroupIndex(rg, a);
        // The count still sums every member; R-logic only marks it approximate.
        if (RgUtil.hasRlogic(rg)) {
            approximate = true;
        }
        BigInteger n = BigInteger.ZERO;
        rgroupStack.add(id);
        try {
            for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
                Molecule member = rg.getRgroupMember(index, j);
                // Checked for every member, so one member without attachment points fails the
                // whole count.
                checkAttachments(a, member);
                n = n.add(countStructure(m, member));
            }
        } finally {
            rgroupStack.remove(rgroupStack.size() - 1);
        }
        return n;
    }

    private static int rgroupIndex(RgMolecule rg, MolAtom a) throws ExpansionException {
        int index = rg.findRgroupIndex(a.getRgroup());
        // A missing R-group and an R-group without members give the same error.
        if (index < 0 || rg.getRgroupMemberCount(index) == 0) {
            throw new ExpansionException("No definition of R-group R" + a.getRgroup());
        }
        return index;
    }

    private static void checkAttachments(MolAtom r, Molecule member) throws ExpansionException {
        int bonds = r.getBondCount();
        int attachments = beldetia.marvin.util.MolImportUtil.countAttachments(member);
        int atoms = member.getAtomCount() - attachments;
        // Fewer attachment points than the R atom's bonds fail unless exactly one atom is left: 2
        // bonds, 1 attachment point and 3 atoms leave 2, which throws.
        if (attachments < bonds && atoms != 1) {
            throw new ExpansionException("No R-group attachment point for atom: R" + r.getRgroup()
                    + " (" + bonds + " bonds, " + attachments + " attachment points)");
        }
    }

    /** The variants of one bond: query bond types, position variation. */
    private BigInteger countBond(Molecule s, MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // Both ends must be expanded for the bond to vary, except for query bonds with
        // anyQueryBond set.
        boolean marked = isExpanded(a1) && isExpanded(a2);
        boolean m1 = a1.getAtno() == MolAtom.MULTICENTER;
        boolean m2 = a2.getAtno() == MolAtom.MULTICENTER;
        if (m1 || m2) {
            if (!marked || b.getType() == 9) {
                return BigInteger.ONE;
            }
            MulticenterSgroup ms1 = m1 ? s.findContainingMulticenterSgroup(a1) : null;
            MulticenterSgroup ms2 = m2 ? s.findContainingMulticenterSgroup(a2) : null;
            if (ms1 == null && ms2 == null) {
                return BigInteger.ONE;
            }
            // E.g. a multicenter end over 3 atoms, a plain other end (1) and a query type with 2
            // bond types give 3 × 1 × 2 = 6, taken in long.
            long n = (long) centerCount(ms1) * centerCount(ms2)
                    * ExpansionUtil.BOND_TYPES[b.getType() & 15].length;
            return BigInteger.valueOf(n);
        }
        if ((marked || anyQueryBond) && b.isQuery()) {
            return BigInteger.valueOf(ExpansionUtil.BOND_TYPES[b.getType() & 15].length);
        }
        return BigInteger.ONE;
    }

    private static int centerCount(MulticenterSgroup ms) {
        if (ms == null) {
            return 1;
        }
        int n = 0;
        for (MolAtom a : ms.getAtomArray()) {
            if (a.getAtno() != MolAtom.MULTICENTER) {
                n++;
            }
        }
        // At least 1, so a multicenter S-group made only of multicenter atoms does not make the
        // product 0.
        return Math.max(n, 1);
    }
}
