/*
 * Builds a Molecule whose own content comes from importing serialized text: either an MRV export
 * of a cloned source molecule, or a text block taken from newline-split SDF input. Both getters
 * return a fresh cloneMolecule() copy instead of this instance.
 */
package beldetia.marvin.modelling.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class MoleculeWithExtraProperties extends Molecule
		implements MoleculeEncapsulator {


		public static final String ENCAPSULATOR = "MoleculeEncapsulator";
		private final String encapsulatorName = getClass().getName();
		
        public MoleculeWithExtraProperties( Molecule mol){
            Molecule storedAsSDFMol = mol.cloneMolecule();
			try {
				// The source is cloned and exported to MRV text, then parsed back into this
				// object; a format error only prints its stack trace and construction still
				// completes.
				MolImporter.importMol(storedAsSDFMol.toFormat("mrv"), this);
			} catch (MolFormatException e) {
				e.printStackTrace();
			}          
        }
        
        public MoleculeWithExtraProperties(String sdf) {
            String str = StringConversionUtility.getStringBlock(new StringTokenizer(sdf, "\n"));
            try {
				MolImporter.importMol(str, this);
			} catch (MolFormatException e) {
				e.printStackTrace();
			}
        }

        public String toString() {
			String ret = "{\n";
			ret += this.toFormat("mrv");
			ret += "\n}";
			return ret;
        }

        public Molecule getMoleculeWithExtraProperties() {
            return cloneMolecule();
        }

        public Molecule getMolecule() {
            return cloneMolecule();
        }

        public void setProperty(String name, Object value) {
            
        }


}
