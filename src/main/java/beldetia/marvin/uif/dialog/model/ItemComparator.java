package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.util.Utils;

import java.text.Collator;
import java.util.Comparator;

/**
 * Compares {@link Item}s by display name taking into account alphabetical ordering.
 * Null display names are considered less than if at least one display name is not null.
 *
 */
class ItemComparator implements Comparator {

    /**
     * Primary strength ignores case and accent differences, so for example "a" and "A" compare as
     * equal.
     */
    private Collator collator;

    /**
     * Creates a comparator that collates Items with locales ordering.
     */
    public ItemComparator() {
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
    }    
    
    /**
     * @throws ClassCastException when o1 and/or o2 is not an <code>Item</code>.
    */
    @Override
    public int compare(Object o1, Object o2) {
        String name1 = ((Item)o1).getDisplayProperties().getDisplayName();
        String name2 = ((Item)o2).getDisplayProperties().getDisplayName();
        // Two null names are equal; one null name sorts before any non-null one.
        if(Utils.equals(name1, name2)) return 0;
        if(name1==null && name2!=null) return -1;
        if(name1!=null && name2==null) return 1;
        return collator.compare(name1, name2);
    }

}
