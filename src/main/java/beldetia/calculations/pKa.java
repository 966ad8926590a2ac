package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Micro pKa values of the acidic and basic sites of a molecule. Sites are recognized by their
 * functional group (carboxylic, sulfonic and phosphoric acids, phenols, alcohols, thiols,
 * sulfonamides, imides, aliphatic and aromatic amines, amidines, guanidines, pyridine and
 * imidazole nitrogens); each gets the published pKa of its parent compound (resource
 * {@code pKaBase.txt}), shifted by the inductive increments of electron withdrawing substituents
 * and by the electrostatic effect of the charged atoms of the current structure. The site types
 * are found once, on the structure given first; {@link #setMolecule(Molecule)} then may set a
 * microspecies of it (the same atoms, other charges and hydrogens).
 */
public class pKa extends Charge {

    /** Base pKa values and increments read from the resource. */
    private static Map<String, double[]> sites;
    /**
     * Static defaults used when the resource has no attenuation or electrostatic line. Loading
     * changes them for all instances.
     */
    private static Map<String, Double> increments;
    private static double attenuation = 0.4;
    private static double electrostatic = 7.0;

    /** Acidic type of each atom: [0] type code (0 none, -1 cancelled), [3] alpha amino carboxyl, [5] salt. */
    public int[][] pkaAcidType;
    /** Basic type of each atom: [0] type code (0 none, -1 cancelled, 3 amidine or guanidine). */
    public int[][] pkaBasicType;
    /** Atoms that have an acidic or a basic pKa, in atom order. */
    public int[] pkaActiveAtoms;
    /** Index of each atom in pkaActiveAtoms, or -1. */
    public int[] pkaAtomIndex;
    public int pkaAtomCount;
    public int macropKaCount;
    /** Number of protons an active atom gives or takes (1 here). */
    public int[] aMultiplicity;
    /** Ionization type of each macro pKa, set by the ionizer. */
    public int[] pKaType;
    /** Micro pKa of each atom stored by {@link #storemicropk0(double[], int[])}, NaN elsewhere. */
    public double[] mpk0;
    public boolean protonation = false;
    public boolean deprotonation = false;
    public boolean covalentHydration = false;
    /** Topological distances from the atom of the last {@link #getAtomDistances(int, int)}, -1 beyond. */
    public int[] dist;
    /** Atoms within the distance limit of the last {@link #getAtomDistances(int, int)}. */
    public int[] sphere;
    public int sphereSize;

    private double[] basepKaA;
    private double[] basepKaB;
    private int typeAtoms = -1;
    private boolean tautomerCalc = false;
    private int hBondCount = 0;

    /**
     * Creates the calculation for a molecule.
     * @param mol the molecule
     */
    public pKa(Molecule mol) {
        this.mol = mol;
        loadParameters();
    }

    /**
     * Synchronized, and sites is set last, so a non-null sites means the file was read once and
     * the increments are set.
     */
    private static synchronized void loadParameters() {
        if (sites != null) {
            return;
        }
        Map<String, double[]> s = new HashMap<String, double[]>();
        Map<String, Double> inc = new HashMap<String, Double>();
        InputStream in = pKa.class.getResourceAsStream("pKaBase.txt");
        if (in == null) {
            throw new IllegalStateException("pKaBase.txt is missing");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Fields are split on whitespace. Lines are "site NAME A|B code pKa", "ewd NAME
                // increment", "attenuation v" or "electrostatic v"; any other line, blank ones
                // included, is ignored.
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("site")) {
                    // [0] -1 for an acid and 1 otherwise, [1] the type code, [2] the base pKa.
                    s.put(f[1], new double[] {f[2].equals("A") ? -1 : 1, Integer.parseInt(f[3]),
                            Double.parseDouble(f[4])});
                } else if (f[0].equals("ewd")) {
                    inc.put(f[1], Double.valueOf(f[2]));
                } else if (f[0].equals("attenuation")) {
                    attenuation = Double.parseDouble(f[1]);
                } else if (f[0].equals("electrostatic")) {
                    electrostatic = Double.parseDouble(f[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("pKaBase.txt cannot be read", e);
        }
        increments = inc;
        sites = s;
    }

    /**
     * Calculates the partial charges and, on the first structure, finds the ionizable sites.
     */
    @Override
    public void calcCharges() {
        super.calcCharges();
        // Sites are typed again only when the atom count changes. A microspecies with the same
        // atoms keeps the first typing and its inductive shifts.
        if (!criticalError && typeAtoms != mol.getAtomCount()) {
            findSites();
        }
    }

    /** Sets whether the structures are tautomers of the first one. */
    public void setTautomerCalcFlag(boolean flag) {
        this.tautomerCalc = flag;
    }

    /**
     * The acidic (charge 0/-1) micro pKa of an atom in the current structure.
     * @param atom atom index
     * @return the pKa, or NaN if the atom is no acidic site
     */
    public double getAcidicpKa(int atom) {
        if (pkaAcidType == null) {
            findSites();
        }
        // Atoms beyond the typed count, and types 0 (none) or -1 (cancelled), have no pKa.
        if (atom >= pkaAcidType.length || pkaAcidType[atom][0] <= 0) {
            return Double.NaN;
        }
        // The inductive part was fixed at typing; only the electrostatic part follows the current
        // charges.
        return basepKaA[atom] + electrostaticShift(atom);
    }

    /**
     * The basic (charge +1/0) micro pKa of an atom in the current structure.
     * @param atom atom index
     * @return the pKa, or NaN if the atom is no basic site
     */
    public double getBasicpKa(int atom) {
        if (pkaBasicType == null) {
            findSites();
        }
        if (atom >= pkaBasicType.length || pkaBasicType[atom][0] <= 0) {
            return Double.NaN;
        }
        return basepKaB[atom] + electrostaticShift(atom);
    }

    /** The basic type code of an atom. */
    public int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /**
     * Stores the micro pKa of the ionized atoms.
     * @param microK micro pKa values
     * @param ionizedAtoms their atoms
     */
    public void storemicropk0(double[] microK, int[] ionizedAtoms) {
        // Atoms not listed stay NaN; when the arrays differ in length, the extra entries of the
        // longer one are ignored.
        mpk0 = new double[mol.getAtomCount()];
        java.util.Arrays.fill(mpk0, Double.NaN);
        for (int i = 0; i < ionizedAtoms.length && i < microK.length; i++) {
            mpk0[ionizedAtoms[i]] = microK[i];
        }
    }

    /**
     * Counts the intramolecular hydrogen bonds: a hydrogen on O or N and an O or N acceptor
     * three or four bonds away close a six or seven membered ring (salicylic acid).
     */
    public void setHBondTable() {
        hBondCount = 0;
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if ((a.getAtno() != 7 && a.getAtno() != 8) || hydrogens(i) == 0) {
                continue;
            }
            int[] d = distances(i, 4);
            for (int j = 0; j < n; j++) {
                int z = mol.getAtom(j).getAtno();
                // Distances run over heavy atoms only. The break makes each donor count at most
                // once, however many acceptors it has.
                if (j != i && (z == 7 || z == 8) && (d[j] == 3 || d[j] == 4)) {
                    hBondCount++;
                    break;
                }
            }
        }
    }

    /** The intramolecular hydrogen bond count of the last {@link #setHBondTable()}. */
    public int getlogPHBondCount() {
        return hBondCount;
    }

    /**
     * A weighted sum of the atomic numbers around an atom, which tells apart sites of equal pKa.
     * @param atom the atom
     * @param radius bonds around it
     * @param weight factor of each further bond
     */
    public double setAtomSphere(int atom, int radius, double weight) {
        int[] d = distances(atom, radius);
        double sum = 0;
        for (int i = 0; i < d.length; i++) {
            if (d[i] >= 0) {
                // Hydrogens weigh one bond further out. For example, weight 0.5 and a carbon with
                // one H at distance 2 give 6·0.25 + 0.125 = 1.625. The atom itself adds its atomic
                // number and its H times weight.
                sum += mol.getAtom(i).getAtno() * Math.pow(weight, d[i]) + hydrogens(i) * Math.pow(weight, d[i] + 1);
            }
        }
        return sum;
    }

    /**
     * Fills {@link #dist} and {@link #sphere} with the atoms within a distance of an atom.
     */
    public void getAtomDistances(int atom, int maxDist) {
        dist = distances(atom, maxDist);
        sphere = new int[dist.length];
        sphereSize = 0;
        // Ordered by distance, then by atom index; the atom itself (distance 0) is left out.
        for (int d = 1; d <= maxDist; d++) {
            for (int i = 0; i < dist.length; i++) {
                if (dist[i] == d) {
                    sphere[sphereSize++] = i;
                }
            }
        }
    }

    /** True if the atom has an aromatic neighbour. */
    public boolean isAraNBexist(int atom) {
        for (int nb : mol.getCtab()[atom]) {
            if (isArA(nb)) {
                return true;
            }
        }
        return false;
    }

    /** True if a non-aromatic atom has an aromatic neighbour. */
    public boolean isAraNB(int atom) {
        return !isArA(atom) && isAraNBexist(atom);
    }

    /** True if the atom has a double bond. */
    public boolean isDBonded(int atom) {
        MolAtom a = mol.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 2) {
                return true;
            }
        }
        return false;
    }

    /** True for a nitrogen with four carbon or hetero neighbours. */
    public boolean isQuaternerAmine(int atom) {
        MolAtom a = mol.getAtom(atom);
        // Only heavy neighbours count, so a protonated amine with three carbons is not quaternary.
        return a.getAtno() == 7 && heavyNeighbours(atom) == 4 && !isDBonded(atom);
    }

    /** Number of electron withdrawing groups (carbonyl, cyano, nitro, sulfonyl, halogen) on the neighbours. */
    public double getNbEWDCount(int atom) {
        int count = 0;
        for (int nb : mol.getCtab()[atom]) {
            // Aromatic carbons and single-bonded neutral oxygens are not counted.
            if (ewdType(nb) != null && !ewdType(nb).equals("AROMATIC") && !ewdType(nb).equals("OXYGEN")) {
                count++;
            }
        }
        return count;
    }

    /** True if the atom is in the given non-aromatic ring. */
    public boolean isTheSameRing(int ringIdx, int atom) {
        return contains(nonAring[ringIdx], atom);
    }

    /** True if the atom is in the given aromatic ring. */
    public boolean isTheSameAraRing(int ringIdx, int atom) {
        return contains(aAtoms[ringIdx], atom);
    }

    /** Number of aromatic atoms in a ring. */
    public int getACount(int ringIdx) {
        int count = 0;
        for (int a : nonAring[ringIdx]) {
            if (isArA(a)) {
                count++;
            }
        }
        return count;
    }

    /** True for a halogen on an aromatic atom. */
    public boolean isArAConnectHalogen(int atom) {
        return isHalogen(mol.getAtom(atom).getAtno()) && isAraNBexist(atom);
    }

    /** True for an aromatic atom of two or more aromatic rings. */
    public boolean isCrossArA(int atom) {
        int count = 0;
        for (int r = 0; r < aRingNumber; r++) {
            if (contains(aAtoms[r], atom)) {
                count++;
            }
        }
        return count > 1;
    }

    /** True for an aromatic nitrogen with a hydrogen or three neighbours (pyrrole nitrogen). */
    public boolean isPyrroleLike(int atom) {
        return mol.getAtom(atom).getAtno() == 7 && isArA(atom)
                && (hydrogens(atom) > 0 || heavyNeighbours(atom) == 3);
    }

    /** True if a ring atom has a double bond to an atom outside the ring. */
    public boolean isRingEten(int atom, int ringIdx) {
        if (ringIdx < 0 || !contains(nonAring[ringIdx], atom)) {
            return false;
        }
        MolAtom a = mol.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getType() == 2 && !contains(nonAring[ringIdx], mol.indexOf(b.getOtherAtom(a)))) {
                return true;
            }
        }
        return false;
    }

    /** True if the atom is bonded to one of the given ring atoms (a second branch closes on it). */
    public boolean isRingHidrance(int atom, int[] ringAtoms) {
        for (int nb : mol.getCtab()[atom]) {
            if (contains(ringAtoms, nb)) {
                return true;
            }
        }
        return false;
    }

    /** True for a carbon with three methyl groups. */
    public boolean isTertButylGroup(int atom) {
        if (mol.getAtom(atom).getAtno() != 6) {
            return false;
        }
        int methyl = 0;
        for (int nb : mol.getCtab()[atom]) {
            if (mol.getAtom(nb).getAtno() == 6 && heavyNeighbours(nb) == 1) {
                methyl++;
            }
        }
        return methyl == 3;
    }

    // ------------------------------------------------------------------ site recognition

    private void findSites() {
        int n = mol.getAtomCount();
        // Rebuilds the ring and charge data of Charge when it belongs to another atom count or is
        // missing.
        if (MOLATOMS != n || isInRing == null) {
            super.calcCharges();
        }
        // Recording the count keeps calcCharges from typing microspecies again.
        typeAtoms = n;
        pkaAcidType = new int[n][6];
        pkaBasicType = new int[n][3];
        basepKaA = new double[n];
        basepKaB = new double[n];
        pkaAtomIndex = new int[n];
        int[] active = new int[n];
        pkaAtomCount = 0;
        // An atom can be both acidic and basic; it is still listed once among the active atoms.
        for (int i = 0; i < n; i++) {
            pkaAtomIndex[i] = -1;
            String acid = acidSite(i);
            String base = baseSite(i);
            if (acid != null) {
                double[] p = sites.get(acid);
                pkaAcidType[i][0] = (int) p[1];
                basepKaA[i] = p[2] + inductiveShift(i);
                if (acid.startsWith("CARBOXYL")) {
                    pkaAcidType[i][3] = alphaAmino(i) ? 1 : 0;
                }
            }
            if (base != null) {
                double[] p = sites.get(base);
                pkaBasicType[i][0] = (int) p[1];
                basepKaB[i] = p[2] + inductiveShift(i);
            }
            if (acid != null || base != null) {
                pkaAtomIndex[i] = pkaAtomCount;
                active[pkaAtomCount++] = i;
            }
        }
        // One macro pKa per active atom, each moving one proton.
        pkaActiveAtoms = java.util.Arrays.copyOf(active, pkaAtomCount);
        macropKaCount = pkaAtomCount;
        aMultiplicity = new int[pkaAtomCount];
        java.util.Arrays.fill(aMultiplicity, 1);
        mpk0 = new double[n];
        java.util.Arrays.fill(mpk0, Double.NaN);
    }

    /** The acidic site name of an atom, or null. */
    private String acidSite(int i) {
        MolAtom a = mol.getAtom(i);
        int z = a.getAtno();
        int c = a.getCharge();
        int h = hydrogens(i);
        if (z == 8 || z == 16) {
            // An O or S must carry H when neutral or be an anion, have exactly one heavy neighbour
            // and no double bond.
            if (!((c == 0 && h >= 1) || c == -1) || heavyNeighbours(i) != 1 || isDBonded(i)) {
                return null;
            }
            int x = heavy(i)[0];
            int zx = mol.getAtom(x).getAtno();
            if (zx == 6) {
                // A carbon with a double-bonded hetero atom is a carboxyl for O; the sulfur
                // analogue gets no site.
                if (doubleBondedHetero(x, i) >= 0) {
                    return z == 8 ? (isAraNBexist(x) ? "CARBOXYL_AROMATIC" : "CARBOXYL_ALIPHATIC") : null;
                }
                if (isArA(x)) {
                    return z == 8 ? "PHENOL" : "THIOPHENOL";
                }
                // Enol and ynol type hydroxyls and thiols are not sites.
                if (isDBonded(x) || tripleBonded(x)) {
                    return null;
                }
                return z == 8 ? "ALCOHOL" : "THIOL";
            }
            if (z == 8 && zx == 16 && doubleBondedHetero(x, i) >= 0) {
                return "SULFONIC";
            }
            if (z == 8 && zx == 15 && doubleBondedHetero(x, i) >= 0) {
                return "PHOSPHORIC";
            }
            return null;
        }
        // N acids are NH or anions without double bonds. The first neighbour with two
        // double-bonded O makes a sulfonamide; otherwise two acyl carbons make an imide.
        if (z == 7 && ((c == 0 && h >= 1) || c == -1) && !isDBonded(i)) {
            int acyl = 0;
            for (int nb : heavy(i)) {
                int znb = mol.getAtom(nb).getAtno();
                if (znb == 16 && countDoubleBondedO(nb) == 2) {
                    return "SULFONAMIDE";
                }
                if (znb == 6 && doubleBondedHetero(nb, -1) >= 0 && mol.getAtom(doubleBondedHetero(nb, -1)).getAtno() == 8) {
                    acyl++;
                }
            }
            return acyl == 2 ? "IMIDE" : null;
        }
        return null;
    }

    /** The basic site name of an atom, or null. */
    private String baseSite(int i) {
        MolAtom a = mol.getAtom(i);
        if (a.getAtno() != 7) {
            return null;
        }
        int c = a.getCharge();
        // Leaves out the proton that makes a cation, so NH4+ (4 H) counts 3, like ammonia. A
        // cation without H gets -1 and is rejected.
        int h = hydrogens(i) - (c == 1 ? 1 : 0);
        if (c == 1 && h < 0 || c < 0 || c > 1) {
            return null;
        }
        int[] nbs = heavy(i);
        for (int nb : nbs) {
            int znb = mol.getAtom(nb).getAtno();
            // N on O, on a non-aromatic N, on S or on P is never basic.
            if (znb == 8 || (znb == 7 && !isArA(nb)) || znb == 16 || znb == 15) {
                return null;
            }
            if (c == 1 && mol.getAtom(nb).getCharge() < 0) {
                return null;
            }
        }
        if (isArA(i)) {
            // Aromatic N needs two heavy neighbours and no H; a neutral pyrrole-like N is no base.
            if (nbs.length != 2 || h > 0 || (c == 0 && isPyrroleLike(i))) {
                return null;
            }
            int ring = findSmallestAraRing(i);
            // In a five-membered ring the N is basic only when another ring atom is pyrrole-like.
            if (ring >= 0 && aAtoms[ring].length == 5) {
                for (int r : aAtoms[ring]) {
                    if (r != i && isPyrroleLike(r)) {
                        return "IMIDAZOLE";
                    }
                }
                return null;
            }
            // Six-membered rings give PYRIDINE; other ring sizes, or no ring, give no site.
            return ring >= 0 && aAtoms[ring].length == 6 ? "PYRIDINE" : null;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int x = mol.indexOf(b.getOtherAtom(a));
            if (b.getType() == 3) {
                return null;
            }
            // The first double bond decides: it must go to carbon, and the single-bonded amino N
            // on that carbon make it an amidine (one) or a guanidine (two).
            if (b.getType() == 2) {
                if (mol.getAtom(x).getAtno() != 6) {
                    return null;
                }
                int amino = 0;
                for (int y : heavy(x)) {
                    if (y != i && mol.getAtom(y).getAtno() == 7 && !isDBonded(y)) {
                        amino++;
                    }
                }
                return amino == 0 ? null : amino == 1 ? "AMIDINE" : "GUANIDINE";
            }
        }
        for (int nb : nbs) {
            if (doubleBondedHetero(nb, -1) >= 0 || tripleBonded(nb)) {
                return null; // amide, amidine amino side, cyanamide
            }
        }
        // Four or more heavy neighbours give no basic site.
        if (nbs.length > 3) {
            return null;
        }
        String[] degree = {"PRIMARY", "SECONDARY", "TERTIARY"};
        if (isAraNBexist(i)) {
            // degree is indexed by the neighbour count 1 to 3, and an aromatic neighbour means at
            // least one.
            return "ANILINE_" + degree[nbs.length - 1];
        }
        return nbs.length == 0 ? "AMMONIA" : "AMINE_" + degree[nbs.length - 1];
    }

    /** Sum of the inductive increments of the substituents of a site. */
    private double inductiveShift(int site) {
        // Substituents up to 6 bonds away can shift the site.
        int[] d = distances(site, 6);
        boolean[] own = new boolean[d.length];
        // The site's neighbours and, when a neighbour has a double-bonded hetero atom, that
        // neighbour's N, O and S belong to the site's own group and never shift it.
        for (int x : heavy(site)) {
            own[x] = true;
            if (doubleBondedHetero(x, -1) >= 0 && mol.getAtom(x).getAtno() != 6 || mol.getAtom(x).getAtno() == 6 && doubleBondedHetero(x, -1) >= 0) {
                for (int y : heavy(x)) {
                    int zy = mol.getAtom(y).getAtno();
                    if (zy == 7 || zy == 8 || zy == 16) {
                        own[y] = true;
                    }
                }
            }
        }
        double shift = 0;
        for (int j = 0; j < d.length; j++) {
            // The site, its direct neighbours and unreached atoms (-1) add nothing.
            if (d[j] < 2 || own[j]) {
                continue;
            }
            String t = ewdType(j);
            if (t == null) {
                continue;
            }
            if (t.equals("AROMATIC")) {
                boolean first = true;
                for (int nb : mol.getCtab()[j]) {
                    // a ring nearer to the site, or the ring of the parent compound (benzoic acid)
                    if (d[nb] == d[j] - 1 && isArA(nb) || own[nb]) {
                        first = false;
                    }
                }
                // An aromatic carbon counts only as the first ring atom on the path, and never for
                // an aromatic site.
                if (!first || isArA(site)) {
                    continue;
                }
            }
            // Every name ewdType gives, except in the skipped cases, needs an "ewd" line. The
            // factor is attenuation^(d-3): with 0.4, distance 2 gives 2.5, 3 gives 1 and 4 gives
            // 0.4.
            shift += increments.get(t) * Math.pow(attenuation, d[j] - 3);
        }
        return shift;
    }

    /** The increment name of an electron withdrawing atom, or null. */
    private String ewdType(int j) {
        MolAtom a = mol.getAtom(j);
        int z = a.getAtno();
        // The first match wins, so the order of these tests sets the type.
        if (isHalogen(z)) {
            return "HALOGEN";
        }
        if (z == 6 && tripleBondedN(j)) {
            return "CYANO";
        }
        // Two O that are double-bonded or carry -1 make a nitro N.
        if (z == 7 && countDoubleBondedO(j) + countChargedO(j) == 2) {
            return "NITRO";
        }
        if (z == 6 && doubleBondedHetero(j, -1) >= 0 && mol.getAtom(doubleBondedHetero(j, -1)).getAtno() == 8) {
            return "CARBONYL";
        }
        if (z == 16 && countDoubleBondedO(j) >= 1) {
            return "SULFONYL";
        }
        if (z == 8 && !isDBonded(j) && a.getCharge() == 0) {
            return "OXYGEN";
        }
        if (z == 6 && isArA(j)) {
            return "AROMATIC";
        }
        return null;
    }

    /** Shift of a site by the charged atoms of the current structure (zwitterionic pairs left out). */
    private double electrostaticShift(int site) {
        int[] d = distances(site, mol.getAtomCount());
        double shift = 0;
        for (int j = 0; j < d.length; j++) {
            int q = mol.getAtom(j).getCharge();
            // Skips the site, neutral atoms and atoms not reached; hydrogens are never reached.
            if (j == site || q == 0 || d[j] <= 0) {
                continue;
            }
            boolean paired = false;
            for (int nb : mol.getCtab()[j]) {
                // A charged atom next to an opposite charge is part of an internal salt and is
                // left out.
                if (mol.getAtom(nb).getCharge() * q < 0) {
                    paired = true;
                }
            }
            if (!paired) {
                // A +1 charge two bonds away, with the default 7.0, lowers the pKa by 3.5; a -1
                // charge raises it.
                shift -= electrostatic * q / d[j];
            }
        }
        return shift;
    }

    private boolean alphaAmino(int site) {
        // From the site to its carbon, then to the alpha atoms; an alpha carbon with an N
        // neighbour makes an alpha amino acid.
        int c = heavy(site)[0];
        for (int alpha : heavy(c)) {
            for (int y : heavy(alpha)) {
                if (mol.getAtom(y).getAtno() == 7 && mol.getAtom(alpha).getAtno() == 6) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ graph helpers

    /** Bond distances from an atom over heavy atoms up to a limit; -1 beyond it. */
    private int[] distances(int atom, int maxDist) {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        int[] d = new int[n];
        java.util.Arrays.fill(d, -1);
        int[] queue = new int[n];
        int head = 0, tail = 0;
        d[atom] = 0;
        queue[tail++] = atom;
        while (head < tail) {
            int a = queue[head++];
            // Atoms at the limit are not expanded, so atoms farther away stay -1.
            if (d[a] >= maxDist) {
                continue;
            }
            for (int nb : ctab[a]) {
                // Hydrogens are never entered and keep -1.
                if (d[nb] == -1 && mol.getAtom(nb).getAtno() != 1) {
                    d[nb] = d[a] + 1;
                    queue[tail++] = nb;
                }
            }
        }
        return d;
    }

    private int hydrogens(int atom) {
        // Implicit hydrogens plus explicit hydrogen neighbours.
        int h = mol.getAtom(atom).getImplicitHcount();
        for (int nb : mol.getCtab()[atom]) {
            if (mol.getAtom(nb).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    private int[] heavy(int atom) {
        int[] nbs = mol.getCtab()[atom];
        int count = 0;
        for (int nb : nbs) {
            if (mol.getAtom(nb).getAtno() != 1) {
                count++;
            }
        }
        int[] res = new int[count];
        count = 0;
        for (int nb : nbs) {
            if (mol.getAtom(nb).getAtno() != 1) {
                res[count++] = nb;
            }
        }
        return res;
    }

    private int heavyNeighbours(int atom) {
        return heavy(atom).length;
    }

    /** A hetero atom double bonded to an atom (other than skip), or -1. */
    private int doubleBondedHetero(int atom, int skip) {
        MolAtom a = mol.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            MolAtom o = b.getOtherAtom(a);
            int idx = mol.indexOf(o);
            // Hetero means any atom but carbon; skip -1 excludes no atom.
            if (b.getType() == 2 && idx != skip && o.getAtno() != 6) {
                return idx;
            }
        }
        return -1;
    }

    private int countDoubleBondedO(int atom) {
        MolAtom a = mol.getAtom(atom);
        int count = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getType() == 2 && b.getOtherAtom(a).getAtno() == 8) {
                count++;
            }
        }
        return count;
    }

    private int countChargedO(int atom) {
        int count = 0;
        for (int nb : mol.getCtab()[atom]) {
            if (mol.getAtom(nb).getAtno() == 8 && mol.getAtom(nb).getCharge() == -1) {
                count++;
            }
        }
        return count;
    }

    private boolean tripleBonded(int atom) {
        MolAtom a = mol.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 3) {
                return true;
            }
        }
        return false;
    }

    private boolean tripleBondedN(int atom) {
        MolAtom a = mol.getAtom(atom);
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == 3 && a.getBond(i).getOtherAtom(a).getAtno() == 7) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHalogen(int z) {
        return z == 9 || z == 17 || z == 35 || z == 53;
    }

    private static boolean contains(int[] array, int value) {
        // A missing array counts as empty.
        if (array == null) {
            return false;
        }
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
