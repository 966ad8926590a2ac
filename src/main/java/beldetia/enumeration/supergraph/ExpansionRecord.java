package beldetia.enumeration.supergraph;

import java.util.Arrays;

/**
 * One choice made when a structure of a Markush structure is taken from its supergraph: the
 * feature (its type and the numbers that name it) and the value chosen for it. Types: 1 atom
 * list (atom index; value the atomic number), 2 bond list (bond index; value the bond type),
 * 3 link node (atom index; value the repetitions), 4 position variation (bond index, S-group
 * index; value the index of the atom bonded), 5 repeating unit (S-group index; value the
 * repetitions), 6 R-group (R atom index, R-group index; value the member index). Indexes are
 * those of the graph union of the Markush structure.
 */
public class ExpansionRecord {

    /**
     * A feature of a Markush structure: its type and the numbers that name it.
     */
    public static class Feature {
        private final int type;
        private final int[] data;

        Feature(int type, int[] data) {
            this.type = type;
            this.data = data;
        }

        /** @return the feature type */
        public int getType() {
            return type;
        }

        /** @return the numbers that name the feature */
        public int[] getData() {
            // A copy is returned so that callers cannot change the data that equals and hashCode
            // rely on.
            return data.clone();
        }

        @Override
        public boolean equals(Object o) {
            // Two features are equal when their type and data are equal; the chosen value is not
            // part of a feature.
            return o instanceof Feature && ((Feature) o).type == type
                    && Arrays.equals(((Feature) o).data, data);
        }

        @Override
        public int hashCode() {
            return type * 31 + Arrays.hashCode(data);
        }
    }

    private final Feature feature;
    private final int value;

    /**
     * @param type the feature type
     * @param args the numbers that name the feature, then the value chosen
     */
    public ExpansionRecord(int type, int... args) {
        // The last argument is the value and the rest name the feature, so at least one argument
        // is needed. For example, (6, 3, 1, 2) gives feature 6 [3, 1] with value 2.
        feature = new Feature(type, Arrays.copyOf(args, args.length - 1));
        value = args[args.length - 1];
    }

    /** @return the feature */
    public Feature getFeature() {
        return feature;
    }

    /** @return the value chosen */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, "6[3, 1]=2".
        return feature.type + Arrays.toString(feature.data) + "=" + value;
    }
}
