/*
 * Holds a shared SystematicNameConverter and a deprecated helper that imports a name through
 * MolImporter's "name" format.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class IUPACNameReader {
	
    public static final boolean fixSpelling = true;

    public static SystematicNameConverter systematicNameConverter = new SystematicNameConverter();

    @Deprecated
    public static Molecule importName(String s) throws MolFormatException {
        return MolImporter.importMol(s, "name");
    }
}
