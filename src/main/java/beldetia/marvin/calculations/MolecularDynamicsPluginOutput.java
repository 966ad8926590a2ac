package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/** 
 * Prints the result of the molecular dynamics calculation.
 * If <code>format</code> is null, a sequence of the converted frames SMILES 
 * separated by dots is printed. 
 * Otherwise, the frames are written out one by one in the <code>format</code>
 * format.
 */
public class MolecularDynamicsPluginOutput extends MultipleMoleculeOutput {

	/**
	 * Always writes the structures, never the count.
	 */
	public String getResult(Molecule mol) throws PluginException {
		return getResult(mol, TYPE_STRUCTURES);
	}
}
