/*
 * Builds, for a set of selected nodes, one distance range per unordered node pair from parallel
 * min/max arrays given in pair order (0,1), (0,2), …, (1,2), …, widening each by TOLERANCE. It
 * keeps a symmetric index matrix that maps a node pair to its range slot. It also collects the
 * distinct selected base types, plus one shape-label entry, and builds per-node histograms of
 * these ranges. Those histograms count, for each distance bin, how many other nodes of a type
 * could lie there. They are built once in the constructor with the bin width current at that time,
 * so a later setBin only changes the field.
 */
package beldetia.marvin.alignment;

import java.util.BitSet;

class DistanceRangeStore {

    /**
     * Subtracted from every min and added to every max when the ranges are built; later changes
     * affect only stores built afterwards.
     */
    public static double TOLERANCE = 0.2;

    private NodeColor color;
    private Node[] selected;
    private DistanceRange[] ranges;
    /**
     * Symmetric lookup: index[i][j] and index[j][i] hold the same slot in ranges for i != j.
     */
    private int[][] index;

    private int[] selectedTypes;
    private double bin = 0.3;

    private AtomicHistogram[][] histograms;

    DistanceRangeStore(double[] min, double[] max, NodeColor color, Node[]selected) {
        int len = selected.length;
        // Number of unordered pairs, e.g. 4 nodes give 4*3/2 = 6 ranges.
        int maxdist = len*(len-1)/2;
        if(min.length != max.length || min.length != maxdist) {
            System.err.println(min.length+" "+max.length+" "+maxdist+" "+len);
            throw new UnsupportedOperationException();
        }
        this.selected=selected;
        ranges = new DistanceRange[min.length];
        index = new int[selected.length][selected.length];
        int counter = 0;
        for(int i=0; i<selected.length-1; i++) {
            for(int j = i+1; j< selected.length; j++) {
                // Example: min 1.5 and max 2.0 become the range 1.3 to 2.2 with the default
                // tolerance.
                ranges[counter] = new DistanceRange(min[counter]-TOLERANCE, max[counter]+TOLERANCE, selected[i], selected[j], color);
                index[i][j] = counter;
                index[j][i] = counter;
                counter++;
            }
        }

        BitSet selectedBitSet = new BitSet();
        boolean hasShapeLabel = false;
        for (int i=0; i<selected.length; i++) {
            // The shape label is stripped before the selection test, so labelled and unlabelled
            // nodes of one base type share a bit.
            int seltype = color.withoutShapeLabel(selected[i].getType());
            if (color.isSelected(seltype)) {
                selectedBitSet.set(seltype, true);
            }
            if (color.isShapeLabelled(selected[i].getType())) {
                hasShapeLabel = true;
            }
        }

        int cardinality = selectedBitSet.cardinality();
        // All shape-labelled nodes together add a single extra type slot, filled with
        // NodeColor.SHAPE after the base types.
        if (hasShapeLabel) {
            cardinality++;
        }

        selectedTypes = new int[cardinality];
        int counter2 = 0;
        // BitSet iteration runs upward, so selectedTypes holds the base types in ascending order.
        for (int i=0; i<selectedBitSet.length(); i++) {
            if (selectedBitSet.get(i)) {
                selectedTypes[counter2++] = i;
            }
        }
        if (hasShapeLabel) {
            selectedTypes[counter2] = NodeColor.SHAPE;
        }
        this.color = color;
        generateHistograms();
    }

    public Node[] getSelected() {
        return selected;
    }

    DistanceRange get(int indexOne, int indexTwo) {
        return ranges[index[indexOne][indexTwo]];
    }


    private void generateHistograms() {
        histograms = new AtomicHistogram[selected.length][];
        for (int i=0; i<selected.length; i++) {
            histograms[i] = atomicHistograms(i);
        }
    }

    public AtomicHistogram[] getHistogram(int index) {
        return histograms[index];
    }

    private AtomicHistogram[] atomicHistograms(int index) {
        AtomicHistogram[] current = new AtomicHistogram[selectedTypes.length];
        int validCount = 0;
        for (int i=0; i<selectedTypes.length; i++) {
            // Sentinels: max stays -1 when no other node matches this type, which is tested below.
            int min=Integer.MAX_VALUE;
            int max=-1;
            for (int j=0; j<selected.length; j++) {
                if (j!=index &&
                    color.isSameTypeOrBothShapeLabelled(selected[j].getType(), selectedTypes[i])) {
                    DistanceRange distance = get(index, j);
                    // Floor for the lower bin and ceil for the upper bin so the bins cover the
                    // whole range, e.g. 1.3/0.3 = 4.33 gives 4 and 2.2/0.3 = 7.33 gives 8.
                    int bmin = (int)Math.floor(distance.getMin()/bin);
                    int bmax = (int)Math.ceil(distance.getMax()/bin);
                    if (min>bmin) {
                        min = bmin;
                    }
                    if (max==-1 || max<bmax) {
                        max = bmax;
                    }
                }
            }
            // A type with no other node of that type gets no histogram.
            if (max==-1) {
                continue;
            }
            validCount++;
            // Bin k covers distances from (min+k)*bin to (min+k+1)*bin, relative to the lowest bin
            // found above.
            int[] current2 = new int[max-min];
            for (int j=0; j<selected.length; j++) {
                if (j!=index &&
                    color.isSameTypeOrBothShapeLabelled(selected[j].getType(), selectedTypes[i])) {
                    DistanceRange distance = get(index, j);
                    int bmin = (int)Math.floor(distance.getMin()/bin)-min;
                    int bmax = (int)Math.ceil(distance.getMax()/bin)-min;
                    // With the example above and min 4, the range increments bins 0 through 3.
                    for(int k=bmin; k<bmax; k++) {
                        current2[k]++;
                    }
                }
            }

            current[i] = new AtomicHistogram(selectedTypes[i], current2, bin, min);
        }

        // Drops the skipped types, so array positions no longer line up with selectedTypes; each
        // histogram carries its own type.
        AtomicHistogram[] spaceSaving = new AtomicHistogram[validCount];
        int counter = 0;
        for (int i=0; i<current.length; i++) {
            if (current[i] != null) {
                spaceSaving[counter++] = current[i];
            }
        }
        return spaceSaving;
    }

    public void setBin(double bin) {
        this.bin=bin;
    }

    public NodeColor getColor() {
        return color;
    }
}
