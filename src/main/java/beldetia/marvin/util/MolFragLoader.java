package beldetia.marvin.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.IntRange;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.util.ArrayList;
import java.util.NoSuchElementException;

public class MolFragLoader {
    /**
     * Implementation of the MolFilter interface, based on the
     * attachment count of the R-groups contained in a molecule.
     * Use <code>FILTER_ONE_ATTACHMENT</code> and <code>FILTER_TWO_ATTACHMENTS</code> instances.
     */
    public static class RgroupAttachmentCountFilter implements MolFilter {
        /**
         * Matching is exact: a molecule with 2 attachments fails a filter for 1.
         */
        private int attachments = 0;

        /**
         * 
         * @param attachments Required attachment count of the
         *                    r-groups contained in the molecule.
         */
        public RgroupAttachmentCountFilter(int attachments) {
            this.attachments = attachments;
        }

        /**
         * Accepts a molecule if its r-group attachment count is equal to
         * the required attachment count.
         * @param mol
         * @return true if the molecule is acceptable according to the set parameters
         */
        public boolean accept(Molecule mol) {
            return MolImportUtil.countAttachments(mol) == attachments;
        }
    }

    /** only one r-group attachment atom in each accepted molecule in a loadFrags operation */
    public static MolFilter FILTER_ONE_ATTACHMENT = new RgroupAttachmentCountFilter(1);

    /** 2 attachment points should exist for R-group members in each accepted
     * molecule in a loadFrags operation */
    public static MolFilter FILTER_TWO_ATTACHMENTS = new RgroupAttachmentCountFilter(2);

    private MoleculeIterator iterator = null;
    private IntRange range = null;
    private MolFilter filter = null;
    
    public MolFragLoader() {}
    
