package beldetia.hitdisplay;

import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.util.Locale;

/**
 * MDocument-related methods  
 */    
class MolDocOperator {
    // Constants needed in drawing/processing the hit display 
    private static final double ASSUMED_DEFAULT_FONT_SIZE   = 12.0;
    /**
     * Used only when fonts are resized.
     */
    private static final String ASSUMED_DEFAULT_FONT_FAMILY = "SansSerif";
    // The size of the draw area for the hit's value. 
    // In case of longer value string this field is made by MTextBox auto-resize.
    // These are multiple font size units: 
    private static final double LABEL_WIDTH = 1.6;
    private static final double LABEL_PADDING_LEFT = 0.1;
    private static final int FONT_SIZE_DIVISOR = 12;

    
    // The working objects
    private final Molecule mol;
    private final MDocument mDocument;
    private final double fontSize;
    // The bounding box of the molecule
    private final BoundingBox2 box;
    
    /**
     * a new MDocOperator class 
     * @param m a molecule
     */    
    MolDocOperator(Molecule m) {
        mol = m;
        // get or create document for class field
        MDocument doc = mol.getDocument();
        // A molecule without a document gets a new one, so mDocument is never null.
        if (doc == null){
            doc = new MDocument(mol);
        }        
        mDocument = doc;
        //determine font size, as a ratio to the default font size
        fontSize = getMoleculeFontSize();
        box = new BoundingBox2(mol);
    }    
      
    /**
     * Gets the font size property of the molecule.
     */
    private double getMoleculeFontSize() {
        // Takes the largest font over all atom sets; a set without a font counts as 12. The result
        // is a ratio, e.g. fonts 12 and 18 give 1.5. With no atom sets it returns 0, and every
        // offset and label size below collapses.
        double fontsize = 0;
        for (int setIndex = 0; setIndex < mDocument.getAtomSetSize(); setIndex++) {
            MFont font = mDocument.getAtomSetFont(setIndex);
            if (null != font) {
                fontsize = Math.max(fontsize,font.getSizeDouble());
            } else {
                fontsize = Math.max(fontsize,ASSUMED_DEFAULT_FONT_SIZE);
            }            
        }
        return fontsize/ASSUMED_DEFAULT_FONT_SIZE;
    }        
        
    /**
     * After standardizing we start drawing, adding the data
     */
    void attachValueAsText(boolean displayQuery, boolean displayLabelsAndBoxes, 
                                                    float val, String type) {
        // create a text label with the hit's value 
        MTextBox textBox = new MTextBox();
        // the query's value is placed right of its box, otherwise left of it
        double left = (displayQuery) ? box.getxMax() + fontSize : box.getxMin() - 2.7*fontSize;
        double top = box.getyMax() + fontSize;
        if (displayLabelsAndBoxes) {
            // The frame spans one font unit in height and LABEL_WIDTH + LABEL_PADDING_LEFT in
            // width, i.e. 1.7 at fontSize 1.
            drawRectangle(left, top + fontSize, 0, left 
                        + (LABEL_WIDTH + LABEL_PADDING_LEFT)*fontSize
                        , top, 0);
            drawLabel(left + LABEL_PADDING_LEFT*fontSize, 
                        left + LABEL_WIDTH*fontSize, 
                        top + fontSize,
                        fontSize, "Score");
        }
        MPoint topLeft     = new MPoint(left + LABEL_PADDING_LEFT*fontSize, top + fontSize);
        MPoint bottomRight = new MPoint(left + LABEL_WIDTH*fontSize, top);
        textBox.setCorners(topLeft, bottomRight);
        textBox.setHorizontalAlignment((displayQuery) ? 0 : 2);
        textBox.setVerticalAlignment(0);
        textBox.setAutoSize(true);
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale, e.g.
        // 0.5 gives "0.500". The same string is stored as the property.
        String value = String.format(Locale.ENGLISH,"%.3f", val);
        textBox.setText(value);     // 3 digit accuracy
        mDocument.addObject(textBox);
        mol.setProperty(type, value); // add score
    }
    
