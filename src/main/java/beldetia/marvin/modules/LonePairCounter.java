package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Counts the valence shell electrons of the atoms of a molecule: the electrons
 * of the bonds (two a bond order, hydrogens included) and the nonbonding
 * electrons (the valence electrons of the free atom less the charge and the
 * electrons given to bonds). An atom with a full octet has 8, a carbocation 6.
 * <p>
 * Use it as a module: {@code callback(anyName, molecule)} counts, then
 * {@link #getAllEC()} gives the results; {@code callback("getLonePairCount", molecule)}
 * gives the lone pairs of the atoms (their nonbonding electrons halved).
 */
public class LonePairCounter implements CallbackIface {
    private int[] ec = new int[0];
    private int[] lp = new int[0];

    /**
     * Counts the electrons of each atom of the molecule given as argument.
     * @param name "getLonePairCount" for the lone pair counts, else the electron counts
     * @param arg the molecule ({@link MoleculeGraph})
     * @return the lone pair or the electron counts
     */
    public Object callback(String name, Object arg) {
        count((MoleculeGraph) arg);
        // The internal arrays themselves are returned, so changes by the caller are seen through
        // getAllEC.
        return "getLonePairCount".equals(name) ? lp : ec;
    }

    /**
     * Counts the electrons of each atom.
     * @param mol the molecule
     */
    private void count(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        // New arrays on every call, so the arrays returned earlier keep their values.
        ec = new int[n];
        lp = new int[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = mol.getAtom(i);
            // Each implicit hydrogen counts as a single bond; orders are kept doubled so that
            // aromatic bonds stay integral.
            int order2 = 2 * a.getImplicitHcount();
            for (int k = 0; k < a.getBondCount(); ++k) {
                int t = a.getBond(k).getType();
                // Aromatic counts as 1.5, types 1 to 3 by their order, and any other type as
                // single.
                order2 += t == MolBond.AROMATIC ? 3 : (t >= 1 && t <= 3 ? 2 * t : 2);
            }
            // Halves rounding up: a carbon with three aromatic bonds has 9, giving 5.
            int bonds = (order2 + 1) / 2;
            // Nitrogen with three single bonds: 5 - 0 - 3 = 2 nonbonding, 8 electrons, 1 lone
            // pair. A carbocation: 4 - 1 - 3 = 0, 6 electrons. Negative values are clamped to 0.
            int nonbonding = Math.max(0, valenceElectrons(a.getAtno()) - a.getCharge() - bonds);
            ec[i] = 2 * bonds + nonbonding;
            lp[i] = nonbonding / 2;
        }
    }

    /**
     * Gets the valence shell electron counts of the atoms.
     * @return the count of each atom
     */
    public int[] getAllEC() {
        return ec;
    }

    private static int valenceElectrons(int atno) {
        // An atomic number outside the periodic system counts no valence electrons.
        if (atno <= 0 || atno > PeriodicSystem.getElementCount()) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 2;
        }
        // Columns above 12 lose ten: oxygen in column 16 gives 6. Lower columns are taken as they
        // are.
        int col = PeriodicSystem.getColumn(atno);
        return col > 12 ? col - 10 : col;
    }
}
