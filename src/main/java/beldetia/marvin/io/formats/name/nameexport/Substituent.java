package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Substituent pojo
 */
public class Substituent {
    Part part;
    int root;
    boolean hasRoot;
    String extraLocant;

    Modifiers parentModifiers;

    boolean toRemove = false;

    static final Comparator comparator = new Comparator() {
        public int compare(final Object o1, final Object o2) {
            final Substituent substituent1 = (Substituent)o1;
            final Substituent substituent2 = (Substituent)o2;

            // Detached substituents sort first, then those with a locant, then the rest
            // alphabetically by name.
            if (substituent1.isDetached() != substituent2.isDetached())
                return substituent1.isDetached() ? -1 : 1;

            if (substituent1.hasLocant() != substituent2.hasLocant())
                return substituent1.hasLocant() ? -1 : 1;
            
            return Util.alphabeticalOrder(substituent1.getName(), substituent2.getName());
        }
    };


    /**
     *
     * @param root the root of the substituent in the numbering scheme, -899 if has no root
     * @param extraLocant an extra locant; "" is stored as null, " " marks a detached substituent
     */
    Substituent(final Part part, final Modifiers parentModifiers, 
    		final int root, final boolean hasRoot, final String extraLocant) {
        this.part = part;
        this.parentModifiers = parentModifiers;
        this.root = root;
        this.hasRoot = hasRoot;
        if (extraLocant != null)
            this.extraLocant = extraLocant == "" ? null : extraLocant.intern();
    }

    Part parent() {
    	return parentModifiers.part;
    }
    
    String getName() {
        String ret = part.getPrefixName();
        // A detached substituent is parenthesized only when it has a root and its name starts with
        // a digit.
        if (!isDetached() || root >= 0 && Character.isDigit(ret.charAt(0))) {
        	// A part that is not complex is still placed in parentheses if it contains a hyphen
        	// and is attached without a plain root locant or its parent needs locants.
            if (part.complex() || 
            		(root < 0 || extraLocant != null || parent().needsLocants()) && 
        			ret.indexOf('-') != -1) {
                if (ret.charAt(ret.length() - 1) != '-')
                    // substituents ending with '-' won't be placed in parentheses, they
                    // behave as single atoms to their left neighbour
                    ret = Util.parenthesize(ret);
            }
        }
        if (isDetached())
            return rewriteDetached(ret);
        else
            return ret;
    }

    boolean isDetached() {
        return extraLocant == " ";
    }

    boolean hasLocant() {
        return root != -899;
    }
    
    String rewriteDetached(final String ret) {
        final String s = ret.intern();
        // Interning lets == match the literals. Detached sodio and potassio are rewritten to their
        // element names.
        if (s == "sodio")
            return "sodium";
        else if (s == "potassio")
            return "potassium";
        else return s;
    }


    static void sort(final ArrayList subs) {
        Collections.sort(subs, comparator);
    }

    static int[] getSortedRoots(final ArrayList subs) {
        if (subs == null) {
            return null;
        }
        // This sorts the caller's list in place before reading the roots.
        sort(subs);
        final int[] result = new int[subs.size()];
        int i = 0;
        Iterator iter = subs.iterator();
        while (iter.hasNext()) {
            final Substituent substituent = (Substituent)iter.next();
            result[i++] = substituent.root;
        }
        return result;
    }

    static int[] getDirectRoots(final ArrayList subs) {
        if (subs == null) {
            return null;
        }
        final IntVector result = new IntVector(subs.size());
        Iterator iter = subs.iterator();
        while (iter.hasNext()) {
            final Substituent substituent = (Substituent)iter.next();
            // Substituents with a negative root, including the -899 marker for no root, are left
            // out.
            if (substituent.root >= 0) {
            	result.add(substituent.root);
            }
        }
        return result.toArray();
    }
}
