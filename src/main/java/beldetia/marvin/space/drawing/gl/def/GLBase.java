/*
 * Holds the GL and GLU handles in static fields, so every drawable shares one pair, and they must
 * be set before anything draws.
 */
package beldetia.marvin.space.drawing.gl.def;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GLBase
{
	protected static GL gl;
	protected static GLU glu;
	
	public static GL getGL() { return gl; }
	public static void setGL(GL gl_) { gl=gl_; }
	
	public static void setGLU(GLU glu_) { glu=glu_; }
}
