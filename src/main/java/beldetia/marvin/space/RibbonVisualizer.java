/*
 * Builds and draws OpenGL backbone views of a protein or nucleic-acid chain: wire, trace, tube,
 * pipe-and-plank, ribbon lines, flat ribbons and square or round cartoons. A constructor copies
 * backbone positions into GeomCalc vector handles and splits the chain wherever consecutive
 * backbone atoms lie farther apart than a threshold. It builds a RibbonGeom for each piece;
 * protein pieces need at least four positions. Each RibbonGeom turns its residues into spline
 * guide lines and swept cross-sections stored as handle arrays. Most setters forward style changes
 * to those pieces, which recompute at once, and clear the initialised flag. draw() then recompiles
 * one display list after SupplementGeom builds its trace, pipe and plank lists; setGL must come
 * before the first draw, and onRemove releases the handles.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.render.Box;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.space.util.SecondaryStructureDetection;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * The inner RibbonGeom and SupplementGeom objects read backboneAtoms, backboneAtomTypes, drawType,
 * colorType, quality and gl straight from the enclosing instance, so their geometry always follows
 * this object's current settings and data.
 */
public class RibbonVisualizer {

    /**secondary structure keywords*/

    public static final int HELIX = 2;
    /**
     * These codes are compared with the values in backboneAtomTypes, which come from the iterators
     * or from SecondaryStructureDetection; NUCLEIC residues get the sheet sample count, the sheet
     * depth and the sheet width.
     */
    public static final int SHEET = 3;
    public static final int TURN = 1;
    public static final int COIL = 0;
    public static final int NUCLEIC = 4;
    /** ********************************************************************************************** */
    /** draw types                                                                                      */
    /** ********************************************************************************************** */
    public static final int DRAWTYPE_NONE = 0;
    /**
     * Values for drawType: WIRE and TRACE follow only the alpha-carbon positions, the other values
     * draw RibbonGeom geometry, and PIPE_AND_PLANK replaces runs of non-coil, non-turn residues
     * with pipes and planks; NONE makes draw() return at once.
     */
    public static final int DRAWTYPE_WIRE = 1;
    public static final int DRAWTYPE_TRACE = 2;
    public static final int DRAWTYPE_TUBE = 3;
    public static final int DRAWTYPE_PIPE_AND_PLANK = 4;
    public static final int DRAWTYPE_RIBBON_LINES = 5;
    public static final int DRAWTYPE_RIBBON_FLAT = 6;
    public static final int DRAWTYPE_CARTOON_SQUARE = 7;
    public static final int DRAWTYPE_CARTOON = 8;

    /** ********************************************************************************************** */
    /** helix defaults                                                                                  */
    /** ********************************************************************************************** */
    public static final float DEFAULT_HELIX_DEPTH = 0.3f;
    /** ********************************************************************************************** */
    /** strand defaults                                                                                  */
    /** ********************************************************************************************** */
    public static final float DEFAULT_SHEET_DEPTH = 0.4f;
    /** ********************************************************************************************** */
    /** coil default                                                                                    */
    /** ********************************************************************************************** */
    public static final float DEFAULT_COIL_DEPTH = 0.3f;
    /** ********************************************************************************************** */
    /** arrow defaults                                                                                  */
    /** ********************************************************************************************** */
    public static final float DEFAULT_ARROW_TOP_WIDTH = 0.3f;
    /**
     * An arrow starts at one of these base widths at its first sample and narrows linearly to
     * DEFAULT_ARROW_TOP_WIDTH at its last sample; see setArrowLines.
     */
    public static final float DEFAULT_HELIX_ARROW_BASE_WIDTH = 3.8f;
    public static final float DEFAULT_SHEET_ARROW_BASE_WIDTH = 3.8f;
    /** ********************************************************************************************** */
    /** widths                                                                                          */
    /** ********************************************************************************************** */
    public static final float DEFAULT_HELIX_WIDTH = 1.2f;
    /**
     * The guide points p and q are placed this far on each side of the backbone midpoint, so a
     * value of 1.2 gives a ribbon about 2.4 wide; for uniform coils and tubes the coil width is
     * the full width of the round cross-section.
     */
    public static final float DEFAULT_SHEET_WIDTH = 1.2f;
    public static final float DEFAULT_COIL_WIDTH = 0.3f;
    /** ********************************************************************************************** */
    /** ribbon default number of threads (RibbonGeom.nt)                                                */
    /** ********************************************************************************************** */
    public static final int DEFAULT_THREADS = 6;

    /** ********************************************************************************************** */
    /** helix shift default                                                                             */
    /** ********************************************************************************************** */
    public static final float DEFAULT_HELIX_SHIFT = 2.5f;
    /** ********************************************************************************************** */
    /** broken chains threshold                                                                         */
    /** ********************************************************************************************** */
    public static final float BROKEN_CHAIN_THRESHOLD = 6.0f;
    /**
     * A gap longer than these distances between consecutive backbone atoms starts a new
     * RibbonGeom, and the trace draws no cylinder across it; nucleic acids use the larger value.
     */
    public static final float BROKEN_CHAIN_THRESHOLD_NUCLEIC = 8.0f;
    /**
     * Color codes beyond 3 (residue type), 4 (chain) and 5 (secondary structure); only these two
     * are interpolated per sample point in setVertexColor.
     */
    public static int RAINBOW_MODE = 11;
    public static int B_FACTOR_MODE = 12;
    /*
     *  private fields;
     */
    SecondaryStructureComponent ssc = null;

    /**
     * Atom lookup for coordinates, residue type and B-factor, indexed by the atom numbers kept in
     * backboneAtomIndices.
     */
    MoleculeIterators.AtomPropertyInterface props;
    /**
     * Set only by the nucleic-acid constructor; SupplementGeom and RibbonGeom.reinitialize test it
     * against null to tell a nucleic-acid visualizer from a protein one.
     */
    MacroMolecule.NucleicAcid.BackboneAtomIterator batoms = null;

    /**
     * Returned by getLabelInformation; stays null when the protein constructor returns early for a
     * chain with no pairs.
     */
    ComponentElement[] labels;
    /** ****** geometry data */
    private int backboneAtomCount;

    /*
     * backbone atom data
     */
    private int[] backboneAtoms; // CA
    /**
     * Parallel to backboneAtoms; only the protein constructor fills it, and
     * computeGuideCoordinates uses the oxygen direction to orient the ribbon.
     */
    private int[] backboneOxygens; // O
    /**
     * Secondary-structure code per backbone position, compared with HELIX, SHEET, TURN, COIL and
     * NUCLEIC.
     */
    private int[] backboneAtomTypes;
    /**
     * Atom index in props for each stored position, used for residue-type and B-factor colors.
     */
    private int[] backboneAtomIndices;

    /**
     * Holds one RibbonGeom for each kept backbone segment; each RibbonGeom's startIndex and
     * endIndex are absolute positions in the backbone arrays above.
     */
    private ArrayList ribbonGeoms = new ArrayList();
    /**
     * Its display lists are compiled by draw() before the main list, which calls them.
     */
    SupplementGeom supGeom = new SupplementGeom();
    /*
    * Nucleic structure vectors
    */
    int[] vb;
    /**
     * Filled by initNucleicGuides for nucleic acids: vb holds a unit base-plane normal per residue
     * and bh a base atom position used to orient that normal.
     */
    int[] bh;

    /*
     * visualization data
     */
    private int quality = 2;
    /**
     * The default CARTOON matches RibbonGeom's initial CIRCLE style, so the geometry built in the
     * constructors fits it without a setDrawType call.
     */
    private int drawType = DRAWTYPE_CARTOON;
    /**
     * Palettes must be set before drawing in rainbow or B-factor mode, as the color methods call
     * them directly.
     */
    private Palette rainbowPalette = null;
    private int startIndex = 0;          // rainbow color offset
    private Palette bfactorPalette = null;
    /**
     * Passed to Colors.getChainColor when colorType is 4.
     */
    private int chainNumber;

    /**
     * 5 colors by secondary structure; 3 by residue type, 4 by chain, RAINBOW_MODE and
     * B_FACTOR_MODE by palette, and any other value leaves constantColor current.
     */
    private int colorType = 5;
    /**
     * Signed bytes for glColor3bv, where 127 maps to full intensity; it is set at the start of the
     * main list and of the trace lists.
     */
    private byte[] constantColor = {127, 127, 127};

    /**
     * Supplied by setGL; draw and every list compilation use it, so setGL must be called before
     * the first draw.
     */
    private GL gl = null;

    /**
     * Cleared by setters that change geometry or color; draw() recompiles the display list while
     * it is false.
     */
    private boolean initialised = false;
    /**
     * Main display list name; 0 means none has been requested yet.
     */
    int dlist = 0;

    /**
     * The arrays are sized for every C-alpha/carbonyl pair; skipped residues leave the last slots
     * unfilled, and backboneAtomCount becomes the count of filled ones. With a count of zero the
     * constructor returns with no arrays, ribbons or labels.
     */
    public RibbonVisualizer(MacroMolecule.Protein p,
                            SecondaryStructureComponent ssc) {

        this.ssc = ssc;
        this.props = p.getAtomProperty();

        MacroMolecule.Protein.CAlphaAtomIterator caa = p.getCAlphaAtomIterator();
        // Stays true only if every residue reports COIL, which is taken to mean the chain carries
        // no structure assignment of its own.
        boolean detectStructure = true;
        backboneAtomCount = caa.getCaCoCount();
        if (backboneAtomCount == 0) {
            return;
        }
        backboneAtoms = new int[backboneAtomCount];
        backboneOxygens = new int[backboneAtomCount];
        backboneAtomTypes = new int[backboneAtomCount];
        backboneAtomIndices = new int[backboneAtomCount];
        // First pass: stops at the first residue whose type is not COIL.
        caa.reset();
        while (caa.hasNext()) {
            if (caa.getSecondaryStructureType() != COIL) {
                detectStructure = false;
                break;
            }
            caa.next();
        }
        // Detected types are copied from position 0 onward; without detection the types are read
        // per residue in the second pass instead.
        if (detectStructure) {
            System.out.println("MarvinSpace is detecting secondary structure.");
            SecondaryStructureDetection secundDetector = new SecondaryStructureDetection();
            int[] types = secundDetector.detectSecondaryStructure(p);
            System.arraycopy(types, 0, backboneAtomTypes, 0, types.length);
        }
        // index counts stored pairs; start is the first stored position of the current segment.
        int index = 0;
        int start = 0;
        // Second pass: residues without coordinates (X is positive infinity) or without a carbonyl
        // oxygen are skipped, so index can end below the allocated size.
        caa.reset();
        while (caa.hasNext()) {

            if (caa.getX() != Float.POSITIVE_INFINITY) {
                int o = caa.getCarbonylOxygen();
                // The iterator must be advanced before continue, or the loop would stay on this
                // residue.
                if (o == -1) {
                    caa.next();
                    continue;
                }
                backboneAtoms[index] = GeomCalc.newVector(caa.getX(), caa.getY(), caa.getZ());
                backboneOxygens[index] = GeomCalc.newVector(props.getX(o),
                                                            props.getY(o),
                                                            props.getZ(o));

                if (!detectStructure) {
                    backboneAtomTypes[index] = caa.getSecondaryStructureType();
                }
                backboneAtomIndices[index] = caa.current();

                // A jump larger than BROKEN_CHAIN_THRESHOLD between consecutive stored alpha
                // carbons ends the current segment.
                if (index > 0 &&
                        GeomCalc.distance(backboneAtoms[index - 1], backboneAtoms[index]) >
                        BROKEN_CHAIN_THRESHOLD) {

                    // Only segments with at least four positions (index - start > 3) become
                    // ribbons. Example: start 0 and a break found at index 5 give
                    // RibbonGeom(false, 0, 4) over five positions; a break at index 3 drops
                    // positions 0 to 2.
                    if (index - start > 3) {
                        // ribbon ends here
                        ribbonGeoms.add(new RibbonGeom(false, start, index - 1));
                    }
                    start = index;
                }
                index++;
            }
            caa.next();
        }
        // Closes the last segment under the same four-position rule.
        if (index - start > 3) {
            ribbonGeoms.add(new RibbonGeom(false, start, index - 1));
        }
        // Runs while backboneAtomCount still holds the full pair count, which sizes the label
        // scratch array.
        createLabelInformation(p);
        // From here on backboneAtomCount is the number of filled positions, which the wire, trace
        // and onRemove loops use.
        backboneAtomCount = index;
    }

