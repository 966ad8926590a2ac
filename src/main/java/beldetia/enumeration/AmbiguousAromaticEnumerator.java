package beldetia.enumeration;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Gives a query whose rings can be read as aromatic or not in both readings: as drawn in a
 * Kekule form and aromatized, so that a search finds the targets drawn either way. A query that
 * reads the same both ways gives nothing.
 */
public class AmbiguousAromaticEnumerator extends QueryMolEnumerator {

    private Molecule[] forms = null;
    private int next = 0;

    public AmbiguousAromaticEnumerator() {
    }

    @Override
    public void setMol(Molecule mol) {
        // Cleared first, so a molecule that gives nothing does not leave the previous one's forms.
        next = 0;
        forms = null;
        Molecule kekule = mol.cloneMolecule();
        if (!kekule.dearomatize()) {
            return;
        }
        Molecule aromatic = kekule.cloneMolecule();
        aromatic.aromatize();
        try {
            String k = MolExporter.exportToFormat(kekule, "smiles:u");
            String a = MolExporter.exportToFormat(aromatic, "smiles:u");
            // Equal unique SMILES mean both readings are one structure, and nothing is given.
            if (!k.equals(a)) {
                forms = new Molecule[] {kekule, aromatic};
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean hasMoreElements() {
        return forms != null && next < forms.length;
    }

    @Override
    public Molecule nextElement() {
        // A copy each time, so callers may change it without changing the stored form; null once
        // both are given.
        return hasMoreElements() ? forms[next++].cloneMolecule() : null;
    }
}
