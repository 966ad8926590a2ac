package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Topological polar surface area: the sum of the polar surface contributions of the nitrogen,
 * oxygen and (unless excluded) sulfur and phosphorus atoms, each given by its type (hydrogens,
 * charge, aromaticity and bonds), from the fragment values published by Ertl, Rohde and Selzer
 * (J. Med. Chem. 2000, 43, 3714). An atom of a type the table does not hold contributes nothing.
 */
public class TPSA {

    private Molecule mol;

    private boolean excludeSulfur = true;

    private boolean excludePhosphorus = true;

    private boolean criticalError = false;

    private double tpsa = 0;

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Sets whether sulfur atoms are left out (default true).
     */
    public void excludeSulfur(boolean exclude) {
        excludeSulfur = exclude;
    }

    /**
     * Sets whether phosphorus atoms are left out (default true).
     */
    public void excludePhosphorus(boolean exclude) {
        excludePhosphorus = exclude;
    }

    /**
     * Calculates the polar surface area. A valence error in the molecule, but the pentavalent N=O
     * nitrogen, is a critical error.
     */
    public void calcTPSA() {
        MoleculeGraph g = (MoleculeGraph) mol.clone();
        // The aromatized graph g is what the bond counts see, so aromatic rings are counted as
        // AROMATIC bonds, not as single and double ones.
        g.aromatize(MoleculeGraph.AROM_GENERAL);
        criticalError = false;
        tpsa = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // the pentavalent N=O nitrogen of nitro groups and N-oxides passes, as in Charge
            if (a.hasValenceError() && !(a.getValence() > 4 && Charge.isRNO(a))) {
                criticalError = true;
                tpsa = 0;
                return;
            }
            tpsa += contribution(g, i);
        }
    }

    /**
     * Returns the polar surface area in square angstroms.
     */
    public double getTPSA() {
        return tpsa;
    }

    /**
     * Returns whether the last calculation failed.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    private double contribution(MoleculeGraph g, int i) {
        MolAtom a = g.getAtom(i);
        int z = a.getAtno();
        // Nitrogen and oxygen always count; sulfur and phosphorus count only when not excluded.
        if (z != 7 && z != 8 && !(z == 16 && !excludeSulfur) && !(z == 15 && !excludePhosphorus)) {
            return 0;
        }
        // The hydrogen count includes implicit hydrogens and explicit hydrogen neighbours. Bonds
        // to hydrogen are left out of the bond-type counts.
        int h = a.getImplicitHcount(), single = 0, dbl = 0, triple = 0, arom = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            if (b.getOtherAtom(a).getAtno() == 1) {
                h++;
                continue;
            }
            switch (b.getType()) {
                case MolBond.SINGLE: single++; break;
                case MolBond.DOUBLE: dbl++; break;
                case MolBond.TRIPLE: triple++; break;
                case MolBond.AROMATIC: arom++; break;
                // Bonds of any other type add to no count.
                default: break;
            }
        }
        int charge = a.getCharge();
        boolean ring3 = g.getSmallestRingSizeOfAtom(i) == 3;
        switch (z) {
            // A single aromatic bond is enough to send a nitrogen to the aromatic table.
            case 7: return arom > 0 ? aromaticNitrogen(h, charge, single, dbl, arom)
                    : nitrogen(h, charge, single, dbl, triple, ring3);
            case 8: return oxygen(h, charge, single, dbl, arom, ring3);
            case 16: return sulfur(h, single, dbl, arom);
            // Only phosphorus reaches this branch, because of the filter above.
            default: return phosphorus(h, single, dbl);
        }
    }

    private static double nitrogen(int h, int charge, int s, int d, int t, boolean ring3) {
        // The key is charge:hydrogens:single:double:triple. For example, a neutral NH2 with one
        // single bond is "0:2:1:0:0" and gives 26.02.
        String type = charge + ":" + h + ":" + s + ":" + d + ":" + t;
        switch (type) {
            case "0:0:3:0:0": return ring3 ? 3.01 : 3.24;
            case "0:0:1:1:0": return 12.36;
            case "0:0:0:0:1": return 23.79;
            case "0:0:1:2:0": return 11.68;
            case "0:0:0:1:1": return 13.60;
            case "0:1:2:0:0": return ring3 ? 21.94 : 12.03;
            case "0:1:0:1:0": return 23.85;
            case "0:2:1:0:0": return 26.02;
            case "1:0:4:0:0": return 0.00;
            case "1:0:2:1:0": return 3.01;
            case "1:0:1:0:1": return 4.36;
            case "1:1:3:0:0": return 4.44;
            case "1:1:1:1:0": return 13.97;
            case "1:2:2:0:0": return 16.61;
            case "1:2:0:1:0": return 25.59;
            case "1:3:1:0:0": return 27.64;
            default: return 0;
        }
    }

    private static double aromaticNitrogen(int h, int charge, int s, int d, int ar) {
        // Here the last field counts aromatic bonds. A neutral nitrogen with two aromatic bonds
        // and nothing else is "0:0:0:0:2".
        String type = charge + ":" + h + ":" + s + ":" + d + ":" + ar;
        switch (type) {
            case "0:0:0:0:2": return 12.89;
            case "0:0:0:0:3": return 4.41;
            case "0:0:1:0:2": return 4.93;
            case "0:0:0:1:2": return 8.39;
            case "0:1:0:0:2": return 15.79;
            case "1:0:0:0:3": return 4.10;
            case "1:0:1:0:2": return 3.88;
            case "1:1:0:0:2": return 14.14;
            default: return 0;
        }
    }

    private static double oxygen(int h, int charge, int s, int d, int ar, boolean ring3) {
        // The rules are checked in order and the first match wins. A neutral oxygen with two
        // aromatic bonds matches here whatever its other counts.
        if (ar == 2 && charge == 0) {
            return 13.14;
        }
        if (charge == 0 && h == 0 && s == 2) {
            return ring3 ? 12.53 : 9.23;
        }
        if (charge == 0 && h == 0 && d == 1 && s == 0) {
            return 17.07;
        }
        if (charge == 0 && h == 1 && s == 1) {
            return 20.23;
        }
        if (charge == -1 && h == 0 && s == 1) {
            return 23.06;
        }
        return 0;
    }

    private static double sulfur(int h, int s, int d, int ar) {
        if (ar == 2) {
            // The double bond distinguishes the two aromatic sulfur values.
            return d == 1 ? 21.70 : 28.24;
        }
        if (h == 1 && s == 1) {
            return 38.80;
        }
        if (h == 0 && s == 2 && d == 0) {
            return 25.30;
        }
        if (h == 0 && s == 0 && d == 1) {
            return 32.09;
        }
        if (h == 0 && s == 2 && d == 1) {
            return 19.21;
        }
        if (h == 0 && s == 2 && d == 2) {
            return 8.38;
        }
        return 0;
    }

    private static double phosphorus(int h, int s, int d) {
        if (h == 0 && s == 3 && d == 0) {
            return 13.59;
        }
        if (h == 0 && s == 1 && d == 1) {
            return 34.14;
        }
        if (h == 0 && s == 3 && d == 1) {
            return 9.81;
        }
        if (h == 1 && s == 2 && d == 1) {
            return 23.47;
        }
        return 0;
    }
}
