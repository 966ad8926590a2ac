/*
 * A tert-prefixed chain is modelled as a shorter chain with a one-carbon "tert" branch at locant
 * 2. The radical is forced onto locant 2, and locant 2 is listed first in atom numbering. The
 * constructor removes one character from the value and adds the branch. The clone adds one
 * character back and removes the copied branch.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;

import java.util.ArrayList;

public class TertChain extends SimpleStructure{

    public TertChain(String value, String name){
        super(value.substring(1), name);
        SimpleStructure branch = new SimpleStructure("C", "tert");
        branch.addLocant(new SimpleLocant(2, 0));
        addSubstituent(branch);
    }

    @Override
    protected void connectSuffixes(ArrayList<Suffix> suffixes) {
        super.connectSuffixes(suffixes);
        LocantList locs = new LocantList();
        locs.tryAddLocant(new SimpleLocant(2, 0));
        if (radicals.isEmpty())
            radicals.add(SuffixFactory.createSuffix("|", "yl", locs, 1, 2));
        else
            radicals.get(0).setLocant(locs);
    }

    @Override
    protected void setAtomMap(String d2smiles) {
        for (int i=0; i<value.length(); i++) {
            atomMap.put(i+1, i);
        }
        atomMap.put(Integer.MAX_VALUE-1, 0);
    }

    public Structure cloneStructure(){
        // Appending 'C' restores the length the constructor trims. The branch the constructor adds
        // is removed before properties are copied.
        TertChain clone = new TertChain(value + 'C', name);
        clone.removeSubstituent(0);
        cloneProperties(clone);
        return clone;
    }

    protected int getMinLocant() {
        return 2;
    }

    /**
     * Locant 2 is moved to the front of the numbering.
     */
    protected void getAtomNumbers(IntVector v) {
        super.getAtomNumbers(v);
        v.removeElement(2);
        v.add(0, 2);
    }

    protected void getAtomNumbers(IntVector v, int used) {
        super.getAtomNumbers(v, used);
        v.removeElement(2);
        v.add(0, 2);
    }

    protected boolean needRadical(int locant){
        if (locant == 2)
            return false;
        return super.needRadical(locant);
    }

    @Override
    public boolean isChain() {
    	return true;
    }
}
