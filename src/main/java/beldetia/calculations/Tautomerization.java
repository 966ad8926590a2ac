package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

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
 * carbocation C(+)-Y=Z gives C=Y-Z(+), repeated as long as new structures come. Unless only the
 * major ones are asked for, a lone pair donor next to a double bond also gives its charge
 * separated form D-Y=A to D(+)=Y-A(-); for the canonical resonant structure
 * ({@link #setCanReso(boolean)}) neighbouring opposite charges X(-)-W(+) also close to X=W.
 * Tautomers are not generated.
 */
public class Tautomerization {

    /** The largest number of contributors kept. */
    private int maxSpeciesCount = 100;

    private boolean canReso = false;

    private boolean protectTetrahedralStereo = false;

    private boolean wigglyBondVisibility = false;

    private boolean criticalError = false;

    private MProgressMonitor progressMonitor;

    /** Atoms whose bonds and charge are the same in every contributor. */
    private int[] fixedAtoms;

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
        fixedAtoms = null;
        criticalError = false;
        Molecule start = mol.cloneMolecule();
        start.dearomatize();
        for (int i = 0; i < start.getAtomCount(); i++) {
            if (start.getAtom(i).hasValenceError()) {
                criticalError = true;
                return;
            }
        }
        structures.add(start);
        if (!resonantCalc) {
            return;
        }
        boolean[] stereo = new boolean[start.getAtomCount()];
        for (int i = 0; protectTetrahedralStereo && i < stereo.length; i++) {
            stereo[i] = start.getParity(i) != 0;
        }
        Set<String> seen = new HashSet<String>();
        seen.add(key(start));
        for (int s = 0; s < structures.size() && structures.size() < maxSpeciesCount; s++) {
            Molecule m = structures.get(s);
            if (progressMonitor != null) {
                if (progressMonitor.isCanceled()) {
                    break;
                }
                progressMonitor.setProgressValue(s);
            }
            for (int x = 0; x < m.getAtomCount(); x++) {
                MolAtom ax = m.getAtom(x);
                if (stereo[x]) {
                    continue;
                }
                if (canReso) {
                    closeCharges(m, x, seen);
                }
                boolean donor = !majorResonantCalc && ax.getCharge() == 0 && hasLonePair(ax);
                boolean anion = ax.getCharge() < 0 || donor;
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
                        if (yz.getType() != 2 || az == ax || !canTake(az, anion) || stereo[m.indexOf(az)]) {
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
                        markWiggly(c, c.getBond(m.indexOf(xy)));
                        structures.add(c);
                    }
                }
            }
        }
    }

    /**
     * Closes a negative charge on atom x with a positive neighbour W: X(-)-W(+) gives X=W.
     */
    private void closeCharges(Molecule m, int x, Set<String> seen) {
        MolAtom ax = m.getAtom(x);
        if (ax.getCharge() >= 0) {
            return;
        }
        for (int i = 0; i < ax.getBondCount(); i++) {
            MolBond xw = ax.getBond(i);
            MolAtom aw = xw.getOtherAtom(ax);
            if (xw.getType() != 1 || aw.getCharge() <= 0) {
                continue;
            }
            Molecule c = m.cloneMolecule();
            int w = m.indexOf(aw);
            c.getAtom(x).setCharge(ax.getCharge() + 1);
            c.getAtom(w).setCharge(aw.getCharge() - 1);
            c.getBond(m.indexOf(xw)).setType(2);
            for (int changed : new int[] {x, w}) {
                if (c.getAtom(changed).getValenceProp() >= 0) {
                    c.getAtom(changed).setValenceProp(-1);
                }
                c.getAtom(changed).setImplicitHcount(-1);
            }
            if (sameHydrogens(m, c) && seen.add(key(c))) {
                markWiggly(c, c.getBond(m.indexOf(xw)));
                structures.add(c);
            }
        }
    }

    private static boolean hasLonePair(MolAtom a) {
        int z = a.getAtno();
        if (z != 7 && z != 8 && z != 16) {
            return false;
        }
        for (int b = 0; b < a.getBondCount(); b++) {
            if (a.getBond(b).getType() != 1) {
                return false;
            }
        }
        return true;
    }

    /** Marks a new chain double bond as of unknown geometry when wiggly bonds are shown. */
    private void markWiggly(Molecule c, MolBond b) {
        if (wigglyBondVisibility && b.getType() == 2 && !c.isRingBond(c.indexOf(b))
                && b.getAtom1().getBondCount() > 1 && b.getAtom2().getBondCount() > 1) {
            b.setFlags(StereoConstants.CTUNSPEC, 0x1C0);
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
    /**
     * Returns whether the molecule could not be processed (an atom with a valence error).
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /**
     * Sets whether neighbouring opposite charges are closed too, as for the canonical resonant
     * structure.
     */
    public void setCanReso(boolean b) {
        canReso = b;
    }

    /**
     * Sets the largest number of structures generated.
     */
    public void setMaxSpeciesCount(int count) {
        maxSpeciesCount = count;
    }

    /**
     * Sets whether atoms with a tetrahedral parity are kept out of the charge shifts.
     */
    public void setProtectAllTetrahedralStereoCenters(boolean b) {
        protectTetrahedralStereo = b;
    }

    /**
     * Sets whether new chain double bonds are marked as of unknown (wiggly) geometry.
     */
    public void setWigglyBondVisibility(boolean b) {
        wigglyBondVisibility = b;
    }

    /**
     * Sets the monitor that is told the progress and may cancel the generation.
     */
    public void setProgressMonitor(MProgressMonitor monitor) {
        progressMonitor = monitor;
    }

    /**
     * Returns the group (column) of an element in the periodic system.
     */
    public int getGroupNumber(int atno) {
        return PeriodicSystem.getColumn(atno);
    }

    /**
     * Tells whether a number is odd.
     */
    public boolean isOddNumber(int n) {
        return n % 2 != 0;
    }

    /**
     * Returns the atoms whose charge and bonds are the same in every structure, for a partial
     * clean that moves only the others; null before a generation.
     */
    public int[] getFixedAtomIndexesForPartialClean() {
        if (structures.isEmpty()) {
            return null;
        }
        if (fixedAtoms == null) {
            Molecule first = structures.get(0);
            List<Integer> fixed = new ArrayList<Integer>();
            for (int i = 0; i < first.getAtomCount(); i++) {
                boolean same = true;
                for (Molecule m : structures) {
                    MolAtom a = m.getAtom(i), f = first.getAtom(i);
                    same &= a.getCharge() == f.getCharge();
                    for (int b = 0; b < a.getBondCount() && same; b++) {
                        same = a.getBond(b).getType() == first.getBond(m.indexOf(a.getBond(b))).getType();
                    }
                }
                if (same) {
                    fixed.add(i);
                }
            }
            fixedAtoms = new int[fixed.size()];
            for (int k = 0; k < fixedAtoms.length; k++) {
                fixedAtoms[k] = fixed.get(k);
            }
        }
        return fixedAtoms;
    }
}