    /**
     * Creates a new MolFragLoader for <code>MolImporter</code> input.
     * @param importer
     */
    public MolFragLoader(MolImporter importer) {
        this(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }

    /**
     *
     * @param iterator Source iterator 
     */
    public MolFragLoader(MoleculeIterator iterator) {
        setIterator(iterator);
    }

    /**
     * Sets a <code>MolImporter</code> as the source of the molecules.
     * @see #setIterator(MoleculeIterator)
     */
    public void setImporter(MolImporter importer) {
        setIterator(MoleculeIteratorFactory.getMoleculeIterator(importer));
    }

    /**
     * Sets the source of the molecules iterated for fragment loading.
     * @param iterator
     */
    public void setIterator(MoleculeIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * Sets a serial number based index range, which can be used in
     * a loadFrags routine to omit unwanted structures.
     * @param range
     */
    public void setRange(IntRange range) {
        this.range = range;
    }

    /**
     * Sets a MolFilter which can accept specific molecules to be
     * handled by a loadFrags method.
     * <code>MolFragLoader</code> has 2 predefined <code>MolFilter</code>
     * instances, which accept molecules with single and double r-group
     * attachments, in the attribute <code>FILTER_ONE_ATTACHMENT</code>
     * and <code>FILTER_TWO_ATTACHMENTS</code>
     * @param filter
     */
    public void setFilter(MolFilter filter) {
        this.filter = filter;
    }

    /**
     * Loads all the molecules as independent structures in one
     * <code>Molecule</code>. The structures are loaded
     * in a circular arrangement.
     * @return Molecule with all the loaded structures
     */
    public Molecule loadFrags() {
        return loadFrags(true);
    }

    /**
     * Loads all the molecules as independent structures in one
     * <code>Molecule</code>.
     * @param circular If this param is true, the molecules will
     * be loaded in a circular arrangement.
     * @return Molecule with all the loaded structures
     */
    public Molecule loadFrags(boolean circular) {
        Molecule mol = new Molecule();
        // A dim of -1 means "take the dimension of the first loaded molecule".
        loadFrags(mol, -1, circular);
        return mol;
    }

    /**
     * Loads all the molecules as independent structures io the target
     * <code>MoleculeGraph</code>.
     * @param target The target MoleculeGraph.
     * @param circular If this param is true, the molecules will
     * be loaded in a circular arrangement.
     */
    public void loadFrags(MoleculeGraph target, boolean circular) {
        // The target's own dimension is used, so loaded molecules are cleaned to match it.
        loadFrags(target, target.getDim(), circular);
    }

    /**
     * Loads all the molecules as independent structures io the target
     * MoleculeGraph.
     * @param target The target MoleculeGraph.
     * @param dim dimension of the resulting structure
     * @param circular If this param is true, the molecules will
     * be loaded in a circular arrangement.
     */
    public void loadFrags(MoleculeGraph target, int dim, boolean circular) {
        MolIterator mi = new MolIterator();
        Molecule mol = null;
        if (circular) {
            ArrayList allMols = new ArrayList();
            // A non-empty target takes slot 0 so it is arranged with the others. Fusing then
            // starts at 1, so the target is never fused into itself.
            if (!target.isEmpty())
                allMols.add(target);

            while ((mol = mi.next()) != null) {
                if (dim == -1)
                    dim = mol.getDim();
                cleanIfNeeded(mol, dim);
                allMols.add(mol);
            }

            // When nothing is loaded and dim is still -1, the target is cleaned to -1; clean is
            // called with that value.
            cleanIfNeeded(target, dim);

            MoleculeGraph[] molsArray = new MoleculeGraph[allMols.size()];
            allMols.toArray(molsArray);

            // 0D structures have no coordinates to arrange, so they are only fused.
            if (dim != 0) /* 2D and 3D structures are arranged in a circular way */
                CleanUtil.arrangeMolecules(molsArray, 2, -1);

            for (int i = target.isEmpty() ? 0 : 1; i < molsArray.length; i++) {
                target.fuse(molsArray[i]);
            }


        } else {
            if (dim != -1)
                cleanIfNeeded(target, dim);
            while ((mol = mi.next()) != null) {
                // In the non-circular path, the target is cleaned once, as soon as the first
                // molecule fixes the dimension.
                if (dim == -1){
                    dim = mol.getDim();
                    cleanIfNeeded(target, dim);
                }
                cleanIfNeeded(mol, dim);
                target.fuse(mol);
            }
        }
    }

    /**
     * Loads the molecules as members of the specified r-group of the RgMolecule.
     * Every molecule is attached to the specified r-group.
     *
     * @param target
     * @param group The id of the r-group which will get the loaded molecules as members.
     */
    public void loadRgroupMembers(RgMolecule target, int group){
        MolIterator mi = new MolIterator();
        Molecule mol = null;
        int dim = target.getDim();
        while ((mol = mi.next()) != null) {
            cleanIfNeeded(mol, dim);
            // Each member is cleaned to the target's dimension before it is added to the group.
            target.addRgroup(group, mol);
        }
    }

    /**
     * Arranges the r-group members of a RgMolecule.
     * @param rgMolecule
     */
    public void arrangeRgroupMembers(RgMolecule rgMolecule){
        CleanUtil.arrangeComponents(rgMolecule);
    }

    private static void cleanIfNeeded(MoleculeGraph target, int dim) {
        // Molecules already in the wanted dimension are left alone. Going to 0D only sets the
        // dimension; it does not compute coordinates.
        if (dim != target.getDim()) {
            if (dim != 0) 
                target.clean(dim, null);
            else 
                target.setDim(0);
        }
    }


    /**
     * Walks the shared iterator, skipping indices outside the range and molecules the filter
     * rejects. The range indices are absolute positions, with the first molecule at 1.
     */
    class MolIterator {
        private int molIndex = 0;

        /**
         * Iterates to the next accepted molecule.
         * @return The next accepted moluecle or NULL if iteration is finished.
         */
        Molecule next() {
            Molecule mol = null;
            int stepNumber = 1; 
            while (true) {
                if (range != null) {
                    if (range.hasNext()) {
                        int newIndex = range.next();
                        // The iterator is advanced by the gap to the next range index. For
                        // example, going from index 3 to index 7 reads 4 molecules and keeps the
                        // last one. An index that is not increasing gives a step of 0 or less, so
                        // nothing is read that round.
                        stepNumber = newIndex - molIndex;
                        molIndex = newIndex;
                    } else {
                        return null;
                    }
                }
                for (int i = 0; i < stepNumber; i++) {
                    if (iterator.hasNext()) {
                        try {
                            mol = iterator.next();
                        } catch (NoSuchElementException nexc) {
                            // A read error or a null entry leaves mol null. The recursive call
                            // then retries, so a long run of failures deepens the stack.
                            mol = null;
                        }
                    } else {
                        return null;
                    }
                }
                if (mol == null) {
                    return next();
                }
                if (mol instanceof RgMolecule)
                    mol = ((RgMolecule)mol).getRoot();
                if (filter == null || filter.accept(mol)) 
                    break;
            }
            return mol;
        }
    }

}
