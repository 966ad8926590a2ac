package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes molecules as SMILES (also for the smarts, cxsmiles and cxsmarts
 * format names). One molecule is one line. In the smarts formats an atom with a query
 * string or SMARTS query properties, a list atom, an aromatic query atom and the halogen
 * atom X are written as their SMARTS, an aliphatic any atom as <code>A</code>, a bond with a
 * query string as that string and a ring or chain bond with <code>@</code> or <code>!@</code>.
 * <p>
 * Options, after the format and a ':' (e.g. <code>smiles:u-H</code>):
 * <ul>
 * <li><code>u</code>: unique SMILES, the atoms are written in a canonical order,</li>
 * <li><code>0</code>: no stereo information is written (tetrahedral centers
 *     get <code>@</code> / <code>@@</code> from the molecule's parities otherwise),</li>
 * <li><code>a</code>, <code>-a</code>, <code>H</code>, <code>-H</code>: aromatize,
 *     dearomatize, add or remove explicit hydrogens first,</li>
 * <li><code>f</code>, <code>R</code>, <code>L</code>, <code>l</code>, <code>e</code>
 *     (cxsmiles, cxsmarts): options of the CXSMILES extension, which is not written,</li>
 * <li><code>T:name1:name2...</code>: the given data fields follow the SMILES,
 *     separated by tabulators (must be the last option).</li>
 * </ul>
 * Aromatic atoms are written in lower case; hydrogen atoms that stay
 * explicit are written as <code>[H]</code> atoms. Double bonds of defined
 * geometry get <code>/</code> and <code>\</code> on a single bond at each end
 * (unless option <code>0</code> is given); the unique SMILES ranks the atoms
 * by their stereo too, so the same stereo structure gives the same string.
 */
public class SmilesExport extends MolExportModule {

    /**
     * Atomic numbers of the SMILES organic subset, which may be written without brackets: B, C, N,
     * O, F, P, S, Cl, Br and I.
     */
    private static final int[] ORGANIC = {5, 6, 7, 8, 9, 15, 16, 17, 35, 53};

    private boolean unique = false;
    private boolean noStereo = false;
    private String[] fieldNames = null;

    /**
     * Resets the options and parses the new ones.
     * @param protocol format string
     * @return null (no header)
     */
    @Override
    public Object open(String protocol) throws MolExportException {
        // The option fields live on the module, so without this reset a previous open's options
        // would carry over.
        unique = false;
        noStereo = false;
        fieldNames = null;
        return super.open(protocol);
    }

    @Override
    protected int parseOption(String option, int startPos) throws IllegalArgumentException {
        int pos = startPos;
        while (pos < option.length() && (option.charAt(pos) == '+' || option.charAt(pos) == '-')) {
            pos = parseCharIfOptionSign(option, pos);
        }
        if (pos < option.length()) {
            char ch = option.charAt(pos);
            if (ch == 'u') {
                // A negative option sign turns unique off.
                unique = getOptionSign() >= 0;
                return pos + 1;
            } else if (ch == '0') {
                noStereo = true; // takes no sign: a sign before a separator still holds here
                return pos + 1;
            } else if ("fRLle".indexOf(ch) >= 0 && getFormat().startsWith("cx")) {
                return pos + 1; // an extension option: no CXSMILES extension is written
            } else if (ch == 'T') {
                String rest = option.substring(pos + 1);
                if (rest.startsWith(":")) {
                    rest = rest.substring(1);
                }
                // T takes the rest of the option string: "T:name:id" gives {name, id}. A bare "T"
                // gives no names and so no tabs. split drops trailing empty names.
                fieldNames = rest.length() > 0 ? rest.split(":") : new String[0];
                return option.length();
            }
        }
        // Everything else is parsed again by the superclass from startPos, signs included.
        return super.parseOption(option, startPos);
    }

    /**
     * Writes a molecule.
     * @param mol the molecule
     * @return the SMILES line, ending with a line feed
     */
    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // The SMILES is written from m, but the data fields are read from the given mol.
        Molecule m = preconvert(mol);
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        StringBuilder sb = new StringBuilder(rxn != null ? writeReaction(rxn) : writeSmiles(m));
        if (fieldNames != null) {
            MPropertyContainer props = mol.properties();
            for (String name : fieldNames) {
                String v = props.getString(name);
                sb.append('\t');
                if (v != null) {
                    // Line feeds become spaces to keep one molecule per line. A missing field
                    // still gets its tab, so the columns line up.
                    sb.append(v.replace('\n', ' '));
                }
            }
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Writes a reaction as <code>reactants&gt;agents&gt;products</code>, the
     * components of each part separated by dots.
     */
    private String writeReaction(RxnMolecule rxn) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int t : types) {
            // Both '>' are written even when a part is empty, e.g. "CC>>CO" without agents.
            if (t != RxnMolecule.REACTANTS) {
                sb.append('>');
            }
            for (int i = 0; i < rxn.getComponentCount(t); i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(writeSmiles(rxn.getComponent(t, i)));
            }
        }
        return sb.toString();
    }

    /** A bond of the depth-first spanning tree or a ring closure. */
    private static final class Closure {
        final MolBond bond;
        /**
         * The digit stays -1 until the closure is opened at the first of its atoms written; the
         * other atom closes it with the same digit.
         */
        int digit = -1;

        Closure(MolBond bond) {
            this.bond = bond;
        }
    }

    private Molecule mol;
    private int[] rank;
    private boolean[] visited;
    private List<List<Closure>> closures;
    private boolean[] usedDigits;
    /** The order in which the atoms are written. */
    private int[] seq;
    private int seqCount;
    /** The '/' or '\\' of each bond, 0 for none. */
    private char[] dirs;

    /**
     * The walk state lives in fields, so calls on one module must not overlap.
     */
    private String writeSmiles(Molecule m) throws MolExportException {
        this.mol = m;
        int n = m.getAtomCount();
        // Without u, ranks are the atom indices, so atoms are written in input order.
        rank = unique ? canonicalRanks(m, noStereo) : identityRanks(n);
        visited = new boolean[n];
        seq = new int[n];
        seqCount = 0;
        closures = new ArrayList<List<Closure>>();
        for (int i = 0; i < n; i++) {
            closures.add(new ArrayList<Closure>());
        }
        // Ring closure digits run from 1 to 99; index 0 is never used.
        usedDigits = new boolean[100];
        StringBuilder sb = new StringBuilder();
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Each component is started from its lowest ranked atom, and components follow in that
        // order.
        Arrays.sort(order, Comparator.comparingInt(i -> rank[i]));
        List<String> parts = new ArrayList<String>();
        for (int k = 0; k < n; k++) {
            if (!visited[order[k]]) {
                // This first pass fixes the closures and seq for every atom before anything is
                // written, because markDoubleBonds needs both.
                findClosures(order[k], -1, new boolean[n]);
            }
        }
        markDoubleBonds();
        // The writing pass uses visited again, so it is cleared.
        visited = new boolean[n];
        for (int k = 0; k < n; k++) {
            int start = order[k];
            if (visited[start]) {
                continue;
            }
            StringBuilder part = new StringBuilder();
            writeAtom(start, null, part);
            parts.add(part.toString());
        }
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    private static int[] identityRanks(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = i;
        }
        return r;
    }

    /** Ordered neighbours of an atom (by rank). */
    private int[] neighbours(int a) {
        MolAtom atom = mol.getAtom(a);
        int c = atom.getBondCount();
        Integer[] nb = new Integer[c];
        for (int j = 0; j < c; j++) {
            nb[j] = mol.indexOf(atom.getBond(j).getOtherAtom(atom));
        }
        // Ranks here are all distinct (identity, or canonical ranks with every tie broken), so the
        // neighbour order is fixed.
        Arrays.sort(nb, Comparator.comparingInt(i -> rank[i]));
        int[] r = new int[c];
        for (int j = 0; j < c; j++) {
            r[j] = nb[j];
        }
        return r;
    }

    /**
     * Depth-first walk that marks the ring closure bonds: a bond to an atom
     * already on the walk that is not the tree parent.
     */
    private void findClosures(int a, int parent, boolean[] done) {
        visited[a] = true;
        // seq is the depth-first visit number. It tells which end of a bond is written first.
        seq[a] = seqCount++;
        MolAtom atom = mol.getAtom(a);
        for (int b : neighbours(a)) {
            if (b == parent) {
                continue;
            }
            MolBond bond = atom.getBondTo(mol.getAtom(b));
            if (visited[b]) {
                // A visited neighbour that is not finished is an ancestor on the walk, so the bond
                // closes a ring. A finished one has already recorded this bond from its own side.
                if (!done[b]) {
                    Closure c = new Closure(bond);
                    // One Closure object is listed at both atoms, so the digit picked at the first
                    // atom is seen at the second.
                    closures.get(b).add(c);
                    closures.get(a).add(c);
                }
            } else {
                findClosures(b, a, done);
            }
        }
        done[a] = true;
    }

    private boolean isClosureBond(MolBond bond) {
        for (List<Closure> list : closures) {
            for (Closure c : list) {
                if (c.bond == bond) {
                    return true;
                }
            }
        }
        return false;
    }

    private void writeAtom(int a, MolBond from, StringBuilder sb) throws MolExportException {
        visited[a] = true;
        MolAtom atom = mol.getAtom(a);
        List<Integer> branches = new ArrayList<Integer>();
        for (int b : neighbours(a)) {
            MolBond bond = atom.getBondTo(mol.getAtom(b));
            // Closure bonds are written as digits, never as branches.
            if (bond != from && !visited[b] && !isClosureBond(bond)) {
                branches.add(b);
            }
        }
        appendAtom(atom, chiralMark(a, from, branches), sb);
        for (Closure c : closures.get(a)) {
            // At the first atom of a closure, the smallest free digit is taken and the bond symbol
            // goes before it. At the second atom, the digit is freed and written bare.
            if (c.digit < 0) {
                int d = 1;
                while (usedDigits[d]) {
                    ++d;
                    if (d >= usedDigits.length) {
                        throw new MolExportException("Too many open rings for SMILES");
                    }
                }
                usedDigits[d] = true;
                c.digit = d;
                appendBond(c.bond, sb);
            } else {
                usedDigits[c.digit] = false;
            }
            // Digits from 10 up take the % form, e.g. %12.
            sb.append(c.digit < 10 ? String.valueOf(c.digit) : "%" + c.digit);
        }
        for (int i = 0; i < branches.size(); i++) {
            int b = branches.get(i);
            // A branch atom already written through an earlier branch is skipped.
            if (visited[b]) {
                continue;
            }
            MolBond bond = atom.getBondTo(mol.getAtom(b));
            // The last branch has no parentheses and continues the main chain.
            boolean last = i == branches.size() - 1;
            if (!last) {
                sb.append('(');
            }
            appendBond(bond, sb);
            writeAtom(b, bond, sb);
            if (!last) {
                sb.append(')');
            }
        }
    }

    /**
     * Gives "@" or "@@" for a tetrahedral stereo center. The molecule's parity
     * tells the direction of the ligands in index order (implicit H last) seen
     * with the last one behind; the SMILES mark tells it for the order the
     * ligands are written in (the atom before, the implicit H, ring closures,
     * branches), so the mark flips with the parity of the reordering.
     */
    private String chiralMark(int a, MolBond from, List<Integer> branches) {
        if (noStereo) {
            return "";
        }
        MolAtom atom = mol.getAtom(a);
        int h = atom.getImplicitHcount();
        // A mark is written only with four ligands and at most one implicit H. An explicit H atom
        // counts as a bond.
        if (atom.getBondCount() + h != 4 || h > 1) {
            return "";
        }
        int p = mol.getParity(a) & StereoConstants.PARITY_MASK;
        if (p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) {
            return "";
        }
        // The implicit H is given the highest value, so it sorts last, as in the parity's index
        // order.
        final int hydrogen = Integer.MAX_VALUE;
        List<Integer> written = new ArrayList<Integer>();
        if (from != null) {
            written.add(mol.indexOf(from.getOtherAtom(atom)));
        }
        if (h == 1) {
            written.add(hydrogen);
        }
        for (Closure c : closures.get(a)) {
            written.add(mol.indexOf(c.bond.getOtherAtom(atom)));
        }
        written.addAll(branches);
        // Any other ligand count gives no mark.
        if (written.size() != 4) {
            return "";
        }
        List<Integer> ref = new ArrayList<Integer>(written);
        java.util.Collections.sort(ref);
        // The last ligand of the index order goes to the front: sorted [2, 5, 7, H] becomes [H, 2,
        // 5, 7].
        ref.add(0, ref.remove(3));
        int inversions = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // Inversions of the written order against ref give the parity of the reordering.
                if (ref.indexOf(written.get(i)) > ref.indexOf(written.get(j))) {
                    ++inversions;
                }
            }
        }
        boolean even = inversions % 2 == 0;
        // PARITY_ODD with an even reordering gives "@", and PARITY_EVEN gives "@@"; an odd
        // reordering swaps them.
        return (p == StereoConstants.PARITY_ODD) == even ? "@" : "@@";
    }

    /**
     * Marks a single bond at each end of each double bond of defined geometry
     * with '/' or '\\' as it is written (the later atom above or below the
     * earlier one): the first ligand's bond gets '/' unless a double bond
     * written before has marked it.
     */
    private void markDoubleBonds() {
        dirs = new char[mol.getBondCount()];
        Integer[] bonds = new Integer[dirs.length];
        for (int i = 0; i < bonds.length; i++) {
            bonds[i] = i;
        }
        // Bonds are taken in the order their first atom is written, so a double bond written
        // earlier marks a shared single bond first.
        Arrays.sort(bonds, Comparator.comparingInt(i -> Math.min(seq[mol.indexOf(mol.getBond(i).getAtom1())],
                                                                 seq[mol.indexOf(mol.getBond(i).getAtom2())])));
        int[] inv = new int[mol.getAtomCount()];
        // Graph invariants tell equal ligands apart.
        mol.getGrinv(inv);
        for (int i : bonds) {
            MolBond b = mol.getBond(i);
            MolAtom p = b.getAtom1(), q = b.getAtom2();
            // After this swap, p is the end written first.
            if (seq[mol.indexOf(q)] < seq[mol.indexOf(p)]) {
                p = q;
                q = b.getAtom1();
            }
            MolAtom x = ligand(p, q, inv), y = ligand(q, p, inv);
            int ct = noStereo || x == null || y == null ? 0 : cisTrans(mol, b, x, p, q, y);
            if (ct != 0) {
                // An already marked ligand bond keeps its direction and decides up. Otherwise up
                // is whether x is written after p.
                boolean up = dirs[mol.indexOf(x.getBondTo(p))] != 0 ? above(x, p) : seq[mol.indexOf(x)] > seq[mol.indexOf(p)];
                mark(x, p, up);
                // For cis, y is marked on the same side as x; for trans, on the other side.
                mark(y, q, up == (ct == StereoConstants.CIS));
            }
        }
    }

    /**
     * Gets the ligand of a double bond end p (q the other end) whose bond is
     * marked: one marked before, else a tree bond before a ring closure, the
     * one written first; null if p has no single bond ligand or two equal ones.
     */
    private MolAtom ligand(MolAtom p, MolAtom q, int[] inv) {
        MolAtom best = null;
        int other = -1;
        long bestKey = Long.MAX_VALUE;
        for (int j = 0; j < p.getBondCount(); j++) {
            MolBond b = p.getBond(j);
            MolAtom l = b.getOtherAtom(p);
            if (l == q) {
                continue;
            }
            // A non-single ligand bond, or a second ligand with the first one's invariant, gives
            // null, so no mark is placed.
            if (b.getType() != MolBond.SINGLE || inv[mol.indexOf(l)] == other) {
                return null;
            }
            other = inv[mol.indexOf(l)];
            // Marked bonds sort first (0), then tree bonds (1), then closures (2), each group by
            // seq. With 10 atoms, a tree ligand at seq 4 gets the key 14.
            long key = (dirs[mol.indexOf(b)] != 0 ? 0 : isClosureBond(b) ? 2 : 1) * (long) seq.length + seq[mol.indexOf(l)];
            if (key < bestKey) {
                best = l;
                bestKey = key;
            }
        }
        return best;
    }

    /** Tells whether ligand x is above atom p by the mark of their bond. */
    private boolean above(MolAtom x, MolAtom p) {
        // A mark is relative to the written order, so '/' means above only when x is written after
        // p.
        return (dirs[mol.indexOf(x.getBondTo(p))] == '/') == (seq[mol.indexOf(p)] < seq[mol.indexOf(x)]);
    }

    /** Marks the bond of ligand x and atom p, unless it has a mark. */
    private void mark(MolAtom x, MolAtom p, boolean up) {
        int i = mol.indexOf(x.getBondTo(p));
        if (dirs[i] == 0) {
            // An existing mark is never changed, so a single bond shared by two double bonds keeps
            // the first one's direction.
            dirs[i] = (seq[mol.indexOf(p)] < seq[mol.indexOf(x)]) == up ? '/' : '\\';
        }
    }

    /**
     * Gets the geometry of ligands x of p and y of q on the double bond b
     * between p and q: from the flags of a graph without coordinates, else
     * from the coordinates (crossed, wavy and unspecified bonds have none).
     * @return {@link StereoConstants#CIS}, {@link StereoConstants#TRANS} or 0
     */
    private static int cisTrans(Molecule m, MolBond b, MolAtom x, MolAtom p, MolAtom q, MolAtom y) {
        int f = b.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS);
        // There is no geometry for a non-double bond, a bond that cannot be cis/trans, an
        // unspecified or wavy bond, or flags holding both CIS and TRANS.
        if (b.getType() != MolBond.DOUBLE || !m.canBeCT(b) || (b.getFlags() & StereoConstants.CTUNSPEC) != 0
            || (b.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY || f == (StereoConstants.CIS | StereoConstants.TRANS)) {
            return 0;
        }
        if (m.getDim() != 0) {
            f = MolBond.calcStereo2(x, p, q, y);
        } else if ((p == b.getAtom1() ? x : y) != b.getCTAtom1() ^ (p == b.getAtom1() ? y : x) != b.getCTAtom4()) {
            f ^= StereoConstants.CIS | StereoConstants.TRANS;
        }
        return f == StereoConstants.CIS || f == StereoConstants.TRANS ? f : 0;
    }

    private static boolean isAromatic(MolAtom atom) {
        for (int j = 0; j < atom.getBondCount(); j++) {
            if (atom.getBond(j).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private void appendBond(MolBond bond, StringBuilder sb) {
        int type = bond.getType();
        MolAtom a1 = bond.getAtom1();
        MolAtom a2 = bond.getAtom2();
        boolean smarts = getFormat().endsWith("smarts");
        // In the smarts formats a topology flag puts "@" or "!@" before the bond symbol, and a
        // plain single bond then also gets '-'.
        int topo = smarts ? bond.getFlags() & MolBond.TOPOLOGY_MASK : 0; // @ ring, !@ chain bond
        sb.append(topo == MolBond.TOPOLOGY_RING ? "@" : topo != 0 ? "!@" : "");
        switch (type) {
            case MolBond.SINGLE:
                if (dirs[mol.indexOf(bond)] != 0) {
                    sb.append(dirs[mol.indexOf(bond)]);
                } else if (topo != 0 || isAromatic(a1) && isAromatic(a2)) {
                    sb.append('-');
                }
                break;
            case MolBond.DOUBLE:
                sb.append('=');
                break;
            case MolBond.TRIPLE:
                sb.append('#');
                break;
            case MolBond.AROMATIC:
                if (topo != 0 || !mol.isRingBond(mol.indexOf(bond))) {
                    sb.append(':'); // a reader makes an unwritten bond aromatic in a ring only
                }
                break;
            case MolBond.ANY:
                if (topo == 0) {
                    // With a topology flag, an any bond is written as that flag alone.
                    sb.append(smarts && bond.getQuerystr() != null ? bond.getQuerystr() : "~");
                }
                break;
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
            case MolBond.DOUBLE_OR_AROMATIC:
                // The three type constants must be consecutive from SINGLE_OR_DOUBLE.
                sb.append(new String[] {"-,=", "-,:", "=,:"}[type - MolBond.SINGLE_OR_DOUBLE]);
                break;
            default:
                break;
        }
    }

    private static boolean isOrganic(int z) {
        for (int o : ORGANIC) {
            if (o == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hydrogen count a SMILES reader gives an organic subset atom
     * written without brackets.
     */
    private static int impliedHcount(MolAtom atom, boolean aromatic) {
        int sum = 0;
        int arom = 0;
        for (int j = 0; j < atom.getBondCount(); j++) {
            int t = atom.getBond(j).getType();
            // Double adds 2 and triple 3; every other type, aromatic included, adds 1.
            sum += (t == 2 || t == 3) ? t : 1;
            arom += t == MolBond.AROMATIC ? 1 : 0;
        }
        if (aromatic) {
            if (atom.getBondCount() == 2 && (atom.getAtno() == 8 || atom.getAtno() == 16)) {
                return 0; // the chalcogen of furan or thiophene
            }
            // A benzene carbon gets 2 + 2 / 2 = 3, so 4 - 3 = 1 H. A pyrrole nitrogen with its H
            // gets 3, so 0 H is implied and it is written as [nH].
            sum += arom / 2; // an aromatic bond counts 1.5, rounded down
        }
        int[] valences;
        switch (atom.getAtno()) {
            case 5: valences = new int[] {3}; break;
            case 6: valences = new int[] {4}; break;
            case 7: valences = new int[] {3, 5}; break;
            case 8: valences = new int[] {2}; break;
            case 15: valences = new int[] {3, 5}; break;
            case 16: valences = new int[] {2, 4, 6}; break;
            // This default covers F, Cl, Br and I. Only organic subset atoms reach this method.
            default: valences = new int[] {1}; break;
        }
        // The lowest valence not below the sum is used: S with a sum of 3 gets 4 - 3 = 1 H. A sum
        // above all valences gives 0.
        for (int v : valences) {
            if (v >= sum) {
                return v - sum;
            }
        }
        return 0;
    }

    private void appendAtom(MolAtom atom, String chiral, StringBuilder sb) {
        // A chiral mark always takes the SMILES path, even in the smarts formats.
        if (getFormat().endsWith("smarts") && chiral.isEmpty()
                && (atom.getQuerystr() != null || atom.hasSMARTSPropsExcluding("vrbsu")
                    || atom.getAtno() == MolAtom.LIST || atom.getAtno() == MolAtom.NOTLIST
                    || atom.getAtno() == MolAtom.HETERO || atom.getQueryAromaticity() == 1
                    || atom.getAtno() == MolAtom.PSEUDO && "X".equals(atom.getAliasstr()))) {
            sb.append(atom.getAtomSymbol(33, atom.getAtomMap(), mol, null));
            return;
        }
        int z = atom.getAtno();
        // Lower case only for elements that have an aromatic SMILES form.
        boolean aromatic = isAromatic(atom) && MolAtom.isAromaticSMILESSubset(z)
                && atom.getQueryAromaticity() != 2; // aliphatic query atom, as C:C
        String sym = z != MolAtom.ANY ? MolAtom.symbolOf(z)
                : atom.getQueryAromaticity() == 2 && getFormat().endsWith("smarts") ? "A" : "*";
        if (aromatic) {
            sym = sym.toLowerCase();
        }
        int h = atom.getImplicitHcount();
        int charge = atom.getCharge();
        int mass = atom.getMassno();
        int map = atom.getAtomMap();
        // An any atom is bracketed only for H, charge, mass or map; radical and chirality do not
        // force brackets on it.
        boolean bracket = z == MolAtom.ANY ? (h != 0 || charge != 0 || mass != 0 || map != 0)
                : !isOrganic(z) || charge != 0 || mass != 0 || map != 0
                  || atom.getRadical() != 0 || h != impliedHcount(atom, aromatic)
                  || chiral.length() > 0;
        if (!bracket) {
            sb.append(sym);
            return;
        }
        // Inside the brackets the order is mass, symbol, chirality, H count, charge, map.
        sb.append('[');
        if (mass != 0) {
            sb.append(mass);
        }
        sb.append(sym);
        sb.append(chiral);
        if (h > 0) {
            sb.append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
        if (charge != 0) {
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1) {
                sb.append(Math.abs(charge));
            }
        }
        if (map != 0) {
            sb.append(':').append(map);
        }
        sb.append(']');
    }

    /**
     * Ranks the atoms so that equivalent atoms of the same structure get the
     * same order whatever their input order is: atom invariants refined by
     * the ranks of the neighbours and the stereo relative to them, ties
     * broken one at a time.
     */
    private static int[] canonicalRanks(Molecule m, boolean noStereo) {
        int n = m.getAtomCount();
        // A null par leaves stereo out of the ranking.
        int[] par = noStereo ? null : new int[n];
        for (int i = 0; par != null && i < n; i++) {
            par[i] = m.getParity(i) & StereoConstants.PARITY_MASK;
        }
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int bondSum = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                bondSum += a.getBond(j).getType();
            }
            // Mixed-radix packing: the atomic number must stay below 256, charge + 16 in 0-63,
            // mass below 512, implicit H below 16, bond type sum below 64. A value out of range
            // mixes into the next field.
            inv[i] = ((((((long) a.getBondCount() * 256 + a.getAtno()) * 64
                    + (a.getCharge() + 16)) * 512 + a.getMassno()) * 16
                    + a.getImplicitHcount()) * 64 + bondSum) * 2 + (isAromatic(a) ? 1 : 0);
        }
        int[] r = refine(m, ranksOf(inv), par);
        boolean stereo = false;
        int[] distinct = identityRanks(n);
        for (int i = 0; par != null && i < n; i++) {
            // With all ranks distinct, any nonzero stereoRank means the molecule has stereo at
            // all.
            stereo |= stereoRank(m, i, distinct, par) != 0;
        }
        while (true) {
            // Each round splits one class and refine never merges classes, so there are at most n
            // rounds.
            int[] tie = firstTie(r);
            if (tie == null) {
                return r;
            }
            // with stereo, each atom of the tied class is tried: mirror images of a
            // symmetric structure differ, and the smallest stereo ranks are taken
            int[] best = null;
            long[] bestSig = null;
            for (int c = 0; c < n; c++) {
                // Without stereo, only the first atom of the tied class is tried.
                if (c == tie[0] || stereo && r[c] == r[tie[0]]) {
                    long[] broken = new long[n];
                    for (int i = 0; i < n; i++) {
                        // Doubling keeps the old order and puts c just after its class-mates:
                        // ranks 0, 1, 1 with c = 2 become 0, 2, 3, then ranks 0, 1, 2.
                        broken[i] = 2L * r[i] + (i == c ? 1 : 0);
                    }
                    int[] b = refine(m, ranksOf(broken), par);
                    long[] sig = new long[n];
                    for (int i = 0; i < n; i++) {
                        // The factor 9 leaves room for stereo values 0-8, so stereo only orders
                        // atoms of the same rank. The smallest sorted signature wins, whatever the
                        // atom order.
                        sig[i] = b[i] * 9L + (stereo ? stereoRank(m, i, b, par) : 0);
                    }
                    Arrays.sort(sig);
                    if (best == null || Arrays.compare(sig, bestSig) < 0) {
                        best = b;
                        bestSig = sig;
                    }
                }
            }
            r = best;
        }
    }

    /**
     * Refines ranks by the sorted ranks of the neighbours and the stereo of
     * the atom relative to them until they stop changing.
     */
    private static int[] refine(Molecule m, int[] r, int[] par) {
        int n = r.length;
        int classes = countClasses(r);
        while (true) {
            String[] keys = new String[n];
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                int c = a.getBondCount();
                long[] nb = new long[c];
                for (int j = 0; j < c; j++) {
                    MolBond b = a.getBond(j);
                    // Bond types must stay below 16 to fit under the rank.
                    nb[j] = (long) r[m.indexOf(b.getOtherAtom(a))] * 16 + b.getType();
                }
                Arrays.sort(nb);
                // The own rank comes first, padded to 8 digits so that string order matches
                // numeric order. New keys therefore never merge old classes.
                keys[i] = String.format("%08d", r[i]) + (par != null ? stereoRank(m, i, r, par) : "") + Arrays.toString(nb);
            }
            String[] sorted = keys.clone();
            Arrays.sort(sorted);
            int[] nr = new int[n];
            for (int i = 0; i < n; i++) {
                nr[i] = distinctIndex(sorted, keys[i]);
            }
            int nc = countClasses(nr);
            r = nr;
            // The loop stops when a pass adds no class.
            if (nc == classes) {
                return r;
            }
            classes = nc;
        }
    }

    /**
     * Gets the stereo of an atom relative to the ranks of its ligands: the
     * parity of a tetrahedral center with the ligands in rank order (implicit H
     * last), or 3 and 6 for a cis and trans double bond between the highest
     * ranked ligands of its ends; 0 where ligands have the same rank.
     */
    private static int stereoRank(Molecule m, int i, int[] r, int[] par) {
        MolAtom a = m.getAtom(i);
        int c = a.getBondCount();
        if (par[i] == StereoConstants.PARITY_ODD || par[i] == StereoConstants.PARITY_EVEN) {
            int[] nb = new int[c];
            for (int j = 0; j < c; j++) {
                nb[j] = m.indexOf(a.getBond(j).getOtherAtom(a));
            }
            // Ligands are sorted by atom index, the order the parity refers to.
            Arrays.sort(nb);
            int[] rk = Arrays.copyOf(nb, 4);
            for (int j = 0; j < 4; j++) {
                // A missing fourth ligand (the implicit H) gets MAX_VALUE and counts as last.
                rk[j] = j < c ? r[nb[j]] : Integer.MAX_VALUE;
            }
            int odd = 0;
            for (int j = 0; j < 4; j++) {
                for (int k = j + 1; k < 4; k++) {
                    if (rk[j] == rk[k]) {
                        return 0;
                    }
                    odd ^= rk[j] > rk[k] ? 1 : 0;
                }
            }
            // An odd permutation to rank order turns one parity value into the other.
            return odd == 1 ? 3 - par[i] : par[i];
        }
        for (int j = 0; j < c; j++) {
            MolBond b = a.getBond(j);
            MolAtom q = b.getOtherAtom(a);
            MolAtom x = topLigand(m, a, q, r), y = topLigand(m, q, a, r);
            int ct = b.getType() == MolBond.DOUBLE && x != null && y != null ? cisTrans(m, b, x, a, q, y) : 0;
            if (ct != 0) {
                // The first double bond with a geometry decides: 3 for cis, 6 for trans.
                return ct == StereoConstants.CIS ? 3 : 6;
            }
        }
        return 0;
    }

    /** Gets the ligand of p (not q) of the highest rank, or null if p has two of the same rank. */
    private static MolAtom topLigand(Molecule m, MolAtom p, MolAtom q, int[] r) {
        MolAtom top = null;
        for (int j = 0; j < p.getBondCount(); j++) {
            MolAtom l = p.getBond(j).getOtherAtom(p);
            if (l != q && top != null && r[m.indexOf(l)] == r[m.indexOf(top)]) {
                return null;
            }
            if (l != q && (top == null || r[m.indexOf(l)] > r[m.indexOf(top)])) {
                top = l;
            }
        }
        return top;
    }

    /**
     * Gives the dense rank of key, e.g. keys a, a, b give b the rank 1.
     */
    private static int distinctIndex(String[] sorted, String key) {
        int idx = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (i > 0 && !sorted[i].equals(sorted[i - 1])) {
                ++idx;
            }
            if (sorted[i].equals(key)) {
                return idx;
            }
        }
        return idx;
    }

    /**
     * Dense ranks: 5, 9, 5 gives 0, 1, 0. Both loops make this quadratic in the atom count.
     */
    private static int[] ranksOf(long[] v) {
        long[] s = v.clone();
        Arrays.sort(s);
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            int idx = 0;
            for (int k = 0; k < s.length; k++) {
                if (k > 0 && s[k] != s[k - 1]) {
                    ++idx;
                }
                if (s[k] == v[i]) {
                    break;
                }
            }
            r[i] = idx;
        }
        return r;
    }

    private static int countClasses(int[] r) {
        int[] s = r.clone();
        Arrays.sort(s);
        int c = s.length > 0 ? 1 : 0;
        for (int i = 1; i < s.length; i++) {
            if (s[i] != s[i - 1]) {
                ++c;
            }
        }
        return c;
    }

    /** @return {an atom of the lowest tied rank} or null if all ranks differ */
    private static int[] firstTie(int[] r) {
        // Picks the lowest tied rank and, within it, the smallest index.
        int best = -1;
        for (int i = 0; i < r.length; i++) {
            for (int j = i + 1; j < r.length; j++) {
                if (r[i] == r[j] && (best < 0 || r[i] < r[best])) {
                    best = i;
                }
            }
        }
        return best < 0 ? null : new int[] {best};
    }
}
