/*
 * Presents several MoleculeIterators as one sequence, draining each in array order before moving
 * to the next. hasNext moves the shared cursor past exhausted iterators, and next, getThrowable
 * and estimateProgress all follow that cursor.
 */
package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Collection;

/**
 * Use this iterator to chain several MoleculeIterators
 */
public class MoleculeIteratorChain implements MoleculeIterator {
    
    private MoleculeIterator[] iterators;
    
    private MoleculeIterator currentIterator;
    
    /**
     * -1 marks a null or empty iterator array; hasNext then always returns false.
     */
    private int currentIteratorIndex = -1;

    public MoleculeIteratorChain(MoleculeIterator[] iterators) {
        this.iterators = iterators;
        if(iterators!=null && iterators.length>0){
            currentIterator = iterators[0];
            currentIteratorIndex = 0;
        }
    }
    
    public MoleculeIteratorChain(Collection<MoleculeIterator> iterators) {
        this(iterators.toArray(new MoleculeIterator[iterators.size()]));
    }

    /**
     * Returns null rather than throwing once every iterator is exhausted.
     */
    public Molecule next() {
        if(hasNext()){
            return currentIterator.next();
        }
        return null;
    }

    public boolean hasNext() {
        if(currentIteratorIndex<0){
            return false;
        }
        if(currentIterator!=null && currentIterator.hasNext()){
            return true;
        }
        // Recursing repeats the check on the following iterator, so null or empty iterators in
        // between are skipped.
        if(currentIteratorIndex<iterators.length-1){
            currentIterator = iterators[++currentIteratorIndex];
            return hasNext();
        }else{
            return false;
        }
    }

    public Throwable getThrowable() {
        return currentIterator!=null ? currentIterator.getThrowable() : null;
    }

    public double estimateProgress() {
        if(!hasNext()){
            return 1.0;
        }else{
            // Each iterator counts as an equal share. Example: 4 iterators with the cursor on
            // index 1 reporting 0.5 give 1/4 + 0.5/4 = 0.375.
            return (double)currentIteratorIndex/(double)iterators.length + currentIterator.estimateProgress()/(double)iterators.length;
        }
    }
}
