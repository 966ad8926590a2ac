package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.GraphicsPresentationChooser;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * Paints an MObject on icon or paints the molecule using the specified MolPainter object.
 */
public class MolIcon implements Icon, Serializable {

	private static final long serialVersionUID = -4256190830063435603L;

	private MObject mObject = null;
	private MDocument document = null;
	private MolPainter molPainter = null;

	private int iconWidth = 0;
	private int iconHeight = 0;
	
	private GraphicsPresentationChooser grPres;

	/**
	 * Creates a MolIcon with the specified size.
	 */
	public MolIcon(int iconW, int iconH) {
		iconWidth = iconW;
		iconHeight = iconH;
	}

	/**
	 * Creates a MolIcon that paints the supplied molecule using the supplied MolPainter.
	 */
	public MolIcon(Molecule mol, MolPainter molPainter, int w, int h) {
		this(w, h);
		// The molecule is cloned, so later edits to the caller's molecule do not change what this
		// icon paints.
		document = new MDocument(mol.cloneMolecule());
		this.molPainter = molPainter;
	}

	/**
	 * Creates a MolIcon which paints an MObject.
	 * @param obj the MObject which should be painted on the icon
	 * @param w the width of the icon
	 * @param h the height of the icon
	 */
	public MolIcon(MObject obj, int w, int h) {
		this(w, h);
		mObject = obj;
	}

	/**
	 * Paints the molecule or the MObject. The coordinate system is translated
	 * with x and y before painting and translated back afterwards.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.translate(x, y);
		// A document takes precedence over an MObject; an icon built with only a size paints
		// nothing.
		if (document != null) {
			// When document is set, molPainter is assumed to be non-null because both are set by
			// the same constructor.
			molPainter.paintDocument((Graphics2D) g, document, null);
		} else if (mObject != null) {
			// An identity transform paints the object in its own coordinates, offset only by the
			// translation above.
			CTransform3D trans = new CTransform3D();
			trans.setIdentity();
			// The chooser is created lazily on the first paint of an MObject and then reused for
			// later paints.
			if (grPres == null)
				grPres = new GraphicsPresentationChooser();
			
			grPres.getGraphicsPainter(mObject.getClass()).paint(mObject, (Graphics2D)g, 
					trans, 1, Color.black, null, null);
		}
		// The translation is undone so the caller's Graphics comes back unchanged.
		g.translate(-x, -y);
	}

	/**
	 * Returns the icon width supplied in the constructor.
	 */
	public int getIconWidth() {
		return iconWidth;
	}

	/**
	 * Returns the icon height supplied in the constructor.
	 */
	public int getIconHeight() {
		return iconHeight;
	}
}