    /**
     * Builds nucleic-acid ribbons from the backbone iterator, keeping every position: there is no
     * oxygen array, no skipping and no minimum segment length, and gaps above
     * BROKEN_CHAIN_THRESHOLD_NUCLEIC split the ribbons.
     */
    public RibbonVisualizer(MacroMolecule.NucleicAcid na,
                            SecondaryStructureComponent ssc) {
        this.ssc = ssc;
        this.props = na.getAtomProperty();

        this.batoms = na.getBackboneAtomIterator();
        backboneAtomCount = this.batoms.getCount();
        backboneAtoms = new int[backboneAtomCount];
        backboneAtomTypes = new int[backboneAtomCount];
        backboneAtomIndices = new int[backboneAtomCount];
        // Must run before the loop, because the RibbonGeom created at a break computes nucleic
        // guide points from vb and bh.
        initNucleicGuides();
        int count = 0;
        int start = 0;
        // initNucleicGuides leaves the iterator at its end, so it is reset here.
        batoms.reset();
        while (batoms.hasNext()) {

            backboneAtoms[count] = GeomCalc.newVector(batoms.getX(), batoms.getY(), batoms.getZ());
            backboneAtomTypes[count] = batoms.getSecondaryStructureType();
            backboneAtomIndices[count] = batoms.current();

            if (count > 0 &&
                    GeomCalc.distance(backboneAtoms[count - 1], backboneAtoms[count]) >
                    BROKEN_CHAIN_THRESHOLD_NUCLEIC) {

                ribbonGeoms.add(new RibbonGeom(true, start, count - 1));
                start = count;
            }
            batoms.next();
            count++;
        }
        // The final segment is added unconditionally, even when it holds a single position.
        ribbonGeoms.add(new RibbonGeom(true, start, backboneAtomCount - 1));
        createLabelInformation(na);
    }

    /**
     * Only the case-insensitive type "SecondaryStructure" returns labels, which may be null; any
     * other type gets an empty array.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        if (labelType.equalsIgnoreCase("SecondaryStructure")) {
            return labels;
        }
        return new ComponentElement[0];
    }

    /**
     * Makes one label per helix, then one per sheet, each placed at the first alpha carbon its
     * iterator reports after reset; the scratch array is then trimmed to the number made.
     */
    private void createLabelInformation(MacroMolecule.Protein p) {
        ComponentElement[] cpel = new ComponentElement[backboneAtomCount];
        int index = 0;
        byte color[];

        for (MacroMolecule.Protein.HelixIterator it = p.getHelixIterator(); it.hasNext();) {
            MacroMolecule.Protein.Helix helix = it.next();
            MacroMolecule.Protein.CAlphaAtomIterator ai = helix.getCAlphaAtomIterator();
            ai.reset();
            cpel[index] = new ComponentElement(ssc, ComponentElement.TYPE_COMPONENT, 0);
            cpel[index].setDescription(helix.getLabel());
            cpel[index].setCoordinates(new float[] {ai.getX(), ai.getY(), ai.getZ()});
            color = Colors.getSecondaryTypeColor(HELIX);
            // Doubling stretches the 0 to 127 byte range of the color table to the 0 to 255 range
            // of java.awt.Color; for example 100 becomes 200.
            cpel[index].setColor(new Color(2 * color[0], 2 * color[1], 2 * color[2]));
            index++;
        }
        for (MacroMolecule.Protein.SheetIterator it = p.getSheetIterator(); it.hasNext();) {
            MacroMolecule.Protein.Sheet sheet = it.next();
            MacroMolecule.Protein.CAlphaAtomIterator ai = sheet.getCAlphaAtomIterator();
            ai.reset();
            cpel[index] = new ComponentElement(ssc, ComponentElement.TYPE_COMPONENT, 0);
            cpel[index].setDescription(sheet.getLabel());
            cpel[index].setCoordinates(new float[] {ai.getX(), ai.getY(), ai.getZ()});
            color = Colors.getSecondaryTypeColor(SHEET);
            cpel[index].setColor(new Color(2 * color[0], 2 * color[1], 2 * color[2]));
            index++;
        }
        labels = new ComponentElement[index];
        System.arraycopy(cpel, 0, labels, 0, index);
    }

    /**
     * A nucleic acid gets a single label, named after the molecule and placed at its first
     * backbone position.
     */
    private void createLabelInformation(MacroMolecule.NucleicAcid na) {
        labels = new ComponentElement[1];
        labels[0] = new ComponentElement(ssc, ComponentElement.TYPE_COMPONENT, 0);
        labels[0].setDescription(na.getName());
        labels[0].setCoordinates(GeomCalc.getFloatVector(backboneAtoms[0]));
        byte[] color = Colors.getSecondaryTypeColor(NUCLEIC);
        labels[0].setColor(new Color(2 * color[0], 2 * color[1], 2 * color[2]));
    }

    /**
     * Per residue, the anchor h is N9 or else N1, ch is C8 or else C2, and d is N7 or else N3; vb
     * gets the normalized cross product of (d - h) and (ch - h). bh gets the N1 position when N9
     * is missing and the N3 position otherwise.
     */
    private void initNucleicGuides() {

        vb = new int[backboneAtomCount];
        bh = new int[backboneAtomCount];
        int i = 0;

        for (batoms.reset(); batoms.hasNext(); i++) {

            int n9 = batoms.getAtom("N9");
            int n1 = batoms.getAtom("N1");
            int h = n9 == -1 ?
                    GeomCalc.newVector(props.getX(n1), props.getY(n1), props.getZ(n1)) :
                    GeomCalc.newVector(props.getX(n9), props.getY(n9), props.getZ(n9));

            int a = batoms.getAtom("C8");
            int b = batoms.getAtom("C2");
            int ch = a == -1 ?
                    GeomCalc.newVector(props.getX(b), props.getY(b), props.getZ(b)) :
                    GeomCalc.newVector(props.getX(a), props.getY(a), props.getZ(a));

            a = batoms.getAtom("N7");
            b = batoms.getAtom("N3");
            int d = a == -1 ?
                    GeomCalc.newVector(props.getX(b), props.getY(b), props.getZ(b)) :
                    GeomCalc.newVector(props.getX(a), props.getY(a), props.getZ(a));

            bh[i] = n9 == -1 ?
                    GeomCalc.newVector(props.getX(n1), props.getY(n1), props.getZ(n1)) :
                    GeomCalc.newVector(props.getX(b), props.getY(b), props.getZ(b));

            // Turns d and ch into offsets from h in place, so the cross product uses two vectors
            // lying in the base plane.
            GeomCalc.decrease(d, h);
            GeomCalc.decrease(ch, h);
            int n = GeomCalc.cross(d, ch);
            GeomCalc.normalize(n);
            // The normal handle is kept in vb while h, ch and d are released.
            vb[i] = n;
            GeomCalc.deleteVector(h);
            GeomCalc.deleteVector(ch);
            GeomCalc.deleteVector(d);
            batoms.next();
        }
    }

