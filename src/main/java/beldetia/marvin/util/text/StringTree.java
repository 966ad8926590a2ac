package beldetia.marvin.util.text;

import java.util.Hashtable;
import java.util.Map;

/**
 * A string tree is a list of strings (or string trees) with a common starting substring.
 * This <code>String</code> starting substring is called <code>head</code>,
 * and is returned by the method {@link #getLabel getLabel()}.
 *
 */
public class StringTree {

    /**
     * Returns the head of this string tree.
     * The head is the largest common starting substring of the strings contained in this tree.
     *
     * @return the head of this string tree.
     */
    public String getLabel() {
        return head;
    }

    /**
     * Returns the head of this string tree.
     * The head is the largest common starting substring of the strings contained in this tree.
     *
     * @return the head of this string tree.
     * @see #getLabel
     */
    public String toString() {
        return getLabel();
    }

    /** The default critical size used in the construction of this tree. */
    public final static int DEFAULT_GROUP_SIZE = 16;

    /**
     * Returns the number of elements in this tree. An element is either a string or a string tree.
     *
     * @return the number of elements in this tree.
     */
    public int length() {
        return elementCount;
    }

    /**
     * Returns the <code>i</code>th element in this tree.
     * The returned element is either a <code>String</code> or a <code>StringTree</code> object.
     *
     * @param i the index of the desired element
     * @return the <code>i</code>th element in this tree
     */
    public Object get(int i) {
        return elements[i];
    }

    /** The head of this string tree. */
    private String head;

    /** The element list of this string tree. */
    private Object[] elements;

    /** The number of elements in this string tree. */
    private int elementCount;


    /** Creates an empty string tree with the given head and critical size.
     */
    public StringTree(String label, int l) {
        // l also sets the starting capacity of the element array, so it must be at least 1 for the
        // doubling in insertElementAt to grow it.
        head = label;
        criticalSize = l;
        elementCount = 0;
        elements = new Object[l];
    }

    /** The constructor.
     *  It constructs a string tree from the array of strings <code>s</code>.
     *  The <code>criticalSize</code> argument is the maximal number of elements
     *  of a group: larger groups are split into subgroups by their next starting character.
     */
    public StringTree(String[] s, int criticalSize) {
        this("", criticalSize);

        int n = s.length;
        boolean[] used = new boolean[n];

        // A selection sort taking O(n²) time: each pass picks the smallest unused string,
        // case-insensitively, ignoring its one-letter prefix.
        for(int j = 0; j < n; j++) {

            String minString = null;
            int minIndex = -1;
            for(int i = 0; i < n; i++) {

                if (!used[i]) {

                    String orig = s[i];
                    String str = removePrefix(orig);
                    int diff = orig.length() - str.length();
                    String prefix = null;
                    String result = str.toLowerCase();

                    // prefixed strings sort after the unprefixed one
                    if (diff != 0 ) {
                        prefix = orig.substring(0, diff);
                        // Example: "x-Hydrogen" sorts as "hydrogen%%%%x-", just after plain
                        // "Hydrogen", which sorts as "hydrogen".
                        result = result.concat("%%%%").concat(prefix);
                    }

                    if(minString == null || minString.compareTo(result) > 0) {
                        minString = result;
                        minIndex = i;
                    }
                }
            }

            addElement(s[minIndex]);
            used[minIndex] = true;
        }

        groupElements();
        ungroupSomeGroups();
    }

    private int criticalSize = DEFAULT_GROUP_SIZE;

    /**
     * Groups that hold more than criticalSize elements are split into subtrees keyed by the head
     * plus one more character, uppercased, and each subtree is split recursively.
     */
    private void groupElements() {
        if(length() <= criticalSize) {
            head = findLargestCommonString();
            return;
        }

        Map elementsMap = new Hashtable();

        // Runs backwards so that removing and inserting at i does not shift elements not yet
        // visited. The cast assumes that every element is still a String here.
        for(int i = length() - 1; i >= 0; i--) {
            String str = (String) get(i);
            String shortStr = removePrefix(str);

            // Strings no longer than the head cannot be split further and stay at this level.
            if (shortStr.length() >= head.length() + 1) {
                removeElement(i);

                String shortLabel = shortStr.substring(0, this.head.length() + 1).toUpperCase();
                StringTree st = (StringTree) elementsMap.get(shortLabel);
                if (st == null) {
                    st = new StringTree(shortLabel, criticalSize);
                    elementsMap.put(shortLabel, st);
                    // The new group takes the place of the last member of its key in the list,
                    // which keeps the sorted order.
                    insertElementAt(st, i);
                }

                // Inserting at 0 while walking backwards keeps the group's members in their
                // original order.
                st.insertElementAt(str, 0);
            }
        }

        for(int i = 0; i < length(); i++) {
            Object element = get(i);
            if(element instanceof StringTree) {
                StringTree st = (StringTree) element;
                if(st.length() > 1) {
                    st.groupElements();
                    st.ungroupSomeGroups();
                }
                // A group with one element gives no benefit and is merged back into its parent.
                if(st.length() == 1)
                    ungroup(i);
            }
        }

        head = findLargestCommonString();
    }

