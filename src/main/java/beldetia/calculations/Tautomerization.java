package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * <p>
 * Without {@link #setResonantCalc(boolean)} the structures are the tautomers: hydrogen shifts
 * between the donor and acceptor atoms of a conjugated system (see {@link #createDACouples()}),
 * with their distribution ({@link #calcDominantTautomerDistribution()}), and the canonical,
 * standard and generic tautomers.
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

    /** Share (percent) below which a tautomer is not a dominant one. */
    private static final double DOMINANT_LIMIT = 1.0;

    /** RT at 298.15 K in kJ/mol. */
    private static final double RT = 2.479;

    private boolean takeDominantTautomers = false;

    private double pH = Double.NaN;

    private int pathLength = 4;

    private boolean protectAromaticity = true;

    private boolean protectCharge = true;

    private boolean excludeAntiAroma = true;

    private boolean protectDoubleBondStereo = false;

    private boolean protectLabeledTetrahedralStereo = false;

    private boolean protectEsterGroups = true;

    private boolean protectAmideGroups = false;

    private boolean protectSulfurAcidGroups = false;

    private boolean canTaur = false;

    private boolean partialNeutralization = false;

    private boolean parentConserved = false;

    /** Share of each tautomer in percent, null until calculated. */
    private double[] distribution;

    private int implicitizedAtomCount;

    private Molecule neutralMol;

    /** Atoms of the tautomers that had explicit hydrogens in the input. */
    private int[] explicitHAtoms = new int[0];

    /** The hydrogen bond donor and acceptor analysis of the input that gives the mobile atoms. */
    Interaction HBDA;

    /** False if neighbouring opposite charges of the input were closed before the tautomers. */
    boolean noResonant = true;

    /** True if the partial neutralization changed the input. */
    boolean oMolNeutralized = false;

    /** True if the tautomers get back the explicit hydrogens of the input. */
    boolean protectExpH = false;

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
     * Finds the donor-acceptor couples of the molecule and generates the structures from them:
     * the resonance contributors (allylic charge shifts) with {@link #setResonantCalc(boolean)},
     * the tautomers (hydrogen shifts) without it.
     */
    public void createDACouples() {
        // Every run starts afresh: the cached fixed atoms and the distribution belong to the
        // previous structures.
        structures.clear();
        fixedAtoms = null;
        criticalError = false;
        distribution = null;
        if (!resonantCalc) {
            createTautomers();
            return;
        }
        Molecule start = mol.cloneMolecule();
        // Aromatic bonds match neither SINGLE nor DOUBLE below, so the contributors work on Kekule
        // bonds.
        start.dearomatize();
        for (int i = 0; i < start.getAtomCount(); i++) {
            MolAtom a = start.getAtom(i);
            // the pentavalent N=O nitrogen of nitro groups and N-oxides passes, as in Charge
            if (a.hasValenceError() && !(a.getValence() > 4 && Charge.isRNO(a))) {
                criticalError = true;
                return;
            }
        }
        structures.add(start);
        boolean[] stereo = new boolean[start.getAtomCount()];
        // Stereo atoms are marked only with tetrahedral stereo protection; marked atoms neither
        // give nor take a shifted charge.
        for (int i = 0; protectTetrahedralStereo && i < stereo.length; i++) {
            stereo[i] = start.getParity(i) != 0;
        }
        Set<String> seen = new HashSet<String>();
        seen.add(key(start));
        // Breadth first over a list that grows while it is walked. The limit is checked before a
        // structure is expanded, and one expansion may add several.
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
                // A neutral lone pair donor is treated as an anion: it gives up a pair and becomes
                // positive, which gives the charge separated form.
                boolean donor = !majorResonantCalc && ax.getCharge() == 0 && hasLonePair(ax);
                boolean anion = ax.getCharge() < 0 || donor;
                boolean cation = ax.getCharge() > 0 && ax.getAtno() == 6;
                if (!anion && !cation) {
                    continue;
                }
                for (int i = 0; i < ax.getBondCount(); i++) {
                    MolBond xy = ax.getBond(i);
                    if (xy.getType() != MolBond.SINGLE) {
                        continue;
                    }
                    MolAtom ay = xy.getOtherAtom(ax);
                    for (int j = 0; j < ay.getBondCount(); j++) {
                        MolBond yz = ay.getBond(j);
                        MolAtom az = yz.getOtherAtom(ay);
                        if (yz.getType() != MolBond.DOUBLE || az == ax || !canTake(az, anion) || stereo[m.indexOf(az)]) {
                            continue;
                        }
                        Molecule c = m.cloneMolecule();
                        int y = m.indexOf(ay), z = m.indexOf(az);
                        // The sign is -1 for an anion or donor, so X goes from q to q+1 and Z from
                        // q to q-1; a carbocation does the reverse. A donor N at 0 ends at +1 and
                        // its Z at -1.
                        int sign = anion ? -1 : 1;
                        c.getAtom(x).setCharge(c.getAtom(x).getCharge() - sign);
                        c.getAtom(z).setCharge(c.getAtom(z).getCharge() + sign);
                        c.getBond(m.indexOf(xy)).setType(MolBond.DOUBLE);
                        c.getBond(m.indexOf(yz)).setType(MolBond.SINGLE);
                        for (int changed : new int[] {x, z}) {
                            // Resetting the valence property and the implicit hydrogen count lets
                            // both be recalculated for the new charge and bonds.
                            if (c.getAtom(changed).getValenceProp() >= 0) {
                                c.getAtom(changed).setValenceProp(-1);
                            }
                            c.getAtom(changed).setImplicitHcount(-1);
                        }
                        // A shift that changes any hydrogen count or makes a valence error is
                        // dropped. seen holds only accepted structures.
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
            if (xw.getType() != MolBond.SINGLE || aw.getCharge() <= 0) {
                continue;
            }
            Molecule c = m.cloneMolecule();
            int w = m.indexOf(aw);
            // Both charges step by one, so X(-1)-W(+1) gives a neutral X=W. The charges are read
            // from m, so several closures of one X become separate structures.
            c.getAtom(x).setCharge(ax.getCharge() + 1);
            c.getAtom(w).setCharge(aw.getCharge() - 1);
            c.getBond(m.indexOf(xw)).setType(MolBond.DOUBLE);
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

    /**
     * N, O or S with only single bonds. The caller requires the atom to be neutral.
     */
    private static boolean hasLonePair(MolAtom a) {
        int z = a.getAtno();
        if (z != 7 && z != 8 && z != 16) {
            return false;
        }
        for (int b = 0; b < a.getBondCount(); b++) {
            if (a.getBond(b).getType() != MolBond.SINGLE) {
                return false;
            }
        }
        return true;
    }

    /** Marks a new chain double bond as of unknown geometry when wiggly bonds are shown. */
    private void markWiggly(Molecule c, MolBond b) {
        // Ring double bonds and those with a terminal atom are left alone.
        if (wigglyBondVisibility && b.getType() == MolBond.DOUBLE && !c.isRingBond(c.indexOf(b))
                && b.getAtom1().getBondCount() > 1 && b.getAtom2().getBondCount() > 1) {
            b.setFlags(StereoConstants.CTUNSPEC, StereoConstants.CTUMASK);
        }
    }

    /** Atoms that can hold the shifted charge: C, N, O, S for an anion, C for a cation. */
    private static boolean canTake(MolAtom a, boolean anion) {
        int z = a.getAtno();
        return anion ? z == 6 || z == 7 || z == 8 || z == 16 : z == 6;
    }

    /**
     * Compares index by index, so both structures must have the same atoms in the same order.
     */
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
        // With symmetry filtering, atoms of equal graph invariant share a label, so contributors
        // that map onto each other by symmetry get the same key.
        if (symmetryFiltering) {
            m.getGrinv(inv);
        } else {
            for (int i = 0; i < n; i++) {
                inv[i] = i;
            }
        }
        List<String> atoms = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            // The hydrogen count is part of the key, so structures differing only in where a
            // hydrogen sits stay apart.
            atoms.add(inv[i] + ":" + m.getAtom(i).getCharge() + ":" + m.getAtom(i).getImplicitHcount());
        }
        List<String> bonds = new ArrayList<String>();
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int i1 = inv[m.indexOf(bond.getAtom1())], i2 = inv[m.indexOf(bond.getAtom2())];
            bonds.add(Math.min(i1, i2) + "-" + Math.max(i1, i2) + ":" + bond.getType());
        }
        // Sorting makes the key independent of atom and bond order.
        java.util.Collections.sort(atoms);
        java.util.Collections.sort(bonds);
        return atoms + "|" + bonds;
    }

    // ------------------------------------------------------------------------------- tautomers

    /**
     * Generates the tautomers of the molecule (without {@link #setResonantCalc(boolean)}): a
     * hydrogen moves from a donor atom (N, O, S or an sp3 carbon next to the pi system) to an
     * acceptor atom of the same conjugated system at most {@link #setTautomerPathLengthCriteria(int)}
     * bonds away (1,3 and, by default, 1,5 shifts), and the double bonds of the system are placed
     * again; the donors and acceptors are those of the hydrogen bond analysis ({@link #HBDA}).
     * Repeated from every new structure until no new one comes or the largest number is reached.
     */
    private void createTautomers() {
        // Cleared first so that getCriticalErrorFlag does not read the analysis of a previous
        // molecule if preparation fails.
        HBDA = null;
        Molecule work = prepareTautomerInput();
        if (work == null) {
            criticalError = true;
            return;
        }
        structures.add(work);
        HBDA = new Interaction();
        HBDA.setMolecule(work);
        HBDA.setCanTaurFlag(canTaur);
        HBDA.calcTautomerAcceptorDonorCount();
        if (HBDA.getCriticalErrorFlag()) {
            criticalError = true;
            return;
        }
        int n = work.getAtomCount();
        boolean[] mobile = new boolean[n];
        // Mobile atoms are the union of donors and acceptors, since either may give or take in a
        // later step. A null list adds nothing.
        for (int[] list : new int[][] {HBDA.getTautomerAbleDonorAtoms(), HBDA.getTautomerAbleAcceptorAtoms()}) {
            for (int i = 0; list != null && i < list.length; i++) {
                mobile[list[i]] = true;
            }
        }
        boolean[] noShift = new boolean[n];
        boolean[] noPath = new boolean[n];
        lockAtoms(work, noShift, noPath);
        // Aromaticity is taken once from the working input, and every tautomer is compared with it
        // rather than with the structure it came from.
        boolean[] aromatic = protectAromaticity ? aromaticAtoms(work) : null;
        Set<String> seen = new HashSet<String>();
        seen.add(tautomerKey(work));
        for (int s = 0; s < structures.size() && structures.size() < maxSpeciesCount; s++) {
            if (progressMonitor != null) {
                if (progressMonitor.isCanceled()) {
                    break;
                }
                progressMonitor.setProgressValue(s);
            }
            shiftHydrogens(structures.get(s), mobile, noShift, noPath, aromatic, seen);
        }
        if (takeDominantTautomers) {
            sortByDistribution();
            int keep = 0;
            // The list is sorted, so stopping at the first share below the limit keeps exactly the
            // dominant ones. keep == 0 always keeps the major tautomer, even if every share is
            // below the limit. Shares 70, 29.5 and 0.5 keep 2.
            while (keep < distribution.length && (keep == 0 || distribution[keep] >= DOMINANT_LIMIT)) {
                keep++;
            }
            structures.subList(keep, structures.size()).clear();
            // Trimmed in step with structures, so indexes match getTauDistribution.
            distribution = Arrays.copyOf(distribution, keep);
        }
    }

    /**
     * The working copy of the input: plain explicit hydrogens made implicit (the atoms that held
     * them are remembered), Kekule bonds, partially neutralized and, for the canonical tautomer,
     * neighbouring opposite charges closed. Null if an atom has a valence error.
     */
    private Molecule prepareTautomerInput() {
        Molecule work = mol.cloneMolecule();
        List<MolAtom> withH = new ArrayList<MolAtom>();
        for (int i = 0; i < work.getAtomCount(); i++) {
            MolAtom a = work.getAtom(i);
            // Heavy atoms with a plain hydrogen (mass number 0) are remembered as objects, because
            // implicitization shifts the indexes.
            for (int b = 0; a.getAtno() != 1 && b < a.getBondCount(); b++) {
                MolAtom l = a.getLigand(b);
                if (l.getAtno() == 1 && l.getMassno() == 0 && !withH.contains(a)) {
                    withH.add(a);
                }
            }
        }
        work.implicitizeHydrogens(0);
        explicitHAtoms = new int[withH.size()];
        for (int k = 0; k < explicitHAtoms.length; k++) {
            // The index in the implicitized molecule, where the removed hydrogens no longer count.
            explicitHAtoms[k] = work.indexOf(withH.get(k));
        }
        // Or-assigned, so a flag set by the caller stays set.
        protectExpH |= explicitHAtoms.length > 0;
        work.dearomatize();
        for (int i = 0; i < work.getAtomCount(); i++) {
            MolAtom a = work.getAtom(i);
            if (a.hasValenceError() && !(a.getValence() > 4 && Charge.isRNO(a))) {
                return null;
            }
        }
        // neutralize runs only with partial neutralization.
        oMolNeutralized = partialNeutralization && neutralize(work);
        noResonant = true;
        if (canTaur) {
            for (int x = 0; x < work.getAtomCount(); x++) {
                MolAtom ax = work.getAtom(x);
                // The charge test is read again at each step, so X stops closing once it is no
                // longer negative.
                for (int b = 0; ax.getCharge() < 0 && b < ax.getBondCount(); b++) {
                    MolBond xw = ax.getBond(b);
                    MolAtom aw = xw.getOtherAtom(ax);
                    if (xw.getType() != MolBond.SINGLE || aw.getCharge() <= 0) {
                        continue;
                    }
                    Molecule c = work.cloneMolecule();
                    int w = work.indexOf(aw);
                    c.getAtom(x).setCharge(ax.getCharge() + 1);
                    c.getAtom(w).setCharge(aw.getCharge() - 1);
                    c.getBond(work.indexOf(xw)).setType(MolBond.DOUBLE);
                    c.getAtom(x).setImplicitHcount(-1);
                    c.getAtom(w).setImplicitHcount(-1);
                    // The closure is kept only if no hydrogen count changes. ax is then pointed at
                    // the atom of the new working copy.
                    if (sameHydrogens(work, c)) {
                        work = c;
                        ax = work.getAtom(x);
                        noResonant = false;
                    }
                }
            }
        }
        implicitizedAtomCount = work.getAtomCount();
        // Snapshot for getNeutraloMol, taken before any tautomer exists.
        neutralMol = work.cloneMolecule();
        return work;
    }

    /**
     * Neutralizes the charged atoms that have no oppositely charged neighbour by adding or taking
     * a hydrogen (carboxylate to carboxylic acid, ammonium to amine).
     * @return true if an atom was changed
     */
    static boolean neutralize(Molecule m) {
        boolean changed = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int q = a.getCharge();
            boolean paired = false;
            for (int b = 0; b < a.getBondCount(); b++) {
                // Paired when any neighbour has the opposite sign (the product of the charges is
                // negative); such pairs stay charged.
                paired |= a.getLigand(b).getCharge() * q < 0;
            }
            // A cation without a hydrogen has none to give and stays charged.
            if (q == 0 || paired || (q > 0 && a.getImplicitHcount() == 0)) {
                continue;
            }
            int h = a.getImplicitHcount();
            a.setCharge(0);
            a.setImplicitHcount(-1);
            // The neutral atom must gain or lose exactly one hydrogen per unit of charge. A
            // carboxylate O(-) with 0 H must get 1 (0 - (-1)), and R-NH3(+) with 3 H must get 2.
            // Otherwise the charge and count are restored.
            if (a.hasValenceError() || a.getImplicitHcount() != h - q) {
                a.setCharge(q);
                a.setImplicitHcount(-1);
            } else {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Marks the atoms that may not give or take a hydrogen (noShift) and those that may not be
     * part of a shift path either (noPath): other elements than C, N, O and divalent S, charged
     * atoms with charge protection, protected stereo centers and double bonds, and the protected
     * ester, amide and sulfur acid groups.
     */
    private void lockAtoms(Molecule m, boolean[] noShift, boolean[] noPath) {
        int n = m.getAtomCount();
        int[] inv = new int[n];
        m.getGrinv(inv);
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            // Sulfur using more than 2 + charge of valence is kept off paths too; only plain
            // divalent S takes part.
            if ((z != 6 && z != 7 && z != 8 && z != 16) || (z == 16 && valenceUsed(a) > 2 + a.getCharge())) {
                noShift[i] = noPath[i] = true;
            }
            // Charge protection locks only the hydrogen, not the path through the atom.
            if (protectCharge && a.getCharge() != 0) {
                noShift[i] = true;
            }
            if ((protectLabeledTetrahedralStereo || protectTetrahedralStereo) && m.getParity(i) != 0) {
                noShift[i] = true;
            }
            if (protectTetrahedralStereo && isTetrahedralCenter(a, m, inv)) {
                noShift[i] = true;
            }
            // A protected carbonyl carbon and its heteroatom neighbours neither shift nor lie on a
            // path, so the group keeps its bonds.
            if (z == 6 && isProtectedCarbonyl(m, a)) {
                noShift[i] = noPath[i] = true;
                for (int b = 0; b < a.getBondCount(); b++) {
                    int l = m.indexOf(a.getLigand(b));
                    if (a.getLigand(b).getAtno() != 6) {
                        noShift[l] = noPath[l] = true;
                    }
                }
            }
            // For S with three or more neighbours, all its oxygens are locked.
            if (z == 16 && protectSulfurAcidGroups && a.getBondCount() >= 3) {
                for (int b = 0; b < a.getBondCount(); b++) {
                    int l = m.indexOf(a.getLigand(b));
                    if (a.getLigand(b).getAtno() == 8) {
                        noShift[l] = noPath[l] = true;
                    }
                }
            }
        }
        // Double bond stereo needs coordinates; a 0D molecule has none to protect.
        if (protectDoubleBondStereo && m.getDim() > 0) {
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                if (bond.getType() == MolBond.DOUBLE && !m.isRingBond(b) && m.getStereo2(bond) != 0) {
                    int i1 = m.indexOf(bond.getAtom1()), i2 = m.indexOf(bond.getAtom2());
                    noShift[i1] = noPath[i1] = noShift[i2] = noPath[i2] = true;
                }
            }
        }
    }

    /** Sum of the bond orders, hydrogens and radical electrons of an atom. */
    private static int valenceUsed(MolAtom a) {
        int v = a.getImplicitHcount() + a.getRadicalCount();
        for (int b = 0; b < a.getBondCount(); b++) {
            int t = a.getBond(b).getType();
            // Aromatic bonds count 1 and other types count by their numeric order. A C with one
            // double bond, one single bond and one H uses 2 + 1 + 1 = 4.
            v += t == MolBond.AROMATIC ? 1 : t;
        }
        return v;
    }

    /** An sp3 carbon with four different neighbours (by graph invariant), at most one of them H. */
    private static boolean isTetrahedralCenter(MolAtom a, Molecule m, int[] inv) {
        if (a.getAtno() != 6 || a.getBondCount() + a.getImplicitHcount() != 4 || a.getImplicitHcount() > 1) {
            return false;
        }
        Set<Integer> ligands = new HashSet<Integer>();
        for (int b = 0; b < a.getBondCount(); b++) {
            if (a.getBond(b).getType() != MolBond.SINGLE) {
                return false;
            }
            ligands.add(inv[m.indexOf(a.getLigand(b))]);
        }
        // Every heavy neighbour needs a distinct invariant; with one implicit H that means three
        // distinct neighbours.
        return ligands.size() == a.getBondCount();
    }

    /**
     * A carbonyl (or thiocarbonyl) carbon of a protected group: an ester (C(=O)-O-C) with ester
     * protection, an amide (C(=O)-N) with amide protection.
     */
    private boolean isProtectedCarbonyl(Molecule m, MolAtom c) {
        boolean carbonyl = false, ester = false, amide = false;
        for (int b = 0; b < c.getBondCount(); b++) {
            MolAtom l = c.getLigand(b);
            int t = c.getBond(b).getType();
            if (t == MolBond.DOUBLE && (l.getAtno() == 8 || l.getAtno() == 16)) {
                carbonyl = true;
            } else if (t == 1 && l.getAtno() == 8 && l.getImplicitHcount() == 0 && l.getBondCount() == 2) {
                ester = true;
            } else if (t == 1 && l.getAtno() == 7) {
                amide = true;
            }
        }
        return carbonyl && ((ester && protectEsterGroups) || (amide && protectAmideGroups));
    }

    /** The atoms that have an aromatic bond after general aromatization. */
    private static boolean[] aromaticAtoms(Molecule m) {
        Molecule ar = m.cloneMolecule();
        ar.aromatize(MoleculeGraph.AROM_GENERAL);
        boolean[] arom = new boolean[ar.getAtomCount()];
        for (int b = 0; b < ar.getBondCount(); b++) {
            MolBond bond = ar.getBond(b);
            if (bond.getType() == MolBond.AROMATIC) {
                arom[ar.indexOf(bond.getAtom1())] = arom[ar.indexOf(bond.getAtom2())] = true;
            }
        }
        return arom;
    }

    /** Generates the tautomers reached from a structure by moving one hydrogen. */
    private void shiftHydrogens(Molecule s, boolean[] mobile, boolean[] noShift, boolean[] noPath,
            boolean[] aromatic, Set<String> seen) {
        int n = s.getAtomCount();
        boolean[] pi = new boolean[n];
        for (int b = 0; b < s.getBondCount(); b++) {
            MolBond bond = s.getBond(b);
            int i1 = s.indexOf(bond.getAtom1()), i2 = s.indexOf(bond.getAtom2());
            // Pi atoms are the ends of double bonds that touch no path-locked atom. Paths run only
            // over them.
            if (bond.getType() == MolBond.DOUBLE && !noPath[i1] && !noPath[i2]) {
                pi[i1] = pi[i2] = true;
            }
        }
        for (int d = 0; d < n && structures.size() < maxSpeciesCount; d++) {
            MolAtom ad = s.getAtom(d);
            // A donor is mobile, not locked, has a hydrogen, lies outside any double bond and has
            // only single bonds, like a CH3 or OH next to the pi system.
            if (!mobile[d] || noShift[d] || pi[d] || ad.getImplicitHcount() == 0 || valenceUsed(ad)
                    - ad.getImplicitHcount() - ad.getRadicalCount() != ad.getBondCount()) {
                continue;
            }
            // topological distances from the donor over the conjugated atoms
            int[] dist = new int[n];
            Arrays.fill(dist, -1);
            dist[d] = 0;
            List<Integer> queue = new ArrayList<Integer>();
            queue.add(d);
            for (int q = 0; q < queue.size(); q++) {
                MolAtom u = s.getAtom(queue.get(q));
                for (int b = 0; b < u.getBondCount(); b++) {
                    int v = s.indexOf(u.getLigand(b));
                    int t = u.getBond(b).getType();
                    // Only single and double bonds to pi atoms extend the walk. The donor is not a
                    // pi atom and is only the start.
                    if (pi[v] && dist[v] < 0 && (t == MolBond.SINGLE || t == MolBond.DOUBLE)) {
                        dist[v] = dist[queue.get(q)] + 1;
                        queue.add(v);
                    }
                }
            }
            for (int a = 0; a < n && structures.size() < maxSpeciesCount; a++) {
                // Distance 2 is a 1,3 shift (H-X-Y=Z to X=Y-Z-H) and 4 a 1,5 shift. Distance 1 is
                // never a target.
                if (dist[a] < 2 || dist[a] > pathLength || !mobile[a] || noShift[a]) {
                    continue;
                }
                Molecule c = moveHydrogen(s, d, a, dist);
                // Rejected when an input aromatic atom loses aromaticity, when an anti-aromatic
                // ring appears, or when the tautomer is already known.
                if (c != null && (aromatic == null || keepsAromaticity(c, aromatic))
                        && !(excludeAntiAroma && isAntiAromatic(c)) && seen.add(tautomerKey(c))) {
                    for (int b = 0; b < c.getBondCount(); b++) {
                        // c and s have the same bond indexes, so a bond that is double now but was
                        // not before is a new double bond.
                        if (c.getBond(b).getType() == MolBond.DOUBLE && s.getBond(b).getType() != MolBond.DOUBLE) {
                            markWiggly(c, c.getBond(b));
                        }
                    }
                    structures.add(c);
                }
            }
        }
    }

    /**
     * Moves a hydrogen from atom d to atom a and places the double bonds of the conjugated atoms
     * (those with a distance) again so that every atom has its normal valence, keeping the
     * present double bonds where it can.
     * @return the new structure, or null if no such bond arrangement exists
     */
    private Molecule moveHydrogen(Molecule s, int d, int a, int[] dist) {
        Molecule c = s.cloneMolecule();
        int n = c.getAtomCount();
        int[] h = new int[n];
        for (int i = 0; i < n; i++) {
            h[i] = c.getAtom(i).getImplicitHcount();
        }
        // The planned hydrogen counts live in h only; the clone gets its counts by recalculation
        // below.
        h[d]--;
        h[a]++;
        int[] need = new int[n];
        for (int i = 0; i < n; i++) {
            if (dist[i] < 0) {
                continue;
            }
            MolAtom at = c.getAtom(i);
            int used = h[i] + at.getRadicalCount();
            for (int b = 0; b < at.getBondCount(); b++) {
                int t = at.getBond(b).getType();
                // Bonds to atoms outside the region keep their real order. Region bonds count 1
                // because their order is what the matching decides.
                used += dist[c.indexOf(at.getLigand(b))] >= 0 && (t == MolBond.SINGLE || t == MolBond.DOUBLE) ? 1 : t;
            }
            // Bonds inside the conjugated region count as single here, so need is the number of
            // double bonds the atom must get. Take the enol H-O-C(CH3)=CH2 going to the ketone. O
            // loses its H, uses 1 of its 2 and needs 1. The middle carbon uses 3 of its 4 and
            // needs 1. CH2 becomes CH3, uses 4 and needs 0. So O and the middle carbon pair up as
            // C=O.
            need[i] = normalValence(at) - used;
            // An atom that would need two double bonds, or whose need is negative (overfull, or an
            // element without a normal valence), has no arrangement.
            if (need[i] < 0 || need[i] > 1) {
                return null;
            }
        }
        int[] mate = new int[n];
        Arrays.fill(mate, -1);
        // The one-element array is a call budget shared through the whole recursion. Once it is
        // spent, the move is given up as if no arrangement existed.
        if (!match(c, need, dist, mate, new int[] {20000})) {
            return null;
        }
        for (int b = 0; b < c.getBondCount(); b++) {
            MolBond bond = c.getBond(b);
            int i1 = c.indexOf(bond.getAtom1()), i2 = c.indexOf(bond.getAtom2());
            int t = bond.getType();
            if (dist[i1] >= 0 && dist[i2] >= 0 && (t == MolBond.SINGLE || t == MolBond.DOUBLE)) {
                // Every region bond is rewritten: matched pairs become double, all others single.
                bond.setType(mate[i1] == i2 ? 2 : 1);
            }
        }
        for (int i = 0; i < n; i++) {
            MolAtom at = c.getAtom(i);
            if (dist[i] < 0) {
                continue;
            }
            if (at.getValenceProp() >= 0) {
                at.setValenceProp(-1);
            }
            at.setImplicitHcount(-1);
            // The recalculated hydrogen count must equal the planned one, and no valence error may
            // appear. Otherwise the charges and bonds do not carry the moved hydrogen, and the
            // move is dropped.
            if (at.getImplicitHcount() != h[i] || at.hasValenceError()) {
                return null;
            }
        }
        return c;
    }

    /** The valence of C, N, O and S with their charge, -1 for other elements. */
    private static int normalValence(MolAtom a) {
        switch (a.getAtno()) {
            // A carbocation and a carbanion both give 3. N(+) gives 4 and O(-) gives 1. The -1 for
            // other elements makes need negative, so moveHydrogen rejects them.
            case 6: return 4 - Math.abs(a.getCharge());
            case 7: return 3 + a.getCharge();
            case 8:
            case 16: return 2 + a.getCharge();
            default: return -1;
        }
    }

    /**
     * Pairs every atom that needs a double bond with a neighbour that needs one too (a perfect
     * matching of those atoms), trying the present double bonds first.
     */
    private static boolean match(Molecule c, int[] need, int[] dist, int[] mate, int[] budget) {
        // Takes the lowest-index atom still needing a partner, so the search branches only on that
        // atom's partner.
        int u = -1;
        for (int i = 0; i < need.length && u < 0; i++) {
            if (dist[i] >= 0 && need[i] == 1 && mate[i] < 0) {
                u = i;
            }
        }
        if (u < 0) {
            return true;
        }
        // Decremented once per call that still has an atom to place.
        if (--budget[0] < 0) {
            return false;
        }
        MolAtom au = c.getAtom(u);
        // Pass 0 tries the bonds that are double now and pass 1 the single ones, so arrangements
        // keeping the present double bonds are tried first.
        for (int pass = 0; pass < 2; pass++) {
            for (int b = 0; b < au.getBondCount(); b++) {
                MolBond bond = au.getBond(b);
                int v = c.indexOf(au.getLigand(b));
                int t = bond.getType();
                if ((t == MolBond.DOUBLE) != (pass == 0) || (t != MolBond.SINGLE && t != MolBond.DOUBLE) || dist[v] < 0 || need[v] != 1 || mate[v] >= 0) {
                    continue;
                }
                mate[u] = v;
                mate[v] = u;
                if (match(c, need, dist, mate, budget)) {
                    return true;
                }
                mate[u] = -1;
                mate[v] = -1;
            }
        }
        return false;
    }

    private static boolean keepsAromaticity(Molecule c, boolean[] aromatic) {
        boolean[] now = aromaticAtoms(c);
        for (int i = 0; i < aromatic.length; i++) {
            if (aromatic[i] && !now[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a smallest ring is fully conjugated in the ring (each atom in a ring double
     * bond, or a lone pair donor, or a carbocation) with 4n pi electrons.
     */
    private static boolean isAntiAromatic(Molecule c) {
        for (int[] ring : c.getSSSR()) {
            Set<Integer> in = new HashSet<Integer>();
            for (int i : ring) {
                in.add(i);
            }
            int electrons = 0;
            boolean conjugated = true;
            for (int i = 0; i < ring.length && conjugated; i++) {
                MolAtom a = c.getAtom(ring[i]);
                boolean ringDouble = false, otherMultiple = false;
                for (int b = 0; b < a.getBondCount(); b++) {
                    int t = a.getBond(b).getType();
                    if (t == MolBond.DOUBLE && in.contains(c.indexOf(a.getLigand(b)))) {
                        ringDouble = true;
                    } else if (t != 1) {
                        otherMultiple = true;
                    }
                }
                int z = a.getAtno();
                // A ring double bond gives 1 electron. A lone pair of N, O or S that is not
                // positive, or a carbanion, gives 2, and a carbocation gives 0. Any bond that is
                // neither single nor a ring double bond breaks conjugation.
                if (ringDouble && !otherMultiple) {
                    electrons += 1;
                } else if (otherMultiple) {
                    conjugated = false;
                } else if ((z == 7 || z == 8 || z == 16) && a.getCharge() <= 0 || z == 6 && a.getCharge() < 0) {
                    electrons += 2;
                } else if (!(z == 6 && a.getCharge() > 0)) {
                    conjugated = false;
                }
            }
            // Cyclobutadiene counts 4 and is anti-aromatic, and so does the cyclopentadienyl
            // cation. Pyrrole counts 4 + 2 = 6.
            if (conjugated && electrons > 0 && electrons % 4 == 0) {
                return true;
            }
        }
        return false;
    }

    /** The key of a tautomer: that of its aromatized form, so Kekule structures of one tautomer meet. */
    private String tautomerKey(Molecule m) {
        Molecule ar = m.cloneMolecule();
        ar.aromatize(MoleculeGraph.AROM_GENERAL);
        return key(ar);
    }

    /**
     * Calculates the distribution of the tautomers and sorts them by it, the largest first. The
     * share of a tautomer is its Boltzmann weight at 298 K from an estimated stability (bond
     * energies of its best Kekule structure, lone pair conjugation and aromatic stabilization,
     * resource {@code tautomerEnergy.txt}); at a given pH ({@link #setpH(double)}) it is multiplied
     * by the ionization factor of its acidic and basic sites (pKa from {@link Ionizer}).
     */
    private void sortByDistribution() {
        int count = structures.size();
        final double[] logw = new double[count];
        double max = Double.NEGATIVE_INFINITY;
        for (int t = 0; t < count; t++) {
            // This is the natural log of the Boltzmann weight. A stability 5 kJ/mol higher adds 5
            // / 2.479, about 2.02, which means a weight about 7.5 times larger.
            logw[t] = stability(structures.get(t)) / RT;
            if (!Double.isNaN(pH)) {
                // ln(10) turns the decimal log of the ionization factor into the natural log used
                // here.
                logw[t] += Math.log(10) * ionizationFactor(structures.get(t));
            }
            max = Math.max(max, logw[t]);
        }
        double sum = 0;
        for (int t = 0; t < count; t++) {
            // Subtracting the largest log weight before exp keeps the top weight at 1 and avoids
            // overflow. Only ratios matter for the shares.
            logw[t] = Math.exp(logw[t] - max);
            sum += logw[t];
        }
        Integer[] order = new Integer[count];
        for (int t = 0; t < count; t++) {
            order[t] = t;
        }
        // Largest first. Arrays.sort on objects is stable, so equal weights keep their generation
        // order and the input stays ahead of its equals.
        Arrays.sort(order, (a, b) -> Double.compare(logw[b], logw[a]));
        List<Molecule> sorted = new ArrayList<Molecule>();
        distribution = new double[count];
        for (int t = 0; t < count; t++) {
            sorted.add(structures.get(order[t]));
            // The shares sum to 100.
            distribution[t] = 100 * logw[order[t]] / sum;
        }
        structures.clear();
        structures.addAll(sorted);
        // The cached fixed atoms refer to the first structure, which the sort may have changed.
        fixedAtoms = null;
    }

    /** Energy parameters of the tautomer stability, read from {@code tautomerEnergy.txt}. */
    private static Map<String, Double> energies;

    private static synchronized Map<String, Double> energies() {
        // Loaded once per class under the lock. A failure throws and leaves the map null, so the
        // next call tries again.
        if (energies == null) {
            Map<String, Double> e = new HashMap<String, Double>();
            InputStream in = Tautomerization.class.getResourceAsStream("tautomerEnergy.txt");
            if (in == null) {
                throw new IllegalStateException("tautomerEnergy.txt is missing");
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Fields split on whitespace. All fields but the last, joined by single
                    // spaces, form the key, and the last field is the value, so "bond 6 8 2 x"
                    // gives key "bond 6 8 2". Lines with one field and lines starting with # are
                    // skipped.
                    String[] f = line.trim().split("\\s+");
                    if (f.length >= 2 && !f[0].startsWith("#")) {
                        StringBuilder key = new StringBuilder(f[0]);
                        for (int k = 1; k < f.length - 1; k++) {
                            key.append(' ').append(f[k]);
                        }
                        e.put(key.toString(), Double.valueOf(f[f.length - 1]));
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException("tautomerEnergy.txt cannot be read", ex);
            }
            energies = e;
        }
        return energies;
    }

    private static double bondEnergy(Map<String, Double> e, int z1, int z2, int order) {
        // The smaller atomic number goes first, so C-O and O-C look up the same key. Bonds not
        // listed get their order times the "default" value.
        Double v = e.get("bond " + Math.min(z1, z2) + " " + Math.max(z1, z2) + " " + order);
        return v != null ? v : order * e.get("default");
    }

    /**
     * The estimated stability of a tautomer (kJ/mol): the best over its Kekule structures of the
     * bond enthalpies, the lone pair conjugation and the aromatic stabilization of its rings.
     */
    private static double stability(Molecule t) {
        Map<String, Double> e = energies();
        Molecule m = t.cloneMolecule();
        int n = m.getAtomCount();
        double hydrogens = 0;
        int[] doubles = new int[n];
        for (int b = 0; b < m.getBondCount(); b++) {
            if (m.getBond(b).getType() == MolBond.DOUBLE) {
                doubles[m.indexOf(m.getBond(b).getAtom1())]++;
                doubles[m.indexOf(m.getBond(b).getAtom2())]++;
            }
        }
        int[] dist = new int[n];
        int[] need = new int[n];
        for (int i = 0; i < n; i++) {
            // Each implicit hydrogen adds its X-H bond energy, which is the same for every Kekule
            // structure.
            hydrogens += m.getAtom(i).getImplicitHcount() * bondEnergy(e, 1, m.getAtom(i).getAtno(), 1);
            // Atoms in exactly one double bond are re-matched over the Kekule structures. dist
            // only marks them (0) for the bond rewrite below.
            need[i] = doubles[i] == 1 ? 1 : 0;
            dist[i] = doubles[i] == 1 ? 0 : -1;
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            int i1 = m.indexOf(m.getBond(b).getAtom1()), i2 = m.indexOf(m.getBond(b).getAtom2());
            // A double bond touching an atom in two double bonds (cumulated) is fixed, and both
            // its atoms keep their bonds.
            if (m.getBond(b).getType() == MolBond.DOUBLE && (doubles[i1] > 1 || doubles[i2] > 1)) {
                need[i1] = need[i2] = 0;
                dist[i1] = dist[i2] = -1;
            }
        }
        List<int[]> rings = new ArrayList<int[]>();
        Molecule ar = m.cloneMolecule();
        ar.aromatize(MoleculeGraph.AROM_GENERAL);
        for (int[] ring : ar.getSSSR()) {
            boolean aromatic = true;
            for (int k = 0; k < ring.length && aromatic; k++) {
                MolBond bond = ar.getAtom(ring[k]).getBondTo(ar.getAtom(ring[(k + 1) % ring.length]));
                // A ring counts only if all its bonds are aromatic after aromatization, and only
                // for sizes that have an "aromatic n" parameter.
                aromatic = bond != null && bond.getType() == MolBond.AROMATIC;
            }
            if (aromatic && e.containsKey("aromatic " + ring.length)) {
                rings.add(ring);
            }
        }
        List<int[]> kekule = new ArrayList<int[]>();
        int[] mate = new int[n];
        Arrays.fill(mate, -1);
        // At most 64 arrangements are scored. The present double bonds form one of them, so the
        // list is never empty and best is finite.
        kekuleStructures(m, need, dist, mate, kekule, 64);
        double best = Double.NEGATIVE_INFINITY;
        for (int[] k : kekule) {
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                int i1 = m.indexOf(bond.getAtom1()), i2 = m.indexOf(bond.getAtom2());
                if (dist[i1] >= 0 && dist[i2] >= 0 && (bond.getType() == MolBond.SINGLE || bond.getType() == MolBond.DOUBLE)) {
                    // Bonds between re-matched atoms are rewritten from each matching. m is a
                    // clone, so the tautomer itself is untouched.
                    bond.setType(k[i1] == i2 ? 2 : 1);
                }
            }
            best = Math.max(best, hydrogens + kekuleEnergy(m, e, rings));
        }
        return best;
    }

    /** Collects the perfect matchings of the atoms that need a double bond (at most max). */
    private static void kekuleStructures(Molecule c, int[] need, int[] dist, int[] mate, List<int[]> found, int max) {
        int u = -1;
        for (int i = 0; i < need.length && u < 0; i++) {
            if (need[i] == 1 && mate[i] < 0) {
                u = i;
            }
        }
        if (u < 0) {
            found.add(mate.clone());
            return;
        }
        MolAtom au = c.getAtom(u);
        for (int b = 0; b < au.getBondCount() && found.size() < max; b++) {
            int v = c.indexOf(au.getLigand(b));
            int t = au.getBond(b).getType();
            if ((t == MolBond.SINGLE || t == MolBond.DOUBLE) && need[v] == 1 && mate[v] < 0) {
                mate[u] = v;
                mate[v] = u;
                kekuleStructures(c, need, dist, mate, found, max);
                mate[u] = -1;
                mate[v] = -1;
            }
        }
    }

    /** Bond enthalpies, lone pair conjugation and aromatic stabilization of a Kekule structure. */
    private static double kekuleEnergy(Molecule m, Map<String, Double> e, List<int[]> rings) {
        double energy = 0;
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            energy += bondEnergy(e, bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getType());
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom d = m.getAtom(i);
            int z = d.getAtno();
            // Donors are N, O or S that are not positive and have only single bonds, meaning the
            // bond order sum equals the bond count.
            if ((z != 7 && z != 8 && z != 16) || d.getCharge() > 0 || valenceUsed(d) - d.getImplicitHcount()
                    - d.getRadicalCount() != d.getBondCount()) {
                continue;
            }
            for (int b = 0; b < d.getBondCount(); b++) {
                MolAtom x = d.getLigand(b);
                for (int c = 0; c < x.getBondCount(); c++) {
                    MolAtom y = x.getLigand(c);
                    Double conj = e.get("conj " + z + " " + y.getAtno());
                    // Each D-X=Y with Y other than D adds the conj parameter of the element pair,
                    // when the file has one.
                    if (x.getBond(c).getType() == MolBond.DOUBLE && y != d && conj != null) {
                        energy += conj;
                    }
                }
            }
        }
        for (int[] ring : rings) {
            int inRing = 0;
            for (int k = 0; k < ring.length; k++) {
                // The rings were taken from the aromatized clone and their atom indexes are used
                // on this structure, so both must keep the atom order.
                MolBond bond = m.getAtom(ring[k]).getBondTo(m.getAtom(ring[(k + 1) % ring.length]));
                inRing += bond.getType() == MolBond.DOUBLE ? 1 : 0;
            }
            // The integer ring.length / 2 is the full count of ring double bonds. A six-ring with
            // 3 ring double bonds gets the whole parameter, one with 2 gets two thirds; a
            // five-ring divides by 2.
            energy += e.get("aromatic " + ring.length) * inRing / (ring.length / 2);
        }
        return energy;
    }

    /**
     * The decimal logarithm of the ionization factor of a structure at the pH: the product over
     * its sites of 1 + 10^(pH - pKa) for acids and 1 + 10^(pKa - pH) for bases.
     */
    private double ionizationFactor(Molecule t) {
        Ionizer ion = new Ionizer();
        ion.setMolecule(t.cloneMolecule());
        ion.calculatepKa();
        double log = 0;
        if (ion.hasCriticalError()) {
            // A failed pKa calculation gives log 0, a factor of 1, which leaves the weight to the
            // stability alone.
            return 0;
        }
        for (int i = 0; i < t.getAtomCount(); i++) {
            double acid = ion.getpKa(i, Ionizer.ACIDIC), base = ion.getpKa(i, Ionizer.BASIC);
            if (!Double.isNaN(acid)) {
                // An acid with pKa 4 at pH 7 adds log10(1 + 10^3), about 3, so that structure
                // weighs about 1001 times more.
                log += log1p10(pH - acid);
            }
            if (!Double.isNaN(base)) {
                log += log1p10(base - pH);
            }
        }
        return log;
    }

    /** log10(1 + 10^x) without overflow. */
    private static double log1p10(double x) {
        // For x above about 308, 10^x overflows to infinity. The positive branch therefore uses
        // log10(1 + 10^x) = x + log10(1 + 10^-x), so x = 400 gives 400. For very negative x, 10^x
        // underflows to 0 and the result is 0.
        return x > 0 ? x + Math.log10(1 + Math.pow(10, -x)) : Math.log10(1 + Math.pow(10, x));
    }

    /**
     * Generates the tautomers and calculates their distribution (percent), sorted by it, the
     * largest (the major tautomer) first; with {@link #setTakeDominantTautomers(boolean)} only
     * the dominant ones (1 percent or more, at least the major one) are kept.
     */
    public void calcDominantTautomerDistribution() {
        boolean resonant = resonantCalc;
        // Forces tautomer mode for the generation, then restores the caller's setting.
        resonantCalc = false;
        createDACouples();
        resonantCalc = resonant;
        // With dominant tautomers the generation has already sorted and set the distribution, so
        // sorting again is skipped.
        if (!criticalError && distribution == null) {
            sortByDistribution();
        }
    }

    /**
     * Returns the share of a tautomer in percent after
     * {@link #calcDominantTautomerDistribution()} (or a generation of the dominant tautomers),
     * NaN before.
     * @param t the index of the tautomer
     */
    public double getTauDistribution(int t) {
        // Also NaN for an index past the kept tautomers.
        return distribution == null || t >= distribution.length ? Double.NaN : distribution[t];
    }

    /**
     * Sets whether only the dominant tautomers are generated (see
     * {@link #calcDominantTautomerDistribution()}).
     */
    public void setTakeDominantTautomers(boolean b) {
        takeDominantTautomers = b;
    }

    /**
     * Sets the pH the tautomer distribution is calculated at; NaN for the neutral tautomers
     * without ionization.
     */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /**
     * Sets the largest number of bonds between the atom that gives a hydrogen and the one that
     * takes it (2 allows 1,3 shifts, 4 also 1,5 shifts; default 4).
     */
    public void setTautomerPathLengthCriteria(int l) {
        pathLength = l;
    }

    /**
     * Sets whether tautomers in which an aromatic atom of the input is no longer aromatic are
     * left out (default true).
     */
    public void protectAromaticity(boolean b) {
        protectAromaticity = b;
    }

    /**
     * Sets whether charged atoms keep their hydrogens (default true).
     */
    public void protectCharge(boolean b) {
        protectCharge = b;
    }

    /**
     * Sets whether tautomers with an anti-aromatic ring (a conjugated ring of 4n pi electrons)
     * are left out (default true).
     */
    public void excludeAntiAroma(boolean b) {
        excludeAntiAroma = b;
    }

    /**
     * Sets whether double bonds with a cis or trans arrangement in the input keep it (default
     * false).
     */
    public void setProtectDoubleBondStereo(boolean b) {
        protectDoubleBondStereo = b;
    }

    /**
     * Sets whether atoms with a stereo label (parity) keep their hydrogens (default false).
     */
    public void setProtectLabeledTetrahedralStereoCenters(boolean b) {
        protectLabeledTetrahedralStereo = b;
    }

    /**
     * Sets whether the carbonyl groups of esters take part in no hydrogen shift (default true).
     */
    public void setProtectEsterGroups(boolean b) {
        protectEsterGroups = b;
    }

    /**
     * Sets whether the carbonyl groups of amides take part in no hydrogen shift (default false).
     */
    public void setProtectAmideGroups(boolean b) {
        protectAmideGroups = b;
    }

    /**
     * Sets whether the oxygens of sulfur acid groups take part in no hydrogen shift (default
     * false).
     */
    public void setProtectSulfurAcidGroups(boolean b) {
        protectSulfurAcidGroups = b;
    }

    /**
     * Sets whether the tautomers are generated for the canonical tautomer: neighbouring opposite
     * charges of the input are closed first, and the donors and acceptors are found as for it.
     */
    public void setCanTaur(boolean b) {
        canTaur = b;
    }

    /**
     * Sets whether charged groups without an oppositely charged neighbour are neutralized (by a
     * hydrogen) before the tautomers are generated.
     */
    public void setPartialNeutralization(boolean b) {
        partialNeutralization = b;
    }

    /**
     * Sets whether the canonical and standard tautomers are written into the input molecule
     * object instead of a new one.
     */
    public void setParentOfCanonicalStructureConserved(boolean b) {
        parentConserved = b;
    }

    /**
     * Sets whether the tautomers get back, as explicit atoms, the hydrogens of the atoms that had
     * explicit hydrogens in the input; a generation sets it when the input has such hydrogens.
     */
    public void protectExplicitHydrogens(boolean b) {
        protectExpH = b;
    }

    /**
     * Returns whether the tautomers get back the explicit hydrogens of the input.
     */
    public boolean getExplicitHFlag() {
        return protectExpH;
    }

    /**
     * Returns the number of atoms of the tautomers (the input without its plain explicit
     * hydrogens).
     */
    public int getImplicitizedAtomCount() {
        return implicitizedAtomCount;
    }

    /**
     * Returns the number of radical electrons of a tautomer.
     * @param t the index of the tautomer
     */
    public int getRadCount(int t) {
        Molecule m = structures.get(t);
        int r = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            r += m.getAtom(i).getRadicalCount();
        }
        return r;
    }

    /**
     * Returns the input as the tautomers start from it: Kekule bonds, neutralized and with closed
     * neighbouring opposite charges as set.
     */
    public Molecule getNeutraloMol() {
        return neutralMol == null ? null : neutralMol.cloneMolecule();
    }

    /**
     * Turns into explicit atoms the hydrogens of a tautomer on the atoms that had explicit
     * hydrogens in the input.
     * @param m the tautomer (atoms in the order of the tautomers)
     * @param t its index in the tautomers, -1 for the last one; all tautomers have the same atoms
     *        in the same order, so the same atoms get their hydrogens
     */
    public void setExplicitHydrogens(Molecule m, int t) {
        // t only bounds the call, and -1 passes. Every tautomer has the same atom indexes.
        if (t >= structures.size() || explicitHAtoms.length == 0) {
            return;
        }
        Set<MolAtom> keep = new HashSet<MolAtom>();
        for (int i : explicitHAtoms) {
            keep.add(m.getAtom(i));
        }
        List<MolAtom> others = new ArrayList<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (!keep.contains(m.getAtom(i))) {
                others.add(m.getAtom(i));
            }
        }
        // All hydrogens are made explicit, then those of the other atoms are made implicit again,
        // so only the remembered atoms show theirs.
        m.addExplicitHydrogens();
        m.implicitizeHydrogens(0, others.toArray(new MolAtom[0]));
    }

    /**
     * Returns the canonical tautomer: the tautomer with the best score of {@link CanonicTautomer}
     * (aromaticity, functional groups, charge delocalization), the same for every tautomer of a
     * structure.
     */
    public Molecule createCanonicTautomer() {
        return canonicTautomer(false);
    }

    /**
     * Returns the standard tautomer: the best scoring of the dominant tautomers (see
     * {@link #createCanonicTautomer()}).
     */
    public Molecule createStandardTautomer() {
        return canonicTautomer(true);
    }

    private Molecule canonicTautomer(boolean dominant) {
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(mol);
        ct.setCanonicType(dominant);
        ct.setParentOfCanonicalStructureConserved(parentConserved);
        ct.setPartialNeutralization(partialNeutralization);
        ct.setTautomerPathLengthCriteria(pathLength);
        ct.setWigglyBondVisibility(wigglyBondVisibility);
        ct.protectAmideGoups(protectAmideGroups);
        ct.protectSulfurAcidGroups(protectSulfurAcidGroups);
        ct.protectAromaticAtomCount(protectAromaticity);
        ct.protectAntiAromaticAtomCount(excludeAntiAroma);
        ct.excludeChargedAtoms(protectCharge);
        ct.protectCT(protectDoubleBondStereo);
        ct.excludeStrictChiralCenter(protectLabeledTetrahedralStereo);
        ct.excludeChiralCenter(protectTetrahedralStereo);
        ct.calcCanonicalTautomer();
        // The flag of the canonical calculation replaces that of the last generation.
        criticalError = ct.getCriticalErrorFlag();
        return ct.getCanonicalTautomer();
    }

    /**
     * Returns the generic tautomer, the same for every tautomer of a structure: the bonds that
     * differ between the tautomers become single or double bonds, their atoms keep the hydrogens
     * they have in every tautomer, and each region of such atoms gets a data S-group "BEC" with
     * the number of its mobile hydrogens (followed by "e" and the number of deuterium and tritium
     * atoms among them if there are such).
     */
    public Molecule createGenericTautomer() {
        boolean take = takeDominantTautomers, symmetry = symmetryFiltering, resonant = resonantCalc;
        // Every tautomer is needed here. There is no dominant trimming and no symmetry filtering,
        // because symmetric twins differ atom by atom and each marks its own changed atoms.
        takeDominantTautomers = false;
        symmetryFiltering = false;
        resonantCalc = false;
        createDACouples();
        takeDominantTautomers = take;
        symmetryFiltering = symmetry;
        resonantCalc = resonant;
        if (criticalError) {
            // On error the input comes back unchanged, without BEC groups.
            return mol.cloneMolecule();
        }
        Molecule g = structures.get(0).cloneMolecule();
        int n = g.getAtomCount();
        boolean[] changed = new boolean[n];
        int[] minH = new int[n];
        for (int i = 0; i < n; i++) {
            minH[i] = g.getAtom(i).getImplicitHcount();
        }
        boolean[] changedBond = new boolean[g.getBondCount()];
        for (Molecule t : structures) {
            for (int i = 0; i < n; i++) {
                int h = t.getAtom(i).getImplicitHcount();
                // An atom is changed if its hydrogen count or any of its bonds differs in some
                // tautomer.
                changed[i] |= h != g.getAtom(i).getImplicitHcount();
                minH[i] = Math.min(minH[i], h);
            }
            for (int b = 0; b < changedBond.length; b++) {
                if (t.getBond(b).getType() != g.getBond(b).getType()) {
                    changedBond[b] = true;
                    changed[g.indexOf(g.getBond(b).getAtom1())] = true;
                    changed[g.indexOf(g.getBond(b).getAtom2())] = true;
                }
            }
        }
        // These are the counts of the first tautomer, kept before they are lowered to minH.
        int[] hBefore = new int[n];
        for (int i = 0; i < n; i++) {
            hBefore[i] = g.getAtom(i).getImplicitHcount();
        }
        for (int b = 0; b < changedBond.length; b++) {
            if (changedBond[b]) {
                g.getBond(b).setFlags(MolBond.SINGLE_OR_DOUBLE, MolBond.TYPE_MASK);
            }
        }
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (changed[i]) {
                // Changed atoms keep only the hydrogens they have in every tautomer.
                g.getAtom(i).setImplicitHcount(minH[i]);
            }
        }
        for (int i = 0; i < n; i++) {
            if (!changed[i] || done[i]) {
                continue;
            }
            DataSgroup region = new DataSgroup(g);
            region.setFieldName("BEC");
            int mobileH = 0, isotopes = 0;
            List<Integer> queue = new ArrayList<Integer>();
            queue.add(i);
            done[i] = true;
            // Breadth first over bonded changed atoms, so each connected region gets one group.
            for (int q = 0; q < queue.size(); q++) {
                MolAtom a = g.getAtom(queue.get(q));
                region.add(a);
                // Mobile hydrogens are the first tautomer's count minus the fixed minimum. If the
                // first tautomer has the H on O (1, minimum 0) and N has 0, the region gets 1.
                mobileH += hBefore[queue.get(q)] - minH[queue.get(q)];
                isotopes += a.getImplicitDeuterium() + a.getImplicitTritium();
                for (int b = 0; b < a.getBondCount(); b++) {
                    int l = g.indexOf(a.getLigand(b));
                    if (changed[l] && !done[l]) {
                        done[l] = true;
                        queue.add(l);
                    }
                }
            }
            // The data reads like "2", or "2e1" when the region's atoms carry one implicit
            // deuterium or tritium.
            region.setData(mobileH + (isotopes > 0 ? "e" + isotopes : ""));
            g.addSgroup(region, false);
        }
        return g;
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
        Molecule m = structures.get(t).cloneMolecule();
        // Only tautomers get explicit hydrogens back; contributors keep their implicit ones.
        if (!resonantCalc && protectExpH) {
            setExplicitHydrogens(m, t);
        }
        return m;
    }

    /**
     * Returns the index in the contributors of each atom of the input and then of each of its
     * implicit hydrogens; the contributors keep the atom order and the hydrogens, so it is the
     * identity.
     */
    public int[] getAtomIndexMap() {
        // The length is the atoms of the input plus its implicit hydrogens.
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
        // Also reports an error flagged by the charge calculation inside the hydrogen bond
        // analysis.
        return criticalError || (HBDA != null && HBDA.charge != null && HBDA.charge.criticalError);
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
        // In Java -3 % 2 is -1, so testing != 0 rather than == 1 also works for negative numbers.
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
        // Cached until the next generation or sort.
        if (fixedAtoms == null) {
            Molecule first = structures.get(0);
            List<Integer> fixed = new ArrayList<Integer>();
            for (int i = 0; i < first.getAtomCount(); i++) {
                boolean same = true;
                for (Molecule m : structures) {
                    MolAtom a = m.getAtom(i), f = first.getAtom(i);
                    same &= a.getCharge() == f.getCharge();
                    for (int b = 0; b < a.getBondCount() && same; b++) {
                        // Each bond is compared with the bond of the same index in the first
                        // structure, since every structure has the same bonds in the same order.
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
