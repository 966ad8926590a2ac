package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;

/**
 * Utility functions for the struc encoding version of BeldeTia name backwards
 * compatibility
 * 
 */
public class ParserUtilLegacy {
  
    /** Hantsch-Widman nomenclature ending*/
    public static final String HantschWidmanEnding = "[HWE]";

    /**
     * Atomic numbers accepted by is6CAtom. Lookup is by value, so order does not matter.
     */
    private static final IntVector SixCAtoms = new IntVector(new int[] { 9, 17, 35, 53, 7, 15, 33, 51, 13, 31, 49, 81 });
    
    /**
     * Check whether the given atom is 6C or not
     * @param atLabel atomic number
     * @return true if the atom is 6C else false
     */
    public static boolean is6CAtom(int atLabel){
        return SixCAtoms.contains(atLabel);
    }
    
    /**
     * Check whether an hetero-atom can participate in hetero-chain or not
     * @param hAtom the hetero atom to check
     * @return true if the atom can participate otherwise false
     */
    static boolean isHeteroChainAtom(HeteroAtomStr hAtom) {
        String atName = hAtom.getName();
        // The name must not be null. A match on any listed ending, the "amin" substring or any
        // listed prefix excludes the atom. Matching is case-sensitive on the name as given.
        return (!atName.endsWith("oxy")) && (!atName.endsWith("a")) && (atName.indexOf("amin") < 0)
                && (!atName.startsWith("oxidan")) && (!atName.startsWith("plumb")) && (!atName.startsWith("oxido"))
                && (!atName.startsWith("chlor")) && (!atName.startsWith("astat")) && (!atName.startsWith("fluor"))
                && (!atName.startsWith("bromo")) && (!atName.startsWith("mangan")) && (!atName.startsWith("nickel"));
    }
}

/* EOF */
