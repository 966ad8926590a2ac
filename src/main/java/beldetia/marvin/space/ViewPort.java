/*
 * Holds the camera, projection and fog state for one rectangular region of a GL surface, and
 * drives a GraphicCell to draw into it. draw() scissors to the region and then either renders an
 * accumulation-buffer antialiased frame, or clears, applies any pending zoom reset, loads the
 * projection with setMatrices and asks the cell to draw. setModelviewMatrix builds the model
 * transform from a cached gluLookAt matrix, the screen shift, optional scaling, the accumulated
 * rotation and the origin. The gl and glu fields must be set, by the three-argument constructor or
 * the setters, before any method that issues GL calls.
 */
package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class ViewPort {


    /**
     * Null after the one-argument constructor until setGL and setGLU are called.
     */
    protected GL gl;
    protected GLU glu;

    protected static final float 
        DEFAULT_NEAR_CLIP = 0.1f,
        DEFAULT_FAR_CLIP = 450,
        DEFAULT_FOVY = 15f;

    protected static final int
        DEFAULT_CAMERA_Z = 30;

    protected static final int 
        ACCUM_NUMBER = 5;
    
    /**
     * Five (x, y) sub-pixel jitter pairs, read as elements 2*i and 2*i+1 for accumulation pass i,
     * so valid pass indices are 0 to ACCUM_NUMBER-1.
     */
    protected static final double[] accJitter =
        {
            0.5, 0.5, 0.3, 0.1, 0.7, 0.9, 0.9, 0.3, 0.1, 0.7
        };

    protected int left, bottom;

    protected int width, height;

    /**
     * nearClip and farClip are recomputed on every projection setup as cameraZ plus the two plane
     * positions, so the positions are offsets from the camera distance; with cameraZ 30 the near
     * value 30-59.9 is clamped to 0.1 and far becomes 480.
     */
    protected float nearClip = DEFAULT_NEAR_CLIP,
                    farClip = DEFAULT_FAR_CLIP,
                    fovY = DEFAULT_FOVY,
                    clippingPlanePosition = -59.9f,
                    farClippingPlanePosition = DEFAULT_FAR_CLIP;

    /**
     * When true, zoom moves the camera along z; when false it changes scalingFactor, which
     * setModelviewMatrix applies as a uniform scale.
     */
    protected boolean movingCamera = true;

    protected double scalingFactor = 1.0;

    protected double cameraZ = DEFAULT_CAMERA_Z, 
                     cameraX = 0.0,
                     cameraY = 0.0;

    /**
     * Cached gluLookAt result, rebuilt only when cameraZ differs from prevCameraZ.
     */
    protected double[]  lookAt = new double[16];

    /**
     * Starts different from DEFAULT_CAMERA_Z so the first setModelviewMatrix call builds lookAt.
     */
    protected double prevCameraZ = 29;

    protected float[] origin = {0.0f, 0.0f, 0.0f};

    /**
     * Accumulated rotation as a column-major 4x4 matrix; getRotatationMatrix hands out this same
     * array, so callers see later updates.
     */
    protected float[] rotateMatrix = { 1, 0, 0, 0,
                                        0, 1, 0, 0,
                                        0, 0, 1, 0,
                                        0, 0, 0, 1
    };

    /**
     * Pending rotation increments in degrees, folded into rotateMatrix by updateRotationMatrix and
     * then zeroed.
     */
    protected double rotateX = 0.0, rotateY = 0.0, rotateZ = 0.0;

    protected double shiftx = 0.0, shifty = 0.0;

    protected boolean  fogEnabled = false;

    /**
     * Start and end begin equal, which forces setFog() to compute them on its first call.
     */
    protected float  fogstart = DEFAULT_CAMERA_Z, fogend = DEFAULT_CAMERA_Z;

    protected boolean fogModified = false;

    protected int fogModifierNear = 0,
                  fogModifierFar = 40;

    protected boolean perspectiveProjection = true;

    protected boolean    projectionMatrixNeedsRefresh = true;

    protected boolean antialias = false;

    /**
     * A value of -1 means no reset is pending; any larger value is an extra distance added to the
     * recomputed cameraZ by resetZoom.
     */
    protected double needsResetZoom = -1;

    protected GraphicCell gc;


    public ViewPort( GraphicCell gc )
    {
        this.gc = gc;
    }


    public ViewPort( GL gl, GLU glu, GraphicCell gc )
    {
        this.gl = gl;
        this.glu = glu;
        this.gc = gc;
    }


    public float[] getRotatationMatrix(){
        return rotateMatrix;
    }


    public void setGL(GL gl){
        this.gl = gl;
    }
    

    public void setGLU(GLU glu){
        this.glu = glu;
    }


    /**
     * Overwrites fovY from the new height, replacing any value given earlier to setFovY.
     */
    public void setSize( int width, int height ){
        this.width = width;
        this.height = height;
        computeFovY();
    }
    
    
    public int getWidth(){
        return width;
    }
    
    
    public int getHeight(){
        return height;
    }

    public void setCameraZ( double cameraZ ){
        this.cameraZ = cameraZ;
    }

    
    public void setCameraX( double cameraX ){
        this.cameraX = cameraX;
    }

    
    /**
     * Only records the offsets; the next setFog() call turns them into fog start and end relative
     * to cameraZ.
     */
    public void setFog(int fogModifierNear, int fogModifierFar )
    {
        this.fogModifierNear = fogModifierNear;
        this.fogModifierFar = fogModifierFar;

        fogModified = true;
    }


    public void setDepthCueNear( int fogModifierNear ){
        this.fogModifierNear = fogModifierNear;

        fogModified = true;
    }

    
    public void setDepthCueFar( int fogModifierFar ){
        this.fogModifierFar = fogModifierFar;

        fogModified = true;
    }
    

    public float[] getOrigin(){
        return origin;
    }
    
    
    public void setShiftX( double shiftx ){
        this.shiftx = shiftx;

        projectionMatrixNeedsRefresh = true;
    }
    

    public void setShiftY( double shifty ){
        this.shifty = shifty;

        projectionMatrixNeedsRefresh = true;
    }


    public void setOrigin(int left, int bottom){
        this.left = left;
        this.bottom = bottom;
    }
    
    
    public void setLeft(int left){
        this.left = left;
    }
    
    
    public int getLeft(){
        return left;
    }
    
    
    public void setBottom(int bottom){
        this.bottom = bottom;
    }
    
    
    public int getBottom(){
        return bottom;
    }
    
    
    /**
     * Window coordinates grow upward from the bottom edge, so the top is bottom plus height.
     */
    public int getTop(){
        return bottom + height;
    }
    
    
    public int getRight(){
        return left + width;
    }


    public void setAntialias( boolean antialias ){
        this.antialias = antialias;
    }

    
    /**
     * Clipping planes are computed first because the perspective call reads nearClip and farClip;
     * the cell's pick setup runs between loading identity and multiplying in the projection, so
     * whatever it puts on the projection stack is applied after the perspective or ortho
     * transform.
     */
    public void setMatrices(){

        computeClippingPlanes();

        gl.glViewport( left, bottom, width, height );

        gl.glMatrixMode( GL.GL_PROJECTION );
        gl.glLoadIdentity();

        projectionMatrixNeedsRefresh = gc.setPickMatrix();

        if ( perspectiveProjection ){
            glu.gluPerspective( fovY, (float) width / (float)height,
                                nearClip, farClip );
        }
        else {
            // Orthographic mode uses the midpoint of near and far both to size the box from fovY
            // and as its depth half-range; with near 0.1 and far 480, distance is 240.05.
            double distance = ( nearClip + farClip ) / 2.0;
            glOrtho( fovY, (double) width / (double) height,
                     distance, -distance );
        }

        gl.glMatrixMode( GL.GL_MODELVIEW );
        gl.glLoadIdentity();
    }


    /**
     * Always perspective and without the pick setup, shifting the frustum by the sub-pixel jitter
     * of pass jitterIndex; eye offsets of 0 and focus 1 leave only the pixel jitter.
     */
    public void setAccMatrices(int jitterIndex){

        computeClippingPlanes();

        gl.glViewport( left, bottom, width, height );

        gl.glMatrixMode( GL.GL_PROJECTION );
        gl.glLoadIdentity();

        accPerspective( fovY, (float) width / (float)height, nearClip, farClip,
                        accJitter[2 * jitterIndex + 0],
                        accJitter[2 * jitterIndex + 1],
                        0.0, 0.0, 1.0 );

        gl.glMatrixMode( GL.GL_MODELVIEW );
        gl.glLoadIdentity();
    }


    /**
     * Multiplies onto the current modelview, which setMatrices has just loaded with identity;
     * cameraZ is clamped to [1, 800] only when it has changed, then lookAt is rebuilt inside a
     * push/pop so the current matrix is untouched until the multiply.
     */
    public void setModelviewMatrix(){

        if ( cameraZ != prevCameraZ ){

            int minCameraZ = getMinCameraZ();
            int maxCameraZ = getMaxCameraZ();

            if ( cameraZ <= (double) minCameraZ ) {
                cameraZ = (double) minCameraZ;
            } else if ( cameraZ >= (double) maxCameraZ ){
                cameraZ = (double) maxCameraZ;
            }

            gl.glPushMatrix();
            gl.glLoadIdentity();
            glu.gluLookAt( 0.0, 0.0, cameraZ,
                           0.0, 0.0, 0.0,
                           0.0, 1.0, 0.0 );

            gl.glGetDoublev( GL.GL_MODELVIEW_MATRIX, lookAt, 0 );

            gl.glPopMatrix();
                    
            gl.glMultMatrixd( lookAt, 0 );

            prevCameraZ = cameraZ;

        }
        else gl.glMultMatrixd( lookAt, 0 );

        // The shift comes right after the camera, so panning moves along screen axes; scale and
        // rotation then act about the origin point.
        if( shiftx != 0.0 || shifty != 0.0 ) {
            gl.glTranslated( shiftx, shifty, 0.0 );
        }

        if ( !movingCamera ){
            gl.glScaled( scalingFactor, scalingFactor, scalingFactor );
        }

        if( rotateX != 0.0 || rotateY != 0.0 || rotateZ != 0.0 ){
            updateRotationMatrix();
        }

        gl.glMultMatrixf( rotateMatrix, 0 );
        gl.glTranslated( -origin[0], -origin[1], -origin[2] );

    }

    /**
     * Half-height is distance*tan(fovY/2), with fovY in degrees; for fovY 15 and distance 240 that
     * is about 31.6. Depth runs from farDepth (passed as -distance) to distance.
     */
    private void glOrtho( double fovY, double aspect, double distance,
                          double farDepth ){
        double top, bottom;

        top = distance *
            Math.tan( fovY * Math.PI / 360.0 );
        bottom = -top;

        gl.glOrtho( bottom * aspect, top * aspect, bottom, top, farDepth, distance );
    }


    /**
     * Offsets the frustum by pixdx and pixdy pixels: the frustum width divided by the viewport
     * width gives near-plane units per pixel. GL_VIEWPORT is read back, so glViewport must be set
     * first, as setAccMatrices does. It also resets the modelview.
     */
    private void accFrustum( double left, double right, double bottom, double
                             top, double near, double far, double pixdx, double pixdy, 
                             double eyedx, double eyedy, double focus ){

        int[] viewport = new int[ 4 ];
        double dx, dy;
        
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0 );
        
        dx = right - left;
        dy = top - bottom;
        
        double xwsize = dx;
        double ywsize = dy;
        
        double x = xwsize * pixdx / viewport[2] + eyedx * near / focus;
        double y = ywsize * pixdy / viewport[3] + eyedy * near / focus;
        
        x = - x;
        y = - y;

        gl.glMatrixMode( GL.GL_PROJECTION );
        gl.glLoadIdentity();

        gl.glFrustum( left + x, right + x, bottom + y, top + y, near, far );

        gl.glMatrixMode( GL.GL_MODELVIEW );
        gl.glLoadIdentity();
        gl.glTranslated( -eyedx, -eyedy, 0.0 );
    }


    /**
     * Converts the field of view to frustum bounds: near/(cos/sin) equals near*tan(fovy/2); near
     * 0.1, fovy 15 and aspect 4/3 give top about 0.0132 and right about 0.0176.
     */
    private void accPerspective( double fovy, double aspect, 
                                 double near, double far, 
                                 double pixdx, double pixdy, double eyedx, double eyedy,
                                 double focus ){ 
        double fov2, left, right, bottom, top;


        fov2 = fovy * Math.PI / 180.0 / 2.0;
        
        top = near / (Math.cos(fov2) / Math.sin(fov2));
        bottom = -top;

        right = top * aspect;
        left = -right;

        accFrustum( left, right, bottom, top, near, far, pixdx, pixdy, eyedx,
                    eyedy, focus );
        
    }



    /**
     * In scaling mode a delta of 10 takes scalingFactor from 1.0 to 0.9; it stays within [0.5,
     * 10].
     */
    public void zoom( double delta ){

        if(movingCamera){
            cameraZ += delta;
        }
        else {
            scalingFactor -= 0.01 * delta;
            
            if(scalingFactor < 0.5) scalingFactor = 0.5;
            if(scalingFactor > 10) scalingFactor = 10;
        }  

        projectionMatrixNeedsRefresh = true;
    }


    /**
     * Replaces rather than adds to the pending angles; they take effect at the next
     * setModelviewMatrix.
     */
    public void rotate( double rotateX, double rotateY, double rotateZ ){
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
    }

    
    /**
     * Adds to the current shift, whereas setShiftX and setShiftY replace it.
     */
    public void shift( double dx, double dy ){
        shiftx += dx;
        shifty += dy;
    }
    
    
    /**
     * Distance scales with the box radius and shrinks as the window grows: the smaller side 600
     * gives 12-6 = 6 radii, and 50 gives 12+5 = 17 radii.
     */
    public void resetCameraZ( BoundingBox boundingBox ){

        if ( boundingBox != null ){

            float windowSize = Math.min( width, height );

            float scaleFactor;

            if( windowSize >= 100 ) scaleFactor = 12f - windowSize / 100f;
            else scaleFactor = 12f + windowSize / 10f;

            cameraZ = scaleFactor * boundingBox.getBoundingRadius();
        }
        else {
            cameraZ = DEFAULT_CAMERA_Z;
        }

    }
    

    /**
     * Clearing to identity and then calling updateRotationMatrix folds in and zeroes any pending
     * angles and notifies the cell; a null box keeps the previous origin and restores the default
     * camera distance.
     */
    public void resetView( BoundingBox boundingBox ){

        GeomCalc.setIdentity( rotateMatrix );

        updateRotationMatrix();

        if ( boundingBox != null ){
            origin[0] = boundingBox.centerx();
            origin[1] = boundingBox.centery();
            origin[2] = boundingBox.centerz();
        }

        resetCameraZ( boundingBox );
            
        shiftx = 0.0;
        shifty = 0.0;
        
        setAntialias( false );
        setMatrices();

        projectionMatrixNeedsRefresh = true;
    }


    /**
     * Applies a pending reset once and clears the flag, so later frames keep their own zoom.
     */
    public void resetZoom( BoundingBox boundingBox ){
        if ( needsResetZoom > -1 ){
            resetCameraZ( boundingBox );
            cameraZ += needsResetZoom;
            setMatrices();
            projectionMatrixNeedsRefresh = true;
            needsResetZoom = -1;
        }
    }
    

    /**
     * The increments multiply in ahead of the stored matrix, so they rotate about the fixed view
     * axes rather than the object's axes; the modelview stack is used as scratch space inside a
     * push/pop, and the cell is notified before the pop.
     */
    public void updateRotationMatrix(){

        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glRotated( rotateX, 1.0, 0.0, 0.0 );
        gl.glRotated( rotateY, 0.0, 1.0, 0.0 );
        gl.glRotated( rotateZ, 0.0, 0.0, 1.0 );

        gl.glMultMatrixf( rotateMatrix, 0 );

        gl.glGetFloatv( GL.GL_MODELVIEW_MATRIX, rotateMatrix, 0 );

        gc.updateRotationMatrix();

        gl.glPopMatrix();

        rotateX = rotateY = rotateZ = 0;
    }


    public float getNearClip(){
        return nearClip;
    }


    public float getFarClip(){
        return farClip;
    }


    public float getFovY(){
        return fovY;
    }


    public void setFovY( float fovY ){
        this.fovY = fovY;
    }


    // Derives the vertical field of view from the viewport height.
    private void computeFovY(){
        // Height 600 gives atan2(9.755, 40), about 13.7 degrees.
        fovY = (float)(180 * Math.atan2( 25 * (float)height/1537.6, 40.0 )/ Math.PI);
    }


    public double getShiftX(){
        return shiftx;
    }


    public double getShiftY(){
        return shifty;
    }


    public double getCameraZ(){
        return cameraZ;
    }


    /**
     * Bounds used to clamp cameraZ and to cap farClip.
     */
    public int getMinCameraZ(){
        return 1;
    }


    public int getMaxCameraZ(){
        return 800;
    }


    /**
     * The value is an offset added to 0.1, so the near plane sits at cameraZ + 0.1 +
     * clippingPlane; cameraZ 30 with -30 gives 0.1.
     */
    public void setClippingPlane( float clippingPlane ){
        this.clippingPlanePosition = DEFAULT_NEAR_CLIP + clippingPlane;

        projectionMatrixNeedsRefresh = true;
    }

    
    public void setFarClippingPlane(float farClippingPlanePosition ) {
        this.farClippingPlanePosition = farClippingPlanePosition;

        projectionMatrixNeedsRefresh = true;
    }
    

    public void enableFog( boolean fogEnabled ){
        this.fogEnabled = fogEnabled;
    }

    /**
     * Recomputes start and end only when the offsets changed, the camera moved or the range is
     * empty; the camera test sees a move only if this runs before setModelviewMatrix updates
     * prevCameraZ.
     */
    void setFog()
    {
        if ( fogEnabled ){
            gl.glEnable( GL.GL_FOG );

            if ( fogModified || cameraZ != prevCameraZ ||
                 fogstart == fogend ){

                // Equal offsets would give a zero-length fog range, so far is raised by one and
                // the change is kept; cameraZ 30 with offsets 0 and 40 gives fog from 30 to 70.
                if ( fogModifierNear == fogModifierFar ) fogModifierFar += 1;

                fogstart = (float) cameraZ + fogModifierNear;
                fogend = (float) cameraZ + fogModifierFar;

                fogModified = false;
            }

            gl.glFogf( GL.GL_FOG_START, fogstart );
            gl.glFogf( GL.GL_FOG_END, fogend );
        }
        else gl.glDisable( GL.GL_FOG );
    }
    
    
    /**
     * cameraZ 100 gives near 40.1 and far 550; far is capped at 1250 and always kept at least one
     * unit beyond near so the frustum stays valid.
     */
    private void computeClippingPlanes(){

        nearClip = (float) cameraZ + clippingPlanePosition;

        nearClip = nearClip < DEFAULT_NEAR_CLIP ? DEFAULT_NEAR_CLIP : nearClip;

        farClip = (float) cameraZ + farClippingPlanePosition;

        farClip = farClip > getMaxCameraZ() + DEFAULT_FAR_CLIP ?
            getMaxCameraZ() + DEFAULT_FAR_CLIP : farClip;

        farClip = farClip <= nearClip ? nearClip + 1f : farClip;
    }


    /**
     * Five passes each added with weight 0.2 average to a full-intensity image; this path skips
     * resetZoom and the pick setup and always uses perspective.
     */
    protected void drawAntiAliased(){
        gl.glClear( GL.GL_ACCUM_BUFFER_BIT );

        for( int i = 0; i < ACCUM_NUMBER; i++ ){

            gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT );

            gc.drawSmoothBackground();

            setAccMatrices( i );

            gc.drawComponents();

            gl.glAccum( GL.GL_ACCUM, 0.2f );

        }

        gl.glAccum( GL.GL_RETURN, 1.0f );

    }


    public void draw()
    {

        // Limits the clears that follow to this region when the scissor test is enabled.
        gl.glScissor( left, bottom, width, height );

        if ( antialias ) {
            drawAntiAliased();
            return;
        }

        gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT );

        // A pending zoom is applied before the projection is set, so this frame already uses it.
        resetZoom( gc.getBoundingBoxAndSetSphereRadius() );

        gc.drawSmoothBackground();

        setMatrices();

	// Report GL errors raised while setting up the projection
	int glError = gl.glGetError();
	String errorString = glu.gluErrorString( glError );

	if ( errorString != null ){
	    // GLU reports GL_NO_ERROR as "no error", so only real errors are printed.
	    if ( !errorString.equals( "no error" ) ) 
		System.out.println( "Initialize draw, setting projection matrices: " +
				    " >>>  " + errorString + "  <<<  " );
	}



        gc.drawCell();

    }

}
