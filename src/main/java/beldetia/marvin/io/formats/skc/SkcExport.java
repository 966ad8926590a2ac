/*
 * Converts one molecule to .skc bytes: SkcExportHelper writes it into a stream, which is cast to
 * ByteArrayOutputStream and returned as a byte array.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.skc.skcexport.SkcExportHelper;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;

public class SkcExport extends MolExportModule {

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // writes .skc format, input is one mol.
        SkcExportHelper skcExportHelper = new SkcExportHelper();
        ByteArrayOutputStream baos =
                (ByteArrayOutputStream)skcExportHelper.write(mol);
        return baos.toByteArray();
    }
}
