package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates the resonance contributors of a molecule, as the charge calculation
 * ({@link Charge#calcMajorResonanceCharge()}) averages over them. A contributor differs from the
 * input in the places of its double bonds and formal charges only, on the same atoms in the same
 * order with the same hydrogens. The major contributors are those reached by shifting a charge
 * along an allylic system without separating new charges: an anion X(-)-Y=Z gives X=Y-Z(-) and a
 * carbocation C(+)-Y=Z gives C=Y-Z(+), repeated as long as new structures come. Tautomers are
 * not generated.
 */
public class Tautomerization {

    /** The largest number of contributors kept. */
    private static final int MAX_STRUCTURES = 100;

    private Molecule mol;

    private boolean symmetryFiltering = true;

    private boolean resChargeCalc = false;

    private boolean resonantCalc = false;

    private boolean majorResonantCalc = false;

    private boolean storeAtomIndex = false;

    private final List<Molecule> structures = new ArrayList<Molecule>();

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        structures.clear();
    }

    /**
     * Sets whether contributors that are the same up to the symmetry of the molecule are kept
     * once (true, default) or each (false).
     */
    public void setSymmetryFiltering(boolean b) {
        symmetryFiltering = b;
    }

    /**
     * Sets whether the contributors are made for a charge calculation; they keep the atom order
     * and the hydrogens then.
     */
    public void setResChargeCalc(boolean b) {
        resChargeCalc = b;
    }

    /**
     * Sets whether resonance contributors are generated; without it the only structure is the
     * input.
     */
    public void setResonantCalc(boolean b) {
        resonantCalc = b;
    }

    /**
     * Sets whether only the major contributors (charge shifts without new charge separation) are
     * generated. This is the only kind this class generates.
     */
    public void setMajorResonantCalc(boolean b) {
        majorResonantCalc = b;
    }

    /**
     * Sets whether the atom indexes of the input are kept in the contributors.
     */
    public void setStoreAtomIndex(boolean b) {
        storeAtomIndex = b;
    }

    /**
     * Finds the donor-acceptor couples (the allylic charge shifts) of the molecule and generates
     * the contributors from them.
     */
    public void createDACouples() {
        structures.clear();
        Molecule start = mol.cloneMolecule();
        start.dearomatize();
        structures.add(start);
        if (!resonantCalc) {
            return;
        }
        Set<String> seen = new HashSet<String>();
        seen.add(key(start));
        for (int s = 0; s < structures.size() && structures.size() < MAX_STRUCTURES; s++) {
            Molecule m = structures.get(s);
            for (int x = 0; x < m.getAtomCount(); x++) {
                MolAtom ax = m.getAtom(x);
                boolean anion = ax.getCharge() < 0;
                boolean cation = ax.getCharge() > 0 && ax.getAtno() == 6;
                if (!anion && !cation) {
                    continue;
                }
                for (int i = 0; i < ax.getBondCount(); i++) {
                    MolBond xy = ax.getBond(i);
                    if (xy.getType() != 1) {
                        continue;
                    }
                    MolAtom ay = xy.getOtherAtom(ax);
                    for (int j = 0; j < ay.getBondCount(); j++) {
                        MolBond yz = ay.getBond(j);
                        MolAtom az = yz.getOtherAtom(ay);
                        if (yz.getType() != 2 || az == ax || !canTake(az, anion)) {
                            continue;
                        }
                        Molecule c = m.cloneMolecule();
                        int y = m.indexOf(ay), z = m.indexOf(az);
                        int sign = anion ? -1 : 1;
                        c.getAtom(x).setCharge(c.getAtom(x).getCharge() - sign);
                        c.getAtom(z).setCharge(c.getAtom(z).getCharge() + sign);
                        c.getBond(m.indexOf(xy)).setType(2);
                        c.getBond(m.indexOf(yz)).setType(1);
                        for (int changed : new int[] {x, z}) {
                            if (c.getAtom(changed).getValenceProp() >= 0) {
                                c.getAtom(changed).setValenceProp(-1);
                            }
                            c.getAtom(changed).setImplicitHcount(-1);
                        }
                        if (!sameHydrogens(m, c) || !seen.add(key(c))) {
                            continue;
                        }
                        structures.add(c);
                    }
                }
            }
        }
    }

    /** Atoms that can hold the shifted charge: C, N, O, S for an anion, C for a cation. */
    private static boolean canTake(MolAtom a, boolean anion) {
        int z = a.getAtno();
        return anion ? z == 6 || z == 7 || z == 8 || z == 16 : z == 6;
    }

    private static boolean sameHydrogens(Molecule a, Molecule b) {
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).getImplicitHcount() != b.getAtom(i).getImplicitHcount()
                    || b.getAtom(i).hasValenceError()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key of a structure: its charges and bond orders by atom index, or, with symmetry
     * filtering, in the order of the graph invariants of the atoms.
     */
    private String key(Molecule m) {
        int n = m.getAtomCount();
        int[] inv = new int[n];
        if (symmetryFiltering) {
            m.getGrinv(inv);
        } else {
            for (int i = 0; i < n; i++) {
                inv[i] = i;
            }
        }
        List<String> atoms = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            atoms.add(inv[i] + ":" + m.getAtom(i).getCharge());
        }
        List<String> bonds = new ArrayList<String>();
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int i1 = inv[m.indexOf(bond.getAtom1())], i2 = inv[m.indexOf(bond.getAtom2())];
            bonds.add(Math.min(i1, i2) + "-" + Math.max(i1, i2) + ":" + bond.getType());
        }
        java.util.Collections.sort(atoms);
        java.util.Collections.sort(bonds);
        return atoms + "|" + bonds;
    }

    /**
     * Returns the number of contributors (1 with the input only).
     */
    public int getTCount() {
        return structures.size();
    }

    /**
     * Returns a contributor.
     * @param t its index, 0 for the input
     */
    public Molecule getTMolecule(int t) {
        return structures.get(t).cloneMolecule();
    }

    /**
     * Returns the index in the contributors of each atom of the input and then of each of its
     * implicit hydrogens; the contributors keep the atom order and the hydrogens, so it is the
     * identity.
     */
    public int[] getAtomIndexMap() {
        int[] map = new int[mol.getAtomCount() + mol.getImplicitHcount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        return map;
    }
}
