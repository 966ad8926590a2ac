package beldetia.marvin.modelling.mm.mmff94;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters that can stand for several entries under one key (for example bond parameters of
 * the same atom types and different bond types): the first entry holds the others.
 */
public abstract class MultipleFFComponentProvider {

    private List<FFComponentProvider> entries = null;

    /** Adds another entry under the same key; the first entry is this one. */
    public void addFFComponentProvider(FFComponentProvider other) {
        // The list is made only on the second entry, so a single entry needs none.
        if (entries == null) {
            entries = new ArrayList<FFComponentProvider>();
            // Subclasses must also implement FFComponentProvider, or this cast throws.
            entries.add((FFComponentProvider) this);
        }
        entries.add(other);
    }

    /** @return whether more than one entry stands under the key */
    public boolean isMultipleFFComponentProvider() {
        return entries != null;
    }

    /** @return the number of entries */
    public int size() {
        return entries == null ? 1 : entries.size();
    }

    /** @return the i-th entry */
    public FFComponentProvider getFFComponentProvider(int i) {
        // With a single entry, any i gives this one.
        return entries == null ? (FFComponentProvider) this : entries.get(i);
    }
}
