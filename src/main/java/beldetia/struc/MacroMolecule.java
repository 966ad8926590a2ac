package beldetia.struc;

import beldetia.core.util.PDBResidues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A biological macromolecule read from a Protein Data Bank file (its first model): the polymer
 * chains (proteins and nucleic acids, with the helices, sheets and turns of the file) and the
 * hetero groups (ligands, ions and water). Each component holds its atoms in a molecule of its
 * own, with the residue, atom name and B-factor of each atom. Bonds are made from the atom
 * distances within each residue, between the consecutive residues of a chain (C-N, O3'-P) and
 * from the CONECT records.
 */
public class MacroMolecule {

    /** Secondary structure: coil. */
    public static final int COIL = 0;
    /** Secondary structure: turn. */
    public static final int TURN = 1;
    /** Secondary structure: helix. */
    public static final int HELIX = 2;
    /** Secondary structure: sheet. */
    public static final int SHEET = 3;
    /** Secondary structure of the nucleotides of a nucleic acid. */
    public static final int NUCLEIC = 4;

    /** Bond distance tolerance: the covalent radii are multiplied by this. */
    private static final double BOND_FACTOR = 1.15;
    /** Longest peptide or phosphodiester bond taken between consecutive residues. */
    private static final double LINK_DISTANCE = 2.0;

    /**
     * An empty name means no name has been found yet; the parser and the constructor fill it only
     * while it is empty.
     */
    private String name = "";
    private final List<Component> components = new ArrayList<Component>();

    /**
     * Reads the first model of a PDB file.
     * @param reader the file
     * @param defaultName the name if the file gives none (e.g. the file name)
     * @throws IOException if reading fails or the file holds no atoms
     */
    public MacroMolecule(Reader reader, String defaultName) throws IOException {
        // A reader that is already buffered is used as it is rather than wrapped a second time.
        new PdbParser().parse(reader instanceof BufferedReader ? (BufferedReader) reader
                : new BufferedReader(reader));
        // A name from the HEADER or COMPND record takes precedence; the default is used only when
        // neither gave one.
        if (name.length() == 0 && defaultName != null) {
            name = defaultName;
        }
    }

    /** @return the name (the PDB id or the compound) */
    public String getName() {
        return name;
    }

    /** @return the components: polymers first, then the hetero groups */
    public ComponentIterator getIterator() {
        return new ComponentIterator();
    }

    /**
     * Adds the atoms and bonds of every component to a molecule.
     * @param m the molecule
     */
    public void toMolecule(Molecule m) {
        for (Component c : components) {
            c.addToMolecule(m);
        }
    }

    /**
     * Iterates the components of the macromolecule.
     */
    public class ComponentIterator implements Iterator<Component> {
        private int i = 0;

        public boolean hasNext() {
            return i < components.size();
        }

        public Component next() {
            return components.get(i++);
        }
    }

    /**
     * A residue of a component: its atoms are the local atoms first to last.
     */
    private static class Residue {
        String resName;
        int seq;
        char icode;
        char chain;
        int type;
        int ss = COIL;
        int first;
        int last;
        int ca = -1;
        int o = -1;
        final Map<String, Integer> atoms = new HashMap<String, Integer>();

        /**
         * The insertion code is appended only when present, e.g. "ALA12" or "ALA12A".
         */
        String label() {
            return resName + seq + (icode != ' ' ? String.valueOf(icode) : "");
        }
    }

    /**
     * A part of the macromolecule: a polymer chain or a hetero group. Atom indices are those of
     * its own molecule.
     */
    public class Component implements MoleculeIterators.MoleculeInterface {
        protected String compName;
        /**
         * Each component has a molecule of its own, so atom indices in the iterators and labels
         * count from 0 within the component.
         */
        protected final Molecule mol = new Molecule();
        protected final List<Residue> residues = new ArrayList<Residue>();
        protected final List<String> atomNames = new ArrayList<String>();
        protected final List<Float> bfactors = new ArrayList<Float>();
        protected final List<Residue> atomResidues = new ArrayList<Residue>();

        /** @return the name of the component */
        public String getName() {
            return compName;
        }

        /**
         * @param i an atom
         * @return its residue and name, e.g. "HOH201.O"
         */
        public String getAtomLabel(int i) {
            return residueOf(i).label() + "." + atomNames.get(i);
        }

        /** @return the molecule of the component's atoms (shared, not a copy) */
        public Molecule getMolecule() {
            return mol;
        }

        /**
         * Adds a copy of the component's atoms and bonds to a molecule.
         * @param m the molecule
         */
        public void addToMolecule(Molecule m) {
            // A clone is fused, so the target molecule does not share atom or bond objects with
            // this component.
            m.fuse(mol.cloneMolecule(), true);
        }

        public int getAtomCount(boolean withH) {
            return withH ? mol.getAtomCount() : mol.getAtomCount() - countH();
        }

        public int getBondCount(boolean withH) {
            return getBondIterator(withH).getCount();
        }

        public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
            return new AtomProperty();
        }

        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withH) {
            return new ComponentAtomIterator(atomsOf(withH, 0, -1, false));
        }

        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withH) {
            return new ComponentBondIterator(withH);
        }

        private int countH() {
            int n = 0;
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                n += mol.getAtom(i).getAtno() == 1 ? 1 : 0;
            }
            return n;
        }

        /**
         * Lists atoms, with or without hydrogens, of all residues or of a range of residue
         * sequence numbers.
         */
        int[] atomsOf(boolean withH, int fromSeq, int toSeq, boolean range) {
            // The bounds are inclusive and apply only when range is true; callers pass 0 and -1
            // with range false, which would select nothing if range were true. The result is in
            // atom index order.
            int[] a = new int[mol.getAtomCount()];
            int n = 0;
            for (int i = 0; i < a.length; ++i) {
                Residue r = atomResidues.get(i);
                if ((withH || mol.getAtom(i).getAtno() != 1)
                        && (!range || (r.seq >= fromSeq && r.seq <= toSeq))) {
                    a[n++] = i;
                }
            }
            int[] b = new int[n];
            System.arraycopy(a, 0, b, 0, n);
            return b;
        }

        /** Adds an atom of a residue read from the file. */
        void addAtom(MolAtom a, String atomName, float bfactor, Residue r) {
            // The count before adding is the index the new atom gets.
            int i = mol.getAtomCount();
            mol.add(a);
            atomNames.add(atomName);
            bfactors.add(bfactor);
            atomResidues.add(r);
            // The atoms of a residue must be added one after another. A residue met again after
            // another residue is listed twice and its first index is reset.
            if (residues.isEmpty() || residues.get(residues.size() - 1) != r) {
                residues.add(r);
                r.first = i;
            }
            r.last = i;
            // The first atom of a name is kept, so a repeated name does not replace it in lookups
            // by name.
            if (!r.atoms.containsKey(atomName)) {
                r.atoms.put(atomName, i);
            }
            // The carbon check keeps an atom named "CA" that is not carbon (a calcium ion, say)
            // from being taken as a C-alpha.
            if (atomName.equals("CA") && a.getAtno() == 6) {
                r.ca = i;
            } else if (atomName.equals("O")) {
                r.o = i;
            }
        }

        /** Makes the bonds within the residues and between consecutive residues. */
        void makeBonds(boolean linkResidues) {
            Residue prev = null;
            for (Residue r : residues) {
                // Bonds by distance are searched only within a residue, so the cost is quadratic
                // in residue size, not chain size.
                for (int i = r.first; i <= r.last; ++i) {
                    for (int j = i + 1; j <= r.last; ++j) {
                        bondIfClose(i, j);
                    }
                }
                // Only residues next to each other in the list and on the same chain are linked.
                // Both spellings of the sugar oxygen name are tried.
                if (linkResidues && prev != null && prev.chain == r.chain) {
                    link(prev, r, "C", "N");
                    link(prev, r, "O3'", "P");
                    link(prev, r, "O3*", "P");
                }
                prev = r;
            }
        }

        private void link(Residue r1, Residue r2, String n1, String n2) {
            Integer a = r1.atoms.get(n1);
            Integer b = r2.atoms.get(n2);
            // The distance limit leaves gaps where residues are missing unbridged.
            if (a != null && b != null
                    && distance(mol.getAtom(a), mol.getAtom(b)) <= LINK_DISTANCE) {
                mol.add(new MolBond(mol.getAtom(a), mol.getAtom(b)));
            }
        }

        private void bondIfClose(int i, int j) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = mol.getAtom(j);
            // Two hydrogens are never bonded here.
            if (a.getAtno() == 1 && b.getAtno() == 1) {
                return;
            }
            // With two radii of 0.76, for example, the limit is 1.15 * 1.52 = 1.748.
            double max = BOND_FACTOR * (MolAtom.covalentRadiusOf(a.getAtno(), 1)
                    + MolAtom.covalentRadiusOf(b.getAtno(), 1));
            double d = distance(a, b);
            // Distances of 0.4 or less, such as coincident atoms, are not bonded. The isBoundTo
            // check keeps a pair from getting a second bond.
            if (d > 0.4 && d <= max && !a.isBoundTo(b)) {
                mol.add(new MolBond(a, b));
            }
        }

        Residue residueOf(int atom) {
            return atomResidues.get(atom);
        }

        /**
         * Atom data of the component, by atom index.
         */
        public class AtomProperty implements MoleculeIterators.AtomPropertyInterface {
            /**
             * The data always come from this component, so there is nothing to set.
             */
            public void setMolecule(Object m) {
            }

            public int getType(int i) {
                return mol.getAtom(i).getAtno();
            }

            /** @return the residue and the atom name, e.g. "ALA12.CA" */
            public String getLabel(int i) {
                return getAtomLabel(i);
            }

            public float getCharge(int i) {
                return mol.getAtom(i).getCharge();
            }

            public float getBFactor(int i) {
                return bfactors.get(i);
            }

            public float getPartialAtomCharge(int i) {
                return PDBResidues.getPartialCharge(residueOf(i).resName, atomNames.get(i));
            }

            public int getResidueTypeId(int i) {
                return residueOf(i).type;
            }

            public int getSecondaryStructureType(int i) {
                return residueOf(i).ss;
            }

            public float getX(int i) {
                return (float) mol.getAtom(i).getX();
            }

            public float getY(int i) {
                return (float) mol.getAtom(i).getY();
            }

            public float getZ(int i) {
                return (float) mol.getAtom(i).getZ();
            }
        }

        /**
         * Iterates a list of atoms; {@link #current()} is the atom index of the position,
         * {@link #next()} returns it and moves on.
         */
        public class ComponentAtomIterator implements MoleculeIterators.AtomIteratorInterface {
            protected int[] order;
            protected int pos = 0;

            ComponentAtomIterator(int[] order) {
                this.order = order;
            }

            public int getModelCount() {
                return 1;
            }

            public void setModel(int model) {
            }

            public void reset() {
                pos = 0;
            }

            public boolean hasNext() {
                return pos < order.length;
            }

            /**
             * Returns the atom at the position, then advances. The getters below read current(),
             * so call them before next() for the same atom.
             */
            public int next() {
                return order[pos++];
            }

            public int current() {
                // Past the end, this returns -1.
                return pos < order.length ? order[pos] : -1;
            }

            public int getCount() {
                return order.length;
            }

            public int getCurrentAtomId() {
                return current();
            }

            public int getMaxIndex() {
                // The maximum covers every atom of the component, not only the listed ones.
                return mol.getAtomCount() - 1;
            }

            public int getAtomType() {
                return mol.getAtom(current()).getAtno();
            }

            public int getNeighborCount() {
                return mol.getAtom(current()).getBondCount();
            }

            /** @return the atom name, a space and the residue, e.g. "CA ALA12" */
            public String getResidueAtomLabel() {
                return atomNames.get(current()) + " " + residueOf(current()).label();
            }

            public boolean sameResidue(int atom1, int atom2) {
                return residueOf(atom1) == residueOf(atom2);
            }

            public int getSecondaryStructureType() {
                return residueOf(current()).ss;
            }

            public void getCoords(float[] xyz) {
                xyz[0] = getX();
                xyz[1] = getY();
                xyz[2] = getZ();
            }

            public float getX() {
                return (float) mol.getAtom(current()).getX();
            }

            public float getY() {
                return (float) mol.getAtom(current()).getY();
            }

            public float getZ() {
                return (float) mol.getAtom(current()).getZ();
            }
        }

        /**
         * Iterates the bonds of the component, with or without those of hydrogens.
         */
        public class ComponentBondIterator implements MoleculeIterators.BondIteratorInterface {
            private final int[] bonds;
            private int pos = 0;

            ComponentBondIterator(boolean withH) {
                // Without hydrogens, a bond is left out if either of its atoms is a hydrogen.
                int[] b = new int[mol.getBondCount()];
                int n = 0;
                for (int i = 0; i < b.length; ++i) {
                    MolBond bond = mol.getBond(i);
                    if (withH || (bond.getAtom1().getAtno() != 1 && bond.getAtom2().getAtno() != 1)) {
                        b[n++] = i;
                    }
                }
                bonds = new int[n];
                System.arraycopy(b, 0, bonds, 0, n);
            }

            public int getModelCount() {
                return 1;
            }

            public void setModel(int model) {
            }

            public void reset() {
                pos = 0;
            }

            public boolean hasNext() {
                return pos < bonds.length;
            }

            /**
             * Only advances. The getters read the bond at the position, so read them before
             * calling next().
             */
            public void next() {
                pos++;
            }

            public int getCount() {
                return bonds.length;
            }

            /**
             * Returns the atom of the current bond: its first or second atom, or for NEIGHBOR
             * an atom bonded to either of them, or -1 if there is none.
             */
            public int getAtomIndex(int atomId) {
                // Any atomId other than ATOM1 or ATOM2 takes the first neighbour found, searching
                // from atom 1 and then atom 2. A bond whose atoms have no other bonds gives -1.
                MolBond b = mol.getBond(bonds[pos]);
                if (atomId == ATOM1) {
                    return mol.indexOf(b.getAtom1());
                } else if (atomId == ATOM2) {
                    return mol.indexOf(b.getAtom2());
                }
                for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                    for (int k = 0; k < end.getBondCount(); ++k) {
                        MolAtom n = end.getBond(k).getOtherAtom(end);
                        if (n != b.getAtom1() && n != b.getAtom2()) {
                            return mol.indexOf(n);
                        }
                    }
                }
                return -1;
            }

            public int getAtomType(int atomId) {
                int i = getAtomIndex(atomId);
                return i < 0 ? -1 : mol.getAtom(i).getAtno();
            }

            public float getX(int atomId) {
                int i = getAtomIndex(atomId);
                return i < 0 ? Float.NaN : (float) mol.getAtom(i).getX();
            }

            public float getY(int atomId) {
                int i = getAtomIndex(atomId);
                return i < 0 ? Float.NaN : (float) mol.getAtom(i).getY();
            }

            public float getZ(int atomId) {
                int i = getAtomIndex(atomId);
                return i < 0 ? Float.NaN : (float) mol.getAtom(i).getZ();
            }

            public int getBondType() {
                return mol.getBond(bonds[pos]).getType();
            }

            public int getResidueType(int atomId) {
                return residueOf(getAtomIndex(atomId)).type;
            }

            public boolean sameResidue(int atomId1, int atomId2) {
                return residueOf(getAtomIndex(atomId1)) == residueOf(getAtomIndex(atomId2));
            }

            public int getSecondaryStructureType(int atomId) {
                return residueOf(getAtomIndex(atomId)).ss;
            }
        }
    }

    /**
     * A polymer chain of residues.
     */
    public class Polymer extends Component {

        @Override
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withH) {
            return new AtomIterator(atomsOf(withH, 0, -1, false));
        }

        /**
         * Iterates the atoms, hydrogens included, of the residues with sequence numbers in a
         * range.
         * @param fromSeq the first sequence number
         * @param toSeq the last sequence number
         * @return the iterator
         */
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(int fromSeq, int toSeq) {
            return new AtomIterator(atomsOf(true, fromSeq, toSeq, true));
        }

        @Override
        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withH) {
            return new BondIterator(withH);
        }

        /**
         * Iterates atoms of the polymer, telling their residues.
         */
        public class AtomIterator extends ComponentAtomIterator {
            AtomIterator(int[] order) {
                super(order);
            }

            /** @return the residue type id of the current atom */
            public int getResidueType() {
                return residueOf(current()).type;
            }

            /** @return the residue sequence number of the current atom */
            public int getSeqNo() {
                return residueOf(current()).seq;
            }
        }

        /**
         * Iterates the bonds of the polymer.
         */
        public class BondIterator extends ComponentBondIterator {
            BondIterator(boolean withH) {
                super(withH);
            }
        }
    }

    /**
     * A segment of secondary structure: a helix, a strand of a sheet or a turn.
     */
    public class Segment {
        private final String label;
        private final Protein protein;
        private final int from;
        private final int to;

        Segment(String label, Protein protein, int from, int to) {
            this.label = label;
            this.protein = protein;
            this.from = from;
            this.to = to;
        }

        /** @return the label of the segment, e.g. "Helix 1" */
        public String getLabel() {
            return label;
        }

        /** @return the C-alpha atoms of its residues */
        public Protein.CAlphaAtomIterator getCAlphaAtomIterator() {
            // From and to are indices into the protein's residue list, not sequence numbers.
            return protein.new CAlphaAtomIterator(from, to);
        }
    }

    /**
     * Iterates segments of secondary structure.
     */
    public class SegmentIterator {
        private final List<Segment> segments;
        private int i = 0;

        SegmentIterator(List<Segment> segments) {
            this.segments = segments;
        }

        public boolean hasNext() {
            return i < segments.size();
        }
    }

    /**
     * A protein chain, with its helices, sheets and turns.
     */
    public class Protein extends Polymer {
        final List<Segment> helices = new ArrayList<Segment>();
        final List<Segment> sheets = new ArrayList<Segment>();
        final List<Segment> turns = new ArrayList<Segment>();

        @Override
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean withH) {
            return new AtomIterator(atomsOf(withH, 0, -1, false));
        }

        @Override
        public MoleculeIterators.AtomIteratorInterface getAtomIterator(int fromSeq, int toSeq) {
            return new AtomIterator(atomsOf(true, fromSeq, toSeq, true));
        }

        @Override
        public MoleculeIterators.BondIteratorInterface getBondIterator(boolean withH) {
            return new BondIterator(withH);
        }

        /** @return the C-alpha atoms of the residues */
        public CAlphaAtomIterator getCAlphaAtomIterator() {
            // These are residue list indices. An empty protein gives the range 0 to -1, and the
            // constructor turns that into an empty iterator.
            return new CAlphaAtomIterator(0, residues.size() - 1);
        }

        /** @return the helices */
        public HelixIterator getHelixIterator() {
            return new HelixIterator();
        }

        /** @return the strands of the sheets */
        public SheetIterator getSheetIterator() {
            return new SheetIterator();
        }

        /** @return the turns */
        public TurnIterator getTurnIterator() {
            return new TurnIterator();
        }

        /**
         * Iterates atoms of the protein.
         */
        public class AtomIterator extends Polymer.AtomIterator {
            AtomIterator(int[] order) {
                super(order);
            }
        }

        /**
         * Iterates bonds of the protein.
         */
        public class BondIterator extends Polymer.BondIterator {
            BondIterator(boolean withH) {
                super(withH);
            }
        }

        /**
         * Iterates the C-alpha atoms of a range of residues (those of the residues that have
         * one).
         */
        public class CAlphaAtomIterator extends AtomIterator {
            private final int caCo;

            CAlphaAtomIterator(int fromResidue, int toResidue) {
                super(new int[0]);
                // Math.max keeps the size at zero when the range is empty or reversed.
                int[] a = new int[Math.max(0, toResidue - fromResidue + 1)];
                int n = 0;
                int m = 0;
                for (int i = fromResidue; i <= toResidue; ++i) {
                    Residue r = residues.get(i);
                    if (r.ca >= 0) {
                        a[n++] = r.ca;
                        // Only residues that have a C-alpha are counted, so a residue with an
                        // oxygen but no C-alpha adds nothing.
                        m += r.o >= 0 ? 1 : 0;
                    }
                }
                order = new int[n];
                System.arraycopy(a, 0, order, 0, n);
                caCo = m;
            }

            /** @return the number of residues with both a C-alpha and a carbonyl oxygen */
            public int getCaCoCount() {
                return caCo;
            }

            /** @return the carbonyl oxygen of the current residue, -1 if it has none */
            public int getCarbonylOxygen() {
                return residueOf(current()).o;
            }
        }

        /**
         * Iterates the helices.
         */
        public class HelixIterator extends SegmentIterator {
            HelixIterator() {
                super(helices);
            }

            public Helix next() {
                // The helix list holds only Helix objects (see secondaryStructure), so the cast
                // holds.
                return (Helix) super.segments.get(super.i++);
            }
        }

        /**
         * Iterates the strands of the sheets.
         */
        public class SheetIterator extends SegmentIterator {
            SheetIterator() {
                super(sheets);
            }

            public Sheet next() {
                return (Sheet) super.segments.get(super.i++);
            }
        }

        /**
         * Iterates the turns.
         */
        public class TurnIterator extends SegmentIterator {
            TurnIterator() {
                super(turns);
            }

            public Segment next() {
                return super.segments.get(super.i++);
            }
        }

        /**
         * A helix.
         */
        public class Helix extends Segment {
            Helix(String label, int from, int to) {
                super(label, Protein.this, from, to);
            }
        }

        /**
         * A strand of a sheet.
         */
        public class Sheet extends Segment {
            Sheet(String label, int from, int to) {
                super(label, Protein.this, from, to);
            }
        }
    }

    /**
     * A nucleic acid chain.
     */
    public class NucleicAcid extends Polymer {

        /** @return the phosphorus atoms of the nucleotides (those that have one) */
        public BackboneAtomIterator getBackboneAtomIterator() {
            int[] a = new int[residues.size()];
            int n = 0;
            for (Residue r : residues) {
                Integer p = r.atoms.get("P");
                if (p != null) {
                    a[n++] = p;
                }
            }
            int[] b = new int[n];
            System.arraycopy(a, 0, b, 0, n);
            return new BackboneAtomIterator(b);
        }

        /**
         * Iterates the backbone atoms of the nucleotides.
         */
        public class BackboneAtomIterator extends AtomIterator {
            BackboneAtomIterator(int[] order) {
                super(order);
            }

            /**
             * @param atomName an atom name, e.g. "N9"
             * @return that atom of the current nucleotide, -1 if it has none
             */
            public int getAtom(String atomName) {
                Integer i = residueOf(current()).atoms.get(atomName);
                return i != null ? i : -1;
            }
        }
    }

    /**
     * A hetero group: a ligand, an ion or the water.
     */
    public class HeteroComponent extends Component {
        /** @return whether it is a single atom (not of water) */
        public boolean isIon() {
            // Hydrogens are not counted, so a group of one oxygen and one hydrogen counts as an
            // ion.
            return !(this instanceof Water) && getAtomCount(false) == 1;
        }

        /** @return whether it is a ligand: neither water nor an ion */
        public boolean isLigand() {
            return !(this instanceof Water) && !isIon();
        }
    }

    /**
     * The water molecules.
     */
    public class Water extends HeteroComponent {
    }

    private static double distance(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Reads the records of a PDB file into the components.
     */
    private class PdbParser {
        private final List<String[]> ssRecords = new ArrayList<String[]>();
        /**
         * Serial number to the atom record {atom, name, B-factor, residue}, for resolving CONECT
         * records. A repeated serial keeps the later atom.
         */
        private final Map<Integer, Object[]> serials = new HashMap<Integer, Object[]>();
        /**
         * Unordered serial pair to the number of times CONECT lists it.
         */
        private final Map<Long, Integer> conect = new HashMap<Long, Integer>();
        private final List<Residue> polymerResidues = new ArrayList<Residue>();
        private final List<List<Object[]>> polymerAtoms = new ArrayList<List<Object[]>>();
        private final List<Object[]> waterAtoms = new ArrayList<Object[]>();
        private final List<Residue> waterResidues = new ArrayList<Residue>();
        private final List<Residue> heteroResidues = new ArrayList<Residue>();
        private final List<List<Object[]>> heteroAtoms = new ArrayList<List<Object[]>>();
        private Residue last = null;
        /**
         * Set by TER and cleared by the next new residue of any kind. A TER therefore splits a
         * chain only if the next new residue is a polymer residue.
         */
        private boolean chainBreak = false;
        private final List<Integer> chainStarts = new ArrayList<Integer>();

        void parse(BufferedReader r) throws IOException {
            String line;
            String compound = null;
            while ((line = r.readLine()) != null) {
                // The record name is columns 1 to 6, trimmed; a shorter line is taken whole.
                String rec = line.length() >= 6 ? line.substring(0, 6).trim() : line.trim();
                // Reading stops at the first ENDMDL or END, so later models are skipped, along
                // with any CONECT records after ENDMDL.
                if (rec.equals("ENDMDL") || rec.equals("END")) {
                    break;
                } else if (rec.equals("HEADER") && line.length() > 62) {
                    name = field(line, 62, 66);
                } else if (rec.equals("COMPND") && compound == null) {
                    // Only the first COMPND line is used, stripped of a "MOLECULE:" prefix and a
                    // trailing semicolon.
                    compound = field(line, 10, 80).replaceFirst("^MOLECULE: *", "").replaceFirst(";$", "");
                } else if (rec.equals("HELIX") || rec.equals("SHEET") || rec.equals("TURN")) {
                    // Secondary structure records are kept until all atoms are read, because they
                    // refer to residues that may not exist yet.
                    ssRecords.add(new String[] {rec, line});
                } else if (rec.equals("TER")) {
                    chainBreak = true;
                } else if (rec.equals("ATOM") || rec.equals("HETATM")) {
                    atom(line, rec.equals("HETATM"));
                } else if (rec.equals("CONECT")) {
                    conect(line);
                }
            }
            if (name.length() == 0 && compound != null) {
                name = compound;
            }
            // Only atoms with a serial number count here, so a file whose atoms all lack one is
            // rejected.
            if (serials.isEmpty()) {
                throw new IOException("No atoms in the PDB file");
            }
            build();
        }

        private void atom(String line, boolean hetero) {
            char alt = line.length() > 16 ? line.charAt(16) : ' ';
            // Only blank, 'A' or '1' alternate locations are kept, so each atom is read once.
            if (alt != ' ' && alt != 'A' && alt != '1') {
                return;
            }
            String atomName = field(line, 12, 16);
            String resName = field(line, 17, 20);
            char chain = line.length() > 21 ? line.charAt(21) : ' ';
            // A blank sequence number becomes 0; a non-numeric one throws NumberFormatException.
            int seq = Integer.parseInt(field(line, 22, 26).length() > 0 ? field(line, 22, 26) : "0");
            char icode = line.length() > 26 ? line.charAt(26) : ' ';
            String sym = field(line, 76, 78);
            // Without an element column, the first letter of the atom name is used, e.g. "1HB"
            // becomes "H". A name with no letters gives carbon.
            if (sym.length() == 0) {
                sym = atomName.replaceAll("[^A-Za-z]", "");
                sym = sym.length() > 0 ? sym.substring(0, 1) : "C";
            }
            // Deuterium is read as hydrogen.
            if (sym.equalsIgnoreCase("D")) {
                sym = "H";
            }
            int z = PeriodicSystem.getAtomicNumber(sym);
            // An unknown element symbol gives carbon.
            MolAtom a = new MolAtom(z > 0 ? z : 6, number(line, 30, 38), number(line, 38, 46),
                    number(line, 46, 54));
            String charge = field(line, 78, 80);
            // Only the two-character form is read: "2+" gives 2, "1-" gives -1.
            if (charge.length() == 2) {
                int q = Character.digit(charge.charAt(0), 10);
                a.setCharge(charge.charAt(1) == '-' ? -q : q);
            }
            float b = (float) number(line, 60, 66);

            // A new residue starts whenever the sequence number, insertion code, chain or name
            // differs from the previous atom line. Residues are not looked up, so interleaved
            // lines of one residue make two residues.
            if (last == null || last.seq != seq || last.icode != icode || last.chain != chain
                    || !last.resName.equals(resName)) {
                Residue res = new Residue();
                res.resName = resName;
                res.seq = seq;
                res.icode = icode;
                res.chain = chain;
                res.type = PDBResidues.getResidueTypeId(resName);
                boolean poly = PDBResidues.isAminoAcid(resName) || PDBResidues.isNucleotide(resName);
                if (poly) {
                    // A new chain starts after TER, at the first polymer residue, or when the
                    // chain letter changes. Hetero groups between polymer residues do not split a
                    // chain.
                    if (chainBreak || polymerResidues.isEmpty()
                            || polymerResidues.get(polymerResidues.size() - 1).chain != chain) {
                        chainStarts.add(polymerResidues.size());
                    }
                    polymerResidues.add(res);
                    polymerAtoms.add(new ArrayList<Object[]>());
                } else if (PDBResidues.isWater(resName)) {
                    waterResidues.add(res);
                } else {
                    heteroResidues.add(res);
                    heteroAtoms.add(new ArrayList<Object[]>());
                }
                chainBreak = false;
                last = res;
            }
            // The layout {MolAtom, name, Float B-factor, Residue} is what build casts back when
            // adding atoms.
            Object[] atom = new Object[] {a, atomName, b, last};
            if (PDBResidues.isWater(resName)) {
                waterAtoms.add(atom);
            } else if (PDBResidues.isAminoAcid(resName) || PDBResidues.isNucleotide(resName)) {
                polymerAtoms.get(polymerAtoms.size() - 1).add(atom);
            } else {
                heteroAtoms.get(heteroAtoms.size() - 1).add(atom);
            }
            String serial = field(line, 6, 11);
            if (serial.length() > 0) {
                serials.put(Integer.valueOf(serial), atom);
            }
        }

        private void conect(String line) {
            int from = Integer.parseInt(field(line, 6, 11));
            // Up to four bonded serials, in five-column fields starting at column 12.
            for (int c = 11; c < 31; c += 5) {
                String s = field(line, c, c + 5);
                if (s.length() > 0) {
                    int to = Integer.parseInt(s);
                    // The smaller serial goes in the high half, so both directions share one key.
                    // For example, 5 to 3 gives (3 << 32) | 5.
                    long key = ((long) Math.min(from, to) << 32) | Math.max(from, to);
                    Integer n = conect.get(key);
                    conect.put(key, n == null ? 1 : n + 1);
                }
            }
        }

        private void build() {
            // A closing index makes the last chain run to the end of the list.
            chainStarts.add(polymerResidues.size());
            for (int c = 0; c + 1 < chainStarts.size(); ++c) {
                int from = chainStarts.get(c);
                int to = chainStarts.get(c + 1);
                int amino = 0;
                for (int i = from; i < to; ++i) {
                    amino += PDBResidues.isAminoAcid(polymerResidues.get(i).resName) ? 1 : 0;
                }
                // A chain is a protein when at least half its residues are amino acids. A tie
                // counts as protein, e.g. 3 of 6.
                Polymer p = amino * 2 >= to - from ? new Protein() : new NucleicAcid();
                char chain = polymerResidues.get(from).chain;
                p.compName = (p instanceof Protein ? "Protein" : "Nucleic acid")
                        + (chain != ' ' ? " " + chain : "");
                for (int i = from; i < to; ++i) {
                    if (p instanceof NucleicAcid) {
                        polymerResidues.get(i).ss = NUCLEIC;
                    }
                    for (Object[] a : polymerAtoms.get(i)) {
                        p.addAtom((MolAtom) a[0], (String) a[1], (Float) a[2], (Residue) a[3]);
                    }
                }
                // Only polymer chains link consecutive residues; hetero groups and water are
                // bonded within each residue only.
                p.makeBonds(true);
                if (p instanceof Protein) {
                    secondaryStructure((Protein) p);
                }
                components.add(p);
            }
            // Each hetero residue becomes a component of its own, named by its label, e.g.
            // "HEM201".
            for (int i = 0; i < heteroResidues.size(); ++i) {
                HeteroComponent h = new HeteroComponent();
                h.compName = heteroResidues.get(i).label();
                for (Object[] a : heteroAtoms.get(i)) {
                    h.addAtom((MolAtom) a[0], (String) a[1], (Float) a[2], (Residue) a[3]);
                }
                h.makeBonds(false);
                conectBonds(h);
                components.add(h);
            }
            // All waters form one component, made only if there is any water.
            if (!waterAtoms.isEmpty()) {
                Water w = new Water();
                w.compName = "Water";
                for (Object[] a : waterAtoms) {
                    w.addAtom((MolAtom) a[0], (String) a[1], (Float) a[2], (Residue) a[3]);
                }
                w.makeBonds(false);
                components.add(w);
            }
        }

        /** Sets the bond orders given by repeated CONECT records within a hetero group. */
        private void conectBonds(HeteroComponent h) {
            for (Map.Entry<Long, Integer> e : conect.entrySet()) {
                Object[] a = serials.get((int) (e.getKey() >> 32));
                Object[] b = serials.get((int) (e.getKey() & 0xffffffffL));
                // Pairs with an atom outside this group are skipped, so CONECT bonds between
                // groups or to a polymer are not made.
                if (a == null || b == null || h.mol.indexOf((MolAtom) a[0]) < 0
                        || h.mol.indexOf((MolAtom) b[0]) < 0) {
                    continue;
                }
                MolAtom x = (MolAtom) a[0];
                MolAtom y = (MolAtom) b[0];
                // A bond already found by distance is reused and only its order set. With integer
                // division, a count of 1 to 3 gives 1, 4 or 5 gives 2, and 6 or more gives 3.
                MolBond bond = x.getBondTo(y);
                if (bond == null) {
                    bond = new MolBond(x, y);
                    h.mol.add(bond);
                }
                // each end lists the bond, so a double bond appears four times
                bond.setType(Math.min(3, Math.max(1, e.getValue() / 2)));
            }
        }

        /**
         * Called for each protein with all records; the chain letter picks the records that apply.
         */
        private void secondaryStructure(Protein p) {
            for (String[] rec : ssRecords) {
                String line = rec[1];
                String kind = rec[0];
                char chain;
                int fromSeq;
                int toSeq;
                String label;
                if (kind.equals("HELIX")) {
                    chain = charAt(line, 19);
                    fromSeq = intField(line, 21, 25);
                    toSeq = intField(line, 33, 37);
                    label = "Helix " + field(line, 11, 14);
                } else if (kind.equals("SHEET")) {
                    chain = charAt(line, 21);
                    fromSeq = intField(line, 22, 26);
                    toSeq = intField(line, 33, 37);
                    label = "Sheet " + field(line, 11, 14) + " " + field(line, 7, 10);
                } else {
                    chain = charAt(line, 19);
                    fromSeq = intField(line, 20, 24);
                    toSeq = intField(line, 31, 35);
                    label = "Turn " + field(line, 11, 14);
                }
                int from = -1;
                int to = -1;
                for (int i = 0; i < p.residues.size(); ++i) {
                    Residue r = p.residues.get(i);
                    // Residues are matched by chain and sequence number range, ignoring insertion
                    // codes. A later record overwrites the type of residues it overlaps.
                    if (r.chain == chain && r.seq >= fromSeq && r.seq <= toSeq) {
                        from = from < 0 ? i : from;
                        to = i;
                        r.ss = kind.equals("HELIX") ? HELIX : kind.equals("SHEET") ? SHEET : TURN;
                    }
                }
                // A record that matches no residue of this protein adds no segment.
                if (from < 0) {
                    continue;
                }
                if (kind.equals("HELIX")) {
                    p.helices.add(p.new Helix(label, from, to));
                } else if (kind.equals("SHEET")) {
                    p.sheets.add(p.new Sheet(label, from, to));
                } else {
                    p.turns.add(new Segment(label, p, from, to));
                }
            }
        }
    }

    private static char charAt(String line, int i) {
        return line.length() > i ? line.charAt(i) : ' ';
    }

    private static int intField(String line, int from, int to) {
        String s = field(line, from, to);
        return s.length() > 0 ? Integer.parseInt(s) : 0;
    }

    /**
     * Columns are 0-based, end exclusive. A line ending inside the field gives what is there, and
     * a line ending before it gives an empty string; the result is trimmed.
     */
    private static String field(String line, int from, int to) {
        if (line.length() <= from) {
            return "";
        }
        return line.substring(from, Math.min(to, line.length())).trim();
    }

    private static double number(String line, int from, int to) {
        String s = field(line, from, to);
        // A blank field gives 0.
        return s.length() > 0 ? Double.parseDouble(s) : 0;
    }
}
