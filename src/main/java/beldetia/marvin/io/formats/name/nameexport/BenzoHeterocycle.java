/*
 * Recognizes a nine-atom, all-aromatic ring pair of a six-membered carbon ring fused to a
 * five-membered ring holding at least one hetero atom from ORDER other than nitrogen, and names it
 * "benzo" plus the hetero ring. create checks the structure, walks both rings in ring order and
 * builds two numberings, one for each direction around the five-membered ring. The numberings are
 * computed once and kept; recognize offers both to the namer, and the chosen locants come back to
 * nameDescriptor.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Benzene fused to a five-membered aromatic ring with oxygen or a chalcogen: named "benzo" and
 * the name of the hetero ring, its hetero atoms located in the numbering of the fused system
 * ("1-benzofuran", "2-benzothiophene", "1,3-benzoxazole", "2,1,3-benzothiadiazole"; IUPAC
 * P-25.2.2.4).
 */
class BenzoHeterocycle extends SimplePart {

    /**
     * Hetero atomic numbers allowed in the five-membered ring, in the order nameDescriptor cites
     * them, so oxygen locants come before nitrogen ones ("1,3-benzoxazole").
     */
    private static final int[] ORDER = {8, 16, 34, 52, 7};

    /**
     * Two arrays indexed by atom of the part, each giving every atom's locant.
     */
    private final int[][] numberings;

    private BenzoHeterocycle(Molecule m, int[] atomIndexMap, int[][] numberings) {
        super(m, atomIndexMap);
        this.numberings = numberings;
    }

