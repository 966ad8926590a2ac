package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * Container for {@link Node} instances
 */
class NodeList<T extends Node> implements Iterable<T>, Serializable {
    ArrayList<T> sum = new ArrayList<T>();
    BitSet assigned = new BitSet();
        /**
         * Static and shared by every list, so get(BitSet) must not run at the same time on several
         * threads.
         */
        static BitSet tmp = new BitSet();
    NodeColor color;
    /**
     * Creates an empty list
     */
    public NodeList(NodeColor color) {
            this.color = color;
    }

    /**
     * Scans only the first getRealAtomCount() nodes, so in a subclass that lowers that count,
     * nodes after it are never returned.
     */
    Node[] getShapeNodes() {
            int sz = 0;
            for (int i = 0; i < getRealAtomCount(); i++) {
                    Node sn = sum.get(i);
                    if (color.isShapeLabelled(sn.getType())) sz++;
            }
            Node[] arr = new Node[sz];
            int k = 0;
            for (int i = 0; i < getRealAtomCount(); i++) {
                    Node sn = sum.get(i);
                    if (color.isShapeLabelled(sn.getType())) {                     
                            arr[k++] = sn;
                    }
            }
            return arr;
    }

        Node[] getSelectedNodes() {
                int sz = 0;
                for (int i = 0; i < size(); i++) {
                        if (sum.get(i).isSelected()) sz++;
                }
                Node[] arr = new Node[sz];
                int k = 0;
                for (int i = 0; i < size(); i++) {
                        Node sn = sum.get(i);
                        if (sn.isSelected()) {
                                arr[k++] = sn;
                        }
                }
                return arr;
        }

    public void initSelectionAndTypes() {
    }

        /**
         * Uses only real atoms whose type matches under the coloring; when none match the result
         * is negative infinity, whether max or min is asked.
         */
        double getMinMax(int dim, boolean max, int type) {
                double mm = Double.NEGATIVE_INFINITY;
                boolean first = true;
                Node node;
                        int tp;
                        for (Iterator<T> iter = sum.iterator(); iter.hasNext(); ) {
                                node = iter.next();
                                tp = node.getType();
                                // only real atoms of the requested type count
                                if (!node.isRealAtom() || !color.isSameType(type, tp)) continue;
                                double val = node.getCrd()[dim];
                                if (first) {
                                        mm = val;
                                        first = false;
                                }
                                if (max) {
                                        if (val > mm) mm = val;
                                } else {
                                        if (val < mm) mm = val;
                                }
                        }
                return mm;
        }

        /**
         * The assigned bits are indexed by the given int, so one bit per index, separate from the
         * list order.
         */
        public void setAssigned(int node, boolean is) {
                assigned.set(node, is);
        }

    @Override
    public Iterator<T> iterator() {
            return sum.iterator();
        }

    public void add(T node) {
            sum.add(node);
        }

    public T get(int i) {
            return sum.get(i);
        }

    /**
     * Size returns the size of the NodeList.
     * @return the size of the NodeList.
     */
    public int size() {
            return sum.size();
        }


    /**
     * getRealAtomCount returns an integer, which shows the number of real atom nodes in molecule.
     * @return int - number of real atom nodes. In case of simple NodeList it is equal to the NodeList length.
     */
    public int getRealAtomCount() {
            return size();
        }

    /**
     * isNodeAssigned tells, whether a node is assigned or not.
     * @param node An integer, which defines the target node.
     * @return boolean that holds wheter a node is assigned or not.
     */
    boolean isAssigned(int node) {
            return assigned.get(node);
        }

    public void clearAssigned() {
            assigned.clear();
        }

        /**
         * Returns the first node whose marked atom set equals bs exactly, or null when none does.
         */
        public T get(BitSet bs) {
                Node node;
        for (Iterator<T> iter = sum.iterator(); iter.hasNext(); ) {
            node = iter.next();
                        // markAtoms clears the shared set before marking, so no bits are left over
                        // from the previous node.
                        tmp = node.markAtoms(tmp);
                        if (bs.equals(tmp)) {
                                return (T) node;
                        }
                }
                return null;
        }

}
