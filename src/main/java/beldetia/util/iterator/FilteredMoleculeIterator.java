/*
 * Wraps a molecule iterator and yields only the molecules the filter accepts, or all of them when
 * the filter is null. The constructor's first next call prefetches the first accepted molecule
 * into next. Each later next returns that molecule and prefetches the following one, so hasNext
 * only checks whether a molecule is waiting.
 */
package beldetia.util.iterator;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

public class FilteredMoleculeIterator implements MoleculeIterator {
    
    private MoleculeIterator iterator = null;
    private MolFilter filter = null;
    private Molecule next = null;
    
    public FilteredMoleculeIterator(MoleculeIterator iterator, MolFilter filter) {
        this.iterator = iterator;
        if (filter!=null) {
            this.filter = filter;
        }
        else {
            this.filter = new MolFilter() {
                public boolean accept(Molecule mol) {
                    return true;
                }
            };
        }
        init();
    }

    private void init() {
        next();
    }
    
    public boolean hasNext() {
        return next!=null;
    }

    public Molecule next() {
        Molecule mol = next;
        if (iterator!=null && !iterator.hasNext()) {
            next = null;
        }
        // Rejected molecules are dropped; if the wrapped iterator runs out without a match, next
        // stays null.
        while (iterator!=null && iterator.hasNext()) {
            next = iterator.next();
            if (filter.accept(next)) {
                break;
            }
            next = null;
        }
        return mol;
    }

    public double estimateProgress() {
        return iterator.estimateProgress();
    }

    public Throwable getThrowable() {
        return iterator.getThrowable();
    }
}