    /**
     * @return the part of a benzo-fused hetero ring, or null for other ring systems
     */
    static SimplePart create(Molecule m, int[] atomIndexMap) {
        // Exactly two smallest rings over nine atoms leaves room only for one five- and one
        // six-membered ring sharing a bond.
        int[][] rings = m.getSSSR();
        if (rings.length != 2 || m.getAtomCount() != 9) {
            return null;
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() != MolBond.AROMATIC) {
                return null;
            }
        }
        // If both rings had the same size, one of these picks would have the wrong length, and the
        // check below rejects it.
        int[] six = rings[0].length == 6 ? rings[0] : rings[1];
        int[] five = rings[0].length == 5 ? rings[0] : rings[1];
        if (six.length != 6 || five.length != 5) {
            return null;
        }
        boolean chalcogen = false;
        for (int a : six) {
            if (m.getAtom(a).getAtno() != 6) {
                return null;
            }
        }
        for (int a : five) {
            // Element, charge, bonds and implicit hydrogens are read from the atom of the whole
            // structure.
            MolAtom o = SubmoleculeBuilder.originalAtom(m.getAtom(a));
            int atno = o.getAtno();
            if (atno == 6) {
                continue;
            }
            if (Util.indexOf(atno, ORDER) == -1 || o.getCharge() != 0) {
                return null;
            }
            // A ring nitrogen with more than its two ring bonds or implicit hydrogens carries a
            // hydrogen or substituent, which this part does not name.
            if (atno == 7 && o.getBondCount() + o.getImplicitHcount() != 2) {
                return null; // an NH: indicated hydrogen
            }
            chalcogen |= atno != 7;
        }
        // Rings whose only hetero atoms are nitrogen are rejected here, so for a single hetero
        // atom below, nitrogen is never the one.
        if (!chalcogen) {
            return null;
        }
        int[] order5 = order(m, five);
        int[] order6 = order(m, six);
        // rotate the five-membered ring so that it starts with a fusion atom followed by a non-fusion one
        int start = -1;
        // The two fusion atoms are adjacent in the five-membered ring, so one position has a
        // fusion atom followed by a non-fusion one; the next three atoms become x and the last is
        // the other fusion atom.
        for (int i = 0; i < 5 && start == -1; i++) {
            if (Util.indexOf(order5[i], six) != -1 && Util.indexOf(order5[(i + 1) % 5], six) == -1) {
                start = i;
            }
        }
        int fa = order5[start];
        int[] x = {order5[(start + 1) % 5], order5[(start + 2) % 5], order5[(start + 3) % 5]};
        int fb = order5[(start + 4) % 5];
        int[][] numberings = {number(m, x, fb, fa, order6, false), number(m, x, fa, fb, order6, true)};
        return new BenzoHeterocycle(m, atomIndexMap, numberings);
    }

    /** the ring atoms of m in the order around the ring */
    private static int[] order(Molecule m, int[] ring) {
        // Each step takes the first ring neighbour that is neither the previous atom nor the
        // start; the first step's direction depends on the bond order of ring[0].
        int[] r = new int[ring.length];
        r[0] = ring[0];
        int prev = -1;
        for (int i = 1; i < r.length; i++) {
            MolAtom a = m.getAtom(r[i - 1]);
            for (int k = 0; k < a.getBondCount(); k++) {
                int l = m.indexOf(a.getLigand(k));
                if (l != prev && Util.indexOf(l, ring) != -1 && l != r[0]) {
                    r[i] = l;
                    break;
                }
            }
            prev = r[i - 1];
        }
        return r;
    }

    /**
     * Numbers the fused system: the hetero ring atoms 1 to 3 from the fusion atom first, 3a,
     * the benzo ring 4 to 7, 7a.
     */
    private static int[] number(Molecule m, int[] x, int f3a, int f7a, int[] order6, boolean reverse) {
        int[] l = new int[m.getAtomCount()];
        for (int i = 0; i < 3; i++) {
            l[x[reverse ? 2 - i : i]] = i + 1;
        }
        l[f3a] = Util.locant(3, 0, 1, 0);
        l[f7a] = Util.locant(7, 0, 1, 0);
        // the benzo ring from the atom next to 3a that is not 7a
        int p = Util.indexOf(f3a, order6);
        // d walks the benzo ring away from 7a; for p = 2 with order6[3] being 7a, d = 5 gives
        // locants 4 to 7 to order6[1], [0], [5], [4].
        int d = order6[(p + 1) % 6] == f7a ? 5 : 1;
        for (int i = 1; i <= 4; i++) {
            l[order6[(p + d * i) % 6]] = 3 + i;
        }
        return l;
    }

    @Override
    int[][][] recognize() {
        int[][][] r = new int[numberings.length][][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new int[][]{Util.int0, numberings[i]};
        }
        return r;
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        ArrayList<String> l = new ArrayList<String>();
        StringBuilder component = new StringBuilder();
        int hetero = 0;
        int single = -1;
        // Locants are collected element by element in ORDER order, and the final "a" of a prefix
        // is dropped before a prefix starting with a vowel.
        for (int atno : ORDER) {
            ArrayList<Integer> at = new ArrayList<Integer>();
            for (int i = 0; i < originalMolecule.getAtomCount(); i++) {
                if (originalMolecule.getAtom(i).getAtno() == atno) {
                    at.add(locants[i]);
                }
            }
            if (at.isEmpty()) {
                continue;
            }
            java.util.Collections.sort(at);
            for (int x : at) {
                l.add(Util.locant(x));
            }
            hetero += at.size();
            single = atno;
            String multiplied = Chem.greek(at.size()) + Chem.replacementPrefix(atno);
            if (component.length() > 0 && component.charAt(component.length() - 1) == 'a'
                    && Util.startsWithVowel(multiplied)) {
                component.setLength(component.length() - 1);
            }
            component.append(multiplied);
        }
        String name;
        // One hetero atom takes its element's retained ring name; with more, the last letter of
        // the combined prefixes is replaced by "ole".
        if (hetero == 1) {
            name = single == 8 ? "furan" : single == 16 ? "thiophene" : single == 34 ? "selenophene"
                    : "tellurophene";
        } else {
            component.setLength(component.length() - 1);
            name = component + "ole";
        }
        // The name starts with the comma-joined locants, then "benz" before a vowel-initial ring
        // name and "benzo" otherwise.
        return String.join(",", l) + (Util.startsWithVowel(name) ? "-benz" : "-benzo") + name;
    }

    @Override
    boolean hasRetainedName() {
        return true;
    }

    @Override
    boolean hasSaturatedBase() {
        return false;
    }

    @Override
    boolean ignoreHeteroAtoms() {
        return true;
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    int parentSeniority() {
        return 0x20000000 - 0x1000000 - 0x20000 - 9;
    }
}
