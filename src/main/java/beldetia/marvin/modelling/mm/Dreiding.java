package beldetia.marvin.modelling.mm;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The DREIDING force field (S. L. Mayo, B. D. Olafson, W. A. Goddard III, J. Phys. Chem. 94,
 * 1990): atom types by element and hybridization; harmonic bonds with r0 = Ri + Rj - 0.01 and
 * k = 700 kcal/mol/A^2 times the bond order; harmonic angles with K = 100 kcal/mol/rad^2 around
 * the central atom's theta0; torsions 0.5 V (1 - cos(n (phi - phi0))) shared among the torsions
 * of a bond; harmonic inversions (K = 40) at planar centers; Lennard-Jones 12-6 van der Waals
 * between atoms more than two bonds apart.
 */
public class Dreiding extends CXNForceField {

    /** Type labels; the index in this table is the type ID. */
    private static final String[] LABELS = {"H_", "H___A", "H___b", "B_3", "B_2", "C_3", "C_R",
        "C_2", "C_1", "N_3", "N_R", "N_2", "N_1", "O_3", "O_R", "O_2", "O_1", "F_", "Al3", "Si3",
        "P_3", "S_3", "Cl", "Ga3", "Ge3", "As3", "Se3", "Br", "In3", "Sn3", "Sb3", "Te3", "I_"};
    /** Per type: bond radius (A), theta0 (degrees), vdW R0 (A), vdW D0 (kcal/mol). */
    private static final double[][] PARAMS = {
        {0.330, 180.0, 3.195, 0.0152}, {0.330, 180.0, 3.195, 0.0001}, {0.510, 90.0, 3.195, 0.0152},
        {0.880, 109.471, 4.02, 0.095}, {0.790, 120.0, 4.02, 0.095},
        {0.770, 109.471, 3.8983, 0.0951}, {0.700, 120.0, 3.8983, 0.0951},
        {0.670, 120.0, 3.8983, 0.0951}, {0.602, 180.0, 3.8983, 0.0951},
        {0.702, 106.7, 3.6621, 0.0774}, {0.650, 120.0, 3.6621, 0.0774},
        {0.615, 120.0, 3.6621, 0.0774}, {0.556, 180.0, 3.6621, 0.0774},
        {0.660, 104.51, 3.4046, 0.0957}, {0.660, 120.0, 3.4046, 0.0957},
        {0.560, 120.0, 3.4046, 0.0957}, {0.528, 180.0, 3.4046, 0.0957},
        {0.611, 180.0, 3.4720, 0.0725}, {1.047, 109.471, 4.39, 0.31}, {0.937, 109.471, 4.27, 0.31},
        {0.890, 93.3, 4.15, 0.32}, {1.040, 92.1, 4.03, 0.344}, {0.997, 180.0, 3.9503, 0.2833},
        {1.210, 109.471, 4.39, 0.40}, {1.210, 109.471, 4.27, 0.40}, {1.210, 92.1, 4.15, 0.41},
        {1.210, 90.6, 4.03, 0.43}, {1.167, 180.0, 3.95, 0.37}, {1.390, 109.471, 4.59, 0.55},
        {1.373, 109.471, 4.47, 0.55}, {1.432, 91.6, 4.35, 0.55}, {1.280, 90.3, 4.23, 0.57},
        {1.360, 180.0, 4.15, 0.51}};

    /**
     * types[i] is the type ID of atom i; it is null until calculateAtomTypes runs.
     */
    private int[] types;

    /** Angle term bits: 1 harmonic in the angle, 2 harmonic in its cosine, 4 1 - cos form,
     *  8 linear centers by 1 + cos. */
    private int angleTreatment = 1;
    /**
     * Both intervals default to 0, which means no flat region around theta0.
     */
    private double angleUpper = 0;
    private double angleLower = 0;
    private boolean correctedInversion = false;

    public Dreiding() {
        this(null);
    }

    public Dreiding(MMDiagnosticObserver observer) {
        super(observer);
    }

    /**
     * Sets the form of the angle bending terms: bit 1 harmonic in the angle,
     * E = K/2 (theta - theta0)^2; bit 2 harmonic in the cosine (the DREIDING form),
     * E = K/(2 sin^2 theta0) (cos theta - cos theta0)^2; bit 4 E = K (1 - cos(theta - theta0)),
     * which has the same curvature at theta0 but levels off far from it; bit 8 makes the angles of
     * linear centers (theta0 = 180 degrees) E = K (1 + cos theta). With none of bits 1, 2, 4 the
     * harmonic form is used. Takes effect at {@link #init(Molecule)}.
     */
    public void setAngleTreatment(int bits) {
        angleTreatment = bits;
    }

