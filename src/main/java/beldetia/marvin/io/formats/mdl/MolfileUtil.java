/*
 * Holds fixed lookup tables for molfile Sgroup type names and for the names of generic group
 * symbols, built once in static initialisers and read through static methods.
 */
package beldetia.marvin.io.formats.mdl;

import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

public class MolfileUtil {
    /**
     * The array index is the type code; the null entry leaves code 14 without a name, so "DAT"
     * maps to 10 and "GRA" to 15.
     */
    public static final String[] SGROUP_TYPENAMES = new String[]{
            "SUP", "MUL", "SRU", "MON", "MER",
            "COP", "CRO", "MOD", "MIX", "FOR",
            "DAT", "ANY", "GEN", "COM", null,
            "GRA"
    };
    private static final Map<String, Integer> SGROUP_TYPES;
    private static final Set<String> SPEC_BEILSTEIN_GENERICS;

    static {
        SGROUP_TYPES = new TreeMap<>();
        for (int i = 0; i < SGROUP_TYPENAMES.length; i++) {
            if (SGROUP_TYPENAMES[i] != null) {
                SGROUP_TYPES.put(SGROUP_TYPENAMES[i], new Integer(i));
            }
        }
    }

    static {
        SPEC_BEILSTEIN_GENERICS = new TreeSet<>();
        final StringTokenizer toker = new StringTokenizer(
                "M AH QH XH MH G G* GH GH* ACY ACH " +
                        "ABC ABH AYL AYH ALK ALH AEL AEH AHC " +
                        "AHH AOX AOH CYC CYH CBC CBH ARY ARH " +
                        "CAL CAH CEL CEH CHC CHH HAR HAH CXX " +
                        "CXH");
        while (toker.hasMoreElements()) {
            SPEC_BEILSTEIN_GENERICS.add(toker.nextToken());
        }
    }

    /**
     * Returns null for a name not in the table; the name must not be null, since a TreeMap with
     * natural ordering rejects null keys.
     */
    public static Integer getSgroupType(String name) {
        return SGROUP_TYPES.get(name);
    }

    public static boolean isSpecBeilsteinGeneric(String name) {
        return SPEC_BEILSTEIN_GENERICS.contains(name);
    }

    /**
     * Gets the names of the generic groups (pseudo atoms standing for a kind of group).
     * @return the names, sorted
     */
    public static String[] getSpecBeilsteinGenerics() {
        // The TreeSet keeps the names in natural string order, so the array comes out sorted.
        return SPEC_BEILSTEIN_GENERICS.toArray(new String[SPEC_BEILSTEIN_GENERICS.size()]);
    }
}
