package beldetia.descriptors;

import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Fingerprint of a reaction: the chemical hashed fingerprint of the paths of all its reactants,
 * agents and products. A reaction whose heavy atoms are not all mapped is reported as having an
 * incomplete mapping.
 */
public class ReactionFingerprint {

    private RFParameters parameters = new RFParameters();
    private byte[] data;
    private boolean mappingIncomplete;

    /** @param parameters the parameters used by the next generation */
    public void setParameters(RFParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Generates the fingerprint.
     * @param mol a reaction, or a molecule taken as it is
     * @throws MDGeneratorException if the length is not a whole number of bytes
     */
    public void generate(Molecule mol) throws MDGeneratorException {
        // A multiple of 8 is enough here, unlike the 32 of DescriptorGenerator: 520 bits pass, as
        // 65 bytes.
        if (parameters.getLength() <= 0 || parameters.getLength() % 8 != 0) {
            throw new MDGeneratorException("Invalid fingerprint length: " + parameters.getLength());
        }
        ScreenMol screen = new ScreenMol(parameters.getLength() / 8);
        byte[] fp = new byte[parameters.getLength() / 8];
        // Reset on each call so an earlier reaction's flag is not carried over; a plain molecule
        // always leaves it false.
        mappingIncomplete = false;
        Molecule[] parts = mol instanceof RxnMolecule ? components((RxnMolecule) mol) : new Molecule[] {mol};
        for (Molecule part : parts) {
            screen.setMol(part);
            byte[] p = screen.getFingerprint(parameters.getBondCount(), parameters.getBitCount());
            for (int i = 0; i < fp.length; i++) {
                // Bits are ORed, so a bit set by any reactant, agent or product is set, whatever
                // the order of the parts.
                fp[i] |= p[i];
            }
            if (mol instanceof RxnMolecule) {
                for (int i = 0; i < part.getAtomCount(); i++) {
                    // Only hydrogens may lack a map; a heavy atom with map 0 in any part, agents
                    // included, sets the flag.
                    if (part.getAtom(i).getAtno() != 1 && part.getAtom(i).getAtomMap() == 0) {
                        mappingIncomplete = true;
                    }
                }
            }
        }
        data = fp;
    }

    private static Molecule[] components(RxnMolecule r) {
        int n = r.getReactantCount();
        int a = r.getAgentCount();
        int p = r.getProductCount();
        Molecule[] m = new Molecule[n + a + p];
        for (int i = 0; i < n; i++) {
            m[i] = r.getReactant(i);
        }
        for (int i = 0; i < a; i++) {
            m[n + i] = r.getAgent(i);
        }
        for (int i = 0; i < p; i++) {
            m[n + a + i] = r.getProduct(i);
        }
        return m;
    }

    /** @return the fingerprint bytes of the last generation */
    public byte[] toData() {
        return data;
    }

    /** @return true if the last reaction had heavy atoms without an atom map */
    public boolean isReactionMappingIncomplete() {
        return mappingIncomplete;
    }

    /**
     * Gets the chemical hashed fingerprint part of a reaction fingerprint, which screens the
     * structures of the reaction.
     * @param reactionFingerprint the reaction fingerprint as ints
     * @param length the number of ints wanted
     * @return the chemical hashed fingerprint
     */
    public static int[] getChemicalHashedFingerprint(int[] reactionFingerprint, int length) {
        // Truncates to length ints, or pads with zeros if length exceeds the array; a negative
        // length throws NegativeArraySizeException.
        return java.util.Arrays.copyOf(reactionFingerprint, length);
    }
}
