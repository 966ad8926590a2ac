package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Aligns the molecules of the active cell of the scene in 3D onto a reference: the selected
 * molecule, or the first one. Each other molecule is replaced by its aligned copy.
 */
public class AlignmentForMSpace {

    /**
     * Which molecules may change their conformation.
     */
    public enum AlignmentFlexMode {
        /** Every molecule keeps its conformation. */
        ALL_RIGID,
        /** The reference keeps its conformation, the others may turn their rotatable bonds. */
        FLEXIBLE
    }

    private final GraphicScene graphicScene;
    private AlignmentProperties properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
    private AlignmentFlexMode flexMode = AlignmentFlexMode.ALL_RIGID;

    /**
     * @param graphicScene the scene
     */
    public AlignmentForMSpace(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
    }

    /**
     * Sets how the molecules are aligned.
     * @param properties how they are described (node types, coloring, orientation)
     * @param flexMode which of them may change their conformation
     */
    public void setAlignmentProperties(AlignmentProperties properties, AlignmentFlexMode flexMode) {
        this.properties = properties;
        this.flexMode = flexMode;
    }

    /**
     * Aligns the molecules of the active cell; problems are told through the scene's event
     * handler.
     */
    public void align() {
        GraphicCell cell = graphicScene.getActiveCell();
        List<MoleculeComponent> comps = new ArrayList<MoleculeComponent>();
        MoleculeComponent ref = null;
        for (int i = 0; i < cell.getComponentCount(); ++i) {
            if (cell.getComponent(i) instanceof MoleculeComponent) {
                MoleculeComponent c = (MoleculeComponent) cell.getComponent(i);
                comps.add(c);
                // Only the first selected molecule becomes the reference.
                if (ref == null && c.isSelected()) {
                    ref = c;
                }
            }
        }
        // Checked before the progress bar starts, so no display is left open.
        if (comps.size() < 2) {
            graphicScene.getEventHandler().handleMyErrors(
                    "Load at least two molecules into the cell.", "Alignment error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (ref == null) {
            ref = comps.get(0);
        }
        JMSpaceProgressBar progress = graphicScene.getEventHandler().getProgressBar();
        progress.setMessage("Aligning " + (comps.size() - 1) + " molecule(s)");
        progress.start();
        try {
            // The reference is copied once and reused as the query for every target.
            Molecule query = prepare(ref.getMolecule());
            AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
            for (MoleculeComponent c : comps) {
                if (c == ref) {
                    continue;
                }
                PairwiseAlignment pa = new PairwiseAlignment(properties);
                // The reference is always rigid; targets are rigid only in ALL_RIGID.
                pa.setQueryRigidForced(true);
                pa.setTargetRigidForced(flexMode == AlignmentFlexMode.ALL_RIGID);
                pa.setQuery(factory.generate(0, query, false, false));
                boolean flexible = flexMode != AlignmentFlexMode.ALL_RIGID;
                pa.similarity(factory.generate(1, prepare(c.getMolecule()), true, flexible));
                Molecule aligned = pa.getAlignedTarget();
                aligned.setName(c.getMolecule().getName());
                c.setMolecule(aligned);
            }
        } catch (Exception ex) {
            graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error",
                    JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on success and on failure alike.
            progress.stop();
        }
    }

    /**
     * Works on a copy marked 3D, so the molecule on screen is untouched until setMolecule replaces
     * it.
     */
    private static Molecule prepare(Molecule m) {
        Molecule c = m.cloneMolecule();
        c.setDim(3);
        MolGeom.removeAlias(c);
        return c;
    }
}
