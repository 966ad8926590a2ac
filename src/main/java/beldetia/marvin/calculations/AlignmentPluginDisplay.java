/*
 * Turns alignment results into display components: either a 3D panel obtained by reflection or a
 * read-only molecule grid. createSpacePanel first checks that the optional 3D classes load, then
 * creates the alignment callback. It passes the plugin's volume Tanimoto, the first result and the
 * parent through named callback commands and returns the dialog the callback builds.
 * createViewPanel(results) accepts only a single molecule and hands it to the five-argument
 * overload. That overload fills a Properties set for the grid, chooses a layout from the label
 * type and from whether all rows fit, then loads each molecule into its cell.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * <code>AlignmentPluginDisplay</code> controls the display of
 * <code>AlignmentPlugin</code> results.
 */
public class AlignmentPluginDisplay extends CalculatorPluginDisplay {
	Color[] colors = {Color.BLUE, Color.YELLOW, Color.CYAN, Color.ORANGE, Color.PINK, Color.RED};
	
	private static int SIZE = 500;
	

	public AlignmentPluginDisplay() {
	}

	/**
	 * The progress dialog has an empty title and is owned by the given parent component.
	 */
	public MProgressMonitor getProgressMonitor(Component parent) {
		return new MDialogProgressMonitor(parent, "");
	}

	protected Component createSpacePanel(Molecule[] results) throws PluginException {
		
		// A null or empty result array gives no panel rather than an error.
		if (results == null || results.length == 0) {
			return null;				 			
		}

		// Each missing class clears displayInMarvinSpace and returns an error message component,
		// so the callback is never created without its supporting classes.
		try {
			Class.forName("beldetia.marvin.space.gui.MSpace");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			displayInMarvinSpace = false;
			return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
		}
		
		try {
			Class.forName("com.sun.opengl.impl.NativeLibLoader");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			displayInMarvinSpace = false;
			return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
		}
		
		
		CallbackIface callback = null;
		// Any Throwable raised while loading or constructing the callback class, including linkage
		// errors, leads to the same error-pane fallback.
		try {
			// reflection
			Class<?> cl = Class.forName("beldetia.marvin.space.MSpacePluginAlignment");
			callback = (CallbackIface)cl.getConstructor().newInstance();
		} catch (Throwable e) {
			displayInMarvinSpace = false;
			e.printStackTrace();
			return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
		}

		AlignmentPlugin plugin = (AlignmentPlugin)getPlugin();
		
		// Values are set before getMSpaceDialog is requested. Only results[0] is sent.
		callback.callback("setVolumeTanimoto", new Double(plugin.getVolumeTanimoto()));
		callback.callback("setMolecule", results[0]);
		callback.callback("setParent", parent);
		return (Component)callback.callback("getMSpaceDialog", null);
	}


	/**
	 * Works on a clone so the caller's molecule keeps its atoms. The index advances only when
	 * nothing was removed, because removal shifts later atoms down. With atoms 0 and 1 both at
	 * 130, removing atom 0 moves the other into slot 0, which is then checked again. If export
	 * fails, the name is "Molecule " + i.
	 */
	private static String getIUPACName(Molecule mol, int i) {
		String name = "";
		Molecule mclone = mol.cloneMolecule();
		for (int j = 0; j < mclone.getAtomCount();) {
			if(mclone.getAtom(j).getAtno() == 130) {
				mclone.removeAtom(j);
				continue;
			}
			j++;
		}
		try {		
			name = mclone.toFormat("name");
		}
		catch (Exception e) {
			name = "Molecule " + i;
			e.printStackTrace();
		}
		return name;
	}

	protected ViewPanel createViewPanel(Molecule[] results) throws PluginException {
		if (results == null || results.length == 0) {
			return null;				 			
		}
		
 		// Any result count other than one throws.
 		if (results.length != 1)
			throw new UnsupportedOperationException("Molecule count must equal to one. ");

		int cols = 1;
		int visibleRows = 1;
		// One cell of CELLSIZE with no labels, though a set pH can still switch labelling on
		// below.
		int cellDim = CELLSIZE;
		int labelType = NONE;

		return createViewPanel(results, visibleRows, cols, cellDim, labelType);
	}
	
