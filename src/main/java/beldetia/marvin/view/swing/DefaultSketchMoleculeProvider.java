/*
 * Gives molecules from a view panel's documents to callers: a read returns the first primary
 * molecule of a cloned document, or of a new empty one when the index has none, and a write passes
 * the molecule's document, index and undo flag to the panel's "setSketchMol" callback.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

class DefaultSketchMoleculeProvider implements MoleculeProvider {
    private ViewPanel panel;
    
    public DefaultSketchMoleculeProvider(ViewPanel panel) {
        this.panel = panel;
    }
    
    public Molecule getMolecule(int index) {
        MDocument mdoc = panel.getDocument(index);
        if (mdoc != null) {
            mdoc = mdoc.cloneDocument();
        } else {
            mdoc = new MDocument(new Molecule());
        }
        Molecule[] mols = mdoc.getPrimaryMolecules();
        if (mols != null && mols.length > 0) {
            return mols[0];
        }
        return null;
    }
    public void setMolecule(int index, Molecule mol, boolean undo) {
        // A null molecule is passed to the callback as a null document.
        MDocument mdoc = mol != null ? mol.getDocument() : null;
        panel.callback("setSketchMol", new Object[] {mdoc, Integer.valueOf(index),
                undo});
        

    }

}
