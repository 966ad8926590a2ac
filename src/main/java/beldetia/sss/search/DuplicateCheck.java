package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Finds whether an R-group already holds a member: a duplicate search (search type 5) of the
 * new member against each member of the R-group.
 */
class DuplicateCheck {

    /**
     * Created on first use and kept, so later calls reuse the same searcher and options.
     */
    private SimpleSearcher searcher = null;

    /**
     * Tells whether an R-group of an R-group molecule has a member that is the same structure as
     * the given one.
     * @param rgmol the R-group molecule
     * @param rid the R-group number
     * @param member the candidate member
     * @return true if the R-group holds it already
     * @throws SearchException if the search fails
     */
    boolean containsRgroupMember(RgMolecule rgmol, int rid, Molecule member) throws SearchException {
        int ri = rgmol.findRgroupIndex(rid);
        // An R-group number with no R-group has no members.
        if (ri < 0) {
            return false;
        }
        if (searcher == null) {
            searcher = SimpleSearcherFactory.createAromatizedSearcher();
            searcher.setSearchOptions(new MolSearchOptions(5));
        }
        for (int i = 0; i < rgmol.getRgroupMemberCount(ri); i++) {
            // The query is set again for every member while the target changes each round.
            searcher.setQuery(member);
            searcher.setTarget(rgmol.getRgroupMember(ri, i));
            if (searcher.findNextHit() != null) {
                return true;
            }
        }
        return false;
    }
}
