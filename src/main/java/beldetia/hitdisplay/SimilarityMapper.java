package beldetia.hitdisplay;

import beldetia.core.util.BondTable;
import beldetia.marvin.modules.MCES;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Based on the input a similarity mapping is created.
 * Usage:
 *      Instantiate with two preset standardizers
 *      
 *      run()
 *      getters
 */
abstract class SimilarityMapper {

    private final SimilarityStandardizer qs;
    private final SimilarityStandardizer ts;

    private Molecule substructureQ;
    private Molecule substructureT;
    
    private int[] hitMap; //query to target
    private int[] queryMap;
    private int[] targetMap;
    
    private boolean wasRun = false;

    /**
     * Private, so only the nested subclasses can extend this class.
     */
    private SimilarityMapper(SimilarityStandardizer qs, SimilarityStandardizer ts) {
        this.qs = qs;
        this.ts = ts;
    }

    /**
     * Calculates the hit map, to which standardized query atom which target atom
     * should be mapped.
     * 
     * @return the atom mapping for standardized query to standardized target,
     * indexed by the standardized query atom index; 
     * will contain negative values for unmapped atoms
     */
    abstract int[] calculateHit();    
    
    /**
     * Assembles the query and target substructures.
     */
    abstract void calculateSubstructures();

    /**
     * Calculates the hit and the atom maps, only once.
     */
    void run() {
        // Runs at most once, even when the first run found no hit.
        if (wasRun) {
            return;
        }

        wasRun = true;

        int[] hit = calculateHit();
        // Without a hit, all maps and substructures stay null.
        if (hit == null) {
            // it will return null if there were no hit by SSS search
            return;
        }

        calculateSubstructures();

        // hit is mapping of standardized query mol to standardized target mol
        // it must be converted to mapping of original query/target mol
        queryMap = new int[qs.getOrigMol().getAtomCount()];
        targetMap = new int[ts.getOrigMol().getAtomCount()];        
        
        // -1 marks an original atom that is not matched.
        Arrays.fill(queryMap, -1);
        Arrays.fill(targetMap, -1);
    
        int[] qno = qs.getMapNewOld();
        int[] tno = ts.getMapNewOld();
               
        // gather useful atommaps (Orig - stand)
        for (int i = 0; i < hit.length; ++i) {
            if (hit[i] >= 0) {  //it must be -1 if it is not mapped
                // Entries are indexed by the original atom index and hold that same index when
                // matched. Example: standardized query atom 2 (original 5) matched to standardized
                // target atom 7 (original 9) gives queryMap[5]=5 and targetMap[9]=9.
                queryMap[qno[i]] = qno[i];
                targetMap[tno[hit[i]]] = tno[hit[i]];
            }
        }        
        
        // mapping of original query mol to original target mol         
        hitMap = new int[qs.getOrigMol().getAtomCount()];
        Arrays.fill(hitMap, -1);
        int[] qon = qs.getMapOldNew();

        // Chains original query → standardized query → standardized target → original target. With
        // the example above, qon[5]=2, hit[2]=7 and tno[7]=9 give hitMap[5]=9.
        for(int i = 0; i < queryMap.length; ++i) { // iterating through OrigIds
            int q1 = qon[i]; // stand1 index
            if (q1 == -1) {
                continue; // atom not present in the standardized query
            }
            if (hit[q1] >= 0) {
                int t2 = hit[q1];
                int t1 = tno[t2];
                hitMap[i] = t1;
            } else {
                hitMap[i] = -1;
            }
        }                    
        
    }
    
    /**
     * 
     * @return The query substructure.
     */
    Molecule getSubstructureQ() {
        return substructureQ;
    }
    
    /**
     * 
     * @return The target substructure.
     */
    Molecule getSubstructureT() {
        return substructureT;
    }
    
    
    /**
     * 
     * @return The map which contains the atom correspondences between
     * the query and target.
     */
    int[] getHitMap() {
        return hitMap;
    } 
    
    /**
     * 
     * @return The map of the matched query atoms.
     */
    int[] getQueryMap() {
        return queryMap;
    }
    
    /**
     * 
     * @return The map of the matched target atoms.
     */
    int[] getTargetMap() {
        return targetMap;
    }

    SimilarityStandardizer getQuery() {
        return qs;
    }

    SimilarityStandardizer getTarget() {
        return ts;
    }
    
    
    // mapping by a substructure search
    static class SSS extends SimilarityMapper {

        public SSS(SimilarityStandardizer qs, SimilarityStandardizer ts) {
            super(qs, ts);
        }

        @Override
        int[] calculateHit() {
            MolSearch ms = new MolSearch();
            ms.setSearchOptions(new MolSearchOptions(2));
            ms.setQuery(super.qs.getStandardMol());  // must be standard query
            ms.setTarget(super.ts.getStandardMol()); // must be standard target
            
            
            int[] hit = null;
            
            try {           
                // findFirst is called only on a match; otherwise null is returned, which run
                // treats as no hit.
                if (ms.isMatching()) {
                    hit = ms.findFirst();
                }
                return hit;
            } catch (SearchException se) {
                throw new IllegalStateException(se);
            }
        }

