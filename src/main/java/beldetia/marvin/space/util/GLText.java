/*
 * Draws text labels into an OpenGL scene with GLUT fonts: a point addressed by a GeomCalc index is
 * projected to window coordinates, and a padded background rectangle, a border and bitmap text are
 * drawn there under a temporary orthographic projection. The projection result goes into the
 * shared textPosWindow array, which the public drawLabel and drawLabelRelatively overloads fill
 * before handing off to their private counterparts; those read it, and the relative one overwrites
 * it. Colors are signed RGBA bytes, and the last label size from the relative path is kept for
 * getLastWidth and getLastHeight.
 */
package beldetia.marvin.space.util;

import beldetia.common.util.GeomCalc;
import beldetia.util.StringUtil;

import com.sun.opengl.util.GLUT;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GLText {

	/**
	 * Passed straight to GLUT as bitmap font ids; getBitmapHeight pairs them with line heights of
	 * 10, 12 and 18 pixels.
	 */
	public static final int SMALL_CHARS = 6;
	public static final int MED_CHARS = 7;
	public static final int LARGE_CHARS = 8;
	
	private GL gl;
	private GLU glu;
	private GLUT glut = new GLUT();
	
	private int font = LARGE_CHARS;
	
	/**
	 * Signed bytes, so 127 is full intensity: the defaults are opaque white text and border on an
	 * opaque black background, with alpha at index 3.
	 */
	private byte[] foreground = new byte[]{(byte)127,(byte)127,(byte)127,(byte)127};
	private byte[] background = new byte[]{(byte)0,(byte)0,(byte)0,(byte)127};
	private byte[] border = new byte[]{(byte)127,(byte)127,(byte)127,(byte)127};
	
	/**
	 * Window x, y and depth from gluProject; the private draw methods subtract the viewport
	 * origin, and the relative path then overwrites it with the placed label corner.
	 */
	private double[] textPosWindow = new double[3];
	
	private float borderWidth = 1;
	private float textLineWidth = 2;
	private float scale = 1f;
	
	private boolean drawBorder = true;
	private boolean drawBackground = true;
	
	/**
	 * Size of the last label laid out by the relative path, measured before it is moved into the
	 * viewport.
	 */
	private int width;
	private int height;
	
	public GLText(GL gl, GLU glu){
		this.gl = gl;
		this.glu = glu;
	}
	
	/**
	 * 
	 * @return index 0: x in window coords. index 1: y
	 */
	public double[] getTextPosition(){
		return textPosWindow;
	}
	
	/**
	 * 
	 * @return  x in window coords.
	 */
	public double getTextPositionX(){
		return textPosWindow[0];
	}
	
	/**
	 * 
	 * @return  y in window coords.
	 */
	public double getTextPositionY(){
		return textPosWindow[1];
	}
	
	/**
	 * 
	 * @param i index of the position vector
	 * @param text
	 */
	public void printString(int i, String text){
		float x = GeomCalc.getX(i);
		float y = GeomCalc.getY(i);
		float z = GeomCalc.getZ(i);
		
		// glColor3bv ignores the foreground alpha here, unlike printString2D.
		gl.glColor3bv(foreground, 0);
		gl.glRasterPos3d(x, y, z);
		glut.glutBitmapString(font, text);
	}
	
	public void printString2D(double x, double y, String text){
			
		gl.glColor4bv(foreground, 0);
		gl.glRasterPos2d(x, y);
		glut.glutBitmapString(font, text);
		
	}
	
	public void drawLabel3D(int i, String text, int display){
		float x = GeomCalc.getX(i);
		float y = GeomCalc.getY(i);
		float z = GeomCalc.getZ(i);
		
		// w and h are in stroke-font units; the later glScalef turns 100 of them into scale model
		// units.
		int w = glut.glutStrokeLength(GLUT.STROKE_ROMAN, text);
		int h = 119;
		
		gl.glPushMatrix();
		
		gl.glTranslated(x, y, z);
		// Translating to the point first makes the GeomCalc matrix for display orient the label
		// about that point, and the 0.3 offset is applied in that oriented frame.
		gl.glMultMatrixf(GeomCalc.getMatrix(display), 0);
		
		gl.glTranslated(0.3f,0.3f,0.3f);
		gl.glScalef(scale/100, scale/100, scale/100);
		
		if(drawBackground){
			gl.glColor4bv(background, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
			
			gl.glBegin(GL.GL_QUADS);
				gl.glNormal3f(0,0,1);
				gl.glVertex3f(0,0,0);
				gl.glVertex3f(w+2,0,0);
				gl.glVertex3f(w+2,h+3,0);
				gl.glVertex3f(0,h+3,0);
			gl.glEnd();
		}
		
		if(drawBorder){
			gl.glLineWidth(borderWidth);
			gl.glColor4bv(border, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			
			gl.glBegin(GL.GL_QUADS);
				gl.glNormal3f(0,0,1);
				gl.glVertex3f(0,0,0);
				gl.glVertex3f(w+2,0,0);
				gl.glVertex3f(w+2,h+3,0);
				gl.glVertex3f(0,h+3,0);
			gl.glEnd();
		}
		
		
		
		gl.glColor3bv(foreground, 0);
		gl.glLineWidth(textLineWidth);
		gl.glTranslated(1,3,1);
		int wr = glut.glutStrokeLength(GLUT.STROKE_ROMAN, text);
		gl.glScalef(w/(float)wr,w/(float)wr,w/(float)wr);
		
		glut.glutStrokeString(GLUT.STROKE_ROMAN, text);
		
		gl.glPopMatrix();
		// Polygon mode is left at GL_FILL whether or not the border switched it to lines.
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
	}
	
	public void drawLabel(
			int mode,
			int xm,
			int ym,
			int i,
			String text,
			int[] viewport,
			double[] modelview,
			double[] projection
	){
		
		// Uses the matrices passed in, so the label can be placed from a transform other than the
		// one currently loaded.
		countTextPosWindow(i,viewport,modelview,projection);
		drawLabel(mode,xm,ym,text,viewport);
	}
	
	public void drawLabel(int mode, int xm, int ym, int i, String text){
		int[] viewport = new int[4];
		// Reads the current viewport and, inside countTextPosWindow, the current matrices, so call
		// this while the transform that positions point i is loaded.
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		
		countTextPosWindow(i,viewport);
		drawLabel(mode,xm,ym,text,viewport);
	}
	
	private void drawLabel(
			int mode,
			int xm,
			int ym,
			String text,
			int[] viewport
	){
		
		// gluProject includes the viewport origin, while the orthographic projection below starts
		// at 0, so the origin is removed; with a viewport at x = 100, window x 150 becomes 50.
		textPosWindow[0] -= viewport[0];
		textPosWindow[1] -= viewport[1];
		
		int x = (int) textPosWindow[0];
		int y = (int) textPosWindow[1];
		
		int left = x;
		int bottom = y; 
		int right = left + getBitmapLength(font, text);
		int top = bottom + getBitmapHeight(font);
		
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glDisable(GL.GL_LIGHTING);
		gl.glDisable(GL.GL_DEPTH_TEST);
		
		// The pick matrix has to be multiplied in before glOrtho so that in GL_SELECT mode only a
		// 5 by 5 pixel region around (xm, ym) counts as a hit.
		if(mode == GL.GL_SELECT) glu.gluPickMatrix((double) xm, ym, 5.0,
				5.0, viewport, 0);
		gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1.0, 1.0);
		
		if(drawBackground){
			gl.glColor4bv(background, 0);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
		}
		
		if(drawBorder){
			gl.glLineWidth(borderWidth);
			gl.glColor4bv(border, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		}
		
		printString2D(left, bottom , text);
		
		// Pops projection first and then modelview, leaving GL_MODELVIEW as the current matrix
		// mode; depth testing and lighting are then switched on regardless of their earlier state.
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	public void drawLabelRelatively(
			int mode,
			int xm,
			int ym,
			int i,
			String text,
			int x,
			int y
	){
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		countTextPosWindow(i, viewport);
		textPosWindow[0] -= viewport[0];
		textPosWindow[1] -= viewport[1];
		
		drawLabelRelatively(mode,xm,ym,text,x,y,true);
	}
	
	public void drawLabelRelatively(
			int mode,
			int xm,
			int ym,
			int i,
			String text,
			int x,
			int y,
			boolean drawLine
	){
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		countTextPosWindow(i, viewport);
		textPosWindow[0] -= viewport[0];
		textPosWindow[1] -= viewport[1];
		
		drawLabelRelatively(mode,xm,ym,text,x,y,drawLine);
	}
	
	public void drawLabelRelatively(
			int mode,
			int xm,
			int ym,
			int xp,
			int yp,
			String text,
			int x,
			int y
	){
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		
		// yp is measured from the top of the viewport; with a viewport height of 600, yp = 100
		// becomes 500 in bottom-up GL coordinates.
		textPosWindow[0] = xp;
		textPosWindow[1] = viewport[3] - yp;
		
		// Pixel anchors default to no leader line, while the point-index overload with the same
		// arguments defaults to drawing one.
		drawLabelRelatively(mode,xm,ym,text,x,y,false);
	}
	
	public void drawLabelRelatively(
			int mode,
			int xm,
			int ym,
			int xp,
			int yp,
			String text,
			int x,
			int y,
			boolean drawLine
	){
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		
		textPosWindow[0] = xp;
		textPosWindow[1] = viewport[3] - yp;
		
		drawLabelRelatively(mode,xm,ym,text,x,y,drawLine);
	}
	
	private void drawLabelRelatively(
			int mode,
			int xm,
			int ym,
			String text,
			int off_x,
			int off_y,
			boolean drawLine
	){
		
		int[] viewport = new int[4];
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		
		int x = (int) textPosWindow[0] + off_x;
		int y = (int) textPosWindow[1] + off_y;
		
		String[] lines = StringUtil.split(text,"\n");
		int lineHeight = getBitmapHeight(font);
		
		int left = x;
		int bottom = y; 
		int right = left + getWidth(lines);
		int top = bottom + lineHeight*lines.length;
		
		width = right-left;
		height = top-bottom;
		
		// moving the label to fit in the viewport
		if(right > viewport[2]){
			int w = right-viewport[2];
			left -= w;
			right -= w;
		}
		
		if(left < 0){
			int w = left;
			right -= w;
			left -= w;
		}
		
		if(top > viewport[3]){
			int w = top-viewport[3];
			bottom -= w;
			top -= w;
		}
		
		if(bottom < 0){
			int w = bottom;
			top -= w;
			bottom -= w;
		}
		
		gl.glDisable(GL.GL_LIGHTING);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glDisable(GL.GL_DEPTH_TEST);
		
		if(mode == GL.GL_SELECT) glu.gluPickMatrix((double) xm, ym, 5.0,
				5.0, viewport, 0);
		gl.glOrtho(0.0, viewport[2], 0.0, viewport[3], -1.0, 1.0);

		gl.glColor3bv(foreground, 0);
		gl.glLineWidth(1);
		
		// The leader line runs from the label corner to the anchor, so it has to be drawn before
		// textPosWindow is overwritten with the corner below.
		if(drawLine){
			gl.glEnable(GL.GL_BLEND);
			gl.glBegin(GL.GL_LINES);
				gl.glVertex2d(left,bottom);
				gl.glVertex2d((int) textPosWindow[0], (int) textPosWindow[1]);
			gl.glEnd();
			gl.glDisable(GL.GL_BLEND);
		}
		
		// From here on, getTextPosition reports the placed label corner instead of the projected
		// point.
		textPosWindow[0] = left;
		textPosWindow[1] = bottom;
		
		if(drawBackground){
			gl.glColor4bv(background, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
		}
		
		if(drawBorder){
			gl.glLineWidth(borderWidth);
			gl.glColor4bv(border, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
		}
		
		if(lines.length == 1) printString2D(left, bottom , text);
		else{
			for(int i = 0; i < lines.length; i++){
				printString2D(left, bottom + lines.length*lineHeight - (i+1)*lineHeight , lines[i]);
			}
		}
		
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	private void countTextPosWindow(int i, int[] viewport){
		double[] modelview = new double[16];
		double[] projection = new double[16];
		
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
		
		// Writes x, y and window depth into textPosWindow, with the viewport offset still
		// included.
		glu.gluProject(GeomCalc.getX(i),GeomCalc.getY(i),GeomCalc.getZ(i),modelview,0,projection,0,viewport,0,textPosWindow,0);
	}
	
	private void countTextPosWindow(
			int i,
			int[] viewport,
			double[] modelview,
			double[] projection
	){
		glu.gluProject(GeomCalc.getX(i),GeomCalc.getY(i),GeomCalc.getZ(i),modelview,0,projection,0,viewport,0,textPosWindow,0);
	}
	
	/**
	 * Projects into a width by height area given by the caller instead of the viewport, does not
	 * move the label to fit, and does not update getLastWidth or getLastHeight; background and
	 * border use glColor3bv, so their alpha is ignored.
	 */
	public void drawLabel2D(int x, int y, int width, int height, String text){
		
		String[] lines = StringUtil.split(text,"\n");
		
		gl.glDisable(GL.GL_LIGHTING);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glDisable(GL.GL_DEPTH_TEST);
		
		gl.glOrtho(0.0, width, 0.0, height, -1.0, 1.0);
		
		int lineHeight = getBitmapHeight(font);
		int left = x;
		int bottom = y; 
		int right = left + getWidth(lines);
		int top = bottom + lineHeight*lines.length;
		
		if(drawBackground){
			gl.glColor3bv(background, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
		}
		
		if(drawBorder){
			gl.glLineWidth(borderWidth);
			gl.glColor3bv(border, 0);
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			gl.glRectd(left-2, bottom-2, right+2, top+2);
		}
		
		if(lines.length == 1) printString2D(x,y,text);
		else{
			for(int i = 0; i < lines.length; i++){
				printString2D(x, y + lines.length*lineHeight - (i+1)*lineHeight, lines[i]);
			}
		}
		
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
		
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_LIGHTING);
	}
	
	/**
	 * Widest line in pixels, or 0 for an empty array.
	 */
	private int getWidth(String[] lines){
		int max = 0;
		for(int i = 0; i < lines.length; i++){
			int len = getBitmapLength(font,lines[i]);
			if(len > max) max = len;
		}
		return max;
	}

	public void setFont(int font) {
		this.font = font;
	}
	
	public void setScale(float scale){
		this.scale = scale;
	}
	
	public void setBorderDrawing(boolean drawBorder){
		this.drawBorder = drawBorder;
	}

	public void setForegroundColor(byte[] foreground)
	{
		// Only red, green and blue are copied, so the alpha set through setForegroundTransparency
		// is kept.
		this.foreground[0] = foreground[0];
		this.foreground[1] = foreground[1];
		this.foreground[2] = foreground[2];
	}

	public void setBackgroundColor(byte[] background)
	{
		// A null color turns the background off; any other array needs at least three entries and
		// turns it back on.
		if(background == null) drawBackground = false;
		else{
			drawBackground = true;
			this.background[0] = background[0];
			this.background[1] = background[1];
			this.background[2] = background[2];
		}
	}
	
	public void setBorderColor(byte[] border)
	{
		if(border == null) drawBorder = false;
		else{
			drawBorder = true;
			this.border[0] = border[0];
			this.border[1] = border[1];
			this.border[2] = border[2];
		}
	}
	
	public void setForegroundTransparency(byte transparency){
		this.foreground[3] = transparency;
	}

	public void setBackgroundTransparency(byte background)
	{
		this.background[3] = background;
	}
	
	public void setBorderTransparency(byte border)
	{
		this.border[3] = border;
	}
	
	public void setBorderWidth(float width){
		borderWidth = width;
	}
	
	public int getBitmapLength(int font, String text){
		return glut.glutBitmapLength(font, text);
	}
	
	/**
	 * Unknown font ids fall back to 18.
	 */
	public int getBitmapHeight(int font){
		int height = 18;
		switch(font)
		{
			case SMALL_CHARS:
				height = 10;
				break;
			case MED_CHARS:
				height = 12;
				break;
			case LARGE_CHARS:
				height = 18;
				break;
		}
		return height;
	}
	
	public int getLastWidth(){
		return width;
	}
	
	public int getLastHeight(){
		return height;
	}
}
