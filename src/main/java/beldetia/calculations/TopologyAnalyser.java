package beldetia.calculations;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Topological analysis of a molecule: atom, bond and ring counts, rings and ring systems
 * (from the smallest set of smallest rings), stereo centers and topological indices.
 * <p>
 * Counts of atoms and bonds include the implicit hydrogens; the distance based indices
 * (Wiener, Balaban, Randic, ...) are calculated on the heavy atoms. Aromaticity is taken from a
 * copy aromatized with the method given to {@link #setMolecule(Molecule, int)}.
 * <p>
 * A ring is aromatic if all its bonds are aromatic, aliphatic otherwise; a hetero ring has at
 * least one atom other than carbon, a carbo ring has carbon atoms only; a fused ring shares a
 * bond with another ring of its kind; a ring system is a set of rings connected through shared
 * atoms, and its size is the number of its rings.
 */
public class TopologyAnalyser implements Licensable {

    private static final String PRODUCT = "Geometry Plugin Group";

    private String licenseEnvironment = "";

    private Molecule mol;

    /** The aromatized copy the calculations read; atom and bond indexes match mol. */
    private MoleculeGraph arom;

    private int[][] ctab;

    private int[][] sssr;

    private boolean[] aromaticRing;

    private int[][] dist;

    private Stereochemistry stereochemistry;

    /**
     * Sets the molecule, aromatized with the general method.
     * @param mol the molecule
     * @throws LicenseException if the calculation is not licensed
     */
    public void setMolecule(Molecule mol) {
        setMolecule(mol, MoleculeGraph.AROM_GENERAL);
    }

    /**
     * Sets the molecule.
     * @param mol the molecule
     * @param aromatizationMethod the aromatization method of the aromatic ring perception
     * @throws LicenseException if the calculation is not licensed
     */
    public void setMolecule(Molecule mol, int aromatizationMethod) {
        // If the check throws, the previous molecule and its caches stay in place.
        LicenseHandler.getInstance().checkLicense(PRODUCT, licenseEnvironment);
        this.mol = mol;
        // The calculations read only arom. The stereo calculation is the only part given mol.
        arom = (MoleculeGraph) mol.clone();
        arom.aromatize(aromatizationMethod);
        // The connection table and the rings come from the aromatized copy, so their indexes match
        // arom's atoms and bonds.
        ctab = arom.getCtab();
        sssr = arom.getSSSR();
        aromaticRing = new boolean[sssr.length];
        for (int r = 0; r < sssr.length; r++) {
            boolean all = true;
            // Ring atoms are taken to be listed in ring order, so atom k is bonded to atom k + 1
            // and the last wraps around to the first. For {0,1,2,3,4,5} the bonds checked are 0-1
            // up to 5-0. A missing bond makes the ring aliphatic, and the loop stops at the first
            // bond that is not aromatic.
            for (int k = 0; k < sssr[r].length && all; k++) {
                MolBond b = bond(sssr[r][k], sssr[r][(k + 1) % sssr[r].length]);
                all = b != null && b.getType() == MolBond.AROMATIC;
            }
            aromaticRing[r] = all;
        }
        // Clears the caches of the previous molecule, so the distances and stereo data are built
        // again for this one.
        dist = null;
        stereochemistry = null;
    }

    /**
     * Returns the molecule set.
     */
    public Molecule getMolecule() {
        return mol;
    }

    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(PRODUCT, licenseEnvironment);
    }

    private MolBond bond(int a1, int a2) {
        // A negative index means the two atoms are not bonded.
        int b = arom.getBondTable().getBondIndex(a1, a2);
        return b < 0 ? null : arom.getBond(b);
    }

    private boolean isHydrogen(int atom) {
        // Only explicit hydrogen atoms can be tested here.
        return arom.getAtom(atom).getAtno() == 1;
    }

    // ------------------------------------------------------------ atoms and bonds

    /** Returns the number of atoms, implicit hydrogens included. */
    public int atomCount() {
        // aromaticAtomCount and ringAtomCount count explicit atoms only, so the derived aliphatic
        // and chain counts include every implicit hydrogen.
        return arom.getAtomCount() + arom.getImplicitHcount();
    }

    /** Returns the number of aromatic atoms (atoms with an aromatic bond). */
    public int aromaticAtomCount() {
        int n = 0;
        for (int i = 0; i < arom.getAtomCount(); i++) {
            n += isAromaticAtom(i) ? 1 : 0;
        }
        return n;
    }

    /** Returns the number of atoms that are not aromatic, implicit hydrogens included. */
    public int aliphaticAtomCount() {
        return atomCount() - aromaticAtomCount();
    }

    /** Returns the number of bonds, bonds of implicit hydrogens included. */
    public int bondCount() {
        // Each implicit hydrogen adds one bond.
        return arom.getBondCount() + arom.getImplicitHcount();
    }

    /** Returns the number of aromatic bonds. */
    public int aromaticBondCount() {
        int n = 0;
        for (int i = 0; i < arom.getBondCount(); i++) {
            n += arom.getBond(i).getType() == MolBond.AROMATIC ? 1 : 0;
        }
        return n;
    }

    /** Returns the number of bonds that are not aromatic, bonds of implicit hydrogens included. */
    public int aliphaticBondCount() {
        return bondCount() - aromaticBondCount();
    }

    /** Returns the number of ring atoms. */
    public int ringAtomCount() {
        int n = 0;
        for (int i = 0; i < arom.getAtomCount(); i++) {
            n += isRingAtom(i) ? 1 : 0;
        }
        return n;
    }

    /** Returns the number of ring bonds. */
    public int ringBondCount() {
        int n = 0;
        for (int i = 0; i < arom.getBondCount(); i++) {
            n += isRingBond(i) ? 1 : 0;
        }
        return n;
    }

    /** Returns the number of atoms in no ring, implicit hydrogens included. */
    public int chainAtomCount() {
        return atomCount() - ringAtomCount();
    }

    /** Returns the number of bonds in no ring, bonds of implicit hydrogens included. */
    public int chainBondCount() {
        return bondCount() - ringBondCount();
    }

    /** Returns the number of rotatable bonds. */
    public int rotatableBondCount() {
        int n = 0;
        for (int i = 0; i < arom.getBondCount(); i++) {
            n += isRotatableBond(i) ? 1 : 0;
        }
        return n;
    }

    /** Tells whether an atom has an aromatic bond. */
    public boolean isAromaticAtom(int atom) {
        MolAtom a = arom.getAtom(atom);
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** Tells whether an atom has no aromatic bond. */
    public boolean isAliphaticAtom(int atom) {
        return !isAromaticAtom(atom);
    }

    /** Tells whether an atom is in a ring. */
    public boolean isRingAtom(int atom) {
        // Ring atoms come from sssr membership, while ring bonds come from arom.isRingBond.
        return ringCountOfAtom(atom) > 0;
    }

    /** Tells whether an atom is in no ring. */
    public boolean isChainAtom(int atom) {
        return !isRingAtom(atom);
    }

    /** Tells whether a bond is in a ring. */
    public boolean isRingBond(int bond) {
        return arom.isRingBond(bond);
    }

    /** Tells whether a bond is in no ring. */
    public boolean isChainBond(int bond) {
        return !isRingBond(bond);
    }

    /**
     * Tells whether a bond is rotatable: a single bond in no ring between two heavy atoms that
     * both have another heavy neighbour and no triple bond.
     */
    public boolean isRotatableBond(int bond) {
        MolBond b = arom.getBond(bond);
        if (b.getType() != MolBond.SINGLE || isRingBond(bond)) {
            return false;
        }
        int a1 = arom.indexOf(b.getAtom1()), a2 = arom.indexOf(b.getAtom2());
        return isRotorEnd(a1) && isRotorEnd(a2);
    }

    private boolean isRotorEnd(int atom) {
        if (isHydrogen(atom)) {
            return false;
        }
        int heavy = 0;
        MolAtom a = arom.getAtom(atom);
        for (int k = 0; k < a.getBondCount(); k++) {
            // A triple bond on either end makes the bond not rotatable, even if the triple bond is
            // another bond of that atom.
            if (a.getBond(k).getType() == MolBond.TRIPLE) {
                return false;
            }
            heavy += a.getLigand(k).getAtno() != 1 ? 1 : 0;
        }
        // The other end of the bond is counted too, so an end needs at least one more heavy
        // neighbour. The central bond of butane is rotatable, while the C-C bond of ethane is not.
        return heavy >= 2;
    }

    /**
     * Returns the type of a bond in the aromatized molecule: 1, 2, 3, or 4 for aromatic.
     */
    public int bondType(int bond) {
        return arom.getBond(bond).getType();
    }

    /** Returns the number of fragments. */
    public int fragmentCount() {
        return arom.getFragCount();
    }

    /** Returns the cyclomatic number: bonds - atoms + fragments. */
    public int cyclomaticNumber() {
        // Benzene gives 6 - 6 + 1 = 1. Explicit hydrogens add one atom and one bond each and
        // cancel out.
        return arom.getBondCount() - arom.getAtomCount() + fragmentCount();
    }

    // ------------------------------------------------------------ rings

    /** Returns the rings of the smallest set of smallest rings, as atom indexes. */
    public int[][] rings() {
        return select(null, null, 0);
    }

    /** Returns the rings of a size. */
    public int[][] rings(int size) {
        return select(null, null, size);
    }

    /** Returns the number of rings. */
    public int ringCount() {
        return rings().length;
    }

    /** Returns the number of rings of a size. */
    public int ringCount(int size) {
        return rings(size).length;
    }

    /** Returns the aromatic rings. */
    public int[][] aromaticRings() {
        return select(Boolean.TRUE, null, 0);
    }

    /** Returns the aromatic rings of a size. */
    public int[][] aromaticRings(int size) {
        return select(Boolean.TRUE, null, size);
    }

    /** Returns the number of aromatic rings. */
    public int aromaticRingCount() {
        return aromaticRings().length;
    }

    /** Returns the number of aromatic rings of a size. */
    public int aromaticRingCount(int size) {
        return aromaticRings(size).length;
    }

    /** Returns the aliphatic rings. */
    public int[][] aliphaticRings() {
        return select(Boolean.FALSE, null, 0);
    }

    /** Returns the aliphatic rings of a size. */
    public int[][] aliphaticRings(int size) {
        return select(Boolean.FALSE, null, size);
    }

    /** Returns the number of aliphatic rings. */
    public int aliphaticRingCount() {
        return aliphaticRings().length;
    }

    /** Returns the number of aliphatic rings of a size. */
    public int aliphaticRingCount(int size) {
        return aliphaticRings(size).length;
    }

    /** Returns the rings with a hetero atom. */
    public int[][] heteroRings() {
        return select(null, Boolean.TRUE, 0);
    }

    /** Returns the rings of a size with a hetero atom. */
    public int[][] heteroRings(int size) {
        return select(null, Boolean.TRUE, size);
    }

    /** Returns the number of rings with a hetero atom. */
    public int heteroRingCount() {
        return heteroRings().length;
    }

    /** Returns the number of rings of a size with a hetero atom. */
    public int heteroRingCount(int size) {
        return heteroRings(size).length;
    }

    /** Returns the aromatic rings with a hetero atom. */
    public int[][] heteroaromaticRings() {
        return select(Boolean.TRUE, Boolean.TRUE, 0);
    }

    /** Returns the aromatic rings of a size with a hetero atom. */
    public int[][] heteroaromaticRings(int size) {
        return select(Boolean.TRUE, Boolean.TRUE, size);
    }

    /** Returns the number of aromatic rings with a hetero atom. */
    public int heteroaromaticRingCount() {
        return heteroaromaticRings().length;
    }

    /** Returns the number of aromatic rings of a size with a hetero atom. */
    public int heteroaromaticRingCount(int size) {
        return heteroaromaticRings(size).length;
    }

    /** Returns the aliphatic rings with a hetero atom. */
    public int[][] heteroaliphaticRings() {
        return select(Boolean.FALSE, Boolean.TRUE, 0);
    }

    /** Returns the aliphatic rings of a size with a hetero atom. */
    public int[][] heteroaliphaticRings(int size) {
        return select(Boolean.FALSE, Boolean.TRUE, size);
    }

    /** Returns the number of aliphatic rings with a hetero atom. */
    public int heteroaliphaticRingCount() {
        return heteroaliphaticRings().length;
    }

    /** Returns the number of aliphatic rings of a size with a hetero atom. */
    public int heteroaliphaticRingCount(int size) {
        return heteroaliphaticRings(size).length;
    }

    /** Returns the rings of carbon atoms only. */
    public int[][] carboRings() {
        return select(null, Boolean.FALSE, 0);
    }

    /** Returns the rings of a size of carbon atoms only. */
    public int[][] carboRings(int size) {
        return select(null, Boolean.FALSE, size);
    }

    /** Returns the number of rings of carbon atoms only. */
    public int carboRingCount() {
        return carboRings().length;
    }

    /** Returns the number of rings of a size of carbon atoms only. */
    public int carboRingCount(int size) {
        return carboRings(size).length;
    }

    /** Returns the number of aromatic rings of carbon atoms only. */
    public int carboaromaticRingCount() {
        return select(Boolean.TRUE, Boolean.FALSE, 0).length;
    }

    /** Returns the number of aliphatic rings of carbon atoms only. */
    public int carboaliphaticRingCount() {
        return select(Boolean.FALSE, Boolean.FALSE, 0).length;
    }

    /** Returns the number of rings that share a bond with another ring. */
    public int fusedRingCount() {
        return fused(null, 0).length;
    }

    /** Returns the aromatic rings that share a bond with another aromatic ring. */
    public int[][] fusedAromaticRings() {
        return fused(Boolean.TRUE, 0);
    }

    /** Returns the fused aromatic rings of a size. */
    public int[][] fusedAromaticRings(int size) {
        return fused(Boolean.TRUE, size);
    }

    /** Returns the number of fused aromatic rings. */
    public int fusedAromaticRingCount() {
        return fusedAromaticRings().length;
    }

    /** Returns the number of fused aromatic rings of a size. */
    public int fusedAromaticRingCount(int size) {
        return fusedAromaticRings(size).length;
    }

    /** Returns the aliphatic rings that share a bond with another aliphatic ring. */
    public int[][] fusedAliphaticRings() {
        return fused(Boolean.FALSE, 0);
    }

    /** Returns the fused aliphatic rings of a size. */
    public int[][] fusedAliphaticRings(int size) {
        return fused(Boolean.FALSE, size);
    }

    /** Returns the number of fused aliphatic rings. */
    public int fusedAliphaticRingCount() {
        return fusedAliphaticRings().length;
    }

    /** Returns the number of fused aliphatic rings of a size. */
    public int fusedAliphaticRingCount(int size) {
        return fusedAliphaticRings(size).length;
    }

    /**
     * Selects rings by aromaticity (null for any), hetero atoms (null for any) and size (0 for
     * any).
     */
    private int[][] select(Boolean aromatic, Boolean hetero, int size) {
        List<int[]> res = new ArrayList<int[]>();
        for (int r = 0; r < sssr.length; r++) {
            if ((size == 0 || sssr[r].length == size)
                    && (aromatic == null || aromatic.booleanValue() == aromaticRing[r])
                    && (hetero == null || hetero.booleanValue() == isHeteroRing(sssr[r]))) {
                // Rings are returned as copies, so changes by callers cannot alter sssr.
                res.add(sssr[r].clone());
            }
        }
        return res.toArray(new int[res.size()][]);
    }

    private boolean isHeteroRing(int[] ring) {
        for (int a : ring) {
            // Any element other than carbon makes the ring a hetero ring, including hydrogen.
            if (arom.getAtom(a).getAtno() != 6) {
                return true;
            }
        }
        return false;
    }

    /** Rings of a kind (null for any) and size that share a bond with another ring of that kind. */
    private int[][] fused(Boolean aromatic, int size) {
        List<int[]> res = new ArrayList<int[]>();
        for (int r = 0; r < sssr.length; r++) {
            if ((aromatic != null && aromatic.booleanValue() != aromaticRing[r])
                    || (size != 0 && sssr[r].length != size)) {
                continue;
            }
            for (int s = 0; s < sssr.length; s++) {
                if (s != r && (aromatic == null || aromatic.booleanValue() == aromaticRing[s])
                        && sharedAtoms(sssr[r], sssr[s]) >= 2) {
                    res.add(sssr[r].clone());
                    break;
                }
            }
        }
        return res.toArray(new int[res.size()][]);
    }

    private static int sharedAtoms(int[] r1, int[] r2) {
        int n = 0;
        for (int a : r1) {
            for (int b : r2) {
                // This counts equal pairs, so the result equals the number of shared atoms only if
                // no ring lists an atom twice.
                n += a == b ? 1 : 0;
            }
        }
        return n;
    }

    /** Returns the number of rings an atom is in. */
    public int ringCountOfAtom(int atom) {
        int n = 0;
        for (int[] ring : sssr) {
            for (int a : ring) {
                n += a == atom ? 1 : 0;
            }
        }
        return n;
    }

    /** Returns the size of the smallest ring of an atom, 0 if it is in no ring. */
    public int smallestRingSizeOfAtom(int atom) {
        int min = 0;
        for (int[] ring : sssr) {
            if (contains(ring, atom) && (min == 0 || ring.length < min)) {
                min = ring.length;
            }
        }
        return min;
    }

    /** Returns the size of the largest ring of an atom, 0 if it is in no ring. */
    public int largestRingSizeOfAtom(int atom) {
        int max = 0;
        for (int[] ring : sssr) {
            if (contains(ring, atom)) {
                max = Math.max(max, ring.length);
            }
        }
        return max;
    }

    private static boolean contains(int[] ring, int atom) {
        for (int a : ring) {
            if (a == atom) {
                return true;
            }
        }
        return false;
    }

    /** Returns the smallest ring, or an empty array if there is none. */
    public int[] smallestRing() {
        int[] best = new int[0];
        for (int[] ring : sssr) {
            // The empty array marks that no ring has been seen yet. On a tie, the first ring in
            // sssr is kept.
            if (best.length == 0 || ring.length < best.length) {
                best = ring;
            }
        }
        return best.clone();
    }

    /** Returns the largest ring, or an empty array if there is none. */
    public int[] largestRing() {
        int[] best = new int[0];
        for (int[] ring : sssr) {
            // On a tie, the first ring in sssr is kept. With no rings, the empty array is
            // returned.
            if (ring.length > best.length) {
                best = ring;
            }
        }
        return best.clone();
    }

    /** Returns the size of the smallest ring, 0 if there is none. */
    public int smallestRingSize() {
        return smallestRing().length;
    }

    /** Returns the size of the largest ring, 0 if there is none. */
    public int largestRingSize() {
        return largestRing().length;
    }

    /**
     * Groups the rings connected through shared atoms. Each group is a BitSet of ring indexes.
     */
    private List<BitSet> ringSystemGroups() {
        List<BitSet> groups = new ArrayList<BitSet>();
        BitSet done = new BitSet();
        for (int r = 0; r < sssr.length; r++) {
            if (done.get(r)) {
                continue;
            }
            BitSet group = new BitSet();
            group.set(r);
            boolean grown = true;
            // The group grows to its transitive closure: rings are added until a full pass over
            // all rings adds none. One shared atom is enough, so spiro rings join the same system.
            while (grown) {
                grown = false;
                for (int s = 0; s < sssr.length; s++) {
                    if (group.get(s)) {
                        continue;
                    }
                    for (int t = group.nextSetBit(0); t >= 0; t = group.nextSetBit(t + 1)) {
                        if (sharedAtoms(sssr[s], sssr[t]) > 0) {
                            group.set(s);
                            grown = true;
                            break;
                        }
                    }
                }
            }
            done.or(group);
            groups.add(group);
        }
        return groups;
    }

    private int[] systemAtoms(BitSet group) {
        BitSet atoms = new BitSet();
        for (int r = group.nextSetBit(0); r >= 0; r = group.nextSetBit(r + 1)) {
            for (int a : sssr[r]) {
                atoms.set(a);
            }
        }
        // BitSet gives each atom of the system once, in ascending order.
        return atoms.stream().toArray();
    }

    /** Returns the ring systems, as atom indexes. */
    public int[][] ringSystems() {
        return ringSystems(0);
    }

    /** Returns the ring systems of a number of rings (0 for all), as atom indexes. */
    public int[][] ringSystems(int size) {
        List<int[]> res = new ArrayList<int[]>();
        for (BitSet g : ringSystemGroups()) {
            if (size == 0 || g.cardinality() == size) {
                res.add(systemAtoms(g));
            }
        }
        return res.toArray(new int[res.size()][]);
    }

    /** Returns the number of ring systems. */
    public int ringSystemCount() {
        return ringSystems().length;
    }

    /** Returns the number of ring systems of a number of rings. */
    public int ringSystemCount(int size) {
        return ringSystems(size).length;
    }

    private BitSet extremeSystem(boolean largest) {
        BitSet best = null;
        for (BitSet g : ringSystemGroups()) {
            // The comparison is strict, so on a tie the first group is kept, in order of its
            // lowest ring index. The result is null when there are no rings.
            if (best == null || (largest ? g.cardinality() > best.cardinality()
                    : g.cardinality() < best.cardinality())) {
                best = g;
            }
        }
        return best;
    }

    /** Returns the atoms of the ring system with the most rings, empty if there is none. */
    public int[] largestRingSystem() {
        BitSet g = extremeSystem(true);
        return g == null ? new int[0] : systemAtoms(g);
    }

    /** Returns the atoms of the ring system with the fewest rings, empty if there is none. */
    public int[] smallestRingSystem() {
        BitSet g = extremeSystem(false);
        return g == null ? new int[0] : systemAtoms(g);
    }

    /** Returns the number of rings of the largest ring system, 0 if there is none. */
    public int largestRingSystemSize() {
        BitSet g = extremeSystem(true);
        return g == null ? 0 : g.cardinality();
    }

    /** Returns the number of rings of the smallest ring system, 0 if there is none. */
    public int smallestRingSystemSize() {
        BitSet g = extremeSystem(false);
        return g == null ? 0 : g.cardinality();
    }

    // ------------------------------------------------------------ stereo

    private Stereochemistry stereochemistry() {
        if (stereochemistry == null) {
            stereochemistry = new Stereochemistry();
            // The license environment is passed on before the molecule, so the stereo calculation
            // uses this analyser's environment.
            stereochemistry.setLicenseEnvironment(licenseEnvironment);
            stereochemistry.setMolecule(mol);
        }
        return stereochemistry;
    }

    /** Returns the number of asymmetric atoms. */
    public int asymmetricAtomCount() {
        return stereochemistry().asymmetricAtomCount();
    }

    /** Returns the asymmetric atoms. */
    public int[] asymmetricAtoms() {
        return stereochemistry().asymmetricAtoms();
    }

    /** Tells whether an atom is asymmetric. */
    public boolean isAsymmetricAtom(int atom) {
        return stereochemistry().isAsymmetricAtom(atom);
    }

    /** Returns the number of stereogenic centers. */
    public int chiralCenterCount() {
        return stereochemistry().chiralCenterCount();
    }

    /** Returns the stereogenic centers. */
    public int[] chiralCenters() {
        return stereochemistry().chiralCenters();
    }

    /** Tells whether an atom is a stereogenic center. */
    public boolean isChiralCenter(int atom) {
        return stereochemistry().isChiralCenter(atom);
    }

    /** Returns the CIP label of an atom: "R", "S" or "". */
    public String stereo(int atom) {
        return stereochemistry().stereo(atom);
    }

    /** Returns the label of a double bond: "E", "Z" or "". */
    public String stereo(int atom1, int atom2) {
        return stereochemistry().stereo(atom1, atom2);
    }

    /** Returns the number of double bonds with E or Z geometry. */
    public int stereoDoubleBondCount() {
        return stereochemistry().stereoDoubleBondCount();
    }

    // ------------------------------------------------------------ distances and indices

    /** Topological distances between all atoms by breadth first search, -1 if not connected. */
    private int[][] distances() {
        // The n x n matrix is built on first use and kept until setMolecule clears it. Hydrogens
        // are included, and atoms not reached stay at -1.
        if (dist == null) {
            int n = arom.getAtomCount();
            dist = new int[n][n];
            // One queue is reused for every source. It never overflows, because each atom is
            // enqueued at most once per source once its distance is set.
            int[] queue = new int[n];
            for (int s = 0; s < n; s++) {
                Arrays.fill(dist[s], -1);
                dist[s][s] = 0;
                int head = 0, tail = 0;
                queue[tail++] = s;
                while (head < tail) {
                    int a = queue[head++];
                    for (int nb : ctab[a]) {
                        if (dist[s][nb] < 0) {
                            dist[s][nb] = dist[s][a] + 1;
                            queue[tail++] = nb;
                        }
                    }
                }
            }
        }
        return dist;
    }

    /**
     * Returns the number of bonds on the shortest path between two atoms, Integer.MAX_VALUE if
     * they are not connected.
     */
    public int shortestPath(int atom1, int atom2) {
        int d = distances()[atom1][atom2];
        // -1 from the matrix is mapped to Integer.MAX_VALUE, so callers adding distances must
        // check for it.
        return d < 0 ? Integer.MAX_VALUE : d;
    }

    /** Tells whether two atoms are in the same fragment. */
    public boolean isConnected(int atom1, int atom2) {
        return distances()[atom1][atom2] >= 0;
    }

    /** Tells whether the molecule is one fragment. */
    public boolean isConnected() {
        // A molecule with no atoms also counts as connected.
        return fragmentCount() <= 1;
    }

    /** Returns the sum of the distances of an atom to the other heavy atoms. */
    public int distanceDegree(int atom) {
        int s = 0;
        for (int j = 0; j < arom.getAtomCount(); j++) {
            // distance > 0 leaves out the atom itself and the heavy atoms in other fragments (-1).
            if (!isHydrogen(j) && distances()[atom][j] > 0) {
                s += distances()[atom][j];
            }
        }
        return s;
    }

    /** Returns the largest distance of an atom to a heavy atom. */
    public int eccentricity(int atom) {
        int max = 0;
        for (int j = 0; j < arom.getAtomCount(); j++) {
            if (!isHydrogen(j)) {
                // Unconnected atoms at -1 never raise the maximum, so the value is taken within
                // the atom's own fragment.
                max = Math.max(max, distances()[atom][j]);
            }
        }
        return max;
    }

    /** Returns the number of heavy atoms at a distance from an atom. */
    public int distanceCount(int atom, int distance) {
        int n = 0;
        for (int j = 0; j < arom.getAtomCount(); j++) {
            // A distance of 0 counts the atom itself when it is heavy, and -1 counts the heavy
            // atoms in other fragments.
            n += !isHydrogen(j) && distances()[atom][j] == distance ? 1 : 0;
        }
        return n;
    }

    /** Returns the Wiener index: the sum of the distances of the heavy atom pairs. */
    public int wienerIndex() {
        int s = 0;
        for (int[] p : heavyPairs()) {
            s += p[2];
        }
        return s;
    }

    /** Returns the Wiener polarity: the number of heavy atom pairs at distance 3. */
    public int wienerPolarity() {
        int n = 0;
        for (int[] p : heavyPairs()) {
            n += p[2] == 3 ? 1 : 0;
        }
        return n;
    }

    /** Returns the hyper-Wiener index: half the sum of d + d^2 over the heavy atom pairs. */
    public int hyperWienerIndex() {
        int s = 0;
        for (int[] p : heavyPairs()) {
            s += p[2] + p[2] * p[2];
        }
        // d + d^2 = d(d + 1) is always even, so the integer halving is exact. For propane, (1+1) +
        // (1+1) + (2+4) = 10 and the index is 5.
        return s / 2;
    }

    /** Returns the Harary index: the sum of 1/d over the heavy atom pairs. */
    public double hararyIndex() {
        double s = 0;
        for (int[] p : heavyPairs()) {
            // For propane, 1 + 1 + 0.5 = 2.5.
            s += 1.0 / p[2];
        }
        return s;
    }

    /** Connected heavy atom pairs i &lt; j with their distance. */
    private List<int[]> heavyPairs() {
        List<int[]> res = new ArrayList<int[]>();
        int n = arom.getAtomCount();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                int d = distances()[i][j];
                // d > 0 drops unconnected pairs, so the index sums never divide by zero. Each pair
                // is taken once, with i < j. For propane, the distances 1, 1 and 2 give a Wiener
                // index of 4.
                if (d > 0 && !isHydrogen(i) && !isHydrogen(j)) {
                    res.add(new int[] {i, j, d});
                }
            }
        }
        return res;
    }

    private int heavyDegree(int atom) {
        int d = 0;
        for (int nb : ctab[atom]) {
            d += isHydrogen(nb) ? 0 : 1;
        }
        return d;
    }

    private List<int[]> heavyBonds() {
        List<int[]> res = new ArrayList<int[]>();
        for (int i = 0; i < arom.getBondCount(); i++) {
            MolBond b = arom.getBond(i);
            int a1 = arom.indexOf(b.getAtom1()), a2 = arom.indexOf(b.getAtom2());
            if (!isHydrogen(a1) && !isHydrogen(a2)) {
                res.add(new int[] {a1, a2});
            }
        }
        return res;
    }

    /** Returns the Platt index: the sum of the edge degrees of the heavy atom bonds. */
    public int plattIndex() {
        int s = 0;
        for (int[] b : heavyBonds()) {
            // The edge degree is the sum of the two heavy degrees minus the bond itself, counted
            // once from each end. Propane gives 1 + 1 = 2.
            s += heavyDegree(b[0]) + heavyDegree(b[1]) - 2;
        }
        return s;
    }

    /** Returns the Randic index: the sum of 1/sqrt(d_i d_j) over the heavy atom bonds. */
    public double randicIndex() {
        double s = 0;
        for (int[] b : heavyBonds()) {
            // Both ends of a heavy bond have a heavy degree of at least 1, so the root is never 0.
            // Propane gives 2 / sqrt(2) = 1.414.
            s += 1 / Math.sqrt(heavyDegree(b[0]) * heavyDegree(b[1]));
        }
        return s;
    }

    /**
     * Returns the Balaban index: m / (mu + 1) times the sum of 1/sqrt(s_i s_j) over the heavy
     * atom bonds, where m is the number of these bonds, mu the cyclomatic number and s the
     * distance degrees.
     */
    public double balabanIndex() {
        List<int[]> bonds = heavyBonds();
        double s = 0;
        for (int[] b : bonds) {
            // The product is taken in double so large distance degrees cannot overflow int. Both
            // ends of a heavy bond are heavy atoms at distance 1 from each other, so no distance
            // degree here is 0. For propane, m = 2, mu = 0 and the distance degrees are 3, 2, 3,
            // so J = 2 * 2 / sqrt(6) = 1.633.
            s += 1 / Math.sqrt((double) distanceDegree(b[0]) * distanceDegree(b[1]));
        }
        // cyclomaticNumber counts explicit hydrogens as well, but each adds one atom and one bond,
        // so mu is the same as for the heavy atom graph.
        return bonds.size() / (cyclomaticNumber() + 1.0) * s;
    }

    /**
     * Returns the Szeged index: the sum over the heavy atom bonds (u, v) of the number of heavy
     * atoms closer to u times the number closer to v.
     */
    public int szegedIndex() {
        int s = 0;
        int n = arom.getAtomCount();
        for (int[] b : heavyBonds()) {
            int nu = 0, nv = 0;
            for (int w = 0; w < n; w++) {
                int du = distances()[b[0]][w], dv = distances()[b[1]][w];
                // du < 0 means w is in another fragment. Atoms at equal distance from u and v are
                // counted for neither end.
                if (isHydrogen(w) || du < 0) {
                    continue;
                }
                nu += du < dv ? 1 : 0;
                nv += dv < du ? 1 : 0;
            }
            // For propane, each bond has 1 atom closer to one end and 2 closer to the other, so
            // the index is 2 + 2 = 4.
            s += nu * nv;
        }
        return s;
    }

    /**
     * Returns the topological steric effect index of an atom: the sum over the other heavy atoms
     * of r^3 / d^3, where r is the covalent radius of the other atom and d the sum of the
     * covalent bond lengths (sums of radii) along the shortest path to it.
     */
    public double stericEffectIndex(int atom) {
        int n = arom.getAtomCount();
        double[] len = new double[n];
        Arrays.fill(len, -1);
        len[atom] = 0;
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = atom;
        while (head < tail) {
            int a = queue[head++];
            for (int nb : ctab[a]) {
                // The search never enters hydrogens, so no path runs through one. A length is
                // fixed when an atom is first reached, which is a path with the fewest bonds but
                // not always the smallest radius sum.
                if (len[nb] < 0 && !isHydrogen(nb)) {
                    // Each bond on the path adds the radii of both its atoms. For a C-C-C chain
                    // seen from one end, len is 2r and then 4r, and the terms are 1/8 and 1/64.
                    len[nb] = len[a] + radius(a) + radius(nb);
                    queue[tail++] = nb;
                }
            }
        }
        double s = 0;
        for (int j = 0; j < n; j++) {
            // len > 0 skips the atom itself, at 0, and atoms not reached, at -1. The start atom is
            // not checked for hydrogen.
            if (j != atom && len[j] > 0) {
                double r = radius(j);
                s += r * r * r / (len[j] * len[j] * len[j]);
            }
        }
        return s;
    }

    private double radius(int atom) {
        return PeriodicSystem.getCovalentRadius(arom.getAtom(atom).getAtno());
    }
}