    /**
     * Repeatedly dissolves all groups of the smallest size, as long as this level still holds at
     * most criticalSize elements afterwards. Example: 10 elements, 3 groups of 2, and a limit of
     * 16 give 10 + 3 = 13, which fits.
     */
    private void ungroupSomeGroups() {
        // dissolve the smallest groups while the result still fits:

        while (true) {
            int size = findSmallestGroupSize();
            if(size == Integer.MAX_VALUE)
                break;

            int s = 0;
            for(int j = 0; j < length(); j++) {
                Object element = get(j);
                if(element instanceof StringTree) {
                    StringTree st = (StringTree) element;
                    if(st.length() == size)
                        s++;
                }
            }

            if(length() + ((size - 1) * s) > criticalSize) {
                return;
            }

            // dissolve the smallest groups
            for(int j = length() - 1; j >= 0; j--) {
                Object element = get(j);
                if(element instanceof StringTree) {
                    StringTree st = (StringTree) element;
                    if(st.length() == size)
                        ungroup(j);
                    else st.ungroupSomeGroups();
                }
            }
        }
    }

    /**
     * Replaces the subtree at i with its elements in order. If only one element is left, that
     * element is unwrapped as well.
     */
    private void ungroup(int i) {
        Object element = get(i);
        if(element instanceof StringTree) {
            StringTree st = (StringTree) element;
            removeElement(i);
            for(int k = st.length() - 1; k >= 0; k--)
                insertElementAt(st.get(k), i);
        }

        if(length() == 1)
            ungroup(0);
    }

    private String findLargestCommonString() {
        String largestCommonString = null;
        for(int i = 0; i < length(); i++) {
            Object element = get(i);
            String str;
            if(element instanceof StringTree)
                str = ((StringTree) element).getLabel();
            else str = removePrefix((String) element);

            // shorten the common string until str starts with it:
            if(largestCommonString == null)
                largestCommonString = str;

            // The comparison ignores case, but the head keeps the case of the first element. The
            // loop always ends, since every string starts with "".
            for(; str.toLowerCase().startsWith(largestCommonString.toLowerCase()) == false; )
                largestCommonString = largestCommonString.substring(0, largestCommonString.length() - 1);
        }

        return largestCommonString == null ? "" : largestCommonString;
    }

    /**
     * Remove the one character sized prefix of the string:
     * Example: <code>x-Hydrogen</code> will come <code>Hydrogen</code>,
     * but the <code>A-Alanine</code> remains unchanged.
     * @param str the string to remove the prefix from
     * @return the decapitated string
     */
    public static String removePrefix(String str) {
        // Only a pattern of lowercase letter, hyphen, uppercase letter counts as a prefix; strings
        // of 2 characters or fewer are returned unchanged.
        if(str.length() > 2 && str.charAt(1) == '-' &&
                (str.charAt(2) >= 'A' && str.charAt(2) <= 'Z') &&
                (str.charAt(0) >= 'a' && str.charAt(0) <= 'z')) {
            return str.substring(2);
        }

        return str;
    }

    /**
     * Returns Integer.MAX_VALUE when this level holds no subtrees.
     */
    private int findSmallestGroupSize() {
        int smallestGroupSize = Integer.MAX_VALUE;
        for(int i = 0; i < length(); i++) {
            Object element = get(i);
            if(element instanceof StringTree) {
                StringTree st = (StringTree) element;
                if(st.length() < smallestGroupSize)
                    smallestGroupSize = st.length();
            }
        }

        return smallestGroupSize;
    }

    private void removeElement(int index) {
        System.arraycopy(elements, index + 1, elements, index, elementCount - index - 1);
        elementCount--;
    }

    private void insertElementAt(Object node, int index) {
        Object[] data = elements;

        // The grown array is filled around the gap at index in a single pass, so the separate
        // shift is not needed.
        if(elementCount == data.length) { // extend data:
            Object[] old = data;
            data = new Object[data.length * 2];
            System.arraycopy(old, 0, data, 0, index);
            System.arraycopy(old, index, data, index + 1, elementCount - index);
            elements = data;
        } else System.arraycopy(data, index, data, index + 1, elementCount - index);
        data[index] = node;
        elementCount++;
    }

    private void addElement(Object node) {
        Object[] data = elements;

        if(elementCount == data.length) { // extend data:
            Object[] old = data;
            data = new Object[data.length * 2];
            System.arraycopy(old, 0, data, 0, elementCount);
            elements = data;
        }
        data[elementCount] = node;
        elementCount++;
    }

}