	protected ViewPanel createViewPanel(Molecule[] results, 
										int maxVisibleRows, 
										int cols, 
										int cellDim,
										int labelType) {
		if (results == null || results.length == 0) {
			return null;				 			
		}
		
		// The first molecule's dimension sets the styling for all cells: 3 gives a black
		// background and sticks, anything else gives white and wireframe.
		int dim = results[0].getDim();
		
		Color bgcolor = dim == 3 ? Color.BLACK : Color.WHITE;
		String bgcolorString = dim == 3 ? "#000000" : "#ffffff";
		String rendering = dim == 3 ? "sticks" : "wireframe";
		
		// Ceiling division, e.g. 5 results in 2 columns gives (5+1)/2 = 3 rows, with visible rows
		// capped by maxVisibleRows.
		int rows = (results.length + cols - 1)/cols;
		int visRows = Math.min(maxVisibleRows, rows);
		
		ViewPanel view = new ViewPanel(null, dim, null);					
		Properties properties = new Properties();
		properties.put("rendering", rendering);
		properties.put("extrabonds", "arom,wedge");
		properties.put("molbg", bgcolorString);
		properties.put("viewmolbg2d", bgcolorString);
		properties.put("viewmolbg3d", bgcolorString);
		properties.put("rows", ""+rows);
		properties.put("cols", ""+cols);
		properties.put("visibleCols", ""+cols);
		properties.put("atomSymbolsVisible", "false");

		// A pH value that is not NaN forces labels on when none were requested, so appendpHText
		// has somewhere to show.
		if (!Double.isNaN(getPlugin().getpH()) && labelType == NONE)
			labelType = LABEL;

		String layout;
		String param;
		// Scrolling case: the layouts differ from the case where all rows fit, and only here is
		// visibleRows set.
		if (rows > visRows) {
			switch (labelType) {
			case LABEL:
				layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "L:12b";
				break;			
			case TEXT: 
				layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "T:12b";
				break;
			case HTML: 
				layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "T:12b:0";
				break;
			default: 
				layout = ":1:1:M:0:0:1:1:c:b:1:1";
				param = ":M:" + cellDim + ":" + cellDim;
			}
			

			properties.put("visibleRows", ""+visRows);
		}
		else {
			switch (labelType) {
			case LABEL:
				layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "L:12b";
				break;			
			case TEXT: 
				layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "T:12b";
				break;
			case HTML: 
				layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
				param = ":M:" + cellDim + ":" + cellDim + ":" + "T:12b:0";
				break;
			default: 
				layout = ":1:1:M:0:0:1:1:c:b:1:1";
				param = ":M:" + cellDim + ":" + cellDim;
			}
		}

		properties.put("layout", layout);
		properties.put("param", param);

		view.setProperties(properties);
		view.setBorderWidth(1);
		
		// Label mode gets a grey panel background, while the molecule background still follows the
		// dimension.
		if (labelType == LABEL)
			view.setBackground(new Color(0xcccccc));
		else
			view.setBackground(bgcolor);
		view.setMolbg(bgcolor);
		
		
		view.setEditable(0);
		view.setDetachable(false);

		for (int i = 0; i < results.length; i++) {
			Molecule m = results[i];
			
			// A null name leaves the cell unlabelled. HTML mode passes the name through
			// superscript conversion.
			if (labelType != NONE) {
				String name = null;
				
				name = getPropertyText(m);
				
				name = appendpHText(name);
				if (name != null) {
					switch (labelType) {
					case LABEL:
						view.setL(i, name);
						break;
					case TEXT: 
						view.setT(i, name);
						break;
					case HTML: 
						view.setT(i, NameConverter.convertToSuperscriptedString(name));
						break;
					}
				}
			}

			view.molLoaded(new Molecule[] { m }, i);
		}
		
		return view;
	}
	
}
