/*
 * Declares a matcher plugged into a StructureSearch that takes query, target and searcher, then
 * compares atoms and refines.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

interface MoleculeMatcher {
	void setTarget(Molecule m);
	void setQuery(Molecule m);
	void setSearcher(StructureSearch searcher);
	void compareAllAtoms();
	boolean isSpecialQueryH(int ai1);
	boolean isSpecialTargetH(int ai2);
	boolean refine();
}
