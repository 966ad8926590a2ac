/*
 * Draws one molecule with OpenGL display lists in six styles (wire, ball, stick, ball and wire,
 * ball and stick, spacefill), with per-atom hiding, fading and selection, and several colouring
 * schemes. The constructor only stores the GL pair and the molecule; init sizes the per-atom and
 * per-bond arrays, allocates every list id, computes a placement matrix per bond and builds the
 * ball and spacefill lists. The draw and getDisplayList* methods first call
 * generateNecessaryDisplayLists, which recompiles only the lists whose needRecreate* flag is set.
 * The *Changed and set* methods only set those flags. Lists reference each other by id, and
 * GeomCalc vectors and matrices are int handles that must be deleted by whoever creates them.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.drawing.AromaticRings;
import beldetia.marvin.space.drawing.DefaultSettingsProvider;
import beldetia.marvin.space.drawing.DrawableFactory;
import beldetia.marvin.space.drawing.gl.def.GLDefaultDrawableFactory;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MacroMolecule.Polymer;
import beldetia.struc.MacroMolecule.Protein;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;
import beldetia.struc.MoleculeIterators.MoleculeInterface;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.Arrays;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class VisibleMolecule
{

    /**
     * Markers stored in atomDrawTypes. A HIDDEN atom is left out, together with every bond
     * touching it. A FADED atom is still drawn but coloured gray by setColor. Any other value,
     * including the 0 the array starts with, means normal drawing.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    /**
     * Values of drawType, read by the switches in draw, generateDisplayList and
     * generateNecessaryDisplayLists. A value not listed there draws only the selection list.
     */
    protected static final int DRAW_TYPE_WIRE = 2;
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL = 7;
    /**
     * Passed to drawBondLike and drawOldStyleBondLike. Only BOND_DRAW_TYPE_BOND gets the split
     * into parallel pieces for bond order and the bondWidth cross-section scaling.
     */
    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;
    /**
     * Atom type treated as a lone pair. The drawLonePairs flag filters it, and it is sized like
     * type 1 atoms for balls, spacefill and selection markers.
     */
    public static final int LONE_PAIR_TYPE = 130;
    protected int drawType;
    /**
     * Colouring scheme read by setColor, getColor and drawBondOnePiece. 1 colours by atom type
     * (CPK) and 2 uses the visualizer's single colour. 3 colours by residue, 4 by chain, 5 by
     * secondary structure, 11 by residue order through rainbowPalette and 12 by B-factor through
     * bfactorPalette.
     */
    public int colorType;
    protected int quality;
    public Palette rainbowPalette;
    /**
     * Offset added to the residue count before looking up rainbowPalette, so a caller can shift
     * where the rainbow starts.
     */
    public int startIndex;
    public Palette bfactorPalette;
    /**
     * The radius and precision fields start at 0. They must be set before init, because init
     * compiles the unit ball and spacefill lists, and before the first draw compiles the joint,
     * bond and stick lists.
     */
    public double ballRadius;
    public double bondRadius;
    public double stickRadius;
    public double lineWidth;
    public double jointRadius;
    public int ballPrecision;
    public int spacefillPrecision;
    public int bondSlicePrecision;
    public int stickSlicePrecision;
    public int jointPrecision;
    /**
     * When true, bond, stick and wire lists are built by the drawOldStyle* methods, and
     * setBondMatrices also computes the half-bond matrices those methods need.
     */
    boolean oldStyleStickColoring = true;
    public boolean scaledBalls;
    /**
     * When set, bond type 2 is drawn as two offset lines or cylinders, type 3 (old-style paths
     * only) as three, and type 4 as stippled lines.
     */
    boolean displayBondOrder;
    /**
     * Both are percentages. bondDistance scales bondRadius into the offset between parallel
     * pieces, and bondWidth scales a bond cylinder's cross-section.
     */
    public int bondDistance;
    public int bondWidth;
    /**
     * Primitive objects returned by the Renderer caches. They are kept so the cylinder-based bond
     * path can call draw on them directly.
     */
    protected UniformSphere joint;
    protected UniformSphere ball;
    protected UniformSphere spacefill;
    protected Cylinder bond;
    protected Cylinder stick;
    protected Disk upperDisk;
    protected Disk lowerDisk;
    /**
     * GL display list ids, -1 until setListIndices allocates them. one* lists hold a single
     * primitive at the origin. The ball, spacefill, bond and stick arrays hold that primitive
     * placed for one atom or bond. The global* lists call the per-item lists of the items that
     * pass the visibility filters.
     */
    protected int wireDlist;
    protected int jointDlist;
    protected int oneJointDlist;
    protected int globalBallDlist;
    protected int oneBallDlist;
    protected int ballDlists[];
    protected int globalSpacefillDlist;
    protected int oneSpacefillDlist;
    protected int spacefillDlists[];
    protected int globalBondDlist;
    protected int oneBondDlist;
    protected int bondDlists[];
    protected AromaticRings _aromaticRings;
    protected int globalStickDlist;
    protected int oneStickDlist;
    protected int stickDlists[];
    protected int upperDiskDlist;
    protected int lowerDiskDlist;
    /**
     * Composite list handed out by getDisplayList. displayList2D only calls wireDlist.
     */
    protected int displayList;
    protected int displayList2D;
    protected int selectedAtomsDlist;
    public boolean drawHydrogens;
    public boolean drawLonePairs;
    /**
     * Dirty flags consumed by generateNecessaryDisplayLists; each is cleared right after its list
     * is rebuilt. They start true so the first draw builds everything it needs.
     */
    protected boolean needRecreateDisplayList;
    protected boolean needRecreateDisplayList2D;
    protected boolean needRecreateWire;
    protected boolean needRecreateGlobalBalls;
    protected boolean needRecreateGlobalBonds;
    protected boolean needRecreateGlobalSticks;
    protected boolean needRecreateAromaticRings;
    protected boolean needRecreateGlobalSpacefills;
    protected boolean needRecreateJoints;
    protected boolean needRecreateBalls;
    protected boolean needRecreateBonds;
    protected boolean needRecreateSticks;
    protected boolean needRecreateSpacefills;
    protected boolean needRecreateOneJoint;
    protected boolean needRecreateOneBall;
    protected boolean needRecreateOneBond;
    protected boolean needRecreateOneStick;
    protected boolean needRecreateOneAromaticRing;
    protected boolean needRecreateOneSpacefill;
    protected boolean needRecreateDLists;
    protected boolean needRecreateCoordinateDependentLists;
    protected boolean needRecreateSelectionDlist;
    /**
     * GeomCalc matrix handles, one per bond in bond-iterator order. The whole-bond matrix maps a
     * unit cylinder lying along +z onto the bond, and the two half matrices map it onto each half.
     */
    protected int inOnePieceMatrices[];
    protected int firstHalfMatrices[];
    protected int secondHalfMatrices[];
    /**
     * Indexed by atom index, not by iteration position. selectedAtomCount is kept equal to the
     * number of true entries by selectAtom and unSelectAtom.
     */
    protected boolean selectedAtoms[];
    protected int atomDrawTypes[];
    protected int selectedAtomCount;
    protected boolean initialized;
    protected boolean highlighted;
    /**
     * Filled by findAromaticRings and drawn by drawAromaticRing. It stays null until then.
     */
    AromaticRing rings[];
    /**
     * The drawing and colouring paths cast this object to
     * MacroMoleculeComponent.MoleculeVisualizer, PolymerVisualizer or MoleculeComponent. It must
     * implement whichever of these the active colour type and style reach.
     */
    public MoleculeInterface molecule;
    public AtomPropertyInterface props;
    GL gl;
    GLU glu;

    /**
     * Sets every field to its starting state. drawType is wire and colorType is 1, all list ids
     * are -1, and all per-item dirty flags are true. It then hands the static DrawableFactory a
     * GL-bound drawable factory and a settings provider built from this instance. No GL resources
     * are allocated here; that waits for init.
     */
    public VisibleMolecule(GL gl1, GLU glu1, MoleculeInterface m)
    {
        drawType = DRAW_TYPE_WIRE;
        colorType = 1;
        quality = 2;
        rainbowPalette = null;
        startIndex = 0;
        bfactorPalette = null;
        scaledBalls = false;
        joint = null;
        ball = null;
        spacefill = null;
        bond = null;
        stick = null;
        upperDisk = null;
        lowerDisk = null;
        wireDlist = -1;
        jointDlist = -1;
        oneJointDlist = -1;
        globalBallDlist = -1;
        oneBallDlist = -1;
        ballDlists = null;
        globalSpacefillDlist = -1;
        oneSpacefillDlist = -1;
        spacefillDlists = null;
        globalBondDlist = -1;
        oneBondDlist = -1;
        bondDlists = null;
        _aromaticRings = null;
        globalStickDlist = -1;
        oneStickDlist = -1;
        stickDlists = null;
        upperDiskDlist = -1;
        lowerDiskDlist = -1;
        displayList = -1;
        displayList2D = -1;
        selectedAtomsDlist = -1;
        drawHydrogens = true;
        drawLonePairs = true;
        needRecreateDisplayList = true;
        needRecreateDisplayList2D = true;
        needRecreateWire = true;
        needRecreateGlobalBalls = true;
        needRecreateGlobalBonds = true;
        needRecreateGlobalSticks = true;
        needRecreateAromaticRings = true;
        needRecreateGlobalSpacefills = true;
        needRecreateJoints = true;
        needRecreateBalls = true;
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateSpacefills = true;
        needRecreateOneJoint = true;
        needRecreateOneBall = true;
        needRecreateOneBond = true;
        needRecreateOneStick = true;
        needRecreateOneAromaticRing = true;
        needRecreateOneSpacefill = true;
        needRecreateDLists = false;
        needRecreateCoordinateDependentLists = false;
        needRecreateSelectionDlist = false;
        inOnePieceMatrices = null;
        firstHalfMatrices = null;
        secondHalfMatrices = null;
        selectedAtoms = null;
        atomDrawTypes = null;
        selectedAtomCount = 0;
        initialized = false;
        highlighted = false;
        rings = null;
        gl = gl1;
        glu = glu1;
        molecule = m;
        DrawableFactory.Set(new GLDefaultDrawableFactory(gl1, glu1));
        DrawableFactory.RegisterSettingsProvider(new DefaultSettingsProvider(this));
    }

    /**
     * Frees the per-bond GeomCalc matrices and all display lists, then drops the references to
     * arrays and the molecule. The half-matrix loops reuse inOnePieceMatrices.length because init
     * gives all three matrix arrays the same bondCount length. deleteListIndices still needs gl,
     * so it must run while the context is usable.
     */
    public void onRemove()
    {
        if(inOnePieceMatrices != null)
        {
            for(int i = 0; i < inOnePieceMatrices.length; i++)
                GeomCalc.deleteMatrix(inOnePieceMatrices[i]);

            if(firstHalfMatrices != null)
            {
                for(int i = 0; i < inOnePieceMatrices.length; i++)
                {
                    GeomCalc.deleteMatrix(firstHalfMatrices[i]);
                    GeomCalc.deleteMatrix(secondHalfMatrices[i]);
                }

                firstHalfMatrices = null;
                secondHalfMatrices = null;
            }
            inOnePieceMatrices = null;
        }
        deleteListIndices();
        selectedAtoms = null;
        molecule = null;
        props = null;
        ballDlists = null;
        bondDlists = null;
        spacefillDlists = null;
        stickDlists = null;
        atomDrawTypes = null;
    }

    /**
     * props is fetched first because isAtomVisible and the B-factor checks read it. Bonds are
     * counted in a first pass because the iterator exposes no size. Per-atom arrays get
     * maxAtomIndex + 1 slots because they are indexed by atom index; a highest index of 9 gives 10
     * slots. After the matrices and list ids exist, the bond matrices are filled. The unit ball
     * and spacefill lists are compiled before the per-atom lists that call them.
     */
    public void init()
    {
        props = molecule.getAtomProperty();
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        int maxAtomIndex = atomIterator.getMaxIndex();
        int bondCount = 0;
        for(bondIterator.reset(); bondIterator.hasNext(); bondIterator.next())
            bondCount++;

        selectedAtoms = new boolean[maxAtomIndex + 1];
        atomDrawTypes = new int[maxAtomIndex + 1];
        inOnePieceMatrices = new int[bondCount];
        firstHalfMatrices = new int[bondCount];
        secondHalfMatrices = new int[bondCount];
        int i = 0;
        // The matrix-allocation loop advances the iterator at the end of its body, so i stays
        // equal to the bond's position in iteration order. bondDlists and stickDlists use the same
        // numbering.
        for(bondIterator.reset(); bondIterator.hasNext(); i++)
        {
            inOnePieceMatrices[i] = GeomCalc.newMatrix();
            firstHalfMatrices[i] = GeomCalc.newMatrix();
            secondHalfMatrices[i] = GeomCalc.newMatrix();
            bondIterator.next();
        }

        setListIndices(maxAtomIndex + 1, bondCount);
        setBondMatrices(bondIterator);
        generateOneBallDlist();
        needRecreateOneBall = false;
        generateOneSpacefillDlist();
        needRecreateOneSpacefill = false;
        generateBallLists();
        needRecreateBalls = false;
        generateSpacefillLists();
        needRecreateSpacefills = false;
        initialized = true;
    }

    /**
     * Material for highlighted drawing. setMaterial restores the normal gray material afterwards,
     * so the two calls must wrap the highlighted geometry.
     */
    protected void setHighlightedMaterial()
    {
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.yellowF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.whiteF, 0);
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 30F);
    }

    protected void setMaterial()
    {
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100F);
    }

    /**
     * Builds lazily on first use, then runs the listed lists for the current style. Wire styles
     * run wireDlist here directly; generateDisplayList leaves the wire list out of the composite.
     * The aromatic rings object draws immediately rather than from a list. The selection list
     * always runs last, on top of the style's geometry.
     */
    public void draw(GL gl)
    {
        if(!initialized)
            init();
        generateNecessaryDisplayLists();
        if(highlighted)
            setHighlightedMaterial();
        switch(drawType)
        {
        case DRAW_TYPE_WIRE:
            gl.glCallList(wireDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL:
            gl.glCallList(globalBallDlist);
            break;

        case DRAW_TYPE_STICK:
            gl.glCallList(globalStickDlist);
            gl.glCallList(jointDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL_AND_WIRE:
            gl.glCallList(wireDlist);
            gl.glCallList(globalBallDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL_AND_STICK:
            gl.glCallList(globalBondDlist);
            gl.glCallList(globalBallDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_SPACEFILL:
            gl.glCallList(globalSpacefillDlist);
            break;
        }
        gl.glCallList(selectedAtomsDlist);
        if(highlighted)
            setMaterial();
    }

    /**
     * Converts 0–255 AWT components to the 0–1 floats glColor3f takes. For example, (255, 128, 0)
     * becomes (1.0, 0.502, 0.0).
     */
    protected void glColor(Color color)
    {
        gl.glColor3f((float)color.getRed() / 255F, (float)color.getGreen() / 255F, (float)color.getBlue() / 255F);
    }

    /**
     * Draws a flat octagon marker over each visible atom in immediate mode. Each octagon is a
     * triangle fan: the atom centre, then eight rim points 45 degrees apart, with the first rim
     * point repeated to close it. The marker is turned by rotationMatrix about the atom's own
     * centre by translating to the atom, multiplying and translating back.
     */
    public void drawAtomSelection(int renderMode, int rotationMatrix)
    {
        gl.glColor3bv(Colors.white, 0);
        double smallRadius = 1.0D;
        double halfSqrt2 = Math.sqrt(2D) / 2D;
        double radius;
        // Stick mode uses the stick radius. Spacefill sets a radius here but replaces it per atom
        // below. Other modes use ballRadius, with half of it for the smaller markers of type 1 and
        // lone-pair atoms.
        switch(drawType)
        {
        case DRAW_TYPE_STICK:
            radius = stickRadius;
            break;

        case DRAW_TYPE_SPACEFILL:
            radius = PeriodicSystem.getVanDerWaalsRadius(6);
            break;

        default:
            radius = ballRadius;
            smallRadius = radius / 2D;
            break;
        }
        // Rim points on the diagonals sit at r·√2/2 on each axis. For r = 0.4 that gives about
        // 0.283, so every rim point is 0.4 from the centre.
        double diagonal = halfSqrt2 * radius;
        double smallDiagonal = diagonal / 2D;
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            if(isAtomVisible(atomIterator.current()))
            {
                // In spacefill mode each marker matches that atom's van der Waals sphere. Lone
                // pairs borrow type 1's radius, as drawSpacefill does.
                if(drawType == DRAW_TYPE_SPACEFILL)
                {
                    if(atomIterator.getAtomType() == LONE_PAIR_TYPE)
                    {
                        radius = PeriodicSystem.getVanDerWaalsRadius(1);
                    } else
                    {
                        radius = PeriodicSystem.getVanDerWaalsRadius(atomIterator.getAtomType());
                    }
                    diagonal = halfSqrt2 * radius;
                }
                // 7170 is the GL selection render mode: name each atom for picking
                int pushName = renderMode != 7170 ? 0 : 1;
                if(pushName != 0)
                    gl.glPushName(atomIterator.current());
                double x = atomIterator.getX();
                double y = atomIterator.getY();
                double z = atomIterator.getZ();
                gl.glPushMatrix();
                gl.glTranslated(x, y, z);
                gl.glMultMatrixf(GeomCalc.getMatrix(rotationMatrix), 0);
                gl.glTranslated(-x, -y, -z);
                // Small markers are used only for type 1 and lone-pair atoms outside stick and
                // spacefill modes. That matches drawBall, which halves those atoms' balls.
                if(drawType != DRAW_TYPE_STICK && drawType != DRAW_TYPE_SPACEFILL && (atomIterator.getAtomType() == 1 || atomIterator.getAtomType() == LONE_PAIR_TYPE))
                {
                    gl.glBegin(GL.GL_TRIANGLE_FAN);
                    gl.glVertex3d(x, y, z);
                    gl.glVertex3d(x - smallRadius, y, z);
                    gl.glVertex3d(x - smallDiagonal, y - smallDiagonal, z);
                    gl.glVertex3d(x, y - smallRadius, z);
                    gl.glVertex3d(x + smallDiagonal, y - smallDiagonal, z);
                    gl.glVertex3d(x + smallRadius, y, z);
                    gl.glVertex3d(x + smallDiagonal, y + smallDiagonal, z);
                    gl.glVertex3d(x, y + smallRadius, z);
                    gl.glVertex3d(x - smallDiagonal, y + smallDiagonal, z);
                    gl.glVertex3d(x - smallRadius, y, z);
                    gl.glEnd();
                } else
                {
                    gl.glBegin(GL.GL_TRIANGLE_FAN);
                    gl.glVertex3d(x, y, z);
                    gl.glVertex3d(x - radius, y, z);
                    gl.glVertex3d(x - diagonal, y - diagonal, z);
                    gl.glVertex3d(x, y - radius, z);
                    gl.glVertex3d(x + diagonal, y - diagonal, z);
                    gl.glVertex3d(x + radius, y, z);
                    gl.glVertex3d(x + diagonal, y + diagonal, z);
                    gl.glVertex3d(x, y + radius, z);
                    gl.glVertex3d(x - diagonal, y + diagonal, z);
                    gl.glVertex3d(x - radius, y, z);
                    gl.glEnd();
                }
                gl.glPopMatrix();
                if(pushName != 0)
                    gl.glPopName();
            }
            atomIterator.next();
        }

    }

    /**
     * Returns the same list id on every call. Only its contents are refreshed, and callers may
     * keep the id.
     */
    public int getDisplayList()
    {
        if(!initialized)
            init();
        generateNecessaryDisplayLists();
        return displayList;
    }

    public int getDisplayList2D()
    {
        if(!initialized)
            init();
        generateNecessaryDisplayLists();
        return displayList2D;
    }

    /**
     * Records the composite for the current draw type. The global lists are called by id, and
     * OpenGL resolves nested glCallList when the outer list runs. So lists that
     * generateNecessaryDisplayLists rebuilds after this step still show up without recompiling the
     * composite.
     */
    protected void generateDisplayList()
    {
        gl.glNewList(displayList, GL.GL_COMPILE);
        if(highlighted)
            setHighlightedMaterial();
        switch(drawType)
        {
        // Wire geometry is not part of the composite; it is reached through displayList2D instead.
        // The same holds for the ball-and-wire case.
        case DRAW_TYPE_WIRE:
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL:
            gl.glCallList(globalBallDlist);
            break;

        case DRAW_TYPE_STICK:
            gl.glCallList(globalStickDlist);
            gl.glCallList(jointDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL_AND_WIRE:
            gl.glCallList(globalBallDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_BALL_AND_STICK:
            gl.glCallList(globalBondDlist);
            gl.glCallList(globalBallDlist);
            if(_aromaticRings != null)
                _aromaticRings.draw();
            break;

        case DRAW_TYPE_SPACEFILL:
            gl.glCallList(globalSpacefillDlist);
            break;
        }
        gl.glCallList(selectedAtomsDlist);
        if(highlighted)
            setMaterial();
        gl.glEndList();
        checkErrors("generateDisplayList");
    }

    /**
     * The 2D list is only an indirection to the wire list, so rebuilding wireDlist updates it.
     */
    protected void generateDisplayList2D()
    {
        gl.glNewList(displayList2D, GL.GL_COMPILE);
        gl.glCallList(wireDlist);
        gl.glEndList();
    }

    /**
     * Recompiles the selection overlay in the selected colour. It reuses each atom's spacefill or
     * ball list, or the joint sphere for type 1 and lone-pair atoms in stick mode. The loop stops
     * once selectedAtomCount atoms have been drawn, so it does not scan the rest of the molecule.
     * Selected atoms removed by the hydrogen or lone-pair filters do not count, and then the scan
     * runs to the end.
     */
    protected void generateSelectionDlist()
    {
        gl.glNewList(selectedAtomsDlist, GL.GL_COMPILE);
        gl.glColor3bv(Colors.selected, 0);
        int i = 0;
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext() && i != selectedAtomCount;)
        {
            if((drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                selectedAtoms[atomIterator.current()])
            {
                if(drawType == DRAW_TYPE_SPACEFILL)
                {
                    gl.glCallList(spacefillDlists[atomIterator.current()]);
                } else
                if(drawType == DRAW_TYPE_STICK && (atomIterator.getAtomType() == 1 || atomIterator.getAtomType() == LONE_PAIR_TYPE))
                {
                    gl.glPushMatrix();
                    gl.glTranslated(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
                    gl.glCallList(oneJointDlist);
                    gl.glPopMatrix();
                } else
                {
                    gl.glCallList(ballDlists[atomIterator.current()]);
                }
                i++;
            }
            atomIterator.next();
        }

        gl.glEndList();
        checkErrors("generateSelectionDlist");
    }

    /**
     * Rebuild order matters only for lists compiled with embedded data. Unit primitives come
     * first, then rings, the selection list, the composite and the 2D list. Last come the lists
     * the current draw type uses. Flags for lists of other draw types stay set, so those lists are
     * rebuilt only when their style is chosen.
     */
    protected void generateNecessaryDisplayLists()
    {
        generateRendererDlists();
        // A new rings object changes what the composite records, so the composite is marked dirty
        // before its step runs in this same call.
        if(needRecreateAromaticRings)
        {
            needRecreateDisplayList = true;
            generateGlobalAromaticRingDlist();
            needRecreateAromaticRings = false;
        }
        if(needRecreateSelectionDlist)
        {
            generateSelectionDlist();
            needRecreateSelectionDlist = false;
        }
        if(needRecreateDisplayList)
        {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if(needRecreateDisplayList2D)
        {
            generateDisplayList2D();
            needRecreateDisplayList2D = false;
        }
        // Ball lists are kept for every style except spacefill, because the selection overlay and
        // several composites call them.
        if(drawType != DRAW_TYPE_SPACEFILL && needRecreateBalls)
        {
            generateBallLists();
            needRecreateBalls = false;
        }
        if((drawType == DRAW_TYPE_WIRE || drawType == DRAW_TYPE_BALL_AND_WIRE) && needRecreateWire)
        {
            generateDListOfWire();
            needRecreateWire = false;
        }
        if((drawType == DRAW_TYPE_BALL || drawType == DRAW_TYPE_BALL_AND_STICK || drawType == DRAW_TYPE_BALL_AND_WIRE) && needRecreateGlobalBalls)
        {
            generateGlobalBallDlist();
            needRecreateGlobalBalls = false;
        }
        if(drawType == DRAW_TYPE_BALL_AND_STICK)
        {
            if(needRecreateBonds)
            {
                generateBondLists();
                needRecreateBonds = false;
            }
            if(needRecreateGlobalBonds)
            {
                generateGlobalBondDlist();
                needRecreateGlobalBonds = false;
            }
            return;
        }
        if(drawType == DRAW_TYPE_SPACEFILL)
        {
            if(needRecreateSpacefills)
            {
                generateSpacefillLists();
                needRecreateSpacefills = false;
            }
            if(needRecreateGlobalSpacefills)
            {
                generateGlobalSpacefillDlist();
                needRecreateGlobalSpacefills = false;
            }
            return;
        }
        if(drawType == DRAW_TYPE_STICK)
        {
            if(needRecreateSticks)
            {
                generateStickLists();
                needRecreateSticks = false;
            }
            if(needRecreateGlobalSticks)
            {
                generateGlobalStickDlist();
                needRecreateGlobalSticks = false;
            }
            if(needRecreateJoints)
            {
                generateJointDlist();
                needRecreateJoints = false;
            }
        }
    }

    /**
     * Marks the lists whose contents depend on atom visibility or colour filtering. These are the
     * global lists plus the wire and joint lists, which also loop over atoms with the same
     * filters.
     */
    protected void needRecreateGlobalDLists()
    {
        needRecreateGlobalBalls = true;
        needRecreateGlobalBonds = true;
        needRecreateGlobalSpacefills = true;
        needRecreateGlobalSticks = true;
        needRecreateWire = true;
        needRecreateJoints = true;
    }

    /**
     * Marks the per-atom and per-bond lists, which embed positions and, for bonds and sticks,
     * colours.
     */
    protected void needRecreateDLists()
    {
        needRecreateBalls = true;
        needRecreateBonds = true;
        needRecreateSpacefills = true;
        needRecreateSticks = true;
        needRecreateJoints = true;
        needRecreateWire = true;
        needRecreateAromaticRings = true;
    }

    /**
     * Marks the single-primitive lists. They are rebuilt at the start of the next
     * generateNecessaryDisplayLists call.
     */
    protected void needRecreateOneRendererDLists()
    {
        needRecreateOneJoint = true;
        needRecreateOneBall = true;
        needRecreateOneSpacefill = true;
        needRecreateOneBond = true;
        needRecreateOneStick = true;
        needRecreateOneAromaticRing = true;
    }

    /**
     * Takes one id per glGenLists call: 8 fixed lists, two per atom slot, two per bond, then 8
     * more. With 10 atom slots and 9 bonds that is 8 + 20 + 18 + 8 = 54 ids. Atom slots are
     * indexed by atom index, so gaps in the numbering still get ids.
     */
    protected void setListIndices(int atomCount, int bondCount)
    {
        ballDlists = new int[atomCount];
        spacefillDlists = new int[atomCount];
        bondDlists = new int[bondCount];
        stickDlists = new int[bondCount];
        displayList = gl.glGenLists(1);
        displayList2D = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
        jointDlist = gl.glGenLists(1);
        globalBallDlist = gl.glGenLists(1);
        globalSpacefillDlist = gl.glGenLists(1);
        globalBondDlist = gl.glGenLists(1);
        globalStickDlist = gl.glGenLists(1);
        for(int j = 0; j < atomCount; j++)
        {
            ballDlists[j] = gl.glGenLists(1);
            spacefillDlists[j] = gl.glGenLists(1);
        }

        for(int j = 0; j < bondCount; j++)
        {
            bondDlists[j] = gl.glGenLists(1);
            stickDlists[j] = gl.glGenLists(1);
        }

        oneJointDlist = gl.glGenLists(1);
        oneBallDlist = gl.glGenLists(1);
        oneSpacefillDlist = gl.glGenLists(1);
        oneBondDlist = gl.glGenLists(1);
        oneStickDlist = gl.glGenLists(1);
        upperDiskDlist = gl.glGenLists(1);
        lowerDiskDlist = gl.glGenLists(1);
        selectedAtomsDlist = gl.glGenLists(1);
        checkErrors("setListIndices");
    }

    /**
     * Mirrors setListIndices. The ball and spacefill arrays, and the bond and stick arrays, have
     * equal lengths, so each pair is freed in one loop.
     */
    protected void deleteListIndices()
    {
        if(gl == null)
        {
            System.out.println("GL is null in finalize, error delete display lists.");
            return;
        }
        if(ballDlists != null)
        {
            for(int i = 0; i < ballDlists.length; i++)
            {
                gl.glDeleteLists(ballDlists[i], 1);
                gl.glDeleteLists(spacefillDlists[i], 1);
            }

        }
        if(bondDlists != null)
        {
            for(int j = 0; j < bondDlists.length; j++)
            {
                gl.glDeleteLists(bondDlists[j], 1);
                gl.glDeleteLists(stickDlists[j], 1);
            }

        }
        gl.glDeleteLists(displayList, 1);
        gl.glDeleteLists(displayList2D, 1);
        gl.glDeleteLists(wireDlist, 1);
        gl.glDeleteLists(jointDlist, 1);
        gl.glDeleteLists(globalBallDlist, 1);
        gl.glDeleteLists(globalSpacefillDlist, 1);
        gl.glDeleteLists(globalBondDlist, 1);
        gl.glDeleteLists(globalStickDlist, 1);
        gl.glDeleteLists(oneJointDlist, 1);
        gl.glDeleteLists(oneBallDlist, 1);
        gl.glDeleteLists(oneSpacefillDlist, 1);
        gl.glDeleteLists(oneBondDlist, 1);
        gl.glDeleteLists(oneStickDlist, 1);
        gl.glDeleteLists(upperDiskDlist, 1);
        gl.glDeleteLists(lowerDiskDlist, 1);
        gl.glDeleteLists(selectedAtomsDlist, 1);
    }

    /**
     * For each bond, builds the model-view matrix that places a unit cylinder lying along +z onto
     * the bond. The matrix translates to the start, rotates by acos(dz) about (-dy, dx, 0), the
     * axis z × direction, and stretches z by the bond length. Loading the identity inside a pushed
     * frame keeps the camera transform out of the stored matrices; the pop restores it.
     */
    protected void setBondMatrices(BondIteratorInterface bondIterator)
    {
        float matrix[] = new float[16];
        gl.glPushMatrix();
        gl.glLoadIdentity();
        int i = 0;
        int start = GeomCalc.newVector();
        int end = GeomCalc.newVector();
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            GeomCalc.setVector(start, bondIterator.getX(1), bondIterator.getY(1), bondIterator.getZ(1));
            GeomCalc.setVector(end, bondIterator.getX(2), bondIterator.getY(2), bondIterator.getZ(2));
            double length = GeomCalc.distance(start, end);
            int direction = GeomCalc.sub(end, start);
            GeomCalc.normalize(direction);
            // Example: a bond from the origin to (1.5, 0, 0) has direction (1, 0, 0). That gives a
            // 90 degree turn about (0, 1, 0), which carries +z onto +x, and a z-scale of 1.5.
            double angle = Math.acos(GeomCalc.getZ(direction)) * 180D / 3.1415926535897931D;
            int middle = GeomCalc.half(start, end);
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(start), GeomCalc.getY(start), GeomCalc.getZ(start));
            gl.glRotated(angle, -GeomCalc.getY(direction), GeomCalc.getX(direction), 0.0D);
            gl.glScaled(1.0D, 1.0D, length);
            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
            GeomCalc.setMatrix(inOnePieceMatrices[i], matrix);
            gl.glPopMatrix();
            // Half matrices use the same rotation with half the length. One starts at the start
            // atom and the other at the midpoint, so two unit cylinders tile the bond. They are
            // computed only for the old-style paths that read them.
            if(oldStyleStickColoring)
            {
                double halfLength = length / 2D;
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(start), GeomCalc.getY(start), GeomCalc.getZ(start));
                gl.glRotated(angle, -GeomCalc.getY(direction), GeomCalc.getX(direction), 0.0D);
                gl.glScaled(1.0D, 1.0D, halfLength);
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
                GeomCalc.setMatrix(firstHalfMatrices[i], matrix);
                gl.glPopMatrix();
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(middle), GeomCalc.getY(middle), GeomCalc.getZ(middle));
                gl.glRotated(angle, -GeomCalc.getY(direction), GeomCalc.getX(direction), 0.0D);
                gl.glScaled(1.0D, 1.0D, halfLength);
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
                GeomCalc.setMatrix(secondHalfMatrices[i], matrix);
                gl.glPopMatrix();
            }
            // direction and middle are fresh handles on each pass and are freed here. start and
            // end are reused for every bond and freed after the loop.
            GeomCalc.deleteVector(direction);
            GeomCalc.deleteVector(middle);
            bondIterator.next();
            i++;
        }

        gl.glPopMatrix();
        GeomCalc.deleteVector(start);
        GeomCalc.deleteVector(end);
        checkErrors("setBondMatrices");
    }

    /**
     * Returns a new GeomCalc vector that the caller must delete. Without a reference point it is
     * the x axis. Otherwise it is a line perpendicular to the bond in the plane containing the
     * reference point.
     */
    private int getBondShiftingDirection(int start, int end, int reference)
    {
        if(reference == -1)
            return GeomCalc.newVector(1.0F, 0.0F, 0.0F);
        else
            return GeomCalc.GeomTransformations.linePerpendicularToLineInPlane(start, end, reference);
    }

    /**
     * Decides whether a bond is drawn as one piece or as two halves coloured by their own ends. It
     * is one piece when the colour key is equal at both ends: atom type for scheme 1, residue type
     * for scheme 3, B-factor for scheme 12 (exact float equality). Every other scheme always gives
     * one piece.
     */
    private boolean drawBondOnePiece(BondIteratorInterface bondIterator)
    {
        boolean flag;
        switch(colorType)
        {
        default:
            flag = true;
            break;

        case 1:
            flag = bondIterator.getAtomType(1) == bondIterator.getAtomType(2);
            break;

        case 3:
            flag = bondIterator.getResidueType(1) == bondIterator.getResidueType(2);
            break;

        case 12:
            flag = props.getBFactor(bondIterator.getAtomIndex(1)) == props.getBFactor(bondIterator.getAtomIndex(2));
            break;
        }
        return flag;
    }

    /**
     * Wire drawing used when oldStyleStickColoring is off. Lines are unlit and blended, and one
     * pixel wider while highlighted. Each vertex gets its own end's colour, so a bond shades from
     * one atom colour to the other. Atoms left without any drawn bond get a small cross of three
     * axis lines instead.
     */
    protected void drawWire()
    {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        if(highlighted)
            gl.glLineWidth((float)lineWidth + 1.0F);
        else
            gl.glLineWidth((float)lineWidth);
        if(colorType == 2)
            glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        int start = GeomCalc.newVector();
        int end = GeomCalc.newVector();
        int reference = GeomCalc.newVector();
        gl.glLineStipple(1, (short)-3856);
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        // Every atom starts out isolated; each drawn bond clears both of its ends. Bonds skipped
        // by the filters therefore leave their atoms marked for a cross.
        boolean isolatedAtoms[] = new boolean[atomDrawTypes.length];
        Arrays.fill(isolatedAtoms, true);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            if(atomDrawTypes[bondIterator.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bondIterator.getAtomIndex(2)] != HIDDEN)
                if(drawHydrogens || bondIterator.getAtomType(1) != 1 && bondIterator.getAtomType(2) != 1)
                {
                    if(drawLonePairs || bondIterator.getAtomType(1) != LONE_PAIR_TYPE && bondIterator.getAtomType(2) != LONE_PAIR_TYPE)
                    {
                        GeomCalc.setVector(start, bondIterator.getX(1), bondIterator.getY(1), bondIterator.getZ(1));
                        GeomCalc.setVector(end, bondIterator.getX(2), bondIterator.getY(2), bondIterator.getZ(2));
                        GeomCalc.setVector(reference, bondIterator.getX(0), bondIterator.getY(0), bondIterator.getZ(0));
                        isolatedAtoms[bondIterator.getAtomIndex(1)] = false;
                        isolatedAtoms[bondIterator.getAtomIndex(2)] = false;
                        if(displayBondOrder && bondIterator.getBondType() == 2)
                        {
                            // The two lines sit at +shift and −shift. Translating by +shift, then
                            // by −2·shift inside the same push, reaches the second position. With
                            // bondRadius 0.1 and bondDistance 50 the shift is 0.05, so the lines
                            // are 0.1 apart.
                            int shift = getBondShiftingDirection(start, end, reference);
                            GeomCalc.scale(shift, (float)(bondRadius * bondDistance / 100D));
                            gl.glPushMatrix();
                            gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
                            gl.glBegin(GL.GL_LINES);
                            setColor(bondIterator, 1);
                            gl.glVertex3fv(GeomCalc.getVector(start), 0);
                            setColor(bondIterator, 2);
                            gl.glVertex3fv(GeomCalc.getVector(end), 0);
                            gl.glEnd();
                            gl.glTranslated(-2F * GeomCalc.getX(shift), -2F * GeomCalc.getY(shift), -2F * GeomCalc.getZ(shift));
                            gl.glBegin(GL.GL_LINES);
                            setColor(bondIterator, 1);
                            gl.glVertex3fv(GeomCalc.getVector(start), 0);
                            setColor(bondIterator, 2);
                            gl.glVertex3fv(GeomCalc.getVector(end), 0);
                            gl.glEnd();
                            gl.glPopMatrix();
                            GeomCalc.deleteVector(shift);
                        } else
                        {
                            if(displayBondOrder && bondIterator.getBondType() == 4)
                                gl.glEnable(GL.GL_LINE_STIPPLE);
                            gl.glBegin(GL.GL_LINES);
                            setColor(bondIterator, 1);
                            gl.glVertex3fv(GeomCalc.getVector(start), 0);
                            setColor(bondIterator, 2);
                            gl.glVertex3fv(GeomCalc.getVector(end), 0);
                            gl.glEnd();
                            if(displayBondOrder && bondIterator.getBondType() == 4)
                                gl.glDisable(GL.GL_LINE_STIPPLE);
                        }
                    }
                }
            bondIterator.next();
        }

        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            // Crosses are 2·ballRadius long on each axis. Here faded atoms are skipped as well as
            // hidden ones.
            if(isolatedAtoms[atomIterator.current()] && (drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                atomDrawTypes[atomIterator.current()] != HIDDEN && atomDrawTypes[atomIterator.current()] != FADED)
            {
                gl.glPushMatrix();
                gl.glTranslated(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
                gl.glBegin(GL.GL_LINES);
                gl.glVertex3d(ballRadius, 0.0D, 0.0D);
                gl.glVertex3d(-ballRadius, 0.0D, 0.0D);
                gl.glVertex3d(0.0D, ballRadius, 0.0D);
                gl.glVertex3d(0.0D, -ballRadius, 0.0D);
                gl.glVertex3d(0.0D, 0.0D, ballRadius);
                gl.glVertex3d(0.0D, 0.0D, -ballRadius);
                gl.glEnd();
                gl.glPopMatrix();
            }
            atomIterator.next();
        }

        // Undoes this method's state changes (lighting, blend, line width) so later drawing starts
        // from the usual state.
        GeomCalc.deleteVector(start);
        GeomCalc.deleteVector(end);
        GeomCalc.deleteVector(reference);
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        gl.glLineWidth(1.0F);
    }

    /**
     * Cylinder-based bond or stick, used when oldStyleStickColoring is off, with the cylinder
     * given the end colours from getColor. Only a type 2 bond drawn as BOND with displayBondOrder
     * is split. It then gets two cylinders offset by ±shift in world space, because the
     * translation comes before the bond matrix, and each is narrowed to bondWidth percent.
     */
    protected void drawBondLike(int bondDrawType, BondIteratorInterface bondIterator, int bondIndex, Cylinder cylinder)
    {
        if(displayBondOrder && bondDrawType == BOND_DRAW_TYPE_BOND && bondIterator.getBondType() == 2)
        {
            int start = GeomCalc.newVector(bondIterator.getX(1), bondIterator.getY(1), bondIterator.getZ(1));
            int end = GeomCalc.newVector(bondIterator.getX(2), bondIterator.getY(2), bondIterator.getZ(2));
            int reference = GeomCalc.newVector(bondIterator.getX(0), bondIterator.getY(0), bondIterator.getZ(0));
            int shift = getBondShiftingDirection(start, end, reference);
            GeomCalc.deleteVector(start);
            GeomCalc.deleteVector(end);
            GeomCalc.deleteVector(reference);
            GeomCalc.scale(shift, (float)(bondRadius * bondDistance / 100D));
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]), 0);
            if(bondDrawType == BOND_DRAW_TYPE_BOND)
                gl.glScaled((double)bondWidth / 100D, (double)bondWidth / 100D, 1.0D);
            byte color1[] = getColor(bondIterator, 1);
            byte color2[] = getColor(bondIterator, 2);
            cylinder.draw(gl, color1, color2);
            gl.glPopMatrix();
            gl.glPushMatrix();
            gl.glTranslated(-GeomCalc.getX(shift), -GeomCalc.getY(shift), -GeomCalc.getZ(shift));
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]), 0);
            if(bondDrawType == BOND_DRAW_TYPE_BOND)
                gl.glScaled((double)bondWidth / 100D, (double)bondWidth / 100D, 1.0D);
            byte color3[] = getColor(bondIterator, 1);
            byte color4[] = getColor(bondIterator, 2);
            cylinder.draw(gl, color3, color4);
            gl.glPopMatrix();
            GeomCalc.deleteVector(shift);
        } else
        {
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]), 0);
            byte color1[] = getColor(bondIterator, 1);
            byte color2[] = getColor(bondIterator, 2);
            cylinder.draw(gl, color1, color2);
            gl.glPopMatrix();
        }
    }

    /**
     * The old or new wire style is chosen when the list is compiled, so changing
     * oldStyleStickColoring needs needRecreateWire set.
     */
    protected void generateDListOfWire()
    {
        gl.glNewList(wireDlist, GL.GL_COMPILE);
        if(oldStyleStickColoring)
            drawOldStyleWire();
        else
            drawWire();
        gl.glEndList();
        checkErrors("generateWire");
    }

    /**
     * The visualizer's colour is set first as a default. setColor has no branch for scheme 2 and
     * sets nothing in some fallthrough cases, so that default then applies. Faded atoms are
     * included and turn gray in setColor; only hidden and filtered atoms are skipped.
     */
    protected void generateGlobalBallDlist()
    {
        gl.glNewList(globalBallDlist, GL.GL_COMPILE);
        glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            if((drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                atomDrawTypes[atomIterator.current()] != HIDDEN)
            {
                setColor(atomIterator);
                gl.glCallList(ballDlists[atomIterator.current()]);
            }
            atomIterator.next();
        }

        gl.glEndList();
        checkErrors("GenerateGlobalBalls");
    }

    protected void generateGlobalSpacefillDlist()
    {
        gl.glNewList(globalSpacefillDlist, GL.GL_COMPILE);
        glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            if((drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                atomDrawTypes[atomIterator.current()] != HIDDEN)
            {
                setColor(atomIterator);
                gl.glCallList(spacefillDlists[atomIterator.current()]);
            }
            atomIterator.next();
        }

        gl.glEndList();
        checkErrors("generate globalSpacefill");
    }

    /**
     * Joints are the unit joint sphere translated to each drawn atom. Positions are embedded, so
     * coordinate changes need this list rebuilt.
     */
    protected void generateJointDlist()
    {
        gl.glNewList(jointDlist, GL.GL_COMPILE);
        glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            if((drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                atomDrawTypes[atomIterator.current()] != HIDDEN)
            {
                setColor(atomIterator);
                gl.glPushMatrix();
                gl.glTranslated(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
                gl.glCallList(oneJointDlist);
                gl.glPopMatrix();
            }
            atomIterator.next();
        }

        gl.glEndList();
        checkErrors("generate joints");
    }

    /**
     * i counts every bond, drawn or not, so it matches the index used for bondDlists in
     * generateBondLists. Both rely on getBondIterator(true) visiting bonds in the same order each
     * time.
     */
    protected void generateGlobalBondDlist()
    {
        int i = 0;
        gl.glNewList(globalBondDlist, GL.GL_COMPILE);
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            if((drawHydrogens || bondIterator.getAtomType(1) != 1 && bondIterator.getAtomType(2) != 1) && (drawLonePairs || bondIterator.getAtomType(1) != LONE_PAIR_TYPE && bondIterator.getAtomType(2) != LONE_PAIR_TYPE) && 
                atomDrawTypes[bondIterator.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bondIterator.getAtomIndex(2)] != HIDDEN)
                gl.glCallList(bondDlists[i]);
            bondIterator.next();
            i++;
        }

        gl.glEndList();
        checkErrors("generate global bond");
    }

    /**
     * Despite the name, no display list is compiled. It builds an AromaticRings object for the
     * current draw type from the underlying Molecule, taken from the macro-molecule component when
     * there is one. If construction throws, the message is printed and the previous object, or
     * null, stays in use.
     */
    protected void generateGlobalAromaticRingDlist()
    {
        MacroMoleculeComponent macroComponent = ((MacroMoleculeComponent.MoleculeVisualizer)molecule).getMacroMoleculeComponent();
        Molecule molecule1 = macroComponent != null ? macroComponent.getMolecule() : ((MoleculeComponent)molecule).getMolecule();
        try
        {
            _aromaticRings = new AromaticRings(drawType, molecule1);
        }
        catch(Exception exception)
        {
            System.out.println("Exception during aromatic ring generation:\n" + exception.getMessage());
        }
        checkErrors("generate global aromatic ring");
    }

    protected void generateGlobalStickDlist()
    {
        int i = 0;
        gl.glNewList(globalStickDlist, GL.GL_COMPILE);
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            if((drawHydrogens || bondIterator.getAtomType(1) != 1 && bondIterator.getAtomType(2) != 1) && (drawLonePairs || bondIterator.getAtomType(1) != LONE_PAIR_TYPE && bondIterator.getAtomType(2) != LONE_PAIR_TYPE) && 
                atomDrawTypes[bondIterator.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bondIterator.getAtomIndex(2)] != HIDDEN)
                gl.glCallList(stickDlists[i]);
            bondIterator.next();
            i++;
        }

        gl.glEndList();
        checkErrors("generate global stick");
    }

    /**
     * Compiles a list for every atom, with no visibility filtering. Hiding, showing or fading an
     * atom therefore only needs the global lists rebuilt.
     */
    protected void generateBallLists()
    {
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            gl.glNewList(ballDlists[atomIterator.current()], GL.GL_COMPILE);
            drawBall(atomIterator);
            gl.glEndList();
            atomIterator.next();
        }

        checkErrors("generate ball");
    }

    /**
     * The unit ball already has radius ballRadius, so the scale here is a factor. With scaledBalls
     * the factor is the atomic radius, or 0.5 for lone pairs. Otherwise only type 1 and lone-pair
     * atoms get 0.5; with ballRadius 0.3 they end up 0.15.
     */
    protected void drawBall(AtomIteratorInterface atomiterator)
    {
        gl.glPushMatrix();
        gl.glTranslated(atomiterator.getX(), atomiterator.getY(), atomiterator.getZ());
        if(scaledBalls)
        {
            double radius = PeriodicSystem.getAtomicRadius(atomiterator.getAtomType());
            if(atomiterator.getAtomType() == LONE_PAIR_TYPE)
                radius = 0.5D;
            gl.glScaled(radius, radius, radius);
        } else
        if(atomiterator.getAtomType() == 1 || atomiterator.getAtomType() == LONE_PAIR_TYPE)
            gl.glScaled(0.5D, 0.5D, 0.5D);
        gl.glCallList(oneBallDlist);
        gl.glPopMatrix();
    }

    protected void generateSpacefillLists()
    {
        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            gl.glNewList(spacefillDlists[atomIterator.current()], GL.GL_COMPILE);
            drawSpacefill(atomIterator);
            gl.glEndList();
            atomIterator.next();
        }

        checkErrors("generate spacefill");
    }

    /**
     * The spacefill primitive has radius 1, so scaling by the van der Waals radius gives the
     * sphere its size. Lone pairs take type 1's radius.
     */
    protected void drawSpacefill(AtomIteratorInterface atomiterator)
    {
        gl.glPushMatrix();
        gl.glTranslated(atomiterator.getX(), atomiterator.getY(), atomiterator.getZ());
        double radius = PeriodicSystem.getVanDerWaalsRadius(atomiterator.getAtomType());
        if(atomiterator.getAtomType() == LONE_PAIR_TYPE)
            radius = PeriodicSystem.getVanDerWaalsRadius(1);
        gl.glScaled(radius, radius, radius);
        gl.glCallList(oneSpacefillDlist);
        gl.glPopMatrix();
    }

    /**
     * Old style passes the unit bond list id, new style the cylinder object. Colours and positions
     * are baked into each compiled list.
     */
    protected void generateBondLists()
    {
        int i = 0;
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            gl.glNewList(bondDlists[i], GL.GL_COMPILE);
            if(oldStyleStickColoring)
                drawOldStyleBondLike(BOND_DRAW_TYPE_BOND, bondIterator, i, oneBondDlist);
            else
                drawBondLike(BOND_DRAW_TYPE_BOND, bondIterator, i, bond);
            gl.glEndList();
            bondIterator.next();
            i++;
        }

        checkErrors("generate bond");
    }

    protected void generateAromaticringList()
    {
    }

    /**
     * Same as generateBondLists, but BOND_DRAW_TYPE_STICK never splits a bond for bond order.
     */
    protected void generateStickLists()
    {
        int i = 0;
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            gl.glNewList(stickDlists[i], GL.GL_COMPILE);
            if(oldStyleStickColoring)
                drawOldStyleBondLike(BOND_DRAW_TYPE_STICK, bondIterator, i, oneStickDlist);
            else
                drawBondLike(BOND_DRAW_TYPE_STICK, bondIterator, i, stick);
            gl.glEndList();
            bondIterator.next();
            i++;
        }

        checkErrors("generate stick");
    }

    /**
     * The per-item ball, spacefill and old-style bond and stick lists call these primitives by id.
     * Rebuilding a primitive here updates them when they next run, without recompiling them.
     */
    protected void generateRendererDlists()
    {
        if(needRecreateOneJoint)
        {
            generateOneJointDlist();
            needRecreateOneJoint = false;
        }
        if(needRecreateOneBall)
        {
            generateOneBallDlist();
            needRecreateOneBall = false;
        }
        if(needRecreateOneSpacefill)
        {
            generateOneSpacefillDlist();
            needRecreateOneSpacefill = false;
        }
        if(needRecreateOneBond)
        {
            generateOneBondDlist();
            needRecreateOneBond = false;
        }
        if(needRecreateOneStick)
        {
            generateOneStickDlist();
            needRecreateOneStick = false;
        }
    }

    /**
     * Each generateOne* method fetches a primitive for the current precision and radius and
     * compiles it into that primitive's fixed list id. The id stays valid for every list that
     * calls it.
     */
    protected void generateOneJointDlist()
    {
        joint = Renderer.spheres.getUniformSphere(jointPrecision, (float)jointRadius);
        joint.generateRendererDisplayList(oneJointDlist, gl);
    }

    protected void generateOneBallDlist()
    {
        ball = Renderer.spheres.getUniformSphere(ballPrecision, (float)ballRadius);
        ball.generateRendererDisplayList(oneBallDlist, gl);
    }

    protected void generateOneSpacefillDlist()
    {
        // Radius 1, so drawSpacefill's scale alone sets each atom's size.
        spacefill = Renderer.spheres.getUniformSphere(spacefillPrecision, 1.0F);
        spacefill.generateRendererDisplayList(oneSpacefillDlist, gl);
    }

    protected void generateOneBondDlist()
    {
        // Length 1 lets the bond matrices' z-scale stretch the cylinder to the bond length. The
        // two unit disks made here are scaled down and used by drawAromaticBond.
        bond = Renderer.cylinders.getCylinder(bondSlicePrecision, 1, bondRadius);
        bond.generateRendererDisplayList(oneBondDlist, gl);
        upperDisk = new Disk(1.0D, bondSlicePrecision, true);
        upperDisk.create();
        upperDisk.generateRendererDisplayList(upperDiskDlist, gl);
        lowerDisk = new Disk(1.0D, bondSlicePrecision, false);
        lowerDisk.create();
        lowerDisk.generateRendererDisplayList(lowerDiskDlist, gl);
    }

    protected void generateOneStickDlist()
    {
        stick = Renderer.cylinders.getCylinder(stickSlicePrecision, 1, stickRadius);
        stick.generateRendererDisplayList(oneStickDlist, gl);
    }

    public void location(int i)
    {
    }

    public void orientation(int i, double values[])
    {
    }

    /**
     * Sets the current GL colour for one atom. Fading wins over every scheme. Scheme 3 falls back
     * to the visualizer colour for non-polymer iterators. Schemes without a branch here (2, and 11
     * or 12 when their conditions fail) leave the current colour unchanged.
     */
    public void setColor(AtomIteratorInterface atomiterator)
    {
        if(isAtomFaded(atomiterator.current()))
            gl.glColor3bv(Colors.gray, 0);
        else
        if(colorType == 1)
        {
            gl.glColor3bv(Colors.getCPKByteColor(atomiterator.getAtomType()), 0);
        } else
        if(colorType == 3)
        {
            if(!(atomiterator instanceof MacroMolecule.Polymer.AtomIterator))
            {
                glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
                return;
            }
            Polymer.AtomIterator polymerIterator = (Polymer.AtomIterator)atomiterator;
            gl.glColor3bv(Colors.getResidueByteColor(polymerIterator.getResidueType()), 0);
        } else
        if(colorType == 4)
        {
            int chainNumber = ((PolymerVisualizer)molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        } else
        if(colorType == 5)
            gl.glColor3bv(Colors.getSecondaryTypeColor(atomiterator.getSecondaryStructureType()), 0);
        else
        if(colorType == 11 && (atomiterator instanceof MacroMolecule.Protein.AtomIterator) && rainbowPalette != null)
        {
            // Counts C-alpha atoms until one shares the atom's residue; the count is that
            // residue's position. An atom in the third residue gets palette entry startIndex + 2.
            // If no C-alpha matches, no colour is set. The scan is linear for each atom.
            int residueIndex = 0;
            Protein.AtomIterator cAlphaIterator = ((Protein)((PolymerVisualizer)molecule).getPolymer()).getCAlphaAtomIterator();
            for(cAlphaIterator.reset(); cAlphaIterator.hasNext();)
            {
                if(cAlphaIterator.sameResidue(cAlphaIterator.current(), atomiterator.current()))
                {
                    gl.glColor3bv(rainbowPalette.getByteColor(startIndex + residueIndex), 0);
                    break;
                }
                cAlphaIterator.next();
                residueIndex++;
            }

        } else
        if(colorType == 12 && bfactorPalette != null)
        {
            float bFactor = ((PolymerVisualizer)molecule).getAtomProperty().getBFactor(atomiterator.current());
            gl.glColor3bv(bfactorPalette.getByteColor(bFactor), 0);
        }
    }

    /**
     * Per-end version of setColor, with end i being 1 or 2. Scheme 11 uses end 1's residue for
     * both ends.
     */
    public void setColor(BondIteratorInterface bondIterator, int i)
    {
        if(isAtomFaded(bondIterator.getAtomIndex(i)))
            gl.glColor3bv(Colors.gray, 0);
        else
        if(colorType == 1)
        {
            gl.glColor3bv(Colors.getCPKByteColor(bondIterator.getAtomType(i)), 0);
        } else
        if(colorType == 3)
        {
            if(!(bondIterator instanceof MacroMolecule.Polymer.BondIterator))
            {
                glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
                return;
            }
            Polymer.BondIterator polymerIterator = (Polymer.BondIterator)bondIterator;
            gl.glColor3bv(Colors.getResidueByteColor(polymerIterator.getResidueType(i)), 0);
        } else
        if(colorType == 4)
        {
            int chainNumber = ((PolymerVisualizer)molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        } else
        if(colorType == 5)
            gl.glColor3bv(Colors.getSecondaryTypeColor(bondIterator.getSecondaryStructureType(i)), 0);
        else
        if(colorType == 11 && (bondIterator instanceof MacroMolecule.Protein.BondIterator) && rainbowPalette != null)
        {
            int residueIndex = 0;
            Protein.AtomIterator cAlphaIterator = ((Protein)((PolymerVisualizer)molecule).getPolymer()).getCAlphaAtomIterator();
            for(cAlphaIterator.reset(); cAlphaIterator.hasNext();)
            {
                if(cAlphaIterator.sameResidue(cAlphaIterator.current(), bondIterator.getAtomIndex(1)))
                {
                    gl.glColor3bv(rainbowPalette.getByteColor(startIndex + residueIndex), 0);
                    break;
                }
                cAlphaIterator.next();
                residueIndex++;
            }

        } else
        if(colorType == 12 && bfactorPalette != null)
        {
            float bFactor = ((PolymerVisualizer)molecule).getAtomProperty().getBFactor(bondIterator.getAtomIndex(i));
            gl.glColor3bv(bfactorPalette.getByteColor(bFactor), 0);
        }
    }

    /**
     * Gives colours as bytes for Cylinder.draw. Fading is not considered here. The single-colour
     * and fallback cases halve each 0–255 component, so (200, 100, 50) becomes (100, 50, 25).
     * Halving keeps every value at 127 or below, so the byte cast does not wrap. Schemes 11, and
     * 12 without a palette, get silver.
     */
    public byte[] getColor(BondIteratorInterface bondIterator, int i)
    {
        if(colorType == 2)
        {
            Color color = ((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor();
            byte halfColor[] = new byte[3];
            halfColor[0] = (byte)(color.getRed() / 2);
            halfColor[1] = (byte)(color.getGreen() / 2);
            halfColor[2] = (byte)(color.getBlue() / 2);
            return halfColor;
        }
        if(colorType == 1)
            return Colors.getCPKByteColor(bondIterator.getAtomType(i));
        if(colorType == 3)
        {
            if(!(bondIterator instanceof MacroMolecule.Polymer.BondIterator))
            {
                Color color1 = ((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor();
                byte halfColor[] = new byte[3];
                halfColor[0] = (byte)(color1.getRed() / 2);
                halfColor[1] = (byte)(color1.getGreen() / 2);
                halfColor[2] = (byte)(color1.getBlue() / 2);
                return halfColor;
            } else
            {
                return Colors.getResidueByteColor(((Polymer.BondIterator)bondIterator).getResidueType(i));
            }
        }
        if(colorType == 4)
            return Colors.getChainColor(((PolymerVisualizer)molecule).getChainNumber());
        if(colorType == 5)
        {
            if(!(bondIterator instanceof MacroMolecule.Polymer.BondIterator))
            {
                Color color2 = ((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor();
                byte halfColor[] = new byte[3];
                halfColor[0] = (byte)(color2.getRed() / 2);
                halfColor[1] = (byte)(color2.getGreen() / 2);
                halfColor[2] = (byte)(color2.getBlue() / 2);
                return halfColor;
            } else
            {
                return Colors.getSecondaryTypeColor(((Polymer.BondIterator)bondIterator).getSecondaryStructureType(i));
            }
        }
        if(colorType == 12 && bfactorPalette != null)
        {
            float bFactor = ((PolymerVisualizer)molecule).getAtomProperty().getBFactor(bondIterator.getAtomIndex(i));
            return bfactorPalette.getByteColor(bFactor);
        } else
        {
            return Colors.silver;
        }
    }

    /**
     * New precision or radius affects the unit primitives. Cylinder-based bond and stick lists
     * embed the old cylinder's drawing, so they are marked as well.
     */
    public void qualityChanged()
    {
        needRecreateOneRendererDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateAromaticRings = true;
    }

    /**
     * Global lists apply the drawHydrogens and drawLonePairs filters when compiled. The composite
     * needs no rebuild because it calls them by id.
     */
    public void showHydrogensChanged()
    {
        needRecreateGlobalDLists();
        needRecreateSelectionDlist = true;
    }

    /**
     * Bond and stick lists bake in colours, and the global lists set per-atom colours. Ball lists
     * hold no colour and stay valid. The selection list is only marked when something is selected.
     */
    public void colorTypeChanged()
    {
        needRecreateGlobalDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateAromaticRings = true;
        if(selectedAtomCount > 0)
            needRecreateSelectionDlist = true;
    }

    /**
     * The composite's contents depend on drawType. The per-type lists are built lazily by
     * generateNecessaryDisplayLists on the next draw.
     */
    public void drawTypeChanged()
    {
        needRecreateDisplayList = true;
        needRecreateSelectionDlist = true;
        needRecreateAromaticRings = true;
    }

    /**
     * Marks the bond, stick and wire lists, whose compiled path depends on oldStyleStickColoring,
     * and the aromatic rings.
     */
    public void stickStyleChanged()
    {
        if(oldStyleStickColoring && firstHalfMatrices == null)
            ;
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateWire = true;
        needRecreateAromaticRings = true;
    }

    /**
     * Bond matrices are recomputed first, because bond and stick lists read them while compiling.
     * Every list that embeds positions is then marked. Global lists only call per-item lists by
     * id, so they are not marked.
     */
    public void coordinatesChanged()
    {
        setBondMatrices(molecule.getBondIterator(true));
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateBalls = true;
        needRecreateSpacefills = true;
        needRecreateWire = true;
        needRecreateJoints = true;
        needRecreateAromaticRings = true;
    }

    /**
     * False for atoms removed by the hydrogen or lone-pair filter, and for hidden or faded atoms.
     * Faded atoms thus get no selection marker from drawAtomSelection.
     */
    public boolean isAtomVisible(int i)
    {
        if(!drawHydrogens && props.getType(i) == 1)
            return false;
        if(!drawLonePairs && props.getType(i) == LONE_PAIR_TYPE)
            return false;
        return atomDrawTypes[i] != HIDDEN && atomDrawTypes[i] != FADED;
    }

    public boolean isAtomFaded(int i)
    {
        return atomDrawTypes[i] == FADED;
    }

    public int getAtomDrawType(int i)
    {
        return atomDrawTypes[i];
    }

    /**
     * Fading in or out changes the gray colour baked into bond and stick lists, so those are
     * marked only when FADED is involved on either side. Every change affects the global lists'
     * filters.
     */
    public void setAtomDrawType(int i, int type)
    {
        if(type == FADED || atomDrawTypes[i] == FADED)
        {
            needRecreateBonds = true;
            needRecreateSticks = true;
        }
        atomDrawTypes[i] = type;
        needRecreateGlobalDLists();
    }

    /**
     * Updates the count only on a real change. Selecting twice does not count twice, which
     * generateSelectionDlist needs for its early stop.
     */
    public void selectAtom(int i)
    {
        if(!selectedAtoms[i])
        {
            selectedAtoms[i] = true;
            selectedAtomCount++;
            needRecreateSelectionDlist = true;
        }
    }

    public void unSelectAtom(int i)
    {
        if(selectedAtoms[i])
        {
            selectedAtoms[i] = false;
            selectedAtomCount--;
            needRecreateSelectionDlist = true;
        }
    }

    public int selectedAtomCount()
    {
        return selectedAtomCount;
    }

    public boolean isSelectedAtom(int i)
    {
        return selectedAtoms[i];
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * The composite embeds the material calls and the wire list embeds the line width, so both are
     * rebuilt when the highlight flips.
     */
    public void setHighlighted(boolean flag)
    {
        if(highlighted == flag)
            return;
        highlighted = flag;
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }

    /**
     * Reads one pending GL error and prints it with the given label; success is skipped by
     * comparing with GLU's "no error" text. glGetError reports one error flag per call, so an
     * earlier error may surface under a later label.
     */
    private void checkErrors(String s)
    {
        int error = gl.glGetError();
        String s1 = glu.gluErrorString(error);
        if(s1 != null && !s1.equals("no error"))
            System.out.println("  >>>  " + s + ": " + s1 + "  <<<  ");
    }

    /**
     * Draws one cylinder of an old-style multiple bond. The rotation by −angle about direction × z
     * turns +z onto the bond direction. The piece starts at the start atom, or at the midpoint for
     * a second half, and is half length unless it is a whole bond. (dx, dy, dz) is applied after
     * the rotation, so the offset lies across the bond. The cross-section is scaled to bondWidth
     * percent.
     */
    private void drawBond(BondIteratorInterface bondIterator, float dx, float dy, float dz, int atom, int start, int end, BondDrawType pieceType)
    {
        gl.glPushMatrix();
        double length = GeomCalc.distance(start, end);
        int direction = GeomCalc.sub(end, start);
        GeomCalc.normalize(direction);
        int zAxis = GeomCalc.newVector(0.0F, 0.0F, 1.0F);
        int axis = GeomCalc.cross(direction, zAxis);
        double angle = Math.acos(GeomCalc.dot(direction, zAxis)) * 180D / 3.1415926535897931D;
        if(pieceType != BondDrawType.SecondHalf)
        {
            gl.glTranslated(GeomCalc.getX(start), GeomCalc.getY(start), GeomCalc.getZ(start));
        } else
        {
            int middle = GeomCalc.half(start, end);
            gl.glTranslated(GeomCalc.getX(middle), GeomCalc.getY(middle), GeomCalc.getZ(middle));
            GeomCalc.deleteVector(middle);
        }
        if(pieceType != BondDrawType.OnePiece)
            length /= 2D;
        gl.glRotated(-angle, GeomCalc.getX(axis), GeomCalc.getY(axis), GeomCalc.getZ(axis));
        gl.glTranslated(dx, dy, dz);
        gl.glScaled((double)bondWidth / 100D, (double)bondWidth / 100D, length);
        setColor(bondIterator, atom);
        gl.glCallList(oneBondDlist);
        gl.glPopMatrix();
        GeomCalc.deleteVector(axis);
        GeomCalc.deleteVector(zAxis);
    }

    /**
     * Old-style bond or stick drawing through a unit primitive list. Scheme 2 gets its colour
     * here, since setColor does not handle it. Other bonds use the precomputed matrices: one piece
     * coloured by end 1, or two halves coloured by their own ends.
     */
    protected void drawOldStyleBondLike(int bondDrawType, BondIteratorInterface bondIterator, int bondIndex, int rendererDlist)
    {
        if(colorType == 2)
            glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        // Bond types 2 and 3 in BOND mode with displayBondOrder are split into parallel pieces.
        // With bondRadius 0.1 and bondDistance 150 the offset is 0.15.
        if(displayBondOrder && bondDrawType == BOND_DRAW_TYPE_BOND && (bondIterator.getBondType() == 2 || bondIterator.getBondType() == 3))
        {
            int start = GeomCalc.newVector(bondIterator.getX(1), bondIterator.getY(1), bondIterator.getZ(1));
            int end = GeomCalc.newVector(bondIterator.getX(2), bondIterator.getY(2), bondIterator.getZ(2));
            float offset = (float)(bondRadius * bondDistance / 100D);
            // When drawBondOnePiece says the ends differ, each piece is drawn as a first half in
            // end 1's colour, followed below by second halves in end 2's colour.
            BondDrawType pieceType = !drawBondOnePiece(bondIterator) ? BondDrawType.FirstHalf : BondDrawType.OnePiece;
            if(bondIterator.getBondType() == 2)
            {
                drawBond(bondIterator, -offset, 0.0F, 0.0F, 1, start, end, pieceType);
                drawBond(bondIterator, offset, 0.0F, 0.0F, 1, start, end, pieceType);
                if(pieceType == BondDrawType.FirstHalf)
                {
                    drawBond(bondIterator, -offset, 0.0F, 0.0F, 2, start, end, BondDrawType.SecondHalf);
                    drawBond(bondIterator, offset, 0.0F, 0.0F, 2, start, end, BondDrawType.SecondHalf);
                }
            } else
            if(bondIterator.getBondType() == 3)
            {
                // Type 3 pieces sit at (−o, o), (−o, −o) and (o, 0) across the bond, so the three
                // lines do not lie in one plane.
                drawBond(bondIterator, -offset, offset, 0.0F, 1, start, end, pieceType);
                drawBond(bondIterator, -offset, -offset, 0.0F, 1, start, end, pieceType);
                drawBond(bondIterator, offset, 0.0F, 0.0F, 1, start, end, pieceType);
                if(pieceType == BondDrawType.FirstHalf)
                {
                    drawBond(bondIterator, -offset, offset, 0.0F, 2, start, end, BondDrawType.SecondHalf);
                    drawBond(bondIterator, -offset, -offset, 0.0F, 2, start, end, BondDrawType.SecondHalf);
                    drawBond(bondIterator, offset, 0.0F, 0.0F, 2, start, end, BondDrawType.SecondHalf);
                }
            }
            GeomCalc.deleteVector(start);
            GeomCalc.deleteVector(end);
        } else
        if(drawBondOnePiece(bondIterator))
        {
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[bondIndex]), 0);
            setColor(bondIterator, 1);
            gl.glCallList(rendererDlist);
            gl.glPopMatrix();
        } else
        {
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[bondIndex]), 0);
            setColor(bondIterator, 1);
            gl.glCallList(rendererDlist);
            gl.glPopMatrix();
            gl.glPushMatrix();
            gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[bondIndex]), 0);
            setColor(bondIterator, 2);
            gl.glCallList(rendererDlist);
            gl.glPopMatrix();
        }
    }

    /**
     * Draws a unit-length bond as dashes. Each of the segments draws a half-length piece capped by
     * a lower disk at its start and an upper disk at its end, with the disks scaled to 0.1 across.
     * With 4 segments the dashes cover 0–0.125, 0.25–0.375, 0.5–0.625 and 0.75–0.875.
     */
    private void drawAromaticBond(int segments)
    {
        float f = 1.0F / (float)segments;
        float f1 = f / 2F;
        for(int i = 0; i < segments; i++)
        {
            gl.glPushMatrix();
            gl.glTranslatef(0.0F, 0.0F, (float)i * f);
            gl.glScalef(1.0F, 1.0F, f1);
            gl.glCallList(oneBondDlist);
            gl.glPopMatrix();
        }

        for(int i = 0; i < segments; i++)
        {
            gl.glPushMatrix();
            gl.glTranslatef(0.0F, 0.0F, (float)i * f);
            gl.glScalef(0.1F, 0.1F, 1.0F);
            gl.glCallList(lowerDiskDlist);
            gl.glPopMatrix();
        }

        for(int i = 0; i < segments; i++)
        {
            gl.glPushMatrix();
            gl.glTranslatef(0.0F, 0.0F, (float)i * f + f1);
            gl.glScalef(0.1F, 0.1F, 1.0F);
            gl.glCallList(upperDiskDlist);
            gl.glPopMatrix();
        }

    }

    /**
     * Old-style wire. Lines get flat colours per piece, and a bond whose ends differ in colour key
     * is split at the midpoint, each half in its own end's colour. Otherwise it follows drawWire's
     * filtering, isolated-atom crosses and state restoring.
     */
    protected void drawOldStyleWire()
    {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        if(highlighted)
            gl.glLineWidth((float)lineWidth + 1.0F);
        else
            gl.glLineWidth((float)lineWidth);
        if(colorType == 2)
            glColor(((MacroMoleculeComponent.MoleculeVisualizer)molecule).getColor());
        int start = GeomCalc.newVector();
        int end = GeomCalc.newVector();
        int reference = GeomCalc.newVector();
        BondIteratorInterface bondIterator = molecule.getBondIterator(true);
        boolean isolatedAtoms[] = new boolean[atomDrawTypes.length];
        Arrays.fill(isolatedAtoms, true);
        gl.glLineStipple(1, (short)-3856);
        for(bondIterator.reset(); bondIterator.hasNext();)
        {
            if(atomDrawTypes[bondIterator.getAtomIndex(1)] != HIDDEN && atomDrawTypes[bondIterator.getAtomIndex(2)] != HIDDEN)
                if(drawHydrogens || bondIterator.getAtomType(1) != 1 && bondIterator.getAtomType(2) != 1)
                {
                    if(drawLonePairs || bondIterator.getAtomType(1) != LONE_PAIR_TYPE && bondIterator.getAtomType(2) != LONE_PAIR_TYPE)
                    {
                        GeomCalc.setVector(start, bondIterator.getX(1), bondIterator.getY(1), bondIterator.getZ(1));
                        GeomCalc.setVector(end, bondIterator.getX(2), bondIterator.getY(2), bondIterator.getZ(2));
                        // Without a usable reference point (NaN x), the component-wise sum of the
                        // two end positions is used as the reference for the shift direction.
                        if(Double.isNaN(bondIterator.getX(0)))
                            GeomCalc.setVector(reference, bondIterator.getX(1) + bondIterator.getX(2), bondIterator.getY(1) + bondIterator.getY(2), bondIterator.getZ(1) + bondIterator.getZ(2));
                        else
                            GeomCalc.setVector(reference, bondIterator.getX(0), bondIterator.getY(0), bondIterator.getZ(0));
                        int middle = GeomCalc.half(start, end);
                        isolatedAtoms[bondIterator.getAtomIndex(1)] = false;
                        isolatedAtoms[bondIterator.getAtomIndex(2)] = false;
                        if(displayBondOrder && bondIterator.getBondType() == 2)
                        {
                            int shift = getBondShiftingDirection(start, end, reference);
                            GeomCalc.scale(shift, (float)(bondRadius * bondDistance / 100D));
                            if(drawBondOnePiece(bondIterator))
                            {
                                gl.glPushMatrix();
                                gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
                                setColor(bondIterator, 1);
                                drawLine(start, end);
                                gl.glTranslated(-2F * GeomCalc.getX(shift), -2F * GeomCalc.getY(shift), -2F * GeomCalc.getZ(shift));
                                drawLine(start, end);
                                gl.glPopMatrix();
                            } else
                            {
                                gl.glPushMatrix();
                                gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                                gl.glTranslated(-2F * GeomCalc.getX(shift), -2F * GeomCalc.getY(shift), -2F * GeomCalc.getZ(shift));
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                                gl.glPopMatrix();
                            }
                            GeomCalc.deleteVector(shift);
                        } else
                        if(displayBondOrder && bondIterator.getBondType() == 3)
                        {
                            // Type 3 draws the bond line itself plus copies at +shift and −shift,
                            // reached by translating by +shift and then −2·shift.
                            int shift = getBondShiftingDirection(start, end, reference);
                            GeomCalc.scale(shift, (float)(bondRadius * bondDistance / 100D));
                            if(drawBondOnePiece(bondIterator))
                            {
                                gl.glPushMatrix();
                                setColor(bondIterator, 1);
                                drawLine(start, end);
                                gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
                                drawLine(start, end);
                                gl.glTranslated(-2F * GeomCalc.getX(shift), -2F * GeomCalc.getY(shift), -2F * GeomCalc.getZ(shift));
                                drawLine(start, end);
                                gl.glPopMatrix();
                            } else
                            {
                                gl.glPushMatrix();
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                                gl.glTranslated(GeomCalc.getX(shift), GeomCalc.getY(shift), GeomCalc.getZ(shift));
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                                gl.glTranslated(-2F * GeomCalc.getX(shift), -2F * GeomCalc.getY(shift), -2F * GeomCalc.getZ(shift));
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                                gl.glPopMatrix();
                            }
                            GeomCalc.deleteVector(shift);
                        } else
                        {
                            if(displayBondOrder && bondIterator.getBondType() == 4)
                                gl.glEnable(GL.GL_LINE_STIPPLE);
                            if(drawBondOnePiece(bondIterator))
                            {
                                setColor(bondIterator, 1);
                                drawLine(start, end);
                            } else
                            {
                                setColor(bondIterator, 1);
                                drawLine(start, middle);
                                setColor(bondIterator, 2);
                                drawLine(middle, end);
                            }
                            if(displayBondOrder && bondIterator.getBondType() == 4)
                                gl.glDisable(GL.GL_LINE_STIPPLE);
                        }
                        GeomCalc.deleteVector(middle);
                    }
                }
            bondIterator.next();
        }

        AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
        for(atomIterator.reset(); atomIterator.hasNext();)
        {
            // Unlike drawWire, faded isolated atoms still get a cross, coloured gray by setColor.
            if(isolatedAtoms[atomIterator.current()] && (drawHydrogens || atomIterator.getAtomType() != 1) && (drawLonePairs || atomIterator.getAtomType() != LONE_PAIR_TYPE) && 
                atomDrawTypes[atomIterator.current()] != HIDDEN)
            {
                setColor(atomIterator);
                gl.glPushMatrix();
                gl.glTranslated(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ());
                gl.glBegin(GL.GL_LINES);
                gl.glVertex3d(ballRadius, 0.0D, 0.0D);
                gl.glVertex3d(-ballRadius, 0.0D, 0.0D);
                gl.glVertex3d(0.0D, ballRadius, 0.0D);
                gl.glVertex3d(0.0D, -ballRadius, 0.0D);
                gl.glVertex3d(0.0D, 0.0D, ballRadius);
                gl.glVertex3d(0.0D, 0.0D, -ballRadius);
                gl.glEnd();
                gl.glPopMatrix();
            }
            atomIterator.next();
        }

        GeomCalc.deleteVector(start);
        GeomCalc.deleteVector(end);
        GeomCalc.deleteVector(reference);
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        gl.glLineWidth(1.0F);
    }

    private void drawLine(int from, int to)
    {
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(from), 0);
        gl.glVertex3fv(GeomCalc.getVector(to), 0);
        gl.glEnd();
    }

    /**
     * Works on a clone of the molecule. All bonds except type 4 are removed, then atoms left with
     * no bonds. The SSSR of what remains gives each ring as atom indices into the stripped clone,
     * and each ring gets an AromaticRing with its geometry. Only MoleculeComponent molecules are
     * handled.
     */
    private void findAromaticRings()
    {
        if(!(this.molecule instanceof MoleculeComponent))
            return;
        ((MoleculeComponent)this.molecule).getMolecule().cloneMolecule();
        Molecule molecule = ((MoleculeComponent)this.molecule).getMolecule().cloneMolecule();
        for(int i = 0; i < molecule.getBondCount(); i++)
            if(molecule.getBond(i).getType() != 4)
                molecule.removeBond(molecule.getBond(i));

        for(int i = 0; i < molecule.getAtomCount(); i++)
            if(molecule.getAtom(i).getBondCount() == 0)
                molecule.removeAtom(molecule.getAtom(i));

        int sssr[][] = molecule.getSSSR();
        this.rings = new AromaticRing[sssr.length];
        for(int i = 0; i < sssr.length; i++)
        {
            rings[i] = new AromaticRing(sssr[i].length);
            for(int k = 0; k < sssr[i].length; k++)
                rings[i].set(k, molecule.getAtom(sssr[i][k]));

            rings[i].computeGeometry();
        }

    }

    /**
     * Draws the ring circles unlit and blended, restoring lighting afterwards. It does nothing
     * until findAromaticRings has filled rings.
     */
    private void drawAromaticRing()
    {
        if(rings == null)
            return;
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        for(int i = 0; i < rings.length; i++)
            rings[i].drawRing();

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Circle drawn inside one ring. It keeps the ring's atoms and GeomCalc handles for its centre,
     * unit normal, the start point on atom 0 and an in-plane reference point. computeGeometry must
     * run before drawRing, and finalize frees the handles.
     */
    private class AromaticRing
    {

        MolAtom ringAtoms[];
        int normal;
        int center;
        int radiusVector;
        double angle;
        double angleZ;
        double radius;
        int zAxis;

        public AromaticRing()
        {
        }

        public AromaticRing(int i)
        {
            ringAtoms = new MolAtom[i];
        }

        @Override
        public void finalize()
        {
            GeomCalc.deleteVector(center);
            GeomCalc.deleteVector(normal);
            GeomCalc.deleteVector(radiusVector);
            GeomCalc.deleteVector(zAxis);
        }

        public void set(int i, MolAtom molatom)
        {
            ringAtoms[i] = molatom;
        }

        public void drawRing()
        {
            drawCircle();
        }

        /**
         * The normal is (a0 − a1) × (a2 − a1), normalised, and first is restored to a0 afterwards.
         * The centre is the mean of all atom positions. The radius is 0.3 times the distance from
         * atom 0 to the atom at index n/2: for a hexagon with opposite atoms 2.8 apart, 0.84.
         */
        public void computeGeometry()
        {
            center = GeomCalc.newVector();
            int first = GeomCalc.newVector((float)ringAtoms[0].getX(), (float)ringAtoms[0].getY(), (float)ringAtoms[0].getZ());
            int second = GeomCalc.newVector((float)ringAtoms[1].getX(), (float)ringAtoms[1].getY(), (float)ringAtoms[1].getZ());
            int current = GeomCalc.newVector((float)ringAtoms[2].getX(), (float)ringAtoms[2].getY(), (float)ringAtoms[2].getZ());
            GeomCalc.decrease(first, second);
            GeomCalc.decrease(current, second);
            normal = GeomCalc.cross(first, current);
            GeomCalc.normalize(normal);
            GeomCalc.increase(first, second);
            for(int l = 0; l < ringAtoms.length; l++)
            {
                GeomCalc.setVector(current, (float)ringAtoms[l].getX(), (float)ringAtoms[l].getY(), (float)ringAtoms[l].getZ());
                GeomCalc.increase(center, current);
                if(l == ringAtoms.length / 2)
                    radius = (0.59999999999999998D * GeomCalc.distance(first, current)) / 2D;
            }

            GeomCalc.scale(center, 1.0F / (float)ringAtoms.length);
            radiusVector = GeomCalc.newVector(first);
            GeomCalc.deleteVector(first);
            GeomCalc.deleteVector(second);
            GeomCalc.deleteVector(current);
            findVectorsInPlane();
        }

        /**
         * Moves to the ring centre and turns +z onto the normal, with the same formula as the bond
         * matrices. The −angleZ turn about z then puts the circle's start at atom 0. Each atom
         * gets 10 segments, plus one closing vertex: six atoms give 61 vertices, the last equal to
         * the first.
         */
        private void drawCircle()
        {
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(center), GeomCalc.getY(center), GeomCalc.getZ(center));
            angle = Math.acos(GeomCalc.getZ(normal)) * 180D / 3.1415926535897931D;
            gl.glRotated(angle, -GeomCalc.getY(normal), GeomCalc.getX(normal), 0.0D);
            gl.glRotated(-angleZ, 0.0D, 0.0D, 1.0D);
            int segments = ringAtoms.length * 10;
            gl.glBegin(GL.GL_LINE_STRIP);
            for(int j = 0; j < segments + 1; j++)
            {
                // Vertex 0 is yellow and vertex 5 green. Every later multiple of 10 takes the CPK
                // colour of atom j/10; for six atoms, j = 10 gives atom 1's colour and j = 50 atom
                // 5's. The angle runs negative, so the colours step around clockwise in the ring's
                // frame.
                if(j == 0)
                    gl.glColor3bv(Colors.yellow, 0);
                else
                if(j == 5)
                    gl.glColor3bv(Colors.green, 0);
                else
                if(j % 10 == 0 && j < segments)
                    gl.glColor3bv(Colors.getCPKByteColor(ringAtoms[j / 10].getAtno()), 0);
                double d = (-6.2831853071795862D * (double)j) / (double)segments;
                gl.glVertex3d(radius * Math.cos(d), radius * Math.sin(d), 0.0D);
            }

            gl.glEnd();
            gl.glPopMatrix();
        }

        /**
         * Computes angleZ, the in-plane angle between the rotated x axis and the direction from
         * the centre to atom 0. The x axis is moved by the same translate-and-rotate drawCircle
         * uses, taken from an identity-based model-view matrix so it is in molecule coordinates.
         * Subtracting the centre gives directions, and adding it back restores the stored points.
         */
        private void findVectorsInPlane()
        {
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glTranslated(GeomCalc.getX(center), GeomCalc.getY(center), GeomCalc.getZ(center));
            double d = Math.acos(GeomCalc.getZ(normal)) * 180D / 3.1415926535897931D;
            gl.glRotated(d, -GeomCalc.getY(normal), GeomCalc.getX(normal), 0.0D);
            float matrix[] = new float[16];
            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
            zAxis = GeomCalc.newVector(1.0F, 0.0F, 0.0F);
            GeomCalc.multVectorWithMatrix(zAxis, matrix);
            GeomCalc.decrease(zAxis, center);
            GeomCalc.decrease(radiusVector, center);
            angleZ = GeomCalc.angle(zAxis, radiusVector);
            GeomCalc.increase(zAxis, center);
            GeomCalc.increase(radiusVector, center);
            gl.glPopMatrix();
        }
    }

    /**
     * Which part of a bond drawBond draws. FirstHalf and SecondHalf halve the length, and
     * SecondHalf starts at the midpoint.
     */
    private static enum BondDrawType
    {
        OnePiece, FirstHalf, SecondHalf
    }
}