        @Override
        void calculateSubstructures() {
            // For a substructure search, the substructures are whole clones of the original
            // molecules.
            super.substructureQ = super.qs.getOrigMol().cloneMolecule();
            super.substructureT = super.ts.getOrigMol().cloneMolecule();
        }
        
    }
    
    static class MCESMapper extends SimilarityMapper {
        private MCES searcher;
        
        public MCESMapper(SimilarityStandardizer qs, SimilarityStandardizer ts) {
            super(qs, ts);
        }

        @Override
        void run() {
            // Replaces the base run: the maps are indexed by MCS slot, not by original atom index.
            // hitMap holds the raw MCES mapping between standardized molecules.
            if (super.wasRun){
                return;
            }
            super.wasRun = true;

            int[] hit = calculateHit();
            super.hitMap = hit;
            
            // Valid only after calculateHit, which creates the searcher.
            int[] bm = searcher.getBondMapping();

            Molecule mcs = super.qs.getOrigMol().cloneMolecule();
            removeNonMCSBondsAtoms(mcs, super.qs.getStandardMol(), 
                    super.qs.getMapOldNew(), bm, hit);
            
            super.substructureQ = mcs;
            // Query and target substructures are the same Molecule instance.
            super.substructureT = mcs;
            
            // mapping of the MCS atoms to the original query and target atoms
            super.queryMap = new int[mcs.getAtomCount()];
            super.targetMap = new int[mcs.getAtomCount()];
            
            int mcsId = 0;
            int[] qno = super.qs.getMapNewOld();
            int[] tno = super.ts.getMapNewOld();
            // The k-th matched standardized query atom, in index order, fills slot k.
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    super.queryMap[mcsId] = qno[i];
                    super.targetMap[mcsId] = tno[hit[i]];
                    ++mcsId;
                }
            }
            

        }
        
        /**
         * Removes the bonds and atoms of the original query which are not
         * part of the MCS.
         * 
         * @param mcs the MCS member, will be altered
         * @param am the atommap from standard query to standard target by index
         * Expected length: queryStandard# (index OldNew)
         * @param bm the bondmap from standard query to standard target by index 
         */
        private void removeNonMCSBondsAtoms(Molecule mcs, MoleculeGraph std, 
                int[] onm, int[] bm, int[] am) {            
            BondTable bt = std.getBondTable();
            // Goes backwards because removeBond shifts later bond indexes.
            for (int i = mcs.getBondCount() - 1; i >= 0; --i) {                
                MolBond b = mcs.getBond(i);
                // map the bond's atoms to the standardized query
                int a1 = mcs.indexOf(b.getAtom1());
                // onm maps an original index to a standardized index. A negative value means the
                // atom was dropped by standardization, so its bond goes.
                a1 = onm[a1];
                int a2 = mcs.indexOf(b.getAtom2());
                a2 = onm[a2];
                if (a2<0 || a1<0) {
                    mcs.removeBond(i);
                } else {            
                    // not removing atom yet! 
                    int ii = bt.getBondIndex(a1, a2);
                    // A bond is kept only if it exists in the standardized query and the MCES bond
                    // map matches it.
                    if (ii < 0) {
                        mcs.removeBond(i);
                    } else if (bm[ii] < 0) {
                        mcs.removeBond(i);
                    }
                }                
            }
            
            // Atoms go only after all bonds are handled, and from the end down, so the lower
            // indexes still line up with onm.
            for (int i = mcs.getAtomCount() - 1; i >= 0; --i) {
                // An atom is kept only if it survives standardization and is mapped by the MCES
                // atom map.
                if (onm[i]<0 || am[onm[i]] < 0) {
                    mcs.removeAtom(i);
                }
            }
        }   
        
        @Override
        int[] calculateHit() {
            searcher = new MCES();
            searcher.setAtomTypeMatch(true);
            searcher.setBondTypeMatch(true);
            searcher.setHybridizationMatch(false);
            searcher.setChargeMatch(false);
            searcher.setIsotopeMatch(false);
            // Matches element and bond type only. Hybridization, charge and isotope are ignored,
            // components smaller than 2 are dropped, and no aromatization is done.
            searcher.setMinComponentSize(2);
            searcher.disableAromatization();
            searcher.setMolecules(super.qs.getStandardMol(), super.ts.getStandardMol());
            searcher.search();
            return searcher.getAtomMapping();
        }

        @Override
        void calculateSubstructures() {
            // Needs calculateHit to have run first, since the searcher is created there.
            int[] hit = searcher.getAtomMapping();
            int[] bm = searcher.getBondMapping();
            
            Molecule mcs = super.qs.getOrigMol().cloneMolecule();
            removeNonMCSBondsAtoms(mcs, super.qs.getStandardMol(), 
                    super.qs.getMapOldNew(), bm, hit);
           
            super.substructureQ = mcs;
            super.substructureT = mcs;                        
        }
        
    }
}
