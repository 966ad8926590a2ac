package beldetia.descriptors;

import beldetia.reaction.Standardizer;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;

/**
 * Generates a molecular descriptor of a kind: "CF", the chemical hashed fingerprint, with the
 * parameters "Length" (bits), "BondCount" (the longest path) and "BitCount" (bits a path). The
 * molecule is standardized (with the standardizer, or aromatized) on a copy first.
 */
public class DescriptorGenerator {

    private int length = 512;
    private int bondCount = 5;
    private int bitCount = 2;
    private Standardizer standardizer;
    private byte[] data;

    /**
     * Creates a generator.
     * @param type the descriptor kind, "CF"
     * @throws MDGeneratorException if the kind is unknown
     */
    public DescriptorGenerator(String type) throws MDGeneratorException {
        // Matched ignoring case; any other kind, null included, is rejected here, so a generator
        // exists only for "CF".
        if (!"CF".equalsIgnoreCase(type)) {
            throw new MDGeneratorException("Unknown descriptor type: " + type);
        }
    }

    /**
     * Sets a parameter.
     * @param name "Length", "BondCount" or "BitCount"
     * @param value its value
     * @throws MDGeneratorException if the name is unknown or the value no number
     */
    public void setParameter(String name, String value) throws MDGeneratorException {
        int v;
        try {
            // The value is parsed before the name is looked at, so a bad number is reported even
            // for an unknown name.
            v = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new MDGeneratorException("Invalid value of " + name + ": " + value);
        }
        if ("Length".equalsIgnoreCase(name)) {
            length = v;
        } else if ("BondCount".equalsIgnoreCase(name)) {
            bondCount = v;
        } else if ("BitCount".equalsIgnoreCase(name)) {
            bitCount = v;
        } else {
            throw new MDGeneratorException("Unknown parameter: " + name);
        }
    }

    /** @param standardizer the standardizer, null for aromatization */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Generates the descriptor of a molecule.
     * @param mol the molecule, left as it is
     * @throws MDGeneratorException if the length is not a whole number of ints
     */
    public void generate(Molecule mol) throws MDGeneratorException {
        // Checked here, not in setParameter, which takes any int. getAsIntArray needs whole ints:
        // 512 bits are 64 bytes, or 16 ints.
        if (length <= 0 || length % 32 != 0) {
            throw new MDGeneratorException("Invalid fingerprint length: " + length);
        }
        // Works on a copy so the caller's molecule keeps its own aromaticity and form.
        Molecule m = mol.cloneMolecule();
        if (standardizer == null) {
            m.aromatize();
        } else {
            standardizer.standardize(m);
        }
        data = new ScreenMol(m, length / 8).getFingerprint(bondCount, bitCount);
    }

    /** @return the last descriptor as ints, the first byte the most significant */
    public int[] getAsIntArray() {
        // Needs a prior generate, or data is null. Four bytes make one int.
        int[] r = new int[data.length / 4];
        for (int i = 0; i < r.length; i++) {
            r[i] = BinaryDataUtil.getFingerprintInInt(data, i);
        }
        return r;
    }
}
