/*
 * Base for tools that turn a search result into a molecule to display. Subclasses implement
 * getNextHit and getADeprecatedMaxHitCountValue. This class holds the shared target, standardizer,
 * searcher and hit index list, and offers separate standardization steps for the query and the
 * target. Each step sets the active group and inactive tasks itself before standardizing, because
 * the standardizer is shared and would otherwise keep the settings of the previous call.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.license.Licensable;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public abstract class AbstractHitDisplayTool implements Licensable
{

    protected Molecule target;
    protected Standardizer standardizer;
    protected MolSearch searcher = null;
    protected ArrayList<int[]> hitIndexes;

    public AbstractHitDisplayTool(Standardizer standardizer) throws StandardizerException
    {
        this.standardizer = standardizer;
    }
    
    protected void standardizeQuery(Molecule queryForSearch) throws SearchException
    {
        standardizer.setActiveGroup("query");
        // The removeexplicith task is made inactive only for query runs; standardizeTarget clears
        // inactive tasks again so that this setting does not carry over into target runs.
        standardizer.setInactiveTasks("removeexplicith");
        
        standardizer.standardize(queryForSearch);
    }

    protected int[] standardizeTarget(Molecule mol) throws SearchException
    {
        standardizer.setActiveGroup("target");
        standardizer.clearInactiveTasks();
        standardizer.setAtomIndexQuery(true);
        standardizer.standardize(mol);

        return standardizer.getNewToOld();
    }

    public abstract Molecule getNextHit() throws SearchException, SupergraphException;

    public abstract int getADeprecatedMaxHitCountValue();
    
    public boolean isLicensed() 
    {
        return searcher.isLicensed();
    }

    public void setLicenseEnvironment(String env) 
    {
        // One specific environment name, compared ignoring case, is replaced by the internal
        // structure-search environment name before it reaches the searcher; any other name is
        // passed on unchanged, and a null env throws NullPointerException.
        if(env.equalsIgnoreCase("InstantJChemLicenseEnvironment"))
            searcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        else 
            searcher.setLicenseEnvironment(env);
    }

    public ArrayList<int[]> getHitIndexes()
    {
        return hitIndexes;
    }

    public void setHitIndexes(ArrayList<int[]> hitIndexes)
    {
        this.hitIndexes = hitIndexes;
    }
}
