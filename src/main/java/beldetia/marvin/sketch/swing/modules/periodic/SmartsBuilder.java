/*
 * Turns typed text into a molecule by parsing it as SMARTS. If the parse throws an IOException and
 * the text is not already bracketed, it is retried once as a single bracketed atom query.
 * Molecules with more than one atom from the first parse are then cleaned, valence checked and
 * centred.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Builds QueryAtoms from SMARTS expressions.
 *
 */
public class SmartsBuilder implements CustomPropertyBuilder {

    @Override
    public Molecule buildMolecule(String text, int direction) {
        Molecule mol = null;
        try {
            mol = readMol(text);
        } catch (IOException e) {
            // Make atom query
            if (!text.startsWith("[")) {
                // Only unbracketed text is wrapped, so "a,b" is retried as "[a,b]". Bracketed text
                // that failed leaves mol null, fixMolecule skips null, and null is returned.
                String smarts = "[" + text + "]";
                try {
                    // The bracketed retry is returned directly and never passes through
                    // fixMolecule.
                    return readMol(smarts);
                } catch (Exception e2) {
                    return null;
                }
            }
        }

        fixMolecule(mol, direction);

        return mol;
    }

    /**
     * Imports a molecule from the given SMARTS string.
     */
    private Molecule readMol(String mol) throws IOException {
        Molecule molecule = new Molecule();
        // getBytes() encodes with the platform default charset before the reader sees the text.
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(
                mol.getBytes()), "smarts");
        MolImportModule smilesReader = MFileFormat.SMARTS.createImportModule();
        smilesReader.initMolImport(mis);
        smilesReader.readMol(molecule);
        return molecule;
    }

    /**
     * Cleans, valence checks and centers molecules with more than one atom.
     */
    private void fixMolecule(Molecule mol, int direction) {
        // Null and single-atom molecules are left exactly as parsed.
        if (mol != null && mol.getAtomCount() > 1) {
            mol.clean(direction, null);
            mol.valenceCheck();
            mol.setLocation(mol.calcCenter());
        }
    }

    @Override
    public Molecule buildRepresentativeMolecule() {
        // The placeholder atom carries the empty bracket query string "[]".
        MolAtom qa = new MolAtom(6);
        qa.setQuerystr("[]");
        return new Molecule(null, qa);
    }
}
