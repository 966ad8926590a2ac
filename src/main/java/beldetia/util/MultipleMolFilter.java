package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Filters molecules based on more than one molecule filters
 */
public class MultipleMolFilter implements MolFilter {

    private MolFilter[] filters = null;
    
    public MultipleMolFilter(MolFilter[] filters) {
        this.filters = filters;
    }
    
    /**
     * 
     * @param mol the molecule to check
     * @return true if mol is accepted by every filters
     */
    @Override
    public boolean accept(Molecule mol) {
        for (MolFilter filter : filters) {
            if (!filter.accept(mol)) {
                return false;
            }
        }
        return true;
    }    
}
