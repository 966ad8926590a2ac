package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class MacroMoleculeComponent extends GraphicComponent {

    protected static final int
            COMPONENT_TYPE_ATOM = 2,
            COMPONENT_TYPE_BOND = 3,
            COMPONENT_TYPE_MOLECULE = 4,
            COMPONENT_TYPE_RESIDUE = 5;

    protected boolean initialised = false;

    private MacroMolecule macroMolecule = null;

    private ArrayList<MoleculeVisualizer> components = null;

    /**
     * Draw mode for protein visualization
     * a residue Color and DrawType can be set based on its position in the biopolymer
     */
    public final static int RAINBOW_MODE = 11;

    /**
     * Draw mode for protein visualization
     * A residue Color and DrawType can be set based on the average conformance (B-factor value),
     * prediction of gyration.
     */
    public final static int B_FACTOR_MODE = 12;

    /**
     * Default rainbow colors
     */
    private static byte[][] rainbow = {
            Colors.blue, Colors.cyan, Colors.green,
            Colors.yellow, Colors.red,};

    Palette rainbowPalette = new Palette(0, 1);
    Palette bfactorPalette = new Palette(0, 1);

    ProgressBarInterface progressBar = null;


    /**
     * Creates a new MacroMoleculeComponent
     */
    protected MacroMoleculeComponent() {
    }


    /**
     * Creates a new MacroMoleculeComponent
     *
     * @param m MacroMolecule
     */
    public MacroMoleculeComponent(MacroMolecule m) {
        // The order matters here: the components must exist before the bounding box, which is
        // computed from them, and getName is read from the macromolecule, which must not be null.
        macroMolecule = m;
        initComponents();
        setBoundingBox();

        // An empty or null name falls back to "Unknown".
        String name = macroMolecule.getName();
        if (name == null || name.length() == 0)
            name = "Unknown";
        setName(name);
    }


    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();

        for (int i = 0; i < components.size(); i++)
            components.get(i).onRemove();
    }


    public void setProgressBar(ProgressBarInterface pb) {
        progressBar = pb;
    }


    /**
     * @return the macroMolecule's skeleton
     */
    public Molecule getMolecule() {
        Molecule m = new Molecule();
        macroMolecule.toMolecule(m);
        return m;
    }


    /**
     * @return the macroMolecule
     */
    public MacroMolecule getMacroMolecule() {
        return macroMolecule;
    }


    public void draw() {
        if (gl == null || macroMolecule == null)
            return;

        // Initialisation is delayed until the first draw, when a GL context exists. Until it
        // succeeds, components still get draw() calls every frame.
        if (initialised == false)
            initialised = initDraw();

        for (int i = 0; i < components.size(); i++)
            components.get(i).draw();
    }


    public boolean has2DPart() {
        return false;
    }


    public void draw2DPart() {
    }


    public boolean hasTransparentPart() {
        return true;
    }


    public void drawTransparentPart() {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);
            if (mc.hasTransparentPart())
                mc.drawTransparentPart();
        }
    }


    /**
     * One visualizer is built per supported macromolecule component. The list index becomes each
     * visualizer's identity in picking, UOIDs and ComponentElements, so the order must stay stable
     * after construction.
     */
    private void initComponents() {
        components = new ArrayList<MoleculeVisualizer>();

        int chainNumber = 0;
        int rainbowLast = 0;
        // These extremes start inverted, with min at 100 and max at 0, so the first B-factor read
        // replaces them. If no polymer atoms exist, the palette range stays 100..0. If every
        // B-factor is above 100 or below 0, one bound keeps its start value.
        float bfactorMin = 100;
        float bfactorMax = 0;

        MacroMolecule.ComponentIterator ci = macroMolecule.getIterator();
        while (ci.hasNext()) {
            MacroMolecule.Component mc = ci.next();

            //Polymer
            if (mc instanceof MacroMolecule.Polymer) {
                // Calculate B-factor extremes
                MoleculeIterators.AtomPropertyInterface npi =
                        mc.getAtomProperty();

                MoleculeIterators.AtomIteratorInterface cai =
                        mc.getAtomIterator(true);

                cai.reset();
                while (cai.hasNext()) {
                    float bfactor = npi.getBFactor(cai.current());

                    if (bfactorMax < bfactor)
                        bfactorMax = bfactor;

                    if (bfactorMin > bfactor)
                        bfactorMin = bfactor;

                    cai.next();
                }

                PolymerVisualizer cmc = new PolymerVisualizer((MacroMolecule.Polymer) mc, this);

                // Chain numbers count polymers only, in iterator order, starting at 0.
                cmc.setChainNumber(chainNumber++);
                cmc.setBFactorPalette(bfactorPalette);

                // Only proteins with at least two C-alpha atoms take part in the rainbow. Each one
                // gets the running offset, so the colours run on across chains. For example, with
                // chains of 120 and 80 C-alphas, the second chain starts at 120 and the palette
                // max becomes 200.
                if (mc instanceof MacroMolecule.Protein)
                    if (((MacroMolecule.Protein) mc).getCAlphaAtomIterator().getCount() > 1) {
                        cmc.setRainbowPalette(rainbowLast, rainbowPalette);
                        rainbowLast += ((MacroMolecule.Protein) mc).
                                getCAlphaAtomIterator().getCount();
                    }

                components.add(cmc);
            }

            // hetero components: ligands, water, ions
            else if (mc instanceof MacroMolecule.HeteroComponent) {
                MacroMolecule.HeteroComponent hc = (MacroMolecule.HeteroComponent) mc;

                if (hc.isLigand()) {
                    MoleculeComponent mmc = new MoleculeComponent(hc, this);
                    components.add(mmc);
                } else if (hc instanceof MacroMolecule.Water) {
                    WaterVisualizer wmc =
                            new WaterVisualizer(hc, this);
                    components.add(wmc);
                } else if (hc.isIon()) {
                    IonVisualizer imc = new IonVisualizer(hc, this);
                    components.add(imc);
                }
            }
        }

        // copy properties
        Enumeration enu = drawProperties.propertyNames();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            setVisualizerProperty(key, drawProperties.getProperty(key));
        }


        // reset palettes
        rainbowPalette.clear();
        rainbowPalette.putColors(rainbow);
        rainbowPalette.setMax(rainbowLast);

        bfactorPalette.clear();
        bfactorPalette.putColors(new byte[][]{
                Colors.blue,
                Colors.cyan,
                Colors.green,
                Colors.yellow});
        bfactorPalette.setMin(bfactorMin);
        bfactorPalette.setMax(bfactorMax);
    }


    /**
     * @return the rainbowPalette
     */
    public Palette getRainbowPalette() {
        return rainbowPalette;
    }


    /**
     * @return the bfactorPalette
     */
    public Palette getBFactorPalette() {
        return bfactorPalette;
    }


    /**
     * Gets the MoleculeComponentIterator attribute of the
     * MacroMoleculeComponent object
     *
     * @return the MoleculeComponentIterator value
     */
    public Iterator<MoleculeVisualizer> getComponentIterator() {
        return components.iterator();
    }


    /**
     * @return the Components
     */
    public ArrayList<MoleculeVisualizer> getComponents() {
        return components;
    }


    /**
     * @return the ith component
     */
    public MoleculeVisualizer getComponent(int i) {
        return components.get(i);
    }


    /**
     * Sets the GL attribute of the MacroMoleculeComponent
     * object
     *
     * @param gl  The new GL value
     * @param glu The new GLU value
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;

        for (int i = 0; i < components.size(); i++)
            components.get(i).setGL(gl, glu);
    }


    /**
     * The box is rebuilt from the visible, unfaded atoms of visualizers that expose atoms, and
     * padded by 2 units on every side. With nothing visible, the padding is applied to whatever
     * clear() leaves.
     */
    void setBoundingBox() {
        float g = 2;

        boundingBox.clear();

        for (int i = 0; i < components.size(); i++)
            if (components.get(i).isVisible() &&
                    components.get(i) instanceof MoleculeIterators.MoleculeInterface)
                setBoundingBox(components.get(i),
                        (MoleculeIterators.MoleculeInterface) components.get(i));

        boundingBox.setMin(
                boundingBox.minx() - g,
                boundingBox.miny() - g,
                boundingBox.minz() - g);

        boundingBox.setMax(
                boundingBox.maxx() + g,
                boundingBox.maxy() + g,
                boundingBox.maxz() + g);

        boundingBox.ready();
    }


    /**
     * Extends the bounding box with the visible, not faded atoms of the visualizer.
     */
    private void setBoundingBox(MoleculeVisualizer mc, MoleculeIterators.MoleculeInterface mi) {
        MoleculeIterators.AtomIteratorInterface cai =
                mi.getAtomIterator(true);

        cai.reset();
        while (cai.hasNext()) {
            // Hidden and faded atoms are left out, so the camera frames only what is emphasised.
            if (mc.isAtomVisible(cai.current()) &&
                    !mc.isAtomFaded(cai.current()))
                boundingBox.setWithCondition(
                        cai.getX(),
                        cai.getY(),
                        cai.getZ());
            cai.next();
        }
    }


    /**
     * @return true if successful
     */
    private boolean initDraw() {
        try {
            // initialize draw with progress bar (if any)
            if (progressBar != null) {
                progressBar.setMessage("Initialize Component Rendering...");
                progressBar.setProgress(0);
                progressBar.start();
            }

            // With no components this division gives Infinity, but the loop body never runs.
            // Progress is reported before counting the current step, so the last report is
            // (n-1)/n. For example, 4 components report 0, 25, 50 and 75.
            float cycle = 100.0f / components.size();
            int next = 0;

            for (int i = 0; i < components.size(); i++) {
                components.get(i).initDraw();

                // and update progress bar
                if (progressBar != null)
                    progressBar.setProgress((int) (next * cycle));

                next++;
            }
            if (progressBar != null)
                progressBar.stop();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            if (progressBar != null)
                progressBar.stop();
            return false;
        }
    }


    //////////////////////////////
    //                          //
    //      Select pick         //
    //                          //
    // UsableObject Interface   //
    //                          //
    //////////////////////////////



    /**
     * @param mode GL_SELECT or GL_FEEDBACK
     */
    protected void drawSelection(int mode) {
        drawAtomSelection(mode);
    }


    /**
     * @param mode GL_SELECT or GL_FEEDBACK
     */
    private void drawAtomSelection(int mode) {
        // Lighting and culling are turned off so that every atom is rasterised with a flat colour
        // for picking, whatever its facing. Both are turned back on afterwards, which assumes they
        // were enabled before.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_CULL_FACE);

        gl.glColor3d(1, 1, 1);

        // draw selected atoms
        for (int j = 0; j < components.size(); j++) {
            MoleculeVisualizer mc = components.get(j);

            if (mc.isVisible()) {
                // The visualizer index is pushed only in GL_SELECT mode, because feedback mode has
                // no name stack to record it. touchObject relies on this index being the first
                // name of each hit.
                if (mode == GL.GL_SELECT) // don't change on feedback
                    gl.glPushName(j);

                mc.drawAtomSelection(mode);

                if (mode == GL.GL_SELECT) // don't change on feedback
                    gl.glPopName();
            }

        }
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glEnable(GL.GL_LIGHTING);
    }


    /**
     * gets the coordinates for the resulting component element
     *
     * @param ce        component element
     * @param positions position
     */
    public void getCoordinates(ComponentElement ce, float[] positions) {
        // Element type 1 means the whole macromolecule, as created by the active branch of
        // getComponentElement, and its position is the box centre. For other types, the component
        // part id must be a valid index.
        if (ce.getElementType() == ComponentElement.TYPE_COMPONENT && boundingBox != null) {
            float[] bc = boundingBox.getBoundingCenter();
            positions[0] = bc[0];
            positions[1] = bc[1];
            positions[2] = bc[2];
            return;
        }

        MoleculeVisualizer mc = components.get(ce.getComponentPartId());

        if (ce.getElementType() == COMPONENT_TYPE_MOLECULE) {
            float[] bc = mc.getBoundingBox().getBoundingCenter();
            positions[0] = bc[0];
            positions[1] = bc[1];
            positions[2] = bc[2];
            return;
        }

        // For any other element type, or a visualizer without atoms, positions is left unchanged.
        if (ce.getElementType() == COMPONENT_TYPE_ATOM &&
                mc instanceof MoleculeIterators.MoleculeInterface) {
            positions[0] =
                    ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getX(
                            ce.getElementIndex());
            positions[1] =
                    ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getY(
                            ce.getElementIndex());
            positions[2] =
                    ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getZ(
                            ce.getElementIndex());
        }
    }


    /**
     * gets the current component element
     */
    public ComponentElement getComponentElement() {
        // When inactive, the first selected visualizer is picked. If none is selected, the
        // previous pickedItem is returned unchanged.
        if (active == false) {
            for (int i = 0; i < components.size(); i++)
                if (components.get(i).isSelected()) {
                    pickedItem = new ComponentElement(this, i,
                            COMPONENT_TYPE_MOLECULE, 0);
                    break;
                }
        }

        // if set active
        else
            pickedItem = new ComponentElement(this, ComponentElement.TYPE_COMPONENT, 0);

        return pickedItem;
    }

    public ComponentElement getComponentElement(MoleculeVisualizer mol) {
        for (int i = 0; i < components.size(); i++)
            if (components.get(i) == mol)
                return new ComponentElement(this, i, COMPONENT_TYPE_MOLECULE, 0);

        return null;
    }

    public UOID getUsableObjectId(MoleculeVisualizer mol) {
        for (int i = 0; i < components.size(); i++)
            if (components.get(i) == mol)
                return new UOID(uoid.getCellIndex(), uoid.getComponentIndex(), i);

        return null;
    }

    /**
     * gets the real UsableObject from id
     *
     * @param uoid UsableObject's id
     */
    public UsableObject getUsableObject(UOID uoid) {
        // A part index of -1 refers to the macromolecule itself. Any other index must be a valid
        // position in components, and that visualizer must also implement UsableObject, or the
        // cast fails.
        if (uoid.getComponentPartIndex() == -1)
            return this;
        else
            return (UsableObject) components.get(uoid.getComponentPartIndex());
    }


    /**
     * Gets the description attribute of the MacroMoleculeComponent
     * object
     *
     * @param ce Component element's id
     * @return the description value
     */
    public String getDescription(ComponentElement ce) {
        // Element type 1 is the whole macromolecule, so it is described by its own name.
        if (ce.getElementType() == ComponentElement.TYPE_COMPONENT)
            return name;
        else {
            MoleculeVisualizer mc = components.get(ce.getComponentPartId());
            return mc.getDescription(ce);
        }
    }


    /**
     * Gets the labelInformation attribute of the MacroMoleculeComponent
     * object
     *
     * @param item label information type
     * @return The labelInformation value
     */
    public ComponentElement[] getLabelInformation(String item) {

        ArrayList list = new ArrayList();

        for (int i = 0; i < components.size(); i++) {
            list.addAll(Arrays.asList(components.get(i).getLabelInformation(item)));
        }

        // The labels from all visualizers are merged in list order.
        return (ComponentElement[]) list.toArray(new ComponentElement[0]);
    }


    /**
     * Is there any visible part
     *
     * @return true or false
     */
    public boolean isVisible() {
        for (int i = 0; i < components.size(); i++)
            if (components.get(i).isVisible())
                return true;
        return false;
    }


    /**
     * checks whether the current component element is visible
     *
     * @param ce Component element's id
     */
    public boolean isVisible(ComponentElement ce) {
        // A component part's visibility comes from its visualizer. Otherwise the inherited flag is
        // used, which can differ from isVisible().
        if (ce.isComponentPart())
            return getComponent(ce.getComponentPartId()).isVisible();
        return visible;
    }


    /**
     * Sets the visible attribute of the MacroMoleculeComponent
     * object
     *
     * @param v The new visible value
     */
    public void setVisible(boolean v) {
        // Each change to visibility or fading below ends by rebuilding the bounding box, because
        // the box counts only visible, unfaded atoms.
        super.setVisible(v);
        for (int i = 0; i < components.size(); i++)
            components.get(i).setVisible(v);
        setBoundingBox();
    }


    public void showFaded() {
        for (int i = 0; i < components.size(); i++)
            components.get(i).showFaded();
        setBoundingBox();
    }


    public void hideSelected() {
        for (int i = 0; i < components.size(); i++)
            components.get(i).hideSelected();
        setBoundingBox();
    }


    public void hideUnselected() {
        for (int i = 0; i < components.size(); i++)
            components.get(i).hideUnselected();

        setBoundingBox();
    }


    public void fadeSelected() {
        for (int i = 0; i < components.size(); i++)
            components.get(i).fadeSelected();
        setBoundingBox();
    }


    public void fadeUnselected() {
        for (int i = 0; i < components.size(); i++)
            components.get(i).fadeUnselected();
        setBoundingBox();
    }


    public void exclusiveSelection() {
        if (pickedItem == null)
            return;

        // This clears everything and then reselects only the picked atom. A non-atom pick simply
        // clears the selection. The pick is used up in every case.
        unSelect();

        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            MoleculeVisualizer mc = components.get(pickedItem.getComponentPartId());
            if (mc instanceof MoleculeIterators.MoleculeInterface)
                mc.selectAtom(pickedItem.getElementIndex());
        }

        pickedItem = null;
    }


    public void extendSelection() {
        if (pickedItem == null)
            return;

        // if component is selected already, do nothing
        if (isSelected(pickedItem))
            return;

        // otherwise select it
        else {
            if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
                MoleculeVisualizer mc = components.get(pickedItem.getComponentPartId());
                if (mc instanceof MoleculeIterators.MoleculeInterface)
                    mc.selectAtom(pickedItem.getElementIndex());
            }
        }

        pickedItem = null;
    }


    public void invertSelection() {
        // This flips the selection of the picked atom only, and then uses up the pick.
        if (pickedItem == null)
            return;

        if (pickedItem.getElementType() == COMPONENT_TYPE_ATOM) {
            MoleculeVisualizer mc = components.get(pickedItem.getComponentPartId());
            if (mc instanceof MoleculeIterators.MoleculeInterface) {
                int atomIndex = pickedItem.getElementIndex();
                if (mc.isSelectedAtom(atomIndex))
                    mc.unSelectAtom(atomIndex);
                else
                    mc.selectAtom(atomIndex);
            }
        }

        pickedItem = null;
    }


    public void select() {
        super.select();
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);
            if (mc instanceof MoleculeIterators.MoleculeInterface)
                mc.select();
        }
    }


    public void unSelect() {
        super.unSelect();
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);

            if (mc instanceof MoleculeIterators.MoleculeInterface)
                mc.unSelect();
        }
    }


    public void selectComponentElementsInside(BoundingBox bbox) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);
            if (mc instanceof MoleculeIterators.MoleculeInterface)
                mc.selectComponentElementsInside(bbox);
        }
    }


    public boolean hasSelectedElements() {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);
            if (mc instanceof MoleculeIterators.MoleculeInterface)
                if (mc.selectedAtomCount() > 0)
                    return true;
        }
        return false;
    }


    /**
     * Processes the selection buffer hits and picks the nearest atom.
     *
     * @param hits number of hits
     * @return depth of the picked atom, -1 if none
     */
    protected double touchObject(int hits) {
        int offset = 0;
        pickedItem = null;

        // initialize the matrix
        float[] matrix = new float[16];
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);

        // store the depth of this object
        double[] depth = new double[1];
        depth[0] = -1;

        // for each hits
        for (int i = 0; i < hits; i++) {
            // get the number of object names on the name stack
            int howmany = selectBuf.get(offset);
            offset++;

            // store the object dephts
            float d1 = selectBuf.get(offset) / (float) Integer.MAX_VALUE;
            offset++;

            float d2 = selectBuf.get(offset) / (float) Integer.MAX_VALUE;
            offset++;

            // now the MoleculeComponent's type
            int componentType = selectBuf.get(offset);
            offset++;

            // find the mol or atom number
            processAtomHit(componentType, offset, depth, matrix);

            // This step skips past the atom index name that processAtomHit read at the current
            // offset.
            offset++;
        }

        if (pickedItem != null) ;

        return depth[0];
    }


    /**
     * Transforms the hit atom into eye coordinates and picks it if it is nearer
     * than the previous hits.
     *
     * @param componentType index of the visualizer
     * @param offset        position of the atom index in the selection buffer
     * @param depth         depth of the nearest hit so far
     * @param matrix        modelview matrix
     */
    private void processAtomHit(int componentType, int offset, double[] depth, float[] matrix) {
        // The first name of a hit is the visualizer index that drawAtomSelection pushed with
        // glPushName(j). It indexes components directly, so the list order must not change between
        // drawing the selection and processing its hits.
        MoleculeVisualizer mc = components.get(componentType);
        if (!(mc instanceof MoleculeIterators.MoleculeInterface))
            return;

        // The atom index sits at the current selection buffer offset. Its model coordinates are
        // transformed by the modelview matrix so that depths from different visualizers can be
        // compared in one eye space.
        int v1 = GeomCalc.newVector(
                ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getX(selectBuf.get(offset)),
                ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getY(selectBuf.get(offset)),
                ((MoleculeIterators.MoleculeInterface) mc).getAtomProperty().getZ(selectBuf.get(offset)));

        GeomCalc.multVectorWithMatrix(v1, matrix);

        if (depth[0] == -1) {
            depth[0] = GeomCalc.getZ(v1);
            pickedItem = new ComponentElement(this, componentType,
                    COMPONENT_TYPE_ATOM, selectBuf.get(offset));
        }

        else if (GeomCalc.getZ(v1) > depth[0]) {
            depth[0] = GeomCalc.getZ(v1);
            pickedItem = new ComponentElement(this, componentType,
                    COMPONENT_TYPE_ATOM, selectBuf.get(offset));
        }

        // The vectors come from GeomCalc's own pool through newVector. Each one must be released
        // here, or every hit would leak an entry.
        GeomCalc.deleteVector(v1);
    }


    public boolean isControllable(String name) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mc = components.get(i);
            if (mc instanceof MoleculeComponent)
                if (((MoleculeComponent) mc).isControllable(name)) {
                    // A controllable ligand is picked as a whole. Only the first match counts.
                    pickedItem = new ComponentElement(this, i, COMPONENT_TYPE_MOLECULE, 0);
                    return true;
                }
        }
        return false;
    }


    /**
     * @param translatevect translation Vector
     */
    public void translate(float[] translatevect) {
        // Only the first selected ligand visualizer moves, and a change is notified only if one
        // did.
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer c = components.get(i);
            if (c instanceof MoleculeComponent) {
                if (c.isSelected()) {
                    ((MoleculeComponent) c).translate(translatevect);
                    notifyCoordinateChange();
                    return;
                }
            }
        }
    }


    /**
     * @param transvect translation Vector
     * @param center    center
     */
    public void rotate(float[] transvect, float[] center) {
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer c = components.get(i);
            if (c instanceof MoleculeComponent) {
                if (c.isSelected()) {
                    ((MoleculeComponent) c).rotate(transvect, center);
                    notifyCoordinateChange();
                    return;
                }
            }
        }
    }


    /**
     * set a draw property to a MoleculeVisualizer
     *
     * @param key   the key
     * @param value the value
     */
    private void setVisualizerProperty(String key, String value) {
        for (int i = 0; i < components.size(); i++)
            components.get(i).setDrawProperty(key, value);
    }


    /**
     * set a draw property to a MoleculeVisualizer
     *
     * @param key   the key
     * @param value the value
     */
    private void setVisualizerProperty(String key, String value, Class clazz) {
        // This uses exact class equality, not instanceof, so subclasses of the target class are
        // skipped.
        for (int i = 0; i < components.size(); i++)
            if (components.get(i).getClass() == clazz)
                components.get(i).setDrawProperty(key, value);
    }


    /**
     * set a draw property to a MoleculeVisualizer
     *
     * @param key   the key
     * @param value the value
     */
    private void setVisualizerProperty(String key, String value, MoleculeVisualizer mc) {
        mc.setDrawProperty(key, value);
    }


    /**
     * @param key   draw property's name
     * @param value draw property's value
     */
    public void setDrawProperty(String key, String value) {
        // store properties
        storeDrawProperty(key, value);

        // select general key
        if (key.equals("DrawType"))
            setVisualizerProperty(key, value);

        else if (key.equals("ColorType"))
            setVisualizerProperty(key, value);

        else if (key.equals("Quality"))
            setVisualizerProperty(key, value);

        else if (key.equals("CarbonColorStyle"))
            setVisualizerProperty(key, value);

        else if (key.equals("ResidueColors"))
            setVisualizerProperty(key, value, PolymerVisualizer.class);

        else if (key.startsWith("Colors."))
            setVisualizerProperty(key, value);

        // select polymer
        else if (key.startsWith("MacroMolecule."))
            setVisualizerProperty(key, value, PolymerVisualizer.class);

        // select molecules
        else if (key.startsWith("Ligand."))
            setVisualizerProperty(key, value, MoleculeComponent.class);

        // select water
        else if (key.startsWith("Water."))
            setVisualizerProperty(key, value, WaterVisualizer.class);

        // select ion
        else if (key.startsWith("Ion."))
            setVisualizerProperty(key, value, IonVisualizer.class);
    }


    /**
     * set molecule visualizer's draw property
     *
     * @param key   the key
     * @param value the value
     */
    public void setDrawProperty(String key, String value, MoleculeVisualizer mc) {
        // select draw type
        if (key.endsWith("DrawType"))
            setVisualizerProperty(key, value, mc);

            // select color type
        else if (key.endsWith("ColorType"))
            setVisualizerProperty(key, value, mc);

            // select quality
        else if (key.equals("Quality"))
            setVisualizerProperty(key, value, mc);
    }


    /**
     * Interface MoleculeVisualizer
     * A visualizer component of a macromolecule
     */
    public interface MoleculeVisualizer {

        /**
         * get the macromolecule component
         */
        public MacroMoleculeComponent getMacroMoleculeComponent();

        /**
         * perform actions if this visualizer is removed
         */
        public void onRemove();

        /**
         * get the name
         */
        public String getName();

        /**
         * init drawing
         */
        public void initDraw();

        /**
         * has transparent part?
         */
        public boolean hasTransparentPart();

        /**
         * draw transparent part
         */
        public void drawTransparentPart();

        /**
         * draw
         */
        public void draw();

        /**
         * select atom
         */
        public void selectAtom(int i);

        /**
         * unselect atom
         */
        public void unSelectAtom(int i);

        /**
         * is atom selected
         */
        public boolean isSelectedAtom(int i);


        public int selectedAtomCount();


        /**
         * get the component element description
         *
         * @param ce Componentelement's id
         */
        public String getDescription(ComponentElement ce);


        /**
         * get label information
         *
         * @param labelinfo_type label information
         */
        public ComponentElement[] getLabelInformation(String labelinfo_type);


        /**
         * checks whether the molecule visualizer is selected
         */
        public boolean isSelected();


        /**
         * selects the molecule visualizer
         */
        public void select();


        /**
         * unselects the molecule visualizer
         */
        public void unSelect();


        /**
         * selects the component elements inside the bounding box
         */
        public void selectComponentElementsInside(BoundingBox bbox);


        /**
         * draw atom selection
         *
         * @param mode mode
         */
        public void drawAtomSelection(int mode);

        public void setGL(GL gl, GLU glu);

        public boolean isVisible();

        public void setVisible(boolean visible);

        public boolean isAtomVisible(int atom);

        public boolean isAtomFaded(int atom);

        public int getVisibleAtomCount();

        public void showFaded();

        public void hideSelected();

        public void hideUnselected();

        public void fadeSelected();

        public void fadeUnselected();

        public boolean isHighlighted();

        public void setHighlighted(boolean flag);


        public Color getColor();

        public int getColorType();


        public BoundingBox getBoundingBox();

        public String getDrawProperty(String property);

        public void setDrawProperty(String key, String value);
    }
}
