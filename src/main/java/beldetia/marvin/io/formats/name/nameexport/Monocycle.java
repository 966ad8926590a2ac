/*
 * Names a ring that stands alone. ringOrder walks the ring once and ring() caches that order.
 * recognize turns the order into numberings starting at every atom, in both directions. Whether
 * every bond is aromatic decides the name (benzene or phen, otherwise cyclo plus the chain name),
 * hasRetainedName, hasSaturatedBase and the rejection of other aromatic rings.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A ring of its own: benzene, a cycloalkane or cycloalkene ("cyclohexa-1,3-diene"), a hetero
 * ring by its Hantzsch-Widman name or, above ten atoms, by replacement prefixes; numbered from
 * each atom in both directions.
 */
class Monocycle extends SimplePart {

    /**
     * The ring order of originalMolecule, filled lazily by ring().
     */
    private int[] ring;

    Monocycle(Molecule molecule, int[] atomIndexMap) {
        super(molecule, atomIndexMap);
    }

    /**
     * @return the atoms of a ring molecule in the order around the ring
     */
    static int[] ringOrder(Molecule m) {
        // The molecule must be a single ring in which each atom has two neighbours inside it. On
        // the first step prev is null, so the first in-ring ligand of atom 0 fixes the direction
        // of the walk.
        int n = m.getAtomCount();
        int[] order = new int[n];
        MolAtom prev = null;
        MolAtom a = m.getAtom(0);
        for (int i = 0; i < n; i++) {
            order[i] = m.indexOf(a);
            MolAtom next = null;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom l = a.getLigand(k);
                // indexOf >= 0 skips ligands outside m, such as substituents.
                if (l != prev && m.indexOf(l) >= 0) {
                    next = l;
                    break;
                }
            }
            prev = a;
            a = next;
        }
        return order;
    }

    private int[] ring() {
        if (ring == null) {
            ring = ringOrder(originalMolecule);
        }
        return ring;
    }

    /** all bonds of the ring are aromatic */
    private boolean isAromatic() {
        // A ring with no bonds counts as aromatic.
        for (int i = originalMolecule.getBondCount(); --i >= 0;) {
            if (originalMolecule.getBond(i).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean isBenzene() {
        return originalMolecule.getAtomCount() == 6 && !HeteroAnalyser.hasHeteroAtoms(originalMolecule)
                && isAromatic();
    }

    @Override
    int[][][] recognize() {
        int[] r = ring();
        int n = r.length;
        // There are 2n numberings: entry 2s+d starts at position s and runs forward for d=0 or
        // backward for d=1.
        int[][][] result = new int[2 * n][][];
        for (int s = 0; s < n; s++) {
            for (int d = 0; d < 2; d++) {
                int[] locants = new int[n];
                for (int i = 0; i < n; i++) {
                    // Locants are stored by atom index. For n=6, s=2, d=1: r[2] gets 1, r[1] gets
                    // 2, r[0] gets 3. With d=0, r[2] gets 1 and r[3] gets 2.
                    locants[r[(s + (d == 0 ? i : n - i)) % n]] = i + 1;
                }
                result[2 * s + d] = new int[][]{r, locants};
            }
        }
        return result;
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        if (isBenzene()) {
            // the substituent of benzene is phenyl
            return modifiers.getEnding() != null ? "phen" : "benzene";
        }
        if (isAromatic()) {
            throw new IUPACNamer.UnsupportedError("unsupported aromatic ring");
        }
        return "cyclo" + Chem.carbonChainName(originalMolecule.getAtomCount());
    }

    @Override
    boolean hasRetainedName() {
        return isAromatic();
    }

    @Override
    boolean hasSaturatedBase() {
        return !isAromatic();
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    int parentSeniority() {
        // Lower is senior. Hetero rings drop by 0x1000000 and larger rings drop further: a
        // six-atom carbon ring gives 0x20000000-6. Capping the atom count at 0xffff keeps the size
        // below the hetero step.
        int hetero = HeteroAnalyser.hasHeteroAtoms(originalMolecule) ? 0x1000000 : 0;
        return 0x20000000 - hetero - Math.min(originalMolecule.getAtomCount(), 0xffff);
    }
}
