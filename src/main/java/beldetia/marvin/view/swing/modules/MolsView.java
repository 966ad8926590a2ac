/*
 * Collects settings through callback commands and, on "createViewPanel", builds a ViewPanel
 * configured through a Properties set. The grid size is derived from the cell or molecule count
 * and the column limit. The background and rendering depend on the dimension. In animation mode,
 * set by "setM", one row is used and the molecules are loaded straight into the panel; otherwise
 * the panel is returned without molecules.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Properties;

/**
 * Callback for conveying arguments to the view component.
 * The view is lazily built by {@link #createViewPanel}.
 * 
 * @ignore
 */
public class MolsView implements CallbackIface {

    private static int TEMP_CACHE_SIZE = 512;

    private Molecule[] mols = null;
    private int size = 200;
    private int cols = 2;
    private int visibleRows = 2;
    private int dim = 2;
    private boolean animation = false;
    private int cells = 0;

    private ViewPanel createViewPanel() {
	ViewPanel vpan = new ViewPanel(null, dim, null);

        int rows = 1;
        if (!animation) {
            if (cells == 0) {
                if (mols == null || mols.length == 0) {
                    // With no cell count and no molecules there is nothing to lay out, so null is
                    // returned and the panel built above is discarded.
                    return null;
                }
                cells = mols.length;
            }
            cols = Math.min(cells, cols);
            // Rows are rounded up; for example, 5 cells with 2 columns give cols = 2 and rows = (5
            // + 1) / 2 = 3.
            rows = (cols == 0) ? 0 : (cells + cols - 1) / cols;
        }

	if (rows == 0) {
	    return null;
	}

	// Cell layout and molecule component parameters.
	String layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
	String param = ":M:" + size + ":" + size + ":L:10";
	
	Properties props = new Properties();

	// The grid holds at most twice the visible rows; with visibleRows 2, 3 rows stay 3, while 10
	// rows become 4.
	props.put("rows", String.valueOf(Math.min(2 * visibleRows, rows)));
	props.put("cols", String.valueOf(cols));
	props.put("visiblecols", String.valueOf(cols));
	// The visible row limit is set only when there are more rows than fit.
	if (rows > visibleRows) {
	    props.put("visiblerows", String.valueOf(visibleRows));
	}
	props.put("layout", layout);
	props.put("param", param);

	props.put("autoTabScale", "true");
	props.put("editable", "0");
	props.put("importEnabled", "false");

	// Three-dimensional molecules get a black background with ball-and-stick rendering, and all
	// others get white with wireframe.
	props.put("molbg", (dim == 3) ? "#000000" : "#ffffff");
	props.put("rendering", (dim == 3) ? "ballstick" : "wireframe");
	
	props.put("viewHelp", "beldetia/marvin/help/view-index.html");
	props.put("viewQuickHelp", "beldetia/marvin/help/view.html");

	vpan.setProperties(props);

	vpan.setBorderWidth(1);
	vpan.setMolbg((dim == 3) ? Color.black : Color.white);
	vpan.setDetachable(false);

	if (animation) {
	    vpan.molLoaded(mols, 0L);
	}
	return vpan;
    }

    public Object callback(String action, Object value) {
	if (action.equals("setCells")) {
	    cells = (Integer) value;
	} else if (action.equals("setDim")) {
	    dim = (Integer) value;
	} else if (action.equals("setMols")) {
	    // The first molecule's dimension replaces any value given earlier by "setDim", so "setDim"
	    // only takes effect when sent after this command.
	    mols = (Molecule[]) value;
            if (mols.length != 0) { 
		dim = mols[0].getDim();
	    }
	} else if (action.equals("setM")) {
	    // Animation mode is switched on here and no command switches it off.
	    animation = true;
	    mols = (Molecule[]) value;
            if (mols.length != 0) { 
		dim = mols[0].getDim();
	    }
	} else if (action.equals("setSize")) {
	    size = (Integer) value;
	} else if (action.equals("setCols")) {
	    cols = (Integer) value;
	} else if (action.equals("setVisibleRows")) {
	    visibleRows = (Integer) value;
	} else if (action.equals("createViewPanel")) {
	    return createViewPanel();
	}
	return null;
    }
    
}
