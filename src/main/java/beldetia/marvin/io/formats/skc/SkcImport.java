/*
 * Imports an .skc file as one whole document. initMolImport stores the input stream, createMol
 * reads one molecule from it through SkcImportHelper, and createMol also saves a copy of that
 * molecule's document, which readDocument returns. So initMolImport must come before createMol,
 * and readDocument gives null until createMol has read a molecule that has a document.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcImportHelper;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.DataInputStream;
import java.io.IOException;

public class SkcImport extends MolImportModule {

    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    private MolInputStream istream;
    @Override
    public void initMolImport(MolInputStream istream) throws MolFormatException, IOException {
        this.istream = istream;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        return true;
    }

    @Override
    public MDocument readDocument(MDocument mdoc) throws IOException {
        return md;
    }

    private MDocument md;
    @Override
    public Molecule createMol() {
        DataInputStream dataInputStream;
        dataInputStream = new DataInputStream(istream);
        SkcImportHelper skcImportHelper = new SkcImportHelper();
        Molecule mol = null;
        try {
            mol = skcImportHelper.readSkcFile(dataInputStream);
            mol.setInputFormat("skc");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mol != null) {
            mol.valenceCheck();
            if(mol.getDocument() != null) {
                md = mol.getDocument().cloneDocument();
            }
        }
        return mol;
    }
}
