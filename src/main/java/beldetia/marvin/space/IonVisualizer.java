package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class IonVisualizer implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {

    protected static final int DEFAULT_H_PRECISION=5;
    protected static final int DEFAULT_M_PRECISION=4;
    protected static final int DEFAULT_L_PRECISION=3;
    protected static final double DEFAULT_BALL_RADIUS=0.4d;
    protected static final double DEFAULT_LINE_WIDTH=2.0f;

    protected static final Color DEFAULT_COLOR=new Color(135, 30, 206);

    public static final int DRAW_TYPE_DOTTED=1;
    public static final int DRAW_TYPE_WIRE=2;
    public static final int DRAW_TYPE_BALL=3;
    public static final int DRAW_TYPE_SPACEFILL=4;

    protected static HashMap drawTypes=new HashMap();

    protected Properties drawProperties=new Properties();
    protected String name;
    MacroMolecule.HeteroComponent ion=null;
    /** position of the ion's (only) atom, and its radius */
    double x,y,z,radius;
    double ballRadius=DEFAULT_BALL_RADIUS;
    double lineWidth=DEFAULT_LINE_WIDTH;
    int atNo;
    MacroMoleculeComponent mmc=null;
    GL gl=null;
    GLU glu=null;

    protected BoundingBox boundingBox = new BoundingBox();

    private int drawType=DRAW_TYPE_SPACEFILL;
    // 1 = CPK, 2 = own color
    private int colorType=1;
    private int quality = 2;///high (3) medium (2) or low (1)

    private boolean visible=true;
    private boolean highlighted=false;
    int precision= DEFAULT_M_PRECISION;
    /* Sphere used to draw each atom */
    protected UniformSphere ball=null;
    /* True if the ion is selected */
    protected boolean selected=false;
    protected int displaylist=-1, ballDlist=-1, wireDlist=-1;
    protected boolean needRecreateBall=true;
    protected boolean needRecreateDisplayList=true;
    protected boolean needRecreateWire =true;
    protected boolean initialized=false;

    MoleculeIterators.AtomIteratorInterface atoms=null;
    MoleculeIterators.AtomPropertyInterface atomProps=null;

    protected Color color=DEFAULT_COLOR;
    /**
     * This is the official CPK color of the element of this ions only atom.
     */
    private Color cpkcolor;

    {
        // This instance initializer fills the shared static map again for every new visualizer;
        // the same keys are overwritten with equal values.
        drawTypes.put("Dotted", new Integer(DRAW_TYPE_DOTTED));
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
    }

    /**
     * components must be MacroMolecule.HeteroComponent
     */
    public IonVisualizer(MacroMolecule.HeteroComponent ion, MacroMoleculeComponent mmc) {
        this.ion = ion;
        this.mmc=mmc;
        atoms=this.ion.getAtomIterator(false);
        atomProps=this.ion.getAtomProperty();
        // An ion with zero or several atoms is still built, placed at the origin with atomic
        // number 1, radius 1.0 and the unknown-atom color, so drawing never fails on it.
        if(atoms.getCount()!=1){
            System.out.println("Not exactly 1 atom in ION! "+atoms.getCount());            
            x = 0.0d;
            y = 0.0d;
            z = 0.0d;
            this.atNo=1;
            radius=1.0d;
            byte[] ba=Colors.unknownAtom;
            // Colors byte components are doubled to form the 0–255 channels Color needs; a byte
            // above 127 is negative and Color would throw on it.
            this.cpkcolor=new Color(2*ba[0], 2*ba[1], 2*ba[2]);

        }else{
            // Only atom 0 is read, which is the one atom this branch has just confirmed.
            MolAtom atom = ion.getMolecule().getAtom(0);
            x = atom.getX();
            y = atom.getY();
            z = atom.getZ();
            this.atNo=atom.getAtno();
            // A zero covalent radius falls back to 2.0 so the spacefill and dotted ball is never
            // drawn with zero size.
            radius=PeriodicSystem.getCovalentRadius(atNo);
            if(radius==0d){radius=2.0d;}
            byte[] ba=Colors.getCPKByteColor(atNo);
            this.cpkcolor=new Color(2*ba[0], 2*ba[1], 2*ba[2]);
        }
        setBoundingBox();
        name = this.ion.getName();
    }

    //START(UsableObject interface)

    /**
     * Deletes the display lists of this ion.
     */
    public void onRemove(){
        //delete dylists
        gl.glDeleteLists(displaylist,1);
        gl.glDeleteLists(ballDlist,1);
        gl.glDeleteLists(wireDlist,1);
    }

    public UOID getId(){
        return mmc.getUsableObjectId(this);
    }
    //END(UsableObject interface)

    //START(GraphicComponent interface)
    /**
     * @return false
     */
    public boolean isGraphicComponent() {
        return false;
    }

    /**
     * @return mmc field
     */
    public GraphicComponent getGraphicComponent() {
        return mmc;
    }
    //END(GraphicComponent interface)
    /**
     * Should be only called by mmc.
     * @internal
     *
     */
    public ComponentElement getComponentElement() {
        return mmc.getComponentElement(this);
    }

    /**
     * @return mmc field
     */
    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    //START (Nameable interface)

    /**
     * @return name field
     */
    public String getName() {
        return name;
    }

    /**
     * @return name field
     */
    public String toString() {
        return name;
    }

    /**
     * sets name field
     */
    public void setName(String name) {
        this.name = name;
    }
    //END (Nameable interface)

    /**
     * @return radius of balls depending on draw type
     */
    private double getRadius(){
        if(drawType==DRAW_TYPE_SPACEFILL || drawType==DRAW_TYPE_DOTTED){
            return radius;
        }else{
            return ballRadius;
        }
    }

    /**
     * Sets gl and glu field (do not remove!)
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * sets boundingBox field
     */
    private void setBoundingBox() {
        // The box is a fixed 2.0 in every direction around the atom, whatever the draw type or
        // radius; e.g. an atom at (1,1,1) gives min (-1,-1,-1) and max (3,3,3).
        float f=2.0f;
        boundingBox.setMin((float)x-f, (float)y-f, (float)z-f);
        boundingBox.setMax((float)x+f, (float)y+f, (float)z+f);
        boundingBox.ready();
    }

    /**
     * @return false
     */
    public boolean hasTransparentPart() {
        return false;
    }

    /**
     * does nothing
     */
    public void drawTransparentPart() {}

    /**
     * draws the ion: as wire lines or as a ball (dotted in dotted mode),
     * highlighting it if necessary
     */
        public void draw(){
                if(!visible){return;}
        // Display list ids need a GL context, so they are created on the first draw rather than in
        // the constructor; setGL must have been called first.
        if(!initialized){initDraw(); initialized=true;}

        // Lists are rebuilt only for the current draw type, so a stale wire list waits, flagged,
        // until wire mode is chosen again.
        generateNecessaryDisplayLists(); //check if they are valid, if not regen null ones

        if(drawType==DRAW_TYPE_WIRE){
            if (highlighted)
                gl.glLineWidth((float)lineWidth+1.0f);
            else
                gl.glLineWidth((float)lineWidth);
            gl.glCallList(wireDlist);
            // Line width is global GL state, so it is put back to 1 so later components are not
            // drawn with this ion's width.
            gl.glLineWidth(1.0f);

        }else{
            if (highlighted) {
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.yellowF, 0);
                gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF, 0);
                gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30.0f);
            }

            // Dotted mode draws the same sphere list with polygon mode set to points; culling is
            // disabled so the back points show too.
            if(drawType==DRAW_TYPE_DOTTED){
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_POINT);
                gl.glDisable(GL.GL_CULL_FACE);
                gl.glPointSize(2.0f);
            }

            gl.glCallList(displaylist);


            // Polygon mode and culling are restored here because they stay in effect for
            // everything drawn after this ion.
            if(drawType==DRAW_TYPE_DOTTED){
                gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                gl.glEnable(GL.GL_CULL_FACE);
            }

            // These values overwrite the highlight material on both faces; they are not a saved
            // copy of the earlier state.
            if (highlighted) {
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
                gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
                gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100.0f);
            }
        }
    }

    /**
     * sets dlist ids; creates ball dlist;creates normal dlist; creates wire dlist
     * @internal
     */
    public  void initDraw(){
        // Ids must be generated before any list is compiled, and the ball list before the display
        // list, because the display list calls the ball list.
        setListIndices();
        generateBallDlist();
        needRecreateBall=false;
        generateDisplayList();
        needRecreateDisplayList=false;
        generateWireDlist();
        needRecreateWire=false;
    }

    /**
     * regenerates the dlists marked invalid that the current draw type needs
     */
    private void generateNecessaryDisplayLists(){
        // The display list holds the translation, the scale and the color; it calls ballDlist by
        // id, so a rebuilt ball list is picked up without recompiling this one.
        if(needRecreateDisplayList && drawType!=DRAW_TYPE_WIRE){
            generateDisplayList(); //after draw type or color change
            needRecreateDisplayList=false;

        }
        // The ball list is a unit sphere; only precision and quality changes need it rebuilt.
        if(needRecreateBall && drawType!=DRAW_TYPE_WIRE){
            generateBallDlist();  //after quality and line width change or when all dylist were invalidated
            needRecreateBall=false;
        }
        if(needRecreateWire && drawType==DRAW_TYPE_WIRE){
            generateWireDlist();//on color chrg or all dlist invalidated
            needRecreateWire=false;
        }
    }

    /**
     * initializes dlist ids
     */
    private void setListIndices(){
        displaylist=gl.glGenLists(1);
        ballDlist=gl.glGenLists(1);
        wireDlist=gl.glGenLists(1);
    }

    /**
     * creates wire dlist; set lightnin off line width etc
     */
    private void generateWireDlist(){
        // Lighting is off inside the list so the three crossed axis lines show the flat color set
        // by setColor.
        gl.glNewList(wireDlist, GL.GL_COMPILE);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        setColor();

        atoms.reset();
        while(atoms.hasNext()){
            gl.glPushMatrix();
            gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());
            gl.glBegin(GL.GL_LINES);
            // Each axis line runs from -ballRadius to +ballRadius around the atom, so the cross
            // spans 2*ballRadius.
            gl.glVertex3d(ballRadius,0,0);
            gl.glVertex3d(-ballRadius,0,0);
            gl.glVertex3d(0,ballRadius,0);
            gl.glVertex3d(0,-ballRadius,0);
            gl.glVertex3d(0,0,ballRadius);
            gl.glVertex3d(0,0,-ballRadius);
            gl.glEnd();
            gl.glPopMatrix();
            atoms.next();
        }
        
        // Lighting and blend are restored at the end of the list so the GL state after calling it
        // matches the state other drawing expects.
        gl.glEnable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_BLEND);
        gl.glLineWidth(1.0f);
        gl.glEndList();
    }

    /**
     * creates the ball dlist of the ion, scaled to ballRadius unless spacefill or dotted
     */
    private void generateDisplayList(){
        gl.glNewList(displaylist, GL.GL_COMPILE);
            gl.glPushMatrix();
                setColor();
                gl.glTranslated(x,y,z);

                // Spacefill and dotted scale the unit sphere to the atom radius; ball mode scales it to
                // ballRadius (0.4 by default).
                if(drawType!=DRAW_TYPE_SPACEFILL && drawType!=DRAW_TYPE_DOTTED){
                    gl.glScaled(ballRadius, ballRadius, ballRadius);
                }else{
                    gl.glScaled(radius, radius, radius);
                }

                gl.glCallList(ballDlist);
            gl.glPopMatrix();
        gl.glEndList();
    }

    /**
     * sets gl's color considering selection and colortype (cpk or att)
     */
    private void setColor(){
        // Selection color wins over both CPK and own color.
        if ( selected )
            gl.glColor3bv(Colors.selected, 0);
        else if (colorType==1) {
            gl.glColor3f(cpkcolor.getRed()/255f, cpkcolor.getGreen()/255f, cpkcolor.getBlue()/255f);
        } else {
            gl.glColor3f(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f);
        }
    }

    /**
     * sets ball uniformsphere field and generates ball dlist by ball.generateRendereDisplayList
     */
    private void generateBallDlist(){
        // Precision 3 to 5 follows the quality setting; the sphere radius is 1 and is scaled where
        // the list is called.
        ball = Renderer.spheres.getUniformSphere(precision, 1);
        ball.generateRendererDisplayList(ballDlist, gl);
    }

    /**
     * @return number of atoms of the ion
     */
    public int getAtomCount(boolean physical){
        return atoms.getCount();
    }

    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean physical){
        return atoms;
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty(){
        return atomProps;
    }

    /**
     * @return 0
     */
    public int getBondCount(boolean physical){
        return 0;
    }

    /**
     * @return null
     */
    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean physical){
        return null;
    }

    /**
     * @return boudingBox field
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * returns color field for own color type, the CPK color otherwise
     */
    public Color getColor(){
        // Any color type other than 2 falls back to the CPK color, so getColor never returns the
        // own color in CPK mode.
        return colorType==2 ? color : cpkcolor;
    }

            /**
             * @return selected param
             */
            public boolean isSelectedAtom(int at) {
        return selected;
    }

    /**
     * sets selected true, regenerates displayLists, notifies mmc
     */
    public void select () {
        // Returning early keeps mmc from being notified twice for one selection.
        if(selected){return;}
        selected=true;
        needRecreateDisplayList=true;
        needRecreateWire=true;
        mmc.notifySelection();
    }

            public void selectComponentElementsInside(BoundingBox box) {
                if (box.contains((float)x, (float)y, (float)z)) {
                    select();
                }
            }

    /**
     * sets selected true, regenerates display lists
     */
    public void selectAtom (int i) {
        // Unlike select, this does not notify mmc.
        if(selected){return;}
        selected=true;
        needRecreateDisplayList=true;
        needRecreateWire=true;
    }

    public int selectedAtomCount() {
        return selected ? 1 : 0;
    }

            public String getDescription(ComponentElement el) {
                return ion.getName();
            }

            /**
     * if "molecule" label is queried returns an array of containing only mmc componentelement
     */
    public ComponentElement[] getLabelInformation(String lname) {
        if (lname.equalsIgnoreCase("molecule")) {
            return new ComponentElement[] { mmc.getComponentElement(this) };
        } else {
            return new ComponentElement[0];
        }
    }

    /**
     * return s selected param
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * sets selected to false
     * regenerates display lists
     */
    public void unSelect() {
        if (!selected) return;
        selected = false;
        needRecreateDisplayList=true;
        needRecreateWire=true;
        mmc.notifyUnSelection();
    }

    /**
     * draws a screen-facing disc around each visible atom
     */
    public void drawAtomSelection(int renderMode) {
        double _x,_y,_z;
        double radius;
        switch (drawType) {
            case DRAW_TYPE_BALL: radius = ballRadius; break;
            case DRAW_TYPE_DOTTED:
            case DRAW_TYPE_SPACEFILL: radius = getRadius(); break;
            default: radius = ballRadius;
        }
        // diff is radius·√2/2, the x and y offset of a point at 45° on the circle; e.g. radius 0.4
        // gives about 0.283. Nine rim points make an octagon fan.
        double diff = radius * Math.sqrt(2) / 2;
        atoms.reset();
        while (atoms.hasNext()) {
        // The atom index from the iterator becomes the GL name, so picking reports it.
        if (!isAtomVisible(atoms.current())) {atoms.next();continue;}
        if ( renderMode == GL.GL_SELECT )
            gl.glPushName(atoms.current());

            _x = x;
            _y = y;
            _z = z;

            gl.glPushMatrix();
            gl.glTranslated(_x, _y, _z);
            // The inverse rotation is applied about the atom's own position, so the disc always
            // faces the viewer.
            gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm), 0);
            gl.glTranslated(-_x,-_y,-_z);
            gl.glBegin(GL.GL_TRIANGLE_FAN);
            gl.glVertex3d(_x, _y, _z);
            gl.glVertex3d(_x - radius, _y, _z);

            gl.glVertex3d(_x - diff, _y - diff, _z);
            gl.glVertex3d(_x, _y - radius, _z);

            gl.glVertex3d(_x + diff, _y - diff, _z);
            gl.glVertex3d(_x + radius, _y, _z);

            gl.glVertex3d(_x + diff, _y + diff, _z);
            gl.glVertex3d(_x, _y + radius, _z);

            gl.glVertex3d(_x - diff, _y + diff, _z);
            gl.glVertex3d(_x - radius, _y, _z);
            gl.glEnd();
            gl.glPopMatrix();

        if ( renderMode == GL.GL_SELECT )
            gl.glPopName();
        atoms.next();
        }

    }

    /**
     * sets selected to false
     * regenerates display lists
     */
    public void unSelectAtom (int i) {
        if(!selected){return;}
        selected=false;
        needRecreateDisplayList=true;
        needRecreateWire=true;
    }

    /**
     * @return visible param
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return isVisible()
     */
    public boolean isAtomVisible(int i) {
        return isVisible();
    }

    /**
     * @return 1 if visible 0 if not
     */
    public int getVisibleAtomCount() {
        return visible ? 1 : 0;
    }

    /**
     * sets visible; calls mmc.setBoundingBox

     */
    public void setVisible(boolean v) {
        if(visible==v){return;}
        visible = v;
        mmc.setBoundingBox();
    }

    /**
     * dummy (does nothing)
     */
    public void showFaded() {}

    /**
     * hides the ion if it is selected, unselecting it
     */
    public void hideSelected() {
        if(selected){
            // unSelect clears selected, notifies mmc and flags the display lists for rebuild.
            unSelect();
            setVisible(false);
        }
    }

    /**
     * hides the ion if it is not selected
     */
    public void hideUnselected() {
        if(!selected){
            setVisible(false);
        }
    }

    /**
     * dummy

     */
    public void fadeSelected() {}


    /**
     * dummy

     */
    public void fadeUnselected() {}

    /**
     * @return false
     */
    public boolean isAtomFaded(int i) {
        return false;
    }


    /**
     * @return this.highlighted
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * sets highlightes if not the same

     */
    public void setHighlighted(boolean h) {
        if(highlighted==h){return;}
        highlighted = h;
    }



    /**
     * @return colortype field
     */
        public int getColorType(){
        return colorType;
      }


    /**
     * @Internal
     * @NoDoc

     */
    private void setQuality(String qualityType) {
        // A value that matches no level, or the current one, leaves quality unchanged.
        if (qualityType.equalsIgnoreCase("medium") && quality != 2) {
           setQuality(2);
        } else if (qualityType.equalsIgnoreCase("high") && quality != 3) {
            setQuality(3);
        } else if (qualityType.equalsIgnoreCase("low") && quality != 1) {
            setQuality(1);
        }
    }

    /**
     * Sets the quality of this component and the matching sphere precision
     * @Internal
     * @NoDoc

     */
    private void setQuality(int quality) {
        if (this.quality ==quality) { return; }
        this.quality =quality;
        if (quality ==3) {
            precision =  DEFAULT_H_PRECISION;
        } else if (quality ==2) {
            precision =  DEFAULT_M_PRECISION;
        } else if (quality ==1) {
            precision =  DEFAULT_L_PRECISION;
        }
        // Only the ball list is flagged; the display list calls it by id, so it needs no rebuild.
        needRecreateBall=true;
    }

    /**
     * sets draw type if not the same

     */
    private void setDrawType(String drawString) {
            int t=-1;
            try{
              // An unknown name gives a null lookup; the resulting exception is caught and the
              // draw type stays unchanged.
              t=((Integer)drawTypes.get(drawString)).intValue();
            }catch(Exception e){System.out.println("Unexpected type of draw: "+drawString);}
            if (drawType==t||t==-1) { return; }
            drawType = t;
            needRecreateDisplayList=true;
    }

    /**
     * sets color type, marks display lists for regeneration
     * @Internal
     * @NoDoc

     */
    private void setColorType(String type) {

            int cs=-1;
            // Any value other than "CPK" selects own color; cs is never -1 here.
            if(type.equals("CPK")){
                cs=1;
            }else{
                cs=2;
            }

            if(colorType==cs||cs==-1){return;}
            colorType=cs;

                needRecreateDisplayList=true;
                needRecreateWire=true;

    }

    /**
     * sets field color; marks display lists for regeneration

     */
    public void setColor(Color c) {
        color = c;
        needRecreateDisplayList=true;
        needRecreateWire=true;
    }

    public String getDrawProperty (String key) {
        return drawProperties.getProperty(key);
    }

    /**
     * stores "Ion" prefixed properties and applies them

     */
    public void setDrawProperty(String key, String value) {
           // A bare "Quality" key is stored and applied under the "Ion." prefix.
           if(key.equals("Quality")){
               setDrawProperty("Ion.Quality",value);
               return;
           }
           // A CPK palette change only needs a rebuild while selected; otherwise nothing is
           // flagged.
           if(key.startsWith("Colors.CPK") && selected){needRecreateDisplayList=true;}
           if(!key.startsWith("Ion")){return;}
           drawProperties.setProperty(key, value);
           if (key.equals("Ion.DrawType")) {
               setDrawType(value);
           }else if(key.equals("Ion.ColorType")){
               setColorType(value);
           }else if(key.equals("Ion.Color")){
               setColor(Color.decode(value));
           }else if(key.equals("Ion.Quality")){
               setQuality(value);
           }else if(key.equals("Ion.BallRadius")){
               // The value is parsed as a float, so a non-number throws NumberFormatException and
               // the property stays stored without being applied.
               ballRadius=Float.valueOf(value).floatValue();
               needRecreateBall=true;
               needRecreateWire=true;
               needRecreateDisplayList=true;
           }else if(key.equals("Ion.LineWidth")){
               lineWidth=Float.valueOf(value).floatValue();
               needRecreateBall=true;
               needRecreateWire=true;
           }else if(key.equals("Ion.Visible")){
               setVisible(Boolean.valueOf(value).booleanValue());
           }
    }
}
