package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * Aromaticity perception (Hueckel 4n+2 rule on the SSSR rings and on pairs of
 * fused rings) and Kekule structure assignment for {@link MoleculeGraph}.
 */
final class Aromaticity {
    private Aromaticity() {
    }

    /**
     * Finds the bonds of aromatic rings.
     * @param g the graph
     * @param fused whether to test pairs of fused rings too
     * @return a flag for each bond index
     */
    static boolean[] findAromaticBonds(MoleculeGraph g, boolean fused) {
        int[][] rings = g.getSSSR();
        int[][] rbonds = g.getSSSRBonds();
        boolean[] arom = new boolean[g.getBondCount()];
        int n = g.getAtomCount();
        // A double bond counts as in-ring when it lies on any SSSR ring; all others are exocyclic
        // for piElectrons.
        boolean[] ringBondMask = new boolean[g.getBondCount()];
        for (int[] rb : rbonds) {
            for (int b : rb) {
                ringBondMask[b] = true;
            }
        }
        int[] pi = new int[n];
        for (int i = 0; i < n; ++i) {
            pi[i] = piElectrons(g, i, ringBondMask);
        }
        for (int r = 0; r < rings.length; ++r) {
            if (isAromatic(rings[r], pi)) {
                mark(rbonds[r], arom);
            }
        }
        // Tests the perimeter of two rings sharing one bond, so rings that fail alone can pass
        // together: azulene's five- and seven-ring carbons give 5 and 7, the ten atoms of the pair
        // 10. Both rings' bonds, the shared one included, are then marked.
        if (fused) {
            for (int r = 0; r < rings.length; ++r) {
                for (int s = r + 1; s < rings.length; ++s) {
                    int[] u = union(rings[r], rings[s], rbonds[r], rbonds[s]);
                    if (u != null && isAromatic(u, pi)) {
                        mark(rbonds[r], arom);
                        mark(rbonds[s], arom);
                    }
                }
            }
        }
        return arom;
    }

    private static void mark(int[] bonds, boolean[] arom) {
        for (int b : bonds) {
            arom[b] = true;
        }
    }

    private static boolean isAromatic(int[] ring, int[] pi) {
        int s = 0;
        for (int a : ring) {
            if (pi[a] < 0) {
                return false;
            }
            s += pi[a];
        }
        // Hueckel test: benzene gives 6 x 1 = 6 and pyrrole 4 x 1 + 2 = 6, remainder 2;
        // cyclobutadiene's 4 gives 0. A sum of 2, as in three-membered rings, passes too.
        return s % 4 == 2;
    }

    /** Atoms of two rings sharing exactly one bond, the shared atoms once. */
    private static int[] union(int[] r1, int[] r2, int[] b1, int[] b2) {
        int shared = 0;
        for (int x : b1) {
            for (int y : b2) {
                if (x == y) {
                    ++shared;
                }
            }
        }
        // Spiro pairs (no shared bond) and pairs sharing several bonds are not tested.
        if (shared != 1) {
            return null;
        }
        List<Integer> l = new ArrayList<Integer>();
        for (int a : r1) {
            l.add(a);
        }
        for (int a : r2) {
            // Shared atoms come once: 6 + 6 - 2 = 10 atoms for naphthalene.
            if (!l.contains(a)) {
                l.add(a);
            }
        }
        int[] u = new int[l.size()];
        for (int i = 0; i < u.length; ++i) {
            u[i] = l.get(i);
        }
        return u;
    }

