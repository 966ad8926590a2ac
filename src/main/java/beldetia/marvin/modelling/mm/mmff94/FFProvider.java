package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraStretchBendParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Vector;

/**
 * Provides the MMFF94 energy terms of one molecule (all hydrogens explicit, 3D): assigns the
 * MMFF94 atom types, builds the internal coordinates, and makes a component for each bond,
 * angle, stretch-bend, out-of-plane angle and torsion from the parameter file or, where it has
 * none, from the empirical rules. It also holds the van der Waals parameters and the partial
 * charges of the atoms.
 */
public class FFProvider {

    /**
     * What the parameter classes ask about the molecule: its atom and bond types, its internal
     * coordinates and the parameter tables.
     */
    public static class FFProviderTools {

        private final Molecule mol;
        private final int[] types;
        private final FFFunctions function = new FFFunctions();
        private final InternalCoordinateSystem ics;
        private final AtomTypeProperties props;
        private BondHashMap bondHashMap;
        private AngleHashMap angleHashMap;

        /**
         * The bond and angle tables stay null until the FFProvider constructor fills them. The
         * coordinate system is built here but not run.
         */
        FFProviderTools(Molecule mol, int[] types, AtomTypeProperties props) {
            this.mol = mol;
            this.types = types;
            this.props = props;
            ics = new InternalCoordinateSystem(mol);
        }

        public FFFunctions getFunction() {
            return function;
        }

        /** @return the MMFF94 type of the atom */
        public int getAtomType(int atomIndex) {
            return types[atomIndex];
        }

        /** @return 1, 2, 3 or 4 (aromatic) for the bond of the two atoms */
        public int getBondOrder(int[] index) {
            return mol.getBond(mol.getBondTable().getBondIndex(index[0], index[1])).getType();
        }

        /**
         * @return the MMFF94 bond type: 1 for a single bond between two atoms that both can
         *         have one (sbmb) or are aromatic, not within an aromatic ring; 0 otherwise
         */
        public int getBondType(int[] index) {
            MolBond b = mol.getBond(mol.getBondTable().getBondIndex(index[0], index[1]));
            int t1 = types[index[0]];
            int t2 = types[index[1]];
            boolean multi1 = props.getSbmb(t1) == 1 || props.getArom(t1) == 1;
            boolean multi2 = props.getSbmb(t2) == 1 || props.getArom(t2) == 1;
            // Aromatic bonds have type 4, so a bond inside an aromatic ring always gives 0 here,
            // whatever the atom properties are.
            return b.getType() == 1 && multi1 && multi2 ? 1 : 0;
        }

        /** @return the MMFF94 angle type: the number of its bonds of bond type 1 */
        public int getAngleType(int[] index) {
            // This gives 0, 1 or 2. For example, an angle whose two bonds are both of bond type 1
            // has angle type 2.
            return getBondType(new int[] {index[0], index[1]}) + getBondType(new int[] {index[1], index[2]});
        }

        public InternalCoordinateSystem getInternalCoordinateSystem() {
            return ics;
        }

        public AtomTypeProperties getAtomTypeProp() {
            return props;
        }

        public Molecule getInputMolecule() {
            return mol;
        }

        public BondHashMap getBondHashMap() {
            return bondHashMap;
        }

        public AngleHashMap getAngleHashMap() {
            return angleHashMap;
        }
    }

    /** Out-of-plane bending at a trigonal center. */
    static class OutOfPlaneComponent extends MMFFComponent {

        private final InternalCoordinate[] ic;
        private final double koop;

        OutOfPlaneComponent(FFProviderTools tools, InternalCoordinate oop, double koop) {
            super(tools);
            ic = new InternalCoordinate[] {oop};
            this.koop = koop;
        }

        public InternalCoordinate[] getInternalCoordinates() {
            return ic;
        }

        public double[] getDerivative() {
            return new double[] {tools.getFunction().outOfPlaneBendingDer(koop, ic[0].getValue())};
        }

        public double getEnergy() {
            return tools.getFunction().outOfPlaneBending(koop, ic[0].getValue());
        }

        public int getType() {
            // Numbered like the inversion terms in ForceField.disableEnergyComponent.
            return 3;
        }
    }

    private final FFProviderTools tools;
    private final Vector<MMFFComponent> components = new Vector<MMFFComponent>();
    private final double[][] vdw;
    private final char[] donorAcceptor;
    private final double[] charges;