    /**
     * Releases backbone and oxygen vectors up to backboneAtomCount, the filled count, and each
     * ribbon's handles, then drops references; the null checks cover the protein constructor's
     * early return. constantColor becomes null, so setConstantColor must not be called afterwards.
     */
    public void onRemove() {
        if (backboneAtoms != null) {
            for (int i = 0; i < backboneAtomCount; i++) {
                GeomCalc.deleteVector(backboneAtoms[i]);
            }
        }
        if (backboneOxygens != null) {
            for (int i = 0; i < backboneAtomCount; i++) {
                GeomCalc.deleteVector(backboneOxygens[i]);
            }
        }

        backboneOxygens = null;
        if (ribbonGeoms != null) {
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                ((RibbonGeom) ribbonGeoms.get(i)).onRemove();
            }
            ribbonGeoms.clear();
        }
        backboneAtoms = null;
        backboneAtomTypes = null;
        backboneAtomIndices = null;
        rainbowPalette = null;
        bfactorPalette = null;
        constantColor = null;
        ssc = null;
        props = null;
        return;
    }

    /**
     * Forces a recompile on the next draw without touching geometry, which is needed after
     * setChainNumber or a palette change since those do not clear the flag.
     */
    public void refresh() {
        initialised = false;
    }

    /**
     * Stores the GL context used by every later draw and list compilation.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        return;
    }


    /**
     * Color affects only list compilation, not RibbonGeom geometry, so a change just marks the
     * list stale.
     */
    public void setColorType(int colorType) {
        if (this.colorType == colorType)
            return;
        this.colorType = colorType;
        initialised = false;
        return;
    }

    public void setConstantColor(byte r, byte g, byte b) {
        constantColor[0] = r;
        constantColor[1] = g;
        constantColor[2] = b;
        initialised = false;
        return;
    }

    /**
     * Switching to NONE stores the value and returns before touching the ribbons or the flag,
     * since draw() then does nothing; any other change makes each RibbonGeom rebuild its curves
     * for the new style.
     */
    public void setDrawType(int drawType) {
        if (this.drawType == drawType)
            return;
        this.drawType = drawType;
        if (this.drawType == DRAWTYPE_NONE) {
            return;
        }
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setDrawType(drawType);
        }
        initialised = false;
    }

    /**
     * Quality 1 to 3 selects sample counts in each RibbonGeom and slice counts in SupplementGeom,
     * and quality 1 also turns off per-vertex colors in the drawing methods. Under NONE the field
     * changes but the geometry keeps its old sample counts.
     */
    public void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;
        if (drawType == DRAWTYPE_NONE) {
            return;
        }
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setQuality(quality);
        }
        supGeom.qualityChanged();
        initialised = false;
    }

    /**
     * Each setter from here to setThreads forwards to every segment, which ignores an unchanged
     * value and otherwise recomputes, and then marks the list stale.
     */
    public void setHelixWidth(float helixWidth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setHelixWidth(helixWidth);
        }
        initialised = false;
    }

    public void setHelixDepth(float depth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setHelixDepth(depth);
        }
        initialised = false;
    }

    /**
     * Moves helix guide midpoints along the peptide-plane normal, so segments recompute their
     * guide coordinates.
     */
    public void setHelixShift(float shift) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setHelixShift(shift);
        }
        initialised = false;
    }

    public void setHelixArrow(boolean draw) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setHelixArrow(draw);
        }
        initialised = false;
    }

    /**
     * Sets the helix arrow base width; the tip width stays DEFAULT_ARROW_TOP_WIDTH.
     */
    public void setHelixArrowWidth(float wouBWidth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setHelixArrowWidth(wouBWidth);
        }
        initialised = false;
    }

    public void setSheetWidth(float sheetWidth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setSheetWidth(sheetWidth);
        }
        initialised = false;
    }

    public void setSheetDepth(float depth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setSheetDepth(depth);
        }
        initialised = false;
    }

    public void setSheetArrow(boolean draw) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setSheetArrow(draw);
        }
        initialised = false;
    }

    public void setSheetArrowWidth(float sheetArrowWidth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setSheetArrowWidth(sheetArrowWidth);
        }
        initialised = false;
    }

    public void setCoilWidth(float coilWidth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setCoilWidth(coilWidth);
        }
        initialised = false;
    }

    public void setCoilDepth(float coilDepth) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setCoilDepth(coilDepth);
        }
        initialised = false;
    }

    /**
     * With uniform coils, coil residues keep a round cross-section of coilWidth, and coil next to
     * structure does not share a seam; see setSpaceCurve and toFit.
     */
    public void setCoilUniform(boolean uniform) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setCoilUniform(uniform);
        }
        initialised = false;
    }

    /**
     * Values above RibbonGeom.MAX_THREADS overrun the guide arrays; round cross-sections use twice
     * this count as their vertex count.
     */
    public void setThreads(int nthreads) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
            ribbonGeom.setThreads(nthreads);
        }
        initialised = false;
    }

    /**
     * Does not clear initialised, so a new chain color appears only after a later rebuild, for
     * example via refresh.
     */
    public void setChainNumber(int chainNumber) {
        this.chainNumber = chainNumber;
    }

    /**
     * Residue k gets palette position startIndex + k, with fractional positions between residues.
     */
    public void setRainbowPalette(int startIndex, Palette palette) {
        this.rainbowPalette = palette;
        this.startIndex = startIndex;
    }

    /**
     * Like setChainNumber, leaves the compiled list unchanged until the next rebuild.
     */
    public void setBFactorPalette(Palette palette) {
        this.bfactorPalette = palette;
    }

    /**
     * The list name is requested once; SupplementGeom's lists are compiled first because the main
     * list calls them, and the main list is then replayed unchanged until a setter or refresh
     * clears initialised.
     */
    public void draw() {
        if (drawType == DRAWTYPE_NONE) {
            return;
        }
        if (!initialised) {
            if (dlist == 0) {
                dlist = gl.glGenLists(1);
            }
            supGeom.generate();
            generate();
            initialised = true;
        }
        gl.glCallList(dlist);
        return;
    }

    /**
     * WIRE draws one line strip, RIBBON_LINES unlit threads and RIBBON_FLAT a lit band with unlit
     * edges. Other types set a shiny material and draw square or round tubes; TRACE draws only
     * SupplementGeom cylinders and joints. Culling is off for the whole list.
     */
    private void generate() {
        gl.glNewList(dlist, GL.GL_COMPILE);
        gl.glDisable(GL.GL_CULL_FACE);
        // Default color for geometry drawn before any per-residue color, and for color types
        // setColor does not handle.
        gl.glColor3bv(constantColor, 0);
        /* trace and wire shares some common properties */
        if (drawType == DRAWTYPE_WIRE) {
            drawWireTrace();
        } else if (drawType == DRAWTYPE_RIBBON_LINES) { /* drawTypes that use lines(drawRibbonLines) */
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
                drawRibbonLines(ribbonGeom, ribbonGeom.nt);
            }
        } else if (drawType == DRAWTYPE_RIBBON_FLAT) {
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
                drawRibbonFlat(ribbonGeom, ribbonGeom.nt);
            }
        } else {
            /* ribbon types share these properties */
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.lightgrayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.whiteF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 80.f);
            if (drawType == DRAWTYPE_CARTOON_SQUARE) {
                for (int i = 0; i < ribbonGeoms.size(); i++) {
                    RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
                    // Four cross-section corners from ca4 and sa4, with the four edges also traced
                    // as lines.
                    drawRibbonSquare(ribbonGeom, 4); // CARTOON_SQUARE
                    drawRibbonLines(ribbonGeom, 4);
                }
            } else
            if (drawType == DRAWTYPE_CARTOON ||
                    drawType == DRAWTYPE_TUBE ||
                    drawType == DRAWTYPE_PIPE_AND_PLANK) {
                for (int i = 0; i < ribbonGeoms.size(); i++) {
                    RibbonGeom ribbonGeom = (RibbonGeom) ribbonGeoms.get(i);
                    // Round sections use nt * 2 vertices, the same zvt RibbonGeom used when
                    // building them.
                    drawRibbonSquare(ribbonGeom, ribbonGeom.nt * 2);
                }
            }
            // Replays the trace cylinder and joint lists compiled by SupplementGeom.generate.
            if (drawType == DRAWTYPE_TRACE || drawType == DRAWTYPE_PIPE_AND_PLANK) {
                supGeom.draw();
            }
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100.f);
        }
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEndList();
        return;
    }

    /**
     * count is an absolute backbone position; chain, residue-type, secondary-structure and
     * B-factor colors are chosen by colorType, and other codes, RAINBOW_MODE included, set nothing
     * here.
     */
    private void setColor(int count) {
        if (colorType == 4) {
            gl.glColor3bv(Colors.getChainColor(this.chainNumber), 0);
        } else
        if (colorType == 3) {
            gl.glColor3bv(Colors.getResidueByteColor(props.getResidueTypeId(backboneAtomIndices[count])), 0);
        } else
        if (colorType == 5) {
            gl.glColor3bv(Colors.getSecondaryTypeColor(backboneAtomTypes[count]), 0);
        } else
        if (colorType == B_FACTOR_MODE) {
            gl.glColor3bv(bfactorPalette.getByteColor(props.getBFactor(backboneAtomIndices[count])), 0);
        }
    }

    /**
     * count may be fractional: startIndex 10, residue 7 and step 0.5 ask the palette for 17.5.
     */
    private void setRainbowColor(float count) {
        gl.glColor3bv(rainbowPalette.getByteColor(startIndex + count), 0);
    }

    /**
     * Interpolates the B-factor linearly from position i to i + 1 by step; the last position
     * reuses its own value. Example: 20 and 40 with step 0.25 give 25.
     */
    private void setBFactorColor(int i, float step) {
        float value0 = props.getBFactor(backboneAtomIndices[i]);
        float value1 = (i == backboneAtomCount - 1) ? props.getBFactor(backboneAtomIndices[i]) :
                props.getBFactor(backboneAtomIndices[i + 1]);
        gl.glColor3bv(bfactorPalette.getByteColor((1 - step) * value0 + (step) * (value1)), 0);
    }

    /**
     * Sets the residue color before its strips are drawn; rainbow uses the palette directly and
     * every other code goes through setColor.
     */
    private void setCAlphaColor(int i) {
        if (colorType == RAINBOW_MODE) {
            setRainbowColor(i);
        } else
        if (colorType == B_FACTOR_MODE) {
            setColor(i);
        } else {
            setColor(i);
        }
    }

    /**
     * Only B-factor and rainbow modes change color per sample point; other modes keep the residue
     * color set by setCAlphaColor.
     */
    private void setVertexColor(int i, float step) {
        if (colorType == B_FACTOR_MODE) {
            setBFactorColor(i, step);
        } else
        if (colorType == RAINBOW_MODE) {
            setRainbowColor(i + step);
        }
    }


    /**
     * Draws nt unlit polylines per residue, one per line or cross-section vertex in glv[k][i],
     * each with ns + 1 samples. k is local to the segment and rg.startIndex + k is the absolute
     * position used for types and colors.
     */
    private void drawRibbonLines(RibbonGeom rg, int nt) {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2.0f);
        int[][][] glv = rg.glv;
        for (int k = 0; k < rg.ribbonAtomCount; k++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK &&
                    backboneAtomTypes[rg.startIndex + k] != COIL) {
                continue;
            }
            int ns = rg.getSample(k);
            setCAlphaColor(rg.startIndex + k);

            for (int i = 0; i < nt; i++) {
                gl.glBegin(GL.GL_LINE_STRIP);
                // j / ns runs from 0 at the residue's first sample to 1 at its last.
                for (int j = 0; j < ns + 1; j++) {
                    if (quality != 1) {
                        setVertexColor(rg.startIndex + k, (float) j / ns);
                    }
                    gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][i][j]), 0);
                }
                gl.glEnd();
            }
        }
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        return;
    }


    /**
     * Fills the band between adjacent threads with nt - 1 lit quad strips using the stored
     * normals, then outlines the outer threads 0 and nt - 1 with unlit segments from sample j to j
     * + 1.
     */
    private void drawRibbonFlat(RibbonGeom rg, int nt) {
        int[][][] glv = rg.glv;
        int[][][] gnv = rg.gnv;

        for (int k = 0; k < rg.ribbonAtomCount; k++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK &&
                    backboneAtomTypes[rg.startIndex + k] != COIL) {
                continue;
            }
            int ns = rg.getSample(k);
            setCAlphaColor(rg.startIndex + k);
            for (int i = 0; i < nt - 1; i++) {
                gl.glBegin(GL.GL_QUAD_STRIP);
                for (int j = 0; j < ns + 1; j++) {

                    if (quality != 1) {
                        setVertexColor(rg.startIndex + k, (float) j / ns);
                    }
                    gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][i][j]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][i][j]), 0);
                    gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][i + 1][j]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][i + 1][j]), 0);
                }
                gl.glEnd();
            }
        }
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        for (int k = 0; k < rg.ribbonAtomCount; k++) {
            int ns = rg.getSample(k);
            setCAlphaColor(rg.startIndex + k);
            gl.glBegin(GL.GL_LINES);
            for (int j = 0; j < ns; j++) {
                if (quality != 1) {
                    setVertexColor(rg.startIndex + k, (float) j / ns);
                }
                gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][0][j]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][0][j]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][0][j + 1]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][0][j + 1]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][nt - 1][j]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][nt - 1][j]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][nt - 1][j + 1]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][nt - 1][j + 1]), 0);
            }
            gl.glEnd();
        }
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        return;
    }

    /**
     * Draws a closed tube per residue from nt cross-section vertices. In PIPE_AND_PLANK, a run of
     * equal non-coil, non-turn residues becomes one pipe (helix) or plank (any other type)
     * instead, and the loop jumps past it.
     */
    private void drawRibbonSquare(RibbonGeom rg, int nt) {
        int[][][] glv = rg.glv;
        int[][][] gnv = rg.gnv;
        for (int k = 0; k < rg.ribbonAtomCount; k++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK &&
                    backboneAtomTypes[rg.startIndex + k] != COIL &&
                    backboneAtomTypes[rg.startIndex + k] != TURN) {
                int runEnd;
                // Empty body: runEnd advances while the type matches residue k and stops one past
                // the run, so the decrement makes it the run's last position.
                for (runEnd = k; runEnd < rg.ribbonAtomCount &&
                        backboneAtomTypes[rg.startIndex + runEnd] == backboneAtomTypes[rg.startIndex + k];
                     runEnd++) {
                }
                runEnd--;
                // The element starts at the previous residue's last sample on vertex nt - 1, or at
                // residue 0 when the run opens the segment. Example: types C C H H H C with k 2
                // give start 1 and runEnd 4; k then becomes 4 and the loop moves on to 5.
                int startIndex = k == 0 ? 0 : k - 1;
                int ns2 = rg.getSample(startIndex);
                int endIndex = runEnd;
                int ns3 = rg.getSample(endIndex);

                supGeom.drawPipeOrPlank(glv[startIndex][nt - 1][ns2], glv[endIndex][nt - 1][ns3],
                                        rg.startIndex + k, rg.startIndex + endIndex,
                                        (backboneAtomTypes[rg.startIndex + k] == HELIX));
                k = runEnd;
                continue;

            }
            int ns = rg.getSample(k);
            setCAlphaColor(rg.startIndex + k);
            for (int i = 0; i < nt; i++) {
                // Wrapping to vertex 0 closes the tube with a strip from the last vertex back to
                // the first.
                int ni = (i + 1) % nt;
                gl.glBegin(GL.GL_QUAD_STRIP);
                for (int j = 0; j < ns + 1; j++) {

                    if (quality != 1) {
                        setVertexColor(rg.startIndex + k, (float) j / ns);
                    }
                    gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][i][j]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][i][j]), 0);
                    gl.glNormal3fv(GeomCalc.getFloatVector(gnv[k][ni][j]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(glv[k][ni][j]), 0);
                }
                gl.glEnd();
            }
        }
        return;
    }

    /**
     * Draws one unlit line strip through every stored alpha carbon in order; colorType 2 keeps
     * constantColor for the whole strip.
     */
    private void drawWireTrace() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2.0f);
        gl.glColor3bv(constantColor, 0);
        gl.glBegin(GL.GL_LINE_STRIP);
        for (int k = 0; k < backboneAtomCount; k++) {
            if (colorType != 2) {
                setCAlphaColor(k);
            }
            gl.glVertex3fv(GeomCalc.getVector(backboneAtoms[k]), 0);
        }
        gl.glEnd();
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        return;
    }

    /**
     * Builds single-element display lists for a trace cylinder and sphere and for the pipe, its
     * caps and the plank, and places them per residue using the outer class's data. Most list
     * names start at -1 and are allocated on the first generate for the draw type that needs them.
     */
    public class SupplementGeom {
        /****  supplement geometry   */

        protected static final int DEFAULT_STACK_PRECISION = 1;

        /**
         * Trace cylinders have this radius and unit length along z; glTransformYEToV stretches
         * each one between two atoms.
         */
        protected static final double DEFAULT_TRACE_RADIUS = 0.2;
        protected static final int DEFAULT_H_TR_SLICE_PRECISION = 10;
        protected static final int DEFAULT_M_TR_SLICE_PRECISION = 8;
        protected static final int DEFAULT_L_TR_SLICE_PRECISION = 6;
        /**
         * Joint sphere and trace slice counts for high, medium and low quality, chosen by
         * qualityChanged.
         */
        protected static final int DEFAULT_H_TR_JOINT_PRECISION = 12;
        protected static final int DEFAULT_M_TR_JOINT_PRECISION = 10;
        protected static final int DEFAULT_L_TR_JOINT_PRECISION = 8;

        protected static final double DEFAULT_PLANK_WIDTH = 2.0;
        protected static final double DEFAULT_PLANK_THICKNESS = 1.0;

        /**
         * Pipe cylinder and cap radius; the pipe has one stack and unit length and is scaled to
         * the element length when placed.
         */
        protected static final double DEFAULT_PIPE_RADIUS = 2.0;
        protected static final int DEFAULT_H_PIPE_SLICE_PRECISION = 20;
        protected static final int DEFAULT_M_PIPE_SLICE_PRECISION = 14;
        protected static final int DEFAULT_L_PIPE_SLICE_PRECISION = 8;

        protected Sphere traceJoint = null;
        protected int traceJointDlist = -1;
        protected int traceOneJointDlist = -1;
        protected int traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
        protected double traceJointRadius = 0.195;
        protected Cylinder traceCylinder = null;
        protected int traceGlobalCylinderDlist = -1;
        protected int traceOneCylinderDlist = -1;
        protected double traceCylinderRadius = DEFAULT_TRACE_RADIUS;
        protected int traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
        protected int traceCylinderStackPrecision = DEFAULT_STACK_PRECISION;

        protected Box plankBox = null;
        protected int plankOneBoxDlist = -1;
        protected double plankWidth = DEFAULT_PLANK_WIDTH;
        protected double plankThickness = DEFAULT_PLANK_THICKNESS;

        /** ********************************************************************************************** */
        /* pipe                                                                                            */
        /** ********************************************************************************************** */

        protected Cylinder pipeCylinder = null;
        /**
         * Still -1 means the pipe, plank and disk lists have not been allocated; generate tests
         * this.
         */
        protected int pipeOneCylinderList = -1;

        protected double pipeRadius = DEFAULT_PIPE_RADIUS;
        protected int pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
        protected Disk pipeUpperDisk = null;
        protected Disk pipeLowerDisk = null;
        protected int pipeUpperDiskDlist = 0;
        protected int pipeLowerDiskDlist = 0;

        /**
         * Set by qualityChanged to rebuild precision-dependent lists; needRecreateTraceLists is
         * never cleared, so the per-residue trace lists are recompiled on every rebuild and pick
         * up current colors and positions.
         */
        private boolean needRecreateTraceElementLists = true;
        private boolean needRecreateTraceLists = true;
        private boolean needRecreatePipeAndPlankLists = true;
        private boolean needRecreatePipe = true;

        /**
         * Only the representation in use gets lists. For PIPE_AND_PLANK, the first call allocates
         * four names and builds pipe and plank, and the pipe is rebuilt whenever needRecreatePipe
         * is set; the plank has a fixed size. For TRACE the single cylinder and sphere are rebuilt
         * after a quality change.
         */
        public void generate() {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK) {
                if (pipeOneCylinderList == -1) {
                    plankOneBoxDlist = gl.glGenLists(1);
                    pipeOneCylinderList = gl.glGenLists(1);
                    pipeUpperDiskDlist = gl.glGenLists(1);
                    pipeLowerDiskDlist = gl.glGenLists(1);
                    generatePipe();
                    generatePlank();
                }
                if (needRecreatePipe) {
                    generatePipe();
                    needRecreatePipe = false;
                }
            } else if (drawType == DRAWTYPE_TRACE) {
                if (traceGlobalCylinderDlist == -1) {
                    traceGlobalCylinderDlist = gl.glGenLists(1);
                    traceOneCylinderDlist = gl.glGenLists(1);
                    traceOneJointDlist = gl.glGenLists(1);
                    traceJointDlist = gl.glGenLists(1);
                }
                if (needRecreateTraceElementLists) {
                    generateTraceElementLists();
                    needRecreateTraceElementLists = false;
                }
                if (needRecreateTraceLists) {
                    generateTraceGlobalCylinderDlist();
                    generateTraceJointDlist();
                }
            }
        }

        /**
         * Only TRACE replays lists here; pipe and plank lists are called per run by
         * drawPipeOrPlank.
         */
        public void draw() {
            if (drawType == DRAWTYPE_TRACE) {
                gl.glCallList(traceGlobalCylinderDlist);
                gl.glCallList(traceJointDlist);
            }
        }

        /**
         * Maps quality 1, 2 and 3 to low, medium and high slice counts; other values keep the
         * current counts but still flag the lists for rebuilding.
         */
        public void qualityChanged() {
            if (quality == 2) {
                this.traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
                this.traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
                this.pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;

            } else if (quality == 3) {
                this.traceCylinderSlicePrecision = DEFAULT_H_TR_SLICE_PRECISION;
                this.traceJointPrecision = DEFAULT_H_TR_JOINT_PRECISION;
                this.pipePrecision = DEFAULT_H_PIPE_SLICE_PRECISION;
            } else if (quality == 1) {
                this.traceCylinderSlicePrecision = DEFAULT_L_TR_SLICE_PRECISION;
                this.traceJointPrecision = DEFAULT_L_TR_JOINT_PRECISION;
                this.pipePrecision = DEFAULT_L_PIPE_SLICE_PRECISION;
            }
            needRecreatePipe = true;
            needRecreateTraceElementLists = true;
        }

        /**
         * Records one stretched cylinder per pair of consecutive positions, colored for the later
         * one and skipped where the gap reaches the threshold (6 for proteins, 8 for nucleic
         * acids).
         */
        private void generateTraceGlobalCylinderDlist() {
            float maxDistance;
            if(batoms == null)
                maxDistance = BROKEN_CHAIN_THRESHOLD;
            else
                maxDistance = BROKEN_CHAIN_THRESHOLD_NUCLEIC;
            gl.glNewList(traceGlobalCylinderDlist, GL.GL_COMPILE);
            gl.glColor3bv(constantColor, 0);
            for (int k = 1; k < backboneAtomCount; k++) {

                setCAlphaColor(k);
                double distance = GeomCalc.distance(backboneAtoms[k],
                        backboneAtoms[k - 1]);
                if (distance < maxDistance) {
                    gl.glPushMatrix();
                    glTransformYEToV(distance, backboneAtoms[k - 1], backboneAtoms[k]);
                    gl.glCallList(traceOneCylinderDlist);
                    gl.glPopMatrix();
                }
            }
            gl.glEndList();
            return;
        }

        /**
         * Maps local +z onto the direction e from f to t: translate to f, rotate by acos(e.z)
         * about (-e.y, e.x, 0), then scale z by the length. Example: t - f = (3, 0, 0) gives 90
         * degrees about (0, 1, 0), so a unit z-element spans 3 along x.
         */
        private void glTransformYEToV(double y_to_v_length, int f, int t) {
            //  translates either CHAIN_CHAIN coordinate system to atom_atom coord. sys.
            //  or PLANK_PAIRS coord. sys. to pair-plank coord. sys.
            int e_unit_v = GeomCalc.sub(t, f);
            GeomCalc.normalize(e_unit_v);
            double alpha = Math.acos(GeomCalc.getZ(e_unit_v)) * 180 / Math.PI;
            gl.glTranslated(GeomCalc.getX(f), GeomCalc.getY(f), GeomCalc.getZ(f));
            gl.glRotated(alpha, -GeomCalc.getY(e_unit_v),
                    GeomCalc.getX(e_unit_v),
                    0);
            gl.glScaled(1, 1, y_to_v_length); // (PAIR | CHAIN)_TO_*_LENGTH <===> CYLINDER_LENGTH
            GeomCalc.deleteVector(e_unit_v);
            return;
        }


        /**
         * One sphere per stored position, translated to the atom and colored like its residue.
         */
        private void generateTraceJointDlist() {
            gl.glNewList(traceJointDlist, GL.GL_COMPILE);
            gl.glColor3bv(constantColor, 0);
            for (int k = 0; k < backboneAtomCount; k++) {
                setCAlphaColor(k);

                gl.glPushMatrix();
                gl.glTranslatef(GeomCalc.getX(backboneAtoms[k]),
                        GeomCalc.getY(backboneAtoms[k]),
                        GeomCalc.getZ(backboneAtoms[k]));
                gl.glCallList(traceOneJointDlist);
                gl.glPopMatrix();
            }
            gl.glEndList();
            return;
        }


        /**
         * cylinder for wire, joint for wire/spheres, stubcylinder for spheres
         */
        private void generateTraceElementLists() {
            // Shapes come from the Renderer caches by precision and radius and compile into the
            // one-element lists that the per-residue lists call.
            traceJoint = Renderer.spheres.getSphere(traceJointPrecision, traceJointRadius);
            traceJoint.generateRendererDisplayList(traceOneJointDlist, gl);
            traceCylinder = Renderer.cylinders.getCylinder(traceCylinderSlicePrecision,
                    traceCylinderStackPrecision,
                    traceCylinderRadius);
            traceCylinder.generateRendererDisplayList(traceOneCylinderDlist, gl);
            return;
        }

        /**
         * pipe related geometry for one pipe
         * can be called multiple times (when pipe precision changes)
         */
        private void generatePipe() {
            // Rebuilt whenever pipePrecision changes: a one-stack cylinder plus upper and lower
            // caps, each in its own list.
            pipeCylinder = Renderer.cylinders.getCylinder(pipePrecision, 1, pipeRadius);
            pipeCylinder.generateRendererDisplayList(pipeOneCylinderList, gl);

            pipeUpperDisk = new Disk(pipeRadius, pipePrecision, true);
            pipeUpperDisk.create();
            pipeLowerDisk = new Disk(pipeRadius, pipePrecision, false);
            pipeLowerDisk.create();

            pipeUpperDisk.generateRendererDisplayList(pipeUpperDiskDlist, gl);
            pipeLowerDisk.generateRendererDisplayList(pipeLowerDiskDlist, gl);
        }

        /**
         * Places a cap perpendicular to f to t: the lower cap at f, the upper cap at t. The upper
         * cap is drawn with clockwise front faces, and the default counter-clockwise winding is
         * restored afterwards.
         */
        private void drawPipeDisk(int f, int t, boolean onTop) {
            int e_unit_v = GeomCalc.sub(t, f);
            GeomCalc.normalize(e_unit_v);
            double alpha = Math.acos(GeomCalc.getZ(e_unit_v)) * 180 / Math.PI;
            if (!onTop) {
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(f), GeomCalc.getY(f), GeomCalc.getZ(f));
                gl.glRotated(alpha, -GeomCalc.getY(e_unit_v),
                        GeomCalc.getX(e_unit_v),
                        0);
                gl.glCallList(pipeLowerDiskDlist);
                gl.glPopMatrix();
            } else {
                gl.glFrontFace(GL.GL_CW);
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(t), GeomCalc.getY(t), GeomCalc.getZ(t));
                gl.glRotated(alpha, -GeomCalc.getY(e_unit_v),
                        GeomCalc.getX(e_unit_v),
                        0);
                gl.glCallList(pipeUpperDiskDlist);
                gl.glPopMatrix();
                gl.glFrontFace(GL.GL_CCW);
            }
            GeomCalc.deleteVector(e_unit_v);
            return;
        }

        /**
         * Box of plankWidth by plankThickness with third size 1. glDrawArrays inside a display
         * list reads the client arrays at compile time, so the box data is stored in the list;
         * vertex and normal arrays must be enabled when this runs.
         */
        private void generatePlank() {
            plankBox = new Box((float) plankWidth, (float) plankThickness, 1, true);
            plankBox.create();
            gl.glNewList(plankOneBoxDlist, GL.GL_COMPILE);
            gl.glVertexPointer(3, GL.GL_FLOAT, 0, plankBox.getVertices().position(0));
            gl.glNormalPointer(GL.GL_FLOAT, 0, plankBox.getNormals().position(0));
            gl.glDrawArrays(GL.GL_TRIANGLES, 0, plankBox.getVertexCount());
            gl.glEndList();
            return;
        }

        /**
         * Draws one element from f to t for absolute residues startIndex to endIndex.
         * Residue-type, rainbow and B-factor modes cut it into equal slices, one per residue;
         * other modes draw it whole in the first residue's color with both caps.
         */
        private void drawPipeOrPlank(int f, int t,
                                     int startIndex, int endIndex,
                                     boolean isPipe) {

            double s_vt_length = GeomCalc.distance(f, t);

            if (colorType == 3 ||
                    colorType == RAINBOW_MODE ||
                    colorType == B_FACTOR_MODE) {
                int e_unit_v = GeomCalc.sub(t, f);
                GeomCalc.normalize(e_unit_v);
                double alpha = Math.acos(GeomCalc.getZ(e_unit_v)) * 180 / Math.PI;
                // Example: length 12 over residues 10 to 13 gives four slices of 3, and residue
                // 12's slice starts 6 along the axis.
                double part = s_vt_length / (endIndex - startIndex + 1);
                // Copy of t, used as the position of the upper cap drawn with the last slice.
                int traveler = GeomCalc.newVector(t);

                for (int k = startIndex; k <= endIndex; k++) {
                    if (colorType == RAINBOW_MODE) {
                        setRainbowColor(k);
                    } else {
                        setCAlphaColor(k);
                    }
                    if (isPipe) {
                        if (k == startIndex) {
                            drawPipeDisk(f, traveler, false);
                        } else if (k == endIndex) {
                            drawPipeDisk(f, traveler, true);
                        }
                    }
                    gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(f), GeomCalc.getY(f), GeomCalc.getZ(f));
                    gl.glRotated(alpha, -GeomCalc.getY(e_unit_v),
                            GeomCalc.getX(e_unit_v),
                            0);
                    // After the rotation local z runs from f toward t, so this moves the slice to
                    // its place in the run before the unit element is scaled to part.
                    gl.glTranslated(0, 0, (k - startIndex) * part);
                    gl.glScaled(1, 1, part);
                    if (isPipe) {
                        gl.glCallList(pipeOneCylinderList);
                    } else {
                        gl.glCallList(plankOneBoxDlist);
                    }
                    gl.glPopMatrix();
                }

                GeomCalc.deleteVector(traveler);
                GeomCalc.deleteVector(e_unit_v);
            } else {
                // A single color and one stretched element cover the whole run.
                setCAlphaColor(startIndex);
                gl.glPushMatrix();
                glTransformYEToV(s_vt_length, f, t);
                if (isPipe) {
                    gl.glCallList(pipeOneCylinderList);
                } else {
                    gl.glCallList(plankOneBoxDlist);
                }
                gl.glPopMatrix();
                if (isPipe) {
                    drawPipeDisk(f, t, true);
                    drawPipeDisk(f, t, false);
                }
            }
            return;

        }


    }

    /**
     * Geometry for one backbone segment from startIndex to endIndex. Guide points p and q feed
     * RibbonBSpline four control points at a time to give guide lines; round and square styles
     * then sweep a cross-section along the center line. Results are handle arrays indexed by
     * residue, line or cross-section vertex, and sample; each recompute allocates fresh handles,
     * so callers clear the arrays first.
     */
    public class RibbonGeom {
        /**
         * Styles chosen by convertDrawType: LINE and FLAT keep nt spline threads, SQUARE and
         * CIRCLE build swept cross-sections.
         */
        public static final int LINE = 0;
        public static final int FLAT = 1;
        public static final int SQUARE = 2;
        public static final int CIRCLE = 3;
        public static final int ELLIPSE = 4;
        /*
           default sample number (must be incremented by 1 to get the total number of points)
         */
        public static final int DEFAULT_H_HELIX_SAMPLE = 8;
        public static final int DEFAULT_H_SHEET_SAMPLE = 4;
        public static final int DEFAULT_H_COIL_SAMPLE = 5;
        public static final int DEFAULT_H_THREAD = 6;
        public static final int DEFAULT_M_HELIX_SAMPLE = 6; // medium quality
        public static final int DEFAULT_M_SHEET_SAMPLE = 3;
        public static final int DEFAULT_M_COIL_SAMPLE = 3;
        public static final int DEFAULT_M_THREAD = 5;
        public static final int DEFAULT_L_HELIX_SAMPLE = 3; // low quality
        public static final int DEFAULT_L_SHEET_SAMPLE = 3;
        public static final int DEFAULT_L_COIL_SAMPLE = 3;
        public static final int DEFAULT_L_THREAD = 2;

        /**
         * Array bounds: nt may be at most MAX_THREADS because round sections need 2 * nt lines in
         * glv and gnv, and a sample count may be at most MAX_SAMPLE.
         */
        public static final int MAX_THREADS = 10;
        public static final int MAX_SAMPLE = 13;

        private float helixWidth = DEFAULT_HELIX_WIDTH;

        private float sheetWidth = DEFAULT_SHEET_WIDTH;

        private float coilWidth = DEFAULT_COIL_WIDTH;

        private float helixShift = DEFAULT_HELIX_SHIFT;

        /**
         * ribbonAtomCount + 3 long: two copies of the first alpha carbon, one offset midpoint per
         * consecutive pair, and two copies of the last. Example: 4 residues give a0, a0, m01, m12,
         * m23, a3, a3.
         */
        int[] p;
        int[] q;
        /*
         *  number of threads nt,
         *  samples per amino acid in helix    ns and in
         *  sheet  and coil
         */
        int nt = DEFAULT_H_THREAD;
        int ns = DEFAULT_M_HELIX_SAMPLE;
        /**
         * Samples per residue for helix, for sheet and nucleic, and for everything else;
         * setQuality changes them.
         */
        int hs = DEFAULT_M_HELIX_SAMPLE;
        int ss = DEFAULT_M_SHEET_SAMPLE;
        int cs = DEFAULT_M_COIL_SAMPLE;
        /**
         * Full thicknesses by type; the cross-section uses half of each.
         */
        float hd = DEFAULT_HELIX_DEPTH;
        float sd = DEFAULT_SHEET_DEPTH;
        float cd = DEFAULT_COIL_DEPTH;
        /**
         * Arrow tip width and helix and sheet base widths for setArrowLines.
         */
        float hatw = DEFAULT_ARROW_TOP_WIDTH;
        float habw = DEFAULT_HELIX_ARROW_BASE_WIDTH;
        float sabw = DEFAULT_SHEET_ARROW_BASE_WIDTH;
        int[][][] gpv; // guide point vector
        /**
         * For LINE and FLAT, glv[k][i] is spline thread i; for SQUARE and CIRCLE it becomes
         * cross-section vertex i once setGeneratorCurve has run.
         */
        int[][][] glv; // guide line vector
        /**
         * First holds the frame from setSpaceCurve in slots 0 to 4 (center, tangent,
         * perpendicular, width direction, width and thickness pair), then is overwritten with
         * surface normals by setLineNormals.
         */
        int[][][] gnv; // guide normal vector
        /**
         * New handles land here before moving into glv, and the slot is zeroed so clearArrays
         * frees each handle once.
         */
        int[][] bsv; // helper vector for bspline calculation
        /**
         * CIRCLE matches the outer default drawType, CARTOON.
         */
        int style = CIRCLE;
        /*
         *  cosinus and sinus value of angle alpha
         */
        float[] ca4 = {-0.707f, +0.707f, +0.707f, -0.707f};
        /**
         * Cosine and sine of the four square corners at 45-degree angles, so each corner lies at
         * 0.707 of the half-width and half-thickness from the center.
         */
        float[] sa4 = {+0.707f, +0.707f, -0.707f, -0.707f};

        /**
         * Room for 2 * MAX_THREADS circle points plus the two wrap-around entries
         * setCircleCoordinates adds.
         */
        float[] sa = new float[2 * MAX_THREADS + 2];
        float[] ca = new float[2 * MAX_THREADS + 2];

        /* helix arrow */
        boolean drawHelixArrow = true;
        boolean drawSheetArrow = true;
        boolean uniformCoil = true;
        /**
         * Selects the nucleic guide computation in the constructor; reinitialize tests the outer
         * batoms instead.
         */
        boolean nucleicAcid = false;
        /**
         * Absolute, inclusive bounds into the outer backbone arrays; segment-relative index k maps
         * to startIndex + k.
         */
        int startIndex;
        int endIndex;
        int ribbonAtomCount;
        /**
         * Set by convertDrawType for DRAWTYPE_TUBE; forces coil width and depth for every residue.
         */
        boolean tubeMode = false;
        boolean coilOnlyMode = false;


        public RibbonGeom() {
            this(false);
        }

        /**
         * Covers the whole chain, positions 0 to backboneAtomCount - 1 of the outer object.
         */
        public RibbonGeom(boolean nucleicAcid) {
            this(nucleicAcid, 0, backboneAtomCount - 1);
        }

        /**
         * Guide points are computed first, then the arrays are allocated, then the curve is built
         * from both, using the initial CIRCLE style and medium sample counts.
         */
        public RibbonGeom(boolean nucleicAcid, int startIndex, int endIndex) {
            this.nucleicAcid = nucleicAcid;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            ribbonAtomCount = this.endIndex - this.startIndex + 1;
            p = new int[ribbonAtomCount + 3];
            q = new int[ribbonAtomCount + 3];
            if (nucleicAcid) {
                computeNucleicAcidGuideCoordinates();
            } else {
                computeGuideCoordinates();
            }
            initArrays();
            computeRibbonSpaceCurve();
        }

        /**
         * Frees p, q and the curve handles and drops the arrays, so this geometry can no longer be
         * drawn or recomputed.
         */
        protected void onRemove() {
            for (int k = 0; k < p.length; k++) {
                GeomCalc.deleteVector(p[k]);
                GeomCalc.deleteVector(q[k]);
            }
            clearArrays();
            p = null;
            q = null;
            glv = null;
            gnv = null;
            gpv = null;
            bsv = null;
            ca4 = null;
            sa4 = null;
            sa = null;
            ca = null;
            return;
        }

        /**
         * Arrays are sized for the largest thread and sample counts, so quality and thread changes
         * reuse them.
         */
        private void initArrays() {
            glv = new int[ribbonAtomCount][2 * MAX_THREADS][MAX_SAMPLE + 1];
            gnv = new int[ribbonAtomCount][2 * MAX_THREADS][MAX_SAMPLE + 1];
            gpv = new int[ribbonAtomCount][MAX_THREADS][MAX_SAMPLE];
            bsv = new int[ribbonAtomCount][MAX_THREADS * 2];
            return;
        }

        /**
         * Frees every non-zero handle and zeroes it, so a second clear frees nothing; the bsv loop
         * relies on bsv rows having as many entries as glv has lines, 2 * MAX_THREADS.
         */
        private void clearArrays() {
            for (int i = 0; i < glv.length; i++) {
                for (int j = 0; j < glv[i].length; j++) {
                    for (int k = 0; k < glv[i][j].length; k++) {
                        if (glv[i][j][k] != 0) {
                            GeomCalc.deleteVector(glv[i][j][k]);
                            glv[i][j][k] = 0;
                        }
                        if (gnv[i][j][k] != 0) {
                            GeomCalc.deleteVector(gnv[i][j][k]);
                            gnv[i][j][k] = 0;
                        }
                    }
                    if (bsv[i][j] != 0) {
                        GeomCalc.deleteVector(bsv[i][j]);
                        bsv[i][j] = 0;
                    }
                }
                for (int j = 0; j < gpv[i].length; j++) {
                    for (int k = 0; k < gpv[i][j].length; k++) {
                        if (gpv[i][j][k] != 0) {
                            GeomCalc.deleteVector(gpv[i][j][k]);
                            gpv[i][j][k] = 0;
                        }
                    }
                }
            }

            return;
        }

        /**
         * NONE, WIRE and TRACE map to -1 and leave the curves as they are, though convertDrawType
         * has already reset tubeMode.
         */
        public void setDrawType(int drawType) {
            int style = convertDrawType(drawType);
            if (style != -1) {
                this.style = style;
                clearArrays();
                computeRibbonSpaceCurve();
            }
            return;
        }

        /**
         * Full thickness for segment-relative residue i; sheet and nucleic residues share sd, and
         * tube mode uses cd for all.
         */
        public float getThickness(int i) {
            if (tubeMode) {
                return cd;
            } else if (backboneAtomTypes[startIndex + i] == HELIX) {
                return hd;
            } else if (backboneAtomTypes[startIndex + i] == SHEET) {
                return sd;
            } else if (backboneAtomTypes[startIndex + i] == NUCLEIC) {
                return sd;
            } else {
                return cd;
            }
        }

        /**
         * sample number
         *
         * @param count index in ribbon
         * @return int
         */
        public int getSample(int count) {
            // count is segment-relative; the result is the spline sample count, so the residue
            // yields that many plus one points.
            if (backboneAtomTypes[startIndex + count] == HELIX) {
                return hs;
            } else if (backboneAtomTypes[startIndex + count] == SHEET) {
                return ss;
            } else if (backboneAtomTypes[startIndex + count] == NUCLEIC) {
                return ss;
            } else {
                return cs;
            }
        }

        /**
         * For each consecutive alpha-carbon pair, the peptide-plane normal nw is the cross product
         * of the chain direction t and the carbonyl direction v, and the side vector nv is the
         * cross product of nw and t. p and q sit at the pair's midpoint plus and minus nv scaled
         * by the later residue's width.
         */
        private void computeGuideCoordinates() {
            int count = 0;
            int width = 1;
            p[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            count++;
            p[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            count++;
            float sign;
            int nvp = GeomCalc.newVector();
            for (int i = startIndex; i < endIndex; i++) {
                int t = GeomCalc.sub(backboneAtoms[i + 1], backboneAtoms[i]);
                int v = GeomCalc.sub(backboneOxygens[i], backboneAtoms[i]);
                int nw = GeomCalc.cross(t, v);
                int nv = GeomCalc.cross(nw, t);
                GeomCalc.normalize(nw);
                GeomCalc.normalize(nv);
                int c = GeomCalc.half(backboneAtoms[i], backboneAtoms[i + 1]);
                // Helix midpoints are pushed helixShift along the unit plane normal.
                if (backboneAtomTypes[i] == HELIX) {
                    GeomCalc.scale(nw, helixShift);
                    GeomCalc.increase(c, nw);
                }
                // nvp holds the previous unscaled side vector; when the new one points the other
                // way the width sign toggles, keeping p on one side. Example: raw directions +, -,
                // + give signs 1, -1, 1, so every applied offset points the same way.
                if (i != startIndex) {
                    sign = GeomCalc.dot(nv, nvp);
                    if (sign < 0) {
                        width *= -1;
                    }
                }
                GeomCalc.setVector(nvp, nv);
                // getWidth takes an absolute index; i + 1 is the later residue of the pair.
                GeomCalc.scale(nv, width * getWidth(i + 1));
                p[count] = GeomCalc.add(c, nv);
                q[count] = GeomCalc.sub(c, nv);
                GeomCalc.deleteVector(t);
                GeomCalc.deleteVector(v);
                GeomCalc.deleteVector(nw);
                GeomCalc.deleteVector(nv);
                GeomCalc.deleteVector(c);
                count++;
            }
            GeomCalc.deleteVector(nvp);
            p[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            count++;
            p[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            return;
        }

        /**
         * Same p and q layout as the protein guides, but the side vector is the base-plane normal
         * vb[i], negated when it points against the cross product of t and the unit direction from
         * the midpoint to bh[i]; the width comes from getWidth as before.
         */
        private void computeNucleicAcidGuideCoordinates() {
            int count = 0;
            int width = 1;
            p[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            count++;
            p[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[startIndex]);
            count++;
            float sign;
            float dlp = 0;
            float dr;
            int nvp = GeomCalc.newVector();

            for (int i = startIndex; i < endIndex; i++) {
                int n = GeomCalc.newVector(vb[i]);
                int a = GeomCalc.newVector(backboneAtoms[i]);
                int c = GeomCalc.half(a, backboneAtoms[i + 1]);

                int t = GeomCalc.sub(backboneAtoms[i + 1], a);
                int dbh = GeomCalc.sub(bh[i], c);
                int bht = GeomCalc.sub(c, bh[i]);

                GeomCalc.normalize(n);
                GeomCalc.normalize(dbh);

                int b = GeomCalc.cross(t, dbh);
                GeomCalc.normalize(b);
                if (GeomCalc.dot(b, n) < 0.) {
                    GeomCalc.scale(n, -1.f);
                }
                dr = GeomCalc.dot(n, bht);
                int dc = GeomCalc.newVector(n);
                GeomCalc.scale(dc, 0.5f * (dr + dlp));
                GeomCalc.decrease(a, dc);
                GeomCalc.deleteVector(dc);

                // The same sign toggle as the protein path keeps the offsets on one side.
                if (i != startIndex) {
                    sign = GeomCalc.dot(n, nvp);
                    if (sign < 0.) {
                        width *= -1;
                    }
                }
                dlp = dr;
                GeomCalc.setVector(nvp, n);
                GeomCalc.scale(n, width * getWidth(i + 1));

                p[count] = GeomCalc.add(c, n);
                q[count] = GeomCalc.sub(c, n);
                GeomCalc.deleteVector(n);
                GeomCalc.deleteVector(a);
                GeomCalc.deleteVector(c);
                GeomCalc.deleteVector(t);
                GeomCalc.deleteVector(dbh);
                GeomCalc.deleteVector(bht);
                GeomCalc.deleteVector(b);

                count++;
            }
            GeomCalc.deleteVector(nvp);
            p[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            count++;
            p[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[count] = GeomCalc.newVector(backboneAtoms[endIndex]);
            return;
        }


        /**
         * LINE keeps nt spline threads and FLAT adds normals across them; SQUARE and CIRCLE use
         * three guide lines, sweep a frame along the middle one and replace the lines with a
         * 4-vertex or nt * 2-vertex cross-section. ncount and zcount carry the previous sample and
         * vertex counts so spline and circle tables reset only on change; -1 forces the first
         * setup.
         */
        private void computeRibbonSpaceCurve() {
            int ncount = -1;
            int zcount = -1;
            int count = 0;
            if (style == LINE) {
                for (count = 0; count < ribbonAtomCount; count++) {

                    setGuidePoints(nt, count);
                    ncount = setGuideLines(nt, count, ncount);
                }
            } else
            if (style == FLAT) {
                for (count = 0; count < ribbonAtomCount; count++) {

                    setGuidePoints(nt, count);
                    ncount = setGuideLines(nt, count, ncount);
                    setLineNormals(count, nt);
                }
            } else {
                for (count = 0; count < ribbonAtomCount; count++) {
                    int thread = 3;

                    setGuidePoints(thread, count);
                    ncount = setGuideLines(thread, count, ncount);
                    setSpaceCurve(count); // for both circle and square
                    setThickness(count); // for both circle and square
                    int zvt = (style == SQUARE) ? 4 : nt * 2;
                    // Must follow setSpaceCurve and setThickness, which fill the gnv slots it
                    // reads, and precede setLineNormals, which overwrites them.
                    zcount = setGeneratorCurve(count, zvt, zcount);
                    setLineNormals(count, zvt);
                }
            }

            return;
        }

        /**
         * guide points, 4 for each residue
         *
         * @param ncurves int
         * @param zcount  int
         */
        private void setGuidePoints(int ncurves, int zcount) {
            // Line index sits at fraction index / (ncurves - 1) of the way from p to q for each of
            // the four control points p[zcount] to p[zcount + 3]. Example: ncurves 3 gives
            // fractions 0, 0.5 and 1.
            float dp = 1.f / (ncurves - 1);
            for (int index = 0; index < ncurves; index++) {
                for (int ip = 0; ip < 4; ip++) {
                    gpv[zcount][index][ip] = GeomCalc.sub(q[zcount + ip], p[zcount + ip]);
                    GeomCalc.scale(gpv[zcount][index][ip], index * dp);
                    GeomCalc.increase(gpv[zcount][index][ip], p[zcount + ip]);
                }
            }
            return;
        }


        /**
         * Evaluates each line's spline for residue zcount into ns + 1 points, where ns is that
         * residue's sample count; the spline basis is set up again only when ns differs from the
         * previous residue's. Arrow residues are reshaped, and ns is returned for the next call.
         */
        private int setGuideLines(int ncurves, int zcount, int ncount) {
            int ns3 = getSample(zcount);
            if (ns3 != ncount) {
                RibbonBSpline.bsSetup(ns3);
            }
            for (int index = 0; index < ncurves; index++) {
                RibbonBSpline.bsLine(gpv[zcount][index], ns3, bsv[zcount]);
                for (int ip = 0; ip < ns3 + 1; ip++) {
                    // Ownership moves from bsv to glv; zeroing bsv keeps clearArrays from freeing
                    // the handle twice.
                    glv[zcount][index][ip] = bsv[zcount][ip];
                    bsv[zcount][ip] = 0;
                }
            }
            if (isArrow(zcount)) {
                setArrowLines(zcount, ncurves);
            }
            return ns3;
        }

        /**
         * generate square or circle
         *
         * @param zcount int
         */
        private void setSpaceCurve(int zcount) {
            int ns1 = getSample(zcount);
            for (int ip = 0; ip < ns1 + 1; ip++) {
                int ns2 = ip == ns1 ? ns1 : ip + 1;
                int ns3 = ip == 0 ? 0 : ip - 1;
                int normalInPlane;
                if (ip == 0 && zcount > 0) {
                    int ns4 = getSample(zcount - 1);
                    normalInPlane = GeomCalc.sub(glv[zcount - 1][1][ns4],
                            glv[zcount - 1][1][ns4 - 1]);
                } else {
                    normalInPlane = GeomCalc.sub(glv[zcount][1][ns2], glv[zcount][1][ns3]);
                }
                int width = GeomCalc.sub(glv[zcount][2][ip], glv[zcount][0][ip]);
                float widthLength = (float) Math.sqrt(GeomCalc.dot(width, width));
                int vectorInPlane = GeomCalc.cross(normalInPlane, width);
                GeomCalc.normalize(normalInPlane);
                GeomCalc.normalize(vectorInPlane);
                GeomCalc.normalize(width);
                GeomCalc.deleteVector(gnv[zcount][0][ip]);
                gnv[zcount][0][ip] = GeomCalc.newVector(glv[zcount][1][ip]);
                GeomCalc.deleteVector(gnv[zcount][1][ip]);
                gnv[zcount][1][ip] = normalInPlane;
                GeomCalc.deleteVector(gnv[zcount][2][ip]);
                gnv[zcount][2][ip] = vectorInPlane;
                GeomCalc.deleteVector(gnv[zcount][3][ip]);
                gnv[zcount][3][ip] = width;
                GeomCalc.deleteVector(gnv[zcount][4][ip]);

                // Slot 4's x is the cross-section width: coilWidth in tube mode and for uniform
                // coil, sheetWidth for nucleic residues, and otherwise the measured ribbon width,
                // which follows the arrow taper.
                if (tubeMode) {
                    gnv[zcount][4][ip] = GeomCalc.newVector(coilWidth, 0, 0);
                } else if (!uniformCoil ||
                        backboneAtomTypes[startIndex + zcount] == HELIX ||
                        backboneAtomTypes[startIndex + zcount] == SHEET ||
                        backboneAtomTypes[startIndex + zcount] == NUCLEIC
                        ) {

                    if (backboneAtomTypes[startIndex + zcount] == NUCLEIC) {
                        gnv[zcount][4][ip] = GeomCalc.newVector(sheetWidth, 0, 0);

                    } else {
                        gnv[zcount][4][ip] = GeomCalc.newVector(widthLength, 0, 0);
                    }
                } else {
                    gnv[zcount][4][ip] = GeomCalc.newVector(coilWidth, 0, 0);
                }
            }
            return;
        }

        /**
         * Slot 4's y is thickness: the first sample takes the previous residue's, the second the
         * average, the rest the current one. Example: coil 0.3 into sheet 0.4 with three samples
         * gives 0.3, 0.35, 0.4, 0.4.
         */
        private void setThickness(int zcount) {
            int ns = getSample(zcount);
            float thickness1 = getThickness(zcount);
            float thickness2 = (zcount == 0) ? thickness1 : getThickness(zcount - 1);
            GeomCalc.setVectorY(gnv[zcount][4][0], thickness2);
            GeomCalc.setVectorY(gnv[zcount][4][1], 0.5f * (thickness2 + thickness1));
            for (int j = 2; j < ns + 1; j++) {
                GeomCalc.setVectorY(gnv[zcount][4][j], thickness1);
            }
            return;
        }


        private int setGeneratorCurve(int zcount, int zvt, int zcount2) {
            float[] c = null;
            float[] s = null;
            int zns = getSample(zcount);
            if (style == CIRCLE) {
                if (zvt != zcount2) {
                    setCircleCoordinates(zvt);
                }
                c = ca;
                s = sa;
            } else
            if (style == SQUARE) {
                c = ca4;
                s = sa4;
            }
            for (int j = 0; j < zns + 1; j++) {
                calculateGeneratorCurve(gnv[zcount][0][j],
                        gnv[zcount][3][j],
                        gnv[zcount][2][j],
                        0.5f * GeomCalc.getX(gnv[zcount][4][j]),
                        0.5f * GeomCalc.getY(gnv[zcount][4][j]),
                        zvt, c, s,
                        bsv[zcount]);
                for (int l = 0; l < zvt; l++) {
                    // Deleting first frees the guide-line handle this slot held.
                    GeomCalc.deleteVector(glv[zcount][l][j]);
                    glv[zcount][l][j] = bsv[zcount][l];
                    bsv[zcount][l] = 0;
                }
            }
            //to overlap for joint
            if (zcount > 0 && toFit(zcount)) {
                for (int i = 0; i < zvt; i++) {
                    int zns2 = getSample(zcount - 1); //previous zns
                    GeomCalc.setVector(glv[zcount][i][0], glv[zcount - 1][i][zns2]);
                }
            }
            return zvt;
        }

        /**
         * to check if the 2 sample ribbon part should overlap
         *
         * @param zcount int
         * @return boolean
         */
        private boolean toFit(int zcount) {
            // No seam is shared at an arrow residue or after an arrow into structure; it is shared
            // for equal types, for two unstructured types and for two structured types; coil next
            // to structure shares only when coils are not uniform.
            boolean current = false;
            boolean previous = false;
            if (isArrow(zcount)) {
                return false;
            }
            if (backboneAtomTypes[startIndex + zcount] ==
                    backboneAtomTypes[startIndex + zcount - 1]) {
                return true;
            }

            current = (backboneAtomTypes[startIndex + zcount] == SHEET ||
                    backboneAtomTypes[startIndex + zcount] == HELIX ||
                    backboneAtomTypes[startIndex + zcount] == NUCLEIC);
            previous = (backboneAtomTypes[startIndex + zcount - 1] == SHEET ||
                    backboneAtomTypes[startIndex + zcount - 1] == HELIX ||
                    backboneAtomTypes[startIndex + zcount - 1] == NUCLEIC);
            if (!(current || previous)) {
                return true;
            } else if (current && isArrow(zcount - 1)) {
                return false;
            } else
            if (current && previous) {
                return true;
            }
            return !uniformCoil;
        }

        /**
         * Point k is gp + s[k] * dlen * dirv + c[k] * dwid * dinv, written as new handles into gl.
         * Example: a 4-point circle starts at gp + dwid * dinv and continues to gp - dlen * dirv.
         */
        private void calculateGeneratorCurve(int gp,
                                             int dirv,
                                             int dinv,
                                             float dlen,
                                             float dwid,
                                             int nr,
                                             float[] c,
                                             float[] s,
                                             int[] gl) {
            int ddirv = GeomCalc.newVector(dirv);
            GeomCalc.scale(ddirv, dlen);
            int dinv2 = GeomCalc.newVector(dinv);
            GeomCalc.scale(dinv2, dwid);

            for (int k = 0; k < nr; k++) {
                gl[k] = GeomCalc.newVector(GeomCalc.getX(gp) +
                        s[k] * GeomCalc.getX(ddirv) + c[k] * GeomCalc.getX(dinv2),
                        GeomCalc.getY(gp) +
                        s[k] * GeomCalc.getY(ddirv) + c[k] * GeomCalc.getY(dinv2),
                        GeomCalc.getZ(gp) +
                        s[k] * GeomCalc.getZ(ddirv) + c[k] * GeomCalc.getZ(dinv2));
            }

            GeomCalc.deleteVector(ddirv);
            GeomCalc.deleteVector(dinv2);
            return;
        }

        /*
         * calculate normals
         */
        private void setLineNormals(int zcount, int zvt) {
            // The normal at vertex i, sample j is the cross product of the difference across the
            // section and the difference along the curve. Open sections clamp neighbors at the
            // ends, SQUARE wraps them. Example: with zvt 4, vertex 0 uses vertices 1 and 3 for a
            // square and 1 and 0 otherwise.
            int ns = getSample(zcount);

            for (int i = 0; i < zvt; i++) {
                int i1 = (i < zvt - 1) ? i + 1 : zvt - 1;
                int i2 = (i == 0) ? 0 : i - 1;

                if (style == SQUARE) {
                    i1 = (i + 1) % zvt;
                    i2 = (zvt + i - 1) % zvt;
                }

                for (int j = 0; j < ns + 1; j++) {
                    int j1 = (j < ns) ? j + 1 : ns;
                    int j2 = (j == 0) ? 0 : j - 1;

                    int ndd1 = GeomCalc.sub(glv[zcount][i1][j], glv[zcount][i2][j]);
                    int ndd2 = GeomCalc.sub(glv[zcount][i][j1], glv[zcount][i][j2]);

                    int normal = GeomCalc.cross(ndd1, ndd2);
                    GeomCalc.normalize(normal);
                    if (gnv[zcount][i][j] != 0) {
                        GeomCalc.deleteVector(gnv[zcount][i][j]);
                    }
                    gnv[zcount][i][j] = normal;

                    GeomCalc.deleteVector(ndd1);
                    GeomCalc.deleteVector(ndd2);
                }
            }

            // to smoothen side of two adjoinig zvt elements
            if (zcount > 1) {
                // Overwrites the previous residue's last-sample normals with this residue's first
                // ones.
                for (int j = 0; j < zvt; j++) {
                    int ns2 = getSample(zcount - 1); //previous zns
                    GeomCalc.setVector(gnv[zcount - 1][j][ns2], gnv[zcount][j][0]);
                }
            }

            return;
        }

        private void setArrowLines(int zcount, int nt) {
            float wt = hatw;
            float wb = (backboneAtomTypes[startIndex + zcount] == HELIX) ?
                    habw : sabw;
            int ns = getSample(zcount);
            float dwt = (wb - wt) / ns;

            for (int j = 0; j < ns + 1; j++) {
                int nd = GeomCalc.sub(glv[zcount][nt - 1][j], glv[zcount][0][j]);
                int nc = GeomCalc.half(glv[zcount][nt - 1][j], glv[zcount][0][j]);
                float l = (float) Math.sqrt(GeomCalc.dot(nd, nd));
                GeomCalc.scale(nd, .5f * (wb / l));
                GeomCalc.setVector(glv[zcount][0][j], nc);
                GeomCalc.decrease(glv[zcount][0][j], nd);
                GeomCalc.setVector(glv[zcount][nt - 1][j], nc);
                GeomCalc.increase(glv[zcount][nt - 1][j], nd);
                wb -= dwt;
                GeomCalc.deleteVector(nc);
                GeomCalc.deleteVector(nd);
            }

            if (nt <= 3) {
                return;
            }
            float dpf = 1.f / (nt - 1);
            for (int k = 1; k < nt - 1; k++) {
                for (int l = 0; l < (ns + 1); l++) {
                    int nd = GeomCalc.sub(glv[zcount][nt - 1][l], glv[zcount][0][l]);
                    GeomCalc.scale(nd, k * dpf);
                    GeomCalc.setVector(glv[zcount][k][l], glv[zcount][0][l]);
                    GeomCalc.increase(glv[zcount][k][l], nd);
                    GeomCalc.deleteVector(nd);
                }
            }
            return;
        }

        /**
         * Maps an outer draw type to a style, or -1 for NONE, WIRE and TRACE; tubeMode is updated
         * on every call, those included.
         */
        private int convertDrawType(int drawType) {
            int result = -1;
            tubeMode = (drawType == DRAWTYPE_TUBE);
            switch (drawType) {
                case DRAWTYPE_RIBBON_LINES:
                    result = LINE;
                    break;
                case DRAWTYPE_RIBBON_FLAT:
                    result = FLAT;
                    break;
                case DRAWTYPE_CARTOON_SQUARE:
                    result = SQUARE;
                    break;
                case DRAWTYPE_CARTOON:
                case DRAWTYPE_TUBE:
                case DRAWTYPE_PIPE_AND_PLANK:
                    result = CIRCLE;
                    break;
                default:
            }
            return result;
        }

        /**
         * Takes an absolute backbone index, unlike getSample and getThickness.
         */
        private float getWidth(int zcount) {
            if (tubeMode) {
                return coilWidth;
            }
            switch (backboneAtomTypes[zcount]) {
                case HELIX:
                    return helixWidth;
                case SHEET:
                    return sheetWidth;
                case NUCLEIC:
                    return sheetWidth;
                default:
                    return coilWidth;
            }
        }

        /**
         * True at the last residue of a sheet or helix run inside this segment when that arrow
         * kind is on, whether the run ends at endIndex or before a residue of another type.
         */
        private boolean isArrow(int zcount) {
            int absoluteIndex = startIndex + zcount; //absolute index
            if (backboneAtomTypes[absoluteIndex] == SHEET) {
                if (!drawSheetArrow) {
                    return false;
                } else if (absoluteIndex == endIndex) {
                    return true;
                } else if (absoluteIndex < endIndex &&
                        backboneAtomTypes[absoluteIndex + 1] !=
                        SHEET
                        ) {
                    return true;
                }
            } else if (backboneAtomTypes[absoluteIndex] == HELIX) {
                if (!drawHelixArrow) {
                    return false;
                } else if (absoluteIndex == endIndex) {
                    return true;
                } else if (absoluteIndex < endIndex &&
                        backboneAtomTypes[absoluteIndex + 1] !=
                        HELIX
                        ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Fills npoints angles stepping by -360 / npoints degrees from 0, then repeats entries 0
         * and 1 at npoints and npoints + 1. Example: 12 points step by -30 degrees.
         */
        private void setCircleCoordinates(int npoints) {
            int i;

            float inc = (float) (-2 * Math.PI / npoints);
            // cyclic vars
            for (i = 0; i < npoints; i++) {
                sa[i] = (float) Math.sin(inc * i);
                ca[i] = (float) Math.cos(inc * i);
            }
            sa[npoints] = sa[0];
            ca[npoints] = ca[0];
            sa[npoints + 1] = sa[1];
            ca[npoints + 1] = ca[1];
            return;
        }


        /**
         * Quality 1 lowers only the helix samples, to 3; sheet and coil stay at medium. Other
         * values keep the current counts but still rebuild.
         */
        private void setQuality(int quality) {
            clearArrays();
            switch (quality) {

                case 1:
                    hs = DEFAULT_L_HELIX_SAMPLE;
                    ss = DEFAULT_M_SHEET_SAMPLE;
                    cs = DEFAULT_M_COIL_SAMPLE;
                    break;
                case 2:
                    hs = DEFAULT_M_HELIX_SAMPLE;
                    ss = DEFAULT_M_SHEET_SAMPLE;
                    cs = DEFAULT_M_COIL_SAMPLE;
                    break;
                case 3:
                    hs = DEFAULT_H_HELIX_SAMPLE;
                    ss = DEFAULT_H_SHEET_SAMPLE;
                    cs = DEFAULT_H_COIL_SAMPLE;
                    break;
            }
            ns = hs;
            computeRibbonSpaceCurve();
            return;
        }

        /**
         * Widths and the helix shift change p and q, so they recompute guide coordinates; the
         * remaining setters only rebuild the curves.
         */
        void setHelixWidth(float helixWidth) {
            if (this.helixWidth == helixWidth) {
                return;
            }
            this.helixWidth = helixWidth;
            reinitialize(true);
            return;
        }

        void setHelixDepth(float depth) {
            if (this.hd == depth) {
                return;
            }
            this.hd = depth;
            reinitialize(false);
            return;
        }

        void setHelixShift(float shift) {
            if (this.helixShift == shift) {
                return;
            }
            this.helixShift = shift;
            reinitialize(true);
            return;
        }

        void setHelixArrow(boolean draw) {
            if (this.drawHelixArrow == draw) {
                return;
            }
            this.drawHelixArrow = draw;
            reinitialize(false);
            return;
        }

        void setHelixArrowWidth(float wouBWidth) {
            if (this.habw == wouBWidth) {
                return;
            }
            this.habw = wouBWidth;
            reinitialize(false);
            return;
        }

        void setSheetWidth(float sheetWidth) {
            if (this.sheetWidth == sheetWidth) {
                return;
            }
            this.sheetWidth = sheetWidth;
            reinitialize(true);
            return;
        }

        void setSheetDepth(float depth) {
            if (this.sd == depth) {
                return;
            }
            this.sd = depth;
            reinitialize(false);
            return;
        }

        void setSheetArrow(boolean draw) {
            if (this.drawSheetArrow == draw) {
                return;
            }
            this.drawSheetArrow = draw;
            reinitialize(false);
            return;
        }

        void setSheetArrowWidth(float sabw) {
            if (this.sabw == sabw) {
                return;
            }
            this.sabw = sabw;
            reinitialize(false);
            return;
        }

        void setCoilWidth(float coilWidth) {
            if (this.coilWidth == coilWidth) {
                return;
            }
            this.coilWidth = coilWidth;
            reinitialize(true);
            return;
        }

        void setCoilDepth(float depth) {
            if (this.cd == depth) {
                return;
            }
            this.cd = depth;
            reinitialize(false);
            return;
        }

        void setCoilUniform(boolean uniform) {
            if (this.uniformCoil == uniform) {
                return;
            }
            this.uniformCoil = uniform;
            reinitialize(false);
            return;
        }

        void setThreads(int nthreads) {
            if (this.nt == nthreads) {
                return;
            }
            this.nt = nthreads;
            reinitialize(false);
        }

        /**
         * Frees the curve handles, and p and q when asked, before recomputing; the guide path is
         * chosen by the outer batoms, which only the nucleic-acid constructor sets.
         */
        private void reinitialize(boolean computeGuideCoordinates) {
            clearArrays();
            if (computeGuideCoordinates) {
                for (int k = 0; k < p.length; k++) {
                    GeomCalc.deleteVector(p[k]);
                    GeomCalc.deleteVector(q[k]);
                }
                if (batoms != null) {
                    computeNucleicAcidGuideCoordinates();
                } else {
                    computeGuideCoordinates();
                }
            }
            computeRibbonSpaceCurve();
        }
    }
}
