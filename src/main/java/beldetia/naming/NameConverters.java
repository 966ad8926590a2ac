package beldetia.naming;

import java.util.ArrayList;

/**
* Registry of NameConverter instances ordered by priority, kept
* separately for the NG and the non-NG mode.
*/
public class NameConverters {

    static final ArrayList<NameConverter> converters = new ArrayList<NameConverter>();
    
    static final ArrayList<NameConverter> convertersNG = new ArrayList<NameConverter>();

    private static final ArrayList<Integer> priorities = new ArrayList<Integer>();

    private static final ArrayList<Integer> prioritiesNG = new ArrayList<Integer>();

    private NameConverters() {
    }
    
    /**
     * Registers the converter in both the NG and the non-NG lists.
     */
    public static void add(NameConverter converter, int priority) {
        add(converter, priority, false);
        add(converter, priority, true);
    }
    
    /**
    * Adds an instance of an {@link beldetia.naming.NameConverter}, registered
    * only in the NG list if {@code ng} is true, otherwise only in the non-NG list.
    * @param priority NameConverters with higher priorities are placed earlier in the list.
    * Predefined values are in {@link NameConverter}.
    */
    public static void add(NameConverter converter, int priority, boolean ng) {
        ArrayList<NameConverter> target = ng ? convertersNG : converters;
        ArrayList<Integer> priorityList = ng ? prioritiesNG : priorities;
        int ind = 0;
        while (ind < target.size()) {
    	    // Inserts before the first entry with equal or lower priority, so among equal
    	    // priorities the newest comes first.
    	    if (priority >= priorityList.get(ind)) {
        		break;
    	    }
    	    ind++;
    	}
    	// Converter and priority lists are kept index-aligned; every change touches both.
    	target.add(ind, converter);
    	priorityList.add(ind, priority);
    }


    public static boolean remove(NameConverter converter) {
        // Removal from the NG list does not affect the result; only a match in the non-NG list
        // returns true.
        for (int i = 0; i < convertersNG.size(); i++) {
            if (converter == convertersNG.get(i)) {
                convertersNG.remove(i);
                prioritiesNG.remove(i);
            }
        }
        for (int i = 0; i < converters.size(); i++) {
    	    if (converter == converters.get(i)) {
    	        converters.remove(i);
    	        priorities.remove(i);
    	        return true;
    	    }
    	}
        return false;
    }
}
