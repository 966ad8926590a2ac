package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class StereoisomerPluginOutput extends MultipleMoleculeOutput {
    
    /**
     * If type is "count" returns the number of stereoisomers.
     * If molecular representation is required (sdf, mol, etc)
     * returns the stereoisomer set. In other cases returns
     * an empty string.
     *
     */
    public String getResult(Molecule mol) throws PluginException {
        // Only the first requested result type decides between count and structure output.
        if (("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])))
            return getResult(mol, TYPE_COUNT);
        else
            return isMolecular() ? getResult(mol, TYPE_STRUCTURES) : "";
    }
    
}
