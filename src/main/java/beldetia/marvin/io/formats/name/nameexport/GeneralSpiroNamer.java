package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Spiro ring assemblies with polycyclic components, named by their components
 * ("spiro[cyclohexane-1,1'-naphthalene]", "dispiro[...]"; IUPAC P-24.5), the locants of each
 * component primed after the first.
 */
abstract class GeneralSpiroNamer extends SimplePart {

    RingSystemRecognizer.RingTree tree;
    /** The components in the order they are cited. */
    ArrayList components = new ArrayList();
    /** The locant of each atom of the assembly. */
    int[] numbering;

    GeneralSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(m);
        this.tree = tree;
        this.numbering = new int[m.getAtomCount()];
    }

    /**
     * @return the namer of a spiro assembly of ring systems: one spiro atom, a centre with
     *         three or more components, or a row of components
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule mol) {
        // Two ring systems share a single spiro atom.
        if (tree.size == 2) {
            return new MonoSpiroNamer(tree, mol);
        }
        GeneralSpiroNamer b = BranchedSpiroNamer.create(tree, mol);
        // A null from the branched namer means there is no centre with three or more components,
        // so the components form a row.
        return b != null ? b : new UnbranchedSpiroNamer(tree, mol);
    }

    /**
     * The components name their own skeletons, unsaturation included.
     */
    @Override
    void analyseSaturation() {
    }

    /**
     * Names the components and puts them in citation order.
     */
    abstract void computePartNames();

    /**
     * Names one ring system of the assembly as a component.
     */
    NameComponent nameRingSystem(int index, RingSystem ringSystem) {
        // Each component is built as a structure of its own; map gives the indexes of its atoms in
        // the assembly.
        SubmoleculeBuilder builder = ringSystem.computeMolecule(originalMolecule);
        int[] map = builder.atomIndexMap.toArray();
        return new NameComponent(ringSystem.create(builder.getMolecule(), map), map);
    }

    NameComponent component(int i) {
        return (NameComponent) components.get(i);
    }

    /**
     * Inserts a component in alphanumerical order.
     */
    void insertSorted(NameComponent c) {
        int i = 0;
        // With "<= 0", a component equal to earlier ones goes after them, so equal components keep
        // their insertion order.
        while (i < components.size() && component(i).compareTo(c) <= 0) {
            i++;
        }
        components.add(i, c);
    }

    /**
     * Numbers the atoms of the assembly by the numbering of their components, primed by the
     * position of the component; a spiro atom keeps the locant of the first component.
     */
    void computeNumbering() {
        numbering = new int[originalMolecule.getAtomCount()];
        // -1 marks an atom that no component has numbered yet; primes then holds the position of
        // the component that numbered it.
        java.util.Arrays.fill(primes, -1);
        for (int k = 0; k < components.size(); k++) {
            NameComponent c = component(k);
            int[] l = c.getNumbering();
            for (int j = 0; j < c.atomIndexMap.length; j++) {
                int g = c.atomIndexMap[j];
                // A spiro atom is shared, so the first component in citation order gives its
                // locant and later ones skip it.
                if (primes[g] == -1) {
                    numbering[g] = l[j];
                    primes[g] = k;
                }
            }
        }
    }

    /** the primes of the first spiro locant of a component */
    protected String getFirstPrime(int index, String p) {
        // By default the component's own primes; subclasses may override.
        return p;
    }

    /** the primes of the second spiro locant of a component */
    protected String getSecondPrime(int index, String p) {
        return p;
    }

    /** the locant of the spiro atom a component shares with the next one */
    abstract int getFirstSpiroLocant(int compos, IntVector localSpiroAtoms, int[] numbering);

    /** the locant of the spiro atom a component shares with the one before */
    abstract int getSecondSpiroLocant(int compos, IntVector localSpiroAtoms, int[] numbering);

    /**
     * Writes the name: prefixes, the components with the locants of their spiro atoms, suffixes.
     */
    protected void computeName(StringBuffer name) {
        modifiers.printPrefix(numbering, primes, name);
        // A dash is added only when a prefix was written.
        if (name.length() > 0) {
            Util.appendDash(name);
        }
        name.append(descriptor());
        modifiers.printSuffix(numbering, primes, true, false, name);
    }

    private String descriptor() {
        StringBuilder sb = new StringBuilder();
        // n components share n-1 spiro atoms; the multiplier starts at two spiro atoms ("dispiro"
        // for three components), so two components give plain "spiro".
        int spiroAtoms = components.size() - 1;
        sb.append(spiroAtoms > 1 ? Chem.greek(spiroAtoms) : "").append("spiro[");
        for (int k = 0; k < components.size(); k++) {
            NameComponent c = component(k);
            int[] l = c.getNumbering();
            String prime = Util.primes(k);
            if (k > 0) {
                // Each component after the first cites its atom shared with the previous one
                // before its name, and each component before the last cites its atom shared with
                // the next one after it: "spiro[cyclohexane-1,1'-naphthalene]".
                sb.append(Util.locant(getSecondSpiroLocant(k, c.localSpiroAtoms, l)))
                        .append(getSecondPrime(k, prime)).append('-');
            }
            sb.append(c.name);
            if (k < components.size() - 1) {
                sb.append('-').append(Util.locant(getFirstSpiroLocant(k, c.localSpiroAtoms, l)))
                        .append(getFirstPrime(k, prime)).append(',');
            }
        }
        return sb.append(']').toString();
    }

    private void compute() {
        // Components are named once; the numbering is rebuilt on every call.
        if (components.isEmpty()) {
            computePartNames();
        }
        computeNumbering();
    }

    @Override
    int[][][] recognize() {
        compute();
        return new int[][][]{{Util.int0, numbering}};
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        compute();
        return descriptor();
    }

    @Override
    String getName() {
        compute();
        StringBuffer sb = new StringBuffer();
        computeName(sb);
        return modifiers.getFullName(sb.toString());
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    int parentSeniority() {
        // Fewer components give a larger value: two components give 0x10000000 + 0x08000000 - 1.
        return 0x10000000 + (0x08000000 - (tree.size - 1));
    }
}
