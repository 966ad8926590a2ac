package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * Something that computes a fingerprint (a bit string packed into ints) of a molecule, such as
 * the screening fingerprints of structure search.
 */
public interface FingerprintGenerator {

    /**
     * @param mol the molecule
     * @return the fingerprint
     */
    int[] getFingerprint(Molecule mol);
}
