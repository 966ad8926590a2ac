package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Fused ring systems with retained names (naphthalene, anthracene, phenanthrene, quinoline,
 * 1H-indole, ...), also hydrogenated ("1,2,3,4-tetrahydronaphthalene").
 */
class SpecialFusedRingSystem {

    private SpecialFusedRingSystem() {
    }

    /**
     * @param molecule the ring system
     * @param atomIndexMap its atoms in the structure
     * @param rs its rings and fusions
     * @return the part of the ring system, or null if it has no retained name
     */
    static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
        // Only the atoms and bonds of the molecule decide; the first FUSED template that matches
        // gives the name.
        return Search.fused(molecule, atomIndexMap);
    }
}