    /**
     * Moves the docs of the two Molecules so that they wont overlap.
     * due to boundingbox check (box field)  
     * @param m1 the query-target, used as filter of hits
     * @param m2 the target (hit) part
     */
    static void alignMolecule(MolDocOperator m1, MolDocOperator m2){        
        // moves the molecule with an appropriate amount into x and y direction.
        double s = m1.fontSize + m2.fontSize;
        
        // Puts m2's left edge s to the right of m1's right edge. Example: m1 xMax 5, m2 xMin -2, s
        // 2 gives r_x 9, so m2 then starts at 7.
        double r_x = m1.box.getxMax() - m2.box.getxMin() + s;
        // Puts m2's top s below m1's bottom.
        double r_y = m1.box.getyMin() - m2.box.getyMax() - s;
        // Shifts m2 so its max z is 0; m1 is shifted the same way below. The box fields are not
        // updated by these transforms.
        double r_z = -m2.box.getzMax();
        
        // move m2 next to m1
        CTransform3D t2 = new CTransform3D();
        t2.setTranslation(r_x, r_y, r_z);
        m2.mDocument.transform(t2);    
        // if there were some z boxes, correct z based on boxes
        if (m1.box.getzMax() != 0) {
            CTransform3D tz = new CTransform3D();
            tz.setTranslation(0, 0, -m1.box.getzMax());
            m1.mDocument.transform(tz);
        }
    }    
    
        
    /**
     * In case of small Query  
     */
    void resizeSmallQueryFonts(double ratio) {
        double newFontSize =  ASSUMED_DEFAULT_FONT_SIZE * ratio;
        MFont resizedFont = new MFont(ASSUMED_DEFAULT_FONT_FAMILY, 
                0, newFontSize);
        // These are the same atom sets that setColors paints as hit (4) and non-hit (3).
        int[] set = { 4, 3 };
        for (int i = 0; i <= 1; i++) {
            mDocument.setAtomSetFont(set[i], resizedFont);
        }
    }
    
    /**
     * Sets the hit and non-hit colors
     */
    void setColors(int hitColor, int nonHitColor) {
        mDocument.setAtomSetRGB(4, hitColor);
        mDocument.setAtomSetRGB(3, nonHitColor);
        mDocument.setBondSetRGB(4, hitColor);
        mDocument.setBondSetRGB(3, nonHitColor);
    }        
    
    /**
     * To add a Box and a Label, after drawing
     */
    void drawLabelAndBox(String label){
        // To create an MRectangle and an MTextBox that encloses a molecule
        drawRectangle(box.getxMin() - fontSize, box.getyMin() - fontSize, 
                        box.getzMin() - fontSize, box.getxMax() + fontSize, 
                        box.getyMax() + fontSize, box.getzMax() + fontSize);
        // also draw the label
        drawLabel(box.getxMin() - fontSize, box.getxMax() + fontSize,
             box.getyMax() + fontSize, fontSize, label);
    }
    
    // drawing into the MDoc of mol...
    private void drawRectangle(double xMin, double yMin, double zMin, 
                                    double xMax, double yMax, double zMax) {
        MRectangle mrect = new MRectangle(new MPoint(xMin, yMin, zMin), new MPoint(xMax, yMax, zMax));
        // Half the default line thickness.
        mrect.setThickness(MPolyline.DEFAULT_THICKNESS / 2); // thinner rectangle
        mDocument.addObject(mrect);
    }    

    // drawing into the MDoc of mol 
    private void drawLabel(double left, double right, double top, 
                                double fontsize, String label) {
        MTextBox tbox = new MTextBox();
        MPoint topLeft = new MPoint(left, top + fontsize);
        MPoint bottomRight = new MPoint(right, top);
        
        tbox.setCorners(topLeft, bottomRight);
        tbox.setHorizontalAlignment(1);
        tbox.setVerticalAlignment(0);
        
        tbox.setAutoSize(true);
        tbox.setText(label);
        
        mDocument.addObject(tbox);
    }
  
    
}
