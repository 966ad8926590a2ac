package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Multiple molecule plugin display based on the result molecules
 * returned by <code>getResultMolecules()</code>.
 *
 */
public class MultipleDataDisplay extends CalculatorPluginDisplay {
	
	private int cellSize1 = 150;
	private int cellSize2 = 150;
	
	/**
	 * Stores the result molecules as a single record.
	 */
	public void store() throws PluginException {
		// Each call appends one record. A null result is skipped, so the record count can be lower
		// than the number of calls.
		Molecule[] mols = getPlugin().getResultMolecules();
		if (mols != null) {
			if (resultMolList == null) {
				resultMolList = new ArrayList();
			}
			resultMolList.add(mols);
		}
	}
	
	protected void setCellSize(int cellsize1, int cellsize2) {
		this.cellSize1 = cellsize1;
		this.cellSize2 = cellsize2;
	}
	
	/**
	 * Returns a split pane. <br>
	 * In the left hand side, there is a horizontal strip of src molecules. <br>
	 * in the right hand side, there is an array of result molecules of the calculation.
	 * For each src molecule, the corresponding result molecules are listed in a column.
	 */
	public Component getResultComponent() throws PluginException {
		if (resultMolList == null || resultMolList.isEmpty()) {
			return null;
		}
		
		// The first record's length fixes the expected width, and every other record must match it
		// or an exception is thrown.
		int resultCount = ((Molecule[]) resultMolList.get(0)).length;
		int zcount = resultMolList.size();
		int ycount = 1;
		int xcount = 1; 
		Molecule[] mols1 = new Molecule[zcount];
		// The first molecule of each record goes to the left panel and the rest to the right. For
		// example, 3 records of 4 molecules give 3 left and 9 right.
		Molecule[] mols2 = new Molecule[(resultCount-1) * zcount];
		int k = 0;
		
		for (int z=0; z<zcount; z++) {
			Molecule[] mols = (Molecule[]) resultMolList.get(z);		
			if (mols.length != resultCount) {
				throw new PluginException("Unexpected number of result molecules: " + mols.length);
			}
			mols1[z] = mols[0];
			for (int x=1; x<resultCount; x++) {
				mols2[k++] = mols[x];
			}
		}
		ViewPanel viewPanel1 = createViewPanel(mols1, ycount, xcount, cellSize1, TEXT);
		// With a single molecule per record there is nothing for the right side, so no split pane
		// is built.
		if (resultCount == 1) {
			return viewPanel1;
		}
		
		ViewPanel viewPanel2 = createViewPanel(mols2, ycount, resultCount-1, cellSize2, LABEL);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setOneTouchExpandable(true);
		splitPane.setRightComponent(viewPanel2);
		splitPane.setLeftComponent(viewPanel1);
		
		//remove the F6 and F8 key bindings of the split pane
		InputMap im = SwingUtilities.getUIInputMap(splitPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		
		return splitPane;
	}

}
