package beldetia.markush;

/**
 * A variable feature of a Markush structure, named by its type and a number: 1 atom list
 * (data: the atom's graph union index), 3 link node (the atom's index), 4 position variation
 * bond (see {@link #calcMultiBondData(int, int, int)}), 5 repeating unit (the S-group's index),
 * 6 R-group (the R-group's index). Features with equal type and data are equal.
 */
public class MarkushFeature {

    /**
     * Features are value objects: a feature made again with the same type and data is equal to and
     * hashes like the first, so it finds the same map entries.
     */
    private final int type;
    private final int data;

    /**
     * @param type the feature type
     * @param data the number that names the feature within its type
     */
    public MarkushFeature(int type, int data) {
        this.type = type;
        this.data = data;
    }

    /** @return the feature type */
    public int getType() {
        return type;
    }

    /** @return the number that names the feature within its type */
    public int getData() {
        return data;
    }

    /**
     * Packs the two ends of a position variation bond into one number.
     * @param variableIndex index of the multicenter atom
     * @param fixedIndex index of the atom at the other end
     * @param atomCount the number of atoms in the graph union
     * @return the packed number
     */
    public static int calcMultiBondData(int variableIndex, int fixedIndex, int atomCount) {
        // Example: variableIndex 3, fixedIndex 5, atomCount 10 gives 35. The two calc methods
        // below give back 3 and 5 only when 0 <= fixedIndex < atomCount and the product stays
        // within int range.
        return variableIndex * atomCount + fixedIndex;
    }

    /**
     * @param data number packed by {@link #calcMultiBondData(int, int, int)}
     * @param atomCount the number of atoms in the graph union
     * @return the index of the multicenter atom
     */
    public static int calcVariableAtomIndex(int data, int atomCount) {
        // An atomCount of zero throws ArithmeticException here and in calcFixedAtomIndex.
        return data / atomCount;
    }

    /**
     * @param data number packed by {@link #calcMultiBondData(int, int, int)}
     * @param atomCount the number of atoms in the graph union
     * @return the index of the atom at the other end
     */
    public static int calcFixedAtomIndex(int data, int atomCount) {
        return data % atomCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarkushFeature && ((MarkushFeature) o).type == type
                && ((MarkushFeature) o).data == data;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal features always hash alike.
        return type * 31 + data;
    }

    @Override
    public String toString() {
        return "feature " + type + ":" + data;
    }
}
