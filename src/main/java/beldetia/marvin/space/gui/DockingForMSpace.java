/*
 * Picks a reference molecule and a molecule to move from the first cell of a GraphicScene, aligns
 * the moved one onto the reference with the given PairwiseComparison, and puts the aligned result
 * back into the scene. dock() chooses from selection and highlight state, falls back to
 * getDefaultLigand and getDefaultToDock, and builds AlignmentMolecule inputs from cloned
 * molecules. It then runs the comparison and replaces the moved component. The component and clone
 * fields are reset at the start of each call, and progress is forwarded to the scene's progress
 * bar through MyProgressBar.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import javax.swing.JOptionPane;

class DockingForMSpace {
	private GraphicScene graphicScene;
	private PairwiseComparison dock;
	private Molecule ligandToDock = null;
	private Molecule ligandOrig = null;
	private MoleculeComponent ligandToDockComp = null;
	private MoleculeComponent ligandOrigComp = null;

	DockingForMSpace(GraphicScene graphicScene, PairwiseComparison dock) {
		this.graphicScene = graphicScene;
		this.dock = dock;
		// The reference stays rigid during the comparison, and only the target may flex.
		dock.setQueryRigidForced(true);
		dock.setTargetRigidForced(false);
	}

	/**
	 * Returns the first component flagged as a ligand inside any macromolecule of cell 0, or null
	 * when there is none.
	 */
	private MoleculeComponent getDefaultLigand() {

		GraphicCell cell0 = graphicScene.getCell(0);
		for (int i = 0; i < cell0.getComponentCount(); i++) {
			if (cell0.getComponent(i) instanceof MacroMoleculeComponent) {
				for (MacroMoleculeComponent.MoleculeVisualizer iterable_element : ((MacroMoleculeComponent) cell0.getComponent(i)).getComponents()) {
					if (iterable_element instanceof MoleculeComponent) {
						MoleculeComponent lig = (MoleculeComponent)iterable_element;
						if (lig.isLigand())
						return lig;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first plain MoleculeComponent in cell 0, whatever its selection state, or null.
	 */
	private MoleculeComponent getDefaultToDock() {
		GraphicCell cell0 = graphicScene.getCell(0);
		for (int i = 0; i < cell0.getComponentCount(); i++) {
			if (cell0.getComponent(i) instanceof MoleculeComponent) {
				return (MoleculeComponent) cell0.getComponent(i);
			}
		}
		return null;

	}

	/**
	 * Order of preference: a selected molecule is the reference and a highlighted one is moved; a
	 * selected ligand inside a macromolecule is the reference only when no reference has been
	 * found earlier in the loop. Missing roles fall back to the defaults above.
	 */
	public void dock() {
		try {
		// Clearing the molecules and resetting the fields keeps results from an earlier call out
		// of this one.
		dock.removeAllMolecules();
		GraphicCell cell0 = graphicScene.getCell(0);
		ligandToDock = null;
		ligandOrig = null;
		ligandToDockComp = null;
		ligandOrigComp = null;

		for (int i = 0; i < cell0.getComponentCount(); i++) {
			if (cell0.getComponent(i) instanceof MoleculeComponent) {
				MoleculeComponent molComp = ((MoleculeComponent) cell0.getComponent(i));
				// The loop keeps going after a match, so a later selected or highlighted component
				// replaces an earlier one. A component that is both selected and highlighted
				// counts only as the reference.
				if (molComp.isSelected()) {
					ligandOrigComp = molComp;
					// Clones are aligned, so the scene's molecules stay untouched until the
					// results are written back below.
					ligandOrig = molComp.getMolecule().cloneMolecule();
				} else if (molComp.isHighlighted()) {
					ligandToDockComp = molComp;
					ligandToDock = ligandToDockComp.getMolecule().cloneMolecule();
				}
			} else if (cell0.getComponent(i) instanceof MacroMoleculeComponent && ligandOrig == null) {

				for (MacroMoleculeComponent.MoleculeVisualizer iterable_element : ((MacroMoleculeComponent) cell0.getComponent(i)).getComponents()) {
					if (iterable_element.isSelected() && iterable_element instanceof MoleculeComponent) {
						ligandOrig = ((MoleculeComponent) iterable_element).getMolecule().cloneMolecule();
						ligandOrigComp = (MoleculeComponent) iterable_element;
					}
				}
			}

		} // end for
		if (ligandOrig == null) {
			ligandOrigComp = getDefaultLigand();
			if (ligandOrigComp != null) {
				ligandOrig = ligandOrigComp.getMolecule().cloneMolecule();
			}
		}
		if (ligandOrig == null) {
			graphicScene.getEventHandler().handleMyErrors(
					"Select natural docked ligand.", "Alignment error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (ligandToDock == null) {
			ligandToDockComp = getDefaultToDock();
			if (ligandToDockComp == null) {
				graphicScene.getEventHandler().handleMyErrors(
						"Highlight new ligand to dock.", "Alignment error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			ligandToDock = ligandToDockComp.getMolecule().cloneMolecule();
		}
		if (ligandToDock == null) {
			graphicScene.getEventHandler().handleMyErrors(
					"Highlight new ligand to dock.", "Alignment error",
					JOptionPane.ERROR_MESSAGE);
		} else {
			// Both copies are forced to three dimensions and stripped of aliases before the
			// factory builds alignment inputs from them.
			ligandToDock.setDim(3);
			ligandOrig.setDim(3);
			MolGeom.removeAlias(ligandOrig);
			MolGeom.removeAlias(ligandToDock);
			JMSpaceProgressBar progress = graphicScene.getEventHandler().getProgressBar();
			progress.setMessage("Calculate min/max distance ranges");
			
			MyProgressBar progressBar = new MyProgressBar(progress);
			dock.setProgressBar(progressBar);

			AlignmentMoleculeFactory factory = new AlignmentMoleculeFactory();
			// Distance ranges are generated only for a PairwiseSimilarity3D comparison; the full
			// shape alignment path skips that step.
			factory.setGenerateDistanceRanges(dock instanceof PairwiseSimilarity3D);
			factory.setProgressBar(progressBar);

			AlignmentMolecule origAlign = factory.generate(0, ligandOrig, false, false);
			AlignmentMolecule dockAlign = factory.generate(1, ligandToDock, true, true);

			dock.setQuery(origAlign);
			dock.similarity(dockAlign);
			// The reference component receives the molecule held by its alignment input. The moved
			// component is removed, and a new component named docked ligand is created from the
			// aligned target.
			ligandOrigComp.setMolecule(origAlign.getMoleculeOrig());
			
			graphicScene.removeComponent(ligandToDockComp);
			graphicScene.getEventHandler().updateSelectionBar(ligandToDockComp);
			Molecule moldocked = dock.getAlignedTarget();

			moldocked.setName("docked ligand");
			ligandToDockComp = graphicScene.getEventHandler().setMoleculeWithoutChange(moldocked, false);

			graphicScene.refresh();
		}
		} catch (Exception ex) {
			// Any failure during selection, preparation or alignment is reported in an error
			// dialog with the exception message, and the stack trace is printed.
			graphicScene.getEventHandler().handleMyErrors(ex.getMessage(), "Alignment error",
					JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Adapts the scene's JMSpaceProgressBar to the factory's progress interface by forwarding each
	 * call unchanged.
	 */
	private static class MyProgressBar implements AlignmentMoleculeFactory.ProgressBarInterface {
		private JMSpaceProgressBar progressBar;
		
		MyProgressBar(JMSpaceProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void start() {
			progressBar.start();
		}

		public void stop() {
			progressBar.stop();
		}

		public void setProgress(int i) {
			progressBar.setProgress(i);
		}

		public void setMessage(String message) {
			progressBar.setMessage(message);
		}
		public void setMinimum(int min) {
			progressBar.setMinimum(min);
		}

		public void setMaximum(int max) {
			progressBar.setMaximum(max);			
		}

	}
}
