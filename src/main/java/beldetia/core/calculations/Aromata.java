package beldetia.core.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;

/**
 * Aromatization through {@link beldetia.marvin.modules.Aromata}, with the Daylight ring test
 * taking the ring bonds of the graph as a bit set of bond indexes.
 */
public class Aromata {

    /**
     * Each instance has its own wrapped aromatizer, which keeps the molecule and flags set through
     * this one.
     */
    private final beldetia.marvin.modules.Aromata aromata = new beldetia.marvin.modules.Aromata();

    /**
     * Creates an aromatizer; set the molecule with {@link #setMol(MoleculeGraph)}.
     */
    public Aromata() {
    }

    /**
     * @param flag also aromatize rings of "any" and "single or aromatic" bonds
     */
    public void setAmbiguousGeneralAromatization(boolean flag) {
        aromata.setAmbiguousGeneralAromatization(flag);
    }

    /**
     * @param flag aromatize query structures
     */
    public void setQueryAromatization(boolean flag) {
        aromata.setQueryAromatization(flag);
    }

    /**
     * @param mol the molecule to aromatize
     */
    public void setMol(MoleculeGraph mol) {
        aromata.setMol(mol);
    }

    /**
     * Aromatizes the molecule by the general (Daylight) rules.
     */
    public void generalAromatize() {
        aromata.generalAromatize();
    }

    /**
     * Daylight aromaticity type of a ring.
     * @param ring the atom indexes of the ring
     * @param m the graph
     * @param ringBonds the indexes of the bonds of the graph that lie in rings
     * @param acpidonation cache of the electron donations of the atoms, 0 where not computed yet
     * @param qpropfornonaromatize name of the query property that keeps an atom from
     *        aromatization, or null
     * @return -1 (not aromatic), -2 (aromatic), -3 (other) or -4 (ambiguous aromatic)
     */
    public static int isDaylightAromatic(BitSet ring, MoleculeGraph m, BitSet ringBonds,
                                         int[] acpidonation, String qpropfornonaromatize) {
        // The wrapped test takes per-atom flags. An atom is flagged when it is an end of at least
        // one bond in ringBonds.
        boolean[] ringAtoms = new boolean[m.getAtomCount()];
        // Bits at or past the bond count end the loop, so a larger bit set cannot index past the
        // bonds.
        for (int b = ringBonds.nextSetBit(0); b >= 0 && b < m.getBondCount();
                b = ringBonds.nextSetBit(b + 1)) {
            MolBond bond = m.getBond(b);
            // The flags are indexed by the atoms' positions in m.
            ringAtoms[m.indexOf(bond.getAtom1())] = true;
            ringAtoms[m.indexOf(bond.getAtom2())] = true;
        }
        return beldetia.marvin.modules.Aromata.isDaylightAromatic(ring, m, ringAtoms, acpidonation,
                qpropfornonaromatize);
    }
}
