/*
 * Produces a single display molecule with no search: a clone of the target with its SG_STRUCTURE
 * property and ambiguous aromatic ring markers cleared.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.AromUtil;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

final class HitDisplayToolNoGraphSearch extends AbstractHitDisplayTool
{
    HitDisplayToolNoGraphSearch(Molecule target) throws StandardizerException
    {
        super(null);
        this.target = target;
    }

    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException
    {
        // SG_STRUCTURE is detached before cloning so that the clone does not carry it, and it is
        // restored afterwards so that the caller's target keeps it.
        Object sgdata = target.getPropertyObject("SG_STRUCTURE");
        target.setPropertyObject("SG_STRUCTURE", null);
        Molecule targetForDisplay = target.cloneMolecule();
        if (targetForDisplay != null) {
            clearProperties(targetForDisplay);
        }
        target.setPropertyObject("SG_STRUCTURE", sgdata);
        return targetForDisplay;
    }

    static void clearProperties(Molecule targetForDisplay)
    {
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
    }

    @Override
    public int getADeprecatedMaxHitCountValue()
    {
        return 1;
    }
}
