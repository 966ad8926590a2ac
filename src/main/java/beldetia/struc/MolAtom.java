package beldetia.struc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Atom of a molecule: element, coordinates, charge, isotope, radical, the
 * bonds it takes part in and its query and extra properties.
 * <p>
 * Atomic numbers above the elements stand for special atoms: 128 atom list,
 * 129 NOT list, 130 lone pair, 131 any atom (A), 132 heteroatom (Q), 133 star
 * atom, 134 R-group atom, 135 S-group atom, 136 pseudo atom, 137 multicenter
 * atom, 138 attachment point.
 */
public class MolAtom implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Atom list. */
    public static final int LIST = 128;
    /** NOT list. */
    public static final int NOTLIST = 129;
    /** Lone pair. */
    public static final int LONE_PAIR = 130;
    /** Any atom. */
    public static final int ANY = 131;
    /** Heteroatom. */
    public static final int HETERO = 132;
    /** Star atom. */
    public static final int STAR = 133;
    /** R-group atom. */
    public static final int RGROUP = 134;
    /** S-group atom. */
    public static final int SGROUP = 135;
    /** Pseudo atom. */
    public static final int PSEUDO = 136;
    /** Multicenter atom. */
    public static final int MULTICENTER = 137;
    /** Attachment point atom. */
    public static final int ATTACH_POINT = 138;

    /** Monovalent radical (doublet). */
    public static final int RAD1 = 1;

    /**
     * Indexed by atomic number minus LIST, so the order must follow the constants 128 to 138.
     * STAR, MULTICENTER and ATTACH_POINT all print as "*", and numOf("*") gives back STAR only.
     */
    private static final String[] SPECIAL_SYMBOLS = {
        "L", "L!", "LP", "A", "Q", "*", "R", "SA", "Pseudo", "*", "*"
    };

    /**
     * Allowed bond orders (index 1..3) between elements below 54, used to
     * guess bond orders from geometry.
     */
    static final boolean[][][] IS_BOND_ALLOWED = new boolean[54][54][4];

    /*
     * Element data (facts): the usual valences of the main group elements,
     * Pauling electronegativities and oxidation states.
     */
    private static final int[][] VALENCES = new int[119][];
    private static final double[] ELECTRONEG = {
        0, 2.20, 0, 0.98, 1.57, 2.04, 2.55, 3.04, 3.44, 3.98, 0,
        0.93, 1.31, 1.61, 1.90, 2.19, 2.58, 3.16, 0,
        0.82, 1.00, 1.36, 1.54, 1.63, 1.66, 1.55, 1.83, 1.88, 1.91, 1.90, 1.65,
        1.81, 2.01, 2.18, 2.55, 2.96, 3.00,
        0.82, 0.95, 1.22, 1.33, 1.6, 2.16, 1.9, 2.2, 2.28, 2.20, 1.93, 1.69,
        1.78, 1.96, 2.05, 2.1, 2.66, 2.6,
        0.79, 0.89, 1.10, 1.12, 1.13, 1.14, 1.13, 1.17, 1.2, 1.2, 1.1, 1.22, 1.23, 1.24,
        1.25, 1.1, 1.27, 1.3, 1.5, 2.36, 1.9, 2.2, 2.2, 2.28, 2.54, 2.00,
        1.62, 2.33, 2.02, 2.0, 2.2, 2.2,
        0.7, 0.9, 1.1, 1.3, 1.5, 1.38, 1.36, 1.28, 1.3
    };
    private static final int[][] OXSTATES = new int[119][];
    /** Single bond covalent radii in Angstroms for elements 0..54. */
    private static final double[] COVRAD = {
        0.77, 0.32, 0.93, 1.23, 0.90, 0.82, 0.77, 0.75, 0.73, 0.72, 0.71,
        1.54, 1.36, 1.18, 1.11, 1.06, 1.02, 0.99, 0.98,
        2.03, 1.74, 1.44, 1.32, 1.22, 1.18, 1.17, 1.17, 1.16, 1.15, 1.17, 1.25,
        1.26, 1.22, 1.20, 1.16, 1.14, 1.12,
        2.16, 1.91, 1.62, 1.45, 1.34, 1.30, 1.27, 1.25, 1.25, 1.28, 1.34, 1.48,
        1.44, 1.41, 1.40, 1.36, 1.33, 1.31
    };

    static {
        // Several elements share one array instance (v[3] = v[11] = ...), so a list must never be
        // changed in place. Each list is ascending, which valenceCheck relies on.
        int[][] v = VALENCES;
        v[1] = new int[] {1};
        v[3] = v[11] = v[19] = v[37] = v[55] = new int[] {1};
        v[4] = v[12] = v[20] = v[38] = v[56] = new int[] {2};
        v[5] = v[13] = new int[] {3};
        v[6] = new int[] {4};
        v[14] = v[32] = new int[] {4};
        v[50] = v[82] = new int[] {2, 4};
        v[7] = new int[] {3};
        v[15] = v[33] = new int[] {3, 5};
        v[51] = v[83] = new int[] {3, 5};
        v[8] = new int[] {2};
        v[16] = v[34] = v[52] = new int[] {2, 4, 6};
        v[9] = new int[] {1};
        v[17] = v[35] = v[53] = new int[] {1, 3, 5, 7};
        v[31] = v[49] = v[81] = new int[] {3};

        // States are listed ascending, most negative first. An element not listed here has no
        // states: numoxstatesOf gives 0, and posOxOf and negOxOf give 0.
        int[][] o = OXSTATES;
        o[1] = new int[] {-1, 1};
        o[3] = o[11] = o[19] = o[37] = o[55] = new int[] {1};
        o[4] = o[12] = o[20] = o[38] = o[56] = new int[] {2};
        o[5] = o[13] = new int[] {3};
        o[6] = new int[] {-4, 2, 4};
        o[7] = new int[] {-3, 2, 3, 4, 5};
        o[8] = new int[] {-2};
        o[9] = new int[] {-1};
        o[14] = new int[] {-4, 4};
        o[15] = new int[] {-3, 3, 5};
        o[16] = new int[] {-2, 2, 4, 6};
        o[17] = new int[] {-1, 1, 3, 5, 7};
        o[35] = new int[] {-1, 1, 3, 5, 7};
        o[53] = new int[] {-1, 1, 3, 5, 7};
        o[33] = new int[] {-3, 3, 5};
        o[34] = new int[] {-2, 4, 6};
        o[52] = new int[] {-2, 4, 6};
        o[26] = new int[] {2, 3};
        o[29] = new int[] {1, 2};
        o[30] = new int[] {2};
        o[24] = new int[] {2, 3, 6};
        o[25] = new int[] {2, 4, 7};
        o[27] = new int[] {2, 3};
        o[28] = new int[] {2};
        o[47] = new int[] {1};
        o[79] = new int[] {1, 3};
        o[78] = new int[] {2, 4};
        o[80] = new int[] {1, 2};
        o[50] = new int[] {2, 4};
        o[82] = new int[] {2, 4};

        // Index 0 of each entry, and every order involving atomic number 0, stays false. Order 1
        // joins any two real elements. Order 2 needs two multiple bond formers, so C=O is allowed
        // but not C=Cl. Order 3 needs a C or N pair, so C#N is allowed but not C#O. Only atomic
        // numbers below 54 fit the table.
        for (int i = 0; i < 54; ++i) {
            for (int j = 0; j < 54; ++j) {
                boolean[] a = IS_BOND_ALLOWED[i][j];
                a[1] = i > 0 && j > 0;
                boolean ci = isMultiBondFormer(i);
                boolean cj = isMultiBondFormer(j);
                a[2] = ci && cj;
                a[3] = (i == 6 || i == 7) && (j == 6 || j == 7);
            }
        }
    }

    private static boolean isMultiBondFormer(int z) {
        return z == 5 || z == 6 || z == 7 || z == 8 || z == 14 || z == 15 || z == 16
            || z == 33 || z == 34 || z == 52;
    }

    /** Atomic number. */
    private int atno;
    /** Coordinates, read directly by the bonds. */
    double xCoordinate, yCoordinate, zCoordinate;
    private int charge;
    private int massno;
    private int radical;
    /** Stereo and other flags: the low bits hold the parity, 0x10000 marks a fixed charge,
     *  0x20000 stereo care. */
    private int flags;
    /** Bonds of the atom. */
    private MolBond[] bonds = new MolBond[4];
    private int bondCount;
    /** The graph that owns the atom. */
    MoleculeGraph parentGraph;
    /** Index of the atom in its parent graph. */
    int index;
    /** Implicit hydrogen count, computed by {@link #valenceCheck()} or set. */
    private int implicitH;
    /** Whether the implicit hydrogen count was fixed by {@link #setImplicitHcount(int)}. */
    private boolean implicitHFixed;
    private boolean valenceError;
    private int atomMap;
    private int setSeq;
    private int hybridization;
    private int queryAromaticity;
    private int ligandOrder;
    private int residueType;
    private int residueSeq;
    private int locantInParent;
    private java.awt.Color foreground;
    private ExtraAtomProperties extra;
    private java.util.IdentityHashMap<MolAtom, Integer> ligandOrders;
    private transient boolean selected;
    private boolean specIsotopeSymbolPreferred;
    private LinkedHashMap<String, Object> properties;

    /**
     * Creates an atom at the origin.
     * @param z the atomic number
     */
    public MolAtom(int z) {
        this(z, 0, 0, 0);
    }

    /**
     * Creates an atom at the given position.
     * @param z the atomic number
     * @param x x coordinate
     * @param y y coordinate
     * @param zz z coordinate
     */
    public MolAtom(int z, double x, double y, double zz) {
        atno = z;
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = zz;
        // This runs after the element is set, because it reads it. A new atom has no bonds, so it
        // takes its lowest valence in hydrogens. new MolAtom(6) gets 4; special atoms get 0.
        valenceCheck();
    }

    /**
     * Copy constructor: copies every property but the bonds and the parent.
     * @param a the atom to copy
     */
    public MolAtom(MolAtom a) {
        // No valence check runs here. The copy keeps the source's implicit hydrogen count and
        // error flag, though it has no bonds, until a setter or valenceCheck recomputes them.
        a.copyTo(this);
    }

    /**
     * Copies the properties (not the bonds and the parent) into another atom.
     * @param a the target atom
     */
    public void copyTo(MolAtom a) {
        // Bonds, bond count, parent, index, per-ligand orders and selection are not copied; the
        // target keeps its own.
        a.atno = atno;
        a.xCoordinate = xCoordinate;
        a.yCoordinate = yCoordinate;
        a.zCoordinate = zCoordinate;
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.flags = flags;
        a.implicitH = implicitH;
        a.implicitHFixed = implicitHFixed;
        a.valenceError = valenceError;
        a.atomMap = atomMap;
        a.setSeq = setSeq;
        a.hybridization = hybridization;
        a.queryAromaticity = queryAromaticity;
        a.ligandOrder = ligandOrder;
        a.residueType = residueType;
        a.residueSeq = residueSeq;
        a.locantInParent = locantInParent;
        a.foreground = foreground;
        a.specIsotopeSymbolPreferred = specIsotopeSymbolPreferred;
        // The extra properties are cloned, so the two atoms never share them. The property map is
        // a new map holding the same value objects.
        a.extra = extra != null ? (ExtraAtomProperties) extra.clone() : null;
        a.properties = properties != null ? new LinkedHashMap<String, Object>(properties) : null;
        if (a.bonds == null) {
            a.bonds = new MolBond[4];
        }
    }

    /**
     * Creates a copy of the atom without bonds and parent.
     * @return the copy
     */
    public Object clone() {
        // Builds through the copy constructor, not Object.clone. A subclass that does not override
        // this therefore gets back a plain MolAtom.
        return new MolAtom(this);
    }

    /**
     * Creates a copy of the atom without bonds and parent.
     * @return the copy
     */
    public MolAtom cloneAtom() {
        return (MolAtom) clone();
    }

    /**
     * Created on first write. Getters test extra for null instead, so reading never creates it.
     */
    private ExtraAtomProperties extra() {
        if (extra == null) {
            extra = new ExtraAtomProperties();
        }
        return extra;
    }

    // ------------------------------------------------------------ element

    /**
     * Gets the atomic number.
     * @return the atomic number (special atoms above 127)
     */
    public final int getAtno() {
        return atno;
    }

    /**
     * Sets the atomic number and recomputes the implicit hydrogens.
     * @param z the new atomic number
     */
    public void setAtno(int z) {
        atno = z;
        valenceCheck();
        resetGrinv();
    }

    /**
     * Gets the element symbol, or the label of a special atom.
     * @return the symbol
     */
    public String getSymbol() {
        if (atno == PSEUDO) {
            String a = getAliasstr();
            return a != null ? a : "Pseudo";
        }
        if (atno == RGROUP) {
            // An R-group atom without a number prints as "R"; with number 3 it prints as "R3".
            return "R" + (getRgroup() > 0 ? String.valueOf(getRgroup()) : "");
        }
        return symbolOf(atno);
    }

    /**
     * Gets the symbol of an atomic number.
     * @param z the atomic number
     * @return the symbol, or "" if there is none
     */
    public static String symbolOf(int z) {
        // Only 128 to 138 have labels here. Atomic number 0 gives "" without a table lookup.
        if (z >= LIST && z < LIST + SPECIAL_SYMBOLS.length) {
            return SPECIAL_SYMBOLS[z - LIST];
        }
        if (z == 0) {
            return "";
        }
        String s = PeriodicSystem.getSymbol(z);
        return s != null ? s : "";
    }

    /**
     * Gets the symbol of an isotope, D and T for hydrogen 2 and 3.
     * @param z the atomic number
     * @param massno the mass number, 0 for the natural mixture
     * @return the symbol
     */
    public static String symbolOf(int z, int massno) {
        if (z == 1 && massno == 2) {
            return "D";
        }
        if (z == 1 && massno == 3) {
            return "T";
        }
        return symbolOf(z);
    }

    /**
     * Gets the atomic number of a symbol (elements, D and T, and the special
     * atom symbols L, LP, A, Q, *, R, M).
     * @param sym the symbol
     * @return the atomic number, or -1 if unknown
     */
    public static int numOf(String sym) {
        if (sym == null) {
            return -1;
        }
        // D and T give hydrogen, but the mass number is not set here; setForSpecIsotopeSymbol does
        // that.
        if (sym.equals("D") || sym.equals("T")) {
            return 1;
        }
        if (sym.equals("*")) {
            return STAR;
        }
        if (sym.equals("R") || sym.equals("R#")) {
            return RGROUP;
        }
        if (sym.equals("M")) {
            return MULTICENTER;
        }
        // Special symbols are matched before the periodic table is searched.
        for (int i = 0; i < SPECIAL_SYMBOLS.length; ++i) {
            if (SPECIAL_SYMBOLS[i].equals(sym)) {
                return LIST + i;
            }
        }
        int z = PeriodicSystem.getAtomicNumber(sym);
        return z > 0 ? z : -1;
    }

    /**
     * Gets the atomic number of a symbol given as characters.
     * @param c the symbol
     * @return the atomic number, or -1 if unknown
     */
    public static int numOf(char c) {
        return numOf(String.valueOf(c));
    }

    /**
     * Gets the row of the periodic table of an element.
     * @param z the atomic number
     * @return the row (1 for H and He), 0 for special atoms
     */
    public static int getRow(int z) {
        if (z <= 0 || z > 118) {
            return 0;
        }
        // These are the last atomic numbers of each row. Na (11) is past 10 and not past 18, so it
        // is in row 3.
        int[] ends = {2, 10, 18, 36, 54, 86, 118};
        for (int i = 0; i < ends.length; ++i) {
            if (z <= ends[i]) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Gets the Pauling electronegativity of an element times ten, cut to an
     * integer (carbon 25, nitrogen 30, oxygen 34).
     * @param z the atomic number
     * @return ten times the electronegativity, 0 if unknown
     */
    public static int electronegOf(int z) {
        // The cast truncates: 2.55 * 10 gives 25, and 3.04 * 10 gives 30. Zero entries and atomic
        // numbers past the table give 0.
        return z > 0 && z < ELECTRONEG.length ? (int) (ELECTRONEG[z] * 10) : 0;
    }

    /**
     * Gets the number of the listed oxidation states of an element.
     * @param z the atomic number
     * @return the count
     */
    public static int numoxstatesOf(int z) {
        int[] o = z > 0 && z < OXSTATES.length ? OXSTATES[z] : null;
        return o != null ? o.length : 0;
    }

    /**
     * Gets an oxidation state of an element, in ascending order (the most negative first).
     * @param z the atomic number
     * @param i the index of the state
     * @return the oxidation state
     */
    public static int oxstateOf(int z, int i) {
        // There is no range check. z must have listed states and i must be below numoxstatesOf(z),
        // or the array access throws.
        return OXSTATES[z][i];
    }

    /**
     * Gets the most positive oxidation state of an element.
     * @param z the atomic number
     * @return the state, or 0 if there is no positive one
     */
    public static int posOxOf(int z) {
        int n = numoxstatesOf(z);
        // Starts from 0, so an element with only negative states, such as fluorine, gives 0.
        int max = 0;
        for (int i = 0; i < n; ++i) {
            max = Math.max(max, oxstateOf(z, i));
        }
        return max;
    }

    /**
     * Gets the most negative oxidation state of an element.
     * @param z the atomic number
     * @return the state (negative), or 0 if there is no negative one
     */
    public static int negOxOf(int z) {
        int n = numoxstatesOf(z);
        int min = 0;
        for (int i = 0; i < n; ++i) {
            min = Math.min(min, oxstateOf(z, i));
        }
        return min;
    }

    /**
     * Gets the covalent radius of an element for a bond order.
     * Double and triple bonds shorten the single bond radius.
     * @param z the atomic number
     * @param bondOrder the bond order (1, 2, 3, 4 for aromatic)
     * @return the radius in Angstroms
     */
    public static double covalentRadiusOf(int z, int bondOrder) {
        // Atomic numbers past 54 get 1.5. Carbon's 0.77 gives 0.67 double, 0.60 triple and 0.70
        // aromatic.
        double r = z >= 0 && z < COVRAD.length ? COVRAD[z] : 1.5;
        switch (bondOrder) {
            case 2:
                return r * 0.87;
            case 3:
                return r * 0.78;
            case 4:
                return r * 0.91;
            default:
                return r;
        }
    }

    /**
     * Checks whether an element may be written in lower case (aromatic) in SMILES.
     * @param z the atomic number
     * @return true for B, C, N, O, P, S, As, Se
     */
    public static boolean isAromaticSMILESSubset(int z) {
        return z == 5 || z == 6 || z == 7 || z == 8 || z == 15 || z == 16 || z == 33 || z == 34;
    }

    /**
     * Gets the sign of the permutation of four ligand ranks: 1 for even,
     * -1 for odd, 0 if two are equal.
     * @param a rank of the first ligand
     * @param b rank of the second ligand
     * @param c rank of the third ligand
     * @param d rank of the fourth ligand
     * @return the sign
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] p = {a, b, c, d};
        int s = 1;
        // Counts inversions and flips the sign for each. (2, 1, 3, 4) has one and gives -1; (2, 1,
        // 4, 3) has two and gives 1. Any tie returns 0 at once.
        for (int i = 0; i < 4; ++i) {
            for (int j = i + 1; j < 4; ++j) {
                if (p[i] == p[j]) {
                    return 0;
                }
                if (p[i] > p[j]) {
                    s = -s;
                }
            }
        }
        return s;
    }

    /**
     * Checks whether two orderings of four ligands are in the same parity class.
     * @param a1 first ordering, ligand 1
     * @param b1 first ordering, ligand 2
     * @param c1 first ordering, ligand 3
     * @param d1 first ordering, ligand 4
     * @param a2 second ordering, ligand 1
     * @param b2 second ordering, ligand 2
     * @param c2 second ordering, ligand 3
     * @param d2 second ordering, ligand 4
     * @return true if both have the same permutation sign
     */
    public static boolean isSameParityClass(int a1, int b1, int c1, int d1,
                                            int a2, int b2, int c2, int d2) {
        // Two orderings that each hold a tie both give 0, so they count as the same class.
        return paritySign(a1, b1, c1, d1) == paritySign(a2, b2, c2, d2);
    }

    /**
     * Gets the names of the atom properties set with {@link #putProperty}.
     * @return a copy of the names
     */
    public Set<String> propertyKeySet() {
        return properties != null ? new java.util.LinkedHashSet<String>(properties.keySet())
                                  : new java.util.LinkedHashSet<String>();
    }

    /**
     * Checks whether this is a pseudo atom.
     * @return true for pseudo atoms
     */
    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /**
     * Gets the relative electronegativity against carbon: -1 if more
     * electronegative, 1 if less, 0 if about the same.
     * @return -1, 0 or 1
     */
    public int getRelativeNegativity() {
        int en = electronegOf(atno);
        int c = electronegOf(6);
        // Unknown elements and special atoms count as carbon-like.
        if (en == 0) {
            return 0;
        }
        // Values 24 to 26 count as carbon-like. Iodine (26) gives 0, nitrogen (30) gives -1 and
        // phosphorus (21) gives 1.
        if (en > c + 1) {
            return -1;
        }
        if (en < c - 1) {
            return 1;
        }
        return 0;
    }

    // ------------------------------------------------------------ coordinates

    /**
     * Gets the x coordinate.
     * @return x
     */
    public final double getX() {
        return xCoordinate;
    }

    /**
     * Gets the y coordinate.
     * @return y
     */
    public final double getY() {
        return yCoordinate;
    }

    /**
     * Gets the z coordinate.
     * @return z
     */
    public final double getZ() {
        return zCoordinate;
    }

    /**
     * Sets the x coordinate.
     * @param x the new value
     */
    public void setX(double x) {
        xCoordinate = x;
    }

    /**
     * Sets the y coordinate.
     * @param y the new value
     */
    public void setY(double y) {
        yCoordinate = y;
    }

    /**
     * Sets the z coordinate.
     * @param z the new value
     */
    public void setZ(double z) {
        zCoordinate = z;
    }

    /**
     * Sets the 2D coordinates.
     * @param x x coordinate
     * @param y y coordinate
     */
    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
    }

    /**
     * Sets the coordinates.
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    /**
     * Gets the location as a new point.
     * @return the location
     */
    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    /**
     * Gets the location into a point.
     * @param p the point to fill
     */
    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    /**
     * Sets the location.
     * @param p the new location
     */
    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    // ------------------------------------------------------------ bonds

    /**
     * Gets the graph that owns this atom.
     * @return the parent graph or null
     */
    public MoleculeGraph getParent() {
        return parentGraph;
    }

    /**
     * Sets the owner graph (used when an atom is moved between graphs).
     * @param g the new parent
     */
    public void setParent(MoleculeGraph g) {
        parentGraph = g;
    }

    /**
     * Gets the number of bonds of the atom.
     * @return the bond count
     */
    public final int getBondCount() {
        return bondCount;
    }

    /**
     * Gets a bond of the atom.
     * @param i the index among the bonds of the atom
     * @return the bond
     */
    public final MolBond getBond(int i) {
        // The array has spare slots past bondCount, so the bound is checked here. A negative index
        // fails in the array access itself.
        if (i >= bondCount) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return bonds[i];
    }

    /**
     * Gets the atom at the other end of a bond of this atom.
     * @param i the index among the bonds of the atom
     * @return the neighbour atom
     */
    public final MolAtom getLigand(int i) {
        return getBond(i).getOtherAtom(this);
    }

    /**
     * Gets the number of neighbours.
     * @return the bond count
     */
    public final int getLigandCount() {
        return bondCount;
    }

    /**
     * Gets all neighbour atoms.
     * @return the neighbours in bond order
     */
    public MolAtom[] getLigands() {
        MolAtom[] res = new MolAtom[bondCount];
        for (int i = 0; i < bondCount; ++i) {
            res[i] = getLigand(i);
        }
        return res;
    }

    /**
     * Gets the bond joining this atom to another.
     * @param a the other atom
     * @return the bond, or null if they are not bonded
     */
    public MolBond getBondTo(MolAtom a) {
        for (int i = 0; i < bondCount; ++i) {
            if (bonds[i].getOtherAtom(this) == a) {
                return bonds[i];
            }
        }
        return null;
    }

    /**
     * Checks whether this atom is bonded to another.
     * @param a the other atom
     * @return true if they are bonded
     */
    public boolean isBoundTo(MolAtom a) {
        return getBondTo(a) != null;
    }

    /**
     * Gets the index of a neighbour among the ligands.
     * @param a the neighbour
     * @return the index, or -1 if not bonded
     */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < bondCount; ++i) {
            if (bonds[i].getOtherAtom(this) == a) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a bond to the bond list of the atom (done by the graph).
     * @param b the bond
     */
    void addBond(MolBond b) {
        // Grows 4, 9, 19, and so on. Slots from bondCount on are always null.
        if (bondCount == bonds.length) {
            MolBond[] nb = new MolBond[bondCount * 2 + 1];
            System.arraycopy(bonds, 0, nb, 0, bondCount);
            bonds = nb;
        }
        bonds[bondCount++] = b;
    }

    /**
     * Removes a bond from the bond list of the atom (done by the graph).
     * @param b the bond
     */
    void removeBond(MolBond b) {
        for (int i = 0; i < bondCount; ++i) {
            if (bonds[i] == b) {
                // The remaining bonds keep their order, so every ligand index after the removed
                // bond drops by one. That includes link node outer atom indices and the R atom's
                // fallback ligand order. A bond not in the list changes nothing.
                System.arraycopy(bonds, i + 1, bonds, i, bondCount - i - 1);
                bonds[--bondCount] = null;
                return;
            }
        }
    }

    /**
     * Replaces a bond in the bond list.
     * @param from the old bond
     * @param to the new bond
     */
    void replaceBond(MolBond from, MolBond to) {
        for (int i = 0; i < bondCount; ++i) {
            // Replaces every occurrence, not only the first.
            if (bonds[i] == from) {
                bonds[i] = to;
            }
        }
    }

    /**
     * Removes all bonds from the bond list (done by the graph).
     */
    void removeAllBonds() {
        for (int i = 0; i < bondCount; ++i) {
            bonds[i] = null;
        }
        bondCount = 0;
    }

    /**
     * Counts twice the sum of the bond orders: single 2, double 4, triple 6,
     * aromatic 3.
     * @param countQueryBonds whether query bonds (any, single or double...) count as single
     * @param countCoordinate whether coordinate bonds count as single
     * @return twice the sum
     */
    public int twicesumbonds(boolean countQueryBonds, boolean countCoordinate) {
        // Doubling keeps aromatic bonds whole: each adds 3, that is 1.5. Bonds to lone pair atoms
        // never count. Coordinate bonds count only when asked, and other types only when
        // countQueryBonds is set.
        int s = 0;
        for (int i = 0; i < bondCount; ++i) {
            MolBond b = bonds[i];
            if (b.getOtherAtom(this).getAtno() == LONE_PAIR) {
                continue;
            }
            int t = b.getType();
            if (t >= 1 && t <= 3) {
                s += 2 * t;
            } else if (t == MolBond.AROMATIC) {
                s += 3;
            } else if (t == MolBond.COORDINATE) {
                s += countCoordinate ? 2 : 0;
            } else if (countQueryBonds) {
                s += 2;
            }
        }
        return s;
    }

    /**
     * Gets the valence: the sum of the bond orders (an aromatic bond counts
     * 1.5, the sum rounded down) and the implicit hydrogens.
     * @return the valence
     */
    public int getValence() {
        // Coordinate bonds are left out here but counted by valenceCheck. The halved sum rounds
        // down, so a benzene carbon gives 3 + 1 = 4.
        return twicesumbonds(true, false) / 2 + implicitH;
    }

    /**
     * Gets the number of explicit hydrogen neighbours.
     * @return the count of H ligands
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < bondCount; ++i) {
            // D and T ligands count too, since they are atomic number 1.
            if (getLigand(i).getAtno() == 1) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Gets the implicit hydrogen count.
     * @return the count
     */
    public int getImplicitHcount() {
        return implicitH;
    }

    /**
     * Gets the implicit hydrogen count ignoring query settings.
     * @return the count
     */
    public int getNonQueryImplicitHcount() {
        return implicitH;
    }

    /**
     * Gets the number of implicit hydrogens of a given isotope, as given by
     * the "H" query-free isotope properties "D" and "T".
     * @return the implicit deuterium count
     */
    public int getImplicitDeuterium() {
        Object o = properties != null ? properties.get("implicitD") : null;
        // Only an Integer value counts; a value of any other type reads as 0.
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    /**
     * Gets the implicit tritium count.
     * @return the count
     */
    public int getImplicitTritium() {
        Object o = properties != null ? properties.get("implicitT") : null;
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    /**
     * Fixes the implicit hydrogen count; a negative value switches back to
     * the count computed from the valence.
     * @param h the count
     */
    public void setImplicitHcount(int h) {
        if (h < 0) {
            implicitHFixed = false;
            valenceCheck();
        } else {
            implicitHFixed = true;
            implicitH = h;
        }
    }

    /**
     * Checks whether the implicit hydrogen count was fixed.
     * @return true if set by {@link #setImplicitHcount(int)}
     */
    public boolean isImplicitHFixed() {
        return implicitHFixed;
    }

    /**
     * Gets the valence that the hydrogen count is computed for, or -1 if the
     * default valences apply.
     * @return the valence property
     */
    public int getValenceProp() {
        // Stored plus one, so a zero in the extra properties reads back as -1, the default.
        // setValenceProp(-1) stores 0.
        return extra != null ? extra.valence1 - 1 : -1;
    }

    /**
     * Sets the valence that the hydrogen count is computed for.
     * @param v the valence, or -1 for the default
     */
    public void setValenceProp(int v) {
        extra().valence1 = (short) (v + 1);
        valenceCheck();
    }

    /**
     * Checks whether the valence of the atom is out of the allowed values.
     * @return true on a valence error
     */
    public boolean hasValenceError() {
        return valenceError;
    }

    /**
     * Sets or clears the valence error flag.
     * @param b true for a valence error
     */
    public void setValenceError(boolean b) {
        valenceError = b;
    }

    /**
     * Checks the atom against its query properties. An atom with query
     * properties (a query atom) is not valence checked: it gets the flag
     * 0x8000 and no valence error; other atoms lose the flag.
     */
    public void qpropCheck() {
        if (getQPropNames().length > 0) {
            // Query atoms are never flagged as valence errors. A later valenceCheck can set the
            // error again.
            setFlags(0x8000, 0x8000);
            valenceError = false;
        } else {
            setFlags(0, 0x8000);
        }
    }

    /**
     * Computes the implicit hydrogen count from the bonds, charge and radical
     * (unless it was fixed) and the valence error flag.
     */
    public void valenceCheck() {
        // an aromatic bond counts 1.5, rounded down for the atom: 3 aromatic bonds of a fused ring carbon give 4
        int used = twicesumbonds(true, true);
        int sum = used / 2;
        int arom = 0;
        boolean dbl = false;
        for (int i = 0; i < bondCount; ++i) {
            arom += bonds[i].getType() == MolBond.AROMATIC ? 1 : 0;
            dbl |= bonds[i].getType() == MolBond.DOUBLE;
        }
        int g = groupOf(atno);
        // The bond count test separates the nitrogens. Pyridine N has 2 bonds, not 18 - 15 = 3,
        // and keeps sum 3. N-methylpyrrole N has 3 bonds: (8 - 2) / 2 gives sum 3, where plain
        // halving would give 4 and a valence error.
        if (arom > 0 && (dbl || charge == 0 && (g == 15 || g == 16) && bondCount == 18 - g)) {
            // the ring owes the atom no double bond, its aromatic bonds count 1: its double bond is outside the
            // ring (2-pyridone's C=O) or it gives the ring its lone pair (thiophene's S, N-methylpyrrole's N)
            sum = (used - arom) / 2;
        }
        // Unpaired electrons take valence slots like bonds. A methyl radical (RAD1, 3 single
        // bonds) needs 4 and gets no hydrogen.
        int rad = radicalElectrons();
        int vp = getValenceProp();
        // An explicit valence replaces the table. There is an error only when bonds plus radical
        // exceed it, and hydrogens fill up to it, never below 0.
        if (vp >= 0) {
            valenceError = sum + rad > vp;
            if (!implicitHFixed) {
                implicitH = Math.max(0, vp - sum - rad);
            }
            return;
        }
        int[] vals = valencesOf(atno, charge);
        if (vals == null) {
            valenceError = false;
            if (!implicitHFixed) {
                implicitH = 0;
            }
            return;
        }
        int need = sum + rad;
        int v = -1;
        // Takes the smallest listed valence that fits, so every list must be ascending. Sulfur
        // with 3 bonds skips 2 and takes 4, leaving 1 implicit hydrogen; with 7 bonds nothing
        // fits.
        for (int i = 0; i < vals.length; ++i) {
            if (vals[i] >= need) {
                v = vals[i];
                break;
            }
        }
        // An unfitting valence is an error only for an atom without a parent, or when the parent
        // graph has valence checking on. The hydrogen count becomes 0 either way.
        valenceError = v < 0 && (parentGraph == null || parentGraph.isValenceCheckEnabled());
        // A count fixed by setImplicitHcount is kept; only the error flag is recomputed for it.
        if (!implicitHFixed) {
            implicitH = v < 0 ? 0 : v - need;
        }
    }

    /** The low two bits of the radical state hold the number of unpaired electrons. */
    private int radicalElectrons() {
        return radical & 3;
    }

    /**
     * Gets the allowed valences of an element with a charge: a charged p-block
     * atom takes the valences of the element it is isoelectronic with
     * (N+ as C, O- as F); a positive metal ion has none.
     */
    private static int[] valencesOf(int z, int chg) {
        if (z <= 0 || z >= VALENCES.length) {
            return null;
        }
        if (chg == 0) {
            // This returns the table row itself. Several elements share one array, so callers must
            // never write into it.
            return VALENCES[z];
        }
        int[] base = VALENCES[z];
        // A charged atom with no list of its own, such as a transition metal, gets none. It is
        // then never flagged and gets no implicit hydrogens.
        if (base == null) {
            return null;
        }
        // Charged elements outside groups 13 to 17 skip the shift and lose one valence per unit of
        // charge. Na+ and Mg2+ both get {0}.
        int col = groupOf(z);
        // Only groups 13 to 17 and hydrogen are shifted. The charge moves the atom along its row
        // to the element with the same electron count. N+ (7, +1) takes carbon's {4}, O- (8, -1)
        // fluorine's {1}, S+ phosphorus's {3, 5} and B- carbon's {4}.
        if (col >= 13 && col <= 17 || z == 1) {
            int eff = z - chg;
            // A charged hydrogen, H+ or H-, takes no bonds and no hydrogens.
            if (z == 1) {
                return new int[] {0};
            }
            int effCol = col - chg;
            // The shifted group must stay within 13 to 17. Otherwise a cation landing on group 12
            // (Al+, Ga+) gets valence 0. Anything else loses the charge size from its lowest
            // valence, never going below 0: F with charge -2 gets 0.
            if (effCol < 13 || effCol > 17 || groupOf(eff) != effCol) {
                if (chg > 0 && col - chg == 12) {
                    return new int[] {0};
                }
                return new int[] {Math.max(0, base[0] - Math.abs(chg))};
            }
            int[] ev = VALENCES[eff];
            // An isoelectronic element without a valence list gets 18 minus its group. Bi- lands
            // on group 16 and gets {2}.
            return ev != null ? ev : new int[] {Math.max(0, 18 - effCol)};
        }
        // s-block ions
        return new int[] {Math.max(0, base[0] - Math.abs(chg))};
    }

    /**
     * Gives the group, 1 to 18, from the position in the row; atomic numbers below 1 or above 118
     * give 0. Rows of 8 jump from group 2 to 13 (S, 16: offset 5 gives 16). Rows of 18 count
     * straight (Fe, 26: 8). In rows of 32, the 15 elements after the first two all get group 3,
     * and the rest count from 4 (Hf, 72: 17 - 13 = 4; Pb, 82: 14).
     */
    private static int groupOf(int z) {
        if (z == 1) {
            return 1;
        }
        if (z == 2) {
            return 18;
        }
        int[] starts = {3, 11, 19, 37, 55, 87};
        int[] lens = {8, 8, 18, 18, 32, 32};
        for (int r = 0; r < starts.length; ++r) {
            int off = z - starts[r];
            if (off >= 0 && off < lens[r]) {
                if (lens[r] == 8) {
                    return off < 2 ? off + 1 : off + 11;
                } else if (lens[r] == 18) {
                    return off + 1;
                } else {
                    if (off < 2) {
                        return off + 1;
                    }
                    if (off < 17) {
                        return 3;
                    }
                    return off - 13;
                }
            }
        }
        return 0;
    }

    // ------------------------------------------------------------ charge, isotope, radical

    /**
     * Gets the formal charge.
     * @return the charge
     */
    public final int getCharge() {
        return charge;
    }

    /**
     * Sets the formal charge and recomputes the implicit hydrogens.
     * @param c the charge
     */
    public void setCharge(int c) {
        charge = c;
        valenceCheck();
        resetGrinv();
    }

    /**
     * Gets the mass number, 0 for the natural isotope mixture.
     * @return the mass number
     */
    public final int getMassno() {
        return massno;
    }

    /**
     * Sets the mass number.
     * @param m the mass number, 0 for the natural mixture
     */
    public void setMassno(int m) {
        massno = m;
        resetGrinv();
    }

    /**
     * Gets the mass of the atom: the isotope mass if a mass number is set,
     * else the average atomic mass.
     * @return the mass
     */
    public double getMass() {
        // Atomic number 0 and special atoms have no mass.
        if (atno <= 0 || atno >= LIST) {
            return 0;
        }
        return massno != 0 ? getIsotopicMass() : PeriodicSystem.getMass(atno);
    }

    /**
     * Gets the mass of the isotope of the atom.
     * @return the isotope mass, or the average mass if no mass number is set
     */
    public double getIsotopicMass() {
        if (atno <= 0 || atno >= LIST) {
            return 0;
        }
        if (massno == 0) {
            return PeriodicSystem.getMass(atno);
        }
        return PeriodicSystem.getMass(atno, massno);
    }

    /**
     * Gets the radical state.
     * @return the radical code, 0 if none
     */
    public final int getRadical() {
        return radical;
    }

    /**
     * Sets the radical state and recomputes the implicit hydrogens.
     * @param r the radical state
     */
    public void setRadical(int r) {
        radical = r;
        valenceCheck();
        resetGrinv();
    }

    // ------------------------------------------------------------ flags

    /**
     * Gets the flags (the low bits hold the parity).
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flags.
     * @param f the new flags
     */
    public void setFlags(int f) {
        flags = f;
        resetGrinv();
    }

    /**
     * Sets the flags under a mask.
     * @param f the new bits
     * @param mask the bits to change
     */
    public void setFlags(int f, int mask) {
        // Only bits in mask change: flags 0x18003 with setFlags(0, 0x8000) give 0x10003.
        flags = (flags & ~mask) | (f & mask);
        resetGrinv();
    }

    /**
     * Gets the atom map number.
     * @return the map number, 0 if none
     */
    public int getAtomMap() {
        return atomMap;
    }

    /**
     * Sets the atom map number.
     * @param m the map number
     */
    public void setAtomMap(int m) {
        atomMap = m;
    }

    /**
     * Gets the set sequence number.
     * @return the number
     */
    public int getSetSeq() {
        return setSeq;
    }

    /**
     * Sets the set sequence number.
     * @param s the number
     */
    public void setSetSeq(int s) {
        setSeq = s;
    }

    /**
     * Gets the hybridization state set by the graph.
     * @return the state (1 sp, 2 sp2, 3 sp3), 0 if unknown
     */
    public int getHybridizationState() {
        return hybridization;
    }

    /**
     * Sets the hybridization state.
     * @param h the state
     */
    public void setHybridizationState(int h) {
        hybridization = h;
    }

    /**
     * Gets the query aromaticity.
     * @return the value set by {@link #setQueryAromaticity(int)}
     */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    /**
     * Sets the query aromaticity (aromatic or aliphatic atom in a query).
     * @param q the value
     */
    public void setQueryAromaticity(int q) {
        queryAromaticity = q;
    }

    /**
     * Gets the residue type.
     * @return the type
     */
    public int getResidueType() {
        return residueType;
    }

    /**
     * Sets the residue type.
     * @param t the type
     */
    public void setResidueType(int t) {
        residueType = t;
    }

    /**
     * Sets the residue sequence number.
     * @param s the number
     */
    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    /**
     * Gets the locant in the parent structure.
     * @return the locant
     */
    public int getLocantInParent() {
        return locantInParent;
    }

    /**
     * Sets the locant in the parent structure.
     * @param l the locant
     */
    public void setLocantInParent(int l) {
        locantInParent = l;
    }

    /**
     * Gets the color of the atom, or null for the default.
     * @return the color
     */
    public java.awt.Color getForeground() {
        return foreground;
    }

    /**
     * Sets the color of the atom.
     * @param c the color, null for the default
     */
    public void setForeground(java.awt.Color c) {
        foreground = c;
    }

    // ------------------------------------------------------------ extra properties

    /**
     * Gets the R-group number of an R-group atom.
     * @return the number, 0 if none
     */
    public int getRgroup() {
        return extra != null ? extra.getRgroup() : 0;
    }

    /**
     * Sets the R-group number.
     * @param rg the number
     */
    public void setRgroup(int rg) {
        extra().setRgroup(rg);
        resetGrinv();
    }

    /**
     * Gets the R-group attachment flags (1 first, 2 second, 3 both).
     * @return the flags
     */
    public int getAttach() {
        return extra != null ? extra.getAttach() : 0;
    }

    /**
     * Sets the R-group attachment flags.
     * @param a the flags
     */
    public void setAttach(int a) {
        extra().setAttach(a);
        resetGrinv();
    }

    /**
     * Makes this atom an attachment point of an S-group.
     * @param a the attachment flags (1 first, 2 second, 3 both)
     * @param sg the S-group the atom attaches
     */
    public void setAttach(int a, Sgroup sg) {
        setAttach(a);
        extra().attachParentSgroup = sg;
    }

    /**
     * Gets the S-group that this atom is an attachment point of.
     * @return the group or null
     */
    public Sgroup getAttachParentSgroup() {
        return extra != null ? extra.attachParentSgroup : null;
    }

    /**
     * Sets the order of this atom as an R-group attachment point.
     * @param order 1, 2, 3 for both, 0 for none
     */
    public void setRgroupAttachmentPointOrder(int order) {
        setAttach(order);
    }

    /**
     * Gets the order of this atom as an R-group attachment point: 1 or 2, 3
     * for both, 0 if it is not one. An attachment point atom (atomic number 138)
     * without flags of its own gives the order it was added with.
     * @return the order
     */
    public int getRgroupAttachmentPointOrder() {
        int attach = getAttach();
        // An attachment atom made by addRgroupAttachmentPoint keeps its order in ligandOrder, not
        // in the attach flags.
        return attach == 0 && atno == ATTACH_POINT ? ligandOrder : attach;
    }

    /**
     * Gets the order of a ligand among the attachments of this R-group atom. An R atom whose
     * ligands were given no order (as in a molfile without attachment orders) orders them as
     * its bonds.
     * @param a the ligand
     * @return the order (1-based), 0 if not set
     */
    public int getLigandOrder(MolAtom a) {
        Integer o = ligandOrders != null ? ligandOrders.get(a) : null;
        // The fallback to bond order applies only to an R-group atom whose ligand map was never
        // created and whose ligand has no order of its own. With bonds to X, then Y, Y gets order
        // 2. Once setLigandOrder has run, even if its entries were later removed, unset ligands
        // give their own ligandOrder.
        if (o == null && ligandOrders == null && a.ligandOrder == 0 && atno == RGROUP) {
            return getLigandIndex(a) + 1;
        }
        return o != null ? o.intValue() : a.ligandOrder;
    }

    /**
     * Sets the order of a ligand among the attachments of this atom.
     * @param order the order (1-based), 0 to clear it
     * @param a the ligand
     * @return false if a is not a ligand of this atom
     */
    public boolean setLigandOrder(int order, MolAtom a) {
        if (!isBoundTo(a)) {
            return false;
        }
        if (ligandOrders == null) {
            // Keyed by identity, so a copy of an atom is a different key.
            ligandOrders = new java.util.IdentityHashMap<MolAtom, Integer>();
        }
        if (order <= 0) {
            ligandOrders.remove(a);
        } else {
            ligandOrders.put(a, order);
        }
        return true;
    }

    /**
     * Sets the order of this atom as a ligand of an R-group atom.
     * @param o the order, 0 for none
     */
    public void setLigandOrder(int o) {
        ligandOrder = o;
    }

    /**
     * Adds an R-group attachment point to this atom: a new attachment atom
     * (atomic number 138) bonded to this one in the parent graph.
     * @param order the order of the attachment point (1 or 2)
     * @param bondType the type of the new bond
     * @return the new attachment atom
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        // The order is ORed into the flags: adding 1, then 2, gives 3 (both).
        setAttach(getAttach() | order);
        // The new atom is placed on this atom's position. Without a parent graph it is returned
        // unbonded and unowned.
        MolAtom ap = new MolAtom(ATTACH_POINT, xCoordinate, yCoordinate, zCoordinate);
        ap.ligandOrder = order;
        MoleculeGraph g = parentGraph;
        if (g != null) {
            g.add(ap);
            g.add(new MolBond(this, ap, bondType));
        }
        return ap;
    }

    /**
     * Gets the reaction stereo flag.
     * @return the flag
     */
    public int getReactionStereo() {
        return extra != null ? extra.getReactionStereo() : 0;
    }

    /**
     * Sets the reaction stereo flag.
     * @param s the flag
     */
    public void setReactionStereo(int s) {
        extra().setReactionStereo(s);
    }

    /**
     * Gets the enhanced stereo group type.
     * @return the type, 0 if none
     */
    public int getStereoGroupType() {
        return extra != null ? extra.getStereoGroupType() : 0;
    }

    /**
     * Sets the enhanced stereo group type.
     * @param t the type
     */
    public void setStereoGroupType(int t) {
        extra().setStereoGroupType(t);
    }

    /**
     * Gets the enhanced stereo group number.
     * @return the number
     */
    public int getStereoGroupNumber() {
        return extra != null ? extra.getStereoGroupNumber() : 0;
    }

    /**
     * Sets the enhanced stereo group with its type and number.
     * @param type the type
     * @param number the number
     */
    public void setStereoGroup(int type, int number) {
        extra().setStereoGroupType(type);
        extra().setStereoGroupNumber(number);
    }

    /**
     * Sets the enhanced stereo group number.
     * @param n the number
     */
    public void setStereoGroupNumber(int n) {
        extra().setStereoGroupNumber(n);
    }

    /**
     * Gets the bicyclo stereo descriptors.
     * @return the descriptors or null
     */
    public BicycloStereoDescriptor[] getBicycloStereo() {
        return extra != null ? extra.getBicycloStereo() : null;
    }

    /**
     * Sets the bicyclo stereo descriptors.
     * @param d the descriptors
     */
    public void setBicycloStereo(BicycloStereoDescriptor[] d) {
        extra().setBicycloStereo(d);
    }

    /**
     * Gets the electron property (lone pairs or radical electrons shown).
     * @return the value, {@link ExtraAtomProperties#UNDEFINED} if not set
     */
    public int getElectronProp() {
        return extra != null ? extra.getElectronProp() : ExtraAtomProperties.UNDEFINED;
    }

    /**
     * Sets the electron property.
     * @param p the value
     */
    public void setElectronProp(int p) {
        extra().setElectronProp(p);
    }

    /**
     * Gets the stereo care flag.
     * @return true if stereo care is set
     */
    public boolean getStereoCare() {
        return (flags & 0x20000) != 0;
    }

    /**
     * Gets the alias text shown instead of the symbol.
     * @return the alias or null
     */
    public String getAliasstr() {
        return extra != null ? extra.aliasstr : null;
    }

    /**
     * Sets the alias text.
     * @param s the alias, null for none
     */
    public void setAliasstr(String s) {
        extra().aliasstr = s;
    }

    /**
     * Gets the extra label.
     * @return the label or null
     */
    public String getExtraLabel() {
        return extra != null ? extra.extrastr : null;
    }

    /**
     * Sets the extra label.
     * @param s the label
     */
    public void setExtraLabel(String s) {
        extra().extrastr = s;
    }

    /**
     * Sets the color of the extra label, as a calculator plugin gives it: an rgb value, for a
     * vector of values an {off flag, rgb} pair shifted into one long.
     * @param rgbs the color value
     */
    public void setExtraLabelColor(long rgbs) {
        extra().extrargbs = rgbs;
    }

    /**
     * Gets the query string (SMARTS) of the atom.
     * @return the string or null
     */
    public String getQuerystr() {
        return extra != null ? extra.querystr : null;
    }

    /**
     * Sets the query string.
     * @param s the string, null for none
     */
    public void setQuerystr(String s) {
        extra().querystr = s;
    }

    /**
     * Sets the query string with options.
     * @param s the string, null for none
     * @param options 0 to keep the other query properties, 1 to clear them
     */
    public void setQuerystr(String s, int options) {
        // Clears only existing extra properties and creates none for this.
        if (options == 1 && extra != null) {
            extra.qprops = null;
        }
        setQuerystr(s);
    }

    /**
     * Sets the SMARTS text of a query atom.
     * @param s the SMARTS text
     */
    public void setSMARTS(String s) {
        setQuerystr(s);
    }

    /**
     * Sets the atom list from the first elements of an array.
     * @param l the atomic numbers
     * @param size the number of elements to use
     */
    public void setList(int[] l, int size) {
        extra().setList(l, size);
    }

    /**
     * Gets the atom list of a list atom.
     * @return copy of the atomic numbers, or null
     */
    public int[] getList() {
        return extra != null ? extra.getList() : null;
    }

    /**
     * Sets the atom list.
     * @param l the atomic numbers, null for none
     */
    public void setList(int[] l) {
        extra().setList(l);
    }

    /**
     * Gets a query property.
     * @param key the name, e.g. "H" or "rb"
     * @return the value or null
     */
    public Object getQProp(String key) {
        return extra != null ? extra.getQProp(key) : null;
    }

    /**
     * Gets an integer query property.
     * @param key the name
     * @return the value, or -1 if not set
     */
    public int getQPropAsInt(String key) {
        return extra != null ? extra.getQPropAsInt(key) : ExtraAtomProperties.Q_NONE;
    }

    /**
     * Sets a query property; null removes it.
     * @param key the name
     * @param value the value
     */
    public void setQProp(String key, Object value) {
        extra().setQProp(key, value);
    }

    /**
     * Sets an integer query property.
     * @param key the name
     * @param value the value, negative to remove it
     */
    public void setQProp(String key, int value) {
        extra().setQProp(key, value < 0 ? null : Integer.valueOf(value));
    }

    /**
     * Removes every query property of the atom.
     */
    public void clearQProps() {
        if (extra != null) {
            extra.qprops = null;
        }
    }

    /**
     * Gets the names of the query properties set.
     * @return the names
     */
    public String[] getQPropNames() {
        if (extra == null || extra.qprops == null) {
            return new String[0];
        }
        return extra.qprops.keySet().toArray(new String[0]);
    }

    /**
     * Checks whether the atom has query properties.
     * @return true if a query property is set
     */
    public boolean isQProp() {
        return getQPropNames().length > 0;
    }

    /**
     * Checks whether the isotope is shown with its special symbol (D, T) rather than its mass
     * number.
     * @return true if the special symbol is preferred
     */
    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    /**
     * Sets whether the isotope is shown with its special symbol (D, T).
     * @param b true to prefer the special symbol
     */
    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    /**
     * Checks whether the atom has SMARTS query properties other than the given ones.
     * @param excluded the one-letter names to ignore
     * @return true if another query property is set
     */
    public boolean hasSMARTSPropsExcluding(String excluded) {
        for (String k : getQPropNames()) {
            // Names longer than one character always count: with excluded "HX", "rb" makes this
            // true.
            if (k.length() != 1 || excluded.indexOf(k.charAt(0)) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the charge, isotope, radical, hydrogen count, atom map and the
     * extra properties (valence, query properties and string, list, alias,
     * R-group data) of the atom, before it is filled again by an importer.
     * The element and the coordinates stay.
     */
    public void clear() {
        charge = 0;
        massno = 0;
        radical = 0;
        implicitH = 0;
        implicitHFixed = false;
        valenceError = false;
        atomMap = 0;
        queryAromaticity = 0;
        // Dropping the extra properties also drops the valence property, link node repetitions,
        // stereo groups and stored painter objects. Flags, atom properties, ligand orders and
        // hybridization stay. No valence check runs, so the hydrogen count reads 0 until one does.
        extra = null;
    }

    /**
     * Gets the atom as SMARTS text, for formats that store query atoms as SMARTS:
     * the query string if the atom has one, else a bracket atom with the element
     * (<code>#n</code>, its symbol or <code>A</code> if aliphatic, <code>*</code> for any atom, the
     * elements of a list, lower case if aromatic, <code>F,Cl,Br,I</code> for the halogen X),
     * <code>a</code> for an aromatic atom, charge and the integer query properties
     * (e.g. H, X, R; a ring property with no count as its letter only).
     * @param options format options of the caller (SMARTS is always written)
     * @param atomMap map number to write, or a negative value for none
     * @param graph the molecule of the atom, may be null
     * @param context caller context, may be null
     * @return the SMARTS text
     */
    public String getAtomSymbol(int options, int atomMap, MoleculeGraph graph, Object context) {
        String q = getQuerystr();
        // A stored query string wins and is returned as it is, without a map number.
        if (q != null) {
            return q;
        }
        // queryAromaticity 1 forces aromatic, 2 forces aliphatic, and 0 follows the bonds.
        boolean arom = queryAromaticity == 1 || queryAromaticity == 0 && hasAromaticBond();
        // A charged carbon with an aromatic bond gives "[#6;a;+1]". The same atom with
        // queryAromaticity 2 gives "[C;+1]". A NOT list of C and N gives "[!#6;!#7]".
        StringBuilder sb = new StringBuilder(atno == LIST || atno == NOTLIST ? "[" : atno == HETERO ? "[!#6;!#1"
            : atno == PSEUDO && "X".equals(getAliasstr()) ? "[F,Cl,Br,I"
            : queryAromaticity == 2 ? "[" + (atno == ANY ? "A" : symbolOf(atno)) : atno == ANY ? "[*" : "[#" + atno);
        for (int i = 0; atno == NOTLIST && i < getList().length; i++) {
            sb.append(i > 0 ? ";!#" : "!#").append(getList()[i]);
        }
        for (int i = 0; atno == LIST && i < getList().length; i++) {
            String s = symbolOf(getList()[i]);
            // A list shows aromaticity by lower-casing its members (c,n) instead of adding ";a".
            sb.append(i > 0 ? "," : "").append(arom ? s.toLowerCase() : s);
        }
        if (arom && atno != LIST) {
            sb.append(";a");
        }
        if (charge != 0) {
            sb.append(';').append(charge > 0 ? '+' : '-').append(Math.abs(charge));
        }
        for (String k : getQPropNames()) {
            int v = getQPropAsInt(k);
            // Written only for names of one or two characters starting with a letter, and a value
            // not below 0: H with 1 gives ";H1".
            if (v >= 0 && k.length() <= 2 && Character.isLetter(k.charAt(0))) {
                sb.append(';').append(k).append(v == 256 ? "" : String.valueOf(v)); // 256: any ring
            }
        }
        // This writes the atomMap argument, not the atom's own map number; 0 or a negative value
        // writes none.
        if (atomMap > 0) {
            sb.append(':').append(atomMap);
        }
        return sb.append(']').toString();
    }

    /**
     * Checks whether this is a query atom.
     * @return true for list, any, hetero atoms and atoms with query properties
     */
    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
            || (extra != null && extra.isQuery());
    }

    /**
     * Sets the isotope of a hydrogen given by its symbol: "D" or "T" sets the
     * mass number and marks the symbol as preferred; other symbols change nothing.
     * @param sym the symbol as read
     */
    public void setForSpecIsotopeSymbol(String sym) {
        if (atno == 1 && ("D".equals(sym) || "T".equals(sym))) {
            setMassno("D".equals(sym) ? 2 : 3);
            // Sets the flag in the extra properties, which isSpecIsotopeSymbolUsed reads.
            // isSpecIsotopeSymbolPreferred reads the atom's own field, which only its setter and
            // copying change.
            extra().setSpecIsotopeSymbolPreferred(true);
        }
    }

    /**
     * Checks whether the atom has an aromatic bond.
     * @return true if one of its bonds is aromatic
     */
    public boolean hasAromaticBond() {
        for (int i = 0; i < bondCount; ++i) {
            if (bonds[i].getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the number of unpaired electrons of the radical.
     * @return 0 to 3
     */
    public int getRadicalCount() {
        return radicalElectrons();
    }

    /**
     * Gets the number of bonds to real atoms (not lone pairs or multicenter atoms).
     * @return the count
     */
    public int getRealBondCount() {
        int n = 0;
        for (int i = 0; i < bondCount; ++i) {
            int z = getLigand(i).getAtno();
            if (z != LONE_PAIR && z != MULTICENTER) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Checks whether this explicit hydrogen could be made implicit: a
     * hydrogen with a single bond to one heavy atom, no radical, and no
     * isotope, charge, map or wedge unless allowed by the flags.
     * @param flags see {@link MoleculeGraph#implicitizeHydrogens(int)}
     * @return true if it could
     */
    public boolean isImplicitizableH(int flags) {
        if (atno != 1 || bondCount != 1 || radical != 0) {
            return false;
        }
        MolBond b = bonds[0];
        // An H bonded to another H, or joined by anything other than a single bond, stays
        // explicit.
        if (b.getOtherAtom(this).getAtno() == 1 || b.getType() != MolBond.SINGLE) {
            return false;
        }
        // Flag bits allow dropping it anyway: 1 for an isotope, 2 for a charge, 4 for a map
        // number, 8 for a stereo bond flag.
        return !((massno != 0 && (flags & 1) == 0) || (charge != 0 && (flags & 2) == 0)
                 || (atomMap != 0 && (flags & 4) == 0)
                 || ((b.getFlags() & MolBond.STEREO1_MASK) != 0 && (flags & 8) == 0));
    }

    /**
     * Checks whether the atom is selected.
     * @return true if selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Selects or deselects the atom.
     * @param b true to select
     */
    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Gets the query string (same as {@link #getQuerystr()}).
     * @return the string or null
     */
    public String getQueryString() {
        return getQuerystr();
    }

    /**
     * Checks whether an atom property is set.
     * @param key the name
     * @return true if set
     */
    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    /**
     * Checks whether a bond of the atom is a query bond.
     * @return true if one is
     */
    public boolean hasQueryBonds() {
        for (int i = 0; i < bondCount; ++i) {
            if (bonds[i] instanceof QueryBond || bonds[i].isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the isotope symbol (D, T) is preferred.
     * @return true if set
     */
    public boolean isSpecIsotopeSymbolUsed() {
        return extra != null && extra.isSpecIsotopeSymbolPreferred();
    }

    /**
     * Checks whether this is a link node.
     * @return true if repetitions are set
     */
    public boolean isLinkNode() {
        // A link node needs a maximum above 1. Without extra properties, both counts read 1.
        return extra != null && (extra.getMaxRepetitions() > 1);
    }

    /**
     * Gets the minimum repetition count of a link node.
     * @return the count
     */
    public int getMinRepetitions() {
        return extra != null ? extra.getMinRepetitions() : 1;
    }

    /**
     * Sets the minimum repetition count of a link node.
     * @param v the count
     */
    public void setMinRepetitions(int v) {
        extra().setMinRepetitions(v);
    }

    /**
     * Gets the maximum repetition count of a link node.
     * @return the count
     */
    public int getMaxRepetitions() {
        return extra != null ? extra.getMaxRepetitions() : 1;
    }

    /**
     * Sets the maximum repetition count of a link node.
     * @param v the count
     */
    public void setMaxRepetitions(int v) {
        extra().setMaxRepetitions(v);
    }

    /**
     * Gets the ligand index of an outer atom of a link node.
     * @param i 0 or 1
     * @return the ligand index, -1 if none
     */
    public int getLinkNodeOuterAtom(int i) {
        return extra != null ? extra.getLinkNodeOuterBondIdx(i) : -1;
    }

    /**
     * Sets the ligand index of an outer atom of a link node.
     * @param i 0 or 1
     * @param ligandIndex the ligand index, -1 for none
     */
    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        extra().setLinkNodeOuterBondIdx(i, ligandIndex);
    }

    /**
     * Sets an atom property; a null value removes it.
     * @param key the name
     * @param value the value
     */
    public void putProperty(String key, Object value) {
        if (value == null) {
            removeProperty(key);
            return;
        }
        if (properties == null) {
            properties = new LinkedHashMap<String, Object>();
        }
        properties.put(key, value);
    }

    /**
     * Gets an atom property.
     * @param key the name
     * @return the value or null
     */
    public Object getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    /**
     * Removes an atom property.
     * @param key the name
     */
    public void removeProperty(String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /**
     * Gets the atom properties.
     * @return the name-value pairs (a copy)
     */
    public Set<Map.Entry<String, Object>> propertySet() {
        // Copied into a HashMap, so, unlike propertyKeySet, the entries lose insertion order.
        // Changing them does not affect the atom.
        return properties != null ? new HashMap<String, Object>(properties).entrySet()
                                  : new HashMap<String, Object>().entrySet();
    }

    /**
     * Gets the number of atom properties.
     * @return the count
     */
    public int getPropertyCount() {
        return properties != null ? properties.size() : 0;
    }

    /**
     * Bumps the graph invariant counters of the parent graphs.
     */
    void resetGrinv() {
        // Walks up through every enclosing graph, so an invariant cached at any level sees the
        // change. Element, charge, isotope, radical, flag and R-group setters call this.
        // Coordinate, map and selection setters do not.
        MoleculeGraph g = parentGraph;
        while (g != null) {
            g.incGrinvCC();
            g = g.getParent();
        }
    }

    /**
     * Returns the symbol and charge, e.g. "N+".
     * @return the text
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(getSymbol());
        if (massno != 0) {
            sb.insert(0, massno);
        }
        if (charge > 0) {
            sb.append(charge > 1 ? "+" + charge : "+");
        } else if (charge < 0) {
            // A charge of -2 prints as "-2" from its value, and +2 as "+2". The mass number goes
            // in front: "13C".
            sb.append(charge < -1 ? String.valueOf(charge) : "-");
        }
        return sb.toString();
    }

    /**
     * Stores an auxiliary object of the painters (e.g. lone pair positions); null removes it.
     * @param key the key
     * @param value the object, or null
     */
    public void storeTemporaryObject(String key, Object value) {
        // Removing an object from an atom without extra properties creates none.
        if (value != null || extra != null) {
            extra().storeTemporaryObject(key, value);
        }
    }

    /**
     * Tells on which side of the atom symbol its hydrogens are written: away from its bonds,
     * horizontally when the bonds lean to one side, else vertically.
     * @param t the transformation of the drawing, or null
     * @param hcount the number of hydrogens written
     * @return 0 right, 1 left, 2 up, 3 down
     */
    public int getPreferredLabelDir(CTransform3D t, int hcount) {
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        double sx = 0, sy = 0;
        for (int i = 0; i < getLigandCount(); ++i) {
            DPoint3 q = getLigand(i).getLocation();
            if (t != null) {
                t.transform(q);
            }
            // Sums unit vectors pointing toward the ligands. Ligands within 1e-6 of the atom are
            // skipped.
            double dx = q.x - p.x, dy = q.y - p.y;
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d > 1e-6) {
                sx += dx / d;
                sy += dy / d;
            }
        }
        // Bonds leaning to +x put the hydrogens on the left (1); otherwise they go right (0). With
        // no hydrogens, or bonds not balanced in x, the choice is always horizontal. Ligands at
        // (1, 0) and (0, 1) from the atom give sx = 1, so 1.
        if (hcount <= 0 || Math.abs(sx) > 1e-3) {
            return sx > 1e-3 ? 1 : 0;
        }
        // When balanced in x, ligands toward +y give 3 and toward -y give 2. A single ligand at
        // (0, -1) with hydrogens gives 2.
        if (Math.abs(sy) > 1e-3) {
            return sy > 0 ? 3 : 2;
        }
        return 0;
    }

    /**
     * Gives the label that shows the query properties of the atom: its query string, then each
     * query property as its name and value ("H1", "rb2", "u"), separated by commas.
     * @return the label, "" for a plain atom
     */
    public String getQueryLabel() {
        StringBuilder sb = new StringBuilder();
        String q = getQuerystr();
        if (q != null && q.length() > 0) {
            sb.append(q);
        }
        for (String key : getQPropNames()) {
            Object v = getQProp(key);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(key);
            // Boolean properties print by name only, "u" rather than "utrue".
            if (v != null && !(v instanceof Boolean)) {
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /**
     * Takes over the properties of another atom (element, charge, query and other properties),
     * keeping this atom's coordinates and bonds.
     * @param a the atom to copy from
     */
    public void set(MolAtom a) {
        // copyTo overwrites the coordinates, so they are saved first and put back. The valence
        // check then runs against this atom's own bonds. A fixed hydrogen count on a carries over.
        double x = xCoordinate, y = yCoordinate, z = zCoordinate;
        a.copyTo(this);
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        valenceCheck();
        resetGrinv();
    }
}