    /**
     * Sets how far (radians) an angle may be above its reference without energy; beyond that
     * the angle term counts from the edge of this interval.
     */
    public void setAngleScaleUpperInterval(double radians) {
        // A negative interval is taken as 0.
        angleUpper = Math.max(0, radians);
    }

    /**
     * Sets how far (radians) an angle may be below its reference without energy.
     */
    public void setAngleScaleLowerInterval(double radians) {
        angleLower = Math.max(0, radians);
    }

    /**
     * Chooses the inversion term: false the harmonic E = K/2 chi^2 of the out-of-plane angle chi,
     * true the full form E = K (1 - cos chi), which stays bounded for large distortions.
     */
    public void setUseCorrectedInversionForm(boolean full) {
        correctedInversion = full;
    }

    /** @return the label of the type ID, e.g. "C_3" for 5 */
    public static String getDreidingAtomTypeLabel(int id) {
        return LABELS[id];
    }

    /** @return the DREIDING type ID of the atom */
    public int getDreidingAtomTypeID(int atom) {
        return types[atom];
    }

    @Override
    public void calculateAtomTypes(Molecule m) {
        super.calculateAtomTypes(m);
        types = new int[mol.getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeOf(mol.getAtom(i));
        }
    }

    /** Hybridization from the bonds: 1 for a triple bond or two double bonds, 2, R or 3. */
    private static int typeOf(MolAtom a) {
        int doubles = 0;
        int triples = 0;
        boolean aromatic = false;
        boolean nextToPi = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            if (b.getType() == 2) {
                doubles++;
            } else if (b.getType() == 3) {
                triples++;
            } else if (b.getType() == 4) {
                aromatic = true;
            }
            MolAtom o = b.getOtherAtom(a);
            for (int m = 0; m < o.getBondCount(); m++) {
                int t = o.getBond(m).getType();
                // Counts double or aromatic bonds of the neighbour other than the bond back to
                // this atom, e.g. the C=O seen from an amide nitrogen.
                nextToPi |= o.getBond(m) != b && (t == 2 || t == 4);
            }
        }
        // Codes: 1 for a triple bond or two doubles (this wins over aromatic), 0 for aromatic, 2
        // for one double bond, 3 otherwise.
        int hyb = triples > 0 || doubles > 1 ? 1 : aromatic ? 0 : doubles == 1 ? 2 : 3;
        switch (a.getAtno()) {
            case 1:
                MolAtom h = a.getBondCount() == 1 ? a.getBond(0).getOtherAtom(a) : null;
                return h != null && (h.getAtno() == 7 || h.getAtno() == 8) ? 1 : 0;
            case 5:
                return hyb == 3 ? 3 : 4;
            case 6:
                return hyb == 3 ? 5 : hyb == 0 ? 6 : hyb == 2 ? 7 : 8;
            case 7:
                // an amine or amide nitrogen next to a pi system is planar (resonant)
                return hyb == 3 ? (nextToPi ? 10 : 9) : hyb == 0 ? 10 : hyb == 2 ? 11 : 12;
            case 8:
                return hyb == 3 ? 13 : hyb == 0 ? 14 : hyb == 2 ? 15 : 16;
            case 9:
                return 17;
            case 13:
                return 18;
            case 14:
                return 19;
            case 15:
                return 20;
            case 16:
                return 21;
            case 17:
                return 22;
            case 31:
                return 23;
            case 32:
                return 24;
            case 33:
                return 25;
            case 34:
                return 26;
            case 35:
                return 27;
            case 49:
                return 28;
            case 50:
                return 29;
            case 51:
                return 30;
            case 52:
                return 31;
            case 53:
                return 32;
            // Elements not listed are typed as C_3.
            default:
                return 5;
        }
    }

    /**
     * @return the number of lone pairs of an oxygen or nitrogen atom that stand out of its pi
     *         system (where a hydrogen bond acceptor point can be added): the lone pairs from its
     *         valence electrons, bonds (aromatic as 1.5) and charge, less one at a resonant atom
     *         whose pi system takes one; 0 for other elements
     */
    public int addableLonePairCountOnOxNi(int atom) {
        MolAtom a = mol.getAtom(atom);
        int z = a.getAtno();
        if (z != 7 && z != 8) {
            return 0;
        }
        // Each implicit hydrogen counts as one single bond.
        double used = a.getImplicitHcount();
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            used += t == 4 ? 1.5 : t;
        }
        // e.g. carbonyl O: used 2, floor((6 - 2) / 2) = 2. A charge large enough can make this
        // negative, which the return clamps to 0.
        int lonePairs = (int) Math.floor(((z == 7 ? 5 : 6) - used - a.getCharge()) / 2);
        // e.g. aniline NH2 typed N_R: used 3, floor((5 - 3) / 2) = 1, with three connections, so 0
        // remains.
        if (hybridization(atom) == 0 && lonePairs > 0 && (a.getBondCount() + a.getImplicitHcount() == 3)) {
            lonePairs--;
        }
        return Math.max(0, lonePairs);
    }

    private int hybridization(int atom) {
        String l = LABELS[types[atom]];
        char c = l.charAt(l.length() - 1);
        // Labels that end in none of these characters, e.g. "H_", "F_", "Cl", give -1.
        return c == '1' ? 1 : c == '2' ? 2 : c == 'R' ? 0 : c == '3' ? 3 : -1;
    }

    @Override
    public double getEqulibriumBondLength(int a, int b) {
        // e.g. C_3 with C_3: 0.770 + 0.770 - 0.01 = 1.530.
        return PARAMS[types[a]][0] + PARAMS[types[b]][0] - 0.01;
    }

    @Override
    protected FFAtom createFFAtom(int id) {
        return new FFAtom(id);
    }

    @Override
    protected FFBond createFFBond(FFAtom f1, FFAtom f2, int type, int bondSeqInMol) {
        final double r0 = getEqulibriumBondLength(f1.getID(), f2.getID());
        // Aromatic bonds count as 1.5 and other types are clamped to 1..3, e.g. double bond 1400,
        // aromatic 1050.
        final double k = 700.0 * (type == 4 ? 1.5 : Math.max(1, Math.min(3, type)));
        return new FFBond(f1, f2, type, bondSeqInMol) {
            @Override
            protected void calc_E_dE() {
                double d = length - r0;
                e = 0.5 * k * d * d;
                // dE is the derivative of e with respect to the bond length.
                dE = k * d;
            }
        };
    }

    @Override
    protected FFAngle createFFAngle(FFBond f1, FFBond f2) throws FFComponentException {
        return new FFAngle(f1, f2) {
            @Override
            public double getEqulibriumAngle() {
                return Math.toRadians(PARAMS[types[getA2().getID()]][1]);
            }

            @Override
            protected void calc_E_dE() {
                final double k = 100.0;
                double theta = getAngle();
                double theta0 = getEqulibriumAngle();
                // Linear centres with bit 8 have their minimum at theta = pi and ignore the flat
                // interval.
                if ((angleTreatment & 8) != 0 && theta0 > Math.PI - 1e-6) {
                    e = k * (1 + Math.cos(theta));
                    dE = -k * Math.sin(theta);
                    return;
                }
                // Flat bottom, e.g. with angleUpper 0.1: 0.05 rad above theta0 gives d = 0, and
                // 0.15 rad above gives d = 0.05.
                double d = theta - theta0;
                if (d > angleUpper) {
                    d -= angleUpper;
                } else if (d < -angleLower) {
                    d += angleLower;
                } else {
                    d = 0;
                }
                // The cosine form is skipped where sin theta0 is near 0, since it divides by sin^2
                // theta0; such angles fall through to bit 4 or the harmonic form.
                if ((angleTreatment & 2) != 0 && Math.sin(theta0) > 1e-3) {
                    // t is the angle with the flat interval taken out, so the cosine form is
                    // measured from theta0 by d.
                    double t = theta0 + d;
                    double c = k / (Math.sin(theta0) * Math.sin(theta0));
                    double dc = Math.cos(t) - Math.cos(theta0);
                    e = 0.5 * c * dc * dc;
                    dE = -c * dc * Math.sin(t);
                } else if ((angleTreatment & 4) != 0) {
                    e = k * (1 - Math.cos(d));
                    dE = k * Math.sin(d);
                } else {
                    // Also used when none of bits 2 and 4 applies, including angleTreatment 0.
                    e = 0.5 * k * d * d;
                    dE = k * d;
                }
            }
        };
    }

    /** A torsion about a bond, with its barrier, periodicity and phase. */
    private class Torsion extends FFDihedral {

        double v;
        int n;
        double phi0;
        double factor = 1;

        Torsion(FFAngle angle1, FFAngle angle2) throws FFComponentException {
            super(angle1, angle2);
        }

        @Override
        protected void calc_E_dE() {
            // e runs from 0 to v * factor, with its minima where n (psi - phi0) is a multiple of 2
            // pi.
            double x = n * (getPsi() - phi0);
            e = 0.5 * v * factor * (1 - Math.cos(x));
            // dE is the derivative of e with respect to psi.
            dE = 0.5 * v * factor * n * Math.sin(x);
        }
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle angle1, FFAngle angle2) throws FFComponentException {
        Torsion t = new Torsion(angle1, angle2);
        int j = t.a2.getID();
        int k = t.a3.getID();
        int hj = hybridization(j);
        int hk = hybridization(k);
        // Returns null about an sp atom or an atom with no hybridization code, such as the "H_" or
        // "Cl" types.
        if (hj == 1 || hk == 1 || hj < 0 || hk < 0) {
            return null;
        }
        // order is the molecule's bond type, so an aromatic bond is 4 and never takes the double
        // bond branch.
        int order = mol.getBond(btab.getBondIndex(j, k)).getType();
        int zj = mol.getAtom(j).getAtno();
        int zk = mol.getAtom(k).getAtno();
        boolean group6j = zj == 8 || zj == 16;
        boolean group6k = zk == 8 || zk == 16;
        // Two sp3 atoms: an O/S-O/S pair is twofold with phase 90 degrees; other pairs are
        // threefold with barrier 2.
        if (hj == 3 && hk == 3) {
            if (group6j && group6k) {
                t.v = 2.0;
                t.n = 2;
                t.phi0 = Math.PI / 2;
            } else {
                t.v = 2.0;
                t.n = 3;
                t.phi0 = Math.PI;
            }
        } else if (hj == 3 || hk == 3) {
            t.v = 1.0;
            t.n = 6;
            t.phi0 = 0;
        } else if (order == 2) {
            t.v = 45.0;
            t.n = 2;
            t.phi0 = Math.PI;
        } else if (hj == 0 && hk == 0) {
            t.v = 25.0;
            t.n = 2;
            t.phi0 = Math.PI;
        } else {
            t.v = 5.0;
            t.n = 2;
            t.phi0 = Math.PI;
        }
        // Counts the torsions about the central bond so the barrier can be shared; e.g. ethane's
        // C-C has 9, each with factor 1/9.
        t.b2.incDihedralCount();
        return t;
    }

    /**
     * max(1, ...) keeps the factor at 1 when no torsion has been counted.
     */
    @Override
    protected void calcFactorForDihedral(FFDihedral dihedral) {
        ((Torsion) dihedral).factor = 1.0 / Math.max(1, dihedral.b2.getDihedralCount());
    }

    @Override
    protected FFInversion createFFInversion(FFAngle f1, FFAngle f2, FFAngle f3) throws FFComponentException {
        // Inversions only at sp2 or resonant centres; all others return null.
        int h = hybridization(f1.getA2().getID());
        if (h != 2 && h != 0) {
            return null;
        }
        return new FFInversion(f1, f2, f3) {
            @Override
            protected void calc_E_dE() {
                // three inversions per center share the barrier
                double chi = Math.asin(invSin);
                if (correctedInversion) {
                    // The 1 - cos chi and harmonic forms have the same curvature at chi = 0.
                    e = (40.0 / 3) * (1 - Math.cos(chi));
                    dE = (40.0 / 3) * Math.sin(chi);
                } else {
                    e = 0.5 * (40.0 / 3) * chi * chi;
                    dE = (40.0 / 3) * chi;
                }
            }
        };
    }

    @Override
    protected FFVector createFFLongRange() {
        return new FFVector() {
            @Override
            protected void calc_E_dE() {
                int i = a1.getID();
                int j = a2.getID();
                for (int x = 0; x < 3; x++) {
                    vec[x] = a2.getCoordinate(x) - a1.getCoordinate(x);
                }
                length = Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
                for (int x = 0; x < 3; x++) {
                    // A zero distance gives a zero direction instead of NaN.
                    normalizedVec[x] = length > 0 ? vec[x] / length : 0;
                }
                e = 0;
                dE = 0;
                // 1-2 and 1-3 pairs contribute no van der Waals energy or force.
                if (withinTwoBonds(i, j)) {
                    return;
                }
                // Geometric-mean combination; equal types keep their own R0 and D0.
                double r0 = Math.sqrt(PARAMS[types[i]][2] * PARAMS[types[j]][2]);
                double d0 = Math.sqrt(PARAMS[types[i]][3] * PARAMS[types[j]][3]);
                double q6 = Math.pow(r0 / length, 6);
                // E = D0 ((R0/r)^12 - 2 (R0/r)^6): minimum -D0 at r = R0, and zero at r = R0 /
                // 2^(1/6).
                e = d0 * (q6 * q6 - 2 * q6);
                // dE is the derivative of e with respect to the distance.
                dE = d0 * (-12 * q6 * q6 + 12 * q6) / length;
            }
        };
    }

    private boolean withinTwoBonds(int i, int j) {
        // Checks direct neighbours and neighbours of neighbours, so j counts as within two bonds
        // of itself whenever i has a neighbour.
        for (int a : ctab[i]) {
            if (a == j) {
                return true;
            }
            for (int b : ctab[a]) {
                if (b == j) {
                    return true;
                }
            }
        }
        return false;
    }
}