    /**
     * Gets the pi electrons an atom gives to a ring: 1 for an atom with a
     * double (or aromatic) bond in a ring, 0 for one with an exocyclic double
     * bond or an empty p orbital, 2 for a lone pair donor; -1 if the atom
     * cannot be part of an aromatic ring.
     */
    private static int piElectrons(MoleculeGraph g, int i, boolean[] ringBond) {
        MolAtom a = g.getAtom(i);
        int z = a.getAtno();
        int chg = a.getCharge();
        if (!(z == 5 || z == 6 || z == 7 || z == 8 || z == 15 || z == 16 || z == 33 || z == 34)) {
            return -1;
        }
        int ringDouble = 0, exoDouble = 0, aromatic = 0, conn = 0;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            int bi = g.indexOf(b);
            if (bi < 0) {
                continue;
            }
            ++conn;
            int t = b.getType();
            if (t == 2) {
                if (ringBond[bi]) {
                    ++ringDouble;
                } else {
                    ++exoDouble;
                }
            } else if (t == MolBond.AROMATIC) {
                ++aromatic;
            } else if (t == 3) {
                return -1;
            }
        }
        // Implicit hydrogens count here, so a pyrrole type N-H reaches three.
        int total = conn + a.getImplicitHcount();
        if (ringDouble > 1) {
            return -1;
        }
        if (ringDouble == 1) {
            return 1;
        }
        if (exoDouble > 0) {
            // Only carbon, cationic nitrogen and sulfur keep an exocyclic double bond with 0; any
            // other atom is excluded.
            return z == 6 || (z == 7 && chg > 0) || z == 16 ? 0 : -1;
        }
        if (aromatic > 0) {
            // Bonds already aromatic: neutral N or P with three connections gives a lone pair, 2;
            // O, S and Se give 1 only as cations with fewer than three connections.
            if ((z == 7 || z == 15) && total >= 3 && chg == 0) {
                return 2;
            }
            if (z == 8 || z == 16 || z == 34) {
                return total < 3 && chg > 0 ? 1 : 2;
            }
            if (z == 6 && chg != 0) {
                return chg < 0 ? 2 : 0;
            }
            if (z == 5) {
                return chg < 0 ? 1 : 0;
            }
            return 1;
        }
        // no double bond: lone pair donors and carbanions give 2, cations and boron 0
        if (z == 6) {
            // A neutral carbon without a double bond breaks the ring's conjugation.
            return chg < 0 ? 2 : chg > 0 ? 0 : -1;
        }
        if (z == 5) {
            return 0;
        }
        if (total > 3) {
            return -1;
        }
        if ((z == 7 || z == 15 || z == 33) && chg > 0) {
            return -1;
        }
        return 2;
    }

    /**
     * Replaces the aromatic bonds with alternating single and double bonds.
     * @param g the graph
     * @return true if every atom needing a double bond got one
     */
    static boolean kekulize(MoleculeGraph g) {
        int n = g.getAtomCount();
        List<Integer> abonds = new ArrayList<Integer>();
        for (int k = 0; k < g.getBondCount(); ++k) {
            if (g.getBond(k).getType() == MolBond.AROMATIC) {
                abonds.add(k);
            }
        }
        if (abonds.isEmpty()) {
            return true;
        }
        boolean[] needs = new boolean[n];
        for (int k : abonds) {
            MolBond b = g.getBond(k);
            for (MolAtom a : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                int i = g.indexOf(a);
                if (i >= 0) {
                    needs[i] = needsDouble(g, a);
                }
            }
        }
        int[] match = new int[n];
        java.util.Arrays.fill(match, -1);
        // Tries a perfect matching first: every atom needing a double bond gets one aromatic
        // partner that needs one too.
        boolean ok = matchFrom(g, 0, needs, match, abonds);
        if (!ok) {
            // no perfect matching: pair greedily what can be paired
            for (int i = 0; i < n; ++i) {
                if (!needs[i] || match[i] >= 0) {
                    continue;
                }
                for (int nb : g.getCtab()[i]) {
                    int b = g.getBondTable().getBondIndex(i, nb);
                    if (needs[nb] && match[nb] < 0 && g.getBond(b).getType() == MolBond.AROMATIC) {
                        match[i] = nb;
                        match[nb] = i;
                        break;
                    }
                }
            }
        }
        // All aromatic bonds become single first, so unmatched atoms are left with single bonds
        // only.
        for (int k : abonds) {
            g.getBond(k).setFlags(1, MolBond.TYPE_MASK);
        }
        for (int i = 0; i < n; ++i) {
            // match is symmetric; match[i] > i writes each pair once.
            if (match[i] > i) {
                g.getBond(g.getBondTable().getBondIndex(i, match[i])).setFlags(2, MolBond.TYPE_MASK);
            }
        }
        return ok;
    }

    private static boolean needsDouble(MoleculeGraph g, MolAtom a) {
        int z = a.getAtno();
        int chg = a.getCharge();
        int arom = 0, other = 0;
        boolean dbl = false;
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond b = a.getBond(k);
            if (b.getType() == MolBond.AROMATIC) {
                ++arom;
            } else if (b.getType() >= MolBond.SINGLE && b.getType() <= MolBond.TRIPLE) {
                other += b.getType();
                dbl |= b.getType() == MolBond.DOUBLE;
            }
        }
        // Implicit hydrogens count only when fixed, so an unfixed count never stops an atom from
        // wanting a double bond.
        int h = a.isImplicitHFixed() ? a.getImplicitHcount() : 0;
        int val;
        if (z == 6) {
            val = chg == 0 ? 4 : 3;
        } else if (z == 7 || z == 15 || z == 33) {
            // a neutral one with a double bond outside the ring (pyridine N-oxide's N=O) is pentavalent
            val = chg > 0 ? 4 : chg < 0 ? 2 : dbl ? 5 : 3;
        } else if (z == 8 || z == 16 || z == 34) {
            val = chg > 0 ? 3 : 2;
        } else if (z == 5) {
            val = chg < 0 ? 4 : 3;
        } else {
            return false;
        }
        // One free valence means a double bond is wanted: pyridine N, 3 - 2 = 1, does; pyrrole N
        // with a fixed H, 3 - (2 + 1) = 0, does not.
        return val - (arom + other + h) >= 1;
    }

    private static boolean matchFrom(MoleculeGraph g, int start, boolean[] needs, int[] match,
                                     List<Integer> abonds) {
        int n = needs.length;
        int i = start;
        // The lowest open atom must be matched now; its partner is always above it, since every
        // lower atom is matched or needs none.
        while (i < n && (!needs[i] || match[i] >= 0)) {
            ++i;
        }
        if (i == n) {
            return true;
        }
        int[] nbs = g.getCtab()[i];
        for (int nb : nbs) {
            if (!needs[nb] || match[nb] >= 0) {
                continue;
            }
            int b = g.getBondTable().getBondIndex(i, nb);
            if (g.getBond(b).getType() != MolBond.AROMATIC) {
                continue;
            }
            match[i] = nb;
            match[nb] = i;
            if (matchFrom(g, i + 1, needs, match, abonds)) {
                return true;
            }
            match[i] = -1;
            match[nb] = -1;
        }
        return false;
    }
}
