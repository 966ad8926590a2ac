/*
 * Wraps one chain of a macromolecule for 3D display, picking and per-atom visibility. The
 * constructor caches the polymer's atom and bond iterators and their counts, both with and without
 * hydrogens, computes a bounding box and takes the draw type from the owning component. Rendering
 * state lives in a VisibleMolecule that initDraw or drawTransparentPart creates on first use, and
 * setValues copies the settings held here into it. String key/value pairs reach setDrawProperty,
 * which routes them to private setters. Each setter updates the local field and, once a
 * VisibleMolecule exists, mirrors the value and raises its rebuild flags or change hooks.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MacroMolecule.NucleicAcid;
import beldetia.struc.MacroMolecule.Protein;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;
import beldetia.struc.MoleculeIterators.MoleculeInterface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class PolymerVisualizer implements MoleculeInterface, MoleculeVisualizer, UsableObject {

    /**
     * Precision tiers: the H, M and L groups are copied into the precision fields by
     * setQuality(int) for quality 3, 2 and 1.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 3;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_H_JOINT_PRECISION = 3;

    private static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    private static final int DEFAULT_H_STICK_SLICE_PRECISION = 12;

    protected static final int DEFAULT_M_BALL_PRECISION = 2;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_M_JOINT_PRECISION = 2;

    private static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    private static final int DEFAULT_M_STICK_SLICE_PRECISION = 8;

    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    protected static final int DEFAULT_L_JOINT_PRECISION = 1;

    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 6;

    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    protected static final double DEFAULT_STICK_RADIUS = 0.15;

    protected static final double DEFAULT_LINE_WIDTH = 2.0;

    /**
     * Integer bond spacing and width settings, passed unchanged to VisibleMolecule by setValues
     * and by setBondDistance and setBondWidth.
     */
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;

    protected static final boolean SMOOTH_STICKS = false;

    protected static final boolean SCALED_BALLS = false;

    protected static final boolean DISPLAY_BOND_ORDER = true;

    protected static final Color DEFAULT_COLOR = new Color(190, 190, 190);

    /**
     * Draw type codes, kept in drawType and in visibleMolecule.drawType; hasTransparentPart treats
     * only WIRE and BALL_AND_WIRE as having a 2D part.
     */
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;

    /**
     * Shared by every instance and filled by each constructor; maps the names accepted by
     * setDrawType to codes, and both word orders of the combined styles map to one code.
     */
    protected static HashMap drawTypes = new HashMap();

    /**
     * Records the values given for "Quality" and for "MacroMolecule.*" keys, so getDrawProperty
     * can return them; "Colors.*" keys are not stored.
     */
    protected Properties drawProperties = new Properties();

    MacroMolecule.Polymer poly = null;
    private int chainNo;
    private UOID uoid = null;
    MacroMoleculeComponent mmc = null;

    GL gl = null;
    GLU glu = null;

    protected BoundingBox boundingBox = new BoundingBox();

    protected String name;

    private boolean drawHydrogens = false;
    private boolean drawLonePairs = true;
    private int drawType = DRAW_TYPE_WIRE;
    /**
     * Colour scheme code set by setColorType: 1 CPK, 3 residue, 4 chain, 5 secondary structure, 11
     * rainbow, 12 B-factor, and 2 for any other name; getColor treats 4 specially.
     */
    private int colorType = 1;
    /**
     * Quality level: 1 low, 2 medium, 3 high; the precision fields below start at the medium tier,
     * so a first request for medium changes nothing.
     */
    private int quality = 2;

    protected int ballPrecision = 2;
    protected int spacefillPrecision = 3;
    protected int bondSlicePrecision = 6;
    protected int stickSlicePrecision = 8;
    protected int jointPrecision = 2;

    protected double ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;

    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    protected int bondWidth = DEFAULT_BOND_WIDTH;

    /**
     * Stored inverted from the smooth-stick flag; while true, bond and stick radius changes
     * rebuild only the single template shapes, not every bond and stick.
     */
    protected boolean oldStyleStickColoring = !SMOOTH_STICKS;

    protected boolean scaledBalls = SCALED_BALLS;

    protected boolean displayBondOrder = DISPLAY_BOND_ORDER;

    private boolean visible = true;

    /**
     * Null until initDraw or drawTransparentPart creates it; most setters check for null, so
     * settings changed earlier are only stored locally and copied in by setValues.
     */
    VisibleMolecule visibleMolecule = null;

    private Color color = DEFAULT_COLOR;

    /**
     * Cached once and shared by all loops below; each loop calls reset first, so two loops must
     * not run interleaved on the same iterator.
     */
    private AtomIteratorInterface atoms = null;
    private AtomIteratorInterface atomsWithH = null;

    private BondIteratorInterface bonds = null;
    private BondIteratorInterface bondsWithH = null;

    private AtomPropertyInterface atomProps = null;

    /**
     * Palettes and the rainbow start index are handed to VisibleMolecule only when initDraw
     * creates it; later setters do not reach an existing instance.
     */
    private Palette rainbowPalette = null;
    private int startIndex = 0;

    private Palette bfactorPalette = null;

    /**
     * Counts are read once in the constructor and returned by getAtomCount and getBondCount.
     */
    private int atomCount = 0;
    private int atomCountWithH = 0;
    private int bondCount = 0;
    private int bondCountWithH = 0;

    public PolymerVisualizer(MacroMolecule.Polymer poly, MacroMoleculeComponent mmc) {
        // Puts the same name-to-code pairs on every construction, so repeated calls leave the
        // shared map unchanged.
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));

        this.poly = poly;
        this.mmc = mmc;
        // Caches the atom and bond iterators with and without hydrogens; setBoundingBox below
        // already relies on atomsWithH.
        atoms = poly.getAtomIterator(false);
        atomsWithH = poly.getAtomIterator(true);
        bonds = poly.getBondIterator(false);
        bondsWithH = poly.getBondIterator(true);
        atomProps = poly.getAtomProperty();
        atomCount = atoms.getCount();
        atomCountWithH = atomsWithH.getCount();
        bondCount = bonds.getCount();
        bondCountWithH = bondsWithH.getCount();
        // No VisibleMolecule exists yet, so isAtomVisible returns the visible flag (true) and
        // every atom with hydrogens enters the box.
        setBoundingBox();
        drawType = mmc.drawType;
        String name = poly.getName();
        // Empty or null polymer names fall back to "Polymer", so getName and toString never return
        // null after construction.
        if (name == null || name.length() == 0) {
            name = "Polymer";
        }
        setName(name);
    }

    /**
     * Releases the render object first, then drops the references; after this getPolymer and
     * getMacroMoleculeComponent return null.
     */
    public void onRemove() {
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
        }
        poly = null;
        mmc = null;
        atomProps = null;
        visibleMolecule = null;
    }

    /**
     * Asks the owning component for an id on the first call and caches it, so later calls return
     * the same object.
     */
    public UOID getId() {
        if (uoid == null) {
            uoid = mmc.getUsableObjectId(this);
        }
        return uoid;
    }

    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return mmc;
    }

    public ComponentElement getComponentElement() {
        return mmc.getComponentElement(this);
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    public MacroMolecule.Polymer getPolymer() {
        return poly;
    }

    /**
     * Builds a fresh Molecule and lets the polymer add its own content to it.
     */
    public Molecule toMolecule() {
        Molecule mol = new Molecule();
        poly.addToMolecule(mol);
        return mol;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChainNumber() {
        return chainNo;
    }

    public void setChainNumber(int cn) {
        chainNo = cn;
    }

    public int getRainbowIndex() {
        return startIndex;
    }

    public Palette getRainbowPalette() {
        return rainbowPalette;
    }

    /**
     * The palette and start index are only stored here; initDraw copies them into a newly created
     * VisibleMolecule.
     */
    public void setRainbowPalette(int startIndex, Palette palette) {
        rainbowPalette = palette;
        this.startIndex = startIndex;
    }

    public void setBFactorPalette(Palette palette) {
        bfactorPalette = palette;
    }

    /**
     * Rebuilds the box from the visible atoms, hydrogens included, then pads every side by 2. For
     * example, visible x values from 1 to 5 give a box from -1 to 7 in x. Padding is skipped when
     * the x extent is zero, as with a single visible atom, and ready then finalises the box.
     */
    private void setBoundingBox() {
        float EXTEND = 2f;
        // Uses the with-hydrogen iterator, so a hydrogen that is visible can widen the box.
        AtomIteratorInterface iter = getAtomIterator(true);
        boundingBox.clear();
        iter.reset();
        while (iter.hasNext()) {
            if (isAtomVisible(iter.current())) {
                boundingBox.setWithCondition(iter.getX(), iter.getY(), iter.getZ());
            }
            iter.next();
        }

        if (boundingBox.maxx()-boundingBox.minx() > 0) {
            boundingBox.setMin(boundingBox.minx()-EXTEND, boundingBox.miny()-EXTEND, boundingBox.minz()-EXTEND);
            boundingBox.setMax(boundingBox.maxx()+EXTEND, boundingBox.maxy()+EXTEND, boundingBox.maxz()+EXTEND);
        }

        boundingBox.ready();
    }

    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    public AtomIteratorInterface getAtomIterator(boolean withHydrogen) {
        return withHydrogen ? atomsWithH : atoms;
    }

    public AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    public BondIteratorInterface getBondIterator(boolean withHydrogen) {
        return withHydrogen ? bondsWithH : bonds;
    }

    public int getAtomCount(boolean withHydrogen) {
        return withHydrogen ? atomCountWithH : atomCount;
    }

    public int getBondCount(boolean withHydrogen) {
        return withHydrogen ? bondCountWithH : bondCount;
    }

    /**
     * The turn, helix and sheet iterators exist only for proteins; for nucleic acids and any other
     * polymer these accessors return null.
     */
    public MacroMolecule.Protein.TurnIterator getTurnIterator() {
        if (poly instanceof MacroMolecule.Protein) {
            return ((MacroMolecule.Protein) poly).getTurnIterator();
        }
        return null;
    }

    public MacroMolecule.Protein.HelixIterator getHelixIterator() {
        if (poly instanceof MacroMolecule.Protein) {
            return ((MacroMolecule.Protein) poly).getHelixIterator();
        }
        return null;
    }

    public MacroMolecule.Protein.SheetIterator getSheetIterator() {
        if (poly instanceof MacroMolecule.Protein) {
            return ((MacroMolecule.Protein) poly).getSheetIterator();
        }
        return null;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }


    // MoleculeVisualizer

    public void draw() {
        // Plays back the display list that VisibleMolecule built, so initDraw must have created it
        // first; nothing is drawn before a GL context is set or while the polymer is hidden.
        if(gl == null) {
            return;
        }
        if (!visible) {
            return;
        }
        gl.glCallList(visibleMolecule.getDisplayList());
    }

    /**
     * Reads the draw type from VisibleMolecule, not the local field, and is false before that
     * object exists.
     */
    public boolean hasTransparentPart() {
        return visibleMolecule != null && (visibleMolecule.drawType == DRAW_TYPE_WIRE || visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    /**
     * Can create the VisibleMolecule on its own, copying settings through setValues but not the
     * palettes that initDraw copies.
     */
    public void drawTransparentPart() {
        if (gl == null || !visible) {
            return;
        }
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
        }
        // The 2D list is called only when GL confirms the stored id names a display list, so a
        // list that was never built is skipped.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            int gllist2 = visibleMolecule.getDisplayList2D();
            gl.glCallList(gllist2);
        }
    }

    public void drawSelection() {
    }

    /**
     * The index n is an atom index as yielded by the atom iterators; these four methods simply
     * delegate to VisibleMolecule.
     */
    public void selectAtom(int n) {
        visibleMolecule.selectAtom(n);
    }

    public void unSelectAtom(int n) {
        visibleMolecule.unSelectAtom(n);
    }
    
    public boolean isSelectedAtom(int n) {
        return visibleMolecule.isSelectedAtom(n);
    }
    
    public int selectedAtomCount() {
        return visibleMolecule.selectedAtomCount();
    }

    /**
     * Atom elements are described by their label from the atom properties; every other element
     * type gets the polymer name.
     */
    public String getDescription(ComponentElement el) {
        if (el.getElementType() == ComponentElement.TYPE_ATOM) {
            return atomProps.getLabel(el.getElementIndex());
        }

        return getName();
    }

    /**
     * Returns label anchors for the given type, matched without regard to case: "atom", "molecule"
     * or "residue". Any other type, or "residue" on a polymer that is neither protein nor nucleic
     * acid, yields an empty array.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        ComponentElement[] labelInformations;
        if (labelType.equalsIgnoreCase("atom")) {
            // Sized for every atom, then trimmed to the visible ones: with 10 atoms of which 7 are
            // visible, the returned array has length 7.
            labelInformations = new ComponentElement[getAtomCount(true)];
            int hossz = 0;
            ComponentElement mmCompEl = mmc.getComponentElement(this);
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                if (isAtomVisible(atomsWithH.current())) {
                    labelInformations[hossz] = new ComponentElement(mmCompEl.getComponent(), mmCompEl.getComponentPartId(), 2, atomsWithH.current());
                    labelInformations[hossz].setDescription(getDescription(labelInformations[hossz]));
                    hossz++;
                }
                atomsWithH.next();
            }
            ComponentElement[] newLabelInformations = new ComponentElement[hossz];
            System.arraycopy(labelInformations, 0, newLabelInformations, 0, hossz);
            return newLabelInformations;
        }

        if (labelType.equalsIgnoreCase("molecule")) {
            // A hidden polymer yields an empty array, so no molecule label is shown for it.
            if (isVisible()) {
                return new ComponentElement[]{mmc.getComponentElement(this)};
            } else {
                return new ComponentElement[0];
            }
        }

        // Proteins get one label per visible C-alpha atom, coloured by residue type.
        if (labelType.equalsIgnoreCase("residue") && poly instanceof MacroMolecule.Protein) {
            AtomIteratorInterface it = ((Protein) poly).getCAlphaAtomIterator();
            labelInformations = new ComponentElement[it.getCount()];
            int hossz = 0;
            ComponentElement cel = mmc.getComponentElement(this);
            byte[] col = null;
            it.reset();
            while (it.hasNext()) {
                if (isAtomVisible(it.current())) {
                    labelInformations[hossz] = new ComponentElement(cel.getComponent(), cel.getComponentPartId(), 2, it.current());
                    col = Colors.getResidueByteColor(atomProps.getResidueTypeId(it.current()));
                    // Each residue colour byte is doubled per channel, so a byte of 100 becomes
                    // 200.
                    labelInformations[hossz].setColor(new Color(2*col[0], 2*col[1], 2*col[2]));
                    // Drops the first three characters of the residue atom label; the nucleic-acid
                    // branch below drops two.
                    labelInformations[hossz].setDescription(it.getResidueAtomLabel().substring(3));
                    hossz++;
                }
                it.next();
            }
            ComponentElement[] newLabelInformations = new ComponentElement[hossz];
            System.arraycopy(labelInformations, 0, newLabelInformations, 0, hossz);
            return newLabelInformations;
        }

        // Nucleic acids get one label per visible backbone atom, coloured the same way as protein
        // residues.
        if (labelType.equalsIgnoreCase("residue") && poly instanceof MacroMolecule.NucleicAcid) {
            AtomIteratorInterface it = ((NucleicAcid) poly).getBackboneAtomIterator();
            labelInformations = new ComponentElement[it.getCount()];
            int hossz = 0;
            ComponentElement cel = mmc.getComponentElement(this);
            byte[] col = null;
            it.reset();
            while (it.hasNext()) {
                if (isAtomVisible(it.current())) {
                    labelInformations[hossz] = new ComponentElement(cel.getComponent(), cel.getComponentPartId(), 2, it.current());
                    col = Colors.getResidueByteColor(atomProps.getResidueTypeId(it.current()));
                    labelInformations[hossz].setColor(new Color(2*col[0], 2*col[1], 2*col[2]));
                    labelInformations[hossz].setDescription(it.getResidueAtomLabel().substring(2));
                    hossz++;
                }
                it.next();
            }
            ComponentElement[] newLabelInformations = new ComponentElement[hossz];
            System.arraycopy(labelInformations, 0, newLabelInformations, 0, hossz);
            return newLabelInformations;
        }

        
        
        return new ComponentElement[0];
    }

    /**
     * True only when the number of selected atoms equals the number of visible atoms and is above
     * zero, so an empty selection never counts as selected.
     */
    public boolean isSelected() {
        return getVisibleAtomCount() == visibleMolecule.selectedAtomCount() && visibleMolecule.selectedAtomCount() > 0;
    }

    /**
     * Selects only the visible atoms, while unSelect below clears every atom whether visible or
     * not.
     */
    public void select() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    public void unSelect() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            visibleMolecule.unSelectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    /**
     * Adds the visible atoms whose coordinates lie in bb to the selection; atoms already selected
     * stay selected.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ()) && isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    /**
     * Widens the selection to whole residues. The selection flags are copied first, so atoms
     * selected during the loop do not trigger further widening. Each selected atom yielded by the
     * without-hydrogen iterator gives a sequence number. Every atom with that number gets the
     * current draw type, which makes hidden or faded atoms shown again, and is then selected.
     */
    public void extendSelectionToResidues() {
        boolean[] selatoms = new boolean[visibleMolecule.selectedAtoms.length];
        System.arraycopy(visibleMolecule.selectedAtoms, 0, selatoms, 0, visibleMolecule.selectedAtoms.length);
        // The cast is needed for getSeqNo, which the general iterator interface lacks.
        MacroMolecule.Polymer.AtomIterator ait = (MacroMolecule.Polymer.AtomIterator) atoms;
        ait.reset();
        int seqno;
        AtomIteratorInterface it;
        while (ait.hasNext()) {
            if (selatoms[ait.current()]) {
                seqno = ait.getSeqNo();
                it = poly.getAtomIterator(seqno, seqno);
                it.reset();
                while (it.hasNext()) {
                    visibleMolecule.setAtomDrawType(it.current(), visibleMolecule.drawType);
                    selectAtom(it.current());
                    it.next();
                }
            }
            ait.next();
        }
    }

    /**
     * Does nothing before VisibleMolecule exists; otherwise it draws atom n's selection using the
     * component's irm.
     */
    public void drawAtomSelection(int n) {
        if (visibleMolecule != null) {
            visibleMolecule.drawAtomSelection(n, mmc.irm);
        }
    }

    /**
     * Creates the render object once, copying the settings and the palettes into it; init runs on
     * every call.
     */
    public void initDraw() {
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
            visibleMolecule.rainbowPalette = rainbowPalette;
            visibleMolecule.startIndex = startIndex;
            visibleMolecule.bfactorPalette = bfactorPalette;
        }
        visibleMolecule.init();
    }

    /**
     * Pushes every stored setting into VisibleMolecule. It runs when that object is created and
     * again after a quality change.
     */
    protected void setValues() {
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.drawLonePairs = drawLonePairs;
        visibleMolecule.quality = quality;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        visibleMolecule.ballRadius = ballRadius;
        visibleMolecule.bondRadius = bondRadius;
        visibleMolecule.stickRadius = stickRadius;
        visibleMolecule.lineWidth = lineWidth;
        // The joint radius is kept just below the stick radius: 0.15 gives 0.145.
        visibleMolecule.jointRadius = stickRadius - 0.005;
        visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;
        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
    }

    /**
     * With colour type 4 the colour comes from the chain number, each byte doubled; every other
     * type returns the colour set by setColor or the default grey.
     */
    public Color getColor() {
        if (colorType == 4) {
            byte[] chcol = Colors.getChainColor(chainNo);
            return new Color(2*chcol[0], 2*chcol[1], 2*chcol[2]);
        }
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A hidden polymer hides all of its atoms; before VisibleMolecule exists every atom counts as
     * visible.
     */
    public boolean isAtomVisible(int i) {
        if (!visible) {
            return false;
        }
        if (visibleMolecule == null) {
            return true;
        }
        return visibleMolecule.isAtomVisible(i);
    }

    public boolean isAtomFaded(int i) {
        if (visibleMolecule == null) {
            return false;
        }
        return visibleMolecule.isAtomFaded(i);
    }

    /**
     * Counts atoms one by one, hydrogens included, once per-atom visibility exists; before that it
     * returns the full count with hydrogens.
     */
    public int getVisibleAtomCount() {
        if (!visible) {
            return 0;
        }
        if (visibleMolecule == null) {
            return getAtomCount(true);
        }
        int vac = 0;
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
                vac++;
            }
            atomsWithH.next();
        }
        return vac;
    }

    /**
     * While the polymer is visible and rendered, every atom is reset to the current draw type,
     * undoing per-atom hide (-1) and fade (-2), and the box is rebuilt. This happens even if vis
     * equals the current state. The component's combined box is updated only when the flag
     * actually changes.
     */
    public void setVisible(boolean vis) {
        if (visible && visibleMolecule != null) {
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
                atomsWithH.next();
            }
            setBoundingBox();
        }
        if (visible == vis) return;
        visible = vis;
        mmc.setBoundingBox();
    }

    /**
     * Restores faded atoms to the current draw type and rebuilds the box.
     */
    public void showFaded() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomFaded(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Per-atom draw type -1 is the hidden marker restored by setVisible; selected atoms are
     * unselected first, so nothing hidden stays selected.
     */
    public void hideSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Hides every unselected atom, including atoms already faded or hidden.
     */
    public void hideUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Per-atom draw type -2 is the faded marker that isAtomFaded and showFaded act on; the faded
     * atoms also leave the selection.
     */
    public void fadeSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Only visible atoms are faded, so atoms already hidden stay hidden and are not turned into
     * faded ones.
     */
    public void fadeUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current()) && !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    public boolean isHighlighted() {
        return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean highl) {
        visibleMolecule.setHighlighted(highl);
    }

    /**
     * Matches the name exactly against drawTypes. An unknown name makes the map return null, the
     * unboxing throws, and the catch prints a message. dType then stays -1 and nothing changes.
     */
    private void setDrawType(String strDrawType) {
        int dType = -1;

        try {
            dType = ((Integer) drawTypes.get(strDrawType)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + strDrawType);
        }

        // An unchanged type is skipped, so drawTypeChanged runs only on a real change.
        if (drawType == dType || dType == -1) return;
        drawType = dType;

        if (visibleMolecule != null) {
            visibleMolecule.drawType = drawType;
            visibleMolecule.drawTypeChanged();
        }
    }

    /**
     * Matches "low", "medium" or "high" without regard to case; any other text leaves the quality
     * unchanged.
     */
    private void setQuality(String strQuality) {
        if (strQuality.equalsIgnoreCase("medium") && quality != 2) {
            setQuality(2);
        } else if (strQuality.equalsIgnoreCase("high") && quality != 3) {
            setQuality(3);
        } else if (strQuality.equalsIgnoreCase("low") && quality != 1) {
            setQuality(1);
        }
    }

    /**
     * Copies the precision tier for the level: 3 takes the H values, 2 the M values and 1 the L
     * values. Any other number is stored without changing the precisions. Once rendered, all
     * settings are pushed again before qualityChanged runs.
     */
    private void setQuality(int q) {
        if (quality == q) return;
        quality = q;
        if (quality == 2) {
            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        }
        else if (quality == 3) {
            ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        }
        else if (quality == 1) {
            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }

        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    /**
     * Repeating the current value does nothing; otherwise the flag is mirrored and VisibleMolecule
     * is told to rebuild.
     */
    private void showHydrogens(boolean showH) {
        if (drawHydrogens == showH) return;
        drawHydrogens = showH;
        if (visibleMolecule != null) {
            visibleMolecule.drawHydrogens = drawHydrogens;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Same pattern as showHydrogens; the lone-pair flag is mirrored and showHydrogensChanged is
     * called.
     */
    private void showLonePairs(boolean showL) {
        if (drawLonePairs == showL) return;
        drawLonePairs = showL;
        if (visibleMolecule != null) {
            visibleMolecule.drawLonePairs = drawLonePairs;
            visibleMolecule.showHydrogensChanged();
        }
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * Names are case-sensitive: "CPK" gives 1, but "cpk" or any other string falls through to 2.
     */
    private void setColorType(String strColorType) {
        int cType = -1;

        if(strColorType.equals ("CPK")){
            cType = 1;
        } else if(strColorType.equals ("Residue")){
            cType = 3;
        } else if(strColorType.equals ("Chain")){
            cType = 4;
        } else if(strColorType.equals ("SecondaryStructure")){
            cType = 5;
        } else if(strColorType.equals("Rainbow")){
            cType = 11;
        } else if(strColorType.equals("B-factor")){
            cType = 12;
        } else {
            cType = 2;
        }

        if (colorType == cType || cType == -1) return;
        colorType = cType;

        if (visibleMolecule != null) {
            visibleMolecule.colorType = colorType;
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Stores the colour that getColor returns and, once rendered, triggers colorTypeChanged so the
     * change is redrawn.
     */
    public void setColor(Color col) {
        color = col;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Only raises a rebuild flag; VisibleMolecule rebuilds the ball shape later.
     */
    private void setBallRadius(double r) {
        ballRadius = r;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = ballRadius;
            visibleMolecule.needRecreateOneBall = true;
        }
    }

    /**
     * Always rebuilds the single bond template; with smooth sticks every bond and stick is rebuilt
     * too.
     */
    private void setBondRadius(double r) {
        bondRadius = r;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            if (!oldStyleStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Keeps the joint radius 0.005 below the stick radius, as setValues does, and raises the stick
     * and joint rebuild flags.
     */
    private void setStickRadius(double r) {
        stickRadius = r;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = stickRadius;
            visibleMolecule.jointRadius = stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
            if (!oldStyleStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Line width affects only wire drawing, so only the wire rebuild flag is raised.
     */
    private void setLineWidth(double d) {
        lineWidth = d;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Bond spacing affects both the bond geometry and the wire lines, so both are flagged for
     * rebuilding.
     */
    private void setBondDistance(int i) {
        bondDistance = i;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = bondDistance;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    private void setBondWidth(int i) {
        bondWidth = i;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = bondWidth;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * The smooth flag is stored inverted, then stickStyleChanged rebuilds the sticks.
     */
    private void setSmoothStickStyle(boolean b) {
        oldStyleStickColoring = !b;
        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    /**
     * Ball scaling changes every ball, so all balls are flagged for rebuilding.
     */
    private void setScaledBalls(boolean b) {
        scaledBalls = b;

        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    /**
     * Bond order changes both the bond geometry and the wire lines, so both are flagged.
     */
    private void setDisplayBondOrder(boolean b) {
        displayBondOrder = b;

        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = displayBondOrder;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }


    /**
     * Returns the value last recorded for the key, or null if none was set.
     */
    public String getDrawProperty(String key) {
        return drawProperties.getProperty(key);
    }

    /**
     * Routes a setting by key. "Quality" is handled as "MacroMolecule.Quality" and also recorded
     * under its plain key. "Colors.*" keys only trigger a colour rebuild. Other keys outside
     * "MacroMolecule" are ignored.
     */
    public void setDrawProperty(String key, String value) {
        if (key.equals("Quality")) {
            setDrawProperty("MacroMolecule.Quality", value);
            drawProperties.setProperty(key, value);
            return;
        }

        if (key.startsWith("Colors.")) {
            if (visibleMolecule != null) {
                visibleMolecule.colorTypeChanged();
            }
            return;
        }

        if (!key.startsWith("MacroMolecule")) {
            return;
        }

        // The value is recorded before it is parsed and applied by the branches below.
        drawProperties.setProperty(key, value);

        if (key.equals("MacroMolecule.DrawType")) {
            setDrawType(value);
        } else if (key.equals("MacroMolecule.Quality")) {
            setQuality(value);
        } else if (key.equals("MacroMolecule.Hydrogens")) {
            // Boolean text counts as true only for "true" in any case; anything else is false.
            showHydrogens(new Boolean(value).booleanValue());
        } else if (key.equals("MacroMolecule.LonePairs")) {
            showLonePairs(new Boolean(value).booleanValue());
        } else if (key.equals("MacroMolecule.ColorType")) {
            setColorType(value);
        } else if (key.equals("MacroMolecule.Color")) {
            // Color.decode accepts decimal, octal or hex forms such as "#BEBEBE" and throws
            // NumberFormatException otherwise.
            setColor(Color.decode(value));
        } else if (key.equals("MacroMolecule.BallRadius")) {
            setBallRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.BondRadius")) {
            setBondRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.StickRadius")) {
            setStickRadius(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.LineWidth")) {
            setLineWidth(Double.parseDouble(value));
        } else if (key.equals("MacroMolecule.BondDistance")) {
            setBondDistance(Integer.parseInt(value));
        } else if (key.equals("MacroMolecule.BondWidth")) {
            setBondWidth(Integer.parseInt(value));
        } else if(key.equals("MacroMolecule.SmoothStickStyle")) {
            setSmoothStickStyle(new Boolean(value).booleanValue());
        } else if(key.equals("MacroMolecule.ScaledBalls")) {
            setScaledBalls(new Boolean(value).booleanValue());
        } else if(key.equals("MacroMolecule.DisplayBondOrder")) {
            setDisplayBondOrder(new Boolean(value).booleanValue());
        } else if(key.equals("MacroMolecule.Visible")) {
            // Goes through setVisible, which also resets per-atom hide and fade while the polymer
            // is visible and rendered.
            setVisible(new Boolean(value).booleanValue());
        }
    }

}
