package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class TautomerUtil {

    public static boolean isTautomerizable(TautomerizationPlugin tautomerizationPlugin, Molecule mol) {      
      // Molecules with polymer Sgroups are never tautomerized.
      if (PolymerUtil.hasPolymerSgroup(mol)) return false;
        
      try {
          	tautomerizationPlugin.checkMolecule(mol);
      } catch (beldetia.marvin.plugin.PluginException e) {
          return false;
      }
      return true;
    }

    /**
     * Create a generic tautomer of the given molecule for a tautomer
     * search.
     * 
     * @param mol
     *          to calculate the generic tautomer for
     * @param protectStereo
     *          if set no stereochemistry will be lost related to sp3 stereocenters
     * @param switchOffAllProtect
     *          it removes all the protect options from the tautomerizationPlugin
     * @param ignoreIsotopeMatching
     *          it removes the isotope information from the generic tautomer
     * @return beldetia.struc.Molecule of generic tautomer, or the input molecule if it cannot be tautomerized
     * @throws beldetia.marvin.plugin.PluginException if any tautomerization error occured
     */
    public static beldetia.struc.Molecule createGenericTautomer(Molecule mol, boolean protectStereo, boolean switchOffAllProtect, boolean ignoreIsotopeMatching) throws PluginException {
        
        TautomerizationPlugin tautomerizationPlugin = new TautomerizationPlugin();
        // The plugin needs this license environment before it will run.
        tautomerizationPlugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        tautomerizationPlugin.setTakeGenericTautomer(true);
        if (switchOffAllProtect) {
        	switchOffAllProtects(tautomerizationPlugin);
        } else {
        	tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(protectStereo);
        }
        
        // The molecule is set before the check, and an input that fails the check is returned as
        // it is, not copied.
        tautomerizationPlugin.setMolecule(mol);
        // perform molecule checking for plugin
        if (!isTautomerizable(tautomerizationPlugin, mol)) return mol;
        
        tautomerizationPlugin.run();
        // With the generic tautomer option on, the first structure is the generic tautomer.
        Molecule genericTautomer = tautomerizationPlugin.getStructure(0);
        
        if (ignoreIsotopeMatching) {
        	removeIsotopeInfoFromGenericTautomer(genericTautomer);
        }
        
        return genericTautomer;
    }

	/**
	 * Set all protect options of the plugin to false.
	 * 
	 * @param tautomerizationPlugin
	 */
	public static void switchOffAllProtects(TautomerizationPlugin tautomerizationPlugin) {
		tautomerizationPlugin.setProtectAllTetrahedralStereoCenters(false);
		tautomerizationPlugin.setProtectAromaticity(false);
		tautomerizationPlugin.setProtectCharge(false);
		tautomerizationPlugin.setProtectDoubleBondStereo(false);
		tautomerizationPlugin.setProtectEsterGroups(false);
		tautomerizationPlugin.setProtectLabeledTetrahedralStereoCenters(false);
	}

	// TODO: need better method to ignore isotope matching
	
	/**
	 * Remove isotope information from the BEC data sgroups: only the part of
	 * the data before the first "e" is kept.
	 * 
	 * @param mol
	 */
	public static void removeIsotopeInfoFromGenericTautomer(Molecule mol) {
		for (int i = 0, sgroupCount = mol.getSgroupCount(); i < sgroupCount; i++) {
			Sgroup sgroup = mol.getSgroup(i);
			// type 10: data sgroup
			if (sgroup.getType() == 10 && ((DataSgroup) sgroup).getFieldName().equals("BEC")) {
				// Keeps the text before the first "e"; for example "3e2" becomes "3". Data with no
				// "e" is kept unchanged.
				String[] parts = ((DataSgroup) sgroup).getData().split("e");
				((DataSgroup) sgroup).setData(parts[0]);
			}
		}
	}
}
