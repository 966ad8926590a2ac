package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Editing with the bold bond mode: a press on the pointed bond makes it bold and back, each
 * edit goes to the undo history, and undo and redo step through the states.
 */
public class BoldModeSMTest {

    @Test
    public void clicksOnABondToggleBoldAndUndoRedoStepBack() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        MolEditor ed = new MolEditor(new MDocument(mol), new MolPainter(new MolPainterCommon()));
        BoldModeSM sm = new BoldModeSM(ed);

        // no bond under the pointer: nothing happens
        assertEquals(0, sm.buttonDown(false, 1));

        // The atom is selected only to show that a press on a bond clears the selection.
        mol.getAtom(0).setSelected(true);
        ed.setPointedObject(new BondPO(mol.getBond(0)));
        // 2 is what a press that edits returns here. 0 is what a press that leaves the drawing
        // alone returns.
        assertEquals(2, sm.buttonDown(false, 1));
        assertTrue(mol.getBond(0).isBold());
        // Making the bond bold leaves its order at single.
        assertEquals(1, mol.getBond(0).getType());
        // the press cleared the selection
        assertFalse(mol.getAtom(0).isSelected());

        ed.setPointedObject(new BondPO(mol.getBond(0)));
        assertEquals(2, sm.buttonDown(false, 1));
        assertFalse(mol.getBond(0).isBold());

        assertTrue(ed.undo());
        assertTrue(mol.getBond(0).isBold());
        assertTrue(ed.undo());
        assertFalse(mol.getBond(0).isBold());
        // Only two edits were made, so a third undo finds nothing and returns false.
        assertFalse(ed.undo());
        assertTrue(ed.redo());
        assertTrue(mol.getBond(0).isBold());

        // While a move mode holds the pointer, a press does not edit.
        ed.setMoveMode(1, true);
        ed.setPointedObject(new BondPO(mol.getBond(0)));
        // While the move mode holds the pointer, the press returns 0 and the bond keeps its state.
        assertEquals(0, sm.buttonDown(false, 1));
        assertTrue(mol.getBond(0).isBold());
    }
}
