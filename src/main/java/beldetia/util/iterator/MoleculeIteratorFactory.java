/*
 * Wraps in-memory arrays and collections of molecules, and MolImporter instances, as
 * MoleculeIterators. The array and collection wrappers return null from next when exhausted,
 * report progress as the fraction of molecules already returned and never carry a Throwable. The
 * importer methods hand back each importer's own iterator, so reading proceeds from the importers'
 * current positions.
 */
package beldetia.util.iterator;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class MoleculeIteratorFactory {
    
    public static MoleculeIterator createMoleculeIterator(Collection<Molecule> mols){
        return new MoleculeCollectionIterator(mols);
    }
    
    public static MoleculeIterator createMoleculeIterator(Molecule[] mols){
        return new MoleculeArrayIterator(mols);
    }
    
    /**
     * Gives back a MoleculeIterator iterating over 
     * an already opened MolImporter, which remains opened after using this iterator.
     */
    public static MoleculeIterator getMoleculeIterator(MolImporter importer){
        return importer.getMoleculeIterator();
    }
    /**
     * Works as the getMoleculeIterator(MolImporter importer), 
     * but gives back an array of MoleculeIterators for one-by-one iterating over
     * the importers.
     */
    public static MoleculeIterator[] getMoleculeIterators(MolImporter[] importers){
        // One iterator per importer, in array order; the resulting array can be passed to
        // MoleculeIteratorChain to read the importers one after another.
        ArrayList<MoleculeIterator> list = new ArrayList<MoleculeIterator>();
        for(int i=0;i<importers.length;i++){
            list.add(importers[i].getMoleculeIterator());
        }
        MoleculeIterator[] ret = new MoleculeIterator[list.size()];
        list.toArray(ret);
        return ret;
    }
    
    private static class MoleculeArrayIterator implements MoleculeIterator {
        
        private Molecule[] molecules;
        
        private int index;
        
        MoleculeArrayIterator(Molecule[] mols){
            // A null or empty array leaves molecules null, so hasNext is false and
            // estimateProgress reports 1.0.
            if(mols != null && mols.length>0){
                this.molecules = mols;
                this.index = 0;
            }
        }
        
        public Molecule next() {
            if(hasNext()){
                return molecules[index++];
            }else{
                return null;
            }
        }
        
        public boolean hasNext() {
            return molecules!=null ? index<molecules.length : false;
        }
        
        public double estimateProgress() {
            if(molecules!=null && molecules.length>0){
                // Example: 4 molecules with 1 already returned gives 0.25.
                return (double)index/molecules.length;
            }else{
                return 1.0;
            }
        }
        
        public Throwable getThrowable() {
            return null;
        }

    }
    
    private static class MoleculeCollectionIterator implements MoleculeIterator {
        
        private Iterator<Molecule> it;
        
        /**
         * Captured once at construction and used as the progress denominator.
         */
        private int size;
        
        private int index;
        
        MoleculeCollectionIterator(Collection<Molecule> mols){
            // A null or empty collection leaves it null, so the iterator is empty from the start.
            if(mols != null && mols.size()>0){
                this.it = mols.iterator();
                this.size = mols.size();
                this.index = 0;
            }
        }

        public Molecule next() {
            if(hasNext()){
                index++;
                return it.next();
            }else{
                return null;
            }
        }

        public boolean hasNext() {
            return it!=null ? it.hasNext() : false;
        }

        public double estimateProgress() {
            if(hasNext()){
                // Example: 4 molecules with 3 returned gives 0.75; once the last is returned
                // hasNext is false and the result is 1.0.
                return (double)index/size;
            }else{
                return 1.0;
            }
        }
        
        public Throwable getThrowable() {
            return null;
        }

    }
    
}
