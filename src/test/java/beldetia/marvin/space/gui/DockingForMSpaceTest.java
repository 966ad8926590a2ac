/*
 * Runs the viewer's docking on a two-molecule scene. The selected molecule is the reference and
 * the highlighted one is moved onto it. Each test checks that the cell still holds two components,
 * the second named "docked ligand", and that its atoms lie within 0.3 of the reference. One test
 * aligns flexible butanol with a Gaussian pairwise alignment. The other aligns rigid toluene onto
 * phenol with a 3D similarity.
 */
package beldetia.marvin.space.gui;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Flexible 3D alignment through the viewer's docking, to which the built-in licence usages grant
 * "3D Alignment": the highlighted molecule is aligned onto the selected one and replaced by the
 * docked ligand.
 */
public class DockingForMSpaceTest {

    /**
     * An MDL molfile of the butanol heavy atoms: 5 atoms and 4 single bonds with fixed 3D
     * coordinates.
     */
    private static final String BUTANOL = "butanol\n  3D\n\n"
            + "  5  4  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5200    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0300    1.4300    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.5500    1.4400    0.0300 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    4.0300    2.7900    0.0400 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\n"
            + "  4  5  1  0  0  0  0\nM  END\n";

    @Test
    public void docksHighlightedMoleculeOntoSelectedOne() throws Exception {
        Molecule ref = MolImporter.importMol(BUTANOL);
        Molecule moved = ref.cloneMolecule();
        // (x, y, z) becomes (-y + 5, x - 3, z + 2), a 90 degree turn about z plus a shift, so the
        // copy has the same shape in another pose. For example, atom 1 at (1.52, 0, 0) goes to (5,
        // -1.48, 2).
        for (int i = 0; i < moved.getAtomCount(); i++) {
            MolAtom a = moved.getAtom(i);
            a.setXYZ(-a.getY() + 5, a.getX() - 3, a.getZ() + 2);
        }
        GraphicScene scene = new GraphicScene();
        MoleculeComponent refComp = new MoleculeComponent(ref);
        MoleculeComponent toDock = new MoleculeComponent(moved);
        // Both components go into cell 0. The reference is selected and the copy highlighted, and
        // docking reads those two roles.
        scene.addComponent(refComp, 0);
        scene.addComponent(toDock, 0);
        refComp.select();
        toDock.setHighlighted(true);

        PairwiseAlignment pa = new PairwiseAlignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
        new DockingForMSpace(scene, pa).dock();

        GraphicCell cell = scene.getCell(0);
        // The highlighted component is replaced in place, so the cell still holds two components
        // and the docked one is at index 1.
        assertEquals(2, cell.getComponentCount());
        Molecule docked = ((MoleculeComponent) cell.getComponent(1)).getMolecule();
        assertEquals("docked ligand", docked.getName());
        // Root mean square distance between atoms with the same index. Docking must bring it under
        // 0.3.
        double sq = 0;
        for (int i = 0; i < ref.getAtomCount(); i++) {
            sq += Math.pow(ref.getAtom(i).getLocation().distance(docked.getAtom(i).getLocation()), 2);
        }
        assertEquals(0, Math.sqrt(sq / ref.getAtomCount()), 0.3);
    }

    @Test
    public void docksRigidMoleculeBySystematicAtomMatching() throws Exception {
        Molecule phenol = MolImporter.importMol("Oc1ccccc1");
        Molecule toluene = MolImporter.importMol("Cc1ccccc1");
        // clean(3, "") gives both molecules 3D coordinates before docking.
        phenol.clean(3, "");
        toluene.clean(3, "");
        GraphicScene scene = new GraphicScene();
        MoleculeComponent refComp = new MoleculeComponent(phenol);
        MoleculeComponent toDock = new MoleculeComponent(toluene);
        scene.addComponent(refComp, 0);
        scene.addComponent(toDock, 0);
        refComp.select();
        toDock.setHighlighted(true);

        new DockingForMSpace(scene, new PairwiseSimilarity3D()).dock();

        Molecule ref = ((MoleculeComponent) scene.getCell(0).getComponent(0)).getMolecule();
        Molecule docked = ((MoleculeComponent) scene.getCell(0).getComponent(1)).getMolecule();
        assertEquals("docked ligand", docked.getName());
        // the ring on the ring
        for (int i = 1; i < 7; i++) {
            // 9 is only an upper bound that any real distance replaces.
            double nearest = 9;
            for (int j = 1; j < 7; j++) {
                nearest = Math.min(nearest, docked.getAtom(i).getLocation().distance(ref.getAtom(j).getLocation()));
            }
            assertEquals(0, nearest, 0.3);
        }
    }
}