    /**
     * @param mol the molecule, all hydrogens explicit, aromatic bonds of type 4
     * @throws MMFF94Exception if an atom has no MMFF94 type here
     */
    public FFProvider(Molecule mol, XMLParser xmlp) throws MMFF94Exception {
        AtomTypeProperties props = new AtomTypeProperties(xmlp);
        // All types are checked before anything is built. An atom that assignTypes gives 0 throws
        // here unless the properties know type 0. The message counts atoms from 1.
        int[] types = assignTypes(mol);
        for (int i = 0; i < types.length; i++) {
            if (!props.isKnown(types[i])) {
                throw new MMFF94Exception("No MMFF94 parameters for atom " + (i + 1) + " ("
                        + mol.getAtom(i).getSymbol() + ", type " + types[i] + ")");
            }
        }
        tools = new FFProviderTools(mol, types, props);
        // This is a final copy so the anonymous table classes below can capture it.
        final FFProviderTools t = tools;
        BondHashMap bhm = new BondHashMap(t);
        bhm.xmlImport(xmlp);
        // Fallback for bonds that have no entry in the parameter file. It reads nothing and builds
        // parameters from the empirical rules, a new object on each call.
        bhm.setExtraComponentProviderHM(new FFProviderHM(t) {
            public void xmlImport(XMLParser x) {
            }

            public FFComponentProvider getParams(int[] index) {
                return new ExtraBondParameters(t, index);
            }
        });
        // Both tables are put into the tools before any component is built, because the parameter
        // classes reach them through the tools.
        tools.bondHashMap = bhm;
        AngleHashMap ahm = new AngleHashMap(t);
        ahm.xmlImport(xmlp);
        ahm.setExtraComponentProviderHM(new FFProviderHM(t) {
            public void xmlImport(XMLParser x) {
            }

            public FFComponentProvider getParams(int[] index) {
                return new ExtraAngleParameters(t, index);
            }
        });
        tools.angleHashMap = ahm;
        ExtraTorsionHashMap torsions = new ExtraTorsionHashMap(t);

        InternalCoordinateSystem ics = tools.getInternalCoordinateSystem();
        // These must be switched on before run. Otherwise only bond lengths would be generated,
        // and no angle, torsion or out-of-plane terms would be built.
        ics.setBondAngleEnabled(true);
        ics.setDihedralEnabled(true);
        ics.setOutOfPlaneEnabled(true);
        ics.run();
        for (InternalCoordinate ic : ics.getInternalCoordinates()) {
            int[] idx = ic.getAtomIndeces();
            switch (ic.getType()) {
                case Internals.INTERNALTYPE_BONDLENGTH:
                    components.add(bhm.getParams(idx).getComponent(ic));
                    break;
                case Internals.INTERNALTYPE_BONDANGLE:
                    // Angle parameters are looked up by the angle type as well as by the atoms.
                    MMFFComponent angle = ahm.getParams(tools.getAngleType(idx), idx).getComponent(ic);
                    components.add(angle);
                    // Only a plain AngleComponent gets a stretch-bend term. Any other component
                    // class from the angle table gets none.
                    if (angle instanceof AngleComponent) {
                        components.add(stretchBend(idx).getComponent(ic));
                    }
                    break;
                case Internals.INTERNALTYPE_DIHEDRAL:
                    components.add(torsions.getParams(idx).getComponent(ic));
                    break;
                case Internals.INTERNALTYPE_OUTOFPLANE:
                    // idx[1] is the center atom. Only three-coordinate centers with multiple
                    // bonding, aromaticity or a pi lone pair get an out-of-plane term, and all of
                    // them share OOP_K.
                    int center = types[idx[1]];
                    if (props.getCrd(center) == 3 && (props.getMltb(center) != 0 || props.getArom(center) == 1
                            || props.getPilp(center) == 1)) {
                        components.add(new OutOfPlaneComponent(tools, ic, OOP_K));
                    }
                    break;
                default:
                    break;
            }
        }

        HashMap<Integer, double[]> vdwByType = new HashMap<Integer, double[]>();
        HashMap<Integer, Character> daByType = new HashMap<Integer, Character>();
        NodeList nl = xmlp.readParameters("vdw");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            int type = Integer.parseInt(e.getAttribute("type"));
            // A later entry of the same type overwrites an earlier one. The values are stored in
            // the order alpha, N, A, G.
            vdwByType.put(type, new double[] {Double.parseDouble(e.getAttribute("alpha")),
                    Double.parseDouble(e.getAttribute("N")), Double.parseDouble(e.getAttribute("A")),
                    Double.parseDouble(e.getAttribute("G"))});
            String da = e.getAttribute("DA");
            // An empty DA attribute becomes '-'. Every type in vdwByType also has an entry in
            // daByType, so after the check below the unboxing of da cannot meet null.
            daByType.put(type, da.length() > 0 ? da.charAt(0) : '-');
        }
        HashMap<Integer, Double> pbci = new HashMap<Integer, Double>();
        nl = xmlp.readParameters("pbci");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            pbci.put(Integer.parseInt(e.getAttribute("type")), Double.parseDouble(e.getAttribute("value")));
        }
        int n = mol.getAtomCount();
        vdw = new double[n][];
        donorAcceptor = new char[n];
        charges = new double[n];
        for (int i = 0; i < n; i++) {
            vdw[i] = vdwByType.get(types[i]);
            Character da = daByType.get(types[i]);
            if (vdw[i] == null || pbci.get(types[i]) == null) {
                throw new MMFF94Exception("No van der Waals or charge parameters for MMFF94 type " + types[i]);
            }
            donorAcceptor[i] = da;
        }
        // partial charges from bond charge increments: each bond moves pbci(i) - pbci(j) to i
        for (int b = 0; b < mol.getBondCount(); b++) {
            // Charges start at 0 and every bond adds q to one end and subtracts it from the other,
            // so the charges always sum to zero. Example: pbci 0.1 at i and -0.2 at j gives q =
            // 0.3, so i gains 0.3 and j loses 0.3.
            int i = mol.indexOf(mol.getBond(b).getAtom1());
            int j = mol.indexOf(mol.getBond(b).getAtom2());
            double q = pbci.get(types[i]) - pbci.get(types[j]);
            charges[i] += q;
            charges[j] -= q;
        }
    }

    /** Force constant of the out-of-plane terms, mdyn A / rad^2. */
    private static final double OOP_K = 0.05;

    /**
     * The stretch-bend constants of MMFF94's default rule, by the periodic rows (0 for
     * hydrogen) of the outer atoms around a first-row center; zero around other centers.
     */
    private ExtraStretchBendParameters stretchBend(int[] idx) {
        ExtraStretchBendParameters sb = new ExtraStretchBendParameters(tools);
        int ri = row(idx[0]);
        int rj = row(idx[1]);
        int rk = row(idx[2]);
        // Centers outside row 1 keep both constants at zero.
        double[] c = {0, 0};
        if (rj == 1) {
            int lo = Math.min(ri, rk);
            int hi = Math.max(ri, rk);
            double[][] table = {{0.15, 0.15}, {0.10, 0.30}, {0.05, 0.35}, {0.30, 0.30}, {0.30, 0.50}, {0.50, 0.50}};
            // Index by the sorted pair of outer rows (lo, hi): (0,0)=0, (0,1)=1, (0,2+)=2,
            // (1,1)=3, (1,2+)=4, (2+,2+)=5.
            int k = lo == 0 ? (hi == 0 ? 0 : hi == 1 ? 1 : 2) : lo == 1 ? (hi == 1 ? 3 : 4) : 5;
            c = table[k];
            // The table lists the lower row first. Swapping keeps c[0] on the i side. Example:
            // H-C-Cl has rows 0, 1, 2, which gives k = 2 and {0.05, 0.35}. Cl-C-H gives {0.35,
            // 0.05}.
            if (ri > rk) {
                c = new double[] {c[1], c[0]};
            }
        }
        sb.setI(idx[0]);
        sb.setJ(idx[1]);
        sb.setK(idx[2]);
        sb.setKbaIJK(c[0]);
        sb.setKbaKJI(c[1]);
        return sb;
    }

    private int row(int atom) {
        int z = tools.getInputMolecule().getAtom(atom).getAtno();
        // Hydrogen is 0. Every other atom is MolAtom.getRow shifted down by one.
        return z == 1 ? 0 : MolAtom.getRow(z) - 1;
    }

    public FFProviderTools getTools() {
        return tools;
    }

    /** @return every term of the molecule */
    public Vector<MMFFComponent> getComponents() {
        return components;
    }

    /** @return alpha, N, A, G of the atom */
    public double[] getVdwParameters(int atom) {
        return vdw[atom];
    }

    /** @return 'D' for a donor, 'A' for an acceptor, '-' otherwise */
    public char getDonorAcceptor(int atom) {
        return donorAcceptor[atom];
    }

    /** @return the partial charge of the atom */
    public double getCharge(int atom) {
        return charges[atom];
    }

    /**
     * Assigns MMFF94 atom types (numbers of the MMFF94 symbolic types) for the common organic
     * elements: 1 sp3 C, 2 C=C, 3 C=O or C=N, 4 sp C, 37 aromatic C; 6 sp3 O, 7 O=C; 8 amine N,
     * 9 N=C, 10 amide N, 40 N on C=C or aromatic C, 38 aromatic N with two neighbours; 15 S,
     * 16 S=C; 11 F, 12 Cl, 13 Br, 14 I; hydrogens 5 on C, 21 on O, 24 on an acid O, 29 on an
     * enol or phenol O, 23 on N, 28 on amide or enamine N. Other atoms get type 0.
     */
    static int[] assignTypes(Molecule mol) {
        int n = mol.getAtomCount();
        int[] t = new int[n];
        // Heavy atoms are typed in pass 0 and hydrogens in pass 1. Hydrogen types read the already
        // assigned type of their neighbour from t, so this order must not change.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                if ((a.getAtno() == 1) != (pass == 1)) {
                    continue;
                }
                t[i] = heavyOrHydrogenType(mol, a, t);
            }
        }
        return t;
    }

    private static int heavyOrHydrogenType(Molecule mol, MolAtom a, int[] t) {
        int nb = a.getBondCount();
        int doubles = 0;
        int triples = 0;
        int aromatic = 0;
        boolean doubleToHetero = false;
        boolean nextToPi = false;
        boolean nextToCarbonyl = false;
        for (int k = 0; k < nb; k++) {
            MolBond b = a.getBond(k);
            MolAtom o = b.getOtherAtom(a);
            if (b.getType() == 2) {
                doubles++;
                doubleToHetero |= o.getAtno() != 6;
            } else if (b.getType() == 3) {
                triples++;
            } else if (b.getType() == 4) {
                aromatic++;
            } else if (o.getAtno() == 6) {
                for (int m = 0; m < o.getBondCount(); m++) {
                    MolBond ob = o.getBond(m);
                    int oz = ob.getOtherAtom(o).getAtno();
                    nextToPi |= ob.getType() == 2 || ob.getType() == 4;
                    nextToCarbonyl |= ob.getType() == 2 && (oz == 8 || oz == 16);
                }
            }
        }
        switch (a.getAtno()) {
            case 6:
                if (aromatic > 0) {
                    return 37;
                }
                // A carbon with a triple bond, or with two double bonds as in an allene, becomes
                // type 4.
                if (triples > 0 || doubles > 1) {
                    return 4;
                }
                return doubles == 1 ? (doubleToHetero ? 3 : 2) : 1;
            case 8:
                if (doubles > 0) {
                    return 7;
                }
                return 6;
            case 7:
                if (aromatic > 0) {
                    // An aromatic nitrogen with anything other than two neighbours gets 0.
                    return nb == 2 ? 38 : 0;
                }
                if (doubles > 0) {
                    return 9;
                }
                if (triples > 0) {
                    return 0;
                }
                // The carbonyl or thiocarbonyl neighbour takes precedence. An N next to both C=O
                // and C=C is typed 10, not 40.
                return nextToCarbonyl ? 10 : nextToPi ? 40 : 8;
            case 16:
                return doubles > 0 ? 16 : 15;
            case 9:
                return 11;
            case 17:
                return 12;
            case 35:
                return 13;
            case 53:
                return 14;
            case 1:
                // A hydrogen that does not have exactly one bond gets 0.
                if (nb != 1) {
                    return 0;
                }
                MolAtom h = a.getBond(0).getOtherAtom(a);
                int ht = t[mol.indexOf(h)];
                switch (h.getAtno()) {
                    case 6:
                        return 5;
                    case 8:
                        // The first of the oxygen's other neighbours, in bond order, that has type
                        // 3, 2 or 37 decides the hydrogen's type. An oxygen with no such neighbour
                        // gives 21.
                        for (int k = 0; k < h.getBondCount(); k++) {
                            MolAtom c = h.getBond(k).getOtherAtom(h);
                            int ct = t[mol.indexOf(c)];
                            if (c != a && ct == 3) {
                                return 24;
                            }
                            if (c != a && (ct == 2 || ct == 37)) {
                                return 29;
                            }
                        }
                        return 21;
                    case 7:
                        // Hydrogens on amide (10) or enamine (40) nitrogens get 28. All other N-H
                        // hydrogens get 23.
                        return ht == 10 || ht == 40 ? 28 : 23;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }
}
