package beldetia.sss.screen;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.Random;

/**
 * Chemical hashed fingerprint of a molecule. Every linear path of atoms and bonds up to a given
 * number of bonds is described by its atom types and bond orders, read in the direction that
 * gives the smaller description, and hashed to a few bits of the fingerprint. With rings given,
 * each ring adds its size, aromaticity and atoms as one more pattern. The bits are taken modulo
 * the largest prime not above the fingerprint's bit count, so only that many bits are used.
 * Bit <i>i</i> is bit <code>7 - i % 8</code> of byte <code>i / 8</code>.
 */
public class ScreenMol {

    private static final int AROMATIC = 4;

    private final int lengthBytes;
    private final int prime;
    private Molecule mol;
    private int[] atomType;
    private int[][] nbAtom;
    private int[][] nbBond;
    private int[] bondType;
    private int[][] aliphaticRings;
    private int[][] aromaticRings;

    /**
     * Creates a generator of fingerprints of a given length.
     * @param lengthBytes the fingerprint length in bytes
     */
    public ScreenMol(int lengthBytes) {
        this.lengthBytes = lengthBytes;
        // For example, 4 bytes give 32 bits and the prime 31, so bit 31 is never set.
        this.prime = largestPrime(lengthBytes * 8);
    }

    /**
     * Creates a generator for a molecule.
     * @param mol the molecule
     * @param lengthBytes the fingerprint length in bytes
     */
    public ScreenMol(Molecule mol, int lengthBytes) {
        this(lengthBytes);
        setMol(mol);
    }

    /**
     * Gets the number of fingerprint bits that patterns are hashed to: the largest prime not
     * above the bit count.
     * @return the number of bits used
     */
    public int retPrim() {
        return prime;
    }

    /**
     * Sets the molecule and forgets the rings of the previous one.
     * @param mol the molecule
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
        aliphaticRings = null;
        aromaticRings = null;
        int n = mol.getAtomCount();
        atomType = new int[n];
        int[] deg = new int[n];
        for (int i = 0; i < n; i++) {
            // The atom type packs atomic number and charge. For example, neutral carbon gives 6 *
            // 8 + 0 + 4 = 52. Types stay distinct only for charges -4 through +3.
            atomType[i] = mol.getAtom(i).getAtno() * 8 + mol.getAtom(i).getCharge() + 4;
        }
        int nb = mol.getBondCount();
        bondType = new int[nb];
        for (int b = 0; b < nb; b++) {
            MolBond bond = mol.getBond(b);
            bondType[b] = bond.getType();
            // The first pass counts the degrees so the neighbour arrays can be sized exactly.
            deg[mol.indexOf(bond.getAtom1())]++;
            deg[mol.indexOf(bond.getAtom2())]++;
        }
        nbAtom = new int[n][];
        nbBond = new int[n][];
        for (int i = 0; i < n; i++) {
            nbAtom[i] = new int[deg[i]];
            nbBond[i] = new int[deg[i]];
            // From here deg is the write position of each atom while its neighbours are filled in.
            deg[i] = 0;
        }
        for (int b = 0; b < nb; b++) {
            int a1 = mol.indexOf(mol.getBond(b).getAtom1());
            int a2 = mol.indexOf(mol.getBond(b).getAtom2());
            nbAtom[a1][deg[a1]] = a2;
            nbBond[a1][deg[a1]++] = b;
            nbAtom[a2][deg[a2]] = a1;
            nbBond[a2][deg[a2]++] = b;
        }
    }

    /**
     * Sets the rings of the molecule; the bonds of the aromatic rings count as aromatic.
     * @param aliphatic the atom indexes of each aliphatic ring
     * @param aromatic the atom indexes of each aromatic ring
     */
    public void setRings(int[][] aliphatic, int[][] aromatic) {
        aliphaticRings = aliphatic;
        aromaticRings = aromatic;
        if (aromatic != null) {
            for (int[] ring : aromatic) {
                for (int k = 0; k < ring.length; k++) {
                    // The last ring atom pairs with the first. Pairs that are not bonded are
                    // skipped.
                    int b = bondBetween(ring[k], ring[(k + 1) % ring.length]);
                    if (b >= 0) {
                        // This overwrites the bond type until the next setMol, so the path
                        // patterns see these bonds as aromatic too.
                        bondType[b] = AROMATIC;
                    }
                }
            }
        }
    }

    /**
     * Gets the fingerprint, with the ring patterns if rings were set.
     * @param pathLength the largest number of bonds in a path
     * @param bitCount the number of bits set for each pattern
     * @return the fingerprint
     */
    public byte[] getFingerprint(int pathLength, int bitCount) {
        // Index 1 is used as soon as either ring list is set.
        return getFingerprints(pathLength, bitCount)[aliphaticRings != null || aromaticRings != null ? 1 : 0];
    }

