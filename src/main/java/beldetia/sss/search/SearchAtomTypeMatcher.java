package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Matcher of atom types.
 * A {@link BitSet} for every type of atom is used to map all atoms in atoms array of target molecule
 * to atoms of same atom type. These mappings are used to mask {@link SearchMap} rows initialized to all 1.
 * 
 */
public class SearchAtomTypeMatcher implements MoleculeMatcher {

    private StructureSearch searcher;
    private BitSet[] atomTypeMapping;

    @Override
    public void setTarget(Molecule target) {
        atomTypeMapping = null; // to be recalculated in compareAllAtoms() method
    }

    @Override
    public void setQuery(Molecule query) {
        // do nothing
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public void compareAllAtoms() {
        int[] matom = searcher.matom;
        initAtomTypeMapping(matom);
        int[] subMatom = searcher.sub.matom;
        SearchMap map = searcher.map;

        int qLength = subMatom.length;
        for (int qInd = 0; qInd < qLength; qInd++) {
            int qAtomType = subMatom[qInd];
            // query atom types from 109 on are not masked
            if (qAtomType < 109) {
                map.andRowNoLog(qInd, atomTypeMapping[qAtomType]);
            }
        }
    }

    /**
     * Initialize atomTypeMapping with target atoms.
     * 
     * @param matom - Atoms array (matom) of molecule
     */
    private void initAtomTypeMapping(int[] matom) {
        int matomLength = matom.length;
        // BitSet.length() gives the highest set bit plus one, not the size requested at creation.
        // It can therefore differ from matomLength even for the same target, which forces a
        // rebuild.
        if (atomTypeMapping == null || atomTypeMapping[0].length() != matomLength) {
            atomTypeMapping = new BitSet[109];
            for (int atomTypeInd = 0; atomTypeInd < atomTypeMapping.length; atomTypeInd++) {
                atomTypeMapping[atomTypeInd] = new BitSet(matomLength);
            }

            for (int atomIndex = 0; atomIndex < matomLength; atomIndex++) {
                int atomType = matom[atomIndex];
                if (atomType < 109) {
                    atomTypeMapping[atomType].set(atomIndex);
                } else {
                    // A target atom of type 109 or above is set in every type row, so any query
                    // type may map onto it.
                    for (int i = 0; i < atomTypeMapping.length; i++) {
                        atomTypeMapping[i].set(atomIndex); // initialized to any atom type
                    }
                }
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int atomInd) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd) {
        return false;
    }

    @Override
    public boolean refine() {
        return false; //no need to reinit map
    }
}
