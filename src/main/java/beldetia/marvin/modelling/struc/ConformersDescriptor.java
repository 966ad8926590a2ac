package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The conformers of a molecule kept in its property {@link #PROPERTY}: a text of one line with
 * the conformer count, the atom count and the atomic numbers, then one line per conformer with
 * its energy (NaN if unknown) and the x, y, z of each atom.
 */
public class ConformersDescriptor {

    /** The property that holds the descriptor. */
    public static final String PROPERTY = "Clean3DConformersDescriptor";

    /** The property that holds a conformer's energy. */
    public static final String ENERGY_PROPERTY = "Energy";

    /**
     * Gives the conformers of a molecule: those its descriptor holds, or, if it has none or
     * recalculation is asked, those a 3D cleaning with conformer generation finds.
     * @param m the molecule
     * @param recalculate whether the conformers are generated even if a descriptor is there
     * @return the conformers, lowest energy first, or null if none could be made
     */
    public static Molecule[] getConformers(Molecule m, boolean recalculate) {
        // A descriptor that doesn't fit the atoms counts as absent and leads to generation.
        if (recalculate || !checkConformersDescriptor(m, false)) {
            // Cleaning a clone leaves m's coordinates and properties unchanged. The conformers are
            // read from the descriptor the cleaning leaves on the clone, and none means null.
            Molecule c = m.cloneMolecule();
            c.clean(3, "[ca]{10}{10}E", null);
            if (!checkConformersDescriptor(c, false)) {
                return null;
            }
            // These conformers are copies of the cleaned clone, not of m.
            return constructConformers(c);
        }
        return constructConformers(m);
    }

    /**
     * @param m the molecule
     * @param verbose whether the reason of a refusal is printed
     * @return whether the molecule has a descriptor property
     */
    public static boolean checkDescriptorPresence(Molecule m, boolean verbose) {
        boolean ok = m.getProperty(PROPERTY) != null;
        if (!ok && verbose) {
            System.err.println("No conformers descriptor.");
        }
        return ok;
    }

    /**
     * @param m the molecule
     * @param verbose whether the reason of a refusal is printed
     * @return whether the molecule has a descriptor that fits its atoms
     */
    public static boolean checkConformersDescriptor(Molecule m, boolean verbose) {
        if (!checkDescriptorPresence(m, verbose)) {
            return false;
        }
        // Missing tokens, bad numbers and mismatches all surface as runtime exceptions from parse,
        // and any of them means "no fitting descriptor".
        try {
            parse(m);
            return true;
        } catch (RuntimeException e) {
            if (verbose) {
                System.err.println("Bad conformers descriptor: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * @param m the molecule with a descriptor
     * @return copies of the molecule with the coordinates and the energy property of each
     *         conformer, or null if the molecule has no fitting descriptor
     */
    public static Molecule[] constructConformers(Molecule m) {
        if (!checkConformersDescriptor(m, false)) {
            return null;
        }
        // The text is parsed a second time here; the first parse only validated it.
        Object[] d = parse(m);
        double[][][] c = (double[][][]) d[0];
        double[] e = (double[]) d[1];
        Molecule[] res = new Molecule[c.length];
        for (int i = 0; i < c.length; i++) {
            res[i] = m.cloneMolecule();
            writeCoords(res[i], c[i]);
            res[i].setDim(3);
            // The energy is rounded to two decimals, so -12.3456 becomes "-12.35". An unknown
            // (NaN) energy sets the property to null.
            res[i].setProperty(ENERGY_PROPERTY,
                    Double.isNaN(e[i]) ? null : String.valueOf(Math.rint(e[i] * 100.0) / 100.0));
        }
        return res;
    }

    /** Writes coordinates (one row of x, y, z per atom, as many as the molecule has) to it. */
    public static void writeCoords(Molecule m, double[][] coords) {
        writeCoords(m, coords, false);
    }

    /**
     * Writes coordinates to a molecule.
     * @param m the molecule
     * @param coords x, y, z of each atom
     * @param partial whether the rows and the atoms may differ in number (the common first ones
     *        are written); otherwise they must be as many
     */
    public static void writeCoords(Molecule m, double[][] coords, boolean partial) {
        int n = m.getAtomCount();
        // Only the strict mode checks the counts; the partial mode writes min(atoms, rows) and
        // leaves the rest unchanged.
        if (!partial && coords.length != n) {
            throw new IllegalArgumentException(coords.length + " coordinates for " + n + " atoms");
        }
        for (int i = 0; i < Math.min(n, coords.length); i++) {
            // Every written row needs at least three entries.
            m.getAtom(i).setXYZ(coords[i][0], coords[i][1], coords[i][2]);
        }
    }

    /**
     * Stores conformers in the molecule's descriptor property.
     * @param m the molecule
     * @param coords the coordinates of each conformer; rows beyond the molecule's atoms are left
     *        out
     * @param energies the energy of each conformer, or null
     */
    public static void createAndStoreConformersDescriptor(Molecule m, double[][][] coords,
                                                          double[] energies) {
        int n = m.getAtomCount();
        StringBuilder sb = new StringBuilder();
        // Header tokens: conformer count, atom count, then one atomic number per atom.
        sb.append(coords.length).append(' ').append(n);
        for (int i = 0; i < n; i++) {
            sb.append(' ').append(m.getAtom(i).getAtno());
        }
        for (int k = 0; k < coords.length; k++) {
            // A non-null energies array needs an entry for every conformer.
            sb.append('\n').append(energies == null ? "NaN" : String.valueOf(energies[k]));
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < 3; j++) {
                    // Locale.ROOT keeps '.' as the decimal separator so parse can read the text
                    // back under any default locale. Five decimals bound the stored precision.
                    sb.append(' ').append(String.format(Locale.ROOT, "%.5f", coords[k][i][j]));
                }
            }
        }
        m.setProperty(PROPERTY, sb.toString());
    }

    /** @return the coordinates and energies of the descriptor; throws if it does not fit */
    private static Object[] parse(Molecule m) {
        // The tokenizer splits on all whitespace, newlines included, so only the order of tokens
        // is checked. Tokens after the last conformer are ignored.
        StringTokenizer st = new StringTokenizer(m.getProperty(PROPERTY));
        int count = Integer.parseInt(st.nextToken());
        int n = Integer.parseInt(st.nextToken());
        // Both the atom count and the sequence of elements must match, so a descriptor written for
        // other atoms is rejected.
        if (n != m.getAtomCount()) {
            throw new IllegalArgumentException(n + " atoms, the molecule has " + m.getAtomCount());
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (Integer.parseInt(st.nextToken()) != a.getAtno()) {
                throw new IllegalArgumentException("atom " + (i + 1) + " differs");
            }
        }
        // A count of zero yields empty arrays. A negative count throws, which the check treats as
        // a bad descriptor.
        double[][][] c = new double[count][n][3];
        double[] e = new double[count];
        for (int k = 0; k < count; k++) {
            e[k] = Double.parseDouble(st.nextToken());
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < 3; j++) {
                    c[k][i][j] = Double.parseDouble(st.nextToken());
                }
            }
        }
        return new Object[] {c, e};
    }
}