    /**
     * Gets the fingerprint of the paths alone and the one with the ring patterns too.
     * @param pathLength the largest number of bonds in a path
     * @param bitCount the number of bits set for each pattern
     * @return the path fingerprint at index 0, with rings at index 1
     */
    public byte[][] getFingerprints(int pathLength, int bitCount) {
        byte[] fp = new byte[lengthBytes];
        int n = atomType.length;
        // A path of pathLength bonds holds pathLength + 1 atoms.
        int[] path = new int[pathLength + 1];
        int[] bonds = new int[pathLength];
        boolean[] used = new boolean[n];
        for (int i = 0; i < n; i++) {
            path[0] = i;
            used[i] = true;
            walk(fp, path, bonds, used, 0, pathLength, bitCount);
            used[i] = false;
        }
        // The copy keeps index 0 free of ring patterns.
        byte[] withRings = fp.clone();
        addRings(withRings, aliphaticRings, false, bitCount);
        addRings(withRings, aromaticRings, true, bitCount);
        return new byte[][] {fp, withRings};
    }

    private void walk(byte[] fp, int[] path, int[] bonds, boolean[] used, int len, int max,
            int bitCount) {
        // Single atoms have len 0 and are always added.
        if (len == 0 || path[0] < path[len]) {
            // each path is counted once, from the end of the lower index
            addPattern(fp, pathHash(path, bonds, len), bitCount);
        }
        if (len == max) {
            return;
        }
        int a = path[len];
        for (int k = 0; k < nbAtom[a].length; k++) {
            int next = nbAtom[a][k];
            // An atom is never visited twice in one path, so paths stay linear and a ring is not
            // walked round again.
            if (!used[next]) {
                used[next] = true;
                path[len + 1] = next;
                bonds[len] = nbBond[a][k];
                walk(fp, path, bonds, used, len + 1, max, bitCount);
                used[next] = false;
            }
        }
    }

    /** Hashes a path in the direction whose description is smaller. */
    private long pathHash(int[] path, int[] bonds, int len) {
        int dir = 0;
        // Atoms are compared from both ends, then the bonds at the same step, until a difference
        // is found. A path that reads the same both ways keeps dir 0.
        for (int k = 0; k <= len && dir == 0; k++) {
            int f = atomType[path[k]];
            int r = atomType[path[len - k]];
            if (f == r && k < len) {
                f = bondType[bonds[k]];
                r = bondType[bonds[len - 1 - k]];
            }
            dir = Integer.compare(f, r);
        }
        // The bond count is part of the seed, so paths of different lengths start from different
        // values.
        long h = 17 + len;
        for (int k = 0; k <= len; k++) {
            int at = dir <= 0 ? path[k] : path[len - k];
            h = h * 1000003 + atomType[at];
            if (k < len) {
                h = h * 31 + bondType[dir <= 0 ? bonds[k] : bonds[len - 1 - k]];
            }
        }
        return h;
    }

    private void addRings(byte[] fp, int[][] rings, boolean aromatic, int bitCount) {
        if (rings == null) {
            return;
        }
        for (int[] ring : rings) {
            int[] types = new int[ring.length];
            for (int k = 0; k < ring.length; k++) {
                types[k] = atomType[ring[k]];
            }
            // Sorting makes the ring hash independent of where the ring list starts and which way
            // it runs.
            java.util.Arrays.sort(types);
            // The different seeds keep an aromatic ring apart from an aliphatic ring of the same
            // atoms.
            long h = (aromatic ? 7919 : 104729) + ring.length;
            for (int t : types) {
                h = h * 1000003 + t;
            }
            addPattern(fp, h, bitCount);
        }
    }

    private void addPattern(byte[] fp, long hash, int bitCount) {
        // Seeding with the hash sets the same bits for the same pattern every time. Some of the
        // bitCount draws may land on the same bit.
        Random r = new Random(hash);
        for (int k = 0; k < bitCount; k++) {
            // Bits from prime up to the bit count are never set.
            int bit = r.nextInt(prime);
            // Bit 0 is the highest bit of byte 0. For example, bit 9 sets 0x40 in byte 1.
            fp[bit / 8] |= (byte) (0x80 >>> (bit % 8));
        }
    }

    private int bondBetween(int a1, int a2) {
        for (int k = 0; k < nbAtom[a1].length; k++) {
            if (nbAtom[a1][k] == a2) {
                return nbBond[a1][k];
            }
        }
        return -1;
    }

    private static int largestPrime(int n) {
        for (int p = n; p > 1; p--) {
            boolean prime = true;
            for (int d = 2; d * d <= p && prime; d++) {
                prime = p % d != 0;
            }
            if (prime) {
                return p;
            }
        }
        // This is reached only when n is below 2. It then returns n, or 1 if n is 0 or less.
        return Math.max(n, 1);
    }
}
