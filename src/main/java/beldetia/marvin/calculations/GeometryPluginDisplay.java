/*
 * Shows the GeometryPlugin's result molecules in 400 by 400 cells and draws each intramolecular H
 * bond as a cyan line between its two atoms. store reads the plugin's result molecules and its H
 * bond pairs, so the plugin must have run and stored its H bond data first. Lines are added only
 * when the first result molecule carries an "hbondcount" property.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

public class GeometryPluginDisplay extends MultipleDataDisplay {

    private static final Color HBOND_COLOR = Color.cyan.darker();

    public GeometryPluginDisplay() {
        setCellSize(400, 400);
    }

    public void store() throws PluginException {
        GeometryPlugin plugin = (GeometryPlugin) getPlugin();
        // The first molecule holds the molecule-domain properties when any exist, so the
        // hbondcount property is looked up there.
        Molecule[] mols = getPlugin().getResultMolecules();
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }

        Molecule mol = mols[0];

        if (mol.getProperty("hbondcount") != null) {
            // The lines go into the molecule's document, or into a new document built from it when
            // it has none.
            MDocument doc = mol.getDocument();
            if (doc == null)
                doc = new MDocument(mol);
            for (int i = 0; i < plugin.getHBondCount(); i++) {
                int[] hbondDAAtoms = plugin.getHBond(i);
                // Indexes from getHBond are used directly as atom indexes of this molecule.
                MolAtom a1 = mol.getAtom(hbondDAAtoms[0]);
                MolAtom a2 = mol.getAtom(hbondDAAtoms[1]);
                MPolyline hbondLine = new MPolyline(new MAtomSetPoint(new MolAtom[] { a1 }), new MAtomSetPoint(
                        new MolAtom[] { a2 }));
                hbondLine.setColor(HBOND_COLOR);
                hbondLine.setThickness(0.04);
                doc.addObject(hbondLine);
            }
            mols[0] = mol;
        }

        // The whole array is stored as one entry, keeping the result molecule and the per-atom
        // label molecules together.
        resultMolList.add(mols);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        // Both thresholds are 5 ms, so the progress dialog decides and appears almost at once.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
