package beldetia.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The standard residues of Protein Data Bank files: the amino acids, the nucleotides and water,
 * with the partial charges of their atoms. The table is read from the resource
 * {@code pdbresidues.txt} beside this class; its charges are those of the ionized side chains
 * and phosphates at pH 7, every other atom having none.
 */
public class PDBResidues {

    /** Residue kind: amino acid. */
    public static final int AMINO_ACID = 1;
    /** Residue kind: nucleotide. */
    public static final int NUCLEOTIDE = 2;
    /** Residue kind: water. */
    public static final int WATER = 3;

    /** Residue type id of water; the amino acids are 1 to 20, the nucleotides 21 to 25. */
    public static final int WATER_TYPE = 26;

    private static final String NUCLEOTIDE_CODES = "ACGUT";

    /**
     * kinds is assigned last and serves as the loaded flag.
     */
    private static Map<String, Integer> kinds;
    private static Map<String, Character> codes;
    private static Map<String, Float> charges;

    private PDBResidues() {
    }

    /**
     * Reads the residue table with the partial charges of the residue atoms, once.
     */
    public static synchronized void readPartialCharges() {
        // This is synchronized, so concurrent first calls read the file once; later calls return
        // here.
        if (kinds != null) {
            return;
        }
        Map<String, Integer> k = new HashMap<String, Integer>();
        Map<String, Character> c = new HashMap<String, Character>();
        Map<String, Float> q = new HashMap<String, Float>();
        InputStream in = PDBResidues.class.getResourceAsStream("pdbresidues.txt");
        if (in == null) {
            // A missing resource is an error, not an empty table.
            throw new IllegalStateException("Residue table pdbresidues.txt not found");
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // Fields are the name, a one-character code, a kind word, then atom=charge
                    // pairs.
                    String[] f = line.split("\\s+");
                    String name = f[0];
                    c.put(name, f[1].charAt(0));
                    // Any kind word other than "amino" or "nucleic" counts as water.
                    k.put(name, f[2].equals("amino") ? AMINO_ACID
                            : f[2].equals("nucleic") ? NUCLEOTIDE : WATER);
                    for (int i = 3; i < f.length; ++i) {
                        int eq = f[i].indexOf('=');
                        // Charges are keyed "residue:atom", e.g. NZ=1 on LYS goes under "LYS:NZ".
                        q.put(name + ":" + f[i].substring(0, eq), Float.valueOf(f[i].substring(eq + 1)));
                    }
                }
            } finally {
                // The reader is closed even when parsing throws.
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the residue table", e);
        }
        // The fields are set only after a full read, with kinds last. A failed read leaves kinds
        // null, and the next call tries again.
        codes = c;
        charges = q;
        kinds = k;
    }

    private static int kindOf(String residue) {
        readPartialCharges();
        // Names are trimmed and upper-cased, so " ala" finds ALA. Null and unknown names give 0.
        Integer k = residue != null ? kinds.get(residue.trim().toUpperCase()) : null;
        return k != null ? k : 0;
    }

    /**
     * @param residue a residue name, e.g. "ALA"
     * @return whether it is a standard amino acid
     */
    public static boolean isAminoAcid(String residue) {
        return kindOf(residue) == AMINO_ACID;
    }

    /**
     * @param residue a residue name, e.g. "DG"
     * @return whether it is a standard nucleotide
     */
    public static boolean isNucleotide(String residue) {
        return kindOf(residue) == NUCLEOTIDE;
    }

    /**
     * @param residue a residue name, e.g. "HOH"
     * @return whether it is water
     */
    public static boolean isWater(String residue) {
        return kindOf(residue) == WATER;
    }

    /**
     * Returns the type id of a residue: 1 to 20 for the amino acids in the alphabetical order of
     * their codes, 21 to 25 for the nucleotides A, C, G, U and T, 26 for water, 0 for others.
     * @param residue the residue name
     * @return the type id
     */
    public static int getResidueTypeId(String residue) {
        switch (kindOf(residue)) {
        case AMINO_ACID:
            // Amino acid ids come from Molecule, not from this table.
            return beldetia.struc.Molecule.residueTypeOf(residue);
        case NUCLEOTIDE:
            // The code's position in "ACGUT" gives 21..25, e.g. G gives 21 + 2 = 23.
            return 21 + NUCLEOTIDE_CODES.indexOf(codes.get(residue.trim().toUpperCase()));
        case WATER:
            return WATER_TYPE;
        default:
            return 0;
        }
    }

    /**
     * Returns the partial charge of an atom of a standard residue.
     * @param residue the residue name
     * @param atom the atom name, e.g. "NZ"
     * @return the charge, 0 for atoms without one and for other residues
     */
    public static float getPartialCharge(String residue, String atom) {
        readPartialCharges();
        // Null names give 0 rather than throwing.
        if (residue == null || atom == null) {
            return 0;
        }
        // The key has the same "RESIDUE:ATOM" form as the stored keys.
        Float q = charges.get(residue.trim().toUpperCase() + ":" + atom.trim().toUpperCase());
        return q != null ? q : 0;
    }
}
